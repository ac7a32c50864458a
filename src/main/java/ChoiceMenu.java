import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu that shows three rows at a time starting at firstVisible. Row indices wrap modulo
 * itemCount.
 */
public class ChoiceMenu{
    public byte firstVisible;   // Rendering offset
    public byte selected;       // Currently selected item index
    private byte itemCount;      // Number of items in menu

    private int width;     // Menu dimensions
    private int height;

    private int maxLabelWidth; // Size of the biggest string
    private int rowHeight;
    private int labelX;     // Position of the current menu (centered by default)
    private int listY;

    private BitmapFont font;    // Font for text
    private String title;
    private String[] labels;         // Names of items
    public String[] values;       // Values of items
    public int halfWidth;
    public int quarterWidth;
    public int arrowOffset;

    public int bottomEdge;
    public int color;
    public static Image titleIcon;
    public static Image selectedLeftIcon;
    public static Image selectedRightIcon;
    public static Image unselectedLeftIcon;
    public static Image unselectedRightIcon;

    public final static int[] colors={0xff444444,0xffdddddd,0xffaaaaaa};

    /**
     * For a 240x320 menu: halfWidth 120, quarterWidth 30, arrowOffset 144, bottomEdge 464.
     */
    public ChoiceMenu(int width, int height, BitmapFont font, int color){
        this.font = font;
        this.width = width;
        this.height = height;
        halfWidth = this.width >>1;

        quarterWidth = halfWidth /4;

        arrowOffset = halfWidth + 24;

        bottomEdge = this.height + arrowOffset;

        this.color=color;
    }

    /**
     * setItems must run first, since itemCount is a divisor. titleIcon and the four row icons must
     * also be set.
     */
    public void paint(Graphics g){
        // Background
        g.setColor(0x00);
        g.setClip(10,0,width-20,height-20);
        g.fillRect(10, 25, width-20, height-44);

        g.drawImage(titleIcon,(width-titleIcon.getWidth())>>1,20,Graphics.TOP|Graphics.LEFT);
        font.drawText(g,title,(width-font.measureText(title))>>1,0,Graphics.TOP|Graphics.LEFT);
        // Render the options
        for (int t = firstVisible;t<firstVisible+3;t++){
            final String label = labels[t%itemCount];

            // Rows are rowHeight+5 apart, so a rowHeight of 11 gives 16. With fewer than three
            // items the row index wraps, and repeated labels draw over the first rows.
            final int y = ((t-firstVisible)%itemCount)*(rowHeight+5)+listY+55;
            final int startX=6;
            // For width 240 the right icon sits at x 198, and the bar spans 39 to 198.
            final int endX=width-(startX<<1)-30;
            int squareOffsetX=33;
            if (t%itemCount == selected){
                g.setColor(0x98d552);
                g.drawImage(selectedLeftIcon,startX,y,Graphics.TOP|Graphics.LEFT);
                g.drawImage(selectedRightIcon,endX,y,Graphics.TOP|Graphics.LEFT);
            }
            else{
                g.setColor(0x63863a);
                g.drawImage(unselectedLeftIcon,startX,y,Graphics.TOP|Graphics.LEFT);
                g.drawImage(unselectedRightIcon,endX,y,Graphics.TOP|Graphics.LEFT);
            }

            g.fillRect(startX+squareOffsetX,y,endX-startX-squareOffsetX,17);
            font.drawText(g,label,(width-font.measureText(label))>>1,y,Graphics.TOP|Graphics.LEFT);
        }

        // Arrows appear only when there is an item above or below the selection.
        if (selected>0) drawArrow(g,1,114);
        if (selected<itemCount-1) drawArrow(g,0,185);
    }

    /**
     * Three-row triangle 1, 3 and 5 pixels wide, centered on the menu. Direction 1 points up;
     * anything else points down.
     */
    public void drawArrow(Graphics g,int direction,int offsetY){
        g.setColor(0xffffff);

        if (direction==1){
            g.fillRect((width>>1),offsetY,1,1);
            g.fillRect((width>>1)-1,offsetY+1,3,1);
            g.fillRect((width>>1)-2,offsetY+2,5,1);
        }
        else{
            g.fillRect((width>>1)-2,offsetY,5,1);
            g.fillRect((width>>1)-1,offsetY+1,3,1);
            g.fillRect((width>>1),offsetY+2,1,1);
        }
    }

    // Sets the name and values of each item
    public void setItems(String title, String[] array){
        // The array holds n labels followed by n values, e.g. {"A","B","a","b"}. An odd trailing
        // element is ignored. The count is a byte, so at most 127 items. selected and firstVisible
        // are not reset.
        itemCount = (byte)(array.length>>1);

        this.title =title;
        labels = new String[itemCount];
        values = new String[itemCount];

        // Calculate the height of a row plus a spacing between rows
        rowHeight = font.getLineHeight()+1;
        maxLabelWidth=0;

        // The first half of the array holds the labels, the second half the values
        for (int t=0;t<itemCount;t++){
            labels[t]=array[t]; // Fill array of names
            values[t]=array[t+itemCount]; // Fill array of values

            int labelWidth = font.measureText(labels[t]);
            if (maxLabelWidth<labelWidth+6) maxLabelWidth = labelWidth+6;
        }
        // Example: width 240 and a widest label of 94 (100 with padding) gives 69.
        labelX = ((width-2)-maxLabelWidth)>>1; // An empty pixel is left on the right when centering the text

        // Set the Y position so the first row is drawn visible
        listY = (height>>1) - ((font.getLineHeight()+10)*3>>1);
    }

    // Increments the selection if there are more options, returns the option selected, may modify firstVisible
    public byte selectNext(){
        if (selected<itemCount-1){ // While there are elements after the selected one move down
            selected++;
            // Scrolls once the selection passes the third visible row: firstVisible 0 with
            // selected moving from 2 to 3 makes firstVisible 1. The selection stops at the last
            // item.
            if (selected>=3 && (selected-firstVisible)>=3){
                firstVisible++;
            }
        }
        return selected;
    }

    // Decrements the selection if there are more options, returns the option selected
    public byte selectPrevious(){
        if (selected>0){ // While there are elements before the selected one move up
            selected--;
            // Scrolls up when the selection moves above the window: with 6 items and firstVisible
            // 2, selected moving from 2 to 1 makes firstVisible 1.
            if (selected<itemCount-3 && (selected-firstVisible)<0){
                firstVisible--;
            }
        }
        return selected;
    }

    // Returns the selected label, doesn't do bounds checking
    public String getSelectedLabel(){
        return labels[selected];
    }
}
