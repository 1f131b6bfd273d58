/*
 * Checks MainActivity on a simulated 480 x 800 screen by driving it the way the device would and
 * reading back pixels. Each test starts from a freshly set-up activity whose SurfaceView holder is
 * the launcher's Screen bitmap. Tests that draw call showSurface first, so a render thread posts
 * frames; without it nextFrame fails after 5 s. Taps and elapsed time then go through the launcher
 * helpers, and drawn pixels are compared with the colours sampled from the drawables themselves.
 * The @After step ends any render thread still alive so it does not run on into the next test.
 */
package com.gmail.heagoo.giftapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import com.gmail.heagoo.giftapp.GiftAppLauncher.Screen;

/**
 * Shares the launcher's qualifiers and ScreenSurface shadow, so every SurfaceView here hands out a
 * Screen as its holder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GiftAppLauncher.SCREEN, shadows = GiftAppLauncher.ScreenSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest
{
	/**
	 * Reassigned by launch before each test, so no state carries over between tests.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private GiftSurfaceView view;
	private Screen screen;

	@Before
	public void launch()
	{
		// Set before setup, so the MediaPlayer that setup creates has media info for its source.
		GiftAppLauncher.giveMediaInfo();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		view = activity.findViewById(R.id.gift_surfaceview);
		// The cast holds only because the ScreenSurface shadow returns a Screen.
		screen = (Screen) view.getHolder();
	}

	@After
	public void endSurface()
	{
		// Tests that never showed the surface, or that destroyed it themselves, have no live
		// thread and skip this.
		if (view.getRenderThread().isAlive())
			view.surfaceDestroyed(screen);
	}

	/** The colour of a placeholder, read near the middle of its top edge, where each shape has it. */
	private int colour(int drawableId)
	{
		Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), drawableId);
		// For a drawable 120 pixels wide, this reads (60, 4).
		return bitmap.getPixel(bitmap.getWidth() / 2, 4);
	}

	private void showSurface() throws InterruptedException
	{
		view.surfaceCreated(screen);
		screen.nextFrame();
	}

	private void tapAndWait(float x, float y, long ms) throws InterruptedException
	{
		GiftAppLauncher.tap(view, x, y);
		// Sleeps ms of real time for the render thread, then advances the main looper by the same
		// amount.
		GiftAppLauncher.pass(ms);
		screen.nextFrame();
	}

	@Test
	public void launchShowsTheLayoutFullScreenWithoutTitle()
	{
		assertNotNull(view);
		assertNotNull(activity.findViewById(R.id.textGreeting));
		// FLAG_FULLSCREEN is one bit among the window flags, so it is masked out.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
	}

	@Test
	public void greetingIsTheAssetTenTimesInRedScrollingWithFocus() throws Exception
	{
		String greeting;
		try (InputStream in = activity.getAssets().open("greeting"))
		{
			greeting = new String(in.readAllBytes(), "utf-8");
		}
		TextView text = activity.findViewById(R.id.textGreeting);
		// The text is the asset followed by eight spaces, repeated ten times: "Hi" becomes "Hi
		// Hi        …".
		assertEquals((greeting + "        ").repeat(10), text.getText().toString());
		assertEquals(0xffEE0000, text.getCurrentTextColor());
		assertEquals(TextUtils.TruncateAt.MARQUEE, text.getEllipsize());
		// A marquee scrolls only while its view has focus.
		assertTrue(text.isFocused());
	}

	@Test
	public void musicLoopsWhileResumedAndStopsOnPause()
	{
		MediaPlayer player = GiftAppLauncher.player(activity);
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		// Pausing stops playback, and resuming restarts it.
		controller.pause();
		assertFalse(player.isPlaying());
		controller.resume();
		assertTrue(player.isPlaying());
	}

	@Test
	public void frameShowsBackgroundAndThreeClosedGiftsEvenlySpaced() throws Exception
	{
		showSurface();
		// The background is scaled to exactly the 480 x 800 screen.
		Bitmap background = ReflectionHelpers.getField(view.getRenderThread(), "scaledBackground");
		assertEquals(480, background.getWidth());
		assertEquals(800, background.getHeight());
		int bg = colour(R.drawable.gift_bg2);
		assertEquals(bg, screen.pixel(0, 0));
		assertEquals(bg, screen.pixel(479, 799));
		// (800 - 3 * 120) / 4 = 110 between the boxes and around them
		int[] tops = {110, 340, 570};
		int[] pics = {R.drawable.gift_pic1, R.drawable.gift_pic2, R.drawable.gift_pic3};
		for (int i = 0; i < 3; i++)
		{
			// Each box is 120 high, so tops[i] + 60 is its middle row; x = 19 is background, the
			// border starts at x = 20, and the picture shows at x = 80.
			assertEquals(bg, screen.pixel(19, tops[i] + 60));
			assertEquals(colour(R.drawable.gift_border), screen.pixel(20, tops[i] + 60));
			assertEquals(colour(pics[i]), screen.pixel(80, tops[i] + 60));
			assertEquals(bg, screen.pixel(80, tops[i] - 2));
		}
	}

	@Test
	public void tapOpensOneGiftAtTheCentreAndTogglesIt() throws Exception
	{
		// a tap before the first frame, when no box is set up yet, is ignored
		GiftAppLauncher.tap(view, 80, 400);
		showSurface();
		int pic1 = colour(R.drawable.gift_pic1), pic2 = colour(R.drawable.gift_pic2);
		// (80, 400) lies in the second box, which spans 340 to 460.
		tapAndWait(80, 400, 0);
		// the corner of the picture's place at the centre is reached only at the end
		assertNotEquals("opening takes time", pic2, screen.pixel(385, 545));
		GiftAppLauncher.pass(1100);
		screen.nextFrame();
		// The open picture is centred at (240, 400), and its far corner is 145 pixels to the right
		// and below.
		assertEquals(pic2, screen.pixel(240, 400));
		assertEquals(pic2, screen.pixel(385, 545));
		assertEquals(colour(R.drawable.gift_bg2), screen.pixel(80, 400));

		// (80, 170) is in the first box (110 to 230); opening it closes the second one.
		tapAndWait(80, 170, 1100);
		assertEquals("the first box opened", pic1, screen.pixel(240, 400));
		assertEquals("the second box closed", pic2, screen.pixel(80, 400));

		tapAndWait(80, 170, 0);
		assertEquals("a second tap closed it", pic1, screen.pixel(80, 170));

		Bitmap before;
		synchronized (screen)
		{
			// Copied under the lock so the snapshot is a whole frame.
			before = screen.bitmap.copy(Bitmap.Config.ARGB_8888, false);
		}
		// y = 50 is above the first box's top at 110.
		tapAndWait(300, 50, 300);
		synchronized (screen)
		{
			assertTrue("a tap elsewhere changes nothing", before.sameAs(screen.bitmap));
		}
	}

	@Test
	public void tapOnBalloonPlaysElevenFramesThenRestsOnTheFirst() throws Exception
	{
		showSurface();
		int first = colour(R.drawable.ballon_0);
		assertEquals(first, screen.pixel(292, 410));
		tapAndWait(292, 410, 0);
		assertNotEquals("the tap plays the frames", first, screen.pixel(292, 410));
		// After 2.5 s the animation rests on its eleventh frame, ballon_10.
		GiftAppLauncher.pass(2500);
		screen.nextFrame();
		assertEquals(colour(R.drawable.ballon_10), screen.pixel(292, 410));
		// 2500 + 2800 ms is 5.3 s after the touch, which is past the 5 s the animation lasts.
		GiftAppLauncher.pass(2800);
		screen.nextFrame();
		assertEquals("5 s after the touch", first, screen.pixel(292, 410));
	}

	@Test
	public void withoutControlOneThereAreNoBalloons() throws Exception
	{
		// an asset package whose "control" starts with '0'; the resources stay the app's own
		File apk = File.createTempFile("control", ".apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk)))
		{
			zip.putNextEntry(new ZipEntry("assets/control"));
			// The only byte of "control", so it starts with '0'.
			zip.write('0');
		}
		AssetManager assets = new AssetManager();
		assets.addAssetPath(apk.getPath());
		// Only the assets are swapped, so getResources, and with it the drawables, still come from
		// the activity.
		ContextWrapper context = new ContextWrapper(activity)
		{
			@Override
			public AssetManager getAssets()
			{
				return assets;
			}
		};
		// A separate view gets its own Screen and bitmap through the shadow.
		SurfaceView surface = new SurfaceView(activity);
		Screen own = (Screen) surface.getHolder();
		GiftRenderThread thread = new GiftRenderThread(own, context, null);
		// Set before start, so the thread's loop runs from its first pass.
		thread.setRunning(true);
		thread.start();
		try
		{
			own.nextFrame();
			int bg = colour(R.drawable.gift_bg2);
			assertEquals(bg, own.pixel(292, 410));
			// The touch goes straight to the thread, not through the view.
			thread.onTouch(surface, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 292, 410, 0));
			Thread.sleep(300);
			own.nextFrame();
			assertEquals(bg, own.pixel(292, 410));
		}
		finally
		{
			// Stopping the loop and joining ends the thread even when an assertion fails.
			thread.setRunning(false);
			thread.join();
		}
	}

	@Test
	public void pauseStopsDrawingAndANewSurfaceGetsANewThread() throws Exception
	{
		showSurface();
		GiftRenderThread first = view.getRenderThread();
		controller.pause();
		synchronized (screen)
		{
			// Cleared to transparent, so any later drawing would show at (300, 50).
			screen.bitmap.eraseColor(0);
		}
		// This test expects frames to keep being posted while paused, only with nothing drawn on
		// them.
		screen.nextFrame();
		assertEquals("paused, nothing is drawn", 0, screen.pixel(300, 50));
		assertTrue(first.isAlive());
		controller.resume();
		screen.nextFrame();
		assertEquals(colour(R.drawable.gift_bg2), screen.pixel(300, 50));

		// Destroying the surface ends the thread; the next surface starts a new one, which must
		// still answer taps.
		view.surfaceDestroyed(screen);
		assertFalse(first.isAlive());
		showSurface();
		assertNotSame(first, view.getRenderThread());
		tapAndWait(80, 400, 1100);
		assertEquals(colour(R.drawable.gift_pic2), screen.pixel(240, 400));
	}
}
