/*
 * Holds a door as a rectangle with an open flag, switched between inactive and active through the
 * inherited stateIndex. The constructor and reset set it to -1, configure sets it to 0 along with
 * a new position and size, and isActive tests for -1. The open flag is set from outside through
 * setOpen and read with isOpen, and draw only sets the clip.
 */
import javax.microedition.lcdui.Graphics;

public final class Door extends Sprite
{

    /**
     * Rows hold five values or none; an empty row has length 0, so reading any element from it
     * throws.
     */
    static final int doorStatus[][] = {
        {
            1526, 0, 10, 256, 1
        }, {
            1190, 0, 10, 256, 2
        }, {}, {
            790, 0, 10, 288, 4
        }, {
            990, 0, 10, 256, 5
        }, {}, {
            990, 0, 10, 256, 7
        }, {
            990, 0, 10, 256, 8
        }, {}, {
            1270, 0, 10, 256, 10
        }, {
            1270, 0, 10, 256, 11
        }, {}, {
            780, 0, 10, 384, 13
        }, {
            678, 0, 10, 256, 14
        }, {}, {
            1190, 700, 10, 105, 16
        }, {
            790, 0, 10, 256, 17
        }, {}, {
            1270, 0, 10, 256, 19
        }, {
            1270, 0, 10, 256, 20
        }, {}, {
            1494, 0, 10, 288, 22
        }, {
            1590, 0, 10, 256, 23
        }, {}
    };
    private boolean bOpen;

    public Door()
    {
        reset();
    }

    /**
     * id only reaches the log line and is not stored. Each call activates the door and closes it.
     */
    public final void configure(int x, int y, int width, int height, int id)
    {
        stateIndex = 0;
        posX = x;
        posY = y;
        this.width = width;
        this.height = height;
        bOpen = false;
        System.out.println((new StringBuffer()).append("door: (").append(posX).append(",").append(posY).append(",").append(this.width).append(",").append(this.height).append(",").append(id).append(")").toString());
    }

    public final void draw(Graphics g)
    {
        if(!isActive())
            return;
        // Nothing is painted here; an active door only sets the clip to the camera view.
        g.setClip(0, 0, Camera.viewWidth, Camera.viewHeight);
    }

    public final int[] getBounds()
    {
        // A new array on each call, in x, y, width, height order.
        return (new int[] {
            posX, posY, width, height
        });
    }

    public final void reset()
    {
        bOpen = false;
        stateIndex = -1;
    }

    public final void setOpen(boolean flag)
    {
        bOpen = flag;
    }

    public final boolean isActive()
    {
        return stateIndex != -1;
    }

    public final boolean isOpen()
    {
        return bOpen;
    }

}
