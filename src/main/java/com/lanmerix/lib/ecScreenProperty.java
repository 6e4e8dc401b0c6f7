/*
 * Captures the physical display size and the window size for an activity once, in the constructor,
 * using whichever Display query the running API level offers. Width and height are assigned
 * according to the current orientation. An optional emulation mode then overrides the physical
 * width and height with a fixed aspect ratio. The getters only return these stored values, while
 * getScreenSizeOfDevice computes the diagonal in inches from the current display metrics.
 */
package com.lanmerix.lib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

public class ecScreenProperty {
	/**
	 * Only the first constant changes anything in the constructor; every other value behaves like
	 * Normal.
	 */
	public enum DEVICE_EMULATE {

		iPhone_4,
		iPhone_5,
		iPhone_6,
		iPhone_6_Plus,
		Normal;
	}
	private static final String TAG = "ecScreenProperty";
	private Activity mActivity;
	/**
	 * These stay 0 unless the constructor finds the configuration to be landscape or portrait.
	 */
	private int screen_width = 0;
	private int screen_height = 0;
	private int display_width = 0;
	private int display_height = 0;

	public ecScreenProperty(Activity activity, DEVICE_EMULATE d) {
		mActivity = activity;

		Display display = activity.getWindowManager().getDefaultDisplay();
		Point physicalSize = null;
		Point windowsSize=null;
		// API 1–12 use getWidth/getHeight, and API 13–16 use getSize for both sizes; from API 17
		// on, the physical size comes from getRealSize. The window size comes from getSize on API
		// 17–18, from getRealSize on 19–23, and from the multi-window-aware query on 24 and later.
		// Any level not listed takes the default, which matches 24–26.
		switch (Build.VERSION.SDK_INT) {
		case Build.VERSION_CODES.BASE:
		case Build.VERSION_CODES.BASE_1_1:
		case Build.VERSION_CODES.CUPCAKE:
		case Build.VERSION_CODES.DONUT:
		case Build.VERSION_CODES.ECLAIR:
		case Build.VERSION_CODES.ECLAIR_0_1:
		case Build.VERSION_CODES.ECLAIR_MR1:
		case Build.VERSION_CODES.FROYO:
		case Build.VERSION_CODES.GINGERBREAD:
		case Build.VERSION_CODES.GINGERBREAD_MR1:
		case Build.VERSION_CODES.HONEYCOMB:
		case Build.VERSION_CODES.HONEYCOMB_MR1:
			physicalSize = getPysicalSize_from_API_1(display);
			windowsSize = physicalSize;
			break;
		case Build.VERSION_CODES.HONEYCOMB_MR2:
		case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
		case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
		case Build.VERSION_CODES.JELLY_BEAN:
			physicalSize = getPysicalSize_from_API_13(display);
			windowsSize = physicalSize;
			break;
		case Build.VERSION_CODES.JELLY_BEAN_MR1:
		case Build.VERSION_CODES.JELLY_BEAN_MR2:
			physicalSize = getPysicalSize_from_API_17(display);
			windowsSize = getDisplaySize_from_OS_14(display);
			break;
		case Build.VERSION_CODES.KITKAT:
		case Build.VERSION_CODES.KITKAT_WATCH:
		case Build.VERSION_CODES.LOLLIPOP:
		case Build.VERSION_CODES.LOLLIPOP_MR1:
		case Build.VERSION_CODES.M:
			physicalSize = getPysicalSize_from_API_17(display);
			windowsSize = getDisplaySize_from_OS_19(display);
			break;
		case Build.VERSION_CODES.N:
		case Build.VERSION_CODES.N_MR1:
		case Build.VERSION_CODES.O:
			physicalSize = getPysicalSize_from_API_17(display);
			windowsSize = getWindowSize_form_API_24(display);
			break;
		default:
			physicalSize = getPysicalSize_from_API_17(display);
			windowsSize = getWindowSize_form_API_24(display);
			break;
		}
		// Landscape copies x and y directly, while portrait swaps them so width takes y. Any other
		// orientation value leaves all four fields at 0.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ecLogUtil.ecLogInfo(TAG, "screen orient is landscape");
			screen_width = physicalSize.x;
			screen_height = physicalSize.y;
			display_width = windowsSize.x;
			display_height = windowsSize.y;
		} else
			if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			ecLogUtil.ecLogInfo(TAG, "screen orient is portrait");
			screen_width = physicalSize.y;
			screen_height = physicalSize.x;
			display_width = windowsSize.y;
			display_height = windowsSize.x;
		}

		// Emulation example: a scale of 1.25 gives height 800 and width 1200; with scale 1 the
		// stored height is kept, so 1080 gives width 1620.
		switch (d) {
		case iPhone_4:
			float scale = getInsideDeviceScale();
			if (scale != 1) {

				// The cast truncates; 640 * 1.35 gives 864.
				screen_height = (int) (640 * scale);
			}
			screen_width = (int) (screen_height * 1.5);

			break;

		case Normal:
		default:
			break;
		}
	}

	private Point getPysicalSize_from_API_1(Display display) {
		ecLogUtil.ecLogInfo(TAG, "getPysicalSize_from_API_1");
		Point ws = new Point();
		ws.set(display.getWidth(), display.getHeight());
		return ws;

	}

	private Point getPysicalSize_from_API_13(Display display) {
		ecLogUtil.ecLogInfo(TAG, "getPysicalSize_from_API_13");
		Point ws = new Point();
		display.getSize(ws);
		return ws;

	}

	private Point getDisplaySize_from_OS_14(Display display) {
		ecLogUtil.ecLogInfo(TAG, "getDisplaySize_from_OS_14");
		Point ws = new Point();
		display.getSize(ws);
		return ws;

	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private Point getDisplaySize_from_OS_19(Display display) {
		ecLogUtil.ecLogInfo(TAG, "getDisplaySize_from_OS_19");
		Point ws = new Point();
		display.getRealSize(ws);
		return ws;

	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private Point getPysicalSize_from_API_17(Display display) {
		ecLogUtil.ecLogInfo(TAG, "getPysicalSize_from_API_17");
		Point ws = new Point();
		display.getRealSize(ws);
		return ws;

	}

	/**
	 * In multi-window mode this returns the display's DisplayMetrics pixel size; otherwise it
	 * returns the full real size.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	private Point getWindowSize_form_API_24(Display display) {
		ecLogUtil.ecLogInfo(TAG, "getWindowSize_form_API_24");
		Point ws = new Point();
		if (mActivity.isInMultiWindowMode()) {
			DisplayMetrics outMetrics = new DisplayMetrics();
			mActivity.getWindowManager().getDefaultDisplay()
					.getMetrics(outMetrics);
			ws.set(outMetrics.widthPixels, outMetrics.heightPixels);
			return ws;
		}
		display.getRealSize(ws);
		return ws;

	}

	/**
	 * Diagonal in inches, with each side's pixel count divided by its own dpi. Example: 1080x1920
	 * at 480 dpi on both axes gives sqrt(2.25² + 4²) ≈ 4.59.
	 */
	public float getScreenSizeOfDevice() {

		DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		ecLogUtil.ecLogInfo(TAG, "screenPropty width:" + width);
		int height = dm.heightPixels;
		ecLogUtil.ecLogInfo(TAG, "screenPropty height:" + height);

		float w_ppi = dm.xdpi;
		ecLogUtil.ecLogInfo(TAG, "screenPropty w_ppi:" + w_ppi);
		float y_ppi = dm.ydpi;
		ecLogUtil.ecLogInfo(TAG, "screenPropty y_ppi:" + y_ppi);
		return (float) Math.sqrt(Math.pow(width / w_ppi, 2)
				+ Math.pow(height / y_ppi, 2));
	}

	/**
	 * These getters return values fixed in the constructor; they do not follow later rotation.
	 */
	public int getScreenWidth() {
		return screen_width;
	}

	public int getScreenHeigth() {
		return screen_height;
	}

	public int getDisplayWidth() {
		return display_width;
	}

	public int getDisplayHeigth() {
		return display_height;
	}

	public void GetEmulateSize() {

	}

	/**
	 * Exact, case-sensitive match on Build.MODEL; two model strings map to 1.25 and 1.35, and
	 * everything else maps to 1.
	 */
	private float getInsideDeviceScale() {
		float scale = 1;
		String modelName = android.os.Build.MODEL;
		ecLogUtil.ecLogInfo(TAG, "model:" + modelName);
		switch (modelName) {
		case "m2 note":
			scale = 1.25f;
			break;
		case "MI 3C":

			scale = 1.35f;
			break;
		default:
			scale = 1;
			break;
		}

		return scale;
	}

}
