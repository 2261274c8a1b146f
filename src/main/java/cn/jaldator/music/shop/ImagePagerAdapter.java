/*
 * Supplies the banner pages of an auto-scrolling pager from a JSON array whose entries carry an
 * "img" URL. In infinite mode getCount reports Integer.MAX_VALUE and getRealPosition folds each
 * pager position back into the array with a modulo, so the pager can keep moving forward past the
 * last entry. getView reuses recycled views through a ViewHolder kept in the view's tag. It loads
 * each image asynchronously with the Universal Image Loader and hides the page's progress bar once
 * loading ends.
 */
package cn.jaldator.music.shop;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.jaldator.framework.library.widget.autoscrollviewpager.RecyclingPagerAdapter;
import cn.jaldator.music.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.json.JSONArray;

public class ImagePagerAdapter extends RecyclingPagerAdapter {

	private Context context;
	/**
	 * Number of entries in data. The constructor and setData keep it in step with the array, and
	 * getRealPosition uses it as the modulo divisor.
	 */
	private int count;
	private boolean infinite;
	/**
	 * Read once in the constructor, where the context is cast to Activity, so the adapter must be
	 * built with an Activity.
	 */
	private int screenWidth;

	private static class ViewHolder {

		ImageView image;

		ProgressBar progressBar;
	}

	private JSONArray data;

	@Override
	public int getItemPosition(Object object) {
		return super.getItemPosition(object);
	}

	public ImagePagerAdapter(Context context, boolean infinite, JSONArray data) {
		this.context = context;
		this.count = data.length();
		this.infinite = infinite;
		this.data = data;
		screenWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
	}

	/**
	 * Replaces the array and its length together so that getRealPosition keeps indexing within the
	 * new data.
	 */
	public void setData(JSONArray data) {
		this.count = data.length();
		this.data = data;
	}

	@Override
	public int getCount() {
		// Infinite loop
		return infinite ? Integer.MAX_VALUE : count;
	}

	/**
	 * Maps an adapter position to an index in data.
	 */
	private int getRealPosition(int position) {
		// Example: with 3 entries, position 7 maps to 7 % 3 = 1, the second entry. Without
		// infinite mode, positions already match the array indices.
		return infinite ? position % count : position;
	}

	@Override
	public View getView(int position, View view, ViewGroup container) {
		final ViewHolder holder;
		// A null view means nothing was recycled, so the item layout is inflated and its children
		// are cached in a new holder. Otherwise the holder saved in the tag is reused and no
		// lookups are repeated.
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(
					R.layout.flash_view_item, null);

			holder.image = (ImageView) view.findViewById(R.id.adv_image);
			// Until the image arrives, the frame height is two fifths of the screen width, for
			// example 1080 * 2 / 5 = 432 px.
			holder.image.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, screenWidth * 2 / 5));
			holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.progressBar = (ProgressBar) view
					.findViewById(R.id.waiting_bar);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		holder.image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		// Only a URL longer than one character is handed to the loader, which caches it in memory
		// and on disk. Anything shorter shows the default drawable instead.
		if (data.optJSONObject(getRealPosition(position)).optString("img")
				.length() > 1) {
			ImageLoader.getInstance().displayImage(
					data.optJSONObject(getRealPosition(position)).optString(
							"img"),
					holder.image,
					new DisplayImageOptions.Builder().cacheInMemory(true)
							.cacheOnDisk(true)
							.displayer(new SimpleBitmapDisplayer()).build(),
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {

							if (holder.progressBar != null) {
								holder.progressBar.setVisibility(View.GONE);
							}
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {

							// Once the bitmap is in, the fixed placeholder height is replaced so
							// the image fills its parent.
							holder.image
									.setLayoutParams(new RelativeLayout.LayoutParams(
											RelativeLayout.LayoutParams.MATCH_PARENT,
											RelativeLayout.LayoutParams.MATCH_PARENT));
							if (holder.progressBar != null) {
								holder.progressBar.setVisibility(View.GONE);
							}
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {

							if (holder.progressBar != null) {
								holder.progressBar.setVisibility(View.GONE);
							}
						}
					});
		}

		else {

			holder.image.setImageResource(R.drawable.bbs_default);
		}

		return view;
	}

}
