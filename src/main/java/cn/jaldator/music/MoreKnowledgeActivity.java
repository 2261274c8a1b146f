/*
 * Shows a fixed list of ten pregnancy and parenting knowledge categories and opens
 * KnowledgeListActivity for the tapped one. The overridden BasicActivity hooks supply the title
 * bar, the layout and the account setting. onLoader sets up the list and starts LoadDataTask,
 * whose background step returns null. Its post-execute step fills the items list and binds
 * KnowledgeAdapter, which holds that same list, so the click listener's positions index the rows
 * shown. Row icons are found by matching each category's icon name against R.drawable field names
 * through reflection.
 */
package cn.jaldator.music;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.Knowledge.KnowledgeCategory;
import cn.jaldator.music.Knowledge.KnowledgeListActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class MoreKnowledgeActivity extends BasicActivity {
	private KnowledgeAdapter adapter;
	private ListView listView;
	private ArrayList<KnowledgeCategory> items;
	private ApiClient dataLoader;
	/**
	 * Reflection over R.drawable: each static int field is named after a drawable and holds its
	 * resource id. The array is read once, when this class is initialised.
	 */
	public final static Field[] drawableFields = R.drawable.class
			.getDeclaredFields();
	@Override
	public TopWidget getTopWidget() {
		TopWidget tw = new TopWidget(this);
		tw.setTitle("知识大全");
		tw.hideEdit();
		return tw;
	}

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public int getLayout() {
		return R.layout.activity_moreknowledge;
	}

	@Override
	public void onLoader() {
		listView = (ListView) findViewById(R.id.moreKnowedge_listViewId);
		thisActivity = this;
		dataLoader = new ApiClient(thisActivity); 
		items = new ArrayList<KnowledgeCategory>();
		// Loading starts before the click listener is set. The adapter is bound only later, in
		// onPostExecute on the UI thread, so no click can arrive before items is filled.
		loadKnowledge();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent=new Intent();
	            // The extras are strings: id "15" goes out as aid="15", and the ""+ prefix turns a
	            // null title into "null".
	            intent.putExtra("aid",""+items.get(position).getId());
	            intent.putExtra("title",""+items.get(position).getTitle());
	            intent.setClass(thisActivity, KnowledgeListActivity.class);
	            thisActivity.startActivity(intent);
						
			}
		});
		
				
		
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
	
	public void loadKnowledge() {
		// The string argument reaches runInBackground, which ignores it.
		new LoadDataTask().execute("");
	}

	
	/**
	 * Builds the fixed category list and binds it to the list view.
	 */
	private class LoadDataTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			// Runs off the UI thread; here it produces no data and returns null.
			return runInBackground(params);
		}

		@Override
		protected void onPostExecute(String result) {
			// onPostExecute runs on the UI thread, so showItems may touch the list view.
			showItems(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected String runInBackground(String... params) {
			

			return null;
		}

		protected void showItems(String result) {
			// The isEmpty guard stops a second loadKnowledge call from appending the ten
			// categories again or rebinding the adapter.
			if (items.isEmpty()) {
				KnowledgeCategory fetalDevelopment = new KnowledgeCategory();
				fetalDevelopment.setTitle("胎儿发育");
				fetalDevelopment.setId("15");//分类ID
				fetalDevelopment.setDescription("孕期症状 多胎妊娠 胎儿偏小 先兆流产");
				// Each icon name must equal an R.drawable field name exactly, or getView's lookup
				// sets no image for that row.
				fetalDevelopment.setIconName("home_taierfayu");//用于显示图标
				
				KnowledgeCategory morningSickness = new KnowledgeCategory();
				morningSickness.setTitle("早孕反应");
				morningSickness.setId("16");//分类ID
				morningSickness.setDescription("骨盆疼痛 腰背酸痛 孕期失眠 孕期水肿");
				morningSickness.setIconName("home_zaoyunfanying");//用于显示图标
				
				KnowledgeCategory prenatalCheckups = new KnowledgeCategory();
				prenatalCheckups.setTitle("孕期检查");
				prenatalCheckups.setId("17");//分类ID
				prenatalCheckups.setDescription("B超彩超 早孕试纸检测 唐氏筛选");
				prenatalCheckups.setIconName("home_yunqijiancha");//用于显示图标

				KnowledgeCategory miscarriagePreterm = new KnowledgeCategory();
				miscarriagePreterm.setTitle("流产早产");
				miscarriagePreterm.setId("18");//分类ID
				miscarriagePreterm.setDescription("产红出血 产后抑郁 产后痛 恶露");
				miscarriagePreterm.setIconName("home_liucha");//用于显示图标
				
				KnowledgeCategory parentingGuide = new KnowledgeCategory();
				parentingGuide.setTitle("养育百科");
				parentingGuide.setId("19");//分类ID
				parentingGuide.setDescription("宝宝辅食 微量元素 维生素 矿物质");
				parentingGuide.setIconName("home_yangyubaike");//用于显示图标
				
				KnowledgeCategory prenatalEducation = new KnowledgeCategory();
				prenatalEducation.setTitle("胎教");
				prenatalEducation.setId("27");//分类ID
				prenatalEducation.setDescription("胎教音乐 胎教运动 宝宝互动");
				prenatalEducation.setIconName("taijiao");//用于显示图标
				
				KnowledgeCategory pregnancyIllness = new KnowledgeCategory();
				pregnancyIllness.setTitle("孕期疾病");
				pregnancyIllness.setId("28");//分类ID
				pregnancyIllness.setDescription("骨盆疼痛 腰酸背痛 孕期失眠 孕期水肿");
				pregnancyIllness.setIconName("home_yunqijibing");//用于显示图标
				
				KnowledgeCategory pregnancyCare = new KnowledgeCategory();
				pregnancyCare.setTitle("孕期保健");
				pregnancyCare.setId("29");//分类ID
				pregnancyCare.setDescription("宝宝辅食 微量元素 维生素 矿物质");
				pregnancyCare.setIconName("home_baojian");//用于显示图标
				
				KnowledgeCategory dietNutrition = new KnowledgeCategory();
				dietNutrition.setTitle("饮食营养");
				dietNutrition.setId("30");//分类ID
				dietNutrition.setDescription("孕妇奶粉 叶酸 孕妇DHA 孕期补钙");
				dietNutrition.setIconName("home_yinshi");//用于显示图标
				
				KnowledgeCategory babyProducts= new KnowledgeCategory();
				babyProducts.setTitle("母婴用品");
				babyProducts.setId("32");//分类ID
				babyProducts.setDescription("纸尿裤 奶粉 孕妇装");
				babyProducts.setIconName("home_muying");//用于显示图标
					
				
				// Insertion order is display order: row position 0 is 胎儿发育 with aid 15.
				items.add(fetalDevelopment);
				items.add(morningSickness);
				items.add(prenatalCheckups);
				items.add(miscarriagePreterm);
				items.add(parentingGuide);
				items.add(prenatalEducation);
				items.add(pregnancyIllness);
				items.add(pregnancyCare);
				items.add(dietNutrition);
				items.add(babyProducts);

				adapter = new KnowledgeAdapter(thisActivity, items);
				// Zero divider height removes the lines between rows.
				listView.setDividerHeight(0);
				listView.setAdapter(adapter);
			}

		}
	}

	public class KnowledgeAdapter extends BaseAdapter {

		private Context context;
		private List<KnowledgeCategory> items;

		public KnowledgeAdapter(Context context,
				List<KnowledgeCategory> items) {
			this.context = context;
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			KnowledgeCategory knowledge = null;

			ViewHolder holder;

			// A row is inflated only when no recycled view is offered. Otherwise the ViewHolder
			// stored in the view's tag is reused, which saves the findViewById calls.
			if (convertView == null) {

				convertView = inflater.inflate(
						R.layout.moreknowledge_listview_item, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView
						.findViewById(R.id.moreknowledge_item_title);
				holder.content = (TextView) convertView
						.findViewById(R.id.moreknowledge_item_content);
				holder.image = (ImageView) convertView
						.findViewById(R.id.moreknowledge_item_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			knowledge = items.get(position);

			holder.title.setText(knowledge.getTitle());
			holder.content.setText(knowledge.getDescription());
			
			// look up the drawable whose field name matches the icon name
			for (Field f : drawableFields) {
				if (knowledge.getIconName().equals(f.getName())) {
					try {
						// The fields are static, so getInt ignores its object argument and returns
						// the resource id.
						holder.image.setImageResource(f.getInt(f));
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
			
			return convertView;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);

		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click listener relies on position, not on this id.
			return 0;
		}

		/**
		 * Caches the three child views of one row layout.
		 */
		class ViewHolder {
			TextView title;
			TextView content;
			ImageView image;
		}
	}

	
}
