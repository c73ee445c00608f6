/**
 * Holds position, size, motion, frame and state fields, plus one camera shared by every sprite.
 */
public class Sprite {
    static Camera camera;
    int stateIndex;
    int frame;
    int originX, originY;
    protected int posX, posY;
    protected int width, height;
    int moveX, moveY;

    static void setScene(Camera camera) {
        Sprite.camera = camera;
    }

}
