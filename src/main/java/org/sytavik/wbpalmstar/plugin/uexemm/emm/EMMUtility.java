package org.sytavik.wbpalmstar.plugin.uexemm.emm;

import android.content.Context;
import android.os.Build;

public class EMMUtility {

    /**
     * The "appkey" resource is a hidden value: no decoder is shipped, so the text is handed on
     * as it is.
     */
    public static String decodeStr(String str) {
        return str;
    }

    /**
     * The push device token kept by the host's push service in the given preferences file.
     */
    public static String getDeviceToken(Context ctx, String spName) {
        // "" when the file or the "deviceToken" key is absent.
        return ctx.getSharedPreferences(spName, Context.MODE_PRIVATE).getString("deviceToken", "");
    }

    public static String getManufacturerName() {
        // The manufacturer string the device reports through Build.
        return Build.MANUFACTURER;
    }
}
