package kd.epm.epbs.business.mservice;

/**
 * A query that names the cube directly instead of a business model.
 */
public class BizCubeRequest extends BizDataModelRequest {

    private static final long serialVersionUID = 1L;

    private String cube;

    public BizCubeRequest(Long modelId, String cube) {
        super(modelId, 0L);
        this.cube = cube;
    }

    public String getCube() {
        return cube;
    }
}
