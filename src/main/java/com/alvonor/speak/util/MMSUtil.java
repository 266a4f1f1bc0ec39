package com.alvonor.speak.util;

import android.content.Context;

import com.alvonor.speak.model.MMSMessage;

public class MMSUtil {
	public static String getRecentMmsPart(Context context) { return null; }
	public static int getUnreadMmsCount(String mid, Context context) { return 0; }
	public static MMSMessage getUnreadMmsIdSub(Context context) { return null; }
	public static String getmmsPart(String id, Context context) { return null; }
	public static String getMmsAddress(String id, Context context) { return null; }
}
