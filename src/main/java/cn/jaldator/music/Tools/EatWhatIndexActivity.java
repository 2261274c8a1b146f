/*
 * Shows the details of one food, whose id arrives in the starting intent under "id" as
 * EatWhatActivity's list sends it. onLoader reads the id and, when it is non-zero, requestFood
 * sends it to the server if the network is available. onResponse fills the title, image, name and
 * alias, then each detail section. A section with text gets its body text set and made visible,
 * while a section with none has its heading hidden. The title is set on the topWidget kept by
 * getTopWidget.
 */
package cn.jaldator.music.Tools;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiRequestTask;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.R;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class EatWhatIndexActivity extends BasicActivity implements ApiRequestTask.ResponseCallback {

    /**
     * Kept from getTopWidget so that onResponse can set the title once the food name is known.
     */
    private TopWidget topWidget;

    //具体的食物ID
    private int       foodId;
    /**
     * onResponse fills the views only when a reply carries this code.
     */
    private int       requestCode = 0x67;

    @Override
    public int getLayout() {
        return R.layout.activity_eatwhat_index_view;
    }

    @Override
    public BackButtonBinder getPublicWidgets() {
        return null;
    }

    @Override
    public TopWidget getTopWidget() {
        topWidget = new TopWidget(thisActivity);
        topWidget.hideEdit();
        return topWidget;
    }

    @Override
    public void onLoader() {
        //获取food_id
        Intent intent = getIntent();
        // A missing extra gives 0, which is treated as having no food to show.
        foodId = intent.getIntExtra("id", 0);

        if (foodId == 0) {
        	AppUtils.showToast(thisActivity, "系统繁忙请重试！", true);
        } else {
            //请求数据
            requestFood();
        }
    }

    //请求某个食物的具体内容
    private void requestFood() {
        //判断网络
        if (AppUtils.isNetworkAvailable(thisActivity)) {
            MultipartEntity params = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            try {
                // The id is sent as a UTF-8 text part named "id".
                params.addPart("id", new StringBody(foodId + "", Charset.forName("UTF-8")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            
            // The reply comes back to onResponse under requestCode.
            ApiRequestTask request = new ApiRequestTask(thisActivity, "GetFoodByID", params, requestCode);
            request.setRequestAction("music");
            request.setDialogMode(1);
            request.setCallback(this);
            request.execute();
        } else {
        	// Without a network connection nothing is requested, so the detail views stay
        	// unfilled.
        	AppUtils.showToast(thisActivity, "系统繁忙请重试！", true);
        }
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
    public void onResponse(JSONObject data, int callbackTag) {
        // Data is filled in only for this screen's request code with non-null data holding a
        // "result" object; anything else shows the failure toast.
        if (callbackTag == requestCode && data != null && data.optJSONObject("result") != null) {
                //获取具体的数据JSONObject
                JSONObject object = data.optJSONObject("result");
                //设置标题
                topWidget.setTitle(object.optString("f_name"));

                //图片
                ImageView img = (ImageView) thisActivity.findViewById(R.id.eatwhat_index_img);
                AppUtils.loadImage(object.optString("f_picurl"), img, null, R.drawable.default_squre);

                //图片右方的名字展示
                ((TextView) thisActivity.findViewById(R.id.eatwhat_index_name)).setText(object.optString("f_name"));
                ((TextView) thisActivity.findViewById(R.id.eatwhat_index_otherName)).setText(object.optString("f_alias"));

                /******************获取每项的数据填充出来，如果没有该项数据，则去掉对应的标题TextView*******************/
                //好处
                if (object.optString("f_better").length() != 0) {
                    // All eight sections follow one rule. optString gives "" for a missing key, so
                    // a missing field counts as empty. With text, the body view gets it and is
                    // shown; without, only the heading is hidden and the body is left untouched.
                    TextView haochu = (TextView) thisActivity.findViewById(R.id.eatwhat_haochu_txt);
                    haochu.setText(object.optString("f_better"));
                    haochu.setVisibility(View.VISIBLE);
                } else {
                    ((TextView) thisActivity.findViewById(R.id.title_haochu)).setVisibility(View.GONE);
                }

                //坏处
                if (object.optString("f_bad").length() != 0) {
                    TextView huaichu = (TextView) thisActivity.findViewById(R.id.eatwhat_huaichu_txt);
                    huaichu.setText(object.optString("f_bad"));
                    huaichu.setVisibility(View.VISIBLE);
                } else {
                    ((TextView) thisActivity.findViewById(R.id.title_huaichu)).setVisibility(View.GONE);
                }

                //性味
                if (object.optString("f_sexflavor").length() != 0) {
                    TextView xingwei = (TextView) thisActivity.findViewById(R.id.eatwhat_xingwei_txt);
                    xingwei.setText(object.optString("f_sexflavor"));
                    xingwei.setVisibility(View.VISIBLE);
                } else {
                    ((TextView) thisActivity.findViewById(R.id.title_xingwei)).setVisibility(View.GONE);
                }

                // 相克
                if (object.optString("f_forg").length() != 0) {
                    TextView xiangke = (TextView) thisActivity.findViewById(R.id.eatwhat_xiangke_txt);
                    xiangke.setText(object.optString("f_forg"));
                    xiangke.setVisibility(View.VISIBLE);
                } else {
                    ((TextView) thisActivity.findViewById(R.id.title_xiangke)).setVisibility(View.GONE);
                }

                //营养
                if (object.optString("f_nutrition").length() != 0) {
                    TextView yingyang = (TextView) thisActivity.findViewById(R.id.eatwhat_yingyang_txt);
                    yingyang.setText(object.optString("f_nutrition"));
                    yingyang.setVisibility(View.VISIBLE);
                } else {
                    ((TextView) thisActivity.findViewById(R.id.title_yingyang)).setVisibility(View.GONE);
                }

                //功效
                if (object.optString("f_effect").length() != 0) {
                    TextView gongxiao = (TextView) thisActivity.findViewById(R.id.eatwhat_gongxiao_txt);
                    gongxiao.setText(object.optString("f_effect"));
                    gongxiao.setVisibility(View.VISIBLE);
                } else {
                    ((TextView) thisActivity.findViewById(R.id.title_gongxiao)).setVisibility(View.GONE);
                }

                // 食忌
                if (object.optString("f_taboo").length() != 0) {
                    TextView shiji = (TextView) thisActivity.findViewById(R.id.eatwhat_shiji_txt);
                    shiji.setText(object.optString("f_taboo"));
                    shiji.setVisibility(View.VISIBLE);
                } else {
                    ((TextView) thisActivity.findViewById(R.id.title_shiji)).setVisibility(View.GONE);
                }

                // 选购
                if (object.optString("f_choose").length() != 0) {
                    TextView xuangou = (TextView) thisActivity.findViewById(R.id.eatwhat_xuangou_txt);
                    xuangou.setText(object.optString("f_choose"));
                    xuangou.setVisibility(View.VISIBLE);
                } else {
                    ((TextView) thisActivity.findViewById(R.id.title_xuangou)).setVisibility(View.GONE);
                }
        } else {
            	AppUtils.showToast(thisActivity, "获取数据失败，请重试！", true);
        }
    }
}
