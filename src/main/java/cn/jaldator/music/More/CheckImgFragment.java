/*
 * Shows one image page of a pager: it reads the image path and page index from its arguments and
 * hands them, with its views, to AppUtils.loadImage. The first page, or a page already visible
 * when its view is built, loads in onCreateView. Later pages load from setUserVisibleHint each
 * time they become visible. The imagePath check there keeps that path idle until onCreateView has
 * set the fields and views.
 */
package cn.jaldator.music.More;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.music.R;

public class CheckImgFragment extends Fragment {
   private int pageIndex;
   private String imagePath;
   private ImageView pageImage;
   private ProgressBar progressBar;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.checkimg_fragment, container, false);
      pageImage = (ImageView)view.findViewById(R.id.checkImg_frag_img);
      progressBar = (ProgressBar)view.findViewById(R.id.proBar);
      Bundle bundle = getArguments();
      // Arguments must hold "path" and "page"; a fragment created without an argument bundle would
      // throw here.
      imagePath = bundle.getString("path");
      pageIndex = bundle.getInt("page");
      // Page 0 is excluded from the visibility path below, so it loads here, as does a page already visible.
      if (pageIndex == 0 || getUserVisibleHint()) {
        loadImage();
      }
      return view;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
   }

   @Override
   public void setUserVisibleHint(boolean isVisibleToUser) {
       super.setUserVisibleHint(isVisibleToUser);
       // Pages after the first load their image only once they become visible
       if (isVisibleToUser && imagePath != null && pageIndex != 0) {
          loadImage();
       }
   }

   private void loadImage() {
      AppUtils.loadImage(imagePath, pageImage, progressBar, R.drawable.default_squre);
   }
}
