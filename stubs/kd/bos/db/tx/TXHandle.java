// Stand-in for the platform's transaction handle: closing it ends the scope it joined.
package kd.bos.db.tx;

import host.db.Database;

public class TXHandle implements AutoCloseable {
    private final Database.Frame frame;
    private boolean closed;

    TXHandle(Database.Frame frame) {
        this.frame = frame;
    }

    public void markRollback() {
        Database.markRollback(frame);
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            Database.end(frame);
        }
    }
}
