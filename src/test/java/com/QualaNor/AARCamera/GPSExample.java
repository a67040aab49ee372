/*
 * Replays a file of recorded location fixes through the launched GPS activity and prints what the
 * static GPS getters report after each one, so a capture can be checked by hand. The activity is
 * set up before any fix is sent, so its listeners are already registered. Each fix is run through
 * the main looper before the getters are read.
 */
package com.QualaNor.AARCamera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: Android launches GPS from the manifest's launcher intent, then the Unity side polls it
 * after each fix of the file named by -Dfixes (provider,latitude,longitude,accuracy,time a line).
 */
@RunWith(RobolectricTestRunner.class)
public class GPSExample
{
    @Test
    public void run() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<GPS> controller = Robolectric.buildActivity(GPS.class, launchIntent).setup();
        LocationManager locationManager = context.getSystemService(LocationManager.class);

        // The path comes from the fixes system property, and the whole file is read before the
        // first fix is sent.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("fixes"))))
        {
            String[] f = line.split(",");
            // A line with fewer than five comma-separated fields, such as a blank one, is skipped
            // instead of failing the run.
            if (f.length < 5)
                continue;
            Location location = new Location(f[0].trim());
            location.setLatitude(Double.parseDouble(f[1]));
            location.setLongitude(Double.parseDouble(f[2]));
            location.setAccuracy(Float.parseFloat(f[3]));
            // Long.parseLong rejects surrounding whitespace, unlike the double and float parsers
            // above, so the time field is trimmed before parsing.
            location.setTime(Long.parseLong(f[4].trim()));
            shadowOf(locationManager).simulateLocation(location);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(line + " -> updated=" + GPS.GetIsUpdated() + " latitude=" + GPS.GetLatitude()
                    + " longitude=" + GPS.GetLongitude() + " accuracy=" + GPS.GetAccuracy());
        }
        // Ends the activity lifecycle once every fix has been printed.
        controller.pause().stop().destroy();
    }
}
