/*
 * Shows one goods category as a two-column grid that pages its items from the "getCateList" API,
 * and opens an item's detail page through the AlibcTrade SDK on tap. onLoader reads the category
 * id and name from the intent, builds the views and adapter, then starts the first page. onRefresh
 * and onLoadMore each start a CateListTask. The shared page counter says which page is wanted, and
 * each task keeps its own copy so it can roll back or drop its answer. Answers for page 0 replace
 * the list, later pages append, and an empty later page shows the end view.
 */
package cn.jaldator.music.shop;

import android.content.Context;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jaldator.model.GoodsInfo;
import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.LogoutDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.widget.RefreshRecyclerView.BaseRecyclerAdapter;
import cn.jaldator.framework.library.widget.RefreshRecyclerView.BaseLoadMoreAdapter;
import cn.jaldator.framework.library.widget.RefreshRecyclerView.RefreshRecyclerView;
import cn.jaldator.framework.library.widget.RefreshRecyclerView.RecyclerViewHolder;
import cn.jaldator.music.R;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.alibaba.baichuan.android.trade.page.AlibcDetailPage;
import com.alibaba.baichuan.android.trade.page.AlibcMyOrdersPage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopCateListActivity extends BasicActivity implements View.OnClickListener{

    protected RefreshRecyclerView recyclerView;
    protected TextView titleView;
    protected ImageView backButton;
    protected ImageView exitLoginButton;
    protected ImageView myOrderButton;
    /**
     * Last page requested, counting from 0. onRefresh resets it to 0, onLoadMore raises it, and a
     * failed load-more sets it back.
     */
    private int page=0;
    /**
     * Category id sent with every request, read from the "cate_id" intent extra.
     */
    String cateId;
    String cateName;
    private CateListAdapter adapter;
    Gson gson;
    /**
     * True only while a pull-to-refresh started from the list is running; it tells the failure
     * paths and the result handler to close the pull indicator. The first load from onLoader
     * leaves it false.
     */
    private boolean refreshing;
    /**
     * Holds only the batch from the latest answer, not the whole list on screen; the adapter keeps
     * the full data.
     */
    List<GoodsInfo> goodsList;

    /**
     * Detail pages open with OpenType.Auto and with extraParams; both are built once in initData
     * and reused for every tap.
     */
    private AlibcShowParams showParams;
    private Map<String, String> extraParams;

    @Override
    public int getLayout() {
        return R.layout.activity_shop_cate_list;
    }

    @Override
    public BackButtonBinder getPublicWidgets() {
        return null;
    }

    @Override
    public TopWidget getTopWidget() {
        return null;
    }

    @Override
    public void onLoader() {
        // The extras must be read before initViews, which puts cateName in the title, and initData
        // must run before onRefresh because the result handler uses gson and adapter.
        cateId=getIntent().getStringExtra("cate_id");
        cateName=getIntent().getStringExtra("cate_name");
        initViews();
        initData();
        onRefresh();

    }

    private void initViews(){
        recyclerView=(RefreshRecyclerView)findViewById(R.id.recyclerview);
        titleView=(TextView)findViewById(R.id.title);
        titleView.setText(cateName);
        backButton=(ImageView) findViewById(R.id.button_go_back);
        backButton.setOnClickListener(this);

        exitLoginButton=(ImageView) findViewById(R.id.exit_login_iv);
        exitLoginButton.setOnClickListener(this);
        myOrderButton=(ImageView) findViewById(R.id.my_order_iv);
        myOrderButton.setOnClickListener(this);
    }


    private  void initData(){
        showParams = new AlibcShowParams(OpenType.Auto, false);
        extraParams = new HashMap<>();
        extraParams.put("isv_code", "appisvcode");
        extraParams.put("alibaba", "阿里巴巴");

        gson=new Gson();
        recyclerView.setOnRefreshListener(new RefreshRecyclerView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Set before the shared onRefresh so that its failure paths and the result handler
                // know to close the pull indicator.
                refreshing=true;
                ShopCateListActivity.this.onRefresh();
            }
        });
        // Built with no data and with load-more on; it is attached to the list only when page 0
        // arrives, in handleCateResult.
        adapter=new CateListAdapter(ShopCateListActivity.this,null,true);
        // Inflated against the list's parent so its layout params apply, but not attached to it
        // (false); it is handed to the adapter as its empty view.
        View emptyView= LayoutInflater.from(ShopCateListActivity.this).inflate(R.layout.empty_view,(ViewGroup)recyclerView.getParent(),false);
        adapter.setEmptyView(emptyView);
        adapter.setLoadingView(R.layout.load_loading_layout);
        adapter.setOnLoadMoreListener(new BaseLoadMoreAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore(boolean fromScroll) {
                ShopCateListActivity.this.onLoadMore();
            }
        });
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<GoodsInfo>() {
            @Override
            public void onItemClick(RecyclerViewHolder viewHolder, GoodsInfo goodsInfo, int i) {
                AlibcDetailPage detailPage;
                // TextUtils.isEmpty is true for null or "", so trim is called only on a non-empty
                // id; " 123 " is passed on as "123".
                if (TextUtils.isEmpty(goodsInfo.getItemId())){
                    detailPage = new AlibcDetailPage(goodsInfo.getItemId());
                }else {
                    detailPage = new AlibcDetailPage(goodsInfo.getItemId().trim());

                }
                // Opens the detail page over this activity and reports the outcome to a new
                // TradeCallback.
                AlibcTrade.show(thisActivity,detailPage, showParams, null, extraParams, new TradeCallback());

            }
        });

        // Two items per row, scrolling vertically.
        GridLayoutManager manager=new GridLayoutManager(this,2);
        manager.setOrientation(GridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);

    }

    @Override
    public void onRefresh() {
        // Refresh always asks for page 0, so a load-more answer still in flight is later dropped
        // because its requestPage no longer matches page.
        page=0;
        if(AppUtils.isNetworkAvailable(thisActivity)){
            // false marks a refresh task, which shows the loading dialog and replaces the list;
            // requestCateList ignores the "" argument.
            new CateListTask(false).execute("");
        }else {
            AppUtils.showToast(thisActivity, "网络状态异常,请稍后重试！");
            // Without a network no task runs, so the pull indicator has to be closed here.
            if(refreshing){
                refreshing=false;
                recyclerView.refreshComplete();
            }
        }

    }

    @Override
    public void onLoadMore() {
        // Without a network page is left alone, so the next load-more asks for the same page.
        if (AppUtils.isNetworkAvailable(thisActivity)) {
            // Incremented only when a request is actually sent. A failed request rolls it back.
            page++;
            new CateListTask(true).execute("");
        }else {
            AppUtils.showToast(thisActivity, "网络状态异常,请稍后重试！");
        }


    }


    @Override
    public boolean isUseAccount() {
        return false;
    }



    /**
     * Runs one page request. The HTTP call happens on a worker thread and stores its answer in the
     * result field, and handleCateResult reads that field on the UI thread. loadMore chooses
     * between replacing the list (false) and appending to it (true).
     */
    private class CateListTask extends AsyncTask<String,String,String>{
        /**
         * JSON answer written by the worker thread; it stays null when the request threw. The
         * String that doInBackground hands on is always null.
         */
        JSONObject result;
        /**
         * Set when any of the three caught exceptions occurs.
         */
        Boolean hasError = false;

        private boolean loadMore;

        /** The page this task asks for, taken when the task is created. */
        private final int requestPage = page;

        /**
         * Undoes a failed request. For load-more it sets page one below the page asked for: a
         * failed request for page 3 leaves page at 2, so the next load-more asks for page 3 again.
         * For a pull refresh it closes the indicator.
         */
        private void endFailedRequest() {
            if (loadMore) {
                page = requestPage - 1;
            } else if (refreshing) {
                refreshing = false;
                recyclerView.refreshComplete();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return requestCateList(params);
        }


        @Override
        protected void onPostExecute(String s) {
            handleCateResult(s);
        }


        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        UserDataStore helper;

        private LoadingDialog loadingDialog;

        public CateListTask(boolean loadMore) {
            this.loadMore = loadMore;
        }

        @Override
        protected void onPreExecute() {
            // Only refresh tasks show the loading dialog; load-more relies on the adapter's
            // loading view.
            if (!loadMore) {
                loadingDialog=AppUtils.showLoadingDialog(thisActivity);
            }
        }

        protected String requestCateList(String... params){
            ApiClient apiClient=new ApiClient(thisActivity);
            // Browser-compatible multipart form carrying the "page" and "cate_id" fields.
            MultipartEntity content = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            helper = new UserDataStore(thisActivity);
            try {
                // requestPage was taken when the task was created, so a refresh or load-more started
                // in between does not change which page is asked for or how the answer is handled.
                content.addPart("page",new StringBody(requestPage+""));
                content.addPart("cate_id",new StringBody(cateId));

                result = apiClient.post("getCateList",content);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                hasError = true;
            } catch (JSONException e) {
                e.printStackTrace();
                hasError = true;
            } catch (IOException e) {
                e.printStackTrace();
                hasError = true;
            }

            return null;
        }

        protected void handleCateResult(String result) {
            AppUtils.dismissLoadingDialog(thisActivity, loadingDialog);
            // A load-more answer that a later refresh has overtaken is dropped.
            if (loadMore && requestPage != page) {
                return;
            }
            if (hasError) {
                AppUtils.showToast(thisActivity,"获取数据错误");
            }
            AppUtils.dismissLoadingDialog(thisActivity, loadingDialog);
            if (this.result == null) {
                AppUtils.showToast(thisActivity,"获取数据错误");
                endFailedRequest();
            } else if (this.result.optInt("error") == 0) {
                try {
                    // A missing "goods_info" array throws JSONException into the catch below. That
                    // shows an error and closes the pull indicator, and the list stays as it was.
                    goodsList=gson.fromJson(this.result.getJSONArray("goods_info").toString(), new TypeToken<ArrayList<GoodsInfo>>(){}.getType());
                    // Page 0 replaces the data and attaches the adapter again, then restores the
                    // loading view so load-more works again after an earlier end view.
                    if(requestPage==0) {
                        adapter.setNewData(goodsList);
                        recyclerView.setAdapter(adapter);
                        if(refreshing){
                            refreshing=false;
                            recyclerView.refreshComplete();
                        }
                        adapter.setLoadingView(R.layout.load_loading_layout);

                    }else if(requestPage!=0&&goodsList.size()!=0){
                        adapter.setLoadMoreData(goodsList);

                    }else if(requestPage!=0&&goodsList.size()==0){
                        adapter.setLoadEndView(R.layout.load_end_layout);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppUtils.showToast(thisActivity,"获取数据错误");
                    endFailedRequest();
                }
            } else {
                // Any other error code shows the server's "msg" text and undoes the request.
                AppUtils.showToast(ShopCateListActivity.this, this.result.optString("msg"));
                endFailedRequest();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the view that was clicked.
        if (v.getId()==R.id.button_go_back){
            thisActivity.finish();
        } else if (v.getId()==R.id.exit_login_iv){
            // Only shows the confirmation dialog with its title, message and button texts; what
            // confirming does is left to LogoutDialog.
            new LogoutDialog(thisActivity).setTitle("注销淘宝账号")
                    .setContent("您是否要注销当前页面已登录的淘宝账号?")
                    .setGoodText("确定").setRefuseText("取消")
                    .show();
        } else if (v.getId()==R.id.my_order_iv){
            AlibcMyOrdersPage myOrdersPage = new AlibcMyOrdersPage(0, true);
            // Opens the orders page with the same callback type but without extraParams.
            AlibcTrade.show(thisActivity,myOrdersPage, new AlibcShowParams(OpenType.Auto,false), null, null, new TradeCallback());
        }
    }

    /**
     * Binds each GoodsInfo to activity_shop_cate_item. Prices are shown with a "¥ " prefix, for
     * example 12.5 becomes "¥ 12.5".
     */
    public class CateListAdapter extends BaseRecyclerAdapter<GoodsInfo> {
        public CateListAdapter(Context context, List<GoodsInfo> dataList, boolean openLoadMore) {
            super(context, dataList, openLoadMore);
        }

        @Override
        protected void bindView(RecyclerViewHolder holder, GoodsInfo model, int position) {
            // Fills one grid cell from its GoodsInfo.
            holder.setText(R.id.goods_name,model.getName());
            holder.setText(R.id.new_price_tv,"¥ "+model.getNewPrice());

            TextView oldPriceTv=(TextView) holder.getView(R.id.old_price_tv);
            oldPriceTv.setText("¥ "+model.getOldPrice());
            // Strikes through the old price to set it apart from the new one.
            oldPriceTv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

            ImageView goodsIv=(ImageView) holder.getView(R.id.goods_iv);
            // Loads the goods image from its URL, passing bbs_default as the default drawable.
            AppUtils.loadImage(model.getImageUrl(),goodsIv,null,R.drawable.bbs_default);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.activity_shop_cate_item;
        }
    }
}
