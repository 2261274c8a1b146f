/*
 * A fragment that shows a grid of foods fetched from the server for the nutrient code in its
 * arguments. The user taps foods to add them to a second grid and a running sum of their
 * ironContent values, and removes them again with a delete button or a reset button. onCreateView
 * reads the arguments, finds the views and binds the listeners. It loads at once for "gai"; any
 * other code loads when the page first becomes visible. ToolsLoadTask posts the code, fills the
 * food grid on the UI thread and clears needsLoad. selectedItems and totalIron are shared by the
 * tap, delete and reset handlers.
 */
package cn.jaldator.music.Tools;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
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
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.music.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;

public class ToolYYFragment extends Fragment {
	private View rootView;
	private PopupWindow helpPopup;
	private GridView foodGrid, selectedGrid;
	private View helpView;

	private TextView totalIronText, titleText, descriptionText;
	private TextView helpIntroText;
	private TextView helpTipText;
	private TextView helpTitleText;
	private ImageView helpButton, closeHelpButton;
	private ImageView resetButton;


	private ViewGroup.LayoutParams itemLayoutParams;
	private List<FoodItemHolder> selectedItems;
	/**
	 * This holds the running sum of the selected items' ironContent. The add and delete handlers
	 * each clamp it at zero, and it is kept as a float although each item holds a double.
	 */
	private float totalIron = 0f;
	private SelectedItemAdapter selectedAdapter;
	private ToolsLoadTask toolsLoadTask;
	private ApiClient netClient;
	private DisplayMetrics displayMetrics;
	/**
	 * This is static, so every instance shares the value last set by onCreateView, and
	 * sizeSelectedGrid reads it from there.
	 */
	private static float density;
	private DecimalFormat ironFormat;
	/**
	 * This stays true until a load returns a non-empty array, so a failed or empty fetch is tried
	 * again the next time the page is shown.
	 */
	private boolean needsLoad = true;
	private String code;
	private int itemCount = 0;

	public ToolYYFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.tools_newview_fe, container, false);
		// The page sits under the activity's own title bar, so the layout's one stays hidden.
		((View) rootView.findViewById(R.id.left_back).getParent()).setVisibility(View.GONE);
		// The arguments must be present and hold "code", because the equals calls below
		// dereference it.
		code = getArguments().getString("code");
		findViews();
		setTitleText();
		netClient = new ApiClient(getActivity());
		itemLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		selectedItems = new ArrayList<FoodItemHolder>();
		displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		density = displayMetrics.density;

		bindListeners();
		// Only "gai" fetches during view creation; the other codes wait for setUserVisibleHint.
		if(code.equals("gai")){
			loadTools();
		}
		// The pattern prints two decimals with at least one integer digit, so a total of 3.5 shows
		// as "3.50".
		ironFormat = new DecimalFormat("##0.00");
		
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The code is read from the arguments rather than the field, because this hint can arrive
		// before onCreateView has assigned code. Each visible call made while needsLoad is still
		// true starts a new task.
		if (needsLoad && isVisibleToUser&&!getArguments().getString("code").equals("gai")) {//加载网络数据
			loadTools();
		}
	}

	/**
	 * The checks are independent, and each known code matches only one of them. Any other code
	 * keeps the layout's own title text.
	 */
	private void setTitleText() {
		if (code.equals("xin")) {
			titleText.setText("富含锌的食物，今天你吃了哪些？");
		} 
		if (code.equals("gai")) {
			titleText.setText("富含钙的食物，今天你吃了哪些？");
		}
		if (code.equals("danbaizhi")) {
			titleText.setText("富含蛋白质的食物，今天你吃了哪些？");
		}
		
		if (code.equals("tie")) {
			titleText.setText("富含铁的食物，今天你吃了哪些？");
		}
	}

	private void bindListeners() {
		selectedAdapter = new SelectedItemAdapter(selectedItems, getActivity());
		selectedGrid.setAdapter(selectedAdapter);
		foodGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// This adds a copy of the tapped cell's holder to selectedItems, so FoodGridAdapter
				// rebinding that view when it is reused does not change the selection.
				FoodItemHolder cell = (FoodItemHolder) view.getTag();
				FoodItemHolder item = new FoodItemHolder();
				item.nameView = new TextView(getActivity());
				item.nameView.setText(cell.nameView.getText());
				item.ironContent = cell.ironContent;
				selectedItems.add(item);
				selectedAdapter.notifyDataSetChanged();
				sizeSelectedGrid(selectedGrid, getActivity(), selectedItems);
				// The double is added into the float total. A NaN ironContent makes the total NaN,
				// and the zero clamp leaves it unchanged, because NaN < 0 is false.
				totalIron += item.ironContent;
				if (totalIron < 0f)
					totalIron = 0f;
				String ironStr = ironFormat.format(totalIron);
				totalIronText.setText(ironStr);
			}
		});
		resetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passing null to sizeSelectedGrid counts as zero items, so the grid goes back to
				// wrapping its content.
				selectedItems.clear();
				selectedAdapter.notifyDataSetChanged();
				sizeSelectedGrid(selectedGrid, getActivity(), null);
				totalIron = 0f;
				// String concatenation shows "0.0" here, not the "0.00" form that ironFormat gives
				// elsewhere.
				totalIronText.setText(""+totalIron);
			}
		});

		helpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup is anchored below the close button. The close button appears and the
				// help icon switches to its selected image until closeHelpButton reverses both.
				helpPopup.showAsDropDown(closeHelpButton);
				closeHelpButton.setVisibility(View.VISIBLE);
				helpButton.setImageResource(R.drawable.tools_help_selected);
			}
		});

		closeHelpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				helpPopup.dismiss();
				closeHelpButton.setVisibility(View.GONE);
				helpButton.setImageResource(R.drawable.tools_help);
			}
		});
	}

	/**
	 * With no network only a toast is shown, and needsLoad stays true.
	 */
	private void loadTools() {
		if (AppUtils.isNetworkAvailable(getActivity())) {
			toolsLoadTask = new ToolsLoadTask();
			// The argument is ignored; requestTools posts only the code field.
			toolsLoadTask.execute("");
		} else {
			AppUtils.showToast(getActivity(), "请先检查您的网络~");
		}
	}

	private void findViews() {
		titleText = (TextView) rootView.findViewById(R.id.fe_textTitle);
		foodGrid = (GridView) rootView.findViewById(R.id.fe_gridView);
		selectedGrid = (GridView) rootView.findViewById(R.id.fe_gridView2);
		resetButton = (ImageView) rootView.findViewById(R.id.fe_chongzhiImg);
		totalIronText = (TextView) rootView.findViewById(R.id.fe_SRL);
		closeHelpButton = (ImageView) rootView.findViewById(R.id.fe_cancle);
		helpButton = (ImageView) rootView.findViewById(R.id.fe_zyx);

		// The help title lives in rootView, while the intro and tip views come from a separately
		// inflated help layout that the popup displays.
		helpTitleText = (TextView) rootView.findViewById(R.id.tools_help_zyx);
		helpView = LayoutInflater.from(getActivity())
				.inflate(R.layout.tools_fe_help, null);
		helpIntroText = (TextView) helpView.findViewById(R.id.help_jieshao);
		helpTipText = (TextView) helpView.findViewById(R.id.help_jianyi);
		descriptionText = (TextView) rootView.findViewById(R.id.textView1);

		descriptionText.setText(getArguments().getString("textview1"));
		helpTitleText.setText(getArguments().getString("title"));
		helpIntroText.setText(getArguments().getString("jieshao"));
		helpTipText.setText(getArguments().getString("jianyi"));

		// The popup fills the whole window on a white background and is only dismissed through
		// closeHelpButton's handler.
		helpPopup = new PopupWindow(helpView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		helpPopup.setOutsideTouchable(false);
		helpPopup.setBackgroundDrawable(new ColorDrawable(
				android.graphics.Color.WHITE));
	}

	/**
	 * The grid is laid out as two rows scrolling sideways: (count + 1) / 2 columns, each 70dp wide, with
	 * one extra column of width. For example, 8 items give 4 columns and 70 * 5 = 350dp, which is
	 * 700px at density 2.
	 */
	public static void sizeFoodGrid(GridView grid, JSONArray foodJsonArray) {
		int count = foodJsonArray.length();
		int gridWidth = (70 * ((count + 1) / 2 + 1));
		DisplayMetrics displayMetrics = new DisplayMetrics();
		// Display metrics come from the static ToolActivityYingyang.activity rather than from a
		// passed-in activity.
		ToolActivityYingyang.activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		float density = displayMetrics.density;
		// The compound assignment truncates the float product to int; 350dp at density 1.5 gives
		// 525px.
		gridWidth *= density;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				gridWidth, ViewGroup.LayoutParams.MATCH_PARENT);
		grid.setLayoutParams(params);
		grid.setColumnWidth((int) (70 * density));
		grid.setHorizontalSpacing((int) (5 * density));
		grid.setVerticalSpacing((int) (5 * density));
		grid.setStretchMode(GridView.NO_STRETCH);
		grid.setNumColumns((count + 1) / 2);
	}

	/**
	 * This relies on the static density set in onCreateView, so it must run after a view has been
	 * created. With 0 to 3 items the grid wraps its content.
	 */
	public static void sizeSelectedGrid(GridView grid, Activity activity,
			List<FoodItemHolder> list) {
		int count;
		if (list == null)
			count = 0;
		else
			count = list.size();
		if (count > 3) {
			// The height is (count / 3 + 1) rows of 60dp using integer division. Four items give 2
			// rows (120dp at density 1), and six items give 3 rows (180dp).
			int gridHeight = (int) ((count / 3 + 1) * 60 * density);
			RelativeLayout.LayoutParams gridParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, gridHeight);
			grid.setLayoutParams(gridParams);
			grid.setColumnWidth((int) (110 * density));
			grid.setHorizontalSpacing((int) (5 * density));
			grid.setVerticalSpacing((int) (5 * density));
			grid.setStretchMode(GridView.NO_STRETCH);
			grid.setNumColumns(3);
		} else {
			RelativeLayout.LayoutParams gridParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			grid.setLayoutParams(gridParams);
		}
	}
	/**
	 * This serves both as the view holder for food grid cells and as the record kept in
	 * selectedItems. The records have a standalone TextView for the name and a null image.
	 */
	class FoodItemHolder {
		ImageView imageView;
		TextView nameView;
		double ironContent = 0;
	}

	/**
	 * The rows come straight from the fetched JSONArray, and each element is read as an object
	 * with title, imageURL and ironContent.
	 */
	class FoodGridAdapter extends BaseAdapter {
		private Activity activity;
		private JSONArray data;

		public FoodGridAdapter(JSONArray data, Activity activity) {
			super();
			this.activity = activity;
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.length();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		/**
		 * A recycled convertView keeps its holder in the tag, so only the fields for position i
		 * are rewritten.
		 */
		@Override
		public View getView(final int i, View convertView, ViewGroup parent) {
			View item;
			FoodItemHolder holder;
			if (convertView == null) {
				new View(activity);

				item = LayoutInflater.from(activity).inflate(
						R.layout.fe_grid_item, null);
				holder = new FoodItemHolder();
				holder.imageView = (ImageView) item
						.findViewById(R.id.fe_grid_img);
				holder.nameView = (TextView) item.findViewById(R.id.fe_grid_name);
				item.setTag(holder);
			} else {
				holder = (FoodItemHolder) (item = convertView).getTag();
			}
			// A click adds a copy of the grid cell's holder to the selection. When a cell is
			// recycled, these lines overwrite its ironContent and name
			// for the new position. A missing "ironContent" gives NaN through optDouble.
			holder.ironContent = data.optJSONObject(i).optDouble("ironContent");
			holder.nameView.setText(data.optJSONObject(i).optString("title"));
			AppUtils.loadImage(data.optJSONObject(i).optString("imageURL"), holder.imageView, null, 0);

			return item;
		}
	}

	/**
	 * This holds the views of one selected-item cell plus the iron value it was last bound with.
	 */
	class SelectedItemHolder {
		ImageView deleteButton;
		TextView nameView;
		float iron;
	}

	class SelectedItemAdapter extends BaseAdapter {

		private Activity activity;
		private List<FoodItemHolder> items;

		public SelectedItemAdapter(List<FoodItemHolder> items, Activity activity) {
			super();
			this.items = items;
			this.activity = activity;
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
			View item;
			final SelectedItemHolder holder;
			if (convertView == null) {
				new View(activity);

				item = LayoutInflater.from(activity).inflate(R.layout.fe_item,
						null);
				holder = new SelectedItemHolder();
				holder.nameView = (TextView) item.findViewById(R.id.fe_item_text);
				holder.deleteButton = (ImageView) item
						.findViewById(R.id.fe_item_shanchu);
				item.setTag(holder);
			} else {
				holder = (SelectedItemHolder) (item = convertView).getTag();
			}
			FoodItemHolder foodItemHolder = items.get(position);
			// The value is captured as a float when the cell is bound, and the delete handler
			// subtracts exactly that amount.
			holder.iron = (float) foodItemHolder.ironContent;
			holder.nameView.setText(foodItemHolder.nameView.getText());

			// The listener is replaced on every bind, so its captured position and holder always
			// match the item the cell currently shows.
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The item is removed by position, and notifyDataSetChanged rebinds the
					// remaining cells with their new positions. For example, a total of 3.5 minus
					// an iron of 1.2 shows as "2.30".
					items.remove(position);
					totalIron = totalIron - holder.iron;
					if (totalIron < 0f)
						totalIron = 0f;
					String ironStr = ironFormat.format(totalIron);
					totalIronText.setText(ironStr);
					selectedAdapter.notifyDataSetChanged();
					sizeSelectedGrid(selectedGrid, activity, selectedItems);
				}
			});

			return item;
		}
	}

	/**
	 * The network call runs off the UI thread. The result string is always null, and the fetched
	 * data is handed to showResult through the foodData field instead.
	 */
	class ToolsLoadTask extends AsyncTask<String, Object, String> {

		private LoadingDialog progressDialog;
		private FoodGridAdapter foodAdapter;
		private JSONArray foodData;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();


			progressDialog = AppUtils.showLoadingDialog(getActivity());

		}

		@Override
		protected String doInBackground(String... params) {
			return requestTools(params);
		}

		@Override
		protected void onPostExecute(final String result) {
			showResult(result);
		}

		/**
		 * Any exception is printed and swallowed, which leaves foodData null, so showResult skips
		 * filling the grid.
		 */
		protected String requestTools(String... params) {
			MultipartEntity data = new MultipartEntity();
			try {
				data.addPart("code", new StringBody(code));
				foodData = netClient.postForJsonArray("GetToolsInfo",
						data);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return null;
		}

		/**
		 * This runs on the UI thread from onPostExecute. The loading dialog is dismissed whether
		 * or not data arrived.
		 */
		protected void showResult(String result) {
			super.onPostExecute(result);
			// An empty array is handled like a failure: the grid stays unfilled and needsLoad
			// stays true.
			if (foodData != null && foodData.length() != 0) {
				foodAdapter = new FoodGridAdapter(foodData,
						ToolActivityYingyang.activity);
				foodGrid.setAdapter(foodAdapter);
				sizeFoodGrid(foodGrid, foodData);
				needsLoad = false;// 如果已经加载网络数据并且成功 就设置标志为false
			}
			AppUtils.dismissLoadingDialog(getActivity(), progressDialog);
		}

	}

}
