// Stand-in for the platform's application metadata cache: the applications of this suite, each
// with its number as its id.
package kd.bos.entity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AppMetadataCache {
    private static final Set<String> APP_NUMBERS = new HashSet<>(Arrays.asList(
            "epbs", "emr", "epdm", "epml", "eb", "bg", "bgbd", "bgc", "bgm", "bgmd", "bgrp", "cm", "bcm", "rpt"));

    public static AppInfo getAppInfo(String appNumber) {
        if (appNumber == null || !APP_NUMBERS.contains(appNumber)) {
            return null;
        }
        return new AppInfo(appNumber, appNumber);
    }
}
