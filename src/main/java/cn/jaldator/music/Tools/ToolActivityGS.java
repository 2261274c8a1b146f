/*
 * Times contractions on one screen and keeps the records on a server. A start/stop button in the
 * list header drives a one-second Handler tick that adds to keepTime. On stop, the start time, the
 * duration and the interval go to SaveTask; the interval is the gap from the previous accepted
 * stop to this start. LoadTask fetches pages of records into the shared JSONArray that
 * RecordListAdapter draws, replacing it for page 0 and appending for later pages, while DeleteTask
 * removes a long-pressed row. Every save and every successful delete resets page to 0 and reloads,
 * and onLoader must call initViews before initHeader and initHeader before bindListeners, since
 * each reads views the earlier one creates.
 */
package cn.jaldator.music.Tools;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.jaldator.customview.ConfirmDialog;
import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.utils.MyTagHandler;
import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.R;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 宫缩计时
 */
public class ToolActivityGS extends BasicActivity implements XListView.IXListViewListener {

    /**
     * 页面控件
     */
    private View headerView;

    /**
     * Counter for the contraction in progress, set back to "00:00" after each stop.
     */
    private TextView timeView;

    /**
     * Spun by startRotateAnimation while timing runs and stopped with clearAnimation on the stop
     * click.
     */
    private ImageView taidongImage;

    private TextView startCountView;

    /**
     * Shows the interval of the latest contraction saved in this activity instance.
     */
    private TextView jgTimeView;

    private XListView listView;

    /**
     * Header tips text: shown when there is no network or a load fails, hidden after a successful
     * load.
     */
    private TextView tipsView;

    /**
     * 用户数据存储
     */
    private UserDataStore storage;
    private ApiClient apiClient;
    /**
     * 弹出pop
     */
    private PopupWindow popupWindow;

    /**
     * Rendered with MyTagHandler into the popup that the care icon in the header opens.
     */
    private final String introHtml = "<p><font color = black>什么是宫缩：</font></p><p>  宫缩是临产的一个重要特征，简而言之，就是有规则的子宫收缩即宫缩。宫缩开始是不规则的，强度较弱，逐渐变得有规律，强度越来越强，持续时间延长，间隔时间缩短。在妊娠的最后几个月就是不规则宫缩，尤其是最后几周内。胎动后，只要把自己的手放在腹部就感觉腹部不时的变硬。这种宫缩无规律性，无周期性，也不会有疼痛感。</p>" +
            "<p><font color = black>怎么缓解：</font></p><p>一.平卧，闭目，以鼻深呼吸 <br/>二.以口深呼吸放松腹部  <br/>三.以鼻吸气后，屏气，然后长呼气。 </p>" +
            "<p><font color = black>注意事项：</font></p><p>大约在分娩前一个月，宫缩就已经开始了。有些人刚开始时还没感觉，只有用手去摸肚子时，才会感受到宫缩，而且孕妈妈会感觉宫缩频率越来越高。一般计算宫缩时，如果每小时宫缩次数在10次左右就属于比较频繁的，应及时去医院，在医生指导下服用一些抑制宫缩的药物，以预防早产的发生。如果宫缩次数不是很频繁，没有腹痛，注意休息就可以了。需要注意的是，不要自行用药，而且服用药物一般也不能缓解，这时，孕妈妈要注意休息，尤其不能刺激腹部。假如，宫缩伴有较强烈的腹痛，比如，痛到坐立不安、工作和生活受到影响，就需要去医院就诊。</p>";

    /**
     * Shown in tipsView at the top of the list header.
     */
    private final String tipsHtml = "<span>Tips:</span>当孕妈感到肚子疼痛时，点击开始记录宫缩时间到本列表，当疼痛停止时点击停止计时，间隔时间为本次离上次宫缩的时间。</span>";

    /**
     * 计时辅助
     */
    private boolean timing = false;
    /**
     * Milliseconds of the current contraction, grown by 1000 on each tick of timerRunnable and
     * reset to 0 after every stop.
     */
    private int keepTime = 0;
    /**
     * Time of the last accepted stop; it stays 0 until the first save in this activity instance,
     * so that record gets no new interval.
     */
    private long lastTimeMillis;
    /**
     * Gap in ms from the last accepted stop to the current start; when lastTimeMillis is 0 it
     * keeps its earlier value, which is 0 on a fresh screen.
     */
    private long countTime;

    private SimpleDateFormat timeFormat;
    private SimpleDateFormat durationFormat;
    /**
     * Local clock time of the current start, formatted as HH:mm:ss and sent to the server as
     * "start".
     */
    private String startTime;

    /**
     * Created on the main thread, so timerRunnable runs there and may update views.
     */
    private Handler handler = new Handler();
    private Runnable timerRunnable;


    /**
     * 数据辅助
     */
    // 列表
    private JSONArray records = new JSONArray();
    // 列表适配器
    private RecordListAdapter listAdapter;
    /**
     * Zero-based page for the next LoadTask; it is read on the background thread when the request
     * is built.
     */
    private int page = 0;
    /**
     * Page count from the "total" field of the last page-0 reply; onLoadMore stops once page + 1
     * reaches it.
     */
    private int totalPages = 1;

    @Override
    public int getLayout() {
        return R.layout.tool_taidong;
    }

    @Override
    public BackButtonBinder getPublicWidgets() {
        return null;
    }

    @Override
    public TopWidget getTopWidget() {
        TopWidget topWidget = new TopWidget(thisActivity);
        topWidget.hideEdit();
        topWidget.setTitle("宫缩计时");
        return topWidget;
    }

    @Override
    public void onLoader() {
        // initViews comes first because it inflates headerView and builds the popup that
        // initHeader and its click listener use.
        initViews();
        initHeader();
        initTimer();
        // Needs listView and startCountView, which initHeader looks up.
        bindListeners();

        // 绑定适配器
        listAdapter = new RecordListAdapter();
        listView.setAdapter(listAdapter);
        listView.addHeaderView(headerView);

        loadData();
    }

    private void loadData() {
        // When offline, the tips are shown, pull-to-load is turned off and no request is sent;
        // pull-to-refresh stays on and calls onRefresh, which does not check the network.
        if (AppUtils.isNetworkAvailable(thisActivity)) {
            new LoadTask().execute("");
        } else {
            tipsView.setVisibility(View.VISIBLE);
            listView.setPullLoadEnable(false);
            AppUtils.showToast(thisActivity, "请先检查您的网络");
        }
    }

    /**
     * Runs after initViews, so the mm:ss pattern set here replaces the HH:mm:ss one set there.
     * The list and the two labels show durations with AppUtils.formatTime, whose minutes run past
     * 59, so an hour is kept; for example, 3,725,000 ms shows as "62:05".
     */
    private void initTimer() {
        timeFormat = new SimpleDateFormat("HH:mm:ss");
        durationFormat = new SimpleDateFormat("mm:ss");
        durationFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        // The first tick is posted 1000 ms after the start click and each tick then reposts
        // itself; only removeCallbacks, in the stop click or in onDestroy, ends the chain.
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                keepTime += 1000;

                timeView.setText(AppUtils.formatTime(keepTime));

                handler.postDelayed(this, 1000);
            }
        };
    }

    private void bindListeners() {
        listView.setXListViewListener(this);
        listView.setLongClickable(true);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Finds the row by its ViewHolder tag rather than by position, so the header rows
                // ahead of the records cannot shift which record is deleted; a view whose tag is
                // null is ignored.
                final ViewHolder holder = (ViewHolder) view.getTag();
                if (holder == null) {
                    return false;
                }

                new ConfirmDialog(thisActivity, "提示", "确定要删除本条记录吗?", "取消", "确定", false, new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // Deletes by the f_id that getView stored in the holder; the list reloads
                        // only if the server reports success.
                        new DeleteTask(holder.id).execute("");
                    }

                    @Override
                    public void onCancel() {

                    }
                }).show();
                return false;
            }
        });

        startCountView.setOnClickListener(new View.OnClickListener() {
            // Start time of the contraction in progress, kept by this listener from the start
            // click to the stop click.
            private long clickTime;

            @Override
            public void onClick(View v) {
                if (timing) {
                    taidongImage.clearAnimation();
                    handler.removeCallbacks(timerRunnable);
                    timing = false;

                    startCountView.setText("开始计时");

                    // keepTime counts whole ticks, so stopping before the second tick leaves it at
                    // 1000 or less. Stopping 1.5 s after the start gives 1000, so nothing is
                    // saved, and lastTimeMillis stays as it was so the next interval still counts
                    // from the earlier stop.
                    if (keepTime <= 1000) {
                        AppUtils.showToast(thisActivity, "宫缩间隔时间太短哦");
                        keepTime = 0;
                        timeView.setText("00:00");
                    } else {
                        // 保存操作
                        page = 0;
                        if (lastTimeMillis != 0) {
                            // The interval runs from the previous accepted stop to this start: a
                            // stop at 10:00:00 and a start at 10:05:30 give 330,000 ms.
                            countTime = clickTime - lastTimeMillis; // 间隔时间
                        }

                        // The task copies startTime, keepTime and countTime when it is created,
                        // so they must be set before this call. keepTime is cleared right after.
                        new SaveTask().execute("");
                        keepTime = 0;

                        // This stop becomes the reference for the next interval; it is taken after
                        // the task was built, so it does not affect the record being saved.
                        lastTimeMillis = System.currentTimeMillis();
                        // On the first save in a session countTime still holds its old value, 0 on
                        // a fresh screen.
                        jgTimeView.setText(AppUtils.formatTime((int) countTime));

                        timeView.setText("00:00");
                    }
                } else {
                    // Start branch: it records the wall-clock start, starts the spin and schedules
                    // the first tick one second later.
                    clickTime = System.currentTimeMillis();
                    startTime = timeFormat.format(new Date(clickTime));

                    startRotateAnimation(taidongImage);

                    handler.postDelayed(timerRunnable, 1000);

                    timing = true;

                    startCountView.setText("停止计时");
                }
            }
        });
    }

    private void initViews() {
        storage = new UserDataStore(thisActivity);
        apiClient = new ApiClient(thisActivity);

        durationFormat = new SimpleDateFormat("HH:mm:ss");
        durationFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));

        // Popup holding the intro text; the care icon in initHeader opens and closes it, and
        // onDestroy dismisses it if it is still showing.
        View popView = LayoutInflater.from(thisActivity).inflate(R.layout.tool_td_popwin_view, null);
        // 初始化pop
        TextView tipTextView = (TextView) popView.findViewById(R.id.pop_text);
        tipTextView.setText(Html.fromHtml(introHtml, null, new MyTagHandler(thisActivity)));

        popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        // Inflated here, before initHeader looks up its children and onLoader adds it to the list.
        headerView = LayoutInflater.from(thisActivity).inflate(R.layout.tool_gs_head_view, null);
    }

    private void initHeader() {
        tipsView = (TextView) headerView.findViewById(R.id.gs_tips);
        tipsView.setText(Html.fromHtml(tipsHtml, null, new MyTagHandler(thisActivity)));

        // Unlike the other views, the list comes from the activity layout and not from headerView.
        listView = (XListView) thisActivity.findViewById(R.id.lv_taidong);
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        listView.setDividerHeight(0);

        jgTimeView = (TextView) headerView.findViewById(R.id.jg_time);
        startCountView = (TextView) headerView.findViewById(R.id.start_count);
        timeView = (TextView) headerView.findViewById(R.id.tv_time);
        taidongImage = (ImageView) headerView.findViewById(R.id.img_taidong);
        // 绑定监听器
        final ImageView careView = (ImageView) headerView.findViewById(R.id.img_care);
        careView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle: the icon turns to tool_delete while the popup shows and back to
                // tool_care when it closes.
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    careView.setImageResource(R.drawable.tool_care);
                } else {
                    popupWindow.showAsDropDown(careView);
                    careView.setImageResource(R.drawable.tool_delete);
                }
            }
        });
    }

    /**
     * 启动rotateAnimation
     */
    private void startRotateAnimation(ImageView imageView) {
        // Turns about its own centre, one turn every 60 s, repeated 60 times, so about 61 minutes
        // unless the stop click clears it first.
        RotateAnimation rotateAnimation = new RotateAnimation(0f, 359f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setDuration(60 * 1000);
        rotateAnimation.setRepeatCount(60);
        imageView.startAnimation(rotateAnimation);
    }

    @Override
    public void onRefresh() {
        // Restarting at page 0 replaces records and reads totalPages again.
        page = 0;
        new LoadTask().execute("");
    }

    @Override
    public void onLoadMore() {
        // page is zero-based, so with totalPages 3 pages 0, 1 and 2 load, and a pull at page 2
        // only shows the toast.
        if (page + 1 < totalPages) {
            page++;
            new LoadTask().execute("");
        } else {
            AppUtils.showToast(thisActivity, "已经是最后一页了");
            listView.stopLoadMore();
        }
    }

    @Override
    public boolean isUseAccount() {
        return false;
    }

    @Override
    public void onDestroy() {
        // Dismisses the popup and removes the pending tick so timerRunnable is not left queued
        // after the activity is gone.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        handler.removeCallbacks(timerRunnable);
        super.onDestroy();
    }

    /**
     * 列表适配器
     */
    class RecordListAdapter extends BaseAdapter {

        public RecordListAdapter() {
        }

        @Override
        public int getCount() {
            // One row per record; the header added to the ListView is not counted here.
            return records.length();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row view gets its holder stored as a tag; a recycled one reuses the holder and
            // has every field set again below.
            if (convertView == null) {
                convertView = LayoutInflater.from(thisActivity).inflate(R.layout.tool_item_gongsuo, null);
                holder = new ViewHolder();
                holder.dateView = (TextView) convertView.findViewById(R.id.date);
                holder.startView = (TextView) convertView.findViewById(R.id.start);
                holder.keepView = (TextView) convertView.findViewById(R.id.keep);
                holder.intervalView = (TextView) convertView.findViewById(R.id.interval);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            JSONObject rowData = records.optJSONObject(position);

            // Groups rows under a date: the date line shows on the first row and wherever f_date
            // differs from the row above, so a run of rows with the same date shows it once; this
            // holds for rows that arrive ordered by date.
            if (position == 0) {
                holder.dateView.setVisibility(View.VISIBLE);
            } else {
                JSONObject lastRowData = records.optJSONObject(position - 1);
                if (rowData.optString("f_date").equals(lastRowData.opt("f_date"))) {
                    holder.dateView.setVisibility(View.GONE);
                } else {
                    holder.dateView.setVisibility(View.VISIBLE);
                }
            }

            holder.dateView.setText(rowData.optString("f_date"));
            holder.keepView.setText(AppUtils.formatTime(rowData.optInt("f_keep")));
            holder.startView.setText(rowData.optString("f_time"));

            // An f_count of 0, or a missing one, means the record has no interval and shows as
            // "--:--".
            int count = rowData.optInt("f_count", 0);

            if (count != 0) {
                holder.intervalView.setText(AppUtils.formatTime(count));
            } else {
                holder.intervalView.setText("--:--");
            }

            // Read back by the long-click listener to choose the record to delete.
            holder.id = rowData.optInt("f_id");

            return convertView;
        }
    }

    /**
     * Tagged to each row view; id is the server f_id of the record the row shows.
     */
    class ViewHolder {
        TextView dateView;
        TextView startView;
        TextView keepView;
        TextView intervalView;

        int id;
    }

    /**
     * 保存任务
     */
    class SaveTask extends AsyncTask {
        /**
         * Server reply, set in doInBackground and read in onPostExecute; sendRequest always
         * returns null, so the reply travels through this field and not through the task result.
         */
        private JSONObject result;
        private final String start = startTime;
        private final int keep = keepTime;
        private final long count = countTime;

        public SaveTask() {
            Date dateTime = new Date(System.currentTimeMillis());

            SimpleDateFormat tiemFormat = new SimpleDateFormat("HH:mm:ss");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // params[0] is the empty string passed to execute; the request body does not use it.
            return sendRequest((String) params[0]);
        }

        @Override
        protected void onPostExecute(Object o) {
            onResult((String) o);
        }

        protected String sendRequest(String... params) {
            MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

            // The same identity fields as in the other tasks: a "uid" of "none" is sent as userid
            // 0, and the value stored under "userId" is sent as the token.
            String userId = storage.getString("uid");
            String token = storage.getString("userId");
            userId = userId.equals("none") ? "0" : userId;
            try {
                multipartEntity.addPart("userid", new StringBody(userId + "", Charset.forName(HTTP.UTF_8)));
                multipartEntity.addPart("token", new StringBody(token + "", Charset.forName(HTTP.UTF_8)));

                multipartEntity.addPart("start", new StringBody(start, Charset.forName(HTTP.UTF_8)));
                // keep and count go as milliseconds in decimal text, for example "62000" for a
                // 62-second contraction.
                multipartEntity.addPart("keep", new StringBody(keep + "", Charset.forName(HTTP.UTF_8)));
                multipartEntity.addPart("count", new StringBody(count + "", Charset.forName(HTTP.UTF_8)));

                // If anything in this block throws, result stays null and onResult shows the
                // connection-failure toast.
                this.result = apiClient.post("ContractionsSave", multipartEntity);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * The argument is always null; the outcome is read from the result field.
         */
        protected void onResult(String result) {
            super.onPostExecute(result);

            if (this.result != null) {
                int error = this.result.optInt("error");
                if (error == 0) {
                    AppUtils.showToast(thisActivity, "记录保存成功");
                } else {
                    AppUtils.showToast(thisActivity, this.result.optString("msg"));
                }
            } else {
                AppUtils.showToast(thisActivity, "连接服务器失败，请重试~");
            }
            // Reloads page 0 whatever the outcome, so the list matches the server even after a
            // failed save.
            page = 0;
            new LoadTask().execute("");
        }
    }

    /**
     * 删除任务
     */
    class DeleteTask extends AsyncTask {
        private JSONObject result;

        /**
         * Server f_id of the record to delete, taken from the long-pressed row.
         */
        private int id;

        public DeleteTask(int id) {
            this.id = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendRequest((String) params[0]);
        }

        @Override
        protected void onPostExecute(Object o) {
            onResult((String) o);
        }

        protected String sendRequest(String... params) {
            MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

            String userId = storage.getString("uid");
            String token = storage.getString("userId");
            userId = userId.equals("none") ? "0" : userId;
            try {
                multipartEntity.addPart("userid", new StringBody(userId + "", Charset.forName(HTTP.UTF_8)));
                multipartEntity.addPart("token", new StringBody(token + "", Charset.forName(HTTP.UTF_8)));

                multipartEntity.addPart("id", new StringBody(this.id + "", Charset.forName(HTTP.UTF_8)));

                this.result = apiClient.post("ContractionsDelete", multipartEntity);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onResult(String result) {
            super.onPostExecute(result);

            if (this.result != null) {
                int error = this.result.optInt("error");
                if (error == 0) {
                    AppUtils.showToast(thisActivity, "删除成功~");

                    // Reloads from page 0 so the removed row disappears and totalPages is read
                    // again.
                    page = 0;
                    new LoadTask().execute("");
                } else {
                    AppUtils.showToast(thisActivity, this.result.optString("msg"));
                }
            } else {
                AppUtils.showToast(thisActivity, "连接服务器失败，请重试~");
            }
        }
    }

    /**
     * 加载数据任务
     */
    class LoadTask extends AsyncTask {
        JSONObject result;
        LoadingDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown on the UI thread before the request; closed in onResult, or in onCancelled if
            // the task is cancelled.
            loadingDialog = AppUtils.showLoadingDialog(thisActivity);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendRequest((String) params[0]);
        }

        @Override
        protected void onPostExecute(Object o) {
            onResult((String) o);
        }

        protected String sendRequest(String... params) {
            MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

            String userId = storage.getString("uid");
            String token = storage.getString("userId");
            userId = userId.equals("none") ? "0" : userId;
            try {
                multipartEntity.addPart("userid", new StringBody(userId + "", Charset.forName(HTTP.UTF_8)));
                multipartEntity.addPart("token", new StringBody(token + "", Charset.forName(HTTP.UTF_8)));
                // page is read here on the background thread, so a change to page before this
                // point changes which page is requested.
                multipartEntity.addPart("page", new StringBody(page + "", Charset.forName(HTTP.UTF_8)));

                this.result = apiClient.post("ContractionsGet", multipartEntity);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            // Ends both pull states and closes the dialog, as onResult would, when the task is
            // cancelled.
            super.onCancelled();
            listView.stopRefresh();
            listView.stopLoadMore();

            AppUtils.dismissLoadingDialog(thisActivity, loadingDialog);
        }

        protected void onResult(String result) {
            super.onPostExecute(result);

            AppUtils.dismissLoadingDialog(thisActivity, loadingDialog);

            listView.stopRefresh();
            listView.stopLoadMore();

            // On a null reply or a non-zero error the records stay as they were, and only the tips
            // and the load-more state change.
            if (this.result == null) {
                AppUtils.showToast(thisActivity, "请求数据失败");
                tipsView.setVisibility(View.VISIBLE);
                listView.setPullLoadEnable(false);

                return;
            } else if (this.result.optInt("error") != 0) {
                tipsView.setVisibility(View.VISIBLE);
                listView.setPullLoadEnable(false);

                return;
            } else {
                tipsView.setVisibility(View.GONE);
                listView.setPullLoadEnable(true);
            }


            // Later pages are appended at the end: 10 new rows after 10 existing ones fill indices
            // 10 to 19, and totalPages is left unchanged.
            if (page != 0) {
                JSONArray array = this.result.optJSONArray("list");
                int total = records.length();

                for (int i = 0; i < array.length(); i++) {
                    try {
                        records.put(total + i, array.get(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Page 0 sets totalPages and replaces records; if "list" is missing, the old rows
                // stay.
                totalPages = this.result.optInt("total");

                if (this.result.optJSONArray("list") != null) {
                    records = this.result.optJSONArray("list");
                }
            }

            // Redraws the rows from records, which by now has been replaced or appended to.
            listAdapter.notifyDataSetChanged();
        }
    }

}
