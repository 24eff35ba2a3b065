/*
 * An ArrayList of column and value pairs that adds no behaviour of its own.
 */
package kd.epm.epbs.business.relation.storage;

import java.util.ArrayList;

/**
 * 一组字段等值查找条件，{@link ColumnStorageTable#search} 按且处理
 */
public class ColValPairList extends ArrayList<ColValPair<?>> {

    private static final long serialVersionUID = 1L;
}
