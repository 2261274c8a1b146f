/*
 * Gives fragment-based screens the same start-up path as the plain base activity. It sets the
 * layout from getLayout, records the activity, applies the theme, fetches the top widget and then
 * calls onLoader. StatService reporting, AppUtils registration and receiver cleanup follow the
 * same lifecycle steps.
 */
package cn.jaldator.framework.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.library.utils.AppUtils;

import com.baidu.mobstat.StatService;

public abstract class BasicFragmentAcitivity extends FragmentActivity{

	public Activity thisActivity;
	public TopWidget topWidget;// 顶部控件
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 根据子类指定的布局文件填充当前activity的布局
		this.setContentView(this.getLayout());
		this.setActivity();
		// In this class the theme is applied after super.onCreate and setContentView, an order
		// different from BasicActivity.
		AppUtils.applyTheme(BasicFragmentAcitivity.this,0);
		this.topWidget = getTopWidget();
		onLoader();
	}

	public abstract int getLayout();// 获得布局文件id

	
	public abstract void onLoader();// 加载数据
	
	public abstract TopWidget getTopWidget();

	public void setActivity(){
		 this.thisActivity = BasicFragmentAcitivity.this;
	}
	
	public void onResume() {
		super.onResume();
		StatService.onResume(this.thisActivity);
		AppUtils.registerActivity(this);
	}
	
	public void onPause(){
		super.onPause();
		StatService.onPause(this.thisActivity);
	}
	
	public void onDestroy(){
		super.onDestroy();
		if(this.topWidget!=null){
			if(this.topWidget.receiver!=null){
				try {
					unregisterReceiver(this.topWidget.receiver);
				} catch (Exception e) {}
				
			}
		}
	}
}
