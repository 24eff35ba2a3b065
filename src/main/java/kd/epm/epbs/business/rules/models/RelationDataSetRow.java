/*
 * Lets scripts read one RdRow's values by column name. Both undefined-property and
 * undefined-element lookups go through getValueByProperty, which normalises the name, resolves a
 * column index from the row metadata, and returns that value or throws RuleException.
 */
package kd.epm.epbs.business.rules.models;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSObject;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.business.rules.exception.RuleException;

@KSObject
public class RelationDataSetRow implements ScriptObject {

    private final RdRow row;

    public RelationDataSetRow(RdRow row){
        this.row = row;
    }

    public Object __getUndefinedProperty(String propertyName){
        return getValueByProperty(propertyName);
    }
    /**
     * The key is turned into a string, so an element lookup with 0 searches for a column named
     * "0", not the first column.
     */
    public Object __getUndefinedElement(Object index){
        return getValueByProperty(String.valueOf(index));
    }

    private Object getValueByProperty(String propertyName){

        // Dots and parentheses become underscores before the lookup, so "sum(a.b)" is searched as
        // "sum_a_b_".
        int colIndex = this.row.getMetaData()
                .getColIndex(propertyName.replace(".", "_").replace("(", "_").replace(")", "_"));
        // A negative index means no column matched, and the message shows the name as given, not
        // the normalised one.
        if(colIndex < 0)
            throw new RuleException(String.format(ResManager.loadKDString("属性[%s]不存在",
                    "RelationDataSetRow_1",
                    "epm-epbs-business",
                    new Object[0]), propertyName));


        return row.getValue(colIndex);
    }

    public RdRow getRow(){
        return row;
    }

    @Override
    public String toString() {
        if(this.row != null){
            List<String> selects = this.row.getMetaData().getQueryComInfo().getSelects();
            List<String> memb = new ArrayList<>(selects.size());
            selects.forEach(select-> memb.add(String.valueOf(this.row.getOriginalValue(select))));
            return selects + System.lineSeparator() + memb;
        }
        return "";
    }
}
