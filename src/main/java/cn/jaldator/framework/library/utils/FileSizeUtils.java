/*
 * Reports the size of a file or a whole directory tree as short text such as 1.50KB, summing file
 * lengths recursively and formatting the total in 1024-based units.
 */
package cn.jaldator.framework.library.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;

public class FileSizeUtils {
	
	/**
	 * 获取文件或文件夹的大小
	 * @param path	文件或文件夹的全路径
	 * @return	返回格式化之后的文件或文件夹大小
	 */
	public static String getFileSize(String path) {
		File file = new File(path);
		long folderSize = 0;
		try {
			if (file.isDirectory()) {
				folderSize = getDirectorySize(file);
			} else {
				folderSize = getFileLength(file);
			}
		} catch (Exception e) {
			// A failure anywhere in the tree discards the partial sum, so the result is 0B.
			e.printStackTrace();
			Log.e("获取文件大小","获取失败!");
		}
		return formatSize(folderSize);
	}

	/** 
	* 取得文件大小, 文件不存在时为 0
	* 
	* @param file 
	* @return 
	* @throws Exception 
	*/
	private static long getFileLength(File file) throws Exception {
		long size = 0;
		if (file.exists()) {
			// Opening the file makes an unreadable file throw, which aborts the whole count back
			// in getFileSize.
			FileInputStream fis = new FileInputStream(file);
			try {
				size = file.length();
			} finally {
				fis.close();
			}
		} else {
			Log.e("获取文件大小","文件不存在!");
		}
		return size;
	}

	/** 
	 * 取得文件夹大小
	 * @param f
	 * @return
	 * @throws Exception
	 */
	private static long getDirectorySize(File f) throws Exception {
		long size = 0;
		File flist[] = f.listFiles();
		// listFiles returns null on an I/O error, and such a directory then adds nothing to the
		// total.
		if (flist == null) {
			return size;
		}
		for (int i = 0; i < flist.length; i++) {
			if (flist[i].isDirectory()) {
				size = size + getDirectorySize(flist[i]);
			} else {
				size = size + getFileLength(flist[i]);
			}
		}
		return size;
	}

	/**
	 * 格式化size单位
	 * @param size
	 * @return
	 */
	private static String formatSize(long size) {
		DecimalFormat df = new DecimalFormat("#.00");
		String fileSizeString = "";  
	    // Handled apart because the #.00 pattern alone would print .00 for zero; 1536 bytes
	    // becomes 1.50KB.
	    if(size == 0){
	    	fileSizeString = "0B";
	    }else if (size < 1024L) {  
	        fileSizeString = df.format((double) size) + "B";  
		} else if (size < 1048576L) {  
		    fileSizeString = df.format((double) size / 1024.0) + "KB";  
		} else if (size < 1073741824L) {  
		    fileSizeString = df.format((double) size / 1048576.0) + "MB";  
		} else {  
		    fileSizeString = df.format((double) size / 1073741824.0) + "GB";  
		}
		return fileSizeString;
	}
}
