/*
 * Shows the details and progress steps of one gift exchange record and lets the user confirm
 * receipt. onLoader reads the f_id, f_flag and flag_r intent extras, binds the views, draws the
 * step bar from those extras, then requests the record with tag 200. The reply refills the text
 * fields and redraws the steps from the server's values. When the flag is "4" a confirm button
 * appears; confirming sends a receipt request with tag 1, and a successful reply hides the button
 * and moves the step bar to its last step.
 */
package cn.jaldator.music.User;

import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jaldator.customview.ConfirmDialog;
import cn.jaldator.customview.StepsView;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiRequestTask;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.R;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class UserIntegralExDetailActivity extends BasicActivity implements ApiRequestTask.ResponseCallback {
    private String giftId;
    /**
     * Record loaded from the server; it is null until the tag-200 reply arrives, and the confirm
     * button checks it before opening its dialog.
     */
    private JSONObject giftInfo;
    private StepsView stepsView;
    private TextView nameText;
    private TextView prestigeText;
    private TextView fortuneText;
    private TextView phoneText;
    private TextView addressText;
    private TextView userNameText;
    private ImageView picView;
    private String flag;
    private String flagR;
    private Button sureButton;

    /**
     * Step labels for the normal flow, the rejected flow and the returned flow; updateSteps picks
     * one set according to the flag.
     */
    private final String[] statusNamesFull = new String[] {"申请中", "审核中", "发货中", "已兑换"};
    private final String[] statusNamesRejected = new String[] {"申请中", "未通过"};
    private final String[] statusNamesReturned = new String[] {"申请中", "已兑换", "发货中", "已退货"};

    @Override
    public int getLayout() {
        return R.layout.user_integral_fragment_exdetail;
    }

    @Override
    public boolean isUseAccount() {
        return false;
    }

    @Override
    public TopWidget getTopWidget() {
        TopWidget topWidget = new TopWidget(thisActivity);
        topWidget.hideEdit();
        topWidget.setTitle("查看详情");
        return topWidget;
    }

    @Override
    public BackButtonBinder getPublicWidgets() {
        return null;
    }

    @Override
    public void onLoader() {
        // get params
        giftId = getIntent().getStringExtra("f_id");
        flag = getIntent().getStringExtra("f_flag");
        flagR = getIntent().getStringExtra("flag_r");

        bindViews();
        // The steps are drawn once from the intent extras, so the bar shows a state before the
        // record request returns.
        updateSteps(flag, flagR);
        loadGiftRecord();
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {

    }

    /**
     * 设置步骤条
     */
    private void updateSteps(String flag, String flagR) {
        // flag must be non-null, since equals is called on it. The button is only made visible
        // here; it is hidden after a successful receipt reply.
        if(flag.equals("4")){
        	sureButton.setVisibility(View.VISIBLE);
        }
       
        // Flag "2" uses the two rejected labels with the second one current, and "5" uses the
        // returned labels with the fourth one current. Any other flag uses the full labels,
        // positioned by flagR.
        if(flag.equals("2")){
        	// 未通过
            stepsView.setLabels(statusNamesRejected)
            .setDoneColor(Color.parseColor("#f26685"))
            .setTodoColor(Color.parseColor("#999999"))
            .setLabelColor(Color.parseColor("#757575"))
            .setCurrent(1)
            .setCurrentLabelColor(Color.parseColor("#f26685"));
        }else if(flag.equals("5")){
        	// 已退货
            stepsView.setLabels(statusNamesReturned)
            .setDoneColor(Color.parseColor("#f26685"))
            .setTodoColor(Color.parseColor("#999999"))
            .setLabelColor(Color.parseColor("#757575"))
            .setCurrent(3)
            .setCurrentLabelColor(Color.parseColor("#f26685"));
        }else{
        // 状态
        int type = indexOfStatus(statusNamesFull, flagR);
        
        // type comes from matching flagR in indexOfStatus, so an unrecognised flagR puts the bar
        // on its first step.
        stepsView.setLabels(statusNamesFull)
            .setDoneColor(Color.parseColor("#f26685"))
            .setTodoColor(Color.parseColor("#999999"))
            .setLabelColor(Color.parseColor("#757575"))
            .setCurrent(type)
            .setCurrentLabelColor(Color.parseColor("#f26685"));
        }
    	
        
    }

    //查找数据下标
    private int indexOfStatus(String[] names,String f) {
    	// Matches against this local list, so "发货中" gives 2 and "兑换成功" gives 3.
    	String[] statusNames = new String[] {"申请中", "审核中", "发货中", "兑换成功"};
    	
    	for(int i=0;i<statusNames.length;i++){
    		if(statusNames[i].equals(f)){
    			return i;
    		}
    	}
    	// Any value not in the list, including null, maps to step 0.
    	return 0;
	}

	//绑定控件
    private void bindViews() {
        stepsView = (StepsView) findViewById(R.id.stepsView0);
        nameText = (TextView) findViewById(R.id.f_name);
        prestigeText = (TextView) findViewById(R.id.f_prestige);
        fortuneText = (TextView) findViewById(R.id.f_fortune);
        userNameText = (TextView) findViewById(R.id.f_uname);
        addressText = (TextView) findViewById(R.id.f_address);
        phoneText = (TextView) findViewById(R.id.f_phone);
        picView = (ImageView) findViewById(R.id.f_picurl);
        sureButton = (Button) findViewById(R.id.sure_toget);
        sureButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Until the record has loaded there is nothing to confirm.
				if (giftInfo == null) {
					return;
				}
				// The dialog shows the gift name from the loaded record.
				new ConfirmDialog(thisActivity, 
                        "确认收货",
                        giftInfo.optString("f_name"),
                        "确认",
                        "取消",
                        true,
                        new ConfirmDialog.ConfirmListener() {

                    @Override
                    public void onConfirm() {

                    }

					@Override
					public void onCancel() {
						// Sends the receipt confirmation for the loaded record's f_id with tag 1,
						// which onResponse uses to hide the button and advance the steps.
						affirmReceipt(giftInfo.optString("f_id"), 1);
					}
                }).show();
			}
		});
    }
    //收货
	private void affirmReceipt(String giftId,int tag) {
        // A null id sends nothing, so no reply arrives and the screen does not change.
        if (giftId != null) {
            MultipartEntity multipartEntity = new MultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE);
            UserDataStore userDataStore = new UserDataStore(this);
            try {
                String uid = userDataStore.getString("uid");
                // The user id goes out under the key userid and the gift id under pid, together
                // with the same session fields used when loading the record.
                multipartEntity.addPart("userid", new StringBody(uid));
                multipartEntity.addPart("pid",
                        new StringBody(giftId));
                multipartEntity.addPart("sid",
                        new StringBody(userDataStore.getString("sid"), Charset.forName("UTF-8")));
                multipartEntity.addPart("code", new StringBody(
                        userDataStore.getString("code"), Charset.forName("UTF-8")));
                multipartEntity.addPart("btime",
                        new StringBody(userDataStore.getString("btime"), Charset
                                .forName("UTF-8")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            ApiRequestTask task = new ApiRequestTask(this, "AffirmReceiptGift",
                    multipartEntity, tag);
            task.setDialogMode(1);
            task.setCallback(this);
            task.execute();
        }
    }
    /**
     * 加载兑换记录详情
     */
    private void loadGiftRecord() {
    	
        MultipartEntity multipartEntity = new MultipartEntity(
                HttpMultipartMode.BROWSER_COMPATIBLE);
        UserDataStore userDataStore = new UserDataStore(this);
        try {
            multipartEntity.addPart("pid", new StringBody(giftId));
            multipartEntity.addPart("sid",
                    new StringBody(userDataStore.getString("sid"), Charset.forName("UTF-8")));
            multipartEntity.addPart("code", new StringBody(
                    userDataStore.getString("code"), Charset.forName("UTF-8")));
            multipartEntity.addPart("btime",
                    new StringBody(userDataStore.getString("btime"), Charset
                            .forName("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Tag 200 marks this reply in onResponse as the record load.
        ApiRequestTask task = new ApiRequestTask(this, "GetGiftRecordById",
                multipartEntity, 200);
        task.setDialogMode(1);
        task.setCallback(this);
        task.execute();
    }

    @Override
    public void onResponse(JSONObject result, int tag) {
        int error = result.optInt("error");

        // An error of 1 only shows the server message; any other value is handled according to the
        // tag.
        if (error == 1) {
            AppUtils.showToast(this, result.optString("msg"));
        } else {
            switch (tag) {
                case 200:
                    // Only error 0 stores and shows the record; other codes that are not 1 leave
                    // the screen unchanged.
                    if (error == 0) {
                        giftInfo = result.optJSONObject("info");
                        fillGiftInfo(giftInfo);
                    }
                    break;
                case 1:
                    // The message is shown for every reply whose error is not 1, while the button
                    // is hidden and the steps advanced only for error 0.
                    AppUtils.showToast(thisActivity, result.optString("msg"));
                    if(error == 0){
                    	sureButton.setVisibility(View.GONE);
                        // Flag "1" takes the full-label branch and "兑换成功" matches index 3, so the
                        // bar moves to its last step.
                        updateSteps("1", "兑换成功");
                    }
                    break;
                default:
                    break;
            }
        }

    }

    private void fillGiftInfo(JSONObject info) {

        if (info != null) {
        	
            // The server's values overwrite the ones taken from the intent, and the steps are
            // redrawn to show the record's current state.
            flag = info.optString("f_flag");
            
            flagR = info.optString("flag_r");
            
            updateSteps(flag, flagR);
            
            addressText.setText("收货地址："+info.optString("f_address"));
            
            fortuneText.setText(info.optString("f_fortune"));
            
            nameText.setText(info.optString("f_name"));
            
            phoneText.setText(info.optString("f_phone"));
            
            prestigeText.setText(info.optString("f_prestige"));
            
            userNameText.setText("收货人："+info.optString("f_uname"));

            AppUtils.loadImage(giftInfo.optString("f_picurl"), picView, null, 0);

            // Replaces the plain fortune value set above with a coloured HTML line.
            fortuneText.setText(Html.fromHtml("所需积分：<font color='#f26685'>" + info.optString("f_fortune")+ "</font>分"));
            
            // f_is_deduct "1" labels the prestige as deducted and "0" labels it as a limit; any
            // other value keeps the plain number set earlier.
            if(info.optString("f_is_deduct").equals("1")){
            	prestigeText.setText(Html.fromHtml("扣除小红花：<font color='#f26685'>" + info.optString("f_prestige")+ "</font>朵"));
            }

            if(info.optString("f_is_deduct").equals("0")){
            	prestigeText.setText(Html.fromHtml("限制小红花：<font color='#f26685'>" + info.optString("f_prestige")+ "</font>朵"));
            }
        }
    }
}
