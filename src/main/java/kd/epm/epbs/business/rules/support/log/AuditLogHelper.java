/*
 * Static entry points onto the per-thread AuditStatistics.
 */
package kd.epm.epbs.business.rules.support.log;

public class AuditLogHelper {
	
	@SuppressWarnings("unchecked")
	public static <T> T proxyWithAuditEvent(Object targ,Class<?>[] paramClazz,Object[] params) {
		// Returns the target itself, cast to the caller's type; no proxy is built.
		return (T) targ;
	}
	
	public static void audit(AuditItem item) {
		AuditStatistics.current().audit(item);
	}

	public static String outputAuditStatistics() {
		String rs = AuditStatistics.current().toString();
		// Clearing after formatting makes each report cover only items audited on this thread
		// since the previous call.
		AuditStatistics.current().reSet();
		return rs;
	}
	
	public static void clearCurrent() {
	}
}
