/*
 * Calculates a baby's blood type from the two parents' types: each parent's type is chosen on a
 * shared wheel picker and stored as the tag of that parent's TextView. Once the network is
 * available and both tags are set, the calculate button plays two slide animations, and when the
 * man's slide ends, QueryTask sends both types to the server's GetToolsInfo action. The background
 * call stores the server's msg in serverResult, and onPostExecute shows it or an error toast.
 * Analytics are reported through Baidu StatService in onResume and onPause.
 */
package cn.jaldator.music.Tools;

import android.content.Context;
import android.os.AsyncTask;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AdvView;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.widget.Wheel.ArrayWheelAdapter;
import cn.jaldator.framework.library.widget.Wheel.OnWheelChangedListener;
import cn.jaldator.framework.library.widget.Wheel.WheelView;
import cn.jaldator.music.R;

import com.baidu.mobstat.StatService;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 *  
 * 计算胎儿血型的工具
 */
public class ToolActivityXX extends BasicActivity {
	private ApiClient netClient;
	private String serverResult;
	private QueryTask queryTask;
	private TextView mBloodType;
	private TextView pBloodType;
	private TextView showXX;
	private ImageView manImageView;
	private ImageView womanImageView;
	private ImageView taiERImageView;
	private boolean setTypeFlag = false;
	/**
	 * setMotherType and setFatherType mark which parent the shared wheel is editing; setTypeFlag
	 * records whether the wheel was turned while the current picker was open.
	 */
	private boolean setMotherType = false;
	private boolean setFatherType = false;
	private TranslateAnimation woman_slid;
	private TranslateAnimation man_slid;
	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		TopWidget topWidget = new TopWidget(thisActivity);
		topWidget.hideEdit();
		topWidget.setTitle("胎儿血型计算");
		return topWidget;
	}

	@Override
	public int getLayout() {
		return R.layout.tools_newview_xx;
	}

	@Override
	public void onLoader() {
		netClient = new ApiClient(this.thisActivity);
		AdvView adv = new AdvView(ToolActivityXX.this);
		adv.showAdv();
		mBloodType = (TextView) thisActivity.findViewById(R.id.nidexuexing_text);
		pBloodType = (TextView) thisActivity.findViewById(R.id.peiyouxuexing_text);
		showXX = (TextView) thisActivity.findViewById(R.id.xx_showXX);
		manImageView = (ImageView) thisActivity.findViewById(R.id.xx_manImg);
		womanImageView = (ImageView) thisActivity.findViewById(R.id.xx_wmanImg);
		taiERImageView = (ImageView) thisActivity.findViewById(R.id.xx_taierImg);
		int[] womanLocation = new int[2];
		int[] manLocation = new int[2];
		// The on-screen positions are read once in onLoader and become the start coordinates of
		// both slides.
		womanImageView.getLocationInWindow(womanLocation);
		manImageView.getLocationInWindow(manLocation);
		float me_x = womanLocation[0];
		float me_y = womanLocation[1];
		float other_x = manLocation[0];
		float other_y = manLocation[1];

		Display display = this.getWindowManager().getDefaultDisplay();
		// Half the screen width is the slide distance; on a 1080-pixel display, the woman's image
		// ends 540 pixels to the right and the man's 540 pixels to the left, each keeping its own
		// y.
		int off_width = display.getWidth() / 2;

		this.woman_slid = new TranslateAnimation(me_x, off_width, me_y, me_y);
		this.man_slid = new TranslateAnimation(other_x, -off_width, other_y, other_y);

		// Both slides last 1000 ms, and the server query waits for the man's slide to finish.
		this.woman_slid.setDuration(1000);
		this.man_slid.setDuration(1000);

		mBloodType.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideKeyboard();
				showMotherTypePicker();
			}
		});

		pBloodType.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideKeyboard();
				showFatherTypePicker();
			}
		});
		Button js = (Button) thisActivity.findViewById(R.id.js_button);
		js.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (AppUtils.isNetworkAvailable(thisActivity)) {
					// A null tag means that parent's picker was never confirmed; the pickers set
					// the tag on a wheel change or when OK is pressed.
					if (mBloodType.getTag() == null) {
						AppUtils.showToast(thisActivity, "准妈妈血型不能为空");
					} else if (pBloodType.getTag() == null) {
						AppUtils.showToast(thisActivity, "准爸爸血型不能为空");
					} else {

						runCalculation();
					}

				} else {
					AppUtils.showToast(thisActivity, "请将您手机的移动数据或WIFI打开");
				}

			}
		});

	}

	/**
	 * 执行布局动画加计算血型
	 */
	public void runCalculation() {
		
		// The end listener is attached in the same UI-thread call that starts the animation,
		// before any frame runs, so onAnimationEnd is still delivered.
		womanImageView.startAnimation(woman_slid);
		manImageView.startAnimation(man_slid);
		man_slid.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// A new task is made for each run because an AsyncTask can only be executed once;
				// the empty string passed in is not read by queryServer.
				queryTask = new QueryTask();
				queryTask.execute(new String[] { "" });
			}
		});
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

	/**
	 * 显示准妈妈血型选择板
	 */
	public void showMotherTypePicker() {
		// Only this picker's flag is set, so a listener left on the shared wheel by the father's
		// picker ignores changes made here.
		setTypeFlag = false;
		setMotherType = true;
		setFatherType = false;
		final WheelView typeWheel = (WheelView) thisActivity.findViewById(R.id.wheelView);
		final WheelView secondWheel = (WheelView) thisActivity.findViewById(R.id.wheelView2);
		final WheelView thirdWheel = (WheelView) thisActivity.findViewById(R.id.wheelView3);
		secondWheel.setVisibility(View.GONE);
		thirdWheel.setVisibility(View.GONE);
		final LinearLayout select_type_layout = (LinearLayout) thisActivity.findViewById(R.id.select_type_layout);
		Button button_type_ok = (Button) thisActivity.findViewById(R.id.button_type_ok);
		select_type_layout.setVisibility(android.view.View.VISIBLE);
		final String[] type = { "A", "B", "AB", "O" };
		// The wheel shows five rows for four types; setCurrentItem(0) is called before the
		// listener is attached, so this reset does not itself write a type.
		typeWheel.setVisibleItems(5);
		typeWheel.setAdapter(new ArrayWheelAdapter<String>(type));
		typeWheel.setCurrentItem(0);

		final OnWheelChangedListener typeListener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Turning the wheel writes both the label and the tag; for example, stopping on
				// index 2 gives the text AB型 and the tag AB.
				if (setMotherType == true) {
					mBloodType.setText(type[newValue] + "型");
					mBloodType.setTag(type[newValue]);
					setTypeFlag = true;
				}

			}
		};
		typeWheel.addChangingListener(typeListener);

		button_type_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				select_type_layout.setVisibility(android.view.View.GONE);
				secondWheel.setVisibility(View.GONE);
				thirdWheel.setVisibility(View.GONE);
				// If the wheel never moved, pressing OK stores index 0, so the text becomes A型 and
				// the tag A.
				if (setTypeFlag != true) {//如果没有设置过血型，则血型默认为A
					mBloodType.setText(type[0] + "型");
					mBloodType.setTag(type[0]);
				}
				// The listener is removed on OK so that reopening a picker does not pile up
				// listeners on the shared wheel.
				typeWheel.removeChangingListener(typeListener);
			}
		});

	}

	/**
	 * 显示准爸爸血型选择板
	 */
	public void showFatherTypePicker() {
		// Mirrors showMotherTypePicker, but writes to the father's view and sets only
		// setFatherType.
		setTypeFlag = false;
		setFatherType = true;
		setMotherType = false;
		final WheelView typeWheel = (WheelView) thisActivity.findViewById(R.id.wheelView);
		final WheelView secondWheel = (WheelView) thisActivity.findViewById(R.id.wheelView2);
		final WheelView thirdWheel = (WheelView) thisActivity.findViewById(R.id.wheelView3);
		secondWheel.setVisibility(View.GONE);
		thirdWheel.setVisibility(View.GONE);
		final LinearLayout select_type_layout = (LinearLayout) thisActivity.findViewById(R.id.select_type_layout);
		Button button_type_ok = (Button) thisActivity.findViewById(R.id.button_type_ok);
		select_type_layout.setVisibility(android.view.View.VISIBLE);
		final String[] type = { "A", "B", "AB", "O" };
		typeWheel.setVisibleItems(5);
		typeWheel.setAdapter(new ArrayWheelAdapter<String>(type));
		typeWheel.setCurrentItem(0);

		final OnWheelChangedListener typeListener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (setFatherType == true) {
					pBloodType.setText(type[newValue] + "型");
					pBloodType.setTag(type[newValue]);
					setTypeFlag = true;
				}
			}
		};
		typeWheel.addChangingListener(typeListener);

		button_type_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				select_type_layout.setVisibility(android.view.View.GONE);
				secondWheel.setVisibility(View.GONE);
				thirdWheel.setVisibility(View.GONE);
				if (setTypeFlag != true) {
					pBloodType.setText(type[0] + "型");
					pBloodType.setTag(type[0]);
				}
				typeWheel.removeChangingListener(typeListener);
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		// Baidu analytics pairs this call with StatService.onPause to time each visit to the page.
		StatService.onResume(thisActivity);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(thisActivity);
	}

	private class QueryTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			// Runs on a background thread; the raw AsyncTask type means the parameters and result
			// are cast here and in onPostExecute.
			return queryServer((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showResult((String) result);
		}

		@Override
		protected void onPreExecute() {
		}

		protected String queryServer(String... params) {
			// With A for the mother and O for the father, this builds &code=xuexing&xx1=A&xx2=O.
			String request = "&code=" + "xuexing" + "&xx1=" + mBloodType.getTag() + "&xx2=" + pBloodType.getTag();
			serverResult = fetchResult("GetToolsInfo", request);
			// The answer goes back through the serverResult field rather than the return value, so
			// showResult reads that field and ignores its argument.
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void showResult(String result) {
			// A null result (any failed request) shows a retry toast, and the baby's image stays
			// hidden.
			if (serverResult == null) {
				AppUtils.showToast(thisActivity, "计算失败，请稍后重试");
				return;
			}
			showXX.setText(serverResult);
			taiERImageView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * 请求服务器数据，返回结果中的msg字段，失败时返回null
	 */
	public String fetchResult(String action, String request) {
		// Returns the server response's msg field, or null when the request or JSON parsing
		// throws.
		String resultStr = null;
		try {
			netClient.request(action, request);
			resultStr = netClient.getString("msg");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return resultStr;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 软键盘隐藏
	*/
	private void hideKeyboard() {
		// Without a focused view there is no window token to pass, so the keyboard is left as it
		// is; HIDE_NOT_ALWAYS keeps a keyboard the user opened explicitly.
		if (getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

}
