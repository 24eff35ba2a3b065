// Stand-in for the OLAP client API: what a metadata command does to the object it names.
package kd.bos.olap.common;

public enum CommandTypes {
    create, alter, drop, repair
}
