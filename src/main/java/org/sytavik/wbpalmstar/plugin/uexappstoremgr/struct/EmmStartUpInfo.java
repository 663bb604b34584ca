package org.sytavik.wbpalmstar.plugin.uexappstoremgr.struct;

import org.json.JSONObject;

import android.text.TextUtils;

/**
 * 升级策略（启动状态）应答，键名同 uexEMM 的 EMMWidgetStatus：newAppUrl, forceUpdate, needConfirm
 * ("true"/"false"), updateHints, pkgType, widgetStatus, strategyId。
 */
public class EmmStartUpInfo {

	private String newAppUrl;
	private String strategyId;
	private boolean needConfirm;
	private boolean forceUpdate;
	private String updateHints;
	private String pkgType;
	private String widgetStatus;

	public EmmStartUpInfo(JSONObject json) {
		newAppUrl = json.optString("newAppUrl");
		strategyId = json.optString("strategyId");
		needConfirm = json.optBoolean("needConfirm");
		forceUpdate = json.optBoolean("forceUpdate");
		updateHints = json.optString("updateHints");
		pkgType = json.optString("pkgType");
		widgetStatus = json.optString("widgetStatus");
	}

	/** 有新版本：应答带有新安装包的地址 */
	public boolean isNewVersion() {
		return !TextUtils.isEmpty(newAppUrl);
	}

	public String getStrategyId() {
		return strategyId;
	}

	public boolean getNeedConfirm() {
		return needConfirm;
	}

	public boolean getForceUpdate() {
		return forceUpdate;
	}

	public String getUpdateHints() {
		return updateHints;
	}

	public String getNewAppUrl() {
		return newAppUrl;
	}

	public String getPkgType() {
		return pkgType;
	}

	/** "000" 表示该应用已被禁用 */
	public String getWidgetStatus() {
		return widgetStatus;
	}
}
