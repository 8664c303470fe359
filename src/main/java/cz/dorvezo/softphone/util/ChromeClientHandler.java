/*
 * Supplies a WebChromeClient that handles file uploads from a WebView and delegates new-window
 * requests to an optional listener. Chooser intents go out through OnStartActivityListener, and
 * the host must pass results back to onActivityResult with INPUT_FILE_REQUEST_CODE.
 * mFileUriCallback is the shared state: it is set when a chooser opens and is answered and cleared
 * when the result arrives. On the onShowFileChooser path, camera and storage permissions are
 * requested first. The chooser then offers a content picker plus, when possible, a camera capture
 * into a new file whose Uri is kept in mCameraPhotoPath.
 */
package cz.dorvezo.softphone.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.permission.Permission;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ChromeClientHandler {

    public interface OnCreateWindowListner {
        boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg);
    }

    /**
     * Only results carrying this code are handled by onActivityResult.
     */
    public static final int INPUT_FILE_REQUEST_CODE = 1001;
    /**
     * Three permissions, so the answer and grant counters below must each reach 3.
     */
    private static final Permission PERMISSIONS = Permission.fromStrings(Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

    private OnStartActivityListener mOnStartActivityListener;
    private OnCreateWindowListner mOnCreateWindowListner;
    /**
     * The single pending upload callback; non-null means a chooser is waiting for its result.
     */
    private ValueCallback<Uri> mFileUriCallback;
    /**
     * Output Uri of the camera capture, returned when a result is OK but carries no data.
     */
    private Uri mCameraPhotoPath;
    private ChromeClient19 mChromeClient;
    private int mAskedPermissionCount;
    private int mGrantedPermissionCount;

    public void setOnCreateWindowListner(OnCreateWindowListner onCreateWindowListner) {
        mOnCreateWindowListner = onCreateWindowListner;
    }

    public interface OnStartActivityListener {
        void onStartActivityForResult(Intent intent, int requestCode);
    }

    public ChromeClientHandler(OnStartActivityListener onStartActivityListener) {
        mOnStartActivityListener = onStartActivityListener;
        // ChromeClient21 extends ChromeClient19, so the one client serves both openFileChooser and
        // onShowFileChooser.
        mChromeClient = new ChromeClient21();
    }

    public WebChromeClient getWebChromeClient() {
        return mChromeClient;
    }

    private class ChromeClient19 extends WebChromeClient {

        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            mFileUriCallback = uploadMsg;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            // A null acceptType falls back to any type.
            String mime = "*/*";
            if (acceptType != null) {
                mime = acceptType;
            }
            intent.setType(mime);
            startActivityForResult(Intent.createChooser(intent, "File Browser"), INPUT_FILE_REQUEST_CODE);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            if (mOnCreateWindowListner != null) {
                return mOnCreateWindowListner.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            } else {
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }
        }

        public void startActivityForResult(Intent intent, int requestCode) {
            // With no listener the chooser is never started and the callback stays pending.
            if (mOnStartActivityListener != null) {
                mOnStartActivityListener.onStartActivityForResult(intent, requestCode);
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes, or arriving when nothing is pending, are ignored.
        if (requestCode != INPUT_FILE_REQUEST_CODE || mFileUriCallback == null) {
            return;
        }
        Uri results = null;

        // A cancelled or failed result sends null, which tells the WebView that no file was
        // chosen.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null && !TextUtils.isEmpty(data.getDataString())) {
                results = Uri.parse(data.getDataString());
            } else {
                // A camera capture written to EXTRA_OUTPUT returns no data, so the stored photo
                // Uri is used instead.
                if (mCameraPhotoPath != null) {
                    results = mCameraPhotoPath;
                }
            }
        }
        mFileUriCallback.onReceiveValue(results);
        // Clearing the callback lets the next chooser start fresh.
        mFileUriCallback = null;
    }

    private class ChromeClient21 extends ChromeClient19 {

        @Override
        public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
            // A still-pending callback is answered with null before it is replaced, so the earlier
            // request is not left open.
            if (mFileUriCallback != null) {
                mFileUriCallback.onReceiveValue(null);
                mFileUriCallback = null;
            }
            mFileUriCallback = new ValueCallback<Uri>() {
                @Override
                public void onReceiveValue(Uri uri) {
                    // A null Uri stays null and one Uri becomes an array of one, matching the
                    // multi-file callback.
                    filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
                }
            };
            // The counters are reset for every request: answers and grants. A single denial keeps
            // the grants below the permission count.
            mAskedPermissionCount = 0;
            mGrantedPermissionCount = 0;
            final String[] permissions = PERMISSIONS.getPermissionStrings();

            PERMISSIONS.request((permission, status) -> {// the chooser opens once every permission is answered
                mAskedPermissionCount++;
                if (status == Permission.Status.Granted) {
                    mGrantedPermissionCount++;
                }
                // Example: if the camera permission is denied, asked reaches 3 while granted stays
                // at 2, so the chooser opens without the camera option.
                if (mAskedPermissionCount == permissions.length) {
                    Context context = AndroidUtil.getContext();
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    File photoFile = null;
                    // Without every permission or a camera app, no photo file is made.
                    if (mGrantedPermissionCount == permissions.length
                            && takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
                        try {
                            photoFile = createImageFile();
                            takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                        } catch (IOException ex) {
                            // On failure the toast is shown and photoFile stays null, so the
                            // chooser still opens without the camera option.
                            Toast.makeText(context, "Exception creating file", Toast.LENGTH_SHORT).show();
                        }
                    }
                    if (photoFile != null) {
                        // Stored in the field so that onActivityResult can return it when the
                        // camera reports no data.
                        mCameraPhotoPath = Uri.fromFile(photoFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPhotoPath);
                    } else {
                        // Without a permission, a camera app or a photo file, the camera option is
                        // dropped and only the content picker is offered.
                        takePictureIntent = null;
                    }

                    // The content picker is always the chooser's main target.
                    Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    contentSelectionIntent.setType("*/*");

                    Intent[] intentArray;
                    if (takePictureIntent != null) {
                        intentArray = new Intent[]{takePictureIntent};
                    } else {
                        // An empty array, not null, is passed as the extra initial intents when
                        // the camera is dropped.
                        intentArray = new Intent[0];
                    }

                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Browser");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                    startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
                }
            });
            // Returning true tells the WebView that filePathCallback will be answered later,
            // through onActivityResult.
            return true;
        }

        private File createImageFile() throws IOException {
            // Create an image file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            File storageDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);
            // createTempFile adds a random part to the prefix, so two captures in the same second
            // get different files in the public Pictures directory.
            return File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
        }
    }
}
