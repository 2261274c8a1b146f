package cn.jaldator.framework.library.data;

import android.app.Activity;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 地域信息数据库服务
 */
public class TerritoryDbHelper extends SQLiteOpenHelper {
	
	private static String 
		dirPath, dbName = "territory.db";
	private Activity activity;
	private SQLiteDatabase database;

	public TerritoryDbHelper(Activity activity) {
		super(activity, dbName, null, 1);
		this.activity = activity;
		this.dirPath = activity.getFilesDir().toString() + "/";
	}

	/**
	 * 确认数据库
	 * @throws IOException
	 */
	public void ensureDatabase() throws IOException {
        if (!isDatabaseReady()) {
            this.getReadableDatabase();
            try {
                copyFromAssets();
            } catch (IOException e) {
                throw new Error("Error copying database");
            }
        }
    }

	/**
	 * 判断数据库是否就绪
	 * @return true or false
	 */
	private boolean isDatabaseReady() {
		SQLiteDatabase checkDb = null;

		try {
			String myPath = dirPath + dbName;

			if (new File(myPath).exists()) {
				checkDb = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
			} else {
				copyFromAssets();
			}

		} catch (SQLiteException e) {
		} catch (IOException e) {
		}

		if (checkDb != null) {
			checkDb.close();
		}

		return checkDb == null ? false : true;
	}

	/**
	 * Copies the database from the assets folder to the app's files directory
	 *
	 * @throws IOException if there is an error reading or writing the database
	 */
	private void copyFromAssets() throws IOException {
		InputStream is = activity.getAssets().open(dbName);
		try {
			String newFileName = dirPath + dbName;
			OutputStream os = new FileOutputStream(newFileName);
			try {
				byte data[] = new byte[1024];
				int len;

				while ((len = is.read(data)) > 0) {
					os.write(data, 0, len);
				}

				os.flush();
			} finally {
				os.close();
			}
		} finally {
			is.close();
		}
	}

	/**
	 * Opens this database for reading and writing.
	 *
	 * @return the opened database
	 * @throws SQLException if there is an error opening the database
	 */
	public SQLiteDatabase openDatabase() throws SQLException {
		database = SQLiteDatabase.openDatabase(dirPath + dbName, null, SQLiteDatabase.OPEN_READWRITE);
		return database;
	}

	@Override
	public synchronized void close() {
		if (database != null) {
			database.close();
		}

		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
