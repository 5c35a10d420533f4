/*
 * Records audio only through XEffectMediaRecorder. start(String,String) enables the native audio
 * callback, sends frame parameters, prepares with fixed settings and starts, after which read
 * pulls audio from native code. The other overrides pass through and log their results.
 */
package effect;

import android.media.AudioFormat;
import android.util.Log;

public class XEffectMediaRecorderAudio extends XEffectMediaRecorder {

	private static final String TAG = "ZC_JAVA_XEffectMediaRecorderAudio";
	private static boolean DEBUG = XEffectJniUtils.OPEN_DEBUG; // 加入调试信息开关

	public XEffectMediaRecorderAudio() {
		Log.i(TAG, "[XEffectMediaRecorderAudio] ");
	}

	public interface AudioRecorderInfoListener<T> extends
			XMediaRecorderInterface.OnInfoListener<T> {

	}

	/**
	 * Video is fixed at 640x480, 15 fps and 512*1024 = 524288 bit/s. Audio is fixed at 44100 Hz
	 * and 64*1024 = 65536 bit/s.
	 */
	private void prepare(String outfile_name, String outpath,int bsmall) {
		// 准备音频参数
		super.setAudioCallBack(true);
		// 准备视频参数
		super.setParameters();
		// The native recorder gets one channel.
		super.prepare(outfile_name, outpath, 640, 480, 512 * 1024, 15, 0,
				64 * 1024, AudioFormat.CHANNEL_IN_MONO, 44100,bsmall);
	}

	@Override
	public int start() {
		// The plain start() is blocked because recording needs an output name and path.
		throw new RuntimeException("record audio Can't call this method,"
				+ "please call start(String,String)");
	}

	/**
	 * Returns -1 if prepare fails, since super.start() acts only from the prepared state.
	 */
	public int start(String outfile_name, String outpath) {
		prepare(outfile_name, outpath,0);
		int res = super.start();
		if (DEBUG) {
			Log.i(TAG, "[start] res = "+res);
		}
		return res;
	}
	@Override
	public int stop() {
		int res = super.stop();
		if (DEBUG) {
			Log.i(TAG, "[stop] res = "+res);
		}
		return res;
	}

	@Override
	public int pause() {
		int res = super.pause();
		if (DEBUG) {
			Log.i(TAG, "[pause] res = "+res);
		}
		return res;
	}

	@Override
	public int resume() {
		int res = super.resume();
		if (DEBUG) {
			Log.i(TAG, "[resume] res = "+res);
		}
		return res;
	}

	@Override
	public int release() {
		int res = super.release();
		if (DEBUG) {
			Log.i(TAG, "[release] res = "+res);
		}
		return res;
	}

	public int read(byte[] buffer, int sampleSizeInShorts) {
		return super.readAudio(buffer, sampleSizeInShorts);
	}
}
