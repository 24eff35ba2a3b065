/*
 * An immutable, serializable pair of a dimension or measure code and its zero-based position in a
 * row; toString gives name:index, for example Year:1.
 */
package kd.epm.epbs.business.olap.bean;

import java.io.Serializable;

/**
 * 多维结果集的一列：维度或度量的编码及其在行中的位置
 */
public class MDColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String mdName;

    private final int colIndex;

    public MDColumn(String mdName, int colIndex) {
        this.mdName = mdName;
        this.colIndex = colIndex;
    }

    public String getMdName() {
        return mdName;
    }

    public int getColIndex() {
        return colIndex;
    }

    @Override
    public String toString() {
        return mdName + ":" + colIndex;
    }
}
