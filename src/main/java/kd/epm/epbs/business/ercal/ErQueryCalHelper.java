package kd.epm.epbs.business.ercal;

/**
 * description: 规则引擎计算助手
 */
public class ErQueryCalHelper {

}
