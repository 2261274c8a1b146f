/*
 * Shows the player's song list in an online mode and an offline mode, picked with radio buttons,
 * and lets the user play, download, share and delete songs. The lists live in the running
 * MusicService.instance. refreshList points musicList at one of the service's lists and builds a
 * MusicListAdapter over it, and the row views, edit mode and delete task then read and change that
 * list along with service fields such as isLocalMode, playlist and currentSongId. Play and
 * download requests go out as broadcasts with action "cn.jaldator.music" and a "msg" extra. The
 * same action is received back here, and a "refresh" msg redraws the rows. onCreate wires the
 * buttons, settles the mode from network state and the service, loads the list, registers the
 * receiver and sets up the gesture-back helper, which findViewById falls back on.
 */
package cn.jaldator.music.Music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldator.model.MusicItem;
import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.framework.activity.gesture.GestureBackHelper;
import cn.jaldator.framework.activity.gesture.GestureBackLayout;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.music.MusicApplication;
import cn.jaldator.music.R;
import cn.jaldator.service.MusicService;

import com.baidu.mobstat.StatService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaPlayerMusicListActivity extends Activity {

	/**
	 * Holds a reference to one of the lists owned by MusicService.instance, not a copy. Only
	 * refreshList assigns it, so it stays null until a service list has been loaded.
	 */
	private ArrayList<MusicItem> musicList;
	private ListView listView;
	public MusicListAdapter musicAdapter;
	private Activity activity;
	/**
	 * Read once in onCreate to choose what the exit button closes.
	 */
	private boolean fromPlayer;
	private RadioButton offlineRadio;
	private RadioButton onlineRadio;
	/**
	 * Mode shown by this screen: true for online, false for offline. It starts true and is settled
	 * in onCreate from the network state and the service's isLocalMode.
	 */
	private boolean isOnline =true;
	private TextView musicNumText;
	private Button playAllButton;
	private Button backButton;
	private Button editButton;
	private Button deleteButton;
	private Button downloadButton;
	private Button cancelEditButton;

	private Button goBackButton;
	private LinearLayout listLayout;
	private LinearLayout editLayout;
	/**
	 * When true, listLayout is hidden, editLayout is shown and getView builds checkbox rows. Every
	 * path that leaves edit mode resets both layouts and calls notifyDataSetChanged so the rows
	 * are rebuilt as plain cells.
	 */
	private boolean editMode;
	public GestureBackHelper gestureHelper;
	public GestureBackLayout gestureBackLayout;
	private CheckBox selectAllCheck;
	/**
	 * Created and registered by registerMusicReceiver from onCreate, and unregistered in
	 * onDestroy.
	 */
	private MusicReceiver receiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mediaplay_list);
		
		AppUtils.applyTheme(MediaPlayerMusicListActivity.this, 0);
		
		
		// Inner listeners and tasks use this field as their Context and Activity.
		activity = this;
		

		// These lookups run before gestureHelper exists, so findViewById resolves them from the
		// content view alone.
		goBackButton	= (Button)activity.findViewById(R.id.button_go_back);
		backButton		= (Button)activity.findViewById(R.id.btn_back);
		playAllButton 	= (Button)activity.findViewById(R.id.btn_playall);
		editButton 		= (Button)activity.findViewById(R.id.btn_edit);
		downloadButton 		= (Button)activity.findViewById(R.id.btn_download);
		deleteButton 	= (Button)activity.findViewById(R.id.btn_del);
		cancelEditButton 		= (Button)activity.findViewById(R.id.btn_quxiao);
		
		onlineRadio 	= (RadioButton)activity.findViewById(R.id.radio_button_online);
		offlineRadio 	= (RadioButton)activity.findViewById(R.id.radio_button_offline);
		
		selectAllCheck 	= (CheckBox)activity.findViewById(R.id.checkBox_all);
		
		musicNumText	= (TextView)activity.findViewById(R.id.textView_music_num);
		listLayout 				= (LinearLayout)activity.findViewById(R.id.linearLayout_list);
		editLayout		 		= (LinearLayout)activity.findViewById(R.id.linearLayout_edit);


		//返回
		goBackButton.setOnClickListener(new View.OnClickListener() {
			// In edit mode the back arrow only leaves edit mode and redraws the rows. Otherwise it
			// closes this list and calls onResume directly on MediaPlayerMusicActivity.instance,
			// if that is set.
			@Override
			public void onClick(View arg0) {
				//返回到播放器
				if (editMode) {
					listLayout.setVisibility(View.VISIBLE);
					editLayout.setVisibility(View.GONE);

					editMode = false;
					musicAdapter.notifyDataSetChanged();
				}else {
					activity.finish();
					if (MediaPlayerMusicActivity.instance!=null) {
						MediaPlayerMusicActivity.instance.onResume();
					}
				}

			}
		});
		
		//退出按钮
		if (!fromPlayer) {
			
			// When fromPlayer is false, the exit button also finishes the player screen held in
			// MediaPlayerMusicActivity.instance. When it is true, only this list closes.
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.finish();
					if (MediaPlayerMusicActivity.instance!=null) {
						MediaPlayerMusicActivity.instance.finish();
					}
				}
			});
		} else {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.finish();
				}
			});
		}
		// On wifi, switching to online happens at once. Off wifi, a confirm dialog asks first, and
		// the answer is stored in the service's allowMobileData.
		onlineRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				//判断当前网络是否是wifi
				if (!AppUtils.isWifiConnected(MediaPlayerMusicListActivity.this.activity)) {

					final View dialog = AppUtils.showConfirmDialog(MediaPlayerMusicListActivity.this.activity, "提示", "当前网络处在非wifi环境，是否允许在线播放？", false);

					Button btnConflrm = (Button) dialog.findViewById(R.id.btn_conflrm);
					btnConflrm.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							//允许运营网络播放
							if (MusicService.instance != null) {
								// Confirming lets the service use mobile data before the list
								// switches to online.
								MusicService.instance.allowMobileData = true;
							}
							isOnline = true;
							refreshList(isOnline);


							AppUtils.dismissDialog(MediaPlayerMusicListActivity.this.activity, dialog);
						}
					});

					Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
					btnCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							//不允许运营网络播放
							if (MusicService.instance != null) {
								// Declining forbids mobile data, sets the service's isLocalMode to
								// false and its playlist to onlineSongs. The radio group is then
								// moved back to offline so it matches isOnline.
								MusicService.instance.allowMobileData = false;
								MusicService.instance.isLocalMode = false;
								MusicService.instance.playlist = MusicService.instance.onlineSongs;
							}
							//离线播放
							isOnline = false;
							offlineRadio.setChecked(true);
							refreshList(isOnline);


							AppUtils.dismissDialog(MediaPlayerMusicListActivity.this.activity, dialog);
						}
					});
				} else {
					//在线播放
					isOnline = true;
					refreshList(isOnline);

				}

			}
		});

		// Switching to offline needs no network check and reloads the list at once.
		offlineRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//离线播放
				isOnline = false;
				refreshList(isOnline);

			}
		});

		//网络连接判断 如果连不了网络，将切换到离线模式
		if(!isNetworkConnected(activity)){
			// With no active network the screen starts offline and writes false into the service's
			// isLocalMode.
			AppUtils.showToast(activity, "网络尚未连接播放器将切换为离线模式");

			isOnline = false;
			offlineRadio.setChecked(true);
			if (MusicService.instance!=null) {
				MusicService.instance.isLocalMode = isOnline;
			}
		}

		if (MusicService.instance!=null) {
			// A running service's isLocalMode overrides the choice above. With no network, the
			// false written just above is read straight back.
			isOnline = MusicService.instance.isLocalMode;
		}

		// Sync the radio buttons with the settled mode, because either branch above may have
		// changed it.
		if (isOnline) {
			onlineRadio.setChecked(true);
		}else {
			offlineRadio.setChecked(true);
		}

		// Toggles edit mode by swapping the two layouts. The rows must be rebuilt because getView
		// inflates a different cell layout in each mode.
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (editMode) {
					listLayout.setVisibility(View.VISIBLE);
					editLayout.setVisibility(View.GONE);

					editMode = false;
				}else {
					listLayout.setVisibility(View.GONE);
					editLayout.setVisibility(View.VISIBLE);

					editMode = true;
				}

				musicAdapter.notifyDataSetChanged();
			}
		});

		//全选
		selectAllCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
					// Every item copies the new state of the select-all box. Edit cells read
					// isSelected when built, so notifyDataSetChanged makes the change visible.
					for (int i = 0; i<musicList.size(); i++) {
						musicList.get(i).setSelected(selectAllCheck.isChecked());
					}

				musicAdapter.notifyDataSetChanged();

			}
		});

		//下载
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final View dialog = AppUtils.showConfirmDialog(MediaPlayerMusicListActivity.this.activity, "提示", "是否确认下载？", false);

				Button btnConflrm = (Button) dialog.findViewById(R.id.btn_conflrm);
				btnConflrm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						AppUtils.dismissDialog(MediaPlayerMusicListActivity.this.activity, dialog);

						// Sends one broadcast per selected item. msg is "download" in online mode
						// and "redownload" in offline mode, with the item's id, name, size and
						// file as extras.
						for (int i = 0; i < musicList.size(); i++) {
							MusicItem item = musicList.get(i);

							if (item.isSelected()) {

								if (!AppUtils.isWifiConnected(MediaPlayerMusicListActivity.this.activity)) {

									Intent intent = new Intent();
									intent.setAction("cn.jaldator.music");
									if (isOnline) {
										intent.putExtra("msg", "download");
									} else {
										intent.putExtra("msg", "redownload");
									}
									intent.putExtra("f_id", item.getId());
									intent.putExtra("f_name", item.getName());
									intent.putExtra("f_music_size", item.getMusicSize());
									intent.putExtra("f_file", item.getFile());
									MediaPlayerMusicListActivity.this.activity.sendBroadcast(intent);

									AppUtils.dismissDialog(MediaPlayerMusicListActivity.this.activity, dialog);

									Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
									btnCancel.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {

											AppUtils.dismissDialog(MediaPlayerMusicListActivity.this.activity, dialog);

										}
									});

								} else {
									Intent intent = new Intent();
									intent.setAction("cn.jaldator.music");
									if (isOnline) {
										intent.putExtra("msg", "download");
									} else {
										intent.putExtra("msg", "redownload");
									}
									intent.putExtra("f_id", item.getId());
									intent.putExtra("f_name", item.getName());
									intent.putExtra("f_music_size", item.getMusicSize());
									intent.putExtra("f_file", item.getFile());
									MediaPlayerMusicListActivity.this.activity.sendBroadcast(intent);
								}
							}
						}

						// Shown once after the loop, however many items were selected, including
						// none.
						showToast(MediaPlayerMusicListActivity.this.activity, " 添加离线播放列表成功");
					}
				});

				Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
				btnCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						AppUtils.dismissDialog(MediaPlayerMusicListActivity.this.activity, dialog);

					}
				});
				musicAdapter.notifyDataSetChanged();
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The string argument is not read by DeleteMusicTask; the selection on each item
				// decides what is removed.
				new DeleteMusicTask().execute("");

			}
		});

		//取消编辑
		cancelEditButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Same exit from edit mode as the back arrow, without the option to close the
				// screen.
				listLayout.setVisibility(View.VISIBLE);
				editLayout.setVisibility(View.GONE);

				editMode = false;

				musicAdapter.notifyDataSetChanged();
			}
		});

		playAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A toast replaces playback when the service is already playing and its
				// isLocalMode equals this screen's isOnline. Otherwise the first song is requested
				// through a "playZDMusicById" broadcast, and an empty list gives an "empty list"
				// toast.
				if (MusicService.instance != null && isOnline == MusicService.instance.isLocalMode && MusicService.instance.isPlaying) {
					AppUtils.showToast(MediaPlayerMusicListActivity.this.activity, "正在播放当前列表");
				}else {
					if (musicList!=null && musicList.size()!=0) {
						MusicItem item = musicList.get(0);
						Intent intent = new Intent();
						intent.setAction("cn.jaldator.music");
						intent.putExtra("msg", "playZDMusicById");
						intent.putExtra("id", item.getId());
						intent.putExtra("isOnline",isOnline);
						MediaPlayerMusicListActivity.this.activity.sendBroadcast(intent);
					}else {
						AppUtils.showToast(MediaPlayerMusicListActivity.this.activity, "当前列表为空");
					}

				}
			}
		});

		// Loads the list only after the mode has been settled above.
		refreshList(isOnline);

		//注册广播
		registerMusicReceiver();

		// getGestureBackLayout reads gestureHelper, so these calls must follow its creation.
		gestureHelper = new GestureBackHelper(this);
		gestureHelper.onActivityCreate();
		gestureBackLayout = getGestureBackLayout();
		gestureBackLayout.setEdgeTrackingEnabled(1);
	}


	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// gestureHelper must have been created in onCreate before this runs.
		gestureHelper.onPostCreate();
	}

	@Override
	public View findViewById(int id)
	{
		// A view missing from the content view is looked up through the gesture helper. Before
		// onCreate creates that helper, a missing view simply returns null.
		View v = super.findViewById(id);
		if (v == null && gestureHelper != null) {
			return gestureHelper.findViewById(id);
		}
		return v;
	}

	public GestureBackLayout getGestureBackLayout()
	{
		// Valid only after onCreate has created gestureHelper.
		return gestureHelper.getGestureBackLayout();
	}

	/**
	 * Does nothing when the service is not running. Otherwise it picks a service list by the flag,
	 * updates the count text and builds a fresh adapter on it.
	 */
	public void refreshList(Boolean online) {
		//获取service里面的播放列表
		if (MusicService.instance != null) {
			if (online) {
				musicList = MusicService.instance.localSongs;
			} else {
				musicList = MusicService.instance.onlineSongs;
			}

			musicNumText.setText("共"+musicList.size()+"首");

			if (musicList != null) {

				setupListView(musicList);

				musicAdapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Each call replaces the adapter and the click listener on the same ListView, so the listener
	 * always captures the latest items list.
	 */
	public void setupListView(final ArrayList<MusicItem> items) {

		listView 		= (ListView) activity.findViewById(R.id.listView);

		musicAdapter = new MusicListAdapter(activity,items,listView);
		listView.setAdapter(musicAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {

				// The size check skips the single placeholder row shown for an empty list.
				// ArrayAdapter returns the position as the row id, so tapping the third row gives
				// id 2 and items.get(2).
				if (musicList.size() != 0) {
					// With no network, a tap switches the screen to offline mode and reloads,
					// whatever mode it was in.
					if (!isNetworkConnected(activity)) {

						AppUtils.showToast(activity, "网络尚未连接播放器将切换为离线模式");

						isOnline = false;
						offlineRadio.setChecked(true);
						refreshList(isOnline);

					} else {

						// Online mode and downloaded songs are played directly. Any other song is
						// offered for download, with a confirm dialog only when off wifi.
						if (MediaPlayerMusicListActivity.this.isOnline || items.get((int) id).isDownloaded()) {
							Intent intent = new Intent();
							intent.setAction("cn.jaldator.music");
							intent.putExtra("msg", "playZDMusicById");
							intent.putExtra("id", items.get((int) id).getId());
							intent.putExtra("isOnline", isOnline);
							MediaPlayerMusicListActivity.this.activity.sendBroadcast(intent);
						} else {
							final MusicItem item = items.get((int) id);
							if (!AppUtils.isWifiConnected(MediaPlayerMusicListActivity.this.activity)) {

								final View dialog = AppUtils.showConfirmDialog(MediaPlayerMusicListActivity.this.activity, "提示", "当前网络处在非wifi环境，'" + item.getName() + "'是否允许下载？", false);

								Button btnConflrm = (Button) dialog.findViewById(R.id.btn_conflrm);
								btnConflrm.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {

										Intent intent = new Intent();
										intent.setAction("cn.jaldator.music");
										// Taps in offline mode always ask for "redownload", not
										// "download".
										intent.putExtra("msg", "redownload");
										intent.putExtra("f_id", item.getId());
										intent.putExtra("f_name", item.getName());
										intent.putExtra("f_music_size", item.getMusicSize());
										intent.putExtra("f_file", item.getFile());
										MediaPlayerMusicListActivity.this.activity.sendBroadcast(intent);

										showToast(MediaPlayerMusicListActivity.this.activity, item.getName() + " 添加离线播放列表成功");

										AppUtils.dismissDialog(MediaPlayerMusicListActivity.this.activity, dialog);
									}
								});

								Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
								btnCancel.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {

										AppUtils.dismissDialog(MediaPlayerMusicListActivity.this.activity, dialog);

									}
								});
							} else {
								Intent intent = new Intent();
								intent.setAction("cn.jaldator.music");
								intent.putExtra("msg", "redownload");
								intent.putExtra("f_id", item.getId());
								intent.putExtra("f_name", item.getName());
								intent.putExtra("f_music_size", item.getMusicSize());
								intent.putExtra("f_file", item.getFile());
								MediaPlayerMusicListActivity.this.activity.sendBroadcast(intent);

								showToast(MediaPlayerMusicListActivity.this.activity, item.getName() + " 添加离线播放列表成功");
							}

						}
					}
				}
			}


		});
	}

	/**
	 * Called when a row's name is tapped. Unlike a tap on the list item, the network check here
	 * applies only in online mode, so a downloaded song can still play offline without a network.
	 */
	public void playMusic(final MusicItem item){

		if (musicList.size() != 0) {
			if (!isNetworkConnected(activity) && isOnline) {

				AppUtils.showToast(activity, "网络尚未连接播放器将切换为离线模式");

				isOnline = false;
				offlineRadio.setChecked(true);

				refreshList(isOnline);

			} else {
				// When offline and the song is not downloaded, the dialog offers a new download
				// instead of playing.
				if (MediaPlayerMusicListActivity.this.isOnline || item.isDownloaded()) {
					Intent intent = new Intent();
					intent.setAction("cn.jaldator.music");
					intent.putExtra("msg", "playZDMusicById");
					intent.putExtra("id", item.getId());
					intent.putExtra("isOnline", isOnline);
					activity.sendBroadcast(intent);

					musicAdapter.notifyDataSetChanged();
				} else {

					final View dialog = AppUtils.showConfirmDialog(MediaPlayerMusicListActivity.this.activity, "提示", "下载尚未完成无法播放该曲目,是否重新下载", false);

					Button btnConflrm = (Button) dialog.findViewById(R.id.btn_conflrm);
					btnConflrm.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							Intent intent = new Intent();
							intent.setAction("cn.jaldator.music");
							intent.putExtra("msg", "redownload");
							intent.putExtra("f_id", item.getId());
							intent.putExtra("f_name", item.getName());
							intent.putExtra("f_music_size", item.getMusicSize());
							intent.putExtra("f_file", item.getFile());
							MediaPlayerMusicListActivity.this.activity.sendBroadcast(intent);

							showToast(MediaPlayerMusicListActivity.this.activity, item.getName() + " 添加离线播放列表成功");

							AppUtils.dismissDialog(MediaPlayerMusicListActivity.this.activity, dialog);
						}
					});

					Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
					btnCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							AppUtils.dismissDialog(MediaPlayerMusicListActivity.this.activity, dialog);

						}
					});
				}
			}
		}
	}

	public static boolean isNetworkConnected(Context context) {
		// Reports true only when an active network exists and is connected; no active network
		// gives false.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}


	/**
	 * Uses a long toast, while the other messages on this screen go through AppUtils.showToast.
	 */
	public static void showToast(Activity activity, String msg){
		Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
	}

	public String getLocalMusicPath(MusicItem item) {
		// The app directory path is joined without a separator, so it must end in "/": for
		// example, "/data/app/" and id "42" give "/data/app/music/42.jaldator".
		return AppUtils.getRootPath(activity) + "music/" + item.getId() + ".jaldator";
	}

	
	/**
	 * Builds one of three row kinds: a placeholder when musicList is empty, a checkbox row in edit
	 * mode, or a full song row with more, download, share and delete buttons. Rows are inflated
	 * anew on every call and convertView is not reused.
	 */
	public class MusicListAdapter extends ArrayAdapter<MusicItem>{
		public MusicListAdapter(Activity context, List<MusicItem> items, ListView list) {
			super(context, 0, items);
			this.context = context;
			
		}
		
		@Override
		public int getCount() {
			// An empty list still reports one row, so the placeholder is drawn. For example, 0
			// songs gives 1 row and 3 songs give 3 rows.
			return (musicList.size() == 0) ? 1 : musicList.size();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View rowView;
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// The placeholder reuses the song cell layout with every control hidden and only a
			// welcome text shown.
			if (MediaPlayerMusicListActivity.this.musicList.size() == 0) {
				rowView = inflater.inflate(R.layout.mediaplay_list_cell, null);
				final LinearLayout moreLayout = (LinearLayout) rowView
						.findViewById(R.id.linearLayout_more);
				TextView musicName = (TextView) rowView
						.findViewById(R.id.textView_nusicname);

				Button moreButton = (Button) rowView.findViewById(R.id.btn_more);
				Button downButton = (Button) rowView.findViewById(R.id.btn_download);
				Button shareButton = (Button) rowView.findViewById(R.id.btn_share);
				Button delButton = (Button) rowView.findViewById(R.id.btn_del);
				final ProgressBar playingIndicator = (ProgressBar) rowView.findViewById(R.id.progressBar_play_anim);
				musicName.setText("欢迎使用");
				moreLayout.setVisibility(View.GONE);
				moreButton.setVisibility(View.GONE);
				downButton.setVisibility(View.GONE);
				shareButton.setVisibility(View.GONE);
				delButton.setVisibility(View.GONE);
				playingIndicator.setVisibility(View.GONE);
			} else if (editMode) {
				rowView = inflater.inflate(R.layout.mediaplay_list_edit_cell, null);

				final CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.checkBox_musicname);
				// The checkbox state lives on the MusicItem, so it survives the row being rebuilt.
				final MusicItem item = getItem(position);

				checkBox.setText(item.getName());
				checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Unchecking any row clears the select-all box; checking one never sets
						// it.
						item.setSelected(checkBox.isChecked());
						if (!checkBox.isChecked()) {
							selectAllCheck.setChecked(false);
						}
					}
				});

				// Set after the listener is attached, but an OnClickListener does not fire on
				// setChecked, so this does not change the item.
				checkBox.setChecked(item.isSelected());

				// Colours the current song only when the service's isLocalMode equals this
				// screen's isOnline and the ids match.
				if(MusicService.instance !=null && MusicService.instance.isLocalMode == MediaPlayerMusicListActivity.this.isOnline && item.getId().equals(MusicService.instance.currentSongId)) {

					checkBox.setTextColor(Color.parseColor("#f26685"));

				}

			}else {
				rowView = inflater.inflate(R.layout.mediaplay_list_cell, null);
				final LinearLayout moreLayout = (LinearLayout) rowView
						.findViewById(R.id.linearLayout_more);
				TextView musicName = (TextView) rowView
						.findViewById(R.id.textView_nusicname);
				Button moreButton = (Button) rowView.findViewById(R.id.btn_more);
				Button downButton = (Button) rowView.findViewById(R.id.btn_download);
				Button shareButton = (Button) rowView.findViewById(R.id.btn_share);
				Button delButton = (Button) rowView.findViewById(R.id.btn_del);
				final ProgressBar playingIndicator = (ProgressBar) rowView.findViewById(R.id.progressBar_play_anim);

				final MusicItem item = getItem(position);

				musicName.setText(item.getName());
				// The downloaded flag is only ever set here, never cleared, once the file exists
				// at the service's path for the item.
				if(MusicService.instance !=null && AppUtils.fileExists(MusicService.instance.getMusicFilePath(item))) {
					musicList.get(position).setDownloaded(true);
				}
				// Greys out songs that cannot play because there is no network and no downloaded
				// copy.
				if (!isNetworkConnected(activity) && !item.isDownloaded()) {
					musicName.setTextColor(Color.parseColor("#dedede"));
				}

				if (MediaPlayerMusicListActivity.this.isOnline) {
					downButton.setVisibility(View.VISIBLE);
				} else {
					downButton.setVisibility(View.GONE);
				}

				// In offline mode, a song whose file is missing at getLocalMusicPath is greyed out
				// and gets the download button back.
				if (!MediaPlayerMusicListActivity.this.isOnline && !AppUtils.fileExists(MediaPlayerMusicListActivity.this.getLocalMusicPath(item))) {
					musicName.setTextColor(Color.parseColor("#dedede"));
					downButton.setVisibility(View.VISIBLE);
				}

				// Marks the song that is playing in the mode shown here with a colour and the
				// progress indicator.
				if (MusicService.instance != null && MusicService.instance.isLocalMode == MediaPlayerMusicListActivity.this.isOnline && item.getId().equals(MusicService.instance.currentSongId)) {
					//改变文字颜色
					musicName.setTextColor(Color.parseColor("#f26685"));

					playingIndicator.setVisibility(View.VISIBLE);

				}


				// Stops the song if it is the current one, then removes it from the list for this
				// mode. If that list is now empty, the service's current-song fields are cleared,
				// and its playlist is reset when its isLocalMode matches isOnline.
				delButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						MusicService.instance.stopIfCurrent(item);
						MusicService.instance.removeSong(item.getId(), Boolean.valueOf(isOnline));
						musicAdapter.notifyDataSetChanged();

						// Online mode checks the service's localSongs and offline mode checks
						// onlineSongs, the same list refreshList gave musicList for each mode.
						if (MediaPlayerMusicListActivity.this.isOnline) {
							if (MusicService.instance != null && MusicService.instance.localSongs.size() == 0) {
								if (MusicService.instance.isLocalMode == MediaPlayerMusicListActivity.this.isOnline) {
									MusicService.instance.playlist = new ArrayList<MusicItem>();
								}
								musicNumText.setText("共" + musicList.size() + "首");

								MusicService.instance.currentSongName = null;
								MusicService.instance.totalTimeText = null;
								MusicService.instance.currentTimeText = null;
								MusicService.instance.currentSongId = null;
								MusicService.instance.currentSongFile = null;
								MusicService.instance.currentSongSize = null;


								listLayout.setVisibility(View.VISIBLE);
								editLayout.setVisibility(View.GONE);

								editMode = false;

								musicAdapter.notifyDataSetChanged();
							}
						} else {
							if (MusicService.instance != null && MusicService.instance.onlineSongs.size() == 0) {
								if (MusicService.instance.isLocalMode == MediaPlayerMusicListActivity.this.isOnline) {
									MusicService.instance.playlist = new ArrayList<MusicItem>();
								}

								musicNumText.setText("共" + musicList.size() + "首");

								MusicService.instance.currentSongName = null;
								MusicService.instance.totalTimeText = null;
								MusicService.instance.currentTimeText = null;
								MusicService.instance.currentSongId = null;
								MusicService.instance.currentSongFile = null;
								MusicService.instance.currentSongSize = null;


								listLayout.setVisibility(View.VISIBLE);
								editLayout.setVisibility(View.GONE);

								editMode = false;

								musicAdapter.notifyDataSetChanged();
							}
						}


					}
				});

				// 分享按钮事件
				shareButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The song id is the only parameter; requestShareInfo reads it as
						// params[0].
						new ShareInfoTask().execute(new String[]{item.getId()});
					}
				});

				// 下载按钮事件
				downButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Off wifi, the download waits for a confirm dialog. On wifi it is sent at
						// once. Both paths send the same broadcast and toast.
						if (!AppUtils.isWifiConnected(context)) {

							final View dialog = AppUtils.showConfirmDialog(MediaPlayerMusicListActivity.this.activity, "提示", "是否确认下载？", false);

							Button btnConflrm = (Button) dialog.findViewById(R.id.btn_conflrm);
							btnConflrm.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {

									Intent intent = new Intent();
									intent.setAction("cn.jaldator.music");
									if (isOnline) {
										intent.putExtra("msg", "download");
									} else {
										intent.putExtra("msg", "redownload");
									}
									intent.putExtra("f_id", item.getId());
									intent.putExtra("f_name", item.getName());
									intent.putExtra("f_music_size", item.getMusicSize());
									intent.putExtra("f_file", item.getFile());
									MediaPlayerMusicListActivity.this.activity.sendBroadcast(intent);

									showToast(MediaPlayerMusicListActivity.this.activity, item.getName() + " 添加离线播放列表成功");

									AppUtils.dismissDialog(MediaPlayerMusicListActivity.this.activity, dialog);

								}
							});

							Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
							btnCancel.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {

									AppUtils.dismissDialog(MediaPlayerMusicListActivity.this.activity, dialog);

								}
							});
						} else {
							Intent intent = new Intent();
							intent.setAction("cn.jaldator.music");
							if (isOnline) {
								intent.putExtra("msg", "download");
							} else {
								intent.putExtra("msg", "redownload");
							}
							intent.putExtra("f_id", item.getId());
							intent.putExtra("f_name", item.getName());
							intent.putExtra("f_music_size", item.getMusicSize());
							intent.putExtra("f_file", item.getFile());
							activity.sendBroadcast(intent);

							showToast(MediaPlayerMusicListActivity.this.activity, item.getName() + " 添加离线播放列表成功");

						}
					}
				});

				// Tapping the name goes through playMusic instead of the list's item click
				// listener.
				musicName.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playMusic(item);

					}
				});

				// Shows or hides this row's extra buttons. The state lives only in this row view
				// and is lost when rows are rebuilt.
				moreButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (moreLayout.getVisibility() == View.VISIBLE) {
							moreLayout.setVisibility(View.GONE);
						} else {
							moreLayout.setVisibility(View.VISIBLE);
						}
					}
				});

				// The count text is rewritten each time a song row is built, which keeps it
				// current after deletions.
				musicNumText.setText("共" + musicList.size() + "首");

			}

			return rowView;
		}
		
		/**
		 * The adapter's own Context, used to get the layout inflater and to check wifi.
		 */
		private Activity context;
		int selectedIndex = 0;
	}

	/**
	 * Deletes the selected songs behind a loading dialog. The removals are posted to the UI
	 * thread, and onPostExecute passes control to onDeleteFinished to redraw and, if the list
	 * emptied, reset the service.
	 */
	class DeleteMusicTask extends AsyncTask<String, String, String> {

		private LoadingDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = AppUtils.showLoadingDialog(activity);

		}

		@Override
		protected String doInBackground(String... args) {

			// The lists back the adapter and the player, so they change on the UI thread, before
			// onPostExecute, which is posted after this.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// If removeSong takes the item out of musicList, the next item slides into
					// slot i, and stepping i back checks that slot again.
					for (int i = 0; i<musicList.size(); i++) {
						MusicItem item = musicList.get(i);

						if (item.isSelected()) {

							MusicService.instance.stopIfCurrent(item);
							MusicService.instance.removeSong(item.getId(), Boolean.valueOf(isOnline));
							i--;

						}
					}
				}
			});

			return null;
		}

		/**
		 * Dismisses the loading dialog and redraws the rows. If the list for this mode is now
		 * empty, it clears the service's current-song fields and leaves edit mode.
		 */
		protected void onDeleteFinished(String result) {
			super.onPostExecute(result);

			AppUtils.dismissLoadingDialog(activity, progressDialog);

			musicAdapter.notifyDataSetChanged();
			if (isOnline) {
				// Online mode checks localSongs and offline mode checks onlineSongs, the same
				// pairing used by the row delete button.
				if (MusicService.instance != null && MusicService.instance.localSongs.size() == 0) {
					if (MusicService.instance.isLocalMode == MediaPlayerMusicListActivity.this.isOnline) {
						MusicService.instance.playlist = new ArrayList<MusicItem>();
					}

					musicNumText.setText("共" + musicList.size() + "首");

					MusicService.instance.currentSongName = null;
					MusicService.instance.totalTimeText = null;
					MusicService.instance.currentTimeText = null;
					MusicService.instance.currentSongId = null;
					MusicService.instance.currentSongFile = null;
					MusicService.instance.currentSongSize = null;

					listLayout.setVisibility(View.VISIBLE);
					editLayout.setVisibility(View.GONE);

					editMode = false;

					musicAdapter.notifyDataSetChanged();
				}
			} else {
				if (MusicService.instance != null && MusicService.instance.onlineSongs.size() == 0) {
					if (MusicService.instance.isLocalMode == MediaPlayerMusicListActivity.this.isOnline) {
						MusicService.instance.playlist = new ArrayList<MusicItem>();
					}

					musicNumText.setText("共" + musicList.size() + "首");

					MusicService.instance.currentSongName = null;
					MusicService.instance.totalTimeText = null;
					MusicService.instance.currentTimeText = null;
					MusicService.instance.currentSongId = null;
					MusicService.instance.currentSongFile = null;
					MusicService.instance.currentSongSize = null;

					listLayout.setVisibility(View.VISIBLE);
					editLayout.setVisibility(View.GONE);

					editMode = false;

					musicAdapter.notifyDataSetChanged();
				}
			}

		}

		@Override
		protected void onPostExecute(String result) {
			onDeleteFinished(result);
		}

	}


	public void registerMusicReceiver() {
		receiver = new MusicReceiver();
		// Listens on the same action this screen sends requests with, so it also receives its own
		// play and download broadcasts.
		IntentFilter filter=new IntentFilter();
		filter.addAction("cn.jaldator.music");
		registerReceiver(receiver, filter);
	}

	class MusicReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {

			// Only "refresh" acts. Broadcasts from this screen carry "download", "redownload" or
			// "playZDMusicById" and are ignored here.
			String msg = intent.getExtras().getString("msg");
			if(msg.equals("refresh")){
				musicAdapter.notifyDataSetChanged();
			}

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports the screen to the Baidu statistics service and registers this activity with
		// AppUtils on each resume.
		StatService.onResume(activity);
		AppUtils.registerActivity(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(activity);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration made in onCreate.
		unregisterReceiver(receiver);
	}

	/**
	 * Fetches share text, link and picture for one song behind a loading dialog, then opens the
	 * share flow. The response travels through the shareInfo field, not through the task's return
	 * value.
	 */
	private class ShareInfoTask extends AsyncTask{

		JSONObject shareInfo;

		private LoadingDialog progressDialog;


		@Override
		protected void onPreExecute() {
			//显示进度对话框
			progressDialog = AppUtils.showLoadingDialog(activity);
		}

		@Override
		protected Object doInBackground(Object[] params) {

			return requestShareInfo((String[])params);
		}

		@Override
		protected void onPostExecute(Object o) {
			showShareResult((String)o);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected String requestShareInfo(String... params){
			ApiClient client = new ApiClient(activity);
			// Saves the share source and the song id in the preference store before the request is
			// sent.
			UserDataStore preStore = MusicApplication.getInstance().getPrefStore(activity);
			preStore.putString("Y", "sharefrom");
			preStore.putString(params[0], "shareid");
			String URL = "GetShareInfo&from=Y&id="+params[0];
			// Any exception is printed and leaves shareInfo null, which showShareResult reports as
			// a network failure. The method always returns null.
			try {
				shareInfo = client.post(URL);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void showShareResult(String s){

			//隐藏对话框
			AppUtils.dismissLoadingDialog(activity, progressDialog);

			// A null response gives a network toast. An "error" of 0 shares the info object's
			// content, url and picurl. Any other value shows the server's "msg" text.
			if(shareInfo == null){
				AppUtils.showToast(activity, "分享失败您的网络状态似乎不太好");
			}else if(shareInfo.optInt("error") == 0){

				JSONObject infoObject = shareInfo.optJSONObject("info");

				AppUtils.shareContent(activity, infoObject.optString("content"), infoObject.optString("url"), infoObject.optString("picurl"));

			}else{
				//分享出错 msg为后台返回的错误提示
				AppUtils.showToast(activity, shareInfo.optString("msg"));
			}
		}
	}
}
