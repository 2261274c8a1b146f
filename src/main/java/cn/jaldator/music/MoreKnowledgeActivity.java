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

/**
 * Shows a fixed list of knowledge categories. A tap opens KnowledgeListActivity with the category
 * id and title as strings.
 */
public class MoreKnowledgeActivity extends BasicActivity {
	private KnowledgeAdapter adapter;
	private ListView listView;
	private ArrayList<KnowledgeCategory> items;
	private ApiClient dataLoader;
	/**
	 * Every field of R.drawable is read once through reflection, so that icon names can be mapped
	 * to resource ids by field name.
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
		loadKnowledge();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent=new Intent();
	            // Concatenating with "" makes both extras strings; a null id or title would be
	            // sent as the text "null".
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
		// The argument is ignored, and the background step returns null, so the list is built
		// entirely in showItems.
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
			return runInBackground(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showItems(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * Always returns null; showItems does not use the result.
		 */
		protected String runInBackground(String... params) {
			

			return null;
		}

		/**
		 * Runs on the UI thread, so it may touch listView. The isEmpty check builds the list only
		 * once; a second load keeps the existing items and adapter.
		 */
		protected void showItems(String result) {
			if (items.isEmpty()) {
				KnowledgeCategory c1 = new KnowledgeCategory();
				c1.setTitle("胎儿发育");
				// The id is sent as "aid" when the row is tapped. The ids are not contiguous
				// (15–19, 27–30, 32).
				c1.setId("15");//分类ID
				c1.setDescription("孕期症状 多胎妊娠 胎儿偏小 先兆流产");
				// The icon name must equal an R.drawable field name exactly, or the lookup in
				// getView finds no image.
				c1.setIconName("home_taierfayu");//用于显示图标
				
				KnowledgeCategory c2 = new KnowledgeCategory();
				c2.setTitle("早孕反应");
				c2.setId("16");//分类ID
				c2.setDescription("骨盆疼痛 腰背酸痛 孕期失眠 孕期水肿");
				c2.setIconName("home_zaoyunfanying");//用于显示图标
				
				KnowledgeCategory c3 = new KnowledgeCategory();
				c3.setTitle("孕期检查");
				c3.setId("17");//分类ID
				c3.setDescription("B超彩超 早孕试纸检测 唐氏筛选");
				c3.setIconName("home_yunqijiancha");//用于显示图标

				KnowledgeCategory c4 = new KnowledgeCategory();
				c4.setTitle("流产早产");
				c4.setId("18");//分类ID
				c4.setDescription("产红出血 产后抑郁 产后痛 恶露");
				c4.setIconName("home_liucha");//用于显示图标
				
				KnowledgeCategory c5 = new KnowledgeCategory();
				c5.setTitle("养育百科");
				c5.setId("19");//分类ID
				c5.setDescription("宝宝辅食 微量元素 维生素 矿物质");
				c5.setIconName("home_yangyubaike");//用于显示图标
				
				KnowledgeCategory c6 = new KnowledgeCategory();
				c6.setTitle("胎教");
				c6.setId("27");//分类ID
				c6.setDescription("胎教音乐 胎教运动 宝宝互动");
				c6.setIconName("taijiao");//用于显示图标
				
				KnowledgeCategory c7 = new KnowledgeCategory();
				c7.setTitle("孕期疾病");
				c7.setId("28");//分类ID
				c7.setDescription("骨盆疼痛 腰酸背痛 孕期失眠 孕期水肿");
				c7.setIconName("home_yunqijibing");//用于显示图标
				
				KnowledgeCategory c8 = new KnowledgeCategory();
				c8.setTitle("孕期保健");
				c8.setId("29");//分类ID
				c8.setDescription("宝宝辅食 微量元素 维生素 矿物质");
				c8.setIconName("home_baojian");//用于显示图标
				
				KnowledgeCategory c9 = new KnowledgeCategory();
				c9.setTitle("饮食营养");
				c9.setId("30");//分类ID
				c9.setDescription("孕妇奶粉 叶酸 孕妇DHA 孕期补钙");
				c9.setIconName("home_yinshi");//用于显示图标
				
				KnowledgeCategory c10= new KnowledgeCategory();
				c10.setTitle("母婴用品");
				c10.setId("32");//分类ID
				c10.setDescription("纸尿裤 奶粉 孕妇装");
				c10.setIconName("home_muying");//用于显示图标
					
				
				// The order of the adds is the order shown in the list.
				items.add(c1);
				items.add(c2);
				items.add(c3);
				items.add(c4);
				items.add(c5);
				items.add(c6);
				items.add(c7);
				items.add(c8);
				items.add(c9);
				items.add(c10);

				adapter = new KnowledgeAdapter(thisActivity, items);
				listView.setDividerHeight(0);
				listView.setAdapter(adapter);
			}

		}
	}

	/**
	 * Binds categories to rows using the view-holder pattern. The list is shared with the
	 * activity, not copied.
	 */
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

			// Rows are inflated only when no recycled view is offered; recycled rows reuse their
			// holder from the tag.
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
				// When no field matches, the image is left unset, so a recycled row keeps the icon
				// it showed before.
				if (knowledge.getIconName().equals(f.getName())) {
					try {
						// For a static field the object argument is ignored, so this returns the
						// drawable's resource id.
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
			// Every row reports id 0; the click listener uses position instead.
			return 0;
		}

		class ViewHolder {
			TextView title;
			TextView content;
			ImageView image;
		}
	}

	
}
