// Stand-in for the OLAP client API: an assignment "left = expression"; left names the target cells as Dim@Member pairs.
package kd.bos.olap.dataSources;

public abstract class AbstractLambdaExpressionItem implements IExpressionItem {
    private String expressLeft;
    private String expression;

    public String getExpressLeft() {
        return expressLeft;
    }

    public void setExpressLeft(String expressLeft) {
        this.expressLeft = expressLeft;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    @Override
    public String toString() {
        return expressLeft + "=" + expression;
    }
}
