// Stand-in for the OLAP client API: commands grouped in levels that run one after the other.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class BatchCommandInfo extends CommandInfo {
    private final List<Level> levels = new ArrayList<>();

    public void addLevel(Level level) {
        levels.add(level);
    }

    public List<Level> getLevels() {
        return levels;
    }

    @Override
    public String toString() {
        return "batch " + levels;
    }
}
