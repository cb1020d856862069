import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    private static byte[] byteBuffer;
    private static final int[][] intGrid;
    private static final int[] valueTable;
    private static int originX;
    private static int originY;
    private static int lineHeight;
    private static final String[] textTable;
    private static short[] shortTable;
    public static final int[] charWidths;
    private static short[][] screenLayouts;
    private static final int[] lookupTable;
    private static final int[] indexTable;
    private static int currentState2;
    public static final int[] keyStates;
    private static MIDlet midlet2;
    public static Graphics graphics;
    public static boolean demoMode;
    private static byte demoType;
    private static boolean hasSecondLink;
    public static Image canvasImage;
    private static Image cellImage;
    private static Image backgroundImage;
    private static Image fontImage;
    private static Image backgroundImage2;
    private static Image buttonImage;
    private static Image iconImage;
    private static Image frameImage;
    private static Image titleImage;
    private static Image logoImage;
    private static Image menuImage;
    private static Image cursorImage;
    private static Image boxImage;
    private static Image barImage;
    private static Image arrowImage;
    private static Image checkImage;
    private static Image borderImage;
    public static byte[] resourceData;
    private static int flagBits2;
    private static byte animPhase3;
    private static short bonusScore;
    private static byte flagBits;
    public static byte difficulty;
    private static int cupProgress;
    private static int leagueProgress;
    private static int playerX;
    private static int bonus;
    private static String statusText2;
    private static int[] dataOffsets;
    public static int animPhase;
    private static final int[] keyTable;
    private static byte maxLevel;
    private static int[] activeList;
    public static String[] labels;
    private static String[] helpLines;
    public static Entity firstEntity;
    public static Entity secondEntity;
    private static int savedFrame;
    private static int selectedIndex;
    public static int fixedIndex;
    private static int pageIndex;
    private static int cameraY;
    private static int lastInput;
    private static int[] cellInfo;
    private static int bestScore;
    private static int listOffset;
    private static int combo;
    private static short[] cellStates;
    private static byte[] orderList;
    public static byte[] fontData2;
    private static byte[] detailData;
    private static int animFrame;
    private static byte optionFlags;
    private static boolean dirtyFlag;
    private static int itemCount;
    private static byte[] bracketBytes;
    private static int[] pairOrder;
    private static boolean hasWon;
    private static boolean finalRoundFlag;
    private static int[] bonusList;
    private static int menuIndex;
    private static int menuCount;
    private static short[] activeFrames;
    private static String[] listItems;
    private static int selectionCount;
    private static int stateIndex;
    private static boolean splashShown;
    private static int scrollY;
    private static long startTime;
    private static int previousState;
    public static int currentState;
    private static int fadeStep;
    private static int cursorPos;
    private static String caption;
    public static short gameFlags;
    private static int textLines;
    private static int animTick;
    private static String[] teamNames;
    private static int blinkTimer;
    public static int currentIndex;
    private static int inputDelay;
    public static int activeSlot2;
    private static int[] answers;
    private static int[] slotIds;
    public static int[][] slotData;
    private static int rowCount;
    private static int columnCount;
    private static int cellWidth;
    private static int cellHeight;
    private static int gridX;
    private static int gridY;
    private static int markerX;
    private static int markerY;
    private static int markerFrame;
    private static int compareIndex;
    public static byte[] flagBytes;
    private static int checksum;
    private static int waitTicks;
    private static int holdTicks;
    private static int delayFrames;
    private static long deadlineTime;
    private static int bgColor;
    private static int textWidth;
    public static int pendingAction2;
    public static int pendingScreen;
    private static int[] keyTimers;
    private static int cursorOffset;
    private static int savedStage;
    private static int savedPhase;
    private static int savedTurn;
    private static short delayTicks;
    private static int[] angleTable;
    private static String[] slotNames;
    private static byte[] decodeBuffer;
    private static byte[] backupBytes;
    public static int cursorX;
    private static long elapsedMs;
    public static boolean endFlag;
    private static int animStep;
    private static int activeSlot;
    private static String[] encodedStrings;
    private int decodeIndex = 0;
    private Image bufferImage;
    private long byteCount;
    private static int initCount;

    /**
     * Draws one frame per call and, once startup is done, queues the next call with callSerially,
     * so all screen logic runs on the display thread. A screen change is requested by setting
     * fadeStep and takes effect at the next call. The order is: run the leave hook for
     * currentState, then the enter hook for fadeStep, then the per-frame handler for the new
     * currentState.
     */
    public final void paint(Graphics g) {
        // Until startup has finished, decode one string per frame and show the splash image.
        if (initCount < 1) {
            if (decodeIndex < 20) {
                encodedStrings[decodeIndex] = decode(encodedStrings[decodeIndex]);
                decodeIndex++;
            }
            g.setColor(0);
            g.fillRect(0, 0, ((Canvas) this).getWidth(), ((Canvas) this).getHeight());
            g.setColor(0xffffff);
            if (bufferImage != null) {
                // Anchor 3 is HCENTER | VCENTER, so the image is centered on the canvas.
                g.drawImage(bufferImage, ((Canvas) this).getWidth() / 2, ((Canvas) this).getHeight() / 2, 3);
            }
            return;
        } else {
            // Draw the current screen.
            graphics = g;

            // Counts frames drawn after startup. Screens 70/71 send this count, and leaving screen
            // 62 in mode 128 sets it back to savedFrame.
            cursorX++;
            // The test uses the pending screen, not the current one. Only while 63 is pending does
            // the active slot follow currentIndex and activeSlot2.
            if (fadeStep == 63) {
                animStep = currentIndex;
                activeSlot = activeSlot2;
            } else {
                animStep = 0;
                activeSlot = 1;
            }
            keyStates[animStep + 0] = currentState2;
            updateSlot(animStep);

            // Screen change: leave the previous screen, then enter the new one.
            if (fadeStep != currentState) {
                // Screen 43 first shows the waiting image for one frame.
                if (!splashShown && (0x80000000000L & 1L << fadeStep) != 0L) {
                    splashShown = true;
                    // Anchor 24 is TOP | RIGHT, so the image's top-right corner sits at (175, 1).
                    graphics.drawImage(buttonImage, 175, 1, 24);
                    SoundMidlet.display.callSerially(this);
                    // Returning here leaves currentState unchanged, so the next frame enters this
                    // block again, finds splashShown set, and goes on with the real transition.
                    // The waiting image is therefore on screen before screen 43's enter hook runs.
                    return;
                }
                splashShown = false;
                switch (currentState) {
                    case 0:
                        labels = loadStrings((char) (49 + charWidths[4]), 456);
                        setScreen(80, 253);
                        setCursor(2);
                        setMenu(80, 0);
                        break;
                    case 2:
                        animPhase3 = 1;
                        saveConfig();
                        break;
                    case 3:
                        cellImage = null;
                        backgroundImage = null;
                        loadImages2();
                        loadPanelImages(true);
                        System.gc();
                        break;
                    case 4:
                        fontImage = null;
                        System.gc();
                        break;
                    case 6:
                        if (checksum == 0 && gameFlags == 0x2000) {
                            currentIndex = 0;
                            answers[currentIndex] = 2;
                            openResource("/m");
                            loadLevelData(1189, 919);
                            closeStream();
                            // This 16-bit big-endian value starts 3 bytes into the block at
                            // dataOffsets[7], and the one read on leaving screen 28 starts 1 byte
                            // in. It is copied out before the buffers are released and /o is
                            // loaded.
                            int pos = dataOffsets[7] + 1 + 2;
                            int minX = ((resourceData[pos] & 0xff) << 8) | (resourceData[pos + 1] & 0xff);
                            // The block at dataOffsets[6] starts with a count byte followed by
                            // count 2-byte items, and the 32 values read here come after those
                            // items. With a count of 3 the read starts at offset + 7.
                            pos = dataOffsets[6] + 1 + ((resourceData[dataOffsets[6]] & 0xff) << 1);
                            cellInfo = new int[32];
                            int len = 32;
                            // The loop counts down, so the first pair read lands in cellInfo[31]
                            // and the last in cellInfo[0].
                            while (len-- > 0) {
                                cellInfo[len] = ((resourceData[pos++] & 0xff) << 8) |
                                         (resourceData[pos++] & 0xff);
                            }
                            // /m is released before /o is opened, so only one of them is loaded at
                            // a time. readEntry and buildRowImage run while /o is loaded.
                            releaseBuffers();
                            openResource("/o");
                            loadLevelData(0, 23252);
                            closeStream();
                            readEntry(currentIndex, minX);
                            buildRowImage(currentIndex);
                            releaseBuffers();
                        }
                        break;
                    case 7:
                        currentState2 = 0;
                        caption = null;
                        break;
                    case 14:
                        saveConfig();
                        break;
                    case 16:
                        if (fadeStep == 62) {
                            releaseAssets();
                        }
                        break;
                    case 20:
                    case 21:
                        activeList = null;
                        break;
                    case 22:
                        activeList = null;
                        break;
                    case 26:
                    case 51:
                        caption = null;
                        // previousState here is the screen before the one being left, because it
                        // is updated only after the leave switch.
                        if (checksum == 0 && previousState != 5) {
                            resetScreen(true);
                            if (demoMode && demoType != 2) {
                                // A leave hook may redirect by changing fadeStep, because the
                                // enter switch below reads fadeStep afterwards. Here the requested
                                // screen is pushed and 24 is entered instead.
                                pushState(fadeStep);
                                fadeStep = 24;
                            }
                        }
                        break;
                    case 27:
                        if (gameFlags != 4) {
                            saveConfig();
                        }
                        // 0x1e00 covers the mode values 512, 1024, 2048 and 4096, and those modes
                        // keep menuImage.
                        if ((gameFlags & 0x1e00) == 0) {
                            menuImage = null;
                            System.gc();
                        }
                        break;
                    case 28:
                        caption = null;
                        if (checksum == 0) {
                            if (gameFlags == 64) {
                                if (activeFrames[stateIndex] != 29) {
                                    // Record layout: [4] is the slot id, [5..6] the big-endian
                                    // entry id, [7] the level and [8] charWidths[2].
                                    byte[] data = loadRecordBytes("fkcp");
                                    slotIds[currentIndex] = data[4] & 255;
                                    int entryId = ((data[5] & 255) << 8) + (data[6] & 255);
                                    int level = data[7] & 255;
                                    openResource("/m");
                                    loadLevelData(1189, 919);
                                    int pos = dataOffsets[7] + 1;
                                    int removeIndex = ((resourceData[pos] & 255) << 8) | (resourceData[pos + 1] & 255);
                                    releaseBuffers();
                                    openResource("/o");
                                    loadLevelData(0, 23252);
                                    closeStream();
                                    readEntry(currentIndex, entryId);
                                    readEntry(activeSlot2, removeIndex);
                                    releaseBuffers();
                                    initFrames();
                                    buildRowImage(currentIndex);
                                    buildRowImage(activeSlot2);
                                    // Levels 0-10 are used as they are. Level 11 maps to 0 and any
                                    // higher level maps to 10, after swapSprite has been given the
                                    // original level.
                                    if (level < 11) {
                                        GameState.matchLevel = level;
                                    } else {
                                        if (level == 11) {
                                            compareIndex = 0;
                                        } else {
                                            compareIndex = 10;
                                        }
                                        swapSprite(compareIndex, level);
                                        GameState.matchLevel = compareIndex;
                                    }
                                    GameState.stage = savedStage;
                                    GameState.phase = savedPhase;
                                    GameState.turn = savedTurn;
                                    charWidths[2] = data[8] & 255;
                                }
                            } else if (gameFlags == 0x2000) {
                                if (activeFrames[stateIndex] == 29) {
                                    clearSaveData();
                                    pushStartStates();
                                } else {
                                    // Record layout: [0] is pageIndex, [1..2] delayTicks and
                                    // [3..5] a 24-bit value. [6..53] hold 16 three-byte values,
                                    // and from 54 come 16 names, each behind a length byte. A name
                                    // whose length is not positive stays null.
                                    byte[] data = loadRecordBytes("et");
                                    pageIndex = data[0];
                                    delayTicks = (short) (((data[1] & 0xff) << 8) + (data[2] & 0xff));
                                    slotData[currentIndex][3] = ((data[3] & 0xff) << 16) | ((data[4] & 0xff) << 8) | (data[5] & 0xff);
                                    angleTable = new int[16];
                                    slotNames = new String[16];
                                    int valuePos = 6;
                                    int namePos = 54;
                                    for (int slot = 0; slot < 16; slot++) {
                                        angleTable[slot] = ((data[valuePos++] & 0xff) << 16) | ((data[valuePos++] & 0xff) << 8)
                                                | (data[valuePos++] & 0xff);
                                        byte nameLength;
                                        if ((nameLength = data[namePos++]) > 0) {
                                            // This constructor decodes the bytes with the platform
                                            // default encoding.
                                            slotNames[slot] = new String(data, namePos, nameLength);
                                        }
                                        namePos += nameLength;
                                    }
                                }
                            } else {
                                if (activeFrames[stateIndex] == 29) {
                                    clearSaveSlots(false);
                                    pushStartStates();
                                } else {
                                    loadSaveState();
                                }
                            }
                        }
                        break;
                    case 29:
                        if (checksum == 0) {
                            if (animPhase == 0) {
                                slotIds[currentIndex] = 0;
                            } else {
                                if (gameFlags == 4096) {
                                    backgroundImage2 = null;
                                    if (4 == animPhase) {
                                        SoundMidlet.playTrack(11);
                                    }
                                    loadSplashImage();
                                }
                            }
                        }
                        break;
                    case 32:
                        releaseBuffers();
                        break;
                    case 33:
                    case 34:
                        if (checksum == 0) {
                            // shortTable has 3 entries per layout code, and the first is used
                            // here.
                            bgColor = shortTable[activeFrames[stateIndex] * 3];
                            slotIds[currentIndex] = getLevelKind();
                            pageIndex = 0;
                        }
                        break;
                    case 35:
                        if (checksum == 0) {
                            pushStartStates();
                        }
                        arrowImage = null;
                        collectGarbage();
                        break;
                    case 36:
                        checkImage = null;
                        collectGarbage();
                        break;
                    case 41:
                        if (checksum == 0) {
                            int id;
                            if (!demoMode) {
                                // keyTable is read two entries per position, and only the even
                                // entry is used here.
                                id = keyTable[(cursorPos << 1)];
                            } else if (demoType != 1) {
                                id = 9;
                            } else {
                                id = 10;
                            }
                            // The id goes to the current slot while it has no slot data, and to
                            // the other slot otherwise.
                            if (slotData[currentIndex] == null) {
                                slotIds[currentIndex] = id;
                            } else {
                                slotIds[activeSlot2] = id;
                            }
                        }
                        break;
                    case 44:
                        if ((checksum == 0) && (activeFrames[stateIndex] == 78)) {
                            GameState.begin(3);
                        }
                        break;
                    case 46:
                        activeList = null;
                        break;
                    case 47:
                        if (fadeStep == 62) {
                            releaseAssets();
                        }
                        break;
                    case 48:
                        setSlotHighlight(64, false);
                        if (checksum == 1) {
                            GameState.restart(true);
                            releaseAssets();
                        }
                        break;
                    case 52: {
                        short code;
                        // Layout codes 70, 71 and 0 leave this screen without any result handling.
                        if ((code = activeFrames[stateIndex]) != 70 && code != 71 && code != 0) {
                            startTime = 0L;
                            if (demoMode && demoType != 2) {
                                pushState(fadeStep);
                                fadeStep = 24;
                            }
                            // In mode 0x2000, a win with a matching answer moves pageIndex up to
                            // 31. At 31 it sets flagBits2 bit 4 instead. Both the requested screen
                            // and 57 are pushed before screen 53 is entered.
                            if (gameFlags == 8192) {
                                if ((flagBits2 & 4) == 0 && (GameState.resultFlags & 1) == currentIndex && answers[activeSlot2] == pageIndex) {
                                    if (pageIndex < 31) {
                                        pageIndex++;
                                    } else {
                                        flagBits2 |= 4;
                                    }
                                    delayTicks += 5;
                                    saveSlots();
                                    pushState(fadeStep);
                                    pushState(57);
                                    fadeStep = 53;
                                }
                            } else if ((gameFlags & 0x1e00) != 0) {
                                int startPage = pageIndex;
                                byte savedOptions = 0;
                                int result;
                                // This branch keeps three shorts per team in cellStates: a win
                                // count, then a running total for each side. Those totals are
                                // cleared whenever the team wins. The other branch keeps seven
                                // shorts per team. optionFlags is copied here so that the 0x1400
                                // modes can restore it after saving.
                                if ((gameFlags & 0xa00) == 0 && (optionFlags & 1) == 0) {
                                    savedOptions = optionFlags;
                                    int outcome = 0;
                                    // Each match gets 8 bytes. Byte 0 holds the winner's team
                                    // index, with the low byte of -1 when no winner is recorded.
                                    // Byte 1 holds the result bits, bytes 2-3 the goals, bytes 4-5
                                    // the extra or shoot-out goals, and bytes 6-7 the per-team
                                    // running totals. animFrame is the match count, and fontData2
                                    // holds two team indexes per match.
                                    detailData = new byte[animFrame << 3];
                                    for (int match = 0; animFrame != match; match++) {
                                        int index = match << 3;
                                        byte leftIndex = fontData2[match << 1];
                                        byte rightIndex = fontData2[(match << 1) + 1];
                                        int winner = -1;
                                        // The player's own match takes its numbers from
                                        // GameState.matchStats: [0..1] are goals per side, and
                                        // [2..3] plus [4..5] are summed into detail bytes 4-5.
                                        // Each value goes to the accumulator chosen by the side
                                        // index.
                                        if (fixedIndex == match) {
                                            byte opponent = fontData2[(fixedIndex << 1) + activeSlot2];
                                            int lt = selectedIndex * 3;
                                            int rt = opponent * 3;
                                            detailData[index + 2 + currentIndex] = (byte) GameState.matchStats[currentIndex];
                                            detailData[index + 4 + currentIndex] = (byte) ((GameState.matchStats[2 + currentIndex] & 0xff) + GameState.matchStats[4 + currentIndex]);
                                            cellStates[lt + 1 + currentIndex] += (short) GameState.matchStats[currentIndex];
                                            detailData[index + 2 + activeSlot2] = (byte) GameState.matchStats[activeSlot2];
                                            detailData[index + 4 + activeSlot2] = (byte) ((GameState.matchStats[2 + activeSlot2] & 0xff) + GameState.matchStats[4 + activeSlot2]);
                                            cellStates[rt + 1 + activeSlot2] += (short) GameState.matchStats[activeSlot2];
                                            // A winner is recorded unless option bit 4 is set
                                            // while bit 8 is clear. Losing this match sets outcome
                                            // to 1, which ends the competition for the player
                                            // further down.
                                            if ((optionFlags & 4) == 0 || (optionFlags & 8) != 0) {
                                                int winnerCell;
                                                if ((GameState.resultFlags & 1) == currentIndex) {
                                                    winnerCell = lt;
                                                    winner = selectedIndex;
                                                } else {
                                                    winnerCell = rt;
                                                    winner = opponent;
                                                    outcome = 1;
                                                }
                                                detailData[index + 1] = (byte) (GameState.resultFlags & 0x30);
                                                detailData[index + 6 + currentIndex] = (byte) (cellStates[lt + 1] + cellStates[lt + 2]);
                                                detailData[index + 6 + activeSlot2] = (byte) (cellStates[rt + 1] + cellStates[rt + 2]);
                                                cellStates[winnerCell]++;
                                                cellStates[winnerCell + 1] = 0;
                                                cellStates[winnerCell + 2] = 0;
                                            }
                                            rebuildItemRegions();
                                        } else {
                                            int[] scores = new int[10];
                                            int lt = leftIndex * 3;
                                            int rt = rightIndex * 3;
                                            decodeScorePair(leftIndex, rightIndex, scores);
                                            detailData[index + 2] = (byte) scores[0];
                                            cellStates[lt + 1] += (short) scores[0];
                                            detailData[index + 3] = (byte) scores[1];
                                            cellStates[rt + 2] += (short) scores[1];
                                            // Once isFinished holds, compareTeams settles the
                                            // match, and its -1 counts as a draw. If option bit 4
                                            // is set and the match is not finished, winner stays
                                            // -1 and nothing is credited.
                                            if (isFinished()) {
                                                if ((winner = compareTeams(lt, rt, null)) == -1) {
                                                    winner = 2;
                                                }
                                            } else if ((optionFlags & 4) == 0) {
                                                if (scores[0] > scores[1]) {
                                                    winner = 0;
                                                } else if (scores[0] < scores[1]) {
                                                    winner = 1;
                                                } else {
                                                    winner = 2;
                                                }
                                            }
                                            if (winner == 2) {
                                                // Draw: a shoot-out whose odds follow the sum of each team's five 4-bit ratings.
                                                int powerA = cellInfo[leftIndex * 3 + 2];
                                                int powerB = cellInfo[rightIndex * 3 + 2];
                                                int weightA = 5;
                                                int weightB = 5;
                                                // Each power value packs five 4-bit ratings in bits
                                                // 0 to 19, and each weight is 5 plus their sum, so
                                                // it ranges from 5 to 80. For example, 0x12345 gives
                                                // 5 + 5 + 4 + 3 + 2 + 1 = 20. The left side wins the
                                                // shoot-out when the roll falls below weightA.
                                                for (int shift = 0; shift < 5; shift++) {
                                                    weightA += powerA >> (shift << 2) & 0xf;
                                                    weightB += powerB >> (shift << 2) & 0xf;
                                                }
                                                int roll = RandomSource.between(0, weightA + weightB);
                                                int loserGoals;
                                                // The winner always scores exactly one more than the
                                                // loser, plus a further between(0, 2) when the loser
                                                // scored under 4.
                                                int winnerGoals = (loserGoals = RandomSource.between(0, 8)) + 1;
                                                if (loserGoals < 4) {
                                                    winnerGoals += RandomSource.between(0, 2);
                                                }
                                                if (roll < weightA) {
                                                    scores[3] = loserGoals;
                                                    scores[2] = winnerGoals;
                                                } else {
                                                    scores[2] = loserGoals;
                                                    scores[3] = winnerGoals;
                                                }
                                                detailData[index + 4] = (byte) scores[2];
                                                detailData[index + 5] = (byte) scores[3];
                                                // Codes 16 and 17 keep bit 0 as the side (0 left, 1
                                                // right) and set bit 4 to mark a shoot-out. Only
                                                // bits 4 and 5 survive the & 0x30 stored in the
                                                // detail byte, so plain wins (0 and 1) store 0
                                                // there.
                                                if (scores[2] > scores[3]) {
                                                    winner = 16;
                                                } else {
                                                    winner = 17;
                                                }
                                            }
                                            if (winner != -1) {
                                                detailData[index + 6] = (byte) (cellStates[lt + 1] + cellStates[lt + 2]);
                                                detailData[index + 7] = (byte) (cellStates[rt + 1] + cellStates[rt + 2]);
                                                detailData[index + 1] = (byte) (winner & 0x30);
                                                int winnerCell;
                                                // Bit 0 picks the side for all four codes (0, 1, 16,
                                                // 17). From here on winner holds the team index that
                                                // is written into detail byte 0.
                                                if ((winner & 1) == 0) {
                                                    winner = leftIndex;
                                                    winnerCell = lt;
                                                } else {
                                                    winner = rightIndex;
                                                    winnerCell = rt;
                                                }
                                                cellStates[winnerCell]++;
                                                cellStates[winnerCell + 1] = 0;
                                                cellStates[winnerCell + 2] = 0;
                                            }
                                            mergeItemHints(scores, leftIndex, rightIndex);
                                        }
                                        detailData[index] = (byte) winner;
                                    }
                                    // outcome 0 means the player is still in. Reaching cameraY
                                    // rounds turns that into 2, a completed competition. Outcome 1
                                    // is set only when the player loses.
                                    if (outcome == 0) {
                                        advanceRound(true);
                                        if (pageIndex == cameraY) {
                                            outcome = 2;
                                        }
                                    }
                                    sortItemsByKey();
                                    compactItems(false);
                                    result = outcome;
                                } else {
                                    detailData = new byte[animFrame << 3];
                                    for (int match = 0; animFrame != match; match++) {
                                        int index = match << 3;
                                        byte leftIndex = fontData2[match << 1];
                                        byte rightIndex = fontData2[(match << 1) + 1];
                                        detailData[index] = -1;
                                        if (fixedIndex == match) {
                                            detailData[index + 2] = (byte) GameState.matchStats[0];
                                            detailData[index + 3] = (byte) GameState.matchStats[1];
                                            applyCellDelta(leftIndex * 7, rightIndex * 7, (short) GameState.matchStats[0], (short) GameState.matchStats[1]);
                                            rebuildItemRegions();
                                            if ((optionFlags & 2) != 0) {
                                                addWeight(leftIndex, rightIndex, (short) GameState.matchStats[0], (short) GameState.matchStats[1]);
                                            }
                                        } else {
                                            int[] scores = new int[10];
                                            decodeScorePair(leftIndex, rightIndex, scores);
                                            detailData[index + 2] = (byte) scores[0];
                                            detailData[index + 3] = (byte) scores[1];
                                            applyCellDelta(leftIndex * 7, rightIndex * 7, (short) scores[0], (short) scores[1]);
                                            mergeItemHints(scores, leftIndex, rightIndex);
                                            if ((optionFlags & 2) != 0) {
                                                addWeight(leftIndex, rightIndex, (short) scores[0], (short) scores[1]);
                                            }
                                        }
                                    }
                                    int outcome = 0;
                                    if ((optionFlags & 1) != 0) {
                                        // Teams are sorted in groups of four. groupStart rounds
                                        // the player's index down to a multiple of 4, so 13 gives
                                        // 12. In the final group round (pageIndex == lastInput -
                                        // 1), a team outside its group's top two is out.
                                        int groups = bestScore >> 2;
                                        for (int group = 0; groups != group; group++) {
                                            int start = group << 2;
                                            sortCells(start, start + 4);
                                        }
                                        int groupStart = selectedIndex >> 2 << 2;
                                        if (pageIndex == lastInput - 1 && orderList[groupStart] != selectedIndex && orderList[groupStart + 1] != selectedIndex) {
                                            outcome = 1;
                                        }
                                    } else {
                                        sortCells(0, bestScore);
                                    }
                                    if (outcome == 0) {
                                        if ((gameFlags & 0x200) != 0 && (optionFlags & 4) != 0) {
                                            // By operator precedence this reads (optionFlags & ~8)
                                            // | ((optionFlags & 8) ^ 8), which flips bit 3 and
                                            // leaves every other bit alone. For example, 0x0C
                                            // becomes 0x04 and 0x04 becomes 0x0C.
                                            optionFlags = (byte) (optionFlags & ~8 | optionFlags & 8 ^ 8);
                                        }
                                        // In mode 2048, hasWon decides which places count. When it
                                        // is false, finishing first or second sets finalRoundFlag.
                                        // When it is true, finishing in orderList slots 14 or 15
                                        // does. Only first place with hasWon set completes the
                                        // competition there.
                                        if (++pageIndex == cameraY) {
                                            if (orderList[0] == selectedIndex && (gameFlags != 2048 || hasWon)) {
                                                outcome = 2;
                                            } else if (gameFlags == 2048) {
                                                if (!hasWon && (orderList[0] == selectedIndex || orderList[1] == selectedIndex)
                                                        || hasWon && (orderList[15] == selectedIndex || orderList[14] == selectedIndex)) {
                                                    finalRoundFlag = true;
                                                }
                                            } else {
                                                outcome = 1;
                                            }
                                        }
                                    }
                                    sortItemsByKey();
                                    compactItems(false);
                                    result = outcome;
                                }
                                // Both a loss (1) and a completed competition (2) mark the result
                                // and clear the save slots. Only a result of 0 writes a new
                                // competition record below.
                                if (result != 0) {
                                    dirtyFlag = true;
                                    clearSaveSlots(false);
                                }
                                // On a loss, 55 replaces the requested screen before it is pushed,
                                // so 55 is stored and 57 is entered.
                                if (result == 1) {
                                    fadeStep = 55;
                                }
                                pushState(fadeStep);
                                fadeStep = 57;
                                if (result != 1) {
                                    if (result == 0) {
                                        // Save the competition: header, team entries, mode data, then the bonus list.
                                        int bonusCount;
                                        if (bonusList == null) {
                                            bonusCount = 0;
                                        } else {
                                            bonusCount = bonusList.length;
                                        }
                                        // The record size is a 4-byte header, 2 bytes per team
                                        // entry, 1 bonus-count byte and 4 bytes per bonus. The
                                        // mode tail comes after that. Example: a league with combo
                                        // 20, bestScore 20 and no bonuses needs 4 + 40 + 1 + 0 +
                                        // 120 = 165 bytes. The writes below must fill exactly
                                        // recordSize bytes.
                                        int size = 4 + (combo << 1) + 1 + (bonusCount << 2);
                                        int recordSize;
                                        int recordFlag;
                                        String recordName;
                                        if (gameFlags == 512) {
                                            // The league tail is 6 bytes per team, written by
                                            // writeCells.
                                            recordSize = size + bestScore * 6;
                                            recordFlag = 1;
                                            recordName = "lg";
                                        } else if (gameFlags == 2048) {
                                            // This tail is 2 bytes of pairOrder per team, one
                                            // hasWon byte, then 6 bytes per team from writeCells.
                                            recordSize = size + ((bestScore << 3) + 1);
                                            recordFlag = 4;
                                            recordName = "sc";
                                        } else {
                                            // In group mode (option bit 1) the tail is the
                                            // optional bracket bytes plus 6 bytes per team.
                                            // Otherwise it is the optional orderList plus 3 bytes
                                            // per team. The size test here (bit 2) matches the
                                            // write test further down ((optionFlags & 3) == 3
                                            // inside the bit-1 branch).
                                            if ((optionFlags & 1) != 0) {
                                                if ((optionFlags & 2) != 0) {
                                                    size += bracketBytes.length;
                                                }
                                                recordSize = size + bestScore * 6;
                                            } else {
                                                if ((optionFlags & 0x20) != 0) {
                                                    size += orderList.length;
                                                }
                                                recordSize = size + combo * 3;
                                            }
                                            if (gameFlags == 1024) {
                                                recordFlag = 2;
                                                recordName = "cup";
                                            } else {
                                                recordFlag = 8;
                                                recordName = "uefa";
                                            }
                                        }
                                        byte[] record = new byte[recordSize];
                                        int pos = 0;
                                        // The high nibble holds the low 4 bits of animPhase, and
                                        // the low nibble holds charWidths[2], which the config
                                        // stores as 2 bits. For example, animPhase 2 and
                                        // charWidths[2] 1 give 0x21.
                                        record[pos++] = (byte) (((animPhase & 0xf) << 4) + charWidths[2]);
                                        record[pos++] = (byte) pageIndex;
                                        record[pos++] = optionFlags;
                                        record[pos++] = (byte) selectedIndex;
                                        for (int team = 0; combo != team; team++) {
                                            int cell = team * 3;
                                            record[pos++] = (byte) (cellInfo[cell] >> 8);
                                            record[pos++] = (byte) cellInfo[cell];
                                        }
                                        int end;
                                        if (gameFlags == 512) {
                                            end = writeCells(record, pos);
                                            // Each mode remembers its record size in its own
                                            // field. saveConfig packs these as 16-bit values in
                                            // config bytes 11-18, so a record must stay under
                                            // 65536 bytes.
                                            leagueProgress = recordSize;
                                        } else if (gameFlags == 2048) {
                                            for (int team = 0; bestScore != team; team++) {
                                                record[pos++] = (byte) (pairOrder[team] >> 8);
                                                record[pos++] = (byte) pairOrder[team];
                                            }
                                            if (hasWon) {
                                                record[pos++] = 15;
                                            } else {
                                                record[pos++] = 0;
                                            }
                                            end = writeCells(record, pos);
                                            playerX = recordSize;
                                        } else {
                                            if ((optionFlags & 1) != 0) {
                                                if ((optionFlags & 3) == 3) {
                                                    for (int k = 0; k < bracketBytes.length; k++) {
                                                        record[pos++] = bracketBytes[k];
                                                    }
                                                }
                                                end = writeCells(record, pos);
                                            } else {
                                                if ((optionFlags & 0x20) != 0) {
                                                    for (int k = 0; k < orderList.length; k++) {
                                                        record[pos++] = orderList[k];
                                                    }
                                                }
                                                for (int team = 0; combo != team; team++) {
                                                    int cell = team * 3;
                                                    record[pos++] = (byte) cellStates[cell];
                                                    record[pos++] = (byte) cellStates[cell + 1];
                                                    record[pos++] = (byte) cellStates[cell + 2];
                                                }
                                                end = pos;
                                            }
                                            if (gameFlags == 1024) {
                                                cupProgress = recordSize;
                                            } else {
                                                bonus = recordSize;
                                            }
                                        }
                                        // The bonus count is stored as one byte, so reading it
                                        // back is only exact for up to 255 bonuses.
                                        record[end++] = (byte) bonusCount;
                                        for (int k = 0; bonusCount != k; k++) {
                                            record[end++] = (byte) (bonusList[k] >> 24);
                                            record[end++] = (byte) (bonusList[k] >> 16);
                                            record[end++] = (byte) (bonusList[k] >> 8);
                                            record[end++] = (byte) bonusList[k];
                                        }
                                        // The mode bit (1 league, 2 cup, 4 sc, 8 uefa) is set
                                        // before saveConfig, so the saved config marks this record
                                        // as present.
                                        flagBits |= recordFlag;
                                        saveRecord(recordName, record, recordSize);
                                        saveConfig();
                                        if ((gameFlags & 0x1400) != 0 && (optionFlags & 1) == 0) {
                                            optionFlags = savedOptions;
                                        }
                                        // The saved record already holds the advanced round. The
                                        // in-memory round goes back to its value on entry, except
                                        // in mode 2048 once pageIndex has reached cameraY.
                                        if (gameFlags != 2048 || pageIndex < cameraY) {
                                            pageIndex = startPage;
                                        }
                                    } else {
                                        pushState(fadeStep);
                                        fadeStep = 53;
                                    }
                                    int previousFlags = flagBits2;
                                    String toastText = "";
                                    if (dirtyFlag) {
                                        int champion;
                                        if ((gameFlags & 0xa00) != 0) {
                                            champion = orderList[0] == selectedIndex ? 1 : 0;
                                        } else {
                                            // In the three-short branch the player is champion
                                            // when its win count equals cameraY - lastInput. In
                                            // the group and 0x800 modes, champion means holding
                                            // first place in orderList.
                                            champion = cellStates[selectedIndex * 3] == cameraY - lastInput ? 1 : 0;
                                        }
                                        if (champion != 0) {
                                            // flagBits2 bit 1 is granted once, only with
                                            // charWidths[2] == 2. The config load repeats the same
                                            // charWidths[3] = 4 effect.
                                            if ((flagBits2 & 1) == 0 && charWidths[2] == 2) {
                                                flagBits2 |= 1;
                                                charWidths[3] = 4;
                                                toastText = new StringBuffer().append(toastText).append(labels[17]).append('|')
                                                        .toString();
                                            }
                                            bgColor = 90;
                                        }
                                    } else if (gameFlags == 2048 && finalRoundFlag) {
                                        if (!hasWon) {
                                            bgColor = 90;
                                        } else {
                                            bgColor = 417;
                                        }
                                        pushState(fadeStep);
                                        fadeStep = 53;
                                    }
                                    if (flagBits2 != previousFlags) {
                                        // The status text is label 15 followed by each new toast,
                                        // and every part ends with '|'.
                                        statusText2 = new StringBuffer().append(labels[15]).append('|').append(toastText).toString();
                                    }
                                }
                            }
                            if (gameFlags == 4) {
                                // Only code 72 sets endFlag. Leaving screen 63 then pushes 70.
                                endFlag = code == 72;
                            } else if (!demoMode) {
                                int previousFlags = flagBits2;
                                String toastText = "";
                                // flagBits2 bit 2 is granted once, for a match won on goals. The
                                // same two highlights are applied when the config is loaded.
                                if ((flagBits2 & 2) == 0 && GameState.matchStats[currentIndex] > GameState.matchStats[activeSlot2]) {
                                    flagBits2 |= 2;
                                    toastText = new StringBuffer().append(toastText).append(labels[16]).append('|').toString();
                                    setSlotHighlight(91, false);
                                    setSlotHighlight(95, false);
                                }
                                if (flagBits2 != previousFlags) {
                                    if (statusText2 == null) {
                                        if (startTime == 0L) {
                                            pushState(fadeStep);
                                            fadeStep = 57;
                                        }
                                        pushState(fadeStep);
                                        fadeStep = 54;
                                        bgColor = 90;
                                        statusText2 = new StringBuffer().append(labels[15]).append('|').toString();
                                    }
                                    statusText2 = new StringBuffer().append(statusText2).append(toastText).toString();
                                }
                            }
                            resetScreen(false);
                        }
                        break;
                    }
                    case 53:
                        arrowImage = null;
                        statusText2 = null;
                        collectGarbage();
                        break;
                    case 54:
                        statusText2 = null;
                        collectGarbage();
                        break;
                    case 55:
                        if (activeFrames[stateIndex] == 76) {
                            pushStartStates();
                            int first;
                            if (hasWon) {
                                first = 14;
                            } else {
                                first = 0;
                            }
                            // hasWon picks the top two places (0 and 1) or slots 14 and 15 before
                            // it is flipped below.
                            byte teamA = orderList[first];
                            byte teamB = orderList[first + 1];
                            if (finalRoundFlag) {
                                hasWon = !hasWon;
                            }
                            openResource("/o");
                            loadLevelData(0, 23252);
                            closeStream();
                            int cell = 0;
                            for (int team = 0; team < bestScore; team++) {
                                int oldEntry = cellInfo[cell];
                                // Without finalRoundFlag only those two teams swap entries with
                                // pairOrder. With it, every other team swaps. The replaced entry
                                // is kept in pairOrder so that a later swap can reverse it.
                                if (finalRoundFlag ^ (teamA == team || teamB == team)) {
                                    int entry = pairOrder[team];
                                    cellInfo[cell++] = entry;
                                    // Each team uses 3 ints of cellInfo: the entry offset, the
                                    // byte at that offset, and the 24-bit value 113 bytes further
                                    // on. That value is the rating word read by the shoot-out.
                                    cellInfo[cell++] = resourceData[entry] & 255;
                                    cellInfo[cell++] = ((resourceData[entry + 113] & 255) << 16) |
                                             ((resourceData[entry + 113 + 1] & 255) << 8) |
                                             (resourceData[entry + 113 + 2] & 255);
                                    teamNames[team] = readUtfString(entry);
                                    pairOrder[team] = oldEntry;
                                } else {
                                    cell += 3;
                                }
                                orderList[team] = (byte) team;
                            }
                            releaseBuffers();
                            pageIndex = 0;
                            // This is 16 teams × 7 shorts. The round, the flag and the bonus list
                            // restart together with it.
                            cellStates = new short[112];
                            finalRoundFlag = false;
                            bonusList = null;
                        }
                        break;
                    case 61:
                        if (cursorPos != charWidths[4]) {
                            // The string set is picked by the character '1' + charWidths[4], so 0
                            // selects '1' and 1 selects '2'. It is reloaded only when the choice
                            // changed.
                            labels = loadStrings((char) (49 + charWidths[4]), 456);
                            saveConfig();
                        }
                        break;
                    case 62:
                        if (checksum == 1) {
                            if (gameFlags == 64 && GameState.pendingEvent) {
                                GameState.trigger(11);
                                GameState.pendingEvent = false;
                            } else if (gameFlags == 128) {
                                cursorX = savedFrame;
                            } else if (gameFlags == 8) {
                                GameState.resume(false, true);
                            } else if (gameFlags == 32) {
                                // The sound flag for this slot is true when charWidths[10] is 0.
                                GameState.soundFlags[animStep] = charWidths[10] == 0;
                                GameState.applySettings();
                            }
                        } else if (activeFrames[stateIndex] == 65) {
                            GameState.finish(false);
                        }
                        break;
                    case 63:
                        if (endFlag) {
                            pushState(70);
                        }
                        resetSlot(0);
                        resetSlot(1);
                        SoundMidlet.requestStop();
                        break;
                    case 66:
                        caption = null;
                        break;
                    case 69:
                        listItems = null;
                        break;
                    case 70:
                    case 71:
                        // The exchange code depends on the screen being entered next.
                        if (fadeStep == 43 || fadeStep == 71) {
                            exchange(0);
                        } else if (fadeStep == 63) {
                            exchange(1);
                        } else if (fadeStep == 7) {
                            exchange(2);
                            initPieces();
                        }
                        break;
                    case 72:
                        caption = null;
                        break;
                    case 73:
                        if (GameState.selection != -1) {
                            releaseAssets();
                        }
                        break;
                    case 74:
                        if (GameState.stage < GameState.stageCount - 1) {
                            releaseAssets();
                        }
                        break;
                    case 77:
                        if ((int) (activeFrames[stateIndex]) == 74 || (int) (activeFrames[stateIndex]) == 75) {
                            startTime = 0L;
                        }
                        break;
                    case 78:
                    case 79:
                        releaseBuffers();
                        keyTimers = null;
                        break;
                    case 80:
                        if (checksum == 0) {
                            resetScreen(true);
                            startTime = 0L;
                        }
                        break;
                    case 81:
                        arrowImage = null;
                        collectGarbage();
                        break;
                    case 85:
                        if (checksum == 1) {
                            backupBytes = null;
                            collectGarbage();
                        }
                        break;
                    case 86:
                        decodeBuffer = null;
                        break;
                    case 87:
                        listItems = null;
                        break;
                    case 89:
                        listItems = null;
                        break;
                    case 90:
                        if (pendingAction2 == -1) {
                            resetScreen(false);
                        }
                        break;
                }
                previousState = currentState;
                switch (currentState = fadeStep) {
                    case 0:
                        labels = helpLines;
                        activeFrames = screenLayouts[0];
                        setScreen(80, 26);
                        setCursor(0);
                        setMenu(80, 2);
                        initItemList(-1);
                        pendingScreen = 38;
                        pendingAction2 = -1;
                        break;
                    case 1:
                        startTime = 0L;
                        activeFrames = screenLayouts[2];
                        initItemList(-1);
                        stateIndex = 0;
                        pendingAction2 = -1;
                        break;
                    case 2:
                        startTime = 0L;
                        activeFrames = screenLayouts[1];
                        initItemList(-1);
                        pendingAction2 = -1;
                        break;
                    case 3:
                    {
                        openResource("/0");
                        cellImage = createImageAt(0, 221);
                        backgroundImage = createImageAt(221, 426);
                        releaseBuffers();
                        // Config layout: [0..3] is the big-endian String.hashCode of
                        // MIDlet-Version and [4] is animPhase3. [5] is charWidths[4]. [6] packs
                        // bit0 → [10], bit1 → [8], bits2-3 → [2] and bits4-5 → [0]. [7] and [8]
                        // are difficulty and maxLevel, and [9] and [10] are flagBits2 and
                        // flagBits. [11..18] hold the four record sizes and [19..20] holds
                        // bonusScore.
                        byte[] data = loadRecordBytes("cnf");
                        // A saved version hash that differs from this build's version discards the old saves.
                        if (midlet2.getAppProperty("MIDlet-Version").hashCode() != (((data[0] & 0xff) << 24) + ((data[1] & 0xff) << 16) + ((data[2] & 0xff) << 8) + (data[3] & 0xff))) {
                            // On a version mismatch, flag bit 0x10 is cleared and the "fgc" and
                            // "fkc" records and the save slots are removed. The remaining config
                            // fields keep their current values.
                            flagBits &= ~0x10;
                            deleteRecord("fgc");
                            deleteRecord("fkc");
                            clearSaveSlots(true);
                        } else {
                            animPhase3 = data[4];
                            charWidths[4] = data[5];
                            charWidths[10] = data[6] & 1;
                            charWidths[8] = (data[6] >> 1) & 1;
                            charWidths[2] = (data[6] >> 2) & 3;
                            // Example: data[6] = 0x25 (100101) gives [10]=1, [8]=0, [2]=1 and
                            // [0]=2.
                            charWidths[0] = (data[6] >> 4) & 3;
                            difficulty = data[7];
                            maxLevel = data[8];
                            flagBits2 = data[9] & 0xff;
                            flagBits = data[10];
                            cupProgress = ((data[11] & 0xff) << 8) + (data[12] & 0xff);
                            leagueProgress = ((data[13] & 0xff) << 8) + (data[14] & 0xff);
                            playerX = ((data[15] & 0xff) << 8) + (data[16] & 0xff);
                            bonus = ((data[17] & 0xff) << 8) + (data[18] & 0xff);
                            bonusScore = (short) (((data[19] & 0xff) << 8) + (data[20] & 0xff));
                            if (!demoMode) {
                                if ((flagBits2 & 1) != 0) {
                                    charWidths[3] = 4;
                                }
                                if ((flagBits2 & 2) != 0) {
                                    setSlotHighlight(91, false);
                                    setSlotHighlight(95, false);
                                }
                            }
                        }
                        collectGarbage();
                        delayFrames = -1;
                        // The splash stays for at least 1500 ms after the current elapsedMs.
                        deadlineTime = 1500L + elapsedMs;
                        break;
                    }
                    case 4:
                        SoundMidlet.playTrack(10);
                        break;
                    case 5:
                        if (4 == animPhase) {
                            SoundMidlet.requestStop();
                        }
                        startTime = 0L;
                        if (hasSecondLink) {
                            if (demoMode) {
                                activeFrames = screenLayouts[6];
                            } else {
                                activeFrames = screenLayouts[5];
                            }
                        } else if (demoMode && demoType != 2) {
                            activeFrames = screenLayouts[4];
                        } else {
                            activeFrames = screenLayouts[3];
                        }
                        initItemList(65);
                        setSlotState(28, (byte) 8, 27);
                        pendingAction2 = -1;
                        BluetoothLink.shutdown();
                        endFlag = false;
                        resetGameState2();
                        break;
                    case 6:
                        initLevelPage();
                        break;
                    case 7:
                        initGameStart();
                        break;
                    case 9:
                        activeFrames = screenLayouts[8];
                        initItemList(65);
                        pendingScreen = -1;
                        pendingAction2 = 4;
                        break;
                    case 13:
                        selectLayout();
                        break;
                    case 14:
                        selectIcon();
                        break;
                    case 16:
                        selectRoute();
                        break;
                    case 17:
                    case 18:
                    case 19:
                        selectScene();
                        break;
                    case 20:
                    case 21:
                        initChoicePanel();
                        break;
                    case 22:
                        initSlotPanel();
                        break;
                    case 23:
                        resetState();
                        break;
                    case 24:
                    case 25:
                        initTitleScreen();
                        break;
                    case 26:
                    case 51:
                        prepareCaption();
                        break;
                    case 27:
                        setupMenuScreen();
                        break;
                    case 28:
                        loadRoundLabels();
                        break;
                    case 29:
                        resetBracket();
                        break;
                    case 30:
                        delayFrames = 27;
                        break;
                    case 31:
                        setIconForMode();
                        activeFrames = screenLayouts[44];
                        initItemList(65);
                        pendingAction2 = 4;
                        break;
                    case 32:
                        loadResources();
                        break;
                    case 33:
                    case 34:
                        selectBracketSet();
                        break;
                    case 35:
                        shuffleTeams();
                        break;
                    case 36:
                        loadLogo();
                        break;
                    case 37:
                        centerSelection();
                        break;
                    case 38:
                        resetSelection2();
                        break;
                    case 39:
                        buildPageList();
                        break;
                    case 41:
                        setupGridLayout();
                        break;
                    case 42:
                        updateScrollWindow();
                        break;
                    case 43:
                        loadImages();
                        break;
                    case 44:
                        initStateScreen();
                        break;
                    case 45:
                        resetSelection();
                        break;
                    case 46:
                        loadLevel();
                        break;
                    case 47:
                        showHelpScreen();
                        break;
                    case 48:
                        showGameMenu();
                        break;
                    case 49:
                        finishLevel();
                        break;
                    case 50:
                        resetScroll();
                        break;
                    case 52:
                        selectLayout2();
                        break;
                    case 53:
                        startGame2();
                        break;
                    case 54:
                        exitToMenu();
                        break;
                    case 55:
                        showOptions3();
                        break;
                    case 57:
                        delayFrames = 27;
                        loadSplashImage();
                        break;
                    case 58:
                        showCredits2();
                        break;
                    case 59:
                        showHighScores();
                        break;
                    case 60:
                        resetGameState();
                        break;
                    case 61:
                        enterStage();
                        break;
                    case 62:
                        selectFrameSet();
                        break;
                    case 63:
                        handleStageEnd();
                        break;
                    case 65:
                        BluetoothLink.shutdown();
                        saveConfig();
                        break;
                    case 66:
                        loadDisclaimer();
                        break;
                    case 67:
                        activeFrames = screenLayouts[49];
                        initItemList(65);
                        pendingAction2 = 4;
                        break;
                    case 68:
                        showSelectionScreen();
                        break;
                    case 69:
                        // The device list is read, not copied. An empty or missing list leaves
                        // pendingAction2 at 4 and sets no layout.
                        listItems = BluetoothLink.instance == null
                                ? null : BluetoothLink.instance.deviceNames;
                        pendingScreen = -1;
                        if (listItems == null || listItems.length == 0) {
                            pendingAction2 = 4;
                            break;
                        }
                        pendingAction2 = 0;
                        activeFrames = screenLayouts[50];
                        // activeFrames is the screenLayouts[50] array itself, so the stored count
                        // stays in the shared layout.
                        activeFrames[1] = (short) listItems.length;
                        initItemList(65);
                        break;
                    case 70:
                    case 71:
                    {
                        GameState.remoteMode = true;
                        cursorPos = cursorX;
                        // Message: the link state byte, then cursorPos least-significant byte
                        // first. For example, 0x01020304 is sent as 04 03 02 01.
                        byte[] sendData = new byte[5];
                        sendData[0] = (byte) BluetoothLink.getLinkState();
                        sendData[1] = (byte) cursorPos;
                        sendData[2] = (byte) (cursorPos >> 8);
                        sendData[3] = (byte) (cursorPos >> 16);
                        sendData[4] = (byte) (cursorPos >> 24);
                        if (BluetoothLink.send(sendData)) {
                            BluetoothLink.shutdown();
                            endFlag = false;
                        }
                        break;
                    }
                    case 72:
                        showStageSelect();
                        break;
                    case 73:
                        initSelection();
                        break;
                    case 74:
                        cancelSelection();
                        break;
                    case 75:
                        resetTransition();
                        break;
                    case 76:
                        saveRanking();
                        break;
                    case 77:
                        setupCommandMenu();
                        break;
                    case 78:
                    case 79:
                        enterMode();
                        break;
                    case 80:
                        setupTitleMenu();
                        break;
                    case 81:
                        pendingScreen = -1;
                        pendingAction2 = 4;
                        animTick = 0;
                        clearSelection();
                        break;
                    case 82:
                        // Label 111's measured width plus 10 pixels.
                        textWidth = measureText(labels[111]) + 10;
                        pendingScreen = 317;
                        pendingAction2 = 4;
                        break;
                    case 83:
                        enterMainMenu();
                        break;
                    case 84:
                        setScrollToSelection();
                        break;
                    case 85:
                        enterEditMode();
                        break;
                    case 86:
                        encodeName();
                        break;
                    case 87:
                        loadHelpText();
                        break;
                    case 88:
                        setSubMenu();
                        break;
                    case 89:
                        setupStageMenu();
                        break;
                    case 90:
                        startPlay();
                        break;
                    default:
                        break;
                }
                // checksum goes back to -1 after every transition. The leave hooks above that test
                // for 0 or 1 therefore see only a value stored since the previous screen change.
                // With -1 they take neither branch.
                checksum = -1;
            }

            // Per-frame update and drawing of the current screen.
            switch (currentState) {
                case 0:
                    showOptions();
                    break;
                case 1:
                    showInfo();
                    break;
                case 2:
                    showPrompt();
                    break;
                case 3:
                    drawSplash();
                    break;
                case 4:
                    drawLoading();
                    break;
                case 5:
                    openUrlScreen();
                    break;
                case 6:
                    drawTextPage();
                    break;
                case 7:
                    runStateStep();
                    break;
                case 9:
                    drawHelpScreen();
                    break;
                case 13:
                    showExitPrompt();
                    break;
                case 14:
                    showHelp();
                    break;
                case 16:
                    showScores();
                    break;
                case 17:
                case 18:
                case 19:
                    showCredits();
                    break;
                case 20:
                case 21:
                    drawChoicePanel();
                    break;
                case 22:
                    drawSlotSelect();
                    break;
                case 23:
                    drawMenuList();
                    break;
                case 24:
                case 25:
                    drawUpgradePrompt();
                    break;
                case 26:
                case 51:
                    drawCaption();
                    break;
                case 27:
                    drawResultScreen();
                    break;
                case 28:
                    drawRoundInfo();
                    break;
                case 29:
                    drawBracketAnimation();
                    break;
                case 30:
                    drawTitle();
                    break;
                case 31:
                    showMainMenu2();
                    break;
                case 32:
                    drawMessageList();
                    break;
                case 33:
                case 34:
                    drawSetupScreen();
                    break;
                case 35:
                    drawTitleScreen();
                    break;
                case 36:
                    drawCupSelection();
                    break;
                case 37:
                    drawTeamList();
                    break;
                case 38:
                    handleDrawSelection();
                    break;
                case 39:
                    drawPageList();
                    break;
                case 41:
                    drawItemList();
                    break;
                case 42:
                    drawSelector();
                    break;
                case 43:
                    showMainMenu();
                    break;
                case 44:
                    handleMatchInput();
                    break;
                case 45:
                    drawOptionsMenu();
                    break;
                case 46:
                    showPauseMenu();
                    break;
                case 47:
                    openUrlScreen2();
                    break;
                case 48:
                    drawGameMenu();
                    break;
                case 49:
                    drawScoreTable();
                    break;
                case 50:
                    drawItemList2();
                    break;
                case 52:
                    openLinkOrBack();
                    break;
                case 53:
                    drawMessageScreen();
                    break;
                case 54:
                    drawDialog();
                    break;
                case 55:
                    showAbout();
                    break;
                case 57:
                    drawTimedNotice();
                    break;
                case 58:
                    showSettings();
                    break;
                case 59:
                    showStoryScreen();
                    break;
                case 60:
                    drawCountdownNotice();
                    break;
                case 61:
                    showRecords();
                    break;
                case 62:
                    drawFrameSet();
                    break;
                case 63:
                    updatePauseMenu();
                    break;
                case 64:
                    handleMenuExit();
                    break;
                case 65:
                    // Screen 65's enter hook has already saved the config and shut down the link
                    // before the MIDlet is destroyed here.
                    midlet2.notifyDestroyed();
                    break;
                case 66:
                    drawDisclaimer();
                    break;
                case 67:
                    drawCreditsScreen();
                    break;
                case 68:
                    drawChoiceScreen();
                    break;
                case 69:
                    drawListScreen();
                    break;
                case 70:
                case 71:
                    updateCurrent();
                    break;
                case 72:
                    drawStatsScreen();
                    break;
                case 73:
                    updateMenuInput();
                    break;
                case 74:
                    drawConfirmScreen();
                    break;
                case 75:
                    drawResultScreen2();
                    break;
                case 76:
                    drawPlainScreen();
                    break;
                case 77:
                    drawRankingList();
                    break;
                case 78:
                case 79:
                    drawTextScreen();
                    break;
                case 80:
                    drawEditScreen();
                    break;
                case 81:
                    drawPauseMenu();
                    break;
                case 82:
                    drawLevelSelect();
                    break;
                case 83:
                    updateStatsInput();
                    break;
                case 84:
                    drawNameEntry();
                    break;
                case 85:
                    updateEditInput();
                    break;
                case 86:
                    drawPuzzleGrid();
                    break;
                case 87:
                    drawMenuBar();
                    break;
                case 88:
                    drawSubMenu();
                    break;
                case 89:
                    drawResultScreen3();
                    break;
                case 90:
                    drawPlayScreen();
                    break;
                default:
                    break;
            }
            // switchSlot runs after every drawn frame, just before the next frame is queued.
            switchSlot(false);
            SoundMidlet.display.callSerially(this);
        }
    }
}
