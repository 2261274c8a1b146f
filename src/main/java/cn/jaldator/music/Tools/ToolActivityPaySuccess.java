/*
 * Shows the payment-success page: a list of five placeholder rows and a grid of four placeholder
 * cells, both resized from the measured height of their items. Tapping the confirmation text opens
 * ToolActivityPayFalse. In initViews each adapter is set before its view is resized, because
 * fitGridHeight reads cells from the adapter and returns early when there is none.
 */
package cn.jaldator.music.Tools;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.R;

public class ToolActivityPaySuccess extends BasicActivity{
	private ListView tobuyList;
	private GridView successGrid;
	
	@Override
	public int getLayout() {
		return R.layout.pay_true_main_view;
	}

	@Override
	public void onLoader() {
		initViews();
	}

	private void initViews() {
		TextView trueText = (TextView)thisActivity.findViewById(R.id.pay_trueText);
		// With focusable-in-touch-mode set, a tap while the text is not focused takes focus
		// instead of firing the click. The listener below runs only once the text holds focus.
		trueText.setFocusable(true);
		trueText.setFocusableInTouchMode(true);
		trueText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(thisActivity,ToolActivityPayFalse.class);
				thisActivity.startActivity(intent);
			}
		});
		tobuyList = (ListView)thisActivity.findViewById(R.id.listview);
		tobuyList.setDividerHeight(0);
		tobuyList.setAdapter(new ToBuyListAdapter());
		ToolActivityTaoBaoIndex.fitListViewHeight(tobuyList);
		successGrid = (GridView)thisActivity.findViewById(R.id.pay_gridview);
		successGrid.setAdapter(new PaySuccessGridAdapter());
		fitGridHeight(successGrid);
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

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		TopWidget topWidget = new TopWidget(thisActivity);
		topWidget.hideEdit();
		topWidget.setTitle("支付成功");
		return topWidget;
	}
	
	/**
	 * Fixed five rows. Each getView inflates a new item view and ignores convertView, and rows
	 * carry no data: getItem returns null and every id is 0.
	 */
	private class ToBuyListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return 5;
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
			return LayoutInflater.from(thisActivity).inflate(R.layout.tobuy_list_item, null);
		}
	}
	
	/**
	 * Follows the same pattern as the list adapter, but with four cells.
	 */
	private class PaySuccessGridAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return 4;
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
			return LayoutInflater.from(thisActivity).inflate(R.layout.pay_success_grid_item, null);
		}
	}

	/**
	 * Sets the grid height to half the summed natural heights of every cell. Each cell is built
	 * fresh by the adapter and measured with unspecified width and height. For example, four cells
	 * of 120 px sum to 480, giving 240; integer division drops an odd remainder. With no adapter,
	 * the layout is left unchanged.
	 */
	private static void fitGridHeight(GridView gridView){
    	ListAdapter adapter = gridView.getAdapter();
    	if(adapter == null){
    		return;
    	}
    	int gridHeight = 0;
    	int chilrenCount = adapter.getCount();
    	for(int index = 0;index < chilrenCount; index++){
    		View view = adapter.getView(index, null, gridView);
    		// A null view adds nothing to the total.
    		if(view != null){
    			view.measure(0, 0);
    			gridHeight += view.getMeasuredHeight();
    		}
    	}
    	ViewGroup.LayoutParams lp = gridView.getLayoutParams();
    	lp.height = gridHeight/2;
    	gridView.setLayoutParams(lp);
	}

}
