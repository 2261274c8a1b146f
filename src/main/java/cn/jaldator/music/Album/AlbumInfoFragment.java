/*
 * Inflates album_info_fragment, and once the host activity exists, finds InfoListView and sets its
 * divider height to zero.
 */
package cn.jaldator.music.Album;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.jaldator.music.R;

public class AlbumInfoFragment extends Fragment {
	private ListView infoListView;
	private Activity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.album_info_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.activity = this.getActivity();
		// The list is looked up through the activity, not the fragment's own view, so the id must
		// be in the activity's view tree by onActivityCreated.
		this.infoListView = (ListView)activity.findViewById(R.id.InfoListView);
		infoListView.setDividerHeight(0);
	}

}
