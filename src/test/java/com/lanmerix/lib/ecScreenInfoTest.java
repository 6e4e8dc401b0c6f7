/*
 * Robolectric tests that drive ecScreenInfo against a real Activity and FrameLayout, feeding it
 * synthetic display cutout insets. Most tests go through run: set the cutout mode, register the
 * callback with GetScreenInfo, optionally dispatch insets to the decor view, then request a layout
 * and drain the main looper so the callback can fire. The callback keeps a count and the last five
 * values, and assertReported demands exactly one report. Expected sizes come from the layout's
 * measured longer and shorter sides minus whatever inset the test expects trimmed. Tests that
 * change SDK_INT restore it in a finally block.
 */
package com.lanmerix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ecScreenInfoTest {

    private Activity activity;
    private FrameLayout layout;
    private ecScreenInfo screenInfo;
    /**
     * How many times the callback has fired; assertReported expects exactly 1, so a repeated
     * report fails the test.
     */
    private int reports;
    // w, h, cutout, edge_size, cutout_size of the last report
    private int[] reported;

    @Before
    public void setUp() {

        // setup() takes the activity through create, start and resume, so a window and decor view
        // exist for insets and layout.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new FrameLayout(activity);
        activity.setContentView(layout);
        // Runs the main-looper work queued by setContentView before the library under test is
        // constructed.
        shadowOf(Looper.getMainLooper()).idle();
        screenInfo = new ecScreenInfo(activity);
    }

    /** Runs the library as an Activity does: mode, GetScreenInfo, then insets and a layout pass. */
    private void run(int mode, WindowInsets insets) {

        screenInfo.SetDisplayCutoutMode(mode);
        screenInfo.GetScreenInfo(layout, (w, h, cutout, edge_size, cutout_size) -> {
            reports++;
            reported = new int[] {w, h, cutout, edge_size, cutout_size};
        });
        // A null insets argument skips the dispatch; the pre-Pie test uses this to get a result
        // from the brand and feature checks alone.
        if (insets != null) {
            activity.getWindow().getDecorView().dispatchApplyWindowInsets(insets);
        }
        layoutPass();
    }

    private void layoutPass() {

        // requestLayout only schedules a traversal; idling the looper runs it, which is when the
        // callback is expected to fire.
        layout.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds insets whose DisplayCutout has the given safe insets and no bounding rects, e.g.
     * cutout(90, 0, 0, 0) is a 90 px left inset.
     */
    private static WindowInsets cutout(int left, int top, int right, int bottom) {

        return new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(new Rect(left, top, right, bottom), null)).build();
    }

    /**
     * The reported width is compared against the longer measured side and the height against the
     * shorter, whatever the orientation.
     */
    private int longer() {

        return Math.max(layout.getMeasuredWidth(), layout.getMeasuredHeight());
    }

    private int shorter() {

        return Math.min(layout.getMeasuredWidth(), layout.getMeasuredHeight());
    }

    private int windowMode() {

        return activity.getWindow().getAttributes().layoutInDisplayCutoutMode;
    }

    private void assertReported(int w, int h, int cutout, int edge_size, int cutout_size) {

        assertEquals(1, reports);
        assertEquals("w", w, reported[0]);
        assertEquals("h", h, reported[1]);
        assertEquals("cutout", cutout, reported[2]);
        assertEquals("edge_size", edge_size, reported[3]);
        assertEquals("cutout_size", cutout_size, reported[4]);
    }

    @Test
    public void setDisplayCutoutModeLetsContentIntoTheCutout() {

        // No insets are dispatched here; the window attribute is expected to change as soon as the
        // mode is set.
        screenInfo.SetDisplayCutoutMode(ecScreenInfo.CUTOUT_MODE.CUTOUT_MODE_NONE);

        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, windowMode());
    }

    @Test
    public void unsupportedSingleCutoutTrimsTheWidthAndGivesTheSafeInset() {

        // With mode NONE, a 90 px left inset is expected to trim the width by 90, report edge_size
        // 90 and switch the window to NEVER.
        run(ecScreenInfo.CUTOUT_MODE.CUTOUT_MODE_NONE, cutout(90, 0, 0, 0));

        assertReported(longer() - 90, shorter(), ecScreenInfo.CutoutType.Single, 90, 0);
        assertEquals(new Rect(90, 0, 0, 0), screenInfo.GetScreenSafeInset());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER, windowMode());
    }

    @Test
    public void oreoChecksGoBySdkLevelAndBrand() {

        // Saved so the finally block puts the level back for later tests; at the default runner
        // level IsAndroidOreo is expected to be false.
        int sdk = Build.VERSION.SDK_INT;
        try {
            assertFalse(screenInfo.IsAndroidOreo());
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
            assertTrue(screenInfo.IsAndroidOreo());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        // The double-notch check is expected to be false for Xiaomi and true for Google.
        ShadowBuild.setBrand("Xiaomi");
        assertFalse(screenInfo.OreoMaybeDoubleNotch());
        ShadowBuild.setBrand("Google");
        assertTrue(screenInfo.OreoMaybeDoubleNotch());
    }

    @Test
    public void unsupportedDoubleCutoutTrimsBothSides() {

        // Left 60 and right 50: the width loses 120, twice the larger side (2 × 60), and edge_size
        // is 60.
        run(ecScreenInfo.CUTOUT_MODE.CUTOUT_MODE_SINGLE, cutout(60, 0, 50, 0));

        assertReported(longer() - 120, shorter(), ecScreenInfo.CutoutType.Double, 60, 0);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER, windowMode());
    }

    @Test
    public void unsupportedWaterfallTrimsTheHeight() {

        // Top 60 and bottom 40 trim the height by 2 × 60 = 120 and report cutout_size 60, while
        // the window mode stays ALWAYS.
        run(ecScreenInfo.CUTOUT_MODE.CUTOUT_MODE_NONE, cutout(0, 60, 0, 40));

        assertReported(longer(), shorter() - 120, ecScreenInfo.CutoutType.WaterFall, 0, 60);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, windowMode());
    }

    @Test
    public void waterfallWithASideInsetIsReportedAsSingle() {

        // A left inset alongside top and bottom ones makes it Single: only 40 comes off the width,
        // but 120 still comes off the height.
        run(ecScreenInfo.CUTOUT_MODE.CUTOUT_MODE_NONE, cutout(40, 60, 0, 40));

        assertReported(longer() - 40, shorter() - 120, ecScreenInfo.CutoutType.Single, 40, 60);
        assertEquals(new Rect(40, 60, 0, 40), screenInfo.GetScreenSafeInset());
    }

    @Test
    public void supportedSingleCutoutTrimsNothing() {

        // When the requested mode already covers a single cutout, nothing is trimmed and both
        // sizes are 0.
        run(ecScreenInfo.CUTOUT_MODE.CUTOUT_MODE_SINGLE, cutout(90, 0, 0, 0));

        assertReported(longer(), shorter(), ecScreenInfo.CutoutType.Single, 0, 0);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, windowMode());
    }

    @Test
    public void huaweiWithTheNotchTurnedOffReportsNoCutout() {

        ShadowBuild.setBrand("HUAWEI");
        // On a HUAWEI brand, display_notch_status 1 in secure settings is expected to make a 90 px
        // inset report Normal.
        Settings.Secure.putInt(activity.getContentResolver(), "display_notch_status", 1);

        run(ecScreenInfo.CUTOUT_MODE.CUTOUT_MODE_NONE, cutout(90, 0, 0, 0));

        assertReported(longer(), shorter(), ecScreenInfo.CutoutType.Normal, 0, 0);
    }

    @Test
    public void oppoScreenFeatureTakesAtLeastTheStatusBarHeight() {

        int statusBar = activity.getResources().getDimensionPixelSize(
                activity.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        // With this feature present, a top/bottom inset is expected to become Single with
        // edge_size equal to the status bar height, and only the left of the safe inset replaced.
        shadowOf(activity.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);

        run(ecScreenInfo.CUTOUT_MODE.CUTOUT_MODE_NONE, cutout(0, 60, 0, 40));

        // Guards against a zero status bar height, which would make the trim assertions trivially
        // equal to the untrimmed sizes.
        assertTrue(statusBar > 0);
        assertReported(longer() - statusBar, shorter(), ecScreenInfo.CutoutType.Single, statusBar, 0);
        assertEquals(new Rect(statusBar, 60, 0, 40), screenInfo.GetScreenSafeInset());
    }

    @Test
    public void insetsWithoutACutoutReportTheWholeLayout() {

        // Insets with no cutout at all give Normal and an empty safe-inset rect.
        run(ecScreenInfo.CUTOUT_MODE.CUTOUT_MODE_NONE, new WindowInsets.Builder().build());

        assertReported(longer(), shorter(), ecScreenInfo.CutoutType.Normal, 0, 0);
        assertEquals(new Rect(), screenInfo.GetScreenSafeInset());
    }

    @Test
    public void aSecondInsetsDispatchChangesNothing() {

        run(ecScreenInfo.CUTOUT_MODE.CUTOUT_MODE_NONE, cutout(90, 0, 0, 0));
        // A later dispatch with a different cutout is expected to leave the first result in place
        // and not report again.
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(cutout(60, 0, 60, 0));
        layoutPass();

        assertReported(longer() - 90, shorter(), ecScreenInfo.CutoutType.Single, 90, 0);
        assertEquals(new Rect(90, 0, 0, 0), screenInfo.GetScreenSafeInset());
    }

    @Test
    public void beforePieOnlyListedBrandsReadTheOppoFeature() {

        shadowOf(activity.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        // Built after the feature flag is set, so both instances see the same package manager
        // state.
        ecScreenInfo other = new ecScreenInfo(activity);
        // A one-element array so the lambda can write the reported cutout type.
        int[] otherCutout = {-1};
        int sdk = Build.VERSION.SDK_INT;
        try {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
            ShadowBuild.setBrand("oppo");
            // At O_MR1 with brand oppo and no insets, the feature alone is expected to give Single
            // with zero sizes.
            run(ecScreenInfo.CUTOUT_MODE.CUTOUT_MODE_NONE, null);
            ShadowBuild.setBrand("Google");
            // Same level and feature but brand Google is expected to give Normal; assertReported
            // still requiring one report means the first instance must not report again on this
            // pass.
            other.GetScreenInfo(layout, (w, h, cutout, edge_size, cutout_size) -> otherCutout[0] = cutout);
            layoutPass();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        assertReported(longer(), shorter(), ecScreenInfo.CutoutType.Single, 0, 0);
        assertEquals(ecScreenInfo.CutoutType.Normal, otherCutout[0]);
    }
}
