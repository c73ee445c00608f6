/*
 * An animated non-player character whose look comes from static per-type tables, all indexed by
 * the type stored in originY. npcAniFrames gives the frame sequence, npcSrcPoint gives the source
 * rectangles within a strip image, and npcCdPoint gives four shorts per frame. setup fills a slot
 * with slot number, type, state and position. update moves only types 0 and 1, and render hands
 * off to the inherited draw while the state is not -1. Images come from a shared static array
 * filled by loadActorImages.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Npc extends Actor
{

    private static final int npcStatus[][] = {
        {
            1, 100, 0, 160, 0, 250, 0, 160
        }, {
            2, 150, 0, 160
        }, {
            3, 150, 0, 160
        }
    };
    /**
     * Sized to npcStatus's three rows, so loadActorImages loads N0 to N2 and getImage throws for
     * any index of 3 or more.
     */
    private static Image npcImages[] = new Image[npcStatus.length];
    private static final int npcAsks[] = {
        0, -1, -1, -1, -1, -1, -1, -1, -1, 1, -1, -1, -1, -1, -1, 2, 
        -1, -1, -1, -1, -1, -1
    };
    private static final String npcDialog[][] = {
        {}, {}, {}, {}
    };
    private int frameIndex;
    private short frames[];
    private static final short npcAniFrames[][][] = {
        {
            {
                0, 1, 2, 3, 4, 5
            }
        }, {
            {
                0, 1, 2, 3, 4, 5
            }
        }, {
            {
                0, 1, 2, 3, 4, 5, 6, 7
            }
        }, {
            {
                0
            }
        }, {
            {
                0
            }
        }, {
            {
                0
            }
        }, {
            {
                0
            }
        }
    };
    private static final short npcCdPoint[][][] = {
        {
            {
                0, 1, -15, -18
            }, {
                0, 1, -15, -18
            }, {
                0, 1, -15, -18
            }, {
                0, 1, -15, -18
            }, {
                0, 1, -15, -18
            }, {
                0, 1, -15, -18
            }
        }, {
            {
                1, 1, -11, -25
            }, {
                1, 1, -11, -25
            }, {
                1, 1, -11, -25
            }, {
                1, 1, -11, -25
            }, {
                1, 1, -11, -25
            }, {
                1, 1, -11, -25
            }
        }, {
            {
                2, 1, -12, -28
            }, {
                2, 1, -12, -30
            }, {
                2, 1, -14, -30
            }, {
                2, 1, -13, -30
            }, {
                2, 1, -12, -30
            }, {
                2, 1, -12, -30
            }, {
                2, 1, -12, -30
            }, {
                2, 1, -13, -28
            }
        }, {
            {
                0, 1, -15, -40
            }
        }, {
            {
                1, 1, -17, -47
            }
        }, {
            {
                2, 1, -17, -33
            }
        }, {
            {
                3, 1, -17, -47
            }
        }
    };
    /**
     * Four shorts per frame: x, y, width and height within the strip. Each x is the previous x
     * plus its width, e.g. 0+29 = 29 and 29+29 = 58.
     */
    private static final short npcSrcPoint[][][] = {
        {
            {
                0, 0, 29, 18
            }, {
                29, 0, 29, 18
            }, {
                58, 0, 31, 18
            }, {
                89, 0, 31, 18
            }, {
                120, 0, 29, 18
            }, {
                149, 0, 30, 18
            }
        }, {
            {
                0, 0, 22, 25
            }, {
                22, 0, 21, 18
            }, {
                43, 0, 23, 25
            }, {
                66, 0, 22, 25
            }, {
                88, 0, 22, 25
            }, {
                110, 0, 22, 25
            }
        }, {
            {
                0, 0, 28, 30
            }, {
                28, 0, 28, 30
            }, {
                56, 0, 26, 30
            }, {
                82, 0, 24, 30
            }, {
                106, 0, 25, 30
            }, {
                131, 0, 24, 30
            }, {
                155, 0, 25, 30
            }, {
                180, 0, 28, 30
            }
        }, {
            {
                0, 0, 24, 42
            }
        }, {
            {
                0, 0, 79, 49
            }
        }, {
            {
                0, 0, 29, 33
            }
        }, {
            {
                0, 0, 39, 47
            }
        }
    };

    public Npc()
    {
        // -1 marks the slot as unused, which isActive and render test for.
        stateIndex = -1;
    }

    /**
     * type must be 0 to 6, or the table lookups below throw.
     */
    public final void setup(int slot, int type, int state, int x, int y)
    {
        // The inherited originX and originY hold the slot and the type here, and every table
        // lookup uses originY.
        originX = slot;
        originY = type;
        stateIndex = state;
        posX = x;
        posY = y;
        // Only the first sequence of the type is used, and frameIndex restarts at 0.
        frames = npcAniFrames[originY][0];
        frameIndex = 0;
    }

    public final boolean isActive()
    {
        return stateIndex != -1;
    }

    public final void update()
    {
        switch(originY)
        {
        default:
            break;

        case 0:
        case 1:
            // Types 0 and 1 have posY pinned to the map type on each update and advance by the
            // inherited moveX. Type 2 falls through to default and, like types 3 to 6, does not
            // move.
            if(posY != GameMap.getMapType())
                posY = GameMap.getMapType();
            posX += moveX;
            break;

        case 3:
            return;

        case 4:
            return;

        case 5:
        case 6:
            return;
        }
    }

    public final void render(Graphics g)
    {
        if(stateIndex == -1)
            return;
        draw(g);
    }

    public final int getFrame()
    {
        // Indexes with the inherited frame field, not frameIndex.
        return frames[frame];
    }

    public final short[] getPose(int i)
    {
        return npcCdPoint[originY][i];
    }

    public final short[] getAnimFrame(int i)
    {
        // The argument is one-based and its sign is dropped: 3 and -3 both give row 2, while 0
        // gives index -1 and throws.
        return npcSrcPoint[originY][Math.abs(i) - 1];
    }

    public final Image getImage(int i)
    {
        return npcImages[i];
    }

    public static void loadActorImages()
    {
        for(int i = 0; i < npcImages.length; i++)
            npcImages[i] = GameUtil.loadImage((new StringBuffer()).append("/npc/N").append(i).append(".png").toString());

    }
}
