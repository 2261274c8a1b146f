/*
 * Shows a paged list of forum topics for the category and entry ids passed in the Intent as "cid"
 * and "eid", with pinned topics placed ahead of regular ones. initList triggers the first
 * fetchPage and wires the XListView's pull-to-refresh and load-more gestures, each of which
 * adjusts currentPage and calls fetchPage again. fetchPage posts the page request on a background
 * AsyncTask. Back on the UI thread, it clears the held arrays when currentPage is 0, appends new
 * items and picks a message or empty state. totalPages comes from each response and limits both
 * the background request and load-more.
 */
package cn.jaldator.music.BBS;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.R;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBSDetailListContentActivity extends Activity {

    private Activity activity;
    private LinearLayout waitingLayout;
    private String categoryId;
    private XListView listView;
    private TopicListAdapter adapter;
    private JSONArray topics;
    private JSONArray topTopics;
    /**
     * Zero-based index of the page to request; 0 means the next result replaces the list instead
     * of extending it.
     */
    private int currentPage = 0;
    /**
     * Starts at 1 so the first request passes the check in doInBackground (0 + 1 is not above 1);
     * afterwards it holds the server's "total", where 0 means no content.
     */
    private int totalPages = 1;
    private String entryId;
    /**
     * Time of the last accepted refresh, used for the 5-second guard; refreshTime holds the
     * formatted text of that time for the list header.
     */
    private long lastRefreshMillis;
    private String refreshTime;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        AppUtils.applyTheme(activity, 0);
        this.setContentView(R.layout.bbs_classify_detail_content);
        AppUtils.applyTheme(activity, 0);
        waitingLayout = (LinearLayout) findViewById(R.id.waiting_layout);
        listView = (XListView) findViewById(R.id.lv_toptopic_posts);
        categoryId = getIntent().getStringExtra("cid");
        entryId = getIntent().getStringExtra("eid");

        initList();
    }

    public void initList() {

        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        lastRefreshMillis=System.currentTimeMillis();
        refreshTime= AppUtils.formatTime(lastRefreshMillis);
        listView.setRefreshTime(refreshTime);


        // Loads page 0 before the listeners are set; since currentPage is still 0, the result
        // builds a new adapter.
        fetchPage();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                                    long id) {
            }
        });


        listView.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                // ignore refreshes within 5 seconds of the previous one
                if (System.currentTimeMillis() - lastRefreshMillis < 5 * 1000l) {
                    listView.stopRefresh();
                    return;
                }

                // The header gets the previous refresh time before refreshTime is updated to now,
                // so it shows when the list was last refreshed.
                listView.setRefreshTime(refreshTime);
                lastRefreshMillis=System.currentTimeMillis();
                refreshTime = AppUtils.formatTime(lastRefreshMillis);


                // A total of 0 in the last response means there is nothing to reload, so the
                // indicators are only stopped.
                if (totalPages == 0) {

                    listView.stopRefresh();
                    listView.stopLoadMore();


                }else{
                    // Resetting to page 0 makes onPostExecute empty both arrays and updateAdapter
                    // install a new adapter.
                    currentPage = 0;
                    fetchPage();

                }





            }

            @Override
            public void onLoadMore() {
                // currentPage starts at 0 and totalPages holds the server's "total". With total 3,
                // load more is refused once currentPage has reached 2, the last page.
                if ((currentPage + 2) > totalPages) {

                    new AlertDialog.Builder(activity).setMessage("已经达到最后一页")
                            .setNegativeButton("确定", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.cancel();
                                }
                            }).show();
                    listView.stopLoadMore();
                    return;
                }

                // Without a network the page counter stays as it is, so a later load-more asks for
                // the same page.
                if (AppUtils.isNetworkAvailable(activity)) {


                    currentPage=currentPage+1;
                    AppUtils.log("p",currentPage+ "="+totalPages) ;
                    fetchPage();



                } else {
                    listView.stopLoadMore();
                }

            }
        });




    }



    private void fetchPage() {
        // Each call runs its own AsyncTask; the response and new arrays live in that task's
        // fields, shared between doInBackground and onPostExecute.
        new AsyncTask<Void, Void, Void>() {
            private JSONObject response;
            private JSONArray newTopics;
            private JSONArray newTopTopics;
            @Override
            protected Void doInBackground(Void... params) {
                // Skips the request once currentPage has reached totalPages; response stays null,
                // so onPostExecute only stops the indicators.
                if (currentPage+1>totalPages){
                    return null;
                }
                ApiClient client = new ApiClient(activity);

                try {


                    MultipartEntity requestEntity = new MultipartEntity(
                            HttpMultipartMode.BROWSER_COMPATIBLE);

                    requestEntity.addPart("id", new StringBody(categoryId));
                    requestEntity.addPart("eid", new StringBody(entryId));
                    requestEntity.addPart("page", new StringBody(currentPage+""));


                    response = client.post(
                            "MusicGetShowType", requestEntity);



                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Any exception above also leaves response null and ends the same way as a skipped
                // request.
                if (response == null) {
                    return null;
                }
                // optInt gives 0 when "total" is missing or not a number. The arrays are read only
                // for a nonzero total; with 0 they stay null, and onPostExecute reaches the
                // zero-total branch without touching them.
                totalPages = response.optInt("total");

                if (totalPages != 0) {
                    newTopTopics = response.optJSONArray("topTopic");

                    newTopics = response.optJSONArray("topicList");

                    AppUtils.log("in",response.toString());



                    AppUtils.log("newarray",newTopics.toString()+newTopics.length());

                }

                return null;
            }


            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Void result) {
                if (response == null) {
                    listView.stopRefresh();
                    listView.stopLoadMore();
                    waitingLayout.setVisibility(View.INVISIBLE);
                    return;
                }
                // Page 0 replaces the list: both arrays are emptied and the current adapter, if
                // any, is notified before the branches below run.
                if (currentPage ==0){
                    topics=new JSONArray();
                    topTopics=new JSONArray();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                // The branches are tried in order: a server error of 1, an empty later page, an
                // empty first page, a zero total, and finally new items to append.
                if (response.optInt("error")==1){

                    AppUtils.showToast(activity,response.optString("msg"));
                    waitingLayout.setVisibility(View.INVISIBLE);



                }else if (totalPages!=0&&currentPage>0&&newTopTopics.length()==0&&newTopics.length()==0){

                    // An empty page after the first one means the end was reached; the items
                    // already shown stay.
                    listView.stopRefresh();
                    listView.stopLoadMore();
                    AppUtils.showToast(activity, "您没有更多信息了!");

                }else if (totalPages!=0&&newTopics.length()<1&&newTopTopics.length()<1){

                    // An empty first page; the reset above has emptied both arrays for page 0, so
                    // the list is hidden and a toast says there is nothing.
                    listView.stopRefresh();
                    listView.stopLoadMore();

                    if (topics.length()<1&&topTopics.length()<1){
                        listView.setVisibility(View.INVISIBLE);
                        AppUtils.showToast(activity, "您没有相关信息");

                    }


                    waitingLayout.setVisibility(View.INVISIBLE);



                }else if (totalPages==0){

                    listView.stopRefresh();
                    listView.stopLoadMore();

                    listView.setVisibility(View.INVISIBLE);
                    waitingLayout.setVisibility(View.INVISIBLE);

                } else {

                    // topicList entries go to topics and topTopic entries to topTopics, each
                    // appended after what earlier pages gave.
                    for (int i = 0; i < newTopics.length(); i++) {
                        try {
                            topics.put(newTopics.get(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    for (int i = 0; i < newTopTopics.length(); i++) {
                        try {
                            topTopics.put(newTopTopics.get(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    updateAdapter();

                    // Error 1 was handled above, so this toast covers any other nonzero code while
                    // the new items are still shown.
                    if (response.optInt("error") != 0) {

                        AppUtils.showToast(activity, response.optString("msg"));

                    }
                    waitingLayout.setVisibility(View.GONE);
                }
            }

        }.execute();
    }

    /**
     * Page 0 sets a fresh adapter on the list; later pages keep the adapter and only notify it, so
     * the list extends in place.
     */
    private void updateAdapter() {

        listView.stopRefresh();
        listView.stopLoadMore();
        if (currentPage == 0) {
            adapter = new TopicListAdapter();
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }


    }



    /**
     * Counts pinned topics first and regular topics after them, reading the activity's arrays
     * directly.
     */
    public class TopicListAdapter extends BaseAdapter {

        /**
         * item and titleView only carry values within a single getView call.
         */
        private JSONObject item;


        private TextView titleView;


        @Override
        public int getCount() {

            return topTopics.length()+topics.length();

        }

        @Override
        public Object getItem(int position) {

            return position;

        }

        @Override
        public long getItemId(int position) {

            return position;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // pinned topics come first, followed by the regular topic list
            if (position<topTopics.length()){
                try {
                    item = topTopics.getJSONObject(position);

                    // A new view is inflated on every call because the two kinds use different
                    // layouts and convertView is not checked.
                    convertView = View.inflate(getApplicationContext(),
                            R.layout.bbs_toptopic_item, null);

                    titleView = (TextView) convertView.findViewById(R.id.tv_toptopic_content);
                    titleView.setText(item.optString("f_title"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else {
                try {
                    // Regular topics are offset by the pinned count: with 2 pinned topics,
                    // position 3 maps to topics index 1.
                    item = topics.getJSONObject(position-topTopics.length());

                    convertView = View.inflate(getApplicationContext(),
                            R.layout.bbs_topic_item, null);

                    titleView = (TextView) convertView.findViewById(R.id.tv_topic_content);
                    titleView.setText(item.optString("f_title"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }




            return convertView;

        }

    }



}
