/*
 * Shows the signed-in user's essence posts in a pull-to-refresh list, fetched page by page from
 * the GetMyDigestPosts call, and opens a post in BBSWebInfoActivity when it is tapped. createView
 * inflates the layout and hands off to initData, which sets up the list, starts the first load and
 * attaches the click and refresh/load-more listeners. Those listeners and loadTopics share the
 * page, pageCount and topics fields. A listener moves page, and loadTopics fetches that page on a
 * background thread. onPostExecute then replaces topics (page 0) or appends to it, and
 * refreshAdapter rebinds EssenceAdapter.
 */
package cn.jaldator.music.User;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.framework.library.frame.BaseFragment;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.BBS.BBSWebInfoActivity;
import cn.jaldator.music.R;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 精华帖
 *
 */
@SuppressLint("ValidFragment")
public class UserTopicOfEssence extends BaseFragment {


    /**
     * 结构变量
     */
    private Activity activity;
    /**
     * 下拉刷新
     */
    private String refreshTimeText;
    /**
     * Time of the last accepted refresh; onRefresh ignores pulls that come within five seconds of
     * it.
     */
    private long lastRefreshMillis;
    private XListView listView;
    /**
     * All loaded topic objects across pages, in load order; recreated when a page-0 response
     * arrives and appended to for later pages. The adapter and the click handler index into it
     * directly.
     */
    private JSONArray topics;
    private EssenceAdapter adapter;
    /**
     * 加载
     */
    private LoadingDialog loadingDialog;
    /**
     * Zero-based page being shown or requested; pageCount holds the server's total, so the pages
     * that can be loaded are 0 to pageCount - 1.
     */
    private int page = 0;
    private int pageCount = 1;
    /**
     * Set on each createView so that the empty-content image is switched on only by the first
     * empty result after it.
     */
    private boolean firstLoad;
    private LinearLayout waitingLayout;

    @SuppressLint("ValidFragment")
    public UserTopicOfEssence(Activity _activity) {
        // The activity is used for dialogs, intents and the data store; createView replaces it
        // with the one it is given.
        this.activity = _activity;
    }

    @Override
    public View createView(LayoutInflater _inflater, Activity _activity,
                           Bundle _savedInstanceState) {

        this.activity = _activity;
        /**
         * 状态
         */
        firstLoad = true;
        // rootView must be set before initData runs, because initData and the load callbacks look
        // up their views in it.
        rootView = _inflater.inflate(R.layout.user_topic_listview, null);
        waitingLayout = (LinearLayout) rootView.findViewById(R.id.waiting_layout);
        /**
         * 数据分离
         */
        initData(new Bundle());
        return rootView;
    }

    @Override
    public void initData(Bundle _savedInstanceState) {
        listView = (XListView) rootView.findViewById(R.id.lv_topic_dynmic);

        // 打开下拉刷新功能
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        /*
         * 列表初始化
		 */
        lastRefreshMillis = System.currentTimeMillis();
        refreshTimeText = AppUtils.formatTime(lastRefreshMillis);
        // Until the first accepted refresh, the header shows the time the list was set up.
        listView.setRefreshTime(refreshTimeText);

        loadTopics();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id, which getItemId makes equal to the adapter index, indexes topics
                // directly; optJSONObject yields null for an index with no object, so such a click
                // does nothing.
                JSONObject topic = topics.optJSONObject((int) id);
                if (topic != null) {
                    Intent intent = new Intent();
                    intent.putExtra("isJP", true);
                    // The post id is sent as a string; optInt gives 0 when f_id is missing.
                    intent.putExtra("aid", topic.optInt("f_id") + "");
                    intent.setClass(activity, BBSWebInfoActivity.class);
                    activity.startActivity(intent);
                }
            }
        });

        /**
         * 刷新/加载
         */
        listView.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                // Pulls closer than 5 * 1000 = 5000 ms to the last accepted refresh only close the
                // header; for example, a pull 3 s after the last one loads nothing.
                if (System.currentTimeMillis() - lastRefreshMillis < 5 * 1000) {
                    listView.stopRefresh();
                    return;
                }
                // The header is given the previous refresh time before the stored time moves on,
                // so it shows when the list was last refreshed.
                listView.setRefreshTime(refreshTimeText);
                lastRefreshMillis = System.currentTimeMillis();
                refreshTimeText = AppUtils.formatTime(lastRefreshMillis);
                // Resetting to page 0 makes onPostExecute replace topics instead of appending, and
                // makes refreshAdapter build a new adapter.
                page = 0;
                loadTopics();
            }

            @Override
            public void onLoadMore() {
                // Pages are zero-based, so with pageCount 3 the last page is 2: at page 2, 2 + 1
                // >= 3 shows the last-page dialog instead of loading.
                if (page + 1 >= pageCount) {
                    new AlertDialog.Builder(activity).setMessage("已经达到最后一页")
                            .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).show();
                    listView.stopLoadMore();
                    return;
                } else {
                    if (AppUtils.isNetworkAvailable(activity)) {
                        // page is advanced before the request; if the load fails, the catch in
                        // onPostExecute steps it back so the next load-more asks for the same
                        // page.
                        page++;
                        loadTopics();
                    } else {
                        listView.stopLoadMore();
                    }

                }
            }
        });


    }

    /**
     * 加载帖子
     */
    public void loadTopics() {
        // doInBackground runs the request off the UI thread, while onPreExecute and onPostExecute
        // run on the UI thread, so only they touch views. The page field is read when the request
        // runs, not when the task is created.
        new AsyncTask<Void, Void, Void>() {
            private JSONObject result;
            private JSONArray digestArray;

            @Override
            protected Void doInBackground(Void... params) {
                //是否到了最后一页
                if (page + 1 <= pageCount || page == 0) {
                    ApiClient client = new ApiClient(activity);
                    try {
                        MultipartEntity paramsMulti = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                        UserDataStore store = new UserDataStore(activity);
                        // Session values held in the data store are sent with every request,
                        // together with the page number.
                        paramsMulti.addPart("userid", new StringBody(store.getString("uid")));
                        paramsMulti.addPart("sid", new StringBody(store.getString("sid")));
                        paramsMulti.addPart("code", new StringBody(store.getString("code")));
                        paramsMulti.addPart("btime", new StringBody(store.getString("btime")));
                        paramsMulti.addPart("page", new StringBody(page + ""));
                        // If any of the caught exceptions is thrown, result stays null, and
                        // onPostExecute then ends up in its catch block.
                        result = client.post("GetMyDigestPosts", paramsMulti);
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                // The dialog is kept in a fragment field so that onPostExecute can dismiss it.
                loadingDialog = AppUtils.showLoadingDialog(activity);
            }

            @Override
            protected void onPostExecute(Void result) {
                AppUtils.dismissLoadingDialog(activity, loadingDialog);
                try {
                    // An error of 0 marks success, and any other value shows the server's msg. If
                    // no response arrived, this.result is null, so this call throws into the catch
                    // below.
                    if (this.result.optInt("error") == 0) {
                        // 个人信息
                        /**
                         * 储存到本地
                         */
                        UserDataStore userData = new UserDataStore(activity);
                        userData.putString(this.result.optString("sid"), "sid");
                        userData.putString(this.result.optString("uid"), "uid");
                        userData.putString(this.result.optString("code"), "code");
                        userData.putString(this.result.optString("btime"), "btime");
                        // total becomes pageCount, the limit that onLoadMore and doInBackground
                        // check.
                        pageCount = this.result.optInt("total");
                        digestArray = this.result.optJSONArray("digest");
                        if (page == 0) {
                            // A page-0 response starts a fresh array so that a refresh does not
                            // keep old items.
                            topics = new JSONArray();
                        }

                        // An empty or missing "digest" page stops both indicators and hides the
                        // list when no topics are held. It returns early, so the GONE below is not reached.
                        if (digestArray == null || digestArray.length() < 1) {
                            listView.stopRefresh();
                            listView.stopLoadMore();
                            waitingLayout.setVisibility(View.INVISIBLE);
                            if (topics == null || topics.length() < 1) {
                                // The empty-content image is switched on only by the first empty
                                // result after createView.
                                if (firstLoad) {
                                    rootView.findViewById(R.id.iv_empty_content).setVisibility(View.VISIBLE);
                                    firstLoad = false;
                                }
                                listView.setVisibility(View.INVISIBLE);
                            }
                            return;
                        }
                        for (int j = 0; j < digestArray.length(); j++) {
                            try {
                                // Items are appended in server order after those already held.
                                topics.put(digestArray.get(j));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // An earlier empty result may have hidden the list, so it is made visible
                        // again before binding.
                        listView.setVisibility(View.VISIBLE);
                        refreshAdapter();
                    } else {
                        AppUtils.showToast(activity, this.result.optString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Both indicators are closed because either a refresh or a load-more may have
                    // started this task.
                    listView.stopRefresh();
                    listView.stopLoadMore();
                    // Undoes the page++ from onLoadMore so the failed page is requested again;
                    // page 0 stays 0.
                    if (page > 0) {
                        page--;
                    }
                    AppUtils.showToast(activity, "加载失败");
                }
                // Reached after success, a server error or an exception, but not after the
                // empty-page return, which sets INVISIBLE instead.
                waitingLayout.setVisibility(View.GONE);

            }
        }.execute();
    }

    /**
     * 刷新适配器
     */
    public void refreshAdapter() {
        listView.stopRefresh();
        listView.stopLoadMore();
        // Page 0 gets a new adapter set on the list, which binds from the first row; later pages
        // only notify the existing adapter of the appended rows.
        if (page == 0) {
            adapter = new EssenceAdapter();
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void loadData() {
        // Shows the toast when topics is null or holds no items.
        if (topics == null || topics.length() < 1) {
            AppUtils.showToast(activity, "您没有精华的信息");
        }
    }

    /**
     * 数据适配器
     */
    class EssenceAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The adapter reads topics live, so items appended to the shared array appear after
            // notifyDataSetChanged.
            return topics.length();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            // The id equals the position, and the item-click handler uses it as the index into
            // topics.
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup arg2) {
            EssenceViewHolder holder;
            // Rows are recycled: a view is inflated only when none is passed in, and its child
            // views are cached in the holder stored as its tag.
            if (view == null) {
                holder = new EssenceViewHolder();
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.user_topic_published_item, null);
                holder.titleView = (TextView) view.findViewById(R.id.tv_topic_published);
                holder.replyView = (TextView) view.findViewById(R.id.tv_replynum_topic);
                holder.areaView = (TextView) view.findViewById(R.id.tv_area_topic);
                holder.timeView = (TextView) view.findViewById(R.id.tv_timestonow_topic);
                holder.viewsView = (TextView) view.findViewById(R.id.tv_looks);
                holder.menuImage = (ImageView) view.findViewById(R.id.tv_topic_menuImg);
                view.setTag(holder);
            } else {
                holder = (EssenceViewHolder) view.getTag();
            }
            ((View) holder.menuImage.getParent()).setVisibility(View.GONE);
            JSONObject topic = topics.optJSONObject(position);
            holder.titleView.setText(topic.optString("f_title"));

            holder.areaView.setText(topic.optString("f_typename"));
            holder.replyView.setText(" " + topic.optString("f_reviews"));
            // f_timefield is read as a long and shown relative to now; optLong gives 0 when it is
            // missing.
            holder.timeView.setText(AppUtils.formatTimeToNow(topic.optLong("f_timefield")));
            holder.viewsView.setText(topic.optString("f_views"));
            return view;
        }
    }

    /**
     * Caches a row's child views so that getView does not search for them on each bind.
     */
    class EssenceViewHolder {
        TextView titleView, areaView, replyView, timeView, viewsView;
        ImageView menuImage;
    }
}
