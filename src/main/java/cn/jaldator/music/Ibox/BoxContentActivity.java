/*
 * Sets up a full-screen activity that applies theme 0 and shows the box_content_view layout.
 */
package cn.jaldator.music.Ibox;

import android.app.Activity;
import android.os.Bundle;

import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.music.R;

public class BoxContentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(this,0);
        setContentView(R.layout.box_content_view);
        AppUtils.setFullScreen(this);
    }
}
