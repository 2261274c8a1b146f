/*
 * Runs as a started Service that listens for screen-on and screen-off broadcasts, through a
 * receiver registered in onCreate and removed in onDestroy. On screen-on it launches
 * ScreenCloseMusicPlay unless the stored Screen_isShow flag is 1; screen-off does nothing.
 */
package cn.jaldator.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import cn.jaldator.framework.library.data.UserDataStore;

public class ScreenCloseReceiver extends Service{

	

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is meant to be started.
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter screenFilter=new IntentFilter();
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenReceiver, screenFilter);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(screenReceiver);
		super.onDestroy();
	}
	BroadcastReceiver screenReceiver=new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
           int isShow=new UserDataStore(context).getInt("Screen_isShow");
           Log.e("ISSHOW", isShow+"");
			String screenStatus=intent.getAction();
			if(screenStatus.equals(Intent.ACTION_SCREEN_OFF)){
				
			}
			if(screenStatus.equals(Intent.ACTION_SCREEN_ON)){
				if(isShow!=1){
					Intent playerIntent=new Intent();
				playerIntent.setClass(context, ScreenCloseMusicPlay.class);
				playerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// NEW_TASK is required when starting an activity from a service context.
				startActivity(playerIntent);
				
				}
				Log.e("SCREEN_OPEN", "----------------------");
				
			}else if(screenStatus.equals(Intent.ACTION_SCREEN_OFF)){
				
			}
			
		}
		
	};

}
