/*
 * Keeps, per thread, how many times each audit key was closed and the total milliseconds spent,
 * and formats them as a profile report. The ThreadLocal gives each thread its own instance, so its
 * HashMap is not shared between threads.
 */
package kd.epm.epbs.business.rules.support.log;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.util.ThreadLocals;

public class AuditStatistics implements Closeable {
	private static final ThreadLocal<AuditStatistics> auditThreadLocals = ThreadLocals
			.create(() -> new AuditStatistics());
	private Map<String, SatisticsData> auditMap = new HashMap<String, AuditStatistics.SatisticsData>(8);

	public static AuditStatistics current() {
		return auditThreadLocals.get();
	}

	public void audit(AuditItem item) {
		// An entry is created only here and analysed at once, so times is at least 1 and the
		// average in SatisticsData.toString never divides by zero.
		auditMap.computeIfAbsent(item.getKey(), k -> new SatisticsData()).analysis(item);
	}

	public void reSet() {
		auditMap.clear();
	}

	@Override
	public void close() throws IOException {
		reSet();
	}

	@Override
	public String toString() {
		if (auditMap.isEmpty())
			return "";
		StringBuilder sb = new StringBuilder();
		sb.append("profile analysis \n");
		sb.append("{ \n");
		 boolean isOutput = false;
		
		for (Map.Entry<String, SatisticsData> e : auditMap.entrySet()) {
			// Keys whose total cost is still 0 ms are left out; if none remain, the result is the
			// empty string.
			if(e.getValue().cost > 0) {
				sb.append("     ").append(e.getKey()).append(e.getValue()).append(",\n");
				isOutput = true;
			}			
		}
		if(isOutput) {
			// Removes the comma after the last entry, which sits just before its trailing newline.
			sb.deleteCharAt(sb.length()-2);
		}
		sb.append("} \n");

		return isOutput ? sb.toString() : "";
	}

	private static class SatisticsData {

		private int times = 0;
		private long cost = 0l;

		void analysis(AuditItem item) {
			times++;
			cost += System.currentTimeMillis() - item.getStartTime();
		}

		@Override
		public String toString() {
			return String.format("[times:%d,cost:%s,t/p:%s]", times, cost + "ms", cost / times + "ms");
		}
	}

}
