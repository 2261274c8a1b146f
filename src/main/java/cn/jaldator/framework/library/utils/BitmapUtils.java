/*
 * Shrinks images in two stages: the decode helpers subsample a file so its longer side, or its
 * width, comes near 600 pixels, then compressBitmap re-encodes the result as JPEG, lowering
 * quality until it fits about 100KB or quality reaches 0.
 */
package cn.jaldator.framework.library.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * 图片压缩,缩放处理
 */

public class BitmapUtils {
	
	/**
	 * 压缩图片
	 * @param image
	 * @return
	 */
	public static Bitmap compressBitmap(Bitmap image) {
		
		if(image == null)
			return null;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		int options = 100;
		// Integer division means 103,000 bytes counts as 100 and stops the loop; the first pass
		// repeats quality 100, then 90, 80 and so on down to 0.
		while ( baos.toByteArray().length / 1024>100 && options >= 0) {	//循环判断如果压缩后图片是否大于100kb,大于继续压缩		
			baos.reset();//重置baos即清空baos
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
			options -= 10;//每次都减少10
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
		return BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片
	}
	
	public static Bitmap decodeSampledFile(String srcPath) {
		BitmapFactory.Options opts = new BitmapFactory.Options(); 
		// The first decode only fills outWidth and outHeight without allocating pixels; the flag
		// is then cleared so the second decode loads the image.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, opts);
		opts.inJustDecodeBounds = false;
		
		int w = opts.outWidth;
		int h = opts.outHeight;
		float hh = 600;//设置高度为600f
		float ww = 600;//设置宽度为600f
		int sampleSize = 1;
		if(w>=h && w >ww){
			// The longer side decides: a 2000x1500 file gives 2000/600 = 3.33, truncated to a
			// sample size of 3.
			sampleSize = (int) (opts.outWidth/ww);
		}else if (w<h && h >hh) {
			sampleSize = (int) (opts.outHeight/hh);
		}
		if(sampleSize<=0)sampleSize=1;
		opts.inSampleSize = sampleSize;//设置缩放
		Bitmap image = BitmapFactory.decodeFile(srcPath, opts);
		return compressBitmap(image);
	}
	
	public static Bitmap decodeSampledFileByWidth(String srcPath) {
		BitmapFactory.Options opts = new BitmapFactory.Options(); 
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, opts);
		opts.inJustDecodeBounds = false;
		
		int w = opts.outWidth;
		float ww = 600;//设置宽度为600f
		int sampleSize = 1;
		// Only width counts, so a 1000x4000 file gets 1000/600 = 1 and keeps its full height.
		if(w >ww){
			sampleSize = (int) (opts.outWidth/ww);
		}
		if(sampleSize<=0)sampleSize=1;
		opts.inSampleSize = sampleSize;//设置缩放
		Bitmap image = BitmapFactory.decodeFile(srcPath, opts);
		return compressBitmap(image);
	}
	
}
