/*
 * Extends the query description in SQLBuilder with compute expressions, a list of dimensions and a
 * trace id. These are plain fields with getters and setters, and the base class never reads them.
 */
package kd.epm.epbs.business.olap;

import java.util.List;

public class CalculateSQLBuilder extends SQLBuilder {

    private String[] computeExpressions;
    private List<String> dimensions;

    private String dataTraceId;

    public CalculateSQLBuilder() {
    }

    public CalculateSQLBuilder(String catalog) {
        super(catalog);
    }

    public String[] getComputeExpressions() {
        return computeExpressions;
    }

    public void setComputeExpressions(String[] computeExpressions) {
        this.computeExpressions = computeExpressions;
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<String> dimensions) {
        this.dimensions = dimensions;
    }

    /**
     * Overriding widens the base class's protected setter to public, so callers can change the
     * catalog after construction; it only delegates.
     */
    @Override
    public void setCubecatalog(String cubecatalog) {
        super.setCubecatalog(cubecatalog);
    }

    public String getDataTraceId() {
        return dataTraceId;
    }

    public void setDataTraceId(String dataTraceId) {
        this.dataTraceId = dataTraceId;
    }
}
