/*
 * Follows one driver in the second slot through creation, an upgrade refused and then bought,
 * loading, hiding and showing the display, and exit. Each test picks up in the menu state that the
 * one before it left, and NAME_ASCENDING turns the a_ to e_ prefixes into that order. reload
 * clears a field before calling loadGame, so any value read back afterwards must have come from
 * the store. screen paints the upgrades menu off-screen at a chosen frame count, which lets two
 * frames be compared pixel by pixel. The last test ends the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Saved progress, the upgrades screen, host events and exit, through the running MIDlet's keys. The
 * tests follow one driver (slot 2) in name order; the last one ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {
    static GameCanvas game;

    @BeforeClass
    public static void startGame() {
        game = Harness.start();
    }

    // What a restart reads: the store loaded afresh into the game's progress.
    static void reload() {
        // Zeroing the colour first means that the 1 asserted after loadGame can only come from the
        // saved data.
        game.carColours[1] = 0;
        Harness.midlet.loadGame();
    }

    @Test
    public void a_newDriverIsSavedForARestart() {
        // Starting at the main menu, these presses reach state 15. The next up and left soft lead
        // to state 19, and right then fire land in the season menu, state 18.
        Harness.keys(Harness.KEY_FIRE, Harness.KEY_DOWN, Harness.KEY_FIRE);
        assertEquals(15, game.gameState);
        Harness.keys(Harness.KEY_UP, Harness.KEY_LSOFT);
        assertEquals(19, game.gameState);
        Harness.keys(Harness.KEY_RIGHT, Harness.KEY_FIRE);
        assertEquals(18, game.gameState);

        reload();
        assertEquals("BAA", game.driverNames[1]);
        assertEquals(1, game.carColours[1]);
        assertEquals(0, game.money[1]);
        // -1 for track 0 means the new driver has no result there yet. Slot 0 still holds the
        // default name text[0].
        assertEquals(-1, game.trackResults[1][0]);
        assertEquals(game.text[0], game.driverNames[0]);
    }

    @Test
    public void b_upgradesRefuseWithoutCashAndBuyWithIt() {
        // Down and fire in the season menu open the upgrades screen, state 17.
        Harness.keys(Harness.KEY_DOWN, Harness.KEY_FIRE);
        assertEquals(17, game.gameState);
        Harness.key(Harness.KEY_RIGHT);
        assertEquals(0, game.upgradeMenu.index);

        Harness.key(Harness.KEY_FIRE);
        // With no money the purchase is refused: both the counter and the money stay at 0.
        assertEquals(0, game.cars[0].counters[0]);
        assertEquals(0, game.money[1]);
        // Too expensive, the price shows four ticks out of six.
        assertFalse(Arrays.equals(screen(0), screen(5)));

        // 6000 is enough to buy. The price works out to 6000 - 5300 = 700.
        game.money[1] = 6000;
        Harness.key(Harness.KEY_FIRE);
        assertEquals(1, game.cars[0].counters[0]);
        assertEquals(5300, game.money[1]);
        // Once the player can afford the upgrade, frames 0 and 5 draw the same screen.
        assertArrayEquals(screen(0), screen(5));

        Harness.keys(Harness.KEY_LEFT, Harness.KEY_FIRE);
        assertEquals(18, game.gameState);
        reload();
        // The bought level is in savedUpgrades after reloading, so leaving the upgrades screen
        // wrote it to the store.
        assertEquals(1, game.savedUpgrades[1][0]);
        assertEquals(5300, game.money[1]);
    }

    @Test
    public void c_loadGameRestoresTheDriver() {
        // A restarted game starts with a plain car.
        game.cars[0].counters[0] = 0;
        reload();
        // Right soft, down and fire open state 16 with the second slot (index 1) already chosen.
        // Fire then loads it into the season menu.
        Harness.keys(Harness.KEY_RSOFT, Harness.KEY_DOWN, Harness.KEY_FIRE);
        assertEquals(16, game.gameState);
        assertEquals(1, game.selectedSlot);
        Harness.key(Harness.KEY_FIRE);
        assertEquals(18, game.gameState);
        assertEquals(1, game.cars[0].counters[0]);
        // Loading sets the car's tuning to the level-1 value of upgrade 0, not just the counter.
        assertEquals(GameCanvas.upgradeValues[0][1], game.cars[0].tuning[0]);
        assertEquals(5300, game.money[1]);
        assertEquals(1, game.carColours[1]);
    }

    @Test
    public void d_hidingPausesAndShowingResumes() {
        Display display = Display.getDisplay(Harness.midlet);
        // Making another Displayable current hides the canvas, and the game is expected to pause
        // on that.
        display.setCurrent(new Form("call"));
        Harness.waitFor("the pause", () -> game.paused, 2000);
        // run sets running once its loop has returned
        Harness.waitFor("the loop to end", () -> game.running, 2000);
        display.setCurrent(game);
        Harness.waitFor("the resume", () -> !game.paused, 2000);
        // Once the canvas shows again, a change in frameCounter proves the game loop started
        // again.
        int ticks = game.frameCounter;
        Harness.waitFor("the game loop", () -> game.frameCounter != ticks, 2000);
    }

    @Test
    public void e_exitAsksThenEnds() {
        // Browsing another slot from the main menu leaves that slot's car alone on exit.
        Harness.keys(Harness.KEY_RSOFT, Harness.KEY_FIRE, Harness.KEY_UP, Harness.KEY_RSOFT);
        // Right soft, fire, up and right soft leave the browsed slot and come back with slot 0
        // selected.
        assertEquals(0, game.selectedSlot);
        while (game.mainSelector.selected != 5) {
            Harness.key(Harness.KEY_DOWN);
        }
        Harness.key(Harness.KEY_FIRE);
        assertTrue(game.exitConfirm);
        Harness.key(Harness.KEY_RSOFT);
        assertFalse(game.exitConfirm);
        // Fire on exit a second time only asks again; the assert after it shows the MIDlet is
        // still the current one.
        Harness.key(Harness.KEY_FIRE);
        assertSame(Harness.midlet, MIDletBridge.getCurrentMIDlet());
        // Harness.key would wait for the game loop to take the key and then release it, but the
        // MIDlet is ending, so the press is only timed between ticks.
        Harness.pressBetweenTicks(Harness.KEY_FIRE);
        Harness.waitFor("the end", () -> MIDletBridge.getCurrentMIDlet() != Harness.midlet, 3000);
        // Slot 0's upgrades stay at 0 while slot 1 keeps its bought level.
        assertEquals(0, game.savedUpgrades[0][0]);
        assertEquals(1, game.savedUpgrades[1][0]);
    }

    // The upgrades screen's pixels at a frame count
    static int[] screen(int frameCounter) {
        Image image = Image.createImage(game.width, game.height);
        // Uses the given frame count instead of the game's own, so two calls with the same count
        // draw the same frame.
        game.upgradeMenu.paint(image.getGraphics(), frameCounter);
        int[] pixels = new int[game.width * game.height];
        image.getRGB(pixels, 0, game.width, 0, 0, game.width, game.height);
        return pixels;
    }
}
