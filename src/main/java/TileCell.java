/**
 * Holds a tile region's map origin, hit size and kind, and maps a map position to a tile id in
 * getTile: kinds 50 to 54 return themselves, 68 reads gridTypes, 60 and anything below 50 give -1,
 * other kinds above 54 give 55.
 */
public class TileCell{
    public int originX; // Coordinates (relative to entire map)
    public int originY;
    public byte hitWidth;       // Bounds (relative to origin)
    public byte hitHeight;
    public byte kind; // What kind of tile is it?
    public byte active;
    public byte stage;
    public byte index;
    /**
     * Static, so every kind 68 cell reads the same 4x4 table.
     */
    public static byte[][] gridTypes={{10,10,10,10},
                                      {10,10,10,10},
                                      {10,10,10,10},
                                      {10,10,10,10}};

    public TileCell(int originX,int originY,byte hitWidth,byte hitHeight,byte kind,byte stage,byte index){
        this.originX=originX;
        this.originY=originY;
        this.hitWidth=hitWidth;
        this.hitHeight=hitHeight;
        this.kind=kind;
        this.stage=stage;
        this.index=index;
    }

    // Returns the id of the tile at the given position
    public byte getTile(int wallTileX,int wallTileY){
        if (kind==50){
            return 50;
        }
        if (kind==51){
            return 51;
        }
        if (kind==68){
            // Each entry covers 8 units, so only offsets 0 to 31 from the origin index it; an x
            // offset of 20 gives column 20>>3 = 2.
            return gridTypes[(wallTileY-originY)>>3][(wallTileX-originX)>>3];
        }
        if (kind==52){
            return 52;
        }
        if (kind==53){
            return 53;
        }
        if (kind==54){
            return 54;
        }
        if (kind==60){
            return -1;
        }
        if (kind>54){
            return 55;
        }

        return -1;
    }
}
