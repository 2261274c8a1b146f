/*
 * Resolves a jaldator folder on external storage when it is mounted, or under the app's internal
 * files directory otherwise, and creates, checks, deletes and writes files relative to it. All
 * instance methods take names relative to that folder. writeFile builds on exists and createFile
 * before writing.
 */
package cn.jaldator.framework.library.data;

import android.content.Context;
import android.os.Environment;

import cn.jaldator.framework.library.utils.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class FileStore {

	private int mode = 1;
	private String baseDir;

	public FileStore(Context mContext ){
		String state = Environment.getExternalStorageState();  
		if( state.equals( Environment.MEDIA_MOUNTED)){
			// baseDir ends with a slash, so a name such as "logs/a.txt" becomes
			// .../jaldator/logs/a.txt.
			baseDir = Environment.getExternalStorageDirectory() + "/jaldator/";   
		}else{   
			baseDir = mContext.getFilesDir().toString() + "/jaldator/";
		}
	}

	/**
	 * Create File
	 */
	public File createFile(String fileName) throws IOException{
		File file = new File (baseDir + fileName);
		// mkdirs builds the jaldator folder and any subfolders in fileName. createNewFile then
		// makes an empty file, and returns false without error if the file already exists.
		file.getParentFile().mkdirs();
		file.createNewFile();
		return file;
	}   

	/**
	 * 文件是否存在
	 * @param fileName
	 * @return true or false
	 */
	public boolean exists(String fileName) {
		File file = new File(baseDir + fileName);
		return file.exists();
	}

	/**
	 * 绝对路径删除文件
	 * @param fileName
	 */
	public static void deleteAbsolute(String fileName) {
		File file = new File(fileName);
		if (!file.exists()) {
			return;
		}

		if (file.isFile()) {
			file.delete();
		}   

		file.delete();
	}

	/**
	 * 基本路径删除文件
	 * @param fileName
	 */
	public void deleteFromBaseDir(String fileName) {
		File file = new File(baseDir + fileName );
		if (!file.exists()) {
			return;
		}

		file.delete();
	}

	/**
	 * 写入数据至文件
	 * @param fileName
	 * @param content
	 */
	public void writeFile(String fileName, String content) {
		File file = null;
		// If createFile fails, the write ends silently. Otherwise the whole file is replaced,
		// because FileOutputStream opens without append.
		if (!exists(fileName)) {
			try {
				file = createFile(fileName);
			} catch (IOException e2) {
				return;
			}
		} else {
			file = new File(baseDir + fileName);
		}

		if (file == null) return;

		FileOutputStream out = null;
		OutputStreamWriter osw = null;
		try {
			out = new FileOutputStream(file);
			osw = new OutputStreamWriter(out);

			// The encoded content sits between two AppUtils.padding(5) values, so anything reading
			// the file sees it framed at both ends.
			osw.write(AppUtils.padding(5)
					+ AppUtils.encode(content)
					+ AppUtils.padding(5));

			osw.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}
}
