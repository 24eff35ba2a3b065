/*
 * Times a named block: the start time is taken at construction, and close hands the item to
 * AuditLogHelper, which adds the elapsed milliseconds to the current thread's statistics under the
 * key, so it fits try-with-resources.
 */
package kd.epm.epbs.business.rules.support.log;

public class AuditItem implements AutoCloseable{
	private long starttime = 0;
	private String key;
	public AuditItem(String key) {
		this.key = key;
		starttime = System.currentTimeMillis();
	}
	public String getKey() {
		return key;
	}
	
	public long getStartTime() {
		return starttime;
	}
	
	@Override
	public void close() throws Exception {
		AuditLogHelper.audit(this);
	}
	
	
	
}
