/*
 * Finds which video capture formats and frame-rate ranges each camera offers, and answers camera
 * questions from that data. discoverSupportedSettings walks the enumerator from LocalMediaManager
 * once and needs camera permission on Android M and later. It fills two static maps keyed by the
 * camera's position in the device list. The getters return those same maps, so they stay empty
 * until discovery succeeds. Probing and the front-camera lookup build a fresh enumerator on each
 * call, and pickClosestFrameRate picks a whole frames-per-second value from a list of ranges such
 * as one from getFrameRatesByCamera.
 */
package com.jaltatia.vivaldi.internal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.acbrtc.CameraEnumerationAndroid;
import org.acbrtc.CameraEnumerator;
import org.acbrtc.VideoCapturer;

@SuppressLint("UseSparseArrays")
public class CameraCapabilityScanner
{
    private final static String logTag = CameraCapabilityScanner.class.getSimpleName();

    /**
     * Static, so every instance shares this pair of maps. Each int[] is {min, max} as the
     * enumerator reports it; the divisions by 1000 below treat these as thousandths of a frame per
     * second.
     */
    private static Map<Integer, List<int[]>> frameRatesByCamera = new HashMap<Integer, List<int[]>>();
    private static Map<Integer, List<VideoFormat>> captureSettingsByCamera = new HashMap<Integer, List<VideoFormat>>();
    /**
     * Set only after a full pass over the devices. Once it is true, discoverSupportedSettings does
     * nothing more, so the maps are not refreshed.
     */
    private static boolean settingsDiscovered = false;

    /**
     * Returns the live shared map rather than a copy. Before discovery the map is empty and only a
     * debug line is logged.
     */
    public Map<Integer, List<int[]>> getFrameRatesByCamera()
    {
        if (!settingsDiscovered)
        {
            Log.d(logTag, "Framerates have not been discovered");
        }
        return frameRatesByCamera;
    }

    public Map<Integer, List<VideoFormat>> getCaptureSettingsByCamera()
    {
        if (!settingsDiscovered)
        {
            Log.d(logTag, "PhoneVideoCaptureSettings have not been discovered");
        }
        return captureSettingsByCamera;
    }

    /**
     * Counts devices in enumeration order and returns the position of the first front-facing one.
     * With no front-facing camera it also returns 0, the same value as when the first camera faces
     * front.
     */
    public int getFrontFacingCameraIndex()
    {
        CameraEnumerator cameraEnumerator = LocalMediaManager.getInstance().createCameraEnumerator();
        int cameraNum = 0;
        for (String deviceName : cameraEnumerator.getDeviceNames())
        {
            if (cameraEnumerator.isFrontFacing(deviceName))
            {
                return cameraNum;
            }
            cameraNum++;
        }
        return 0;
    }

    public void discoverSupportedSettings(Context context)
    {
        Log.d(logTag, "setSupportedCamerasSettingsAndFramerates");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Leaving early keeps settingsDiscovered false, so a later call made after the
            // permission is granted still runs discovery.
            if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                Log.d(logTag,"Exiting because camera permission is not available");
                return;
            }
            else
            {
                Log.d(logTag,"Camera permission has been granted");
            }
        }

        if (!settingsDiscovered)
        {
            Log.d(logTag,"Continuing to gather the settings and frame rates");

            CameraEnumerator cameraEnumerator = LocalMediaManager.getInstance().createCameraEnumerator();
            int cameraNum = 0;
            for (String deviceName : cameraEnumerator.getDeviceNames())
            {
                List<VideoFormat> captureSettingsForThisIndex = new ArrayList<VideoFormat>();
                // The lists are registered before any format is examined, so a camera whose
                // formats all fail still appears, with empty lists.
                captureSettingsByCamera.put(cameraNum, captureSettingsForThisIndex);

                List<int[]> frameRatesForThisIndex = new ArrayList<int[]>();
                frameRatesByCamera.put(cameraNum, frameRatesForThisIndex);


                List<CameraEnumerationAndroid.CaptureFormat> supportedFormats = cameraEnumerator.getSupportedFormats(deviceName);
                for (CameraEnumerationAndroid.CaptureFormat format : supportedFormats)
                {
                    try
                    {
                        Resolution resolution = Resolution.fromDimensions(format.width, format.height);
                        // For a format with min 15000 and max 30000, this adds a 15 fps setting
                        // and the next branch adds a 30 fps one; integer division drops any
                        // fraction.
                        VideoFormat setting = new VideoCaptureFormat(resolution, format.framerate.min / 1000);
                        captureSettingsForThisIndex.add(setting);
                        Log.i(logTag, "Camera " + cameraNum + ": Supports " + setting);

                        if (format.framerate.max != format.framerate.min)
                        {
                            VideoFormat settingMax = new VideoCaptureFormat(resolution, format.framerate.max / 1000);
                            captureSettingsForThisIndex.add(settingMax);
                            Log.i(logTag, "Camera " + cameraNum + ": Supports " + settingMax);
                        }

                        // Ranges are kept in raw units, and only for formats whose size maps to a
                        // Resolution, because a thrown exception skips this line.
                        frameRatesForThisIndex.add(new int[] {format.framerate.min, format.framerate.max});
                    }
                    catch (ResolutionNotFoundException e)
                    {
                        // Sizes that Resolution cannot represent are logged and skipped, and the
                        // loop carries on with the next format.
                        Log.i(logTag, "Camera " + cameraNum + ": Not supported by FCSDK" + e);
                    }
                }

                Log.d(logTag, "Final list for camera " + cameraNum + ": " + supportedFormats);
                cameraNum++;
            }

            settingsDiscovered = true;
        }
    }

    /**
     * Opens a capturer at the given device-list position and disposes it straight away; a non-null
     * capturer counts as success. A position outside the device list throws from createCapturerAt
     * instead of returning false.
     */
    public boolean probeCamera(int cameraId)
    {
        CameraEnumerator enumerator = LocalMediaManager.getInstance().createCameraEnumerator();
        VideoCapturer capturer = LocalMediaManager.getInstance().createCapturerAt(enumerator, cameraId);
        if (capturer != null)
        {
            capturer.dispose();
            return true;
        }
        return false;
    }

    public boolean isCameraUsable(int cameraId, Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return probeCamera(cameraId);
    }

    /**
     * The preference is scaled by 1000 to compare with range bounds, and the chosen bound is
     * scaled back down. With preference 30 and ranges {7000,15000}, {60000,60000}, the first range
     * lies below at distance 15000, giving 15. The second lies above at distance 30000, which is
     * not smaller, so 15 is returned.
     */
    public int pickClosestFrameRate(int preferredFrameRate, List<int[]> supportedFrameRateRanges)
    {
        int preferredFramerateMultiplied = preferredFrameRate * 1000;

        // Stays -1 when the list is empty. The distance uses -1 to mean that there is no candidate
        // yet.
        int framerate = -1;
        int currentDistanceFromSuggested = -1;
        for (int[] framerateRange : supportedFrameRateRanges)
        {
            if (framerateRange[0] <= preferredFramerateMultiplied && framerateRange[1] >= preferredFramerateMultiplied)
            {
                framerate = preferredFrameRate;
                // A containing range has distance zero, so no later range can beat it.
                break;
            }
            else if (framerateRange[0] > preferredFramerateMultiplied)
            {
                int thisDistance = framerateRange[0] - preferredFramerateMultiplied;
                if (currentDistanceFromSuggested == -1 || thisDistance < currentDistanceFromSuggested)
                {
                    framerate = framerateRange[0] / 1000;
                    currentDistanceFromSuggested = thisDistance;
                }
            }
            else //framerateRange[1] < preferredFramerateMultiplied
            {
                int thisDistance = preferredFramerateMultiplied - framerateRange[1];
                if (currentDistanceFromSuggested == -1 || thisDistance < currentDistanceFromSuggested)
                {
                    framerate = framerateRange[1] / 1000;
                    currentDistanceFromSuggested = thisDistance;
                }
            }
        }
        return framerate;
    }
}
