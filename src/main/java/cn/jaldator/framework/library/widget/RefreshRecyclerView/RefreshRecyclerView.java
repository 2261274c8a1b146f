/*
 * The layout builds its own RecyclerView, which fills it, and forwards adapter and layout manager
 * to that view. The caller's refresh interface is adapted to the layout's own callback, and
 * refreshComplete turns the refreshing state off.
 */
package cn.jaldator.framework.library.widget.RefreshRecyclerView;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView inside a swipe-to-refresh layout: pulling the list down at its top calls
 * onRefresh, and refreshComplete hides the spinner again.
 */
public class RefreshRecyclerView extends SwipeRefreshLayout {

	private RecyclerView recyclerView;

	public RefreshRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The list is created in code, so only the constructor that takes attributes exists, as
		// used when the view is inflated from XML.
		recyclerView = new RecyclerView(context);
		addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setAdapter(RecyclerView.Adapter adapter) {
		recyclerView.setAdapter(adapter);
	}

	public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
		recyclerView.setLayoutManager(layoutManager);
	}

	public void setOnRefreshListener(final OnRefreshListener listener) {
		// The caller's listener is wrapped, so it runs whenever the layout fires its own refresh
		// callback.
		super.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				listener.onRefresh();
			}
		});
	}

	public void refreshComplete() {
		// Clearing the refreshing state hides the spinner without calling the refresh listener
		// again.
		setRefreshing(false);
	}

	public interface OnRefreshListener {
		void onRefresh();
	}
}
