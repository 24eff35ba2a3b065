package kd.epm.epbs.business.mservice;

/**
 * A save request that names the cube directly instead of a business model.
 */
public class BizCubeCUDRequest extends BizDataModelCUDRequest {

    private static final long serialVersionUID = 1L;

    private String cube;

    public BizCubeCUDRequest(Long modelId, String cube) {
        super(modelId, 0L);
        this.cube = cube;
    }

    @Override
    public String getCube() {
        return cube;
    }
}
