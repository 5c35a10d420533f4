/*
 * Holds one process-wide Context in a static field and uses it to store and read camera rotation
 * values in a private SharedPreferences file, keyed by names such as the front and back camera
 * constants; setContext must be called first, or writes are skipped and reads return -1.
 */
package com.lanranex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public final class ContextHolder {

    private static Context context;

    
    private static final String TAG = "ZC_JAVA_ContextHolder";
    private static final boolean DEBUG = true;

    private static final String DIRECTION_FILE = "camera_direction_info";
    public static final String DIRECTION_FRONT_CAMERA = "front_camera";
    public static final String DIRECTION_BACK_CAMERA = "back_camera";

    private ContextHolder() {};

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        ContextHolder.context = context;
    }
    
    
    /**
     * commit writes synchronously; with no context set, the value is silently dropped.
     */
    public static void setRotationDirection(String key, int value) {
        if (DEBUG)
            Log.i(TAG, "[setRotationDirection]key:" + key + ","+"value:" + value + ","+"context:" + context);
        if (context == null) {
            return;
        }
        SharedPreferences cameraInfo = context.getSharedPreferences(DIRECTION_FILE,
                Context.MODE_PRIVATE);
        cameraInfo.edit().putInt(key, value).commit();
    }

    public static int getRotationDirection(String key) {
        if (DEBUG)
            Log.i(TAG, "[getRotationDirection]key:" + key + ",context:" + context);
        if (context == null) {
            return -1;
        }
        SharedPreferences cameraInfo = context.getSharedPreferences(DIRECTION_FILE,
                Context.MODE_PRIVATE);
        // Gives -1 both when no context is set and when the key was never stored.
        return cameraInfo.getInt(key, -1);
    }
}
