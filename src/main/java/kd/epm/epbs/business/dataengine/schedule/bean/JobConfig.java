/*
 * Holds a job's title, parallelism, commit and running timeouts and partition count, with field
 * defaults of 4, 300, 3600 and 8 for the numbers.
 */
package kd.epm.epbs.business.dataengine.schedule.bean;

import kd.bos.id.ID;
import kd.bos.util.StringUtils;

public class JobConfig {
    private String title;
    private int parallelism = 4;
    private int commitTimeout = 300;
    private int runningTimeout = 3600;
    private int partitions = 8;

    public String getTitle() {
        // A null or empty title is replaced by a generated id on first read and that id is kept,
        // so repeated reads return the same title.
        if(StringUtils.isEmpty(title)) {
            this.title = ID.genStringId();
        }
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getParallelism() {
        return parallelism;
    }

    public void setParallelism(int parallelism) {
        // Zero or negative values are ignored and the previous value kept, as in both timeout
        // setters; setPartitions alone accepts any value.
        if(parallelism > 0) {
            this.parallelism = parallelism;
        }
    }

    public int getCommitTimeout() {
        return commitTimeout;
    }

    public void setCommitTimeout(int commitTimeout) {
        if(commitTimeout > 0) {
            this.commitTimeout = commitTimeout;
        }
    }

    public int getRunningTimeout() {
        return runningTimeout;
    }

    public void setRunningTimeout(int runningTimeout) {
        if(runningTimeout > 0) {
            this.runningTimeout = runningTimeout;
        }
    }

    public int getPartitions() {
        return partitions;
    }

    public void setPartitions(int partitions) {
        this.partitions = partitions;
    }
}
