package kd.epm.epbs.business.bd.manage;

/**
 * What the copy form hands back: the source base-data object and the new object's id, number and
 * name.
 */
public class CopyFormResult {
    private Long soucreId;
    private Long newId;
    private String newNumber;
    private Object newName;

    public Long getSoucreId() {
        return soucreId;
    }

    public void setSoucreId(Long soucreId) {
        this.soucreId = soucreId;
    }

    public Long getNewId() {
        return newId;
    }

    public void setNewId(Long newId) {
        this.newId = newId;
    }

    public String getNewNumber() {
        return newNumber;
    }

    public void setNewNumber(String newNumber) {
        this.newNumber = newNumber;
    }

    public Object getNewName() {
        return newName;
    }

    public void setNewName(Object newName) {
        this.newName = newName;
    }
}
