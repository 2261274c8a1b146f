/*
 * Shows a list of tools. The screen starts with four built-in calculator entries (types 91 to 94).
 * When a network connection exists, a background task fetches the remote tool list and rebuilds
 * the shared tools list as the fetched items followed by the same four entries. The adapter wraps
 * that same list object, so the task only has to clear it, refill it and notify the adapter on the
 * main thread. Tapping a row opens a screen chosen by the item's type, and Back asks for
 * confirmation before stopping the music service and ending the process.
 */
package cn.jaldator.music.More;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AdvView;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.model.ToolItem;
import cn.jaldator.music.R;
import cn.jaldator.music.Tools.ToolActivityFMQ;
import cn.jaldator.music.Tools.ToolActivityTZ;
import cn.jaldator.music.Tools.ToolActivityXX;
import cn.jaldator.music.Tools.ToolActivityYCQ;
import cn.jaldator.music.Tools.ToolWebActivity;
import cn.jaldator.service.MusicService;

import com.baidu.mobstat.StatService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class MoreToolActivity extends Activity {
    /**
     * Points at this screen and is set in onCreate; the task, the adapter and the click listener
     * all read it, so it must be assigned before loadTools runs.
     */
    private Activity activity;
    private ApiClient toolsApi;
    private ListView listView;
    private LoadToolsTask loadTask;
    private ToolAdapter adapter;
    /**
     * The one list the screen shows: onCreate fills it first, and updateTools empties and refills
     * it later; the adapter keeps a reference to this same object rather than a copy.
     */
    private ArrayList<ToolItem> tools;
    private BackButtonBinder backButtonBinder;

    /**
     * Its String parameters are ignored and its result is always null; the fetched list travels
     * through the field below instead.
     */
    private class LoadToolsTask extends AsyncTask<String, Integer, String> {
        /**
         * Written on the background thread in doInBackground and read on the main thread in
         * updateTools, which runs only after doInBackground has returned.
         */
        private ArrayList<ToolItem> fetched;
        /**
         * Kept as a field so that onCancelled, updateTools and the activity's onDestroy can each
         * dismiss the same dialog.
         */
        private LoadingDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            loadingDialog = AppUtils.showLoadingDialog(activity);
        }

        @Override
        protected String doInBackground(String... params) {
            // If the request or parsing fails, this is an empty list, and the screen then keeps
            // only the built-in entries.
            fetched = fetchTools("GetTools", "NO");
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled task runs this instead of onPostExecute, so the dialog must be dismissed
            // here as well.
            AppUtils.dismissLoadingDialog(activity, loadingDialog);
        }

        @Override
        protected void onPostExecute(String result) {
            updateTools(result);
        }

        protected void updateTools(String result) {
            AppUtils.dismissLoadingDialog(activity, loadingDialog);
            // 用取到的列表替换已有的列表（在主线程）
            tools.clear();
            tools.addAll(fetched);

            // The built-in entries are appended again because clear() removed the ones onCreate
            // added; for example, 3 fetched items give 7 rows, with the built-ins at positions 3
            // to 6.
            ToolItem zincTool = new ToolItem();
            zincTool.setName("锌摄入计算器");
            zincTool.setSummary("亲爱的爸爸妈妈们都在为宝宝的健康成长默默地付出着，精心的呵");
            zincTool.setImageUrl("");
            zincTool.setType(91);
            tools.add(zincTool);
            ToolItem calciumTool = new ToolItem();
            calciumTool.setName("钙摄入计算器");
            calciumTool.setSummary("所谓妈妈记账本，是用来记录妈妈日常的开销可以是关于：育儿开销");
            calciumTool.setImageUrl("");
            calciumTool.setType(92);
            tools.add(calciumTool);
            ToolItem proteinTool = new ToolItem();
            proteinTool.setName("蛋白质摄入计算器");
            proteinTool.setSummary("如何计算孕产期，对于第一次当妈妈的人来说还真不知道哦");
            proteinTool.setImageUrl("");
            proteinTool.setType(93);
            tools.add(proteinTool);
            ToolItem ironTool = new ToolItem();
            ironTool.setName("铁摄入计算器");
            ironTool.setSummary("通常在您知道自己怀孕后，医生会帮助您计算分娩日期");
            ironTool.setImageUrl("");
            ironTool.setType(94);
            tools.add(ironTool);
            // adapter was created by showList during loadTools, which finished on the main thread
            // before onPostExecute could run.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_tools_view);
        AppUtils.applyTheme(MoreToolActivity.this,0);

        new AdvView(this).showAdv();
        backButtonBinder = new BackButtonBinder(this);
        backButtonBinder.bindGoBack();
        // AdvView and BackButtonBinder take this directly, but ApiClient and everything reached
        // from loadTools use the field, so it is assigned before them.
        activity = MoreToolActivity.this;
        toolsApi = new ApiClient(activity);

        if (tools == null) {
            tools = new ArrayList<ToolItem>();
        }

        // The built-ins go in before any fetch, but they only reach the screen through showList on
        // the online branch of loadTools.
        ToolItem zincTool = new ToolItem();
        zincTool.setName("锌摄入计算器");
        zincTool.setSummary("亲爱的爸爸妈妈们都在为宝宝的健康成长默默地付出着，精心的呵");
        zincTool.setImageUrl("");
        zincTool.setType(91);
        tools.add(zincTool);
        ToolItem calciumTool = new ToolItem();
        calciumTool.setName("钙摄入计算器");
        calciumTool.setSummary("所谓妈妈记账本，是用来记录妈妈日常的开销可以是关于：育儿开销");
        calciumTool.setImageUrl("");
        calciumTool.setType(92);
        tools.add(calciumTool);
        ToolItem proteinTool = new ToolItem();
        proteinTool.setName("蛋白质摄入计算器");
        proteinTool.setSummary("如何计算孕产期，对于第一次当妈妈的人来说还真不知道哦");
        proteinTool.setImageUrl("");
        proteinTool.setType(93);
        tools.add(proteinTool);
        ToolItem ironTool = new ToolItem();
        ironTool.setName("铁摄入计算器");
        ironTool.setSummary("通常在您知道自己怀孕后，医生会帮助您计算分娩日期");
        ironTool.setImageUrl("");
        ironTool.setType(94);
        tools.add(ironTool);
        loadTools();
    }

    public void loadTools() {
        // Without a connection, nothing is fetched and the list view is never bound; only the
        // network error is shown.
        if (isNetworkAvailable(activity)) {
            loadTask = new LoadToolsTask();
            loadTask.execute("");
            // The adapter is bound right after the task starts, so the built-ins show under the
            // loading dialog until updateTools replaces the contents.
            showList(tools);
        } else {
            AppUtils.showNetworkError(activity, false);
        }
    }

    /**
     * The listener captures items, which is the same tools list that updateTools rebuilds, so
     * lookups see the refreshed contents; ArrayAdapter reports each row's position as its id.
     */
    public void showList(final ArrayList<ToolItem> items) {
        listView = (ListView) activity.findViewById(R.id.tool_listView);

        adapter = new ToolAdapter(activity, items, listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position,
                                    long id) {
                Intent intent = new Intent();
                // Types 3, 5, 6 and 7 map to dedicated screens; each type value is tested
                // separately, so at most one branch sets the target.
                if (items.get((int) id).getType() == 3)
                    intent.setClass(activity, ToolActivityTZ.class);
                if (items.get((int) id).getType() == 5)
                    intent.setClass(activity, ToolActivityXX.class);
                if (items.get((int) id).getType() == 6)
                    intent.setClass(activity, ToolActivityFMQ.class);
                if (items.get((int) id).getType() == 7)
                    intent.setClass(activity, ToolActivityYCQ.class);

                // Web types open the shared web screen and pass the row's title and a page URL as
                // the "title" and "url" extras.
                if (items.get((int) id).getType() == 91) {
                    intent.putExtra("title", items.get((int) id).getTitle());
                    intent.putExtra("url", "http://app.api.calculators.example/tools/xin.htm");
                    intent.setClass(activity, ToolWebActivity.class);
                }
                if (items.get((int) id).getType() == 92) {
                    intent.putExtra("title", items.get((int) id).getTitle());
                    intent.putExtra("url", "http://app.api.calculators.example/tools/gai.htm");
                    intent.setClass(activity, ToolWebActivity.class);
                }
                if (items.get((int) id).getType() == 93) {
                    intent.putExtra("title", items.get((int) id).getTitle());
                    intent.putExtra("url", "http://app.api.calculators.example/tools/danbaizhi.htm");
                    intent.setClass(activity, ToolWebActivity.class);
                }
                if (items.get((int) id).getType() == 94) {
                    intent.putExtra("title", items.get((int) id).getTitle());
                    intent.putExtra("url", "http://app.api.calculators.example/tools/tie.htm");
                    intent.setClass(activity, ToolWebActivity.class);
                }
                activity.startActivity(intent);
            }

        });
    }

    /**
     * Returns an empty list when the request or parsing fails; updateTools then shows only the
     * built-in entries.
     */
    public ArrayList<ToolItem> fetchTools(String event, String channelId) {
        // Starts empty, so any of the three caught failures returns an empty list rather than
        // null; other exceptions propagate.
        ArrayList<ToolItem> items = new ArrayList<ToolItem>();
        try {
            toolsApi.request(event, channelId);
            items = toolsApi.getToolList();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return items;
    }

    public class ToolAdapter extends ArrayAdapter<ToolItem> {
        private Activity activity;
        int selectedIndex = 0;

        public ToolAdapter(Activity activity, List<ToolItem> itemList,
                           ListView listView) {
            super(activity, 0, itemList);
            this.activity = activity;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates a fresh cell on every call and ignores the recycled view that is passed in.
            View convertView = inflater.inflate(R.layout.tools_view_cell, null);

            TextView titleView = (TextView) convertView
                    .findViewById(R.id.tool_title);
            TextView descriView = (TextView) convertView
                    .findViewById(R.id.tool_description);
            ImageView icon = (ImageView) convertView
                    .findViewById(R.id.tool_image);
            ProgressBar progressBar = (ProgressBar) convertView
                    .findViewById(R.id.waiting_bar);

            ToolItem item = getItem(position);
            titleView.setText(item.getTitle());
            descriView.setText(item.getDescription());
            // Every row shows the placeholder image and a hidden progress bar; the item's image
            // URL is not used here.
            icon.setImageResource(R.drawable.no_pic);
            progressBar.setVisibility(View.GONE);

            return convertView;
        }

    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netinfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, so both that case and
        // a network that is not connected count as offline.
        if (netinfo == null || !netinfo.isConnected()) {
            return false;
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the onPause call below so the statistics service sees each visible period of
        // this screen.
        StatService.onResume(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(activity);
    }

    @Override
    protected void onDestroy() {
        if (loadTask != null) {
            // cancel(true) may interrupt the fetch; the dialog is dismissed directly in case
            // onCancelled never runs after the activity is gone.
            loadTask.cancel(true);
            AppUtils.dismissLoadingDialog(activity, loadTask.loadingDialog);
            loadTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back does not simply close this screen: it asks whether to quit the whole app.
        new AlertDialog.Builder(MoreToolActivity.this)
                .setTitle(getResources().getText(R.string.app_name))
                .setMessage("是否退出")
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stops the music service through its static instance, then System.exit
                        // ends the process without the normal activity teardown.
                        MusicService.instance.stopSelf();
                        System.exit(0);
                    }
                })
                .setNegativeButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
    }
}
