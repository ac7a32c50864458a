import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The upgrades screen: one picture a category in a frame, moved through with left and right.
 */
public class ImageSpinner {
    public static Image arrowImage;
    public static Image frameImage;
    public byte index;
    public int count;

    public ImageSpinner(Image[] images, int width, int height, BitmapFont font) {
        count = images.length + 1;
    }

    public void movePrevious() {
    }

    public void moveNext() {
    }

    public void animate() {
    }

    public void paint(Graphics g, int frameCounter) {
    }

    public void setInfo(String title, String price, String moneyLabel, String moneyText, int level, int maxLevel,
            String nextFee, String nextFeeLabel, boolean tooExpensive) {
    }
}
