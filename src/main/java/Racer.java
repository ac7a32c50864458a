/**
 * One car on the track: the player (kind 1), a rival (kind 2) or a police car (kind 3).
 */
public class Racer {
    public static final short[] dirTableX = new short[16];
    public static final short[] dirTableY = new short[16];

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
    public int roadIndex;
    public boolean onRoad;
    public byte lapCount = -1;
    public boolean offCourse;
    public boolean ready;
    public int crashTicks;
    public int slipTimer;
    public int gripLoss;
    public int phase;
    public byte trailIndex;
    public short[] trailX1 = new short[16];
    public short[] trailY1 = new short[16];
    public short[] trailX2 = new short[16];
    public short[] trailY2 = new short[16];

    public Racer(GameCanvas game, byte index, byte kind) {
        this.game = game;
        this.index = index;
        this.kind = kind;
    }

    public void move(boolean racing) {
    }

    public void updateState() {
    }

    public void updateGrip() {
    }

    public void applyBrake() {
    }

    public void resetBrake() {
    }

    public void steerLeft() {
    }

    public void steerRight() {
    }

    public void clearSteer() {
    }

    public void clearSlip() {
    }

    public void beginTurn() {
    }

    public void initState() {
    }

    public void resetPosition() {
    }

    public void setPosition(int x, int y) {
        fineX = x;
        fineY = y;
    }

    public void updateRoadIndex() {
    }

    public int getMaxSpeed() {
        return 100;
    }

    public static int distance(int x1, int y1, int x2, int y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    public static int angleOf(int dx, int dy) {
        return 0;
    }

    public static int normalizeAngle(int angle) {
        return angle;
    }

    public static int headingTo(int fineX, int fineY, int dirX, int dirY, int otherX, int otherY) {
        return 0;
    }
}
