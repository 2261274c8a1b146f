package com.umeng.socialize.media;

import android.content.Context;

/**
 * Stand-in for Umeng's share image (com.umeng.socialize.media.UMImage): a drawable or an image
 * address; the stand-in share sends it nowhere.
 */
public class UMImage {

	public UMImage(Context context, int resId) {
	}

	public UMImage(Context context, String url) {
	}
}
