/*
 * Parameters for a stream input source. They cover a cube catalog, model and business-model ids, a
 * free-text condition and a list of function parameters. A nested Config adds sets of dimension,
 * measure and group names, per-key lists of filter values, per-measure filter strings and a batch
 * size. All of it is plain accessor state, alongside the algoKey and route inherited from
 * InputSourceParamEntity.
 */
package kd.epm.epbs.business.dataengine.schedule.entity;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class MddStreamInputParamEntity extends InputSourceParamEntity {

    private String cubeCatalog;
    /**
     * Held as a nullable Long but exposed as a primitive long, so getModelId unboxes and throws
     * NullPointerException if called before setModelId.
     */
    private Long modelId;
    private Long bizModelId;
    private Config cfg;
    private String condition;
    private List<FuncParamEntity> params;

    /**
     * Nested, serializable query settings. Its collections stay null until set, and no constructor
     * creates them.
     */
    public static class Config implements IEntity {
        private Set<String> dims;
        private Set<String> measures;
        private Set<String> group;
        private Map<String, List<String>> filters;
        private Map<String, String> measureFilter;
        /**
         * Defaults to 10000 when never set; no lower bound is checked, so zero or a negative value
         * is stored as given.
         */
        private int batchSize = 10000;

        public Set<String> getDims() {
            return dims;
        }

        public void setDims(Set<String> dims) {
            this.dims = dims;
        }

        public Set<String> getMeasures() {
            return measures;
        }

        public void setMeasures(Set<String> measures) {
            this.measures = measures;
        }

        public Set<String> getGroup() {
            return group;
        }

        public void setGroup(Set<String> group) {
            this.group = group;
        }

        public Map<String, List<String>> getFilters() {
            return filters;
        }

        public void setFilters(Map<String, List<String>> filters) {
            this.filters = filters;
        }

        public Map<String, String> getMeasureFilter() {
            return measureFilter;
        }

        public void setMeasureFilter(Map<String, String> measureFilter) {
            this.measureFilter = measureFilter;
        }

        public int getBatchSize() {
            return batchSize;
        }

        public void setBatchSize(int batchSize) {
            this.batchSize = batchSize;
        }
    }

    public String getCubeCatalog() {
        return cubeCatalog;
    }

    public void setCubeCatalog(String cubeCatalog) {
        this.cubeCatalog = cubeCatalog;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    /**
     * Unboxes like getModelId, so it throws NullPointerException while bizModelId is still null.
     */
    public long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Config getCfg() {
        return cfg;
    }

    public void setCfg(Config cfg) {
        this.cfg = cfg;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public List<FuncParamEntity> getParams() {
        return params;
    }

    public void setParams(List<FuncParamEntity> params) {
        this.params = params;
    }
}
