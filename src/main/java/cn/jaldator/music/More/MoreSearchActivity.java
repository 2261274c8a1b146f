/*
 * Searches a remote "search" endpoint by keyword and shows the paged results in a pull-to-refresh
 * list, with one row layout for type 0 and another for types 1 and 2. searchGO checks the input,
 * resets the shared results array and page, and snapshots the chosen tab into requestType before
 * doSearch starts a SearchTask. The task posts page, type and keyword, then either replaces or
 * appends to results on the UI thread, and SearchAdapter renders from that same array. Type 0 rows
 * send broadcasts to add, play or download a track, while rows of types 1 and 2 open a target
 * through AppUtils.openTarget.
 */
package cn.jaldator.music.More;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.R;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreSearchActivity extends BasicActivity
{
	/**
	 * Holder for rows of types 1 and 2; knowledgeId is read back by the item click listener
	 * through the row's tag.
	 */
	class KnowledgeViewHolder
	{
		TextView titleView;
		int knowledgeId;
	}
	class MusicViewHolder
	{
		int musicId;
		TextView nameView;
		Button playButton;
		Button downloadButton;
		Button addButton;
	}
	/**
	 * Reads rows straight from the activity's results field, so any change to that array needs
	 * notifyDataSetChanged. layoutType is fixed per adapter, which is why initAdapter builds a new
	 * one for each fresh search.
	 */
	class SearchAdapter extends BaseAdapter
	{
		private Activity activity;
		private int layoutType;
		public SearchAdapter(Activity activity,int layoutType)
		{
			this.activity = activity;
			this.layoutType = layoutType;
		}
		@Override
		public int getCount()
		{
			// results must not be null here; searchGO and onSearchResult assign an empty array
			// rather than null before notifying.
			return results.length();
		}

		@Override
		public Object getItem(int postion)
		{
			return null;
		}

		@Override
		public long getItemId(int postion)
		{
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup arg2)
		{
			// A recycled view always comes from this same adapter, so its tag holds the holder
			// type that matches layoutType.
			if (layoutType == 1 || layoutType == 2)
			{
				KnowledgeViewHolder holder;
				if (view == null)
				{
					view = LayoutInflater.from(activity).inflate(R.layout.knowledge_view_cell, null);
					holder = new KnowledgeViewHolder();
					holder.titleView = (TextView) view.findViewById(R.id.knowledge_title);
					view.setTag(holder);
				} else
				{
					holder = (KnowledgeViewHolder) view.getTag();
				}
				final JSONObject item = results.optJSONObject(position);
				holder.titleView.setText(item.optString("f_title"));
				holder.knowledgeId = item.optInt("f_id");
				ImageView menuImg = (ImageView) view.findViewById(R.id.tv_topic_menuImg);
				// The menu icon is hidden on every bind, including on recycled rows.
				menuImg.setVisibility(View.GONE);
			} else if (layoutType == 0)
			{
				MusicViewHolder holder;
				if (view == null)
				{
					view = LayoutInflater.from(activity).inflate(R.layout.search_info_music, null);
					holder = new MusicViewHolder();
					holder.addButton = (Button) view.findViewById(R.id.add_button);
					holder.playButton = (Button) view.findViewById(R.id.play_button);
					holder.downloadButton = (Button) view.findViewById(R.id.download_button);
					holder.nameView = (TextView) view.findViewById(R.id.music_name);
					view.setTag(holder);
				} else
				{
					holder = (MusicViewHolder) view.getTag();
				}
				final JSONObject item = results.optJSONObject(position);
				holder.musicId = item.optInt("f_id");
				holder.nameView.setText(item.optString("f_title"));

				// Listeners are set again on every bind so each one captures the JSON item for the
				// current position rather than that of the row's earlier use.
				holder.nameView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						addAndPlay(item);
					}
				});
				holder.addButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						addToPlaylist(item);
					}
				});
				holder.downloadButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						downloadMusic(item);
					}
				});
				holder.playButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						addAndPlay(item);
					}
				});
			}
			return view;
		}
	}

	/**
	 * A new task is made for each request, because an AsyncTask instance can run only once.
	 */
	class SearchTask extends AsyncTask
	{
		private LoadingDialog loadingDialog;

		/**
		 * The parsed reply travels from the background step to onSearchResult through this field;
		 * the String result passed between them is always null.
		 */
		JSONObject response;

		@Override
		protected Object doInBackground(Object[] args)
		{
			return fetchSearchResult((String[]) args);
		}

		@Override
		protected void onPostExecute(Object param)
		{
			onSearchResult((String) param);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			loadingDialog = AppUtils.showLoadingDialog(thisActivity);
			// Pull gestures stay off while a request runs, so a second page request cannot overlap
			// this one; onSearchResult turns them back on.
			resultList.setPullLoadEnable(false);
			resultList.setPullRefreshEnable(false);
		}

		protected String fetchSearchResult(String... param)
		{
			// Any exception is printed and swallowed, which leaves response null, so
			// onSearchResult treats the request as not loaded.
			try
			{
				MultipartEntity formEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				formEntity.addPart("page", new StringBody("" + page, java.nio.charset.Charset.forName("UTF-8")));
				formEntity.addPart("t", new StringBody("" + requestType, java.nio.charset.Charset.forName("UTF-8")));
				formEntity.addPart("wd", new StringBody(keyword, java.nio.charset.Charset.forName("UTF-8")));
				response = apiClient.post("search", formEntity);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}
		protected void onSearchResult(String response)
		{
			super.onPostExecute(response);
			boolean loaded = false;
			if (this.response != null && this.response.length() != 0)
			{
				if (this.response.optInt("error") == 0)
				{
					// The "total" value is used as a page count by onLoadMore.
					totalPages = this.response.optInt("total");
					loaded = true;
					// Page 0 replaces the list and builds a new adapter; later pages append to the
					// existing array.
					if (page == 0)
					{
						results = this.response.optJSONArray("arrMusicList");
						if (results == null)
						{
							results = new JSONArray();
						}
						// An empty first page keeps the old adapter but refreshes it, so rows from
						// the last search are cleared against the empty array.
						if (results != null && results.length() != 0)
						{
							initAdapter();
						} else
						{
							AppUtils.showToast(thisActivity, "对不起，暂未查询到任何结果~");
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					} else
					{
						JSONArray itemsMore = this.response.optJSONArray("arrMusicList");
						int listLength = results.length();
						for (int i = 0; itemsMore != null && i < itemsMore.length(); i++)
						{
							try
							{
								// Items are placed after the current end; for example, with 20
								// rows and 10 new ones, they fill indices 20 to 29.
								results.put(listLength + i, itemsMore.get(i));
							} catch (JSONException e)
							{
								e.printStackTrace();
							}
						}
						adapter.notifyDataSetChanged();
					}
				}
			}
			// Rolls back the page count on failure so the next load-more asks for the same page
			// again; for example, a failed page 2 returns page to 1.
			if (!loaded && page > 0)
			{
				page--;
			}
			// Runs on every outcome, so the dialog and the list's loading state never stay stuck
			// after an error.
			AppUtils.dismissLoadingDialog(thisActivity, loadingDialog);
			resultList.stopLoadMore();
			resultList.stopRefresh();
			resultList.setPullLoadEnable(true);
			resultList.setPullRefreshEnable(true);
		}
	}

	private ImageView zhishiTab;
	private ImageView shequTab;
	private ImageView yinyueTab;
	private EditText searchEditText;
	private XListView resultList;
	private SearchAdapter adapter;
	private InputMethodManager inputMethodManager;
	private ApiClient apiClient;
	/**
	 * Set by the tab images (1, 2 or 0); it only takes effect when searchGO copies it into
	 * requestType.
	 */
	private int searchType = 1;
	private int page = 0;
	private JSONArray results;
	/**
	 * Type of the results currently shown, used by the adapter and the item click listener;
	 * changing tabs without searching leaves it unchanged.
	 */
	private int requestType = 1;
	private int totalPages;
	private String keyword;
	private int tabCode = 0;

	private void initAdapter()
	{
		adapter = new SearchAdapter(thisActivity, requestType);
		resultList.setAdapter(adapter);
	}
	/**
	 * Sends a broadcast with action "cn.jaldator.music"; the "msg" extra selects the operation and
	 * isOnline is set to true. The row shows "f_title", but "f_name" is what is sent here.
	 */
	public void addAndPlay(JSONObject json)
	{
		Intent intent = new Intent();
		intent.setAction("cn.jaldator.music");
		intent.putExtra("msg", "addAndPlayMusic");
		intent.putExtra("f_id", json.optString("f_id"));
		intent.putExtra("f_name", json.optString("f_name"));
		intent.putExtra("f_music_size", json.optString("f_music_size"));
		intent.putExtra("f_file", "");
		intent.putExtra("isOnline", true);
		thisActivity.sendBroadcast(intent);
		AppUtils.showToast(thisActivity, "已经添加到播放器");
	}
	/**
	 * Same broadcast payload as addAndPlay, but with msg "addMusic" and without the isOnline
	 * extra.
	 */
	public void addToPlaylist(JSONObject json)
	{
		Intent intent = new Intent();
		intent.setAction("cn.jaldator.music");
		intent.putExtra("msg", "addMusic");
		intent.putExtra("f_id", json.optString("f_id"));
		intent.putExtra("f_name", json.optString("f_name"));
		intent.putExtra("f_music_size", json.optString("f_music_size"));
		intent.putExtra("f_file", "");
		thisActivity.sendBroadcast(intent);
		AppUtils.showToast(thisActivity, "添加播放列表成功");
	}
	/**
	 * Off Wi-Fi, the broadcast is sent only after the confirm button is pressed; cancel just
	 * closes the dialog. On Wi-Fi it is sent at once with the same extras.
	 */
	public void downloadMusic(final JSONObject music)
	{
		if (!AppUtils.isWifiConnected(thisActivity))
		{
			final View dialog = AppUtils.showConfirmDialog(thisActivity, "提示", "当前网络处在非wifi环境，" + music.optString("f_name") + "是否允许下载？", false);
			Button confirmButton = (Button) dialog.findViewById(R.id.btn_conflrm);
			confirmButton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					Intent downloadIntent = new Intent();
					downloadIntent.setAction("cn.jaldator.music");
					downloadIntent.putExtra("msg", "download");
					downloadIntent.putExtra("f_id", music.optString("f_id"));
					downloadIntent.putExtra("f_name", music.optString("f_name"));
					downloadIntent.putExtra("f_music_size", music.optString("f_music_size"));
					downloadIntent.putExtra("f_file", "");
					thisActivity.sendBroadcast(downloadIntent);
					AppUtils.showToast(thisActivity, music.optString("f_name") + " 添加离线播放列表成功");
					AppUtils.dismissDialog(thisActivity, dialog);
				}
			});
			Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);
			cancel.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					AppUtils.dismissDialog(thisActivity, dialog);
				}
			});
		} else
		{
			Intent intent = new Intent();
			intent.setAction("cn.jaldator.music");
			intent.putExtra("msg", "download");
			intent.putExtra("f_id", music.optString("f_id"));
			intent.putExtra("f_name", music.optString("f_name"));
			intent.putExtra("f_music_size", music.optString("f_music_size"));
			intent.putExtra("f_file", "");
			thisActivity.sendBroadcast(intent);
			AppUtils.showToast(thisActivity, music.optString("f_name") + " 添加离线播放列表成功");
		}
	}
	private void doSearch()
	{
		// Hides the keyboard before the loading dialog appears.
		inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
		SearchTask task = new SearchTask();
		task.execute(new String[] { "" });
	}
	@Override
	public int getLayout()
	{
		return R.layout.more_search_new_view;
	}

	@Override
	public BackButtonBinder getPublicWidgets()
	{
		return null;
	}

	@Override
	public TopWidget getTopWidget()
	{
		TopWidget topWidget = new TopWidget(thisActivity);
		topWidget.hideEdit();
		topWidget.hideRightLayout();
		topWidget.setTitle("搜索");
		return topWidget;
	}
	private void initClickListeners()
	{
		zhishiTab.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				searchType = 1;
				zhishiTab.setImageResource(R.drawable.s_zhishi_r);
				shequTab.setImageResource(R.drawable.s_shequ_h);
				yinyueTab.setImageResource(R.drawable.s_yinyue_h);
			}
		});
		shequTab.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				searchType = 2;
				zhishiTab.setImageResource(R.drawable.s_zhishi_h);
				shequTab.setImageResource(R.drawable.s_shequ_r);
				yinyueTab.setImageResource(R.drawable.s_yinyue_h);
			}
		});
		yinyueTab.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				searchType = 0;
				zhishiTab.setImageResource(R.drawable.s_zhishi_h);
				shequTab.setImageResource(R.drawable.s_shequ_h);
				yinyueTab.setImageResource(R.drawable.s_yinyue_r);
			}
		});
		resultList.setXListViewListener(new XListView.IXListViewListener()
		{
			@Override
			public void onRefresh()
			{
				page = 0;
				doSearch();
			}

			// Checks the next page index against the page count; with total 3, pages 0 to 2 load,
			// and at page 2 the check 3 < 3 fails, so pull-to-load is turned off.
			@Override
			public void onLoadMore()
			{
				if (page + 1 < totalPages)
				{
					page++;
					doSearch();
				} else
				{
					resultList.setPullLoadEnable(false);
					resultList.stopLoadMore();
					AppUtils.showToast(thisActivity, "已经是最后一页了~");
				}
			}
		});
	}
	private void initItemClickListener()
	{
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id)
			{
				// Rows of type 0 have no row click action here; their buttons handle clicks
				// instead.
				if (requestType == 1)
				{
					KnowledgeViewHolder holder = (KnowledgeViewHolder) view.getTag();
					AppUtils.openTarget(thisActivity, "A", holder.knowledgeId + "", null);
				} else if (requestType == 2)
				{
					KnowledgeViewHolder holder = (KnowledgeViewHolder) view.getTag();

					AppUtils.openTarget(thisActivity, "T", holder.knowledgeId + "", null);
				}
			}
		});
	}
	private void initViews()
	{
		zhishiTab = (ImageView) findViewById(R.id.search_zhishi);
		shequTab = (ImageView) findViewById(R.id.search_shequ);
		yinyueTab = (ImageView) findViewById(R.id.search_yinyue);
		searchEditText = (EditText) findViewById(R.id.search_editText);
		resultList = (XListView) findViewById(R.id.search_xlistView);
		// Both pull gestures stay off until the first search completes and onSearchResult turns
		// them on.
		resultList.setPullRefreshEnable(false);
		resultList.setPullLoadEnable(false);
		resultList.setDividerHeight(0);
	}

	@Override
	public boolean isUseAccount()
	{
		return false;
	}

	/**
	 * Empty; loading more is handled by the listener set on resultList in initClickListeners.
	 */
	@Override
	public void onLoadMore()
	{
	}

	@Override
	public void onLoader()
	{
		// Views must be bound before the listeners and initTabs, because both use the tab and list
		// fields.
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		apiClient = new ApiClient(thisActivity);
		initViews();
		initItemClickListener();
		initClickListeners();
		// Reads the "CODE" extra with a default of 0 to pick which tab starts selected.
		tabCode = MoreSearchActivity.this.getIntent().getIntExtra("CODE", 0);
		initTabs();
	}

	/**
	 * Maps tabCode 0, 1 and 2 to searchType 1, 2 and 0 and highlights the matching image; any
	 * other code leaves searchType at its default of 1 and leaves the images unchanged.
	 */
	private void initTabs()
	{
		switch(tabCode)
		{
			case 0:
				searchType = 1;
				zhishiTab.setImageResource(R.drawable.s_zhishi_r);
				shequTab.setImageResource(R.drawable.s_shequ_h);
				yinyueTab.setImageResource(R.drawable.s_yinyue_h);
				break;
			case 1:
				searchType = 2;
				zhishiTab.setImageResource(R.drawable.s_zhishi_h);
				shequTab.setImageResource(R.drawable.s_shequ_r);
				yinyueTab.setImageResource(R.drawable.s_yinyue_h);
				break;
			case 2:
				searchType = 0;
				zhishiTab.setImageResource(R.drawable.s_zhishi_h);
				shequTab.setImageResource(R.drawable.s_shequ_h);
				yinyueTab.setImageResource(R.drawable.s_yinyue_r);
				break;
			default:
				break;	
		}
	}
	@Override
	public void onRefresh()
	{
	}
	/**
	 * Entry point for a search, called with a View argument. It rejects the input when there is no
	 * network, when the text is empty, or when the text is longer than 20 chars.
	 */
	public void searchGO(View view)
	{
		if (AppUtils.isNetworkAvailable(thisActivity))
		{
			if (searchEditText.getText().toString().length() != 0)
			{
				if (searchEditText.getText().toString().length() <= 20)
				{
					// Clears the old results before the request, so the list is empty even if the
					// new search fails.
					results = new JSONArray();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
					page = 0;
					// Captures the tab at search time so later pages keep the same type and row
					// layout.
					requestType = searchType;
					keyword = searchEditText.getText().toString();
					doSearch();
				} else
				{
					AppUtils.showToast(thisActivity, "输入内容过长,请重新输入");
				}
			} else
			{
				AppUtils.showToast(thisActivity, "请先输入内容");
			}
		} else
		{
			AppUtils.showToast(thisActivity, "网络不可用，请先检查您的网络");
		}
	}
}
