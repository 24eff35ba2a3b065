// Stand-in for the OLAP client API: the kind of object a metadata command works on.
package kd.bos.olap.metadata;

public enum MetadataTypes {
    Cube, Dimension, Member, Measure, Partition, AggShieldRule
}
