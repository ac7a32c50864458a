import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Races, the police, the pause and the single-car run through the real game loop. The player's car
 * is driven as a player would: by key presses worked out from its position and the route.
 */
public class RaceTest {
    static GameCanvas game;
    static int held;

    @BeforeClass
    public static void newDriver() {
        game = Harness.start();
        // New game, first slot, name AAA, first colour.
        Harness.keys(Harness.KEY_FIRE, Harness.KEY_FIRE, Harness.KEY_FIRE, Harness.KEY_FIRE, Harness.KEY_FIRE,
                Harness.KEY_FIRE);
        Harness.waitFor("the season menu", () -> game.gameState == 18, 5000);
    }

    // Back to the season menu from wherever the last test left the game, then into season entry
    // (0 race, 2 single-car run) on the track.
    static Racer race(int entry, int track) {
        press(0);
        for (int loop = 0; loop < 30 && game.gameState != 18; loop++) {
            if (game.gameState == 12 && game.raceStatus == 0 || game.gameState == 17) {
                Harness.key(Harness.KEY_RSOFT);
            } else if (game.gameState == 23 && game.pauseMenu.selected != 3) {
                Harness.key(Harness.KEY_DOWN);
            } else {
                Harness.key(Harness.KEY_FIRE);
            }
        }
        while (game.raceMenu.selected != entry) {
            Harness.key(game.raceMenu.selected > entry ? Harness.KEY_UP : Harness.KEY_DOWN);
        }
        Harness.key(Harness.KEY_FIRE);
        while (game.trackIndex != track) {
            Harness.key(Harness.KEY_RIGHT);
        }
        Harness.key(Harness.KEY_FIRE);
        Harness.waitFor("the start", () -> game.gameState == 12 && game.countdown == 35, 10000);
        return game.cars[0];
    }

    // Holds the key (0 none), releasing the one held before
    static void press(int code) {
        if (held != code) {
            if (held != 0) {
                game.keyReleased(held);
            }
            if (code != 0) {
                game.keyPressed(code);
            }
            held = code;
        }
    }

    // Up toward the point, or the turn key that brings the heading nearer to it
    static void steerTo(int x, int y) {
        Racer car = game.cars[0];
        int want = ((360 - Racer.angleOf(x - car.tileX, car.tileY - y)) * 2 + 22) / 45 % 16;
        int turn = (want - car.heading + 16) % 16;
        press(turn == 0 ? Harness.KEY_UP : turn < 8 ? Harness.KEY_RIGHT : Harness.KEY_LEFT);
    }

    // Steers along the route's centre toward the waypoint after the next. An object close ahead
    // (not a pickup) near the route is passed 44 pixels to the side. The police trigger is driven
    // onto when trap is set, else switched off: on the narrow road it can't be passed every time.
    static void route(boolean trap) {
        Racer car = game.cars[0];
        int at = (car.checkpointIndex + 1) % game.wallCount;
        int before = (at + game.wallCount - 1) % game.wallCount;
        int x = (game.wallX[0][at] + game.wallX[1][at]) / 2;
        int y = (game.wallY[0][at] + game.wallY[1][at]) / 2;
        double length = Math.hypot(x - (game.wallX[0][before] + game.wallX[1][before]) / 2,
                y - (game.wallY[0][before] + game.wallY[1][before]) / 2) + 1;
        double alongX = (x - (game.wallX[0][before] + game.wallX[1][before]) / 2) / length;
        double alongY = (y - (game.wallY[0][before] + game.wallY[1][before]) / 2) / length;
        for (int loop = 0; loop < game.staticCount; loop++) {
            TileCell cell = game.staticObjects[loop];
            int cx = cell.originX + cell.hitWidth / 2;
            int cy = cell.originY + cell.hitHeight / 2;
            if (cell.kind == 52 && !trap) {
                cell.active = 0;
            }
            if (cell.active == 1 && cell.kind == 52 && trap && Racer.distance(cx, cy, x, y) < 6400) {
                x = cx;
                y = cy;
            } else if (cell.active == 1 && cell.kind != 53 && cell.kind != 54
                    && Racer.distance(cx, cy, car.tileX, car.tileY) < 25600
                    && (cx - car.tileX) * alongX + (cy - car.tileY) * alongY > -24
                    && Math.abs((cx - x) * alongY - (cy - y) * alongX) < 40) {
                int side = (cx - x) * alongY - (cy - y) * alongX > 0 ? -1 : 1;
                x = (int) (cx + side * alongY * 44 + alongX * 48);
                y = (int) (cy - side * alongX * 44 + alongY * 48);
            }
        }
        steerTo(x, y);
    }

    static void drive(String what, BooleanSupplier done, Runnable step) {
        long end = System.currentTimeMillis() + 90000;
        while (!done.getAsBoolean()) {
            Racer car = game.cars[0];
            assertTrue("driving until " + what + ": race status " + game.raceStatus + ", waypoint " + car.checkpointIndex
                    + " at " + car.tileX + "," + car.tileY + " lap " + car.lapCount + " h" + car.heading + " s" + car.speed + " v" + car.velX + "," + car.velY + " crash " + car.crashTicks + " laps " + game.lapTimes[0] + "," + game.lapTimes[1] + " rank " + game.placeRank, game.raceStatus == 0 && System.currentTimeMillis() < end);
            step.run();
            Harness.ticks(1);
        }
        press(0);
    }

    static void drive(String what, BooleanSupplier done) {
        drive(what, done, () -> route(false));
    }

    @Test
    public void threeLapsAgainstFiveRivalsEndWithThePlaceAndItsPrize() {
        Racer car = race(0, 0);
        drive("the finish", () -> game.raceStatus == 3);
        assertEquals(3, car.lapCount);
        assertTrue(game.lapTimes[0] > 0 && game.lapTimes[1] > 0 && game.lapTimes[2] > 0);
        assertEquals(game.lapTimes[0] + game.lapTimes[1] + game.lapTimes[2], game.bestTotalTime);
        assertTrue(car.checkpointIndex >= 3 * game.wallCount);
        // The rivals went round too (a lap at least: a crash can cost one), and the place counts those that have got further.
        int ahead = 0;
        for (int loop = 1; loop < 6; loop++) {
            assertTrue("rival " + loop + " at " + game.cars[loop].checkpointIndex,
                    game.cars[loop].checkpointIndex > game.wallCount);
            ahead += game.cars[loop].checkpointIndex > car.checkpointIndex ? 1 : 0;
        }
        int place = game.placeRank;
        assertTrue(place > ahead);
        assertEquals(place - 1, game.currentStage);
        assertEquals(place <= 3 ? GameCanvas.prizeTable[place - 1] : 0, game.pendingPrize);
        int money = game.money[0] + game.pendingPrize + game.pendingBonus;
        Harness.key(Harness.KEY_FIRE);
        assertEquals(13, game.gameState);
        Harness.key(Harness.KEY_FIRE);
        assertEquals(money, game.money[0]);
    }

    @Test
    public void policeCalledByTheTriggerCatchAPlayerWhoStops() {
        Racer car = race(0, 0);
        // A driver whose best here is 6th
        game.trackResults[0][0] = 6;
        drive("the trigger", () -> game.chasePhase != 0, () -> route(true));
        press(Harness.KEY_DOWN);
        int money = game.money[0];
        Harness.waitFor("the police", () -> game.raceStatus != 0, 20000);
        press(0);
        assertEquals(-1L, game.lapTimes[0]);
        int caught = 0;
        for (int loop = 0; loop < 4; loop++) {
            caught += game.aiCars[loop].phase == 3 ? 1 : 0;
        }
        assertTrue(caught > 0);
        assertEquals(money < 1000 ? 0 : money - 1000, game.money[0]);
        // The stopped race gets no place: once the results are confirmed, the best is still 6th.
        for (int loop = 0; loop < 5 && game.gameState == 12; loop++) {
            Harness.key(Harness.KEY_FIRE);
        }
        assertEquals(13, game.gameState);
        Harness.key(Harness.KEY_FIRE);
        assertEquals(6, game.trackResults[0][0]);
    }

    @Test
    public void withTheAlternativeControlsKey0BrakesWithoutTurning() {
        game.altControls = true;
        try {
            Racer car = race(0, 0);
            Harness.hold(Harness.KEY_UP, 25);
            int heading = car.heading;
            int speed = car.speed;
            Harness.hold('0', 30);
            assertEquals(heading, car.heading);
            assertTrue(car.speed < speed);
        } finally {
            game.altControls = false;
        }
    }

    @Test
    public void pausedTimeIsLeftOutOfTheLap() {
        Racer car = race(0, 0);
        drive("half a lap", () -> car.checkpointIndex > game.wallCount / 2);
        long start = game.lapStartMillis;
        long paused = 0;
        // Resumed from the pause menu, then with the right soft key
        for (int resume : new int[] {Harness.KEY_FIRE, Harness.KEY_RSOFT}) {
            int at = car.checkpointIndex;
            drive("a waypoint on", () -> car.checkpointIndex > at);
            Harness.key(Harness.KEY_RSOFT);
            assertEquals(23, game.gameState);
            long since = System.currentTimeMillis();
            Harness.ticks(100);
            while (game.pauseMenu.selected != 0) {
                Harness.key(Harness.KEY_UP);
            }
            paused += System.currentTimeMillis() - since;
            Harness.key(resume);
            assertEquals(12, game.gameState);
        }
        drive("the first lap's end", () -> car.lapCount == 1);
        long lap = game.lapStartMillis - start;
        assertTrue(game.lapTimes[0] + " of " + lap, game.lapTimes[0] < lap - paused + 200);
        assertTrue(game.lapTimes[0] > lap - paused - 400);
    }

    @Test
    public void singleCarRunGoesBackToTheSeasonMenu() {
        Racer car = race(2, 0);
        assertEquals(1, game.carCount);
        drive("the finish", () -> game.raceStatus == 3);
        assertEquals(1, game.placeRank);
        assertEquals(0, game.cars[1].checkpointIndex);
        Harness.key(Harness.KEY_FIRE);
        assertEquals(18, game.gameState);
    }

    @Test
    public void lapIsNotCountedWhenTheRouteWasCutShort() {
        Racer car = race(0, 0);
        int line = game.areaFixed[0] << 3;
        drive("the start line", () -> car.lapCount == 0);
        // Back across the line, then over it again the right way.
        drive("back behind the line", () -> car.tileY > line + 40, () -> steerTo(car.tileX, line + 80));
        drive("over the line again", () -> car.tileY < line - 20, () -> steerTo(car.tileX, line - 80));
        assertEquals(0, car.lapCount);
        assertEquals(0L, game.lapTimes[0]);
        assertTrue(car.checkpointIndex < game.wallCount);
    }

    @Test
    public void carsGoOntoTheBridgeAndComeOffWhereTheRouteSays() {
        game.money[0] += GameCanvas.trackFees[5];
        Racer car = race(0, 5);
        int up = 0;
        int down = 0;
        for (int loop = 0; loop < game.wallCount; loop++) {
            up = game.wallKinds[0][loop] == 1 ? loop : up;
            down = game.wallKinds[0][loop] == 2 ? loop : down;
        }
        int upAt = up;
        int downAt = down;
        // On the wrong layer before the waypoint of kind 1, between it and the one of kind 2, or
        // after (onBridge is read first: the game changes it after counting the waypoint).
        boolean[] wrong = new boolean[1];
        drive("onto the bridge", () -> {
            boolean on = car.onBridge;
            wrong[0] |= on && car.checkpointIndex <= upAt;
            return car.checkpointIndex > upAt;
        });
        assertEquals(1, car.layerIndex);
        drive("off the bridge", () -> {
            boolean on = car.onBridge;
            wrong[0] |= !on && car.checkpointIndex <= downAt;
            return car.checkpointIndex > downAt;
        });
        assertEquals(0, car.layerIndex);
        drive("on", () -> {
            wrong[0] |= car.onBridge;
            return car.checkpointIndex > downAt + 3;
        });
        assertFalse(wrong[0]);
    }

    // The block at the roadside near the start (kind 68 at 132,436, 32 pixels square): the car, put
    // beside it heading up, turns into it. It bounces off, and once its crash ticks run out it
    // drives up past it.
    @Test
    public void aCarThatTurnsIntoABlockGetsClearOfIt() {
        Racer car = race(0, 0);
        car.setPosition(124 << 7, 452 << 7);
        drive("the block", () -> car.crashTicks > 0, () -> press(Harness.KEY_RIGHT));
        int x = car.fineX;
        int y = car.fineY;
        press(Harness.KEY_UP);
        Harness.waitFor("the crash's end and a move", () -> car.crashTicks == 0 && (car.fineX != x || car.fineY != y),
                3000);
        drive("past the block", () -> car.tileY < 420, () -> press(Harness.KEY_UP));
    }

    // Cells of 16-pixel tiles are found where they lie; an empty cell is left blank in the prebuilt map
    @Test
    public void tileMapsDrawTheirCellsWhereverTheyLie() {
        Image[] tiles = new Image[2];
        for (int loop = 0; loop < 2; loop++) {
            tiles[loop] = Image.createImage(16, 16);
            Graphics g = tiles[loop].getGraphics();
            g.setColor(loop == 0 ? 0xff0000 : 0x0000ff);
            g.fillRect(0, 0, 16, 16);
        }
        Image screen = Image.createImage(32, 16);
        int[] pixels = new int[32];
        new TileMap(3, 1, tiles, new byte[][] {{1, 2, 1}}, 32, 16, false).drawView(screen.getGraphics(), 16, 0);
        screen.getRGB(pixels, 0, 32, 0, 0, 32, 1);
        assertEquals(0x0000ff, pixels[0] & 0xffffff);
        assertEquals(0xff0000, pixels[16] & 0xffffff);
        new TileMap(2, 1, tiles, new byte[][] {{0, 1}}, 32, 16, true).drawView(screen.getGraphics(), 0, 0);
        screen.getRGB(pixels, 0, 32, 0, 0, 32, 1);
        assertEquals(0, pixels[0] & 0xffffff);
        assertEquals(0xff0000, pixels[16] & 0xffffff);
    }
}
