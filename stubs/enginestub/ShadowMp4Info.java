package enginestub;

import effect.Mp4Info;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for libfileinfo's analysis: fills Mp4Info's fields from the MP4 header.
 */
@Implements(value = Mp4Info.class, isInAndroidSdk = false)
public class ShadowMp4Info {
    @RealObject
    private Mp4Info realInfo;

    @Implementation
    protected int native_Aanalyseing(String filepath) {
        NativeEngine.Mp4Header header = NativeEngine.readMp4(filepath);
        if (header == null) {
            return -1;
        }
        realInfo.width = header.width;
        realInfo.height = header.height;
        realInfo.totaltime = header.duration;
        realInfo.angle = header.angle;
        realInfo.createtime = header.createTime;
        realInfo.modificationtime = header.modifyTime;
        if (header.hasLocation) {
            realInfo.longitude = header.longitude;
            realInfo.latitude = header.latitude;
        }
        return 0;
    }
}
