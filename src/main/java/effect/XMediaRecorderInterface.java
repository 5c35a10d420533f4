package effect;

/**
 * What every recorder (system, plugin and their wrappers) answers with the same signature.
 */
public interface XMediaRecorderInterface {

	/**
	 * T is the concrete recorder type, so each callback gets the recorder that raised it.
	 */
	public interface OnInfoListener<T> {
		public void onStartRecorder(T mr, String path);

		public void onStopRecorder(T mr, String path);

		public void onSmallBoxComplete(T mr, String smallFileName);

		public void onPauseRecorder(T mr);

		public void onResumeRecorder(T mr);
	}

	public int getStatus();

	public int stop();

	public boolean isSupportPauseAndResume();

	/**
	 * Only pause and resume declare exceptions. isSupportPauseAndResume tells whether a recorder
	 * has them.
	 */
	public int pause() throws Exception;

	public int resume() throws Exception;

	public int release();
}
