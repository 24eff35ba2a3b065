// Stand-in for the OLAP client API: a dimension held at one member for every cell of a save command.
package kd.bos.olap.dataSources;

public class FixedDimension {
    private final String name;
    private final String value;

    public FixedDimension(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
