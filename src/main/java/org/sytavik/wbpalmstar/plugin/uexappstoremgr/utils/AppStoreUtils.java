package org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils;

import android.content.Context;

/**
 * 商店访问令牌：uexEMM 主 widget 启动上报时把 softToken 存在 "app" 中。
 */
public class AppStoreUtils {

	/** 没有上报过时为空字符串 */
	public static String getSoftToken(Context context) {
		return context.getSharedPreferences("app", Context.MODE_PRIVATE).getString("softToken", "");
	}
}
