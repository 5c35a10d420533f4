package effect;

/**
 * Modes and constants shared by the recorder, the player and the effect catalog. The static int
 * fields are looked up by name (case-insensitive) from the effect XML, see EffectList.
 */
public final class EffectType {

	/**
	 * EffectList matches the static int fields by name, so renaming one changes what the XML
	 * resolves to.
	 */
	private EffectType() {}

	public enum CamaraMode {
		DEF_VIDEO_COMMON, // 插件录像
		DEF_VIDEO_HEIGHT, // 系统录像
		DEF_PHOTO_COMMON, // 插件拍照
		DEF_PHOTO_HEIGHT  // 系统拍照
	}

	public enum FlashMode {
		FLASH_MODE_AUTO, FLASH_MODE_OFF, FLASH_MODE_ON, FLASH_MODE_TORCH
	}

	public enum PreviewMode {
		V_SHOW_MODLE_16P9, // 适应：完整显示在视图内
		V_SHOW_MODLE_FULL  // 填充：铺满视图，超出部分裁掉
	}

	/**
	 * Native code receives the ordinal, so the order must not change.
	 */
	public enum LOGLevel {
		LOG_NONE, LOG_ERROR, LOG_WARN, LOG_INFO, LOG_DEBUG
	}

	// effects types, the same bits as EffectBean.TYPE_EFFECTS_*
	public static final int KEF_EFFECTS_AUDIO = 0x00000001;
	public static final int KEF_EFFECTS_VIDEO = 0x00000002;
	public static final int KEF_EFFECTS_IMAGE = 0x00000004;

	// effect tags: one slot per kind of effect in an XEffects list
	public static final int KEF_TAG_VIDEO_FILTER = 1;
	public static final int KEF_TAG_VIDEO_FRAME = 2;
	public static final int KEF_TAG_VIDEO_MOSAIC = 3;
	public static final int KEF_TAG_AUDIO_MUSIC = 4;
	public static final int KEF_TAG_AUDIO_INFLEXION = 5;

	// effect types
	public static final int KEF_TYPE_COLOR = 1;
	/**
	 * Type numbers are read from a different field than the tag numbers. KEF_TYPE_FRAME and
	 * KEF_TAG_VIDEO_FRAME are both 2 without meaning the same thing.
	 */
	public static final int KEF_TYPE_FRAME = 2;
	public static final int KEF_TYPE_MUSIC = 3;
	public static final int KEF_TYPE_INFLEXION = 4;
	public static final int KEF_TYPE_FOLD_LR = 11; // 旋转90/270时换成 fold_tb.cfg
	public static final int KEF_TYPE_FOLD_TB = 12; // 旋转90/270时换成 fold_lr.cfg
	public static final int KEF_TYPE_MOSAIC = 13;
}
