/*
 * Stores app records as AppBean objects in SQLite through AppDbHelper, across the t_apps, app_list
 * and update_info tables, and deletes download records from a Downloader table reached through
 * AppDownLoadDbHelper. Each method that touches a table gets its own database from a helper, runs
 * its statements, and closes that database, so no connection is held between calls. Writes copy
 * AppBean getters into ContentValues or bound SQL arguments. Reads map each cursor row back into a
 * new AppBean by column name. Most methods catch SQLException or Exception and only print it, so
 * callers see a failure as no change, null, or an empty or partial list.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.sytavik.wbpalmstar.plugin.uexappstoremgr.struct.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreConstant;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.BDebug;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.LogUtils;

/**
 * Each public method is self-contained, but app_list rows carry state, default_app, remain_app and
 * new_app flags that several methods move between values: deleteDefaultApp and deleteRemainApp
 * switch an app between the default and remain groups, and getRemainAppList reads the remain group
 * back.
 */
public class AppBeanDao {

    /**
     * Built once in the constructor and shared by every method except deleteDownFileWithDB. Each
     * method asks it for a fresh writable or readable database and closes that database before
     * returning.
     */
    private AppDbHelper dbHelper;
    /**
     * Used only to reach the AppDownLoadDbHelper singleton in deleteDownFileWithDB.
     */
    private Context mContext;

    /**
     * Log tag for Log, BDebug and some LogUtils calls. updateAppState and deleteDefaultApp log
     * under the literal tag uexAppStoreMgr instead.
     */
    private String TAG = "AppBeanDao";

    /**
     * Only builds the helper. No database is opened until a method needs one.
     */
    public AppBeanDao(Context context) {
        this.mContext = context;
        dbHelper = new AppDbHelper(context);
    }

    // 添加到t_apps表，已存在则不添加
    public void addAppBean(AppBean appBean) {
        // Inserts into t_apps only when no row already has the bean's store_id, so calling it
        // twice for one app leaves a single row. Unlike addApp, it does not write the mainApp,
        // default_app, remain_app or new_app columns.
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = dbHelper.getWritableDatabase();
            String sql = "SELECT * FROM t_apps WHERE store_id=?";
            // The id passes through String.valueOf, so a null id is looked up as the text "null".
            c = db.rawQuery(sql, new String[]{String.valueOf(appBean.getId())});
            // Any matching row ends the method here. The finally block still closes the cursor and
            // the database.
            if (c != null && c.getCount() > 0) {
                return;
            }

            // The argument 7 is only an initial capacity. ContentValues grows to hold the sixteen
            // keys put below.
            ContentValues cv = new ContentValues(7);
            cv.put("store_id", appBean.getId());
            cv.put("app_key", appBean.getAppKey());
            cv.put("app_name", appBean.getAppName());
            cv.put("type", appBean.getType());
            cv.put("download_url", appBean.getDownloadUrl());
            cv.put("icon_url", appBean.getIconLoc());
            cv.put("state", appBean.getState());
            cv.put("install_path", appBean.getInstallPath());
            // app_ver is not read from a plain getter. AppUtils.getAppInstallVersion derives it
            // from the whole bean.
            cv.put("app_ver", AppUtils.getAppInstallVersion(appBean));
            cv.put("certificates_path", appBean.getCertificatesPath());
            cv.put("certificates_pwd", appBean.getCertificatesPwd());
            cv.put("package_name", appBean.getPackageName());
            cv.put("certificates_url", appBean.getCertificatesUrl());
            cv.put("appId", appBean.getAppId());
            cv.put("wgtAppId", appBean.getWgtAppId());
            cv.put("app_size", appBean.getAppSize());

            // SQLiteDatabase.insert reports failure by returning -1 rather than throwing. The
            // result is not checked here, so a failed insert passes silently.
            db.insert("t_apps", null, cv);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            db.close();
        }
    }

    //数据库增加
    public void addApp(String tableName, final AppBean appBean) {
        // Adds one bean unless a row with the same store_id is found. The duplicate check scans
        // the whole table in Java instead of filtering in SQL, so its cost grows with the number
        // of rows.
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = dbHelper.getWritableDatabase();
            // The table name is concatenated into the SQL text because SQLite cannot bind
            // identifiers, so only a table name such as the app_list passed by addAllAppList
            // belongs here.
            String sql = "SELECT * FROM " + tableName;
            c = db.rawQuery(sql, new String[]{});
            // Existence is decided in Java by scanning every row's store_id. An empty table leaves
            // isExist false, so the row is inserted.
            boolean isExist = false;
            if (c != null) {
                while (c.moveToNext()) {
                    String store_id = c.getString(c.getColumnIndex("store_id"));
                    // This is an exact, case-sensitive string comparison. A row whose store_id is
                    // NULL never matches.
                    if (appBean != null && appBean.getId().equals(store_id)) {
                        isExist = true;
                        break;
                    }
                }
            }
            if (!isExist) {
                // The initial capacity is only a hint. Twenty keys are put below, including the
                // mainApp, default_app, remain_app and new_app flags that addAppBean leaves out.
                ContentValues cv = new ContentValues(7);
                cv.put("store_id", appBean.getId());
                cv.put("app_key", appBean.getAppKey());
                cv.put("app_name", appBean.getAppName());
                cv.put("type", appBean.getType());
                cv.put("download_url", appBean.getDownloadUrl());
                cv.put("icon_url", appBean.getIconLoc());
                cv.put("state", appBean.getState());
                cv.put("install_path", appBean.getInstallPath());
                cv.put("app_ver", AppUtils.getAppInstallVersion(appBean));
                cv.put("certificates_path", appBean.getCertificatesPath());
                cv.put("certificates_pwd", appBean.getCertificatesPwd());
                cv.put("package_name", appBean.getPackageName());
                cv.put("certificates_url", appBean.getCertificatesUrl());
                cv.put("appId", appBean.getAppId());
                cv.put("mainApp", appBean.getMainApp());
                cv.put("wgtAppId", appBean.getWgtAppId());
                cv.put("default_app", appBean.getDefaultApp());
                cv.put("remain_app", appBean.getRemainApp());
                cv.put("new_app", appBean.getNewApp());
                cv.put("app_size", appBean.getAppSize());
                // rowId is the new row's id, or -1 if the insert failed. It is only logged.
                long rowId = db.insert("app_list", null, cv);
                BDebug.e(TAG, rowId + "");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            db.close();
        }
    }

    //数据库删除
    public void deleteAllFromTable(String tableName) {
        // Empties the named table while keeping the table itself. Exceptions are printed and
        // swallowed, so a bad table name just leaves nothing deleted.
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            // With no WHERE clause, every row is removed.
            String sql = "DELETE FROM " + tableName;
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Feeds each non-null bean to addApp, which opens and closes the database and rescans the
     * table for every bean. For example, the list [A, B, A] added to an empty app_list inserts A,
     * then B, and then skips the second A because the scan finds it. The table ends with two rows.
     */
    public void addAppList(List<AppBean> appList, String tableName) {
        // A null or empty list returns before any database work.
        if (appList == null || appList.size() < 1) {
            return;
        }
        try {
            for (int i = 0, size = appList.size(); i < size; i++) {
                AppBean appBean = appList.get(i);
                if (appBean != null) {
                    addApp(tableName, appBean);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    //删除应用
    public void deleteApp(String tableName, String storeId) {
        // Deletes every row of tableName whose store_id equals storeId. If no row matches, nothing
        // changes and no error is raised.
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            // 如果应用id不为空并且不等于null，删除操作
            if (!TextUtils.isEmpty(storeId) && !"null".equalsIgnoreCase(storeId)) {
                String deleteSql = "DELETE FROM " + tableName + " WHERE store_id=?";//删除指定id应用
                db.execSQL(deleteSql, new Object[]{storeId});
                // Only the SQL template is logged, not the id that was bound.
                Log.d(TAG, "===== deleteSql== " + deleteSql);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Sets download_url on every row of tabName with the given store_id. String.valueOf turns a
     * null url or id into the text "null", so a null url stores that text rather than SQL NULL.
     */
    public void updateDownloadUrl(String tabName, String id, String url) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            String sql = "Update " + tabName + " set download_url = ? where store_id = ?";
            Log.i(TAG, "sql======   " + sql);
            db.execSQL(sql, new Object[]{String.valueOf(url), String.valueOf(id)});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Same pattern as updateDownloadUrl, for package_name. A null packageName is stored as the
     * text "null".
     */
    public void updatePackageName(String tabName, String id, String packageName) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            String sql = "Update " + tabName + " set package_name = ? where store_id = ?";
            Log.i(TAG, "sql======   " + sql);
            db.execSQL(sql, new Object[]{String.valueOf(packageName), String.valueOf(id)});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    //更新appVer
    public void updateAppVer(String storeId, String version, String appPath) {
        // Updates app_ver and install_path together on the app_list row for storeId. The table is
        // fixed here, unlike in the tabName-based updates above.
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            String sql = "Update app_list set app_ver = ?,install_path = ? where store_id = ?";
            Log.d(TAG, "sql======   " + sql);
            // All three values are bound as text through String.valueOf, so a null version or path
            // is stored as "null".
            db.execSQL(sql, new Object[]{String.valueOf(version), String.valueOf(appPath), String.valueOf(storeId)});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    //更新app状态
    public void updateAppState(String storeId, int state, String appPath) {
        // Sets state and install_path on the app_list row for storeId. The int state is bound as
        // its decimal text, so 2 becomes "2". getAppList and getApp read it back with getInt.
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            String sql = "Update app_list set state = ?, install_path=? where store_id = ?";
            LogUtils.i("uexAppStoreMgr", "updateAppState ====  " + sql);
            db.execSQL(sql, new Object[]{String.valueOf(state), String.valueOf(appPath), String.valueOf(storeId)});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Returns every app_list row as an AppBean, ordered by _id. An empty table gives an empty
     * list, never null.
     */
    public List<AppBean> getAppList() {
        List<AppBean> appList = new ArrayList<AppBean>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            String sql = "SELECT * FROM app_list ORDER BY _id";
            cursor = db.rawQuery(sql, new String[]{});
            if (cursor != null) {
                // Column positions are looked up once, before the loop, instead of for every row.
                // getColumnIndex returns -1 for a column the table lacks.
                int storeIdIndex = cursor.getColumnIndex("store_id");
                int nameIndex = cursor.getColumnIndex("app_name");
                int typeIndex = cursor.getColumnIndex("type");
                int downloadIndex = cursor.getColumnIndex("download_url");
                int iconIndex = cursor.getColumnIndex("icon_url");
                int stateIndex = cursor.getColumnIndex("state");
                int pathIndex = cursor.getColumnIndex("install_path");
                int verIndex = cursor.getColumnIndex("app_ver");
                int appCertificatesPathIndex = cursor.getColumnIndex("certificates_path");
                int appCertificatesPwdIndex = cursor.getColumnIndex("certificates_pwd");
                int packageNameIndex = cursor.getColumnIndex("package_name");
                int appCertificatesUrlIndex = cursor.getColumnIndex("certificates_url");
                int appAppIdIndex = cursor.getColumnIndex("appId");
                int appWgtAppIdIndex = cursor.getColumnIndex("wgtAppId");
                int appMain = cursor.getColumnIndex("mainApp");
                int appNewIndex = cursor.getColumnIndex("new_app");
                int appsizeIndex = cursor.getColumnIndex("app_size");
                int appKeyIndex = cursor.getColumnIndex("app_key");
                while (cursor.moveToNext()) {
                    AppBean appBean = new AppBean();
                    appBean.setId(cursor.getString(storeIdIndex));
                    appBean.setAppName(cursor.getString(nameIndex));
                    appBean.setType(cursor.getInt(typeIndex));
                    appBean.setDownloadUrl(cursor.getString(downloadIndex));
                    appBean.setIconLoc(cursor.getString(iconIndex));
                    appBean.setState(cursor.getInt(stateIndex));
                    appBean.setInstallVersion(cursor.getString(verIndex));
                    appBean.setCertificatesPath(cursor.getString(appCertificatesPathIndex));
                    appBean.setCertificatesPwd(cursor.getString(appCertificatesPwdIndex));
                    appBean.setPackageName(cursor.getString(packageNameIndex));
                    appBean.setCertificatesUrl(cursor.getString(appCertificatesUrlIndex));
                    appBean.setAppId(cursor.getString(appAppIdIndex));
                    appBean.setAppSize(cursor.getString(appsizeIndex));
                    appBean.setAppKey(cursor.getString(appKeyIndex));
                    // Only wgtAppId and new_app are checked against -1 before reading. The other
                    // columns are read directly.
                    if (appWgtAppIdIndex > -1) {
                        appBean.setWgtAppId(cursor.getString(appWgtAppIdIndex));
                    }
                    appBean.setMainApp(cursor.getString(appMain));
                    // 仅类型3的应用读取install_path
                    if (appBean.getType() == 3) {
                        appBean.setInstallPath(cursor.getString(pathIndex));
                    }
                    if (appNewIndex > -1) {
                        appBean.setNewApp(cursor.getInt(appNewIndex));
                    }
                    // If a SQLException is thrown partway through, the list still holds the rows
                    // read before it and is returned.
                    appList.add(appBean);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return appList;
    }

    /**
     * Returns the first app_list row with this store_id, or null when there is no such row or the
     * query fails.
     */
    public AppBean getApp(String storeId) {
        AppBean appBean = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            String sql = "SELECT * FROM app_list WHERE store_id=?";
            cursor = db.rawQuery(sql, new String[]{storeId});
            if (cursor != null) {
                int storeIdIndex = cursor.getColumnIndex("store_id");
                int nameIndex = cursor.getColumnIndex("app_name");
                int typeIndex = cursor.getColumnIndex("type");
                int downloadIndex = cursor.getColumnIndex("download_url");
                int iconIndex = cursor.getColumnIndex("icon_url");
                int stateIndex = cursor.getColumnIndex("state");
                int pathIndex = cursor.getColumnIndex("install_path");
                int verIndex = cursor.getColumnIndex("app_ver");
                int appCertificatesPathIndex = cursor.getColumnIndex("certificates_path");
                int appCertificatesPwdIndex = cursor.getColumnIndex("certificates_pwd");
                int packageNameIndex = cursor.getColumnIndex("package_name");
                int appCertificatesUrlIndex = cursor.getColumnIndex("certificates_url");
                int appAppIdIndex = cursor.getColumnIndex("appId");
                int appWgtAppIdIndex = cursor.getColumnIndex("wgtAppId");
                int appMain = cursor.getColumnIndex("mainApp");
                int appsizeIndex = cursor.getColumnIndex("app_size");
                int appNewIndex = cursor.getColumnIndex("new_app");
                int appKeyIndex = cursor.getColumnIndex("app_key");

                // On a fresh cursor, moveToNext moves to the first row. With no ORDER BY, if
                // several rows share the store_id, which one is returned is not fixed.
                if (cursor.moveToNext()) {
                    appBean = new AppBean();
                    appBean.setId(cursor.getString(storeIdIndex));
                    appBean.setAppName(cursor.getString(nameIndex));
                    appBean.setType(cursor.getInt(typeIndex));
                    appBean.setDownloadUrl(cursor.getString(downloadIndex));
                    appBean.setIconLoc(cursor.getString(iconIndex));
                    appBean.setState(cursor.getInt(stateIndex));
                    appBean.setInstallVersion(cursor.getString(verIndex));
                    appBean.setCertificatesPath(cursor.getString(appCertificatesPathIndex));
                    appBean.setCertificatesPwd(cursor.getString(appCertificatesPwdIndex));
                    appBean.setPackageName(cursor.getString(packageNameIndex));
                    appBean.setCertificatesUrl(cursor.getString(appCertificatesUrlIndex));
                    appBean.setAppId(cursor.getString(appAppIdIndex));
                    appBean.setAppSize(cursor.getString(appsizeIndex));
                    // new_app is read here without the -1 check that getAppList applies.
                    appBean.setNewApp(cursor.getInt(appNewIndex));
                    appBean.setAppKey(cursor.getString(appKeyIndex));
                    if (appWgtAppIdIndex > -1) {
                        appBean.setWgtAppId(cursor.getString(appWgtAppIdIndex));
                    }
                    appBean.setMainApp(cursor.getString(appMain));
                    // 仅类型3的应用读取install_path
                    if (appBean.getType() == 3) {
                        appBean.setInstallPath(cursor.getString(pathIndex));
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return appBean;
    }

    /**
     * Same row-to-bean mapping as getApp, but matched on package_name. Only the first matching row
     * is returned, or null.
     */
    public AppBean getAppByPkgName(String packageName) {
        AppBean appBean = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            String sql = "SELECT * FROM app_list WHERE package_name=?";
            // String.valueOf means a null packageName is searched as the text "null".
            cursor = db.rawQuery(sql, new String[]{String.valueOf(packageName)});
            if (cursor != null) {
                int storeIdIndex = cursor.getColumnIndex("store_id");
                int nameIndex = cursor.getColumnIndex("app_name");
                int typeIndex = cursor.getColumnIndex("type");
                int downloadIndex = cursor.getColumnIndex("download_url");
                int iconIndex = cursor.getColumnIndex("icon_url");
                int stateIndex = cursor.getColumnIndex("state");
                int pathIndex = cursor.getColumnIndex("install_path");
                int verIndex = cursor.getColumnIndex("app_ver");
                int appCertificatesPathIndex = cursor.getColumnIndex("certificates_path");
                int appCertificatesPwdIndex = cursor.getColumnIndex("certificates_pwd");
                int pkgNameIndex = cursor.getColumnIndex("package_name");
                int appCertificatesUrlIndex = cursor.getColumnIndex("certificates_url");
                int appAppIdIndex = cursor.getColumnIndex("appId");
                int appWgtAppIdIndex = cursor.getColumnIndex("wgtAppId");
                int appMain = cursor.getColumnIndex("mainApp");
                int appsizeIndex = cursor.getColumnIndex("app_size");
                int appNewIndex = cursor.getColumnIndex("new_app");
                int appKeyIndex = cursor.getColumnIndex("app_key");
                if (cursor.moveToNext()) {
                    appBean = new AppBean();
                    appBean.setId(cursor.getString(storeIdIndex));
                    appBean.setAppName(cursor.getString(nameIndex));
                    appBean.setType(cursor.getInt(typeIndex));
                    appBean.setDownloadUrl(cursor.getString(downloadIndex));
                    appBean.setIconLoc(cursor.getString(iconIndex));
                    appBean.setState(cursor.getInt(stateIndex));
                    appBean.setInstallVersion(cursor.getString(verIndex));
                    appBean.setCertificatesPath(cursor.getString(appCertificatesPathIndex));
                    appBean.setCertificatesPwd(cursor.getString(appCertificatesPwdIndex));
                    appBean.setPackageName(cursor.getString(pkgNameIndex));
                    appBean.setCertificatesUrl(cursor.getString(appCertificatesUrlIndex));
                    appBean.setAppId(cursor.getString(appAppIdIndex));
                    appBean.setAppSize(cursor.getString(appsizeIndex));
                    appBean.setNewApp(cursor.getInt(appNewIndex));
                    appBean.setAppKey(cursor.getString(appKeyIndex));
                    if (appWgtAppIdIndex > -1) {
                        appBean.setWgtAppId(cursor.getString(appWgtAppIdIndex));
                    }
                    appBean.setMainApp(cursor.getString(appMain));
                    // 仅类型3的应用读取install_path
                    if (appBean.getType() == 3) {
                        appBean.setInstallPath(cursor.getString(pathIndex));
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return appBean;
    }

    /**
     * Does not touch the database. It builds a bean holding only appId and a version read from
     * that widget's config.xml. For appId 1001, the file read is WIDGET_SAVE_PATH followed by
     * 1001/config.xml.
     */
    public AppBean getInstallReportAppBeanByAppId(String appId) {
        AppBean appBean = new AppBean();
        appBean.setAppId(appId);

        appBean.setInstallVersion(AppUtils.getWidgetLocalVersion(
                AppStoreConstant.WIDGET_SAVE_PATH + appId + "/config.xml"));
        return appBean;
    }

    /**
     * Selects the app_list rows whose remain_app equals "1". deleteDefaultApp sets that flag and
     * deleteRemainApp clears it.
     */
    public List<AppBean> getRemainAppList() {
        return getDataFromDB("app_list", "remain_app", "1");
    }

    /**
     * Returns every row of tableName whose column key equals condition. It maps rows the same way
     * as getAppList, except that new_app is not read and there is no ordering.
     */
    public List<AppBean> getDataFromDB(String tableName, String key, String condition) {
        List<AppBean> appList = new ArrayList<AppBean>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            // Table and column names are concatenated, and only the value is bound. For example,
            // ("app_list", "remain_app", "1") runs SELECT * FROM app_list WHERE remain_app=? with
            // the argument "1".
            String sql = "SELECT * FROM " + tableName + " WHERE " + key + "=?";
            cursor = db.rawQuery(sql, new String[]{String.valueOf(condition)});
            if (cursor != null) {
                int storeIdIndex = cursor.getColumnIndex("store_id");
                int nameIndex = cursor.getColumnIndex("app_name");
                int typeIndex = cursor.getColumnIndex("type");
                int downloadIndex = cursor.getColumnIndex("download_url");
                int iconIndex = cursor.getColumnIndex("icon_url");
                int stateIndex = cursor.getColumnIndex("state");
                int pathIndex = cursor.getColumnIndex("install_path");
                int verIndex = cursor.getColumnIndex("app_ver");
                int appCertificatesPathIndex = cursor.getColumnIndex("certificates_path");
                int appCertificatesPwdIndex = cursor.getColumnIndex("certificates_pwd");
                int packageNameIndex = cursor.getColumnIndex("package_name");
                int appCertificatesUrlIndex = cursor.getColumnIndex("certificates_url");
                int appAppIdIndex = cursor.getColumnIndex("appId");
                int appWgtAppIdIndex = cursor.getColumnIndex("wgtAppId");
                int appMain = cursor.getColumnIndex("mainApp");
                int appsizeIndex = cursor.getColumnIndex("app_size");
                int appKeyIndex = cursor.getColumnIndex("app_key");
                while (cursor.moveToNext()) {
                    AppBean appBean = new AppBean();
                    appBean.setId(cursor.getString(storeIdIndex));
                    appBean.setAppName(cursor.getString(nameIndex));
                    appBean.setType(cursor.getInt(typeIndex));
                    appBean.setDownloadUrl(cursor.getString(downloadIndex));
                    appBean.setIconLoc(cursor.getString(iconIndex));
                    appBean.setState(cursor.getInt(stateIndex));
                    appBean.setInstallVersion(cursor.getString(verIndex));
                    appBean.setCertificatesPath(cursor.getString(appCertificatesPathIndex));
                    appBean.setCertificatesPwd(cursor.getString(appCertificatesPwdIndex));
                    appBean.setPackageName(cursor.getString(packageNameIndex));
                    appBean.setCertificatesUrl(cursor.getString(appCertificatesUrlIndex));
                    appBean.setAppId(cursor.getString(appAppIdIndex));
                    appBean.setAppSize(cursor.getString(appsizeIndex));
                    appBean.setAppKey(cursor.getString(appKeyIndex));
                    if (appWgtAppIdIndex > -1) {
                        appBean.setWgtAppId(cursor.getString(appWgtAppIdIndex));
                    }
                    appBean.setMainApp(cursor.getString(appMain));
                    // 仅类型3的应用读取install_path
                    if (appBean.getType() == 3) {
                        appBean.setInstallPath(cursor.getString(pathIndex));
                    }
                    appList.add(appBean);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        // No matching rows gives an empty list, not null.
        return appList;
    }

    /**
     * Does not delete a row. It moves the app_list entry for this id out of the default group and
     * into the remain group, resets state to 0, and copies app_ver back from t_apps.
     * deleteRemainApp reverses the two flags.
     */
    public void deleteDefaultApp(AppBean appBean) {
        // A null bean or an empty id returns before the database is opened.
        if (appBean == null || TextUtils.isEmpty(appBean.getId())) {
            return;
        }
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            // Reads the version kept in t_apps so it can overwrite app_list.app_ver below.
            String querySql = "SELECT app_ver FROM t_apps WHERE store_id=?";
            Cursor c = db.rawQuery(querySql, new String[]{appBean.getId()});
            String verString = null;
            if (c != null && c.getCount() > 0) {
                if (c.moveToNext()) {
                    verString = c.getString(c.getColumnIndex("app_ver"));
                }
            }
            // The cursor is closed before the update runs, so only the database stays open.
            if (c != null) {
                c.close();
            }

            String sql = "Update app_list set state=0, app_ver=?, default_app=0, remain_app=1 where store_id = ?";
            LogUtils.i("uexAppStoreMgr", "updateAppState ====  " + sql);
            // If t_apps has no row for the id, verString stays null and String.valueOf writes the
            // text "null" into app_ver.
            db.execSQL(sql, new Object[]{String.valueOf(verString), appBean.getId()});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Removes the t_apps row for this id. app_list is not changed.
     */
    public void deleteDownloadApp(AppBean appBean) {
        if (null == appBean || TextUtils.isEmpty(appBean.getId())) {
            return;
        }
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            String sql = "DELETE FROM t_apps where store_id = ?";
            LogUtils.i(TAG, "updateAppState ====  " + sql);
            db.execSQL(sql, new Object[]{appBean.getId()});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Works on a different database, from the AppDownLoadDbHelper singleton, and removes
     * Downloader rows matched by download URL rather than store_id. A bean without a download URL
     * does nothing.
     */
    public void deleteDownFileWithDB(AppBean appBean) {
        try {
            if (appBean == null || TextUtils.isEmpty(appBean.getDownloadUrl())) {
                return;
            }
            SQLiteDatabase db = AppDownLoadDbHelper.getInstance(mContext).getWritableDatabase();
            String sql = "DELETE FROM Downloader WHERE url=?";//删除指定下载地址的记录
            db.execSQL(sql, new Object[]{appBean.getDownloadUrl()});
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 将列表中的remain标志更新为0，default标志更新为1
    public void deleteRemainApp(AppBean appBean) {
        // The reverse of deleteDefaultApp's flag change: after this, the row no longer appears in
        // getRemainAppList. state and app_ver are left as they are.
        if (appBean == null || TextUtils.isEmpty(appBean.getId())) {
            return;
        }
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            String sql = "Update app_list set remain_app = 0, default_app=1 where store_id = ?";
            LogUtils.i(TAG, "deleteRemainApp ====  " + sql);
            db.execSQL(sql, new Object[]{appBean.getId()});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Fixes the target table to app_list, so each bean goes through addApp's duplicate scan of
     * that table.
     */
    public void addAllAppList(List<AppBean> appList) {
        addAppList(appList, "app_list");
    }

    /**
     * Removes every update_info row for this id. A null bean or an empty id returns before the
     * database is opened.
     */
    public void deleteUpdate(AppBean appBean) {
        if (appBean == null || TextUtils.isEmpty(appBean.getId())) {
            return;
        }
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            String sql = "DELETE FROM update_info WHERE  store_id=?";
            db.execSQL(sql, new Object[]{appBean.getId()});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    //获取应用更新表的file_path,app_ver
    public String[] getUpdate(AppBean appBean) {
        // Returns {file_path, app_ver} from the first update_info row for the bean's id. It
        // returns null for a null bean, an empty id, no matching row, or an exception.
        if (appBean == null || TextUtils.isEmpty(appBean.getId())) {
            return null;
        }
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = dbHelper.getWritableDatabase();
            String sql = "SELECT * FROM update_info WHERE  store_id=?";
            c = db.rawQuery(sql, new String[]{appBean.getId()});
            String path = null;
            String ver = null;
            if (c != null && c.getCount() > 0) {
                if (c.moveToNext()) {
                    path = c.getString(c.getColumnIndex("file_path"));
                    ver = c.getString(c.getColumnIndex("app_ver"));
                    // Returning from inside the try still runs the finally block, so the cursor
                    // and database are closed before the array reaches the caller.
                    return new String[]{path, ver};
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return null;
    }

    //更新new_app
    public void updateNewAppState(String storeId, int newAppState) {
        // Sets the new_app flag on the app_list row for storeId. getAppList and getApp read it
        // back with getInt.
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            // newAppState is an int, so splicing it in can only yield a numeric literal, for example 1
            // gives "set new_app = 1". Only storeId is bound.
            String sql = "Update app_list set new_app = " + newAppState + " where store_id = ?";
            db.execSQL(sql, new Object[]{String.valueOf(storeId)});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }
}
