import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wrapped text split into pages that fit height, drawn one page at a time. Lines starting with a
 * backslash are markers from wrapText: \l, \c and \r set alignment, \i and \j place an image by
 * two-digit id, and \p forces a page break.
 */
public class TextBlock{
    public SystemFont font;
    public int width;         // Maximum dimensions
    public int height;
    public int contentHeight; // Actual dimensions

    public boolean painting;
    public boolean centered;
    public Image[] images;     // Array of images to be rendered in text (used via \\i)
    public String[] lines;           // Lines of text
    public int alignment;     // Current alignment of text

    public int pageIndex;
    public int[] pageStarts;
    public int pageCount;

    /**
     * images must cover every id used, since paginate reads their heights straight away.
     */
    public TextBlock(String text,Image[] images,int width, int height,SystemFont font,boolean centered){
        this.images = images;
        this.width = width;
        this.height = height;
        this.font = font;
        this.lines = font.wrapText(text,width);
        this.centered=centered;
        paginate();
    }

    /**
     * Sets the text of this TextBlock
     */
    public void setText(String text){
        // Returns to the first page. The alignment left by the last paint is kept.
        this.lines = font.wrapText(text,width);
        pageIndex=0;
        paginate();
    }

    /**
     * Paints the TextBlock to the given graphics context at the given location
     */
    public void paint(Graphics g,int offsetX, int offsetY){
        painting = true;
        // Render every line of text
        byte numImages = 0; // Number of inline images drawn on this page
        int currentLine=0;
        int page=0;
        while (true){
            // End of page
            if (currentLine==pageStarts[page]){
                page++;
                if (page>pageIndex) break; // Render page
            }

            String currentLineStr=lines[currentLine];
            char specialChar='\0';
            // Marker lines from wrapText always hold at least two characters.
            if (currentLineStr.length()>0 && currentLineStr.charAt(0)=='\\'){
                specialChar=currentLineStr.charAt(1);
            }
            // \p lines fall through every branch here; they matter only to paginate.
            if (specialChar=='l'){ // Left align
                alignment=0;
            }
            else if (specialChar=='i'){ // Render image whose 2 digit id follows the marker
                if (page==pageIndex){
                    // "\i07" draws images[7]; the id is decimal.
                    int imageId=Integer.parseInt(currentLineStr.substring(2,4));
                    Image img=images[imageId];
                    g.drawImage(img, offsetX+(width>>1),offsetY,Graphics.TOP|Graphics.HCENTER);
                    offsetY+=img.getHeight()+0; // Advance past the image
                }
            }
            else if (specialChar=='j'){ // Render image whose 2 digit id follows the marker, on the previous line
                if (page==pageIndex){
                    int imageId=Integer.parseInt(currentLineStr.substring(2,4));
                    Image img=images[imageId];
                    // \j images sit side by side. With 16-pixel-wide images their x values are
                    // offsetX+3, +21 and +39, each centered there and 5 pixels above the current
                    // line. numImages counts within this call only.
                    g.drawImage(img, 3+offsetX+numImages*(img.getWidth()+2),offsetY-5,Graphics.TOP|Graphics.HCENTER);
                    offsetY-=font.getLineHeight()+0; // Move back up one line
                    numImages++;
                }
            }
            else if (specialChar=='c'){ // Center alignment
                alignment=1;
            }
            else if (specialChar=='r'){ // Right alignment
                alignment=2;
            }

            else if (specialChar=='\0' && page==pageIndex){
                // Render text
                switch (alignment){
                    // When centered, x is moved to the box's left edge, middle or right edge.
                    // Otherwise every line is anchored at offsetX and the anchor alone aligns it.
                    case 0: default:{ // Left text
                        if (centered) font.drawText(g,currentLineStr, offsetX,offsetY,Graphics.TOP|Graphics.LEFT);
                        else font.drawText(g,currentLineStr, offsetX,offsetY,Graphics.TOP|Graphics.LEFT);
                        break;
                    }
                    case 1: { // Centered text
                        if (centered) font.drawText(g,currentLineStr, offsetX+(width>>1),offsetY,Graphics.TOP|Graphics.HCENTER);
                        else font.drawText(g,currentLineStr, offsetX,offsetY,Graphics.TOP|Graphics.HCENTER);
                        break;
                    }
                    case 2:{ // Right aligned text
                        if (centered) font.drawText(g,currentLineStr, offsetX+width,offsetY,Graphics.TOP|Graphics.RIGHT);
                        else font.drawText(g,currentLineStr, offsetX,offsetY,Graphics.TOP|Graphics.RIGHT);
                        break;
                    }
                }
                offsetY+=font.getLineHeight()+0; // Line spacing
            }
            currentLine++;
        }
    }

    // Splits the text in pages considering the height available
    public void paginate(){
        int stringCount = lines.length;
        pageStarts=new int[stringCount+1];
        int numPages=0;

        boolean breakPage=false;
        int currentY=0;
        contentHeight = 0;
        for (int currentLine=0; currentLine < stringCount; currentLine++){
            String currentLineStr=lines[currentLine];
            char specialChar='\0';
            if (currentLineStr.length()>0 && currentLineStr.charAt(0)=='\\'){
                specialChar=currentLineStr.charAt(1);
            }

            int nextY=0;
            if (specialChar=='p') { // Next page
                // A \p on an empty page is ignored, so no blank page is made.
                if (currentY>0) breakPage=true;
            }
            else if (specialChar=='i') { // Image
                int imageId = Integer.parseInt(currentLineStr.substring(2,4));
                Image img=images[imageId];
                nextY+=img.getHeight()+0;
                if (nextY+currentY>height) breakPage=true; // Page break, image won't fit
                currentY+=nextY;
            }
            else if (specialChar=='j') { // Image (Just behind the previous line)
                int imageId = Integer.parseInt(currentLineStr.substring(2,4));
                Image img=images[imageId];
                nextY+=img.getHeight()+0;
                if (nextY+currentY>height) breakPage=true; // Page break, image won't fit
                // A \j image adds no height; as in paint, it moves back up one line.
                currentY-=font.getLineHeight()+0;
            }
            else if (specialChar=='\0') { // Text
                nextY+=font.getLineHeight()+0;
                if (nextY+currentY>height) breakPage=true; // New line doesn't fit, break page
                currentY+=nextY;
            }

            // End of page, set contentHeight so we know how much to scroll
            if (breakPage || currentLine==stringCount-1){
                // contentHeight keeps the tallest page, sampled when a page ends and at the last
                // line. A text line or \i image that overflowed belongs to the next page.
                if (breakPage && specialChar!='j') currentY-=nextY;
                if (currentY>contentHeight) contentHeight=currentY;
            }

            // Page break, set height to carry-over space
            if (breakPage){
                pageStarts[numPages++]=currentLine;
                // The line that overflowed carries its height to the new page. For \p nextY is 0,
                // so the new page starts empty.
                currentY=nextY; // The line that didn't fit starts the next page
                breakPage=false;
            }
        }

        pageCount=numPages;
        pageStarts[numPages++]=stringCount; // End of text

    }

    // Moves to the next (2) or previous (1) page
    public void turnPage(int direction){
        // Direction 2 moves down and 1 moves up; anything else only clears painting. pageIndex
        // stays within 0 to pageCount.
        if (direction==2){ // Down
            if (pageIndex<pageCount){
                pageIndex++;
            }
        }
        else if (direction==1){ // Up
            if (pageIndex>0){
                pageIndex--;
            }
        }
        painting=false;
    }
}
