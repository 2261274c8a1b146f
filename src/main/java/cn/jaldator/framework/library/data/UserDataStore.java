/*
 * Wraps a private SharedPreferences file named userdata with typed put and get calls, each of
 * which commits at once. Its contents are mirrored to a DES-encrypted, Java-serialized user.dat
 * file in a jaldator folder, on external storage when mounted and in the app's files directory
 * otherwise. Each construction checks the preferences. When they are empty they are restored from
 * user.dat, and when they hold entries user.dat is rewritten from them. Reading user.dat back
 * accepts only a fixed set of classes.
 */
package cn.jaldator.framework.library.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDataStore {

	/**
	 * Allow-list checked by loadUserData's resolveClass. Number is listed because serializing an
	 * Integer, Long or Float also writes its Number superclass descriptor. Any class outside the
	 * set aborts the whole read.
	 */
	private static final Set<String> USER_DATA_CLASSES = new HashSet<String>(Arrays.asList(
			"java.util.HashMap", "java.util.HashSet", "java.lang.String", "java.lang.Number",
			"java.lang.Integer", "java.lang.Long", "java.lang.Float", "java.lang.Boolean"));

	/**
	 * editor and prefs are two handles on the same userdata file. Puts commit through editor and
	 * gets read through prefs.
	 */
	SharedPreferences.Editor editor; 
	SharedPreferences   prefs;
	private Context context;

	public UserDataStore(Context con) {
		editor = con.getSharedPreferences("userdata", Context.MODE_PRIVATE).edit();
		prefs = con.getSharedPreferences("userdata", Context.MODE_PRIVATE);

		Map<String, ?> props = prefs.getAll();
		// Empty preferences trigger a restore. If loadUserData cannot read the file, it yields
		// null and nothing is restored.
		if (props == null || props.size() == 0) {
			Object data = loadUserData(con);
			if (data instanceof Map) {
				Map<?,?> userMap = (Map<?,?>) data;

				Set<?> set = userMap.entrySet();  
				Iterator<?> iterator = set.iterator();
				while(iterator.hasNext()){  
					Map.Entry entry = (Map.Entry) iterator.next();
					// Dispatches on the runtime class name string. For example, an Integer 5 gives
					// "class java.lang.Integer" and goes to putInt. Values of any type not matched
					// below are dropped.
					String className = entry.getValue().getClass().toString();
					if(className.equals("class java.lang.String")){
						editor.putString((String) entry.getKey(), (String) entry.getValue());
					}else if(className.equals("class java.lang.Integer")){
						editor.putInt((String) entry.getKey(), Integer.parseInt(entry.getValue().toString()));
					}else if(className.equals("class java.lang.Boolean")){
						editor.putBoolean((String) entry.getKey(), (Boolean) entry.getValue());
					}else if(className.equals("class java.lang.Long")){
						editor.putLong((String) entry.getKey(), (Long) entry.getValue());
					}else if(className.equals("class java.lang.Float")){
						editor.putFloat((String) entry.getKey(), (Float) entry.getValue());
					}else if(entry.getValue() instanceof Set){
						editor.putStringSet((String) entry.getKey(), (Set<String>) entry.getValue());
					}
			    }
				// One commit writes all restored entries together.
				editor.commit();
			}
		} else {
			try {
				// Non-empty preferences overwrite user.dat each time the store is built. Later
				// puts do not call saveUserData, so the file reflects the state at the last
				// construction.
				saveUserData(con, props);
			} catch (Exception e) {
			}
		}
		this.context = con;
	}

	public void putJsonArray(JSONArray jsonArray, String k) {
		if (k == null) {
			return;
		}
		String str = null;
		if (jsonArray != null) {
			str = jsonArray.toString();
		}
		editor.putString(k, str);
		editor.commit();
	}

	public JSONArray getJsonArray(String k) {
		JSONArray json = null;
		// A missing key returns "none", which JSONArray cannot parse, so a missing key and
		// unparsable text both give null.
		String str = prefs.getString(k, "none");
		try {
			json = new JSONArray(str);
		} catch (JSONException e) {
		}
		return json;
	}

	public void putJsonObject(JSONObject jsonObject, String k) {
		if (k == null) {
			return;
		}
		String str = null;
		if (jsonObject != null) {
			str = jsonObject.toString();
		}
		editor.putString(k, str);
		editor.commit();
	}

	public JSONObject getJsonObject(String k) {
		JSONObject json = null;
		// The empty-string default fails JSONObject parsing, so a missing key returns null.
		String str = prefs.getString(k, "");
		try {
			json = new JSONObject(str);
		} catch (JSONException e) {
		}
		return json;
	}

	public void putString(String v, String k) {
		if (k == null) {
			return;
		}
		editor.putString(k, v); 
		editor.commit();
	}
	
	public void putBoolean(String key, boolean b){
		if (key == null) {
			return;
		}
		editor.putBoolean(key, b); 
		editor.commit();
	}
	
	public boolean isFirstStep(String b){
		return prefs.getBoolean("firststep", true);
	}

	public String getString(String k) {
		// A missing key reads as the literal "none", not null. getInt and getLong fall back to 0
		// instead.
		return prefs.getString(k, "none");
	}

	public void putInt(int v, String k) {
		if (k == null) {
			return;
		}
		editor.putInt(k, v);
		editor.commit();
	}

	public int getInt(String k) {
		return prefs.getInt(k, 0);
	}

	public void putLong(long v, String k) {
		if (k == null) {
			return;
		}
		editor.putLong(k, v);
		editor.commit();
	}

	public long getLong(String k) {
		return prefs.getLong(k, 0);
	}

	public void clearString(String k) {
		editor.putString(k, null);
		editor.commit();
	}

	public void remove(String k) {
		editor.remove(k);
		editor.commit();
	}

	private static String dataDirectory(Context con) {

		String state = Environment.getExternalStorageState();  
		String path = null;
		if( state.equals( Environment.MEDIA_MOUNTED))
		{
			path = Environment.getExternalStorageDirectory() + "/jaldator/";   
		}else {   
			path = con.getFilesDir().toString() + "/jaldator/";
		}

		return path;
	}

	private static Key createDesKey(String secString) {
		SecretKey key = null;

		try {
			// Only the first 8 bytes of the string's default-charset encoding form the DES key. A
			// string shorter than 8 bytes throws inside SecretKeySpec, and the method returns
			// null.
			key = new SecretKeySpec(secString.getBytes(), 0, 8, "DES");
		} catch (Exception e) {
		} 

		return key;
	}

	private static void saveUserData(Context con, Object data) {
		String userFile = dataDirectory(con) + "user.dat"; 
		File file = new File(userFile);
		// The jaldator folder is created before the stream opens. Failures below are swallowed, so
		// user.dat can be left missing or partly written with no report.
		file.getParentFile().mkdirs();
		FileOutputStream out = null;
		try { 
			out = new FileOutputStream(file);    
			Cipher cipher = Cipher.getInstance("DES");  
			cipher.init(Cipher.ENCRYPT_MODE, createDesKey("jaldator2016"));  
			// The object stream writes through the cipher stream, a buffer and then the file.
			// Closing ooutput closes the cipher stream, which writes the final padded block, so
			// the file is only decryptable after that close.
			ObjectOutputStream ooutput = new ObjectOutputStream(new CipherOutputStream(new BufferedOutputStream(out), cipher));
			ooutput.writeObject(data);  
			ooutput.flush();  
			ooutput.close();
		} catch(IOException e) {  
		} catch (NoSuchAlgorithmException e) {
		} catch (NoSuchPaddingException e) {
		} catch (InvalidKeyException e) {
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}

	}  

	private static Object loadUserData(Context con) {
		Object data = null;
		String userFile = dataDirectory(con) + "user.dat"; 
		File file = new File(userFile);
		FileInputStream in = null;  
		try {
			in = new FileInputStream(file);    
			Cipher cipher = Cipher.getInstance("DES");  
			cipher.init(Cipher.DECRYPT_MODE, createDesKey("jaldator2016"));  
			// This subclass overrides resolveClass so that only names in USER_DATA_CLASSES are
			// loaded. Anything else throws InvalidClassException, which is caught below as an
			// IOException, and the method returns null.
			ObjectInputStream oinput = new ObjectInputStream(new CipherInputStream(new BufferedInputStream(in), cipher)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!USER_DATA_CLASSES.contains(desc.getName())) {
						throw new InvalidClassException(desc.getName());
					}
					return super.resolveClass(desc);
				}
			};  
			data = oinput.readObject();  
			oinput.close();
		} catch (IOException e) {  

		} catch (NoSuchPaddingException e) {

		} catch (NoSuchAlgorithmException e) {

		} catch (InvalidKeyException e) {
		} catch (ClassNotFoundException e) {

		} finally {
			// in is closed again here because an exception before oinput.close would leave the
			// file stream open.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		return data;  
	}
}
