/*
 * Runs one named thread with its own message loop that switches the shared report interval of
 * AnalyticsThread and SubWidgetAnalyticsThread between 200 ms and 5000 ms. fastAnalytics posts a
 * switch to the short interval at once and a switch back to the long one 15 seconds later. It then
 * wakes both report threads so they pick up the change. The handler exists only after start() has
 * run run(). interrupt quits the loop and drops the singleton.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.sytavik.wbpalmstar.plugin.uexemm.EMMEngineEventListener;
import org.sytavik.wbpalmstar.plugin.uexemm.LogUtils;

/**
 * 修改汇报时间间隔
 */
public class AlterAnalyTime extends Thread {

    private static final int INTERVAL_TIME_SHORT = 200;
    private static final int INTERVAL_TIME_LONG = 5000;
    private static final String TAG = "AlterAnalyTime";
    private static final int WHAT_FREQ_HIGH = 0;
    private static final int WHAT_FREQ_LOW = 1;

    private Handler handler;

    private static AlterAnalyTime alterAnalyTime;

    private AlterAnalyTime(){
        super(TAG);
    }

    public static AlterAnalyTime getInstance() {
        if (alterAnalyTime == null) {
            alterAnalyTime = new AlterAnalyTime();
        }

        return alterAnalyTime;
    }

    @Override
    public void run() {
        // Handler() with no Looper argument binds to the current thread's Looper, so prepare must
        // come first; loop then blocks this thread until interrupt quits it.
        Looper.prepare();
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case WHAT_FREQ_HIGH:
                        LogUtils.o("AnalyticsFrequency High: " + INTERVAL_TIME_SHORT);
                        AnalyticsThread.INTERVAL_TIME = INTERVAL_TIME_SHORT;
                        SubWidgetAnalyticsThread.INTERVAL_TIME = INTERVAL_TIME_SHORT;
                        break;
                    case WHAT_FREQ_LOW:
                        LogUtils.o("AnalyticsFrequency Low: " + INTERVAL_TIME_LONG);
                        AnalyticsThread.INTERVAL_TIME = INTERVAL_TIME_LONG;
                        SubWidgetAnalyticsThread.INTERVAL_TIME = INTERVAL_TIME_LONG;
                        break;
                }
            }
        };
        // The first boost is posted here because calls made before the handler existed could only
        // notify the report threads.
        fastAnalytics();
        Looper.loop();

    }

    public void fastAnalytics(){
        if(handler != null){
            // Dropping the pending low switch restarts the 15-second window, so each call keeps
            // the short interval for 15 s after the latest activity.
            handler.removeMessages(WHAT_FREQ_LOW);
            handler.sendEmptyMessage(WHAT_FREQ_HIGH);
            handler.sendEmptyMessageDelayed(WHAT_FREQ_LOW, 15 * 1000);

        }

        if (AnalyticsAgent.analyticsThread != null) {
            // notify needs the monitor of the object it is called on, so each call sits in a block
            // synchronized on that thread object.
            synchronized (AnalyticsAgent.analyticsThread) {
                try {
                    AnalyticsAgent.analyticsThread.notify();
                } catch (Exception e) {
                    LogUtils.oe("analyticsThreadAlterTime", e);
                }
            }
        }

        //notify动态升降频，子应用开关
        if(EMMEngineEventListener.subWidgetReportThread != null){
            synchronized (EMMEngineEventListener.subWidgetReportThread){
                try{
                    EMMEngineEventListener.subWidgetReportThread.notify();
                }catch (Exception e){
                    LogUtils.oe("subWidgetReportThreadAlterTime", e);
                }
            }
        }
    }

    @Override
    public void interrupt() {
        super.interrupt();
        if (handler != null) {
            handler.removeMessages(WHAT_FREQ_HIGH);
            handler.removeMessages(WHAT_FREQ_LOW);
            handler.getLooper().quit();
        }
        // Clearing the singleton lets getInstance build a fresh thread, since a finished Thread
        // cannot be started again.
        alterAnalyTime = null;
    }

    public static void finish(){
        if(alterAnalyTime != null){
            alterAnalyTime.interrupt();
        }
    }
}
