/*
 * Drives the one headless MIDlet that Harness keeps per JVM through the main menu, its help, about
 * and options pages, exit confirmation, and the sound of a menu move. It also reaches into
 * GameCanvas directly: a private image-turning routine by reflection, paint with loading switched
 * off, and SoundPlayer's private current field. JUnit runs these tests in no fixed order, so each
 * one starts from the open main menu and leaves the game there again. select asserts this before
 * it moves, and every key press goes through Harness.key, which waits for the game loop to take
 * the key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.zip.Adler32;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start, the main menu, the pages and menus it leads to, the sounds of a menu move, and the
 * low-memory screen.
 */
public class MenuTest {
    static GameCanvas game;

    @BeforeClass
    public static void start() {
        // Harness.start is synchronized and launches only when no game exists yet, so this returns
        // the same canvas that the other test classes in this JVM drive.
        game = Harness.start();
    }

    /**
     * Steps the main selector one key at a time toward entry and then fires it. For example, going
     * from 0 to 5 takes five down presses. Six steps cover the longest move among six entries, and
     * the assert after the loop fails if the selector stopped short.
     */
    static void select(int entry) {
        // Key presses go to whatever screen is showing, so the main menu has to be open before
        // they are counted on.
        assertTrue(game.menuOpen);
        for (int loop = 0; loop < 6 && game.mainSelector.selected != entry; loop++) {
            Harness.key(game.mainSelector.selected > entry ? Harness.KEY_UP : Harness.KEY_DOWN);
        }
        assertEquals(entry, game.mainSelector.selected);
        Harness.key(Harness.KEY_FIRE);
    }

    // Pages through the text with fire until it hands back
    static void pageThrough() {
        // The 40-press cap keeps text that never hands back from hanging the run; the caller's
        // assertion on menuOpen then fails instead.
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
        // Without MIDI no tune is playing to check, so the tune number is only compared when MIDI
        // came up.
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
        // Down on the last entry keeps the selection at 5, so the list stops at its ends instead
        // of wrapping.
        Harness.key(Harness.KEY_DOWN);
        assertEquals(5, game.mainSelector.selected);
        assertSame(game.text[37], game.mainSelector.values[5]);
        for (int entry = 4; entry >= 0; entry--) {
            Harness.key(Harness.KEY_UP);
            // assertSame checks that it is the very String from the text table. For entry 4, the
            // value shown is text[mainMenuIds[10]].
            assertSame(game.text[game.mainMenuIds[6 + entry]], game.mainSelector.values[game.mainSelector.selected]);
        }
        assertEquals(0, game.mainSelector.selected);
    }

    @Test
    public void helpAndAboutArePagedAndReturnToTheMainMenu() {
        select(2);
        // Help and about both show in state 24. Help pages forward with fire, while about closes
        // with the right soft key.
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
    public void aTurnedPictureGetsTheRightChecksumForBrightPixels() throws Exception {
        // A 2×2 grey picture in the form that loading turns: one stored deflate block, pixels 200 up.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream png = new DataOutputStream(bytes);
        png.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13});
        png.writeBytes("IHDR");
        png.write(new byte[] {0, 0, 0, 2, 0, 0, 0, 2, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 17});
        png.writeBytes("IDAT");
        png.write(new byte[] {0x78, 1, 1, 6, 0, (byte) 0xf9, (byte) 0xff, 0, (byte) 200, (byte) 210, 0, (byte) 220,
                (byte) 230, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        png.writeBytes("IEND");
        png.writeInt(0xae426082);
        byte[] file = bytes.toByteArray();
        // getDeclaredMethod can reach a private method, and invoke with a null target only works
        // because the method is static.
        Method turn = GameCanvas.class.getDeclaredMethod("rotateClockwise", byte[].class);
        turn.setAccessible(true);
        // The Object cast passes the array as the single argument instead of spreading it as
        // varargs. The result is read back from file, so the test relies on the bytes being
        // changed in place.
        turn.invoke(null, (Object) file);
        // The rows are bytes 48 to 53, their Adler sum the four after them.
        Adler32 sum = new Adler32();
        sum.update(file, 48, 6);
        // Puts the stored sum together big-endian. The first byte is widened to long so that a top
        // byte of 0x80 or more does not turn negative when shifted 24 places.
        assertEquals(sum.getValue(), ((file[54] & 0xffL) << 24) + ((file[55] & 0xff) << 16) + ((file[56] & 0xff) << 8)
                + (file[57] & 0xff));
    }

    @Test
    public void optionsSwitchControlsAndSoundAndGoBack() {
        select(3);
        assertEquals(21, game.gameState);
        // On the options page fire toggles the row under the cursor: first the controls, and after
        // one down the static soundOn flag.
        Harness.key(Harness.KEY_FIRE);
        assertTrue(game.altControls);
        Harness.key(Harness.KEY_FIRE);
        assertFalse(game.altControls);
        Harness.key(Harness.KEY_DOWN);
        Harness.key(Harness.KEY_FIRE);
        assertFalse(GameCanvas.soundOn);
        Harness.key(Harness.KEY_FIRE);
        // soundOn is toggled twice and ends as it started, so later tests keep their sound.
        assertTrue(GameCanvas.soundOn);
        Harness.key(Harness.KEY_DOWN);
        // Fire on the third row leaves options and goes back to the main menu.
        Harness.key(Harness.KEY_FIRE);
        assertTrue(game.menuOpen);
    }

    @Test
    public void withoutItsStoreTheGameShowsTheLowMemoryText() {
        Image screen = Image.createImage(game.width, game.height);
        // With loaded cleared, paint draws the low-memory screen. The finally block restores the
        // flag so that the shared game is not left unloaded for later tests.
        game.loaded = false;
        try {
            game.paint(screen.getGraphics());
        } finally {
            game.loaded = true;
        }
        // Only the top 20 rows are read. Masking off alpha counts every pixel that is not black,
        // and more than 20 of them means something was drawn there.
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
        // midiReady is static and shared by every test, so its value is saved here and put back
        // after the two moves.
        boolean midi = GameCanvas.midiReady;
        GameCanvas.midiReady = false;
        Field current = SoundPlayer.class.getDeclaredField("current");
        current.setAccessible(true);
        // Stopping first means a non-null current afterwards comes from the menu move.
        SoundPlayer.stop();
        Harness.key(Harness.KEY_DOWN);
        assertNotNull(current.get(null));
        // Up puts the selection back where the down press found it.
        Harness.key(Harness.KEY_UP);
        GameCanvas.midiReady = midi;
    }
}
