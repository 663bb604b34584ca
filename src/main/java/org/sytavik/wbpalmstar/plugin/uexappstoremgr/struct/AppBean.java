package org.sytavik.wbpalmstar.plugin.uexappstoremgr.struct;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 商店中的一个应用。id 是商店 id（数据库 store_id、下载任务 id），appId 是应用（widget）id；商店数据中两者相同。
 * state: 0 未下载, 1 已下载未安装, 2 下载中, 4 已安装。type: 1 网页应用, 2 原生 APK, 3 widget 压缩包。
 * newApp: 1 新应用, 2 有更新, 3 已安装或更新完成。相等只比较 id。
 */
public class AppBean implements Parcelable {
	private String id;
	private String appId;
	private String appKey;
	private String appName;
	private int type;
	private String downloadUrl;
	private String iconLoc;
	private int state;
	private String installPath;
	private String installVersion;
	private String curVersion;
	private String certificatesPath;
	private String certificatesPwd;
	private String certificatesUrl;
	private String packageName;
	private String wgtAppId;
	private String appSize;
	private String mainApp;
	private int newApp;
	private int defaultApp;
	private int remainApp;
	private String indexId;
	private String downloadNum;
	private String startLevel;

	public AppBean() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getIconLoc() {
		return iconLoc;
	}

	public void setIconLoc(String iconLoc) {
		this.iconLoc = iconLoc;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getInstallPath() {
		return installPath;
	}

	public void setInstallPath(String installPath) {
		this.installPath = installPath;
	}

	public String getInstallVersion() {
		return installVersion;
	}

	public void setInstallVersion(String installVersion) {
		this.installVersion = installVersion;
	}

	public String getCurVersion() {
		return curVersion;
	}

	public void setCurVersion(String curVersion) {
		this.curVersion = curVersion;
	}

	public String getCertificatesPath() {
		return certificatesPath;
	}

	public void setCertificatesPath(String certificatesPath) {
		this.certificatesPath = certificatesPath;
	}

	public String getCertificatesPwd() {
		return certificatesPwd;
	}

	public void setCertificatesPwd(String certificatesPwd) {
		this.certificatesPwd = certificatesPwd;
	}

	public String getCertificatesUrl() {
		return certificatesUrl;
	}

	public void setCertificatesUrl(String certificatesUrl) {
		this.certificatesUrl = certificatesUrl;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getWgtAppId() {
		return wgtAppId;
	}

	public void setWgtAppId(String wgtAppId) {
		this.wgtAppId = wgtAppId;
	}

	public String getAppSize() {
		return appSize;
	}

	public void setAppSize(String appSize) {
		this.appSize = appSize;
	}

	public String getMainApp() {
		return mainApp;
	}

	public void setMainApp(String mainApp) {
		this.mainApp = mainApp;
	}

	public int getNewApp() {
		return newApp;
	}

	public void setNewApp(int newApp) {
		this.newApp = newApp;
	}

	public int getDefaultApp() {
		return defaultApp;
	}

	public int getRemainApp() {
		return remainApp;
	}

	public String getIndexId() {
		return indexId;
	}

	public void setIndexId(String indexId) {
		this.indexId = indexId;
	}

	public String getDownloadNum() {
		return downloadNum;
	}

	public void setDownloadNum(String downloadNum) {
		this.downloadNum = downloadNum;
	}

	public String getStartLevel() {
		return startLevel;
	}

	public void setStartLevel(String startLevel) {
		this.startLevel = startLevel;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		return o instanceof AppBean && id != null && id.equals(((AppBean) o).id);
	}

	@Override
	public int hashCode() {
		return id == null ? System.identityHashCode(this) : id.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(appId);
		out.writeString(appKey);
		out.writeString(appName);
		out.writeInt(type);
		out.writeString(downloadUrl);
		out.writeString(iconLoc);
		out.writeInt(state);
		out.writeString(installPath);
		out.writeString(installVersion);
		out.writeString(curVersion);
		out.writeString(certificatesPath);
		out.writeString(certificatesPwd);
		out.writeString(certificatesUrl);
		out.writeString(packageName);
		out.writeString(wgtAppId);
		out.writeString(appSize);
		out.writeString(mainApp);
		out.writeInt(newApp);
		out.writeInt(defaultApp);
		out.writeInt(remainApp);
		out.writeString(indexId);
		out.writeString(downloadNum);
		out.writeString(startLevel);
	}

	public static final Parcelable.Creator<AppBean> CREATOR = new Parcelable.Creator<AppBean>() {
		@Override
		public AppBean createFromParcel(Parcel in) {
			AppBean b = new AppBean();
			b.id = in.readString();
			b.appId = in.readString();
			b.appKey = in.readString();
			b.appName = in.readString();
			b.type = in.readInt();
			b.downloadUrl = in.readString();
			b.iconLoc = in.readString();
			b.state = in.readInt();
			b.installPath = in.readString();
			b.installVersion = in.readString();
			b.curVersion = in.readString();
			b.certificatesPath = in.readString();
			b.certificatesPwd = in.readString();
			b.certificatesUrl = in.readString();
			b.packageName = in.readString();
			b.wgtAppId = in.readString();
			b.appSize = in.readString();
			b.mainApp = in.readString();
			b.newApp = in.readInt();
			b.defaultApp = in.readInt();
			b.remainApp = in.readInt();
			b.indexId = in.readString();
			b.downloadNum = in.readString();
			b.startLevel = in.readString();
			return b;
		}

		@Override
		public AppBean[] newArray(int size) {
			return new AppBean[size];
		}
	};
}
