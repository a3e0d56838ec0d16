/*
 * Ties the canvas to the MIDlet lifecycle. startApp builds the canvas and display only on its
 * first call, so a resume does not rebuild them; pauseApp forwards hideNotify, and destroyApp
 * calls Display2.release.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class PlatformMIDlet
    extends javax.microedition.midlet.MIDlet
{

	/**
	 * Reassigned on every startApp call so that other code can reach the MIDlet statically.
	 */
	public static PlatformMIDlet instance;
    public static Display display;
    private static Display2 canvas;



    protected final void startApp()
    {

	instance = this;
	
        if(display == null)
        {
            canvas = new Display2();
            display = Display.getDisplay(this);

            // Request fullscreen mode before showing the canvas
            canvas.setFullScreenMode(true);

            display.setCurrent(canvas);
            canvas.init();
        }
    }

    protected final void pauseApp()
    {
        if(canvas != null)
        {
            canvas.hideNotify();
        }
    }

    protected final void destroyApp(boolean unconditional)
    {
        Display2.release();
    }
}
