package kd.epm.epbs.business.licence;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * @Description : 许可控制
 */
public class LicenceControl {
    protected static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(LicenceControl.class);
    private static final String PLATFORM_VERSION = "4.0.000.0";
    private static final String SHOW_LOCK_VERSION = "6.0.0";
    private static final String TREE_IMAGE_VERSION = "6.0.2";

    /**
     * Set true only after both cancel-form methods are resolved; `setCancelFormShowParameter` does
     * nothing while it is false.
     */
    private static boolean isFormShow = false;

    private static Method setCancelFormShowParameter;
    private static Method getCancelFormShowParameter;

    private static Method isKitModelMethod;

    static {
        // `getDeclaredMethod` throws `NoSuchMethodException` when the platform lacks a method;
        // catching it lets the class load with the flag false.
        try {
            // 平台级方法，低api兼容
            setCancelFormShowParameter = PreOpenFormEventArgs.class.getDeclaredMethod("setCancelFormShowParameter", String.class);
            getCancelFormShowParameter = LicenseCheckResult.class.getDeclaredMethod("getCancelFormShowParameter");
            isFormShow = true;
        } catch (NoSuchMethodException e) {
            log.error("isFormShow is false", e);
        }
        try {
            // Kept in a separate try so a missing `isKitMode` leaves the cancel-form methods
            // usable; the field then stays null and `isKitMode()` returns false.
            isKitModelMethod = LicenseServiceHelper.class.getDeclaredMethod("isKitMode");
        } catch (Exception e) {
            log.error("isKitMode is not found.", e);
        }
    }

    public static void setCancelFormShowParameter(PreOpenFormEventArgs eventArgs, LicenseCheckResult licenseCheckResult) {
        if (!isFormShow) {
            return;
        }
        Object msg = null;
        try {
            // The cancel message is read from the license result and passed unchanged to the
            // event. `msg` is declared outside the try so the error log shows whatever was read
            // before a failure.
            msg = getCancelFormShowParameter.invoke(licenseCheckResult);
            setCancelFormShowParameter.invoke(eventArgs, msg);
        } catch (Exception e) {
            log.error("setCancelFormShowParameter error:" + msg, e);
        }
    }



    public static LicenceControl getInstance(String appId) {
        return new LicenceControl();
    }

    protected Map<String, Set<String>> getFormLicence() {
        return null;
    }
    protected Map<String, Set<String>> getFormLicenceByAppId(String appId) {
        // An empty app id or one rejected by `checkAppId` returns null, which `check` treats as
        // "form not configured".
        if (StringUtils.isEmpty(appId) || !checkAppId(appId)) {
            return null;
        }
        Map<String, Set<String>> objToFormIds = null;
        String config = ConfigurationContext.INSTANCE.loadProp(appId, AppConfigPropEnum.LICENCE_CONTROL_OBJID);
        // The EMR app falls back to the EPBS app's property when it has none of its own.
        if(StringUtils.isEmpty(config) && AppTypeEnum.EMR.getAppNum().equals(appId)){
            config = ConfigurationContext.INSTANCE.loadProp(AppTypeEnum.EPBS.getAppNum(), AppConfigPropEnum.LICENCE_CONTROL_OBJID);
        }
        if (StringUtils.isNotEmpty(config)) {
            objToFormIds = new HashMap<>(16);
            // The text before the first colon is the business object id, and the text after it is
            // a comma list of form ids. "obj1:formA,formB" gives {obj1=[formA, formB]}, and
            // "a:b:c" keeps only [b]. A value without a colon maps the id to an empty set, which
            // matches no form.
            String[] objid = config.split(":");
            Set<String> set = new HashSet<>(16);
            if (objid.length > 1) {
                for (String formid : objid[1].split(",")) {
                    set.add(formid);
                }
            }
            objToFormIds.put(objid[0], set);
        }
        return objToFormIds;
    }


    protected Map<String, String> getSpecialLicence() {
        if (isKitMode()) {
            return Collections.emptyMap();
        }
        return Collections.emptyMap();
    }

    protected final Map.Entry<String, Set<String>> getFormLicence(String formId) {
        if (null == this.getFormLicence()) {
            return null;
        }
        Map.Entry<String, Set<String>> entry =
                this.getFormLicence().entrySet().stream().filter(e -> e.getValue().contains(formId)).findFirst().orElseGet(() -> null);
        return entry;
    }
    protected final Map.Entry<String, Set<String>> getFormLicence(String appId,String formId) {
        Map<String, Set<String>> objids = this.getFormLicenceByAppId(appId);
        if (null == objids) {
            return null;
        }
        Map.Entry<String, Set<String>> entry =
                objids.entrySet().stream().filter(e -> e.getValue().contains(formId)).findFirst().orElseGet(() -> null);
        return entry;
    }

    public final LicenseCheckResult check(String appId, String formId) {
        Map.Entry<String, Set<String>> formLicence = this.getFormLicence(appId, formId);
        if (null != formLicence) {
            log.info(String.format("license_result:appId=%s,formId=%s",appId,formId));
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            if (StringUtils.isEmpty(appId)) {
                return new LicenseCheckResult(false,ResManager.loadKDString("许可校验失败：appid为空。","LicenceControl_1","epm-epbs-business"));
            }
            //平台版本不高于4.0.000.0时不校验许可
            String platFormVersion = VersionService.getPlatFormVersion();
            // This is a case-insensitive string comparison, so "5.0.0" is greater and gets the
            // real check. An empty, equal or smaller version is granted with the message "1".
            if (StringUtils.isNotEmpty(platFormVersion) && platFormVersion.compareToIgnoreCase(PLATFORM_VERSION) > 0) {
                return this.checkByAppAndBizObj(appId, formLicence.getKey(), userId);
            } else {
                return new LicenseCheckResult(true, "1");
            }
        }
        // For forms without a configured business object, the group number comes from the
        // special-licence map by form id. A missing group number leaves the result null.
        return this.checkSpecialLicense(this.getSpecialLicence().get(formId));
    }

    protected final LicenseCheckResult checkSpecialLicense(String groupNumber) {
        LicenseCheckResult re = null;
        if (StringUtils.isNotEmpty(groupNumber)) {
            // 许可产品版本高于1.0时才校验
            String productVersion = LicenseServiceHelper.getProductVersion();
            // The product version is parsed as a decimal, and only a version strictly above 1.0
            // triggers the group check. At 1.0 or below, null is returned.
            BigDecimal licenseVersion = new BigDecimal(productVersion.trim());
            if (licenseVersion.compareTo(new BigDecimal("1.0")) > 0) {
                re = LicenseServiceHelper.checkPerformGroup(groupNumber);
            }
        }
        return re;
    }

    /**
     * @Description:平台是否小于V6
     */
    public boolean lessThanV6() {
        // The answer is stored once per thread under "lessThanV6". The comparison is by string
        // against "6.0.0", and an empty version counts as less than V6.
        return (Boolean) ThreadCache.get("lessThanV6", () -> {
            String version = VersionService.getPlatFormVersion();
            if (StringUtils.isNotEmpty(version) && version.compareToIgnoreCase(SHOW_LOCK_VERSION) >= 0) {
                return false;
            }
            return true;
        });
    }

    public boolean lessThan602() {
        return (Boolean) ThreadCache.get("lessThan602", () -> {
            try {
                // This uses `VersionService`'s comparator rather than string order; any exception
                // while reading or comparing counts as below 6.0.2.
                String version = VersionService.getPlatFormCorrectVersion();
                Comparator<String> comparator = VersionService.getVersionComparetor();
                if (StringUtils.isNotEmpty(version) && comparator.compare(version, TREE_IMAGE_VERSION) >= 0) {
                    return false;
                }
                return true;
            }catch (Exception e){
                return true;
            }
        });
    }

    // 校验功能许可
    public LicenseCheckResult checkByAppAndBizObj(String appId, String bizObjID, Long userId) {
        // The app number is converted to its metadata id, which is what the platform license call
        // takes.
        LicenseCheckResult result = LicenseServiceHelper.checkByAppAndBizObj(AppMetadataCache.getAppInfo(appId).getId(), bizObjID, userId);
        if (result != null) {
            log.info(String.format("license_result:appid=%s,bizobjid=%s,userId=%s;%s,%s",appId,bizObjID,userId,result.getHasLicense(),result.getMsg()));
        }
        return result;
    }

    public boolean checkByAppAndBizObj2(String appId, String bizObjID, Long userId) {
        LicenseCheckResult result = checkByAppAndBizObj(appId,bizObjID,userId);
        // A null result counts as unlicensed.
        return  null != result ? result.getHasLicense() : false;
    }

    // 校验许可模块
    public boolean checkLicenseModules(String appId){
        LicenseCheckResult result = LicenseServiceHelper.checkLicenseModules(AppMetadataCache.getAppInfo(appId).getId());
        return  null != result ? result.getHasLicense() : false;
    }


    public static boolean checkAppId(String appId) {
        boolean check = false;
        try {
            // The app must be in the cached app-number set and have loadable metadata.
            // `getAppInfo` is called only so that a failing lookup throws and turns the result
            // false.
            check = AppUtils.getAppNumsCache().contains(appId);
            if (check) {
                AppMetadataCache.getAppInfo(appId);
            }
        } catch (Exception e) {
            check = false;
        }
        return check;
    }

    public static boolean isKitMode() {
        if (isKitModelMethod != null) {
            try {
                // `isKitMode` is static, so it is invoked with a null target; an invocation
                // failure is logged and reported as false.
                return (Boolean) isKitModelMethod.invoke(null);
            } catch (Exception e) {
                log.error("isKitMode invoke fail.", e);
                return false;
            }
        }
        return false;
    }

    public static void setCustomLicWindowMsg(PreOpenFormEventArgs evt, String customMsg) {
        try {
            // The message is set only when both reflected methods were found.
            if ((setCancelFormShowParameter != null) && (getCancelFormShowParameter != null)) {
                setCancelFormShowParameter.invoke(evt, customMsg);
            }
        } catch (InvocationTargetException | IllegalAccessException e) {
            log.error("Low platform version lic set custom message error："+e);
        }

    }

    public static boolean checkLicenseVersion(String version) {

        boolean result = false;
        if (StringUtils.isNotEmpty(version)) {
            try {
                String productVersion = LicenseServiceHelper.getProductVersion();
                BigDecimal licenseVersion = new BigDecimal(productVersion.trim());
                // The check passes when the licensed product version is at least the given one:
                // product "2.0" against "1.5" is true. A parse error or failure is logged and
                // leaves false.
                result = licenseVersion.compareTo(new BigDecimal(version)) >= 0;
            } catch (Exception e) {
                log.error(String.format("checkLicenseVersion error: version=%s", version), e);
            }
        }

        return result;
    }
}
