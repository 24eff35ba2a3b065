package kd.epm.epbs.common.enums.model;

/**
 * Preset members of the Process dimension, by number, with the member each one sits under. The
 * consolidation processes sit under CRPT; the E-prefixed processes are entry points that the
 * rules turn into the process fitting the entity (leaf or not).
 */
public enum ProcessPreMemberEnum {

    CRPT(null),

    CC("CRPT"),

    CADJ("CRPT"),

    EJE("CC"),

    ADJ("CC"),

    SRPT("CC"),

    IRPT("SRPT"),

    RPT("IRPT"),

    RADJ("IRPT"),

    ERPT(null),

    EIRPT(null),

    ERADJ(null);

    private final String parentNumber;

    ProcessPreMemberEnum(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    public String getNumber() {
        return name();
    }

    /**
     * The preset member this one sits under, or null for a top member.
     */
    public ProcessPreMemberEnum getParent() {
        return parentNumber == null ? null : valueOf(parentNumber);
    }
}
