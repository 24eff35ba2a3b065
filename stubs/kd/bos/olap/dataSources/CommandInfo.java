// Stand-in for the OLAP client API: the base of every command sent to the OLAP server.
package kd.bos.olap.dataSources;

import java.util.Map;

public abstract class CommandInfo {
    private Map<String, String> extProperties;

    public Map<String, String> getExtProperties() {
        return extProperties;
    }

    public void setExtProperties(Map<String, String> extProperties) {
        this.extProperties = extProperties;
    }
}
