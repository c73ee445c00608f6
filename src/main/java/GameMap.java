/*
 * Loads one map's scenery from the binary resource /data/map and paints it in layers relative to
 * the camera position held in Camera. loadMap reads four shared tables and keeps only the mapIndex
 * entry from the per-map layer and tile sections. It then calls loadImages to fetch each layer's
 * PNGs and loadLayerData to turn tile records into per-layer placement arrays, so loadMap must run
 * before any draw call. draw paints the back, far, wall, ground and up layers in that order, and
 * drawCloseLayer is a separate public call. All state is static, so every GameMap instance shares
 * the loaded map.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMap
{

    /**
     * Horizontal scroll of the far layer, added to on each drawFarLayer call and clamped at 0;
     * loadMap does not reset it, so it carries over between maps.
     */
    private static int backgroundOffsetX = 0;
    /**
     * Images per layer, indexed by position in the matching mapLayerList row: row 0 fills
     * backLayerImg, 1 farLayerImg, 2 wallImg, 3 groundImg, 4 upLayerImg, 5 closeLayerImg.
     */
    private static Image wallImg[];
    private static Image farLayerImg[];
    private static Image backLayerImg[];
    private static Image groundImg[];
    private static Image upLayerImg[];
    private static Image closeLayerImg[];
    /**
     * Copied from Camera by the constructor and used by every draw method for tiling, clipping and
     * culling; they stay 0 until a GameMap is built.
     */
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Counts from 0 to 1000 and wraps, advanced only by tickFrame.
     */
    private static int frameCounter;
    private static int mapType;
    /**
     * Map id per stage, used by loadImages to name the image folder.
     */
    static short mapIdList[];
    /**
     * Indexed as stage*3 by drawFarLayer, so it must hold three shorts for every stage.
     */
    private static short farLayerInfo[];
    /**
     * Width and height pairs per map: entries 2n and 2n+1 belong to map n.
     */
    private static short mapSpawnList[];
    /**
     * One map type per map index, returned by getMapType.
     */
    private static short mapTypeList[];
    /**
     * Placement arrays built by loadLayerData, four shorts per tile: image index within the
     * layer's image array, x, y and flip flag.
     */
    private static short backLayerIds[];
    private static short farLayerIds[];
    private static short wallIds[];
    private static short groundIds[];
    private static short upLayerIds[];
    private static short closeLayerIds[];
    /**
     * For the loaded map only: one row per layer, each row listing the image ids that layer uses.
     */
    private static short mapLayerList[][];
    /**
     * For the loaded map only: flat records of four shorts each (image id, x, y and flip flag)
     * covering all layers.
     */
    private static short mapTileList[];

    public GameMap(Camera camera)
    {
        // The screen size goes into statics, so the last GameMap constructed sets it for all of
        // them.
        screenWidth = Camera.screenWidth;
        screenHeight = Camera.screenHeight;
    }

    public static void loadMap(int mapIndex)
    {
        // Progress marker printed with a read error to show which section failed.
        int debug = 0;
        try
        {
            // An absolute resource path, resolved from the root of the application's resources.
            DataInputStream dis = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/data/map"));
            // The first four tables are each an int count followed by that many big-endian shorts,
            // read in this fixed order.
            int count = dis.readInt();
            mapIdList = new short[count];
            for(int i = 0; i < mapIdList.length; i++)
                mapIdList[i] = dis.readShort();

            count = dis.readInt();
            farLayerInfo = new short[count];
            for(int i = 0; i < farLayerInfo.length; i++)
                farLayerInfo[i] = dis.readShort();

            count = dis.readInt();
            mapSpawnList = new short[count];
            for(int i = 0; i < mapSpawnList.length; i++)
                mapSpawnList[i] = dis.readShort();

            count = dis.readInt();
            mapTypeList = new short[count];
            for(int i = 0; i < mapTypeList.length; i++)
                mapTypeList[i] = dis.readShort();

            debug = 1;
            // The stream is sequential, so every map's section must be read through, and only the
            // one whose position equals mapIndex is kept. Each map has an int layer count, then
            // per layer an int count and that many shorts.
            count = dis.readInt();
            for(int i = 0; i < count; i++)
                if(i == mapIndex)
                {
                    debug = 2;
                    // If mapIndex is not below the map count, this branch never runs and
                    // mapLayerList keeps the previous map's data.
                    mapLayerList = new short[dis.readInt()][];
                    for(int j = 0; j < mapLayerList.length; j++)
                    {
                        debug = 3;
                        int k = dis.readInt();
                        mapLayerList[j] = new short[k];
                        for(int m = 0; m < k; m++)
                        {
                            debug = 4;
                            mapLayerList[j][m] = dis.readShort();
                        }

                    }

                } else
                {
                    debug = 5;
                    int l = dis.readInt();
                    for(int j = 0; j < l; j++)
                    {
                        debug = 6;
                        int k = dis.readInt();
                        for(int m = 0; m < k; m++)
                        {
                            debug = 7;
                            dis.readShort();
                        }

                    }

                }

            debug = 8;
            // Tile records follow the same pattern: one int length and that many shorts per map,
            // with only the mapIndex entry stored.
            count = dis.readInt();
            for(int i = 0; i < count; i++)
                if(i == mapIndex)
                {
                    debug = 9;
                    int l = dis.readInt();
                    mapTileList = new short[l];
                    for(int j = 0; j < mapTileList.length; j++)
                    {
                        debug = 10;
                        mapTileList[j] = dis.readShort();
                    }

                } else
                {
                    debug = 11;
                    int l = dis.readInt();
                    for(int j = 0; j < l; j++)
                    {
                        debug = 12;
                        dis.readShort();
                    }

                }

            dis.close();
        }
        catch(IOException e)
        {
            System.out.println((new StringBuffer()).append("readMap() err:").append(e).append(",debug=").append(debug).toString());
            e.printStackTrace();
        }
        // Runs even after a read error, with whatever was filled. loadImages takes its folder from
        // Camera.stage, not mapIndex, so the two must match.
        loadImages();
        loadLayerData();
        // Map sizes are stored in pairs: for mapIndex 3, width is entry 6 and height is entry 7.
        mapType = mapTypeList[mapIndex];
        mapWidth = mapSpawnList[mapIndex << 1];
        mapHeight = mapSpawnList[(mapIndex << 1) + 1];
    }

    public static int getMapType()
    {
        return mapType;
    }

    public static int getMapWidth()
    {
        return mapWidth;
    }

    public static int getMapHeight()
    {
        return mapHeight;
    }

    public static void tickFrame()
    {
        // Pre-increment: the counter takes values 0 to 1000, and the step after 1000 sets it back
        // to 0.
        if(++frameCounter > 1000)
            frameCounter = 0;
    }

    public final void draw(Graphics g)
    {
        // Each layer painted later covers the ones before it, so this order decides what appears
        // in front.
        try
        {
            label0:
            {
                // Its own try block means a failure in the back layer still lets the other layers
                // draw.
                try
                {
                    // With no back image, the labelled break skips straight to the far layer.
                    if(backLayerImg.length == 0 || backLayerImg[0] == null)
                        break label0;
                    int k = backLayerImg[0].getWidth();
                    int m;
                    // Tiles needed across the screen: screenWidth/k + 1, plus one unless screenWidth is a
                    // multiple of k. For width 240: tiles 100 wide give 3, then 4; tiles 120 wide
                    // stay at 3.
                    if(((m = (screenWidth / k) + 1) * k) - screenWidth < k)
                        m++;
                    // Tiles go at x = i*k whatever cameraX is, so the back layer follows only
                    // vertical camera motion; anchor 20 is Graphics.TOP|LEFT.
                    for(int i = m - 1; i >= 0; i--)
                        g.drawImage(backLayerImg[0], i * k, 0 - Camera.cameraY, 20);

                }
                catch(Exception e)
                {
                    System.out.println((new StringBuffer()).append("drawbacklayer error = ").append(e).toString());
                }
            }

            drawFarLayer(g);
            drawWallLayer(g);
            drawGroundLayer(g);
            drawUpLayer(g);
        }
        catch(Exception e)
        {
            // An exception from any of the later layers stops the rest of this frame's map
            // drawing.
            System.out.println((new StringBuffer()).append("map draw error:").append(e).toString());
        }
    }

    public static void drawCloseLayer(Graphics g)
    {
        // Not called from draw; callers invoke it separately.
        if(closeLayerImg.length == 0)
            return;
        g.setClip(0, 0, screenWidth, screenHeight);
        // Placements are four shorts each, so length >> 2 counts them; for a length of 10, two
        // placements are drawn and the last two shorts are ignored.
        for(int i = 0; i < closeLayerIds.length >> 2; i++)
        {
            short shortIndex = closeLayerIds[i << 2];
            Image image = closeLayerImg[shortIndex];
            short xinit = closeLayerIds[(i << 2) + 1];
            short yinit = closeLayerIds[(i << 2) + 2];
            int imagewidth = image.getWidth();
            int imageheight = image.getHeight();
            short isReversed = closeLayerIds[(i << 2) + 3];
            // Off-screen placements are skipped; world positions become screen positions by
            // subtracting the camera position.
            if(isOnScreen(xinit, yinit, imagewidth, imageheight))
                drawTile(g, image, xinit - Camera.cameraX, yinit - Camera.cameraY, imagewidth, imageheight, isReversed);
        }

    }

    /**
     * Painted last by draw, so it appears above the wall and ground layers.
     */
    private static void drawUpLayer(Graphics g)
    {
        if(upLayerImg.length == 0)
            return;
        // The clip is set to the full screen before each layer so that an earlier, narrower clip
        // does not cut it.
        g.setClip(0, 0, screenWidth, screenHeight);
        for(int i = 0; i < upLayerIds.length >> 2; i++)
        {
            short shortIndex = upLayerIds[i << 2];
            Image image = upLayerImg[shortIndex];
            short xinit = upLayerIds[(i << 2) + 1];
            short yinit = upLayerIds[(i << 2) + 2];
            int imagewidth = image.getWidth();
            int imageheight = image.getHeight();
            short isReversed = upLayerIds[(i << 2) + 3];
            if(isOnScreen(xinit, yinit, imagewidth, imageheight))
                drawTile(g, image, xinit - Camera.cameraX, yinit - Camera.cameraY, imagewidth, imageheight, isReversed);
        }

    }

    private static void drawGroundLayer(Graphics g)
    {
        if(groundImg.length == 0)
            return;
        g.setClip(0, 0, screenWidth, screenHeight);
        for(int i = 0; i < groundIds.length >> 2; i++)
        {
            short shortIndex = groundIds[i << 2];
            // The index comes from loadLayerData, so it is the image's position in groundImg, not
            // its file id.
            Image image = groundImg[shortIndex];
            short xinit = groundIds[(i << 2) + 1];
            short yinit = groundIds[(i << 2) + 2];
            int imagewidth = image.getWidth();
            int imageheight = image.getHeight();
            short isReversed = groundIds[(i << 2) + 3];
            if(isOnScreen(xinit, yinit, imagewidth, imageheight))
                drawTile(g, image, xinit - Camera.cameraX, yinit - Camera.cameraY, imagewidth, imageheight, isReversed);
        }

    }

    private static void drawWallLayer(Graphics g)
    {
        // Records how far the loop got and is printed if an exception ends wall drawing; the
        // exception is caught here, so the ground and up layers still draw.
        int debug = 0;
        try
        {
            if(wallImg.length == 0)
                return;
            g.setClip(0, 0, screenWidth, screenHeight);
            for(int i = 0; i < wallIds.length >> 2; i++)
            {
                debug = 1;
                short shortIndex = wallIds[i << 2];
                debug = 2;
                Image image = wallImg[shortIndex];
                debug = 3;
                short xinit = wallIds[(i << 2) + 1];
                short yinit = wallIds[(i << 2) + 2];
                debug = 4;
                int imagewidth = image.getWidth();
                int imageheight = image.getHeight();
                short isReversed = wallIds[(i << 2) + 3];
                if(isOnScreen(xinit, yinit, imagewidth, imageheight))
                    drawTile(g, image, xinit - Camera.cameraX, yinit - Camera.cameraY, imagewidth, imageheight, isReversed);
            }

        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer()).append("drawWallLayer error = ").append(e).append(debug).toString());
        }
    }

    private static void drawFarLayer(Graphics g)
    {
        // Only image 0 of the far layer is used, tiled across the screen with the same count rule
        // as the back layer.
        if(farLayerImg.length == 0)
            return;
        if(farLayerImg[0] == null)
            return;
        g.setClip(0, 0, screenWidth, screenHeight);
        int k = farLayerImg[0].getWidth();
        int l = farLayerImg[0].getHeight();
        int m = screenWidth / k + 1;
        if(m * k - screenWidth < k)
            m++;
        // per map: vertical offset, scroll speed, vertical repeat flag
        short offsetY = farLayerInfo[Camera.stage * 3];
        short farLayerMove = farLayerInfo[Camera.stage * 3 + 1];
        short c = farLayerInfo[Camera.stage * 3 + 2];
        int rows = 1;
        // With the repeat flag set, rows is map height divided by image height, rounded up: 500 over
        // 240 gives 3. Otherwise there is a single row.
        if(c > 0)
        {
            rows = mapHeight / l;
            if(mapHeight % l != 0)
                rows++;
        }
        int mapMove;
        // A speed of 0 or more moves a fixed step in the camera's direction: speed 2 with
        // cameraDelta -5 gives -2. A negative speed adds its size to cameraDelta: speed -2 with
        // cameraDelta -5 gives -3, and with cameraDelta 0 the layer still drifts 2 each call.
        if(farLayerMove >= 0)
        {
            if(Camera.cameraDelta > 0)
                mapMove = farLayerMove;
            else
            if(Camera.cameraDelta < 0)
                mapMove = -farLayerMove;
            else
                mapMove = 0;
        } else
        {
            mapMove = -farLayerMove + Camera.cameraDelta;
        }
        // The offset changes once per call, so the drift rate depends on how often draw runs; the
        // clamp keeps it from going below 0.
        backgroundOffsetX += mapMove;
        if(backgroundOffsetX <= 0)
            backgroundOffsetX = 0;
        // Only the remainder matters because the tiles repeat: offset 250 with tiles 100 wide
        // gives 50, so tiles start at -50, 50, 150.
        int difStartX = backgroundOffsetX % k;
        // Rows are drawn bottom to top and columns right to left; each row sits offsetY plus i*l
        // from the top, minus cameraY.
        for(int i = rows - 1; i >= 0; i--)
        {
            for(int j = m - 1; j >= 0; j--)
                g.drawImage(farLayerImg[0], j * k - difStartX, (0 + offsetY - Camera.cameraY) + i * l, 20);

        }

    }

    /**
     * Flag 0 draws the image plainly, 1 passes transform 1 to GameUtil.drawTransformed, and any
     * other value draws nothing.
     */
    private static void drawTile(Graphics g, Image image, int x, int y, int w, int h, int isReversed)
    {
        if(isReversed == 0)
        {
            GameUtil.drawTransformed(g, 0, 0, w, h, x, y, 0, image);
            return;
        }
        if(isReversed == 1)
        {
            GameUtil.drawTransformed(g, 0, 0, w, h, x, y, 1, image);
            return;
        } else
        {
            return;
        }
    }

    private static boolean isOnScreen(int xinit, int yinit, int imagewidth, int imageheight)
    {
        // Edges are inclusive: with cameraX 100 and screen width 240, a tile starting at x 340
        // still counts as on screen.
        return xinit <= Camera.cameraX + screenWidth && xinit + imagewidth >= Camera.cameraX && yinit <= Camera.cameraY + screenHeight && yinit + imageheight >= Camera.cameraY;
    }

    private static void loadImages()
    {
        int debug = 0;
        try
        {
            // Drops references to the previous images and asks for a collection before the new set
            // loads.
            wallImg = null;
            farLayerImg = null;
            backLayerImg = null;
            groundImg = null;
            upLayerImg = null;
            System.gc();
            debug = 1;
            // Images load from /map/<map id>/<image id>.png, with the map id taken from mapIdList
            // at Camera.stage.
            String strPath = (new StringBuffer()).append("/map/").append(mapIdList[Camera.stage]).append("/").toString();
            for(int i = 0; i < mapLayerList.length; i++)
            {
                // The row index decides the layer; rows past 5 match no case and are skipped.
                switch(i)
                {
                case 0:
                    debug = 1;
                    backLayerImg = new Image[mapLayerList[i].length];
                    // File names are the ids from the layer row, so id 12 in folder 3 loads
                    // /map/3/12.png.
                    for(int j = 0; j < backLayerImg.length; j++)
                        if(backLayerImg[j] == null)
                            backLayerImg[j] = Image.createImage((new StringBuffer()).append(strPath).append(mapLayerList[i][j]).append(".png").toString());

                    System.out.println((new StringBuffer()).append("backLayerImg.length=").append(backLayerImg.length).toString());
                    break;

                case 1:
                    debug = 2;
                    farLayerImg = new Image[mapLayerList[i].length];
                    for(int j = 0; j < farLayerImg.length; j++)
                        if(farLayerImg[j] == null)
                            farLayerImg[j] = Image.createImage((new StringBuffer()).append(strPath).append(mapLayerList[i][j]).append(".png").toString());

                    System.out.println((new StringBuffer()).append("farLayerImg.length=").append(farLayerImg.length).toString());
                    break;

                case 2:
                    debug = 3;
                    wallImg = new Image[mapLayerList[i].length];
                    for(int j = 0; j < wallImg.length; j++)
                        if(wallImg[j] == null)
                            wallImg[j] = Image.createImage((new StringBuffer()).append(strPath).append(mapLayerList[i][j]).append(".png").toString());

                    System.out.println((new StringBuffer()).append("wallImg.length=").append(wallImg.length).toString());
                    break;

                case 3:
                    debug = 4;
                    groundImg = new Image[mapLayerList[i].length];
                    for(int j = 0; j < groundImg.length; j++)
                        if(groundImg[j] == null)
                            groundImg[j] = Image.createImage((new StringBuffer()).append(strPath).append(mapLayerList[i][j]).append(".png").toString());

                    System.out.println((new StringBuffer()).append("groundImg.length=").append(groundImg.length).toString());
                    break;

                case 4:
                    debug = 5;
                    upLayerImg = new Image[mapLayerList[i].length];
                    for(int j = 0; j < upLayerImg.length; j++)
                        if(upLayerImg[j] == null)
                            upLayerImg[j] = Image.createImage((new StringBuffer()).append(strPath).append(mapLayerList[i][j]).append(".png").toString());

                    System.out.println((new StringBuffer()).append("upLayerImg.length=").append(upLayerImg.length).toString());
                    break;

                case 5:
                    debug = 6;
                    closeLayerImg = new Image[mapLayerList[i].length];
                    for(int j = 0; j < closeLayerImg.length; j++)
                        if(closeLayerImg[j] == null)
                            closeLayerImg[j] = Image.createImage((new StringBuffer()).append(strPath).append(mapLayerList[i][j]).append(".png").toString());

                    System.out.println((new StringBuffer()).append("closeLayerImg.length=").append(closeLayerImg.length).toString());
                    break;
                }
            }

        }
        catch(Exception e)
        {
            // Any failed image ends loading for all later images; arrays not yet reached keep the
            // null set above.
            System.out.println((new StringBuffer()).append("load map images error = ").append(e).append(debug).toString());
        }
    }

    private static void loadLayerData()
    {
        int debug = 0;
        try
        {
            // One Vector per layer. More than six rows, or reaching a row that was never built,
            // throws and is caught below, which leaves the remaining id arrays as they were.
            Vector v[] = new Vector[6];
            debug = 1;
            for(int i = 0; i < mapLayerList.length; i++)
            {
                v[i] = new Vector();
                for(int j = 0; j < mapLayerList[i].length; j++)
                {
                    // records of 4 shorts: image id, x, y, flip; the id is replaced by the layer's image index
                    for(int k = 0; k < mapTileList.length >> 2; k++)
                    {
                        // Every tile record is scanned once per image id, so output is grouped by
                        // the layer's id order, not record order. Ids {7, 3} with records
                        // (3,10,20,0) and (7,5,5,1) give (0,5,5,1) then (1,10,20,0), and an id
                        // listed twice yields its records twice.
                        if(mapTileList[k << 2] == mapLayerList[i][j])
                        {
                            debug = 12;
                            // Values go into the Vector as strings and are parsed back into shorts
                            // below.
                            for(int l = 0; l < 4; l++)
                                if(l == 0)
                                    v[i].addElement((new StringBuffer()).append("").append(j).toString());
                                else
                                    v[i].addElement((new StringBuffer()).append("").append(mapTileList[(k << 2) + l]).toString());

                        }
                    }

                }

            }

            debug = 2;
            for(int i = 0; i < v.length; i++)
                switch(i)
                {
                case 0:
                    debug = 21;
                    backLayerIds = new short[v[i].size()];
                    for(int k = 0; k < v[i].size(); k++)
                        backLayerIds[k] = Short.parseShort(v[i].elementAt(k).toString());

                    break;

                case 1:
                    debug = 22;
                    farLayerIds = new short[v[i].size()];
                    for(int k = 0; k < v[i].size(); k++)
                        farLayerIds[k] = Short.parseShort(v[i].elementAt(k).toString());

                    break;

                case 2:
                    debug = 23;
                    wallIds = new short[v[i].size()];
                    for(int k = 0; k < v[i].size(); k++)
                    {
                        wallIds[k] = Short.parseShort(v[i].elementAt(k).toString());
                        // Wall placements are also printed to the console as they are stored.
                        System.out.print((new StringBuffer()).append(wallIds[k]).append(",").toString());
                    }

                    System.out.println();
                    break;

                case 3:
                    debug = 24;
                    groundIds = new short[v[i].size()];
                    for(int k = 0; k < v[i].size(); k++)
                        groundIds[k] = Short.parseShort(v[i].elementAt(k).toString());

                    break;

                case 4:
                    debug = 25;
                    upLayerIds = new short[v[i].size()];
                    for(int k = 0; k < v[i].size(); k++)
                        upLayerIds[k] = Short.parseShort(v[i].elementAt(k).toString());

                    break;

                case 5:
                    debug = 26;
                    closeLayerIds = new short[v[i].size()];
                    for(int k = 0; k < v[i].size(); k++)
                        closeLayerIds[k] = Short.parseShort(v[i].elementAt(k).toString());

                    break;
                }

        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer()).append("err:").append(e).append(",debug=").append(debug).toString());
            e.printStackTrace();
        }
    }

}
