package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for Umeng's sign-in (com.umeng.socialize.UMShareAPI). No platform app is reached: an
 * authorisation completes at once with the account written in stubs/data/oauth.properties (or the
 * file named by the system property jaldator.oauth), whatever the platform, and hands its keys to
 * the listener's onComplete, as the platform would.
 */
public class UMShareAPI {

	private static UMShareAPI instance;

	public static synchronized UMShareAPI get(Context context) {
		if (instance == null) {
			instance = new UMShareAPI();
		}
		return instance;
	}

	/** Authorisation only (action 0 in the SDK). */
	public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
		authorize(platform, 0, listener);
	}

	/** Authorisation with the account's profile (action 2 in the SDK). */
	public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
		authorize(platform, 2, listener);
	}

	/** Nothing is kept between authorisations, so there is nothing to drop. */
	public void deleteOauth(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
	}

	/** No platform activity is started, so no result comes back to it. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private void authorize(SHARE_MEDIA platform, int action, UMAuthListener listener) {
		listener.onStart(platform);
		Map<String, String> account = new HashMap<String, String>();
		try {
			Properties properties = new Properties();
			Reader reader = new InputStreamReader(new FileInputStream(accountFile()), "UTF-8");
			try {
				properties.load(reader);
			} finally {
				reader.close();
			}
			for (String key : properties.stringPropertyNames()) {
				account.put(key, properties.getProperty(key));
			}
		} catch (IOException e) {
			listener.onError(platform, action, e);
			return;
		}
		listener.onComplete(platform, action, account);
	}

	/** jaldator.oauth when set, else stubs/data/oauth.properties in the working folder or above it. */
	private static File accountFile() {
		String path = System.getProperty("jaldator.oauth");
		if (path != null) {
			return new File(path);
		}
		File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
		while (dir != null) {
			File file = new File(dir, "stubs/data/oauth.properties");
			if (file.exists()) {
				return file;
			}
			dir = dir.getParentFile();
		}
		return new File("stubs/data/oauth.properties");
	}
}
