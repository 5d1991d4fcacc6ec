/*
 * Robolectric tests that drive BabyRacingKartActivity through its lifecycle, its sensor listener,
 * its back key and the "Android" JavaScript bridge, then check the window flags, WebView loads,
 * vibrator and media players that result. A shadow WebView records each load so the sensor test
 * can compare the JavaScript calls sent to the page. A MediaPlayer create listener collects every
 * player and the thread that made it, and can stall that thread to widen races. Since players
 * appear on the bridge's worker rather than the test thread, tests poll with await instead of
 * asserting straight after a call.
 */
package com.belnolix.games.racing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BabyRacingKartActivityTest.PageWebView.class)
public class BabyRacingKartActivityTest {

    /** Robolectric's WebView, keeping every load in order and, as a real one does, a page's in its history. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        final List<String> loads = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Removing the scheme lets tests name calls as plain script: "javascript:accel(2)" is
            // stored as "accel(2)".
            loads.add(url.replace("javascript:", ""));
            // Only page URLs go into history; without this, canGoBack stays false after the race
            // page loads and the back test cannot step back to main.html.
            if (!url.startsWith("javascript:")) {
                pushEntryToHistory(url);
            }
            super.loadUrl(url);
        }
    }

    private BabyRacingKartActivity activity;
    private WebView webview;
    private ActivityController<BabyRacingKartActivity> controller;
    /**
     * Filled on the worker thread and read on the test thread, so a copy-on-write list keeps reads
     * from seeing a half-done add.
     */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    /** The bridge's worker, which creates the players, and how long each of its creates takes. */
    private volatile Thread worker;
    /**
     * Zero unless a test sets it, so parkNanos returns at once; a positive value holds the worker
     * inside each create.
     */
    private volatile long createMillis;

    /** Starts the activity on a phone with the sensors that it asks for; the raw sounds last as long as their files. */
    @Before
    public void start() {
        // Each pair is a resource id and its length in milliseconds; the crash's 600 ms is what
        // the music test idles the main looper for before the music may restart.
        int[][] sounds = {{R.raw.new2, 2000}, {R.raw.car_crash, 600}, {R.raw.bloop, 250}};
        for (int[] sound : sounds) {
            // The key must match the resource URI a player is built from, or that player gets no
            // duration and never completes.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                    "android.resource://com.belnolix.games.racing/" + sound[0]), new MediaInfo(sound[1], 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            worker = Thread.currentThread();
            players.add(player);
            // Milliseconds become nanoseconds: 300 gives 300,000,000 ns, during which the new
            // player is in the list but not yet started.
            LockSupport.parkNanos(createMillis * 1_000_000);
        });
        controller = Robolectric.buildActivity(BabyRacingKartActivity.class);
        SensorManager sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
        // Sensors are added before setup so they are already present when the activity registers
        // its listener during creation.
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LINEAR_ACCELERATION,
                Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_ORIENTATION}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        activity = controller.setup().get();
        webview = activity.findViewById(R.id.webview);
    }

    private void call(String method, String... key) throws Exception {
        Object bridge = shadowOf(webview).getJavascriptInterface("Android");
        // With no key, the bridge method takes no arguments; otherwise it takes one String, which
        // is how play's sound names are passed.
        Method m = key.length == 0 ? bridge.getClass().getMethod(method) : bridge.getClass().getMethod(method, String.class);
        // Allows the call even when the bridge's class is not public.
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) key);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 polls of 10 ms, about five seconds, before the final assert fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the bridge's worker to have started that many players, and returns the newest. */
    private ShadowMediaPlayer awaitPlayer(int count) throws InterruptedException {
        await(() -> players.size() >= count && shadowOf(players.get(count - 1)).getState() == ShadowMediaPlayer.State.STARTED);
        // Exact count, so a sound that should have been dropped but still made a player fails
        // here.
        assertEquals(count, players.size());
        return shadowOf(players.get(count - 1));
    }

    private void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void startsTheGamePageFullscreenWithTheBridge() {
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(webview.getSettings().getJavaScriptEnabled());
        ShadowWebView shadow = shadowOf(webview);
        assertNotNull(shadow.getJavascriptInterface("Android"));
        assertEquals("file:///android_asset/main.html", shadow.getLastLoadedUrl());
        shadow.getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("ready", "main.html", 3, ConsoleMessage.MessageLevel.LOG));
        // The chrome client logs each console message under this tag as message, line and source.
        assertEquals("ready -- From line 3 of main.html",
                ShadowLog.getLogsForTag("MyApplication").get(0).msg);
    }

    @Test
    public void tiltSteersAndSpeedsUpTheKart() {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        SensorEventListener listener = shadowOf(sensors).getListeners().get(0);
        // Orientation events carry roll at index 2; these six rolls plus one accelerometer reading
        // produce the nine calls below.
        for (float roll : new float[] {-12, -10, -16, 0, 12, 16}) {
            listener.onSensorChanged(SensorEventBuilder.newBuilder()
                    .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION)).setValues(new float[] {0, 0, roll}).build());
        }
        listener.onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0, 0, -20}).build());
        List<String> loads = ((PageWebView) Shadow.extract(webview)).loads;
        // The first load is main.html from setup, so only the calls made by the sensor events are
        // compared.
        assertEquals(List.of("keyEventFire(39)", "accel(2)", "keyEventFire(39)", "keyEventFire(39)", "accel(3)",
                "keyEventFire(37)", "accel(2)", "keyEventFire(37)", "accel(3)"), loads.subList(1, loads.size()));
        controller.pause().stop().destroy();
        // Destroying the activity must unregister its listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void backLeavesTheRaceThenTheGame() throws Exception {
        // True means the client handles the URL; canGoBack then shows the race page went into
        // history on top of main.html.
        assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "file:///android_asset/race.html"));
        assertTrue(webview.canGoBack());
        call("play", "BACK");
        ShadowMediaPlayer music = awaitPlayer(1);
        back();
        assertEquals(ShadowMediaPlayer.State.END, music.getState());
        assertEquals("file:///android_asset/main.html", webview.getUrl());
        assertFalse(activity.isFinishing());
        assertTrue(webview.getSettings().getJavaScriptEnabled());
        // Back on the main page leaves the game: scripts are turned off and the activity finishes.
        back();
        assertFalse(webview.getSettings().getJavaScriptEnabled());
        assertTrue(activity.isFinishing());
        // The worker must end once the activity finishes; join returns after at most five seconds
        // either way.
        worker.join(5000);
        assertFalse(worker.isAlive());
        // A back after finishing must not throw.
        back();
    }

    @Test
    public void playsLoopsAndHoldsTheMusicBehindAnEffect() throws Exception {
        call("play", "BACK");
        ShadowMediaPlayer music = awaitPlayer(1);
        assertEquals(R.raw.new2, music.getSourceResId());
        assertTrue(players.get(0).isLooping() && players.get(0).isPlaying());
        // The effect releases the music instead of mixing with it.
        call("play", "CRASH");
        ShadowMediaPlayer crash = awaitPlayer(2);
        assertEquals(R.raw.car_crash, crash.getSourceResId());
        assertFalse(players.get(1).isLooping());
        assertEquals(ShadowMediaPlayer.State.END, music.getState());
        ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
        await(() -> vibrator.getMilliseconds() == 100);
        // While the crash plays, a second crash and the music request make no new player within
        // 200 ms.
        call("play", "CRASH");
        call("play", "BACK");
        Thread.sleep(200);
        assertEquals(2, players.size());
        // Letting the crash's 600 ms pass completes it, and only then does the held music restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Exactly three players: the second crash was dropped, and the music was held rather than
        // dropped.
        ShadowMediaPlayer again = awaitPlayer(3);
        assertEquals(R.raw.new2, again.getSourceResId());
        assertTrue(players.get(2).isLooping() && players.get(2).isPlaying());
    }

    @Test
    public void cleanupStopsTheSoundAndDropsPlaysUntilReset() throws Exception {
        call("play", "BACK");
        ShadowMediaPlayer music = awaitPlayer(1);
        call("cleanup");
        assertEquals(ShadowMediaPlayer.State.END, music.getState());
        // Played after cleanup, so it is dropped; the next player made is the crash.
        call("play", "BLOOP");
        call("reset");
        call("play", "CRASH");
        assertEquals(R.raw.car_crash, awaitPlayer(2).getSourceResId());

        // Back while the worker is starting a sound: that sound is released and the next one queued never starts.
        call("cleanup");
        call("reset");
        // Stalls the worker 300 ms inside BLOOP's create, so cleanup and exit arrive while that
        // player exists but has not started.
        createMillis = 300;
        call("play", "BLOOP");
        call("play", "BACK");
        // BLOOP's player is the third; the test goes on while the worker is still parked.
        await(() -> players.size() == 3);
        call("cleanup");
        call("exit");
        // Every player made, including the stalled one, ends released.
        assertTrue(players.stream().allMatch(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.END));
    }

    @Test
    public void exitStopsTheSoundAndFinishes() throws Exception {
        call("play", "BACK");
        ShadowMediaPlayer music = awaitPlayer(1);
        call("exit");
        assertEquals(ShadowMediaPlayer.State.END, music.getState());
        // Exit finishes the activity as well as releasing the music.
        assertTrue(activity.isFinishing());
    }
}
