import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    private static byte[] tempBytes;
    private static final int[][] lookupTable;
    private static final int[] splashColor;
    public static final int[] prefixTable;
    private static int savedIndex;
    private static int tickCounter;
    private static int infoTextY;
    private static final int[] choiceTableB;
    private static final int baseValue;
    private static short[] shortTable;
    private static int[] intBuffer;
    public static final int[] stateValues;
    private static short[][] screenLayouts;
    public static final int[] keyStates;
    private static MIDlet midlet;
    public static Graphics graphics;
    public static boolean demoMode;
    private static String bluetoothURL;
    private static byte gameType;
    private static boolean hasWebURL;
    private static String httpURL;
    private static Image panelImage;
    private static Image splashFadeImage;
    private static Image splashImage;
    private static Image headerImage;
    private static Image bufferImg;
    private static Image cursorImage;
    private static Image selectorImage;
    private static Image tabImage;
    private static Image barImage;
    private static Image boxImage;
    private static Image iconImage;
    private static Image markerImage;
    private static Image badgeImage;
    private static Image overlayImage;
    private static Image[] extraImages;
    private static Image arrowImage;
    private static Image frameImage;
    private static Image previewStrip;
    private static Image logoImage;
    private static Image titleImage;
    private static Image shadowImage;
    public static Image overlay;
    private static Image backgroundImage;
    private static Image digitsImage;
    private static Image scoreImage;
    private static Image levelImage;
    private static Image pauseImage;
    private static Image buttonImage;
    public static byte[] resourceData;
    public static byte[] packedBuffer;
    private static RecordStore recordStore;
    private static byte languageMode;
    private static short storedShort;
    private static int[][] intTable;
    public static byte promptCount;
    private static String recordName;
    private static int[] sectionOffsets;
    public static int counter;
    public static String[] labels;
    private static String[] helpLines;
    private static String[] aboutLines;
    public static Animation cursorAnimation;
    private static Animation markerAnimation;
    public static final byte[] cursorHeader;
    private static byte[] markerHeader;
    private static int posX;
    private static int posY;
    private static int areaWidth;
    private static int areaHeight;
    private static int offsetX;
    private static int offsetY;
    private static int stepSize;
    private static short[] layoutRow;
    private static int scrollX;
    private static int scrollY;
    private static int scrollMax;
    public static String statusText;
    private static int itemCount;
    private static short[] activeFrames;
    private static String[] listItems;
    private static int listTop;
    private static int selectedRow;
    private static int listScroll;
    private static long startTime;
    private static int timer;
    private static String bluetoothInfoString;
    public static short gameFlags;
    public static short friction;
    private static int animPhase2;
    private static String[] creditLines;
    private static int[] creditOffsets;
    public static int currentLevel;
    public static int gameMode;
    private static int[] answers;
    public static int[][] slots;
    private static int[] dataOffsets;
    private static int pendingAction;
    private static int cursorY;
    private static int cursorX;
    private static int animPhase;
    private static long deadlineTime;
    private static int bluetoothInfoHeight;
    public static int pendingAction2;
    public static int pendingScreen;
    public static Actor[] actors;
    public static int totalTicks;
    private static long elapsedMs;
    public static boolean endFlag;

    /** Draws a grey bar at the given height with the text centred in it. */
    private static final void drawInfoBar(String text, int y) {
        graphics.setColor(0x777777);
        graphics.fillRect(0, y, 176, bluetoothInfoHeight);
        drawHeaderBar(y, y + bluetoothInfoHeight, (byte) 0);
        // 88 is the horizontal centre of the 176 px screen. The text is centred vertically in the
        // bar.
        drawWrappedText(text, '|', 88, y + (bluetoothInfoHeight >> 1), 3, -1);
    }

    /** Draws one ranking row and returns the y of the next row. */
    private static final int drawScoreRow(int y, int rank, int flag, String name, String score, int nameColor, int scoreColor) {
        // The name area is 130 px and the score area 46 px, together the 176 px screen width.
        graphics.setColor(nameColor);
        graphics.fillRect(0, y, 130, 13);
        graphics.setColor(scoreColor);
        graphics.fillRect(130, y, 46, 13);
        drawText(new StringBuffer().append(rank).append(" .").toString(), 19, y + 6, 10);
        drawIcon(24, y + 1, flag, 0);
        drawText(name, 49, y + 6, 6);
        drawText(score, 153, y + 6, 3);
        // The row is 13 px plus a 1 px separator, so the next row starts 14 px lower, e.g. 20
        // gives 34.
        y += 13;
        graphics.setColor(0x222222);
        graphics.fillRect(0, y++, 176, 1);
        return y;
    }

    /** Draws the current score line once the match has advanced far enough. */
    private static final void drawMatchScore() {
        if (GameState.matchPhase > 3) {
            drawTab(0, 176, 50, 76, 0, true);
            // The bytes are masked to read as 0..255.
            int firstScore = GameState.scoreData[2] & 0xff;
            int secondScore = GameState.scoreData[3] & 0xff;
            if (GameState.matchPhase == 5) {
                firstScore += GameState.scoreData[4];
                secondScore += GameState.scoreData[5];
            }
            String firstText = String.valueOf(firstScore);
            String secondText = String.valueOf(secondScore);
            drawText("-", 128, 56, 3);
            drawText(firstText, 123, 56, 10);
            drawText(secondText, 133, 56, 6);
            // The brackets are shifted by each score's width so they sit just outside the numbers
            // around the "-" at x 128.
            drawText("( ", 123 - stringWidth(firstText), 56, 10);
            drawText(new StringBuffer().append(" ) ").append(labels[327]).toString(), 133 + stringWidth(secondText), 56, 6);
        }
    }

    /** Splash sequence: fades the logo in, then loads the shared UI resources. */
    private static final void drawSplash() {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 176, 220);
        // Phases 1 to 7 blend the box from white toward splashColor in eighths. For example phase
        // 4 with a component of 0 gives 255 - (255 × 4 >> 3) = 128.
        if (++animPhase < 8) {
            int red = 255 - ((255 - splashColor[0]) * animPhase >> 3);
            int green = 255 - ((255 - splashColor[1]) * animPhase >> 3);
            int blue = 255 - ((255 - splashColor[2]) * animPhase >> 3);
            graphics.setColor(red, green, blue);
            graphics.fillRect(42, 99, 100, 21);
            graphics.drawImage(splashFadeImage, 42, 99, 20);
            return;
        }
        // Phase 8 only draws the full logo, so it is on screen before the blocking loads of phase
        // 9, which run once.
        graphics.drawImage(splashImage, 42, 99, 20);
        if (animPhase == 9) {
            openResource("/0");
            readHeader(cursorHeader, 2795, 58);
            Animation cursor = cursorAnimation = new Animation(1, GameState.loadBytes(2853, 232), null);
            cursor.frames[0] = GameState.loadImage(3085, 909);
            cursorAnimation.frameData[0] = GameState.loadBytes(3994, 212);
            cursorAnimation.selectFrame(0);
            readHeader(markerHeader, 4206, 45);
            Animation marker = markerAnimation = new Animation(1, GameState.loadBytes(4251, 180), null);
            marker.frames[0] = GameState.loadImage(4431, 1095);
            markerAnimation.frameData[0] = GameState.loadBytes(5526, 180);
            markerAnimation.selectFrame(0);
            SoundMidlet.cacheAll();
            headerImage = createImageAt(26484, 22207);
            releaseBuffers();
            // Offsets are half the cursor frame size, used as the cursor's centre.
            cursorY = 14 + (cursorAnimation.frameSize(0, 0) >> 1);
            cursorX = 3 + (cursorAnimation.frameSize(0, 0) >> 1);
            openResource("/j");
            arrowImage = createImageAt(0, 100);
            frameImage = createImageAt(100, 152);
            buttonImage = createImageAt(252, 145);
            markerImage = createImageAt(397, 120);
            badgeImage = createImageAt(517, 135);
            tabImage = createImageAt(652, 104);
            barImage = createImageAt(756, 115);
            boxImage = createImageAt(871, 103);
            iconImage = createImageAt(974, 116);
            cursorImage = createImageAt(1090, 95);
            selectorImage = createImageAt(1185, 124);
            GameState.coverImage = createImageAt(1309, 178);
            releaseBuffers();
        }
        // Leaving needs both the deadline and the phase-9 loads, so a short deadline can't skip
        // resource setup.
        if (elapsedMs >= deadlineTime && animPhase >= 9) {
            if (languageMode == 1) {
                // The string resource name is '1' plus stateValues[4], e.g. "/1" style names "1",
                // "2" and so on; 456 strings are read.
                labels = loadStrings((char) (49 + stateValues[4]), 456);
                setState(1);
            } else {
                setState(0);
            }
        }
    }

    /** Options screen for the selected row. */
    private static final void showOptions() {
        // Set before updateSoftKeyActions so the soft keys use this screen id.
        pendingScreen = 38 + selectedRow;
        updateSoftKeyActions();
        handleInput(false);
        drawBackground(0xFFFFFF, 0xBBBBBB);
        drawSelectedRow(32 + selectedRow);
        drawItemList(null);
        drawSoftKeys();
    }

    /** Prompt screen with an extra line of text. */
    private static final void showPrompt() {
        updateSoftKeyActions();
        handleInput(true);
        drawBackground(0xFFFFFF, 0xBBBBBB);
        drawSelectedRow(92);
        drawWrappedText(labels[91], '|', 88, 140, 17, -1);
        drawItemList(null);
        drawSoftKeys();
    }

    /** Information screen. */
    private static final void showInfo() {
        updateSoftKeyActions();
        handleInput(true);
        drawBackground(0xFFFFFF, 0xBBBBBB);
        drawSelectedRow(367);
        drawItemList(null);
        drawSoftKeys();
    }

    /** Title picture with a blinking prompt; any key moves on. */
    private static final void drawLoading() {
        drawBackground(0x000000, 0x667788);
        graphics.drawImage(headerImage, 0, 0, 20);
        if (demoMode) {
            drawText(labels[150], 5, 5, 20);
        }
        // The prompt shows for 9 of every 18 ticks.
        if (totalTicks % 18 < 9) {
            drawText(labels[344], 88, 158, 3);
        }
        if (keyStates[8] != 0) {
            setState(5);
        }
    }

    /** Menu whose entries may open a URL in the device browser. */
    private static final void openUrlScreen() {
        updateSoftKeyActions();
        if (bluetoothURL != null && pendingAction == 0 && activeFrames[selectedRow] == 0) {
            // Errors from the platform request are ignored and the screen moves to state 65 either
            // way.
            try {
                midlet.platformRequest(bluetoothURL);
            } catch (Throwable error) {
            }
            setState(65);
        } else if (hasWebURL && httpURL != null && pendingAction == 0 && activeFrames[selectedRow] == 9) {
            try {
                midlet.platformRequest(httpURL);
            } catch (Throwable error) {
            }
            setState(65);
        } else {
            handleInput(true);
        }

        drawBackground(0x000000, 0x667788);
        drawEntryRow(281, cursorY);
        drawHint();
        drawItemList(null);
        drawSoftKeys();
    }

    /** Sets up the settings page and the hint text for the selected entry. */
    private static final void initLevelPage() {
        resetGameState2();
        setSlotState(25, (byte) 1, 27);
        setSlotState(26, (byte) 2, 27);
        setSlotState(27, (byte) 4, 27);
        setSlotState(97, (byte) 32, 83);
        activeFrames = screenLayouts[7];
        initItemList(65);
        // selectedRow is checked against itemCount before it indexes activeFrames.
        if (selectedRow < itemCount && (activeFrames[selectedRow] == 97 || activeFrames[selectedRow] == 115)) {
            if (activeFrames[selectedRow] == 97) {
                bluetoothInfoString = labels[choiceTableB[24]];
            } else {
                bluetoothInfoString = labels[choiceTableB[26]];
            }
            // 10 px of padding around the measured text height.
            bluetoothInfoHeight = measureText(bluetoothInfoString) + 10;
        } else {
            bluetoothInfoString = null;
        }
        pendingAction2 = 4;
    }

    /** Settings page; refreshes the hint text when the selection changes. */
    private static final void drawTextPage() {
        updateSoftKeyActions();
        handleInput(true);

        // The hint is refreshed only on frames where keyStates[8] has a bit of 0x8203 set, not
        // every frame.
        if ((keyStates[8] & 0x8203) != 0 && selectedRow < itemCount) {
            if (activeFrames[selectedRow] == 97) {
                bluetoothInfoHeight = measureText(bluetoothInfoString = labels[choiceTableB[24]]) + 10;
            } else if (activeFrames[selectedRow] == 115) {
                bluetoothInfoHeight = measureText(bluetoothInfoString = labels[choiceTableB[26]]) + 10;
            } else {
                bluetoothInfoString = null;
            }
        }

        drawBackground(0x000000, 0x667788);
        drawEntryRow(364, cursorY);
        drawHint();
        drawItemList(null);

        // Same bar as drawInfoBar(bluetoothInfoString, 150).
        if (bluetoothInfoString != null) {
            graphics.setColor(0x777777);
            graphics.fillRect(0, 150, 176, bluetoothInfoHeight);
            drawHeaderBar(150, 150 + bluetoothInfoHeight, (byte) 0);
            drawWrappedText(bluetoothInfoString, '|', 88, 150 + (bluetoothInfoHeight >> 1), 3, -1);
        }
        drawSoftKeys();
    }

    /** Prepares the loading sequence that starts a game. */
    private static final void initGameStart() {
        animPhase2 = -1;
        // Only tracks 10 and above are stopped before loading.
        if (SoundMidlet.getCurrentTrack() >= 10) {
            SoundMidlet.requestStop();
        }

        startTime = 0L;
        pushState(63);
        if (gameFlags == 4) {
            pushState(70);
        }
        if (1 == gameFlags) {
            bluetoothInfoString = new StringBuffer().append(labels[113]).append(' ').append(labels[114 + stateValues[2]]).append('|')
                    .append(labels[152]).append(' ').append(labels[286 + stateValues[0]]).toString();
        } else {
            bluetoothInfoString = null;
        }
        // Outside gameType 2 this swaps in flags 32 and keeps the old flags in friction. Demo mode
        // does it every time, otherwise only while promptCount is below 3. The new count is saved
        // right away.
        if (gameType != 2 && (demoMode || (gameFlags & 0x3e13) != 0 && promptCount < 3)) {
            friction = gameFlags;
            gameFlags = 32;
            promptCount++;
            saveConfig();
        }
        bufferImg = null;
    }

    /** Runs one loading step per frame and draws the progress bar. */
    private static final void runStateStep() {
        drawBackground(0x000000, 0x667788);
        switch (animPhase2) {
        case 0:
            if (actors == null) {
                dataOffsets[0] = 0;
                dataOffsets[1] = 1;
                if (answers[0] == -1) {
                    openResource("/m");
                    loadLevelData(1189, 919);
                    int section;
                    if (BinStream.nextInt(0, 2) == 0) {
                        section = 0;
                    } else {
                        section = 6;
                    }
                    int sectionStart = sectionOffsets[section];
                    // Entry counts are read as unsigned bytes from the first byte of the section.
                    int firstPick = BinStream.nextInt(0, resourceData[sectionStart] & 0xff);
                    int offA = levelEntry(sectionStart, firstPick);
                    int entryCount = resourceData[sectionStart] & 0xff;
                    int secondPick;
                    // pick a second entry different from the first
                    while ((secondPick = BinStream.nextInt(0, entryCount)) == firstPick) {}
                    int offB = levelEntry(sectionStart, secondPick);
                    releaseBuffers();
                    openResource("/o");
                    loadLevelData(0, 23252);
                    closeStream();
                    readEntry(0, offA);
                    readEntry(1, offB);
                    int pA = offA + 1;
                    int pB = offB + 1;
                    int pRand = pB + 33;
                    int affinity = 0;
                    int random = 0;
                    for (int i = 0; 33 != i; i++) {
                        int bits = resourceData[pA + i] & 0xff;
                        affinity += BinStream.weight(bits - (resourceData[pB + i] & 0xff));
                        random += BinStream.weight(bits - (resourceData[pRand + i] & 0xff));
                    }
                    // 2112 is 33 × 64, so the swap needs an average weight below 64 per byte, and
                    // the bytes after entry B must also be closer to A than B itself is.
                    if (random < 2112 && random < affinity) {
                        dataOffsets[1] = 0;
                    }
                    releaseBuffers();
                    buildRowImage(0);
                    stateValues[16] = BinStream.nextInt(0, stateValues[17]);
                    int treeChance;
                    // Values 0 to 4 give 0, 5 to 7 give 1 and the rest give 2.
                    if ((treeChance = BinStream.nextInt(0, 10)) <= 4) {
                        stateValues[12] = 0;
                    } else if (treeChance <= 7) {
                        stateValues[12] = 1;
                    } else {
                        stateValues[12] = 2;
                    }
                }
                buildRowImage(1);
                initPieces();
            }
            break;
        case 1:
            // Menu images are dropped before the game data of the later steps is loaded.
            overlayImage = null;
            logoImage = null;
            shadowImage = null;
            panelImage = null;
            digitsImage = null;
            scoreImage = null;
            titleImage = null;
            levelImage = null;
            extraImages = null;
            activeFrames = null;
            creditOffsets = null;
            creditLines = null;
            helpLines = null;
            aboutLines = null;
            clearPanelImages();
            break;
        case 2:
            GameState.stepTitle();
            break;
        case 3:
            GameState.stepPlay();
            break;
        case 4:
            GameState.setPaused(false);
            break;
        case 5:
            GameState.stepResult();
            break;
        case 6:
            GameState.stepCredits();
            break;
        case 7:
            GameState.stepSettings();
            break;
        case 8:
            GameState.stepHelp();
            break;
        case 9:
            GameState.stepScores();
            break;
        case 10:
            Settings.applyAll();
            break;
        case 11:
            openResource("/v");
            GameState.stepSave();
            break;
        case 12:
            GameState._axes = new Image[3];
            GameState._axes[2] = GameState.loadImage(1622, 4461);
            loadTileData(6083, 12);
            GameState._axes[1] = GameState.loadImagePart(44, 0, 6);
            GameState._axes[0] = GameState.loadImagePart(44, 6, 6);
            GameState._progArc = GameState.loadBytes(6095, 2888);
            GameState._takeBtn = new Image[3];
            GameState._takeBtn[2] = GameState.loadImage(8983, 130);
            loadTileData(9113, 6);
            GameState._takeBtn[1] = GameState.loadImagePart(44, 0, 3);
            GameState._takeBtn[0] = GameState.loadImagePart(44, 3, 3);
            GameState._beat = GameState.loadBytes(9119, 56);
            GameState._uiPieces = new Image[3];
            GameState._liftBox = new byte[3][];
            GameState._uiPieces[2] = GameState.loadImage(9175, 6601);
            GameState._liftBox[2] = GameState.loadBytes(15776, 1048);
            break;
        case 13:
            {
                // Takes the 3-bit field from the low or high nibble of slot field 4 (dataOffsets
                // is 0 or 1) and scales it by 6, the size of two RGB triples. For example 0x31
                // with offset 1 gives 3 × 6 = 18.
                int dd1 = (slots[0][4] >> (dataOffsets[0] << 2) & 7) * 6;
                int dd2;
                if ((dd2 = (slots[1][4] >> (dataOffsets[1] << 2) & 7) * 6) == dd1) {
                    // On a clash the other nibble of slot 1 is used, so both sides get different
                    // colours unless that nibble matches too.
                    dd2 = (slots[1][4] >> (1 - dataOffsets[1] << 2) & 7) * 6;
                }
                // 48 bytes hold eight 6-byte colour pairs, which covers the highest index 7 × 6 +
                // 5 = 47.
                loadTileData(16824, 48);
                // Packs three bytes, each masked to 0..255, into one 0xRRGGBB value.
                GameState.palette[0] = (packedBuffer[dd1] & 0xff) << 16 | (packedBuffer[dd1 + 1] & 0xff) << 8 | packedBuffer[dd1 + 2] & 0xff;
                GameState.palette[1] = (packedBuffer[dd1 + 3] & 0xff) << 16 | (packedBuffer[dd1 + 4] & 0xff) << 8 | packedBuffer[dd1 + 5] & 0xff;
                GameState.palette[2] = (packedBuffer[dd2] & 0xff) << 16 | (packedBuffer[dd2 + 1] & 0xff) << 8 | packedBuffer[dd2 + 2] & 0xff;
                GameState.palette[3] = (packedBuffer[dd2 + 3] & 0xff) << 16 | (packedBuffer[dd2 + 4] & 0xff) << 8 | packedBuffer[dd2 + 5] & 0xff;
                releaseBuffers();
                break;
            }
        case 14:
            {
                openResource("/n");
                overlay = createImageAt(9303, 4172);
                GameState.stepPrepare();
                releaseBuffers();
                openResource("/o");
                byte[] temp = new byte[66];
                int idA = slots[0][0] + 1 + dataOffsets[0] * 33;
                int idB = slots[1][0] + 1 + dataOffsets[1] * 33;

                // For a shared id the smaller offset is read first, and equal offsets reuse the
                // one read for both halves.
                if (slots[0][0] == slots[1][0]) {
                    if (idA >= idB) {
                        System.arraycopy(readBytes(idB, 33), 0, temp, 33, 33);
                        if (idA == idB) {
                            System.arraycopy(temp, 33, temp, 0, 33);
                        } else {
                            System.arraycopy(readBytes(idA, 33), 0, temp, 0, 33);
                        }
                    } else {
                        System.arraycopy(readBytes(idA, 33), 0, temp, 0, 33);
                        System.arraycopy(readBytes(idB, 33), 0, temp, 33, 33);
                    }
                    loadTileData(slots[0][0] + 67, 45);
                } else if (slots[0][0] > slots[1][0]) {
                    System.arraycopy(readBytes(idB, 33), 0, temp, 33, 33);
                    System.arraycopy(readBytes(idA, 33), 0, temp, 0, 33);
                    loadTileData(slots[0][0] + 67, 45);
                } else {
                    System.arraycopy(readBytes(idA, 33), 0, temp, 0, 33);
                    loadTileData(slots[0][0] + 67, 45);
                    System.arraycopy(readBytes(idB, 33), 0, temp, 33, 33);
                }
                closeStream();
                openResource("/q");
                System.arraycopy(temp, 0, CodeBlock.buffer, 0, 9);
                System.arraycopy(temp, 33, CodeBlock.buffer, 9, 9);
                int nationality = slots[0][3] >> 20 & 3;
                loadLevelData(GameState.nationalityMode[nationality][0], GameState.nationalityMode[nationality][1]);
                // The 45 loaded bytes go in at 44 so that the 89 bytes given to makePngImage (44 +
                // 45) are complete.
                System.arraycopy(packedBuffer, 0, resourceData, 44, 45);
                GameState.paletteBytes = makePngImage(89);
                // packedBuffer is only replaced after makePngImage has used the loaded data; it
                // then holds both 33-byte records, A at 0 and B at 33.
                packedBuffer = temp;

                loadLevelData(3742, 10596);

                GameState._uiPieces[0] = GameState.loadImagePart(47, 0, 33);
                GameState._uiPieces[1] = GameState.loadImagePart(47, 33, 33);
                GameState._liftBox[0] = GameState.loadBytes(14338, 1456);
                // Both entries share one array.
                GameState._liftBox[1] = GameState._liftBox[0];
                releaseBuffers();
                break;
            }
        case 15:
            {
                openResource("/v");
                int unit = 22;
                // The index drops before each call, so units 21 down to 0 are updated, 22 in all.
                do {
                    unit--;
                    GameState.units[unit].update(unit);
                } while (0 != unit);
                releaseBuffers();
                break;
            }
        case 16:
            new CodeBlock();
            break;
        case 17:
            GameState.stepLoad();
            break;
        case 18:
            GameState.stepIntro();
            break;
        case 19:
            GameState.stepOptions();
            break;
        case 20:
            GameState.stepAbout();
            break;
        case 21:
            GameState.stepLevel(0);
            break;
        case 22:
            GameState.stepNext();
            break;
        case 23:
            GameState.stepExit();
            break;
        case 24:
            setState(-1);
            break;
        default:
            break;
        }
        // Runs after every step so freed buffers are collected between loads.
        System.gc();
        // The switch runs before this increment, so animPhase2 at -1 (set in initGameStart) hits
        // the default case and the first frame only draws an empty bar. The bar then grows 5 px
        // per finished step, e.g. 50 px after ten steps and 125 px after step 24.
        animPhase2++;

        drawText(labels[279], 88, 105, 33);
        drawPanel(24, 115, 127, tickCounter);
        int position = 116;
        int segmentWidth = animPhase2 * 5;
        // One 1 px line per prefixTable colour, starting at y 116 inside the panel.
        for (int i = 0; i < prefixTable.length; i++) {
            graphics.setColor(prefixTable[i]);
            graphics.fillRect(25, position++, segmentWidth, 1);
        }
        if (null != bluetoothInfoString) {
            drawWrappedText(bluetoothInfoString, '|', 88, infoTextY, 17, -1);
        }
    }

    /** Chooses the menu entries for the current game flags and loads the preview strip. */
    private static final void setupMenuScreen() throws IOException {
        // The preview strip is loaded only for gameFlags up to 256.
        if (gameFlags > 256) {
            activeFrames = screenLayouts[10];
        } else {
            if (gameFlags == 4) {
                activeFrames = screenLayouts[15];
            } else {
                activeFrames = screenLayouts[9];
            }
            openResource("/k");
            previewStrip = Image.createImage("/st");
            releaseBuffers();
        }
        initItemList(65);
        if (BluetoothLink.getLinkState() == 6) {
            pendingAction2 = 0;
        } else {
            pendingAction2 = 4;
        }
        pendingScreen = 317;
    }

    /** Menu screen with a preview frame below the entries. */
    private static final void drawResultScreen() {
        updateSoftKeyActions();
        // Action 0 leaves for state 29 when any of the 0x1e00 flags is set, else for state 41.
        if (pendingAction == 0) {
            if ((gameFlags & 0x1e00) != 0) {
                setState(29);
            } else {
                setState(41);
            }
        } else {
            handleInput(false);
        }
        drawBackground(0x000000, 0x667788);
        drawEntryRow(169, cursorY);
        drawHint();
        if ((gameFlags & 0x1e00) == 0) {
            // List rows are 12 px, so the frame starts 6 px below the last entry.
            int sy = listTop + itemCount * 12 + 6;
            graphics.setColor(0x777777);
            graphics.fillRect(0, sy, 176, 40);
            drawHeaderBar(sy, sy + 40, (byte) 3);
            // The strip holds 34 px tall frames stacked vertically. Offsetting by stateValues[16]
            // × 34 under this 57×34 clip shows one frame, e.g. frame 2 is drawn 68 px higher.
            graphics.setClip(59, sy + 3, 57, 34);
            graphics.drawImage(previewStrip, 59, sy + 3 - stateValues[16] * 34, 20);
            // Resets the clip to the full 176×220 screen so later drawing is not cut off.
            graphics.setClip(0, 0, 176, 220);
        }
        drawItemList(null);
        drawSoftKeys();
    }

    /** Plain menu screen. */
    private static final void drawCreditsScreen() {
        updateSoftKeyActions();
        handleInput(true);
        drawBackground(0x000000, 0x667788);
        drawEntryRow(160, cursorY);
        drawItemList(null);
        drawSoftKeys();
    }

    /** Starts a Bluetooth link in the mode given by the selected entry. */
    private static final void resolveLink() {
        // endFlag stays true once a link has started, so the link is started only once until it is
        // cleared. Entry 86 picks mode 0, 87 mode 1, any other entry mode 2.
        if (!endFlag) {
            String uuid = "5D3CD52B711733DC2C398EC4D37B386F";
            // Demo mode drops one or two leading characters depending on gameType.
            if (demoMode) {
                uuid = gameType == 1 ? uuid.substring(1) : uuid.substring(2);
            }
            if (activeFrames[selectedRow] == 86) {
                endFlag = !BluetoothLink.startLink(uuid, 0, true);
            } else if (activeFrames[selectedRow] == 87) {
                endFlag = !BluetoothLink.startLink(uuid, 1, true);
            } else {
                endFlag = !BluetoothLink.startLink(uuid, 2, true);
            }
        }
        pendingScreen = -1;
    }

    /** Shows the link state and starts the game once the link is ready. */
    private static final void drawChoiceScreen() {
        drawBackground(0x000000, 0x667788);
        drawLogo(0, 110, 6);
        drawEntryRow(160, cursorY);
        // -1 stands for a link that was never started, so labels[7] is shown; other states show
        // labels[state + 8].
        int state = endFlag ? BluetoothLink.getLinkState() : -1;
        if (state == 7) {
            setState(69);
            return;
        } else if (state >= 6) {
            // State 8 starts level 1 in mode 0 and state 6 starts level 0 in mode 1.
            // pushStartStates runs after setState in both cases.
            if (state == 8) {
                currentLevel = 1;
                gameMode = 0;
                setState(41);
            } else {
                currentLevel = 0;
                gameMode = 1;
                setState(27);
            }
            pushStartStates();
            return;
        } else if (state <= 0) {
            pendingAction2 = 4;
        } else {
            pendingAction2 = 0;
            drawParticles();
        }
        updateSoftKeyActions();
        drawText(labels[state + 8], 88, 110, 3);
        drawSoftKeys();
        // Action 1 cancels: the link is closed and endFlag cleared so resolveLink can start a new
        // one.
        if (pendingAction == 1) {
            BluetoothLink.shutdown();
            endFlag = false;
            setState(-1);
        }
    }

    /** Lists the found devices and connects to the chosen one. */
    private static final void drawListScreen() {
        updateSoftKeyActions();

        if (pendingAction != -1) {
            // Action 1 skips selectDevice through short-circuit evaluation. Any pending action
            // leaves the screen, but the link is only closed on cancel or when selectDevice
            // returns true.
            if (pendingAction == 1 || BluetoothLink.selectDevice(selectedRow)) {
                BluetoothLink.shutdown();
                endFlag = false;
                countDoneStages();
            }
            setState(-1);
        }
        drawBackground(0x000000, 0x667788);
        if (listItems == null || listItems.length == 0) {
            drawLogo(0, 110, 6);
            drawText(labels[6], 88, 110, 3);
        } else {
            // Input moves the selection only while no action is pending.
            if (pendingAction == -1) handleInput(true);
            drawItemList(listItems);
        }
        drawEntryRow(160, cursorY);
        drawSoftKeys();
    }
}
