/*
 * Collectible items that fall, land, and later float up and blink before they vanish, drawn from
 * part-based animations read from resources. loadGoodsData must run first: it fills the shared
 * partData, frameData and animData tables and the images array, which setup, startDisappear and
 * render read by item kind, originY. Each item passes through stateIndex -1 (inactive), 0 (falling
 * under extraSpeed until it lands) and 1 (disappearing, set by startDisappear); update advances
 * the state and render advances the animation frame on each call. loadGoodsInfo separately keeps
 * one stage's record from another resource in goodsInfo.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Trap extends Sprite
{
    private static Image[] images=new Image[10];    //物品图片
    static final int[] defaultStats = { 10, 30, 50, 20, 20, 100, 1, 60, -1,
						    -1 };

    // 每种物品的宽和高
    private static int[] sizes={20,20,20,20,20,20,20,20,20,20,20,20,20,20,20,20,20,20,20,20};
    /**
     * Per-kind tables from /data/goods, indexed [kind][entry][value]: partData entries are source
     * regions (x, y, width, height), frameData entries hold four shorts per part, and animData
     * holds one frame-index sequence per state.
     */
    private static short[][][] partData = null;
    private static short[][][] frameData = null;
    private static short[][][] animData = null;
    private static int[] goodsInfo = null;
    private boolean visible; //显示
    /**
     * Current animation as indices into frameData[originY], chosen by stateIndex.
     */
    private short[] frames;
    /**
     * Counts down in state 1; only setup sets it to 10.
     */
    private int disappearTimer;
    // 初始化数据
    public Trap() {
        // -1 marks the item inactive, so update and render do nothing until setup runs.
        stateIndex = -1;
    }

    public final void setup(int originX, int originY, int posX, int posY) {
        this.originX = originX;
        this.originY = originY;
        this.stateIndex = 0;
        this.posX = posX;
        this.posY = posY;
        // originY is the item kind. sizes holds width,height pairs and images has 10 slots, so it
        // must be 0..9 and must also index the loaded data.
        this.width = sizes[this.originY*2];
        this.height = sizes[this.originY*2+1];
        this.disappearTimer = 10;
        this.frame = 0;
        setFrames(animData[this.originY], this.stateIndex);
        this.visible=true;
    }

    public final void startDisappear(int value) {
        this.frame = 0;
        // disappearTimer is not reset here, so the countdown starts from the value setup gave.
        this.stateIndex = 1;
        setFrames(animData[this.originY], this.stateIndex);
    }

    public final void setVelocity(int moveX, int moveY) {
        this.moveX = moveX;
        this.moveY = moveY;
    }

    /**
     * An index outside frameSet leaves frames as it was, which is null for an item that has never
     * been set up.
     */
    private void setFrames(short[][] frameSet, int index) {
        if(index>=0 && index<frameSet.length)
        {
                this.frames = frameSet[index];
        }
    }

    /**
     * Added to moveY on every state-0 update, acting as a downward acceleration; it is 0 until
     * setExtraSpeed sets it to 2.
     */
    private int extraSpeed;
    public final void setExtraSpeed(int value) {
        extraSpeed = 2;
    }

    private void move() {
        this.posY += this.moveY;
        // The horizontal step is dropped when Camera.canMove refuses it; the vertical step
        // always applies.
        if (Camera.canMove(this.posX, this.moveX)) {
            this.posX += this.moveX;
        } 
    }

    public final void render(Graphics gfx) {
            if(stateIndex!=-1){
                if(visible)
                {
                    if(frame>=0)
                    {
                        // Each frameData entry holds groups of four shorts: image index, signed
                        // 1-based part index, x offset and y offset.
                        short trapFrame = frames[frame];
                        short[] imgFrame = frameData[originY][trapFrame];
                        for (int n = 0; n < imgFrame.length >> 2; n++)
                        {
                            short imgPartIndex = imgFrame[(n << 2) + 1];
                            int partIndex = Math.abs(imgPartIndex);
                            short[] imageRect = partData[originY][partIndex - 1]; //得到某个裂图图片的边界
                            byte transform=-1;//翻转方式
                            // Positive part indices get transform 0 and negative ones 1;
                            // drawFrameFlipH swaps these, so positive parts are drawn mirrored
                            // through drawRegion and negative ones as stored.
                            if (imgPartIndex > 0)
                            {
                                transform=0;
                            }
                            else if (imgPartIndex < 0)
                            {
                                transform=1;
                            }
                            short imgIndex = imgFrame[n << 2];
                            Image img;
                            if((img=images[imgIndex])!=null){
                                // The x offset and the part width are subtracted from the screen
                                // position, mirroring the layout to match; posY is the item's
                                // bottom edge, as getBounds also assumes.
                                GameUtil.drawFrameFlipH(gfx, imageRect, posX - Camera.cameraX - imgFrame[(n << 2) + 2] - imageRect[2],
                                                            posY - Camera.cameraY +imgFrame[(n << 2) + 3], transform,img);
                            }else
                            {
                                System.out.println("image not found = " + imgFrame[n << 2]);
                            }
                        }
                    }
                }
                // The frame advances on every render call while active, visible or not, and wraps
                // to 0.
                frame++;
                if(frame >= frames.length)
                    frame=0;
            }
        }

    public final void update() {
        switch(stateIndex){
                case -1:
                    break;
                case 0:
                        move();
			// move applies the old velocity first, then extraSpeed is added for the next step.
			setVelocity(this.moveX, this.moveY + extraSpeed);
			// Landing counts only while moving down; the item then sits at GameMap.getMapType() and
			// stops.
			if (this.posY >= GameMap.getMapType() && this.moveY >= 0)
                        {
				this.posY = GameMap.getMapType();
				this.moveX = 0;
                                this.moveY = 0;
			}
                        break;
                case 1:
                    // Starting from 10, the item rises 5 pixels on each of the next 9 updates (45
                    // in all), holds still while the timer runs from 0 down to -9, and turns
                    // inactive at -10, 20 updates after startDisappear.
                    disappearTimer--;
                    if (disappearTimer <= 0) {
                        setVelocity(0, 0);
                        if (disappearTimer <= -10)
                                stateIndex = -1;
                    } else {
                        setVelocity(0, -5);
                        move();
                    }
                    // 消失时闪烁
                    if (disappearTimer % 3==0) {
                        // Hidden whenever the timer is a multiple of 3 (9, 6, 3, 0, -3 and so on,
                        // since Java's % gives 0 for -3), which makes the item blink.
                        visible=false;
                        break;
                    } else {
                        visible=true;
                        break;
                    }
        }
    }

    public final int[] getBounds()
    {
        int[] bounds = new int[4];
        // The box is centred on posX with posY as its bottom: width 20 at posX 100 spans 90 to
        // 110.
        bounds[0] = this.posX - (this.width >> 1); //X坐标
        bounds[1] = this.posY - this.height; //Y坐标
        bounds[2] = this.width; //W宽度
        bounds[3] = this.height; //H高度
        return bounds;
    }

    public final boolean isActive()
    {
        if (this.stateIndex != -1) {
            return true;
        }
        return false;
    }

    public static void loadGoodsData() {
        try {
                // Stream layout: three blocks (parts, frames, animations), each an int kind count,
                // then per kind an int entry count, then per entry an int length followed by that
                // many shorts.
                DataInputStream dis= new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/data/goods"));
                int l = dis.readInt();
                partData = new short[l][][];
                int i;
                for (i = 0; i < partData.length; i++) {
                        l = dis.readInt();
                        partData[i] = new short[l][];
                        for (int j = 0; j < partData[i].length; j++) {
                                l = dis.readInt();
                                partData[i][j] = new short[l];
                                for (int k = 0; k < partData[i][j].length; k++) partData[i][j][k] = dis.readShort();
                        }
                }
                l = dis.readInt();
                frameData = new short[l][][];
                for (i = 0; i < frameData.length; i++) {
                        l = dis.readInt();
                        frameData[i] = new short[l][];   //帧
                        for (int j = 0; j < frameData[i].length; j++) {
                                l = dis.readInt();
                                frameData[i][j] = new short[l];
                                for (int k = 0; k < frameData[i][j].length; k++) frameData[i][j][k] = dis.readShort();
                        }
                }
                l = dis.readInt();
                animData = new short[l][][];
                for (i = 0; i < animData.length; i++) {
                        l = dis.readInt();
                        animData[i] = new short[l][];   //动画
                        for (int j = 0; j < animData[i].length; j++) {
                                l = dis.readInt();
                                animData[i][j] = new short[l];  //帧号
                                for (int k = 0; k < animData[i][j].length; k++) animData[i][j][k] = dis.readShort();
                        }
                }
                dis.close();
        } catch (Exception e) {
                // On failure the tables keep whatever had been read, and the images are still
                // loaded below.
                System.out.println("load_Goods_Data_error" + e);
        }
        System.out.println("goodData success");
        // Only empty slots are filled, so repeated calls do not reload images; a failed load
        // leaves the slot null, which render reports.
        for(int i=0;i<images.length;i++) {
            if(images[i]==null)
            {
                images[i]=GameUtil.loadImage("/goods/" + i + ".png");
            }
        }
    }

    public static void loadGoodsInfo(int stage) {
        try {
                DataInputStream dis= new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/data/goodsInfo"));
                // The first int is read and discarded; count records follow, each an int length
                // and that many shorts.
                dis.readInt();
                int count = dis.readInt();
                // Every record is read through so the stream stays aligned, but only the one at
                // index stage is kept, widened to int.
                for (int j = 0; j < count; j++) {
                        // If stage is not below count, goodsInfo keeps its previous contents.
                        if(j == stage)
                        {
                                int l = dis.readInt();
                                goodsInfo = new int[l];  
                                for (int k = 0; k < l; k++) 
                                {
                                        goodsInfo[k] = dis.readShort();
                                }
                        }
                        else
                        {
                                int l = dis.readInt();
                                for (int k = 0; k < l; k++) 
                                {
                                        dis.readShort();
                                }

                        }
                }
                dis.close();
        } catch (Exception e) {
                System.out.println("load trap info error" + e + 0);
        }
    }
}
