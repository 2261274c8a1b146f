package com.umeng.socialize.media;

/**
 * Stand-in for Umeng's shared web page (com.umeng.socialize.media.UMWeb): an address with title,
 * thumbnail and description; the stand-in share sends it nowhere.
 */
public class UMWeb {

	public UMWeb(String url) {
	}

	public void setTitle(String title) {
	}

	public void setThumb(UMImage thumb) {
	}

	public void setDescription(String description) {
	}
}
