/*
 * Base for the app's activities. onCreate applies the theme and sets the layout returned by
 * getLayout. It then records the activity and asks the subclass for its shared widgets, top widget
 * and account flag, and finally calls onLoader to start loading. Subclasses also supply onRefresh
 * and onLoadMore. onResume and onPause report the page to StatService, onResume also registers it
 * with AppUtils, and onDestroy unregisters the top widget's receiver when one exists.
 */
package cn.jaldator.framework.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.gesture.GestureBackHelper;
import cn.jaldator.framework.activity.gesture.GestureBackLayout;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;

import com.baidu.mobstat.StatService;

public abstract class BasicActivity extends Activity{
	/**当前activity**/
	public Activity thisActivity;
	public LoadingDialog waitdialog;// 滚轮
	public TopWidget topWidget;// 顶部控件
	public BackButtonBinder publicWidgets;// 公用控件
	public boolean isUseAccount;
	public GestureBackLayout mGestureBackLayout ;
	public GestureBackHelper mHelper ;
	protected void onCreate(Bundle savedInstanceState) {		
		// The theme is applied before super.onCreate, before any view of this activity is created.
		AppUtils.applyTheme(BasicActivity.this, 0);
		super.onCreate(savedInstanceState);
		// 根据子类指定的布局文件填充当前activity的布局
		this.setContentView(this.getLayout());
		this.setActivity();
		this.publicWidgets = this.getPublicWidgets();// 公用控件
		this.topWidget = getTopWidget();
		// The result is cached in the field of the same name. FormActivity and ListActivity read
		// that field to decide whether to send the stored account values.
		this.isUseAccount = isUseAccount();
		onLoader();
	}
	
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

	}
	/**
	 * Falls back to mHelper's lookup only when the normal lookup returns null and mHelper is set.
	 */
	public View findViewById(int id) {
		View v = super.findViewById(id);
		if (null == v && mHelper != null) {
			return mHelper.findViewById(id);
		}
		return v;
	}
	public GestureBackLayout getGestureBackLayout() {
		return mHelper.getGestureBackLayout();
	}
	public void setGestureBackEnable(boolean enable) {
		
	}
	public void scrollToFinishActivity() {
	}	
	public abstract int getLayout();// 获得布局文件id

	public abstract void onLoader();// 加载数据;

	public abstract TopWidget getTopWidget();
	
	public abstract BackButtonBinder getPublicWidgets();
	
	public abstract boolean isUseAccount();
	
	public abstract void onRefresh();
	
	public abstract void onLoadMore();
	// 生成初始activity
	public void setActivity(){
		 this.thisActivity = BasicActivity.this;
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
					// Any exception from unregisterReceiver, such as for a receiver that is not
					// registered, is ignored.
					unregisterReceiver(this.topWidget.receiver);
				} catch (Exception e) {}
				
			}
		}
	}
}
