package kd.epm.epbs.business.rules.support;

import java.util.List;

import kd.epm.epbs.business.rules.support.vo.SaveDataParam;

/**
 * @describe: RunS保存数据服务
 * @title: kd.epm.epbs.business.rules.support.RuleSaveDataService
 */
public interface RuleSaveDataService {

    /**
     * 执行保存
     *
     * @param saveDataParams 保存数据解析获取的信息
     */
    void saveData(List<SaveDataParam> saveDataParams);
}
