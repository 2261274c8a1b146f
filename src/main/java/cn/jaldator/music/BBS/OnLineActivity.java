/*
 * Lists online events in an XListView with pull-to-refresh and load-more both turned off. The
 * adapter always reports ten rows and fills each one with the same fixed text, so every row looks
 * identical. Rows reuse recycled views through a holder object kept in each view's tag, so child
 * views are looked up only when a new row is inflated. The top bar hides its edit control and
 * shows a fixed title.
 */
package cn.jaldator.music.BBS;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.R;

public class OnLineActivity extends BasicActivity {
    private XListView listView;
    private OnLineItemAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = (XListView) findViewById(R.id.onLine_ListView);
        // Both pull gestures are disabled, matching the empty onRefresh and onLoadMore callbacks.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
        adapter = new OnLineItemAdapter(thisActivity);
        listView.setAdapter(adapter);
    }

    @Override
    public BackButtonBinder getPublicWidgets() {
        return null;
    }

    @Override
    public TopWidget getTopWidget() {
        TopWidget widget = new TopWidget(thisActivity);
        widget.hideEdit();
        widget.setTitle("在线活动");
        return widget;
    }

    @Override
    public int getLayout() {
        return R.layout.activity_online;
    }

    @Override
    public void onLoader() {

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

    class OnLineItemAdapter extends BaseAdapter {
        private Activity activity;

        public OnLineItemAdapter(Activity activity) {
            this.activity = activity;
        }

        @Override
        public int getCount() {
            // The count is fixed at ten and does not come from any data; getItem returns null and
            // every item id is 0.
            return 10;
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

            OnLineItemHolder itemHolder = null;
            // A row is inflated and its children are looked up only when no recycled view is
            // passed in. The holder is stored in the tag, so later calls fetch it back instead of
            // searching again.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.zaixianhuodong_item, null);
                itemHolder = new OnLineItemHolder();
                itemHolder.currentNumView = (TextView) convertView.findViewById(R.id.huodong_curNum);
                itemHolder.image = (ImageView) convertView.findViewById(R.id.huodong_img);
                itemHolder.timeView = (TextView) convertView.findViewById(R.id.huodong_time);
                itemHolder.titleView = (TextView) convertView.findViewById(R.id.huodong_title);
                itemHolder.totalNumView = (TextView) convertView.findViewById(R.id.huodong_totalNum);
                itemHolder.endImage = (ImageView) convertView.findViewById(R.id.huodong_endImg);
                convertView.setTag(itemHolder);
            } else {
                itemHolder = (OnLineItemHolder) convertView.getTag();
            }
            // Every position gets the same fixed numbers, title and time, and the end image is
            // always visible.
            itemHolder.currentNumView.setText("24");
            itemHolder.totalNumView.setText("/100人");
            itemHolder.titleView.setText("5.23带上孩子一起探索折纸世界的秘密5.23带上孩子一起探索折纸世界的秘密");
            itemHolder.endImage.setVisibility(View.VISIBLE);
            itemHolder.timeView.setText("2015-05-21 18:00");
            return convertView;
        }
    }

    /**
     * Caches one row's child views so that scrolling avoids repeated findViewById calls.
     */
    class OnLineItemHolder {
        ImageView image;
        ImageView endImage;
        TextView titleView;
        TextView timeView;
        TextView currentNumView;
        TextView totalNumView;
    }
}
