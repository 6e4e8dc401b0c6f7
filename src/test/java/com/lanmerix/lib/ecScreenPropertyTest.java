/*
 * Robolectric tests of ecScreenProperty sizes. A 360×640 dp xhdpi configuration is 720×1280 px,
 * and the width getters are expected to return the longer side in both orientations. iPhone_4
 * emulation on model MI 3C is expected to give 1296×864, and the diagonal is checked in inches.
 */
package com.lanmerix.lib;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ecScreenPropertyTest {

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void widthIsTheLongerSideInEitherOrientation() {
		for (String orientation : new String[] {"+port", "+land"}) {
			// Qualifiers are applied before the activity is built, so each iteration's activity
			// sees that orientation.
			RuntimeEnvironment.setQualifiers(orientation);
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			ecScreenProperty property = new ecScreenProperty(activity, ecScreenProperty.DEVICE_EMULATE.Normal);

			assertEquals(orientation, 1280, property.getScreenWidth());
			assertEquals(orientation, 720, property.getScreenHeigth());
			assertEquals(orientation, 1280, property.getDisplayWidth());
			assertEquals(orientation, 720, property.getDisplayHeigth());
		}
	}

	@Test
	public void iPhone4EmulationScalesByTheModel() {
		// Set before construction because the emulated size is expected to depend on the model.
		ShadowBuild.setModel("MI 3C");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ecScreenProperty property = new ecScreenProperty(activity, ecScreenProperty.DEVICE_EMULATE.iPhone_4);

		assertEquals(1296, property.getScreenWidth());
		assertEquals(864, property.getScreenHeigth());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void screenSizeIsTheDiagonalInInches() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		ecScreenProperty property = new ecScreenProperty(activity, ecScreenProperty.DEVICE_EMULATE.Normal);

		// The diagonal arithmetic relies on an xdpi of 320: sqrt(2.25² + 4²) = sqrt(21.0625) ≈
		// 4.589.
		assertEquals(320f, dm.xdpi, 0.01f);
		// 720 / 320 = 2.25 and 1280 / 320 = 4 inches
		assertEquals(4.589f, property.getScreenSizeOfDevice(), 0.001f);
	}
}
