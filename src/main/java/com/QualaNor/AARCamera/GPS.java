/*
 * Tracks the device position for a Unity activity by registering listeners on both the network and
 * GPS providers when the activity resumes. Every fix from either provider goes through
 * UpdateLocation, which either replaces the shared static currentLocation with the better fix or
 * blends the two positions by accuracy, then raises isUpdated. Because the state is static,
 * callers can poll GetIsUpdated and the getters without an instance. onCreate must store the
 * LocationManager before onResume calls StartLocationListeners, and onPause and onStop unregister
 * both listeners.
 */
package com.QualaNor.AARCamera;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

/**
 * GPS class used to retrieve GPS position from the Phone
 */

public class GPS extends UnityPlayerActivity
{
    /**
     * Time gaps are in milliseconds (15 s and 30 s), compared against differences of
     * Location.getTime().
     */
    private static final long SMALL_TIME_GAP = 1000 * 15;
    private static final long BIG_TIME_GAP = 1000 * 30;
    /**
     * Accuracy thresholds are in metres, compared with Location.getAccuracy().
     */
    private static final float PRECISE = 25f;
    private static final float NOT_PRECISE = 100f;

    public static Location currentLocation;

    public static float longitude;
    public static float latitude;

    public static boolean isUpdated = false;

    private static LocationManager myLocationManager;

    static LocationListener networkLocationListener;
    static LocationListener gpsLocationListener;

    /**
     * Read-and-reset: a true result is reported once per accepted fix, so a poller sees each
     * update at most once even if several fixes arrived in between.
     */
    public static boolean GetIsUpdated()
    {
        if(isUpdated == true)
        {
            isUpdated = false;
            return true;
        }
        else
        {
            return isUpdated;
        }
    }

    /**
     * currentLocation is null until StartLocationListeners runs in onResume, so these getters must
     * not be called before it.
     */
    public static float GetLatitude()
    {
        return (float)currentLocation.getLatitude();
    }

    public static float GetLongitude()
    {
        return (float)currentLocation.getLongitude();
    }

    public static float GetAccuracy()
    {
        return currentLocation.getAccuracy();
    }

    @Override
    protected void onCreate(Bundle myBundle)
    {
        super.onCreate(myBundle);

        myLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        StartLocationListeners();
    }

    @Override
    protected void onPause()
    {
        myLocationManager.removeUpdates(networkLocationListener);
        myLocationManager.removeUpdates(gpsLocationListener);

        super.onPause();
    }

    @Override
    protected void onStop()
    {
        myLocationManager.removeUpdates(networkLocationListener);
        myLocationManager.removeUpdates(gpsLocationListener);

        super.onStop();
    }

    public static void StartLocationListeners()
    {
        Log.d("GPS", "StartLocationListeners");

        // A fresh Location has a time of zero, so the first real fix is far more than BIG_TIME_GAP
        // newer and shouldUseAOverB accepts it.
        currentLocation = new Location("IUTLion");

        gpsLocationListener = new LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                UpdateLocation(location);
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) { }

            @Override
            public void onProviderEnabled(String s) { }

            @Override
            public void onProviderDisabled(String s) { }
        };

        networkLocationListener = new LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                UpdateLocation(location);
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) { }

            @Override
            public void onProviderEnabled(String s) { }

            @Override
            public void onProviderDisabled(String s) { }
        };

        // Zero minimum time and distance ask for every fix. Both listeners feed the same
        // UpdateLocation, so providers compete for currentLocation.
        myLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkLocationListener);
        myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsLocationListener);
    }

    private static void UpdateLocation(Location _location)
    {
        if(shouldUseAOverB(_location, currentLocation))
        {
            currentLocation = _location;
            isUpdated = true;
        }
        else if(couldMerge(_location, currentLocation))
        {
            currentLocation = mergeLocationInto(currentLocation, _location);
            isUpdated = true;
        }
    }

    private static boolean shouldUseAOverB(Location a, Location b)
    {
        // This is a null objects so always accept the non-null one.
        if (a == null)
            return false;
        if (b == null)
            return true;

        // Positive when a is newer. For example, if a is 10 s older with accuracy 20 against b's
        // 30, timeDiff is -10000, which is at least -15000, and 20 <= 30, so a is accepted.
        long timeDiff = a.getTime() - b.getTime();

        // Accept newer measurements with better accuracy.
        // If the new measurement has better accuracy but is a time older then allow a given time gap then still accept it.
        if (timeDiff >= -SMALL_TIME_GAP && a.getAccuracy() <= b.getAccuracy())
        {
            return true;
        }

        // Keep using old location as long as there's not a long gap since we got one.
        if (timeDiff >= BIG_TIME_GAP)
        {
            return true;
        }

        // if new location is much more accurate than old location, and we haven't waited too long for it, use it.
        boolean isMorePrecise = a.getAccuracy() - b.getAccuracy() < -PRECISE;
        if (timeDiff < -SMALL_TIME_GAP && timeDiff > -BIG_TIME_GAP && isMorePrecise)
        {
            return true;
        }

        return false;
    }

    private static boolean couldMerge(Location a, Location b)
    {
        if (a == null || b == null)
        {
            return false;
        }

        boolean isSameProvider = a.getProvider().equals(b.getProvider());
        // Fixes from the same provider may be up to 30 s apart, while fixes from different
        // providers may be at most 15 s apart.
        long timeDiff = Math.abs(a.getTime() - b.getTime());

        if (!isSameProvider && timeDiff > SMALL_TIME_GAP || isSameProvider && timeDiff > BIG_TIME_GAP)
        {
            return false;
        }

        boolean atLeastOneNotPrecise = a.getAccuracy() > NOT_PRECISE || b.getAccuracy() > NOT_PRECISE;
        boolean atLeastOnePrecise    = a.getAccuracy() < PRECISE     || b.getAccuracy() < PRECISE;

        // Rejects pairs where neither fix is under 25 m and at least one is over 100 m.
        if (!atLeastOnePrecise && atLeastOneNotPrecise)
        {
            return false;
        }

        if (atLeastOneNotPrecise && !isSameProvider)
        {
            return false;
        }

        float dist = a.distanceTo(b);
        // The accuracy circles must overlap, and points within 2 m are not merged; this also keeps
        // distance nonzero for the division in mergeLocationInto.
        if (dist < a.getAccuracy() + b.getAccuracy() && dist > 2)
        {
            return true;
        }

        return false;
    }

    private static Location mergeLocationInto(Location oril, Location newl)
    {
        if(oril == newl)
            return oril;

        float totalacc = oril.getAccuracy() + newl.getAccuracy();
        float distance = oril.distanceTo(newl);

        // olddist / distance equals oril's share of the total accuracy, so the result lies that
        // fraction of the way from oril toward newl. For example, with accuracies 10 and 30 it
        // moves 0.25 of the way, staying near the more accurate fix.
        float olddist = distance * (oril.getAccuracy() / totalacc);
        float latdiff = (float)(newl.getLatitude()  - oril.getLatitude());
        float londiff = (float)(newl.getLongitude() - oril.getLongitude());

        // Only position and altitude are set, so time and accuracy keep Location defaults. Because
        // of its provider name, a later network or GPS fix compared with it counts as a different
        // provider.
        Location ret  = new Location("ARLion");

        ret.setAltitude(0); //Find a solution to get the IGN one !
        ret.setLatitude(oril.getLatitude()   + latdiff * olddist / distance);
        ret.setLongitude(oril.getLongitude() + londiff * olddist / distance);

        return ret;
    }
}
