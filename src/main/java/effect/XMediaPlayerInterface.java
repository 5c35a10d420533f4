/*
 * Declares the calls every player answers in the same way, along with a listener whose type
 * parameter is the player class handed back in each callback.
 */
package effect;

import android.view.View;

/**
 * What every player (system, plugin and their wrapper) answers with the same signature.
 */
public interface XMediaPlayerInterface {

	public interface OnInfoListener<T> {
		public void onPreparedPlayer(T mp);

		public void onStartPlayer(T mp);

		public void onStopPlayer(T mp);

		public void OnFinishPlayer(T mp);

		public void onUpdateTime(T mp, double currTimestamp);

		public void onVideoSizeChanged(T mp, int width, int height);
	}

	public void release();

	public int getStatus();

	public double getTotalTime();

	public void setUpdateTimePeriod(float period);

	public View getXSurfaceView();

	public void hideVideoSurfaceView();

	public void showVideoSurfaceView();
}
