/*
 * Robolectric tests of EffectUtils. Each test starts from the catalog parsed out of
 * effects/effects.xml. They check the catalog's beans, the lookups and the adapter, then how beans
 * become effects in an XEffects chain with one effect per tag. They also cover fold configs
 * swapped by rotation, the rectangle that mosaic requires, and adding, replacing and removing
 * music and inflexion.
 */
package com.lanranex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import effect.EffectType;
import effect.XEffects;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EffectUtilsTest {
    private Context context;
    private EffectUtils utils;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        utils = new EffectUtils(context);
        // Parsing again before each test gives every test a full catalog, even though
        // readsTheEffectCatalog removes entries from it.
        utils.parseXml("effects/effects.xml");
    }

    @Test
    public void readsTheEffectCatalog() {
        List<EffectBean> video = utils.getEffects(EffectBean.TYPE_EFFECTS_VIDEO);
        // Four video entries are expected. The first is the color filter, whose fields are checked
        // next.
        assertEquals(4, video.size());
        EffectBean color = video.get(0);
        assertEquals(EffectType.KEF_TAG_VIDEO_FILTER, color.getEffectsTag());
        assertEquals(EffectBean.TYPE_EFFECTS_VIDEO, color.getEffectsType());
        assertEquals(EffectType.KEF_TYPE_COLOR, color.getType());
        assertEquals("effectcfg/video/color.cfg", color.getFilePath());
        assertEquals("彩色", color.getZHName());
        // The third entry's type is expected to be -1.
        assertEquals(-1, video.get(2).getType());
        assertEquals(EffectType.KEF_TAG_AUDIO_MUSIC,
                utils.getEffects(EffectBean.TYPE_EFFECTS_AUDIO).get(0).getEffectsTag());

        assertSame(video.get(3), utils.getEffectBean(video, EffectType.KEF_TYPE_MOSAIC));
        // A bean can be found by its type or by the name "fold".
        assertSame(video.get(1), utils.getEffectBean(video, "fold"));
        // A null list gives null rather than an exception.
        assertNull(utils.getEffectBean(null, EffectType.KEF_TYPE_MOSAIC));

        TextView row = (TextView) utils.createEffectAdapter(context, video, 0)
                .getView(0, null, new FrameLayout(context));
        // The adapter row shows the name in brackets, then a comma, then the Chinese name.
        assertEquals("[color],彩色", row.getText().toString());

        // Removing by type drops the color entry, taking the list from four to three.
        utils.removeEffectBean(video, EffectType.KEF_TYPE_COLOR);
        assertNull(utils.getEffectBean(video, "color"));
        assertEquals(3, video.size());

        utils.parseXml("effects/missing.xml");
        // After a failed parse the video list is null, so the earlier catalog is not kept.
        assertNull(utils.getEffects(EffectBean.TYPE_EFFECTS_VIDEO));
    }

    @Test
    public void buildsEffectChainsByTag() {
        List<EffectBean> video = utils.getEffects(EffectBean.TYPE_EFFECTS_VIDEO);
        XEffects effects = new XEffects();
        utils.changeEffectdWithEffectBean(effects, video.get(0), 640, 480, 10, null);
        assertEquals(1, effects.getEffectsCount());

        utils.changeEffectdWithEffectBean(effects, video.get(1), 640, 480, 10, null);
        // The count is expected to stay at 1 after the second video bean.
        assertEquals(1, effects.getEffectsCount());

        EffectBean music = utils.getEffects(EffectBean.TYPE_EFFECTS_AUDIO).get(0);
        utils.changeEffectdWithEffectBean(effects, music, 640, 480, 10, null);
        // The music bean has its own tag, so it adds a second effect instead of replacing one.
        assertEquals(2, effects.getEffectsCount());
        assertTrue(effects.haveTheEffectWithTag(EffectType.KEF_TAG_AUDIO_MUSIC));

        EffectBean blank = new EffectBean(EffectType.KEF_TAG_VIDEO_FILTER, EffectBean.TYPE_EFFECTS_VIDEO,
                EffectType.KEF_TYPE_COLOR, " ", "无", "none");
        // A blank file path under the filter tag removes the filter, taking the count from 2 to 1.
        utils.changeEffectdWithEffectBean(effects, blank, 640, 480, 10, null);
        assertEquals(1, effects.getEffectsCount());
        assertFalse(effects.haveTheEffectWithTag(EffectType.KEF_TAG_VIDEO_FILTER));
    }

    @Test
    public void foldSwapsItsConfigWhenRotatedAndMosaicNeedsARect() {
        HandedEffects effects = new HandedEffects();
        EffectBean foldWithoutCfg = new EffectBean(EffectType.KEF_TAG_VIDEO_FRAME, EffectBean.TYPE_EFFECTS_VIDEO,
                EffectType.KEF_TYPE_FOLD_LR, "effectcfg/video/missing.cfg", "折叠", "fold");
        // The config file does not exist, so at angle 0 nothing is added. At 90 a left-right fold
        // is built with its config as tb text.
        utils.changeEffectdWithEffectBean(effects, foldWithoutCfg, 640, 480, 10, null, 0);
        assertFalse(effects.haveTheEffectWithTag(EffectType.KEF_TAG_VIDEO_FRAME));
        utils.changeEffectdWithEffectBean(effects, foldWithoutCfg, 640, 480, 10, null, 90);
        assertTrue(effects.haveTheEffectWithTag(EffectType.KEF_TAG_VIDEO_FRAME));
        assertTrue(effects.cfg.contains("direction=tb"));
        foldWithoutCfg.setType(EffectType.KEF_TYPE_FOLD_TB);
        utils.changeEffectdWithEffectBean(effects, foldWithoutCfg, 640, 480, 10, null, 270);
        // A top-bottom fold at 270 gets lr text, the swap that applies to 90 and 270.
        assertTrue(effects.cfg.contains("direction=lr"));

        EffectBean mosaic = utils.getEffectBean(utils.getEffects(EffectBean.TYPE_EFFECTS_VIDEO), "mosaic");
        // Mosaic without a rectangle throws. With Rect(2, 4, 10, 12) the effect gets left 2, top
        // 4, width 8 and height 8.
        assertThrows(RuntimeException.class,
                () -> utils.changeEffectdWithEffectBean(effects, mosaic, 640, 480, 10, null));
        utils.changeEffectdWithEffectBean(effects, mosaic, 640, 480, 10, new Rect(2, 4, 10, 12));
        assertEquals(new Rect(2, 4, 10, 12), effects.processRect);
        // A null bean throws too.
        assertThrows(RuntimeException.class,
                () -> utils.changeEffectdWithEffectBean(effects, null, 640, 480, 10, null));
    }

    /** Keeps the cfg text and the process rect that the last new effect hands to the engine. */
    private static class HandedEffects extends XEffects {
        String cfg;
        Rect processRect;

        @Override
        public XEffect newEffectWithCfgFile(String cfg, Boolean isfile) {
            this.cfg = cfg;
            return new XEffect(cfg, isfile) {
                @Override
                public void setProcessRect(int left, int top, int width, int height) {
                    // Builds the Rect back from left, top, width and height, so it can be compared
                    // for equality with the Rect the test passed in.
                    processRect = new Rect(left, top, left + width, top + height);
                    super.setProcessRect(left, top, width, height);
                }
            };
        }
    }

    @Test
    public void addsReplacesAndRemovesAudioEffects() {
        XEffects effects = new XEffects();
        int music = EffectType.KEF_TAG_AUDIO_MUSIC;
        utils.addMusic(effects, "effectcfg/audio/music.cfg", "/sdcard/song.mp3", 2, 44100, 16, 0.5, music);
        utils.addMusic(effects, "effectcfg/audio/music.cfg", "/sdcard/other.mp3", 2, 44100, 16, 0.8, music);
        // The second song under the same music tag replaces the first, so the count stays at 1.
        assertEquals(1, effects.getEffectsCount());
        utils.addMusic(effects, "effectcfg/audio/missing.cfg", "/sdcard/song.mp3", 2, 44100, 16, 0.5,
                EffectType.KEF_TAG_AUDIO_INFLEXION);
        // A missing config file adds no inflexion effect.
        assertEquals(1, effects.getEffectsCount());

        int inflexion = EffectType.KEF_TAG_AUDIO_INFLEXION;
        utils.changeAudioInflexion(effects, "effectcfg/audio/inflexion.cfg", 2, 44100, 16, inflexion);
        utils.changeAudioInflexion(effects, "effectcfg/audio/inflexion.cfg", 1, 22050, 16, inflexion);
        // The second inflexion call replaces the first, so music and inflexion make two effects.
        assertEquals(2, effects.getEffectsCount());

        utils.addMusic(effects, "", null, 0, 0, 0, 0, music);
        utils.changeAudioInflexion(effects, null, 0, 0, 0, inflexion);
        // An empty config path for music and a null one for inflexion remove both effects, leaving
        // none.
        assertEquals(0, effects.getEffectsCount());
    }
}
