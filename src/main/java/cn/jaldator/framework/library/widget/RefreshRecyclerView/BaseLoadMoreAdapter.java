package cn.jaldator.framework.library.widget.RefreshRecyclerView;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a list with an optional header, an empty view shown while there is no data, and,
 * when load-more is open, a footer after the data. The footer shows the loading view and asks
 * for the next page when it comes into sight, or shows the load-end view once setLoadEndView has
 * said there is no more.
 */
public abstract class BaseLoadMoreAdapter<T> extends RecyclerView.Adapter<RecyclerViewHolder> {

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_HEADER = 1;
	private static final int TYPE_EMPTY = 2;
	private static final int TYPE_FOOTER = 3;

	protected Context context;
	protected List<T> datas;
	private boolean openLoadMore;
	private View headerView;
	private View emptyView;
	private FrameLayout footerView;
	private boolean loading;
	private boolean loadEnd;
	private OnLoadMoreListener onLoadMoreListener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public BaseLoadMoreAdapter(Context context, List<T> datas, boolean openLoadMore) {
		this.context = context;
		this.datas = datas == null ? new ArrayList<T>() : datas;
		this.openLoadMore = openLoadMore;
		footerView = new FrameLayout(context);
		footerView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	protected abstract RecyclerViewHolder onCreateItemHolder(ViewGroup parent);

	protected abstract void onBindItemHolder(RecyclerViewHolder holder, int position);

	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		this.onLoadMoreListener = onLoadMoreListener;
	}

	public void addHeaderView(View headerView) {
		this.headerView = headerView;
		notifyDataSetChanged();
	}

	public void setEmptyView(View emptyView) {
		this.emptyView = emptyView;
	}

	public void setNewData(List<T> datas) {
		this.datas = datas == null ? new ArrayList<T>() : datas;
		loading = false;
		notifyDataSetChanged();
	}

	public void setLoadMoreData(List<T> moreDatas) {
		datas.addAll(moreDatas);
		loading = false;
		notifyDataSetChanged();
	}

	public void setLoadingView(int layoutId) {
		setFooter(layoutId);
		loadEnd = false;
	}

	public void setLoadEndView(int layoutId) {
		setFooter(layoutId);
		loadEnd = true;
	}

	private void setFooter(int layoutId) {
		footerView.removeAllViews();
		LayoutInflater.from(context).inflate(layoutId, footerView, true);
		loading = false;
	}

	private int headerCount() {
		return headerView == null ? 0 : 1;
	}

	@Override
	public int getItemCount() {
		if (datas.isEmpty()) {
			return headerCount() + (emptyView == null ? 0 : 1);
		}
		return headerCount() + datas.size() + (openLoadMore ? 1 : 0);
	}

	@Override
	public int getItemViewType(int position) {
		if (position < headerCount()) {
			return TYPE_HEADER;
		}
		if (datas.isEmpty()) {
			return TYPE_EMPTY;
		}
		return position - headerCount() < datas.size() ? TYPE_ITEM : TYPE_FOOTER;
	}

	@Override
	public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		switch (viewType) {
		case TYPE_HEADER:
			return new RecyclerViewHolder(headerView);
		case TYPE_EMPTY:
			return new RecyclerViewHolder(emptyView);
		case TYPE_FOOTER:
			return new RecyclerViewHolder(footerView);
		default:
			return onCreateItemHolder(parent);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerViewHolder holder, int position) {
		int viewType = getItemViewType(position);
		if (viewType == TYPE_ITEM) {
			onBindItemHolder(holder, position - headerCount());
		} else if (viewType == TYPE_FOOTER && !loading && !loadEnd && onLoadMoreListener != null) {
			// The footer has come into sight: ask for the next page once, after this layout pass.
			loading = true;
			handler.post(new Runnable() {
				@Override
				public void run() {
					onLoadMoreListener.onLoadMore(true);
				}
			});
		}
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		// In a grid the header, the empty view and the footer take a whole row.
		if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
			final GridLayoutManager grid = (GridLayoutManager) recyclerView.getLayoutManager();
			grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					return getItemViewType(position) == TYPE_ITEM ? 1 : grid.getSpanCount();
				}
			});
		}
	}

	public interface OnLoadMoreListener {
		void onLoadMore(boolean fromScroll);
	}
}
