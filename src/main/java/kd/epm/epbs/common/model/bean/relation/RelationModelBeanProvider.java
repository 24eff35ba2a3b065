package kd.epm.epbs.common.model.bean.relation;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;

/**
 * Reads the fields of a relation (table) business model.
 */
public class RelationModelBeanProvider {

    /**
     * The field with this number, or null when the business model has none.
     */
    public static BizModelFieldBean getRelationFieldBean(BizModelBean bizModel, String fieldNumber) {
        return (BizModelFieldBean) bizModel.getBizModelDim(fieldNumber);
    }

    /**
     * The numbers of the fields whose values together identify a row, in their order.
     */
    public static List<String> getUniqueCheckNums(BizModelBean bizModel) {
        List<String> numbers = new ArrayList<>(4);
        for (String fieldId : bizModel.getUniquecheckList()) {
            BizModelFieldBean field = bizModel.getBizModelFieldMap().get(Long.parseLong(fieldId));
            if (field != null) {
                numbers.add(field.getNumber());
            }
        }
        return numbers;
    }
}
