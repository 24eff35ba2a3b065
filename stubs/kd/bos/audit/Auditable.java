// Stand-in for the platform's audit handle: closing it ends the audited piece of work.
package kd.bos.audit;

public interface Auditable extends AutoCloseable {
    @Override
    void close();
}
