/*
 * Shows the address form and, when its save button is tapped, records result code 101 for the
 * activity that started this screen.
 */
package cn.jaldator.music.Tools;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.R;

public class ToolActivityNewAddress extends BasicActivity{
	
	/**
	 * Fixed code reported by the save button. ToolActivityQuan reports 102 for its own choice.
	 */
	private final int resultCode = 101;
	private InputMethodManager inputMethodManager;

	@Override
	public int getLayout() {
		return R.layout.toolnewaddress_main_view;
	}

	@Override
	public void onLoader() {
		initInputMethod();
		// Runs after initInputMethod. The save listener is bound on each onLoader call.
		bindSaveButton();
	}

	private void bindSaveButton() {
		Button saveButton = (Button)thisActivity.findViewById(R.id.button_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only records the code, which is delivered when this activity finishes. It does
				// not close the screen.
				thisActivity.setResult(resultCode);
			}
		});
	}

	private void initInputMethod() {
		inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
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
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		TopWidget topWidget = new TopWidget(thisActivity);
		topWidget.hideEdit();
		topWidget.setTitle("填写地址");
		return topWidget;
	}

}
