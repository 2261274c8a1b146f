/*
 * Lists posts in a pull-to-refresh list: the signed-in user's own posts (GetMyPosts), or another
 * user's (GetTopicByStrangerId) when the stored argument Bundle holds a userid. onCreateView
 * forwards to createView, which inflates the layout, keeps the arguments in savedArgs and calls
 * initListView to attach listeners and start the first load. Refresh, load-more and a successful
 * delete all call loadTopics with savedArgs. Each task fixes the page it asks for, and its
 * onPostExecute replaces or appends to the shared topics array before refreshAdapter rebinds
 * PublishedAdapter. Titles carry inline icons for the digest, help and attachment flags, and each
 * row has a toggleable menu with edit and delete.
 */
package cn.jaldator.music.User;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jaldator.customview.ConfirmDialog;
import cn.jaldator.customview.LoadingDialog;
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
 * 帖子列表
 *
 */
@SuppressLint("ValidFragment")
public class UserTopicOfPublished extends Fragment {

    /**
     * 结构变量
     */
    private View rootView;
    /**
     * Used for resources, dialogs, intents and the data store; set by the constructor and set
     * again by createView.
     */
    private Activity activity;
    /**
     * 布局
     */
    private LayoutInflater inflater;
    /**
     * 下拉刷新
     */
    private String refreshTimeText;
    private long lastRefreshMillis;
    private XListView listView;
    /**
     * All loaded topic objects across pages, in load order; recreated for a page-0 response and
     * appended to for later pages, and read directly by the adapter and the click handler.
     */
    private JSONArray topics;
    private PublishedAdapter adapter;
    /**
     * Zero-based page last requested; pageCount holds the server's total, so the pages that can be
     * loaded are 0 to pageCount - 1.
     */
    private int page = 0;
    private int pageCount = 1;
    /**
     * 其它
     */
    private boolean firstLoad;
    private LinearLayout waitingLayout;
    /**
     * 参数
     */
    private Bundle savedArgs;

    /**
     * 帖子列表
     *
     * @param _activity
     */
    public UserTopicOfPublished(Activity _activity) {
        this.activity = _activity;

    }

    @Override
    public View onCreateView(LayoutInflater _inflater, ViewGroup container,
                             Bundle _savedInstanceState) {
        // Passes savedArgs, which only createView sets; unless createView was already called with
        // a Bundle, this is null and the own-posts request is used.
        return createView(_inflater, this.activity, this.savedArgs);
    }

    public View createView(LayoutInflater _inflater, Activity _activity,
                           Bundle args) {
        firstLoad = true;
        this.rootView = _inflater.inflate(R.layout.user_topic_listview, null);
        this.waitingLayout = (LinearLayout) this.rootView.findViewById(R.id.waiting_layout);
        this.activity = _activity;
        this.inflater = _inflater;
        // The arguments are kept so that later refreshes, load-mores and post-delete reloads
        // repeat the same kind of request.
        this.savedArgs = args;
        /*
         * 初始化视图
		 */
        this.initListView(args);
		/*
		 * 返回得到的它的根视图
		 */

        return this.rootView;
    }

    public void initListView(Bundle args) {
        this.listView = (XListView) this.rootView.findViewById(R.id.lv_topic_dynmic);
        // 打开下拉刷新功能
        this.listView.setPullLoadEnable(true);
        this.listView.setPullRefreshEnable(true);
		/*
		 * 列表初始化
		 */
        this.lastRefreshMillis = System.currentTimeMillis();
        this.refreshTimeText = AppUtils.formatTime(lastRefreshMillis);
        this.listView.setRefreshTime(refreshTimeText);

        // The first load starts before the listeners are attached; its result arrives on the UI
        // thread after this method has returned.
        loadTopics(args);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id, which getItemId makes equal to the adapter index, indexes topics
                // directly; optJSONObject yields null for an index with no object, so such a click
                // does nothing.
                JSONObject topic = topics.optJSONObject((int) id);
                if (topic != null) {
                    Intent intent = new Intent();
                    intent.putExtra("aid", topic.optInt("f_id") + "");
                    intent.setClass(activity, BBSWebInfoActivity.class);
                    activity.startActivity(intent);
                }
            }
        });

        // 设置监听器
        this.listView.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                // Pulls closer than 5 * 1000 = 5000 ms to the last accepted refresh only close the
                // header; a pull 3 s after the last one loads nothing.
                if (System.currentTimeMillis() - lastRefreshMillis < 5 * 1000) {
                    listView.stopRefresh();
                    return;
                }
                // The header is given the previous refresh time before the stored time moves on,
                // so it shows when the list was last refreshed.
                listView.setRefreshTime(refreshTimeText);
                lastRefreshMillis = System.currentTimeMillis();
                refreshTimeText = AppUtils.formatTime(lastRefreshMillis);
                page = 0;
                loadTopics(savedArgs);
            }

            @Override
            public void onLoadMore() {
                // Pages are zero-based: with pageCount 3, page 2 gives 2 + 1 >= 3 and shows the
                // last-page dialog instead of loading.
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
                        // page is advanced before the request; the catch in onPostExecute steps it
                        // back on failure so the same page is asked for again.
                        page++;
                        loadTopics(savedArgs);
                    } else {
                        listView.stopLoadMore();
                    }
                }
            }
        });
    }

    /**
     * 加载帖子
     *
     * @param args
     */
    public void loadTopics(final Bundle args) {
        // The request runs in doInBackground off the UI thread; the dialog, list and views are
        // touched only in onPreExecute and onPostExecute on the UI thread.
        new AsyncTask<Void, Void, Void>() {
            private JSONObject result;
            private JSONArray topicArray;
            private LoadingDialog loadingDialog;
            // The page is captured when the task is created, so the page sent and the
            // replace-or-append choice use that value even if page changes before the task runs.
            // The last-page check and the catch block still read the live field.
            private final int requestedPage = page;

            @Override
            protected Void doInBackground(Void... params) {
                //是否到了最后一页
                if (page + 1 <= pageCount || page == 0) {
                    ApiClient client = new ApiClient(activity);
                    try {
                        MultipartEntity paramsMulti = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                        UserDataStore store = new UserDataStore(activity);
                        paramsMulti.addPart("userid", new StringBody(store.getString("uid")));
                        paramsMulti.addPart("sid", new StringBody(store.getString("sid")));
                        paramsMulti.addPart("code", new StringBody(store.getString("code")));
                        paramsMulti.addPart("btime", new StringBody(store.getString("btime")));
                        paramsMulti.addPart("page", new StringBody(requestedPage + ""));
                        // A Bundle holding a userid switches the request to the stranger call and
                        // sends that id as strangid; otherwise the own-posts call is used.
                        if (args != null && args.getString("userid") != null) {
                            paramsMulti.addPart("strangid", new StringBody(args.getString("userid")));
                            result = client.post("GetTopicByStrangerId", paramsMulti);
                        } else {
                            paramsMulti.addPart("userid", new StringBody(store.getString("uid")));
                            result = client.post("GetMyPosts", paramsMulti);
                        }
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
                // Each task holds its own dialog, so every task dismisses the one it showed.
                loadingDialog = AppUtils.showLoadingDialog(activity);
            }

            @Override
            protected void onPostExecute(Void result) {
                AppUtils.dismissLoadingDialog(activity, loadingDialog);
                try {
                    // An error of 0 marks success, and any other value shows the server's msg. A
                    // null this.result throws here and lands in the catch below.
                    if (this.result.optInt("error") == 0) {
                        this.result.toString();
                        // total becomes pageCount, the limit that onLoadMore and doInBackground
                        // check.
                        pageCount = this.result.optInt("total");
                        // The same args test as in the request picks the array key: list for
                        // another user's posts, topic for the user's own.
                        if (args != null && args.getString("userid") != null) {
                            topicArray = this.result.optJSONArray("list");
                        } else {
                            topicArray = this.result.optJSONArray("topic");
                        }
                        // A page-0 response starts a fresh array, so a refresh or post-delete
                        // reload drops the old rows.
                        if (requestedPage == 0) {
                            topics = new JSONArray();
                        }
                        if (topicArray == null || topicArray.length() < 1) {
                            listView.stopRefresh();
                            listView.stopLoadMore();
                            if (topics == null || topics.length() < 1) {
                                // The empty-content image is switched on only by the first empty
                                // result after createView.
                                if (firstLoad) {
                                    rootView.findViewById(R.id.iv_empty_content).setVisibility(View.VISIBLE);
                                    firstLoad = false;
                                }
                            }
                            waitingLayout.setVisibility(View.INVISIBLE);
                            // The list is hidden only when nothing is held; an empty later page
                            // leaves earlier rows visible.
                            if (topics == null || topics.length() == 0) {
                                listView.setVisibility(View.INVISIBLE);
                            }
                            return;
                        }
                        for (int j = 0; j < topicArray.length(); j++) {
                            try {
                                topics.put(topicArray.get(j));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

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
                    if (page > 0) page--;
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
        this.listView.stopRefresh();
        this.listView.stopLoadMore();
        // A new adapter is created only when none exists yet and page is 0. After that, every
        // result, including later page-0 reloads, just notifies it, since the adapter reads topics
        // directly.
        if (page == 0 && adapter == null) {
            adapter = new PublishedAdapter();
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 处理tag
     *
     * @param title
     * @param titleview
     * @param digest
     * @param help
     * @param attachment
     */
    private void setTitleWithTags(final String title, final TextView titleview, String digest, String help, String attachment) {
        // Builds the title with a placeholder word appended for each flag above zero, then covers
        // each placeholder with an ImageSpan of its icon. For example, title Hi with attachment 1,
        // digest 0 and help 2 becomes Hi f_attachment f_help. The attachment span runs from
        // indexOf(" f_attachment") + 1 = 3 to 2 + 13 = 15, so only the leading space stays visible
        // as text.
        StringBuilder sb = new StringBuilder(title);
        // 精华
        Drawable p_digest = this.activity.getResources().getDrawable(R.drawable.bbs_list_ico_classic_doubledx);
        // Bounds are set to the intrinsic size because an ImageSpan draws its drawable within the
        // bounds it has.
        p_digest.setBounds(0, 0, p_digest.getIntrinsicWidth(), p_digest.getIntrinsicHeight());
        // 置顶
        Drawable p_help
                = this.activity.getResources().getDrawable(R.drawable.bbs_list_ico_zd_doubledx);
        p_help.setBounds(0, 0, p_help.getIntrinsicWidth(), p_help.getIntrinsicHeight());

        Drawable p_picdx = this.activity.getResources().getDrawable(R.drawable.bbs_list_ico_pic_doubledx);
        p_picdx.setBounds(0, 0, p_picdx.getIntrinsicWidth(), p_picdx.getIntrinsicHeight());
        // Each flag string must parse as an int; a non-numeric value makes parseInt throw
        // NumberFormatException out of getView.
        if (Integer.parseInt(attachment) > 0) {
            sb.append(" f_attachment");
        }
        if (Integer.parseInt(digest) > 0) {
            sb.append(" f_digest");
        }
        if (Integer.parseInt(help) > 0) {
            sb.append(" f_help");
        }
        SpannableString spannableString = new SpannableString(sb);
        // indexOf finds the first match, so a title that itself contains a placeholder word gets
        // the icon over that text instead.
        if (Integer.parseInt(digest) > 0) {
            spannableString.setSpan(
                    new ImageSpan(p_digest, ImageSpan.ALIGN_BASELINE),
                    sb.indexOf(" f_digest") + 1, sb.indexOf(" f_digest")
                            + new String(" f_digest").length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (Integer.parseInt(help) > 0) {
            spannableString.setSpan(
                    new ImageSpan(p_help, ImageSpan.ALIGN_BASELINE),
                    sb.indexOf(" f_help") + 1, sb.indexOf(" f_help")
                            + new String(" f_help").length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (Integer.parseInt(attachment) > 0) {
            spannableString.setSpan(
                    new ImageSpan(p_picdx, ImageSpan.ALIGN_BASELINE),
                    sb.indexOf(" f_attachment") + 1, sb.indexOf(" f_attachment")
                            + new String(" f_attachment").length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        titleview.setText(spannableString);
    }

    /**
     * 数据适配器
     */
    class PublishedAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The adapter reads topics live, so appended or replaced items show after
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
            final PublishedViewHolder holder;
            // Rows are recycled: a view is inflated only when none is passed in, and its child
            // views are cached in the holder stored as its tag.
            if (view == null) {
                holder = new PublishedViewHolder();
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.user_topic_published_item, null);
                holder.titleView = (TextView) view.findViewById(R.id.tv_topic_published);

                holder.replyView = (TextView) view.findViewById(R.id.tv_replynum_topic);
                holder.areaView = (TextView) view.findViewById(R.id.tv_area_topic);
                holder.timeView = (TextView) view.findViewById(R.id.tv_timestonow_topic);
                holder.viewsView = (TextView) view.findViewById(R.id.tv_looks);

                holder.menuLayout = (LinearLayout) view.findViewById(R.id.topic_menu);
                holder.editImage = (ImageView) view.findViewById(R.id.topic_edit);
                holder.deleteImage = (ImageView) view.findViewById(R.id.topic_del);
                holder.menuArrow = (ImageView) view.findViewById(R.id.tv_topic_menuImg);
                view.setTag(holder);
            } else {
                holder = (PublishedViewHolder) view.getTag();
            }
            JSONObject topic = topics.optJSONObject(position);
            // The flag fields are passed as strings and parsed inside setTitleWithTags.
            setTitleWithTags(topic.optString("f_title"), holder.titleView, topic.optString("f_digest"), topic.optString("f_help"), topic.optString("f_attachment"));
            holder.areaView.setText(topic.optString("f_typename"));
            holder.replyView.setText(" " + topic.optString("f_reviews"));
            holder.timeView.setText(AppUtils.formatTimeToNow(topic.optLong("f_timefield")));
            holder.viewsView.setText(topic.optString("f_views"));
            // Every bind resets the menu to closed, so a recycled row does not keep the open menu
            // of the row it showed before.
            holder.menuLayout.setVisibility(View.GONE);
            holder.menuArrow.setImageResource(R.drawable.topic_hide_poite);
            // Computed at bind time and captured by the delete listener, so the age check uses
            // this row's own post time.
            final boolean isOverThreeMonths = AppUtils.isOverThreeMonths(topic.optLong("f_timefield"));

            // The arrow toggles the menu between open and closed and swaps its icon to match;
            // listeners are set again on each bind, so they act on the current topic.
            holder.menuArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.menuLayout.getVisibility() == View.GONE) {
                        holder.menuArrow.setImageResource(R.drawable.topic_show_poite);
                        holder.menuLayout.setVisibility(View.VISIBLE);
                    } else {
                        holder.menuArrow.setImageResource(R.drawable.topic_hide_poite);
                        holder.menuLayout.setVisibility(View.GONE);
                    }
                }
            });
            holder.deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Posts more than three months old get a toast instead of the confirmation
                    // dialog.
                    if (isOverThreeMonths) {
                        AppUtils.showToast(activity, "亲~三个月前的帖子不能删除哟");
                    } else {
                        ConfirmDialog dialog = new ConfirmDialog(
                                activity,
                                "提示",
                                "确定要删除该回复吗？",
                                "确定", "取消", true,
                                new ConfirmDialog.ConfirmListener() {

                                    @Override
                                    public void onConfirm() {
                                    }

                                    @Override
                                    public void onCancel() {
                                        holder.menuArrow.setImageResource(R.drawable.topic_hide_poite);
                                        holder.menuLayout.setVisibility(View.GONE);
                                        new DeleteTask(activity, "topic", topic.optString("f_id"), new DeleteTask.DeleteListener() {
                                            @Override
                                            public void onSuccess(String result) {
                                                AppUtils.showToast(activity, result);
                                                // Reloading from page 0 replaces topics with fresh
                                                // server data, so the deleted post leaves the list.
                                                page = 0;
                                                loadTopics(savedArgs);
                                            }

                                            @Override
                                            public void onError(String error) {
                                                AppUtils.showToast(activity, error);
                                            }
                                        }).execute();

                                    }
                                });
                        dialog.show();
                    }
                }
            });
            holder.editImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.showToast(activity, "edit");
                }
            });
            return view;
        }
    }

    /**
     * Caches a row's child views, including the menu and its buttons, so that getView does not
     * search for them on each bind.
     */
    class PublishedViewHolder {
        TextView titleView, areaView, replyView, timeView, viewsView;
        LinearLayout menuLayout;
        ImageView editImage, deleteImage, menuArrow;
    }
}
