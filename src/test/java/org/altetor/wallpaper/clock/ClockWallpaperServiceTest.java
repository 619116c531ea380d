/*
 * Checks under Robolectric, with native graphics so that canvas drawing produces real pixels, that
 * the clock wallpaper service is listed for the wallpaper picker and creates a ClockEngine. It
 * also checks that the engine paints the face at the current time and keeps exactly one redraw
 * queued on the main looper while visible. The helpers build an engine by running its create and
 * surface callbacks in the order a host would, then make it visible on a 600 by 1000 surface. The
 * pending helper counts messages on the paused main looper queue, so the tests read the redraw
 * schedule directly.
 */
package org.altetor.wallpaper.clock;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockWallpaperServiceTest {
    @Test
    public void wallpaperPickerFindsTheClock() throws Exception {
	Context context = RuntimeEnvironment.getApplication();
	List<ResolveInfo> found = context.getPackageManager().queryIntentServices(
		new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
	// Exactly one service answers the wallpaper interface, so the picker shows a single entry.
	assertEquals(1, found.size());
	// The wallpaper system binds only a service that is exported and guarded by this permission.
	assertEquals(Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);
	assertTrue(found.get(0).serviceInfo.exported);
	WallpaperInfo info = new WallpaperInfo(context, found.get(0));
	assertEquals(ClockWallpaperService.class.getName(), info.getServiceName());
	assertEquals("Clock", info.loadLabel(context.getPackageManager()).toString());
    }

    @Test
    public void serviceHandsTheHostAClockEngine() {
	assertTrue(Robolectric.setupService(ClockWallpaperService.class).onCreateEngine()
		instanceof ClockWallpaperService.ClockEngine);
    }

    @Test
    public void drawsTheFaceAtTheCurrentTime() {
	ClockWallpaperService.ClockEngine engine = engine();
	// Portrait and landscape sizes check that the radius follows the shorter side.
	for (int[] size : new int[][] {{600, 1000}, {1000, 600}}) {
	    int w = size[0], h = size[1];
	    engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, w, h);
	    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	    Calendar before, after;
	    // The draw is repeated until the second stays the same across it, so hand angles worked
	    // out from after match what was painted.
	    do {
		before = Calendar.getInstance();
		engine.drawClock(new Canvas(bitmap));
		after = Calendar.getInstance();
	    } while (before.get(Calendar.SECOND) != after.get(Calendar.SECOND));
	    // These values are doubles so that the divisions below are not integer divisions. For 600
	    // by 1000, r is 240; at 15 min 30 s the minute hand sits 15/60 + 30/3600 ≈ 0.258 of a
	    // turn.
	    double r = 0.8 * Math.min(w, h) / 2, mn = after.get(Calendar.MINUTE), sc = after.get(Calendar.SECOND);
	    assertEquals(Color.BLACK, bitmap.getPixel(0, 0));
	    // Marks at twelve, three, six and nine are checked at 0.95 r, which is 228 px when r is
	    // 240.
	    for (int hour = 0; hour < 12; hour += 3) {
		assertColorNear(bitmap, Color.WHITE, 0.95 * r, hour / 12.0);
	    }
	    assertColorNear(bitmap, Color.WHITE, 0.6 * r, mn / 60 + sc / 3600);
	    assertColorNear(bitmap, Color.GRAY, 0.75 * r, sc / 60);
	}
    }

    @Test
    public void redrawsEvery100msWhileVisible() {
	showing();
	assertEquals(1, pending());
	assertEquals(SystemClock.uptimeMillis() + 100, shadowOf(getMainLooper()).getNextScheduledTaskTime().toMillis());
	// Still one message after a second of ticks shows that each tick reposts itself once and never
	// piles up.
	shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
	assertEquals(1, pending());
    }

    @Test
    public void hidingDestroyingTheSurfaceOrTheEngineStopsRedraws() {
	// Each way of stopping starts from a fresh engine that is visible with a redraw pending.
	ClockWallpaperService.ClockEngine engine = showing();
	engine.onVisibilityChanged(false);
	assertEquals(0, pending());
	engine = showing();
	engine.onSurfaceDestroyed(engine.getSurfaceHolder());
	assertEquals(0, pending());
	engine = showing();
	engine.onDestroy();
	assertEquals(0, pending());
    }

    private static ClockWallpaperService.ClockEngine engine() {
	WallpaperService.Engine engine = Robolectric.setupService(ClockWallpaperService.class).onCreateEngine();
	// The host calls onCreate before onSurfaceCreated, and the engine is driven in that same
	// order.
	engine.onCreate(engine.getSurfaceHolder());
	engine.onSurfaceCreated(engine.getSurfaceHolder());
	return (ClockWallpaperService.ClockEngine) engine;
    }

    private static ClockWallpaperService.ClockEngine showing() {
	ClockWallpaperService.ClockEngine engine = engine();
	engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 600, 1000);
	engine.onVisibilityChanged(true);
	return engine;
    }

    private static int pending() {
	return ((ShadowPausedMessageQueue) Shadow.extract(getMainLooper().getQueue())).internalGetSize();
    }

    /** Passes when a pixel beside the point this far from the centre, this part of a turn past twelve, has the colour. */
    private static void assertColorNear(Bitmap bitmap, int color, double distance, double turn) {
	// Subtracting π/2 makes turn 0 point up to twelve, because y grows downward; turn 0.25 gives
	// angle 0, pointing right to three.
	double angle = 2 * Math.PI * turn - Math.PI / 2;
	int x = (int) (bitmap.getWidth() / 2 + distance * Math.cos(angle));
	int y = (int) (bitmap.getHeight() / 2 + distance * Math.sin(angle));
	// A 3 by 3 neighbourhood absorbs the truncation to int and the thin antialiased edges of the
	// strokes.
	for (int dx = -1; dx <= 1; dx++) {
	    for (int dy = -1; dy <= 1; dy++) {
		if (bitmap.getPixel(x + dx, y + dy) == color) {
		    return;
		}
	    }
	}
	// The colour prints as eight hex digits, so white shows as ffffffff.
	fail(String.format("no %08x near (%d, %d)", color, x, y));
    }
}
