package com.alvonor.speak;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class NotifyingService extends Service {
	@Override
	public IBinder onBind(Intent intent) { return null; }
}
