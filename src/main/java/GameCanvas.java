/*
 * Canvas that holds the current screen object, drives it each frame and draws it above a soft-key
 * bar. The loop thread calls update, which ticks the screen, switches screens through changeState
 * when nextState is set, then repaints and waits for paint to finish. changeState picks GameScreen
 * for states 3 and 4, MenuCanvas for any other state, and ends the app for state 30. Key events
 * become game actions stored in GameResources for the screen to read, and hideNotify pauses the
 * loop.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas
{
    public GameCanvas()
    {
    }

    /**
     * Resources load first, since the screens and the bar use their strings, commands and frames;
     * nextState 0 then builds the first screen through the default branch.
     */
    public final void init()
    {
        GameResources.init();
        GameResources.nextState = 0;
        changeState();
    }

    public static void changeState()
    {
        // Clears input and restarts frameCount, so the new screen sees no key from the old one.
        GameResources.currentKey = 0;
        GameResources.pendingKey = 0;
        GameResources.frameCount = 0;
        if(GameResources.nextState == 30)
        {
            Application.destroyed = true;
            return;
        }
        // The cache is cleared only when a screen is replaced, not on the first call.
        if(currentScreen != null)
            GameResources.clearImageCache();
        GameResources.currentState = GameResources.nextState;
        // -1 marks no pending change; update and keyPressed test nextState >= 0.
        GameResources.nextState = -1;
        switch(GameResources.currentState)
        {
        default:
            currentScreen = new MenuCanvas();
            break;

        case 4:
        case 3:
            currentScreen = new GameScreen();
            break;
        }
        currentScreen.update();
    }

    public final void update()
    {
        GameResources.frameCount++;
        int key = GameResources.pendingKey;
        currentScreen.tick();
        // pendingKey holds a press for one tick only; a press that comes during the tick waits
        // for the next one. currentKey stays set until the key is released.
        if(GameResources.pendingKey == key)
            GameResources.pendingKey = 0;
        // Switching after the tick lets the new screen, already updated once, be drawn in this
        // same frame.
        if(GameResources.nextState >= 0)
            changeState();
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g)
    {
        try
        {
            render(g);
        }
        catch(Exception e) { }
    }

    public final void render(Graphics g)
    {
        // Layout is computed on the first paint, once the canvas size is known. For example,
        // height 320 and lineHeight 16 give playHeight 300, and a 20-pixel frame 3 gives hudY 300
        // - 20 - 6 = 274.
        if(GameResources.playHeight == 0)
        {
            GameResources.screenWidth = getWidth();
            GameResources.playHeight = getHeight() - (GameResources.lineHeight + 4);
            GameResources.hudY = GameResources.playHeight - Math.max(Math.max(GameResources.lineHeight, GameResources.getFrameHeight(3)), GameResources.getFrameHeight(3)) - 6;
        }
        g.setFont(GameResources.smallFont);
        g.setClip(0, 0, GameResources.screenWidth, GameResources.playHeight);
        if(currentScreen != null)
            currentScreen.render(g);
        g.setClip(0, 0, GameResources.screenWidth, getHeight());
        // The bar is skipped in states 0 and 42, and when drawing into the off-screen barBufferGraphics.
        if(GameResources.currentState != 0 && GameResources.currentState != 42 && g != GameResources.barBufferGraphics)
        {
            // The bar is drawn once into barImage, and setSoftKeys redraws it there when labels
            // change; if the image can't be made, the bar is drawn straight to the screen each
            // frame at playHeight.
            if(barImage == null)
                try
                {
                    barImage = Image.createImage(getWidth(), GameResources.lineHeight + 4);
                    barGraphics = barImage.getGraphics();
                    renderSoftKeys(barGraphics, 0);
                }
                catch(Exception e) { }
            if(barImage == null)
                renderSoftKeys(g, GameResources.playHeight);
            else
                g.drawImage(barImage, 0, GameResources.playHeight, Graphics.LEFT | Graphics.TOP);
        }
    }

    public final void renderSoftKeys(Graphics g, int dy)
    {
        g.setClip(0, dy, getWidth(), getHeight() - dy);
        for(int j = 0; j < GameResources.screenWidth; j += GameResources.getFrameWidth(11))
        {
            // Starts at the tile boundary at or below playHeight, so the bar continues the
            // screen's tiling. For example, 190 with 16-pixel tiles starts at 176, drawn at dy-14.
            int k = GameResources.playHeight - GameResources.playHeight % GameResources.getFrameHeight(11);
            do
            {
                if(k >= getHeight())
                    break;
                GameResources.drawFrame(g, 11, j, k - GameResources.playHeight + dy, Graphics.LEFT | Graphics.TOP);
                k += GameResources.getFrameHeight(11);
            } while(true);
        }

        g.setFont(GameResources.smallFont);
        if(GameResources.softKeys != null && GameResources.softKeys[0] != null)
        {
            // Each label sits on a box 6 pixels wider than its text and lineHeight + 3 high.
            GameScreen.drawGradientBox(g, 1, dy + 1, GameResources.smallFont.stringWidth(GameResources.softKeys[0].getLabel()) + 6, GameResources.lineHeight + 3, 6892049);
            g.setColor(16777215);
            g.drawString(GameResources.softKeys[0].getLabel(), 3, dy + 2 + 0, Graphics.LEFT | Graphics.TOP);
        }
        // The right label is anchored at its top right, 3 pixels from the edge.
        if(GameResources.softKeys != null && GameResources.softKeys[1] != null)
        {
            int len = GameResources.smallFont.stringWidth(GameResources.softKeys[1].getLabel()) + 6;
            GameScreen.drawGradientBox(g, (GameResources.screenWidth - len) - 1, dy + 1, len, GameResources.lineHeight + 3, 6892049);
            g.setColor(16777215);
            g.drawString(GameResources.softKeys[1].getLabel(), GameResources.screenWidth - 3, dy + 2 + 0, Graphics.RIGHT | Graphics.TOP);
        }
    }

    public final void keyPressed(int keyCode)
    {
        if(GameResources.nextState >= 0)
        {
            return;//не берем клавиши во время смены состояния игры
        }
        else
        {
            int currKey = mapKey(keyCode);
            GameResources.currentKey = currKey;
            GameResources.pendingKey = currKey;
            return;
        }
    }
    /**
     * Метод преобразует номер нажатой кнопки на единую для всех кода, для
     * управления состояниями игры, не зависимо от расположения кнопок.
     * @param keyCode код нажатой кнопки
     * @return код кнопки, нажатой пользователем
     */
    private int mapKey(int keyCode)
    {
        int gameAct = 0;
        try
        {
            gameAct = getGameAction(keyCode);
        }
        catch(Exception exc) { }
        // Later tests win: digits, pound and star keep their own code, then 2, 8, 4 and 6 become
        // directions and 5 or -6 becomes FIRE. For example, KEY_NUM2 is first kept as '2', then
        // replaced by UP.
        if(keyCode >= '0' && keyCode <= '9'  || keyCode == KEY_POUND || keyCode == KEY_STAR)
            gameAct = keyCode;
        if(keyCode == KEY_NUM2)
            gameAct = UP;
        if(keyCode == KEY_NUM8)
            gameAct = DOWN;
        if(keyCode == KEY_NUM4)
            gameAct = LEFT;
        if(keyCode == KEY_NUM6)
            gameAct = RIGHT;
        if(keyCode == KEY_NUM5 || keyCode == -6)
            gameAct = FIRE;
        if(keyCode == -7)
            gameAct = -7;
        // If no rule matched and getGameAction gave 0 or threw, the raw key code is returned.
        if(gameAct != 0)
            keyCode = gameAct;
        return keyCode;
    }

    public final void keyReleased(int keyCode)
    {
        // Any release clears currentKey, while pendingKey is kept, so a quick press still reaches
        // one tick.
        GameResources.currentKey = 0;
    }

    public final void showNotify()
    {
        Application.paused = false;
    }

    public final void hideNotify()
    {
        Application.paused = true;
        GameResources.stopSound();
        GameResources.currentKey = 0;
        // In game states 3 and 4, when menuPage is below 0, hiding the canvas sets menu page 0,
        // item 0 and the confirm and back soft keys.
        if((GameResources.currentState == 4 || GameResources.currentState == 3) && GameScreen.menuPage < 0)
        {
            GameScreen.menuPage = 0;
            GameScreen.menuItem = 0;
            GameScreen.setSoftKeys(GameResources.confirmCommand, GameResources.backCommand);
        }
    }

    public static GameResources currentScreen;
    public static boolean active;
    public static Image barImage;
    public static Graphics barGraphics;
}
