/*
 * Drives the PP-PHOTO plugin through the UniAppHost script runner. Each JSON script lists
 * simulated devices, phone permissions and plugin calls, with scripted user steps such as
 * permission answers and button clicks in between. The tests read the plugin's answer lines from
 * the output. The crop sizes checked here follow cropFrame in pp_cilp.
 */
package com.obraren.customphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.obraren.customphoto.util.PPUtil;

import io.dcloud.feature.uniapp.host.UniAppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PPPHOTOModuleTest {
    /**
     * A simulated 640x480 camera, so show's photo has a known size.
     */
    private static final String CAMERA = "'devices':[{'kind':'camera','width':640,'height':480}]";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private List<String> out;

    /**
     * Exactly one keep-alive answer for the method must appear; on failure the message prints the
     * whole output.
     */
    private JSONObject run(String method, String json) throws Exception {
        out = UniAppHost.run(json);
        List<JSONObject> answers = UniAppHost.lines(out, "KEEPALIVE PP-PHOTO." + method);
        assertEquals(out.toString(), 1, answers.size());
        return answers.get(0);
    }

    /**
     * Writes a blank PNG of the given size in the temporary folder; only its size matters.
     */
    private String picture(int width, int height) throws Exception {
        File file = folder.newFile("picture.png");
        try (FileOutputStream stream = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return file.getPath();
    }

    /**
     * A success answer carries code 0 and the crop's JPEG path in data.
     */
    private static Bitmap jpeg(JSONObject answer) {
        assertEquals(0, answer.getIntValue("code"));
        assertTrue(answer.getString("data").endsWith(".jpg"));
        return BitmapFactory.decodeFile(answer.getString("data"));
    }

    @Test
    public void showTakesAPhotoAndCropsItToTheScale() throws Exception {
        // With scale 1.5 the 640x480 photo keeps its width: h = round(640 / 1.5) = 427 fits under
        // 480, so the crop is 640x427.
        Bitmap photo = jpeg(run("show", "{" + CAMERA + ",'calls':[{'plugin':'PP-PHOTO','method':'show','args':[{'title':'拍照','scale':1.5}]},"
                + "{'user':'permissions','grant':true},{'user':'click','text':'确定'}]}"));
        assertEquals(640, photo.getWidth());
        assertEquals(1.5, photo.getWidth() / (double) photo.getHeight(), 0.01);
        // The camera permission is already granted, so no permission step is scripted, and without
        // a scale the crop is the whole photo.
        Bitmap whole = jpeg(run("show", "{" + CAMERA + ",'phone':{'grant':['android.permission.CAMERA']},'calls':["
                + "{'plugin':'PP-PHOTO','method':'show','args':[{'title':'拍照'}]},{'user':'click','text':'确定'}]}"));
        assertEquals(640 + "x" + 480, whole.getWidth() + "x" + whole.getHeight());
    }

    @Test
    public void imgCropperCropsTheGivenImage() throws Exception {
        // 300x200 at scale 0.5: the full-width height of 600 is too tall, so the crop is 100 wide
        // by 200 high.
        Bitmap cropped = jpeg(run("imgCropper", "{'phone':{'grant':['android.permission.CAMERA']},'calls':[{'plugin':'PP-PHOTO',"
                + "'method':'imgCropper','args':[{'imgPath':'" + picture(300, 200) + "','scale':0.5}]},{'user':'click','text':'确定'}]}"));
        assertEquals(100 + "x" + 200, cropped.getWidth() + "x" + cropped.getHeight());
    }

    @Test
    public void clipCropsTheImageAtThePath() throws Exception {
        // isScale is static and a scale from another test could remain, so it is cleared before
        // clip runs without one.
        PPUtil.isScale = false;
        Bitmap clipped = jpeg(run("clip", "{'calls':[{'plugin':'PP-PHOTO','method':'clip','args':[{'path':'" + picture(300, 200)
                + "'}]},{'user':'click','text':'确定'}]}"));
        assertEquals(300 + "x" + 200, clipped.getWidth() + "x" + clipped.getHeight());
    }

    @Test
    public void ckcameraAsksForTheCamera() throws Exception {
        out = UniAppHost.run("{'calls':[{'plugin':'PP-PHOTO','method':'ckcamera','args':[{}]},{'user':'permissions','grant':true}]}");
        assertTrue(out.contains("USER permissions android.permission.CAMERA granted"));
    }

    @Test
    public void cameraRefusedShowsTheSettingsDialogAndAnswers401() throws Exception {
        // The permission is refused, then the dialog's go-to-settings button is clicked.
        JSONObject answer = run("show", "{" + CAMERA + ",'calls':[{'plugin':'PP-PHOTO','method':'show','args':[{}]},"
                + "{'user':'permissions','grant':false},{'user':'click','text':'去设置'}]}");
        assertEquals(401, answer.getIntValue("code"));
        assertEquals("照相机权限获取失败", answer.getString("msg"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("权限申请", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        // The button opens this app's details page in system settings.
        assertTrue(out.contains("START package:com.obraren.customphoto#Intent;action=android.settings.APPLICATION_DETAILS_SETTINGS;end"));
    }
}
