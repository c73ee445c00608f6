/**
 * Base for Slope and Actor, holding position, size and per-tick movement.
 */
public class Sprite {
    private static Camera screen;
    int stateIndex;
    int frame;
    int originX, originY;
    protected int posX, posY;
    protected int width, height;
    int moveX, moveY;

    /**
     * The camera is static and shared by every sprite.
     */
    static void setScene(Camera camera) {
        screen = camera;
    }

}
