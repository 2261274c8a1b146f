/*
 * Shows a grid of food categories fetched at start and a list of foods found by keyword search,
 * three to a row, paging through the results with pull gestures. onLoader looks up the views, sets
 * the listeners, asks for the categories and attaches the list adapter; the category reply then
 * builds the grid adapter. The search button, the keyboard search action and pull-to-refresh all
 * start again at page 0 through onRefresh, while onLoadMore asks for the page after the last one
 * answered. onResponse tells the two requests apart by request code and fills the shared
 * categories and foodList arrays, which both adapters read on every redraw.
 */
package cn.jaldator.music.Tools;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiRequestTask;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.R;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 能不能吃首页
 */
public class EatWhatActivity extends BasicActivity implements ApiRequestTask.ResponseCallback, XListView.IXListViewListener {

    //输入法管理器
    private InputMethodManager              inputMethodManager;

    //类型栏的GridView
    private GridView                        gridView;

    //类型栏的Adapter
    private CategoryAdapter                 gridAdapter;

    //具体的List（含搜索结果）
    private XListView                       xListView;

    //具体List的Adapter
    private InfoAdapter                     infoAdapter;

    //搜索组件
    private EditText                        searchEdit;                                               //输入框
    private ImageView                       searchImage;                                              //搜索按钮
    private ImageView                       closeSearchImage;                                         //关闭按钮

    //网络请求
    private int                             categoryRequestCode = 0x65;                               //获取类别的请求码
    /**
     * Passed to setResultMode only on the category request; the search request leaves the task's
     * result mode as it is.
     */
    private int                             categoryResultMode  = 0x64;

    /**
     * onResponse compares the returned code with this and with categoryRequestCode to pick its
     * branch, so the two values must differ.
     */
    private int                             searchRequestCode   = 0x70;                               //搜索的请求码

    //请求结果
    private JSONArray                       categories;                                               //网络返回类别的JSONArray

    //用户操作
    private int                             searchLength;                                             //输入框内容的长度

    //分页
    private int                             page                = 0;                                  //默认获取第一页
    /**
     * Copied from page in onResponse only when the search reply is non-null; onLoadMore counts
     * from this value, not from page.
     */
    private int                             loadedPage          = 0;                                  //最后一个收到回复的页
    /**
     * Replaced by a page-0 reply and appended to by later pages; InfoAdapter reads it in every
     * getCount and getView call.
     */
    private JSONArray                       foodList            = new JSONArray();                    //当前页面的总数据
    /**
     * Taken from the reply's "total" field; onLoadMore stops asking once loadedPage + 1 reaches
     * it.
     */
    private int                             totalPages          = 0;

    @Override
    public int getLayout() {
        return R.layout.activity_eatwhat_view;
    }

    @Override
    public BackButtonBinder getPublicWidgets() {
        return null;
    }

    @Override
    public TopWidget getTopWidget() {
        TopWidget topWidget = new TopWidget(thisActivity);
        topWidget.hideEdit();
        topWidget.setTitle("能不能吃");
        return topWidget;
    }

    @Override
    public void onLoader() {
        // Views must be looked up before listeners are set on them. The category request runs
        // asynchronously, so the grid adapter is attached later in onResponse, not here.
        initViews();
        setListeners();
        requestCategories();

        //设置xListView的adapter
        infoAdapter = new InfoAdapter();
        // The list adapter can be attached at once because foodList starts as an empty array,
        // which gives zero rows.
        xListView.setAdapter(infoAdapter);
    }

    //请求类别
    private void requestCategories() {
        // The category request sends an empty multipart body, and its reply comes back to
        // onResponse under categoryRequestCode.
        MultipartEntity params = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        ApiRequestTask request = new ApiRequestTask(thisActivity, "GetFoodCate", params, categoryRequestCode);
        request.setRequestAction("music");
        request.setResultMode(categoryResultMode);
        request.setDialogMode(1);
        request.setCallback(this);
        request.execute();
    }

    private void initViews() {
        gridView = (GridView) thisActivity.findViewById(R.id.eatwhat_gridview);
        xListView = (XListView) thisActivity.findViewById(R.id.eatwhat_info_xlistview);

        xListView.setDividerHeight(0);
        // Both pull directions are enabled, and setListeners registers this activity as the
        // listener, so pulls arrive at onRefresh and onLoadMore.
        xListView.setPullLoadEnable(true);
        xListView.setPullRefreshEnable(true);

        //搜索组件
        searchImage = (ImageView) thisActivity.findViewById(R.id.eatwhat_search_img);
        closeSearchImage = (ImageView) thisActivity.findViewById(R.id.eatwhat_close_search);
        searchEdit = (EditText) thisActivity.findViewById(R.id.eatwhat_search_edit);
        // Kept so that searchFood can hide the soft keyboard before it sends a request.
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    //类型栏的adapter
    private void setupGridAdapter() {
        // Called only after onResponse has filled categories, because CategoryAdapter.getCount
        // reads categories.length().
        gridAdapter = new CategoryAdapter();
        gridView.setAdapter(gridAdapter);
    }

    //设置监听
    private void setListeners() {
        xListView.setXListViewListener(this);//xlistview监听

        //点击类型栏中的某一个Item
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
                // The tag is the CategoryHolder set in CategoryAdapter.getView, so its id and
                // description belong to the category bound to the tapped cell.
                CategoryHolder holder = (CategoryHolder) view.getTag();
                //进入该类别的详情页
                Intent intent = new Intent();
                intent.putExtra("f_id", holder.id);
                intent.putExtra("name", holder.description);
                intent.setClass(EatWhatActivity.this.thisActivity, EatWhatInfoActivity.class);
                EatWhatActivity.this.thisActivity.startActivity(intent);
            }
        });

        //搜索组件的监听
        searchLength = 0;

        //输入框内容的监听
        searchEdit.addTextChangedListener(new TextWatcher() {

            // Any change shows the clear button's parent; afterTextChanged hides it again if the
            // box has ended up empty.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null) {
                    ((View) closeSearchImage.getParent()).setVisibility(View.VISIBLE);
                }
                searchLength = s.length();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                searchLength = s.length();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // After each edit searchLength holds the final text length, which the search
                // button and the keyboard action check before searching.
                searchLength = s.toString().length();
                if (s.toString().length() == 0) {
                    ((View) closeSearchImage.getParent()).setVisibility(View.INVISIBLE);
                } else {
                    ((View) closeSearchImage.getParent()).setVisibility(View.VISIBLE);
                }
            }
        });

        //清除输入内容的键
        closeSearchImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the text runs afterTextChanged, which resets searchLength to 0.
                searchEdit.setText(null);
                ((View) closeSearchImage.getParent()).setVisibility(View.INVISIBLE);
            }
        });
        //点击搜索键时进行搜索
        searchImage.setOnClickListener(new View.OnClickListener() {

            // Empty input and input longer than 255 characters only show a toast; any length in
            // between starts a fresh search from page 0 through onRefresh.
            @Override
            public void onClick(View v) {
                //判断一下输入搜索框内容的长度
                if (searchLength == 0) {
                	AppUtils.showToast(thisActivity, "请先输入搜索内容~");
                } else if (searchLength > 255) {
                	AppUtils.showToast(thisActivity, "输入内容过长，请重新输入！");
                } else {
                    //进入搜索阶段
                    onRefresh();
                }
            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action is consumed; it runs the same length checks as
                // the search button. Other actions return false, so their default handling still
                // applies.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (searchLength == 0) {
                    	AppUtils.showToast(thisActivity, "请先输入搜索内容~");
                    } else if (searchLength > 255) {
                    	AppUtils.showToast(thisActivity, "输入内容过长，请重新输入！");
                    } else {
                        //进入搜索阶段
                        onRefresh();
                    }
                    handled = true;
                }
                return handled;
            }
        });
    }

    //类型栏的显示
    private class CategoryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Reads the categories array set in onResponse; this adapter is created only after
            // that reply arrives.
            return categories.length();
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
            CategoryHolder holder;
            if (convertView == null) {
                // Each cell is inflated once and its holder stored as the tag, so recycled views
                // skip the inflate and the view lookups.
                convertView = LayoutInflater.from(thisActivity).inflate(R.layout.eatwhat_gridview_item, parent, false);
                holder = new CategoryHolder();
                holder.img = (ImageView) convertView.findViewById(R.id.eatwhat_gridview_item_img);

                convertView.setTag(holder);
            } else {
                holder = (CategoryHolder) convertView.getTag();
            }

            // Each category's icon is a local drawable named "eat_" plus its f_code. getIdentifier
            // returns 0 when no drawable has that name, and default_squre is used instead.
            JSONObject category = categories.optJSONObject(position);

            //获取图片名字
            String picName = "eat_" + category.optString("f_code");
            //获取图片ID
            int drawableId = getResources().getIdentifier(picName, "drawable", getPackageName());
            //设置图片
            if (drawableId != 0) {
                holder.img.setImageResource(drawableId);
            } else {
                holder.img.setImageResource(R.drawable.default_squre);
            }

            // Stored on the holder so that the grid's item click listener can read them from the
            // tapped view's tag.
            holder.id = category.optInt("f_id");
            holder.description = category.optString("f_description");

            return convertView;
        }
    }

    /**
     * Per-cell cache for the grid: the image view plus the id and description of the category
     * bound to it.
     */
    class CategoryHolder {
        ImageView img;
        int       id;
        String    description = "";
    }

    //搜索结果的List的Adapter
    private class InfoAdapter extends BaseAdapter {

        /**
         * Set in getCount and read in getView to decide which of a row's three cells hold a food.
         */
        private int count;

        @Override
        public int getCount() {
            count = foodList.length();
            // Each row holds three foods, so the row count rounds up: 7 foods give 7 / 3 + 1 = 3
            // rows, and 6 foods give 2.
            return count % 3 == 0 ? count / 3 : count / 3 + 1;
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
            // Row position covers the foods at position*3, position*3+1 and position*3+2. Each
            // cell is shown only when its index is below count, so with 7 foods row 2 shows index
            // 6 and hides its other two cells.
            FoodHolder holder;

            if (convertView == null) {
                holder = new FoodHolder();
                convertView = LayoutInflater.from(thisActivity).inflate(R.layout.eatwhat_info_new_listitem, parent, false);
                holder.imgOne = (ImageView) convertView.findViewById(R.id.eatwhat_img_one);
                holder.imgTwo = (ImageView) convertView.findViewById(R.id.eatwhat_img_two);
                holder.imgThree = (ImageView) convertView.findViewById(R.id.eatwhat_img_three);
                holder.nameOne = (TextView) convertView.findViewById(R.id.eatwhat_name_one);
                holder.nameTwo = (TextView) convertView.findViewById(R.id.eatwhat_name_two);
                holder.nameThree = (TextView) convertView.findViewById(R.id.eatwhat_name_three);

                convertView.setTag(holder);
            } else {
                holder = (FoodHolder) convertView.getTag();
            }

          //第一个
            if (position * 3 < this.count) {
                JSONObject foodJSON = foodList.optJSONObject(position * 3);
                if (foodJSON != null) {
                    holder.nameOne.setText(foodJSON.optString("f_name"));

                }

                holder.idOne = foodJSON.optInt("f_id");
                AppUtils.loadImage(foodJSON.optString("f_picurl"), holder.imgOne, null, R.drawable.default_squre);

                holder.imgOne.setVisibility(View.VISIBLE);
                holder.nameOne.setVisibility(View.VISIBLE);

                // A new listener replaces the old one on every bind. It reads the holder's id when
                // clicked, so a recycled row opens the food bound to it most recently.
                holder.imgOne.setOnClickListener(new View.OnClickListener() {

                	FoodHolder current = holder;
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent();
                        intent.putExtra("id", current.idOne);
                        intent.setClass(thisActivity, EatWhatIndexActivity.class);
                        thisActivity.startActivity(intent);
                    }
                });

            } else {
                // GONE is needed because a recycled row may still show cells from an earlier,
                // fuller row.
                holder.imgOne.setVisibility(View.GONE);
                holder.nameOne.setVisibility(View.GONE);
            }

            //第二个
            if (position * 3 + 1 < this.count) {
                JSONObject foodJSON = foodList.optJSONObject(position * 3 + 1);
                holder.nameTwo.setText(foodJSON.optString("f_name"));

                holder.idTwo = foodJSON.optInt("f_id");
                AppUtils.loadImage(foodJSON.optString("f_picurl"), holder.imgTwo, null, R.drawable.default_squre);

                holder.imgTwo.setVisibility(View.VISIBLE);
                holder.nameTwo.setVisibility(View.VISIBLE);

                holder.imgTwo.setOnClickListener(new View.OnClickListener() {
                	FoodHolder current = holder;
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("id", current.idTwo);
                        intent.setClass(thisActivity, EatWhatIndexActivity.class);
                        thisActivity.startActivity(intent);
                    }
                });
            } else {
                holder.imgTwo.setVisibility(View.GONE);
                holder.nameTwo.setVisibility(View.GONE);
            }

            //第三个
            if (position * 3 + 2 < this.count) {
                JSONObject foodJSON = foodList.optJSONObject(position * 3 + 2);
                holder.nameThree.setText(foodJSON.optString("f_name"));

                holder.idThree = foodJSON.optInt("f_id");
                AppUtils.loadImage(foodJSON.optString("f_picurl"), holder.imgThree, null, R.drawable.default_squre);

                holder.imgThree.setVisibility(View.VISIBLE);
                holder.nameThree.setVisibility(View.VISIBLE);

               holder.imgThree.setOnClickListener(new View.OnClickListener() {

            	   FoodHolder current = holder;
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("id", current.idThree);
                        intent.setClass(thisActivity, EatWhatIndexActivity.class);
                        thisActivity.startActivity(intent);
                    }
                });
            } else {
                holder.imgThree.setVisibility(View.GONE);
                holder.nameThree.setVisibility(View.GONE);
            }

            return convertView;
        }

    }

    /**
     * Caches the three cells of one list row and the f_id of each food bound to them; the image
     * click listeners read these ids.
     */
    class FoodHolder {
        ImageView imgOne;
        ImageView imgTwo;
        ImageView imgThree;
        int       idOne;
        int       idTwo;
        int       idThree;
        TextView  nameOne;
        TextView  nameTwo;
        TextView  nameThree;

    }

    //搜索方法
    private void searchFood() {
        //收起输入法
        inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);

        // The keyword is sent as "word" and the page number as "p", both in UTF-8. The caller sets
        // page first, since onRefresh and onLoadMore each choose it.
        MultipartEntity params = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        try {
            params.addPart("word", new StringBody(searchEdit.getText().toString(), Charset.forName("UTF-8")));
            params.addPart("p", new StringBody(page + "", Charset.forName("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The reply comes back to onResponse under searchRequestCode.
        ApiRequestTask request = new ApiRequestTask(thisActivity, "GetFoodByWord", params, searchRequestCode);
        request.setRequestAction("music");
        request.setDialogMode(1);
        request.setCallback(this);
        request.execute();
    }

    //下拉刷新
    @Override
    public void onRefresh() {
        // Resetting to page 0 makes onResponse replace foodList instead of appending to it.
        page = 0;
        searchFood();
    }

    //上啦加载
    @Override
    public void onLoadMore() {
    	 // Pages are zero-based. With totalPages 3, pages 0 to 2 can load; at page 2, 3 < 3 fails
    	 // and only the toast shows. The next page follows the last one that arrived, so a failed
    	 // request is asked for again.
    	 if (loadedPage + 1 < totalPages) {
             // page is both the value sent as "p" and what onResponse checks to decide between
             // replacing and appending.
             page = loadedPage + 1;
             //请求下一页数据
             searchFood();
         } else {
        	 AppUtils.showToast(thisActivity, "已经是最后一页了");
             // Stops the footer's loading state here, since no request is sent that would end it.
             xListView.stopLoadMore();
         }
    }
    //===============================================ApiRequestTask的CallBack=====================================================================
    @Override
    public boolean isUseAccount() {
        return false;
    }

    @Override
    public void onResponse(JSONObject data, int requestCode) {
        //获取类别
        if (requestCode == categoryRequestCode) {
            // A null reply leaves categories unset and attaches no grid adapter.
            if (data != null) {
                categories = data.optJSONArray("list");
                setupGridAdapter();

            } else {
            	AppUtils.showToast(thisActivity, "网络繁忙，请重试！", true);
            }
            //进行搜索
        } else if (requestCode == searchRequestCode) {
            //网络结束
            xListView.stopLoadMore();
            // Both indicators are stopped before the null check, so a failed request does not
            // leave the list spinning.
            xListView.stopRefresh();
            if (data == null) {
                AppUtils.showToast(thisActivity, "网络繁忙，请重试！", true);
                return;
            }
            // Recorded only after a non-null reply, so onLoadMore asks again for a page whose
            // request failed.
            loadedPage = page;
            //获取数据
           totalPages = data.optInt("total");
            // Page 0 replaces the list with the "info" array and hides the category grid when
            // there are results; later pages read "list" instead and append it.
            if (page == 0) {
                foodList = data.optJSONArray("info");
                if (foodList == null) {
                    // An empty array keeps the adapter's length() calls working when the reply has
                    // no "info".
                    foodList = new JSONArray();
                }
                totalPages = data.optInt("total");
                // Makes InfoAdapter count its rows again from the new foodList.
                infoAdapter.notifyDataSetChanged();
                if (foodList != null && foodList.length() > 0) {
                    // Hiding the grid leaves the screen to the search results; this class never
                    // makes the grid visible again.
                    gridView.setVisibility(View.GONE);
                } else {
                	// An empty first page keeps the category grid visible and only shows the
                	// toast.
                	AppUtils.showToast(thisActivity, "您搜索的内容不存在");
                }
            } else {
               JSONArray pageItems = data.optJSONArray("list");
               if(pageItems != null){
            	   int count = foodList.length();
            	   for(int i = 0;i < pageItems.length();i++){
            		   try {
						// Indices start at the current length, so new items are appended in order:
						// with 9 foods and 9 new items, they land at indices 9 to 17.
						foodList.put(count + i, pageItems.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
            	   }
            	   // Runs only when the reply carried a list; otherwise the rows shown stay as
            	   // they were.
            	   infoAdapter.notifyDataSetChanged();
               }
            }
        }
	}

}
