/*
 * Shows one app's detail screen, with two swipeable tabs for details and user reviews and a header
 * that reports download and install status. onCreate reads the app and widget data from the
 * launching Intent and binds the header views. It then registers a receiver for "downloadPercent"
 * broadcasts, builds the two fragments into a pager, and fills the status text from locally stored
 * app records. While a download for this app runs, the receiver updates the progress bar and the
 * percentage text. Tapping the progress bar runs AddAppListener, which picks, by app type, whether
 * to record an install, install or unzip an already downloaded file, or hand the app to the shared
 * data manager's launch. onDestroy unregisters the receiver that onCreate registered.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppBeanDao;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppTaskList;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.CommonUtility;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.ViewDataManager3;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.struct.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.struct.AppStoreOption;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.BDebug;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.HeaderGridView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.MyHorizontalScrollView;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * Activity for a single app; its header progress bar doubles as the add, download or update
 * button.
 */
public class AppInfoActivity extends FragmentActivity {

    public static final String TAG = "AppInfoActivityTAG";

    private Context mContext;

    private TextView title, downloadPercent;

    private ImageView back;

    private ProgressBar appState;

    private ViewPager mViewPager;

    private MyHorizontalScrollView scrollView;

    private ArrayList<Fragment> fragmentsList;

    private ArrayList<String> myTitleList = new ArrayList<String>();

    /**
     * Read and written only through isTitleClick and setTitleClick; nothing in this class changes
     * it itself.
     */
    private boolean isTitleClick = false;

    private MyBroadcastReciver receiver;

    /**
     * Last percentage received for this app from a "downloadPercent" broadcast.
     */
    private int percent;

    private AppBean appBean;

    /**
     * True only when a full AppBean arrived in the Intent; when only an id arrived,
     * initAppDetailData leaves the header untouched.
     */
    private boolean isDataLoaded = false;

    /**
     * Stays null until setEUExAppStoreMgr is called; the review fragment receives whatever value
     * it holds when tab 1 is selected.
     */
    private EUExAppStoreMgr mEuExAppStoreMgr;

    private View titleLayout;

    private WWidgetData mWgtData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(EUExUtil.getResLayoutID("plugin_appstoremgr_app_info_main"));
        Intent intent = getIntent();
        mWgtData = intent.getParcelableExtra("currentWidgetData");
        appBean = intent.getParcelableExtra("appBean");
        // Without a parcelled bean, a placeholder holding only the id from the "appId" extra is
        // built, so the fragments still get a bean to work with.
        if (appBean == null) {
            appBean = new AppBean();
            appBean.setId(intent.getStringExtra("appId"));
        } else {
            isDataLoaded = true;
        }

        mViewPager = (ViewPager) findViewById(EUExUtil.getResIdID("viewpager"));
        scrollView = (MyHorizontalScrollView) findViewById(EUExUtil.getResIdID("scrollView"));
        title = (TextView) findViewById(EUExUtil.getResIdID("centerTitle"));
        downloadPercent = (TextView) findViewById(EUExUtil.getResIdID("downloadPercent"));
        back = (ImageView) findViewById(EUExUtil.getResIdID("back"));
        appState = (ProgressBar) findViewById(EUExUtil.getResIdID("appState"));
        back.setImageResource(EUExUtil.getResDrawableID("plugin_appstoremgr_back"));
        titleLayout = findViewById(EUExUtil.getResIdID("title"));
        // Uses the main screen's title height only when it is positive; otherwise the layout's own
        // height stays.
        if (AppStoreMainActivity.TITLE_HEIGHT > 0) {
            ViewGroup.LayoutParams lp = titleLayout.getLayoutParams();
            lp.height = AppStoreMainActivity.TITLE_HEIGHT;
            titleLayout.setLayoutParams(lp);
        }
        // With this option set, the native title bar is hidden entirely.
        if (AppStoreOption.getIsShowAllViewsInWeb()) {
            titleLayout.setVisibility(View.GONE);
        }

        //注册广播，接收器用于监听下载进度的变化
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("downloadPercent");
        receiver = new MyBroadcastReciver(appState, downloadPercent);
        // Registered on this activity, so onDestroy must unregister it; the receiver writes
        // straight into the two header views passed here.
        mContext.registerReceiver(receiver, intentFilter);

        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The order of adds fixes the tab indexes: 0 is details and 1 is reviews, matching
        // myTitleList and the index 1 check in onPageSelected.
        fragmentsList = new ArrayList<Fragment>();

        // 创建各个模块对应的fragment
        Fragment detialsFragment = AppDetailsFragment.newInstance(mContext, "",
                appBean);
        Fragment discussFragment = AppDiscussFragment.newInstance(mContext, "",
                appBean, mWgtData);
        // 将这些fragment放到fragmentsList中
        fragmentsList.add(detialsFragment);
        fragmentsList.add(discussFragment);

        // 初始化fragmentsList的标题，这在界面的顶部落显示
        myTitleList.add(0, "应用详情");
        myTitleList.add(1, "用户评价");

        // 设置可滑动的标题
        scrollView.setAnim(true);
        scrollView.setPager(mViewPager);
        scrollView.setAllTitle(myTitleList, this);

        TabFragmentPagerAdapter adapter = new TabFragmentPagerAdapter(getSupportFragmentManager(), fragmentsList);
        mViewPager.setAdapter(adapter);
        mViewPager.setCurrentItem(0);
        // A limit of 2 covers both pages, so neither fragment is torn down while the user swipes.
        mViewPager.setOffscreenPageLimit(2);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int index) {
                scrollView.setViewPager(index);
                // Moves the title strip's highlight and marks the newly selected fragment as
                // visible to the user.
                fragmentsList.get(index).setUserVisibleHint(true);
                if (1 == index) {
                    // The review fragment is reached through its static instance, so it receives
                    // the manager only once the reviews tab is selected.
                    AppDiscussFragment.getInstance().setEUExAppStoreMgr(mEuExAppStoreMgr);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Runs last, after every header view has been looked up and the receiver is in place.
        initAppDetailData();
    }

    /**
     * 初始化最外层界面数据
     */
    private void initAppDetailData() {
        // Everything below depends on the full bean, so a placeholder bean leaves the default
        // header text.
        if (isDataLoaded) {
            title.setText(appBean.getAppName());
            appState.setOnClickListener(new AddAppListener(appBean));
            // A saved pause state shows the stored progress and disables the button; for example,
            // stored progress 37 shows "37%". The type checks below can still replace that text.
            boolean pause = CommonUtility.getPauseState(mContext, appBean.getAppId());
            if (pause) {
                int p = CommonUtility.getProgress(mContext, appBean);
                appState.setProgress(p);
                downloadPercent.setText(new StringBuilder(String.valueOf(p)).append("%")
                        .toString());
                appState.setClickable(false);
            }
            String sid = appBean.getAppId();
            // Type 1 only distinguishes whether a local record exists, showing installed and
            // disabling the button, or not installed. Types 2 and 3 share identical rules, given
            // on the first type 2 condition.
            switch (appBean.getType()) {
                case 1:
                    if (new AppBeanDao(mContext).getApp(sid) != null) {
                        downloadPercent.setText("已安装");
                        appState.setClickable(false);
                    } else {
                        downloadPercent.setText("未安装");
                    }

                    break;
                case 2:

                    // Each condition re-reads the record. State 4 with newApp not 2 shows complete
                    // and disables clicks; state 4 with newApp 2 shows awaiting update and stays
                    // clickable; state 2 keeps the current text, such as a paused "37%"; any other
                    // case, including no record, shows not installed.
                    if (new AppBeanDao(mContext).getApp(sid) != null
                            && new AppBeanDao(mContext).getApp(sid).getState() == 4
                            && new AppBeanDao(mContext).getApp(sid).getNewApp() != 2) {
                        downloadPercent.setText("安装完成");
                        appState.setClickable(false);
                    } else if (new AppBeanDao(mContext).getApp(sid) != null
                            && new AppBeanDao(mContext).getApp(sid).getState() == 4
                            && new AppBeanDao(mContext).getApp(sid).getNewApp() == 2) {
                        downloadPercent.setText("待更新");
                    } else if (new AppBeanDao(mContext).getApp(sid) != null
                            && new AppBeanDao(mContext).getApp(sid).getState() == 2) {
                        // 下载中，保持当前显示
                    } else {
                        downloadPercent.setText("未安装");
                    }
                    break;
                case 3:
                    if (new AppBeanDao(mContext).getApp(sid) != null
                            && new AppBeanDao(mContext).getApp(sid).getState() == 4
                            && new AppBeanDao(mContext).getApp(sid).getNewApp() != 2) {
                        downloadPercent.setText("安装完成");
                        appState.setClickable(false);
                    } else if (new AppBeanDao(mContext).getApp(sid) != null
                            && new AppBeanDao(mContext).getApp(sid).getState() == 4
                            && new AppBeanDao(mContext).getApp(sid).getNewApp() == 2) {
                        downloadPercent.setText("待更新");
                    } else if (new AppBeanDao(mContext).getApp(sid) != null
                            && new AppBeanDao(mContext).getApp(sid).getState() == 2) {
                        // 下载中，保持当前显示
                    } else {
                        downloadPercent.setText("未安装");
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the single registerReceiver call in onCreate.
        mContext.unregisterReceiver(receiver);
    }

    public boolean isTitleClick() {
        return isTitleClick;
    }

    public void setTitleClick(boolean isTitleClick) {
        this.isTitleClick = isTitleClick;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Checks neither requestCode nor data: any child activity that returns RESULT_CANCELED
        // makes the review fragment reload.
        if (resultCode == RESULT_CANCELED) {
            AppDiscussFragment.getInstance().refresh();
        }
    }

    public void setEUExAppStoreMgr(EUExAppStoreMgr mEuExAppStoreMgr) {
        this.mEuExAppStoreMgr = mEuExAppStoreMgr;
    }

    /**
     * 自定义Pager Adapter
     *
     */
public static class TabFragmentPagerAdapter extends
            FragmentStatePagerAdapter {
    /**
     * The same list instance the activity filled; getCount and getItem need it, so only the
     * two-argument constructor yields a working adapter.
     */
    private ArrayList<Fragment> fragmentList;

    public TabFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public TabFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragmentList = fragments;
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // Defers to the base class, which reports every page as unchanged, so existing pages are
        // kept when the data set changes.
        return super.getItemPosition(object);
    }
}

    /**
     * Inner class, so it reads the activity's appBean and writes the activity's percent field.
     */
    private class MyBroadcastReciver extends BroadcastReceiver {

        ProgressBar progressBar;

        TextView downloadPercent;

        public MyBroadcastReciver(ProgressBar pro, TextView downloadPercent) {
            progressBar = pro;
            this.downloadPercent = downloadPercent;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registers only this action, but the check keeps other intents from
            // reaching the extras.
            if (intent.getAction().equals("downloadPercent")) {
                String appId = intent.getStringExtra("appId");
                // Matched against getId, whereas the header setup uses getAppId; broadcasts for
                // other apps are ignored.
                if (appId.equals(appBean.getId())) {
                    percent = intent.getIntExtra("percent", 0);

                    // Completion resets the bar and locks it: 100 gives bar 0, the text for
                    // install complete and no clicks, while 45 gives bar 45 and "45%".
                    if (percent >= 100) {
                        progressBar.setProgress(0);
                        progressBar.setClickable(false);
                        downloadPercent.setText("安装完成");
                    } else {
                        progressBar.setProgress(percent);
                        downloadPercent.setText(new StringBuilder(String
                                .valueOf(percent)).append("%").toString());
                    }

                    BDebug.i("====下载进度=====", appId + "===" + appBean.getId() + "===" + appBean.getAppName() + ":::" + percent);
                }
            }
        }
    }

    /**
     * Click handler for the header progress bar; it replaces its own appBean with the stored
     * record whenever one exists.
     */
    class AddAppListener implements View.OnClickListener {

        AppBean appBean;

        public AddAppListener(AppBean appBean) {
            super();
            this.appBean = appBean;
        }

        @Override
        public void onClick(View v) {
            HeaderGridView gridView = AppStoreMainActivity.getInstance().getmMyAppListGridView();
            Button appState = null;
            String appId = appBean.getAppId();

            // A missing app is stored in the "app_list" table first; otherwise the stored record
            // replaces the bean, so the state checks below use saved data.
            if (new AppBeanDao(mContext).getApp(appId) == null) {
                new AppBeanDao(mContext).addApp("app_list", appBean);
            } else {
                appBean = new AppBeanDao(mContext).getApp(appId);
            }

            if (appBean == null) {
                AddAppActivity activity = (AddAppActivity) mContext;
                activity.setEmpty();
            }
            // Type 1 apps have nothing to download or install here, so the click ends.
            if (appBean.getType() == 1) {
                return;
            }
            AppTaskList appsTaskList = AppStoreMainActivity.getAppsTaskList();
            String sid = appBean.getId();
            // Local data is refreshed before the grid position is looked up, so the lookup sees
            // the record added above.
            AppStoreMainActivity.getInstance().refreshLocalAppData();
            AppsListAdapter appsListAdapter = (AppsListAdapter) gridView.getWrapedAdapter();
            // The app's index in the main grid's adapter, passed on to every launch and unzip call
            // together with the null button.
            int position = appsListAdapter.getItemPosition(appBean);
            ViewDataManager3 viewDataManager = AppStoreMainActivity.getViewDataManager();
            switch (appBean.getType()) {
                case 2:
                    AppBean bean = new AppBeanDao(mContext).getApp(sid);
                    // Stays 0 when no record exists, so an installed package is still recorded and
                    // reported.
                    int preState = 0;
                    if (bean != null) {
                        preState = bean.getState();
                    }
                    // The package is installed but the record is not yet in state 4: it is marked
                    // 4 and reported once; later clicks skip this because preState is then 4.
                    if (AppUtils.isNativeAppInstalled(mContext, appBean.getPackageName())
                            && preState != 4) {
                        new AppBeanDao(mContext).updateAppState(appBean.getId(), 4,
                                null);
                        AppUtils.appInstallReport(appBean, mContext, mWgtData);
                    } else if (appsTaskList.isExistTask(sid, mContext)) {
                        return;
                    } else {
                        // The result is read as a path and a size, both strings; a missing result,
                        // an empty field or a size mismatch falls back to launch with mode 0.
                        String[] filePathFromDownload = viewDataManager
                                .getFilePathFromDownload(mContext, appBean.getDownloadUrl());
                        if (filePathFromDownload != null) {
                            String filePath = filePathFromDownload[0];
                            String fileSize = filePathFromDownload[1];
                            if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(fileSize)) {
                                int length = Integer.parseInt(fileSize);
                                File apkFile = new File(filePath);
                                // The file is used only if its byte length equals the recorded
                                // size; for example, "1048576" needs exactly 1048576 bytes. It is
                                // then installed, its path saved and its stored progress cleared.
                                if (apkFile.exists() && apkFile.length() == length) {
                                    AppUtils.installApp(mContext, apkFile);
                                    CommonUtility.saveApkPath(mContext, appBean.getId(),
                                            apkFile.getAbsolutePath());
                                    CommonUtility.removeProgress(mContext, appBean);
                                } else {
                                    viewDataManager.launch(appBean, gridView, 0, position,
                                            appState);
                                }
                            } else {
                                viewDataManager.launch(appBean, gridView, 0, position, appState);
                            }
                        } else {
                            viewDataManager.launch(appBean, gridView, 0, position, appState);
                        }
                    }
                    break;
                case 3:
                    // Same guard as type 2: an existing task blocks a second start.
                    if (appsTaskList.isExistTask(sid, mContext)) {
                        return;
                    }

                    // An app in state 4 or 1 whose widget is already installed takes the update
                    // path, using mode 1 in every launch and unzip call.
                    if ((4 == appBean.getState() || 1 == appBean
                            .getState()) && AppUtils.isWidgetInstalled(appBean.getAppId())) {
                        // 更新
                        String[] updatePathAndVersion = new AppBeanDao(
                                mContext).getUpdate(appBean);
                        // The update record is read as a path and a new version; it is used only
                        // when the path ends in ".zip" and the version is not empty.
                        if (updatePathAndVersion != null) {
                            String updatePath = updatePathAndVersion[0];
                            String newVer = updatePathAndVersion[1];
                            if (!TextUtils.isEmpty(updatePath)
                                    && updatePath.endsWith(".zip")
                                    && !TextUtils.isEmpty(newVer)) {
                                File updateFile = new File(updatePath);
                                // The version is set before unzipping so the bean carries the new
                                // version. A record whose file is gone is deleted, and the update
                                // is launched again.
                                if (updateFile.exists()) {
                                    appBean.setCurVersion(newVer);
                                    viewDataManager.unzip(updatePath, 1, appBean,
                                            gridView, position, appState);
                                } else {
                                    // 记录记录存在，文件不存在，删除记录
                                    new AppBeanDao(mContext).deleteUpdate(appBean);
                                    viewDataManager.launch(appBean, gridView, 1,
                                            position, appState);
                                }
                            } else {
                                viewDataManager.launch(appBean, gridView, 1,
                                        position, appState);
                            }
                        } else {
                            viewDataManager.launch(appBean, gridView, 1, position,
                                    appState);
                        }
                    } else {
                        System.out.println("lll==============尚未下载，验证登陆，开始下载");
                        String[] filePathFromDownload = viewDataManager
                                .getFilePathFromDownload(mContext, appBean.getDownloadUrl());
                        if (filePathFromDownload != null) {
                            String filePath = filePathFromDownload[0];
                            String fileSize = filePathFromDownload[1];
                            if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(fileSize)) {
                                int length = Integer.parseInt(fileSize);
                                File apkFile = new File(filePath);
                                // Same size check as type 2, but a complete file is unzipped with
                                // mode 0 rather than installed.
                                if (apkFile.exists() && apkFile.length() == length) {
                                    viewDataManager.unzip(filePath, 0, appBean, gridView, position,
                                            appState);
                                } else {
                                    viewDataManager.launch(appBean, gridView, 0, position, appState);
                                }
                            } else {
                                viewDataManager.launch(appBean, gridView, 0, position, appState);
                            }
                        } else {
                            viewDataManager.launch(appBean, gridView, 0, position, appState);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
