/*
 * Shows one measured item in a web view and lets a logged-in user record its value on two wheels,
 * one for the whole part and one for two-digit hundredths. onLoader reads the item from the
 * launching Intent. When f_ultrasonic_id is nonzero, LoadBtypeTask fetches the saved value, title
 * and HTML from BtypeById, labels the value against the range from f_start_limit and f_end_limit,
 * and splits it into savedInteger and savedDecimal. Tapping the menu icon or text opens the wheel
 * panel on those parts. OK sends the choice through SaveBtypeTask to BtypeSave, which relabels the
 * value and asks ToolActivityBC.instance to refresh. In Grid mode the title bar is hidden and the
 * range is never read, so the wheel arrays stay null.
 */
package cn.jaldator.music.Tools;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.widget.Wheel.ArrayWheelAdapter;
import cn.jaldator.framework.library.widget.Wheel.OnWheelChangedListener;
import cn.jaldator.framework.library.widget.Wheel.WheelView;
import cn.jaldator.music.R;
import cn.jaldator.music.User.UserLoginActivity;

import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class ToolActivityBCindex extends BasicActivity {

    private TopWidget topWidget;
    /**
     * Assigned in onLoader, which gives other classes a static handle on the current screen.
     */
    public static ToolActivityBCindex instance;
    private RelativeLayout titleLayout;
    private LinearLayout lineLayout;
    private WebView webView;
    private ImageView menuImage;
    private TextView menuText;
    /**
     * Current wheel choices as text, e.g. "5" and "07"; OK sends them joined with a dot.
     */
    private String integer_selectedString = "0";
    private String decimal_selectedString = "0";
    /**
     * Whole numbers from the lower to the upper limit, inclusive; built only outside Grid mode and
     * null otherwise.
     */
    private String[] integer_select = null;
    /**
     * Holds the 100 strings "00" to "99", so the fraction always has two digits.
     */
    private String[] decimal_select = null;
    /**
     * Filled from the load response and used as the wheel panel's heading.
     */
    private String title = "";
    /**
     * Server id of the item; zero means no load is started.
     */
    private int ultrasonicId;
    private int f_id;
    private int week;
    private String startLimit; // 该类型范围(包括此值)
    private String endLimit; // 该类型范围(包括此值）


    @Override
    public int getLayout() {
        return R.layout.tool_bc_index_view;
    }

    @Override
    public BackButtonBinder getPublicWidgets() {
        return null;
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public TopWidget getTopWidget() {
        // The widget is kept in the field so onLoader can set its title; null is returned rather
        // than the widget.
        topWidget = new TopWidget(thisActivity);
        topWidget.hideEdit();
        return null;
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onLoader() {
        instance = this;
        webView = (WebView) findViewById(R.id.bc_webview);
        titleLayout = (RelativeLayout) findViewById(R.id.titleLayout);
        lineLayout = (LinearLayout) findViewById(R.id.lineLayout);
        menuImage = ((ImageView) thisActivity.findViewById(R.id.menuimg));
        menuText = ((TextView) thisActivity.findViewById(R.id.menu));
        // Grid mode hides the title and divider layouts and leaves week and f_id at 0, so a load
        // request then sends week 0.
        if (getIntent().getBooleanExtra("Grid", false)) {
            titleLayout.setVisibility(View.GONE);
            lineLayout.setVisibility(View.GONE);
        } else {
            week = getIntent().getIntExtra("week", 0);
            f_id = getIntent().getIntExtra("f_id", 0);
        }
        ultrasonicId = getIntent().getIntExtra("f_ultrasonic_id", 0);
        topWidget.setTitle(getIntent().getStringExtra("f_name"));
        // An id of 0 skips the network load, so no saved value, title or HTML is fetched.
        if (ultrasonicId != 0) {
            loadData();
        }
        initWheelData();
    }

    // 构造滚轮选项
    private void initWheelData() {
        if (!getIntent().getBooleanExtra("Grid", false)) {
            startLimit = getIntent().getStringExtra("f_start_limit");
            endLimit = getIntent().getStringExtra("f_end_limit");
            // Only the text before the first dot is parsed, so each limit must contain a dot:
            // "3.50" gives 3 and "6.20" gives 6, and a limit without a dot makes substring throw.
            int start = Integer.parseInt(startLimit.substring(0, startLimit.indexOf(".")));
            int end = Integer.parseInt(endLimit.substring(0, endLimit.indexOf(".")));
            // If the upper whole part is below the lower one, nothing is built and both arrays
            // stay null.
            if ((end - start) >= 0) {
                if ((end - start) != 0) {
                    // The range is inclusive: 3 to 6 gives length 4, holding "3", "4", "5" and
                    // "6".
                    integer_select = new String[(end - start) + 1];
                    for (int i = 0; i < integer_select.length; i++) {
                        integer_select[i] = (start + i) + "";
                    }
                } else if (end == start) {
                    integer_select = new String[1];
                    integer_select[0] = start + "";
                }
                // Values under 10 get a leading zero, so index 7 holds "07" and the decimal text
                // always has two digits.
                decimal_select = new String[100];
                for (int i = 0; i < decimal_select.length; i++) {
                    if (i < 10)
                        decimal_select[i] = "0" + i;
                    else
                        decimal_select[i] = i + "";
                }
                // Both choices start on the first wheel entries, e.g. "3" and "00", which match
                // what the wheels show before any change.
                if (integer_select[0] != null) {
                    integer_selectedString = integer_select[0];
                } else {
                    integer_selectedString = "0";
                }

                if (decimal_select[0] != null) {
                    decimal_selectedString = decimal_select[0];
                } else {
                    decimal_selectedString = "0";
                }
            }
        }
        // The icon and the text open the same wheel panel; a user who is not logged in is sent to
        // the login screen instead.
        menuImage.setOnClickListener(new ImageView.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (AppUtils.isLoggedIn(thisActivity)) {
                    showWheelDialog();
                } else {
                    startActivity(new Intent(thisActivity, UserLoginActivity.class));
                }
            }
        });

        menuText.setOnClickListener(new ImageView.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (AppUtils.isLoggedIn(thisActivity)) {
                    showWheelDialog();
                } else {
                    startActivity(new Intent(thisActivity, UserLoginActivity.class));
                }
            }
        });
    }

    /**
     * 读取已保存的数值
     */
    private void loadData() {
        if (AppUtils.isNetworkAvailable(thisActivity)) {
            new LoadBtypeTask().execute();
        } else {
            AppUtils.showToast(thisActivity, "请检查您的网络后重试~", true);
        }
    }

    @Override
    public boolean isUseAccount() {
        return false;
    }

    /**
     * Builds the panel each time it is shown: new adapters and four change listeners are attached
     * here, and OK or Cancel detach all four again.
     */
    private void showWheelDialog() {
        final WheelView integerView = (WheelView) thisActivity.findViewById(R.id.wheelView);
        final WheelView decimalView = (WheelView) thisActivity.findViewById(R.id.wheelView2);
        WheelView nothingView = (WheelView) thisActivity.findViewById(R.id.wheelView3);
        final LinearLayout selectTypeLayout = (LinearLayout) thisActivity.findViewById(R.id.select_type_layout);
        Button btnOk = (Button) thisActivity.findViewById(R.id.button_type_ok);
        Button btnCancle = (Button) thisActivity.findViewById(R.id.button_type_cancle);
        TextView title = (TextView) thisActivity.findViewById(R.id.cheel_text);
        title.setText(this.title + "(" + getIntent().getStringExtra("f_unit") + ")");
        selectTypeLayout.setVisibility(View.VISIBLE);
        integerView.setVisibleItems(5);
        // Only two wheels are used; the third is hidden.
        nothingView.setVisibility(View.GONE);
        ArrayWheelAdapter<String> integerAdapter = new ArrayWheelAdapter<String>(integer_select);
        integerView.setAdapter(integerAdapter);
        ArrayWheelAdapter<String> decimalAdapter = new ArrayWheelAdapter<String>(decimal_select);
        decimalView.setAdapter(decimalAdapter);
        final OnWheelChangedListener integerListener = new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Keeps the chosen whole part for saving and for the decimal text listener.
                integer_selectedString = integer_select[newValue];
            }
        };
        integerView.addChangingListener(integerListener);
        final OnWheelChangedListener decimalListener = new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                decimal_selectedString = decimal_select[newValue];
            }
        };
        decimalView.addChangingListener(decimalListener);
        // integerTextListener and decimalTextListener only copy the choice into menuText. They are
        // removed on OK or Cancel so the closed panel stops rewriting the text.
        final OnWheelChangedListener integerTextListener = new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                menuText.setText(integer_select[newValue] + "." + decimal_selectedString);
            }
        };
        final OnWheelChangedListener decimalTextListener = new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                menuText.setText(integer_selectedString + "." + decimal_select[newValue]);
            }
        };
        integerView.addChangingListener(integerTextListener);
        decimalView.addChangingListener(decimalTextListener);

        // 定位到已保存的数值
        if (savedInteger != null && savedDecimal != null) {
            // Each mismatch resets the wheel to 0 until a match breaks the loop, so the wheel ends
            // on the matching index or on 0; saved "5" with entries "3" to "6" ends on index 2.
            for (int i = 0; i < integer_select.length; i++) {
                if (integer_select[i].equals(savedInteger)) {
                    integerView.setCurrentItem(i);
                    break;
                } else {
                    integerView.setCurrentItem(0);
                }
            }
            // The decimal search works the same way, so saved "07" lands on index 7. The saved
            // decimal must match the two-digit text: a saved "5.7" gives "7", which matches no
            // entry, so the wheel stays at index 0.
            for (int i = 0; i < decimal_select.length; i++) {

                if (decimal_select[i].equals(savedDecimal)) {
                    decimalView.setCurrentItem(i);
                    break;
                } else {
                    decimalView.setCurrentItem(0);
                }
            }
        }

        // Cancel hides the panel without saving; the chosen strings keep their last values in the
        // fields.
        btnCancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectTypeLayout.setVisibility(View.GONE);
                integerView.removeChangingListener(integerTextListener);
                decimalView.removeChangingListener(decimalTextListener);
                integerView.removeChangingListener(integerListener);
                decimalView.removeChangingListener(decimalListener);
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Saves whatever the two strings hold, so an untouched wheel sends the value set
                // in initWheelData or by its last change.
                saveValue(integer_selectedString, decimal_selectedString);
                selectTypeLayout.setVisibility(View.GONE);
                integerView.removeChangingListener(integerTextListener);
                decimalView.removeChangingListener(decimalTextListener);
                integerView.removeChangingListener(integerListener);
                decimalView.removeChangingListener(decimalListener);
            }
        });
    }


    /**
     * Fetches the saved value and page content for ultrasonicId and week, with a loading dialog
     * shown before the request and dismissed after it.
     */
    private class LoadBtypeTask extends AsyncTask<Void, Void, Void> {
        JSONObject result;
        LoadingDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = AppUtils.showLoadingDialog(thisActivity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            ApiClient ac = new ApiClient(thisActivity);
            UserDataStore uds = new UserDataStore(thisActivity);
            MultipartEntity request = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            try {
                request.addPart("id", new StringBody(ultrasonicId + "", Charset.forName("UTF-8")));
                request.addPart("userid", new StringBody(uds.getString("uid")));
                request.addPart("week", new StringBody("" + week));
                // Any exception leaves result null, and onPostExecute then only shows a message.
                result = ac.post("BtypeById", request);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            super.onPostExecute(params);
            AppUtils.dismissLoadingDialog(thisActivity, loadingDialog);
            if (result != null) {
                // A nonzero error shows the server's msg and leaves the page unchanged.
                if (result.optInt("error") != 0) {
                    AppUtils.showToast(thisActivity, result.optString("msg"), true);
                } else {
                    String value = result.optString("value");
                    if (!TextUtils.isEmpty(value)) {
                        // Labels the value against the inclusive range: with limits "3.50" and
                        // "6.20", "2.80" shows "2.8（偏小）", "7.00" shows "7.0（偏大）" and "5.07" shows
                        // "5.07（正常）".
                        double currentValue = Double.parseDouble(value);
                        String valueText = currentValue < Double.parseDouble(startLimit) ? currentValue + "（偏小）"
                                : currentValue > Double.parseDouble(endLimit) ? currentValue + "（偏大）" : currentValue
                                + "（正常）";
                        menuText.setText(valueText);
                        // When a value is present the icon is hidden and the text becomes the tap
                        // target.
                        menuImage.setVisibility(View.GONE);
                        // Storing the parts lets showWheelDialog open on the saved value; the
                        // value must contain a dot or substring throws.
                        splitSavedValue(value);
                    } else {
                        // With no saved value the text is hidden, and only the icon remains to
                        // open the panel.
                        menuText.setVisibility(View.GONE);
                    }
                    // title is set even when there is no value, so the wheel heading has it either
                    // way.
                    title = result.optString("title");
                    ((TextView) thisActivity.findViewById(R.id.name)).setText(title);
                    String html = result.optString("sHTML");
                    if (html != null) {
                        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                    }
                }
            } else {
                AppUtils.showToast(thisActivity, "请检查您的网络后重试~", true);
            }
        }
    }

    private String savedInteger = null;
    private String savedDecimal = null;

    /**
     * Splits at the first dot: "5.07" gives "5" and "07", with the decimal kept as written.
     */
    private void splitSavedValue(String string) {
        savedInteger = string.substring(0, string.indexOf("."));
        savedDecimal = string.substring(string.indexOf(".") + 1, string.length());
    }

    /**
     * 保存数据
     * @param integer 整数部分
     * @param decimal 小数部分
     */
    private void saveValue(String integer, String decimal) {
        // The empty-string argument is unused; both parts travel through the constructor.
        new SaveBtypeTask(integer, decimal).execute("");
    }

    /**
     * Posts the chosen value to BtypeSave and, on success, updates this screen and the list
     * screen.
     */
    private class SaveBtypeTask extends AsyncTask<String, Void, String> {
        JSONObject result;
        LoadingDialog loadingDialog;
        String integer = null;
        String decimal = null;

        public SaveBtypeTask(String integer, String decimal) {
            this.integer = integer;
            this.decimal = decimal;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = AppUtils.showLoadingDialog(thisActivity);
        }

        @Override
        protected String doInBackground(String... params) {
            ApiClient ac = new ApiClient(thisActivity);
            UserDataStore uds = new UserDataStore(thisActivity);
            MultipartEntity request = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            try {
                request.addPart("userid", new StringBody(uds.getString("uid")));
                request.addPart("week", new StringBody("" + week));
                // The two parts are sent as one dotted string, so "5" and "07" become "5.07".
                request.addPart("value", new StringBody(integer + "." + decimal));
                request.addPart("ultrid", new StringBody("" + ultrasonicId));
                result = ac.post("BtypeSave", request);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String params) {
            super.onPostExecute(params);
            AppUtils.dismissLoadingDialog(thisActivity, loadingDialog);
            // A missing response and a server error both show the same failure toast, and nothing
            // on screen changes.
            if (result == null || result.optInt("error") != 0) {
                AppUtils.showToast(thisActivity, "保存失败");
            } else {
                AppUtils.showToast(thisActivity, "保存成功");
                // Relabels the value the same way as the load does: "5" and "07" give 5.07,
                // labelled （正常） for limits "3.50" and "6.20".
                double currentValue = Double.parseDouble(integer + "." + decimal);
                String valueText = currentValue < Double.parseDouble(startLimit) ? currentValue + "（偏小）"
                        : currentValue > Double.parseDouble(endLimit) ? currentValue + "（偏大）" : currentValue
                        + "（正常）";

                menuText.setText(valueText);
                // The text is made visible again because a load with no value hides it.
                menuText.setVisibility(View.VISIBLE);
                menuImage.setVisibility(View.GONE);
                // Updating the saved parts makes the next opening of the panel start on the value
                // just saved.
                savedInteger = integer;
                savedDecimal = decimal;
                // Refreshes the other screen only when it has set an instance.
                if (ToolActivityBC.instance != null) {
                    ToolActivityBC.instance.refresh();
                }
            }
        }
    }
}
