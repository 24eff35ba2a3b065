/*
 * Declares a validator that takes parsed enum rows and a string validation result, with a
 * no-argument validate entry point.
 */
package kd.epm.epbs.business.model.enumman.enumimport;

import java.util.List;

import kd.epm.epbs.business.model.enumman.enumimport.bean.EnumVO;
import kd.epm.epbs.business.model.view.valid.ValidResult;

public class EnumTreeValidator
{
    public EnumTreeValidator(List<EnumVO> enumVOS, ValidResult<String> workValid) {

    }

    public void validate()
    {

    }
}
