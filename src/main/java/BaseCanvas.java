import javax.microedition.lcdui.Canvas;

/**
 * Full-screen canvas: the game draws its own soft-key bar and reads the soft keys as key codes
 * -6 and -7.
 */
public abstract class BaseCanvas extends Canvas
{
    public BaseCanvas()
    {
        setFullScreenMode(true);
    }
}
