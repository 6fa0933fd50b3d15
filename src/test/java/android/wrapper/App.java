package android.wrapper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import app.view.GameView;
import java.io.FileOutputStream;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Robolectric is this program's host here: this starts MainActivity in a 540x960 window and
 * keeps the app going frame by frame as a phone would. The launcher (Play) and the tests use it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w540dp-h960dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class App {
    protected ActivityController<MainActivity> controller;
    protected Bitmap screen;

    /** Builds MainActivity with the real manifest and starts it; its own thread makes the engine. */
    protected void start() {
        if (screen == null) screen = Bitmap.createBitmap(540, 960, Bitmap.Config.ARGB_8888);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // the phone leaves touch mode on a key press and the focusable view takes the focus
        view().setFocusableInTouchMode(true);
        view().requestFocus();
    }

    /** Destroys the activity as Android does, lets the engine's thread end, then starts anew. */
    protected void restart() throws Exception {
        stop();
        start();
    }

    protected void stop() throws Exception {
        controller.pause().stop().destroy();
        frames(200);
    }

    protected GameView view() {
        return MainActivity.getGameView();
    }

    /** Idles the main looper and draws the view into the screen bitmap, as the framework does. */
    protected void frame() throws Exception {
        Thread.sleep(25);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        if (view() != null) {
            Canvas canvas = new Canvas(screen);
            int saved = canvas.save();
            view().draw(canvas);
            canvas.restoreToCount(saved);
        }
    }

    protected void frames(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) frame();
    }

    /** A touch at window pixels. */
    protected void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        view().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    protected void keyEvent(int action, int code) {
        controller.get().dispatchKeyEvent(new KeyEvent(action, code));
    }

    protected void key(int code) throws Exception {
        keyEvent(KeyEvent.ACTION_DOWN, code);
        frame();
        keyEvent(KeyEvent.ACTION_UP, code);
    }

    protected void shot(String file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
