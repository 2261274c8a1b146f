/*
 * Deletes a topic or a draft on the server in the background and reports the outcome to a
 * DeleteListener on the UI thread. The constructor used picks the mode: the source form posts to
 * "DeleteTopic" and sends the source as "from", while the isDraft form posts to "DeleteDraft". A
 * loading dialog is shown before the request and dismissed in showResult. The parsed reply is kept
 * in a field that the background step writes and the result step reads.
 */
package cn.jaldator.music.User;

import android.app.Activity;
import android.os.AsyncTask;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class DeleteTask extends AsyncTask<Void, Void, Void>
{
	/**
	 * Written by requestDelete on the worker thread and read by showResult on the UI thread after
	 * the task completes.
	 */
	private JSONObject result;
	private final DeleteListener listener;
	private final Activity activity;
	private LoadingDialog dialog;
	private final String topicId;
	private String source;
	private boolean isDraft=false;
	
	public DeleteTask(final Activity activity, String source, 
			final String topicId, final DeleteListener listener)
	{
		this.activity = activity;
		this.source = source;
		this.topicId = topicId;
		this.listener = listener;
	}
	
	/**
	 * Draft form: source is not set, and isDraft alone decides which action requestDelete calls.
	 */
	public DeleteTask(final Activity activity, final String topicId, boolean isDraft, 
			final DeleteListener listener){
		this.activity = activity;
		this.topicId = topicId;
		this.listener = listener;
		this.isDraft = isDraft;
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();	
		dialog = AppUtils.showLoadingDialog(activity);
	}
	
	@Override
	protected Void doInBackground(final Void... params){
		return requestDelete(params);
	}
	
	protected Void requestDelete(final Void... params)
	{
		final ApiClient client = new ApiClient(activity);
		final MultipartEntity map = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);		
		final UserDataStore ds = new UserDataStore(activity);
		try{
			// Each request carries the stored session values uid, sid, code and btime along with
			// the item id.
			map.addPart("userid", new StringBody(ds.getString("uid")));
			map.addPart("sid", new StringBody(ds.getString("sid")));
			map.addPart("code", new StringBody(ds.getString("code")));
			map.addPart("btime", new StringBody(ds.getString("btime")));
			map.addPart("id", new StringBody(topicId));
			// drafts use their own action and send no source
			if(!isDraft){
				map.addPart("from", new StringBody(source));
				result = client.post("DeleteTopic", map);
			}else{
				result = client.post("DeleteDraft", map);
			}
		}
		catch (Exception ex){
			ex.printStackTrace();		
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(final Void result)
	{
		showResult(result);	
	}
	
	protected void showResult(final Void value)
	{
		super.onPostExecute(value);
		AppUtils.dismissLoadingDialog(activity, dialog);
		
		// When the request throws, result stays null and onError gets the default message.
		if (result != null)
		{
			// A reply without an "error" field defaults to 1 and counts as a failure, so only an
			// explicit 0 reaches onSuccess. For example, {"error":0} with no "msg" calls onSuccess
			// with the built-in success text.
			if (result.optInt("error", 1) != 0)
			{
				listener.onError(result.optString("msg", "删除失败请重试~"));
			}
			else
			{
				listener.onSuccess(result.optString("msg", "删除成功"));
			}
		}
		else
		{
			listener.onError("删除失败请重试~");
		}
	}
	
	public interface DeleteListener
	{
		void onSuccess(final String message);
		
		void onError(final String message);
	}
}
