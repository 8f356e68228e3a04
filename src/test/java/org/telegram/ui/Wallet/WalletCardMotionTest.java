/*
 * Checks the card's motion source from start to finish in a Robolectric activity. A drawn view
 * registers it for game rotation vector events, readings become a tilt measured from the first
 * pose, and detaching the view unregisters it and zeroes the tilt. Fake sensor events are built as
 * quaternions, and reflection reaches private state of the motion singleton and of the framework's
 * view.
 */
package org.telegram.ui.Wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WalletCardMotionTest {

    /**
     * Builds an event whose (x, y, z, w) values are the unit quaternion for a turn of the given
     * angle about the device's y axis: (0, sin(r/2), 0, cos(r/2)).
     */
    private static SensorEvent roll(double radians) {
        return SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR))
                .setValues(new float[]{0, (float) Math.sin(radians / 2), 0, (float) Math.cos(radians / 2)})
                .build();
    }

    /**
     * Opens a private field by name, so the test can reset or set state that has no public API.
     */
    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void drawnViewStartsTheSensorAndTiltFollowsTheRoll() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        SensorManager sensors = (SensorManager) activity.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR));
        // Nulls the static instance, so get() cannot hand back an object tied to an activity from
        // an earlier test.
        field(WalletCardMotion.class, "instance").set(null, null);
        View view = new View(activity);
        activity.setContentView(view);
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric leaves the window GONE; mark it shown as a real window would be.
        Object attachInfo = field(View.class, "mAttachInfo").get(view);
        field(attachInfo.getClass(), "mWindowVisibility").setInt(attachInfo, View.VISIBLE);

        WalletCardMotion motion = WalletCardMotion.get(activity);
        // Drawing the view is what should start the sensor; the assertion below checks that the
        // listener is registered.
        motion.drawn(view);
        assertTrue(shadowOf(sensors).hasListener(motion));

        // The first reading is the neutral pose; a 0.225 rad roll is half deflection, reached 12% per event.
        motion.onSensorChanged(roll(0.3));
        assertEquals(0f, motion.x, 1e-6f);
        motion.onSensorChanged(roll(0.3 + 0.225));
        // Half deflection eased 12% of the way gives 0.5 × 0.12 = 0.06, and y stays at zero
        // because the turn is about one axis only.
        assertEquals(0.06f, motion.x, 1e-4f);
        assertEquals(0f, motion.y, 1e-4f);

        // Detaching must both unregister the listener and reset x to zero, so no stale tilt
        // remains.
        motion.detach(view);
        assertFalse(shadowOf(sensors).hasListener(motion));
        assertEquals(0f, motion.x, 0f);
    }
}
