/*
 * Exposes a list of RdRow records to scripts as an iterable data set. Iteration wraps each RdRow
 * in a new RelationDataSetRow on demand. forEach drives a script callback over those wrappers, and
 * toString prints column names followed by one line per row. The list is held by reference, so
 * later changes to it show up in new iterations.
 */
package kd.epm.epbs.business.rules.models;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.script.ScriptFunction;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.epm.epbs.business.relation.model.RdColumn;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.common.util.CollectionUtils;

@KSObject
public class RelationDataSet implements ScriptObject, Iterable<RelationDataSetRow>{

    private final List<RdRow> rdRowList;

    public RelationDataSet(List<RdRow> rdRowList){
        this.rdRowList = rdRowList;
    }

    /**
     * Collects every wrapper before the first callback, so changes made to the list from inside
     * the callback do not change which rows are visited. The callback receives the row and its
     * zero-based index. Only a Boolean true stops the loop; false, null or any other result
     * continues it.
     */
    @KSMethod
    public void forEach(ScriptFunction func){
        Iterator<RelationDataSetRow> iter = iterator();
        List<RelationDataSetRow> rows = new ArrayList<>(10);
        while (iter.hasNext()){
            rows.add(iter.next());
        }
        int i=0;
        for (RelationDataSetRow row:rows){
            Object returnV = func.call(new Object[]{row, i++});
            if(returnV instanceof Boolean) {
                if((Boolean) returnV) {
                    break;
                }
            }
        }
    }

    @Override
    public Iterator<RelationDataSetRow> iterator() {

        return new RelationDataSetIterator();
    }

    /**
     * Each next() builds a fresh wrapper. remove() keeps Iterator's default, which throws
     * UnsupportedOperationException.
     */
    private class RelationDataSetIterator implements Iterator<RelationDataSetRow>{

        private Iterator<RdRow> iterator;

        public RelationDataSetIterator(){
            this.iterator = rdRowList.listIterator();
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public RelationDataSetRow next() {
            return new RelationDataSetRow(iterator.next());
        }
    }

    @Override
    public String toString() {

        if(CollectionUtils.isEmpty(this.rdRowList))
            return "[]";

        StringBuilder stringBuilder = new StringBuilder();

        // Column names come only from the first row's metadata. For example, columns a and b with
        // two rows print "[a,b]" and then each row's getValues() text on its own line.
        stringBuilder.append("[").append(this.rdRowList.get(0).getMetaData()
                .getColMetaDatas().stream()
                .map(RdColumn::getMdName)
                .collect(Collectors.joining(","))).append("]");

        stringBuilder.append(System.lineSeparator());

        this.rdRowList.forEach(rdRow-> stringBuilder.append(rdRow.getValues()).append(System.lineSeparator()));

        // Cuts off the separator appended after the last row, so the output does not end with a
        // line break.
        return stringBuilder.substring(0, stringBuilder.length()-System.lineSeparator().length());
    }
}
