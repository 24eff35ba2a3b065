/*
 * Bundles one olap query's open reader, its command info and its connection with the read settings
 * that the in-memory and streaming readers consult for each row. Column names run dimensions
 * first, then measures, while the reader yields measures first; the readers reorder each record to
 * match the column names. Null inclusion, number-only, an optional row filter and a checker
 * holding per-dimension lazy filters together decide which records become rows. The readers check
 * these settings row by row, so they should be set before reading starts.
 */
package kd.epm.epbs.business.olap.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.epbs.business.olap.IRowLazyFilter;
import kd.epm.epbs.business.olap.ISqlLazyFilter;

/**
 * 一次olap查询的读取器及其读取设置。reader 每行先是度量、后是维度；列信息是先维度、后度量
 */
public class CellSetResultSet {

    private final String modelNum;

    private final OlapDataReader olapDataReader;

    private final SelectCommandInfo queryInfo;

    private final OlapConnection connection;

    /**
     * When false, the readers skip records whose measures are all null.
     */
    private boolean includeNull = false;

    private boolean onlyNumber = false;

    private IRowLazyFilter rowLazyFilter;

    /**
     * Created with the result set and final, so it is never null here; lazy filters reach it only
     * through setLazyFilters.
     */
    private final MDDataChecker dataChecker = new MDDataChecker();

    public CellSetResultSet(String cube, OlapDataReader olapDataReader, SelectCommandInfo queryInfo, OlapConnection connection) {
        this.modelNum = cube;
        this.olapDataReader = olapDataReader;
        this.queryInfo = queryInfo;
        this.connection = connection;
    }

    /**
     * 列名：查询的维度，再接度量
     */
    public List<String> getMetaData() {
        // The list is sized for dimensions plus measures. For example, dimensions [Entity, Year]
        // and measure [Amount] give [Entity, Year, Amount], and this order becomes the column
        // indexes in the metadata.
        List<String> list = new ArrayList<>(queryInfo.getDimensions().size() + queryInfo.getMeasures().size());
        list.addAll(queryInfo.getDimensions());
        list.addAll(queryInfo.getMeasures());
        return list;
    }

    public List<String> getMeasures() {
        return queryInfo.getMeasures();
    }

    public List<String> getDimensions() {
        return queryInfo.getDimensions();
    }

    public String getModelNum() {
        return modelNum;
    }

    public OlapDataReader getOlapDataReader() {
        return olapDataReader;
    }

    public OlapConnection getConnection() {
        return connection;
    }

    public boolean isIncludeNull() {
        return includeNull;
    }

    public void setIncludeNull(boolean includeNull) {
        this.includeNull = includeNull;
    }

    public boolean isOnlyNumber() {
        return onlyNumber;
    }

    public IRowLazyFilter getRowLazyFilter() {
        return rowLazyFilter;
    }

    public void setRowLazyFilter(IRowLazyFilter rowLazyFilter) {
        this.rowLazyFilter = rowLazyFilter;
    }

    /**
     * Replaces the checker's whole filter map; with a null or empty map the checker accepts every
     * row.
     */
    public void setLazyFilters(Map<String, Set<ISqlLazyFilter>> lazyFilters) {
        dataChecker.setLazyFilters(lazyFilters);
    }

    public MDDataChecker getDataChecker() {
        return dataChecker;
    }
}
