package kd.epm.epbs.business.model.view.context;

/**
 * What an import does with the rows: only add new members, or add new ones and update existing
 * ones.
 */
public enum MemberOperEnum {
    ADD,
    ADD_AND_UPDATE
}
