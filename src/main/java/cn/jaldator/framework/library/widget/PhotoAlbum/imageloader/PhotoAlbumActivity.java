/*
 * Shows the images of one directory, given by the "Path" intent extra, in a grid where each tap
 * toggles that image in a static selection list. onCreate wires the views and listeners, then
 * starts LoadImagesTask, which lists .jpg, .png and .jpeg files off the main thread and fills
 * imageNames newest first; its onPostExecute attaches an ImageAdapter over that list. The adapter
 * and the click listener both key selection on the full path dir + "/" + name, so a cell's mark
 * and overlay follow selectedPaths. The send button hands that list to
 * BBSPostingActivity.instance, when it is set, and closes the picker screens.
 */
package cn.jaldator.framework.library.widget.PhotoAlbum.imageloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.BBS.BBSPostingActivity;
import cn.jaldator.music.R;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class PhotoAlbumActivity extends Activity {
    public Activity activity;
    public ImageAdapter adapter;
    private GridView gridView;
    public static PhotoAlbumActivity instance=null;
    /**
     * Full paths of the chosen images in picking order; being static, it is shared by every
     * instance of this screen and is handed to the posting screen as this same list object.
     */
    public static List<String> selectedPaths=new LinkedList<String>();
    String imageDir;
    private List<String> imageNames=new ArrayList<String>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_album_activity);
        activity=this;
        instance=this;
        new BackButtonBinder(activity).bindBackImageButton();
        gridView=(GridView) activity.findViewById(R.id.id_gridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                AppUtils.showToast(activity, "" + position);
                ImageViewHolder holder = (ImageViewHolder) view.getTag();
                final String path = holder.path;
                if (selectedPaths.contains(path)) {
                    selectedPaths.remove(path);
                    holder.select.setImageResource(R.drawable.picture_unselected);
                    holder.image.setColorFilter(null);
                } else {
                    selectedPaths.add(path);
                    holder.select.setImageResource(R.drawable.pictures_selected);
                    holder.image.setColorFilter(Color.parseColor("#77000000"));
                }
            }
        });
        Intent intent=getIntent();
        // PhotoCeActivity puts the chosen album's directory here; when the extra is missing, no
        // task runs and the grid gets no adapter.
        imageDir=intent.getStringExtra("Path");
        if(imageDir!=null){
            new LoadImagesTask().execute(new String[]{""});
        }
        Button btnSend = (Button) findViewById(R.id.button_go_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only when the posting screen's static instance is set are the selections handed
                // over and the folder list screen, held in PhotoCeActivity.activity, finished as
                // well; this screen finishes either way.
                if(BBSPostingActivity.instance!=null){
                    BBSPostingActivity.instance.setImages(selectedPaths);
                    PhotoCeActivity.activity.finish();
                }
                activity.finish();
            }
        });
        // Replaces the listener set above
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The tag is the holder set in getView, whose path is rewritten on every bind, so
                // a recycled cell yields the image it currently shows.
                ImageViewHolder holder = (ImageViewHolder) view.getTag();
                final String path = holder.path;
                // A present path is removed and an absent one appended, so each path appears at
                // most once; the cell is restyled here directly because the adapter only restyles
                // cells when it binds them again.
                if (selectedPaths.contains(path)) {
                    selectedPaths.remove(path);
                    holder.select.setImageResource(R.drawable.picture_unselected);
                    holder.image.setColorFilter(null);
                } else {
                    selectedPaths.add(path);
                    holder.select.setImageResource(R.drawable.pictures_selected);
                    holder.image.setColorFilter(Color.parseColor("#77000000"));
                }
            }
        });
    }


    class ImageViewHolder {
        ImageView image;
        ImageView select;
        String path;
    }
    /**
     * doInBackground runs listImages off the UI thread and onPostExecute runs onImagesLoaded on
     * it, where gridView may be touched; the result is null on every path and only signals
     * completion, since the data travels through imageNames.
     */
    class LoadImagesTask extends AsyncTask<Object, Void, Object> {



        @Override
        protected Object doInBackground(Object... params) {
            // execute received a String[] as its whole varargs array, so params is that String[]
            // and the cast succeeds.
            return listImages((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onImagesLoaded((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        protected String listImages(String...params)
        {
            // listFiles returns null when imageDir is not a directory or cannot be read, which
            // leaves imageNames empty and yields an adapter with zero cells. The suffix test is
            // case-sensitive: "a.jpg" passes and "A.JPG" does not.
            final File mFolder=new File(imageDir);
            File[] files=mFolder.listFiles(new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String filename)
                {

                    return filename.endsWith(".jpg")||filename.endsWith(".png")
                            ||filename.endsWith(".jpeg");
                }
            });
            if(files==null){
                return null;
            }
            // Orders by lastModified ascending by taking the sign of the long difference instead
            // of narrowing it to int; two times 3,000,000,000 ms apart would wrap negative as an
            // int and flip the order.
            Arrays.sort(files, new Comparator<Object>(){
                public int compareFiles(File lhs, File rhs) {


                    long result=lhs.lastModified()-rhs.lastModified();
                    if(result>0){
                        return 1;
                    }else if(result==0){
                        return 0;
                    }else{
                        return -1;
                    }
                }
                public boolean equals(Object obj){
                    return true;
                }

                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareFiles((File)lhs,(File)rhs);
                }
            });
            int length=files.length;

            // Newest first
            for(int i=length-1;i>-1;i--){
                // Walking the sorted array backwards reverses it: modified times 10, 30, 20 sort
                // to 10, 20, 30 and are added as 30, 20, 10.
                imageNames.add(files[i].getName());
                Log.e("ImageDirPath",files[i].getName());
            }
            return null;
        }

        protected void onImagesLoaded(String result){
            super.onPostExecute(result);
            adapter=new ImageAdapter(getApplicationContext(),
                    imageNames,R.layout.photo_album_grid_item,imageDir);
            gridView.setAdapter(adapter);
        }
    }
    public class ImageAdapter extends BaseAdapter {
        private ImageLoader imageLoader;
        private Context context;
        private DisplayImageOptions displayOptions;
        private ImageLoaderConfiguration loaderConfig;
        private List<String> items;
        private String dir;
        public ImageAdapter(Context context, List<String> items, int type,String dir) {
            this.dir=dir;
            this.items = items;
            this.context = context;
            // The folder list adapter in PhotoCeActivity also calls init on this same singleton;
            // the library keeps the first configuration it receives and ignores later init calls.
            imageLoader = ImageLoader.getInstance();
            displayOptions=new DisplayImageOptions.Builder()
                    .showStubImage(R.drawable.default_squre)
                    .showImageForEmptyUri(R.drawable.default_squre)
                    .showImageOnFail(R.drawable.default_squre)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .build();
            // 2*1024*1024 is 2,097,152 bytes of LRU memory cache, and 50*1024*1024 is 52,428,800
            // bytes of disk cache for at most 100 files; three loader threads run at NORM_PRIORITY
            // - 2, which is 3, and take tasks first in, first out.
            loaderConfig = new ImageLoaderConfiguration.Builder(
                    activity).memoryCacheExtraOptions(480, 800)
                    .threadPoolSize(3)
                    .threadPriority(Thread.NORM_PRIORITY - 2)
                    .tasksProcessingOrder(QueueProcessingType.FIFO)
                    .denyCacheImageMultipleSizesInMemory()
                    .memoryCache(new LruMemoryCache(2*1024*1024))
                    .memoryCacheSize(2*1024*1024).memoryCacheSizePercentage(13)
                    .diskCacheSize(50 * 1024 * 1024).diskCacheFileCount(100)
                    .build();
            imageLoader.init(loaderConfig);

        }
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageViewHolder holder;
            // Example: dir "/sdcard/DCIM/Camera" and item "a.jpg" give
            // "/sdcard/DCIM/Camera/a.jpg", the same string the click listener stores, so
            // contains() matches.
            final String path = dir + "/" + items.get(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.photo_album_grid_item, parent, false);
                holder = new ImageViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.id_item_image);
                holder.select = (ImageView) convertView.findViewById(R.id.id_item_select);
                convertView.setTag(holder);
            } else {
                holder = (ImageViewHolder) convertView.getTag();
            }

            imageLoader.displayImage("file://"+path, holder.image,displayOptions);
            holder.path = path;
            // Both branches set the icon and the filter, because a recycled cell that showed a
            // selected image must be reset when its new image is not selected.
            if (!selectedPaths.contains(path)) {
                holder.select.setImageResource(R.drawable.picture_unselected);
                holder.image.setColorFilter(null);
            } else {
                holder.select.setImageResource(R.drawable.pictures_selected);
                holder.image.setColorFilter(Color.parseColor("#77000000"));
            }
            return convertView;
        }
        @Override
        public Object getItem(int position) {
            return items.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

    }


}
