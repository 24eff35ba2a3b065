// Stand-in for the OLAP client API: one step of a batch; its commands run in order.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class Level {
    private final List<CommandInfo> commands = new ArrayList<>();

    public void addCommand(CommandInfo command) {
        commands.add(command);
    }

    public List<CommandInfo> getCommands() {
        return commands;
    }

    @Override
    public String toString() {
        return commands.toString();
    }
}
