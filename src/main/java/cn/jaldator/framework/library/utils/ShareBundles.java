/*
 * Builds Bundles of share data under fixed string keys: "content" and "url" always, plus an image
 * URL or image resource id, and optionally "title" and "platform". Code reading these bundles must
 * use the same key names.
 */
package cn.jaldator.framework.library.utils;

import android.os.Bundle;

public class ShareBundles {	
	public static Bundle newBundle(String content,String url,String imageurl){
		Bundle b=new Bundle();
		b.putString("url", url);
		b.putString("content", content);
		b.putString("imageurl", imageurl);
		return b;
	}
	/**
	 * Stores the image as an int under "imageid" instead of a URL string, so this bundle has no
	 * "imageurl" key.
	 */
	public static Bundle newBundleWithImageId( String content, String url,int imageid){
		Bundle b=new Bundle();
		b.putString("url", url);
		b.putString("content", content);
		b.putInt("imageid", imageid);		
		return b;
	}	
	public static Bundle newBundleWithTitle( String content, String url,String title,String imageurl){
		Bundle b=new Bundle();
		b.putString("url", url);
		b.putString("content", content);
		b.putString("title", title);
		b.putString("imageurl", imageurl);
		return b;
	}	
	public static Bundle newBundleWithPlatform(String content,String url,String title,String imageurl,String platform ){
		Bundle b=new Bundle();
		b.putString("url", url);
		b.putString("content", content);
		b.putString("title", title);
		b.putString("imageurl", imageurl);
		b.putString("platform",platform);
		return b;
	}

}
