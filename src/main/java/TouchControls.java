import javax.microedition.lcdui.Graphics;

public class TouchControls {
    public TouchControls(Camera camera) {
    }

    static void reset() {
    }

    static boolean load() {
        return false;
    }

    final void onKeyPressed(int keyCode) {
    }

    final void paint(Graphics g) {
    }
}
