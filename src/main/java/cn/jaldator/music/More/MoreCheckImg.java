/*
 * Shows a photo collection chosen by the "id" extra as a swipeable pager of image pages with
 * captions, plus a popup list of its songs. initViews counts visits to decide whether to offer
 * playback; then requestDetails posts the id, and onResponse fills items, musicArray and mode,
 * builds the pager and the song list, and may ask to play the first song. Songs reach the player
 * as broadcasts on action "cn.jaldator.music", with msg "addMusic" to queue or "addAndPlayMusic"
 * to play. items, musicArray and currentHolder are shared between the response handler, the
 * listeners and the adapters.
 */
package cn.jaldator.music.More;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.jaldator.customview.ConfirmDialog;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiRequestTask;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.music.R;
import cn.jaldator.service.MusicService;

import com.baidu.mobstat.StatService;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONObject;

public class MoreCheckImg extends FragmentActivity implements ApiRequestTask.ResponseCallback {

   private Activity        activity;
   private ImageView       closeButton;
   private ImageView       musicButton;
   private TextView        contentText;
   private TextView        countText;
   private ViewPager       viewPager;
   private ImagePagerAdapter2   pagerAdapter;
   private String          id;
   /**
    * Tags the detail request so onResponse acts only on its own reply.
    */
   private final int       requestCode = 100;
   private final int       offscreenLimit = 100;
   private int             mode;
   private int             total;

   private ListView        popList;
   private View            popView;
   private PopupWindow     popup;
   private boolean         popShowing = false;
   private ImageView       popClose;
   private TextView        playAllText;
   private TextView        addAllText;

   private PlayListAdapter listAdapter;
   /**
    * Starts empty and is replaced by f_item on a successful reply; if the reply has no f_item it
    * becomes null and no pager is built.
    */
   private JSONArray       items = new JSONArray();
   /**
    * Row that shows the pause icon from the last tap in the song list.
    */
   private ItemHolder      currentHolder;

   private JSONArray       musicArray;
   private int[]           location;
   /**
    * Set in initViews from the visit counter and read once the reply has songs.
    */
   private boolean         shouldPrompt = false;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.more_check_img);
      this.activity = this;
      initViews();
   }
   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
   }
   public void initViews() {
      viewPager = (ViewPager) this.activity.findViewById(R.id.checkImg_viewPager);
      contentText = (TextView) this.activity.findViewById(R.id.checkImg_content);
      countText = (TextView) this.activity.findViewById(R.id.checkImg_count);
      closeButton = (ImageView) this.activity.findViewById(R.id.checkImg_close);
      musicButton = (ImageView) this.activity.findViewById(R.id.checkImg_music);

      id = getIntent().getStringExtra("id");
      // Without an id nothing is requested, but the popup and listeners below are still set up.
      if (id == null) {
         AppUtils.showToast(activity, "无效的地址", true);
      }
      else {
         if (AppUtils.isNetworkAvailable(activity)) {
            UserDataStore store = new UserDataStore(activity);
            
            // Visit counter cycles 0..3; the play prompt is offered only when it is not 1, 2 or 3
            int count = store.getInt(id);
            // The count is stored with putInt(value, key). Tracing visits from a stored 0: 0
            // prompts and stores 1, then 1 stores 2, 2 stores 3, and 3 stores 0, so the prompt
            // comes on the first visit and every fourth one after.
            if (count == 1 || count == 2) {
               shouldPrompt = false;
               count++;
               store.putInt(count, id);
            }
            else if (count == 3) {
               shouldPrompt = false;
               store.putInt(0, id);
            }
            else {
               shouldPrompt = true;
               count++;
               store.putInt(count, id);
            }
            // Reached only with a network, so offline no pages or songs are loaded.
            requestDetails();
         }
         else {
            AppUtils.showToast(activity, "网络请求失败，请检查您的网络", true);
         }
      }

      location = new int[2];
      viewPager.getLocationOnScreen(location);
      initPopup();
      bindListeners();
   }

   private void initPopup() {
      popView = LayoutInflater.from(activity)
          .inflate(R.layout.checkimg_popview, null);
      popList = (ListView) popView.findViewById(R.id.checkImg_listview);
      popList.setDividerHeight(0);
      popClose = (ImageView) popView.findViewById(R.id.checkImg_popClose);
      playAllText = (TextView) popView.findViewById(R.id.checkImg_playAll);
      addAllText = (TextView) popView.findViewById(R.id.checkImg_addAll);

      DisplayMetrics metrics = new DisplayMetrics() ;  
      activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);  
      float density = metrics.density;  

      // A 235 by 235 dp window scaled by density; for example, density 2.0 gives 470 by 470 px. It
      // is not focusable and ignores outside touches, so it closes only through its own close
      // button, the music button, the close button or back.
      popup = new PopupWindow(popView, (int) (235 * density), (int) (235 * density), false);
      popup.setOutsideTouchable(false);
   }

   private void bindListeners() {

      musicButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
           // Toggles the popup, dropping it below the button when it is closed.
           if (popup.isShowing()) {
              popShowing = false;
              popup.dismiss();
           }
           else {
              popup.showAsDropDown(view, 0, 0);
              popShowing = true;
           }
        }
      });

      closeButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // The popup is dismissed first so it is not left showing over a finishing activity.
            popup.dismiss();
            activity.finish();
         }
      });

      viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
         @Override
         public void onPageScrollStateChanged(int state) {
         }
         @Override
         public void onPageScrolled(int arg0, float arg1, int arg2) {
         }
         @Override
         public void onPageSelected(int index) {
            // Shows the selected page's caption and a 1-based counter; index 2 of 5 pages reads
            // "(3/5)".
            contentText.setText(items.optJSONObject(index).optString("f_text"));
            countText.setText("(" + (index + 1) + "/" + total + ")");
         }
      });

      popClose.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            popup.dismiss();
         }
      });

      addAllText.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Queues every song without playing; an empty array still shows the toast, and a null
            // one does nothing.
            if (musicArray != null) {
               for (int i = 0; i < musicArray.length(); i++) {
                  addToPlaylist(musicArray.optJSONObject(i));
               }
               AppUtils.showToast(activity, "已添加到播放列表~");
            }
         }
      });

      playAllText.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Queues all songs, then sends the first again as addAndPlayMusic so playback starts
            // there.
            if (musicArray != null && musicArray.length() > 0) {
               for (int i = 0; i < musicArray.length(); i++) {
                  addToPlaylist(musicArray.optJSONObject(i));
               }
               playSong(musicArray.optJSONObject(0));
            }
         }
      });

      popList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
            // The tag is the ItemHolder set in PlayListAdapter.getView. The tapped row gets the
            // pause icon and the previous one goes back to play.
            ItemHolder holder = (ItemHolder)view.getTag();
            playSong(musicArray.optJSONObject(index));
            holder.playIcon.setImageResource(R.drawable.checkimg_pause);
            if (currentHolder != null && currentHolder != holder) {
               currentHolder.playIcon.setImageResource(R.drawable.checkimg_play);
            }
            currentHolder = holder;
         }
      });
   }

   /**
    * Queues a song without playing it by broadcasting msg "addMusic" on action
    * "cn.jaldator.music".
    */
   public void addToPlaylist(JSONObject song) {
      Intent intent = new Intent();
      intent.setAction("cn.jaldator.music");
      intent.putExtra("msg", "addMusic");
      intent.putExtra("f_id", song.optString("f_id"));
      intent.putExtra("f_name", song.optString("f_name"));
      intent.putExtra("f_music_size", song.optString("f_music_size"));
      intent.putExtra("f_file", "");
      activity.sendBroadcast(intent);      
   }

   private void requestDetails() {
      // A single multipart part carries the id; if encoding fails it is only logged and the
      // request is sent without it.
      MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
      try {
         entity.addPart("id", new StringBody(id));
      } catch (UnsupportedEncodingException e) {
         e.printStackTrace();
      }

      // The reply comes back through onResponse, tagged with requestCode.
      ApiRequestTask task = new ApiRequestTask(activity, "GetPhotoCollectById", entity, requestCode);
      task.setDialogMode(1);
      task.setRequestAction("music");
      task.setResultMode(100);
      task.setCallback(this);
      task.execute(new Void[0]);
   }

   @Override
   public void onResponse(JSONObject response, int requestCode) {
      if (requestCode == this.requestCode) {
         // org.json's optInt gives 0 for a missing "error", so a reply without it counts as
         // success.
         if (response.optInt("error") == 0) {
            items = response.optJSONArray("f_item");
            musicArray = response.optJSONArray("f_music");
            mode = response.optInt("mode");

            if (items != null) {
               pagerAdapter = new ImagePagerAdapter2(getSupportFragmentManager());
               viewPager.setAdapter(pagerAdapter);
               if (items.length() > 0) {
                  contentText.setText(items.optJSONObject(0).optString("f_text"));
               }
               total = items.length();
               // The limit equals the page count, so the pager builds every page's fragment up
               // front; CheckImgFragment still holds off loading images for pages after the first
               // until each is visible.
               viewPager.setOffscreenPageLimit(total);
               countText.setText("(1/" + total + ")");
            }

            // Only mode 1 changes orientation, forcing landscape; other values leave it as it is.
            if (mode == 1) {
               activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            if (musicArray != null && musicArray.length() > 0) {
               // Built only when there are songs, since PlayListAdapter reads musicArray directly.
               listAdapter = new PlayListAdapter();
               popList.setAdapter(listAdapter);

               if (shouldPrompt) {
                  // Shown only when the visit counter allowed a prompt; confirming plays the first
                  // song and cancelling does nothing.
                  new ConfirmDialog(activity, "播放提醒", "是否播放歌曲？", "取消", "确定", false, new ConfirmDialog.ConfirmListener() {
                     @Override
                     public void onConfirm() {
                        playSong(musicArray.optJSONObject(0));
                     }
                     @Override
                     public void onCancel() {
                     }
                  }).show();
               }
            }
         }
         else {
            AppUtils.showToast(activity, "获取数据失败", true);
         }
      }
   }

   public void playSong(JSONObject song) {
      Intent intent = new Intent();
      intent.setAction("cn.jaldator.music");
      intent.putExtra("msg", "addAndPlayMusic");
      intent.putExtra("f_id", song.optString("f_id"));
      intent.putExtra("f_name", song.optString("f_name"));
      // Unlike addToPlaylist, the size is a fixed "01:55" and the song is flagged online.
      intent.putExtra("f_music_size", "01:55");
      intent.putExtra("f_file", "");
      intent.putExtra("isOnline", true);
      activity.sendBroadcast(intent);      
      AppUtils.showToast(activity, "已经添加到播放器");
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
   public void onBackPressed() {
      // Back closes an open popup first and finishes only on the next press.
      if (popup.isShowing()) {
         popup.dismiss();
      }
      else {
         activity.finish();
      }
   }

   /**
    * Song rows for the popup list, counted straight from musicArray; getItem and getItemId are not
    * relied on, as the click handler indexes musicArray by position.
    */
   class PlayListAdapter extends BaseAdapter {

      private String        playingId;
      public PlayListAdapter() {
         // The playing song id is captured once here; if the service is absent or idle it stays
         // null and every row shows the play icon.
         if (MusicService.instance != null && MusicService.instance.isPlaying) {
            playingId = MusicService.instance.currentSongId;
         }
      }

      @Override
      public int getCount() {
         return musicArray.length();
      }

      @Override
      public Object getItem(int index) {
         return null;
      }

      @Override
      public long getItemId(int position) {
         return 0;
      }

      @Override
      public View getView(int position, View view, ViewGroup parent) {
         ItemHolder holder;
         if (view == null) {
            holder = new ItemHolder();
            view = LayoutInflater.from(activity).inflate(R.layout.checkimg_list_item, parent, false);
            holder.nameText = (TextView) view.findViewById(R.id.checkImg_list_name);
            holder.playIcon = (ImageView) view.findViewById(R.id.checkImg_list_play);
            view.setTag(holder);
         }
         else {
            holder = (ItemHolder) view.getTag();
         }
         JSONObject song = musicArray.optJSONObject(position);
         holder.nameText.setText(song.optString("f_name"));
         holder.fId = song.optInt("f_id");
         // f_id is read as an int and compared in text form, so an id of 42 matches a playingId of
         // "42".
         if (playingId != null && playingId.equals("" + holder.fId)) {
            holder.playIcon.setImageResource(R.drawable.checkimg_pause);
         }
         else {
            holder.playIcon.setImageResource(R.drawable.checkimg_play);
         }
         return view;
      }
   }

   class ItemHolder {
      TextView nameText;
      ImageView playIcon;
      int fId;
   }

   /**
    * Each page is a CheckImgFragment given the item's f_picurl and its position, which the
    * fragment uses for its first-page rule.
    */
   class ImagePagerAdapter2 extends FragmentPagerAdapter {

      public ImagePagerAdapter2(FragmentManager fm) {
         super(fm);
      }

      @Override
      public Fragment getItem(int position) {
         Fragment fragment = new CheckImgFragment();
         Bundle data = new Bundle();
         data.putString("path", items.optJSONObject(position).optString("f_picurl"));
         data.putInt("page", position);
         fragment.setArguments(data);
         return fragment;
      }

      @Override
      public int getCount() {
         return items.length();
      }
   }
}
