// Stand-in for the OLAP client API: the data type of a measure.
package kd.bos.olap.metadata;

public enum OlapDataTypes {
    Decimal, Integer, String, DateTime, Boolean
}
