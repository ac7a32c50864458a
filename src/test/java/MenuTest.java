import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 1, 2, 5, 6, 7, 18 and 19: the start, the main menu, the pages and menus it leads to, the
 * sounds of a menu move, and the low-memory screen.
 */
public class MenuTest {
    static GameCanvas game;

    @BeforeClass
    public static void start() {
        game = Harness.start();
    }

    static void select(int entry) {
        assertTrue(game.menuOpen);
        for (int loop = 0; loop < 6 && game.mainSelector.selected != entry; loop++) {
            Harness.key(game.mainSelector.selected > entry ? Harness.KEY_UP : Harness.KEY_DOWN);
        }
        assertEquals(entry, game.mainSelector.selected);
        Harness.key(Harness.KEY_FIRE);
    }

    // Pages through the text with fire until it hands back
    static void pageThrough() {
        for (int loop = 0; loop < 40 && !game.menuOpen; loop++) {
            Harness.key(Harness.KEY_FIRE);
        }
    }

    @Test
    public void startGoesThroughLoadingAndTheIntroToTheMainMenuWithTitleMusic() {
        assertTrue(game.loaded);
        // Harness.start saw the intro page before the main menu; it stays about three seconds.
        assertTrue("intro page for " + Harness.introMillis + " ms", Harness.introMillis > 2000);
        assertTrue(game.menuOpen);
        // The last loading steps turned every car's frames and built the police sprites.
        assertNotNull(game.carFrames[5][15]);
        assertNotNull(game.aiSprites[3]);
        if (GameCanvas.midiReady) {
            assertEquals(0, GameCanvas.midiPlaying);
        }
    }

    @Test
    public void mainMenuHasSixEntriesAndTheStatusLineDescribesTheSelectedOne() {
        select(5);
        // The sixth entry, exit, only asks; the right soft key takes the question back.
        assertTrue(game.exitConfirm);
        Harness.key(Harness.KEY_RSOFT);
        assertFalse(game.exitConfirm);
        Harness.key(Harness.KEY_DOWN);
        assertEquals(5, game.mainSelector.selected);
        assertSame(game.text[37], game.mainSelector.values[5]);
        for (int entry = 4; entry >= 0; entry--) {
            Harness.key(Harness.KEY_UP);
            assertSame(game.text[game.mainMenuIds[6 + entry]], game.mainSelector.values[game.mainSelector.selected]);
        }
        assertEquals(0, game.mainSelector.selected);
    }

    @Test
    public void helpAndAboutArePagedAndReturnToTheMainMenu() {
        select(2);
        assertEquals(24, game.gameState);
        assertTrue(game.helpText[0].length() > 0);
        pageThrough();
        assertTrue(game.menuOpen);
        select(4);
        assertEquals(24, game.gameState);
        assertTrue(game.text[92].length() > 0);
        Harness.key(Harness.KEY_RSOFT);
        assertTrue(game.menuOpen);
    }

    @Test
    public void optionsSwitchControlsAndSoundAndGoBack() {
        select(3);
        assertEquals(21, game.gameState);
        Harness.key(Harness.KEY_FIRE);
        assertTrue(game.altControls);
        Harness.key(Harness.KEY_FIRE);
        assertFalse(game.altControls);
        Harness.key(Harness.KEY_DOWN);
        Harness.key(Harness.KEY_FIRE);
        assertFalse(GameCanvas.soundOn);
        Harness.key(Harness.KEY_FIRE);
        assertTrue(GameCanvas.soundOn);
        Harness.key(Harness.KEY_DOWN);
        Harness.key(Harness.KEY_FIRE);
        assertTrue(game.menuOpen);
    }

    @Test
    public void withoutItsStoreTheGameShowsTheLowMemoryText() {
        Image screen = Image.createImage(game.width, game.height);
        game.loaded = false;
        try {
            game.paint(screen.getGraphics());
        } finally {
            game.loaded = true;
        }
        int[] pixels = new int[game.width * 20];
        screen.getRGB(pixels, 0, game.width, 0, 0, game.width, 20);
        int lit = 0;
        for (int pixel : pixels) {
            lit += (pixel & 0xffffff) != 0 ? 1 : 0;
        }
        assertTrue(lit > 20);
    }

    @Test
    public void aMenuMoveGoesToTheTunePlayerWhenMidiFails() throws Exception {
        boolean midi = GameCanvas.midiReady;
        GameCanvas.midiReady = false;
        Field current = SoundPlayer.class.getDeclaredField("current");
        current.setAccessible(true);
        SoundPlayer.stop();
        Harness.key(Harness.KEY_DOWN);
        assertNotNull(current.get(null));
        Harness.key(Harness.KEY_UP);
        GameCanvas.midiReady = midi;
    }
}
