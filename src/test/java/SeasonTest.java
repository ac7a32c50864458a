/*
 * Creates a new driver before the tests and walks the season menu. Help and options return to it,
 * track selection wraps around and refuses a locked track the driver cannot pay for, and the free
 * track starts a race that is then paused. Quitting that race goes back through the upgrades
 * screen to the main menu. Each test starts in the state the previous one left, in the name order
 * fixed by the annotation.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new driver's season menu and the track selection, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SeasonTest {
    static GameCanvas game;

    @BeforeClass
    public static void newDriver() {
        game = Harness.start();
        // These presses take the game from the main menu to the season menu, state 18.
        Harness.keys(Harness.KEY_FIRE, Harness.KEY_FIRE, Harness.KEY_LSOFT, Harness.KEY_FIRE);
        assertEquals(18, game.gameState);
    }

    /**
     * Works like select in the menu tests, but on raceMenu: at most six single steps toward entry,
     * then fire.
     */
    static void season(int entry) {
        for (int loop = 0; loop < 6 && game.raceMenu.selected != entry; loop++) {
            Harness.key(game.raceMenu.selected > entry ? Harness.KEY_UP : Harness.KEY_DOWN);
        }
        Harness.key(Harness.KEY_FIRE);
    }

    @Test
    public void a_helpAndOptionsReturnToTheSeasonMenu() {
        season(3);
        assertEquals(24, game.gameState);
        Harness.key(Harness.KEY_RSOFT);
        assertEquals(18, game.gameState);
        season(4);
        assertEquals(21, game.gameState);
        Harness.key(Harness.KEY_RSOFT);
        assertEquals(18, game.gameState);
    }

    @Test
    public void b_trackSelectionBrowsesRefusesALockedTrackWithoutCashAndStartsAnother() {
        season(0);
        assertEquals(14, game.gameState);
        assertEquals(0, game.trackIndex);
        // Left from track 0 wraps to 11, and two right presses go 11, 0, 1.
        Harness.key(Harness.KEY_LEFT);
        assertEquals(11, game.trackIndex);
        Harness.keys(Harness.KEY_RIGHT, Harness.KEY_RIGHT);
        assertEquals(1, game.trackIndex);
        assertTrue(game.statusText.startsWith(game.text[5]));
        // Fire on locked track 1 without enough money keeps the selection screen, state 14, and
        // leaves the track's result at -1.
        Harness.key(Harness.KEY_FIRE);
        assertEquals(14, game.gameState);
        assertEquals(-1, game.trackResults[0][1]);
        // An empty map cell is left out of the minimap.
        byte cell = game.trackCells[0][0];
        // buildSwatch runs with an empty cell and the real cell is put back right after. Only an
        // exception thrown here would fail the test.
        game.trackCells[0][0] = 0;
        game.buildSwatch();
        game.trackCells[0][0] = cell;

        // Track 0 costs nothing: it is bought and its race starts.
        Harness.key(Harness.KEY_LEFT);
        Harness.key(Harness.KEY_FIRE);
        assertEquals(12, game.gameState);
        assertEquals(0, game.trackResults[0][0]);
        // The game must reach countdown 35 before the right soft key is pressed, which then opens
        // the pause menu, state 23.
        Harness.waitFor("the countdown", () -> game.countdown == 35, 5000);
        Harness.keys(Harness.KEY_RSOFT);
        assertEquals(23, game.gameState);
    }

    @Test
    public void c_quittingTheRaceLeadsThroughTheUpgradesBackToTheMainMenu() {
        // Three downs and fire in the pause menu keep state 23. Each further fire then goes on:
        // first to the upgrades screen (17), then to the season menu (18).
        Harness.keys(Harness.KEY_DOWN, Harness.KEY_DOWN, Harness.KEY_DOWN, Harness.KEY_FIRE);
        assertEquals(23, game.gameState);
        Harness.key(Harness.KEY_FIRE);
        assertEquals(17, game.gameState);
        Harness.key(Harness.KEY_FIRE);
        assertEquals(18, game.gameState);
        season(5);
        assertTrue(game.menuOpen);
    }
}
