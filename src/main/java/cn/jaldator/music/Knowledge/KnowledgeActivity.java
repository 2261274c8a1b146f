/*
 * Shows a two-column list of weekly articles fetched from the server and opens an article when its
 * title is tapped. BasicActivity calls onLoader, which finds the ListView and then sends
 * "GetWeekly0428" with the "music" action, but only if the network is up; otherwise it just shows
 * a toast. onResponse takes the "info" array, merges its first three entries in order into one
 * flat weeklyData array, and only then attaches WeeklyAdapter. The adapter reads weeklyData
 * directly, pairing two items per row and adding section headers at fixed rows.
 */
package cn.jaldator.music.Knowledge;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiRequestTask;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.R;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class KnowledgeActivity extends BasicActivity implements ApiRequestTask.ResponseCallback{
    private ListView listView;
    private WeeklyAdapter adapter;

    private JSONArray weeklyData;
    /**
     * Tag passed to ApiRequestTask and matched in onResponse, so replies carrying any other code
     * are ignored.
     */
    private int requestCode = 0;

    // 加载周数据
    public void loadWeeklyData(){
        if (AppUtils.isNetworkAvailable(thisActivity)) {
            MultipartEntity args = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            ApiRequestTask weeklyDataTask = new ApiRequestTask(thisActivity, "GetWeekly0428", args, requestCode);
            weeklyDataTask.setCallback(this);
            weeklyDataTask.setRequestAction("music");
            weeklyDataTask.setDialogMode(1);
            weeklyDataTask.execute();
        }
        else {
            AppUtils.showToast(thisActivity, "网络请求数据失败，请打开wifi或移动数据连接");
        }
    }

    // 创建适配器
    public void setupAdapter(){
        adapter = new WeeklyAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public int getLayout() {
        return R.layout.knowledge_view;
    }

    @Override
    public BackButtonBinder getPublicWidgets() {
        return null;
    }

    @Override
    public TopWidget getTopWidget() {
        TopWidget topWidget = new TopWidget(thisActivity);
        topWidget.hideEdit();

        topWidget.setTitle("孕期表");

        return topWidget;
    }

    @Override
    public void onLoader() {
        initViews();
        loadWeeklyData();
    }

    private void initViews() {
        listView = (ListView)thisActivity.findViewById(R.id.zq_listView);
    }

    @Override
    public boolean isUseAccount() {
        return false;
    }

    @Override
    public void onResponse(JSONObject result, int requestCallbackCode) {
        if (requestCallbackCode == requestCode) {
            weeklyData = result.optJSONArray("info");


            // Returning here leaves the adapter unset, so getCount is never called on a null or
            // empty array.
            if(weeklyData == null || weeklyData.length()==0){
                return;
            }

            // 合并数据
            JSONArray earlyData = weeklyData.optJSONArray(0);
            JSONArray mediumData = weeklyData.optJSONArray(1);
            JSONArray lateData = weeklyData.optJSONArray(2);

            JSONArray earlyAndMiddleData = AppUtils.mergeJsonArrays(earlyData, mediumData);
            // After this, weeklyData holds the flat item list, in section order, that the adapter
            // indexes two at a time.
            weeklyData = AppUtils.mergeJsonArrays(earlyAndMiddleData, lateData);

            // 更新界面
            setupAdapter();
        }
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {

    }


    // 适配器类
    public class WeeklyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Rows hold two items each, rounding up: 5 items give 5/2 + 5%2 = 2 + 1 = 3 rows, the
            // last with only a left title.
            return weeklyData.length()/2 + weeklyData.length()%2;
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

            // A recycled row keeps its holder, so every field below is reset on each call;
            // otherwise it could still show an earlier row's header or titles.
            if (convertView == null) {
                convertView = LayoutInflater.from(thisActivity).inflate(R.layout.knowledge_zq_top_cell, null);

                holder = new ViewHolder();
                holder.title = (TextView)convertView.findViewById(R.id.title);
                holder.leftTitle = (TextView)convertView.findViewById(R.id.zq_title1);
                holder.rightTitle = (TextView)convertView.findViewById(R.id.zq_title2);
                holder.playAnim = (ImageView)convertView.findViewById(R.id.imageView_play_anim);

                convertView.setTag(holder);

            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }


            // Row position maps to items 2*position and 2*position+1; for example, row 6 shows
            // items 12 and 13.
            final JSONObject firstItem = weeklyData.optJSONObject(2*position);
            // null in the last row when the item count is odd
            final JSONObject secondItem = weeklyData.optJSONObject(2*position + 1);

            // Header rows are the fixed positions 0, 6 and 14, which are items 0, 12 and 28 of the
            // merged list, whatever the section lengths in the reply.
            if (position == 0) {
                holder.title.setText("孕早期注意事项");
                holder.title.setVisibility(View.VISIBLE);
                holder.playAnim.setVisibility(View.VISIBLE);
            }
            else if (position == 6) {
                holder.title.setText("孕中期注意事项");
                holder.title.setVisibility(View.VISIBLE);
                holder.playAnim.setVisibility(View.VISIBLE);
            }
            else if (position == 14) {
                holder.title.setText("孕晚期注意事项");
                holder.title.setVisibility(View.VISIBLE);
                holder.playAnim.setVisibility(View.VISIBLE);
            }
            else {
                holder.title.setVisibility(View.GONE);
                holder.playAnim.setVisibility(View.GONE);
            }

            holder.leftTitle.setText(firstItem.optString("f_title"));
            holder.rightTitle.setText(secondItem != null ? secondItem.optString("f_title") : "");

            // Listeners are rebuilt on every call because they capture this row's items; a
            // recycled view would otherwise open the old row's article.
            holder.leftTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens YunKnowledgeActivityInfo with the item id as "aid", its title, and
                    // isWeekly set to true.
                    Intent intent = new Intent();
                    intent.putExtra("isWeekly", true);
                    intent.putExtra("aid", firstItem.optString("f_id"));
                    intent.putExtra("title", firstItem.optString("f_title"));
                    intent.setClass(thisActivity, YunKnowledgeActivityInfo.class);
                    thisActivity.startActivity(intent);

                }
            });

            holder.rightTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (secondItem == null) {
                        return;
                    }
                    Intent intent = new Intent();
                    intent.putExtra("isWeekly", true);
                    intent.putExtra("aid", secondItem.optString("f_id"));
                    intent.putExtra("title", secondItem.optString("f_title"));
                    intent.setClass(thisActivity, YunKnowledgeActivityInfo.class);
                    thisActivity.startActivity(intent);
                }
            });


            return convertView;
        }
    }

    /**
     * Caches the four child views of a row, so findViewById runs only when a row is first
     * inflated.
     */
    class ViewHolder{
        TextView title;
        TextView leftTitle;
        TextView rightTitle;
        ImageView playAnim;
    }
}
