/*
 * Shows a food-counting screen whose question, titles and help text come from the launching
 * Intent. It fetches a JSON array of foods for the Intent's "code" from "GetToolsInfo" and lays
 * them out in a horizontal grid. Tapping a food copies its name and value into selectedItems and
 * adds the value to a running total shown in totalText. The delete icon on a selected cell removes
 * that entry and subtracts its value, and the reset button clears everything. selectedItems is the
 * same list that SelectedAdapter displays, and each change is followed by notifyDataSetChanged and
 * a layoutGrid call so the second grid resizes to match.
 */
package cn.jaldator.music.Tools;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;

public class ToolActivityFe  extends BasicActivity{
	private TextView  introText, totalText,adviceText,titleText,headerText,questionText;
	private GridView  gridView,selectedGrid;
	private  List<SelectedItem>  selectedItems;
	private  SelectedAdapter selectedAdapter; 

	private  InfoTask  infoTask;
	private  Intent intent;
	private  String code;

	private  ImageView  resetButton,cancelButton,expandButton;
	private  View   helpView;
	private  PopupWindow    helpPopup; 
	/**
	 * Running sum of the selected values. It is clamped at 0 after each add or delete and
	 * formatted as "##0.00", so 3.456 shows as "3.46".
	 */
	private  float  total =0f;
	private  int   counter=0;
	/**
	 * Static and set in onLoader. The List overload of layoutGrid reads it, so that overload
	 * depends on onLoader having run. The JSONArray overload measures its own density.
	 */
	private  static   float   density;
	private  DisplayMetrics  metrics;

	private  ApiClient   netClient;
	private  DecimalFormat  formatter;
	private  ViewGroup.LayoutParams   gridParams;
	@Override
	public BackButtonBinder getPublicWidgets() {
		return  null;
	}
	@Override
	public TopWidget getTopWidget() {
		TopWidget tp=new TopWidget(thisActivity);
		tp.hideEdit();
		tp.setTitle(getIntent().getStringExtra("mainTitle"));
		return tp;
	}

	@Override
	public int getLayout() {
		return R.layout.tools_newview_fe;
	}

	@Override
	public void onLoader() {
		// intent must be set before bindViews, which reads its extras. code must be set before
		// setQuestion, which calls equals on it, so the Intent needs a "code" extra.
		intent  =getIntent();
		code =intent.getStringExtra("code"); 
		bindViews();
		setQuestion();
		netClient=new ApiClient(thisActivity);
		gridParams =   new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		selectedItems=new ArrayList<SelectedItem>();
		metrics = new DisplayMetrics();
		thisActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		density=metrics.density;
		loadInfo();
		bindListeners();
		// The formatter is created last, but it is used only in click handlers, and those cannot
		// run before onLoader returns on the UI thread.
		formatter=new   DecimalFormat("##0.00");
	}

	/**
	 * Only the four listed codes change the question. Any other code leaves the layout's own text.
	 */
	private void setQuestion(){
		if(code.equals("xin")){
			questionText.setText("富含锌的食物，今天你吃了哪些？");
		}
		if(code.equals("gai")){
			questionText.setText("富含钙的食物，今天你吃了哪些？");
		}
		if(code.equals("danbaizhi")){
			questionText.setText("富含蛋白质的食物，今天你吃了哪些？");
		}		
		if(code.equals("tie")){
			questionText.setText("富含铁的食物，今天你吃了哪些？");
		}		
	}

	@Override
	public void onDestroy() {
		// The help popup is dismissed first so its window does not outlive the activity.
		if(helpPopup!=null&&helpPopup.isShowing()){
			helpPopup.dismiss();
		}
		super.onDestroy();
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

	private void  bindListeners(){
		selectedAdapter=new SelectedAdapter(selectedItems,thisActivity);
		selectedGrid.setAdapter(selectedAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override  
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tag is InfoAdapter's holder for this cell. Holders are reused and
				// overwritten when cells are recycled, so the name and value are copied into a
				// fresh SelectedItem instead of storing the holder itself.
				SelectedItem  tapped=(SelectedItem) view.getTag();
				SelectedItem  item=new SelectedItem();
				item.ironValue=tapped.ironValue;
				item.nameText=new TextView(thisActivity);
				item.nameText.setText(tapped.nameText.getText());
				selectedItems.add(item);
				selectedAdapter.notifyDataSetChanged();
				layoutGrid(selectedGrid, thisActivity,selectedItems); 
				total=(float)(total +item.ironValue);
				if(total<0){
					total=0f;
				}
				totalText.setText(formatter.format(total));
			}
		});

		resetButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedItems.clear();
				selectedAdapter.notifyDataSetChanged();
				// The cast selects the List overload for null. With no items it sets the grid to
				// wrap its content.
				layoutGrid(selectedGrid, thisActivity, (List<SelectedItem>)null); 
				total=0f;
				totalText.setText(total+"");
			}
		});

		expandButton.setOnClickListener(new   OnClickListener() {
			@Override
			public void onClick(View v) {
				// The help popup drops below the cancel icon, which becomes visible. Pressing
				// cancel dismisses the popup and hides the icon again.
				helpPopup.showAsDropDown(cancelButton);
				cancelButton.setVisibility(View.VISIBLE);
			}
		});

		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				helpPopup.dismiss(); 
				cancelButton.setVisibility(View.GONE);
			}
		});
	}


	private  void  loadInfo(){
		// Without a network no request is made and the food grid stays empty.
		if(AppUtils.isNetworkAvailable(thisActivity))
		{ 
			infoTask  =new InfoTask();
			infoTask.execute("");
		} 
		else   
			AppUtils.showToast(thisActivity, "请先检查您的网络~");
	}
	class   InfoTask   extends  AsyncTask<String,Integer, String>{

		private LoadingDialog dialog;
		private    JSONArray result;
		private    InfoAdapter   adapter;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog=AppUtils.showLoadingDialog(thisActivity);
		}
		protected String requestInfo(String... params) {
			MultipartEntity    mpe=new    MultipartEntity();
			try{
				mpe.addPart("code", new StringBody(code));
				// Any exception leaves result null, and onPostExecute then shows nothing.
				result=netClient.postForJsonArray("GetToolsInfo",mpe);

			}catch(Exception e){ 
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected String doInBackground(String... params) {
			return requestInfo(params);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null or empty array leaves the food grid unchanged and shows no toast. The dialog
			// is still closed.
			if(this.result!=null&&this.result.length()!=0){
				adapter=new InfoAdapter(this.result, thisActivity);
				gridView.setAdapter(adapter);
				layoutGrid(gridView,thisActivity,this.result);
			} 
			AppUtils.dismissLoadingDialog(thisActivity, dialog);
		}  
	}
	class   InfoAdapter    extends     BaseAdapter{
		private JSONArray  items;
		private Activity activity;
		public    InfoAdapter(JSONArray items,Activity  activity){
			this.items=items;
			this.activity=activity;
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
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SelectedItem holder;
			if(convertView==null){
				convertView=new View(activity);
				convertView=LayoutInflater.from(activity).inflate(R.layout.fe_grid_item, null);
			 	holder=new SelectedItem();
			 	holder.imageView=(ImageView)convertView.findViewById(R.id.fe_grid_img);
			 	holder.nameText=(TextView)convertView.findViewById(R.id.fe_grid_name);
			 	convertView.setTag(holder);
			 }
			else{
				holder=(SelectedItem)convertView.getTag();
			}
			// Value and name are set on every call because a recycled cell's holder still holds an
			// earlier row's data. The holder's value is what a tap copies into the selection.
			holder.ironValue=items.optJSONObject(position).optDouble("ironContent");
			holder.nameText.setText(items.optJSONObject(position).optString("title"));
		    AppUtils.loadImage(items.optJSONObject(position).optString("imageURL"), holder.imageView, null, 0);
			return convertView;
		}	
	}
	// Holder of a food grid cell; tapping the cell adds this object to the selection
	class    SelectedItem{  
		TextView   nameText;
		ImageView  imageView;
		double   ironValue=0.0;
	}
	private  void   bindViews(){
		questionText =(TextView)findViewById(R.id.fe_textTitle);
		gridView=(GridView) findViewById(R.id.fe_gridView);
		selectedGrid=(GridView)findViewById(R.id.fe_gridView2);
		resetButton =(ImageView)findViewById(R.id.fe_chongzhiImg);
		totalText=(TextView)findViewById(R.id.fe_SRL);  
		cancelButton=(ImageView)findViewById(R.id.fe_cancle);
		expandButton=(ImageView)findViewById(R.id.fe_zyx);
		titleText=(TextView)findViewById(R.id.tools_help_zyx);
		helpView=LayoutInflater.from(thisActivity).inflate(R.layout.tools_fe_help,null);
		introText=(TextView)helpView.findViewById(R.id.help_jieshao);
		adviceText=(TextView)helpView.findViewById(R.id.help_jianyi);
		headerText=(TextView)findViewById(R.id.textView1);
		headerText.setText(intent.getStringExtra("textview1"));
		titleText.setText(intent.getStringExtra("title")); 
		introText.setText(intent.getStringExtra("jieshao")); 
		adviceText.setText(intent.getStringExtra("jianyi")); 
		helpPopup =new  PopupWindow(helpView,ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);    
		helpPopup.setOutsideTouchable(false);
		helpPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
	}   
	/**
	 * Holder for a selected cell. value is a float copy of the entry's value and is subtracted
	 * from total on delete.
	 */
	class    ItemHolder{
		TextView  nameText;
		ImageView   imageView;
		float   value;
	}
	class     SelectedAdapter  extends    BaseAdapter{

		
		private  List<SelectedItem>   items;
		private  Activity  activity;
		public   SelectedAdapter(List<SelectedItem> selectedItems,  Activity activity){
			this.items=selectedItems;
			this.activity=activity;
		}

		@Override
		public int getCount() {
			return items.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ItemHolder  holder;
			if(convertView==null){
				convertView=new  View(activity);
				convertView=LayoutInflater.from(activity).inflate(R.layout.fe_item, null);
				holder=new   ItemHolder();
				holder.nameText=(TextView)convertView.findViewById(R.id.fe_item_text);
				holder.imageView =(ImageView)convertView.findViewById(R.id.fe_item_shanchu);
				convertView.setTag(holder);
			}
			else{
				holder=(ItemHolder)convertView.getTag();  
			}
			// position and holder are captured at bind time. notifyDataSetChanged re-runs getView
			// after each removal, so each listener is rebound to the current positions.
			final  SelectedItem  item   =items.get(position);
			holder.value= (float)item.ironValue;
			holder.nameText.setText(item.nameText.getText());
			final  ItemHolder  clickedHolder=holder;
			holder.imageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// items is the same list as selectedItems, so this removal also changes what
					// the outer code sees. For example, with [A 2.5, B 1.0] and total 3.5,
					// deleting A leaves [B] and a total of 1.0.
					items.remove(position);
					total=total-clickedHolder.value;
					if(total<0){
						total=0f;
					} 
					totalText.setText(formatter.format(total));
					// selectedAdapter is this same adapter, reached through the activity's field.
					selectedAdapter.notifyDataSetChanged();
					layoutGrid(selectedGrid, activity, selectedItems);
				}
			});
			return convertView;
		}	
	}

	public   static   void      layoutGrid(GridView  gridView  ,Activity  activity,  JSONArray   array){
		// This uses one column per two items, rounded up, with width 70dp × (columns + 1). For
		// example, 10 items give 5 columns and 420dp, which is two rows. The params are
		// LinearLayout ones, so the grid's parent is a LinearLayout.
		int  numColumns=(array.length()+1)/2;
		DisplayMetrics metrics = new DisplayMetrics();  
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float density=metrics.density;
		LinearLayout.LayoutParams   params =new   LinearLayout.LayoutParams((int)( 70*(numColumns+1)*density),ViewGroup.LayoutParams.FILL_PARENT);
		gridView.setLayoutParams(params);
		// Columns are 70dp wide with 5dp gaps. For example, 5 columns use 5×70+4×5 = 370dp of the
		// 420dp width.
		gridView.setColumnWidth((int)(density*70));
		gridView.setHorizontalSpacing((int)(5*density));
		gridView.setVerticalSpacing((int)(5*density));
		gridView.setStretchMode(GridView.NO_STRETCH);
		gridView.setNumColumns(numColumns); 
	}
	/**
	 * With 0 to 3 items the grid wraps its content.
	 */
	public   static   void    layoutGrid(GridView  gridView  ,Activity  activity,  List<SelectedItem>   list ){
		int  numColumns=0;
		if(list==null)
			numColumns=0;
		else
			numColumns=list.size();
		// Only more than three selections need the grid resized to three columns
		if(numColumns>3){
			// The count now stands for rows: rows = items/3+1, each 80dp high, in three 110dp
			// columns. For example, 7 items give 3 rows and 240dp, and 6 items also give 3 rows.
			// The params are RelativeLayout ones, so this grid's parent is a RelativeLayout.
			numColumns=numColumns/3+1;
			int   height=(int)(80*numColumns*density);
			RelativeLayout.LayoutParams   params =new  RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,height);
			gridView.setLayoutParams(params);
			gridView.setColumnWidth((int)(density*110));
			gridView.setHorizontalSpacing((int)(5*density));
			gridView.setVerticalSpacing((int)(5*density));
			gridView.setStretchMode(GridView.NO_STRETCH);
			gridView.setNumColumns(3); 
		}
		else {
			RelativeLayout.LayoutParams   params =new  RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			gridView.setLayoutParams(params);
	 
		} 
	}
}
