package org.sytavik.wbpalmstar.plugin.uexappstoremgr.struct;

/**
 * 应用商店的显示选项，由 EUExAppStoreMgr.open 的 option JSON
 * (IS_SHOW_ALL_VIEWS_IN_WEB, IS_SHOW_DISCUSS, IS_SHOW_CLASSIFICATION_APP_LIST) 设置。
 */
public class AppStoreOption {

	private static boolean isShowAllViewsInWeb = false;
	private static boolean isShowDiscuss = true;
	private static boolean isShowClassificationAppList = true;

	/** true: 详情交给网页显示，隐藏原生标题栏 */
	public static boolean getIsShowAllViewsInWeb() {
		return isShowAllViewsInWeb;
	}

	public static void setIsShowAllViewsInWeb(boolean show) {
		isShowAllViewsInWeb = show;
	}

	/** true: 详情页带"用户评价"标签 (AppInfoActivity)；false: AppDetailsActivity */
	public static boolean getIsShowDiscuss() {
		return isShowDiscuss;
	}

	public static void setIsShowDiscuss(boolean show) {
		isShowDiscuss = show;
	}

	/** true: "添加应用" 打开分类商店 enterAppStore(String[])；false: enterAppStore() */
	public static boolean getIsShowClassificationAppList() {
		return isShowClassificationAppList;
	}

	public static void setIsShowClassificationAppList(boolean show) {
		isShowClassificationAppList = show;
	}
}
