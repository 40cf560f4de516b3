/*
 * Shows the image at the path extra with a fixed crop frame drawn over it, and on the button
 * writes that part of the image as a cache JPEG. The frame is computed once in image pixels and
 * read by both CropView and save. Each outcome reports through PPUtil.result and then finishes: an
 * unreadable file, a saved crop, a save error or a back press.
 */
package com.obraren.customphoto;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.obraren.customphoto.util.PPUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

// 裁剪: 居中的裁剪框, 按比例时宽高比为 scaleNum, 否则为整张图片
public class pp_cilp extends Activity {
    private Bitmap image;
    private Rect frame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // decodeFile gives null when the file is missing or is not an image, which ends the page
        // at once.
        image = BitmapFactory.decodeFile(getIntent().getStringExtra("path"));
        if (image == null) {
            PPUtil.result(-1, "图片读取失败", null);
            finish();
            return;
        }
        frame = cropFrame(image.getWidth(), image.getHeight());
        FrameLayout layout = new FrameLayout(this);
        layout.addView(new CropView(this));
        Button ok = new Button(this);
        ok.setText("确定");
        ok.setOnClickListener(v -> save());
        layout.addView(ok, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(layout);
    }

    /**
     * Returns the largest frame of ratio scaleNum (width over height) centred in the image; e.g.
     * 300x200 at 0.5: h = 600 is too tall, so h = 200, w = 100, left = 100, giving Rect(100, 0,
     * 200, 200).
     */
    private static Rect cropFrame(int width, int height) {
        if (!PPUtil.isScale || PPUtil.scaleNum <= 0) {
            return new Rect(0, 0, width, height);
        }
        int w = width;
        int h = Math.round(width / PPUtil.scaleNum);
        if (h > height) {
            h = height;
            w = Math.round(height * PPUtil.scaleNum);
        }
        int left = (width - w) / 2;
        int top = (height - h) / 2;
        return new Rect(left, top, left + w, top + h);
    }

    private void save() {
        Bitmap cropped = Bitmap.createBitmap(image, frame.left, frame.top, frame.width(), frame.height());
        File file = new File(getCacheDir(), "clip_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Uses quality 90; an IOException from opening or writing the file reports -1 with its
            // message instead of the path.
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            PPUtil.result(0, "裁剪成功", file.getAbsolutePath());
        } catch (IOException e) {
            PPUtil.result(-1, "保存失败:" + e.getMessage(), null);
        }
        finish();
    }

    /**
     * Back reports a cancel, so the pending listener still gets an answer.
     */
    @Override
    public void onBackPressed() {
        PPUtil.result(-1, "取消裁剪", null);
        finish();
    }

    // 图片居中显示, 其上画出裁剪框
    private class CropView extends View {
        private final Paint paint = new Paint();

        CropView(Context context) {
            super(context);
            // Draws a white 4-pixel outline only, so the image inside the frame stays visible.
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Fits the whole image in the view and centres it, and the frame is mapped with the
            // same scale and offsets; e.g. a 640x480 image in a 1080x1920 view gets scale
            // min(1.6875, 4) = 1.6875 and top (1920 - 810) / 2 = 555.
            float scale = Math.min((float) getWidth() / image.getWidth(), (float) getHeight() / image.getHeight());
            float left = (getWidth() - image.getWidth() * scale) / 2;
            float top = (getHeight() - image.getHeight() * scale) / 2;
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(image, null, new RectF(left, top, left + image.getWidth() * scale, top + image.getHeight() * scale), null);
            canvas.drawRect(left + frame.left * scale, top + frame.top * scale, left + frame.right * scale, top + frame.bottom * scale, paint);
        }
    }
}
