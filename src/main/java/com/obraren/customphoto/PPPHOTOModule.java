/*
 * Gives uni-app JavaScript access to photo capture, image cropping and clipping. imgCropper, show
 * and clip each store the caller's callback. They then put options into static PPUtil fields or
 * Intent extras and launch pp_camera or pp_cilp through PPUtil.openCamear. Results come back
 * through a PPResultListener, and plugin_callback wraps them as a code/msg/data JSON object.
 * Capture asks for camera permission first; on denial a settings dialog is shown and code 401 is
 * returned. ckcamera only raises a system permission request.
 */
package com.obraren.customphoto;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;
import com.obraren.customphoto.util.PPResultListener;
import com.obraren.customphoto.util.PPResultModel;
import com.obraren.customphoto.util.PPUtil;
import com.obraren.customphoto.util.PermissionUtils;
import com.obraren.customphoto.util.widget.DefaultDialog;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.List;

public class PPPHOTOModule extends UniModule {
	private String TAG = "TAG";

	private Activity curActive;
	/**
	 * Holds the callback of the most recent imgCropper, show or clip call. Every result goes here,
	 * so a result arriving after a newer call reaches the newer caller's callback.
	 */
	private JSCallback mycallback;

	// 截图
	@UniJSMethod(uiThread = true)
	public void imgCropper(JSONObject options, final JSCallback callback) {
		this.mycallback = callback;

		// Scale is kept in static PPUtil fields, not in the Intent, so it is shared by whatever
		// reads PPUtil next. Without the key, isScale is reset to false so an earlier call's
		// setting does not stay in effect, while scaleNum keeps its old value.
		if (options.containsKey("scale")) {
			PPUtil.isScale = true;
			PPUtil.scaleNum = options.getFloat("scale");
		} else {
			PPUtil.isScale = false;
		}

		// Without imgPath the method answers -1 at once. With imgPath but a context that is not an
		// Activity, nothing happens and the callback is never invoked.
		if (options.containsKey("imgPath")) {
			if (mUniSDKInstance.getContext() instanceof Activity) {
				final Context context = mUniSDKInstance.getContext();
				//执行具体的拍照操作
				//此时的context是宿主的Activity
				curActive = (Activity) context;
				final PPUtil ppUtil = new PPUtil();
				final Intent intent = new Intent(curActive, pp_camera.class);
				intent.putExtra("imgPath", options.getString("imgPath"));
				Log.i(TAG, "imgCropper: 11111");
				// The camera activity opens only from onGranted; the theme callback adds nothing
				// to the permission screen.
				PermissionUtils.permission("android.permission-group.CAMERA").callback(new PermissionUtils.FullCallback() {
					@Override
					public void onGranted(List<String> permissionsGranted) {
						//所有需要的权限都被授予的回调
						ppUtil.openCamear(context, intent, new PPResultListener() {
							@Override
							public void onCallBack(PPResultModel model) {
								plugin_callback(model.code, model.msg, model.data);
							}
						});
					}

					@Override
					public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
						//未授予所有需要的权限的回调
						//可进行引导用户到系统权限设置页打开相应权限
						showOpenSetting(curActive);
						// 401 is sent right after the dialog is shown, so JavaScript learns of the
						// denial whether or not the user goes to settings.
						plugin_callback(401, "照相机权限获取失败", null);
					}
				}).theme(new PermissionUtils.ThemeCallback() {
					@Override
					public void onActivityCreate(Activity activity) {
					}
				}).request();
			}
		} else {
			plugin_callback(-1, "图片路径不能为空", null);
		}

	}

	// 拍摄
	@UniJSMethod(uiThread = true)
	public void show(JSONObject options, final JSCallback callback) {
		this.mycallback = callback;
		// The default title asks the user to shoot in landscape; options.title replaces it.
		String title = "请横屏拍照";
		if (options.containsKey("title")) {
			title = options.getString("title");
		}

		if (options.containsKey("scale")) {
			PPUtil.isScale = true;
			PPUtil.scaleNum = options.getFloat("scale");
		} else {
			PPUtil.isScale = false;
		}

		// Unlike imgCropper, no image path is needed here, and pp_camera gets only the title
		// extra. A non-Activity context again leaves the callback uncalled.
		if (mUniSDKInstance.getContext() instanceof Activity) {
			final Context context = mUniSDKInstance.getContext();
			//执行具体的拍照操作
			//此时的context是宿主的Activity
			curActive = (Activity) context;
			final PPUtil ppUtil = new PPUtil();
			final Intent intent = new Intent(curActive, pp_camera.class);
			intent.putExtra("title", title);
			PermissionUtils.permission("android.permission-group.CAMERA").callback(new PermissionUtils.FullCallback() {
				@Override
				public void onGranted(List<String> permissionsGranted) {
					//所有需要的权限都被授予的回调
					ppUtil.openCamear(context, intent, new PPResultListener() {
						@Override
						public void onCallBack(PPResultModel model) {
							plugin_callback(model.code, model.msg, model.data);
						}
					});
				}

				@Override
				public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
					//未授予所有需要的权限的回调
					//可进行引导用户到系统权限设置页打开相应权限
					showOpenSetting(curActive);
					plugin_callback(401, "照相机权限获取失败", null);
				}
			}).theme(new PermissionUtils.ThemeCallback() {
				@Override
				public void onActivityCreate(Activity activity) {
				}
			}).request();
		}
	}

	// 裁剪图片(共用pp_cilp)
	@UniJSMethod(uiThread = true)
	public void clip(JSONObject options, final JSCallback callback) {
		this.mycallback = callback;
		if (mUniSDKInstance.getContext() instanceof Activity) {
			//此时的context是宿主的Activity
			final Context context = mUniSDKInstance.getContext();
			curActive = (Activity) context;
			PPUtil ppUtil = new PPUtil();
			// Clipping opens pp_cilp directly, without a permission request, and passes
			// options.path as the "path" extra.
			Intent intent = new Intent(curActive, pp_cilp.class);
			intent.putExtra("path", options.getString("path"));
			ppUtil.openCamear(context, intent, new PPResultListener() {
				@Override
				public void onCallBack(PPResultModel model) {
					plugin_callback(model.code, model.msg, model.data);
				}
			});
		}
	}

	// callback
	private void plugin_callback(int code, String msg, String data) {
		// invokeAndKeepAlive leaves the callback usable, so one JavaScript callback can receive
		// several results.
		JSONObject payload = new JSONObject();
		payload.put("code", code);
		payload.put("msg", msg);
		payload.put("data", data);
		mycallback.invokeAndKeepAlive(payload);
	}

	private void showOpenSetting(final Activity activity) {
		// The dialog's only button, set as the negative button, opens the system app-details page
		// where the camera permission can be granted.
		new DefaultDialog.Builder(activity)
			.setTitle("权限申请")
			.setMessage("为了保证本功能的正常使用，需要您授权相机权限！")
			.setNegativeButton("去设置", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					// A package URI naming the host app tells the settings screen which app's
					// details to show.
					Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
					intent.setData(uri);
					activity.startActivity(intent);
					dialog.cancel();
				}
			})
			.create()
			.show();
	}

	@UniJSMethod(uiThread = true)
	public void ckcamera(JSONObject options, final JSCallback callback) {
		// ckcamera never calls the callback, so JavaScript gets no answer about the outcome.
		Log.i("YTB", "ckcamera: 11111111");
		if (mUniSDKInstance.getContext() instanceof Activity) {
			//此时的context是宿主的Activity
			final Context context = mUniSDKInstance.getContext();
			// Request code 99 is passed through to the Activity, which receives the result of the
			// system dialog.
			this.requestPermissions((Activity) context, 99, Manifest.permission.CAMERA);
		}
	}

	/**
	 * Asks for one runtime permission on API 23 and above, and only when it is not yet granted. A
	 * null or empty name returns at once, and exceptions are printed rather than thrown.
	 */
	public void requestPermissions(Activity activity, int trc, String permissions) {
		try {
			if (permissions == null || permissions.length() <= 0) {
				return;
			}
			if (Build.VERSION.SDK_INT >= 23) {

				if (activity.checkSelfPermission(permissions) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions);
					activity.requestPermissions(new String[]{permissions}, trc);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
