import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Describes font characteristics
public class SystemFont{
    /**
     * Wraps a MIDP Font with a color. BitmapFont extends this class and overrides the measuring,
     * wrapping and string drawing methods.
     */
    private Font font;      // Java fonts used to generate text
    public final int color;     // Font color
    public final int spaceWidth;      // Space between words with Java Font
    public final int wWidth; // Width of the letter W
    public final int lineHeight;
    public boolean enabled;
    private static int alignMask=Graphics.BOTTOM | Graphics.RIGHT |
                            Graphics.VCENTER | Graphics.HCENTER;

    public static int[] charOffsets=null;   // An vertical offset for each character when drawn. Can be set to null

    /**
     * Leaves font null. BitmapFont relies on this constructor and overrides every method here that
     * reads font.
     */
    public SystemFont(){ // Empty constructor for initialization
        color=0xffffff;
        spaceWidth=0;
        wWidth=1;
        lineHeight=12;
    }

    public SystemFont(Font font, int color){
        this.font=font; // Java fonts used to generate text
        this.color=color;
        spaceWidth=font.charWidth(' '); // Space between words
        wWidth=font.charWidth('W');
        // Line height is fixed at 12 pixels regardless of the font's own height.
        lineHeight=12;
    }

    // Returns the height of a line in the font
    public int getLineHeight(){
        return lineHeight;
    }

    // An string can be divided in smaller parts if it has special characters such as \n, \g, etc
    public String[]wrapText(String strText,int maxWidth){
        String[] segments = new String[10];
        int numSegments = 0;
        int segmentsMax=10;

        char[] chars=strText.toCharArray();

        int currentPos = 0;
        int stringStart=0;
        int segmentStart=0;
        int segmentLength=0;
        int wordLength=0;
        int isFinalChar=0;
        int isLineBreak=0;
        int isEscaped=0;

        boolean eol=false;
        while (!eol){
            int c;

            if (currentPos==chars.length){
                segmentStart=currentPos;
                eol = true;
                // Emit the remaining text unless a marker skipped past the end
                if (stringStart<=currentPos) isLineBreak=1;
            }
            else{
                c=chars[currentPos];

                if (isEscaped==1){
                    if (c!='n'){ // Any marker other than \n ends the line
                        isLineBreak=1;
                        isFinalChar=1;

                        if (c=='i' || c=='j' || c=='g'){ // An Image, skip \\{i}xx
                            segmentStart=currentPos+3;
                            stringStart=currentPos-1;
                        }
                        else{ // Other marker
                            segmentStart=currentPos+1;
                            stringStart=currentPos-1;
                        }

                        wordLength=0;
                    }
                    else{
                        stringStart=currentPos+1;
                    }
                    isEscaped=0;
                }
                else{
                    if (c=='\n'){
                        isLineBreak=1;
                        segmentStart=currentPos;
                        wordLength=0;
                    }
                    else if (c=='\\'){ // Escape sequence, ends the line if it has content or is \n
                        isEscaped=1;
                        if (stringStart<currentPos || chars[currentPos+1]=='n'){
                            isLineBreak=1;
                            segmentStart=currentPos;
                            wordLength=0;
                        }
                    }
                    else if (c==' '){
                        segmentLength+=spaceWidth;
                        segmentStart=currentPos;
                        wordLength=0;
                    }
                    else{
                        // One extra pixel per glyph for spacing, so three 5-pixel letters measure
                        // 18.
                        final int charWidth = getCharWidth((char)c)+1;
                        wordLength+=charWidth;
                        segmentLength+=charWidth;
                        if (segmentLength>maxWidth) isLineBreak=1;
                    }
                }
            }

            if (isLineBreak!=0){
                // Expand dynamic array if needed
                if (numSegments>=segmentsMax){
                    // Grows by 5 slots at a time from an initial 10.
                    segmentsMax+=5;
                    String[] newSegments = new String[segmentsMax];
                    for (int t=segments.length;--t>=0;){
                        newSegments[t]=segments[t];
                    }
                    segments=newSegments;
                }

                // A single word don't fit on a line
                boolean singleWord = segmentStart<=stringStart && wordLength>0;
                if (singleWord) segmentStart=currentPos;

                // Break current string
                segments[numSegments]=new String(chars,stringStart,segmentStart-stringStart);

                // Escaped character, don't skip space
                if (singleWord || isFinalChar!=0){
                    stringStart=segmentStart;
                    segmentLength=0;
                }
                else{
                    stringStart=segmentStart+1;
                    segmentLength = wordLength;
                }

                isLineBreak = 0;
                isFinalChar = 0;
                numSegments++;
            }
            currentPos++;
        }

        // Generate a correctly dimensioned array of segments
        final String[] result = new String[numSegments];
        for (int seg=numSegments;--seg>=0;) result[seg]=segments[seg];

        // Return segments
        return result;
    }

    // Returns the width of a given character in pixels
    public int getCharWidth(char c){
        return font.charWidth(c);
    }

    // Draws the text to the screen
    public void drawText(Graphics g,String text,int x, int y, int alignment) {
        // Escape markers are not interpreted here. alignment goes straight to drawString as a MIDP
        // anchor.
        g.setFont(font);
        g.setColor(color);
        g.drawString(text,x,y,alignment);
    }
}
