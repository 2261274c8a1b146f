package com.baidu.autoupdatesdk;

import android.content.Context;

/**
 * Stand-in for Baidu's auto-update SDK (com.baidu.autoupdatesdk.BDAutoUpdateSDK), which is not
 * available here. The silent check finds no update, so nothing is downloaded or installed.
 */
public class BDAutoUpdateSDK {

	public static void silenceUpdateAction(Context context) {
	}
}
