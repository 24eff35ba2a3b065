/*
 * A serializable result of a pre-save data-flow check; it holds no state, and toString always
 * reports passed.
 */
package kd.epm.epbs.business.olap;

import java.io.Serializable;

/**
 * 保存前的数据流量校验结果。校验没有拦下任何数据时即为通过
 */
public class VerifyResult implements Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        return "VerifyResult{passed}";
    }
}
