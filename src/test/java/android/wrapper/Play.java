/*
 * Runs a text script of user actions against MainActivity, launched as App does. Each line is
 * split on whitespace, and run maps its first word to a touch, key, wait, screenshot or lifecycle
 * step, then always draws one frame. An exception fails only its own line, which is reported on
 * standard output while the script goes on; stop runs after the last line.
 */
package android.wrapper;

import android.view.KeyEvent;
import android.view.MotionEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;

/**
 * The launcher: starts MainActivity under Robolectric and plays a script (-Dplay=FILE), one
 * command a line (see README), printing a line a command and any exception.
 */
public class Play extends App {
    @Test
    public void play() throws Exception {
        start();
        // The script path comes from the system property play; if the property is not set, the run
        // fails before any command.
        for (String line : Files.readAllLines(Path.of(System.getProperty("play")))) {
            String[] word = line.trim().split("\\s+");
            try {
                run(word);
                System.out.println("ok: " + line);
            } catch (Exception e) {
                System.out.println("failed: " + line);
                e.printStackTrace(System.out);
            }
        }
        stop();
    }

    void run(String[] word) throws Exception {
        // The first number is parsed only when it is all digits, so shot FILE leaves a at 0; a
        // non-numeric third word throws, and play reports that as a failed line.
        int a = word.length > 1 && word[1].matches("\\d+") ? Integer.parseInt(word[1]) : 0;
        int b = word.length > 2 ? Integer.parseInt(word[2]) : 0;
        switch (word[0]) {
            case "down": touch(MotionEvent.ACTION_DOWN, a, b); break;
            case "move": touch(MotionEvent.ACTION_MOVE, a, b); break;
            case "up": touch(MotionEvent.ACTION_UP, a, b); break;
            case "key": key(a); break;
            case "keydown": keyEvent(KeyEvent.ACTION_DOWN, a); break;
            case "keyup": keyEvent(KeyEvent.ACTION_UP, a); break;
            case "wait": frames(a); break;
            case "shot": shot(word[1]); break;
            case "pause": controller.pause(); break;
            case "resume": controller.resume(); break;
            case "restart": restart(); break;
            // A blank line splits to a single empty word and does nothing but draw a frame.
            case "": break;
            default: throw new IllegalArgumentException("unknown command " + word[0]);
        }
        frame();
    }

}
