/*
 * Subclasses give a row layout id and a bind step. The two overrides inflate that layout into a
 * RecyclerViewHolder, then on each bind fill the row from datas and attach a fresh click handler
 * that forwards to the listener.
 */
package cn.jaldator.framework.library.widget.RefreshRecyclerView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * A load-more adapter whose rows all come from one layout (getLayoutId) and are filled by
 * bindView; a tap on a row goes to the OnItemClickListener with the row's data.
 */
public abstract class BaseRecyclerAdapter<T> extends BaseLoadMoreAdapter<T> {

	private OnItemClickListener<T> onItemClickListener;

	public BaseRecyclerAdapter(Context context, List<T> datas, boolean openLoadMore) {
		super(context, datas, openLoadMore);
	}

	protected abstract int getLayoutId();

	protected abstract void bindView(RecyclerViewHolder holder, T t, int position);

	public void setOnItemClickListener(OnItemClickListener<T> onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	@Override
	protected RecyclerViewHolder onCreateItemHolder(ViewGroup parent) {
		// Inflating against parent with attachToRoot false gives the row its layout params from
		// the RecyclerView without adding it; the RecyclerView adds the row itself.
		return new RecyclerViewHolder(LayoutInflater.from(context).inflate(getLayoutId(), parent, false));
	}

	@Override
	protected void onBindItemHolder(final RecyclerViewHolder holder, final int position) {
		// position indexes datas directly, so it must lie inside datas' range.
		final T t = datas.get(position);
		bindView(holder, t, position);
		// A new handler on every bind makes a recycled row report the item it now shows. The
		// listener field is read at tap time, so a listener set after binding still receives taps.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onItemClickListener != null) {
					// position is the value captured at bind time, not looked up again at tap
					// time.
					onItemClickListener.onItemClick(holder, t, position);
				}
			}
		});
	}

	public interface OnItemClickListener<T> {
		void onItemClick(RecyclerViewHolder viewHolder, T t, int position);
	}
}
