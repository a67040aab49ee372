/*
 * Checks through Robolectric that the launcher intent starts GPS and that GPS hands fixes to its
 * static getters by these rules: age weighed against accuracy, listeners that follow resume and
 * pause, and merging of overlapping fixes. Every test starts with launch(), which must run before
 * fix() because it sets the LocationManager that fix() drives.
 */
package com.QualaNor.AARCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GPSTest
{
    /**
     * Base fix time in milliseconds; the offsets below are milliseconds too, so T + 30000 is 30 s
     * later.
     */
    private static final long T = 1000000;

    private LocationManager locationManager;

    private ActivityController<GPS> launch()
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails unless the manifest's launcher entry points at GPS.
        assertEquals(GPS.class.getName(), launchIntent.getComponent().getClassName());
        locationManager = context.getSystemService(LocationManager.class);
        ActivityController<GPS> controller = Robolectric.buildActivity(GPS.class, launchIntent).setup();
        // GPS reports through static methods, so a flag left set by an earlier test could leak in;
        // the first test shows a second read returns false, so one read here clears it.
        GPS.GetIsUpdated();
        return controller;
    }

    private void fix(String provider, double latitude, float accuracy, long time)
    {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        // Longitude is always 4.0, so the merge test can show that only latitude moves.
        location.setLongitude(4.0);
        location.setAccuracy(accuracy);
        location.setTime(time);
        shadowOf(locationManager).simulateLocation(location);
        // Runs the listener callbacks queued on the main looper, so GPS has taken the fix before
        // the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchedActivityHandsFixToUnity()
    {
        launch();
        fix(LocationManager.GPS_PROVIDER, 45.0, 12f, T);

        assertTrue(GPS.GetIsUpdated());
        assertFalse(GPS.GetIsUpdated());
        assertEquals(45.0f, GPS.GetLatitude(), 0f);
        assertEquals(4.0f, GPS.GetLongitude(), 0f);
        assertEquals(12f, GPS.GetAccuracy(), 0f);
    }

    @Test
    public void shouldUseAOverBRules()
    {
        launch();
        // The 50 m fix at T is the baseline that the later fixes compete with.
        fix(LocationManager.GPS_PROVIDER, 45.0, 50f, T);
        // Newer by less than 30 s and less accurate: dropped.
        fix(LocationManager.GPS_PROVIDER, 46.0, 80f, T + 10000);
        assertEquals(45.0f, GPS.GetLatitude(), 0f);
        // Newer by 30 s: taken whatever its accuracy.
        fix(LocationManager.GPS_PROVIDER, 47.0, 80f, T + 30000);
        assertEquals(47.0f, GPS.GetLatitude(), 0f);
        // 20 s older and only 20 m more accurate: dropped.
        fix(LocationManager.GPS_PROVIDER, 48.0, 60f, T + 10000);
        assertEquals(47.0f, GPS.GetLatitude(), 0f);
        // 20 s older and 30 m more accurate: taken.
        fix(LocationManager.GPS_PROVIDER, 49.0, 50f, T + 10000);
        assertEquals(49.0f, GPS.GetLatitude(), 0f);
        // Up to 15 s older and as accurate: taken.
        fix(LocationManager.GPS_PROVIDER, 50.0, 50f, T);
        assertEquals(50.0f, GPS.GetLatitude(), 0f);
    }

    /**
     * Counts the location requests the shadow LocationManager holds for one provider.
     */
    private int listeners(String provider)
    {
        return shadowOf(locationManager).getLocationRequests(provider).size();
    }

    @Test
    public void listenersFollowResumeAndPause()
    {
        ActivityController<GPS> controller = launch();
        assertEquals(1, listeners(LocationManager.GPS_PROVIDER));
        assertEquals(1, listeners(LocationManager.NETWORK_PROVIDER));
        fix(LocationManager.GPS_PROVIDER, 45.0, 20f, T);
        // Clears the flag so the assertFalse below can only fail if the paused fix got through.
        GPS.GetIsUpdated();

        controller.pause();
        assertEquals(0, listeners(LocationManager.GPS_PROVIDER));
        assertEquals(0, listeners(LocationManager.NETWORK_PROVIDER));
        // Newer and more accurate, so it would be taken if any listener were still registered.
        fix(LocationManager.GPS_PROVIDER, 46.0, 5f, T + 1000);
        assertFalse(GPS.GetIsUpdated());
        assertEquals(45.0f, GPS.GetLatitude(), 0f);

        controller.resume();
        fix(LocationManager.GPS_PROVIDER, 47.0, 30f, T + 2000);
        assertTrue(GPS.GetIsUpdated());
        assertEquals(47.0f, GPS.GetLatitude(), 0f);
    }

    @Test
    public void overlappingFixesMergeBetweenThem()
    {
        launch();
        fix(LocationManager.GPS_PROVIDER, 45.0, 20f, T);
        // Different providers more than 15 s apart.
        fix(LocationManager.NETWORK_PROVIDER, 45.0001, 30f, T + 20000);
        // One fix above 100 m, from another provider.
        fix(LocationManager.NETWORK_PROVIDER, 45.0001, 150f, T + 5000);
        // Circles that do not overlap.
        fix(LocationManager.GPS_PROVIDER, 45.001, 30f, T + 5000);
        // None of the three fixes above replaced the first one at 45.0.
        assertEquals(45.0f, GPS.GetLatitude(), 0f);
        // Clears the flag so the assertTrue below reflects the merge alone.
        GPS.GetIsUpdated();

        // 11 m apart: the merged point lies 20 / (20 + 30) of the way to the new fix.
        fix(LocationManager.GPS_PROVIDER, 45.0001, 30f, T + 5000);
        assertTrue(GPS.GetIsUpdated());
        assertEquals(45.00004f, GPS.GetLatitude(), 0.000005f);
        assertEquals(4.0f, GPS.GetLongitude(), 0f);
    }
}
