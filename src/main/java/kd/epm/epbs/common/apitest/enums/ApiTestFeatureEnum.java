package kd.epm.epbs.common.apitest.enums;

/**
 * Features the API test page groups the tested classes by.
 */
public enum ApiTestFeatureEnum {

    PERMISSION,

    LOG,

    RULE
}
