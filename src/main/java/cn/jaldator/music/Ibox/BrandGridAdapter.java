/*
 * Feeds a grid with one image view per drawable in the list it was given; the list is stored by
 * reference, so count and content always follow that list.
 */
package cn.jaldator.music.Ibox;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

/**
 * 礼盒首页的品牌标志：每格一张已加载的图片。
 */
public class BrandGridAdapter extends BaseAdapter {

	private Activity activity;
	private List<Drawable> drawables;

	public BrandGridAdapter(Activity activity, List<Drawable> drawables) {
		this.activity = activity;
		this.drawables = drawables;
	}

	@Override
	public int getCount() {
		return drawables.size();
	}

	@Override
	public Object getItem(int position) {
		return drawables.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled view is reused as an ImageView, and adjustViewBounds lets each cell keep the
		// image's aspect ratio instead of stretching it.
		ImageView image = view == null ? new ImageView(activity) : (ImageView) view;
		image.setAdjustViewBounds(true);
		image.setImageDrawable(drawables.get(position));
		return image;
	}
}
