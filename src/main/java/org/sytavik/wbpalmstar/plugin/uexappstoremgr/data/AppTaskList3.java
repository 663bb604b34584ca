package org.sytavik.wbpalmstar.plugin.uexappstoremgr.data;

/**
 * ViewDataManager3 使用的任务列表。
 */
public class AppTaskList3 extends AppTaskList {
}
