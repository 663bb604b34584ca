package org.sytavik.wbpalmstar.plugin.uexemm;

import android.content.Context;

import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.SubWidgetAnalyticsThread;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * The plug-in's bridge from host events to the analytics code. The host calls these static
 * methods when a sub-widget starts, a window opens or closes, and the app resumes, pauses or
 * stops.
 */
public class EMMEngineEventListener {

    /**
     * Holds only the latest sub-widget's thread. It is replaced on each sub-widget start and
     * cleared on app stop.
     */
    public static SubWidgetAnalyticsThread subWidgetReportThread;

    /**
     * One sub-widget reports at a time: the previous sub-widget's thread is stopped and a new
     * one authorizes with the started widget's own appId and app key.
     */
    public static void onSubWidgetStart(WWidgetData data, Context context) {
        if (subWidgetReportThread != null) {
            subWidgetReportThread.stopSelf();
        }
        subWidgetReportThread = new SubWidgetAnalyticsThread(data, context);
        subWidgetReportThread.start();
    }

    public static void onWindowOpen(String opener, String name, int startType, int windowType) {
        AnalyticsAgent.getInstance().setStartView(opener, name, startType, windowType);
    }

    public static void onWindowClose(String opener, int endType) {
        AnalyticsAgent.getInstance().setEndView(opener, endType);
    }

    public static void onAppResume() {
        AnalyticsAgent.getInstance().setAppBecomeActive();
    }

    public static void onAppPause() {
        AnalyticsAgent.getInstance().setAppBecomeBackground();
    }

    public static void onAppStop() {
        // The agent's data is cleared before the thread reference is dropped.
        AnalyticsAgent.getInstance().clear();
        if (subWidgetReportThread != null) {
            subWidgetReportThread.stopSelf();
            // Dropped so that the next onSubWidgetStart has no old thread to stop.
            subWidgetReportThread = null;
        }
    }
}
