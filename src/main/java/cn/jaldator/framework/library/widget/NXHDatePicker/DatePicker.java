/*
 * Inline date picker made of three scrolling lists for year, month and day, each padded with one
 * blank row before its values and two after. Scrolling a list turns the row after its first
 * visible row into the chosen value, stored in the year, month and day fields. The adapters read
 * those fields to highlight the matching cell, and a year or month change also refreshes the day
 * list so its length follows the month. DayAdapter.getCount writes maxDay, which the day scroll
 * listener and day cells then read. Tapping the send view hides the picker and passes the three
 * values to the listener.
 */
package cn.jaldator.framework.library.widget.NXHDatePicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.jaldator.music.R;

public class DatePicker extends LinearLayout
{
	/**
	 * 初始化数据
	 */
	private Context context;
	private LinearLayout root;
	private LinearLayout pickerView;
	private ListView yearList;
	private ListView monthList;
	private ListView dayList;
	
	/*
	 * 初始化日期
	 */
	private int year;
	private int month;
	/**
	 * These start at 0 and are assigned only in the scroll callbacks, so confirming before any
	 * scroll passes zeros.
	 */
	private int day;
	//月份最大天数
	private int maxDay=30;
	
	/**
	 * 设置监听事件
	 */
	private OnDateConfirmListener confirmListener;
	
	/**
	 * 设置适配器
	 */
	private BaseAdapter yearAdapter;
	private BaseAdapter monthAdapter;
	private BaseAdapter dayAdapter;
	
	public DatePicker(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		initView(context);
	}

	public DatePicker(Context context)
	{
		super(context);
		this.context = context;
		initView(context);
	}

	/**
	 * 初始化界面
	 */
	public void initView(Context context)
	{
		root = this;
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// Inflated with a null parent, so the params given to addView decide its size.
		pickerView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.nxh_date_picker, null);
		addView(pickerView,params);

		TextView sendView = (TextView) pickerView.findViewById(R.id.tVSend);
		yearList = (ListView) pickerView.findViewById(R.id.lVYear);
		monthList = (ListView) pickerView.findViewById(R.id.lVMonth);
		dayList = (ListView) pickerView.findViewById(R.id.lVDay);
		yearAdapter = new YearAdapter();
		monthAdapter = new MonthAdapter();
		dayAdapter = new DayAdapter();
		yearList.setAdapter(yearAdapter);
		monthList.setAdapter(monthAdapter);
		dayList.setAdapter(dayAdapter);

		yearList.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				if (firstVisibleItem == 0)
				{
					yearList.setSelection(0);
				}
				// Normally the chosen year is the row after the first visible one: first visible 0
				// gives 1961. When the first visible row is 60, the next row is the blank 61, so
				// 60 + 1960 keeps the year at 2020 instead of 2021.
				if (firstVisibleItem == 60)
				{
					year = firstVisibleItem + 1960;
				} else
				{
					year = firstVisibleItem + 1960 + 1;
				}

				yearAdapter.notifyDataSetChanged();
				// The day list is refreshed too because the year decides whether February has 28
				// or 29 days.
				dayAdapter.notifyDataSetChanged();
			}

		});

		monthList.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				if (firstVisibleItem == 0)
				{
					monthList.setSelection(0);
				}
				// Same rule as the year list: rows 1 to 12 hold months and row 13 is blank, so
				// first visible 12 clamps the month to 12.
				if (firstVisibleItem == 12)
				{
					month = firstVisibleItem;
				} else
				{
					month = firstVisibleItem + 1;
				}

				monthAdapter.notifyDataSetChanged();
				// A month change alters the day count, so the day list must recount.
				dayAdapter.notifyDataSetChanged();
			}
		});

		dayList.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				if (firstVisibleItem == 0)
				{
					dayList.setSelection(0);
				}
				// Uses maxDay from the latest getCount; when the first visible row is maxDay the
				// next row is blank, so day stays at maxDay, for example 31 in a 31-day month.
				if (firstVisibleItem == maxDay)
				{
					day = firstVisibleItem;
				} else
				{
					day = firstVisibleItem + 1;
				}

				dayAdapter.notifyDataSetChanged();
			}
		});

		sendView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View paramView)
			{
				root.setVisibility(View.GONE);
				// setOnConfirmListener must have been called before the tap, or this throws
				// NullPointerException after the picker is already hidden.
				confirmListener.onConfirm(year, month, day);
			}
		});
	}

	public void setOnConfirmListener(OnDateConfirmListener confirmListener)
	{
		this.confirmListener = confirmListener;
	}

	/**
	 * 年份数据
	 */
	public class YearAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// 63 rows: blank at 0, years 1961 to 2020 at positions 1 to 60, and blanks at 61 and
			// 62.
			return 63;
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = View.inflate(context, R.layout.nxh_date_picker_cell, null);
			LinearLayout lLlineT = (LinearLayout) view.findViewById(R.id.lLlineT);
			LinearLayout lLlineB = (LinearLayout) view.findViewById(R.id.lLlineB);
			TextView cellView = (TextView) view.findViewById(R.id.tVCell);
			TextView labView = (TextView) view.findViewById(R.id.tVLab);

			if (position == 0 || position == 61 || position == 62)
			{
				cellView.setText("");
			} else
			{
				int cell = position + 1960;
				cellView.setText("" + cell);
				// Each call inflates a new cell, so only the selected year gets the lines, the
				// pink colour and the 年 label, and every other cell is explicitly reset.
				if (year == cell)
				{
					lLlineT.setVisibility(View.VISIBLE);
					lLlineB.setVisibility(View.VISIBLE);
					cellView.setTextColor(Color.parseColor("#f26685"));
					labView.setText("年");
				} else
				{
					lLlineT.setVisibility(View.GONE);
					lLlineB.setVisibility(View.GONE);
					cellView.setTextColor(Color.parseColor("#555555"));
					labView.setText("");
				}
			}
			return view;
		}
	}

	/**
	 * 月份数据
	 */
	public class MonthAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// 15 rows: blank at 0, months 1 to 12, and blanks at 13 and 14.
			return 15;
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = View.inflate(context, R.layout.nxh_date_picker_cell, null);
			LinearLayout lLlineT = (LinearLayout) view.findViewById(R.id.lLlineT);
			LinearLayout lLlineB = (LinearLayout) view.findViewById(R.id.lLlineB);
			TextView cellView = (TextView) view.findViewById(R.id.tVCell);
			TextView labView = (TextView) view.findViewById(R.id.tVLab);

			if (position == 0 || position == 13 || position == 14)
			{
				cellView.setText("");
			} else
			{
				int cell = position;
				cellView.setText("" + cell);
				if (month == cell)
				{
					lLlineT.setVisibility(View.VISIBLE);
					lLlineB.setVisibility(View.VISIBLE);
					cellView.setTextColor(Color.parseColor("#f26685"));
					labView.setText("月");
				} else
				{
					lLlineT.setVisibility(View.GONE);
					lLlineB.setVisibility(View.GONE);
					cellView.setTextColor(Color.parseColor("#555555"));
					labView.setText("");
				}
			}

			return view;
		}
	}

	/**
	 * 日数据
	 */
	public class DayAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// Month 0, the value before any month scroll, falls through to the final else and
			// gives 30 days.
			if (month == 1)
			{
				maxDay=31;
			}
			else if (month == 2)
			{
				// Gregorian leap rule: 2020 gives 29, 2019 gives 28, and 2000 gives 29 because it
				// divides by 400.
				if ((year % 4 == 0 && year % 100 != 0) || (year % 400 == 0))
				{
					maxDay= 29;
				}
				else
				{
					maxDay= 28;
				}
			} else
			{
				if (month == 3)
				{
					maxDay=31;
				}
				else if (month == 4)
				{
					maxDay= 30;
				}
				else if (month == 5)
				{
					maxDay= 31;
				}
				else if (month == 6)
				{
					maxDay= 30;
				}
				else if (month == 7)
				{
					maxDay= 31;
				}
				else if (month == 8)
				{
					maxDay= 31;
				}
				else if (month == 9)
				{
					maxDay= 30;
				}
				else if (month == 10)
				{
					maxDay= 31;
				}
				else if (month == 11)
				{
					maxDay= 30;
				}
				else if (month == 12)
				{
					maxDay= 31;
				}
				else{
					maxDay=30;
				}
			}
			// Three extra rows for the padding, so February 2020 yields 32 rows.
			return maxDay + 3;
		}

		@Override
		public Object getItem(int position)
		{

			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = View.inflate(context, R.layout.nxh_date_picker_cell, null);
			LinearLayout lLlineT = (LinearLayout) view.findViewById(R.id.lLlineT);
			LinearLayout lLlineB = (LinearLayout) view.findViewById(R.id.lLlineB);
			TextView cellView = (TextView) view.findViewById(R.id.tVCell);
			TextView labView = (TextView) view.findViewById(R.id.tVLab);

			// The trailing blanks move with the month length: a 31-day month pads positions 0, 32
			// and 33.
			if (position == 0 || position == maxDay + 1 || position == maxDay + 2)
			{
				cellView.setText("");
			} else
			{
				int cell = position;
				cellView.setText("" + cell);
				if (day == cell)
				{
					lLlineT.setVisibility(View.VISIBLE);
					lLlineB.setVisibility(View.VISIBLE);
					cellView.setTextColor(Color.parseColor("#f26685"));
					labView.setText("日");
				} else
				{
					lLlineT.setVisibility(View.GONE);
					lLlineB.setVisibility(View.GONE);
					cellView.setTextColor(Color.parseColor("#555555"));
					labView.setText("");
				}
			}
			return view;
		}
	}

}
