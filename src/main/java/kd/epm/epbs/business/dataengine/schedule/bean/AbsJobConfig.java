/*
 * Base holder for a job definition: a run config, an input wrapper with a source list, transfer
 * entries and outputs, all starting empty. Subclasses supply the builders that turn config maps
 * into input sources, transfers and outputs; this class only stores what they produce.
 */
package kd.epm.epbs.business.dataengine.schedule.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.id.ID;
import kd.epm.epbs.business.dataengine.enums.schedule.OutputTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.entity.InputSourceEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.OutputEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.RowMetaEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.TransferEntityV2;

public abstract class AbsJobConfig {

    protected JobConfig config;

    protected Input input = new Input();

    protected List<TransferEntityV2> transfers;

    protected List<OutputEntity> outputs;

    /**
     * Overrides JobConfig's own field defaults with parallelism 16, commit timeout 120, running
     * timeout 3600 and 4 partitions, and gives the title a newly generated id, so each instance
     * starts with its own title.
     */
    public AbsJobConfig() {
        this.input.setSources(new ArrayList<>(8));
        this.transfers = new ArrayList<>(8);
        this.outputs = new ArrayList<>(8);
        this.config = new JobConfig();
        this.config.setTitle(randomNumber());
        this.config.setParallelism(16);
        this.config.setCommitTimeout(120);
        this.config.setRunningTimeout(3600);
        this.config.setPartitions(4);
    }

    public abstract kd.epm.epbs.business.dataengine.schedule.entity.InputSourceEntity buildInputSource(Map<String, Object> config);

    public abstract TransferEntityV2 buildTransfer(TransferTypeEnum type, String parentNo,
                                                     Map<String, Object> config, String outNo, RowMetaEntity[] outMetas);

    public abstract OutputEntity buildOutput(OutputTypeEnum type, Map<String, Object> config, String inNo, RowMetaEntity[] inMetas);

    /**
     * Each call returns a new string id from ID, the same source the constructor uses for the
     * default title.
     */
    public String randomNumber() {
        return ID.genStringId();
    }

    /**
     * Wraps the input source list so it can be swapped as a whole through setSources; the
     * enclosing constructor seeds it with an empty list.
     */
    public static class Input {
        protected List<kd.epm.epbs.business.dataengine.schedule.entity.InputSourceEntity> sources;

        public List<kd.epm.epbs.business.dataengine.schedule.entity.InputSourceEntity> getSources() {
            return sources;
        }

        public void setSources(List<kd.epm.epbs.business.dataengine.schedule.entity.InputSourceEntity> sources) {
            this.sources = sources;
        }
    }

    public JobConfig getConfig() {
        return config;
    }

    public void setConfig(JobConfig config) {
        this.config = config;
    }

    public Input getInput() {
        return input;
    }

    public void setInput(Input input) {
        this.input = input;
    }

    public List<TransferEntityV2> getTransfers() {
        return transfers;
    }

    public void setTransfers(List<TransferEntityV2> transfers) {
        this.transfers = transfers;
    }

    public List<OutputEntity> getOutputs() {
        return outputs;
    }

    public void setOutputs(List<OutputEntity> outputs) {
        this.outputs = outputs;
    }
}
