/*
 * Lets the user fill in and submit a wish: phone, name, a wish type and a wish picked from wheels,
 * and free text. On start a LoadConfigTask fetches "wishconfig", whose "type" object supplies
 * typeNames (type id to display name) and subTypes (type id to an array of wish names).
 * showTypeWheel and showWishWheel reuse one wheel and one OK button, and selectedType links them,
 * so a type must be chosen before the wish list can be built. The send button checks every field,
 * encodes them into a query string and hands it to SendWishTask, which clears the form on success.
 */
package cn.jaldator.music.Wish;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AdvView;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.widget.Wheel.ArrayWheelAdapter;
import cn.jaldator.framework.library.widget.Wheel.OnWheelChangedListener;
import cn.jaldator.framework.library.widget.Wheel.WheelView;
import cn.jaldator.music.R;

import com.baidu.mobstat.StatService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WishSendActivity extends Activity {
	private BackButtonBinder helper;
	private LoadConfigTask configTask;
	private SendWishTask sendTask;
	private Activity activity;
	private ApiClient netClient;
	private EditText phoneInput;
	private EditText nameInput;
	private TextView typeText;
	private TextView wishText;
	private EditText contentInput;
	private String wishId;
	/**
	 * These two flags tell the shared wheel's listeners which mode is active, so a listener left
	 * over from the other mode ignores wheel changes.
	 */
	private boolean selectingType;
	private boolean selectingWish;
	/**
	 * Key of the chosen type in typeNames; showWishWheel uses it to look up subTypes. It is null
	 * until a type is picked, and again after a successful send.
	 */
	private String selectedType;
	private JSONObject typeNames;
	private JSONObject subTypes;

	@SuppressWarnings({ "deprecation" })
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wish_send_view);
		activity = this;
		netClient = new ApiClient(this);
		helper = new BackButtonBinder(this);
		helper.bindGoBack();
		
		AdvView advView = new AdvView(this);
		advView.showAdv();
		
		TextView headTitle = (TextView) activity.findViewById(R.id.album_title);
		wishId = getIntent().getStringExtra("aid");
		headTitle.setText("许愿树");
		
		// Checks run in the order phone, name, type, wish, content and stop at the first empty
		// field with that field's message.
		Button jsButton = (Button) activity.findViewById(R.id.js_button);		
		jsButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(final View view) {
				if (phoneInput.getText().length() == 0) {
					WishSendActivity.showMessage(activity,"电话号码不能为空");
					return;
				}
				
				if (nameInput.getText().length() == 0) {
					WishSendActivity.showMessage(activity,"姓名不能为空");
					return;
				}
				
				if (typeText.getText().length() == 0) {
					WishSendActivity.showMessage(activity,"愿望类型不能为空");
					return;
				}
				
				if (wishText.getText().length() == 0) {
					WishSendActivity.showMessage(activity,"愿望不能为空");
					return;
				}
				
				if (contentInput.getText().length() == 0) {
					WishSendActivity.showMessage(activity,"愿望内容不能为空");
					return;
				}
				
				// Each value is URL-encoded because this string is appended to the action name in
				// SendWishTask. The type and the wish are sent as their display texts, and windex is always 1.
				String data = "name="+encodeParam(nameInput.getText().toString())
						+"&type="+encodeParam(typeText.getText().toString())
						+"&wish="+encodeParam(wishText.getText().toString())
						+"&windex=1&content="+encodeParam(contentInput.getText().toString())
						+"&phone="+encodeParam(phoneInput.getText().toString());
				submitWish(data);
			}
		});

		// These views are looked up after the send listener is attached. That works because the
		// listener reads them only on click, after onCreate has finished.
		phoneInput = (EditText) activity.findViewById(R.id.phone_text);
		nameInput = (EditText) activity.findViewById(R.id.name_text);
		typeText = (TextView) activity.findViewById(R.id.type_text);
		wishText= (TextView) activity.findViewById(R.id.wish_text);
		contentInput = (EditText) activity.findViewById(R.id.content_text);
		typeText.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(final View view) {
				// Hides the soft keyboard before the wheel panel opens over the form.
				InputMethodManager imm = (InputMethodManager) getApplicationContext(). 
						getSystemService(Context.INPUT_METHOD_SERVICE); 
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				showTypeWheel();
			}
		});
		wishText.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(final View view) {
				InputMethodManager imm = (InputMethodManager) getApplicationContext(). 
						getSystemService(Context.INPUT_METHOD_SERVICE); 
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				showWishWheel();
			}
		});
		loadConfig();
	}
	
	public void showTypeWheel() {
		// Without the config there is nothing to list, so it is loaded again.
		if (typeNames == null) {
			loadConfig();
			return;
		}
		selectingType = true;
		selectingWish = false;
		// The same wheelView, panel and OK button are reused by showWishWheel. The second and
		// third wheels are hidden because only one column is used.
		final WheelView typeWheel = (WheelView) activity.findViewById(R.id.wheelView);
		final LinearLayout selectLayout = (LinearLayout) activity.findViewById(R.id.select_type_layout);
		WheelView secondWheel = (WheelView) activity.findViewById(R.id.wheelView2);
		WheelView thirdWheel = (WheelView) activity.findViewById(R.id.wheelView3);
		secondWheel.setVisibility(View.GONE);
		thirdWheel.setVisibility(View.GONE);
		final Button typeButton = (Button) activity.findViewById(R.id.button_type_ok);
		
		selectLayout.setVisibility(View.VISIBLE);
		// names and ids are parallel arrays filled in keys() order, so wheel index i maps back to
		// a type id. For example, init {"3":"A","5":"B"} iterated as 3 then 5 gives names
		// ["A","B"] and ids ["3","5"].
		Iterator keys = typeNames.keys(); 	
		final String[] names = new String[typeNames.length()];
		final String[] ids = new String[typeNames.length()];
		for (int i=0;i<typeNames.length();i++) {
			String key = keys.next().toString();					
			names[i] = typeNames.optString(key);  
			ids[i] = key;
		}

		typeWheel.setVisibleItems(5);
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(names);
		typeWheel.setAdapter(adapter);
		// Updates the label and selectedType live as the wheel turns, but only while selectingType
		// is true.
		final OnWheelChangedListener listener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if(selectingType) {
					typeText.setText(names[newValue]);
					selectedType = ids[newValue];
				}
			}
		};
		typeWheel.addChangingListener(listener);
		// This replaces any earlier OK handler. If no type was chosen yet, entry 0 is taken. The
		// wish text is cleared because the old wish came from another type's list, and the
		// listener is removed so later wheel use does not change the type.
		typeButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(final View view) {
				selectLayout.setVisibility(View.GONE);
				if (selectedType == null) {
					typeText.setText(names[0]);
					selectedType = ids[0];
				}
				wishText.setText("");
				typeWheel.removeChangingListener(listener);
			}
		});
	}
	
	public void showWishWheel() {
		selectingType = false;
		selectingWish = true;
		final WheelView wishWheel = (WheelView) activity.findViewById(R.id.wheelView);
		final LinearLayout selectLayout = (LinearLayout) activity.findViewById(R.id.select_type_layout);
		WheelView secondWheel = (WheelView) activity.findViewById(R.id.wheelView2);
		WheelView thirdWheel = (WheelView) activity.findViewById(R.id.wheelView3);
		secondWheel.setVisibility(View.GONE);
		thirdWheel.setVisibility(View.GONE);
		final Button wishButton = (Button) activity.findViewById(R.id.button_type_ok);
				
		// Nothing is shown until a type exists, because the wish list comes from subTypes under
		// selectedType.
		if (selectedType == null) {
			WishSendActivity.showMessage(activity,"请先选择愿望类型");
			return;
		}
		selectLayout.setVisibility(View.VISIBLE);
		
		// The array stored under the selected type id fills the wheel in its own order.
		JSONArray array = subTypes.optJSONArray(selectedType);		
		final String[] names = new String[array.length()];
		for (int i=0;i<array.length();i++) {			
			names[i] = array.optString(i); 
		}
		
		wishWheel.setVisibleItems(5);
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(names);
		wishWheel.setAdapter(adapter);
		final OnWheelChangedListener listener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if(selectingWish) {
					wishText.setText(names[newValue]);
				}
			}
		};
		wishWheel.addChangingListener(listener);
		
		wishButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(final View view) {
				selectLayout.setVisibility(View.GONE);
				// If the wheel was never turned, the first wish in the list is used, the same
				// default the type wheel applies.
				if(wishText.getText().toString().equals("")){
					wishText.setText(names[0]);
				}
				wishWheel.removeChangingListener(listener);
			}
		});
	}
	
	/**
	 * Starts a config load when a connected network is reported. Otherwise it only shows a dialog
	 * and leaves typeNames unchanged; while typeNames is null, a tap on the type field calls this
	 * again.
	 */
	public void loadConfig() {
		if (isNetworkAvailable(activity)) {
			configTask = new LoadConfigTask();
			configTask.execute("");
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(activity.getResources().getText(R.string.app_name))
				.setMessage("请将您手机的移动数据或WIFI打开")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.cancel();
					}
				}).show();
		}
	}
	
	/**
	 * Uses the same network check as loadConfig. Nothing is sent while offline, and the form keeps
	 * its contents.
	 */
	public void submitWish(final String data) {
		if (isNetworkAvailable(activity)) {
			sendTask = new SendWishTask();
			sendTask.execute(data);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(activity.getResources().getText(R.string.app_name))
				.setMessage("请将您手机的移动数据或WIFI打开")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.cancel();
					}
				}).show();
		}
	}
	
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected();
    }

	/**
	 * URLEncoder escapes "&" and "=" and turns spaces into "+", so a value cannot split the query
	 * string; for example "a&b c" becomes "a%26b+c". UTF-8 is always supported by the JVM, so the
	 * checked exception is rethrown as an unchecked one.
	 */
	private static String encodeParam(final String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(activity);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(activity);
	}
	
	@Override
	public void onDestroy() {
		if (configTask != null) {
			// cancel(true) may interrupt the config request. onPostExecute will not run
			// afterwards, so the dialog is dismissed here.
			configTask.cancel(true);
			AppUtils.dismissLoadingDialog(activity, configTask.progressDialog);
		}
		if (sendTask != null) {
			// Not interrupted, so a wish already on its way still reaches the server.
			sendTask.cancel(false);
			AppUtils.dismissLoadingDialog(activity, sendTask.progressDialog);
		}
		super.onDestroy();
	}

	/**
	 * Shows a message with a single dismiss button. It is used for validation errors, config
	 * failures and server replies.
	 */
	public static void showMessage(final Activity act, final String message) {
		new AlertDialog.Builder(act).setMessage(message)
				.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int which) {
						dialog.cancel();
					}
				}).show();
	}
	
	/**
	 * Fetches the wish configuration without a request body and, on the UI thread, stores its
	 * parts in typeNames and subTypes.
	 */
	private class LoadConfigTask extends AsyncTask<String, Void, String> {
		private LoadingDialog progressDialog;
        JSONObject response;

        @Override
        protected void onPreExecute() {
            progressDialog = AppUtils.showLoadingDialog(activity);
        }

        @Override
        protected String doInBackground(String[] objects) {
        	final ApiClient client = new ApiClient(activity);
        	try {
        		// The cast fixes the type of the null argument as MultipartEntity.
        		response = client.post("wishconfig", (MultipartEntity) null);                
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs in place of onPostExecute once the task is cancelled, so the dialog is closed here
         * too.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            AppUtils.dismissLoadingDialog(activity, progressDialog);
        }

        @Override
        protected void onPostExecute(String echo) {
            applyConfig(echo);
        }

        protected void applyConfig(final String echo) {   
        	AppUtils.dismissLoadingDialog(activity, progressDialog);        	
        	
            // A null response leaves typeNames as it was, so while it is still null the next tap
            // on the type field reloads the config.
            if (response != null) {				
            	JSONObject typeConfig = response.optJSONObject("type");
            	typeNames = typeConfig.optJSONObject("init");
            	subTypes = typeConfig.optJSONObject("childs");
            } else {
            	showMessage(activity, "愿望配置加载失败，请检查网络后重试");
            }
        }
    }
	
	/**
	 * Sends the encoded form and shows the server's message. The form is cleared only when the
	 * error code is 0.
	 */
	private class SendWishTask extends AsyncTask<String, Void, String> {
		private LoadingDialog progressDialog;
        JSONObject response;

        @Override
        protected void onPreExecute() {
            progressDialog = AppUtils.showLoadingDialog(activity);
        }

        @Override
        protected String doInBackground(String[] objects) {
        	final ApiClient client = new ApiClient(activity);
        	try {
        		// The whole form travels in the action string, with no body. For example, data
        		// "name=x&type=y..." makes the action "wishwrite&name=x&type=y...".
        		response = client.post("wishwrite&" + objects[0], (MultipartEntity) null);                
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            AppUtils.dismissLoadingDialog(activity, progressDialog);
        }

        @Override
        protected void onPostExecute(String echo) {
            showResult(echo);
        }

        protected void showResult(final String echo) {   
        	AppUtils.dismissLoadingDialog(activity, progressDialog);        	
        	
            if (response != null) {	
            	String message =response.optString("msg");
            	// optInt returns 0 when "error" is missing, so a reply without it counts as
            	// success and clears the form. The message is shown in both cases, and it is ""
            	// when "msg" is missing.
            	int errorNum = response.optInt("error");
            	showMessage(activity, message);
            	if (errorNum == 0) {
            		phoneInput.setText("");
            		nameInput.setText("");
            		typeText.setText("");
            		wishText.setText("");
            		contentInput.setText("");
            		// Resetting selectedType means a type must be chosen again before the wish
            		// wheel opens.
            		selectedType = null;
            	}
            } else {
            	// A null response means the request threw or gave no reply. The form keeps its
            	// contents so it can be sent again.
            	showMessage(activity, "愿望发送失败，请稍后重试");
            }
        }
    }
}
