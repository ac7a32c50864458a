/**
 * Collision cell placed in map coordinates, with a hit box relative to its origin.
 */
public class TileCell{
    public int originX; // Coordinates (relative to entire map)
    public int originY;
    public byte hitX;       // Bounds (relative to origin)
    public byte hitY;
    public byte kind; // What kind of tile is it?
    public byte spare;
    public byte hitWidth;
    public byte hitHeight;
    public byte stage; // The sixth constructor argument: the stage the object belongs to
    public static byte[][] gridTypes={{10,10,10,10},
                                      {10,10,10,10},
                                      {10,10,10,10},
                                      {10,10,10,10}};

    public TileCell(int originX,int originY,byte hitX,byte hitY,byte kind,byte hitWidth,byte hitHeight){
        this.originX=originX;
        this.originY=originY;
        this.hitX=hitX;
        this.hitY=hitY;
        this.kind=kind;
        this.hitWidth=hitWidth;
        this.stage=hitWidth;
        this.hitHeight=hitHeight;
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
