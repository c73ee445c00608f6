/*
 * Entry point of the MIDP application. The constructor stores the MIDlet in instance, startApp
 * creates one Camera canvas on first call, shows it and prints platform properties, and quit ends
 * the application through notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MyMIDlet extends MIDlet {
	public static MIDlet instance = null;
    private static Camera canvas = null;

    public MyMIDlet() {
        instance = this;
    }
    
    protected void destroyApp(boolean unconditional) {
    }

    protected void pauseApp() {
    }

    protected void startApp() {
    	
        // startApp can run again after pauseApp, so the existing canvas is reused.
        if (canvas == null)
        	canvas = new Camera();
        Display.getDisplay(instance).setCurrent(canvas);
    	System.out.println("===========================");
        System.out.println(System.getProperty("microedition.profiles"));
        System.out.println(System.getProperty("microedition.configuration"));
        System.out.println(System.getProperty("microedition.locale"));
        System.out.println(System.getProperty("microedition.platform"));
        System.out.println(System.getProperty("microedition.encoding"));
    	System.out.println("===========================");
    }
    
    public final void quit() {
        notifyDestroyed();
    }
}
