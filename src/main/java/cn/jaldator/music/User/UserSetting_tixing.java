/*
 * Lets the user choose how often reminders appear and stores the choice in isNotice as 0 for
 * always, 1 for once or 2 for never. onCreate binds the three rows and their check images, reads
 * the stored state, marks the matching row and then attaches the click listeners. Each click
 * redraws all three checks and saves the new state at once. It also sets a result whose code
 * equals UserSetting.requestCodeTixing and whose "tixing" extra holds the label UserSetting shows.
 */
package cn.jaldator.music.User;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.R;

public class UserSetting_tixing extends BasicActivity {

	private RelativeLayout alwaysLayout;
	private RelativeLayout justOneLayout;
	private RelativeLayout neverLayout;
	
	private int noticeState;
	
	private ImageButton alwaysImage;
	private ImageButton justOneImage;
	private ImageButton neverImage;
	
	private UserDataStore prefs;
	private Intent intent;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
		
		// The views must be looked up first, because refreshChecks and the listeners below use
		// them.
		initViews();
		// One intent is shared by all three listeners. Each click overwrites its "tixing" extra,
		// so the last choice before leaving is the one returned.
		intent = new Intent();
		prefs = new UserDataStore(thisActivity);
		
		noticeState = prefs.getInt("isNotice");
		
		refreshChecks();
		
		alwaysLayout.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				alwaysImage.setImageResource(R.drawable.tixing_yes);
				justOneImage.setImageResource(R.drawable.tixing_no);
				neverImage.setImageResource(R.drawable.tixing_no);
				
				prefs.putInt(0, "isNotice");
				intent.putExtra("tixing", "始终提醒");
				// Using requestCodeTixing as the result code is what lets
				// UserSetting.onActivityResult accept this reply.
				setResult(UserSetting.requestCodeTixing, intent);
			}
		});
		justOneLayout.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				justOneImage.setImageResource(R.drawable.tixing_yes);
				alwaysImage.setImageResource(R.drawable.tixing_no);
				neverImage.setImageResource(R.drawable.tixing_no);
				
				// The once option also stores "tixing"="justone", with the value first and the key
				// second, and resets noticeNum to 0. UserSetting reads a stored "tixing" as a sign
				// that a reminder choice was made.
				prefs.putString("justone", "tixing");
				prefs.putInt(1, "isNotice");
				prefs.putInt(0, "noticeNum");
				intent.putExtra("tixing", "提醒一次");
				setResult(UserSetting.requestCodeTixing, intent);
			}
		});
		neverLayout.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				neverImage.setImageResource(R.drawable.tixing_yes);
				justOneImage.setImageResource(R.drawable.tixing_no);
				alwaysImage.setImageResource(R.drawable.tixing_no);
				
				prefs.putInt(2, "isNotice");
				intent.putExtra("tixing", "永不提醒");
				setResult(UserSetting.requestCodeTixing, intent);
			}
		});
	}
	
	
	/**
	 * Marks the row for the state read in onCreate. A value outside 0 to 2 leaves all three images
	 * as the layout defines them.
	 */
	private void refreshChecks() {
		if(noticeState == 0){
			alwaysImage.setImageResource(R.drawable.tixing_yes);
			justOneImage.setImageResource(R.drawable.tixing_no);
			neverImage.setImageResource(R.drawable.tixing_no);
		} else if(noticeState == 1){
			justOneImage.setImageResource(R.drawable.tixing_yes);
			alwaysImage.setImageResource(R.drawable.tixing_no);
			neverImage.setImageResource(R.drawable.tixing_no);
		} else if(noticeState == 2){
			neverImage.setImageResource(R.drawable.tixing_yes);
			justOneImage.setImageResource(R.drawable.tixing_no);
			alwaysImage.setImageResource(R.drawable.tixing_no);
		}
	}

	private void initViews() {
		alwaysLayout = (RelativeLayout) findViewById(R.id.always);
		justOneLayout = (RelativeLayout) findViewById(R.id.JustOne);
		neverLayout = (RelativeLayout) findViewById(R.id.never);
		
		alwaysImage = (ImageButton) findViewById(R.id.always_img);
		justOneImage = (ImageButton) findViewById(R.id.Justone_img);
		neverImage = (ImageButton) findViewById(R.id.never_img);
	}


	@Override
	public int getLayout() {
		return R.layout.setting_tixing;
	}


	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}


	@Override
	public TopWidget getTopWidget() {
		TopWidget topWidget = new TopWidget(thisActivity);
		topWidget.hideEdit();
		topWidget.setTitle("系统设置");
		return topWidget;
	}


	@Override
	public void onRefresh() {
		
	}


	@Override
	public void onLoadMore() {
		
	}


	@Override
	public boolean isUseAccount() {
		return false;
	}


	@Override
	public void onLoader() {
		
	}
}
