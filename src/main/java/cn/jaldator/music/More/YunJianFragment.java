/*
 * Shows one page of a paged screen. The first time the page becomes visible, it posts its id to
 * "GetPregnantByID" in a background task and fills a title, an expandable menu list, a grid of
 * goods icons and a notice icon from the JSON reply. The list and the grid are given a fixed
 * height equal to the sum of their measured items, so they do not scroll on their own. The menu
 * adapter and setListViewHeight share expandedCount: each row toggle changes it and then
 * recomputes the list height. The Activity is read from a static field of MoreYJTXActivity, not
 * from getActivity.
 */
package cn.jaldator.music.More;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.OneButtonDialog;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.MyTagHandler;
import cn.jaldator.music.R;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONObject;

public class YunJianFragment extends Fragment {

    private int pageId;
    private Bundle arguments;

    private ScrollView scrollView; // 主视图
    private TextView titleView; // 文章标题
    private ImageView noticeIcon; // 注意事项图标

    private ListView listView; // 大菜单
    private JSONArray items; // 大菜单数组
    private GridView gridView; // 物品图标
    private JSONArray goodsIds; // 物品图标id数组

    public LoadingDialog progressDialog; // loading图标
    protected int expandedCount; // 用来评估listview的高度
    /**
     * Set only after a reply with an items array. A failed or empty load lets the next time the
     * page becomes visible try again.
     */
    private boolean loaded = false; // 是否下载过数据

    /**
     * Read again in onCreateView and onActivityCreated so it reflects the static field's value at
     * those points.
     */
    private Activity activity = MoreYJTXActivity.activity;

    class GoodsViewHolder {
        ImageView image;
        TextView text;
    }

    /**
     * Lays out one cell per entry in goodsIds, turning each id into an icon and a label through
     * getGoodsIcon and getGoodsName.
     */
    class GoodsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return goodsIds != null ? goodsIds.length() : 0;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            GoodsViewHolder viewHolder;
            if (view == null) {
                view = LayoutInflater.from(activity).inflate(R.layout.yunjian_gridview_item, null);
                viewHolder = new GoodsViewHolder();
                viewHolder.image = (ImageView) view.findViewById(R.id.yunjian_gridview_img);
                viewHolder.text = (TextView) view.findViewById(R.id.yunjian_gridview_text);
                view.setTag(viewHolder);
            } else {
                viewHolder = (GoodsViewHolder) view.getTag();
            }

            int id = 0;
            if (goodsIds == null || goodsIds.length() == 0) {
                viewHolder.image.setVisibility(ViewGroup.GONE);
                viewHolder.text.setVisibility(ViewGroup.GONE);
            } else {
                // optInt returns 0 for a missing or non-numeric entry, which selects the goods_0
                // icon and the case-0 name.
                id = goodsIds.optInt(position);
                viewHolder.image.setVisibility(ViewGroup.VISIBLE);
                viewHolder.text.setVisibility(ViewGroup.VISIBLE);
            }

            viewHolder.image.setImageResource(getGoodsIcon(id));
            viewHolder.text.setText(getGoodsName(id));

            return view;
        }
    }

    /**
     * 用来记录新的大的view对象
     */
    class MenuViewHolder {
        RelativeLayout mainMenu;
        TextView title;
        LinearLayout menuLayout;
        ImageView menuImage;
        TextView noticeButton;
        TextView indexButton;
    }

    /**
     * Created only after items has been set non-null, so getCount can call items.length()
     * directly.
     */
    private class MenuAdapter extends BaseAdapter {
        private ListView listView;

        public MenuAdapter(ListView lv) {
            listView = lv;
        }

        @Override
        public int getCount() {
            return items.length();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * 这里是每一个listView中Item View的呈现方式 view（此处为yunjian_frag_listview_item），之后
         * 使用viewholder，保证ListView每个item不闪动
         */
        @Override
        public View getView(int position, View view, ViewGroup arg2) {
            MenuViewHolder viewHolder;

            if (view == null) {
                view = LayoutInflater.from(activity).inflate(R.layout.yunjian_frag_listview_item, null);
                viewHolder = new MenuViewHolder();

                viewHolder.mainMenu = (RelativeLayout) view.findViewById(R.id.yunjian_list_mainmenu);
                viewHolder.title = (TextView) view.findViewById(R.id.yunjian_list_content);
                viewHolder.menuLayout = (LinearLayout) view.findViewById(R.id.yunjian_list_menu);

                // Each new row starts with its submenu hidden; only a click on the row's main area
                // opens it.
                viewHolder.menuLayout.setVisibility(View.GONE);

                viewHolder.menuImage = (ImageView) view.findViewById(R.id.yunjian_list_menuImg);
                viewHolder.noticeButton = (TextView) view.findViewById(R.id.yunjian_list_shixiang);
                viewHolder.indexButton = (TextView) view.findViewById(R.id.yunjian_list_zhibiao);

                view.setTag(viewHolder);
            } else {
                viewHolder = (MenuViewHolder) view.getTag();
            }

            if (items == null || items.length() == 0) {
                return view;
            }

            JSONObject object = items.optJSONObject(position);

            viewHolder.title.setText(object.optString("f_title"));
            final String index = object.optString("f_index");
            final String notice = object.optString("f_notice");
            // Rows with neither an index text nor a notice text hide the expand arrow and get no
            // click listener, so they cannot be expanded.
            if (index.length() == 0 && notice.length() == 0) {
                viewHolder.menuImage.setVisibility(View.GONE);
            } else {
                viewHolder.menuImage.setVisibility(View.VISIBLE);

                if (index.length() != 0) {
                    viewHolder.indexButton.setVisibility(View.VISIBLE);

                    viewHolder.indexButton.setOnClickListener(new View.OnClickListener() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onClick(View v) {
                            // The index text is HTML, rendered with MyTagHandler for tags Html
                            // does not support by itself.
                            OneButtonDialog noticeDialog = new OneButtonDialog(activity, "参考指数", Html.fromHtml(index, null,
                                    new MyTagHandler(activity)));
                            noticeDialog.show();
                        }
                    });
                } else {
                    viewHolder.indexButton.setVisibility(View.GONE);
                }

                if (notice.length() != 0) {
                    viewHolder.noticeButton.setVisibility(View.VISIBLE);
                    viewHolder.noticeButton.setOnClickListener(new View.OnClickListener() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onClick(View v) {
                            OneButtonDialog noticeDialog = new OneButtonDialog(activity, "参考指标", Html.fromHtml(notice, null,
                                    new MyTagHandler(activity)));
                            noticeDialog.show();
                        }
                    });
                } else {
                    viewHolder.noticeButton.setVisibility(View.GONE);
                }

                // Final copy so the click listener can reach this row's views.
                final MenuViewHolder menuHolder = viewHolder;
                viewHolder.mainMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles the submenu and keeps expandedCount equal to the number of open
                        // submenus. The list is then resized, because its height is fixed and
                        // would otherwise cut off or leave gaps.
                        if (menuHolder.menuLayout.getVisibility() == View.GONE) {
                            menuHolder.menuLayout.setVisibility(View.VISIBLE);
                            expandedCount++;
                            menuHolder.menuImage.setImageResource(R.drawable.zhuanji_threered);
                            setListViewHeight(listView, activity, expandedCount);
                        } else {
                            expandedCount--;
                            menuHolder.menuImage.setImageResource(R.drawable.yunjian_threep);
                            menuHolder.menuLayout.setVisibility(View.GONE);
                            setListViewHeight(listView, activity, expandedCount);
                        }
                    }
                });
            }
            return view;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = MoreYJTXActivity.activity;

        View v = inflater.inflate(R.layout.more_yunjian_pageview, container, false);
        listView = (ListView) v.findViewById(R.id.yunjian_listview);
        listView.setDividerHeight(0);
        gridView = (GridView) v.findViewById(R.id.yunjian_gridView);
        titleView = (TextView) v.findViewById(R.id.yunjian_text_title);
        noticeIcon = (ImageView) v.findViewById(R.id.zhuyishixiang);
        scrollView = (ScrollView) v.findViewById(R.id.yunjian_scrollView);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = MoreYJTXActivity.activity;
        arguments = getArguments();
        // Page numbers are offset by 5. For example, page 0 becomes id 5, the same value
        // doInBackground sends as "id".
        pageId = arguments.getInt("page");
        pageId += 5;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Loads only when the page is shown and has not loaded yet, so pages swiped past without
        // being seen make no request.
        if (isVisibleToUser && !loaded) {
            loadData();
        }
    }

    /** 开始数据绑定 */
    private void loadData() {
        DataLoadTask loadTask = new DataLoadTask();
        loadTask.execute("");
    }

    /**
     * 下载数据，并通过json解析
     */
    class DataLoadTask extends AsyncTask<String, String, String> {

        JSONObject response;
        ApiClient client;

        @Override
        protected String doInBackground(String... params) {
            // Runs off the UI thread. Any exception is printed and leaves response null, so
            // onPostExecute then only dismisses the loading dialog.
            MultipartEntity data = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            try {
                data.addPart("id", new StringBody("" + (getArguments().getInt("page") + 5)));
                response = client.post("GetPregnantByID", data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog is dismissed even when the reply is null, so a failed request does not
            // leave it on screen.
            if (activity != null) {
                AppUtils.dismissLoadingDialog(activity, progressDialog);
            }
            if (response != null && activity != null) {
                scrollView.setVisibility(ScrollView.VISIBLE);
                // optJSONArray returns null for a missing key, and the null checks below then skip
                // that part of the page.
                items = response.optJSONArray("items");
                goodsIds = response.optJSONArray("goods_id");

                titleView.setText(response.optString("f_title"));

                if (items != null) {
                    MenuAdapter adapter = new MenuAdapter(listView);
                    listView.setAdapter(adapter);
                    setListViewHeight(listView, activity, expandedCount);
                    loaded = true;
                }

                if (goodsIds != null) {
                    GoodsAdapter goodsAdapter = new GoodsAdapter();
                    gridView.setAdapter(goodsAdapter);
                    setGridViewHeight(gridView);
                }

                // optString gives "" for a missing key. The icon is shown only for more than one
                // character after trimming, so a single stray character keeps it hidden.
                final String notice = response.optString("f_notice").trim();
                if (notice != null && notice.length() > 1) {
                    noticeIcon.setVisibility(ImageView.VISIBLE);
                } else {
                    noticeIcon.setVisibility(ImageView.GONE);
                }

                noticeIcon.setOnClickListener(new View.OnClickListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onClick(View v) {
                        OneButtonDialog noticeDialog = new OneButtonDialog(activity, "注意事项", Html.fromHtml(notice, null,
                                new MyTagHandler(activity)));
                        noticeDialog.show();
                    }
                });
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the client and dialog both exist
            // before the request starts.
            client = new ApiClient(activity);
            progressDialog = AppUtils.showLoadingDialog(activity);
        }

    }

    /**
     * Ids 1 to 9 get their own drawable; any other id, including 0 and negatives, falls back to
     * goods_0.
     */
    private static int getGoodsIcon(int id) {
        int icon = R.drawable.goods_0;
        switch (id) {
            case 1:
                icon = R.drawable.goods_1;
                break;
            case 2:
                icon = R.drawable.goods_2;
                break;
            case 3:
                icon = R.drawable.goods_3;
                break;
            case 4:
                icon = R.drawable.goods_4;
                break;
            case 5:
                icon = R.drawable.goods_5;
                break;
            case 6:
                icon = R.drawable.goods_6;
                break;
            case 7:
                icon = R.drawable.goods_7;
                break;
            case 8:
                icon = R.drawable.goods_8;
                break;
            case 9:
                icon = R.drawable.goods_9;
                break;
        }
        return icon;
    }

    /**
     * Id 0 and every id outside 1 to 9 get the same name as the default case, matching the goods_0
     * icon fallback.
     */
    private static String getGoodsName(int goods_id) {
        String name;
        switch (goods_id) {
            case 0:
                name = "大卡";
                break;
            case 1:
                name = "费用";
                break;
            case 2:
                name = " 户口本 ";
                break;
            case 3:
                name = " 结婚证 ";
                break;
            case 4:
                name = " 其它物品 ";
                break;
            case 5:
                name = " 身份证 ";
                break;
            case 6:
                name = "围产保健手册";
                break;
            case 7:
                name = "小卡";
                break;
            case 8:
                name = "医保手册";
                break;
            case 9:
                name = "医保卡";
                break;
            default:
                name = "大卡";
                break;
        }
        return name;
    }

    /**
     * 配合文字动态现实listview的下面视图
     */
    public static void setListViewHeight(ListView listView, Activity act, int expandedCount) {
        // Without an adapter there is nothing to measure, so the height is left as it is.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        DisplayMetrics metric = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(metric);
        float logicalDensity = metric.density;
        int totalHeight = 0;
        int count = listAdapter.getCount();
        for (int i = 0; i < count; i++) {
            // Each row is built fresh with a null convertView, so it measures with its submenu
            // hidden. measure(0, 0) passes UNSPECIFIED in both directions, giving each row its
            // natural size.
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Open submenus are not in the measured rows, so each one adds 44 dp converted to pixels.
        // For example, at density 2 with 3 open, 3 × 44 × 2 = 264 px is added.
        totalHeight += expandedCount * 44 * logicalDensity;
        params.height = totalHeight;

        params.width = ViewGroup.LayoutParams.FILL_PARENT;

        listView.setLayoutParams(params);
    }

    /**
     * 配合文字动态显示GridView(类似ListView)
     * <p>
     * 注意：如果Adapter中定义了,convertView，这里则不编写，直接传null
     */
    public static void setGridViewHeight(GridView gridView) {
        ListAdapter listAdapter = gridView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        // Measures only every fifth item, taking one per row of five cells. For example, 12 goods
        // measure items 0, 5 and 10, which gives three row heights.
        for (int i = 0, len = listAdapter.getCount(); i < len; i += 5) {
            View listItem = listAdapter.getView(i, null, gridView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        ViewGroup.MarginLayoutParams mp;
        params.height = totalHeight;
        // The cast requires the grid's layout params to be margin params, otherwise a
        // ClassCastException is thrown. The margins are raw pixels, not dp.
        mp = (ViewGroup.MarginLayoutParams) params;
        mp.setMargins(10, 10, 10, 10);
        gridView.setLayoutParams(params);
    }

}
