import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The upgrades screen: one picture a category in a frame, moved through with left and right.
 * The frame sits between the screen's two nav arrows with the picture centred in it and
 * arrowImage (pointing right, mirrored for the left one) at its sides; the title, the level with
 * the price, the cash and the next track fee are boxes below it. The last entry is the exit and
 * shows the frame alone.
 */
public class ImageSpinner {
    public static Image arrowImage;
    public static Image frameImage;
    public byte index;
    public int count;

    private Image[] images;
    private int width;
    private int height;
    private BitmapFont font;
    // Horizontal shift of the picture while it slides in; animate takes it back to 0.
    private int offset;

    private String title = "";
    private String price = "";
    private String moneyLabel = "";
    private String moneyText = "";
    private int level;
    private int maxLevel;
    private String nextFee = "";
    private String nextFeeLabel = "";
    private boolean tooExpensive;

    public ImageSpinner(Image[] images, int width, int height, BitmapFont font) {
        this.images = images;
        this.width = width;
        this.height = height;
        this.font = font;
        count = images.length + 1;
    }

    // The previous picture comes in from the left, the next one from the right; both wrap.
    public void movePrevious() {
        index = (byte) ((index + count - 1) % count);
        offset = -frameImage.getWidth();
    }

    public void moveNext() {
        index = (byte) ((index + 1) % count);
        offset = frameImage.getWidth();
    }

    public void animate() {
        offset = offset * 2 / 3;
    }

    public void paint(Graphics g, int frameCounter) {
        int frameWidth = frameImage.getWidth();
        int frameHeight = frameImage.getHeight();
        int frameX = (width - frameWidth) >> 1;
        // Centred on GameCanvas's navLeft and navRight (20 high at y 50).
        int middleY = 60;
        int frameY = middleY - (frameHeight >> 1);
        g.drawImage(frameImage, frameX, frameY, Graphics.TOP | Graphics.LEFT);
        if (index < count - 1) {
            Image image = images[index];
            g.setClip(frameX, frameY, frameWidth, frameHeight);
            g.drawImage(image, frameX + ((frameWidth - image.getWidth()) >> 1) + offset,
                    middleY - (image.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, width, height);
            int arrowWidth = arrowImage.getWidth();
            int arrowY = middleY - (arrowImage.getHeight() >> 1);
            g.drawRegion(arrowImage, 0, 0, arrowWidth, arrowImage.getHeight(),
                    javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, frameX - 4 - arrowWidth, arrowY,
                    Graphics.TOP | Graphics.LEFT);
            g.drawImage(arrowImage, frameX + frameWidth + 4, arrowY, Graphics.TOP | Graphics.LEFT);
        }

        int x = 12;
        int boxWidth = width - (x << 1);
        int ht = 17;
        int spacing = 21;
        int right = x + boxWidth - 2;
        int row = frameY + frameHeight + 6;
        GameCanvas.drawBox(g, x, row, boxWidth, ht, 15253504, 16767527, 16770673);
        font.drawText(g, title, width >> 1, row, Graphics.TOP | Graphics.HCENTER);

        row += spacing;
        GameCanvas.drawBox(g, x, row, boxWidth, ht, 9671571, 16777215, 13158600);
        if (maxLevel > 0) {
            font.drawText(g, level + "/" + maxLevel, x + 2, row, Graphics.TOP | Graphics.LEFT);
        }
        // Too expensive, the price blinks: drawn four ticks out of six.
        if (!tooExpensive || frameCounter < 4) {
            font.drawText(g, price, right, row, Graphics.TOP | Graphics.RIGHT);
        }

        row += spacing;
        GameCanvas.drawBox(g, x, row, boxWidth, ht, 9671571, 16777215, 13158600);
        font.drawText(g, moneyLabel, x + 2, row, Graphics.TOP | Graphics.LEFT);
        font.drawText(g, moneyText, right, row, Graphics.TOP | Graphics.RIGHT);

        row += spacing;
        GameCanvas.drawBox(g, x, row, boxWidth, ht, 15253504, 16767527, 16770673);
        font.drawText(g, nextFeeLabel, x + 2, row, Graphics.TOP | Graphics.LEFT);
        font.drawText(g, nextFee, right, row, Graphics.TOP | Graphics.RIGHT);
    }

    public void setInfo(String title, String price, String moneyLabel, String moneyText, int level, int maxLevel,
            String nextFee, String nextFeeLabel, boolean tooExpensive) {
        this.title = title;
        this.price = price;
        this.moneyLabel = moneyLabel;
        this.moneyText = moneyText;
        this.level = level;
        this.maxLevel = maxLevel;
        this.nextFee = nextFee;
        this.nextFeeLabel = nextFeeLabel;
        this.tooExpensive = tooExpensive;
    }
}
