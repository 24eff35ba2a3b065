// Stand-in for the OLAP client API: a write of cells for the given dimensions and measures.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each row written holds the measures first, in their order, then the members of the dimensions,
 * in theirs (the same layout a select reads back). Increment adds to the stored values instead of
 * replacing them.
 */
public class SaveCommandInfo extends CommandInfo {
    private List<String> dimensions = new ArrayList<>();
    private List<String> measures = new ArrayList<>();
    private final List<FixedDimension> fixedDimensions = new ArrayList<>();
    private boolean increment;

    public void addDimensions(String[] dims) {
        dimensions.addAll(Arrays.asList(dims));
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<String> dimensions) {
        this.dimensions = new ArrayList<>(dimensions);
    }

    public List<String> getMeasures() {
        return measures;
    }

    public void setMeasures(String[] measures) {
        this.measures = new ArrayList<>(Arrays.asList(measures));
    }

    public void setMeasures(List<String> measures) {
        this.measures = new ArrayList<>(measures);
    }

    public List<FixedDimension> getFixedDimensions() {
        return fixedDimensions;
    }

    public boolean isIncrement() {
        return increment;
    }

    public void setIncrement(boolean increment) {
        this.increment = increment;
    }

    @Override
    public String toString() {
        return "save " + measures + " by " + dimensions + (increment ? " increment" : "");
    }
}
