package org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils;

import org.sytavik.wbpalmstar.base.BUtility;

public class AppStoreConstant {

	/** widget 的安装目录（以 "/" 结尾），与 uexEMM 清除子 widget 数据的目录相同 */
	public static final String WIDGET_SAVE_PATH = BUtility.getSdCardRootPath() + "widgetone/apps/";
}
