package com.xyz.yintibao.library;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Example of the ImageUtils library, run the same way as the start:
 * mvn -q test -Dtest=ImageUtilsExample -Dimage=<picture file> -Dmodel=GT02
 */
@RunWith(RobolectricTestRunner.class)
public class ImageUtilsExample {
    @Test
    public void start() throws IOException {
        // Only the model has a default (GT02). The picture must be given with -Dimage.
        run(System.getProperty("image"), System.getProperty("model", "GT02"));
    }

    /** Prints the print height of the picture and where its image-mode and text-mode versions were saved. */
    public static List<String> run(String imagePath, String model) throws IOException {
        List<String> out = new ArrayList<>();
        // OpenCV must be loaded before any ImageUtils call.
        OpenCVLoader.initDebug();
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        out.add("height " + ImageUtils.getPrintHeight(bitmap, model));
        out.add("height of " + bitmap.getHeight() + " dots " + ImageUtils.getPrintHeight(bitmap.getHeight(), model));
        // The outputs are written next to the input and overwrite those of an earlier run.
        out.add("image " + save(ImageUtils.getImageModelBitmap(bitmap), imagePath + ".image.png"));
        out.add("text " + save(ImageUtils.printTextBitmap(bitmap, false), imagePath + ".text.png"));
        for (String line : out) {
            System.out.println(line);
        }
        return out;
    }

    private static String save(Bitmap bitmap, String path) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return path;
    }
}
