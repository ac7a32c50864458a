/**
 * One car on the track: the player (kind 1), a rival (kind 2) or a police car (kind 3).
 *
 * Positions are fine units (pixels << 7) and velocities fine units per tick. The car drives along
 * its heading: the engine sets the speed, and the velocity turns toward the heading by a share
 * each tick that shrinks with worse tyres (tuning[2]), rain (gripLoss) and slippery ground
 * (slipTimer), so the car slides.
 */
public class Racer {
    /**
     * The heading's direction, 128 long: heading h points h × 22.5 degrees clockwise on screen from
     * right.
     */
    public static final short[] dirTableX = {128, 118, 91, 49, 0, -49, -91, -118, -128, -118, -91, -49, 0, 49,
            91, 118};
    public static final short[] dirTableY = {0, 49, 91, 118, 128, 118, 91, 49, 0, -49, -91, -118, -128, -118, -91,
            -49};
    /**
     * Degrees of atan(i / 64) for i 0..64.
     */
    private static final byte[] atanTable = {0, 1, 2, 3, 4, 4, 5, 6, 7, 8, 9, 10, 11, 11, 12, 13, 14, 15, 16, 17,
            17, 18, 19, 20, 21, 21, 22, 23, 24, 24, 25, 26, 27, 27, 28, 29, 29, 30, 31, 31, 32, 33, 33, 34, 35, 35,
            36, 36, 37, 37, 38, 39, 39, 40, 40, 41, 41, 42, 42, 43, 43, 44, 44, 45, 45};
    /**
     * Steering adds tuning[1] each tick and turns one heading per TURN.
     */
    private static final int TURN = 256;
    /**
     * A waypoint counts as passed within 100 pixels of it (squared).
     */
    private static final int GATE = 10000;

    public GameCanvas game;
    public byte index;
    public byte kind;
    public int fineX;
    public int fineY;
    public int tileX;
    public int tileY;
    public byte heading;
    public int frame;
    public short velX;
    public short velY;
    public short kickX;
    public short kickY;
    public int speed;
    public byte[] counters = new byte[5];
    public short[] tuning = new short[5];
    public int checkpointIndex;
    public short nextCheckpoint;
    public byte pathIndex;
    public byte side;
    public int layerIndex;
    public boolean onBridge;
    public byte lapCount = -1;
    public boolean coasting;
    public boolean finished;
    public int crashTicks;
    public int slipTimer;
    public int gripLoss;
    public int phase;
    public byte trailIndex;
    public short[] trailX1 = new short[16];
    public short[] trailY1 = new short[16];
    public short[] trailX2 = new short[16];
    public short[] trailY2 = new short[16];

    // Held throttle (accelerate), and the inputs of one tick: brake, drive forward, steer.
    private boolean gas;
    private boolean braking;
    private boolean push;
    private int steer;
    private int turnTotal;
    private int boostTicks;
    // Percent of the top speed a rival keeps to on this race.
    private int pace = 100;
    private int lastVelX;
    private int lastVelY;
    private int lastTileX;
    private int lastTileY;
    private boolean sliding;
    // Where the car last stood clear of solid objects, and its heading there: a bounce puts it back.
    private int oldX;
    private int oldY;
    private byte oldHeading;

    public Racer(GameCanvas game, byte index, byte kind) {
        this.game = game;
        this.index = index;
        this.kind = kind;
        initState();
        if (kind == 2) {
            tuning[1] = GameCanvas.steerValues[0];
        } else if (kind == 3) {
            tuning[0] = GameCanvas.upgradeValues[0][2];
            tuning[1] = GameCanvas.steerValues[2];
        }
    }

    /**
     * One tick. Without racing the car only shows where it stands.
     */
    public void move(boolean racing) {
        lastTileX = tileX;
        lastTileY = tileY;
        if (racing) {
            if (kind == 2) {
                driveRival();
            } else if (kind == 3) {
                chasePlayer();
            }
            drive();
            fineX += velX;
            fineY += velY;
            // The map's edge stops the car.
            if (fineX < 1024 || fineY < 1024 || fineX > (GameCanvas.trackWidth * game.tileWidth - 8) << 7
                    || fineY > (GameCanvas.trackHeight * game.tileHeight - 8) << 7) {
                fineX = oldX;
                fineY = oldY;
                velX = 0;
                velY = 0;
                lastVelX = 0;
                lastVelY = 0;
                speed = 0;
            }
            tileX = fineX >> 7;
            tileY = fineY >> 7;
            if (kind != 3) {
                touchObjects();
                passWaypoints();
            }
            oldX = fineX;
            oldY = fineY;
            oldHeading = heading;
        } else {
            tileX = fineX >> 7;
            tileY = fineY >> 7;
        }
        frame = heading;
    }

    private void drive() {
        // A velocity changed since the last tick was hit by collideCars: the kick is added, the car
        // is out of control for a moment, and its speed is what is left along its heading.
        if (velX != lastVelX || velY != lastVelY || kickX != 0 || kickY != 0) {
            if (kickX != 0 || kickY != 0) {
                crashTicks = Math.max(crashTicks, tuning[3]);
            }
            velX += kickX;
            velY += kickY;
            kickX = 0;
            kickY = 0;
            speed = Math.max(0, velX * dirTableX[heading] + velY * dirTableY[heading] >> 7);
        }
        if (slipTimer > 0) {
            slipTimer--;
        }
        if (crashTicks > 0) {
            crashTicks--;
            velX -= velX >> 3;
            velY -= velY >> 3;
            speed -= speed >> 3;
        } else {
            if (steer != 0) {
                turnTotal += tuning[1];
                while (turnTotal >= TURN) {
                    turnTotal -= TURN;
                    heading = (byte) ((heading + steer) & 15);
                }
            }
            int top = getMaxSpeed();
            if (boostTicks > 0) {
                boostTicks--;
                speed += (top - speed) >> 3;
            } else if (braking) {
                speed -= top >> 5;
            } else if (push || (gas && !coasting)) {
                speed += (top - speed) >> 4;
            } else {
                speed -= (speed >> 6) + 2;
            }
            if (speed < 0) {
                speed = 0;
            }
            int grip = (tuning[2] >> 1) + (gripLoss << 1) + (slipTimer >> 2);
            velX += ((dirTableX[heading] * speed >> 7) - velX) / grip;
            velY += ((dirTableY[heading] * speed >> 7) - velY) / grip;
            if (speed == 0 && Math.abs(velX) < 16 && Math.abs(velY) < 16) {
                velX = 0;
                velY = 0;
            }
        }
        // Sideways motion past 150 fine units a tick is a slide: smoke, and skid marks of the
        // player's rear wheels.
        int lateral = velX * dirTableY[heading] - velY * dirTableX[heading] >> 7;
        boolean slide = Math.abs(lateral) > 150 || (slipTimer > 3 && speed > 100);
        if (slide && slipTimer < 3) {
            slipTimer = 3;
        }
        if (kind == 1 && slide) {
            if (!sliding || trailIndex == 16) {
                int keep = sliding ? 15 : 0;
                System.arraycopy(trailX1, 1, trailX1, 0, keep);
                System.arraycopy(trailY1, 1, trailY1, 0, keep);
                System.arraycopy(trailX2, 1, trailX2, 0, keep);
                System.arraycopy(trailY2, 1, trailY2, 0, keep);
                trailIndex = (byte) keep;
            }
            int backX = (fineX >> 7) - (dirTableX[heading] * 8 >> 7);
            int backY = (fineY >> 7) - (dirTableY[heading] * 8 >> 7);
            int wheelX = dirTableY[heading] * 5 >> 7;
            int wheelY = dirTableX[heading] * 5 >> 7;
            trailX1[trailIndex] = (short) (backX - wheelX);
            trailY1[trailIndex] = (short) (backY + wheelY);
            trailX2[trailIndex] = (short) (backX + wheelX);
            trailY2[trailIndex] = (short) (backY - wheelY);
            trailIndex++;
        }
        sliding = slide;
        steer = 0;
        braking = false;
        push = false;
        lastVelX = velX;
        lastVelY = velY;
    }

    // Rivals follow the waypoints of their side, slowing for bends.
    private void driveRival() {
        int count = game.wallCount;
        int target = checkpointIndex % count;
        if (finished) {
            braking = true;
            return;
        }
        int x = game.wallX[side][target];
        int y = game.wallY[side][target];
        int near = distance(tileX, tileY, x, y);
        if (near < 1600) {
            target = (target + 1) % count;
            x = game.wallX[side][target];
            y = game.wallY[side][target];
        }
        int turn = steerToward(x, y);
        int next = (target + 1) % count;
        int bend = Math.abs(turnBetween(heading, headingOf(game.wallX[side][next] - x, game.wallY[side][next] - y)));
        int limit = tuning[0] * pace / 100;
        if (Math.abs(turn) > 2) {
            limit >>= 1;
        } else if (near < 9216 && bend > 1) {
            limit -= limit * bend / 8;
        }
        // A car close ahead on the same layer: keep behind it, or try the other line.
        for (int loop = game.carCount - 1; loop >= 0; loop--) {
            Racer other = game.cars[loop];
            if (other != this && other.onBridge == onBridge && !other.finished
                    && other.checkpointIndex >= checkpointIndex && distance(tileX, tileY, other.tileX, other.tileY) < 1600) {
                int bearing = headingTo(fineX, fineY, dirTableX[heading], dirTableY[heading], other.fineX, other.fineY);
                if ((bearing < 40 || bearing > 320) && (other.checkpointIndex > checkpointIndex
                        || distance(other.tileX, other.tileY, x, y) < near)) {
                    limit = Math.min(limit, other.speed - 60);
                    if (GameCanvas.randomBelow(16) == 0) {
                        side = (byte) (1 - side);
                    }
                }
            }
        }
        if (speed > limit + 40) {
            braking = true;
        } else if (speed < limit) {
            push = true;
        }
    }

    // Police drive along the route toward the player, and straight at the player once near.
    private void chasePlayer() {
        Racer player = game.cars[0];
        if (phase == 3 || game.raceStatus != 0) {
            braking = true;
            return;
        }
        int count = game.wallCount;
        int x;
        int y;
        if (onBridge == player.onBridge && distance(tileX, tileY, player.tileX, player.tileY) < 14400) {
            x = player.tileX;
            y = player.tileY;
            pathIndex = (byte) player.nextCheckpoint;
        } else {
            x = game.wallX[side][pathIndex];
            y = game.wallY[side][pathIndex];
            if (distance(tileX, tileY, x, y) < 1024) {
                // Reached: on to the next waypoint on the player's side of this one.
                if ((player.nextCheckpoint - pathIndex + count) % count <= count >> 1) {
                    setLayer(layerAt(pathIndex));
                    pathIndex = (byte) ((pathIndex + 1) % count);
                } else {
                    pathIndex = (byte) ((pathIndex + count - 1) % count);
                    setLayer(layerAt(pathIndex));
                }
                x = game.wallX[side][pathIndex];
                y = game.wallY[side][pathIndex];
            }
        }
        if (Math.abs(steerToward(x, y)) > 3 && speed > tuning[0] >> 1) {
            braking = true;
        } else {
            push = true;
        }
    }

    // Steers one tick toward the point, returning how many headings it is off.
    private int steerToward(int x, int y) {
        int turn = turnBetween(heading, headingOf(x - tileX, y - tileY));
        if (turn > 0) {
            steerRight();
        } else if (turn < 0) {
            steerLeft();
        }
        return turn;
    }

    // Headings to turn from one to the other, -7..8, positive clockwise.
    private static int turnBetween(int from, int to) {
        int turn = (to - from + 16) % 16;
        return turn > 8 ? turn - 16 : turn;
    }

    // The heading nearest to a direction on screen.
    private static int headingOf(int dx, int dy) {
        return ((360 - angleOf(dx, -dy)) * 2 + 22) / 45 % 16;
    }

    // The car's corners and centre against the active objects of the ground layer.
    private void touchObjects() {
        if (onBridge) {
            return;
        }
        for (int loop = game.staticCount - 1; loop >= 0; loop--) {
            if (game.staticObjects[loop].active == 1 && touch(game.staticObjects[loop], loop)) {
                return;
            }
        }
        for (int loop = game.houseCount - 1; loop >= 0; loop--) {
            if (game.dynamicObjects[loop].active == 1 && touch(game.dynamicObjects[loop], -1)) {
                return;
            }
        }
    }

    private boolean touch(TileCell cell, int sprite) {
        for (int corner = 0; corner < 5; corner++) {
            int x = tileX;
            int y = tileY;
            if (corner < 4) {
                x += GameCanvas.cornerDx[(heading << 2) + corner];
                y += GameCanvas.cornerDy[(heading << 2) + corner];
            }
            if (x >= cell.originX && x < cell.originX + cell.hitWidth && y >= cell.originY
                    && y < cell.originY + cell.hitHeight) {
                int tile = cell.getTile(x, y);
                if (tile == 52) {
                    // The trigger calls the police while the race runs.
                    if (kind == 1 && game.raceStatus == 0) {
                        game.placeAiCars();
                    }
                } else if (tile == 53 || tile == 54) {
                    if (kind == 1) {
                        game.pendingBonus += GameCanvas.bonusTable[game.trackIndex];
                        cell.active = 0;
                        game.staticSprites[sprite].animated = false;
                    }
                } else if (tile == 50 || tile == 51) {
                    // Slippery ground: grip goes, and the car is thrown off its line.
                    if (slipTimer <= 3) {
                        heading = (byte) ((heading + GameCanvas.randomBelow(2) * 4 - 2) & 15);
                    }
                    slipTimer = 40;
                } else if (tile == 55 || tile == 10) {
                    // Solid: the car stops, bounces back and needs a moment to recover.
                    fineX = oldX;
                    fineY = oldY;
                    heading = oldHeading;
                    tileX = fineX >> 7;
                    tileY = fineY >> 7;
                    velX = (short) (-velX / 2);
                    velY = (short) (-velY / 2);
                    lastVelX = velX;
                    lastVelY = velY;
                    speed = 0;
                    crashTicks = tuning[3] << 2;
                    GameCanvas.addEffect(x - game.cameraX, y - game.cameraY);
                    if (kind == 1) {
                        coasting = true;
                    }
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    // Counts the waypoints passed in order, changing layer where the route goes onto the bridge or
    // comes off it.
    private void passWaypoints() {
        int count = game.wallCount;
        for (int loop = 0; loop < 2; loop++) {
            int at = checkpointIndex % count;
            int before = (at + count - 1) % count;
            int after = (at + 1) % count;
            int x = game.wallX[0][at] + game.wallX[1][at] >> 1;
            int y = game.wallY[0][at] + game.wallY[1][at] >> 1;
            int dx = game.wallX[0][after] + game.wallX[1][after] - game.wallX[0][before] - game.wallX[1][before];
            int dy = game.wallY[0][after] + game.wallY[1][after] - game.wallY[0][before] - game.wallY[1][before];
            if ((tileX - x) * dx + (tileY - y) * dy < 0 || distance(tileX, tileY, x, y) >= GATE) {
                break;
            }
            checkpointIndex++;
            if (game.wallKinds[side][at] != 0) {
                setLayer(game.wallKinds[side][at]);
            }
            if (kind == 2 && checkpointIndex > 3 * count) {
                finished = true;
            }
            // Now and then a rival changes to the other line.
            if (kind == 2 && GameCanvas.randomBelow(8) == 0) {
                side = (byte) (1 - side);
            }
        }
        pathIndex = (byte) (checkpointIndex % count);
        nextCheckpoint = pathIndex;
    }

    // Kind 1 puts the car on the upper layer, kind 2 on the ground.
    private void setLayer(int wallKind) {
        if (wallKind != 0) {
            onBridge = wallKind == 1;
            layerIndex = onBridge ? 1 : 0;
        }
    }

    // The kind that decides the layer of the stretch from waypoint at onward: the nearest nonzero
    // kind at or behind it, or 0 when the route has none.
    private int layerAt(int at) {
        int count = game.wallCount;
        for (int loop = 0; loop < count; loop++) {
            int kindAt = game.wallKinds[side][(at - loop + count) % count];
            if (kindAt != 0) {
                return kindAt;
            }
        }
        return 0;
    }

    /**
     * The player's laps: the start line starts lap 0 and ends a lap once every waypoint was passed
     * in order. The third lap ends the race.
     */
    public void updateState() {
        if (game.raceStatus != 0) {
            return;
        }
        int line = game.areaFixed[0] << 3;
        int from = game.areaStart[0] << 3;
        int to = game.areaEnd[0] << 3;
        boolean crossed;
        if (game.areaHorizontal[0]) {
            crossed = tileX >= from && tileX <= to && (game.areaDirection[0] ? lastTileY >= line && tileY < line
                    : lastTileY < line && tileY >= line);
        } else {
            crossed = tileY >= from && tileY <= to && (game.areaDirection[0] ? lastTileX >= line && tileX < line
                    : lastTileX < line && tileX >= line);
        }
        if (!crossed) {
            return;
        }
        long now = System.currentTimeMillis();
        if (lapCount < 0) {
            lapCount = 0;
            game.lapStartMillis = now;
            return;
        }
        if (checkpointIndex < (lapCount + 1) * game.wallCount) {
            return;
        }
        game.lapTimes[lapCount] += now - game.lapStartMillis;
        game.lapStartMillis = now;
        game.lapBannerTicks = 0;
        lapCount++;
        if (lapCount < 3) {
            game.currentStage = lapCount;
            game.setupWeather(lapCount);
            return;
        }
        finished = true;
        game.bestTotalTime = game.lapTimes[0] + game.lapTimes[1] + game.lapTimes[2];
        int place = game.placeRank;
        game.currentStage = (byte) (place - 1);
        game.pendingPrize = place <= 3 ? GameCanvas.prizeTable[game.trackIndex * 3 + place - 1] : 0;
        game.raceStatus = 3;
        game.showDialog(game.text[81], 0);
        game.raceEnded = true;
        game.app.saveGame();
    }

    // Throttle on (up held); coasting set lets the car roll out.
    public void accelerate() {
        gas = true;
    }

    public void applyBrake() {
        gas = false;
        braking = true;
    }

    public void resetBrake() {
        gas = false;
        braking = false;
    }

    public void steerLeft() {
        steer = -1;
    }

    public void steerRight() {
        steer = 1;
    }

    public void clearSteer() {
        steer = 0;
        turnTotal = TURN - tuning[1];
    }

    /**
     * Fire: one nitro (category 4) gives a short boost past the top speed and ends a slide.
     */
    public void useNitro() {
        if (counters[4] > 0) {
            counters[4]--;
            tuning[4] = GameCanvas.upgradeValues[4][counters[4]];
            boostTicks = 50;
            slipTimer = 0;
        }
    }

    // Drives forward this tick (alternative controls).
    public void driveForward() {
        push = true;
    }

    /**
     * Level 0 in every category.
     */
    public void initState() {
        for (int loop = 0; loop < 5; loop++) {
            counters[loop] = 0;
            tuning[loop] = GameCanvas.upgradeValues[loop][0];
        }
    }

    /**
     * Readies the car for a race where placeCars has put it.
     */
    public void resetPosition() {
        tileX = fineX >> 7;
        tileY = fineY >> 7;
        lastTileX = tileX;
        lastTileY = tileY;
        frame = heading;
        oldHeading = heading;
        velX = 0;
        velY = 0;
        kickX = 0;
        kickY = 0;
        lastVelX = 0;
        lastVelY = 0;
        speed = 0;
        checkpointIndex = 0;
        nextCheckpoint = 0;
        pathIndex = 0;
        side = (byte) (kind == 1 ? 0 : index & 1);
        onBridge = false;
        layerIndex = 0;
        lapCount = -1;
        coasting = false;
        finished = false;
        crashTicks = 0;
        slipTimer = 0;
        gripLoss = 0;
        phase = 0;
        trailIndex = 0;
        gas = false;
        steer = 0;
        boostTicks = 0;
        pace = 86 + GameCanvas.randomBelow(10);
    }

    public void setPosition(int x, int y) {
        fineX = x;
        fineY = y;
        oldX = x;
        oldY = y;
    }

    /**
     * The layer at waypoint pathIndex, from the kinds behind it.
     */
    public void updateLayer() {
        onBridge = layerIndex == 1;
        setLayer(layerAt(pathIndex + game.wallCount - 1));
        tileX = fineX >> 7;
        tileY = fineY >> 7;
        velX = 0;
        velY = 0;
        lastVelX = 0;
        lastVelY = 0;
        speed = 0;
    }

    public int getMaxSpeed() {
        return boostTicks > 0 ? tuning[0] + (tuning[0] >> 2) : tuning[0];
    }

    /**
     * Squared distance.
     */
    public static int distance(int x1, int y1, int x2, int y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    /**
     * Degrees 0..359 counter-clockwise from the x axis, y pointing up.
     */
    public static int angleOf(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        while (ax > 65535 || ay > 65535) {
            ax >>= 1;
            ay >>= 1;
        }
        if (ax == 0 && ay == 0) {
            return 0;
        }
        int angle = ax >= ay ? atanTable[(ay << 6) / ax] : 90 - atanTable[(ax << 6) / ay];
        if (dx < 0) {
            angle = 180 - angle;
        }
        if (dy < 0) {
            angle = 360 - angle;
        }
        return normalizeAngle(angle);
    }

    public static int normalizeAngle(int angle) {
        return (angle % 360 + 360) % 360;
    }

    /**
     * Where the other car lies, in degrees from this car's heading: 0 ahead, 180 behind.
     */
    public static int headingTo(int fineX, int fineY, int dirX, int dirY, int otherX, int otherY) {
        return normalizeAngle(angleOf(dirX, -dirY) - angleOf(otherX - fineX, fineY - otherY));
    }
}
