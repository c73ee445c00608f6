/*
 * Loads shared trap animation tables and images from resources and runs each trap instance as a
 * small state machine keyed by its type (originY) and state (stateIndex). configure activates an
 * instance. update then moves it and changes its state according to its type, and paint draws the
 * current frame and advances the animation. paint returns any finished state other than 4 to state
 * 0, while state 4 loops. setState is where frame sequences are swapped, state 3 takes 10 hp, and
 * entry to state 4 is reported to the mission. loadTrapResources fills the static tables that
 * every instance reads, so it must run before setState or paint.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animated trap; stateIndex holds the state, -1 being inactive. originY picks the row in cartoonFrames,
 * trapEffectFrames, trapFrames and typeSizes, so it must be below the trap count read from
 * /data/trap.
 */
public final class TrapSprite extends Sprite
{
    public TrapSprite()
    {
        stateIndex = -1;
    }

    /**
     * 0 mirrors drawing in paint and means leftward movement for type 3; 1 draws unmirrored and
     * means rightward movement.
     */
    private int facing;
    int hp;
    /**
     * Counts ticks of type 3's idle and walk phases; reset by configure and at each phase change.
     */
    private int ticks;
    private boolean triggered;
    /**
     * Counts ticks of type 0's wait before firing, in states 0 and 3.
     */
    private int idleTicks;
    private static Image trapImages[];
    /**
     * Spawn x that type 3 wanders around, reversing once it is more than 20 pixels away.
     */
    private int startX;
    static int trapInfoCount;
    /**
     * Holds the record picked by loadTrapInfo; it keeps its previous value if the requested id is
     * not in the file.
     */
    public static int levelTrapInfo[] = null;
    /**
     * Indexed [type][frame]; each entry is frame data passed to GameUtil.drawFrame, referenced
     * 1-based from trapEffectFrames parts.
     */
    private static short trapFrames[][][] = null;
    /**
     * Indexed [type][group]; each group is a run of four-short parts, laid out as described in
     * paint.
     */
    private static short trapEffectFrames[][][] = null;
    /**
     * Indexed [type][state]; each entry lists one trapEffectFrames group index per animation
     * frame.
     */
    private static short cartoonFrames[][][] = null;
    static final int trapStats[][] = {
        {
            5, 200, -1, 6, 1300, -1
        }, {
            6, 500, -1, 5, 900, -1
        }, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], {
            5, 200, -1, 6, 1100, -1
        }, {
            6, 500, -1, 5, 900, -1
        }, new int[0], {
            5, 200, -1, 6, 600, -1
        }, {
            6, 500, -1, 5, 800, -1
        }, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]
    };
    int velocityX;
    private int velocityY;
    private short frameSequence[];
    /**
     * Left end of the 60-pixel back-and-forth that type 2 makes after being destroyed.
     */
    private int turnX = 0;
    /**
     * Width and height pairs per type for getTypeBox, so only types 0 to 3 have entries.
     */
    static final int typeSizes[] = {
        53, 26, 121, 73, 313, 38, 1, 1
    };

    static 
    {
        // Image slots filled from /trap/0.png to /trap/3.png; the image index in every part must
        // be below 4.
        trapImages = new Image[4];
    }

    public final void configure(int slot, int type, int velY, int spawnX, int spawnY, int w, int h, int face, int health)
    {
        originX = slot;
        originY = type;
        stateIndex = 0;
        posX = spawnX;
        posY = spawnY;
        width = w;
        height = h;
        facing = face;
        hp = health;
        frame = 0;
        // Resets frame and loads state 0's sequence, so type must index cartoonFrames or setState
        // only logs the exception.
        setState(stateIndex);
        // Taken after posX is set, so type 3 wanders around the spawn point.
        startX = posX;
        ticks = 0;
        triggered = false;
    }

    public final void setState(int newState)
    {
        try
        {
            frame = 0;
            stateIndex = newState;
            // Inactive (-1) has no sequence; frameSequence keeps the old one, and paint skips
            // inactive traps.
            if(stateIndex != -1)
                frameSequence = cartoonFrames[originY][stateIndex];
            switch(stateIndex)
            {
            default:
                break;

            // State 3 is a hit: types 0 to 2 lose 10 hp each time it is entered, so a trap with 30
            // hp dies on the third hit.
            case 3:
                switch(originY)
                {
                default:
                    break;

                case 0:
                    hp -= 10;
                    if(hp <= 0)
                    {
                        hp = 0;
                        // The nested call switches to state 4's sequence and reports the kill
                        // before this switch breaks, leaving stateIndex at 4.
                        setState(4);
                        // A destroyed type 0 releases a drop of kind 6 at its position, only when
                        // Camera.drops has a free slot.
                        int idx = Camera.findFreeSlot(Camera.drops);
                        if(idx >= 0)
                            Camera.drops[idx].start(6, posX, posY, facing);
                    }
                    break;

                case 1:
                    hp -= 10;
                    if(hp <= 0)
                    {
                        hp = 0;
                        setState(4);
                    }
                    break;

                case 2:
                    hp -= 10;
                    if(hp <= 0)
                    {
                        hp = 0;
                        // Anchors the patrol update runs for type 2 in state 4.
                        turnX = posX;
                        setState(4);
                    }
                    break;
                }
                break;

            case 4:
                // Every type entering state 4 reports action 6 with its type to the mission.
                Camera.mission.onAction(6, originY);
                switch(originY)
                {
                default:
                    break;

                case 3:
                    facing = 1;
                    // Flings type 3 rightward and upward; with both random draws at 0 the velocity
                    // is (2, -4) per tick.
                    setVelocity(2 + GameUtil.randomInt(3), -(4 + GameUtil.randomInt(5)));
                    break;
                }
                break;
            }
        }
        catch(Exception e)
        {
            // Logs the table size and indices so an out-of-range type or state can be traced; the
            // trap keeps the new stateIndex.
            System.out.println((new StringBuffer()).append("cartoon_data.len=").append(cartoonFrames.length).append(",type=").append(originY).append(",state=").append(stateIndex).toString());
            e.printStackTrace();
        }
    }

    private void setVelocity(int dx, int dy)
    {
        velocityX = dx;
        velocityY = dy;
    }

    private void advance()
    {
        posY += velocityY;
        posX += velocityX;
    }

    public final void update()
    {
        switch(originY)
        {
        default:
            break;

        case 3:
            // Drawn every tick for type 3 but only used in state 0, where below 10 out of 100
            // flips facing.
            int chance = GameUtil.randomInt(100);
            switch(stateIndex)
            {
            case 0:
                ticks++;
                // The threshold is redrawn each tick, so the idle phase ends somewhere after 50 to
                // 99 ticks.
                if(ticks > 50 + GameUtil.randomInt(50))
                {
                    setState(1);
                    ticks = 0;
                } else
                if(chance < 10)
                    facing = 1 - facing;
                break;

            case 1:
                advance();
                // Moves first with the current velocity, which is still (0, 0) on the first walk
                // tick after idling.
                if(Math.abs(posX - startX) > 20)
                {
                    facing = 1 - facing;
                    if(facing == 0)
                        setVelocity(-(2 + GameUtil.randomInt(3)), 0);
                    else
                        setVelocity(2 + GameUtil.randomInt(3), 0);
                    // The turn-around tick skips the walk-phase counter.
                    break;
                }
                ticks++;
                // Ends the walk after 10 to 39 ticks; otherwise the speed is re-rolled each tick
                // in the facing direction.
                if(ticks > 10 + GameUtil.randomInt(30))
                {
                    setState(0);
                    setVelocity(0, 0);
                    ticks = 0;
                } else
                if(facing == 0)
                    setVelocity(-(2 + GameUtil.randomInt(3)), 0);
                else
                    setVelocity(2 + GameUtil.randomInt(3), 0);
                break;

            case 4:
                // The launch velocity from setState stays constant, with no gravity, until the
                // trap leaves the view; stateIndex is then set directly, without setState.
                advance();
                // deactivate once it leaves the visible area
                if(posX < Camera.cameraX || posX > Camera.cameraX + Camera.viewWidth || posY < Camera.cameraY || posY > Camera.cameraY + Camera.viewHeight)
                    stateIndex = -1;
                break;
            }
            break;

        case 2:
            switch(stateIndex)
            {
            default:
                break;

            case 4:
                // Example with turnX 100: at x 100 it moves right by 1 until x 160, then left by 2
                // until back at 100, keeping its speed in between.
                if(posX <= turnX)
                    setVelocity(1, 0);
                else
                if(Math.abs(posX - turnX) >= 60)
                    setVelocity(-2, 0);
                advance();
                break;
            }
            break;

        case 1:
            // Type 1 moves only while its left edge is left of the view's right edge, stepping 3
            // right and also 2 down while above GameMap.getMapType().
            if(posX - width / 2 < Camera.cameraX + Camera.viewWidth)
            {
                setVelocity(3, 0);
                if(posY < GameMap.getMapType())
                    setVelocity(velocityX, 2);
                advance();
                chance = GameUtil.randomInt(100);
                // A 5 in 100 chance per moving tick to spawn an enemy at its left edge, on the y
                // that GameMap.getMapType() returns.
                if(chance < 5)
                {
                    int slot = Camera.findFreeSlot(Camera.enemies);
                    if(slot >= 0)
                    {
                        try
                        {
                            Camera.enemies[slot].spawn(slot, 1, 0, posX - (width >> 1), GameMap.getMapType(), 0, 1, -1, -1, 0, 10);
                        }
                        catch(Exception ex)
                        {
                            System.out.println((new StringBuffer()).append("track create enemy err:").append(ex).toString());
                            ex.printStackTrace();
                        }
                    }
                }
            } else
            {
                // Only clears velocity; advance is not called, so the trap holds position.
                setVelocity(0, 0);
            }
            break;

        case 0:
            switch(stateIndex)
            {
            default:
                break;

            case 0:
                idleTicks++;
                if(idleTicks >= 50 + GameUtil.randomInt(50))
                {
                    idleTicks = 0;
                    setState(2);
                }
                break;

            case 2:
                // A mine is spawned on every update while in state 2, and state 2 lasts until
                // paint finishes its animation.
                int slot = Camera.findFreeSlot(Camera.mines);
                if(slot >= 0)
                {
                    // Muzzle offset 44 forward and 11 up; with facing 0 at (200, 300) the shot
                    // starts at (156, 289).
                    int offset[] = {44, -11};
                    int shotX = offset[0];
                    int shotY = offset[1];
                    if(facing == 0)
                        shotX = -shotX;
                    shotX += posX;
                    shotY += posY;
                    // The aim angle is taken from the trap's position, not from the muzzle.
                    int angle = GameUtil.angleBetween(posX, posY, Camera.player.posX, Camera.player.posY);
                    Camera.mines[slot].spawnAtAngle(slot, 13, shotX, shotY, angle, 1);
                }
                break;

            // After a hit, type 0 waits again and then fires, unless paint's end of the hit
            // animation returns it to state 0 first.
            case 3:
                idleTicks++;
                if(idleTicks >= 50 + GameUtil.randomInt(50))
                {
                    idleTicks = 0;
                    setState(2);
                }
                break;
            }
            break;
        }
    }

    public final void paint(Graphics g)
    {
        if(stateIndex != -1)
        {
            if(frame >= 0)
            {
                // Maps the animation frame to a part group of this type.
                int group = frameSequence[frame];
                short drawData[] = trapEffectFrames[originY][group];
                // each part: image index, frame index (sign gives flip), offset x, offset y
                for(int i = 0; i < drawData.length >> 2; i++)
                {
                    // Frame index is 1-based; its sign only carries the flip.
                    int frameIdx = drawData[(i << 2) + 1];
                    short draw[] = trapFrames[originY][Math.abs(frameIdx) - 1];
                    int flip = drawData[(i << 2) + 1];
                    // Positive index gives flip 0, negative gives 1, and zero gives -1.
                    if(flip > 0)
                        flip = 0;
                    else
                    if(flip < 0)
                        flip = 1;
                    else
                        flip = -1;
                    int img = drawData[i << 2];
                    if(trapImages[img] != null)
                        switch(facing)
                        {
                        default:
                            break;

                        case 1:
                            GameUtil.drawFrame(g, draw, (posX - Camera.cameraX) + drawData[(i << 2) + 2], (posY - Camera.cameraY) + drawData[(i << 2) + 3], flip, trapImages[img]);
                            break;

                        case 0:
                            // Mirrors the x offset and also subtracts the frame's third value
                            // draw[2] so the part lands on the other side.
                            GameUtil.drawFrameFlipH(g, draw, ((posX - Camera.cameraX) - drawData[(i << 2) + 2]) - draw[2], (posY - Camera.cameraY) + drawData[(i << 2) + 3], flip, trapImages[img]);
                            break;
                        }
                    else
                        System.out.println((new StringBuffer()).append("PIC NOT EXIST ERROR = ").append(drawData[i << 2]).toString());
                }

            }
            // Frames advance once per paint, so animation timing and the state changes below
            // depend on paint being called.
            frame++;
            if(stateIndex != 4)
            {
                boolean looped = false;
                // With a sequence of length 3, frames 0 to 2 are drawn; at 3 the trap falls back
                // to state 0, while state 4 wraps to 0 and loops.
                if(frame >= frameSequence.length)
                {
                    frame = frameSequence.length - 1;
                    looped = true;
                }
                if(looped)
                    setState(0);
            } else
            if(frame >= frameSequence.length)
                frame = 0;
        }
    }

    /**
     * posX is the horizontal centre and posY the bottom; width 40 at (100, 200) with height 30
     * gives {80, 170, 40, 30}.
     */
    public final int[] getHitBox()
    {
        int box[] = new int[4];
        box[0] = posX - (width >> 1);
        box[1] = posY - height;
        box[2] = width;
        box[3] = height;
        return box;
    }

    /**
     * Same layout as getHitBox but sized by type; type 2 at (100, 200) gives {-56, 162, 313, 38}.
     */
    public final int[] getTypeBox()
    {
        int box[] = new int[4];
        int bW = typeSizes[originY << 1];
        int bH = typeSizes[(originY << 1) + 1];
        box[0] = posX - (bW >> 1);
        box[1] = posY - bH;
        box[2] = bW;
        box[3] = bH;
        return box;
    }

    public final boolean isActive()
    {
        if(stateIndex != -1)
            return true;
        else
            return false;
    }

    /**
     * Reads /data/trapInfo and keeps only record trapId; other records are read and dropped to
     * move the stream forward.
     */
    public static void loadTrapInfo(int trapId)
    {
        try
        {
            DataInputStream in = new DataInputStream(java.lang.Runtime.getRuntime().getClass().getResourceAsStream("/data/trapInfo"));
            // The first int is stored as is; the second is the number of length-prefixed records
            // that follow.
            trapInfoCount = in.readInt();
            int count = in.readInt();
            for(int i = 0; i < count; i++)
            {
                if(i == trapId)
                {
                    levelTrapInfo = new int[in.readInt()];
                    for(int j = 0; j < levelTrapInfo.length; j++)
                        levelTrapInfo[j] = in.readShort();

                    continue;
                }
                // skip the data of other traps
                int len = in.readInt();
                for(int j = 0; j < len; j++)
                    in.readShort();

            }

            in.close();
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer()).append("load trap info error").append(e).append(0).toString());
        }
    }

    /**
     * Reads /data/trap as three tables in fixed order, then loads the images; a read error leaves
     * the remaining tables null.
     */
    public static void loadTrapResources()
    {
        try
        {
            DataInputStream in = new DataInputStream(java.lang.Runtime.getRuntime().getClass().getResourceAsStream("/data/trap"));
            // Each table is an int count of types, then per type an int count of entries, then per
            // entry an int length followed by that many shorts.
            trapFrames = new short[in.readInt()][][];
            for(int i = 0; i < trapFrames.length; i++)
            {
                trapFrames[i] = new short[in.readInt()][];
                for(int j = 0; j < trapFrames[i].length; j++)
                {
                    trapFrames[i][j] = new short[in.readInt()];
                    for(int k = 0; k < trapFrames[i][j].length; k++)
                        trapFrames[i][j][k] = in.readShort();

                }

            }

            trapEffectFrames = new short[in.readInt()][][];
            for(int i = 0; i < trapEffectFrames.length; i++)
            {
                trapEffectFrames[i] = new short[in.readInt()][];
                for(int j = 0; j < trapEffectFrames[i].length; j++)
                {
                    trapEffectFrames[i][j] = new short[in.readInt()];
                    for(int k = 0; k < trapEffectFrames[i][j].length; k++)
                        trapEffectFrames[i][j][k] = in.readShort();

                }

            }

            cartoonFrames = new short[in.readInt()][][];
            for(int i = 0; i < cartoonFrames.length; i++)
            {
                cartoonFrames[i] = new short[in.readInt()][];
                for(int j = 0; j < cartoonFrames[i].length; j++)
                {
                    cartoonFrames[i][j] = new short[in.readInt()];
                    for(int k = 0; k < cartoonFrames[i][j].length; k++)
                        cartoonFrames[i][j][k] = in.readShort();

                }

            }

            in.close();
        }
        catch(Exception ex)
        {
            System.out.println((new StringBuffer()).append("load trap res error").append(ex).toString());
        }
        // Images are loaded even when reading the data failed.
        for(int i = 0; i < trapImages.length; i++)
            trapImages[i] = GameUtil.loadImage((new StringBuffer()).append("/trap/").append(i).append(".png").toString());

    }
}
