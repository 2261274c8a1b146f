/*
 * Shows a list of activities under a swipeable ad banner, starting from cached data and then
 * replacing both with a fresh server load. onCreate reads the cached lists and calls disList. When
 * a network is up, disList builds the banner, starts its slideshow timer, launches ListTask and
 * binds the list. ListTask fetches on a background thread, and onPostExecute swaps the new rows
 * into the adapter's list and rebuilds the banner on the UI thread. The banner position
 * currentSlide and direction isNext are shared by the timer and the fling handler, loadAdv resets
 * the position, onResume reloads after enough time has passed, and onDestroy stops the timer.
 */
package cn.jaldator.music.ActCity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.jaldator.model.ActivityItem;
import cn.jaldator.model.FlashItem;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.music.Activities.ActivityViewInfo;
import cn.jaldator.music.Adv.AdvActivity;
import cn.jaldator.music.Knowledge.KnowledgeActivityInfo;
import cn.jaldator.music.R;
import cn.jaldator.service.MusicService;

import com.baidu.mobstat.StatService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * 活动列表主界面
 */
public class ActivityView extends Activity implements GestureDetector.OnGestureListener {

    private ListView listView;
    private ViewFlipper flipper;
    private ArrayList<ActivityItem> activityInfoList;
    private ArrayList<FlashItem> flashInfoList;

    /**
     * One-based position of the banner slide on screen, from 1 to flashInfoList.size(); the timer
     * and swipes both check it so neither steps past either end.
     */
    private int currentSlide = 1;
    /**
     * Direction of the automatic slideshow: true moves forward, false moves back; it flips only
     * when a tick finds the slide already at an end.
     */
    private boolean isNext = true;
    private ListTask listTask;
    private ListAdapter adapter;
    private Timer timer;
    /**
     * Flash list from the latest server load; it stays null until a request completes, which is
     * why onPostExecute falls back to flashInfoList.
     */
    private ArrayList<FlashItem> loadedFlashList;
    private ApiClient apiClient;
    /**
     * Wall-clock milliseconds at which the last ListTask began its background work; it is 0 before
     * any load runs.
     */
    private long time;
    private GestureDetector detector;
    private Activity thisActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);
        AppUtils.applyTheme(this, 0);

        // The activity is its own gesture listener: onTouchEvent feeds the detector events and the
        // detector calls onFling back.
        detector = new GestureDetector(this);

        thisActivity = this;
        apiClient = new ApiClient(thisActivity);
        // Cached lists let the screen show rows and banner slides before the network load
        // finishes; a missing cache becomes an empty list, so later size() and addAll calls need
        // no null checks.
        activityInfoList = apiClient.getCachedActivityList();
        if (activityInfoList == null) {
            activityInfoList = new ArrayList<ActivityItem>();
        }
        apiClient = new ApiClient(thisActivity);
        flashInfoList = apiClient.getCachedFlashList();
        if (flashInfoList == null) {
            flashInfoList = new ArrayList<FlashItem>();
        }
        disList();
    }

    /**
     * Function:显示界面
     */
    public void disList() {

        // With no connection only a dialog is shown, so flipper, listView, adapter and timer stay
        // null; onFling, onPostExecute and onDestroy check for that.
        if (isNetWorkAvailable(thisActivity)) {
            loadAdv(flashInfoList);
            autoRun();
            listTask = new ListTask();
            listTask.execute("");
            // The adapter wraps activityInfoList itself, and onPostExecute later refills that same
            // list, so the fetched rows appear without a new adapter.
            listItem(activityInfoList);
        } else {
            new AlertDialog.Builder(thisActivity)
                    .setTitle(thisActivity.getResources().getText(R.string.app_name))
                    .setMessage("请将您手机的移动数据或WIFI打开").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            }).show();
        }
    }


    //加载广告
    public void loadAdv(ArrayList<FlashItem> flashInfoList) {

        // The timer and onFling bound currentSlide by this field, so it must hold the list the
        // flipper was just built from.
        this.flashInfoList = flashInfoList;

        flipper = (ViewFlipper) thisActivity.findViewById(R.id.adv_flipper);
        // Clearing the old slides and setting currentSlide back to 1 lets a reload rebuild the
        // banner from scratch, with the position counting again from the first slide.
        flipper.removeAllViews();
        currentSlide = 1;
        LayoutInflater factory = LayoutInflater.from(this);
        // An empty list hides the banner; the timer keeps ticking but, with size 0, each tick only
        // toggles isNext.
        if (flashInfoList.size() == 0) {
            flipper.setVisibility(View.GONE);
        } else {
            flipper.setVisibility(View.VISIBLE);
        }
        for (int i = 0; i < flashInfoList.size(); i++) {
            View advView = factory.inflate(R.layout.flash_view_item, null);

            ImageView picture = (ImageView) advView
                    .findViewById(R.id.adv_image);

            ProgressBar progress = (ProgressBar) advView
                    .findViewById(R.id.waiting_bar);

            String url = flashInfoList.get(i).getImageUrl();
            // An empty URL leaves the slide without an image and hides its spinner rather than
            // leaving it spinning.
            if (url.length() != 0) {
                AppUtils.loadImage(url, picture, progress, 0);
            } else {
                progress.setVisibility(View.GONE);
            }

            // index is copied into a final local so each click handler opens its own slide; the
            // handler reads the list passed to this call.
            final int index = i;
            picture.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("title", flashInfoList.get(index).getTitle());
                    intent.putExtra("aid", flashInfoList.get(index).getId() + "");
                    intent.setClass(thisActivity, ActivityViewInfo.class);
                    thisActivity.startActivity(intent);
                }
            });
            flipper.addView(advView);
        }
    }

    //自动轮播
    public void autoRun() {
        // The timer thread only schedules; all flipper work is posted with runOnUiThread because
        // views may only be touched on the UI thread.
        TimerTask task = new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Ping-pong walk: with three slides the ticks go 1→2→3, then one tick only
                        // flips isNext, then 3→2→1, then one tick flips it back, so each end is
                        // held for an extra period.
                        if (isNext) {
                            flipper.setInAnimation(AnimationUtils.loadAnimation(
                                    thisActivity, R.anim.push_left_in));
                            flipper.setOutAnimation(AnimationUtils
                                    .loadAnimation(thisActivity, R.anim.push_left_out));

                            if (currentSlide < flashInfoList.size()) {
                                flipper.showNext();
                                currentSlide++;
                            } else {
                                isNext = false;
                            }
                        } else {
                            flipper.setInAnimation(AnimationUtils.loadAnimation(
                                    thisActivity, R.anim.push_right_in));
                            flipper.setOutAnimation(AnimationUtils
                                    .loadAnimation(thisActivity, R.anim.push_right_out));

                            if (currentSlide > 1) {
                                flipper.showPrevious();
                                currentSlide--;
                            } else {
                                isNext = true;
                            }
                        }
                    }
                });
            }
        };
        timer = new Timer();
        // First tick after 1 second, then every 5 seconds; the timer runs until onDestroy cancels
        // it.
        timer.schedule(task, 1000L, 5000L);

    }

    //获取item
    public void listItem(final ArrayList<ActivityItem> activityInfoList) {
        listView = (ListView) thisActivity.findViewById(R.id.activity_listView);
        adapter = new ListAdapter(thisActivity, activityInfoList,listView);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // For an ArrayAdapter the row id equals its position, so id indexes the same list
                // the adapter shows.
                String type = activityInfoList.get((int) id).getType();
                // The type code picks the detail screen: 0 and 2 open the knowledge page with
                // isWeekly false, 1 opens the activity detail, 3 opens the ad page, and any other
                // code does nothing.
                if (type.equals("0") || type.equals("2")) {
                    intent.putExtra("title", activityInfoList.get((int) id).getTitle());
                    intent.putExtra("aid", "" + activityInfoList.get((int) id).getId());
                    intent.putExtra("isWeekly", false);
                    intent.setClass(thisActivity, KnowledgeActivityInfo.class);
                    thisActivity.startActivity(intent);
                } else if (type.equals("1")) {
                    intent.putExtra("title", activityInfoList.get((int) id).getTitle());
                    intent.putExtra("aid", "" + activityInfoList.get((int) id).getId());
                    intent.setClass(thisActivity, ActivityViewInfo.class);
                    thisActivity.startActivity(intent);
                } else if (type.equals("3")) {
                    intent.putExtra("title", activityInfoList.get((int) id).getTitle());
                    intent.putExtra("aid", "" + activityInfoList.get((int) id).getId());
                    intent.setClass(thisActivity, AdvActivity.class);
                    thisActivity.startActivity(intent);
                }
            }

        });
    }

    //加载数据
    public ArrayList<ActivityItem> loadActivityList(String action, String params) {
        // Starts as a copy of the rows shown, so a failed load keeps them.
        ArrayList<ActivityItem> dataList = new ArrayList<ActivityItem>(activityInfoList);
        try {
            // request fetches and parses, and the getters then read what it stored; if request
            // throws, neither getter runs, so dataList and loadedFlashList keep their earlier
            // values.
            apiClient.request(action, params);
            dataList = apiClient.getActivityList();

            // onPostExecute hands this list to loadAdv on the UI thread, which makes it
            // flashInfoList.
            loadedFlashList = apiClient.getFlashList();
            ArrayList<FlashItem> flashList = apiClient.getFlashList();

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Clearing before the caller's addAll makes a load replace the list, not append to it.
        // After an exception dataList still holds the rows shown, cached rows included.
        return dataList;
    }

    private class ListTask extends AsyncTask<String, Integer, String> {
        /**
         * Written on the background thread and read in onPostExecute; AsyncTask makes the
         * background result visible to the UI-thread callback.
         */
        private ArrayList<ActivityItem> fetched;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            time = System.currentTimeMillis();
            fetched = loadActivityList("GetHDinfo", "NO");
            return null;
        }

        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {
            // 列表和广告只在主线程更新
            activityInfoList.clear();
            activityInfoList.addAll(fetched);
            // Rebuilding the banner resets currentSlide to 1 while isNext keeps its value, so the
            // slideshow carries on in whichever direction it was going.
            loadAdv(loadedFlashList != null ? loadedFlashList : flashInfoList);
            // 无网络时列表未创建
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // 自定义ListAdapter
    public class ListAdapter extends ArrayAdapter<ActivityItem> {
        private Activity mActivity;
        int count = 0;

        public ListAdapter(Activity activity, List<ActivityItem> values,
                           ListView mListView) {
            // Resource id 0 is never inflated because getView is overridden; the list passed in
            // backs the adapter, which is why changes to activityInfoList show after
            // notifyDataSetChanged.
            super(activity, 0, values);
            mActivity = activity;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each call inflates a fresh row and ignores convertView, so no row is recycled with
            // text from another item.
            View view = inflater.inflate(R.layout.activity_view_cell, null);
            TextView title = (TextView) view.findViewById(R.id.activity_title);
            TextView address = (TextView) view.findViewById(R.id.activity_address);

            TextView time = (TextView) view.findViewById(R.id.activity_time);
            final ActivityItem item = getItem(position);

            title.setText(item.getTitle());
            address.setText("地址：" + item.getAddress());
            time.setText("时间：" + item.getTime());

            return view;
        }

    }

    public static boolean isNetWorkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = connectivity.getActiveNetworkInfo();
        // False both when there is no active network and when one exists but is not connected.
        return networkinfo != null && networkinfo.isConnected();
    }

    public boolean onTouchEvent(MotionEvent event) {
        // All touches reaching the activity go to the detector; for a press it returns onDown's
        // true, which keeps the gesture's later events coming so onFling can fire.
        return detector.onTouchEvent(event);
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // 无网络时广告栏未创建
        if (flipper == null) {
            return true;
        }
        // Only horizontal distance counts, with a 5-pixel dead zone: a press at x=300 released at
        // x=100 gives 200 and shows the next slide, while 100 to 300 gives -200 and shows the
        // previous one. Swipes stop at the ends instead of wrapping.
        if (e1.getX() - e2.getX() > 5) {
            flipper.setInAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.push_left_in));
            flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.push_left_out));

            // Shares currentSlide with the timer, so a swipe and the slideshow agree on the
            // position.
            if (currentSlide < flashInfoList.size()) {
                flipper.showNext();
                currentSlide++;
            }
        } else if (e1.getX() - e2.getX() < -5) {
            flipper.setInAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.push_right_in));
            flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.push_right_out));

            if (currentSlide > 1) {
                flipper.showPrevious();
                currentSlide--;
            }

        }
        return true;
    }

    public void onLongPress(MotionEvent e) {
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(thisActivity);
        // Elapsed milliseconds since the last load started; time is 0 until a task stamps it, so a
        // resume before the first task reaches doInBackground also reloads. This check does not
        // look at connectivity.
        if (System.currentTimeMillis() - time > 3600) {
            listTask = new ListTask();
            listTask.execute("");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(thisActivity);
    }

    @Override
    protected void onDestroy() {
        // The timer is null when disList found no network; cancelling it stops its thread from
        // posting slide changes to a destroyed screen.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    public void onBackPressed() {
        // Back always asks first: Yes stops the music service and ends the whole process, No just
        // closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(getResources().getText(R.string.app_name))
                .setMessage("是否退出")
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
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
