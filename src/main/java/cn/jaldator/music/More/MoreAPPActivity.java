/*
 * Lists recommended apps fetched from the server and opens an app's link when its row is tapped.
 * onLoader sets up the client and the shared apps list, then loadApps starts an AppLoadTask and at
 * once binds that list to the ListView through AppAdapter. The task fetches in the background into
 * its own field, then on the main thread copies the result into the shared list and redraws it.
 * onDestroy cancels a running task and closes its loading dialog.
 */
package cn.jaldator.music.More;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AdvView;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.model.AppInfo;
import cn.jaldator.music.R;

import com.baidu.mobstat.StatService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class MoreAPPActivity extends BasicActivity {
   /**
    * Set in onLoader and used as the context by loadApps, showApps and the task.
    */
   private Activity activity;
   private ListView listView;
   private AppLoadTask loadTask;
   private AppAdapter adapter;

   /**
    * Created once in onLoader; the adapter wraps this same object, so showResult refills it in
    * place rather than replacing it.
    */
   private ArrayList<AppInfo> apps;
   private ApiClient netClient;

   /**
    * The task is started before showApps binds the adapter, but onPostExecute is posted to the
    * main thread and runs only after this method returns, so adapter is set when showResult uses
    * it. Without a network an error is shown, no task runs and no adapter is bound.
    */
   public void loadApps() {
      if (isNetworkAvailable(activity)) {
         this.loadTask = new AppLoadTask();
         this.loadTask.execute(new String[] {""});
         showApps(apps);
      }
      else {
         AppUtils.showNetworkError(this.activity, false);
      }
   }

   public void showApps(ArrayList<AppInfo> apps) {
      listView = (ListView)activity.findViewById(R.id.tool_listView);
      adapter = new AppAdapter(activity, apps, listView);
      listView.setAdapter(adapter);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // ArrayAdapter reports each row's position as its id, so this indexes apps by the
            // tapped row.
            String link = apps.get((int)id).getLink();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
            startActivity(intent);
         }
      });
   }

   /**
    * Runs on the task's background thread. A protocol, JSON or IO failure prints its stack trace
    * and returns the empty list made first, so the screen shows no apps rather than failing.
    */
   public ArrayList<AppInfo> fetchApps(String action, String params) {
      ArrayList<AppInfo> appList = new ArrayList<AppInfo>();
      try {
         this.netClient.request(action, params);
         appList = this.netClient.getAppList();
      }
      catch (ClientProtocolException e) {
         e.printStackTrace();
      }
      catch (JSONException e) {
         e.printStackTrace();
      }
      catch (IOException e) {
         e.printStackTrace();
      }
      return appList;
   }

   public static boolean isNetworkAvailable(Context context) {
      NetworkInfo networkInfo = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
      return (networkInfo != null) && (networkInfo.isConnected());
   }

   /**
    * The String result is always null; the fetched list travels from doInBackground to
    * onPostExecute through the fetched field instead.
    */
   private class AppLoadTask extends AsyncTask<String, Integer, String> {
      private ArrayList<AppInfo> fetched;
      private LoadingDialog  progressDialog;

      @Override
      protected String doInBackground(String... params) {
         return fetchCommendImgs(params);
      }

      protected String fetchCommendImgs(String... params) {
         fetched = fetchApps("GetCommendImg", "&mobile_type=0");
         return null;
      }

      protected void onPostExecute(String result) {
         showResult(result);
      }

      protected void onPreExecute() {
          progressDialog = AppUtils.showLoadingDialog(activity);
      }

      /**
       * AsyncTask skips onPostExecute after a cancel, so the dialog opened in onPreExecute is
       * closed here instead.
       */
      protected void onCancelled() {
         super.onCancelled();
         AppUtils.dismissLoadingDialog(MoreAPPActivity.this.activity, this.progressDialog);
      }

      protected void showResult(String result) {
         // Each load replaces the list on the main thread, then the list is redrawn.
         apps.clear();
         apps.addAll(fetched);
         adapter.notifyDataSetChanged();
         AppUtils.dismissLoadingDialog(MoreAPPActivity.this.activity, this.progressDialog);
      }
   }

   /**
    * Each getView call inflates a new more_app_cell and fills in the title, the indented
    * description and the image.
    */
   public class AppAdapter extends ArrayAdapter<AppInfo> {
      private Activity activity;
      int selectedIndex = 0;

      public AppAdapter(Activity activity, List<AppInfo> objects, ListView listView) {
         super(activity, 0, objects);
         this.activity = activity;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         View view = inflater.inflate(R.layout.more_app_cell, null);
         TextView titleView = (TextView)view.findViewById(R.id.tool_title);
         TextView descriptionView = (TextView)view.findViewById(R.id.tool_description);
         ImageView imageView = (ImageView)view.findViewById(R.id.tool_image);
         ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.waiting_bar);
         AppInfo app = getItem(position);
         titleView.setText(app.getTitle());
         descriptionView.setText("　　" + app.getDescription());
         String imageUrl = app.getImageUrl();
         // An empty image URL shows the no_pic drawable and hides the row's progress bar; any
         // other URL is loaded with 0 as the last argument.
         if (imageUrl.length() != 0) {
            AppUtils.loadImage(imageUrl, imageView, progressBar, 0);
         }
         else {
            imageView.setImageResource(R.drawable.no_pic);
            progressBar.setVisibility(View.GONE);
         }
         return view;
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
      // loadTask is non-null only if loadApps found a network. The dialog is closed here as well,
      // since onCancelled waits for the background work to return.
      if (this.loadTask != null) {
         this.loadTask.cancel(true);
         AppUtils.dismissLoadingDialog(this.activity, this.loadTask.progressDialog);
      }
      super.onDestroy();
   }

   @Override
   public int getLayout() {
      return R.layout.more_app_view;
   }
   @Override
   public BackButtonBinder getPublicWidgets() {
      return null;
   }
   @Override
   public TopWidget getTopWidget() {
      TopWidget top = new TopWidget(this);
      top.hideEdit();
      top.setTitle("应用推荐");
      return top;
   }

   @Override
   public void onLoader() {
      new AdvView(this).showAdv();
      // activity and netClient must be set before loadApps, which uses both through the task and
      // showApps.
      activity = this;
      this.netClient = new ApiClient(activity);
      if (this.apps == null) {
         apps = new ArrayList<AppInfo>();
      }
      loadApps();
   }
   @Override
   public void onRefresh() {
   }
   @Override
   public void onLoadMore() {
   }
   @Override
   public boolean isUseAccount() {
      return false;
   }
}
