/*
 * Gets an image to crop. With an imgPath extra it passes that path straight to pp_cilp. Otherwise
 * it shows the title extra, has a camera app write a JPEG into a timestamped cache file, and
 * passes that file on. The photo field carries the file from onCreate to onActivityResult, and
 * every path ends in finish, so this page is gone once pp_cilp opens or a cancel is reported.
 */
package com.obraren.customphoto;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.obraren.customphoto.util.PPUtil;

import java.io.File;

// 拍照: 由相机应用拍摄, 再交给 pp_cilp 裁剪; 给了 imgPath 则不拍照
public class pp_camera extends Activity {
    private static final int TAKE_PHOTO = 1;
    private File photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String imgPath = getIntent().getStringExtra("imgPath");
        if (imgPath != null) {
            crop(imgPath);
            return;
        }
        TextView title = new TextView(this);
        title.setText(getIntent().getStringExtra("title"));
        setContentView(title);
        photo = new File(getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".wtxfileprovider", photo);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Lets the camera app write the photo through the content URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, TAKE_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TAKE_PHOTO && resultCode == RESULT_OK) {
            crop(photo.getAbsolutePath());
        } else {
            PPUtil.result(-1, "取消拍照", null);
            finish();
        }
    }

    private void crop(String path) {
        startActivity(new Intent(this, pp_cilp.class).putExtra("path", path));
        finish();
    }
}
