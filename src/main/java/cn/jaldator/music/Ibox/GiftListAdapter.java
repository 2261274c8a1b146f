/*
 * Lists StringPair rows, each shown as a horizontal row built in code: the first value, then the
 * second value with a small left gap. getItem returns the pair itself and the item id is the
 * position.
 */
package cn.jaldator.music.Ibox;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * 礼盒首页的获奖名单：每行一个用户名和他的动态（StringPair 的 first、second）。
 */
public class GiftListAdapter extends BaseAdapter {

	private List<StringPair> items;
	private GiftActivity activity;

	public GiftListAdapter(List<StringPair> items, GiftActivity activity) {
		this.items = items;
		this.activity = activity;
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
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A new row is built only when there is no view to recycle; its two children at index 0
		// and 1 are what the lines below fill.
		if (view == null) {
			LinearLayout row = new LinearLayout(activity);
			row.addView(new TextView(activity));
			TextView text = new TextView(activity);
			text.setPadding(10, 0, 0, 0);
			row.addView(text);
			view = row;
		}
		// Both texts are set on every call, so a recycled row never keeps the text of the position
		// it showed before.
		StringPair item = items.get(position);
		((TextView) ((LinearLayout) view).getChildAt(0)).setText(item.getFirst());
		((TextView) ((LinearLayout) view).getChildAt(1)).setText(item.getSecond());
		return view;
	}
}
