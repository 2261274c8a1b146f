/*
 * Lets a signed-in user change their avatar and open the screens that edit baby, profile, contact,
 * password and third-party binding data, or sign out. The avatar path runs showPhotoChoiceDialog
 * to openCamera or openGallery, then onActivityResult to cropImage, then back to onActivityResult,
 * which saves the cropped bitmap and starts AvatarUploadTask. The task posts it with the stored
 * session fields and, on success, writes the session values the server returns back into
 * UserDataStore. The headfacePath and headfaceBitmap fields carry the cropped image from the crop
 * result into the upload task, so they must be set before the task runs.
 */
package cn.jaldator.music.User;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.widget.CircleImage.MyCircleImageView;
import cn.jaldator.music.R;
import cn.jaldator.music.index.UserIndexFragment;

import com.baidu.mobstat.StatService;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen whose layout comes from getLayout and whose title bar comes from getTopWidget; the view
 * lookups in onCreate assume that layout is already in place after super.onCreate.
 */
public class UserEditActivity extends BasicActivity {

    private TextView                    logoutButton;
    /**
     * Local file written by AppUtils.saveBitmap from the cropped image; it is uploaded, and on
     * success it is stored under the "photoUrl" key.
     */
    private String                      headfacePath;
    private View                        headfaceButton;
    private View                        bbInfoButton;
    private View                        userInfoButton;
    private View                        linkButton;
    private View                        passwordButton;
    private View                        thirdBindButton;
    private MyCircleImageView           avatarImage;
    /**
     * Cropped bitmap from the crop result, kept so a successful upload can show it here and on the
     * user index page without reloading it.
     */
    private Bitmap                      headfaceBitmap;

    @Override
    public void onLoader() {
    }

    @Override
    public BackButtonBinder getPublicWidgets() {
        return  null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        avatarImage = (MyCircleImageView) thisActivity.findViewById(R.id.imageView_headface);
        headfaceButton = thisActivity.findViewById(R.id.button_headface);
        userInfoButton = thisActivity.findViewById(R.id.button_userinfo);
        bbInfoButton = thisActivity.findViewById(R.id.button_bbinfo);
        linkButton = thisActivity.findViewById(R.id.button_link);
        passwordButton = thisActivity.findViewById(R.id.button_password);
        logoutButton = (TextView) thisActivity.findViewById(R.id.button_logout);

        // Unlike the other buttons, this one opens its screen with no extras.
        thirdBindButton = thisActivity.findViewById(R.id.button_thirdbind);
        thirdBindButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                startActivity(new Intent(UserEditActivity.this,UserBindThreeActivity.class));

            }
        });

        // Shows the stored avatar at start-up; the user JSON is read once here, so later edits
        // only appear after the screen is recreated.
        UserDataStore uds  = new UserDataStore(thisActivity);
        JSONObject userinfo = uds.getJsonObject("userinfo");
        // Needs more than one key, so a stored object holding only {"f_avatar": ...} (length 1)
        // leaves the image unloaded.
        if(userinfo != null && userinfo.length() > 1){
            // now load avatar image.
            String imageUrl = userinfo.optString("f_avatar");
            AppUtils.loadImage(imageUrl, avatarImage, null, 0);
        }

        headfaceButton.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                showPhotoChoiceDialog();
            }});

        // Each edit button rereads its JSON from UserDataStore on every click, so changes saved by
        // the child screen are passed in the next time; a missing entry is sent as "{}".
        bbInfoButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                UserDataStore uds  = new UserDataStore(thisActivity);
                JSONObject babyInfo = uds.getJsonObject("baby");
                if (babyInfo == null) babyInfo = new JSONObject();
                Intent intent = new Intent();
                intent.putExtra("baby", babyInfo.toString());
                intent.setClass(thisActivity, UserChangeBBInfo.class);
                thisActivity.startActivity(intent);
            }});

        userInfoButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                UserDataStore uds  = new UserDataStore(thisActivity);
                JSONObject storedUserInfo = uds.getJsonObject("userinfo");
                if (storedUserInfo == null) storedUserInfo = new JSONObject();
                Intent intent = new Intent();
                intent.putExtra("userinfo", storedUserInfo.toString());
                intent.setClass(thisActivity, UserChangeInfo.class);
                thisActivity.startActivity(intent);
            }});

        linkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UserDataStore uds  = new UserDataStore(thisActivity);
                JSONObject contactInfo = uds.getJsonObject("contact");
                if (contactInfo == null) contactInfo = new JSONObject();
                Intent intent = new Intent();
                intent.putExtra("contact", contactInfo.toString());
                intent.setClass(thisActivity, UserChangeLink.class);
                thisActivity.startActivity(intent);
            }});

        // The password screen gets no stored data.
        passwordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(thisActivity, UserChangePassword.class);
                thisActivity.startActivity(intent);
            }});

        // Sign-out handler; when UserLoginActivity.current is non-null it only closes this screen
        // and leaves the stored session alone.
        logoutButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(UserLoginActivity.current != null){
                    UserEditActivity.this.thisActivity.finish();
                    return;
                }
                // clear the stored login session
                UserDataStore uds = new UserDataStore(thisActivity);
                // Overwrites the four session keys with empty strings, using the same
                // value-then-key argument order as the writes in handleUploadResult.
                uds.putString("", "sid");
                uds.putString("", "uid");
                uds.putString("", "code");
                uds.putString("", "btime");

                // Broadcasts with action "cn.jaldator.music" and msg "login" so receivers for that
                // action can react before AppUtils.logout runs and this screen finishes.
                Intent intent = new Intent();
                intent.setAction("cn.jaldator.music");
                intent.putExtra("msg", "login");
                UserEditActivity.this.thisActivity.sendBroadcast(intent);
                AppUtils.logout(UserEditActivity.this.thisActivity);
                thisActivity.finish();
            }});
    }

    /**
     * 显示选择照片对话框
     */
    private void showPhotoChoiceDialog() {
        // Light-themed wrapper used for both the list adapter and the dialog, so the rows and the
        // dialog share one theme.
        ContextThemeWrapper ctw = new ContextThemeWrapper(thisActivity,android.R.style.Theme_Light);

        final String[] items = { "拍照", "从相册中选择" };

        // simple list item "array list"
        ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(ctw,android.R.layout.simple_list_item_1,items);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        builder.setTitle("选择照片");
        // Passing -1 preselects no row; the index received is the position in items, 0 for the
        // camera and 1 for the gallery.
        builder.setSingleChoiceItems(listAdapter, -1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // The dialog is dismissed before the camera or gallery starts.
                        dialog.dismiss();
                        switch (item) {
                        case 0:
                            // The camera needs mounted external storage because openCamera writes
                            // its output file there; otherwise a long toast is shown and nothing
                            // starts.
                            String status = Environment
                            .getExternalStorageState();
                            if (status
                                    .equals(Environment.MEDIA_MOUNTED)) {
                                openCamera();
                            } else {
                                Toast.makeText(thisActivity,"没有SD卡",
                                            Toast.LENGTH_LONG).show();
                            }
                            break;
                        case 1:
                            openGallery();
                            break;
                        }
                    }});

        builder.setNegativeButton("返回",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }});

        builder.create().show();
    }

    /**
     * Asks a camera app to write the full image to a fixed file instead of returning a thumbnail;
     * request code 3023 routes the result to the branch that rebuilds the same path.
     */
    protected void openCamera() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
            // Creates the folder first so the camera app has somewhere to write the output file.
            String strDir = Environment.getExternalStorageDirectory()+ "/jaldator/";
            File dir = new File(strDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // This path must match the one rebuilt in onActivityResult for 3023, since the result
            // intent does not carry it back.
            String imgPath = strDir + "headface_tp.jpg";
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(imgPath)));
            startActivityForResult(intent,3023);

        } catch (ActivityNotFoundException e) {
            // Reached when no activity can handle the capture intent.
            Toast.makeText(this,"照片没有发现", Toast.LENGTH_LONG).show();
        }
    }

    protected void openGallery() {
        try {
            startActivityForResult(createPickImageIntent(), 3021);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "照片没有发现", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a content-picking intent limited to image MIME types; the picked item comes back as
     * the result intent's data URI.
     */
    public static Intent createPickImageIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        return intent;
    }

    /**
     * Handles all three request codes: 3021 (gallery) and 3023 (camera) both lead to cropImage,
     * and 3024 (crop) saves and uploads the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick, capture or crop ends the flow here, so no crop or upload
        // starts.
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
        case 3021:
            Uri uri = data.getData();
            // 返回码，去裁新照片
            cropImage(uri);
            break;
        // The camera result is read from the fixed file rather than from data, because
        // EXTRA_OUTPUT made the camera write there.
        case 3023:
            String strDir = Environment.getExternalStorageDirectory()+ "/jaldator/";
            String imgPath = strDir + "headface_tp.jpg";
            Uri capturedImage = Uri.fromFile(new File(imgPath));
            cropImage(capturedImage);
            break;
        case 3024:
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras == null) break;
                // cropImage asked for "return-data", so the 150×150 crop arrives as a Bitmap under
                // the "data" extra.
                this.headfaceBitmap = (Bitmap) extras.getParcelable("data");
                try {
                    // Saving must succeed before the upload, because the task reads the file at
                    // headfacePath; an IOException shows a toast and skips the upload.
                    this.headfacePath = AppUtils.saveBitmap("headface_tp",headfaceBitmap, thisActivity);
                    // With no network the image is saved but not uploaded, and the displayed
                    // avatar stays unchanged.
                    if(AppUtils.isNetworkAvailable(thisActivity)){
                        new AvatarUploadTask().execute("");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    AppUtils.showToast(thisActivity, "保存失败");
                }

            }
            break;
        }
    }

    /**
     * Runs the avatar upload off the main thread: onPreExecute shows the waiting overlay,
     * doInBackground posts, and onPostExecute hides the overlay and applies the server reply.
     */
    private class AvatarUploadTask extends AsyncTask<String, Integer, String> {
        LinearLayout waitingLayout;
        /**
         * Parsed server reply set by uploadAvatar on the background thread; handleUploadResult
         * reads this field rather than the string passed to onPostExecute.
         */
        JSONObject result;
        @Override
        protected String doInBackground(final String... args) {
            return uploadAvatar(args);
        }

        @Override
        protected void onPostExecute(final String result) {
            handleUploadResult(result);
        }

        @Override
        protected void onPreExecute() {
            // Shown while the request runs and hidden again first thing in handleUploadResult.
            waitingLayout = (LinearLayout)thisActivity.findViewById(R.id.waitting_layout);
            waitingLayout.setVisibility(View.VISIBLE);
        }

        /**
         * Sends the stored session values and the saved image as one multipart POST to the
         * "SetAvatar" endpoint; network or JSON errors are printed and leave result null.
         */
        protected String uploadAvatar(String... args) {
            ApiClient ac = new ApiClient(thisActivity);
            try {
                // BROWSER_COMPATIBLE mode builds multipart headers the way web browsers do.
                MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                UserDataStore uds = new UserDataStore(thisActivity);
                multipartEntity.addPart("userid", new StringBody(uds.getString("uid")));
                multipartEntity.addPart("sid", new StringBody(uds.getString("sid")));
                multipartEntity.addPart("code", new StringBody(uds.getString("code")));
                multipartEntity.addPart("btime", new StringBody(uds.getString("btime")));
                multipartEntity.addPart("sid", new StringBody(uds.getString("sid")));
                // The image file goes in the "Filedata" part and is read from the path saved in
                // onActivityResult.
                multipartEntity.addPart("Filedata",new FileBody(new File(headfacePath)));

                result = ac.post("SetAvatar", multipartEntity);
                result.toString();
                result.toString();
            } catch (org.apache.http.client.ClientProtocolException e) {
                e.printStackTrace();
            }catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Runs on the main thread; a null result (failed request) only hides the overlay, and a
         * JSONException while reading the reply is ignored.
         */
        protected void handleUploadResult(final String response) {
            waitingLayout.setVisibility(View.GONE);

            if(result == null) return;

            result.toString();
            try {
                // An "error" value of 0 means success; any other value shows the server's "msg"
                // text.
                if(result.getInt("error") == 0){

                    UserDataStore uds = new UserDataStore(thisActivity);
                    // Replaces the stored session with the values in the reply, so the next
                    // request uses them; a missing field is stored as an empty string by
                    // optString.
                    uds.putString(result.optString("sid"), "sid");
                    uds.putString(result.optString("uid"), "uid");
                    uds.putString(result.optString("code"), "code");
                    uds.putString(result.optString("btime"), "btime");

                    AppUtils.showToast(thisActivity, "上传成功");
                    uds.putString(headfacePath, "photoUrl");
                    avatarImage.setImageBitmap(headfaceBitmap);

                    // Clears both image caches so avatar URLs loaded through ImageLoader are
                    // fetched again instead of showing the old picture.
                    ImageLoader.getInstance().clearDiskCache();
                    ImageLoader.getInstance().clearMemoryCache();
                    // avatar changed, refresh the user index page.

                    if(UserIndexFragment.instance != null){
                        // Updates the user index page directly through its static instance when
                        // one exists.
                        UserIndexFragment.instance.deleteAvatarFromAlbum();
                        UserIndexFragment.instance.setAvatar(headfaceBitmap);
                    }
                }else{
                    AppUtils.showToast(thisActivity, result.getString("msg"));
                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Asks an external crop activity for a square crop: aspect 1:1 scaled to 150×150, returned
     * inline as a Bitmap and routed back through request code 3024.
     */
    public void cropImage(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 3024);
    }

    @Override
    public int getLayout() {
        return R.layout.user_edit_view;
    }

    @Override
    public TopWidget getTopWidget() {
        TopWidget topWidget = new TopWidget(thisActivity);
        topWidget.hideEdit();
        topWidget.setTitle("修改信息");
        return topWidget;
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
    }

    @Override
    public boolean isUseAccount() {
        return false;
    }

    /**
     * onResume and onPause report page visits to the statistics service; they must stay paired so
     * each visit is closed.
     */
    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(thisActivity);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(thisActivity);
    }
}
