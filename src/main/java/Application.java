/*
 * Runs the game as a MIDlet: the constructor builds the canvas and loads the shared resources, and
 * the first startApp shows the canvas and starts one loop thread. That loop calls
 * GameCanvas.update about frameRate times a second while paused is false and GameCanvas.active is
 * set. It ends the MIDlet once destroyed is set, by destroyApp or by a change to state 30.
 * showNotify and hideNotify switch paused.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Application extends MIDlet
  implements Runnable, CommandListener
{
    public static Application instance;
    public static GameCanvas gameCanvas;
    public static boolean paused;
    public static boolean started;
    public static boolean destroyed;
    public static int frameRate;

    public Application()
    {
        // Set before gameCanvas.init, because GameResources.init reads Application.instance and
        // Application.gameCanvas.
        instance = this;
        destroyed = false;
        paused = false;
        started = false;
        gameCanvas = new GameCanvas();
        gameCanvas.init();
    }

    public final void startApp()
        throws MIDletStateChangeException
    {
        // startApp runs again after each pauseApp; started keeps the game to one loop thread.
        if(!started) {
            started = true;
            GameCanvas.active = true;
            Display.getDisplay(this).setCurrent(gameCanvas);
            (new Thread(this)).start();
        }
        if(GameCanvas.active)
            gameCanvas.showNotify();
    }

    public final void pauseApp()
    {
        if(GameCanvas.active)
            gameCanvas.hideNotify();
    }

    public final void destroyApp(boolean unconditional)
        throws MIDletStateChangeException
    {
        destroyed = true;
    }

    public final void commandAction(Command command, Displayable displayable)
    {
    }

    public final void run()
    {
        frameRate = 10;
        long lastFrameTime = System.currentTimeMillis();
        do
        {
            if(destroyed)
                break;
            if(!paused && GameCanvas.active)
            {
                gameCanvas.update();
                if(!destroyed)
                {
                    // Busy-waits, yielding, until 1000/frameRate ms have passed since
                    // lastFrameTime: 100 ms at 10, 10 ms at 100. The first test ends the wait if
                    // the clock goes back, and a frameRate of 0 skips the division.
                    if(frameRate > 0)
                        for(; lastFrameTime <= System.currentTimeMillis() && lastFrameTime + 1000 / frameRate > System.currentTimeMillis(); Thread.yield());
                }
                lastFrameTime = System.currentTimeMillis();
            }
            Thread.yield();
            try
            {
                Thread.sleep(10L);
            }
            catch(Exception e) { }
        } while(true);
        // Called here, on the loop thread, because destroyApp only sets the flag.
        notifyDestroyed();
    }
}
