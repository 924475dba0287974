/*
 * MIDlet entry point: the constructor shows a new GameCanvas, which gets this MIDlet, and the
 * lifecycle callbacks are empty.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMIDlet extends MIDlet
{
    GameCanvas canvas;

    public MainMIDlet()
    {
        Display.getDisplay(this).setCurrent(new GameCanvas(this));
    }

    protected void startApp () throws MIDletStateChangeException
    {

    }

    protected void pauseApp()
    {

    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {

    }

    public final void exit ()
    {
        try
        {
            // If destroyApp throws, notifyDestroyed is skipped and the exception is only printed.
            destroyApp(false);
            notifyDestroyed();
        }
        catch (MIDletStateChangeException ex)
        {
            ex.printStackTrace();
        }
    }
}
