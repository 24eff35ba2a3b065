package kd.epm.epbs.business.rules.support.formulas;

/**
 * A function call found in a formula: its name and parameters, the code (UUID) that stands for it
 * in the encoded text, its calculation level (nested calls are deeper and run first), and after
 * calculation its value, error and messages.
 */
public interface IFormula {

    String getUUID();

    void setUUID(String uuid);

    String getName();

    ParamList getParamList();

    void initParam(ParamList paramList);

    int getCalcLevel();

    void setCalcLevel(int calcLevel);

    /**
     * The call as rule script text.
     */
    String convertToRuleFormula();

    Object getValue();

    void setException(Exception e);

    String getExceptionMsg();

    String getLogMsg();

    String getTipLogMsg();
}
