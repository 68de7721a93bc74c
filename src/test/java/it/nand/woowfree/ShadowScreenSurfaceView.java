/*
 * Gives each SurfaceView a holder whose canvas draws into one screen-sized bitmap. A lock guards
 * that bitmap: the drawing thread holds it from lockCanvas until unlockCanvasAndPost, and snapshot
 * takes it to copy a whole frame.
 */
package it.nand.woowfree;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stands in for the display under Robolectric, whose own surface holder hands out no canvas: this
 * holder locks a screen-sized bitmap and gives a Canvas on it, as a device's surface does, and the
 * surface callbacks that the system would send are sent by create() and destroy().
 */
@Implements(SurfaceView.class)
public class ShadowScreenSurfaceView extends ShadowSurfaceView {

	private static final DisplayMetrics DISPLAY = Resources.getSystem().getDisplayMetrics();

	private final Bitmap screen = Bitmap.createBitmap(DISPLAY.widthPixels, DISPLAY.heightPixels,
			Bitmap.Config.ARGB_8888);

	/**
	 * The lock is fair, so a waiting snapshot gets it between frames instead of losing it to a
	 * drawing thread that locks again at once.
	 */
	private final ReentrantLock lock = new ReentrantLock(true);

	private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
		@Override
		public Canvas lockCanvas() {
			// The lock stays held until unlockCanvasAndPost. A ReentrantLock must be unlocked by
			// the thread that locked it, so both calls must come from the same thread.
			lock.lock();
			return new Canvas(screen);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			lock.unlock();
		}
	};

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	/** A copy of the screen as the last posted frame left it. */
	public Bitmap snapshot() {
		lock.lock();
		try {
			return screen.copy(Bitmap.Config.ARGB_8888, false);
		} finally {
			lock.unlock();
		}
	}

	public void create() {
		// These are the callbacks registered through addCallback. They run on the calling thread,
		// in registration order.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	public void destroy() {
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
	}
}
