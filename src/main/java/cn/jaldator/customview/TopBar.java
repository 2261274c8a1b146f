/*
 * Wires an activity's shared title bar, whose layout holds left_back, top_title and top_post. The
 * constructor looks up the three views and forwards their clicks to a TopBarListener. The listener
 * is read at click time with no null check, so setListener must be called before either control is
 * tapped.
 */
package cn.jaldator.customview;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jaldator.music.R;

public class TopBar {
	private Activity activity;// 绑定布局的的Activity
	private ImageView backImage;// 后退图标
	private TextView titleView;// 标题栏中间文字
	private Button postButton;// 右侧按钮，根据页面不同可以是关注、收藏、发帖等等
	private TopBarListener listener;

	public void setListener(TopBarListener listener) {
		this.listener = listener;
	}

	/**
	 * Must be built after the activity has set its content view, because the three views are found
	 * through the activity's findViewById.
	 */
	public TopBar(Activity activity) {
		this.activity = activity;
		this.backImage = (ImageView) this.activity.findViewById(R.id.left_back);
		this.titleView = (TextView) this.activity.findViewById(R.id.top_title);
		this.postButton = (Button) this.activity.findViewById(R.id.top_post);
		this.backImage // 为后退按钮设置监听器
		.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onBackClick();
			}

		});
		this.postButton // 为右侧按钮设置监听器
		.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onPostClick();
			}

		});
	}

	/**
	 * 设置标题栏中间文字
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		this.titleView.setText(title);
	}

	public interface TopBarListener {
		abstract void onPostClick();

		abstract void onBackClick();
	}
}
