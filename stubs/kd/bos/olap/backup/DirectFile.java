// Stand-in for the OLAP client API: a backup file on the local disk that a recovery command reads.
package kd.bos.olap.backup;

public class DirectFile {
    private final String path;

    public DirectFile(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return path;
    }
}
