// Stand-in for the OLAP client API: an assignment whose right side is an arithmetic expression over cells (v('Dim@M,...'), cube('C','Dim@M,...'), ROUND, ABS, numbers, null).
package kd.bos.olap.dataSources;

public class FelLambdaExpressionItem extends AbstractLambdaExpressionItem {
}
