// Stand-in for the OLAP client API: a call of a named server function with a bag of text arguments.
package kd.bos.olap.dataSources;

import kd.bos.olap.common.PropertyBag;

public class FunctionCommandInfo extends CommandInfo {
    private final String name;
    private final PropertyBag parameters;

    public FunctionCommandInfo(String name) {
        this(name, new PropertyBag());
    }

    public FunctionCommandInfo(String name, PropertyBag parameters) {
        this.name = name;
        this.parameters = parameters;
    }

    public String getName() {
        return name;
    }

    public PropertyBag getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        return "FunctionCommandInfo{" + name + " " + parameters + "}";
    }
}
