/*
 * A Row that stores dimension values raw, without MemberMeta wrapping. Its value list can be
 * cleared for reuse, and cloneSelf copies the values into a new row that shares the same metadata.
 */
package kd.epm.epbs.business.olap.bean;

/**
 * <p>
 * Rs读取行数据的临时类
 * </P>
 */
public class SimpleRow extends Row {

    public SimpleRow() {
    }

    public SimpleRow(MDResultSetMetaData metaData) {
        super(metaData, null);
    }

    @Override
    public boolean addColumnValue(Object val) {
        return values.add(val);
    }

    public void reSetValues() {
        this.values.clear();
    }

    public SimpleRow cloneSelf(){
        SimpleRow newRow = new SimpleRow(getMetaData());
        for (Object value : getValues()){
            newRow.values.add(value);
        }
        return newRow;
    }
}
