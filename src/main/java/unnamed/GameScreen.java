/*
 * Drives the game's front-end screens as a state machine. enterState loads the sprites, texts and
 * start positions for one state number. draw then advances that state's animation and touch
 * handling once per frame, and onKeyPressed and onKeyReleased change the same fields from key
 * events. Neither draw nor the key handlers call enterState; they set nextState, which
 * getNextState returns. Animated positions (curX, curY, targetX, targetY, scrollVel, menuX,
 * menuScroll, dragScroll, scrollAdjust) are kept in 1/32-pixel units and shifted right by 5 before
 * drawing. The static fields hold layout values read once from PointerController's config, plus a
 * few flags that outlast a single state.
 */
package unnamed;

import app.view.CanvasPainter;

// Screen state machine

public final class GameScreen {
    /**
     * Logical screen size, read once when the class loads; calls that fill or clip the whole
     * painter multiply these by 3.
     */
    public static final int screenWidth = GameMain.getScreenWidth();
    public static final int screenHeight = GameMain.getScreenHeight();

    /**
     * Eight jitter offsets read in step with frame: draw takes dx from frame % 8 and dy from two
     * entries further on. Frame 0 gives dx 1, dy 2 and frame 1 gives dx 2, dy 1, so the selection
     * highlight wobbles.
     */
    public static final int[] knightMoves = new int[] { 1, 2, 2, 1, -1, -2, -2, -1 };
    /**
     * Key types that, pressed in this order in the main or language menu, set inputDone and
     * flashPending. A wrong type sends keyIndex back to 0 without being tried as the first entry
     * again, so 17, 17, 13, … never completes.
     */
    public static final int[] keySequence = new int[] { 17, 13, 16, 13, 16, 17 };
    /**
     * Default startY for the title's upper image, read in pixels from config 0 and shifted into
     * 1/32-pixel units; used unless fixedOffset is non-zero.
     */
    public static final int hudTop = PointerController.readConfig(0) << 5;
    public static final int hudGap = PointerController.readConfig(1);
    public static final int margin = PointerController.readConfig(2);
    public static final int rowHeight = PointerController.readConfig(3);
    public static final int cellPad = PointerController.readConfig(4);
    public static final int iconSize = PointerController.readConfig(5);
    public static final int gapSize = PointerController.readConfig(6);
    /**
     * The highlight box is inset by iconSize on both sides and padded by gapSize above and below,
     * so its width and height use twice each value.
     */
    public static final int iconStep = iconSize + iconSize;
    public static final int gapStep = gapSize + gapSize;
    public static final int panelWidth = PointerController.readConfig(7);
    public static final int topInset = PointerController.readConfig(8);
    public static final int innerX = PointerController.readConfig(9);
    public static final int innerY = PointerController.readConfig(10);
    /**
     * Line pitch of the wrapped text in states 7 and 9. scrollSpeed is one such line per frame in
     * 1/32-pixel units, the step a held up or down key moves the text.
     */
    public static final int rowStep = innerX + innerY;
    public static final int scrollSpeed = rowStep << 5;
    public static final int bottomInset = PointerController.readConfig(11);
    public static final int scrollOffsetA = PointerController.readConfig(12);
    public static final int scrollOffsetB = PointerController.readConfig(13);
    public static final int leftInset = PointerController.readConfig(14);
    /**
     * Splash fill colour, packed from three config values shifted by 16, 8 and 0 bits into one
     * int.
     */
    public static final int bgColor = (PointerController.readConfig(15) << 16) +
                                       (PointerController.readConfig(16) << 8) +
                                       PointerController.readConfig(17);
    /**
     * Config values count steps of 100 ms, so a value of 25 gives 2500 ms. timeoutMs times the
     * splash in state 1 and pauseTimeMs the hold on the title in state 2.
     */
    public static final long timeoutMs = PointerController.readConfig(18) * 100;
    public static final long pauseTimeMs = PointerController.readConfig(19) * 100;
    /**
     * When non-zero, entering state 2 puts startY this many 1/32 pixels, plus the upper image's
     * height, above the lower image's resting top, instead of using hudTop.
     */
    public static final int fixedOffset = PointerController.readConfig(28) << 5;

    /**
     * Set on entering state 2, cleared by state 1 and by every menu entry after it has been read.
     * Only a menu entered straight after the title starts its two images where the title left
     * them; other entries slide them in from off screen.
     */
    public static boolean keySeqDone = false;
    /**
     * Static so the main-menu cursor outlasts the instance. It is stored when an option is acted
     * on, restored on entering state 3 and reset to 0 by state 1.
     */
    public static int lastSelection = 0;
    /**
     * Set once either the key sequence or the corner-tap pattern completes; both trackers stop
     * checking after that, and being static it stays set for later instances.
     */
    public static boolean inputDone = false;
    /**
     * Two-digit picture number, e.g. backgroundIndex 7 gives "/k07.hex"; fixed once at class load.
     */
    public static final String backgroundPath = "/k" + (PointerController.backgroundIndex < 10 ? "0" : "") +
                                                PointerController.backgroundIndex + ".hex";
    /**
     * Corner order for trackSwipe, where 1 is top left, 2 top right, 3 bottom right and 4 bottom
     * left: top left, bottom right, top right, bottom left.
     */
    public static final int[] swipePattern = new int[] { 1, 3, 2, 4 };

    /**
     * Frame counter that draw reads for the highlight jitter and the blinking; nothing in this
     * class changes it.
     */
    public int frame = 0;
    /**
     * state is the number enterState set up; nextState is where draw or a key handler asks to go
     * next.
     */
    public int state = 0;
    public int nextState = 0;
    /**
     * Two picture slots whose use depends on the state. In the menus images[0] shows through the
     * selection highlight and images[1] is the full-screen backdrop; state 6 loads into images[1]
     * and draw moves the picture into images[0].
     */
    public SpriteSheet[] images = new SpriteSheet[2];
    /**
     * Lets consumeFirstLoad report the second splash picture only once.
     */
    public boolean firstRun = true;
    public int selectedIndex = 0;
    public int menuX = 0;
    /**
     * menuScroll is the drawn vertical offset of the state 7 text and dragScroll the target it
     * eases toward. Both stay between -scrollMax and 0 while scrolling, and menuScroll is positive
     * only to centre text too short to scroll.
     */
    public int menuScroll = 0;
    public int dragScroll = 0;
    /**
     * Slide-out speed for state 7 in 1/32 pixels per frame; it starts at 32, grows by 33 each
     * frame and is not reset by enterState.
     */
    public int menuSpeed = 32;
    /**
     * Held flags for keys 19 and 20 in state 7, so the text keeps scrolling every frame until the
     * key is released or a pause is requested.
     */
    public boolean upHeld = false;
    public boolean downHeld = false;
    /**
     * Tells timerActive whether deadline is already set; it must be cleared before the same
     * instance can time a second interval, as state 1 does.
     */
    public boolean timerStarted = false;
    /**
     * Flips on every draw in state 9, so its two corner labels show on every other frame.
     */
    public boolean blinkOn = false;
    /**
     * Position reached so far in swipePattern.
     */
    public int swipeIndex = 0;
    /**
     * Touch drag in state 7. dragStartX and dragStartY hold where the press began, to tell a tap
     * from a drag; dragLastY is the last y applied to dragScroll.
     */
    public boolean dragging;
    public boolean dragMoved;
    public int dragStartX;
    public int dragStartY;
    public int dragLastY;

    /**
     * Sets up the given state at once, so the new instance is ready to draw.
     */
    public GameScreen(int state) {
        enterState(state);
    }

    /** Applies a rectangle given in panel units (scaled by 3) with beginClip. */
    public static final void beginScaledClip(CanvasPainter painter, int x, int y, int w, int h) {
        beginScaledClip(painter, x, y, w, h, true);
    }

    /** Applies a rectangle given in panel units (scaled by 3) with beginClip when {@code resetStack} is true, else with clipRect. */
    public static final void beginScaledClip(CanvasPainter painter, int x, int y, int w, int h, boolean resetStack) {
        int panelScaleFactor = 3;
        if (resetStack) {
            painter.beginClip(x * panelScaleFactor, y * panelScaleFactor, w * panelScaleFactor, h * panelScaleFactor);
        } else {
            painter.clipRect(x * panelScaleFactor, y * panelScaleFactor, w * panelScaleFactor, h * panelScaleFactor);
        }
    }

    /**
     * Narrows the current clip instead of starting a new one, scaling by 3 like beginScaledClip.
     */
    public static final void clipScaledRect(CanvasPainter painter, int x, int y, int w, int h) {
        beginScaledClip(painter, x, y, w, h, false);
    }

    /**
     * Only state 7 reacts, clearing the held flag that onKeyPressed set for key 19 or 20; releases
     * in every other state are ignored.
     */
    public final void onKeyReleased(int type, int key) {
        switch (state) {
            case 7:
                switch (key) {
                    case 20:
                        downHeld = false;
                        break;
                    case 19:
                        upHeld = false;
                        break;
                }
                break;
        }
    }

    /**
     * Called in state 1 once the first splash has timed out. It loads the second splash picture
     * into fgImage and returns true only the first time, and only if that picture has frames, so
     * draw keeps state 1 running and shows it for another timeoutMs. A later call, or an empty
     * picture, returns false and draw moves on to state 2.
     */
    public final boolean consumeFirstLoad() {
        fgImage = new SpriteSheet(PointerController.hasFlag(31, 1) ? 128 : 0, "/k51.hex");
        if (firstRun && fgImage.getFrameCount() > 0) {
            firstRun = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Deals a new game into the shared SaveData, then asks GameMain to store it.
     */
    public final void resetSave() {
        SaveData.getInstance().reset();
        GameMain.saveState();
    }

    /**
     * type is matched against the configured key types and keySequence, and key against fixed
     * codes; draw also calls this with type 0 to turn taps into key presses.
     */
    public final void onKeyPressed(int type, int key) {
        switch (state) {
            case 3:
            case 12:
                // Runs before the key switch, so every press in these menus feeds the sequence;
                // the taps passed in with type 0 match no entry and start it over.
                if (!inputDone) {
                    if (keySequence[keyIndex] == type) {
                        keyIndex++;
                        if (keyIndex == keySequence.length) {
                            inputDone = true;
                            flashPending = true;
                        }
                    } else {
                        keyIndex = 0;
                    }
                }
                switch (key) {
                    case 19:
                        // The cursor moves while the menu waits for input and also while it is
                        // still sliding in (phase 0); the index is clamped to 0 … labels.length -
                        // 1 rather than wrapped.
                        if (phase == 2 || phase == 0) {
                            selectedIndex = Math.max(selectedIndex - 1, 0);
                        }
                        break;
                    case 20:
                        if (phase == 2 || phase == 0) {
                            selectedIndex = Math.min(selectedIndex + 1, labels.length - 1);
                        }
                        break;
                    case 23:
                        // A disabled label ignores confirm. Otherwise phase 1 slides the list out
                        // and both images are sent off screen: bgImage above the top edge by its
                        // height plus scrollOffsetA, fgImage below the bottom edge by
                        // scrollOffsetA.
                        if (labelEnabled[selectedIndex]) {
                            phase = 1;
                            // Phase 1 grows scrollVel by a quarter of itself each frame, so a zero
                            // speed would never start moving; 32 (one pixel) grows as 32, 40, 50,
                            // 62, …
                            if (scrollVel == 0) {
                                scrollVel = 32;
                            }
                            targetY = startScrollOffset();
                            targetX = bottomY();
                        }
                        break;
                }
                break;
            case 7:
                // A primary or secondary key ends the reader while it waits for input; keys 21 and
                // 23 do the same below.
                if (phase == 2 && (isPrimaryKey(type, key) || isSecondaryKey(type, key))) {
                    phase = 1;
                }
                switch (key) {
                    case 19:
                        upHeld = true;
                        break;
                    case 20:
                        downHeld = true;
                        break;
                    case 21:
                    case 23:
                        if (phase == 2) {
                            phase = 1;
                        }
                        break;
                }
                break;
            // Picture browser over ids 1 … savedStage - 1. Key 21 steps back and wraps to the last
            // id; a secondary key steps forward and wraps to 1. With savedStage 4, key 21 on 1
            // gives 3 and stepping forward from 3 gives 1. A primary key leaves for the main menu
            // before any stepping.
            case 6:
                if (isPrimaryKey(type, key)) {
                    nextState = 3;
                    break;
                }
                boolean needReload = false;
                if (key == 21) {
                    cursorIndex--;
                    if (cursorIndex < 1) {
                        cursorIndex = GameMain.savedStage - 1;
                    }
                    needReload = true;
                }
                if (isSecondaryKey(type, key)) {
                    cursorIndex++;
                    if (cursorIndex >= GameMain.savedStage) {
                        cursorIndex = 1;
                    }
                    needReload = true;
                }
                // The new picture goes into images[1]; draw swaps it into images[0] on its next
                // frame.
                if (needReload) {
                    images[1] = SpriteSheet.loadNumbered(cursorIndex, 64);
                    GameMain.clearCache();
                }
                break;
            case 9:
                // Confirming deals a fresh save and goes to state 5; a secondary key goes back to
                // the main menu.
                if (isPrimaryKey(type, key)) {
                    resetSave();
                    nextState = 5;
                }
                if (isSecondaryKey(type, key)) {
                    nextState = 3;
                }
                break;
        }
    }

    /**
     * Only asks the current screen to stop, if there is one; state and nextState are left as they
     * are.
     */
    public final void exitGame() {
        if (GameMain.currentScreen != null) {
            GameMain.currentScreen.stop();
        }
    }

    /** Matches taps in the screen corners against swipePattern. */
    public final void trackSwipe() {
        // Reads the last touch position from the current screen. A touch within 20 pixels of both
        // edges of a corner counts as that corner; anything else gives 0, which matches no pattern
        // entry and restarts the count.
        if (!inputDone) {
            int touchX = GameMain.currentScreen.dx;
            int touchY = GameMain.currentScreen.dy;
            int detected = 0;
            if (touchX < 20 && touchY < 20) {
                detected = 1;
            }
            if (touchX > screenWidth - 20 && touchY < 20) {
                detected = 2;
            }
            if (touchX > screenWidth - 20 && touchY > screenHeight - 20) {
                detected = 3;
            }
            if (touchX < 20 && touchY > screenHeight - 20) {
                detected = 4;
            }
            if (swipePattern[swipeIndex] == detected) {
                swipeIndex++;
                if (swipeIndex == swipePattern.length) {
                    inputDone = true;
                    flashPending = true;
                }
            } else {
                swipeIndex = 0;
            }
        }
    }

    /**
     * Height of the band the menu list may use: from the bottom of the upper image's block
     * (hudHeight) down to leftInset above fgImage's resting top (topY).
     */
    public final int listAreaHeight() {
        return topY() - hudHeight() - leftInset;
    }

    /**
     * Loads and positions everything a state needs; draw reads the sprites, labels and items set
     * here. scrollAdjust is cleared on every entry, so a menu starts with no scroll correction.
     */
    public final void enterState(int state) {
        this.state = state;
        scrollAdjust = 0;
        switch (state) {
            case 2: {
                keySeqDone = true;

                // The l-named pictures are tried first, and the cached k-named ones are used when
                // a load yields no frames; the first argument is 128 or 0 depending on
                // PointerController's flags.
                bgImage = new SpriteSheet(PointerController.hasFlag(31, 4) ? 128 : 0, "/l16.hex");
                fgImage = new SpriteSheet(PointerController.hasFlag(31, 2) ? 128 : 0, "/l14.hex");
                if (bgImage.getFrameCount() == 0) {
                    bgImage = SpriteSheet.loadCached("/k16.hex", PointerController.hasFlag(31, 4) ? 128 : 0);
                }
                if (fgImage.getFrameCount() == 0) {
                    fgImage = SpriteSheet.loadCached("/k14.hex", PointerController.hasFlag(31, 2) ? 128 : 0);
                }
                hintImage = SpriteSheet.load("/k12.hex");
                images[0] = new SpriteSheet(65600, backgroundPath);

                // Entry 0 of /k60.hex holds the number of language entries; the title offers the
                // language menu only when that number is above 1.
                String entryCount = GameMain.readText(0, "/k60.hex");
                if (entryCount != null) {
                    GameMain.languageCount = Integer.parseInt(entryCount);
                }
                // Both images start with their tops at the bottom edge and slide up: fgImage
                // (curX) toward topY and bgImage (curY) toward startY.
                curX = screenHeight << 5;
                targetX = topY() << 5;
                if (fixedOffset != 0) {
                    // fixedOffset and targetX are already in 1/32 pixels, so only the image height
                    // needs shifting.
                    startY = targetX - fixedOffset - (bgImage.getFrameHeight(0) << 5);
                }
                curY = screenHeight << 5;
                targetY = startY;
                break;
            }
            case 1: {
                lastSelection = 0;
                keySeqDone = false;

                fgImage = new SpriteSheet(PointerController.hasFlag(31, 1) ? 128 : 0, "/k50.hex");
                if (fgImage.getFrameCount() == 0) {
                    fgImage = SpriteSheet.load("/k14.hex");
                }
                break;
            }
            case 7: {
                phase = 0;
                overlayImage = SpriteSheet.load("/k15.hex");
                images[1] = loadPixelSprite();

                if (state == 7) {
                    // Text id 19 is wrapped to the screen width less 8 and each line is centred;
                    // menuX starts one screen width to the right, so the text slides in.
                    items = GameMain.wrapText(GameMain.readDefaultText(19), screenWidth - 8);
                }
                itemX = new int[items.length];
                for (int idx = 0; idx < items.length; idx++) {
                    itemX[idx] = (screenWidth - GameMain.layoutText(null, items[idx], 0, 0)) / 2;
                }
                // Total text height (rows times rowStep, less the trailing innerY) minus the
                // visible band between the two bottomInset margins, shifted into 1/32 pixels; this
                // is how far the text may scroll.
                scrollMax = items.length * rowStep - innerY - (screenHeight - bottomInset - bottomInset) << 5;
                menuX = screenWidth << 5;
                // Text shorter than the view cannot scroll. Half the shortfall becomes a positive
                // offset that centres it, -2112 giving 1056 (33 px), and scrollMax 0 keeps drag
                // and keys from scrolling; a tap still closes it.
                if (scrollMax < 0) {
                    menuScroll = 0 - (scrollMax >> 1);
                    scrollMax = 0;
                } else {
                    menuScroll = 0;
                }

                // Drops any pending release on entry, so only a release that comes later can act
                // as the tap that closes the text.
                GameMain.currentScreen.released = false;
                break;
            }
            case 6: {
                PointerController.setDelay(200);
                // Starts the browser at picture 1, loaded straight into images[0]; images[1] stays
                // empty until a key asks for another picture.
                cursorIndex = 1;
                images[0] = SpriteSheet.loadNumbered(1, 64);
                images[1] = null;
                titleText = GameMain.readDefaultText(12);
                footerText = GameMain.readDefaultText(13);
                break;
            }
            case 3:
            case 12: {
                phase = 0;
                loadingText = GameMain.readDefaultText(9);
                // Pictures kept from an earlier menu visit are reused; only empty slots are
                // loaded.
                if (images[0] == null)
                    images[0] = SpriteSheet.loadCached(backgroundPath, 80);
                GameMain.clearCache();
                if (images[1] == null)
                    images[1] = loadPixelSprite();
                GameMain.clearCache();

                // hiColor and loColor are fonts: draw switches GameMain.font between them for
                // enabled and disabled labels.
                hiColor = GameMain.normalFont;
                loColor = GameMain.smallFont;
                bgImage = SpriteSheet.loadCached("/k16.hex", PointerController.hasFlag(31, 4) ? 128 : 0);
                fgImage = SpriteSheet.loadCached("/k14.hex", PointerController.hasFlag(31, 2) ? 128 : 0);
                // Main menu with five labels from text ids 0 … 4; label 0 is disabled when there
                // is no save, and label 2 while savedStage is below 2.
                if (state == 3) {
                    selectedIndex = lastSelection;
                    labels = new String[5];
                    labelWidths = new int[5];
                    labelEnabled = new boolean[5];
                    for (int idx = 0; idx < 5; idx++) {
                        setLabel(idx + 0, idx, null);
                    }
                    if (state == 3) {
                        if (!SaveData.hasSave)
                            labelEnabled[0] = false;
                        if (GameMain.savedStage < 2) {
                            labelEnabled[2] = false;
                        }
                    }
                }

                // Language menu: label i takes text id 2i + 1 of /k60.hex, and id 2i + 2 supplies
                // its path once it is chosen.
                if (state == 12) {
                    labels = new String[GameMain.languageCount];
                    labelWidths = new int[GameMain.languageCount];
                    labelEnabled = new boolean[GameMain.languageCount];
                    for (int idx = 0; idx < GameMain.languageCount; idx++) {
                        setLabel((idx << 1) + 1, idx, "/k60.hex");
                    }
                }
                // Height of the whole list: n rows of margin plus rowHeight, less the gap after
                // the last row, plus topInset above and below. If it fits, it is centred in the
                // band: a band of 200, a list of 120 and contentTop 50 give listOffset 40 + 50 =
                // 90. Otherwise it starts at contentTop and phase 2 scrolls the selection into
                // view.
                int listHeight = labels.length * (margin + rowHeight) - rowHeight +
                                  topInset + topInset;

                if (listHeight < listAreaHeight()) {
                    int contentTopValue = contentTop();
                    listOffset = (listAreaHeight() - listHeight) / 2 + contentTopValue;
                } else {
                    listOffset = contentTop();
                }
                // The first row, drawn at listOffset plus scrollVel, starts panelWidth below the
                // bottom edge; phase 0 then shrinks scrollVel to 0.
                scrollVel = screenHeight - listOffset + panelWidth << 5;

                // bgImage heads for hudGap and fgImage for topY. Straight after the title both
                // start where the title left them; otherwise they start off screen, above and
                // below, and bgImage's target is one pixel lower.
                targetY = hudGap << 5;
                targetX = topY() << 5;
                if (keySeqDone) {
                    curY = startY;
                    curX = topY() << 5;
                } else {
                    curY = startScrollOffset();
                    curX = bottomY();
                    targetY += 32;
                }
                keySeqDone = false;
                break;
            }
            case 9: {
                PointerController.setDelay(200);
                images[1] = loadPixelSprite();
                labels = new String[2];
                labels[0] = GameMain.readDefaultText(15);
                labels[1] = GameMain.readDefaultText(16);
                items = GameMain.wrapText(GameMain.readDefaultText(17), screenWidth - 8);
                itemX = new int[items.length];
                for (int i = 0; i < items.length; i++) {
                    itemX[i] = screenWidth - GameMain.layoutText(null, items[i], 0, 0) >> 1;
                }
            }
        }
        return;
    }

    /**
     * Lowest y the selected row's bottom may reach before phase 2 scrolls the list up: the band's
     * end less topInset.
     */
    public final int contentBottom() {
        return hudHeight() + listAreaHeight() - topInset;
    }

    /**
     * Runs one frame of the current state: it animates, draws, reads touch through the current
     * screen's pressed, released, dx and dy, and may set nextState. The main and language menus
     * fall through into the title block, so both title images keep easing in every state that uses
     * them.
     */
    public final void draw(CanvasPainter painter) {
        switch (state) {
            case 1: {
                painter.setColor(bgColor);
                painter.fillRect(0, 0, screenWidth * 3, screenHeight * 3);

                fgImage.drawFrame(painter, 0, (screenWidth - fgImage.getFrameWidth(0)) / 2, (screenHeight - fgImage.getFrameHeight(0)) / 2);

                // Holds the splash for timeoutMs; afterwards the timer is cleared, so a second
                // splash from consumeFirstLoad gets its own full interval.
                if (timerActive(timeoutMs)) {
                    break;
                }
                timerStarted = false;
                if (!consumeFirstLoad()) {
                    nextState = 2;
                }
                break;
            }
            case 3:
            case 12: {
                images[1].drawFrame(painter, 0, 0, 0);
                // Menu phases: 0 slides in, 2 waits for input, 1 slides out after a confirm, and 3
                // acts on the selection.
                switch (phase) {
                    case 0: {
                        // scrollVel loses a quarter each frame, so the rows close up fast, then
                        // slowly; once it is below one pixel (32) it snaps to 0 and input opens.
                        if (scrollVel >> 5 > 0) {
                            scrollVel -= scrollVel / 4;
                        } else {
                            scrollVel = 0;
                            phase = 2;
                        }
                        break;
                    }
                    case 1: {
                        // Slides out until the first row, net of any scroll correction, is
                        // panelWidth past the bottom edge, then moves to phase 3.
                        if (scrollVel >> 5 < screenHeight - listOffset - (scrollAdjust >> 5) + panelWidth) {
                            scrollVel += scrollVel / 4;
                            break;
                        }
                        phase = 3;
                        break;
                    }
                    case 2: {
                        // Uses the selected row's position recorded on the previous frame and
                        // closes a fifth of its distance outside the content band each frame;
                        // shifting the gap by 5 before dividing keeps the step in 1/32 pixels.
                        if (selectTop < contentTop()) {
                            scrollAdjust += (contentTop() - selectTop << 5) / 5;
                        }
                        if (selectBottom > contentBottom()) {
                            scrollAdjust -= (selectBottom - contentBottom() << 5) / 5;
                        }
                        break;
                    }
                    case 3: {
                        // Phase 3 is not left here, so this runs again on every later frame drawn
                        // in this state; option 4 calls exitGame instead of setting nextState.
                        if (state == 3) {
                            lastSelection = selectedIndex;
                            switch (selectedIndex) {
                                case 0:
                                    nextState = 5;
                                    break;
                                // Option 1 goes through the confirmation in state 9 only when a
                                // save exists; without one it goes straight to state 5.
                                case 1:
                                    nextState = 9;
                                    if (!SaveData.hasSave) {
                                        nextState = 5;
                                    }
                                    break;
                                case 2:
                                    nextState = 6;
                                    break;
                                case 3:
                                    nextState = 7;
                                    break;
                                case 4:
                                    exitGame();
                                    break;
                            }
                            int labelY = screenHeight - GameMain.font.height >> 1;
                            GameMain.layoutText(painter, loadingText, 10000, labelY - (margin >> 1));
                        }
                        if (state == 12) {
                            nextState = 3;
                            // Stores the chosen language's path, read from the even entry that
                            // follows its label.
                            GameMain.resourcePath = GameMain.readText((selectedIndex << 1) + 2, "/k60.hex");
                        }
                        break;
                    }
                }
                // Each row sits scrollVel below the row above plus the normal pitch, so the rows
                // spread apart while scrollVel is non-zero: with scrollVel at 10 pixels, row 0 is
                // 10 below listOffset and row 1 is 20 plus one pitch below it.
                int scroll = scrollVel + (listOffset << 5) + scrollAdjust;
                beginScaledClip(painter, 0, hudHeight(), screenWidth, listAreaHeight());
                int dx = knightMoves[frame % knightMoves.length];
                int dy = knightMoves[(frame + knightMoves.length / 4) % knightMoves.length];
                // The highlight is a clip box around the selected row, inset iconSize from each
                // side, padded by gapSize above and below, and grown by dx and dy on each side;
                // images[0] drawn through it shows only inside. selectTop starts at 1000, so on
                // screens shorter than that nothing is drawn before a row has been recorded.
                if (selectTop - gapSize - dy < screenHeight) {
                    clipScaledRect(
                        painter,
                        iconSize - dx,
                        selectTop - gapSize - dy,
                        dx + (screenWidth - iconStep + dx),
                        dy + (margin + gapStep + dy));
                    images[0].drawFrame(painter, 0, 0, 0);
                    beginScaledClip(painter, 0, hudHeight(), screenWidth, listAreaHeight());
                }
                for (int i = 0; i < labels.length; i++) {
                    String label = labels[i];
                    // Row y in pixels; the selected row's top and bottom are kept for phase 2's
                    // scrolling and for the next frame's highlight.
                    int y = scroll >> 5;
                    if (selectedIndex == i) {
                        selectTop = y;
                        selectBottom = y + margin;
                    }
                    GameMain.font = labelEnabled[i] ? hiColor : loColor;
                    GameMain.layoutText(painter, label,
                            (screenWidth - labelWidths[i]) / 2, y);
                    // Tap hit box: the label's width plus 10 pixels on each side, from half a
                    // rowHeight above the text down to margin plus rowHeight below that top.
                    int left = screenWidth - labelWidths[i] >> 1;
                    int top = y - (rowHeight >> 1) - 1;
                    int width = labelWidths[i];
                    int height = margin + top + rowHeight;
                    int x0 = left - 10;
                    int x1 = width + x0 + 20;
                    // Only while waiting for input: a press on a row selects it, and a release on
                    // it confirms through onKeyPressed as key 23.
                    if (phase == 2 &&
                        GameMain.currentScreen.dx >= x0 &&
                        GameMain.currentScreen.dy >= top &&
                        GameMain.currentScreen.dx <= x1 &&
                        GameMain.currentScreen.dy < height) {
                        if (GameMain.currentScreen.pressed) {
                            selectedIndex = i;
                        }
                        if (GameMain.currentScreen.released) {
                            onKeyPressed(0, 23);
                        }
                    }
                    scroll += scrollVel + (margin + rowHeight << 5);
                }
                // The release is consumed only after every row has seen it, and is then checked
                // against the corner pattern.
                if (GameMain.currentScreen.released) {
                    GameMain.currentScreen.released = false;
                    trackSwipe();
                }
                // Resets the clip to the whole screen before the title block draws.
                beginScaledClip(painter, 0, 0, screenWidth, screenHeight);
                // falls through: the menus also draw the title images
            }
            case 2: {
                // Only the title draws its backdrop and hint here; the menus have already drawn
                // theirs.
                if (state == 2) {
                    images[0].drawFrame(painter, 0, 0, 0);
                    if (hintImage.getFrameCount() > 0) {
                        hintImage.drawFrame(painter, 0, 0, 0);
                    }
                }

                // Both images close a fifth of the remaining distance each frame; the truncating
                // division stops them once the gap is under 5 units, so arrival is judged in whole
                // pixels.
                curY += (targetY - curY) / 5;
                curX += (targetX - curX) / 5;

                bgImage.drawFrame(painter, 0, (screenWidth - bgImage.getFrameWidth(0)) / 2, curY >> 5);

                fgImage.drawFrame(painter, 0, (screenWidth - fgImage.getFrameWidth(0)) / 2, curX >> 5);
                // Once both title images have settled, the title is held for pauseTimeMs. It then
                // goes to the language menu if more than one language exists, otherwise to the
                // main menu.
                if (state == 2 && curY >> 5 == targetY >> 5 && curX >> 5 == targetX >> 5) {
                    if (timerActive(pauseTimeMs)) {
                        break;
                    }
                    if (GameMain.languageCount > 1) {
                        nextState = 12;
                    } else {
                        nextState = 3;
                    }
                }
                // Draws one frame of solid white after the key sequence or corner pattern
                // completes; since this block is shared, the flash shows in the menus.
                if (flashPending) {
                    flashPending = false;
                    painter.setColor(0xffffff);
                    painter.fillRect(0, 0, screenWidth * 3, screenHeight * 3);
                }
                break;
            }
            case 6: {
                // Picks up a picture loaded by a key press, so the old picture is replaced only on
                // the frame that draws the new one.
                if (images[1] != null) {
                    images[0] = images[1];
                    images[1] = null;
                }
                images[0].drawFrame(painter, 0, 0, 0);
                // Labels blink on odd frames; the right-hand one appears only when savedStage is
                // above 2, that is, when there is more than one picture to step through.
                if ((frame & 1) == 1) {
                    GameMain.drawLeftLabel(painter, titleText, 1, screenHeight - margin - 1);
                    if (GameMain.savedStage > 2) {
                        GameMain.drawRightLabel(painter, footerText, screenWidth - GameMain.layoutText(null, footerText, 0, 0) - 1, screenHeight - margin - 1);
                    }
                }
                break;
            }
            case 7: {
                images[1].drawFrame(painter, 0, 0, 0);
                // Held keys are dropped when a pause is requested, so a key released in the
                // meantime does not keep the text scrolling.
                if (GameMain.pauseRequested) {
                    GameMain.pauseRequested = false;
                    upHeld = false;
                    downHeld = false;
                }

                switch (phase) {
                    case 0: {
                        // Slides in from the right by a fifth of the remaining distance each
                        // frame, then waits for input.
                        if (menuX >> 5 > 0) {
                            menuX -= menuX / 5;
                        } else {
                            phase = 2;
                        }
                        break;
                    }
                    case 1: {
                        // Slides back out to the right, gaining 33 units of speed each frame, then
                        // returns to the main menu.
                        if (menuX < screenWidth << 5) {
                            menuX += menuSpeed;
                            menuSpeed += 33;
                            break;
                        }
                        nextState = 3;
                        break;
                    }
                    case 2: {
                        // menuScroll follows dragScroll by a quarter of the gap, rounded up by the
                        // + 3 so it always reaches it: a gap of 5 moves 2 and a gap of 1 moves 1.
                        if (scrollMax > 0) {
                            if (menuScroll < dragScroll) {
                                menuScroll += (dragScroll - menuScroll + 3) / 4;
                            }
                            if (menuScroll > dragScroll) {
                                menuScroll -= (menuScroll - dragScroll + 3) / 4;
                            }
                        }
                    }
                }
                // Text is clipped to the band between the two bottomInset margins. Lines are
                // stepped from the first, lines whose scroll plus innerX is negative are skipped,
                // and drawing stops at the first line below the band.
                beginScaledClip(painter, 0, bottomInset, screenWidth, screenHeight - bottomInset * 2);
                int scroll = menuScroll >> 5;
                int textX = menuX >> 5;
                int itemIdx = 0;
                while (scroll < screenHeight - bottomInset - bottomInset &&
                       itemIdx < items.length) {
                    if (innerX + scroll >= 0) {
                        GameMain.layoutText(painter, items[itemIdx],
                                itemX[itemIdx] + textX, bottomInset + scroll);
                    }
                    scroll += rowStep;
                    itemIdx++;
                }
                beginScaledClip(painter, 0, 0, screenWidth, screenHeight);
                if (phase == 2) {
                    // Held keys move the target one line per frame, clamped to 0 … -scrollMax; key
                    // 19 moves toward 0.
                    if (upHeld) {
                        dragScroll = Math.min(dragScroll + scrollSpeed, 0);
                    }
                    if (downHeld) {
                        dragScroll = Math.max(dragScroll - scrollSpeed, -scrollMax);
                    }
                    // A new press starts a possible drag and is consumed; a release with no
                    // 10-pixel movement since then counts as a tap and closes the text through key
                    // 21.
                    if (GameMain.currentScreen.pressed) {
                        dragging = true;
                        dragMoved = false;
                        dragStartX = GameMain.currentScreen.dx;
                        dragStartY = GameMain.currentScreen.dy;
                        dragLastY = dragStartY;
                        GameMain.currentScreen.pressed = false;
                    }
                    if (GameMain.currentScreen.released) {
                        dragging = false;
                        if (!dragMoved) {
                            onKeyPressed(0, 21);
                        }
                        GameMain.currentScreen.released = false;
                    }
                    if (dragging) {
                        // The text follows the finger one to one: each frame adds the y change
                        // since the last frame, in 1/32 pixels, to dragScroll and clamps it.
                        if (Math.abs(dragStartX - GameMain.currentScreen.dx) > 10 ||
                            Math.abs(dragStartY - GameMain.currentScreen.dy) > 10) {
                            dragMoved = true;
                        }
                        int touchY = GameMain.currentScreen.dy;
                        dragScroll = Math.max(
                                Math.min(dragScroll + (touchY - dragLastY << 5), 0), -scrollMax);
                        dragLastY = touchY;
                    }
                    // Scroll arrows show on 4 of every 8 frames: overlayImage frame 0 at the top
                    // when the text is scrolled down, frame 1 at the bottom while more lies below.
                    if ((frame & 7) > 3) {
                        if (dragScroll >> 5 < 0) {
                            overlayImage.drawFrame(painter, 0, screenWidth - overlayImage.width >> 1, 3);
                        }
                        if (dragScroll > -scrollMax) {
                            overlayImage.drawFrame(painter, 1, screenWidth - overlayImage.width >> 1, screenHeight - 3 - overlayImage.height);
                        }
                    }
                }
                break;
            }
            case 9: {
                images[1].drawFrame(painter, 0, 0, 0);

                // Centres the message lines vertically as one block: its top is half of what
                // remains after n lines of rowStep.
                int lineY = screenHeight - rowStep * items.length >> 1;
                for (int i = 0; i < items.length; i++) {
                    GameMain.layoutText(painter, items[i], itemX[i], lineY);
                    lineY += rowStep;
                }
                if (blinkOn) {
                    GameMain.drawLeftLabel(painter, labels[0], 1, screenHeight - margin - 1);
                    GameMain.drawRightLabel(painter, labels[1],
                            screenWidth - GameMain.layoutText(null, labels[1], 0, 0) - 1,
                            screenHeight - margin - 1);
                }
                blinkOn = !blinkOn;
                break;
            }
        }
        return;
    }

    /**
     * True for the configured primary type or key 23, but never when the type is the secondary
     * one, so a type set as both counts only as secondary.
     */
    public final boolean isPrimaryKey(int type, int key) {
        return (type == PointerController.primaryKey || key == 23) && 
                type != PointerController.secondaryKey;
    }

    /**
     * The first call after timerStarted is cleared fixes the deadline; later calls ignore duration
     * and report whether that deadline is still ahead.
     */
    public final boolean timerActive(long duration) {
        long now = System.currentTimeMillis();
        if (!timerStarted) {
            timerStarted = true;
            deadline = duration + now;
        }
        return now < deadline;
    }

    public final int getNextState() {
        return nextState;
    }

    /**
     * The configured secondary type or key 22.
     */
    public final boolean isSecondaryKey(int type, int key) {
        return type == PointerController.secondaryKey || key == 22;
    }

    /**
     * Highest y the selected row may reach before phase 2 scrolls the list down.
     */
    public final int contentTop() {
        return hudHeight() + topInset;
    }

    /**
     * Reads the label from the default texts when resource is null, otherwise from that resource.
     * It measures the label by laying it out with no painter and enables it; callers disable
     * labels afterwards.
     */
    public final void setLabel(int textId, int index, String resource) {
        labels[index] = resource == null ? GameMain.readDefaultText(textId) :
                            GameMain.readText(textId, resource);
        labelWidths[index] = GameMain.layoutText(null, labels[index], 0, 0);
        labelEnabled[index] = true;
    }

    /**
     * Loads backgroundPath with a different second argument than the highlight picture, for use as
     * the full-screen backdrop.
     */
    public final SpriteSheet loadPixelSprite() {
        return SpriteSheet.loadCached(backgroundPath, 131136);
    }

    /**
     * Off-screen start for bgImage: its top lies its own height plus scrollOffsetA above the top
     * edge, in 1/32 pixels.
     */
    public final int startScrollOffset() {
        return 0 - bgImage.getFrameHeight(0) - scrollOffsetA << 5;
    }

    /**
     * Off-screen position for fgImage: scrollOffsetA below the bottom edge, in 1/32 pixels.
     */
    public final int bottomY() {
        return screenHeight + scrollOffsetA << 5;
    }

    /**
     * Resting top of fgImage in pixels, leaving its bottom scrollOffsetB above the screen's bottom
     * edge.
     */
    public final int topY() {
        return screenHeight - fgImage.getFrameHeight(0) - scrollOffsetB;
    }

    /**
     * Space taken at the top by bgImage: hudGap above it, its height, and leftInset below it.
     */
    public final int hudHeight() {
        return hudGap + bgImage.getFrameHeight(0) + leftInset;
    }

    public int[] itemX;
    public String titleText;
    public String footerText;
    public SpriteSheet hintImage;
    public String loadingText;
    public SpriteSheet loColor;
    public SpriteSheet hiColor;
    /**
     * curY and targetY place bgImage and curX and targetX place fgImage vertically, all in 1/32
     * pixels.
     */
    public int curX;
    public int targetX;
    public int curY;
    public int targetY;
    public boolean flashPending = false;
    /**
     * Position reached so far in keySequence.
     */
    public int keyIndex = 0;
    public String[] items;
    /**
     * How far state 7's text can scroll, in 1/32 pixels; 0 when it fits.
     */
    public int scrollMax;
    public SpriteSheet overlayImage;
    /**
     * Picture id shown in state 6.
     */
    public int cursorIndex = 0;
    /**
     * Title resting position of bgImage, in 1/32 pixels.
     */
    public int startY = hudTop;
    public SpriteSheet bgImage;
    public SpriteSheet fgImage;
    /**
     * Sub-step of the menus and the text reader: 0 in, 2 input, 1 out, 3 act (menus only).
     */
    public int phase;
    /**
     * Extra list offset, in 1/32 pixels, that keeps the selection in view.
     */
    public int scrollAdjust = 0;
    public int selectBottom;
    public int selectTop = 1000;
    private int[] labelWidths;
    private String[] labels;
    private boolean[] labelEnabled;
    /**
     * Top of the list's first row at rest, in pixels.
     */
    public int listOffset;
    /**
     * Extra row spacing during list slides, in 1/32 pixels; 0 at rest.
     */
    public int scrollVel;
    /**
     * End time for timerActive, on the System.currentTimeMillis scale.
     */
    public long deadline;
}
