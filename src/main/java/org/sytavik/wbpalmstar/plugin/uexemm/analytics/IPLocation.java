/*
 * Runs one asynchronous lookup: on a background thread it fetches the URL named by the string
 * resource widget_iplocation_url, reads country, region and city from the response's JSON data
 * object, and saves them comma-joined through AnalyticsUtility.setReportAddress under the given
 * appId. Any exception is only printed, so nothing is saved.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;
import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.plugin.uexemm.LogUtils;

public class IPLocation  {
	
	public static void getIPLocation(final Context context, final String appId){
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					String result = AnalyticsHttpClient.getGetData(ResoureFinder.getInstance().getString(context,
							"widget_iplocation_url"), context);
					LogUtils.o("IPLocation result: "+result);
					JSONObject json = new JSONObject(result);
					JSONObject contentJson = json.getJSONObject("data");
					// optString yields an empty string for a missing key, so a response with only
					// country A and city C saves "A,,C".
					String country = contentJson.optString("country");
					String region = contentJson.optString("region");
					String city = contentJson.optString("city");
					StringBuilder strb = new StringBuilder();
					strb.append(country).append(",")
							.append(region).append(",")
							.append(city);
					String address = strb.toString();
					LogUtils.o("IPLocation address: "+address);
					AnalyticsUtility.setReportAddress(context, appId, address);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
			
		}.execute();
	}
}
