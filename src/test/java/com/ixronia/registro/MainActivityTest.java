/*
 * Checks what the main screen shows after setup: today's date, a time of the form HH:mm, an empty
 * last-sync label, and a camera permission request.
 */
package com.ixronia.registro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void mainScreenShowsDateTimeAndLastSync() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView fecha = activity.findViewById(R.id.txt_fecha);
        // The date is filled after setup, not at once. The loop sleeps and drains the main looper
        // up to 100 times, about two seconds, until text appears.
        for (int i = 0; i < 100 && fecha.getText().length() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Formatted with the same day-month-year pattern the screen is expected to use.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()), fecha.getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.txt_hora)).getText().toString().matches("\\d\\d:\\d\\d"));
        assertEquals("Ultimo Sincronismo: ", ((TextView) activity.findViewById(R.id.txt_sincronismo)).getText().toString());
        // The first permission of the last request must be CAMERA.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
