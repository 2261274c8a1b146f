/*
 * Displays one step page: the step's picture, a "step X of Y" caption and, when the pref store's
 * isFirstStep("firststep") check holds, a guide image. It reads its step number, total and picture
 * url from the arguments set by HMPEStep's StepFragmentAdapter. It sizes the picture from the
 * screen width and hides the progress bar once Universal Image Loader finishes, fails or cancels
 * the load.
 */
package cn.jaldator.music.prenataledu;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.music.MusicApplication;
import cn.jaldator.music.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class HMPEStepFragment extends Fragment {
	private int stepIndex;
	private int stepCount;
	private String picUrl;
	private ProgressBar loadingBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.pcpe_hmstep_fragment, null);

		Bundle bundle = getArguments();
		// The arguments must be present; step is already 1-based.
		stepIndex = bundle.getInt("step");
		stepCount = bundle.getInt("stepnum");
		picUrl = bundle.getString("f_picurl");

		TextView stepView = (TextView) rootView.findViewById(R.id.step_step);
		ImageView photoView = (ImageView) rootView.findViewById(R.id.img_step);
		loadingBar = (ProgressBar) rootView.findViewById(R.id.waiting_bar);

		// The height is 1.17 times the width; a 720 px screen gives (int) 842.4 = 842 px, and
		// FIT_XY stretches the picture to fill that box.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				MusicApplication.screenWidth,
				(int) (MusicApplication.screenWidth * 1.17f));
		photoView.setLayoutParams(layoutParams);
		photoView.setScaleType(ImageView.ScaleType.FIT_XY);
		// With an empty url nothing is loaded, and the progress bar stays as the layout sets it.
		if (!TextUtils.isEmpty(picUrl)) {
			AppUtils.loadImage(picUrl, photoView, null, 0);
			ImageLoader.getInstance()
					.displayImage(
							picUrl,
							photoView,
							 ((MusicApplication) getActivity().getApplicationContext())
									.buildImageOptions(),
									new ImageLoadingListener() {
										@Override
										public void onLoadingStarted(String imageUri, View view) {
											
										}
										
										@Override
										public void onLoadingComplete(String imageUri, View view,
												Bitmap loadedImage) {
											// Every outcome that ends the load hides the progress
											// bar.
											loadingBar.setVisibility(View.GONE);
										}
										
										@Override
										public void onLoadingCancelled(String imageUri, View view) {
											loadingBar.setVisibility(View.GONE);

										}
										
										@Override
										public void onLoadingFailed(String imageUri, View view,
												FailReason failReason) {
											loadingBar.setVisibility(View.GONE);
										}
									});
		}

		// For example, step 2 of 5 shows "第2步,共5步".
		stepView.setText("第" + stepIndex + "步,共" + stepCount + "步");

		ImageView stepGuide = (ImageView) rootView
				.findViewById(R.id.step_guide);
		// Once the guide has been shown, "firststep" is stored as false, so pages built later hide
		// it.
		if(MusicApplication.getInstance().getPrefStore(getActivity()).isFirstStep("firststep")){
			stepGuide.setVisibility(View.VISIBLE);
			MusicApplication.getInstance().getPrefStore(getActivity()).putBoolean("firststep", false);
		}else{
			stepGuide.setVisibility(View.GONE);
		}

		return rootView;
	}
}
