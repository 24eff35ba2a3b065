package kd.epm.epbs.common.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.epm.epbs.common.bean.IAppType;

/**
 * The applications of the suite, by application number.
 */
public enum AppTypeEnum implements IAppType {

    EPBS("epbs", new MultiLangEnumBridge("基础服务", "AppTypeEnum_1", "epm-epbs-common")),

    EMR("emr", new MultiLangEnumBridge("报表", "AppTypeEnum_2", "epm-epbs-common")),

    EPDM("epdm", new MultiLangEnumBridge("数据管理", "AppTypeEnum_3", "epm-epbs-common")),

    EPML("epml", new MultiLangEnumBridge("主数据", "AppTypeEnum_4", "epm-epbs-common")),

    RPT("rpt", new MultiLangEnumBridge("报表模板", "AppTypeEnum_5", "epm-epbs-common")),

    CM("cm", new MultiLangEnumBridge("合并", "AppTypeEnum_6", "epm-epbs-common")),

    EB("eb", new MultiLangEnumBridge("企业预算", "AppTypeEnum_7", "epm-epbs-common")),

    BG("bg", new MultiLangEnumBridge("预算", "AppTypeEnum_8", "epm-epbs-common")),

    BGMD("bgmd", new MultiLangEnumBridge("预算模型", "AppTypeEnum_9", "epm-epbs-common")),

    BGM("bgm", new MultiLangEnumBridge("预算管理", "AppTypeEnum_10", "epm-epbs-common")),

    BGC("bgc", new MultiLangEnumBridge("预算控制", "AppTypeEnum_11", "epm-epbs-common")),

    BGRP("bgrp", new MultiLangEnumBridge("预算报表", "AppTypeEnum_12", "epm-epbs-common")),

    BGBD("bgbd", new MultiLangEnumBridge("预算编制", "AppTypeEnum_13", "epm-epbs-common"));

    /**
     * Numbers of the budget applications, which share the budget models.
     */
    private static final Set<String> EB_APPS = new HashSet<>(Arrays.asList("eb", "bg", "bgmd", "bgm", "bgc", "bgrp", "bgbd"));

    /**
     * Numbers of the consolidation applications.
     */
    private static final Set<String> CM_APPS = Collections.singleton("cm");

    /**
     * Numbers of the financial analysis applications.
     */
    private static final Set<String> FAR_APPS = Collections.singleton("far");

    /**
     * The cloud the suite's applications belong to, under which their services are dispatched.
     */
    private static final String CLOUD_NUM = "epm";

    private final String appNum;

    private final MultiLangEnumBridge desc;

    AppTypeEnum(String appNum, MultiLangEnumBridge desc) {
        this.appNum = appNum;
        this.desc = desc;
    }

    @Override
    public String getAppNum() {
        return appNum;
    }

    /**
     * The platform's id of the application, or null when the platform does not know it.
     */
    @Override
    public String getId() {
        AppInfo appInfo = AppMetadataCache.getAppInfo(appNum);
        return appInfo == null ? null : appInfo.getId();
    }

    /**
     * The id the application's own forms are numbered under: its number.
     */
    public String getAppId() {
        return appNum;
    }

    /**
     * The cloud the application's services are dispatched under.
     */
    public String getColudNum() {
        return CLOUD_NUM;
    }

    /**
     * The application id the application's micro-services are registered under: its number.
     */
    public String getMserivceAppId() {
        return appNum;
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    /**
     * The application of this number, or null when it is none of the suite's.
     */
    public static AppTypeEnum getEnumByAppnum(String appNum) {
        for (AppTypeEnum appType : values()) {
            if (appType.appNum.equals(appNum)) {
                return appType;
            }
        }
        return null;
    }

    public static boolean isEbApp(String appNum) {
        return EB_APPS.contains(appNum);
    }

    public static boolean isCMApp(String appNum) {
        return CM_APPS.contains(appNum);
    }

    public static boolean isFarApp(String appNum) {
        return FAR_APPS.contains(appNum);
    }

    /**
     * The applications whose models the given application works with: the base service works with
     * every application's, any other application with its own.
     */
    public static List<AppTypeEnum> getApps(String appNum) {
        if (EPBS.appNum.equals(appNum)) {
            return Arrays.asList(values());
        }
        AppTypeEnum appType = getEnumByAppnum(appNum);
        return appType == null ? Collections.emptyList() : Collections.singletonList(appType);
    }
}
