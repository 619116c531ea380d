/*
 * Draws an analog clock as a live wallpaper on a black background. onSurfaceChanged sets the
 * center and clock size and precomputes the tick positions, so drawClock must not run before it.
 * Hand positions are recomputed only when the second changes. While the engine is visible,
 * drawFrame reposts itself on the shared Handler every 100 ms.
 */
package org.altetor.wallpaper.clock;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.util.Calendar;

public class ClockWallpaperService extends WallpaperService {
    /**
     * Every engine posts its redraw runnable to this one Handler, so cancelling works per runnable
     * through removeCallbacks.
     */
    private final Handler mHandler = new Handler();

    @Override
    public Engine onCreateEngine() {
        return new ClockEngine();
    }

    class ClockEngine extends Engine {
	/**
	 * Calendar seconds run 0 to 59, so -1 never matches and forces the hands to be computed on the
	 * first frame.
	 */
	private int lastSeconds = -1;
	private double centerY, centerX, clockSize;

	private final Runnable mDrawClock = new Runnable() {
	    public void run() {
		drawFrame();
	    }
	};
	private final Paint paint;
	private final Rect minutesScale[];
	private final Rect hoursScale[];
	private final Point hoursArrow, minutesArrow, secondsArrow;
	private boolean mVisible;

	ClockEngine () {
	    paint = new Paint();
	    paint.setAntiAlias(true);
	    paint.setColor(Color.WHITE);
	    paint.setStrokeCap(Cap.ROUND);
	    paint.setStyle(Style.STROKE);
	    minutesScale = new Rect[60];
	    // Both arrays are indexed by tick position 0 to 59: hoursScale fills only multiples of 5
	    // and minutesScale fills the rest, leaving the other slots null.
	    hoursScale = new Rect[60];
	    hoursArrow = new Point();
	    minutesArrow = new Point();
	    secondsArrow = new Point();
	}

	void drawClock(Canvas c) {
	    double angle;
	    Rect line;
	    c.save();
	    // All tick and hand coordinates are relative to the center, so this translate places them
	    // on screen.
	    c.translate((float) centerX, (float) centerY);
	    c.drawColor(Color.BLACK);
	    for (int i = 0; i < 60; i++) {
	    	if (i % 5 == 0) {
		    paint.setStrokeWidth(8.0f);
		    line = hoursScale[i];
		    c.drawLine(line.left, line.top, line.right, line.bottom, paint);
		}
		else {
		    paint.setStrokeWidth(4.0f);
		    line = minutesScale[i];
		    // Only the outer point (left, top) is used, giving a dot at the rim.
		    c.drawCircle(line.left, line.top, 2.0f, paint);
		}
	    }
	    Calendar now = Calendar.getInstance();
	    // With 100 ms frames, about ten frames in a row reuse the same hand points.
	    if (now.get(Calendar.SECOND) != lastSeconds) {
	        lastSeconds = now.get(Calendar.SECOND);
		float hr = now.get(Calendar.HOUR),
            	    mn = now.get(Calendar.MINUTE),
            	    sc = now.get(Calendar.SECOND);
	    	// The minus π/2 puts zero at 12 o'clock, since screen y grows downward; at 3:30,
	    	// 2π(0.25 + 30/720) − π/2 ≈ 0.26 rad, just past the 3.
	    	angle = 2 * Math.PI * (hr / 12 + mn / 720) - Math.PI / 2;
	    	hoursArrow.x = (int) (clockSize * Math.cos(angle) / 2);
	    	hoursArrow.y = (int) (clockSize * Math.sin(angle) / 2);
	    	angle = 2 * Math.PI * (mn / 60 + sc / 3600) - Math.PI / 2;
	    	minutesArrow.x = (int) (clockSize * Math.cos(angle) * 0.7);
	    	minutesArrow.y = (int) (clockSize * Math.sin(angle) * 0.7);
	    	angle = 2 * Math.PI * sc / 60 - Math.PI / 2;
	    	secondsArrow.x = (int) (clockSize * Math.cos(angle) * 0.8);
	    	secondsArrow.y = (int) (clockSize * Math.sin(angle) * 0.8);
	    }
	    paint.setColor(Color.GRAY);
	    paint.setStrokeWidth(2.0f);
	    c.drawLine(secondsArrow.x, secondsArrow.y, 0.0f, 0.0f, paint);
	    // White is left set at the end so the next frame's ticks draw white.
	    paint.setColor(Color.WHITE);
	    paint.setStrokeWidth(8.0f);
	    c.drawLine(hoursArrow.x, hoursArrow.y, 0.0f, 0.0f, paint);
	    paint.setStrokeWidth(4.0f);
	    c.drawLine(minutesArrow.x, minutesArrow.y, 0.0f, 0.0f, paint);
	    c.restore();
	}

	void drawFrame() {
	    final SurfaceHolder holder = getSurfaceHolder();
	    Canvas c = null;
	    try {
		c = holder.lockCanvas();
		if (c != null) {
		    drawClock(c);
		}
	    }
	    finally {
		if (c != null) {
		    holder.unlockCanvasAndPost(c);
		}
	    }
	    // Clearing any pending post first keeps at most one redraw queued when visibility or
	    // surface changes also call drawFrame.
	    mHandler.removeCallbacks(mDrawClock);
	    if (mVisible) {
		mHandler.postDelayed(mDrawClock, 100);
	    }
	}

	@Override
	public void onCreate(SurfaceHolder surfaceHolder) {
	    super.onCreate(surfaceHolder);
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    mHandler.removeCallbacks(mDrawClock);
	}

	@Override 
	    public void onSurfaceChanged(SurfaceHolder holder, int format, 
		    int width, int height) {
		super.onSurfaceChanged(holder, format, width, height);
	        centerX = width / 2.0f;
	        centerY = height / 2.0f;
	        // For a 1080×1920 surface the center is (540, 960) and clockSize is 432.
	        clockSize = Math.min(centerX, centerY) * 0.8f;
	        updateGeometry();
		drawFrame();
	    }

	@Override 
	public void onSurfaceCreated(SurfaceHolder holder) {
	    super.onSurfaceCreated(holder);
	}

	@Override
	public void onSurfaceDestroyed(SurfaceHolder holder) {
	    super.onSurfaceDestroyed(holder);
	    // Clearing the flag stops any drawFrame already running from reposting itself.
	    mVisible = false;
	    mHandler.removeCallbacks(mDrawClock);
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
	    mVisible = visible;
	    if (visible) {
		drawFrame();
	    } else {
		mHandler.removeCallbacks(mDrawClock);
	    }
	}

	private void updateGeometry() {
	    double angle;
	    for (int i = 0; i < 60; i++) {
		angle = 2 * Math.PI * (i / 60.0f) - Math.PI / 2;
		if (i % 5 == 0) {
		    int x1 = (int) (clockSize * Math.cos(angle)),
	                y1 = (int) (clockSize * Math.sin(angle));
		    // The inner end of an hour tick is 90% of the truncated outer point, so the tick is
		    // about a tenth of the radius long.
		    int x2 = (int) (x1 * 0.9), y2 = (int) (y1 * 0.9);
		    hoursScale[i] = new Rect(x1, y1, x2, y2);
	        }
		else {
		    int x1 = (int) (clockSize * Math.cos(angle)),
	                y1 = (int) (clockSize * Math.sin(angle));
		    int x2 = (int) (x1 * 0.95), y2 = (int) (y1 * 0.95);
		    minutesScale[i] = new Rect(x1, y1, x2, y2);
		}
	    }
	}
    }
}
