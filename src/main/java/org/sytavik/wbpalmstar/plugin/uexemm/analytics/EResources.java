/*
 * Fixed Chinese display texts for network-error and app-verification prompts and their buttons,
 * kept as static fields that are not final.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

class EResources {
	static String display_network_error_title = "网络错误";
	static String display_network_error_msg = "当前网络不可用，请检查网络设置";
	static String display_button_exit = "退出";
	static String display_button_sub_exit = "退出子应用";
	static String display_button_contiue = "继续";
	static String display_button_restart = "重新验证";
	static String display_error_title = "提示";
	static String display_mamfail_msg = "应用验证失败，请检查网络后重新验证";
	static String display_mamforbidden_msg = "应用验证未通过，禁止使用";
}
