/*
 * Lists the folders holding JPEG or PNG images known to MediaStore, each cell showing up to four
 * thumbnails, the folder name and an image count; a tap opens PhotoAlbumActivity on that folder.
 * The BasicActivity hook onLoader stores the static activity handle, wires the grid and, when
 * external storage is mounted, starts LoadAlbumsTask. The task walks the MediaStore rows newest
 * first, groups them by parent directory into AlbumFolder objects through albumsByDir, and builds
 * the albums list. Its onPostExecute then hides the progress bar and attaches an AlbumAdapter that
 * reads that list.
 */
package cn.jaldator.framework.library.widget.PhotoAlbum.imageloader;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.widget.PhotoAlbum.album.AlbumFolder;
import cn.jaldator.music.R;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class PhotoCeActivity extends BasicActivity {
    /**
     * Set in onLoader; PhotoAlbumActivity finishes this screen through it after handing over its
     * selection.
     */
    public static Activity activity;
    private GridView gridView;
    private AlbumAdapter albumAdapter;
    private final int requestCode=101;
    int totalCount=0;
    private HashSet<String> visitedDirs = new HashSet<String>();
    private List<AlbumFolder> albums=new ArrayList<AlbumFolder>();
    private List<String> albumNames=new ArrayList<String>();
    /**
     * Maps a directory's absolute path to its AlbumFolder, so later rows from the same directory
     * reach the existing folder; it is only needed during a scan and is cleared at the end.
     */
    private Map<String,AlbumFolder> albumsByDir=new HashMap<String,AlbumFolder>();

    @Override
    public TopWidget getTopWidget() {
        TopWidget topWidget=new TopWidget(thisActivity);
        topWidget.setTitle("选择相册");
        topWidget.hideRightLayout();
        topWidget.hideEdit();
        return topWidget;
    }

    private void setupGrid(){
        gridView=(GridView) thisActivity.findViewById(R.id.photoce_id);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v,
                                    int arg2, long arg3) {
                AlbumViewHolder holder= (AlbumViewHolder) v.getTag();
                final Intent intent=new Intent();
                intent.setClass(thisActivity, PhotoAlbumActivity.class);
                // The holder's path is the album directory set in getView, and PhotoAlbumActivity
                // reads it as its "Path" extra.
                intent.putExtra("Path", holder.path);
                startActivity(intent);
            }
        });
    }

    @Override
    public  int  getLayout() {
        return R.layout.phote_album_ce;
    }

    @Override
    public BackButtonBinder getPublicWidgets() {
        return null;
    }

    @Override
    public void onLoader() {
        // setupGrid runs before the task starts, so gridView is assigned before onAlbumsLoaded
        // calls setAdapter on it.
        activity=this.thisActivity;
        setupGrid();
        startLoading();
        setProgressBarIndeterminateVisibility(true);
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {

    }
    class AlbumAdapter extends BaseAdapter{
        private ImageLoader imageLoader;
        private DisplayImageOptions displayOptions;
        private ImageLoaderConfiguration loaderConfig;
        public AlbumAdapter(){

            // This init and the one in PhotoAlbumActivity target the same ImageLoader singleton;
            // whichever adapter is built first sets the configuration, and later calls leave it
            // unchanged. Cached files are named by the hash code of the image URI.
            loaderConfig = new ImageLoaderConfiguration.Builder(thisActivity)
                    .memoryCacheExtraOptions(480, 800)
                    .diskCacheExtraOptions(480, 800, null)
                    .threadPoolSize(3)
                    .threadPriority(Thread.NORM_PRIORITY - 2)
                    .tasksProcessingOrder(QueueProcessingType.FIFO)
                    .denyCacheImageMultipleSizesInMemory()
                    .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                    .memoryCacheSize(2 * 1024 * 1024)
                    .memoryCacheSizePercentage(13)
                    .diskCacheSize(50 * 1024 * 1024).diskCacheFileCount(100)
                    .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                    .build();

            // Unlike the options in the image grid, these cache decoded images in memory only, not
            // on disk.
            displayOptions = new DisplayImageOptions.Builder()
                    .showStubImage(R.drawable.default_squre)
                    .showImageForEmptyUri(R.drawable.default_squre)
                    .showImageOnFail(R.drawable.default_squre)
                    .cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
            imageLoader=ImageLoader.getInstance();
            imageLoader.init(loaderConfig);

        }
        @Override
        public int getCount() {
            return albums.size();
        }

        @Override
        public Object getItem(int position) {
            return albums.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AlbumViewHolder holder;
            if (convertView == null) {
                holder=new AlbumViewHolder();
                convertView = LayoutInflater.from(thisActivity).inflate(
                        R.layout.photo_gridview_item, parent, false);
                holder.image1 = (ImageView) convertView.findViewById(R.id.photo_showTopL);
                holder.image2 = (ImageView)convertView.findViewById(R.id.photo_showTopR);
                holder.image3 = (ImageView)convertView.findViewById(R.id.photo_showDonwL);
                holder.image4 = (ImageView)convertView.findViewById(R.id.photo_showDonwR);
                holder.name=(TextView) convertView.findViewById(R.id.photo_showName);
                holder.count=(TextView) convertView.findViewById(R.id.photo_showCount);
                convertView.setTag(holder);
            } else {
                holder = (AlbumViewHolder) convertView.getTag();
            }
            AlbumFolder album=albums.get(position);
            holder.path=album.getPath();
            holder.name.setText(album.getName());
            // The cell shows the count followed by a unit character; that count comes from the
            // disk listing in scanAlbums, not from the MediaStore rows.
            holder.count.setText(album.getCount()+"张");
            AlbumFolder folder= albums.get(position);
            imageLoader.displayImage("file://" + folder.getThumb1(), holder.image1, displayOptions);
            imageLoader.displayImage("file://" + folder.getThumb2(), holder.image2, displayOptions);
            imageLoader.displayImage("file://" + folder.getThumb3(), holder.image3, displayOptions);
            imageLoader.displayImage("file://" + folder.getThumb4(), holder.image4, displayOptions);
            return convertView;
        }


    }
    class AlbumViewHolder{
        ImageView image1;
        ImageView image2;
        ImageView image3;
        ImageView image4;
        TextView name;
        TextView count;
        String path;
    }
    private void startLoading(){
        final String status = Environment.getExternalStorageState();

        // Without mounted external storage, a toast is shown and no scan runs, so the grid keeps
        // no adapter and the progress bar never appears.
        if (!status.equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(PhotoCeActivity.this, "暂无外部存储", Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        new LoadAlbumsTask().execute(new String[]{""});

    }
    private class LoadAlbumsTask extends
            AsyncTask<Object, Void,Object> {
        private ProgressBar progressBar;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before the scan and hidden again in onAlbumsLoaded.
            progressBar= (ProgressBar) thisActivity.findViewById(R.id.proBar);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object... params) {
            // As in PhotoAlbumActivity, execute received a String[] as its whole argument array,
            // so the cast holds.
            return scanAlbums((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onAlbumsLoaded((String) result);
        }
        protected String scanAlbums(String...params){
            Uri imageUri=MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            ContentResolver resolver=thisActivity.getContentResolver();
            // Selects rows whose MIME type is image/jpeg or image/png, newest modification first;
            // because of that order, the first row met for a directory is its newest image and
            // becomes thumb1.
            Cursor cursor=resolver.query(imageUri, null,MediaStore.Images.Media.MIME_TYPE+"=? or "+
                            MediaStore.Images.Media.MIME_TYPE+"=?",
                    new String[]{"image/jpeg","image/png"}, MediaStore.Images.Media.DATE_MODIFIED+" desc");
            String thumb=null;
            while (cursor.moveToNext()) {
                String path=cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                // Skip app resources and cached images
                if(path.contains("/logo/") || path.contains("/Graphic/") || path.contains("/cache/")
                        ||path.contains("drawable-xhdpi")||path.contains("drawable-xxhdpi")){
                    continue;
                }
                if(thumb==null){
                    thumb=path;
                }

                File parentFile=new File(path).getParentFile();
                if(parentFile==null)
                    continue;
                String dir=parentFile.getAbsolutePath();
                // Later rows from a known directory fill thumb2, thumb3 and thumb4 in turn; from
                // the fifth image on, rows only pass through, so the four thumbs are the folder's
                // newest indexed images.
                if(albumsByDir.containsKey(dir)){
                    AlbumFolder album=albumsByDir.get(dir);
                    if(album.getThumb2()==null){
                        album.setThumb2(path);
                    }else if(album.getThumb3()==null){
                        album.setThumb3(path);
                    }else if(album.getThumb4()==null){
                        album.setThumb4(path);
                    }
                }else{
                    final AlbumFolder folder = new AlbumFolder();
                    folder.setPath(dir);
                    folder.setThumb1(path);
                    albumsByDir.put(dir, folder);
                    // The count comes from listing the directory on disk rather than from counting
                    // MediaStore rows, so it includes matching files that MediaStore has not
                    // indexed. The case-sensitive suffix test leaves out names like "IMG.JPG" even
                    // when the query returned them.
                    String[] files=parentFile.list(new FilenameFilter()
                    {
                        @Override
                        public boolean accept(File dir, String filename)
                        {

                            return filename.endsWith(".jpg")||filename.endsWith(".png")
                                    ||filename.endsWith(".jpeg");
                        }
                    });
                    int count=0;
                    if(files!=null){
                        count=files.length;
                    }
                    totalCount+=count;
                    folder.setCount(count);
                    // Camera album goes first
                    if(folder.getName().equals("/Camera")){
                        // When several directories end in "/Camera", each insertion at index 0
                        // pushes the earlier one back, so the last one found comes first.
                        albums.add(0, folder);
                    }else if(folder.getName().equals("/Screenshots")){
                        // Inserting at albums.size() appends, exactly as the final branch does, so
                        // "/Screenshots" and the other folders stay in the order of their newest
                        // image.
                        albums.add(albums.size(),folder);
                    }else{
                        albums.add(folder);
                    }
                }
            }
            cursor.close();
            albumsByDir.clear();
            return null;
        }
        /**
         * Runs on the UI thread after scanAlbums returns, so the adapter built over albums here
         * sees the complete list.
         */
        protected void onAlbumsLoaded(String result){
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            albumAdapter=new AlbumAdapter();
            gridView.setAdapter(albumAdapter);

        }
    }
    @Override
    public boolean isUseAccount() {
        return false;
    }
}
