/*
 * Shared constants for the effect package: a source switch flag, plus channel and PCM format codes
 * that are passed as plain ints.
 */
package effect;

public interface XEffectDefine {

	public static final boolean USE_C_SOURCE = true; // 使能javajni_source和pt1是否把al切到一起
	public static final int JAVA_A_CHANNEL_STEREO = 12; // 双声道
	public static final int JAVA_A_CHANNEL_MONO = 4; // 单声道
	public static final int JAVA_A_PCM_8BIT = 3; // 8位
	public static final int JAVA_A_PCM_16BIT = 2; // 16位
	public static final int JAVE_A_PCM_DEFAULT = 1; // 默认
}
