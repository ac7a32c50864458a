import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite{
    public int positionX; // Rendering position on screen
    public int positionY;
    public int frameWidth;
    public int frameHeight;
    public boolean animated = false;
    public Image[] frames;

    public int frameCount; // Number of frames in the animation
    public int currentFrame; // Index of frame currently drawn
    public boolean loop; // Whether to go back to frame 0 after animation completes

    // Constructs a sprite object from a single image holding all frames
    public Sprite(Image img,int frameWidth,int frameHeight){
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        frameCount = (img.getWidth()/this.frameWidth)*(img.getHeight()/this.frameHeight);
        currentFrame = 0;
        frames = new Image[frameCount];
        frames[0]=img;
    }

    // Constructs a sprite object and animates it from an array of frames
    public Sprite(Image[] frames,int frameWidth,int frameHeight,boolean loop){
        animated = true;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.loop = loop;
        this.frames = frames;
        frameCount = this.frames.length;
        currentFrame = 0;
    }

    public void setPosition(int x, int y){
        positionX = x;
        positionY = y;
    }

    /**
     * Only animated sprites draw. currentFrame is never advanced here.
     */
    public final void draw(Graphics g){
        if (animated){
            int clipX=g.getClipX();
            int clipY=g.getClipY();
            int clipWidth=g.getClipWidth();
            int clipHeight=g.getClipHeight();

            int clipRight = clipX+clipWidth;
            int clipBottom = clipY+clipHeight;
            // Skips frames lying wholly outside the clip. A frame touching the clip edge is still
            // drawn.
            if (positionX > clipRight || positionY > clipBottom || positionX + frameWidth < clipX || positionY + frameHeight < clipY){
                return;
            }

            // Usar o grafico
            g.drawImage(frames[currentFrame], positionX, positionY, Graphics.TOP|Graphics.LEFT);
        }
    }
}
