/*
 * Holds the parsed settings of a join step: the two node codes, the key pairs, how output rows are
 * built and an optional key column name.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.join;

import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.dataengine.computing.AbsFuncExpress;

public class JoinExpress extends AbsFuncExpress {
    /**
     * left:左节点编码 right:右节点编码
     */
    private Map<String, String>        numbers;
    /**
     * left:左表字段 right:右表字段
     */
    private List<Map<String, String>> on;
    /**
     * 选取类型
     */
    private String                    selectType;

    /**
     * Column name the upsert function looks up in the output meta.
     */
    private String pk;

    public Map<String, String> getNumbers() {
        return numbers;
    }

    public void setNumbers(Map<String, String> numbers) {
        this.numbers = numbers;
    }

    public List<Map<String, String>> getOn() {
        return on;
    }

    public void setOn(List<Map<String, String>> on) {
        this.on = on;
    }

    public String getSelectType() {
        return selectType;
    }

    public void setSelectType(String selectType) {
        this.selectType = selectType;
    }

    public String getPk() {
        return pk;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }
}
