/*
 * Takes still pictures on top of the recorder base class. Its recording lifecycle methods do
 * nothing and return 0, and it reports no pause/resume support. Only takePicture does work,
 * choosing the capture route by camera mode.
 */
package com.lanranex.local.media;

import android.content.Context;
import android.hardware.Camera;

import effect.EffectType;
import effect.XEffects;

/**
 * 拍照类
 */
public class XMediaPicture extends XMediaRecorder {

    public XMediaPicture(Context context, XEffects effects, XMediaRecorder.XMediaRecorderInfoListener listener,
                         EffectType.CamaraMode camaraMode) {
        super(context, effects, listener, camaraMode, false);
    }

    @Override
    public int start(String fileId, String path) {
        // Ignores fileId and path and starts nothing.
        return 0;
    }

    @Override
    public boolean isSupportPauseAndResume() {
        return false;
    }

    @Override
    public int pause() {
        return 0;
    }

    @Override
    public int resume() {
        return 0;
    }

    @Override
    public int stop() {
        return 0;
    }

    @Override
    public int getStatus() {
        return 0;
    }

    @Override
    public void takePicture(Camera.PictureCallback callBack) {
        // DEF_PHOTO_COMMON uses the base class capture; every other mode passes the callback to
        // mCamLayer instead.
        if (mCameraMode == EffectType.CamaraMode.DEF_PHOTO_COMMON) {
            super.takePicture(callBack);
        } else {
            mCamLayer.takePicture(callBack);
        }
    }
}
