/*
 * Plays clips through the media player on two paths. The system path is backed by Robolectric's
 * shadow player, which has a registered 2.5 s duration and a 160x120 size. The plugin path, taken
 * when a plugin is mounted and an effects object is passed, decodes real media files. Each test
 * checks listener events, metadata, play, pause, resume, seek and stop states, and timed position
 * updates. A third test grabs frames through the player and through Mp4InfoUtils. The plugin is
 * unmounted before and after each test and the context cleared afterwards, since both are static.
 */
package com.lanranex.workers;

import static com.lanranex.TestDevice.media;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.lanranex.TestDevice;
import com.lanranex.utils.ContextHolder;
import com.lanranex.utils.Mp4InfoUtils;

import effect.EffectType;
import effect.XEffects;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class XMediaPlayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared listener whose lists each test reads in order.
     */
    private final Events events = new Events();
    private final String video = media("landscape.mp4");

    @Before
    public void setUp() {
        TestDevice.unmountPlugin();
        // The shadow player knows this clip's 2500 ms duration only once it is registered here.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(2500, 0));
        // Runs for every player the shadow creates, so each one reports a 160x120 video.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 160);
            ReflectionHelpers.setField(shadow, "videoHeight", 120);
        });
    }

    @After
    public void tearDown() {
        TestDevice.unmountPlugin();
        // Clears the static context set by capturesFramesOnBothPlayers.
        ContextHolder.setContext(null);
    }

    @Test
    public void playsOnTheSystemPlayer() {
        Activity activity = TestDevice.activity();
        XMediaPlayer player = new XMediaPlayer(activity, null);
        player.setListener(events);
        activity.setContentView(player.getXSurfaceView());
        // Without an effects object the system player is used.
        assertFalse(player.usePlugin());
        player.play();
        // Playing before anything is opened does not start playback.
        assertFalse(player.isPlaying());

        assertEquals(0, player.open(video));
        TestDevice.idle();
        // Opening alone fires nothing; preparation waits for the surfaces created next.
        assertEquals(List.of(), events.list);
        TestDevice.createSurfaces(player.getXSurfaceView());
        TestDevice.idle();
        assertEquals(List.of("surface", "prepared"), events.list);
        assertEquals(160, player.getVideoWith());
        assertEquals(120, player.getVideoHeight());
        // The 2500 ms registered in setUp, reported in seconds.
        assertEquals(2.5, player.getTotalTime(), 0);

        // Position updates come every 0.2 s, so idling 500 ms lets at least one arrive.
        player.setUpdateTimePeriod(0.2f);
        player.play();
        assertTrue(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(events.list.contains("start"));
        assertTrue(events.times.get(events.times.size() - 1) > 0);
        player.pause();
        assertTrue(player.isPause());
        player.resume();
        assertTrue(player.isPlaying());
        player.seek(1.5);
        TestDevice.idle();
        // A seek shows in the current time once the main looper has run.
        assertEquals(1.5, player.getCurrentTime(), 0.001);
        player.stop();
        // Stopping closes the player and reports stop as the last event.
        assertFalse(player.isOpen());
        assertEquals("stop", events.list.get(events.list.size() - 1));

        XMediaPlayer unknown = new XMediaPlayer(activity, null);
        // An unknown file is refused with -1.
        assertEquals(-1, unknown.open(media("missing.mp4")));
        player.release();
    }

    @Test
    public void playsOnThePluginPlayer() throws Exception {
        TestDevice.mountPlugin(tmp.getRoot());
        Activity activity = TestDevice.activity();
        // A mounted plugin, an effects object and true together select the plugin path.
        XMediaPlayer player = new XMediaPlayer(activity, new XEffects(), true);
        player.setListener(events);
        activity.setContentView(player.getXSurfaceView());
        assertTrue(player.usePlugin());
        // The mp4 clip can be opened; an empty text file cannot.
        assertTrue(player.isSupportOpen(video));
        assertFalse(player.isSupportOpen(tmp.newFile("notes.txt").getAbsolutePath()));

        // Here the surfaces exist before open, and the decoded size is reported between the
        // surface and prepared events.
        TestDevice.createSurfaces(player.getXSurfaceView());
        assertEquals(0, player.open(media("rotated.mp4")));
        TestDevice.idle();
        assertEquals(List.of("surface", "size 96x64", "prepared"), events.list);
        assertEquals(96, player.getVideoWith());
        assertEquals(64, player.getVideoHeight());
        // The rotated clip is reported as 96x64, with its 90 degree angle given separately.
        assertEquals(90, player.getVideoAngle());
        assertEquals(1.0, player.getTotalTime(), 0.05);
        assertEquals(1, player.getChannels());
        assertEquals(22050, player.getSampleRate());

        player.setUpdateTimePeriod(0.1f);
        player.play();
        assertTrue(player.isPlaying());
        // Updates come from the engine's own clock thread, so the test polls instead of idling
        // once.
        await(() -> !events.times.isEmpty());
        assertTrue(events.list.contains("start"));
        // The position getter agrees with the latest update.
        assertEquals(events.times.get(events.times.size() - 1), player.getCurrentTime(), 0);
        player.pause();
        assertTrue(player.isPause());
        player.resume();
        assertTrue(player.isPlaying());
        // Seeking to 0.8 s in a clip about 1 s long runs playback to its end, which reports stop
        // and then finish.
        player.seek(0.8);
        await(() -> events.list.contains("finish"));
        assertEquals(List.of("stop", "finish"), events.list.subList(events.list.size() - 2, events.list.size()));
        assertFalse(player.isPlaying());
        // A finished clip still counts as open, so opening another is refused until stop is
        // called.
        assertEquals(-1, player.open(video));
        player.stop();
        assertEquals(0, player.open(media("rotated.mp4")));

        // The first child of the surface view is the layer that shows the video.
        View layer = ((ViewGroup) player.getXSurfaceView()).getChildAt(0);
        player.hideVideoSurfaceView();
        assertEquals(View.INVISIBLE, layer.getVisibility());
        player.showVideoSurfaceView();
        assertEquals(View.VISIBLE, layer.getVisibility());
        player.setCurrentSurfaceViewMode(EffectType.PreviewMode.V_SHOW_MODLE_FULL);
        TestDevice.layout(player.getXSurfaceView(), 0, 100, 300, 700);
        // Full mode in a 300x600 view fills the 600 height at the clip's 96:64 ratio, making it
        // 900 wide. It is centred at (300 - 900) / 2 = -300.
        assertEquals(List.of(-300, 0, 600, 600), List.of(layer.getLeft(), layer.getTop(), layer.getRight(), layer.getBottom()));
        player.release();

        // A second plugin player, opened without creating surfaces, shows where timing resumes
        // after an early seek.
        XMediaPlayer silent = new XMediaPlayer(activity, new XEffects(), true);
        silent.setListener(events);
        assertEquals(0, silent.open(media("silent.mp4")));
        events.times.clear();
        silent.setUpdateTimePeriod(0.1f);
        silent.play();
        silent.seek(3.0);
        await(() -> !events.times.isEmpty());
        // The first update after seeking to 3.0 s is already past 3.0, so the clock carries on
        // from the seek target and not from zero.
        assertTrue(events.times.toString(), events.times.get(0) > 3.0);
        silent.release();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void capturesFramesOnBothPlayers() throws Exception {
        Bitmap first = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        first.eraseColor(Color.RED);
        Bitmap second = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // Retriever frames keyed in microseconds: a red 160x120 frame at 0 and 6 s, and a 100x100
        // frame at 1.5 s.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(video), 0, first);
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(video), 1500000, second);
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(video), 6000000, first);
        XMediaPlayer player = new XMediaPlayer(TestDevice.activity(), null);
        player.open(video);
        // A width and height of zero return the frame at its own size.
        assertEquals(100, player.videScreenCapture(1.5, 0, 0).getWidth());
        // Explicit sizes are returned exactly, here 160x90 from a 160x120 frame, without keeping
        // the ratio.
        Bitmap scaled = player.videScreenCapture(0, 160, 90);
        assertEquals(160, scaled.getWidth());
        assertEquals(90, scaled.getHeight());
        // A time past the 2.5 s duration gives null, even though a frame is registered at 6 s.
        assertNull(player.videScreenCapture(3, 40, 30));

        ContextHolder.setContext(RuntimeEnvironment.getApplication());
        // Without a plugin, the capture has exactly the requested size.
        Bitmap system = Mp4InfoUtils.getVideoCapture(video, 80, 60);
        assertEquals(80, system.getWidth());
        assertEquals(60, system.getHeight());
        TestDevice.mountPlugin(tmp.getRoot());
        Bitmap plugin = Mp4InfoUtils.getVideoCapture(video, 200, 200);
        assertEquals(200, plugin.getWidth());
        // On the plugin path the 4:3 ratio is kept inside the box: 200x200 fits as 200x150, and
        // 160x60 below fits as 80x60.
        assertEquals(150, plugin.getHeight());
        Bitmap wide = Mp4InfoUtils.getVideoCapture(video, 160, 60);
        assertEquals(80, wide.getWidth());
        assertEquals(60, wide.getHeight());
        // The centre of the fitted capture is red.
        assertEquals(Color.RED, wide.getPixel(40, 30));
    }

    /** Idles the main looper until the engine's clock thread has posted what is awaited. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 50 ms intervals, idling the main looper each time so posted
        // callbacks run, then asserts.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            TestDevice.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Records each callback as a short string, keeping position updates apart in times.
     */
    private static class Events implements XMediaPlayer.OnInfoListener {
        final List<String> list = new ArrayList<>();
        final List<Double> times = new ArrayList<>();

        @Override
        public void onSurfaceCreated(XMediaPlayer mediaPlayer) {
            list.add("surface");
        }

        @Override
        public void onPreparedPlayer(XMediaPlayer mediaPlayer) {
            list.add("prepared");
        }

        @Override
        public void onStartPlayer(XMediaPlayer mediaPlayer) {
            list.add("start");
        }

        @Override
        public void onStopPlayer(XMediaPlayer mediaPlayer) {
            list.add("stop");
        }

        @Override
        public void OnFinishPlayer(XMediaPlayer mediaPlayer) {
            list.add("finish");
        }

        @Override
        public void onUpdateTime(XMediaPlayer mediaPlayer, double newPositionInSeconds) {
            times.add(newPositionInSeconds);
        }

        @Override
        public void onVideoSizeChanged(XMediaPlayer mediaPlayer, int width, int height) {
            list.add("size " + width + "x" + height);
        }

        @Override
        public void onError(XMediaPlayer mediaPlayer, int what, int extra) {
            list.add("error " + what);
        }
    }
}
