/*
 * Checks the activity under Robolectric with the screen shadow installed. Each test builds and
 * sets up the activity, takes the panel as the first child of the graph layout, and drives its
 * surface through the shadow's create() and destroy(). Drawing is judged by polling pixels of the
 * shadow's screen, or of the activity's picture bitmap, until a non-black pixel appears. The
 * threads that each surfaceCreated starts are recorded, so destroying the surface and joining them
 * after every test leaves none drawing into the next.
 */
package it.nand.woowfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScreenSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NandSOFTWoowFREEActivityTest {

	private NandSOFTWoowFREEActivity activity;
	private View panel;
	private ShadowScreenSurfaceView surface;
	/**
	 * Drawing threads started by this test's surfaceCreated calls, in start order; one test reads
	 * index 0 as the first thread, and endThreads joins them all.
	 */
	private final List<Thread> started = new ArrayList<>();

	@Before
	public void start() {
		// setup() runs the lifecycle through create, start and resume, so the window flags and the
		// layout exist before any test reads them.
		activity = Robolectric.buildActivity(NandSOFTWoowFREEActivity.class).setup().get();
		panel = ((ViewGroup) activity.findViewById(R.id.linearLayoutGraph)).getChildAt(0);
		// Shadow.extract returns the ShadowScreenSurfaceView installed by @Config for this
		// SurfaceView; its holder and screen are what the tests drive and read.
		surface = Shadow.extract(panel);
	}

	@After
	public void endThreads() throws InterruptedException {
		// Ends any drawing thread still running. Each join waits at most five seconds and does not
		// fail if the thread lives on.
		surfaceDestroyed();
	}

	@Test
	public void startsFullScreenAndTheThreadDraws() {
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(panel instanceof NandSOFTWoowFREEActivity.Panel);

		// The full-screen checks hold before any surface exists; drawing starts only once
		// surfaceCreated is sent.
		surfaceCreated();
		waitFor(() -> lit(surface.snapshot()));
	}

	@Test
	public void touchClearsThePictureAndANewSetDraws() throws Exception {
		surfaceCreated();
		Bitmap picture = (Bitmap) field(activity, "bmpWoow");
		waitFor(() -> lit(picture));
		// The surface is destroyed before the touch, so no thread can redraw the picture between
		// the touch and the check that it is dark.
		surfaceDestroyed();
		Object nukes = field(panel, "arNuke");

		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertFalse(lit(picture));
		// assertNotSame compares identity, so the touch must store a new arNuke object rather than
		// change the old one.
		assertNotSame(nukes, field(panel, "arNuke"));

		surfaceCreated();
		waitFor(() -> lit(picture));
	}

	@Test
	public void upgradeOpensTheStorePageAndOtherItemsFallThrough() {
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals(1, menu.size());
		assertEquals("Upgrade", menu.getItem(0).getTitle().toString());

		assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0)));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("market://details?id=it.nand.Woow"), intent.getData());

		// An item with any other id returns false, so the selection falls through, and no activity
		// is started.
		assertFalse(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
				new RoboMenuItem(R.id.linearLayout)));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	@SuppressWarnings("removal")
	public void backEndsTheProcessWithStatusZero() {
		SecurityManager before = System.getSecurityManager();
		List<Integer> status = new ArrayList<>();
		// The manager installed here allows every permission, so the test itself runs on, but it
		// records each exit code and refuses it. A System.exit from onBackPressed then surfaces as
		// a SecurityException instead of ending the JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int code) {
				status.add(code);
				throw new SecurityException("exit " + code);
			}
		});
		try {
			assertThrows(SecurityException.class, activity::onBackPressed);
		} finally {
			// Restoring the manager in finally means later tests run under the previous manager
			// even when the assertion fails.
			System.setSecurityManager(before);
		}
		// Exactly one exit was attempted, and its status was 0.
		assertEquals(List.of(0), status);
	}

	@Test
	public void bitmapViewDrawsItsBitmapAtTheOrigin() {
		Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		Bitmap target = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

		activity.new BitmapView(activity, bitmap).draw(new Canvas(target));

		assertEquals(Color.RED, target.getPixel(0, 0));
		assertEquals(Color.RED, target.getPixel(1, 1));
		// The 2x2 red bitmap drawn at the origin covers (0,0) to (1,1). Pixel (2,2) lies outside
		// it and stays transparent in the fresh target.
		assertEquals(Color.TRANSPARENT, target.getPixel(2, 2));
	}

	@Test
	public void surfaceDestroyedEndsTheThreadAndASecondSurfaceDraws() throws Exception {
		surfaceCreated();
		waitFor(() -> lit(surface.snapshot()));
		surfaceDestroyed();
		assertFalse(started.get(0).isAlive());

		// last is the frame the first thread left. Waiting for a different frame shows that the
		// second thread draws, not just that old pixels are still lit.
		Bitmap last = surface.snapshot();
		surfaceCreated();
		assertEquals(2, started.size());
		waitFor(() -> !surface.snapshot().sameAs(last));
	}

	/** Sends surfaceCreated and keeps the drawing thread that it starts. */
	private void surfaceCreated() {
		Set<Thread> before = viewThreads();
		surface.create();
		Set<Thread> now = viewThreads();
		// Only threads that appeared during create are kept. This relies on the callback starting
		// its thread before create returns, since the callbacks run on this thread.
		now.removeAll(before);
		started.addAll(now);
	}

	/** Sends surfaceDestroyed and waits a while for the started threads to end. */
	private void surfaceDestroyed() throws InterruptedException {
		surface.destroy();
		for (Thread thread : started) {
			thread.join(5000);
		}
	}

	private static Set<Thread> viewThreads() {
		Set<Thread> threads = new HashSet<>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof NandSOFTWoowFREEActivity.ViewThread) {
				threads.add(thread);
			}
		}
		return threads;
	}

	private static boolean lit(Bitmap bitmap) {
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				// The 0xFFFFFF mask drops alpha. Opaque black 0xFF000000 gives 0 and counts as
				// dark, while any red, green or blue counts as lit. An all-black or
				// all-transparent bitmap is therefore not lit.
				if ((bitmap.getPixel(x, y) & 0xFFFFFF) != 0) {
					return true;
				}
			}
		}
		return false;
	}

	private static void waitFor(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// The poll fails with "timed out" on the first check after the ten-second deadline;
			// yield keeps it polling without sleeping.
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.yield();
		}
	}

	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		// getDeclaredField looks only at the runtime class, not its superclasses, and throws
		// NoSuchFieldException otherwise.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
