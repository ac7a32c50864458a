import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in the test's JVM through MicroEmulator's headless host, once per JVM, and
 * presses its keys as the phone does.
 */
public class Harness {
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_FIRE = -5;
    public static final int KEY_LSOFT = -6;
    public static final int KEY_RSOFT = -7;

    public static TFATF midlet;
    public static GameCanvas game;
    // How long the intro page showed before the main menu opened
    public static long introMillis;

    public static synchronized GameCanvas start() {
        if (game == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "TFATF"});
            waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof TFATF
                    && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas, 20000);
            midlet = (TFATF) MIDletBridge.getCurrentMIDlet();
            game = (GameCanvas) Display.getDisplay(midlet).getCurrent();
            waitFor("the intro page", () -> game.gameState == 30, 20000);
            introMillis = System.currentTimeMillis();
            waitFor("the main menu", () -> game.menuOpen, 20000);
            introMillis = System.currentTimeMillis() - introMillis;
        }
        return game;
    }

    // Presses a key while the game loop sleeps between ticks: pressed while the loop reads the keys,
    // it can be taken with the code of the key before and lost
    public static void pressBetweenTicks(int code) {
        waitFor("the game loop's sleep", () -> game.thread.getState() == Thread.State.TIMED_WAITING, 2000);
        game.keyPressed(code);
    }

    // Presses a key, waits until the game loop has taken it, then releases it
    public static void key(int code) {
        pressBetweenTicks(code);
        waitFor("key " + code + " taken", () -> game.keyPending == 0, 2000);
        game.keyReleased(code);
        ticks(2);
    }

    public static void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    // Holds a key down for about the given number of game ticks
    public static void hold(int code, int count) {
        game.keyPressed(code);
        ticks(count);
        game.keyReleased(code);
        ticks(1);
    }

    public static void ticks(int count) {
        try {
            Thread.sleep(count * 20L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            ticks(1);
        }
    }
}
