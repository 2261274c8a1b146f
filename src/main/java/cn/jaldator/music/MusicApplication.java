/*
 * Sets up process-wide state at app start: it records screen metrics, keeps the running instance
 * in a static field, resets stored identity keys after a version change, and fills them from the
 * push library's registration. It also configures crash reporting, downloads, sharing and image
 * loading. onCreate runs these steps in a fixed order and ends in initDirectories. That method
 * starts the background services, creates the storage folders and only then initialises
 * ImageLoader, so image loading is ready once that chain returns. The two lazy getters each hand
 * out one shared object per process, built from the first Context they are given.
 */
package cn.jaldator.music;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.service.DownAppService;
import cn.jaldator.service.LocationGPSService;
import cn.jaldator.service.MusicService;
import cn.jaldator.service.OffService;
import cn.jaldator.service.ScreenCloseReceiver;

import com.alibaba.baichuan.android.trade.AlibcTradeSDK;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeInitCallback;
import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;

/**
 * This subclass can be used to track global application state, that is shared
 * across all Activities in the application.
 * <p/>
 * To access the Application object from an Activity context, use:
 * {@code
 * MusicApplication app = (MusicApplication)activity.getApplication();
 * }
 */

public class MusicApplication extends Application {

    /**
     * The width of the device screen, as measured during Application.onCreate().
     */
    public static int screenWidth;

    /**
     * The height of the device screen, as measured during Application.onCreate().
     */
    public static int screenHeight;

    /**
     * The density of the device screen, as measured during Application.onCreate().
     */
    public static float screenDensity;

    /**
     * The running application, set in onCreate and handed out by getInstance(); volatile so other
     * threads see it.
     */
    private static volatile MusicApplication instance;
    private volatile UserDataStore prefStore;
    private ApiClient netHelper;

    /**
     * Returns null until onCreate has assigned the instance.
     */
    public static MusicApplication getInstance() {
        return instance;
    }

    public MusicApplication() {
    }

    /**
     * Builds one ApiClient on first call; later calls return that same client and ignore their
     * Context argument.
     */
    public ApiClient getNetHelper(Context context) {
        if (this.netHelper == null) {
            this.netHelper = new ApiClient(context);
        }
        return this.netHelper;
    }

    /**
     * Same lazy pattern as getNetHelper: one UserDataStore is built from the first Context, and
     * later Context arguments are ignored.
     */
    public UserDataStore getPrefStore(Context context) {
        if (this.prefStore == null) {
            this.prefStore = new UserDataStore(context);
        }
        return this.prefStore;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is assigned first, so code reached from the rest of onCreate can already
        // get it through getInstance().
        instance = this;
        initDisplayMetrics();
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);

        // The stored versionCode works as a marker. For example, with 5 stored and 6 installed, 6
        // is saved and userId and channelId are set back to "none", which makes the push block
        // below fetch them again.
        UserDataStore pref = new UserDataStore(this);
        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            if (versionCode != pref.getInt("versionCode")) {
                pref.putInt(versionCode, "versionCode");
                pref.putString("none", "userId");
                pref.putString("none", "channelId");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package can't be found, version 0 is stored and both ids are reset in the
            // same way.
            pref.putInt(0, "versionCode");
            pref.putString("none", "userId");
            pref.putString("none", "channelId");
        }

        //推送通知
        JPushInterface.setDebugMode(false);
        JPushInterface.init(this);
        // userId counts as missing when it is null, "none" or empty. The registration id and UDID
        // are then stored only if both are non-null and non-empty; otherwise the stored values
        // stay as they are and the check repeats on the next start.
        if (pref.getString("userId") == null || pref.getString("userId").equals("none") || pref.getString("userId").equals("")) {
            String registrationId = JPushInterface.getRegistrationID(this);
            String channelId = JPushInterface.getUdid(this);
            if (registrationId != null && channelId != null && !registrationId.equals("") && !channelId.equals("")) {
                pref.putString(registrationId, "userId");
                pref.putString(channelId, "channelId");
            }
        }

        // Downloads get their own URL connection with a 15 000 ms (15 s) connect timeout that
        // ignores any system proxy.
        FileDownloader.setupOnApplicationOnCreate(this).connectionCreator(new FileDownloadUrlConnection.Creator(
                new FileDownloadUrlConnection.Configuration().connectTimeout(15_000).proxy(Proxy.NO_PROXY))).commit();

        // 百川
        AlibcTradeSDK.asyncInit(this, new AlibcTradeInitCallback() {
            // Both callbacks are empty, so the outcome of the asynchronous init is not acted on.
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int code, String msg) {
            }
        });

        // The credentials for the three share platforms are registered before UMShareAPI.get is
        // called.
        PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
        PlatformConfig.setSinaWeibo("YOUR_WEIBO_APP_KEY", "YOUR_WEIBO_APP_SECRET", "http://sns.whalecloud.com");
        UMShareAPI.get(this);

        initDirectories();
    }

    /**
     * Runs in order: a silent update check, the service starts, then folder creation when storage
     * is mounted. The image loader is initialised at the end whether or not storage is mounted.
     */
    private void initDirectories() {
        // 百度升级
        BDAutoUpdateSDK.silenceUpdateAction(this);

        startServices();

        String sdCardStatus = Environment.getExternalStorageState();
        // The music, logo, tmp, album and app folders under /jaldator/ are created only when
        // external storage is mounted.
        if (sdCardStatus.equals(Environment.MEDIA_MOUNTED)){
            File sdcardDir = Environment.getExternalStorageDirectory();
            String path = sdcardDir + "/jaldator/";

            // On the first of these calls, mkdirs also creates the missing jaldator parent folder.
            File dirMusic = new File(path + "music");
            if (!dirMusic.exists()) {
                dirMusic.mkdirs();
            }

            File dirLogo = new File(path + "logo");
            if (!dirLogo.exists()) {
                dirLogo.mkdirs();
            }

            File dirTmp = new File(path + "tmp");
            if (!dirTmp.exists()) {
                dirTmp.mkdirs();
            }

            File dirAlbum = new File(path + "album");
            if (!dirAlbum.exists()) {
                dirAlbum.mkdirs();
            }

            File dirApk = new File(path + "app");
            if (!dirApk.exists()) {
                dirApk.mkdirs();
            }

            // The share image is copied from assets only when it isn't already there. A failed
            // copy returns false, which is ignored here, so the copy is tried again on the next
            // start.
            File appShare = new File(path + "logo/appshare2.jpg");
            if (!appShare.exists()) {
                copyAssetToFile("appshare.jpg", path + "logo/appshare2.jpg");
            }

        } else {
            // Without mounted storage a message asks for an SD card.
            Toast.makeText(this, "应用需要SD卡，请插入SD卡后重试", Toast.LENGTH_LONG).show();
        }

        // 获得缓存图片的地址
        // 构建imageload加载
        this.initImageLoader(getApplicationContext());
    }

    /**
     * These defaults turn on memory and disk caching and decode to ARGB_8888, which uses 4 bytes
     * per pixel, so a 1000×1000 image takes 4,000,000 bytes.
     */
    public static DisplayImageOptions buildImageOptions() {
        return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();
    }

    /**
     * All the starts share one try, so an exception from one skips the rest and is swallowed.
     */
    public void startServices() {
        try {
            Intent intent = new Intent();
            intent.setClass(MusicApplication.this, MusicService.class);
            startService(intent);

            Intent intentOff = new Intent();
            intentOff.setClass(MusicApplication.this, OffService.class);
            startService(intentOff);

            Intent intentApp = new Intent();
            intentApp.setClass(MusicApplication.this, DownAppService.class);
            startService(intentApp);

            Intent intentgps = new Intent();
            intentgps.setClass(MusicApplication.this, LocationGPSService.class);
            startService(intentgps);

            // ScreenCloseReceiver is started only when the stored isClose value equals 1. That
            // value is read through a new UserDataStore, not through prefStore.
            if (new UserDataStore(this).getInt("isClose") == 1) {
                startService(new Intent(MusicApplication.this, ScreenCloseReceiver.class));
            }
        } catch (Exception err) {
        }
    }

    private void initDisplayMetrics() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // The empty DisplayMetrics is replaced at once by the resources' own metrics. Width and
        // height are in pixels, and density is the scale factor; for example, 3.0 means 3 px per
        // dp.
        displaymetrics = getResources().getDisplayMetrics();
        this.screenDensity = displaymetrics.density;
        this.screenWidth = displaymetrics.widthPixels;
        this.screenHeight = displaymetrics.heightPixels;
    }

    public void initImageLoader(Context context) {

        String cacheDir = "";
        String sdCardStatus = Environment.getExternalStorageState();
        // The disk cache uses the same album folder that initDirectories creates. When storage is
        // not mounted, it falls back to a folder under the app's private files directory.
        if (sdCardStatus.equals(Environment.MEDIA_MOUNTED)){
            cacheDir = Environment.getExternalStorageDirectory() + "/jaldator/album";
        } else {
            cacheDir = context.getFilesDir().toString()  + "/jaldator/album";
        }
        File cacheDirObj = new File(cacheDir);

        // The builder is given a 100 * 1024 * 1024 = 104,857,600 byte, 3000-file disk setting, 80%
        // for the memory cache, newest tasks first (LIFO), and thread priority 5 - 2 = 3.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(buildImageOptions())
                .threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory().memoryCache(new WeakMemoryCache())
                .memoryCacheSizePercentage(80).diskCacheSize(100 * 1024 * 1024).diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .diskCacheFileCount(3000).diskCache(new UnlimitedDiskCache(cacheDirObj)).tasksProcessingOrder(QueueProcessingType.LIFO).build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Copies an asset to a file in 1024-byte chunks. It returns true only if the reads, writes,
     * flush and both closes all finished without an exception; any exception is swallowed and
     * gives false.
     */
    public boolean copyAssetToFile(String sourceFileName, String destinationFileName) {
        boolean isCopySuccess = false;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = getAssets().open(sourceFileName);
            outputStream = new FileOutputStream(destinationFileName);

            byte[] buffer = new byte[1024];
            int length;

            // read returns -1 at the end of the stream, and the loop stops on any count that is
            // not above 0.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }

            outputStream.flush();
            outputStream.close();
            inputStream.close();

            isCopySuccess = true;
        }
        catch (Exception e) {
        }
        finally {
            // Closing here again releases the streams when an earlier step threw before the
            // explicit closes ran.
            closeQuietly(outputStream);
            closeQuietly(inputStream);
        }

        return isCopySuccess;
    }

    /**
     * Closes a stream if it is non-null and discards any exception, so cleanup cannot change the
     * copy's result.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
            }
        }
    }
}
