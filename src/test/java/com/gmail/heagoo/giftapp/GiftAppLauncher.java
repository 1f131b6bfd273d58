package com.gmail.heagoo.giftapp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs the app under Robolectric, which stands in for the device. Two stand-ins do the
 * device's part that Robolectric lacks: {@link ScreenSurface} is the screen surface (a 480 x 800
 * bitmap behind the SurfaceView's holder), and {@link #giveMediaInfo} the media engine's
 * information for MediaPlayer.
 * Run: mvn test -Dtest=GiftAppLauncher -Dtaps="80,400"
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GiftAppLauncher.SCREEN, shadows = GiftAppLauncher.ScreenSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GiftAppLauncher
{
	/**
	 * Qualifiers of 480 x 800 dp at mdpi make one dp one pixel, so the layout fills exactly the
	 * 480 x 800 bitmap that Screen draws on.
	 */
	static final String SCREEN = "w480dp-h800dp-port-mdpi";

	/** Stands in for the device's screen surface behind a SurfaceView. */
	@Implements(SurfaceView.class)
	public static class ScreenSurface extends ShadowSurfaceView
	{
		private final Screen screen = new Screen();

		@Implementation
		@Override
		protected SurfaceHolder getHolder()
		{
			// The same holder is returned on every call, so the view, its render thread and the
			// test all share one bitmap and one frame count.
			return screen;
		}
	}

	/** A holder whose canvas draws on a screen-sized bitmap; it counts the frames posted. */
	public static class Screen extends ShadowSurfaceView.FakeSurfaceHolder
	{
		final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		volatile int posted;

		@Override
		public Canvas lockCanvas(Rect dirty)
		{
			// Every frame draws over the same bitmap and ignores the dirty rect, so whatever a
			// frame leaves undrawn keeps the previous frame's pixels.
			return new Canvas(bitmap);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas)
		{
			// Written by the render thread and read by nextFrame on the test thread, so the field
			// is volatile.
			posted++;
		}

		/** The colour at (x, y) of a whole frame: the render thread draws while it holds this holder. */
		int pixel(int x, int y)
		{
			synchronized (this)
			{
				return bitmap.getPixel(x, y);
			}
		}

		/** Waits until the thread has posted two more frames, so that one was drawn whole since. */
		void nextFrame() throws InterruptedException
		{
			// A frame may already be under way when this is called. With posted at 5, frame 6 may
			// have started earlier, but frame 7 was drawn wholly afterwards.
			int until = posted + 2;
			// This polls every 5 ms and gives up after 5 s.
			for (long end = System.currentTimeMillis() + 5000; posted < until; Thread.sleep(5))
			{
				if (System.currentTimeMillis() > end)
					throw new AssertionError("no frame posted");
			}
		}
	}

	/** What a device's media engine tells of the music: an hour long, ready at once. */
	static void giveMediaInfo()
	{
		// This must be called before the activity is built, so that the player's source already
		// has media info when the activity sets it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
	}

	static MediaPlayer player(MainActivity activity)
	{
		// The private field is read by its name "player", so renaming that field in MainActivity
		// breaks this.
		return ReflectionHelpers.getField(activity, "player");
	}

	/** A tap as the device delivers it: press, then release. */
	static void tap(GiftSurfaceView view, float x, float y)
	{
		// Press and release carry the same time, so the tap has no duration.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Lets ms of the app's time pass: the render thread's real clock and the main looper's. */
	static void pass(long ms) throws InterruptedException
	{
		// The sleep advances the render thread's real clock, and the idle advances the main
		// looper's paused clock by the same amount.
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void start() throws Exception
	{
		giveMediaInfo();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		GiftSurfaceView view = activity.findViewById(R.id.gift_surfaceview);
		Screen screen = (Screen) view.getHolder();
		// Robolectric never creates a surface itself, so the callback is called by hand.
		view.surfaceCreated(screen);
		screen.nextFrame();
		// Taps are whitespace-separated "x,y" pairs. An empty property splits to one empty string,
		// which is skipped.
		for (String xy : System.getProperty("taps", "").trim().split("\\s+"))
		{
			if (xy.isEmpty())
				continue;
			String[] parts = xy.split(",");
			tap(view, Float.parseFloat(parts[0]), Float.parseFloat(parts[1]));
			pass(1500);
		}
		screen.nextFrame();
		// The holder's lock keeps the render thread from drawing while the bitmap is compressed.
		synchronized (screen)
		{
			try (FileOutputStream out = new FileOutputStream("target/screen.png"))
			{
				screen.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		System.out.println("Greeting: " + ((TextView) activity.findViewById(R.id.textGreeting)).getText());
		System.out.println("Music playing: " + player(activity).isPlaying());
		controller.pause();
		// The surface is destroyed after the pause so that the render thread ends before the test
		// returns.
		view.surfaceDestroyed(screen);
		System.out.println("Frame written to target/screen.png");
	}
}
