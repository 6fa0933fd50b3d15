/*
 * Routes key and touch input to whichever screen is active, a solitaire canvas or a game screen,
 * and drives repainting from a worker thread. Touch points are taken relative to the origin,
 * divided by 3, and hit-tested against a primary and a secondary rectangle. A release inside one
 * of these can be replayed as a press and release of a configured key. Each frame lets the active
 * screen report a mode, and any nonzero mode rebuilds the screens.
 */
package unnamed;

import app.view.CanvasPainter;
import app.view.Scene;

public final class PointerController extends Scene implements Runnable {

	public boolean inPrimary = false, inSecondary = false;
	public boolean pressed = false, released = false;

	public int primaryX = 0, primaryY = 0, primaryWidth = 0,
			primaryHeight = 0, secondaryX = 0, secondaryY = 0,
			secondaryWidth = 0, secondaryHeight = 0, originX = 0, originY = 0;

	/**
	 * These are read during class initialization, so the config bytes load the first time the
	 * class is used; an index past the array end throws.
	 */
	public final static int primaryKey = readConfig(20), secondaryKey = readConfig(21),
			backgroundIndex = readConfig(29), levelCount = readConfig(30);

	/**
	 * run keeps looping only while its own thread equals this field, so stop, or a later
	 * startThread, ends an older loop at its next check.
	 */
	private volatile Thread workerThread = null;
	private GameScreen gameScreen = null;
	private SolitaireCanvas solitaire = null;
	private long start = 0, lastStart = 0;

	private int mode;
	public int dx = 0, dy = 0;
	private boolean firstRun = true;

	public static byte[] config;
	private static int delay = 25;

	public PointerController(final int mode) {
		this.mode = mode;
	}

	private void dispatch(final boolean down, final int key) {
		int code = 0;
		try {
			// If passThrough throws, code stays 0 and both screens still receive the event.
			code = passThrough(key);
		} catch (final Exception e) {}
		if (solitaire != null) {
			if (down) {
				solitaire.handleKeyPressed(key, code);
			} else {
				solitaire.releaseKey(key, code);
			}
		}
		if (gameScreen != null) {
			if (down) {
				gameScreen.onKeyPressed(key, code);
			} else {
				gameScreen.onKeyReleased(key, code);
			}
		}
	}

	public final static int getDelay() {
		return delay;
	}

	public final static int readConfig(final int key) {
		if (config == null) {
			config = GameMain.loadKeyData();
		}
		return config[key];
	}

	public final static boolean hasFlag(final int key, final int mask) {
		if (config == null) {
			config = GameMain.loadKeyData();
		}
		// A key past the array end yields false instead of throwing.
		return key >= config.length ? false : (config[key] & mask) > 0;
	}

	public final static void setDelay(final int delay) {
		PointerController.delay = delay;
	}

	@Override
	protected final void onKeyUp(final int key) {
		dispatch(false, key);
	}

	@Override
	protected final void onTouchMove(final int x, final int y) {
		// pointer coordinates are scaled down by a factor of 3
		dx = x - originX;
		dy = y - originY;

		dx /= 3;
		dy /= 3;

		updateHits();
	}

	public final synchronized void stop( ) {
		workerThread = null;
	}

	@Override
	protected final void onKeyDown(final int key) {
		dispatch(true, key);
	}

	@Override
	protected final void onTouchUp(final int x, final int y) {

		dx = x - originX;
		dy = y - originY;

		dx /= 3;
		dy /= 3;

		// a release inside a region that was not consumed acts as a key press
		if (solitaire != null) {
			// The region key is replayed only when handlePointerReleased returns false.
			if (!solitaire.handlePointerReleased(dx, dy, inPrimary || inSecondary)) {
				if (inPrimary) {
					onKeyDown(primaryKey);
					onKeyUp(primaryKey);
				} else if (inSecondary) {
					onKeyDown(secondaryKey);
					onKeyUp(secondaryKey);
				}
			}
		}

		// switchMode leaves at most one of solitaire and gameScreen non-null, so only one of these
		// release branches acts.
		if (gameScreen != null) {
			if (inPrimary) {
				onKeyDown(primaryKey);
				onKeyUp(primaryKey);
			} else if (inSecondary) {
				onKeyDown(secondaryKey);
				onKeyUp(secondaryKey);
			}
		}
		pressed = false;
		released = true;
	}

	protected final void setRegion(final int x, final int y, final int w, final int h) {
		primaryX = x;
		primaryY = y;
		primaryWidth = w;
		primaryHeight = h;
	}

	@Override
	protected final void draw(final CanvasPainter g) {
		// The first frame builds the screen for the mode passed to the constructor; a mode of 0
		// leaves both screens null and nothing is drawn.
		if (firstRun) {
			firstRun = false;
			switchMode(mode);
		}
		try {
			if (gameScreen != null) {
				gameScreen.frame++;
			}
			final int phase = gameScreen != null ? gameScreen.getNextState() : 0;
			// The solitaire phase takes precedence when present; any exception here skips the rest
			// of the frame silently.
			switchMode(solitaire != null ? solitaire.getPhase() : phase);
			if (gameScreen != null) {
				gameScreen.draw(g);
			}
			if (solitaire != null) {
				solitaire.paint(g);
			}
		} catch (final Exception e) {}
	}

	public final synchronized void startThread( ) {
		workerThread = new Thread(this);
		workerThread.start();
	}

	@Override
	protected final void onTouchDown(final int x, final int y) {

		dx = x - originX;
		dy = y - originY;

		dx /= 3;
		dy /= 3;

		updateHits();

		if (solitaire != null) {
			solitaire.handlePointerHit(dx, dy, inPrimary || inSecondary);
		}
		pressed = true;
	}

	protected final void setSecondaryRegion(final int x, final int y, final int w, final int h) {
		secondaryX = x;
		secondaryY = y;
		secondaryWidth = w;
		secondaryHeight = h;
	}

	// a mode of 0 keeps the current screen; 5 selects the solitaire canvas
	protected final void switchMode(final int mode) {
		if (mode != 0) {
			GameMain.clearCache();
			solitaire = null;
			gameScreen = null;
			System.gc();
			// Each screen switch restores the default 25 ms frame delay.
			setDelay(25);
			this.mode = mode;
			if (this.mode == 5) {
				solitaire = new SolitaireCanvas();
			} else {
				gameScreen = new GameScreen(this.mode);
			}
			start = System.currentTimeMillis();
		}
	}

	protected final void updateHits( ) {
		// The comparisons are strict, so a point on the border, such as dx equal to primaryX, is
		// outside, and a zero-sized region never hits.
		inPrimary = dx > primaryX && dy > primaryY && dx < primaryX + primaryWidth && dy < primaryY + primaryHeight;
		inSecondary = dx > secondaryX && dy > secondaryY && dx < secondaryX + secondaryWidth && dy < secondaryY + secondaryHeight;
	}

	@Override
	public final void run( ) {
		boolean ran = false;
		try {
			while (Thread.currentThread() == workerThread) {
				ran = true;
				start = System.currentTimeMillis();
				// a gap of more than 2.5 seconds between frames requests an exit
				if (lastStart != 0 && start - lastStart > 2500) {
					GameMain.requestPause();
				}
				lastStart = start;
				if (workerThread != null) {
					invalidateView();
				}
				// With delay 25 and a frame started at 1000, a clock of 1010 gives a 15 ms wait;
				// if the frame took 30 ms, the wait drops to 2.
				long sleep = start + delay - System.currentTimeMillis();
				if (sleep <= 0) {
					sleep = 2;
				}
				synchronized (this) {
					// wait releases the monitor, so the synchronized stop and startThread can run
					// during the pause.
					wait(sleep);
				}
			}
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}
		// reset runs only when the loop body ran at least once, so a thread replaced before its
		// first check exits without it.
		if (ran) GameMain.reset();
	}

}
