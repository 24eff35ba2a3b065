// Stand-in for the platform's database kinds.
package kd.bos.db;

public enum DBType {
    PostgreSQL,
    Oracle,
    MySQL,
    SQLServer,
    H2
}
