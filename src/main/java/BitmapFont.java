import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Font drawn from one atlas image. Glyphs are found through 16 buckets chosen by the low 4 bits of
 * the character, each bucket a flat list of (character, glyph index) pairs.
 */
public class BitmapFont extends SystemFont{
    public final int bitmapLineHeight;
    public final int bitmapSpaceWidth;      // Space between words
    private Image atlas;			// Java Image with glyphs
    private short[] glyphX,glyphY;         // x, y offset of each glyph
    private byte[] glyphAdvance;         // horizontal offset of each glyph
    private int[][] charBuckets=new int[16][];
    public boolean fixedDigits;     // Whether all digits have the same width
    private static int anchorMask=Graphics.BOTTOM | Graphics.RIGHT |
                                    Graphics.VCENTER | Graphics.HCENTER;
    public static int[] glyphOffsets=null;   // An vertical offset for each character when drawn. Can be set to null

    /**
     * The resource is read in this order: one skipped byte, columns, glyph width, glyph height, a
     * modified-UTF-8 string of the characters, one advance byte per character, then an int length
     * and that many image bytes. Any failure, including a missing resource, surfaces as
     * IllegalArgumentException.
     */
    public BitmapFont(String resourcePath){
        try {
            DataInputStream inputStream=new DataInputStream(getClass().getResourceAsStream(resourcePath));

            inputStream.readByte(); // Unused byte
            // Read parameters
            byte columns =inputStream.readByte();
            // These are signed bytes, so only 0 to 127 read as positive. columns is a divisor
            // below and must not be zero.
            byte glyphWidth =inputStream.readByte();
            byte glyphHeight =inputStream.readByte();

            // Line height and space width come from the glyph size
            bitmapLineHeight = glyphHeight;
            // Half the glyph width, e.g. 8-pixel cells give 4-pixel spaces.
            bitmapSpaceWidth=(glyphWidth>>1);

            // Read the characters of the font
            char[] charArray=inputStream.readUTF().toCharArray();
            int numChars=charArray.length;
            // Create char searching table
            glyphX =new short[numChars];
            glyphY =new short[numChars];

            // Counting first lets every bucket be allocated at its exact size.
            int[] bucketSizes=new int[16];
            for (int t=0;t<numChars;t++){
                // The bucket is the low 4 bits, e.g. 'A' (0x41) goes to bucket 1.
                bucketSizes[charArray[t]&0x0F]++;
            }

            // Create buckets, each with a determined capacity
            for (int t=16;--t>=0;){
                final int capacity=bucketSizes[t];
                // Two ints per entry, character then glyph index. A bucket with no characters gets
                // a zero-length array, which findGlyph simply skips.
                charBuckets[t]=new int[capacity<<1];
            }

            // Used when filling buckets
            int[] bucketIndices=new int[16];

            // Calculate position for each glyph in the image
            // and put each character->glyph in its corresponding bucket
            for (int t=0;t<numChars;t++){
                char currentChar=charArray[t];
                // Glyphs are laid out row by row. With 16 columns and 8x10 cells, glyph 20 sits at
                // (32, 10). Positions are stored as short, so the atlas must stay under 32768
                // pixels each way.
                glyphX [t]= (short)(t%columns*glyphWidth);
                glyphY [t]= (short)(t/columns*glyphHeight);

                int bucket=currentChar&0x0F;
                int[] buckets=charBuckets[bucket];
                int index=bucketIndices[bucket];
                // A character listed twice is stored twice; findGlyph scans from the end, so the
                // later entry wins.
                buckets[index]=currentChar;
                buckets[index+1]=t;
                bucketIndices[bucket]+=2;
            }

            // Read glyph widths
            glyphAdvance =new byte[numChars];
            // Advances follow the order of the character string and are signed.
            inputStream.readFully(glyphAdvance);

            // Read atlas
            byte[] imgData=new byte[inputStream.readInt()];
            inputStream.readFully(imgData);
            atlas =Image.createImage(imgData,0,imgData.length);

            inputStream.close();
        }
        catch (Exception e){
            e.printStackTrace();
            // The cause is only printed; callers get an exception with no message or cause.
            throw new IllegalArgumentException();
        }
    }

    // Returns the height of a line in the font
    public int getLineHeight(){
        return bitmapLineHeight;
    }

    // Returns an array of strings, where every string fits maxWidth in pixels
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
                        // The character after a backslash is read ahead, so a backslash must be
                        // followed by one. Any text pending before it becomes its own segment
                        // first, so a marker always starts a segment.
                        if (stringStart<currentPos || chars[currentPos+1]=='n'){
                            isLineBreak=1;
                            segmentStart=currentPos;
                            wordLength=0;
                        }
                    }
                    else if (c==' '){
                        segmentLength+=bitmapSpaceWidth;
                        segmentStart=currentPos;
                        wordLength=0;
                    }
                    else{
                        final int charWidth=getCharWidth((char)c);
                        wordLength+=charWidth;
                        segmentLength+=charWidth;
                        if (segmentLength>maxWidth) isLineBreak=1;
                    }
                }
            }

            if (isLineBreak!=0){
                // Expand dynamic array if needed
                if (numSegments>=segmentsMax){
                    segmentsMax+=5;
                    String[] newSegments = new String[segmentsMax];
                    for (int t=segments.length;--t>=0;){
                        newSegments[t]=segments[t];
                    }
                    segments=newSegments;
                }

                // A single word don't fit on a line
                boolean singleWord=segmentStart<=stringStart && wordLength>0;
                // A word wider than maxWidth is cut at the current character.
                if (singleWord) segmentStart=currentPos;

                // Break current string
                segments[numSegments]=new String(chars, stringStart,segmentStart-stringStart);

                // Escaped character, don't skip space
                if (singleWord || isFinalChar!=0){
                    stringStart=segmentStart;
                    segmentLength=0;
                }
                else{
                    stringStart=segmentStart+1;
                    segmentLength=wordLength;
                }

                isLineBreak = 0;
                isFinalChar = 0;
                numSegments++;
            }
            currentPos++;
        }

        // Generate a correctly dimensioned array of segments
        final String[]result=new String[numSegments];
        for (int seg=numSegments;--seg>=0;) result[seg]=segments[seg];

        // Return segments
        return result;
    }

    // Returns the width of a given string in pixels
    public int measureText(String text){
        return measureChars(text.toCharArray(),0,text.length());
    }

    /**
     * Measures numChars characters starting at offset. With fixedDigits the advances are ignored:
     * digits and '/' count 8, ':' and space count 5, anything else counts 0, so "12:30" is 37.
     */
    public int measureChars(char[] chars,int offset,int numChars){
        int len=0;
        for (int t = numChars; --t >= 0;){
            final char currentChar=chars[offset];
            if (fixedDigits){
                if (!Character.isDigit(currentChar)){
                    if (currentChar==':' || currentChar==' ') len+=5;
                    else if (currentChar=='/') len+=8;
                }
                else len+=8;
            }
            else{
                len += getCharWidth(currentChar);
                if (currentChar!=' '){ // Letter spacing if not a space (currently zero)
                    if (t!=0) len+=0;
                }
            }
            offset++;
        }
        return len;
    }

    // Returns the width of a given character in pixels
    public int getCharWidth(char c){
        if (c==' ') return bitmapSpaceWidth;

        final int glyph=findGlyph(c);
        if (glyph==-1) return 0;
        return glyphAdvance[glyph];
    }

    /**
     * Returns the glyph index, or -1 when the character is absent.
     */
    private int findGlyph(int c){
        int glyph=-1;
        int[]buckets=charBuckets[c&0x0F];
        for (int t=buckets.length-2;t>=0;t-=2){
            if (buckets[t]==c){
                glyph=buckets[t+1];
                break;
            }
        }
        return glyph;
    }

    // Draws the text to the screen
    public void drawText(Graphics g,String text,int x, int y, int alignment) {
        drawText(g,text.toCharArray(),x,y,alignment);
    }

    /**
     * RIGHT takes precedence over HCENTER, and BOTTOM over VCENTER. Any other anchor draws from
     * the top left. Example: a 50-pixel string with HCENTER at x 100 starts at 75.
     */
    public void drawText(Graphics g,char[] text,int x, int y, int alignment) {
        // By default non-aligned text is drawn as TOP LEFT
        if ((alignment&anchorMask)>0){
            // Compute total string width
            int len=measureChars(text,0,text.length);

            if ((alignment & Graphics.RIGHT)>0)
                x -= len;
            else if ((alignment & Graphics.HCENTER) > 0)
                x -= len / 2;

            if ((alignment & Graphics.BOTTOM) > 0)
                y -= bitmapLineHeight;
            else if ((alignment & Graphics.VCENTER) > 0)
                y -= bitmapLineHeight / 2;
        }

        drawChars(g,text,x,y);
    }

    /**
     * Each glyph is drawn by clipping to its cell and drawing the whole atlas, shifted so the
     * glyph lands at x. Characters with no glyph are skipped without advancing.
     */
    private void drawChars(Graphics g,char[] chars,int x, int y){

        // Save the current clip region
        int clipX=g.getClipX();
        int clipY=g.getClipY();
        int clipWidth=g.getClipWidth();
        int clipHeight=g.getClipHeight();

        final int numChars=chars.length;

        int yOffset=0;

        g.setClip(clipX,clipY,clipWidth,clipHeight);
        for (int t = 0; t < numChars; t++){
            final char currentChar=chars[t];
            // glyphOffsets is static, so every BitmapFont shares it. It is indexed by character
            // position, so when set it needs at least as many entries as the text.
            if (glyphOffsets!=null) yOffset=glyphOffsets[t];
            if (currentChar==' '){
                x+=bitmapSpaceWidth;
            }
            else{
                int glyph=findGlyph(currentChar);
                if (glyph!=-1){
                    byte characterWidth=glyphAdvance[glyph];

                    // Clip region of font to draw
                    int renderY = y+yOffset;
                    // clipRect intersects with the current clip, which is why the clip is restored
                    // after every glyph. Glyph pixels wider than the advance are cut off.
                    g.clipRect(x,renderY, characterWidth, bitmapLineHeight);

                    // Draw the font, X and Y align to current location on screen
                    g.drawImage(atlas, x-glyphX[glyph], renderY-glyphY[glyph], Graphics.LEFT|Graphics.TOP);

                    // Restore clip region
                    g.setClip(clipX,clipY,clipWidth,clipHeight);

                    // In fixedDigits mode the advance is replaced after drawing, matching
                    // measureChars for digits, ':' and '/'.
                    if (fixedDigits){
                        if (!Character.isDigit(currentChar)){
                            if (currentChar==':' || currentChar==' ') characterWidth=5;
                            else if (currentChar=='/') characterWidth = 8;
                        }
                        else characterWidth=8;
                    }

                    x+= characterWidth+0; // Advance to the next letter
                }
            }
        }
        g.setClip(clipX,clipY,clipWidth,clipHeight);
    }
}
