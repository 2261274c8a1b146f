/*
 * Tests the load-more footer of BaseRecyclerAdapter inside a RefreshRecyclerView. With only two
 * rows the footer is in sight once the view is laid out, and this calls OnLoadMoreListener once.
 * After the load-end view is set and one more item is appended, a further run of the looper must
 * not call the listener again.
 */
package cn.jaldator.framework.library.widget.RefreshRecyclerView;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.support.v7.widget.LinearLayoutManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import cn.jaldator.music.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseRecyclerAdapterTest {

	@Test
	public void theFooterInSightLoadsMoreOnceUntilTheEnd() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RefreshRecyclerView view = new RefreshRecyclerView(activity, null);
		view.setLayoutManager(new LinearLayoutManager(activity));
		// The anonymous subclass gives only a platform row layout and binds nothing, because the
		// test counts listener calls and items, not row content.
		BaseRecyclerAdapter<String> adapter = new BaseRecyclerAdapter<String>(activity, null, true) {
			@Override
			protected int getLayoutId() {
				return android.R.layout.simple_list_item_1;
			}

			@Override
			protected void bindView(RecyclerViewHolder holder, String t, int position) {
			}
		};
		final List<Boolean> loads = new ArrayList<Boolean>();
		adapter.setLoadingView(R.layout.load_loading_layout);
		adapter.setOnLoadMoreListener(new BaseLoadMoreAdapter.OnLoadMoreListener() {
			@Override
			public void onLoadMore(boolean fromScroll) {
				loads.add(fromScroll);
			}
		});
		adapter.setNewData(new ArrayList<String>(Arrays.asList("a", "b")));
		view.setAdapter(adapter);
		activity.setContentView(view);
		// Runs queued main-thread work for 50 ms of clock so the list is laid out and the footer
		// comes into sight.
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		assertEquals(1, loads.size());

		adapter.setLoadEndView(R.layout.load_end_layout);
		adapter.setLoadMoreData(Arrays.asList("c"));
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		// Four items: a, b, the appended c, and one footer row.
		assertEquals(4, adapter.getItemCount());
		// Still one call: with the load-end view set, the footer in sight asks for no more.
		assertEquals(1, loads.size());
	}
}
