package kd.epm.epbs.common.enums;

/**
 * Events that change data, recorded with each data trace by type: a rule calculation, or a
 * consolidation run.
 */
public enum EventTypeEnum {

    C1("C1", new MultiLangEnumBridge("规则计算", "EventTypeEnum_1", "epm-epbs-common")),

    S6("S6", new MultiLangEnumBridge("合并计算", "EventTypeEnum_2", "epm-epbs-common"));

    private final String type;

    private final MultiLangEnumBridge eventName;

    EventTypeEnum(String type, MultiLangEnumBridge eventName) {
        this.type = type;
        this.eventName = eventName;
    }

    public String getType() {
        return type;
    }

    public String getEventName() {
        return eventName.loadKDString();
    }

    /**
     * The event of the given type, or null when there is none.
     */
    public static EventTypeEnum getEventTypeEnumByType(String type) {
        for (EventTypeEnum e : values()) {
            if (e.type.equals(type)) {
                return e;
            }
        }
        return null;
    }
}
