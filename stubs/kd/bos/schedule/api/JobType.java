// Stand-in for the platform's kinds of scheduled job.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME,
    BIZ,
    SYSTEM
}
