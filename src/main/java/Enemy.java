import javax.microedition.lcdui.Graphics;

public class Enemy extends Actor {
    static short[] spawnData = new short[0];
    static int recordSize = 13;
    static int[] senseBoxes = {0, 0, 0, 0};
    int viewBottom;

    public Enemy() {
        stateIndex = -1;
    }

    public final void spawn(int slot, int type, int anim, int x, int y, int a6, int a7, int a8, int a9, int a10, int a11) {
    }

    public final void update() {
    }

    public final void render(Graphics g) {
    }

    public final boolean isActive() {
        return stateIndex != -1;
    }

    public final boolean hasActorConfig() {
        return false;
    }

    public final void setHit(boolean b) {
    }

    public final boolean canAct() {
        return false;
    }

    public final boolean isDying() {
        return false;
    }

    public final boolean isHurt() {
        return false;
    }

    public final void setMode(int mode) {
    }

    public final void setAlerted(boolean b) {
    }

    public final void setAnimation(int anim) {
    }

    public final void triggerHit() {
    }
}
