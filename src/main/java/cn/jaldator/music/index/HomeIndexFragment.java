/*
 * Builds a home screen inside one pull-to-refresh list: the home layout becomes the list's header
 * and an inflated ad image becomes its footer. Data comes from a POST to the API's "GetMain"
 * action made in HomeDataTask. A non-empty JSON reply is cached under "HomeIndex" and passed to
 * bindData, and the same cache is bound at startup so the screen fills before the network answers.
 * bindData keeps the reply's parts in fields, and updateViews fills the two nested lists, the
 * album row, the music bar and the ad from them. Click listeners read those fields when tapped,
 * then open activities, switch the main tab or broadcast a play request.
 */
package cn.jaldator.music.index;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.widget.Rounded.RoundedImageView;
import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.framework.library.widget.XListView.XListView.IXListViewListener;
import cn.jaldator.music.Album.AlbumInfoActivity;
import cn.jaldator.music.Knowledge.KnowledgeListActivity;
import cn.jaldator.music.MainActivity;
import cn.jaldator.music.MoreKnowledgeActivity;
import cn.jaldator.music.Music.MusicSpecialActivity;
import cn.jaldator.music.R;
import cn.jaldator.music.prenataledu.HMPEducation;
import cn.jaldator.music.prenataledu.PCPEducation;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页fragment
 * 
 */
public class HomeIndexFragment extends Fragment 
{ 
	/**
	 * Static reference to the most recently constructed fragment, assigned in the constructor.
	 */
	public static HomeIndexFragment instance = null; 
	
	private ApiClient httpClient;
	private Activity activity;	
	private LinearLayout albumLayout; 
	private UserDataStore dataStore;
	private ListView reyiListView;
	private ListView taijiaoListView;
	private ReyiListAdapter reyiAdapter;
	private TaijiaoListAdapter taijiaoAdapter;
	
	/**
	 * Parts of the latest bound reply, set by bindData; the item, ad and music-bar listeners read
	 * these fields when tapped, so a later rebind also changes what an already attached listener
	 * opens.
	 */
	private JSONArray bbsArray;
	private JSONArray todayArray;
	private JSONArray specialArray;
	private JSONObject musicObject;
	private JSONObject adObject;
	
	private TextView musicNameText;
	private TextView musicTimeText;
	
	private RelativeLayout playMusicLayout;
	
	private XListView pullListView;
	
	//首页底部广告
	private ImageView adImage;
	
	
	/**
	 * The fragment is not attached yet, so the activity is taken from MainActivity's static
	 * instance; onActivityCreated replaces it with getActivity().
	 */
	public HomeIndexFragment()
	{
		instance = this;
		activity = MainActivity.instance;
	} 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{	 
 		return inflater.inflate(R.layout.fragment_home_taijiao_listview, container, false);
	}
	
	/**
	 * Order matters here: views and httpClient must exist before refreshData, because the offline
	 * branch calls pullListView.stopRefresh and the background task posts through httpClient.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		activity = getActivity();
		
		dataStore = new UserDataStore(activity);
		
		//初始化元素
		initViews(); 
		
		// addMusicItems clears and refills this row on each bind.
		albumLayout = (LinearLayout) getActivity().findViewById(R.id.album_layout);
		
		 
		//播放音乐
		playMusicLayout = (RelativeLayout) getActivity().findViewById(R.id.PlayMusicId);
		musicNameText = (TextView) getActivity().findViewById(R.id.home_tj_name);
		musicTimeText = (TextView) getActivity().findViewById(R.id.home_tj_time);
		httpClient = new ApiClient(activity);
		
		initListViews();		
		
		// refreshData starts the request here, but its result is delivered on the main thread only
		// after this method returns, so the cached data bound further down shows first and the
		// fresh reply overwrites it.
		pullListView.setPullRefreshEnable(true);
		
		//请求数据
		refreshData();
		
		// Pulling down reruns the same request; onLoadMore stays empty because initViews turns
		// pull-load off.
		pullListView.setXListViewListener(new IXListViewListener()
		{ 
			@Override
			public void onRefresh()
			{	
			 
				//刷新数据
				refreshData();
			}
 
			@Override
			public void onLoadMore() {
			} 
			
		});
		
		//绑定点击事件
		
		LinearLayout allMusicLayout = (LinearLayout) getActivity().findViewById(R.id.allMusicId);
		LinearLayout taijiaoMusicLayout = (LinearLayout) getActivity().findViewById(R.id.MusicTaijiaoId);
		LinearLayout parentsTaijiaoLayout = (LinearLayout) getActivity().findViewById(R.id.ParentsTaijiaoId);
		ImageView reyiMoreView = (ImageView) getActivity().findViewById(R.id.more_reyiId);
		ImageView todayMoreView = (ImageView) getActivity().findViewById(R.id.more_today);
		
		/** 知识页面start **/
		ImageView taierfayuView = (ImageView) getActivity().findViewById(R.id.taierfayuId);
		ImageView zaoyunView = (ImageView) getActivity().findViewById(R.id.zaoyunfanyingId);
		ImageView yunqijianchaView = (ImageView) getActivity().findViewById(R.id.yunqijianchaId);
		ImageView liuchanView = (ImageView) getActivity().findViewById(R.id.liuchanzaochanId);
		ImageView yangyubaiView = (ImageView) getActivity().findViewById(R.id.yangyubaikeId);
		ImageView taijiaoView = (ImageView) getActivity().findViewById(R.id.taijiaoId);
		ImageView yunqijibingView = (ImageView) getActivity().findViewById(R.id.yunqijibingId);
		
		ImageView moreKnowView = (ImageView) getActivity().findViewById(R.id.moreknowId);

		allMusicLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// 跳转到音乐专辑页面
				Intent intent = new Intent(activity, MusicSpecialActivity.class);
				startActivity(intent);
			}
		});
		
		
		reyiMoreView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Both calls use index 2 so the tab bar and the pager show the same page.
				MainActivity.instance.selectTab(2);
				
				MainActivity.instance.viewPager.setCurrentItem(2);
			}
		});
		
		
		taijiaoMusicLayout.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				//跳转到胎教音乐
				Intent intent = new Intent(activity, HMPEducation.class);
				startActivity(intent);
			}
		});
		
		
		parentsTaijiaoLayout.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				//跳转到父母胎教
				Intent intent = new Intent(activity, PCPEducation.class);
				startActivity(intent);
			}
		});

		// The seven knowledge tiles differ only in the fixed "aid" string and display title they
		// pass to KnowledgeListActivity.
		taierfayuView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.putExtra("aid", "15");
				intent.putExtra("title", "胎儿发育");
				intent.setClass(activity, KnowledgeListActivity.class);
				activity.startActivity(intent);

			}
		});
		
		zaoyunView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.putExtra("aid", "16");
				intent.putExtra("title", "早孕反应");
				intent.setClass(activity, KnowledgeListActivity.class);
				activity.startActivity(intent);

			}
		});
		
		yunqijianchaView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.putExtra("aid", "17");
				intent.putExtra("title", "孕期检查");
				intent.setClass(activity, KnowledgeListActivity.class);
				activity.startActivity(intent);

			}
		});
		
		liuchanView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.putExtra("aid", "18");
				intent.putExtra("title", "流产早产");
				intent.setClass(activity, KnowledgeListActivity.class);
				activity.startActivity(intent);

			}
		});
		
		yangyubaiView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.putExtra("aid", "19");
				intent.putExtra("title", "养育百科");
				intent.setClass(activity, KnowledgeListActivity.class);
				activity.startActivity(intent);

			}
		});
		
		taijiaoView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.putExtra("aid", "27");
				intent.putExtra("title", "胎教");
				intent.setClass(activity, KnowledgeListActivity.class);
				activity.startActivity(intent);

			}
		});
		
		yunqijibingView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.putExtra("aid", "28");
				intent.putExtra("title", "孕期疾病");
				intent.setClass(activity, KnowledgeListActivity.class);
				activity.startActivity(intent);

			}
		});
		
		moreKnowView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// 跳转到全部知识
				AppUtils.openActivity(activity, MoreKnowledgeActivity.class);
			}
		});
		
		// This "more" icon opens the same all-knowledge page as moreKnowView.
		todayMoreView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// 跳转到全部知识
				AppUtils.openActivity(activity, MoreKnowledgeActivity.class);
			}
		});
		 
		/** 知识页面end **/
		
		// The page scrolls and pulls as one: once looked up, the home's views become the pull list's
		// header, above its footer the ad; setListViewHeight gives both lists their full height in it.
		View headView = getActivity().findViewById(R.id.home_headId);
		((ViewGroup) headView.getParent()).removeView(headView);
		// A view can have only one parent, so it is detached from the inflated layout on the line
		// above before becoming the header.
		pullListView.addHeaderView(headView);
		
		// Same key that HomeDataTask writes after a non-empty reply; null means no earlier reply
		// was stored.
		JSONObject cachedHome = dataStore.getJsonObject("HomeIndex");
		if (cachedHome != null)
		{
			//缓存有数据，则绑定数据
			this.bindData(cachedHome);
		}
		
	 		
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Dividers are set to zero, so the divider term in setListViewHeight adds nothing for these
	 * two lists.
	 */
	private void initListViews()
	{
		reyiListView = (ListView) getActivity().findViewById(R.id.home_reyi_ListViewId);
		taijiaoListView = (ListView) getActivity().findViewById(R.id.home_taijiao_ListViewId);

		reyiListView.setDividerHeight(0);
		taijiaoListView.setDividerHeight(0);
	}
	
	/**
	 * Pull-load is turned off, so only pull-to-refresh is active on the outer list.
	 */
	private void initViews()
	{
		pullListView = (XListView) getActivity().findViewById(R.id.fragment_taijiao_xListViewId);
		
		//添加首页底部广告
		View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_home_taijiao, null);
		adImage = (ImageView) footerView.findViewById(R.id.home_adImg);
		// On older platform versions footer views must be added before setAdapter is called. With
		// a null adapter the list still shows its header and footer.
		pullListView.addFooterView(footerView);
		 
		pullListView.setAdapter(null);
		pullListView.setDividerHeight(0);
		pullListView.setPullLoadEnable(false);
		
	}
	
	/**
	 * Rebuilds the album row from scratch on every call, one inflated item per array element, each
	 * with a fixed pixel size derived from screen density.
	 */
	public void addMusicItems(Activity activity, JSONArray items) {
		
		int length = items.length();
		LayoutInflater inflater = null;
		DisplayMetrics dm = new DisplayMetrics(); 
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density = dm.density;
		// Both sizes are 90 dp in pixels: with density 2.0 each item is 180 px wide and 180 + 80 =
		// 260 px tall.
		int gridviewWidth = (int) ((90) * density);
		int itemWidth = (int) (90 * density);
		
		// Read from the store for every item; when it is 1 and the device is not on Wi-Fi, no
		// network image is loaded.
		int isWifi = 0;
		UserDataStore store = new UserDataStore(activity);
		
		// Clearing first keeps a rebind from appending a second copy of every album.
		albumLayout.removeAllViews();
		for (int i = 0; i < length; i++) {
			inflater =  (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.home_music_item, null);
			
			TextView musicItemText = (TextView) view.findViewById(R.id.Home_music_item_textId);
			RoundedImageView musicItemImage = (RoundedImageView) view.findViewById(R.id.Home_music_item_imgId);
		 
			//赋值
			String name = items.optJSONObject(i).optString("f_name");
			// Names over six characters become their first five plus "...": a seven-character name
			// shows five characters and "...", a six-character name shows whole.
			if(name.length()>6)
			{
				name = name.substring(0,5)+"...";
			} 
			musicItemText.setText(name);
			
			//设置图片
			isWifi = store.getInt("isWifi");			
			// A bundled drawable named "special_" plus the picurl value is preferred;
			// getIdentifier returns 0 when no such resource exists, which sends the item to the
			// network or default image branch.
			String imageName = "special_" + items.optJSONObject(i).optString("f_picurl");
			int resId = activity.getResources().getIdentifier(imageName, "drawable", activity.getPackageName());
			
			if (resId != 0 )
			{
				musicItemImage.setImageResource(resId);
			}else
			{
				//非wifi网络直接显示不显示图片资源，从本地读取默认资源
				if (!AppUtils.isWifiConnected(activity) && isWifi == 1)
				{
					musicItemImage.setImageResource(R.drawable.default_squre);
				}else
				{
					AppUtils.loadImage(items.optJSONObject(i).optString("f_picurl"), musicItemImage, null, R.drawable.default_squre);
				}
				
			}
			
			 
			// The MATCH_PARENT and WRAP_CONTENT values are replaced by the fixed sizes set next.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.height = gridviewWidth+80;
			params.width = itemWidth;
			
			if(i != 0) {
				// Every item after the first gets a 30 px left gap, in raw pixels and not scaled
				// by density.
				params.setMargins(30, 0, 0, 0);
			}
			view.setLayoutParams(params);
			albumLayout.addView(view);
			
			// A final copy of i lets each listener open the album at its own index.
			final int position = i;
			
			//点击操作
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					
					JSONObject obj = items.optJSONObject(position);
					String f_id = obj.optString("f_id");
					// optString returns an empty string rather than null for a missing key, so
					// this check passes and an empty f_id is sent in that case.
					if(f_id != null) {
						intent.putExtra("f_id", ""+obj.optString("f_id"));
						
						intent.setClass(activity, AlbumInfoActivity.class);
						activity.startActivity(intent);
					}
				}
			});
			
		}
	}
	
	 /**
	  * Makes a ListView nested in a scrolling parent show all its rows by writing their total
	  * height into its layout params. Each row is built through getView with no recycled view and
	  * measured with unspecified specs, so it reports its natural height.
	  */
	 public static void setListViewHeight(ListView listView) {
		 
	        // 获取ListView对应的Adapter
	 
	        ListAdapter listAdapter = listView.getAdapter();
	 
	        // Without an adapter the list's height is left unchanged.
	        if (listAdapter == null) {
	 
	            return;
	 
	        }
	 
	        int totalHeight = 0;
	 
	        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
	 
	            View listItem = listAdapter.getView(i, null, listView);
	 
	            if (listItem != null)
	            {
	            	// 计算子项View 的宽高
	                listItem.measure(0, 0); 
	                // 统计所有子项的总高度
	                totalHeight += listItem.getMeasuredHeight(); 
	            }
	            
	        }
	 
	        ViewGroup.LayoutParams params = listView.getLayoutParams();
	 
	        // One divider per gap between rows: three rows of 120 px with a 5 px divider give 360
	        // + 5 × 2 = 370 px.
	        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
	        
	        // listView.getDividerHeight()获取子项间分隔符占用的高度
	        // params.height最后得到整个ListView完整显示需要的高度
	        
	        listView.setLayoutParams(params);
	    }
	 
	
	/**
	 * 刷新数据
	 */
	public void refreshData()
	{
		//判断当前是否有网络，没有网络的状况下不进行请求
		if(AppUtils.isNetworkAvailable(activity))
		{
			
			//获取首页数据
			HomeDataTask getTask = new HomeDataTask();
			
			// The empty-string argument reaches requestMainData, which does not read it.
			getTask.execute("");
			
		}else
		{
			// Offline, the pull header is stopped here, since no task will run to stop it.
			pullListView.stopRefresh();
			AppUtils.showToast(activity, "网络请求数据失败，请打开wifi或移动数据连接");
		}
	}
	
	/**
	 * 绑定数据到对应的view
	 * 
	 * @param result
	 */
	private void bindData(JSONObject result)
	{  
		// optJSONArray and optJSONObject give null for missing or wrongly typed keys; updateViews
		// then skips those sections and keeps their previous content.
		bbsArray = result.optJSONArray("bbs"); 
		todayArray = result.optJSONArray("today"); 
		specialArray = result.optJSONArray("special");
		
		musicObject = result.optJSONObject("music");
		adObject = result.optJSONObject("adment");
		 
		//更新view布局
		updateViews();
	}
	
	/**
	 * Each section is refilled only when its data is non-empty, otherwise it keeps what it showed
	 * before; only the ad is hidden when its data is absent. Listeners are set again on every
	 * call, replacing the previous ones.
	 */
	public void updateViews()
	{
		
		//绑定胎教话题
		if(bbsArray != null && bbsArray.length() != 0)
		{
			reyiAdapter = new ReyiListAdapter(activity, bbsArray);
			reyiListView.setAdapter(reyiAdapter); 
			// Must follow setAdapter, because the height is measured from the adapter's rows.
			setListViewHeight(reyiListView);
		}
		
		//绑定今日胎教
		if(todayArray != null && todayArray.length() != 0)
		{ 
			taijiaoAdapter = new TaijiaoListAdapter(todayArray, activity);			
			taijiaoListView.setAdapter(taijiaoAdapter); 
			setListViewHeight(taijiaoListView); 
		}
		
		//绑定精心推荐专辑
		if (specialArray != null && specialArray.length() != 0)
		{
			addMusicItems(activity, specialArray);
		}
		
		//绑定底部音乐数据
		if(musicObject != null && musicObject.length() != 0)
		{
			musicNameText.setText(musicObject.optString("f_name"));
			musicTimeText.setText(musicObject.optString("f_music_size"));
		} 
		
		//绑定首页广告数据
		if (adObject != null && adObject.length() != 0)
		{  
			adImage.setVisibility(View.VISIBLE);			
			//加载广告图片
			AppUtils.loadImage(adObject.optString("f_picurl"), adImage, null, 0);
			
			adImage.setOnClickListener(new OnClickListener()
			{  
				@Override
				public void onClick(View v)
				{ 
					// Reads adObject when tapped, so the ad opens the target of the latest bound
					// reply.
					AppUtils.openTarget(activity, adObject.optString("f_from"), adObject.optString("f_art_id"), adObject);
				}
			});
		}else
		{
			adImage.setVisibility(View.GONE);			
		}
		
		//底部音乐条播放音乐
		playMusicLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Checked at tap time, so a tap before any music data has been bound does nothing.
				if(musicObject != null && musicObject.length() != 0)
				{	
					Intent intent = new Intent();
					// The request goes out as a broadcast with this action and the
					// "addAndPlayMusic" message, with f_file empty and isOnline true, rather than
					// to a named component.
					intent.setAction("cn.jaldator.music");
					intent.putExtra("msg", "addAndPlayMusic"); 
					intent.putExtra("f_id", musicObject.optString("f_id"));
					intent.putExtra("f_name", musicObject.optString("f_name"));
					intent.putExtra("f_music_size", musicObject.optString("f_music_size"));
					intent.putExtra("f_file", "");
					intent.putExtra("isOnline", true);
					
					activity.sendBroadcast(intent);
					
					AppUtils.showToast(activity, "已经添加到播放器");
				}
				
			}
		});
		
		// Rebound on every update so the item listeners follow the freshly set adapters.
		bindItemClicks();
	}
	
	/**
	 * These lists have no header views, so a click position maps directly to an index in bbsArray
	 * or todayArray.
	 */
	public void bindItemClicks()
	{
		// 点击某一条胎教话题，跳转到对应的界面
		 
		reyiListView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				// Reads the current bbsArray field, the same array given to the adapter in
				// updateViews.
				JSONObject obj = bbsArray.optJSONObject(position);
				//此处调用跳转方法
				AppUtils.openTarget(activity, obj.optString("f_from"), obj.optString("f_art_id"), obj);
			}
		});
		
		// 点击某一条今日胎教，跳转到对应的界面
		taijiaoListView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
			{
				JSONObject obj = todayArray.optJSONObject(position);
				//此处调用跳转方法
				AppUtils.openTarget(activity, obj.optString("f_from"), obj.optString("f_art_id"), obj);
			}
		});
		
	}
	
	
	/**
	 * 胎教话题适配器
	 * 
	 */
	private class ReyiListAdapter extends BaseAdapter {

		/**
		 * Adapter over the topic array; it shows title, author, last time and reply count for each
		 * element.
		 */
		private JSONArray items;
		
		private Activity context;

		public ReyiListAdapter(Activity context, JSONArray items)
		{
			this.items = items; 
			this.context = context;
		}
 
		@Override
		public int getCount()
		{
			return items.length();
		}

		@Override
		public Object getItem(int position)
		{
			// If items.get throws JSONException, for example on an out-of-range index, the Integer
			// position is returned instead.
			Object object = position;
			
			try 
			{
				object = items.get(position);
			} catch (JSONException e)
			{ 
				e.printStackTrace();
			}
			
			return object;
		}

		@Override
		public long getItemId(int position)
		{
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			//加载布局
			LayoutInflater inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call and convertView is ignored; setListViewHeight
			// relies on getView working with a null convertView.
			View view = inflater.inflate(R.layout.default_home_reyi_listview, null);
			
			//绑定数据
			TextView reyiTitle = (TextView) view.findViewById(R.id.home_reyi_item_title1Id);
			TextView reyiAuthor = (TextView) view.findViewById(R.id.home_reyi_item_auther1Id);
			TextView reyiTime = (TextView) view.findViewById(R.id.home_reyi_item_timeId);
			TextView reyiNumber = (TextView) view.findViewById(R.id.home_reyi_item_number1Id);
			 
			//绑定数据
			reyiTitle.setText(items.optJSONObject(position).optString("f_title"));
			// Rows without an f_serialize object keep the layout's own texts for author, time and
			// count.
			if (items.optJSONObject(position).optJSONObject("f_serialize") != null)
			{
				JSONObject serialiesObj = items.optJSONObject(position).optJSONObject("f_serialize");
				if (serialiesObj != null && serialiesObj.length() != 0) 
				{
					reyiAuthor.setText(serialiesObj.optString("f_uname"));
					reyiTime.setText(AppUtils.formatTime(serialiesObj.optString("f_lasttime"))); //将后台时间转成手机端日期显示
					String number = serialiesObj.optString("f_reviews");
					// An empty or "0" count hides the view; any other value is shown with two
					// leading spaces, so "12" displays as "  12".
					if(number == null || number.equals("0") || number.length() == 0)
					{
						//回复数量为0，则隐藏该控件	
						reyiNumber.setVisibility(View.GONE);
					}else
					{
						//回复数量
						reyiNumber.setVisibility(View.VISIBLE);
						reyiNumber.setText("  " + number);						
					}
					
				}				
			}
			 
			return view;
		}
	}
	
	/**
	 * 作用：首页胎教TASK
	 * 
	 */
	private class HomeDataTask extends AsyncTask<String, Object, String> {

		/**
		 * The parsed reply travels in this field, not in the String result: requestMainData
		 * returns null, so onPostExecute always receives null and handleResult reads this field.
		 */
		private JSONObject result;
		private LoadingDialog progressDialog;

		@Override
		protected String doInBackground(String... params)
		{
			return requestMainData(params);
		}

		@Override
		protected void onPostExecute(String result)
		{ 
			handleResult(result);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			pullListView.setPullRefreshEnable(true);
			// The dialog is shown on MainActivity's static instance, and the same instance is used
			// to dismiss it.
			progressDialog = AppUtils.showLoadingDialog(MainActivity.instance);
		}
		
		/**
		 * 请求网络数据
		 * 
		 * @param params
		 * @return
		 */
		protected String requestMainData(String... params)
		{
			try
			{ 
				// A browser-compatible multipart form carrying one text part, "version"; any
				// caught exception is printed and leaves the result field null.
				MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				reqEntity.addPart("version", new StringBody("306"));
				result = httpClient.post("GetMain",
						reqEntity);
			} catch (ClientProtocolException e)
			{
				e.printStackTrace();
			} catch (JSONException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			
			
			return null;
		}

		/**
		 * 处理返回结果
		 * 
		 * @param result
		 */
		protected void handleResult(String result)
		{
			// Runs from onPostExecute on the main thread, so it can touch views directly.
			super.onPostExecute(result);
			
			//关闭进度条
			AppUtils.dismissLoadingDialog(MainActivity.instance, progressDialog);
			
			// A failed request only stops the refresh header; no message is shown and the
			// previously bound content stays.
			if (this.result == null)
			{ 
				pullListView.stopRefresh();
				
			}else
			{
				//请求正常返回，保存数据
				if(this.result != null && this.result.length() != 0)
				{
					//缓存数据到本地存储文件
					dataStore.putJsonObject(this.result, "HomeIndex");
					
					//绑定数据
					bindData(this.result);
				}
				
				// The refresh header is stopped, its time label updated and pull-to-refresh left
				// enabled for the next pull.
				pullListView.stopRefresh();
				pullListView.setRefreshTime(AppUtils.formatRefreshTime(0L));
				pullListView.setPullRefreshEnable(true);
				//关闭进度条
				if(progressDialog != null)
				{
					// The dialog was already dismissed at the top of this method; this second call
					// runs only when it is non-null.
					AppUtils.dismissLoadingDialog(MainActivity.instance, progressDialog);
				}
			}
		}
	}
	
	/**
	 * 今日胎教适配器
	 * 
	 * 
	 */
	public class TaijiaoListAdapter extends BaseAdapter
	{
		/**
		 * Adapter over the today array; each row shows a trimmed title, a shortened description
		 * and an image.
		 */
		private JSONArray items;
		private Activity context;

		public TaijiaoListAdapter(JSONArray items, Activity context)
		{
			this.items = items;
			this.context = context;
		}

		@Override
		public int getCount()
		{
			return items.length();
		}

		@Override
		public Object getItem(int position)
		{
			Object object = position;
			
			try 
			{
				object = items.get(position);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			return object;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			//加载布局
			LayoutInflater inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.default_home_taijiao_listview, null);
			
			//绑定数据
			TextView taijiaoTitle = (TextView) view.findViewById(R.id.default_home_list_title);
			TextView taijiaoContent = (TextView) view.findViewById(R.id.default_home_list_content);
			ImageView taijiaoImage = (ImageView) view.findViewById(R.id.default_home_list_img);  
			
			// A non-object element leaves the row with the layout's own content.
			if(items.optJSONObject(position) != null)
			{
				JSONObject object = items.optJSONObject(position);
				taijiaoTitle.setText(object.optString("f_title").trim());
				String description = object.optString("f_description");
				
				//截取前28个字符
				taijiaoContent.setText(description.length() >= 28 ? description.substring(0, 28) : description);
				
				
				//设置图片
				int isWifi = dataStore.getInt("isWifi");
				// Uses the fragment's dataStore and activity rather than the adapter's own
				// context; as in addMusicItems, the "isWifi" flag of 1 off Wi-Fi shows the default
				// image instead of loading one.
				if(!AppUtils.isWifiConnected(activity) && isWifi == 1)
				{
					taijiaoImage.setImageResource(R.drawable.default_long);
				}else
				{
					AppUtils.loadImage(object.optString("f_picurl"), taijiaoImage, null, R.drawable.default_long);
				}				
			} 
			
			return view;
		}
 
	}
}
