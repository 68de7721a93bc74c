/*
 * Animates a full-screen pattern of moving points: each point is drawn as rotated rays and
 * mirrored copies into an off-screen bitmap, which a background thread keeps painting onto a
 * SurfaceView. onCreate sizes that bitmap to the display and hosts a Panel in the layout.
 * Panel.startWoow seeds one to four colored movers, plus a black twin for each one that starts
 * later and retraces the same path, erasing the trail. ViewThread loops lockCanvas, updateBitmap,
 * doDraw and post. A touch calls reset, which clears the bitmap and reseeds; reset and
 * updateBitmap are both synchronized on the Panel.
 */
package it.nand.woowfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.util.Random;

public class NandSOFTWoowFREEActivity extends Activity {

	/**
	 * Upper bound for the mirror mode: nextInt(PLOT_K) + 1 gives 1 to 5, so startWoow never picks
	 * put4 cases 6 and 7.
	 */
	static final int PLOT_K = 5;
	/**
	 * Upper bound on colored movers; arNuke holds M_NUKE * 2 slots so each mover f has room for
	 * its black twin at iNuke + f.
	 */
	static final int M_NUKE = 4;

	static final int N_STARTT = 6;
	/**
	 * Delays in tics before a black twin starts moving, one picked at random per twin;
	 * updateBitmap runs 10 tics per frame, so 100 is about 10 frames.
	 */
	static final int[] STARTT = { 100, 200, 400, 800, 1600, 3200 };
	
	// Pi / 180 for simple conv deg/rad
	static final double PI180 = Math.PI / 180d;
	/**
	 * Scale and offset that map an acceleration value to a 0 to 255 color channel in updateBitmap.
	 */
	static final int CONST_A = 120;
	/**
	 * Maximum ray count, and the length of every sin/cos table; rayCount ranges from 1 to 16.
	 */
	static final int M_ANGL = 16;

	private double Deg2Rad(double dPara) {
		return PI180 * dPara;
	}

	/**
	 * One mover: position is stepped by velocity, velocity by acceleration, and acceleration by a
	 * small fixed jerk. started and starton decide when it begins moving; arSin and arCos hold the
	 * ray angles.
	 */
	public class nuke {
		double posX;
		double posY;
		double prevX;
		double prevY;
		double velX;
		double velY;
		double accelX;
		double accelY;
		double jerkX;
		double jerkY;
		int color;
		int symmetry;
		int rayCount;
		int starton;
		boolean started;
		int colorScheme;
		double[] arSin;
		double[] arCos;
	}

	private Bitmap bmpWoow;

	private int iMidWid, iMidHei;
	private int iDisWid, iDisHei;

	private Display dsWoow;

	private Random rndWoow;

	private Panel pnlWoow;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Display size is read once; the bitmap size, the wrap limits and the mirror math all
		// assume these values.
		dsWoow = getWindowManager().getDefaultDisplay();

		iDisWid = dsWoow.getWidth();
		iDisHei = dsWoow.getHeight();

		iMidWid = iDisWid / 2;
		iMidHei = iDisHei / 2;

		rndWoow = new Random();

		// The bitmap keeps its pixels between frames, so trails build up until a black twin or
		// reset clears them.
		bmpWoow = Bitmap.createBitmap(iDisWid, iDisHei, Bitmap.Config.ARGB_8888);

		// The Panel constructor runs reset, which needs the sizes and rndWoow, so those must be
		// set first.
		pnlWoow = new Panel(NandSOFTWoowFREEActivity.this, bmpWoow);

		setContentView(R.layout.main);

		ViewGroup vgWoow = (ViewGroup) findViewById(R.id.linearLayoutGraph);

		vgWoow.addView(pnlWoow);

		pnlWoow.setOnTouchListener(new WoowOnTouchListener());

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.main_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet;

		switch (item.getItemId()) {
		case R.id.Upgrade:
			actUpgrade();
			bRet = true;
			break;
		default:
			bRet = super.onOptionsItemSelected(item);
			break;
		}

		return bRet;

	}

	private void actUpgrade() {

		// If no installed app handles the market: scheme, startActivity throws
		// ActivityNotFoundException.
		Intent goToMarket = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=it.nand.Woow"));

		startActivity(goToMarket);

	}

	@Override
	public void onBackPressed() {
		// Ends the whole process, taking the drawing thread with it, instead of only finishing the
		// activity.
		System.exit(0);
	}

	/**
	 * Paints its bitmap at the top-left corner on each onDraw.
	 */
	public class BitmapView extends View {

		private final Bitmap bmView;

		public BitmapView(Context context, Bitmap bitmap) {
			super(context);
			bmView = bitmap;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawBitmap(bmView, 0, 0, null);
		}

	}

	public class ViewThread extends Thread {
		private Panel mPanel;
		private SurfaceHolder mHolder;
		private boolean mRun = false;

		public ViewThread(Panel panel) {
			mPanel = panel;
			mHolder = mPanel.getHolder();
		}

		public void setRunning(boolean run) {
			mRun = run;
		}

		@Override
		public void run() {
			Canvas canvas;
			while (mRun) {
				// lockCanvas returns null while the surface is unavailable; that pass skips both
				// the update and the draw.
				canvas = mHolder.lockCanvas();
				if (canvas != null) {

					try {

						// An exception thrown during a step is dropped, and the bitmap is drawn as
						// it stands.
						mPanel.updateBitmap();

					} catch (Exception e) {
					}

					mPanel.doDraw(canvas);
					mHolder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	public class Panel extends SurfaceView implements SurfaceHolder.Callback {

		private Bitmap mBitmap;

		private nuke[] arNuke;
		private int iNuke;

		private int iTic;

		private ViewThread mThread;

		public Panel(Context context, Bitmap bmpPara) {
			super(context);

			mBitmap = bmpPara;

			// reset runs before init so arNuke exists before surfaceCreated can start the thread.
			reset();
			init();

		}

		private void init() {
			getHolder().addCallback(this);

			// This thread is not started here; surfaceCreated swaps in a fresh one whenever the
			// current one is not alive, since a Thread can be started only once.
			mThread = new ViewThread(this);
		}

		private synchronized void reset() {

			mBitmap.eraseColor(Color.BLACK);

			System.gc();

			startWoow();

		}

		private void startWoow() {

			int f;
			double step_ang;

			// reset and updateBitmap hold the panel's lock, so updateBitmap never reads arNuke
			// while the array is being rebuilt here, nor draws the old set on the cleared picture.
			bCrSect = true;

			iTic = 0;

			// Picks 1 to 4 colored movers.
			iNuke = rndWoow.nextInt(M_NUKE) + 1;

			// The array always has 8 slots, but only the first iNuke * 2 are filled, and
			// updateBitmap reads no further than that.
			arNuke = new nuke[M_NUKE * 2];

			for (f = 0; f < iNuke; f++) {

				arNuke[f] = new nuke();

				// Movers start in the top-left quarter: x from 0 to iMidWid - 1.
				arNuke[f].posX = rndWoow.nextInt(iMidWid);
				arNuke[f].posY = rndWoow.nextInt(iMidHei);

				arNuke[f].prevX = arNuke[f].posX;
				arNuke[f].prevY = arNuke[f].posY;

				// Velocity and acceleration start in [-1, 1); jerk starts in [-0.0005, 0.0005).
				arNuke[f].velX = 2d * (rndWoow.nextDouble() - 0.5D);
				arNuke[f].velY = 2d * (rndWoow.nextDouble() - 0.5D);

				arNuke[f].accelX = 2d * (rndWoow.nextDouble() - 0.5D);
				arNuke[f].accelY = 2d * (rndWoow.nextDouble() - 0.5D);

				arNuke[f].jerkX = (rndWoow.nextDouble() - 0.5D) / 1000d;
				arNuke[f].jerkY = (rndWoow.nextDouble() - 0.5D) / 1000d;

				arNuke[f].symmetry = rndWoow.nextInt(PLOT_K) + 1;

				arNuke[f].rayCount = rndWoow.nextInt(M_ANGL) + 1;

				arNuke[f].color = Color.rgb(0xFF, 0xFF, 0xFF);

				// Picks 1 to 6, a permutation of the three color channels used in updateBitmap.
				arNuke[f].colorScheme = rndWoow.nextInt(6) + 1;

				step_ang = 360.0d;

				// For example, rayCount 4 gives steps of 90 degrees, with rays at 0, 90, 180 and
				// 270.
				step_ang /= arNuke[f].rayCount; // angle step between rays

				// Only the first rayCount entries are filled, and only those are read.
				arNuke[f].arSin = new double[M_ANGL];
				arNuke[f].arCos = new double[M_ANGL];

				for (int k = 0; k < arNuke[f].rayCount; k++) {

					double ang = step_ang * k;

					ang = Deg2Rad(ang);

					arNuke[f].arSin[k] = Math.sin(ang);
					arNuke[f].arCos[k] = Math.cos(ang);
				}

				arNuke[f].started = true;
				arNuke[f].starton = 0;

				// black copy that follows the same path later, erasing the trail

				arNuke[iNuke + f] = new nuke();

				arNuke[iNuke + f].posX = arNuke[f].posX;
				arNuke[iNuke + f].posY = arNuke[f].posY;

				arNuke[iNuke + f].prevX = arNuke[f].prevX;
				arNuke[iNuke + f].prevY = arNuke[f].prevY;

				arNuke[iNuke + f].velX = arNuke[f].velX;
				arNuke[iNuke + f].velY = arNuke[f].velY;

				arNuke[iNuke + f].accelX = arNuke[f].accelX;
				arNuke[iNuke + f].accelY = arNuke[f].accelY;

				arNuke[iNuke + f].jerkX = arNuke[f].jerkX;
				arNuke[iNuke + f].jerkY = arNuke[f].jerkY;

				arNuke[iNuke + f].rayCount = arNuke[f].rayCount;

				arNuke[iNuke + f].color = Color.BLACK;

				arNuke[iNuke + f].symmetry = arNuke[f].symmetry;

				arNuke[iNuke + f].colorScheme = arNuke[f].colorScheme;

				arNuke[iNuke + f].arSin = new double[M_ANGL];
				arNuke[iNuke + f].arCos = new double[M_ANGL];

				for (int k = 0; k < arNuke[f].rayCount; k++) {

					arNuke[iNuke + f].arSin[k] = arNuke[f].arSin[k];
					arNuke[iNuke + f].arCos[k] = arNuke[f].arCos[k];

				}

				// The twin copies every motion value and waits starton tics, so it traces the same
				// path behind the colored mover in black.
				arNuke[iNuke + f].started = false;
				arNuke[iNuke + f].starton = STARTT[rndWoow.nextInt(N_STARTT)];

			}

			bCrSect = false;

		}

		private void putPix(int x, int y, int c) {

			// Clips points outside the bitmap, including mirrored points that land off-screen.
			if (x >= 0 && x < iDisWid && y >= 0 && y < iDisHei)

				mBitmap.setPixel(x, y, c);
		}

		/**
		 * l picks the mirror pattern. Case 4 on a 480x800 screen turns (10,20) into (10,20),
		 * (469,20), (469,779) and (10,779). Case 5 adds the same four points with x and y swapped.
		 * Cases 6 and 7 draw small crosses.
		 */
		private void put4(int x, int y, int l, int c) {

			switch (l) {

			case 1:

				putPix(x, y, c);

				break;

			case 2:

				putPix(x, y, c);
				putPix(iDisWid - x - 1, y, c);

				break;

			case 3:

				putPix(x, y, c);
				putPix(x, iDisHei - y - 1, c);

				break;

			case 4:

				putPix(x, y, c);
				putPix(iDisWid - x - 1, y, c);
				putPix(iDisWid - x - 1, iDisHei - y - 1, c);
				putPix(x, iDisHei - y - 1, c);

				break;

			case 5:

				putPix(x, y, c);
				putPix(iDisWid - x - 1, y, c);
				putPix(iDisWid - x - 1, iDisHei - y - 1, c);
				putPix(x, iDisHei - y - 1, c);

				putPix(y, x, c);
				putPix(iDisWid - y - 1, x, c);
				putPix(iDisWid - y - 1, iDisHei - x - 1, c);
				putPix(y, iDisHei - x - 1, c);

				break;

			case 6:

				putPix(x, y, c);
				putPix(x - 2, y, c);
				putPix(x, y - 2, c);
				putPix(x + 2, y, c);
				putPix(x, y + 2, c);

				break;

			case 7:

				putPix(x, y, c);
				putPix(x - 2, y - 2, c);
				putPix(x + 2, y - 2, c);

				putPix(x - 2, y + 2, c);
				putPix(x + 2, y + 2, c);

				break;
				
			}
		}

		private boolean bCrSect = false;

		private synchronized void updateBitmap() {

			int col[] = new int[3];
			long x1, y1, x2, y2;

			// Each frame advances the simulation 10 tics.
			for (int i = 0; i < 10; i++) {

				iTic++;

				for (int f = 0; f < iNuke * 2; f++) {

					if (!bCrSect)

						if (arNuke[f].started) {

							arNuke[f].prevX = arNuke[f].posX;
							arNuke[f].prevY = arNuke[f].posY;

							// Position uses the old velocity, then velocity takes the old
							// acceleration, then acceleration takes the jerk.
							arNuke[f].posX = arNuke[f].posX + arNuke[f].velX;

							arNuke[f].posY = arNuke[f].posY + arNuke[f].velY;

							arNuke[f].velX = arNuke[f].velX + arNuke[f].accelX;
							arNuke[f].velY = arNuke[f].velY + arNuke[f].accelY;

							arNuke[f].accelX = arNuke[f].accelX + arNuke[f].jerkX;
							arNuke[f].accelY = arNuke[f].accelY + arNuke[f].jerkY;

							// wrap around the screen edges

							if (arNuke[f].posX < 0) {

								// Wrapping keeps the position inside the screen, and prev is moved
								// to the edge it crossed from.
								arNuke[f].posX = arNuke[f].posX + iDisWid;
								arNuke[f].prevX = iDisWid - 1;
							}

							if (arNuke[f].posX >= iDisWid) {

								arNuke[f].posX = arNuke[f].posX - iDisWid;

								arNuke[f].prevX = 0;
							}

							if (arNuke[f].posY < 0) {

								arNuke[f].posY = arNuke[f].posY + iDisHei;

								arNuke[f].prevY = iDisHei - 1;

							}

							if (arNuke[f].posY >= iDisHei) {
								arNuke[f].posY = arNuke[f].posY - iDisHei;

								arNuke[f].prevY = 0;

							}

							// The speed limit for mover f is 2f, so mover 0 flips its acceleration
							// whenever it moves at all. Its twin uses (f - iNuke) * 2, the same
							// limit, so both follow the same dynamics.
							if (f < iNuke) {

								// ------- colored nukes ---------------

								if (Math.abs(arNuke[f].velX) > f * 2)
									arNuke[f].accelX = -arNuke[f].accelX;

								if (Math.abs(arNuke[f].velY) > f * 2)
									arNuke[f].accelY = -arNuke[f].accelY;

								// For example, accelX 0.5 gives |0.5*120 + 120| = 180, and accelX
								// -1 gives 0. The modulo wraps larger values: accelX 2.0 gives 360
								// % 256 = 104.
								col[0] = (int) (Math.abs(arNuke[f].accelX
										* CONST_A + CONST_A) % 256);
								col[1] = (int) (Math.abs(arNuke[f].accelY
										* CONST_A + CONST_A) % 256);
								col[2] = (int) (Math
										.abs((arNuke[f].accelX + arNuke[f].accelY)
												* CONST_A + CONST_A) % 256);

								switch (arNuke[f].colorScheme) {

								case 1:
									arNuke[f].color = Color.rgb(col[0], col[1],
											col[2]);
									break;

								case 2:
									arNuke[f].color = Color.rgb(col[0], col[2],
											col[1]);
									break;

								case 3:
									arNuke[f].color = Color.rgb(col[1], col[0],
											col[2]);
									break;

								case 4:
									arNuke[f].color = Color.rgb(col[1], col[2],
											col[0]);
									break;

								case 5:
									arNuke[f].color = Color.rgb(col[2], col[0],
											col[1]);
									break;

								case 6:
									arNuke[f].color = Color.rgb(col[2], col[1],
											col[0]);
									break;

								}

							} else {

								// ------- black erasing nukes ---------------

								if (Math.abs(arNuke[f].velX) > (f - iNuke) * 2)
									arNuke[f].accelX = -arNuke[f].accelX;

								if (Math.abs(arNuke[f].velY) > (f - iNuke) * 2)
									arNuke[f].accelY = -arNuke[f].accelY;

							}

							// Offset of the mover from the screen center, which is the vector each
							// ray rotates.
							x1 = Math.round(iMidWid - arNuke[f].posX);
							y1 = Math.round(iMidHei - arNuke[f].posY);

							for (int k = 0; k < arNuke[f].rayCount; k++) {

								double cosa = arNuke[f].arCos[k];
								double sina = arNuke[f].arSin[k];

								// Rotates the offset by ray k around the center. For the 90-degree
								// ray (cos 0, sin 1), this gives x2 = iMidWid + y1 and y2 =
								// iMidHei - x1.
								x2 = iMidWid
										+ Math.round(x1 * cosa + y1 * sina);

								y2 = iMidHei
										+ Math.round(-x1 * sina + y1 * cosa);

								// draw on field...

								put4((int) x2, (int) y2,
										arNuke[f].symmetry, arNuke[f].color);

							}

						} else {

							// iTic counts tics since reset, so a twin with starton 400 begins
							// after about 40 frames.
							if (iTic > arNuke[f].starton) {

								arNuke[f].started = true;

							}

						}

				}

			}
		}

		protected void doDraw(Canvas canvas) {

			// Clears the surface, then paints the whole bitmap over it each frame.
			canvas.drawColor(Color.BLACK);

			canvas.drawBitmap(mBitmap, 0, 0, null);

		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Also runs after the surface is recreated, for example on returning to the app, so
			// drawing resumes with a new thread.
			if (!mThread.isAlive()) {
				mThread = new ViewThread(Panel.this);
				mThread.setRunning(true);
				mThread.start();
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// The loop stops after its current pass; there is no wait for the thread to end.
			if (mThread.isAlive()) {
				mThread.setRunning(false);
			}
		}
	}

	/**
	 * Any touch event passed to the listener reseeds the pattern, and returning false leaves the
	 * event unconsumed.
	 */
	class WoowOnTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			pnlWoow.reset();

			return false;
		}
	}

}
