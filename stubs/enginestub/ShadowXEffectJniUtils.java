package enginestub;

import effect.XEffectJniUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's version, log level and MP4 header queries.
 */
@Implements(value = XEffectJniUtils.class, isInAndroidSdk = false)
public class ShadowXEffectJniUtils {
    private static final String VERSION = "effect-engine-stand-in 1.0";

    @Implementation
    protected String native_getVersion() {
        return VERSION;
    }

    @Implementation
    protected void native_setLogLevel(int level) {
    }

    @Implementation
    protected static double native_getTotalTime(String filePath) {
        NativeEngine.Mp4Header header = NativeEngine.readMp4(filePath);
        return header == null ? -1 : header.duration;
    }

    @Implementation
    protected static int native_getMp4Angle(String filePath) {
        NativeEngine.Mp4Header header = NativeEngine.readMp4(filePath);
        return header == null ? -1 : header.angle;
    }
}
