package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

/**
 * The start-report reply; each field is read from the JSON key of the same name.
 */
class EMMWidgetStatus {
	/**
	 * Every value stays a string, flags included; nothing is parsed here.
	 */
	String status;
	String info;
	String newAppUrl;
	String forceUpdate;
	String needConfirm;
	String pkgType;
	String updateHints;
	String widgetStatus;
	String closeHints;
	String pushMes;
	String appParam;
	String widgetPlugins;
	String widgetWnds;
	String eraseData;
	String mySpaceStatus;
	String mySpaceMoreApp;
	String widgetAdStatus;
	String reportMethod;
}
