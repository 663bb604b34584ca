// Stand-in for the host engine's widget description (Parcelable, not Serializable).
package org.sytavik.wbpalmstar.widgetone.dataservice;

import android.os.Parcel;
import android.os.Parcelable;

public class WWidgetData implements Parcelable {

	public String m_appId;
	public String m_appkey;
	public String m_ver;
	public String m_channelCode;
	public String m_widgetName;
	public String m_widgetPath;
	public int m_wgtType;
	public String[] disablePlugins;
	public String[] disableRootWindows;
	public String[] disableSonWindows;
	public int m_widgetAdStatus;
	public int m_spaceStatus;

	public WWidgetData() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(m_appId);
		out.writeString(m_appkey);
		out.writeString(m_ver);
		out.writeString(m_channelCode);
		out.writeString(m_widgetName);
		out.writeString(m_widgetPath);
		out.writeInt(m_wgtType);
		out.writeStringArray(disablePlugins);
		out.writeStringArray(disableRootWindows);
		out.writeStringArray(disableSonWindows);
		out.writeInt(m_widgetAdStatus);
		out.writeInt(m_spaceStatus);
	}

	public static final Parcelable.Creator<WWidgetData> CREATOR = new Parcelable.Creator<WWidgetData>() {
		@Override
		public WWidgetData createFromParcel(Parcel in) {
			WWidgetData w = new WWidgetData();
			w.m_appId = in.readString();
			w.m_appkey = in.readString();
			w.m_ver = in.readString();
			w.m_channelCode = in.readString();
			w.m_widgetName = in.readString();
			w.m_widgetPath = in.readString();
			w.m_wgtType = in.readInt();
			w.disablePlugins = in.createStringArray();
			w.disableRootWindows = in.createStringArray();
			w.disableSonWindows = in.createStringArray();
			w.m_widgetAdStatus = in.readInt();
			w.m_spaceStatus = in.readInt();
			return w;
		}

		@Override
		public WWidgetData[] newArray(int size) {
			return new WWidgetData[size];
		}
	};
}
