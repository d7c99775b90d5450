/*
 * Runs the menu, intro, gallery, text, ranking, zoom-view and network screens of a game driven by
 * the numeric state in currentState. update() calls a state's setup routine (soft keys, wrapped
 * text, reset scroll), tick() handles that state's keys and frame timing, and render(g) draws it.
 * A screen asks for a transition by setting nextState, and the handlers act only while nextState
 * is negative. Network and SMS work runs in run() on a thread started on a loading screen's first
 * frame; requestId is a generation counter, so bumping it makes a running request drop its result.
 * Settings, the stored name and an eight-entry ranking live in saveData at fixed offsets: names at
 * 66 in 47-byte slots, scores at 442 as 4-byte integers.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class MenuCanvas extends GameResources implements CommandListener, Runnable {

    /**
     * User id returned by the score server; postScore sends it as UID when positive and writes a
     * changed value into saveData at offset 15.
     */
    static    int    userId;

    /**
     * Holds either the name typed for the gallery (states 15 and 16) or, after beginSubmit, the
     * stored ranking name encoded as four hex digits per character for the score URL.
     */
    static String    playerName = "";
    /**
     * Score sent by postScore, copied by beginSubmit from the first ranking slot at offset 442.
     */
    static    int    score;
    /**
     * True while repaintRegion rebuilds the back buffer; drawZoomView then shows the plain
     * background instead of the half-built buffer.
     */
    static boolean    drawing;
    /**
     * State the ranking screen moves to on FIRE; 0 stands for the main menu (state 5), and it is
     * reset to 0 after use.
     */
    static    int    returnState;
    /**
     * Index into menuTree of the page on screen; 8 is the start page, and initMenuTree moves it to
     * 0 once the menu has been paid for.
     */
    public static int menuPage = 8;
    public static int selectedIndex;
    public static int scrollTop;

    /**
     * Zero while idle; FIRE sets it to 1 and updateMenuList or updateGalleryList advance it once
     * per frame, running the chosen action when it reaches 5, while the pointer is drawn with
     * frame 7 instead of 18.
     */
    public static int actionTimer;

    /**
     * Gallery entries; index 0 is a fixed string or the name the player typed, and the entries
     * from 1 on come from the server list parsed by fetchGalleryList.
     */
    public static String[] galleryItems;
    public static int galleryIndex;
    public static int galleryScroll;

    /**
     * Lines produced by wrapText for the text, about, loading and progress screens; textScroll is
     * the index of the first line shown.
     */
    public static String[] textLines;
    public static int textScroll;
    /**
     * Page treated as the top level: 8 by default, 0 once saveData[14] holds 'J'. The back key on
     * it opens the page named by its last entry instead of climbing up.
     */
    private static int rootMenu;

    /**
     * viewScale with viewAnchorX and viewAnchorY record the scale and the unclamped view origin
     * (cursor plus offset); handleZoomKey scales around them so the view centre stays put when
     * zooming.
     */
    public int viewScale;
    public int viewAnchorX;
    public int viewAnchorY;
    /**
     * Ranking row to highlight, or -1 for none; set from findRank after local entry or from the
     * server reply in postScore.
     */
    public static int selectedRank = -1;
    /**
     * Bumped whenever a request is started or cancelled; each worker copies it first and discards
     * its result if it has changed by the time data arrives.
     */
    public static    int    requestId;
    /**
     * Bytes transferred so far in the current download or upload; drawn by drawProgress and reset
     * to zero by openLoading.
     */
    static public    int    bytesDone;
    /**
     * Size announced by the server (or the upload size); zero or less means unknown, and
     * drawProgress then shows only bytesDone.
     */
    static public    int    bytesTotal;
    /**
     * Set by openRanking when the widest name plus its score, with 10 pixels of gap, does not fit
     * the width; each row then takes 2 * lineHeight + 3 pixels instead of lineHeight + 2.
     */
    static public boolean wideLayout; // dwuwierszowe wpisy rankingu
    /**
     * Parallel to rankScores and of the same length; filled from saveData for state 29 or from the
     * server reply for state 28.
     */
    public static String[] rankNames;
    public static String[] rankScores;
    /**
     * Text box opened by openTextBox; commandAction reads its contents when a command is pressed.
     */
    public static TextBox inputBox;
    /**
     * Name last typed for the local ranking, loaded once from offset 19 and written back there
     * when it changes; insertRank stores it in the new slot.
     */
    public static String lastEntry;
    /**
     * Tail of a successful checkName reply, prefixed with ':', inserted after the host part of
     * serverUrl when uploadImage builds its address; empty when the reply is just OK.
     */
    public static String serverSuffix;

    /**
     * Menu pages as rows of {string id, action}. An action above 0 enters that state, 100 returns
     * to the root page, below -50 toggles an option stored in saveData, and any other value opens
     * page -action.
     */
    public static int[][][] menuTree;

    /**
     * Calls the setup routine for currentState; states with no setup routine, such as 0 or 42,
     * fall out of the switch unchanged.
     */
    public final void update() {
        switch (currentState) {
            case 1:
                openSplash();
                break;

            case 2:
                saveViewState();
                break;

            case 5:
                initMenuTree();
                break;

            case 7:
                openAbout();
                break;

            case 8:
            case 9:
            case 11:
            case 17:
            case 39:
                openLoading();
                break;

            case 12:
                openGallery();
                break;

            case 14:
            case 15:
            case 16:
                openTextBox();
                break;

            case 6:
            case 10:
            case 13:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 40:
            case 41:
                openTextScreen();
                break;

            case 28:
            case 29:
                openRanking();
                break;

            case 32:
                beginSubmit();
                break;
        }
    }

    /**
     * Per-frame logic for currentState; state 32 shares updateLoading with the other network
     * states although its setup is beginSubmit and it is drawn by drawTextLines.
     */
    public final void tick() {
        switch (currentState) {
            case 0:
                updateIntro();
                break;

            case 1:
                updateSplash();
                break;

            case 2:
                handleZoomKey();
                break;

            case 5:
                updateMenuList();
                break;

            case 7:
                updateAbout();
                break;

            case 8:
            case 9:
            case 11:
            case 17:
            case 32:
            case 39:
                updateLoading();
                break;

            case 12:
                updateGalleryList();
                break;

            case 6:
            case 10:
            case 13:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 40:
            case 41:
                updateTextScreen();
                break;

            case 28:
            case 29:
                updateRanking();
                break;

            case 42:
                updateLogo();
                break;
        }
    }

    /**
     * States 8 and 17 get a progress bar while the other loading states (9, 11, 32, 39) are drawn
     * as plain text; states 14 to 16 draw nothing because openTextBox replaces the canvas with a
     * TextBox.
     */
    public final void render(Graphics g) {
        switch (currentState) {
            case 0:
                drawIntro(g);
                break;
            case 1:
                drawSplash(g);
                break;
            case 2:
                drawZoomView(g);
                break;
            case 5:
                drawMenuList(g);
                break;

            case 9:
            case 11:
            case 32:
            case 39:
            case 40:
            case 41:
            case 6:
            case 10:
            case 13:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
                drawTextLines(g);
                break;

            case 12:
                drawGalleryList(g);
                break;

            case 8:
            case 17:
                drawProgress(g);
                break;

            case 42:
                drawLogo(g);
                break;

            case 7:
                drawAbout(g);
                break;

            case 28:
            case 29:
                drawRanking(g);
                break;

            case 14:
            case 15:
            case 16:
        }
    }


    // ekran powitalny


    private static void openSplash() {
        setSoftKeys(cancelCommand, helpCommand);
    }

    /**
     * Tiles frame 11 over the play area, centres frames 13 and 17, and puts frame 16 five pixels
     * below the top edge of where centred frame 13 begins, clamped at 0.
     */
    private static void drawSplash(Graphics g) {
        for (int x = 0; x < screenWidth; x += getFrameWidth(11)) for (int y = 0; y < playHeight; y += getFrameHeight(11)) drawFrame(g, 11, x, y, Graphics.LEFT | Graphics.TOP);
        drawFrame(g, 13, screenWidth / 2, playHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        drawFrame(g, 17, screenWidth / 2, playHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        drawFrame(g, 16, screenWidth / 2, Math.max(0, (playHeight - getFrameHeight(13)) / 2) + 5, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Leaves the splash on FIRE or after three seconds of frames (3 * frameRate), playing sound 0
     * and opening the menu (state 5); key code -7 leads to state 30 instead.
     */
    private void updateSplash() {
        if (nextState < 0) {
            if (pendingKey == Canvas.FIRE || frameCount >= 3 * Application.frameRate) {
                playSound(0);
                nextState = 5;
            } else if (pendingKey == -7) nextState = 30;
        }
    }

    /**
     * Intro animation timed by frameCount: frame 21 slides down from one full height above the top
     * and lands at frame 10, frames 19 and 20 slide in from both sides over the same 10 frames to
     * meet at the centre, and from frame 15 the text rises from the bottom to rest at frame 20.
     */
    private static void drawIntro(Graphics g) {
        int h = canvas.getHeight();
        // wyczyść ekran
        g.setColor(0xFFFFFF);
        g.setClip(0, 0, screenWidth, h);
        g.fillRect(0, 0, screenWidth, h);
        // rysuj obrazki i napisy
        drawFrame(g, 21, screenWidth / 2, Math.min(frameCount - 10, 0) * getFrameHeight(21) / 10, Graphics.HCENTER | Graphics.TOP);
        // Splits the height left over by frames 21, 20 and one text line into three equal gaps,
        // used above the pair of frames and above the text.
        final int offset = (h - getFrameHeight(21) - getFrameHeight(20) - lineHeight) / 3;
        int y = offset + getFrameHeight(21) + getFrameHeight(20);
        drawFrame(g, 19, Math.min(frameCount, 10) * (screenWidth / 2 + getFrameWidth(19) / 8) / 10, y, Graphics.BOTTOM | Graphics.RIGHT);
        drawFrame(g, 20, screenWidth - Math.min(frameCount, 10) * (screenWidth / 2 + getFrameWidth(20) / 8) / 10, y, Graphics.BOTTOM | Graphics.LEFT);
        if (frameCount >= 15) {
            y += offset;
            g.setColor(0x888888);
            g.drawString(getString(62), screenWidth / 2, y + (h - y) * Math.max(0, 20 - frameCount) / 5, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * After 30 frames the intro hands over to the logo screen (42), which updateLogo passes on to
     * the splash (1) after 20 more frames.
     */
    private static void updateIntro() {
        if (nextState < 0 && frameCount >= 30) nextState = 42;
    }

    /**
     * Frame 24 moves right by frameCount * width(23) / 20, covering one width of frame 23 by frame
     * 20; below frame 25 a row of up to three frame-26 dots counts frameCount / 4 % 4, so the dot
     * count cycles every 16 frames.
     */
    private static void drawLogo(Graphics g) {
        int h = canvas.getHeight();
        // wyczyść ekran
        g.setColor(0x000000);
        g.setClip(0, 0, screenWidth, h);
        g.fillRect(0, 0, screenWidth, h);
        int y = (h - getFrameHeight(24) - getFrameHeight(25) - 10) / 2;
        drawFrame(g, 22, (screenWidth - getFrameWidth(22)) / 2, y + 17, Graphics.LEFT | Graphics.TOP);
        drawFrame(g, 23, (screenWidth - getFrameWidth(22)) / 2, y + 17, Graphics.LEFT | Graphics.TOP);
        drawFrame(g, 24, screenWidth / 2 - 9 - getFrameWidth(22) / 2 + frameCount * getFrameWidth(23) / 20, y, Graphics.LEFT | Graphics.TOP);
        y += getFrameHeight(24) + 10;
        drawFrame(g, 25, (screenWidth - 3 * 5) / 2, y, Graphics.HCENTER | Graphics.TOP);
        y += getFrameHeight(25);
        for (int i = 1; i <= frameCount / 4 % 4; i++) drawFrame(g, 26, (screenWidth + getFrameWidth(25) - 3 * 5) / 2 + i * 5, y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    private static void updateLogo() {
        if (nextState < 0 && frameCount >= 20) nextState = 1;
    }


    // menu główne


    private static void initMenuTree() {
        // needBack selects helpCommand for the second soft key; it is true on the start page and,
        // once paid, on page 0.
        boolean needBack = menuPage == 8;
        // odśwież menu
        menuTree = new int[][][] {
            // 0: menu główne
            {
                { 12, 4 },
                { 50, -2 },
                { 16, -3 },
                { 17, 6 },
                { 0, -56 },
                { 24, 7 },
            },
            // 1
            {
                { 13, 4, },
                { 14, 3 },
            },
            // 2
            {
                { 40, 31 },
                { 15, 11 },
                { 19, 2, },
                { 47, 16, },
            },
            // 3
            {
                { 41, 29, },
                { 42, 32 },
            },
            // 4
            {
                { 0, -56 },
                { 0, -57 },
            },
            // 5
            {
                { 1, 30},
                { 6, 100  },
            },
            // 6
            {
                { 20, 4, },
                { 21, 4 }
            },
            // 7
            {
                { 22, 5 },
                { 23, 5 },
            },
            // 8: menu startowe
            {
                { 55, 0 },
                { 56, 38 },
                { 1, -5 },
            },
        };

        // The tree is rebuilt on each call, so the edits below act on fresh arrays and cannot pile
        // up across calls.
        rootMenu = 8;
        // po opłaceniu SMS-em menu główne staje się menu startowym
        if (saveData[14] == 'J') {
            final int[][] items = menuTree[0];
            menuTree[0] = new int[items.length + 1][];
            System.arraycopy(items, 0, menuTree[0], 0, items.length);
            menuTree[0][items.length] = new int[] { 1, -5 };
            rootMenu = 0;

            menuTree[0][0][1] = -1;

            // jeśli byliśmy w menu startowym -- przejdź do menu głównego
            if (menuPage == 8) {
                menuPage = 0;
                selectedIndex = 0;
            }

            needBack = menuPage == 0;
        }
        // zostaw tylko drugą i trzecią pozycję menu 2
        menuTree[2] = new int[][] { menuTree[2][1], menuTree[2][2] };

        // odśwież widok
        if (backBuffer == null || ready) {
            ready = false;
            drawBackground();
        }
        actionTimer = 0;
        Thread.yield();

        setSoftKeys(confirmCommand, needBack ? helpCommand : backCommand);
    }

    /**
     * Row height is the larger of lineHeight + 3 and frame 18's height. When all rows do not fit,
     * only playHeight / h rows are shown, the height is stretched to share playHeight evenly, a
     * 4-pixel scroll bar is reserved, and scrollTop is moved to keep the selection visible; for
     * example playHeight 160, h 20 and 9 rows give 8 visible rows of 20 pixels.
     */
    private static void drawMenuList(Graphics g) {
        // wyczyść ekran
        for (int x = 0; x < screenWidth; x += getFrameWidth(11)) for (int y = 0; y < playHeight; y += getFrameHeight(11)) drawFrame(g, 11, x, y, Graphics.LEFT | Graphics.TOP);

        int h = Math.max(lineHeight + 3, getFrameHeight(18));
        int totalHeight = menuTree[menuPage].length * h;

        int w = 0;
        int itemCnt = menuTree[menuPage].length;

        if (totalHeight > playHeight) {
            w = 4;
            itemCnt = playHeight / h;
            totalHeight = (h = playHeight / itemCnt) * itemCnt;

            if (selectedIndex < scrollTop) scrollTop = selectedIndex;
            if (selectedIndex >= scrollTop + itemCnt) scrollTop = selectedIndex - itemCnt + 1;

        } else scrollTop = 0;

        int y = (playHeight - totalHeight) / 2;

        // rysuj belkę przewijania
        if (w > 0) {
            g.setColor(0xFFFFFF);
            g.fillRect(screenWidth - w, 0, w, playHeight);
            g.setColor(0x551D01);
            // The thumb spans the visible rows in proportion to all rows; with 9 rows, scrollTop
            // 1, 8 visible and playHeight 160 it starts at 1 + 158 / 9 = 18 and is 158 - 17 = 141
            // pixels tall.
            g.fillRect(screenWidth - w + 1, 1 + scrollTop * (playHeight - 2) / menuTree[menuPage].length, 2,
                       (scrollTop + itemCnt) * (playHeight - 2) / menuTree[menuPage].length - scrollTop * (playHeight - 2) / menuTree[menuPage].length);
        }
        // rysuj menu
        int i, j;
        for (i = scrollTop; i < scrollTop + itemCnt; i++) {
            String item = getString(menuTree[menuPage][i][0]);
            // For an option row the label comes from the option page: action -56 gives page 6,
            // saveData[menuTree[6][0][1]] (that is saveData[4]) picks row 0 or 1 there, and that
            // row's string id is shown.
            if (menuTree[menuPage][i][1] < -50) item = getString(menuTree[j = -50 - menuTree[menuPage][i][1]][saveData[menuTree[j][0][1]]][0]);
            // j centres the label in the width left of the scroll bar, and the pointer frame is
            // drawn 15 pixels to its left.
            j = ((w > 0 ? screenWidth - w : screenWidth) - smallFont.stringWidth(item)) / 2;
            if (i == selectedIndex) {
                if (actionTimer == 0) drawFrame(g, 18, j - 15, y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
                else drawFrame(g, 7, j - 15, y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
                GameScreen.drawGradientBox(g, j - 2, y, smallFont.stringWidth(item) + 4, h, 0x692A11);
            }

            g.setColor(0xFFFFFF);
            g.drawString(item, j, y + (h - lineHeight) / 2 + 0, Graphics.LEFT | Graphics.TOP);
            y += h;
        }

        // Under the second row of the start page (action 38) a line is shown with <SMSPrice>
        // replaced by smsInfo[0].
        if (menuPage == 8 && selectedIndex == 1) {
            g.drawString(replaceToken(getString(58), "<SMSPrice>", smsInfo[0]), screenWidth / 2, playHeight - g.getFont().getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * FIRE only starts actionTimer; the chosen row's action runs four frames later, when the timer
     * reaches 5, so the changed pointer frame is visible first. Arrows wrap around, and the back
     * key climbs the tree by searching for the row that opens the current page.
     */
    private void updateMenuList() {
        if (nextState < 0) {
            int i, j;
            // zwiększ wskaźnik czasowy
            if (actionTimer > 0) {
                if (++actionTimer >= 5) {
                    if (menuTree[menuPage][selectedIndex][1] == 100) {
                        // powrót do menu głównego
                        menuPage = rootMenu;
                        selectedIndex = menuTree[rootMenu].length - 1;
                        scrollTop = 0;
                    } else if (menuTree[menuPage][selectedIndex][1] > 0) {
                        nextState = menuTree[menuPage][selectedIndex][1];
                    } else if (menuTree[menuPage][selectedIndex][1] < -50) {
                        // przełącz między opcjami
                        int idx =  -50 - menuTree[menuPage][selectedIndex][1];
                        // Cycles the stored option value through the option page's rows, e.g. 1 on
                        // a two-row page becomes (1 + 1) % 2 = 0, and save() writes it out at
                        // once.
                        saveData[menuTree[idx][0][1]] = (byte) ((saveData[menuTree[idx][0][1]] + 1) % menuTree[idx].length);
                        save();
                    } else {
                        // wybierz podmenu
                        menuPage = -menuTree[menuPage][selectedIndex][1];
                        selectedIndex = 0;
                        scrollTop = 0;
                    }
                    // reset wskaźnika czasowego lub menu zmieniło się -- uaktualnij widok
                    if (nextState < 0) actionTimer = 0;
                    refreshMenu();
                }
            } else {
                switch (pendingKey) {
                    case Canvas.UP:
                        // Adding the length before the modulo keeps the result non-negative: with
                        // 3 rows at index 0, UP gives (0 + 3 - 1) % 3 = 2.
                        selectedIndex = (selectedIndex + menuTree[menuPage].length - 1) % menuTree[menuPage].length;
                        break;
                    case Canvas.DOWN:
                        selectedIndex = (selectedIndex + menuTree[menuPage].length + 1) % menuTree[menuPage].length;
                        break;
                    case Canvas.FIRE:
                        playSound(2);
                        actionTimer = 1;
                        break;
                    case -7:
                        if (menuPage != rootMenu) {
                            // Scans every page for a row whose action is -menuPage, i.e. the row
                            // that opens this page; for page 0 under root 8 it finds row 0 of page
                            // 8 (action 0). If none is found, menuPage stays the same.
                            for (j = i = 0; i < menuTree.length && j < menuTree[i].length && menuTree[i][j][1] != -menuPage; ) {
                                if (++j >= menuTree[i].length) {
                                    i++;
                                    j = 0;
                                }
                            }
                            if (i < menuTree.length && j < menuTree[i].length) {
                                menuPage = i;
                                selectedIndex = j;
                                scrollTop = 0;
                            }
                        } else {
                            // On the root page the back key opens the page named by the root's
                            // last row, which is page 5 for both root 8 and root 0.
                            menuPage = -menuTree[rootMenu][menuTree[rootMenu].length - 1][1];
                            selectedIndex = 0;
                            scrollTop = 0;
                        }
                        refreshMenu();
                        break;
                }
            }

            // przewijanie menu
            if (selectedIndex < scrollTop) scrollTop = selectedIndex;
            i = playHeight / (lineHeight + 3);
            if (scrollTop + i <= selectedIndex) scrollTop = selectedIndex - 1 - i;
        }
    }

    private static void refreshMenu() {
        // Same soft-key rule as in initMenuTree: helpCommand on page 8, or on page 0 after
        // payment, backCommand everywhere else.
        boolean needBack = menuPage == 8 || menuPage == 0 && saveData[14] == 'J';
        setSoftKeys(confirmCommand, needBack ? helpCommand : backCommand);
    }

    // galeria


    private static void openGallery() {
        // Entry 0 is reset to string 46 on every entry to the gallery, replacing any name typed
        // earlier.
        galleryItems[0] = getString(46);
        galleryIndex = 0;
        galleryScroll = 0;
        actionTimer = 0;

        setSoftKeys(confirmCommand, backCommand);
    }

    /**
     * Same layout, pointer and scroll-bar arithmetic as drawMenuList, applied to galleryItems with
     * galleryIndex and galleryScroll.
     */
    private static void drawGalleryList(Graphics g) {
        // wyczyść ekran
        for (int x = 0; x < screenWidth; x += getFrameWidth(11)) for (int y = 0; y < playHeight; y += getFrameHeight(11)) drawFrame(g, 11, x, y, Graphics.LEFT | Graphics.TOP);

        int h = Math.max(lineHeight + 3, getFrameHeight(18));
        int totalHeight = galleryItems.length * h;

        int w = 0;
        int itemCnt = galleryItems.length;

        if (totalHeight > playHeight) {
            w = 4;
            itemCnt = playHeight / h;
            totalHeight = (h = playHeight / itemCnt) * itemCnt;

            if (galleryIndex < galleryScroll) galleryScroll = galleryIndex;
            if (galleryIndex >= galleryScroll + itemCnt) galleryScroll = galleryIndex - itemCnt + 1;

        } else galleryScroll = 0;

        int y = (playHeight - totalHeight) / 2;

        // rysuj belkę przewijania
        if (w > 0) {
            g.setColor(0xFFFFFF);
            g.fillRect(screenWidth - w, 0, w, playHeight);
            g.setColor(0x551D01);
            g.fillRect(screenWidth - w + 1, 1 + galleryScroll * (playHeight - 2) / galleryItems.length, 2,
                       (galleryScroll + itemCnt) * (playHeight - 2) / galleryItems.length - galleryScroll * (playHeight - 2) / galleryItems.length);
        }
        // rysuj menu
        for (int i = galleryScroll; i < galleryScroll + itemCnt; i++) {
            String item = galleryItems[i];
            int j = ((w > 0 ? screenWidth - w : screenWidth) - smallFont.stringWidth(item)) / 2;
            if (i == galleryIndex) {
                if (actionTimer == 0) drawFrame(g, 18, j - 15, y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
                else drawFrame(g, 7, j - 15, y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
                GameScreen.drawGradientBox(g, j - 2, y, smallFont.stringWidth(item) + 4, h, 0x692A11);
            }

            g.setColor(0xFFFFFF);
            g.drawString(item, j, y + (h - lineHeight) / 2 + 0, Graphics.LEFT | Graphics.TOP);
            y += h;
        }
    }

    /**
     * After the same four-frame delay as the menu, entry 0 leads to state 13 and any server entry
     * to state 17, whose worker downloads that item; key code -7 returns to the menu.
     */
    private void updateGalleryList() {
        if (nextState < 0) {
            // zwiększ wskaźnik czasowy
            if (actionTimer > 0) {
                if (++actionTimer >= 5) {
                    if (galleryIndex > 0) nextState = 17;
                    else nextState = 13;
                }
            } else {
                switch (pendingKey) {
                    case Canvas.UP:
                        galleryIndex = (galleryIndex + galleryItems.length - 1) % galleryItems.length;
                        break;
                    case Canvas.DOWN:
                        galleryIndex = (galleryIndex + galleryItems.length + 1) % galleryItems.length;
                        break;
                    case Canvas.FIRE:
                        playSound(2);
                        actionTimer = 1;
                        break;
                    case -7:
                        nextState = 5;
                        break;
                }
            }
            // przewijanie menu
            if (galleryIndex < galleryScroll) galleryScroll = galleryIndex;
            int i = playHeight / (lineHeight + 3);
            if (galleryScroll + i <= galleryIndex) galleryScroll = galleryIndex - 1 - i;
        }
    }


    // utilities


    private static String replaceToken(String s, String token, int i) {
        return replaceToken(s, token, Integer.toString(i));
    }

    // zamień każde wystąpienie tokenu na podaną wartość

    private static String replaceToken(String s, String token, String value) {
        int i;
        String r;
        while (s.indexOf(token) >= 0) {
            r = (i = s.indexOf(token)) > 0 ? s.substring(0, i) : "";
            r += value;
            if (i + token.length() < s.length()) r += s.substring(i + token.length());
            s = r;
        }
        return s;
    }

    /**
     * Maps the state to a string id, fills in its tokens, wraps it to the screen and picks soft
     * keys; several states can share one string, such as 18 and 19 or 36 and 37.
     */
    private static void openTextScreen() {
        int i = 0;
        String s;
        switch (currentState) {
            case 6:
                i = 26;
                break;
            case 7:
                i = 27;
                break;
            case 10:
                i = 49;
                break;
            case 13:
                i = 28;
                break;
            case 18:
            case 19:
                i = 29;
                break;
            case 20:
                i = 48;
                break;
            case 21:
                i = 31;
                break;
            case 22:
                i = 32;
                break;
            case 23:
                i = 33;
                break;
            case 24:
                i = 34;
                break;
            case 25:
                i = 35;
                break;
            case 26:
                i = 36;
                break;
            case 27:
                i = 37;
                break;
            case 33:
                i = 43;
                break;
            case 34:
                i = 11;
                break;
            case 35:
                i = 53;
                break;
            case 36:
            case 37:
                i = 54;
                break;
            case 38:
                i = 57;
                break;
            case 40:
                i = 59;
                break;
            case 41:
                i = 60;
                break;
        }
        s = getString(i);
        // podmień "<ranking>"
        if (currentState == 27) {
            // findRank is zero-based, so adding 1 shows place 1 for the top slot.
            s = replaceToken(s, "<ranking>", findRank() + 1);
            s = replaceToken(s, "<score>", GameScreen.score);
        }
        if (currentState == 6 || currentState == 13) s = replaceToken(s, "<link>", highscoreURL);
        // podmień "<SMSPrice>"
        if (currentState == 38) s = replaceToken(s, "<SMSPrice>", smsInfo[0]);
        // <#> is filled with the score held in the first ranking slot at offset 442.
        if (currentState == 33) s = replaceToken(s, "<#>", getSint32(442));

        // podmień "<name>"
        if (currentState == 22) s = replaceToken(s, "<name>", galleryItems[galleryIndex]);
        // podmień "<name>"
        if (currentState == 20 || currentState == 10) s = replaceToken(s, "<name>", playerName);
        // Rough test for text too long for one screen: characters per line, counted with the
        // narrow 'i', times the number of lines that fit. For width 128, 'i' 3 pixels wide,
        // playHeight 140 and lineHeight 13 the limit is 41 * 10 = 410 characters; longer text goes
        // straight to the narrower wrap.
        boolean wide = s.length() > (screenWidth - 4) / smallFont.charWidth('i') * (playHeight / (lineHeight + 1));
        // podziel tekst na wiersze
        if (!wide) textLines = wrapText(s, screenWidth - 4);

        // jeśli osiągnął koniec ekranu -- podziel ponownie ze zwężonym ekranem
        if (wide || textLines.length * (lineHeight + 1) > playHeight) {
            // Four pixels narrower leaves room for the scroll bar that drawTextLines adds when
            // lines overflow.
            textLines = wrapText(s, screenWidth - 4 - 4);
        }
        // przewiń na początek
        textScroll = 0;

        // States 13, 33, 35 and 38 get a second key that offers a way out, handled through key
        // code -7 in updateTextScreen; states 36 and 37 get no keys because they move on by
        // themselves.
        switch (currentState) {
            case 6:
            case 7:
            case 10:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 34:
            case 40:
            case 41:
                setSoftKeys(startCommand, null);
                break;
            case 13:
                setSoftKeys(cancelCommand, backCommand);
                break;
            case 33:
                setSoftKeys(selectCommand, scoresCommand);
                break;
            case 35:
                setSoftKeys(selectCommand, scoresCommand);
                break;
            case 36:
            case 37:
                setSoftKeys(null, null);
                break;
            case 38:
                setSoftKeys(cancelCommand, menuBackCommand);
                break;
        }
    }

    /**
     * A text that fits is centred vertically at a pitch of lineHeight + 1. Otherwise h =
     * playHeight / d lines are shown and the pitch is stretched to playHeight / h: with playHeight
     * 150 and lineHeight 13, d = 14, h = 10, d becomes 15 and y = (150 - 135 - 13) / 2 = 1.
     */
    private static void drawTextLines(Graphics g) {
        // wyczyść ekran
        for (int x = 0; x < screenWidth; x += getFrameWidth(11)) for (int y = 0; y < playHeight; y += getFrameHeight(11)) drawFrame(g, 11, x, y, Graphics.LEFT | Graphics.TOP);

        int d = lineHeight + 1, y, w = 0, h = 0;
        if (textLines.length * d <= playHeight) y = (playHeight - textLines.length * d + 1) / 2;
        else {
            w = 4;
            h = playHeight / d;
            d = playHeight / h;
            y = (playHeight - (h - 1) * d - lineHeight) / 2;
        }
        // rysuj belkę przewijania
        if (w > 0) {
            g.setColor(0xFFFFFF);
            g.fillRect(screenWidth - w, 0, w, playHeight);
            g.setColor(0x551D01);
            g.fillRect(screenWidth - w + 1, 1 + textScroll * (playHeight - 2) / textLines.length, 2,
                       (textScroll + h) * (playHeight - 2) / textLines.length - textScroll * (playHeight - 2) / textLines.length);
        }
        // rysuj tekst
        for (int i = textScroll; i < textLines.length && y <= playHeight - lineHeight; i++, y += d) {
            g.setColor(0xFFFFFF);
            g.drawString(textLines[i], (w > 0 ? screenWidth - w : screenWidth) / 2, y + 0, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * On the first frame, state 36 saves the game and stays for a key, while state 37 redraws the
     * background and heads straight back to the menu.
     */
    private static void updateTextScreen() {
        if (frameCount == 1) {
            if (currentState == 36) {
                saveGame();
            } else if (currentState == 37) {
                drawBackground();
                nextState = 5;
            }
        }
        if (nextState < 0) {
            switch (pendingKey) {
                case -7:
                    switch (currentState) {
                        case 11:
                        case 32:
                            // Cases 11 and 32 fall through into case 13's transition after bumping
                            // requestId, so a request still running drops its result.
                            requestId++;
                        case 13:
                            nextState = 12;
                            break;
                        case 33:
                        case 38:
                            nextState = 5;
                            break;
                        case 35:
                            nextState = 37;
                            break;
                    }
                    break;
                case Canvas.UP:
                    if (textScroll > 0) textScroll--;
                    break;
                case Canvas.DOWN:
                    // Scrolling down stops once the last line is visible, counting lines at the
                    // unstretched pitch lineHeight + 1.
                    int h = playHeight / (lineHeight + 1);
                    if (textScroll + h < textLines.length) textScroll++;
                    break;
                case Canvas.FIRE:
                    // FIRE targets: most info screens return to the menu, 13 and 18 reopen name
                    // entry for the gallery (15), 19 and 20 reopen entry for upload (16), 27 opens
                    // ranking entry (14), 33 submits the score (32), 34 opens the zoom view (2),
                    // 35 saves (36) and 38 sends the SMS (39).
                    switch (currentState) {
                        case 6:
                        case 7:
                        case 10:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 40:
                        case 41:
                            nextState = 5;
                            break;
                        case 13:
                        case 18:
                            nextState = 15;
                            break;
                        case 34:
                            nextState = 2;
                            break;
                        case 38:
                            nextState = 39;
                            break;
                        case 33:
                            nextState = 32;
                            break;
                        case 35:
                            nextState = 36;
                            break;
                        case 27:
                            nextState = 14;
                            break;
                        case 19:
                        case 20:
                            nextState = 16;
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Splits text at '\n' and, when a piece is wider than maxWidth in smallFont, at the last space
     * that still fits; a word with no usable space is cut character by character. Each line turns
     * '\r' into a space and is trimmed. The array grows by one slot per line, and empty text
     * returns null.
     */
    public static String[] wrapText(String text, int maxWidth) {
        String[] arr = null;
        Font font = smallFont;
        int i, j;
        for (i = 0; i < text.length(); ) {
            // znajdź koniec wiersza
            j = text.indexOf('\n', i);
            // Without a further newline the candidate piece runs to the end of the text.
            if (j < 0) j = text.length() - 1;
            if (font.stringWidth(text.substring(i, j + 1)) > maxWidth) {
                // Walks j from space to space while the piece up to j still fits, ending on the
                // first space where it no longer fits or at -1 when no later space exists.
                for (j = i; j >= 0 && font.stringWidth(text.substring(i, j + 1)) <= maxWidth; j = text.indexOf(' ', j + 1)) { }
                // Steps back to the previous space, the last break at which the piece fitted; if
                // that falls at or before i the piece is cut inside the word instead.
                if (j < 0) j = text.lastIndexOf(' ');
                else j = text.lastIndexOf(' ', j - 1);
                if (j <= i)
                    for (j = i + 1; font.stringWidth(text.substring(i, j + 2)) < maxWidth; j++) { }
            }
            // dołącz do tablicy
            if (arr == null) arr = new String[1];
            else {
                String[] a = arr;
                System.arraycopy(a, 0, arr = new String[arr.length + 1], 0, a.length);
            }
            // A newline ends the line but is not kept in it.
            if (text.charAt(j) == '\n') arr[arr.length - 1] = text.substring(i, j);
            else arr[arr.length - 1] = text.substring(i, j + 1);
            // usuń białe znaki z końców
            arr[arr.length - 1] = arr[arr.length - 1].replace('\r', ' ').trim();
            // The next line starts just past the break character.
            i = j + 1;
        }
        return arr;
    }


    // about screen


    private static void openAbout() {
        // Fills <num> from the MIDlet-Version application property, falling back to a fixed string
        // when the property is missing, and <link> from highscoreURL.
        String s = getString(27);
        String v = Application.instance.getAppProperty("MIDlet-Version");
        if (v == null) v = "01.01.01";
        s = replaceToken(s, "<num>", v);
        // podmień "<link>"
        s = replaceToken(s, "<link>", highscoreURL);
        textLines = wrapText(s, screenWidth - 4);
        // Frame 14 is drawn above the text, so its height counts toward the fit before the text is
        // rewrapped four pixels narrower for the scroll bar.
        if (textLines.length * (lineHeight + 1) + getFrameHeight(14) > playHeight) textLines = wrapText(s, screenWidth - 4 - 4);
        // przewiń na początek
        textScroll = 0;
        setSoftKeys(startCommand, null);
    }

    /**
     * When scrolling is needed frame 14 acts as n extra lines at the top, n = ceil(frame height /
     * d): for a 30-pixel frame and d = 15, n = 2, so at textScroll 0 the frame shows and text
     * starts two lines down, and at textScroll 2 the first text line is at the top.
     */
    private static void drawAbout(Graphics g) {
        // wyczyść ekran
        for (int x = 0; x < screenWidth; x += getFrameWidth(11)) for (int y = 0; y < playHeight; y += getFrameHeight(11)) drawFrame(g, 11, x, y, Graphics.LEFT | Graphics.TOP);

        int d = lineHeight + 1, y, w = 0, h = 0, n = 0;
        if (textLines.length * (lineHeight + 1) + getFrameHeight(14) <= playHeight) {
            y = (playHeight - textLines.length * d - getFrameHeight(14) + 1) / 2;
            drawFrame(g, 14, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += getFrameHeight(14) + 1;
        } else {
            w = 4;
            h = playHeight / d;
            d = playHeight / h;
            y = (playHeight - (h - 1) * d - lineHeight) / 2;
            n = (getFrameHeight(14) + d - 1) / d;
            if (textScroll < n) {
                drawFrame(g, 14, (screenWidth - 4) / 2, y - textScroll * d + n * d / 2, Graphics.VCENTER | Graphics.HCENTER);
                y += d * (n - textScroll);
            }
            // rysuj belkę przewijania
            g.setColor(0xFFFFFF);
            g.fillRect(screenWidth - w, 0, w, playHeight);
            g.setColor(0x551D01);
            // The bar is sized against textLines.length + n so the header lines count as part of
            // the scrolled content.
            g.fillRect(screenWidth - w + 1, 1 + textScroll * (playHeight - 2) / (textLines.length + n), 2,
                       (textScroll + h) * (playHeight - 2) / (textLines.length + n) - textScroll * (playHeight - 2) / (textLines.length + n));
        }
        // rysuj tekst
        for (int i = Math.max(0, textScroll - n); i < textLines.length && y <= playHeight - lineHeight; i++, y += d) {
            g.setColor(0xFFFFFF);
            g.drawString(textLines[i], (w > 0 ? screenWidth - w : screenWidth) / 2, y + 0, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * DOWN scrolls only when the content overflows, and its limit repeats drawAbout's h, d and n
     * arithmetic so both agree on the last position.
     */
    private static void updateAbout() {
        if (nextState < 0) {
            switch (pendingKey) {
                case Canvas.UP:
                    if (textScroll > 0) textScroll--;
                    break;
                case Canvas.DOWN:
                    if (textLines.length * (lineHeight + 1) + getFrameHeight(14) > playHeight) {
                        int h = playHeight / (lineHeight + 1);
                        int d = playHeight / h;
                        int n = (getFrameHeight(14) + d - 1) / d;
                        if (textScroll + h < textLines.length + n) textScroll++;
                    }
                    break;
                case Canvas.FIRE:
                    nextState = 5;
                    break;
            }
        }
    }


    // skalowanie widoku ekranu


    private void saveViewState() {
        // Records the current scale and view origin as the anchor that later zoom steps scale
        // around, clears GameScreen.loaded and offers only nextCommand.
        viewScale = scale;
        viewAnchorX = cursorX + cursorOffsetX;
        viewAnchorY = cursorY + cursorOffsetY;
        GameScreen.loaded = false;
        setSoftKeys(nextCommand, null);
    }

    /**
     * Clamps a requested origin to the scaled background, using screenWidth and hudY as the
     * visible size, and stores the part that could not be scrolled as cursorOffsetX/Y. A
     * background 400 wide at scale 50 is 200 wide: x = 90 on a 128 screen gives cursorX 72 and
     * offset 18, and an image narrower than the screen gives cursorX 0 and offset x.
     */
    public static void clampView(int x, int y) {
        if (screenWidth >= background.getWidth() * scale / 100 || x < 0) cursorX = 0;
        else if (x + screenWidth >= background.getWidth() * scale / 100) cursorX = background.getWidth() * scale / 100 - screenWidth;
        else cursorX = x;
        if (hudY >= background.getHeight() * scale / 100 || y < 0) cursorY = 0;
        else if (y + hudY >= background.getHeight() * scale / 100) cursorY = background.getHeight() * scale / 100 - hudY;
        else cursorY = y;
        cursorOffsetX = x - cursorX;
        cursorOffsetY = y - cursorY;
    }

    // przerysuj podstawowy ekran

    public static void repaintRegion(int x, int y, int width, int height) {
        drawing = true;
        // wyczyść obszar
        Graphics g = backBufferGraphics;
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, width, height);
        int i, j, dx, dx2, dy, dy2, cy, mx, my, stripWidth, stripOffset;
        int cx = x;
        final int bw = background.getWidth() * scale / 100;
        final int bh = background.getHeight() * scale / 100;
        // Columns stop at the region's right edge or the right edge of the scaled image, whichever
        // comes first.
        while (cx < x + width && cursorX + cx < bw) {
            dx = 0;
            if (scale == 100) dx2 = width;
            // z buforem pomocniczym rysuj od razu cały pasek do niego
            else if (width > 1 && height > 1 && barBuffer != null) {
                g = barBufferGraphics;
                dx = -cx;
                dx2 = screenWidth;
            } else if (scale < 100) dx2 = (mx = Math.max(scale / (100 - scale), 1)) - (cx + cursorX) % mx;
            else {
                dx2 = Math.max(100 / (scale - 100), 1);
                if (dx2 > 1) dx2 -= (cx + cursorX) % (dx2 + 1);
                // prawdopodobnie przerysowujemy ostatni piksel
                if (dx2 == 0) dx2 = 1;
            }
            // rysuj piksel wirtualnego obszaru roboczego w porównaniu do piksela rzeczywistego ekranu
            cy = y;
            while (cy < y + height && cursorY + cy < bh) {
                if (scale < 100) dy2 = (my = Math.max(scale / (100 - scale), 1)) - (cy + cursorY) % my;
                else if (scale > 100) {
                    dy2 = Math.max(100 / (scale - 100), 1);
                    if (dy2 > 1) dy2 -= (cy + cursorY) % (dy2 + 1);
                    // prawdopodobnie przerysowujemy ostatni piksel
                    if (dy2 == 0) dy2 = 1;
                } else dy2 = height;
                // tło
                g.setClip(cx + dx, cy, dx2, dy2);
                // Shifts the image so that source pixel (cursorX + cx) * 100 / scale lands at
                // destination column cx.
                g.drawImage(background, cx + dx - (cursorX + cx) * 100 / scale, cy - (cursorY + cy) * 100 / scale, Graphics.LEFT | Graphics.TOP);
                cy += dy2;
            }
            // przewijanie w poziomie
            if (scale == 100) cx += dx2;
            else if (width <= 1 || height <= 1 || barBuffer == null) cx += dx2;
            else {
                // przenieś pasek z bufora pomocniczego kolumnami
                stripWidth = dx2;
                // stripOffset is the image shift used for the row in barBuffer; columns are copied
                // back out of it until one would reach past the strip width.
                stripOffset = cx + dx - (cursorX + cx) * 100 / scale;
                for (j = 0; j == 0 && cx < x + width && cursorX + cx < bw; ) {
                    if (scale < 100) dy = (my = Math.max(scale / (100 - scale), 1)) - (cx + cursorX) % my;
                    else {
                        dy = Math.max(100 / (scale - 100), 1);
                        if (dy > 1) dy -= (cx + cursorX) % (dy + 1);
                        // prawdopodobnie przerysowujemy ostatni piksel
                        if (dy == 0) dy = 1;
                    }
                    // rysuj kolumnę
                    if (barBuffer != null) {
                        backBufferGraphics.setClip(cx, 0, dy, hudY);
                        backBufferGraphics.drawImage(barBuffer, cx - (cursorX + cx) * 100 / scale - stripOffset, 0, Graphics.LEFT | Graphics.TOP);
                        if (cx + dy <= cx - (cursorX + cx) * 100 / scale - stripOffset + stripWidth) cx += dy;
                        else {
                            j = 1;
                            cx = Math.max(cx, cx - (cursorX + cx) * 100 / scale - stripOffset + stripWidth);
                        }
                    } else {
                        // miejsce docelowe
                        i = (cursorX + cx) * 100 / scale + stripOffset;
                        // koniec ekranu -- zakończ kopiowanie
                        if (i >= screenWidth) j = 1;
                        else cx += Math.min(i + dy, screenWidth) - i;
                    }
                }
            }
        }
        // Clips are reset to the view area above the HUD, since the loop leaves them at the last
        // strip.
        g.setClip(0, 0, screenWidth, hudY);
        backBufferGraphics.setClip(0, 0, screenWidth, hudY);
        drawing = false;
    }

    /**
     * x, y, w and h outline the visible part of the scaled image plus a 2-pixel margin for the
     * white frame. Tiles under the image are skipped only when the buffer is complete, and while
     * repaintRegion is still running the unscaled background is shown centred instead.
     */
    private static void drawZoomView(Graphics g) {
        int x = Math.max(0, -cursorOffsetX - 2), y = Math.max(0, Math.min(hudY, -cursorOffsetY) - 2);
        int w = Math.min(screenWidth, -cursorOffsetX - cursorX + background.getWidth() * scale / 100 + 2) - x;
        int h = Math.min(hudY, Math.max(0, -cursorOffsetY - cursorY + background.getHeight() * scale / 100) + 2) - y;
        // wyczyść ekran
        for (int cx = 0; cx < screenWidth; cx += getFrameWidth(11)) for (int cy = 0; cy < hudY; cy += getFrameHeight(11)) if (!drawing || x > cx || y > cy || x + w < cx + getFrameWidth(
            11) || y + h < cy + getFrameHeight(11)) drawFrame(g, 11, cx, cy, Graphics.LEFT | Graphics.TOP);
        // jest wciąż rysowany?
        if (drawing) {
            g.drawImage(background, screenWidth / 2, hudY / 2, Graphics.VCENTER | Graphics.HCENTER);
            return;
        }
        // skopiuj tło
        g.setClip(0, 0, Math.max(0, Math.min(screenWidth, -cursorOffsetX - cursorX + background.getWidth() * scale / 100)),
                  Math.max(0, Math.min(hudY, -cursorOffsetY - cursorY + background.getHeight() * scale / 100)));
        g.drawImage(backBuffer, -cursorOffsetX, -cursorOffsetY, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, screenWidth, playHeight);
        // rysuj ramkę
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, 2, h);
        g.fillRect(x + w - 2, y, 2, h);
        g.fillRect(x + 2, y, w - 4, 2);
        g.fillRect(x + 2, y + h - 2, w - 4, 2);
        // tło linii statusu
        int bw = Math.max(smallFont.stringWidth("999%"), smallFont.stringWidth(scale + "%")) + 8;
        GameScreen.drawPanel(g, 0, hudY, bw, playHeight - hudY);
        GameScreen.drawPanel(g, bw, hudY, screenWidth - bw, playHeight - hudY);
        y = hudY + (playHeight - hudY - lineHeight) / 2;

        g.setColor(0xFFFF00);
        g.drawString(scale + "%", bw - 4, y + 0, Graphics.RIGHT | Graphics.TOP);
        // przewijaj napis, jeśli się nie zmieści
        g.setClip(bw + 3, y, screenWidth - bw - 2 * 3, lineHeight);
        // String 11 is shown on one line with newlines turned into ", "; when too wide it scrolls
        // left 3 pixels per frame and wraps once it has fully left, over a cycle of screenWidth +
        // text width.
        String msg = replaceToken(getString(11), "\n", ", ");
        if (smallFont.stringWidth(msg) > screenWidth - bw - 2 * 3)
            g.drawString(msg, screenWidth - frameCount * 3 % (screenWidth + smallFont.stringWidth(msg)), y + 0, Graphics.LEFT | Graphics.TOP);
        else g.drawString(msg, (screenWidth + bw) / 2, y + 0, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * A held key (currentKey) wins over a fresh press, so held arrows pan one pixel per frame.
     * Keys 7 and 9 change the scale by 1 percent (never below 5), and 1 and 3 round to the nearest
     * 10 and step by 10: 47 becomes 50, then 60 or 40. FIRE sets frameRate to 10 and goes to state
     * 35.
     */
    private void handleZoomKey() {
        if (nextState >= 0) return;
        int key = currentKey == 0 ? pendingKey : currentKey;
        boolean refresh = false;

        int dx = 0, dy = 0, scale = this.scale;

        switch (key) {
            case Canvas.UP:
                dy = -1;
                break;
            case Canvas.DOWN:
                dy = 1;
                break;
            case Canvas.RIGHT:
                dx = 1;
                break;
            case Canvas.LEFT:
                dx = -1;
                break;
            case Canvas.FIRE:
                Application.frameRate = 10;
                nextState = 35;
                break;

            case Canvas.KEY_NUM7:
                scale++;
                break;
            case Canvas.KEY_NUM9:
                if (--scale < 5) scale = 5;
                break;
            case Canvas.KEY_NUM1:
                scale = (scale + 5) / 10 * 10;
                scale += 10;
                break;
            case Canvas.KEY_NUM3:
                scale = (scale + 5) / 10 * 10;
                scale -= 10;
                if (scale < 5) scale = 5;
                break;
        }
        int x, y, w, h;
        x = y = 0;
        w = screenWidth;
        h = hudY;
        // An arrow moves the view one pixel opposite to dx/dy: RIGHT lowers the origin by one so
        // the image moves right. Only if clampView actually changed the cursor is anything
        // repainted.
        if (dx != 0 || dy != 0) {
            x = cursorX;
            y = cursorY;
            viewScale = this.scale;
            viewAnchorX = cursorX + cursorOffsetX - dx;
            viewAnchorY = cursorY + cursorOffsetY - dy;
            clampView(cursorX + cursorOffsetX - dx, cursorY + cursorOffsetY - dy);
            // jeśli wirtualny obszar roboczy zostanie przesunięty lub powiększony -- wymuś jego przerysowanie
            if (x != cursorX || y != cursorY) {
                x = y = 0;
                // jeśli używaliśmy bufora roboczego -- przenieś go
                if (barBuffer != null) {
                    barBufferGraphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                    backBufferGraphics.drawImage(barBuffer, dx, dy, Graphics.LEFT | Graphics.TOP);
                    // wybierz obszar do przerysowania
                    if (dx < 0) {
                        x = screenWidth + dx;
                        w = -dx;
                    } else if (dx > 0) {
                        x = 0;
                        w = dx;
                    } else if (dy < 0) {
                        y = hudY + dy;
                        h = -dy;
                    } else if (dy > 0) {
                        y = 0;
                        h = dy;
                    }
                }
                refresh = true;
            }
        } else // jeśli zmieni się skala -- przerysuj wszystko
            if (scale != this.scale) {
                this.scale = scale;
                // dostosuj zmienne wirtualnego obszaru roboczego
                clampView((viewAnchorX + screenWidth / 2) * this.scale / viewScale - screenWidth / 2, (viewAnchorY + hudY / 2) * this.scale / viewScale - hudY / 2);
                refresh = true;
            }
        if (refresh) repaintRegion(x, y, w, h);
    }


    // ekrany połączenia z serwerem


    private static void openLoading() {
        // Progress counters are cleared here, before the worker thread starts on the next frame;
        // downloadBytes adds to bytesDone without resetting it.
        bytesDone = bytesTotal = 0;
        textScroll = 0;
        // While the SMS goes out (state 39) there are no soft keys and the back key is ignored by
        // updateLoading; other states offer menuBackCommand.
        if (currentState == 39) {
            textLines = wrapText(getString(61), screenWidth - 2);
            setSoftKeys(null, null);
        } else {
            textLines = wrapText(getString(30), screenWidth - 2);
            setSoftKeys(null, currentState != 39 ? menuBackCommand : null);
        }
    }

    /**
     * Bumping requestId first makes any earlier request drop its result. The name in the first
     * ranking slot (offset 66) is sent as four hex digits per character, so "Al" becomes
     * "0041006c", the same form postScore decodes from the reply.
     */
    private void beginSubmit() {
        requestId++;
        openLoading();

        // zakoduj imię szesnastkowo
        String s = readStringAt(66), t;
        playerName = "";
        for (int i = 0; i < s.length(); i++) {
            t = Integer.toHexString(s.charAt(i));
            while (t.length() < 4) t = "0" + t;
            playerName += t;
        }
        score = getSint32(442);
    }

    /**
     * Text sits a third of the way into the free space and the bar halfway into what remains. The
     * same gradient box is drawn twice under complementary clips, green up to bytesDone * w /
     * bytesTotal: with w 112 and 300 of 1200 bytes that is 28 pixels, and with no total the split
     * stays at 0.
     */
    private static void drawProgress(Graphics g) {
        // wyczyść ekran
        for (int x = 0; x < screenWidth; x += getFrameWidth(11)) for (int y = 0; y < playHeight; y += getFrameHeight(11)) drawFrame(g, 11, x, y, Graphics.LEFT | Graphics.TOP);

        // narysuj tekst
        int y = (playHeight - textLines.length * (lineHeight + 1) - lineHeight - 4) / 3;
        for (int i = 0; i < textLines.length && y < playHeight; i++, y += lineHeight + 1) {
            g.setColor(0xFFFFFF);
            g.drawString(textLines[i], screenWidth / 2, y + 0, Graphics.HCENTER | Graphics.TOP);
        }
        // rysuj pasek postępu
        y += (playHeight - y - lineHeight - 4) / 2;
        int h = lineHeight + 2, w = screenWidth - 4 * 2, x = bytesTotal <= 0 ? 0 : bytesDone * w / bytesTotal;
        g.setClip(4 + x, 0, screenWidth - 4 - x, playHeight);
        GameScreen.drawGradientBox(g, 4, y, w, h, 0x77FFFF);
        g.setClip(0, 0, 4 + x, playHeight);
        GameScreen.drawGradientBox(g, 4, y, w, h, 0x00FF00);
        g.setClip(0, 0, screenWidth, playHeight);
        // piszemy, ile już przesłaliśmy
        drawOutlinedString(g, Integer.toString(bytesDone) + (bytesTotal > 0 ? '/' + Integer.toString(bytesTotal) : ""), screenWidth / 2,
                           y + 1, Graphics.HCENTER | Graphics.TOP, 0x000000, 0xFFFFFF);
    }

    /**
     * Key code -7 cancels by bumping requestId and returning to the menu, except during the SMS
     * send. On frame 1 the worker is started on this instance, so run() picks its job from
     * currentState as it was at that moment.
     */
    private void updateLoading() {
        if (nextState < 0) {
            if (currentState != 39 && pendingKey == -7) {
                requestId++;
                nextState = 5;
            }
            // pierwsza klatka tego ekranu -- uruchom komunikację z serwerem w osobnym wątku
            else if (frameCount == 1) new Thread(this).start();
        }
    }


    // ranking


    private static void openRanking() {
        // State 29 reads the local table: slots are taken in order until the first score of zero
        // or less, up to eight. State 28 keeps the arrays postScore just filled.
        textScroll = 0;
        if (currentState == 29) {
            // wczytaj ranking
            int i, n = 0;
            for (i = 0; i < 8; i++) {
                if (getSint32(442 + i * 4) <= 0) break;
                n++;
            }
            // utwórz tablice nazwisk i ocen
            rankNames = new String[n];
            rankScores = new String[n];
            for (i = 0; i < n; i++) {
                rankNames[i] = readStringAt(66 + i * 47);
                rankScores[i] = Integer.toString(getSint32(442 + i * 4));
            }
        }
        // oblicz, czy wpisy zmieszczą się w jednej linii
        int w = 0;
        for (int i = 0; i < rankNames.length; i++) w = Math.max(w, smallFont.stringWidth(rankNames[i]) + smallFont.stringWidth(rankScores[i]));
        wideLayout = w + 10 >= screenWidth - ((lineHeight + 2) * rankNames.length <= playHeight ? 0 : 4);
        // przewiń tak, by wybrana pozycja była widoczna
        final int h = wideLayout ? 2 * lineHeight + 3 : lineHeight + 2;
        // Scrolls so the selected row is the last visible one: with rows 15 pixels high,
        // playHeight 150 and selectedRank 12, 13 * 15 = 195 exceeds 150 and textScroll becomes 13
        // - 10 = 3.
        if ((selectedRank + 1) * h > playHeight) textScroll = selectedRank + 1 - playHeight / h;
        setSoftKeys(startCommand, null);
    }

    private static void drawRanking(Graphics g) {
        boolean twoLine = wideLayout;

        // Rows alternate between two colours; the first visible row's colour is picked from the
        // parity of selectedRank.
        boolean item = selectedRank % 2 == 0;
        int y = 0, w = 0, i, j, k;
        final int h = twoLine ? 2 * lineHeight + 3 : lineHeight + 2;
        int itemCnt = rankNames.length;

        // czy potrzebny jest pasek przewijania?
        if (itemCnt * h > playHeight) {
            w = 4;
            itemCnt = playHeight / h;
        }
        // maksymalne przewijanie
        j = 0;
        // j is the largest overflow among all names, so every scrolling name shares one cycle of j
        // + 20 frames.
        if (twoLine) for (i = 0; i < rankNames.length; i++) j = Math.max(j, smallFont.stringWidth(rankNames[i]) - (screenWidth - 4 - (w > 0 ? 4 : 0)) + 1);

        // rysuj oceny
        for (i = textScroll; i < textScroll + itemCnt; i++) {
            // rysuj zebra linii
            if (item) g.setColor(0x692A11);
            else g.setColor(0x551D01);
            g.fillRect(0, y, screenWidth, h);
            // zaznacz wybór
            if (selectedRank == i) GameScreen.drawGradientBox(g, 1, y + 1, screenWidth - 2 - (w > 0 ? 4 : 0), h - 2, 0x692A11);
            // rysuj wynik
            g.setColor(0xFFFFFF);
            if (twoLine && smallFont.stringWidth(rankNames[i]) > screenWidth - 4) {
                // przewijaj imię
                k = smallFont.stringWidth(rankNames[i]) - (screenWidth - 4 - (w > 0 ? 4 : 0)) + 1;
                // Per cycle a long name holds still for 10 frames, scrolls one pixel per frame up
                // to its own overflow k, holds there, then snaps back: with j = 30 and k = 20,
                // over frames 0-49 of the cycle the offset is 0 until frame 10, rises to 20 by
                // frame 30, stays 20 through frame 40, and is 0 again from 41.
                k = frameCount % (j + 20) >= 10 && frameCount % (j + 20) <= k + 20 ? Math.min(k, frameCount % (j + 20) - 10) : 0;
                g.setClip(2, 0, screenWidth - 4, playHeight);
                g.drawString(rankNames[i], 2 - k, y + 1 + 0, Graphics.LEFT | Graphics.TOP);
                g.setClip(0, 0, screenWidth, playHeight);
            } else g.drawString(rankNames[i], 2, y + 1 + 0, Graphics.LEFT | Graphics.TOP);

            // In the two-line layout the score goes on a second line below the name.
            if (twoLine) y += lineHeight + 1;
            g.drawString(rankScores[i], screenWidth - 2 - (w > 0 ? 4 : 0), y + 1 + 0, Graphics.RIGHT | Graphics.TOP);
            y += lineHeight + 2;
            item = !item;
        }
        // rysuj pasek przewijania
        if (w > 0) {
            g.setColor(0xFFFFFF);
            // The bar is sized to the height of the rows actually drawn (y), not to the whole play
            // area.
            g.fillRect(screenWidth - 4, 0, 4, y);
            g.setColor(0x551D01);
            g.fillRect(screenWidth - 4 + 1, 1 + textScroll * (y - 2) / rankNames.length, 2,
                       (textScroll + itemCnt) * (y - 2) / rankNames.length - textScroll * (y - 2) / rankNames.length);
        }
        // wypełnij tłem resztę ekranu
        if (y < playHeight) {
            g.setClip(0, y, screenWidth, playHeight - y);
            // Tiling starts at y rounded down to a tile boundary, so the fill lines up with tiles
            // drawn from the top of the screen; with no entries string 51 is centred in it.
            for (int x = 0; x < screenWidth; x += getFrameWidth(11)) for (int cy = y - y % getFrameHeight(11); cy < playHeight; cy += getFrameHeight(11)) drawFrame(g, 11, x, cy, Graphics.LEFT | Graphics.TOP);

            if (rankNames.length == 0) {
                g.setColor(0xFFFFFF);
                g.drawString(getString(51), screenWidth / 2, (playHeight - lineHeight) / 2 + 0, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * FIRE clears the highlight and goes to returnState, or to the menu when it is 0; UP and DOWN
     * scroll only until the last row is on screen.
     */
    private static void updateRanking() {
        if (nextState < 0) {
            switch (pendingKey) {
                case Canvas.FIRE:
                    selectedRank = -1;
                    nextState = returnState == 0 ? 5 : returnState;
                    returnState = 0;
                    break;
                case Canvas.UP:
                    if (textScroll > 0) textScroll--;
                    break;
                case Canvas.DOWN:
                    int itemCnt = playHeight / (wideLayout ? 2 * lineHeight + 3 : lineHeight + 2);
                    if (textScroll + itemCnt < rankNames.length) textScroll++;
                    break;
            }
        }
    }


    // wprowadzanie tekstu


    private void openTextBox() {
        // For ranking entry (14) the box is prefilled with lastEntry, loaded once from offset 19
        // or from string 38 when nothing is stored, and has no back command; gallery names (15,
        // 16) start empty. Input is capped at 15 characters.
        String s = "";
        if (currentState == 14) {
            if (lastEntry == null) {
                lastEntry = readStringAt(19);
                if (lastEntry == null || lastEntry.length() <= 0) lastEntry = getString(38);
            }
            s = lastEntry;
        }
        inputBox = new TextBox(getString(39), s, 15, TextField.ANY);
        inputBox.addCommand(startCommand);
        if (currentState != 14) inputBox.addCommand(backCommand);
        inputBox.setCommandListener(this);
        // The game canvas is marked inactive while the system text box holds the display;
        // onTextEntered turns it back on.
        GameCanvas.active = false;
        Display.getDisplay(Application.instance).setCurrent(inputBox);
    }

    // obsłuż zakończenie wprowadzania tekstu

    private static void onTextEntered(boolean enter, String result) {
        if (currentState != 15 && currentState != 16) {
            if (!enter) return;
            // pomiń pusty wpis
            result = result.replace('\n', ' ').trim();
            if (result.length() <= 0) return;
            // przechowuj imię
            if (result.compareTo(lastEntry) != 0) {
                writeStringAt(lastEntry = result, 19);
            }
            // wstaw do rankingu
            selectedRank = findRank();
            insertRank();
            save();
            nextState = 29;
            returnState = selectedRank == 0 ? 33 : 0;
        } else { // nazwa do galerii
            if (enter) {
                playerName = result.trim();
                // sprawdź, czy są tylko dozwolone znaki
                int i;
                // Counts the leading characters that are spaces, ASCII letters or digits; the name
                // passes only if this count reaches its full length.
                for (i = 0; i < playerName.length() && (playerName.charAt(i) == ' ' || playerName.charAt(i) >= 'a' && playerName.charAt(i) <= 'z' || playerName.charAt(
                        i) >= 'A' && playerName.charAt(i) <= 'Z' || playerName.charAt(i) >= '0' && playerName.charAt(i) <= '9'); i++) { }
                // jeśli nazwa nie jest pusta i zawiera tylko litery, cyfry i spacje -- kontynuuj
                if (playerName.length() > 0 && i >= playerName.length()) {
                    // A valid name goes to item download (17) from state 15, with the name as
                    // gallery entry 0, or to the name check (9) from state 16; invalid names lead
                    // to 18 or 19, whose FIRE reopens the box, and a cancel to 13 or the menu.
                    if (currentState == 15) {
                        galleryItems[0] = playerName;
                        nextState = 17;
                    } else nextState = 9;

                } else if (currentState == 15) nextState = 18;
                else nextState = 19;
            } else if (currentState == 15) nextState = 13;
            else nextState = 5;
        }
        // changeState applies the nextState chosen above before the game canvas is made current
        // again.
        GameCanvas.changeState();
        GameCanvas.active = true;
        Display.getDisplay(Application.instance).setCurrent(Application.gameCanvas);
    }

    // obsługuj "gotowe"

    public final void commandAction(Command c, Displayable d) {
        // Any command other than startCommand counts as a cancel.
        onTextEntered(c == startCommand, inputBox.getString());
    }

    // ranking w pamięci


    // sprawdź, czy nowy wynik znajduje się w top8

    public static int findRank() {
        // Returns the first slot whose stored score is strictly lower than GameScreen.score, so a
        // tie goes below the existing equal scores: with 500, 300, 300, 100 a score of 300 returns
        // 3. It returns -1 when all eight stored scores are at least as high.
        int i, sc = GameScreen.score;
        for (i = 0; i < 8; i++) {
            if (getSint32(442 + i * 4) < sc) break;
        }
        if (i >= 8) i = -1;
        return i;
    }

    // wstaw nową pozycję

    private static void insertRank() {
        int i, j;
        // The position is looked up again here, so nothing is inserted when the score is out of
        // the top eight.
        if ((i = findRank()) < 0) return;

        int sc = GameScreen.score;
        // przesuń następne pozycje
        for (j = 8 * 47 - 1 - 47; j >= i * 47; j--) saveData[66 + 47 + j] = saveData[66 + j];
        for (j = 4 * 8 - 1 - 4; j >= i * 4; j--) saveData[442 + 4 + j] = saveData[442 + j];
        // zapisz nowy wpis
        writeStringAt(lastEntry, 66 + i * 47);
        writeSint32(sc, 442 + i * 4);
    }


    // internet thread


    public final void run() {
        // Exactly one job matches the state at thread start, since the states compared are all
        // different.
        if (currentState == 32) postScore();
        if (currentState == 11) fetchGalleryList();
        if (currentState == 9) checkName();
        if (currentState == 8) uploadImage();
        if (currentState == 17) fetchItem();
        if (currentState == 39) sendSms();
    }

    /**
     * GET with timeouts enabled. Gives up at once when the server sends no positive Content-Length
     * or the request is outdated. Reads in chunks of up to 1024 bytes, never past the announced
     * size, until end of stream, a zero-length read once all bytes are in, or a change of
     * requestId. Any exception or a short body yields null.
     */
    private static byte[] downloadBytes(String url, int id) {
        byte[] arr = null;
        HttpConnection c = null;
        InputStream is = null;
        try {
            c = (HttpConnection) Connector.open("http://" + url, Connector.READ, true);
            c.setRequestMethod(HttpConnection.GET);
            // no-transform asks proxies not to alter the body, which must arrive byte for byte.
            c.setRequestProperty("Cache-Control", "no-transform");
            // odbierz nagłówki
            int totalSize = (int) c.getLength();
            if (totalSize <= 0 || id != requestId) {
                try {
                    c.close();
                } catch (Exception exc) { }
                return null;
            }
            bytesTotal = totalSize;
            is = c.openInputStream();
            byte[] data = new byte[1024];
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            for (int i = 1; i > 0 && id == requestId; ) {
                // Once bytesDone reaches bytesTotal the requested length is 0, read returns 0 and
                // the loop ends.
                if ((i = is.read(data, 0, Math.min(bytesTotal - bytesDone, data.length))) > 0 && id == requestId) {
                    bytesDone += i;
                    bout.write(data, 0, i);
                }
                Thread.yield();
            }
            arr = bout.toByteArray();
        } catch (Exception exc) { }
        try {
            is.close();
        } catch (Exception exc) { }
        try {
            c.close();
        } catch (Exception exc) { }
        // A cancelled or broken transfer leaves bytesDone short of bytesTotal and is reported as
        // null.
        if (bytesDone < bytesTotal) arr = null;
        return arr;
    }

    private static void fetchItem() {
        int id = requestId;
        // The item name is lowercased and its spaces sent as %20; the request also carries the
        // screen width and hudY.
        String s = galleryItems[galleryIndex].toLowerCase();
        for (int i = s.indexOf(' '); i >= 0; i = s.indexOf(' ')) s = s.substring(0, i) + "%20" + s.substring(i + 1);

        byte[] arr = downloadBytes(serverUrl + "/net/get.asp?n=" + s + "&w=" + screenWidth + "&h=" + hudY, id);
        if (id != requestId) return;
        if (arr != null) {
            // A body of exactly "NOK" leads to state 22; any other body is passed to setBackground
            // as image data, and no body at all leads to state 21.
            if (arr.length == 3 && arr[0] == 'N' && arr[1] == 'O' && arr[2] == 'K') nextState = 22;
            // rysuj obraz
            else setBackground(arr);
        } else nextState = 21;
    }

    private static void postScore() {
        int id = requestId;
        String s = Application.instance.getAppProperty("MIDlet-Jar-URL"), url = "";
        if (s != null) {
            // Every character of the JAR URL is sent as % plus its hex code.
            for (int i = 0; i < s.length(); i++) url += "%" + Integer.toHexString(s.charAt(i));
        }
        s = highscoreURL + "/net/post.asp?" + (userId > 0 ? "UID=" + userId + "&" : "") +
            (playerName.length() != 0 ? "name=" + playerName + "&" : "") + "score=" + score + (url.length() != 0 ? "&url=" + url : "");
        // Longer URLs are cut back to the last '%' or '&' at or before index 250, so the cut falls
        // on an escape or parameter boundary.
        if (s.length() > 250) {
            int i;
            for (i = 250; i > 0 && s.charAt(i) != '%' && s.charAt(i) != '&'; i--) { }
            s = s.substring(0, i);
        }
        byte[] arr = downloadBytes(s, id);
        if (id != requestId) return;
        // Expected reply: user id, then rank, each ended by '\r', then one row per entry as "score
        // hexname\r"; a row "1200 0041006c\r" gives score "1200" and name "Al". Any parse or index
        // error is caught and leads to state 21.
        if (arr != null) try {
            // przetwórz ranking i UID
            s = "";
            for (int i = 0; i < arr.length; i++) {
                s += (char) arr[i];
            }
            // odbierz id użytkownika
            int i = s.indexOf('\r');
            int t = userId;
            userId = Integer.parseInt(s.substring(0, i));
            // zapisz nowe id
            if (userId != t) {
                writeSint32(userId, 15);
                save();
            }
            // odczytaj pozycję
            int j = i + 1;
            i = s.indexOf('\r', j);
            selectedRank = Integer.parseInt(s.substring(j, i));
            // liczba pozycji
            int n = 0;
            // Counts the '\r' characters after the rank line, one per ranking row.
            for (j = i; j > 0; ) if ((j = s.indexOf('\r', j + 1)) > 0) n++;
            // przechowuj ocenę/nazwę
            rankNames = new String[n];
            rankScores = new String[n];
            j = i;
            for (i = 0; j > 0 && j < s.length() - 1; i++) {
                t = j + 1;
                j = s.indexOf(' ', t);
                rankScores[i] = s.substring(t, j);
                t = j + 1;
                // Decodes the name four hex digits at a time, stopping when fewer than four remain
                // before the '\r'.
                for (j = s.indexOf('\r', t), rankNames[i] = ""; t + 3 < j; t += 4)
                    rankNames[i] += (char) Integer.parseInt(s.substring(t, t + 4), 16); // odczytuj nazwę jako heksadecymalną
            }
            // pomyślnie odebrano ranking
            if (id == requestId) nextState = 28;
            return;
        } catch (Exception exc) {
            if (id == requestId) nextState = 21;
            return;
        }
        nextState = 21;
    }

    private static void fetchGalleryList() {
        int id = requestId;
        // pobierz listę galerii
        byte[] arr = downloadBytes(serverUrl + "/net/getGallery.asp", id);
        if (id != requestId) return;
        if (arr != null) try {
            String s = "";
            // Reply: the number of entries, then each name ended by '\r'. The array has one extra
            // slot at index 0 for openGallery's fixed entry, so "2\rA\rB\r" gives {null, "A",
            // "B"}.
            for (int i = 0; i < arr.length; i++) s += (char) arr[i];
            // odbierz liczbę wpisów
            int j = s.indexOf('\r');
            galleryItems = new String[Integer.parseInt(s.substring(0, j)) + 1];
            for (int n = 0; n < galleryItems.length - 1; n++) {
                int i = s.indexOf('\r', j + 1);
                galleryItems[n + 1] = s.substring(j + 1, i);
                j = i;
            }
            // pomyślnie pobrano listę
            if (id == requestId) nextState = 12;
            return;
        } catch (Exception exc) {
            if (id == requestId) nextState = 21;
            return;
        }
        nextState = 21;
    }

    private static void uploadImage() {
        int id = requestId, i;
        boolean ok = false;


        byte[] d = loadSavedBackground();
        // Uses the saved background when one exists and otherwise the packaged PNG named by
        // frameInfo[13][0].
        if (d == null) d = loadResource("" + frameInfo[13][0] + ".png");


        // zakoduj spacje w nazwie
        String s = playerName.toLowerCase();
        for (i = s.indexOf(' '); i >= 0; i = s.indexOf(' ')) s = s.substring(0, i) + "%20" + s.substring(i + 1);

        // wyślij dane na serwer
        bytesTotal = d.length;
        OutputStream out = null;
        HttpConnection c = null;
        try {
            String uploadServer = "http://";
            if ((i = serverUrl.indexOf('/')) < 0) uploadServer += serverUrl + serverSuffix;
            else uploadServer += serverUrl.substring(0, i) + serverSuffix + serverUrl.substring(i);

            c = (HttpConnection) Connector.open(uploadServer + "/net/put.asp?n=" + s + "&s=" + d.length, Connector.READ_WRITE, true);
            c.setRequestProperty("Content-Type", "application/octet-stream");
            out = c.openOutputStream();
            // Writes at most 1024 bytes per step so drawProgress can follow, and stops early when
            // requestId changes.
            for (bytesDone = 0; bytesDone < bytesTotal && id == requestId; ) {
                i = Math.min(1024, bytesTotal - bytesDone);
                out.write(d, bytesDone, i);
                bytesDone += i;
                Thread.yield();
            }
        } catch (Exception exc) { }
        try {
            out.close();
        } catch (Exception exc) { }

        try {
            // zażądaj statusu
            i = c.getResponseCode();
            // Success requires every byte to have been written and an HTTP 200 status.
            ok = bytesDone >= bytesTotal && i == 200;
        } catch (Exception exc) {
            ok = false;
        }
        // udało się wysłać dane pomyślnie
        if (ok) {
            // odebranie odpowiedzi
            byte[] arr = new byte[10];
            i = 0;
            InputStream is = null;
            long t = System.currentTimeMillis();
            try {
                is = c.openInputStream();
                // Polls for up to 20 seconds, or until requestId changes, for a reply that must
                // start with "OK".
                while (i <= 0 && id == requestId && t + 20000 > System.currentTimeMillis()) {
                    i = is.read(arr);
                    Thread.yield();
                }
                // Sprawdź "OK"
                if (i >= 2 && arr[0] == 'O' && arr[1] == 'K') ok = true;
                else ok = false;
            } catch (Exception exc) {
                ok = false;
            }
            try {
                is.close();
            } catch (Exception exc) { }
        }
        try {
            c.close();
        } catch (Exception exc) {}

        // czy udało się opublikować
        if (id != requestId) return;
        if (ok) nextState = 10;
        else nextState = 21;
    }

    /**
     * Reply "NOK" means the name is taken (20). A reply starting "OK" allows the upload (state 8),
     * and any bytes after OK become serverSuffix with ':' in front. Anything else, or no reply,
     * gives 21.
     */
    private static void checkName() {
        int id = requestId;
        String s = playerName.toLowerCase();
        for (int i = s.indexOf(' '); i >= 0; i = s.indexOf(' ')) s = s.substring(0, i) + "%20" + s.substring(i + 1);

        // wyślij nazwę do serwera
        byte[] arr = downloadBytes(serverUrl + "/net/checkName.asp?n=" + s, id);
        if (id != requestId) return;
        int state = 21;
        if (arr != null) {
            // imię zajęte
            if (arr.length == 3 && arr[0] == 'N' && arr[1] == 'O' && arr[2] == 'K') state = 20;
                // nazwa wolna -- można wysyłać
            else if (arr.length >= 2 && arr[0] == 'O' && arr[1] == 'K') {
                // dopisek do adresu serwera
                if (arr.length > 2) {
                    serverSuffix = ":";
                    for (int i = 2; i < arr.length; i++) serverSuffix += (char) arr[i];
                } else serverSuffix = "";
                state = 8;
            }
        }
        nextState = state;
    }

    private static void sendSms() {
        // smsInfo[1] is both the connection address and the message address; smsInfo[2] is the
        // text.
        String sms = smsInfo[1];
        MessageConnection conn = null;
        TextMessage msg;
        try {
            conn = (MessageConnection) Connector.open(sms);
            msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setAddress(sms);
            msg.setPayloadText(smsInfo[2]);
            conn.send(msg);

            // Marks the purchase in saveData[14], which initMenuTree reads to make page 0 the
            // root, and stores it before state 40 is shown.
            saveData[14] = (byte) 'J';
            saveRecord();
            nextState = 40;

        } catch (Throwable t) {
            nextState = 41;
        }

        try {
            conn.close();
        } catch (Exception ex) { }

    }
}
