// Stand-in for the OLAP client API: one assignment of a computing command.
package kd.bos.olap.dataSources;

public interface IExpressionItem {
}
