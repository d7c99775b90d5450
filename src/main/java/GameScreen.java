/*
 * Runs an aiming minigame in which a cursor steps across the play area one cellSize at a time,
 * first horizontally (phase 0) and then vertically (phase 1). Two FIRE presses freeze it and
 * launch a layer-1 sprite, and when that sprite is done the shot is scored against a random
 * target. update() resets everything through newGame(). After that, tick() advances rounds,
 * timers, sprites and key handling once per frame, and render() draws the frame from the same
 * static fields. A cached image, barBuffer, holds the background and HUD once loaded is true. When
 * the rounds run out, stage counts down a closing transition that ends by setting nextState.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen
        extends GameResources {
    /**
     * Cursor position. It starts at centerX % cellSize and centerY % cellSize, so its steps land
     * exactly on the target centre; with centerX 120 and cellSize 12 it visits 0, 12, …, 120.
     */
    public static int cellX, cellY;
    /**
     * 0 means the cursor moves along X, 1 means it moves along Y, and 2 means the shot is fired or
     * the game is waiting between rounds.
     */
    public static int phase;
    public static int cellSize;
    public static int offsetX, offsetY;
    /**
     * Running total of computeScore() results; drawn by drawScore when redrawScore is set.
     */
    public static int score;
    /**
     * Each remaining round is drawn as one meter icon. A round is lost when a shot scores below
     * 100 or when the cursor runs off the edge, so a perfect 100 keeps the round.
     */
    public static int roundsLeft;
    public static int maxRounds;
    public static Explosion[][] sprites;
    public static int centerX, centerY;
    /**
     * Counts down once per tick while no menu is open. Above 10 the score message shows, and the
     * next round starts only once it reaches 0. During the closing stage it gates the transition
     * to values below 10.
     */
    public static int timer;
    /**
     * -1 while play continues. It is set to 20 (50 when currentState is 4) when rounds run out,
     * and tick lowers it to 0 before choosing nextState.
     */
    public static int stage;
    /**
     * Score text shown near the cursor. The empty string draws the plus-and-round-icon form
     * instead, and null hides it.
     */
    public static String message;
    public static int messageX, messageY;
    /**
     * Each page lists {stringId, target} items. A target of 0 or more becomes nextState and 100
     * acts as back. Below -50 it cycles the option page -50-target, whose first item's second
     * value indexes saveData. Any other negative target opens page -target.
     */
    public static final int[][][] menuItems = {
            {
                    {25, 100},
                    {-1, -52},
                    {1, -1}},
            {
                    {1, 5},
                    {6, 100}},
            {
                    {20, 4},
                    {21, 4}},
            {
                    {22, 5},
                    {23, 5}},

    };
    /**
     * -1 while no menu is shown, which is also the condition for play to advance in tick and
     * handleKey.
     */
    public static int menuPage;
    public static int menuItem;
    /**
     * True once barBuffer has been painted with the full background, so render can blit it instead
     * of repainting, and addSprite can bake layer-0 sprites straight into it.
     */
    public static boolean loaded = false;
    public static boolean redrawMeter;
    public static boolean redrawScore;
    public static boolean isDemo;
    /**
     * Vertical shift applied to the scene while the currentState 4 curtain is drawn; render resets
     * it to 0 at the end of each frame.
     */
    public static int clipOffset;

    /**
     * Resets the menus and cellSize before newGame.
     */
    public final void update() {
        offsetX = Math.max(0, -cursorOffsetX);
        offsetY = Math.max(0, -cursorOffsetY);
        menuPage = -1;
        MenuCanvas.menuPage = 0;
        MenuCanvas.selectedIndex = 0;
        // Step size scales with the screen, for example (240 + 260) / 40 = 12 pixels.
        cellSize = (screenWidth + hudY) / 40;
        newGame();
    }

    private static void newGame() {
        // A negative stage marks play in progress for render, tick and the draw helpers.
        stage = -1;
        // Layer 0 is drawn under the target and layer 1 above it. Each layer holds its sprites
        // from index 0, with nulls only after the last one.
        sprites = new Explosion[2][];
        for (int i = 0; i < sprites.length; ++i) {
            sprites[i] = new Explosion[10];
        }
        message = null;
        centerX = screenWidth / 2;
        centerY = hudY / 2;
        cellX = centerX % cellSize;
        cellY = centerY % cellSize;
        score = 0;
        // Demo mode runs 10 rounds with a shorter first wait. It hides the target, the meter and
        // the aim markers, and tick keeps the cursor on the target.
        isDemo = saveData[14] != 74;
        timer = isDemo ? 10 : 30;
        phase = 2;
        maxRounds = isDemo ? 10 : 15;
        roundsLeft = maxRounds;
        redrawMeter = true;
        redrawScore = true;
        loaded = false;
        // loaded was just cleared, so this depends only on barBuffer. Painting with loaded false
        // makes render draw the full background into the cache, and the flag is set only
        // afterwards.
        if (barBuffer != null && !loaded) {
            canvas.render(barBufferGraphics);
            loaded = true;
        }
        if (!isDemo && currentState == 4) {
            GameScreen.addSprite(new Explosion(5, screenWidth / 2, hudY, Graphics.BOTTOM | Graphics.HCENTER), 1);
        }
        setSoftKeys(isDemo ? null : startCommand, aboutCommand);
    }

    /**
     * Draws one-pixel rows whose brightness shift falls quadratically from +d at the top to 0 at
     * mid-height and then goes negative. For h = 10, row 0 gets +141, row 5 gets 0 and row 9 gets
     * -90. Each channel is clamped to 16..240, and a dark one-pixel border is drawn outside the
     * box.
     */
    public static void drawGradientBox(Graphics g, int x, int y, int w, int h, int color) {
        int red = color >> 16;
        int green = color >> 8 & 255;
        int blue = color & 255;
        for (int i = 0; i < h; ++i) {
            int d = (h - 2 * i) * (h - 2 * i);
            if (i > h / 2) {
                d = -d;
            }
            int shade = d * 512 / (h + 1) / (h + 1) / 3;
            g.setColor(Math.max(16, Math.min(240, red + shade)), Math.max(16, Math.min(240, green + shade)), Math.max(16, Math.min(240, blue + shade)));
            g.fillRect(x, y + i, w, 1);
        }
        g.setColor(986895);
        g.fillRect(x, y - 1, w, 1);
        g.fillRect(x, y + h, w, 1);
        g.fillRect(x - 1, y, 1, h);
        g.fillRect(x + w, y, 1, h);
    }

    /**
     * Shown only while aiming, meaning play continues and the wait timer has run out. Each
     * triangle is made of columns of height 5-|i-5|, that is 0,1,2,3,4,5,4,3,2,1. The left-edge Y
     * marker appears only once phase is no longer 0.
     */
    private static void drawAimMarkers(Graphics g) {
        if (stage >= 0 || timer > 0) {
            return;
        }
        g.setColor(0);
        for (int i = 0; i < 10; ++i) {
            g.fillRect(cellX - 5 + i, 1, 1, 5 - Math.abs(i - 5));
        }
        g.setColor(16777215);
        g.fillRect(cellX - 5, 0, 11, 1);
        g.drawLine(cellX, 6, cellX - 5 - 1, 0);
        g.drawLine(cellX, 6, cellX + 5 + 1, 0);
        if (phase != 0) {
            g.setColor(0);
            for (int i = 0; i < 10; ++i) {
                g.fillRect(1, cellY - 5 + i, 5 - Math.abs(i - 5), 1);
            }
            g.setColor(16777215);
            g.fillRect(0, cellY - 5, 1, 11);
            g.drawLine(6, cellY, 0, cellY - 5 - 1);
            g.drawLine(6, cellY, 0, cellY + 5 + 1);
        }
    }

    /**
     * Hidden in demo, during the closing stage and while the score message shows (timer above 10).
     * Otherwise it blinks by skipping odd timer values.
     */
    private static void drawTarget(Graphics g) {
        if (isDemo || stage >= 0 || timer > 10 || timer % 2 == 1) {
            return;
        }
        g.setColor(16777215);
        g.fillRect(centerX - 4, centerY - 3, 9, 7);
        g.fillRect(centerX - 3, centerY - 4, 7, 9);
        g.setColor(currentState == 4 ? 16711680 : 16776960);
        g.fillRect(centerX - 11, centerY - 1, 23, 3);
        g.fillRect(centerX - 1, centerY - 11, 3, 23);
        g.setColor(16711680);
        g.fillRect(centerX - 11 + 1, centerY, 21, 1);
        g.fillRect(centerX, centerY - 11 + 1, 1, 21);
    }

    private static void drawMenu(Graphics g) {
        if (menuPage < 0) {
            return;
        }
        int w = 0;
        // Width comes from the widest string on every page, so the box keeps its width when
        // switching pages; ids below 0 have no text and are skipped.
        for (int i = 0; i < menuItems.length; ++i) {
            for (int j = 0; j < menuItems[i].length; ++j) {
                int id = menuItems[i][j][0];
                if (id < 0) continue;
                w = Math.max(w, smallFont.stringWidth(GameResources.getString(id)));
            }
        }
        w += 10;
        int h = (lineHeight + 3) * menuItems[menuPage].length + 9;
        int x = (screenWidth - w) / 2;
        int y = Math.max(0, (hudY - h) / 2);
        g.setColor(5577985);
        g.fillRect(x, y, w, h);
        g.setColor(6892049);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        y += 4;
        for (int i = 0; i < menuItems[menuPage].length; ++i) {
            String string = GameResources.getString(menuItems[menuPage][i][0]);
            // Option items show the currently chosen value. For target -52 the page is 2, and
            // menuItems[2][0][1] is 4, so saveData[4] (0 or 1) selects string 20 or 21; that saved
            // value must stay below the page's item count.
            if (menuItems[menuPage][i][1] < -50) {
                int page = -50 - menuItems[menuPage][i][1];
                string = GameResources.getString(menuItems[page][saveData[menuItems[page][0][1]]][0]);
            }
            if (i == menuItem) {
                GameScreen.drawGradientBox(g, x + 4, y, w - 8, lineHeight + 4, 6892049);
            }
            g.setColor(16777215);
            g.drawString(string, screenWidth / 2, y + 2 + 0, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight + 3;
        }
    }

    /**
     * The bevel is drawn only while loaded is false. Once the panel sits in barBuffer, later
     * redraws clear only the interior inside it.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        if (!loaded) {
            g.setColor(8621500);
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
            g.setColor(10989788);
            g.fillRect(x, y, w - 1, 1);
            g.fillRect(x, y, 1, h - 1);
            g.setColor(7239064);
            g.fillRect(x + w - 1, y, 1, h - 1);
            g.fillRect(x, y + h - 1, w, 1);
        }
        g.setColor(0);
        g.fillRect(x + 2, y + 2, w - 4, h - 4);
    }

    private static void drawMeter(Graphics g) {
        if (isDemo) {
            return;
        }
        int frame = currentState == 4 ? 8 : 3;
        GameScreen.drawPanel(g, screenWidth / 2, hudY, screenWidth - screenWidth / 2, playHeight - hudY);
        for (int i = 0; i < roundsLeft; ++i) {
            // Icons are right-aligned from screenWidth-4 leftwards with step (screenWidth/2 - 8 -
            // iconWidth)/(maxRounds-1). With screenWidth 240, iconWidth 10 and 15 rounds the step
            // is 7, and each lost round drops one icon from the left end.
            GameResources.drawFrame(g, frame, screenWidth - 4 - (screenWidth / 2 - 8 - GameResources.getFrameWidth(frame)) / (maxRounds - 1) * i, hudY + (playHeight - hudY) / 2, Graphics.RIGHT | Graphics.VCENTER);
        }
    }

    private static void drawScore(Graphics g) {
        // The demo uses the full width with string 55; otherwise the score takes the left half
        // beside the meter.
        GameScreen.drawPanel(g, 0, hudY, screenWidth / (isDemo ? 1 : 2), playHeight - hudY);
        g.setColor(16776960);
        g.drawString(isDemo ? GameResources.getString(55) : Integer.toString(score), screenWidth / (isDemo ? 2 : 4), hudY + (playHeight - hudY - lineHeight) / 2 + 0, Graphics.HCENTER | Graphics.TOP);
    }

    public final void render(Graphics g) {
        int n;
        int n2;
        int n3;
        int n4;
        int n5;
        int n6;
        // Curtain for the currentState 4 ending, which is skipped while barBuffer is being
        // rebuilt. Its uncovered amount n4 is 20 at stage 50, 0 for stages 30 down to 20, and 20
        // again at stage 0, so the tiles slide down over the play area and back up.
        if (stage >= 0 && currentState == 4 && timer < 10 && (loaded || g != barBufferGraphics)) {
            n4 = Math.max(0, Math.max(20 - stage, stage - 20 - 10));
            if (n4 < 0) {
                n4 = -n4;
            }
            for (n3 = 0; n3 < screenWidth; n3 += GameResources.getFrameWidth(15)) {
                for (n2 = 0; n2 < hudY * (20 - n4) / 20; n2 += GameResources.getFrameHeight(15)) {
                    GameResources.drawFrame(g, 15, n3, n2, Graphics.LEFT | Graphics.TOP);
                }
            }
            // The frame-9 edge is drawn just above the curtain's lower edge, and the rest of the
            // scene is clipped below it and shifted down by clipOffset.
            clipOffset = hudY * (20 - n4) / 20;
            g.setClip(0, clipOffset - 10, screenWidth, 10);
            for (n3 = 0; n3 < screenWidth; n3 += GameResources.getFrameWidth(9)) {
                GameResources.drawFrame(g, 9, n3, clipOffset - 10, Graphics.LEFT | Graphics.TOP);
            }
            g.setClip(0, clipOffset, screenWidth, hudY - clipOffset);
        } else {
            clipOffset = 0;
        }
        // Full repaint path, used before barBuffer is filled or during the currentState 3 ending.
        // n6, n5, n4 and n3 give the background image rectangle widened by 2 pixels and clipped to
        // the play area.
        if (!loaded || stage >= 0 && currentState == 3 && timer < 10) {
            n6 = Math.max(0, -cursorOffsetX - 2);
            n5 = Math.max(0, Math.min(hudY, -cursorOffsetY) - 2) + clipOffset;
            n4 = Math.min(screenWidth, -cursorOffsetX - cursorX + background.getWidth() * scale / 100 + 2) - n6;
            n3 = Math.min(hudY, Math.max(0, -cursorOffsetY - cursorY + background.getHeight() * scale / 100) + 2) - n5 + clipOffset;
            for (n2 = 0; n2 < screenWidth; n2 += GameResources.getFrameWidth(11)) {
                for (n = clipOffset; n < g.getClipHeight(); n += GameResources.getFrameHeight(11)) {
                    // Tiles lying wholly inside the image rectangle are skipped, because the
                    // background image covers them next.
                    if (n6 <= n2 && n5 <= n && n6 + n4 >= n2 + GameResources.getFrameWidth(11) && n5 + n3 >= n + GameResources.getFrameHeight(11))
                        continue;
                    GameResources.drawFrame(g, 11, n2, n, Graphics.LEFT | Graphics.TOP);
                }
            }
            g.setClip(0, clipOffset, Math.max(0, Math.min(screenWidth, -cursorOffsetX - cursorX + background.getWidth() * scale / 100)), Math.max(0, Math.min(hudY, -cursorOffsetY - cursorY + background.getHeight() * scale / 100)));
            // The background is clipped to its scaled on-screen extent, and a two-pixel white
            // frame is then drawn around it.
            g.drawImage(backBuffer, -cursorOffsetX, -cursorOffsetY + clipOffset, Graphics.LEFT | Graphics.TOP);
            g.setClip(0, clipOffset, screenWidth, hudY - clipOffset);
            g.setColor(16777215);
            g.fillRect(n6, n5, 2, n3);
            g.fillRect(n6 + n4 - 2, n5, 2, n3);
            g.fillRect(n6 + 2, n5, n4 - 4, 2);
            g.fillRect(n6 + 2, n5 + n3 - 2, n4 - 4, 2);
        } else {
            // Cached frame: the background and any baked layer-0 sprites come from barBuffer in
            // one blit.
            g.drawImage(barBuffer, 0, clipOffset, Graphics.LEFT | Graphics.TOP);
        }
        if (stage >= 0 && currentState == 3 && timer < 10) {
            // During the currentState 3 ending, a line falls from the top at stage 20 to hudY at
            // stage 0. Only the area below it gets the cached frame and the sprites, and the
            // alternating frame 9/10 strip is drawn at the line.
            g.clipRect(0, Math.max(0, -GameResources.getFrameHeight(9) + (hudY + GameResources.getFrameHeight(9)) * (20 - stage) / 20), screenWidth, playHeight);
            if (loaded && barBuffer != null) {
                g.drawImage(barBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
            }
        }
        if (sprites != null) {
            for (n4 = 0; n4 < sprites[0].length && sprites[0][n4] != null; ++n4) {
                sprites[0][n4].render(g);
            }
            // Drawing the target between layer 0 and the higher layers is what places it above or
            // under sprites.
            GameScreen.drawTarget(g);
            for (n6 = 1; n6 < sprites.length; ++n6) {
                for (n4 = 0; n4 < sprites[n6].length && sprites[n6][n4] != null; ++n4) {
                    sprites[n6][n4].render(g);
                }
            }
        }
        if (stage >= 0 && currentState == 3 && timer < 10) {
            for (n4 = 0; n4 < screenWidth; n4 += GameResources.getFrameWidth(9)) {
                GameResources.drawFrame(g, 9 + stage % 2, n4, -GameResources.getFrameHeight(9) + (hudY + GameResources.getFrameHeight(9)) * (20 - stage) / 20, Graphics.LEFT | Graphics.TOP);
            }
        }
        // A "100" message is skipped at timer 20 and 21, leaving a gap before tick turns it into
        // the bonus icon.
        if (message != null && sprites != null && timer > 10 && (timer != 20 && timer != 21 || message.compareTo("100") != 0)) {
            n6 = currentState == 4 ? 8 : 3;
            if (message.length() != 0) {
                g.setFont(largeFont);
                n5 = largeFont.stringWidth(message);
            } else {
                n5 = 10 + GameResources.getFrameWidth(n6);
            }
            if ((n4 = messageX - n5 / 2) < 0) {
                n4 = 0;
            }
            n4 = Math.min(n4, screenWidth - n5);
            n3 = message.length() != 0 ? largeFont.getHeight() : Math.max(9, GameResources.getFrameHeight(n6));
            // The bubble normally sits above the cursor. If that leaves the top edge, it is pinned
            // at 0 when the cursor is in the lower half; otherwise it goes below the cursor,
            // capped so it ends at hudY.
            if ((n2 = messageY - 5 - GameResources.getFrameHeight(12) / 2 - n3 / 2) < 0) {
                if (messageY > hudY - messageY) {
                    n2 = 0;
                } else {
                    n = Math.min(messageY + 5 + GameResources.getFrameHeight(12) / 2 - n3 / 2, hudY - n3);
                    n2 = n;
                }
            }
            GameResources.drawFrame(g, 12, n4 + n5 / 2, n2 + n3 / 2, Graphics.HCENTER | Graphics.VCENTER);
            if (message.length() != 0) {
                GameResources.drawOutlinedString(g, message, n4, n2, Graphics.LEFT | Graphics.TOP, 16711680, 16776960);
                g.setFont(smallFont);
            } else {
                // The empty message draws a red plus sign before the round icon, marking the round
                // a perfect shot keeps.
                g.setColor(16711680);
                g.fillRect(n4, n2 + (Math.max(9, GameResources.getFrameHeight(n6)) - 3) / 2, 9, 3);
                g.fillRect(n4 + 3, n2 + (Math.max(9, GameResources.getFrameHeight(n6)) - 9) / 2, 3, 9);
                GameResources.drawFrame(g, n6, n4 + 9 + 1, n2 + Math.max(9, GameResources.getFrameHeight(n6)) / 2, Graphics.LEFT | Graphics.VCENTER);
            }
        }
        clipOffset = 0;
        // With the cache filled, only the HUD strip below hudY is refreshed. Meter and score are
        // repainted into barBuffer only when their flags are set, and the clip limits the blit to
        // that strip.
        if (loaded) {
            g.setClip(0, hudY, screenWidth, playHeight - hudY);
            if (redrawMeter) {
                barBufferGraphics.setClip(0, 0, screenWidth, playHeight);
                GameScreen.drawMeter(barBufferGraphics);
                redrawMeter = false;
            }
            if (redrawScore) {
                barBufferGraphics.setClip(0, 0, screenWidth, playHeight);
                GameScreen.drawScore(barBufferGraphics);
                redrawScore = false;
            }
            g.drawImage(barBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, screenWidth, playHeight);
        // While barBuffer itself is being rebuilt, the HUD is painted directly into it.
        if (barBufferGraphics == g) {
            GameScreen.drawMeter(g);
        }
        if (barBufferGraphics == g) {
            GameScreen.drawScore(g);
        }
        if (!isDemo) {
            GameScreen.drawAimMarkers(g);
        }
        // The menu is drawn last so it covers the scene and HUD.
        GameScreen.drawMenu(g);
    }

    private void handleKey() {
        // A pending state change blocks input, including during the final stage where tick sets
        // it.
        if (nextState >= 0) {
            return;
        }
        if (menuPage < 0) {
            switch (pendingKey) {
                // Opening the menu pauses play, since tick and handleKey only advance the game
                // while menuPage is negative.
                case -7: {
                    stopSound();
                    menuPage = 0;
                    menuItem = 0;
                    currentKey = 0;
                    setSoftKeys(confirmCommand, backCommand);
                    break;
                }
                case Canvas.FIRE: {
                    // The first press freezes X and starts the Y sweep. The second freezes Y and
                    // adds a layer-1 sprite, and tick scores the shot only after that sprite has
                    // finished.
                    if (isDemo || phase != 0 && phase != 1) break;
                    if (phase == 0) {
                        phase = 1;
                    } else if (phase == 1) {
                        phase = 2;
                        if (currentState == 4) {
                            playSound(2);
                            GameScreen.addSprite(new Explosion(6, screenWidth / 2, hudY, Graphics.BOTTOM | Graphics.HCENTER), 1);
                        } else {
                            if (0 > 2 + GameResources.getFrameWidth(0) / 10) {
                                playSound(3);
                            }
                            GameScreen.addSprite(new Explosion(0, screenWidth, hudY, Graphics.BOTTOM | Graphics.RIGHT), 1);
                        }
                    }
                    currentKey = 0;
                    break;
                }
            }
            return;
        }
        switch (pendingKey) {
            case Canvas.UP: {
                // The page length is added before the modulo so the index never goes negative;
                // with 3 items UP from 0 gives (0+3-1)%3 = 2.
                menuItem = (menuItem + menuItems[menuPage].length - 1) % menuItems[menuPage].length;
                return;
            }
            case Canvas.DOWN: {
                menuItem = (menuItem + menuItems[menuPage].length + 1) % menuItems[menuPage].length;
                return;
            }
            case Canvas.FIRE: {
                if (menuItems[menuPage][menuItem][1] != 100) {
                    Application.frameRate = 10;
                    if (menuItems[menuPage][menuItem][1] >= 0) {
                        nextState = menuItems[menuPage][menuItem][1];
                        return;
                    }
                    if (menuItems[menuPage][menuItem][1] < -50) {
                        int n = -50 - menuItems[menuPage][menuItem][1];
                        // The stored option advances and wraps by the page's item count and is
                        // then saved; a change to saveData index 4 also stops the current sound.
                        saveData[menuItems[n][0][1]] = (byte) ((saveData[menuItems[n][0][1]] + 1) % menuItems[n].length);
                        if (menuItems[n][0][1] == 4) {
                            stopSound();
                        }
                        save();
                        return;
                    }
                    menuPage = -menuItems[menuPage][menuItem][1];
                    menuItem = 0;
                    return;
                }
                // an item with target 100 acts like the back key
            }
            case -7: {
                // Back from a subpage returns to page 0 with its last item selected. Back from
                // page 0 closes the menu and restores the play soft keys.
                if (menuPage > 0) {
                    menuPage = 0;
                    menuItem = menuItems[0].length - 1;
                    return;
                }
                menuPage = -1;
                setSoftKeys(isDemo ? null : startCommand, aboutCommand);
            }
        }
    }

    /**
     * Cursor positions differ from the centre by whole cells. The distance in cells halves 100 per
     * cell: 0 gives 100, 1 gives 50, 2 gives 25, 3 gives 12 and 7 gives 0.
     */
    private static int computeScore() {
        return Math.max(0, 100 >> (Math.abs(cellX - centerX) + Math.abs(cellY - centerY)) / cellSize);
    }

    public final void tick() {
        int n;
        int n2;
        if (menuPage < 0) {
            if (stage >= 0 && timer == 9) {
                if (currentState == 4) {
                    playSound(1);
                } else {
                    playSound(4);
                }
            }
            if (stage >= 0 && timer < 10) {
                if (stage == 21 && currentState == 4) {
                    playSound(1);
                }
                // In the currentState 4 ending, stage 21 falls while the curtain fully covers the
                // play area. The cache is repainted without sprites there, and sprites becomes
                // null, so nothing is drawn or ticked afterwards.
                if (stage == 21) {
                    if (barBuffer != null) {
                        loaded = false;
                        canvas.render(barBufferGraphics);
                        loaded = true;
                    }
                    sprites = null;
                }
                if (stage > 0) {
                    --stage;
                } else {
                    // At stage 0 the menu canvas is reset, and nextState is 27 when
                    // MenuCanvas.findRank() is 0 or more outside demo, or 5 otherwise.
                    MenuCanvas.menuPage = 0;
                    MenuCanvas.selectedIndex = 0;
                    MenuCanvas.scrollTop = 0;
                    if (!isDemo && MenuCanvas.findRank() >= 0) {
                        nextState = 27;
                    } else {
                        nextState = 5;
                    }
                }
            }
            if (sprites != null) {
                for (n2 = 0; n2 < sprites.length; ++n2) {
                    for (n = 0; n < sprites[n2].length && sprites[n2][n] != null; ++n) {
                        sprites[n2][n].tick();
                    }
                    // Finished sprites are removed and the survivors shifted left by the number
                    // removed, keeping each layer gap-free. For example [A, B finished, C] becomes
                    // [A, C].
                    int n3 = 0;
                    for (n = 0; n < sprites[n2].length && sprites[n2][n] != null; ++n) {
                        if (sprites[n2][n].finished) {
                            ++n3;
                            sprites[n2][n] = null;
                            continue;
                        }
                        if (n3 <= 0) continue;
                        sprites[n2][n - n3] = sprites[n2][n];
                        sprites[n2][n] = null;
                    }
                }
            }
            // A shot resolves once the watched layer-1 slot is empty, play continues and the timer
            // has run out. In currentState 4 outside demo, the slot watched is index 1, so one
            // lasting layer-1 sprite can remain.
            if ((isDemo || phase == 2) && sprites != null && sprites[1][currentState != 4 || isDemo ? 0 : 1] == null && stage < 0 && timer <= 0) {
                if (isDemo) {
                    timer = 10;
                    --roundsLeft;
                } else {
                    int n4 = GameScreen.computeScore();
                    score += n4;
                    if (n4 > 0) {
                        redrawScore = true;
                    }
                    message = Integer.toString(n4);
                    timer = 30;
                    if (n4 != 100) {
                        --roundsLeft;
                        redrawMeter = true;
                    }
                    messageX = cellX;
                    messageY = cellY;
                }
                if (roundsLeft > 0) {
                    // A new target is drawn inside a circle of radius min(screenWidth, hudY)/3
                    // around the play centre. Offsets are redrawn until they fall inside, and the
                    // cursor start is then realigned to the new centre.
                    n2 = Math.min(screenWidth, hudY) / 3;
                    centerX = -n2 + GameScreen.randomInt(2 * n2);
                    centerY = -n2 + GameScreen.randomInt(2 * n2);
                    while (centerX * centerX + centerY * centerY >= n2 * n2) {
                        centerX = -n2 + GameScreen.randomInt(2 * n2);
                        centerY = -n2 + GameScreen.randomInt(2 * n2);
                    }
                    centerX += screenWidth / 2;
                    centerY += hudY / 2;
                    cellX = centerX % cellSize;
                    cellY = centerY % cellSize;
                } else {
                    // With no rounds left, the closing transition starts; the longer 50-step stage
                    // suits the currentState 4 curtain.
                    stage = currentState == 4 ? 50 : 20;
                }
            }
        }
        handleKey();
        // Runs after handleKey so a press this tick freezes the cursor before it steps.
        if (!isDemo && phase != 2 && menuPage < 0) {
            n2 = 0;
            if (phase == 0) {
                cellX += cellSize;
                if (cellX >= screenWidth) {
                    n2 = 1;
                }
            } else {
                cellY += cellSize;
                if (cellY >= hudY) {
                    n2 = 1;
                }
            }
            if (n2 != 0) {
                redrawMeter = true;
                --roundsLeft;
                phase = 2;
                if (roundsLeft > 0) {
                    int n5 = Math.min(screenWidth, hudY) / 3;
                    centerX = -n5 + GameScreen.randomInt(2 * n5);
                    centerY = -n5 + GameScreen.randomInt(2 * n5);
                    while (centerX * centerX + centerY * centerY >= n5 * n5) {
                        centerX = -n5 + GameScreen.randomInt(2 * n5);
                        centerY = -n5 + GameScreen.randomInt(2 * n5);
                    }
                    centerX += screenWidth / 2;
                    centerY += hudY / 2;
                    cellX = centerX % cellSize;
                    cellY = centerY % cellSize;
                } else {
                    stage = currentState == 4 ? 50 : 20;
                }
                timer = 30;
            }
        }
        // The timer counts down only outside menus. In demo the cursor is held on the target, and
        // outside demo a "100" turns into the bonus form at 20 and all messages clear below 10.
        if (menuPage < 0 && timer > 0) {
            --timer;
            if (isDemo) {
                cellX = centerX;
                cellY = centerY;
            } else {
                if (timer == 20 && message != null && message.compareTo("100") == 0) {
                    message = "";
                }
                if (timer < 10) {
                    message = null;
                }
            }
            if (stage >= 0 || menuPage >= 0 || timer > 0) {
                return;
            }
            // When the wait ends during play, phase 0 restarts the X sweep; in demo a random
            // layer-1 sprite is launched instead, and the round resolves when it finishes.
            if (!isDemo) {
                phase = 0;
                return;
            }
            if (GameScreen.randomInt(2) == 0) {
                GameScreen.addSprite(new Explosion(5, screenWidth / 2, hudY, Graphics.BOTTOM | Graphics.HCENTER), 1);
            } else {
                if (0 > 2 + GameResources.getFrameWidth(0) / 10) {
                    playSound(3);
                }
                GameScreen.addSprite(new Explosion(0, screenWidth, hudY, Graphics.BOTTOM | Graphics.RIGHT), 1);
            }
        }
    }

    public static void addSprite(Explosion sprite, int layer) {
        int i;
        // Once the cache is loaded, layer-0 sprites are painted straight into barBuffer and never
        // stored, so they are neither ticked nor redrawn.
        if (barBuffer != null && loaded && layer == 0) {
            barBufferGraphics.setClip(0, 0, screenWidth, hudY);
            sprite.render(barBufferGraphics);
            return;
        }
        // When the last slot is taken, the layer grows by 10 entries. The sprite then goes into
        // the first empty slot, which keeps the rule that entries fill a layer from index 0 with
        // no gaps.
        if (sprites[layer][sprites[layer].length - 1] != null) {
            Explosion[] old = sprites[layer];
            sprites[layer] = new Explosion[old.length + 10];
            System.arraycopy(old, 0, sprites[layer], 0, old.length);
        }
        for (i = 0; sprites[layer][i] != null; ++i) {
        }
        sprites[layer][i] = sprite;
    }
}
