/*
 * Holds the resources behind one query result and releases them together in close(). The source is
 * either an OLAP connection with its multidimensional reader or a plain DataSet. Each constructor
 * sets one source and leaves the other null, so close() checks every field for null. A row total
 * and an optional paging data set are attached later through setters.
 */
package kd.epm.epbs.business.mservice.bean;

import kd.bos.algo.DataSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.epbs.business.mservice.PagerDataSet;
import kd.epm.epbs.business.olap.bean.MDResultSetReader;

/**
 * 多维读取器
 */
public class BizModelQueryResultReader {
    private static final Log log = LogFactory.getLog(BizModelQueryResultReader.class);
    private final OlapConnection conn;
    private final MDResultSetReader reader;
    private final DataSet dataSet;
    private int total;
    /**
     * Stays null until setPagerDataSet is called; once set, close() also closes and deletes its
     * dump files.
     */
    private PagerDataSet pagerDataSet = null;

    public BizModelQueryResultReader(OlapConnection conn, MDResultSetReader reader) {
        this.conn = conn;
        this.reader = reader;
        this.dataSet = null;
    }

    public BizModelQueryResultReader(DataSet dataSet) {
        this.dataSet = dataSet;
        this.conn = null;
        this.reader = null;
    }

    public MDResultSetReader getReader() {
        return reader;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public PagerDataSet getPagerDataSet() {
        return pagerDataSet;
    }

    public void setPagerDataSet(PagerDataSet pagerDataSet) {
        this.pagerDataSet = pagerDataSet;
    }

    /**
     * The reader is closed before the connection it reads from. A failure in the reader,
     * connection or dump steps is logged and the later steps still run. dataSet.close() has no
     * catch, so an exception there ends the method before the pager cleanup.
     */
    public void close() {
        if (null != this.reader) {
            try {
                this.reader.close();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        if (null != this.conn) {
            try {
                this.conn.close();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        if (null != this.dataSet) {
            this.dataSet.close();
        }
        if (null != this.pagerDataSet) {
            try {
                this.pagerDataSet.closeAllDump();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            // Deletion is attempted even when closing the dumps failed.
            try {
                this.pagerDataSet.deleteAllDump();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }
}
