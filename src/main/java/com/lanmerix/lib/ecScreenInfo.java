/*
 * Works out the usable screen size and cutout kind for an activity, and reports them once through
 * OnScreenInfoReadyListener. GetScreenInfo picks a path by API level. On API 28 and above, a
 * window-insets listener on the decor view reads the DisplayCutout safe insets into mSafeInset and
 * turns them into CutoutType bits. Below API 28, brand-specific probes choose only between Single
 * and Normal. Both paths set gotScreenCutout and pass the type to GetAvailableViewSize, which
 * waits for layout, trims the cutout edges the caller has not opted into and calls the listener.
 * SetDisplayCutoutMode must run before that layout callback, because the support flags are read
 * there.
 */
package com.lanmerix.lib;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Locale;

public class ecScreenInfo {

    private String TAG = ecScreenInfo.class.getSimpleName();

    /**
     * Bit values combined with | when the insets are classified: Single is 1, Double 2 and
     * WaterFall 4, so a waterfall display that also has a side inset is held internally as 5.
     */
    public static class CutoutType
    {
        public static final int Normal = 0;
        public static final int Single = 1;
        public static final int Double = 2;
        public static final int WaterFall = 4;
    }

    /**
     * Bit flags a caller ORs together for SetDisplayCutoutMode; for example 2 | 8 = 10 opts into
     * single and waterfall cutouts. These values differ from the CutoutType values and must not be
     * mixed with them.
     */
    public static class CUTOUT_MODE {
        public static final int CUTOUT_MODE_NONE = 1;
        public static final int CUTOUT_MODE_SINGLE = 2;
        public static final int CUTOUT_MODE_DOUBLE = 4;
        public static final int CUTOUT_MODE_WATERFALL = 8;
    }

    public static final int SOLUTION_VERSION = 3;

    /**
     * Called from the layout callback. w is the longer measured side and h the shorter, both after
     * trimming; cutout is a CutoutType value, edge_size is the side inset used for width trimming
     * (0 when none), and cutout_size is the height removed from each of top and bottom for
     * waterfall.
     */
    public interface OnScreenInfoReadyListener {
        void OnScreenInfoReady(int w, int h, int cutout, int edge_size, int cutout_size);
    }

    /**
     * Opt-in flags set only by SetDisplayCutoutMode; while a flag is false, the matching inset is
     * subtracted from the reported size.
     */
    private boolean mSupportCutoutSingle;
    private boolean mSupportCutoutDouble;
    private boolean mSupportCutoutWaterFall;

    private Activity mActivity;
    private int screenWidth;
    private int screenHeight;
    /**
     * Set once a cutout type has been decided; after that the insets listener returns at once, so
     * later inset dispatches do not register more layout listeners.
     */
    private boolean gotScreenCutout;
    /**
     * Safe insets in pixels, filled only on the API 28+ path and only when at least one inset is
     * positive; otherwise every edge stays 0.
     */
    private Rect mSafeInset;

    public ecScreenInfo(Activity activity) {

        mActivity = activity;
        screenWidth = 0;
        screenHeight = 0;
        gotScreenCutout = false;
        mSupportCutoutSingle = false;
        mSupportCutoutDouble = false;
        mSupportCutoutWaterFall = false;

        mSafeInset = new Rect(0, 0, 0, 0);
    }

    /**
     * Flags are only ever switched on, never cleared, so repeated calls add up; the NONE bit is
     * only logged.
     */
    public void SetDisplayCutoutMode(int cutoutMode) {

        if ((cutoutMode & CUTOUT_MODE.CUTOUT_MODE_NONE) > 0)
            ecLogUtil.ecLogDebug(TAG, "SetDisplayCutoutMode: CUTOUT_MODE_NONE");

        if ((cutoutMode & CUTOUT_MODE.CUTOUT_MODE_SINGLE) > 0) {

            mSupportCutoutSingle = true;
            ecLogUtil.ecLogDebug(TAG, "SetDisplayCutoutMode: CUTOUT_MODE_SINGLE");
        }

        if ((cutoutMode & CUTOUT_MODE.CUTOUT_MODE_DOUBLE) > 0) {

            mSupportCutoutDouble = true;
            ecLogUtil.ecLogDebug(TAG, "SetDisplayCutoutMode: CUTOUT_MODE_DOUBLE");
        }

        if ((cutoutMode & CUTOUT_MODE.CUTOUT_MODE_WATERFALL) > 0) {

            mSupportCutoutWaterFall = true;
            ecLogUtil.ecLogDebug(TAG, "SetDisplayCutoutMode: CUTOUT_MODE_WATERFALL");
        }

        // ALWAYS is used from API 30 and SHORT_EDGES on API 28 and 29; the changed params must be
        // written back through setAttributes to reach the window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            WindowManager.LayoutParams params = mActivity.getWindow().getAttributes();

            //使内容区域延伸到刘海区
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            } else {

                params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }

            mActivity.getWindow().setAttributes(params);
        }
    }

    /**
     * Returns the field itself, so the caller sees later updates from the insets listener; before
     * the first insets dispatch every edge is 0.
     */
    public Rect GetScreenSafeInset() {

        return mSafeInset;
    }

    /**
     * Reads a secure setting with default 0, so the result is true unless the stored value is
     * exactly 1.
     */
    private boolean HuaweiUseNotch() {

        return Settings.Secure.getInt(mActivity.getContentResolver(), "display_notch_status", 0) != 1;
    }

    /**
     * Only the first two brand cases change the result, making it follow HuaweiUseNotch; every
     * other listed brand falls through to default and keeps true. Build.BRAND is upper-cased, so
     * matching ignores case.
     */
    private boolean UseAndroidPieSolution() {

        boolean useAndroidPieSolution = true;

        final String DeviceBrand = Build.BRAND.toUpperCase();
        switch (DeviceBrand) {

            case "HONOR":
            case "HUAWEI":
                useAndroidPieSolution = HuaweiUseNotch();
                break;

            case "XIAOMI":

            case "SAMSUNG":

            case "OPPO":

            case "VIVO":

            case "IQOO":
            case "BLACKSHARK":

            case "NUBIA":

            case "REDMI":

            case "MEIZU":

            case "REALME":
            default:
                break;
        }

        return useAndroidPieSolution;
    }

    /**
     * True only on API 26 and 27.
     */
    public boolean IsAndroidOreo() {

        return (Build.VERSION.SDK_INT == Build.VERSION_CODES.O ||
                Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1);
    }

    /**
     * Every listed brand breaks with false; any brand not listed returns true.
     */
    public boolean OreoMaybeDoubleNotch() {

        boolean ret = false;

        final String DeviceBrand = Build.BRAND.toUpperCase();
        switch (DeviceBrand) {

            case "HONOR":
            case "HUAWEI":

            case "XIAOMI":

            case "SAMSUNG":

            case "OPPO":

            case "VIVO":

            case "IQOO":
            case "BLACKSHARK":

            case "NUBIA":

            case "REDMI":

            case "MEIZU":

            case "REALME":
                break;
            default:
                ret = true;
                break;
        }

        return ret;
    }

    /**
     * Asks the package manager for a named system feature; any exception is printed and the result
     * stays false.
     */
    private boolean IsOppoNotch() {

        boolean hasNotchAtOPPO = false;
        try {
            hasNotchAtOPPO = mActivity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hasNotchAtOPPO;
    }

    /**
     * Looks up the platform dimen status_bar_height by name and returns its pixel size, or 0 when
     * getIdentifier finds no such resource.
     */
    private int heightForDisplayCutout() {

        int result = 0;
        int resourceId = mActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {

            result = mActivity.getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    /**
     * Both paths finish later: the listener is called from a layout pass, not during this call.
     */
    public void GetScreenInfo(final ViewGroup layout, final OnScreenInfoReadyListener onScreenInfoReadyListener) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            GetScreenInfoPie(layout, onScreenInfoReadyListener);
        } else {

            GetScreenInfoOreo(layout, onScreenInfoReadyListener);
        }
    }

    /**
     * Classification examples: left 80, right 80, top 0 gives Double; top 40, bottom 40 with no
     * side insets gives WaterFall (4); top 40, bottom 40, left 80 gives 4 | 1 = 5.
     */
    private void GetScreenInfoPie(final ViewGroup layout, final OnScreenInfoReadyListener onScreenInfoReadyListener) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            mActivity.getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {

                    if (gotScreenCutout) {

                        return insets;
                    }

                    int cutoutType = CutoutType.Normal;
                    if (insets != null) {

                        DisplayCutout cutout = insets.getDisplayCutout();
                        if (cutout != null) {

                            int safeInsetTop = cutout.getSafeInsetTop();
                            int safeInsetBottom = cutout.getSafeInsetBottom();
                            int safeInsetLeft = cutout.getSafeInsetLeft();
                            int safeInsetRight = cutout.getSafeInsetRight();

                            ecLogUtil.ecLogDebug(TAG, String.format(Locale.CHINA, "Cutout edge:[left:%d, top:%d,right:%d, bottom:%d]", safeInsetLeft, safeInsetTop, safeInsetRight, safeInsetBottom));

                            // A DisplayCutout whose insets are all zero leaves the type Normal and
                            // mSafeInset untouched.
                            if (safeInsetTop > 0 || safeInsetBottom > 0 || safeInsetLeft > 0 || safeInsetRight > 0) {

                                cutoutType = CutoutType.Single;

                                // Double needs both side insets; it overwrites Single and can
                                // itself be overwritten by the waterfall check below.
                                if (safeInsetLeft > 0 && safeInsetRight > 0) {

                                    cutoutType = CutoutType.Double;
                                }

                                // Insets on both top and bottom: waterfall, plus Single when a side inset exists
                                if (safeInsetTop > 0 && safeInsetBottom > 0) {

                                    cutoutType = CutoutType.WaterFall;

                                    if (safeInsetLeft > 0 || safeInsetRight > 0) {

                                        cutoutType |= CutoutType.Single;
                                    }
                                }

                                mSafeInset.left = safeInsetLeft;
                                mSafeInset.right = safeInsetRight;
                                mSafeInset.top = safeInsetTop;
                                mSafeInset.bottom = safeInsetBottom;
                            }
                        }
                    }

                    // When the brand check rejects the platform insets, the type falls back to
                    // Normal, although mSafeInset keeps the values just read.
                    int SafeCutoutType = CutoutType.Normal;
                    if (UseAndroidPieSolution()) {

                        SafeCutoutType = cutoutType;
                    } else {

                        ecLogUtil.ecLogDebug(TAG, "Not UseAndroidPieSolution");
                    }

                    // OPPO notch: treat as single cutout, at least as wide as the status bar height
                    if (IsOppoNotch()) {

                        SafeCutoutType = CutoutType.Single;

                        // Example: a status bar of 72 px with a left inset of 0 makes left 72,
                        // which GetAvailableViewSize then subtracts from the width because the
                        // type is Single.
                        mSafeInset.left = Math.max(mSafeInset.left, heightForDisplayCutout());

                        ecLogUtil.ecLogDebug(TAG, "IsOppoNotch, Cutout Height:" + mSafeInset.left);
                    }

                    // This sets gotScreenCutout, so later dispatches skip classification and only
                    // pass the insets on.
                    SetScreenCutoutPie(SafeCutoutType, layout, onScreenInfoReadyListener);

                    return insets;
                }
            });
        }
    }

    private void SetScreenCutoutPie(int cutoutType, final ViewGroup layout, final OnScreenInfoReadyListener onScreenInfoReadyListener) {

        gotScreenCutout = true;
        GetAvailableViewSize(cutoutType, layout, onScreenInfoReadyListener);
    }

    /**
     * Before API 28 there are no safe insets, so mSafeInset stays zero and edge_size comes out 0
     * even for Single. Every brand probe except the package-manager query catches its own errors
     * and leaves cutout false. Unlisted brands are always Normal.
     */
    private void GetScreenInfoOreo(final ViewGroup layout, final OnScreenInfoReadyListener onScreenInfoReadyListener) {

        boolean cutout = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {

            final String DeviceBrand = Build.BRAND.toUpperCase();
            ecLogUtil.ecLogInfo(TAG, "DeviceBrand:" + DeviceBrand);

            switch (DeviceBrand) {

                case "XIAOMI":
                    String SYS_KEY = "ro.miui.notch";
                    String line = null;
                    BufferedReader input = null;
                    try {
                        // Runs getprop as a child process and reads the first line of its output;
                        // the property counts as set only when that line is exactly "1".
                        java.lang.Process p = Runtime.getRuntime().exec("getprop " + SYS_KEY);
                        input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
                        line = input.readLine();
                        input.close();
                    } catch (IOException readError) {
                        ecLogUtil.ecLogError(TAG, "Unable to read sysprop " + SYS_KEY);
                    } finally {
                        if (input != null) {
                            try {
                                input.close();
                            } catch (IOException closeError) {
                                closeError.printStackTrace();
                            }
                        }

                    }

                    cutout = line != null && line.equals("1");
                    break;

                case "VIVO":
                    try {

                        // Reflective lookup of a vendor class; if the class or method is missing,
                        // the exception is printed and cutout stays false. A positive result for
                        // either of the two feature codes counts as a cutout.
                        Class<?> FtFeatureUtilClass = Class.forName("android.util.FtFeature");
                        Method isFeatureSupport = FtFeatureUtilClass.getDeclaredMethod("isFeatureSupport", int.class);

                        boolean ret1 = (boolean)(isFeatureSupport.invoke(null, 0x00000020));
                        boolean ret2 = (boolean)(isFeatureSupport.invoke(null, 0x00000008));
                        cutout = ret1 || ret2;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case "OPPO":
                    cutout = mActivity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
                    break;

                case "HONOR":
                case "HUAWEI":
                    try {

                        //启用刘海屏： Settings.Secure.getInt(getContentResolver(), "display_notch_status", 0) = 0
                        //不使用刘海屏： Settings.Secure.getInt(getContentResolver(), "display_notch_status", 0) = 1

                        Class<?> HwNotchSizeUtilClass = Class.forName("com.huawei.android.util.HwNotchSizeUtil");
                        // Static method invoked by reflection; a reported notch is then cleared
                        // when the user setting turns it off.
                        Method hasNotchInScreen = HwNotchSizeUtilClass.getMethod("hasNotchInScreen");
                        cutout = (boolean) hasNotchInScreen.invoke(HwNotchSizeUtilClass);

                        if (cutout && !HuaweiUseNotch()) {

                            cutout = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                default:
                    break;
            }
        }

        ecLogUtil.ecLogInfo(TAG, "GetScreenCutoutOreo:" + (cutout ? "true" : "false"));
        // Only Single or Normal can come out of this path.
        SetScreenInfoOreo(cutout ? CutoutType.Single : CutoutType.Normal, layout, onScreenInfoReadyListener);
    }

    private void SetScreenInfoOreo(int cutoutType, ViewGroup layout, OnScreenInfoReadyListener onScreenInfoReadyListener) {

        gotScreenCutout = true;
        GetAvailableViewSize(cutoutType, layout, onScreenInfoReadyListener);
    }

    /**
     * Waits for a global layout pass so the layout has measured sizes. Double (2) has no Single
     * bit, so at most one of the two width trims below applies.
     */
    private void GetAvailableViewSize(final int cutoutType, final ViewGroup layout, final OnScreenInfoReadyListener onScreenInfoReadyListener) {

        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // Once the sizes are stored, further callbacks report nothing.
                if (screenWidth > 0 && screenHeight > 0) return;

                // removeOnGlobalLayoutListener exists from API 16; older releases only have
                // removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                    layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {

                    layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                int w = layout.getMeasuredWidth();
                int h = layout.getMeasuredHeight();

                // The longer measured side is always treated as width, whatever the current
                // orientation.
                screenWidth = Math.max(w, h);
                screenHeight = Math.min(w, h);

                boolean setCutout = false;
                int edge_size = 0;

                // Single cutout not supported: remove one side inset from the width, also when
                // it comes with WaterFall
                if ((cutoutType & CutoutType.Single) > 0 && !mSupportCutoutSingle) {

                    // Example: a measured 2340x1080 layout with left 80 and right 0 gives width
                    // 2260 and edge_size 80.
                    edge_size = Math.max(mSafeInset.left, mSafeInset.right);
                    screenWidth -= edge_size;

                    setCutout = true;
                }

                // Double cutout not supported: remove the side inset on both sides
                if (cutoutType == CutoutType.Double && !mSupportCutoutDouble) {

                    // Example: 2340 wide with both sides at 80 gives 2340 - 160 = 2180.
                    edge_size = Math.max(mSafeInset.left, mSafeInset.right);
                    screenWidth -= (2 * edge_size);

                    setCutout = true;
                }

                int cutout_height = 0;
                int cutout = cutoutType;
                // Waterfall trims top and bottom by the larger vertical inset: 1080 high with top
                // 30 and bottom 30 reports 1020 and cutout_size 30. A combined value of 5 is
                // reported as Single, while a plain 4 stays WaterFall.
                if ((cutoutType & CutoutType.WaterFall) > 0) {

                    ecLogUtil.ecLogDebug(TAG, "CutoutType: WaterFall");

                    if (!mSupportCutoutWaterFall) {

                        cutout_height = Math.max(mSafeInset.top, mSafeInset.bottom);
                        screenHeight -= (2 * cutout_height);
                    }

                    if ((cutoutType & CutoutType.Single) > 0) {

                        cutout = CutoutType.Single;
                    }
                } else {
                    ecLogUtil.ecLogDebug(TAG, "CutoutType: Not WaterFall");

                    //Never display in cutout area
                    if (setCutout) {

                        WindowManager.LayoutParams params = mActivity.getWindow().getAttributes();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
                        }
                        mActivity.getWindow().setAttributes(params);
                    }
                }

                // Runs on the UI thread, which delivers global layout callbacks; cutout is the raw
                // type except in the waterfall-with-side case.
                onScreenInfoReadyListener.OnScreenInfoReady(screenWidth, screenHeight, cutout, edge_size, cutout_height);
            }
        });
    }
}
