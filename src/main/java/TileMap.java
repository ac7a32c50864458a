import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile grid drawn either tile by tile for the visible area, or from one prebuilt image of the
 * whole map.
 */
public class TileMap{
    public boolean active = true;

    private Image cacheImage; // Used if enabled
    public int tileHeight;
    public int tileWidth;

    public int columns;
    public int rows;

    // Values are strictly for visible area
    public int viewWidth;
    public int viewHeight;

    private int cellWidth;              // Cell size used to find the first visible column and row
    private int cellHeight;

    private int tileXMask;   // Tile size minus one
    private int tileYMask;

    private int visibleColumns;  // Columns and Rows needed to render
    private int visibleRows;

    public byte[][] tiles; // Id of the tiles from tileset to draw
    public Image[] tileImages;
    public boolean buffered;

    public boolean ready;

    public TileMap(int columns,int rows, Image[] tileImages, byte[][] tiles, int width, int height, boolean buffered){
        this.buffered = buffered;
        this.columns = columns;
        this.rows = rows;
        this.tileImages = tileImages;
        this.tiles = tiles;
        this.viewWidth = width;
        this.viewHeight = height;

        // Every tile image is taken to be the size of the first.
        this.tileWidth = tileImages[0].getWidth();
        this.tileHeight = tileImages[0].getHeight();

        // One extra column covers the partial tile at the left when scrolled, and another is added
        // when the view is not a whole number of tiles: 240/24 gives 11, 250/24 gives 12.
        visibleColumns = (this.viewWidth/this.tileWidth)+1;

        if (this.viewWidth%this.tileWidth!=0) visibleColumns++; // One extra if the screen is not a multiple of the tile
        visibleRows = (this.viewHeight/this.tileHeight)+1;
        if (this.viewHeight%this.tileHeight!=0) visibleRows++;

        cellWidth = this.tileWidth;
        cellHeight = this.tileHeight;
        tileXMask = this.tileWidth-1;
        tileYMask = this.tileHeight-1;

        ready = true;

        // Buffered map
        if (this.buffered){
            // The cache is one image of the whole map; 100x100 tiles of 24 pixels make a 2400x2400
            // image.
            cacheImage = Image.createImage(columns*tileWidth,rows*tileHeight);
            buildCache();
        }
    }

    /**
     * Runs only from the constructor, so later changes to tiles do not reach the cache.
     */
    private void buildCache(){
        Graphics g = cacheImage.getGraphics();

        g.setColor(0);
        g.fillRect(0,0,cacheImage.getWidth(),cacheImage.getHeight());

        int tileId;
        int y=0;
        for (int row=0;row<rows;row++){
            int x = 0;
            for (int col=0;col<columns;col++){
                tileId=tiles[row][col]-1;

                if (tileId!=-1)
                    g.drawImage(tileImages[tileId],x, y, Graphics.TOP|Graphics.LEFT);

                x += tileWidth;
            }
            y += tileHeight;
        }
    }

    // Draws the tileMap to the screen, starting from given offset
    public final void drawView(Graphics g, int srcX, int srcY) {
        // Ensure map is visible
        if (!ready) return;

        if (!buffered){
            int tileId;

            // srcX and srcY are the view's top left in map pixels: srcX 50 with 24-pixel tiles
            // starts at column 2, drawn from x -2.
            int startCol = srcX/cellWidth;
            int startRow = srcY/cellHeight;

            int endCol = startCol+visibleColumns;
            int endRow = startRow+visibleRows;

            if (endCol>=columns) endCol=columns;
            if (endRow>=rows) endRow=rows;

            int firstX=-(srcX%tileWidth);
            int firstY=-(srcY%tileHeight);

            int x=firstX;
            int y=firstY;

            for (int col=startCol;col<endCol && col!=columns;col++){
                for (int row=startRow;row<endRow && row!=rows;row++){
                    // Stored ids are 1-based and 0 means empty. Bytes are signed, so ids above 127
                    // read as negative and fall under the check below.
                    tileId = tiles[row][col]-1;
                    if (tileId!=-1){
                        if (tileId<-1) tileId=0; // Negative ids fall back to the first tile

                        g.drawImage(tileImages[tileId], x, y, Graphics.TOP|Graphics.LEFT);
                    }
                    y += tileHeight;
                }
                y = firstY;
                x += tileWidth;
            }
        }
        else {
            // Draws the whole cache shifted; the clip limits what reaches the screen.
            g.drawImage(cacheImage,-srcX,-srcY,Graphics.TOP|Graphics.LEFT);
        }
    }
}
