// Stand-in for the host engine's push service: it has nothing to poll, so it notes the requested
// state (extra "type": 1 on, 0 off) and stops.
package org.sytavik.wbpalmstar.platform.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class PushService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("PushService", "push " + (intent.getIntExtra("type", 0) == 1 ? "on" : "off"));
		stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
