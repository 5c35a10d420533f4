package enginestub;

import effect.XGLLayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the engine's GL renderer: setup gives the layer a fresh handle, drawing does nothing.
 */
@Implements(value = XGLLayer.class, isInAndroidSdk = false)
public class ShadowXGLLayer extends ShadowGLSurfaceView {
    @RealObject
    private XGLLayer realLayer;

    @Implementation
    protected int native_setup(int isPlayer) {
        ReflectionHelpers.setField(realLayer, "mNativeContext", (int) NativeEngine.newHandle());
        return 0;
    }

    @Implementation
    protected int native_drawFrame(int surfaceWidth, int surfaceHeight, int videoWidth, int videoHeight,
            int angle, int mirror) {
        return 0;
    }

    @Implementation
    protected int native_release() {
        ReflectionHelpers.setField(realLayer, "mNativeContext", 0);
        return 0;
    }
}
