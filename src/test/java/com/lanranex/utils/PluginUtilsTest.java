/*
 * Checks that the plugin counts as mounted only when the main library path points at a folder
 * holding the engine library, and that the allow switches succeed only while it is mounted.
 */
package com.lanranex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanranex.TestDevice;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mountsThePluginFromTheMainLibraryPath() throws Exception {
        // The library path is static, so it is cleared first in case another test left it set.
        TestDevice.unmountPlugin();
        PluginUtils plugin = new PluginUtils();
        assertFalse(PluginUtils.isPluginMounted());
        // While unmounted, allowing plugin play is refused and plugin play stays unusable.
        assertFalse(plugin.setAllowablePluginPlay(true));
        assertFalse(plugin.isUseablePluginPlay());
        plugin.setAllowablePuQing(true);
        assertFalse(plugin.isPluginUseable());

        TestDevice.mountPlugin(tmp.getRoot());
        assertTrue(PluginUtils.isPluginMounted());
        assertEquals(tmp.getRoot().getAbsolutePath(), PluginUtils.getMainLibraryPath());
        // Once mounted, the same request succeeds.
        assertTrue(plugin.setAllowablePluginPlay(true));
        assertTrue(plugin.isUseablePluginPlay());
        assertTrue(plugin.isPluginUseable());
        plugin.setAllowablePuQing(false);
        // Turning setAllowablePuQing off makes the plugin unusable even while it is mounted.
        assertFalse(plugin.isPluginUseable());
        TestDevice.unmountPlugin();
    }
}
