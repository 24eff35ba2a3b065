/*
 * Holds one cube member's number, aggoprt value, parent number and storage type, all as strings.
 * The constructor sets them once and only getters expose them, so an instance does not change
 * after creation.
 */
package kd.epm.epbs.business.model.bizmodel;

public class CubeMember {
    private String number;
    private String aggoprt;
    private String parentNumber;
    private String storageType;

    public CubeMember(String number, String aggoprt, String parentNumber, String storageType) {
        this.number = number;
        this.aggoprt = aggoprt;
        this.parentNumber = parentNumber;
        this.storageType = storageType;
    }

    public String getNumber() {
        return number;
    }


    public String getAggoprt() {
        return aggoprt;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public String getStorageType() {
        return storageType;
    }
}
