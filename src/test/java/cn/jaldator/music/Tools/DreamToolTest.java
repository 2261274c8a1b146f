package cn.jaldator.music.Tools;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.jaldator.TestServer;
import cn.jaldator.music.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DreamToolTest {

	@Before
	public void setUp() {
		TestServer.start();
	}

	@Test
	public void readsOneDream() throws Exception {
		final ToolDreamIndex a = Robolectric.buildActivity(ToolDreamIndex.class, new Intent().putExtra("id", 502)).setup().get();
		ToolsTesting.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) a.findViewById(R.id.dream_title)).getText().length() > 0;
			}
		});
		assertEquals("梦见鱼 ", ((TextView) a.findViewById(R.id.dream_title)).getText().toString());
		assertEquals("梦见鱼有什么寓意", ((TextView) a.findViewById(R.id.dream_name)).getText().toString());
	}
}
