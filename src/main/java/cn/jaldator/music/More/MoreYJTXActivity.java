/*
 * Shows the 14 prenatal checkups as swipeable pages in a layout built in code, each page a
 * YunJianFragment told its index through the "page" argument. On opening, refreshData turns to the
 * checkup reached by now, computed from the stored due date by currentStage. The static activity
 * and instance fields let other code reach the open screen, and onDestroy clears them only if they
 * still point to this one. The hint row shows while the stored identity is "none" and opens the
 * identity screen.
 */
package cn.jaldator.music.More;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.music.SexSelectAcitivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 孕检提醒：按孕期的14次产检分页（YunJianFragment，page 0-13 对应服务器 id 5-18），打开时翻到按预产期
 * （bithdayText）算出的这一次；"添加提醒"打开 MoreAddYJ。还没选身份时上面显示提示（hintView），点它去选身份。
 */
public class MoreYJTXActivity extends FragmentActivity {

	/** YunJianFragment 以它为 Context */
	public static Activity activity;

	/**
	 * Static reference to the open screen; it stays null before the first onCreate and after its
	 * onDestroy.
	 */
	public static MoreYJTXActivity instance;

	/**
	 * Kept public so other code can hide the hint once an identity has been chosen.
	 */
	public View hintView;

	/** 每次产检的名称（与 MoreAddYJ 的类型同序） */
	static final String[] STAGES = { "建档", "第一次产检", "第二次产检", "第三次产检", "第四次产检", "第五次产检", "第六次产检",
			"第七次产检", "第八次产检", "第九次产检", "第十次产检", "第十一次产检", "第十二次产检", "第十三次产检" };

	/** 每次产检的孕周（建档为孕45天） */
	static final double[] WEEKS = { 45 / 7.0, 12, 16, 20, 24, 28, 30, 32, 34, 36, 37, 38, 39, 40 };

	public ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		activity = this;
		instance = this;
		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout top = new LinearLayout(this);
		Button back = new Button(this);
		back.setText("返回");
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		top.addView(back);
		TextView title = new TextView(this);
		title.setText("孕检提醒");
		title.setGravity(Gravity.CENTER);
		top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		Button add = new Button(this);
		add.setText("添加提醒");
		add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MoreYJTXActivity.this, MoreAddYJ.class));
			}
		});
		top.addView(add);
		layout.addView(top);

		TextView hint = new TextView(this);
		hint.setText("选择您的身份并设置预产期，查看本次产检的内容");
		hint.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MoreYJTXActivity.this, SexSelectAcitivity.class));
			}
		});
		// The hint shows only when the stored identity is exactly "none".
		hint.setVisibility(new UserDataStore(this).getString("sex").equals("none") ? View.VISIBLE : View.GONE);
		hintView = hint;
		layout.addView(hint);

		pager = new ViewPager(this);
		// FragmentPagerAdapter tags its fragments with the pager's id, so a pager built in code
		// needs a generated id before the adapter is set.
		pager.setId(View.generateViewId());
		PagerTitleStrip strip = new PagerTitleStrip(this);
		ViewPager.LayoutParams stripParams = new ViewPager.LayoutParams();
		stripParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		stripParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		stripParams.gravity = Gravity.TOP;
		pager.addView(strip, stripParams);
		// Each page gets its own fragment whose only argument is its index, 0 to 13.
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				YunJianFragment fragment = new YunJianFragment();
				Bundle arguments = new Bundle();
				arguments.putInt("page", position);
				fragment.setArguments(arguments);
				return fragment;
			}

			@Override
			public int getCount() {
				return STAGES.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return STAGES[position];
			}
		});
		layout.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);

		refreshData();
	}

	/** 按预产期翻到当前这一次产检 */
	public void refreshData() {
		// Recomputed from the stored due date each time it is called, so calling it after the date
		// changes moves the pager to the matching checkup.
		pager.setCurrentItem(currentStage(new UserDataStore(this).getString("bithdayText"), new Date()));
	}

	/** 预产期为 dueDate（yyyy-MM-dd）时 today 所在的产检：孕周已到的最后一次；没有预产期时为建档 */
	static int currentStage(String dueDate, Date today) {
		// An empty or unparseable date throws ParseException and gives stage 0, the first checkup.
		Date due;
		try {
			due = new SimpleDateFormat("yyyy-MM-dd").parse(dueDate);
		} catch (ParseException e) {
			return 0;
		}
		// Counts back 40 weeks from the due date. For example, a due date 14 days ahead gives 40 -
		// 2 = 38, which is stage 11; a date already passed gives more than 40 and stage 13; a date
		// 40 or more weeks ahead gives 0 or less and stage 0.
		double week = 40 - (due.getTime() - today.getTime()) / (7 * 24 * 3600 * 1000.0);
		int stage = 0;
		// The loop keeps the last index whose week has been reached, and the thresholds are
		// ascending, so that is the latest checkup due.
		for (int i = 0; i < WEEKS.length; i++) {
			if (week >= WEEKS[i]) {
				stage = i;
			}
		}
		return stage;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Another instance may have replaced the statics already, so they are cleared only while
		// they still point to this one.
		if (instance == this) {
			instance = null;
		}
		if (activity == this) {
			activity = null;
		}
	}
}
