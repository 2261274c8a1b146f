/*
 * Abstract fragment that fixes the lifecycle order for subclasses. createView builds the root
 * view, which is kept in rootView. initData runs once the activity exists, before the superclass's
 * onActivityCreated, and loadData runs on every resume. context holds the host activity from
 * onCreate on.
 */
package cn.jaldator.framework.library.frame;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment基类
 */
public abstract class BaseFragment extends Fragment {
	public View rootView;
	public Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = createView(inflater, getActivity(), savedInstanceState);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		initData(savedInstanceState);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs after every resume, not only the first, so subclasses reload each time the fragment
		// comes back into view.
		loadData();
	}

	/** 创建视图 */
	public abstract View createView(LayoutInflater inflater, Activity activity, Bundle savedInstanceState);

	/** 初始化数据 */
	public abstract void initData(Bundle savedInstanceState);

	/** 加载数据 */
	public abstract void loadData();
}
