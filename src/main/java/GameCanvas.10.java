import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    private static byte[] packedData;
    private static final int[][] frameTable;
    private static final int[] cellSizes;
    private static int cursor;
    private static int leftSoftKeyLabel;
    private static final String[] abilityNames;
    private static final int[] choiceTableB;
    private static int[] colorIndex;
    public static final int[] charWidths;
    private static short[][] screenLayouts;
    private static final int[] indexBuffer;
    private static final int[] channelLimits;
    private static int savedCounter;
    public static final int[] keyStates;
    private static MIDlet midlet2;
    public static Graphics graphics;
    public static boolean demoMode;
    private static String statusText;
    private static byte demoType;
    public static Image logoImage;
    private static Image iconImage;
    private static Image frameImage;
    public static Image boardImage;
    public static Image[] thumbnails;
    private static Image arrowImage4;
    private static Image arrowImage;
    private static Image checkImage;
    private static Image panelImage;
    private static InputStream resourceStream;
    private static int progressCount;
    private static short bonusScore;
    private static byte flagBits;
    public static byte difficulty;
    private static String statusText2;
    public static int bufferSize;
    private static byte maxLevel;
    private static int[] activeList;
    public static String[] labels;
    public static Animation gameState;
    private static Animation effectAnim;
    public static final byte[] fontData;
    private static byte[] charWidths2;
    private static int pageIndex;
    private static int cameraY;
    private static byte resultFlags;
    private static boolean stageCleared;
    private static boolean hasWon;
    private static boolean dirtyFlag;
    public static int pendingCount;
    public static String currentLabel;
    private static int itemCount;
    private static short[] activeFrames;
    private static int selectedIndex;
    private static int frameTime;
    private static int cursorPos;
    private static String caption;
    public static short gameFlags;
    private static int animTick;
    public static int currentIndex;
    private static int itemBase;
    public static int[][] slotData;
    private static int scrollTop;
    private static int scrollEnd;
    private static boolean detailMode;
    private static int highlightColor;
    private static int markedIndex;
    public static int difficultyLevel2;
    public static byte[] codes;
    public static byte[] dataBytes;
    private static int[][] boardRecords;
    private static int pendingAction;
    private static int baseY;
    private static int bounceCount;
    private static int delayFrames;
    private static int bgColor3;
    private static int textWidth;
    public static int bannerId;
    public static int storedCount;
    public static int pendingAction2;
    public static int pendingScreen;
    public static Player[] players;

    private static final void drawConfirmScreen() {
        clearScreen();
        // The choice is committed before the state changes, and only when gameFlags is exactly
        // 128.
        if (gameFlags == 128 && (keyStates[8] & 0x40) != 0) {
            commitMenuChoice();
            setState(-1);
            return;
        }
        handleInput(true);
        fillBackground(0, 6715272);
        drawEntryRow(285, baseY);
        drawHint();
        drawItemList((String[]) null);
        drawSoftKeys();
    }

    private static final void initLineupScreen() {
        selectedIndex = 0;
        pendingScreen = -1;
        pendingAction2 = 4;
        scrollTop = 0;
        scrollEnd = 11;
        markedIndex = -1;
        highlightColor = 14483473;
        detailMode = false;
    }

    private static final void drawLineupScreen() {
        clearScreen();
        if ((keyStates[8] & 0x40) != 0) {
            setState(-1);
        } else if ((keyStates[8] & 0x1010) != 0) {
            // The first confirm marks a row and the second acts on the marked and selected pair,
            // then clears the mark.
            if (markedIndex == -1) {
                markedIndex = selectedIndex;
                highlightColor = 8960972;
            } else {
                if (markedIndex != selectedIndex) {
                    int selectedSlot = selectedIndex + itemBase;
                    int markedSlot = markedIndex + itemBase;
                    // both entries on the same side of the list: plain swap
                    if (((markedIndex < 11 ? 1 : 0) ^ (selectedIndex >= 11 ? 1 : 0)) != 0) {
                        swapPlayers(markedSlot, selectedSlot);
                    } else {
                        Player firstSide;
                        Player secondSide;
                        // One entry is below 11 and one is not; firstSide is always the entry from
                        // the first 11 rows.
                        if (markedIndex < 11) {
                            firstSide = players[markedSlot];
                            secondSide = players[selectedSlot];
                        } else {
                            firstSide = players[selectedSlot];
                            secondSide = players[markedSlot];
                        }
                        // Returning here keeps the mark and its highlight, and skips drawing for
                        // this frame.
                        if (secondSide.pairRole == 2 || firstSide.locked || secondSide.locked) {
                            return;
                        }
                        if (GameState.pairingRules == null) {
                            swapPlayers(markedSlot, selectedSlot);
                        } else if (firstSide.partner != null) {
                            if (secondSide.partner != firstSide) {
                                return;
                            }
                            firstSide.pairRole = 0;
                            firstSide.partner = null;
                            secondSide.pairRole = 0;
                            secondSide.partner = null;
                            difficultyLevel2--;
                        } else {
                            // difficultyLevel2 counts the open pairs, and no more than 3 are
                            // allowed.
                            if (secondSide.partner != null || difficultyLevel2 >= 3) {
                                return;
                            }
                            // The entry from the first 11 rows takes role 2 and its partner role
                            // 1; an entry with role 2 cannot be the second side of a new pair.
                            firstSide.pairRole = 2;
                            firstSide.partner = secondSide;
                            secondSide.pairRole = 1;
                            secondSide.partner = firstSide;
                            difficultyLevel2++;
                        }
                    }
                }
                markedIndex = -1;
                highlightColor = 14483473;
            }
        } else {
            handleListInput();
        }
        fillBackground(0, 6715272);
        drawEntryRow(57, bounceCount);
        setTextStyle((byte) 3);
        // With no mark, markedIndex is -1 and Java masks the shift count to five bits, so 1 << -1
        // sets bit 31 and leaves the low bits to the selected row alone.
        drawSlotGrid(currentIndex, 40, 43, 1 << selectedIndex | 1 << markedIndex, false);
        drawSoftKeys();
    }

    private static final void initFormationScreen() {
        // Bit 12 marks row 0 as chosen, with its label offset in bits 8-11; otherwise bits 2-5
        // hold the formation. Bits 6-7 feed row 0's fourth field and bits 0-1 hold the variant.
        int settings = slotData[currentIndex][2];
        int labelOffset;
        if ((settings & 0x1000) != 0) {
            labelOffset = settings >> 8 & 0xf;
            selectedIndex = 0;
        } else {
            labelOffset = settings >> 2 & 0xf;
            // Row r + 1 holds formation r, so the selection sits one below the stored formation
            // index.
            selectedIndex = labelOffset + 1;
        }
        // 11 rows of 5 shorts each: label index or -1, formation index, variant count, current
        // variant, and the indent used by the slide animation.
        activeFrames = new short[55];
        activeFrames[0] = 110;
        activeFrames[1] = (short) (settings >> 8 & 0xf);
        activeFrames[2] = 1;
        activeFrames[3] = (short) (settings >> 6 & 3);
        activeFrames[4] = 0;
        for (int row = 0; row < 10; row++) {
            int entryBase = (row + 1) * 5;
            activeFrames[entryBase] = -1;
            activeFrames[entryBase + 1] = (short) row;
            activeFrames[entryBase + 2] = (short) dataBytes[row];
            if (selectedIndex == row + 1) {
                activeFrames[entryBase + 3] = (short) (settings & 3);
            } else {
                activeFrames[entryBase + 3] = 0;
            }
            activeFrames[entryBase + 4] = 0;
        }
        // Shows 8 rows ending at the selection: a selection of 9 gives scrollTop 2 and scrollEnd
        // 10 (exclusive).
        scrollEnd = (scrollTop = MathUtil.max(0, selectedIndex - 7)) + 8;
        activeList = new int[7];
        activeList[0] = labelOffset + 138;
        activeList[1] = 91;
        activeList[2] = 122;
        activeList[3] = 20;
        activeList[4] = measureText(labels[activeList[0]]);
        activeList[5] = 122;
        activeList[6] = 76;
        delayFrames = 45;
        pendingScreen = -1;
        pendingAction2 = 4;
    }

    private static final void drawOptionsMenu() {
        int entryBase = 5 * selectedIndex;
        clearScreen();
        if (pendingAction == 1) {
            setState(-1);
        } else if ((keyStates[8] & 0x201) != 0 && selectedIndex > 0 || (keyStates[8] & 0x8002) != 0 && selectedIndex < 10) {
            SoundMidlet.queueTrack(1, false);
            // Row 0's fourth field holds bits 6-7 of the settings, which the mask below keeps, so
            // only real variant rows are reset when left.
            if (selectedIndex != 0) {
                activeFrames[entryBase + 3] = 0;
            }
            if ((keyStates[8] & 0x8002) != 0) {
                selectedIndex++;
                // scrollEnd is capped at 11 so the 8-row window never runs past the last row.
                if (scrollEnd < 11 && selectedIndex == scrollEnd) {
                    scrollEnd = ++scrollTop + 8;
                }
            } else {
                selectedIndex--;
                if (scrollTop > 0 && selectedIndex < scrollTop) {
                    scrollEnd = --scrollTop + 8;
                }
            }
            int newBase = 5 * selectedIndex;
            short formation = activeFrames[newBase + 1];
            // Keeps bits 6 to 11 and clears the variant (bits 0-1), the formation (bits 2-5) and
            // the row-0 flag (0x1000), so moving to a new row always starts at variant 0.
            slotData[currentIndex][2] &= 0xfc0;
            if (selectedIndex == 0) {
                slotData[currentIndex][2] |= 0x1000;
            } else {
                slotData[currentIndex][2] |= formation << 2;
            }
            // The board record is rebuilt after every settings change so it always matches
            // slotData.
            boardRecords[currentIndex] = buildFrameTable(currentIndex);
            activeList[0] = formation + 138;
            activeList[2] = 122;
            activeList[4] = measureText(labels[activeList[0]]);
            delayFrames = 45;
        } else if ((keyStates[8] & 0x280c) != 0 && activeFrames[entryBase + 2] > 1) {
            int variant = activeFrames[entryBase + 3];
            if ((keyStates[8] & 0x804) != 0) {
                if (variant > 0) {
                    variant--;
                } else {
                    variant = activeFrames[entryBase + 2] - 1;
                }
            } else {
                variant++;
                // Wraps forward: with 3 variants, 2 becomes 0. Moving back from 0 wraps to count -
                // 1.
                variant %= activeFrames[entryBase + 2];
            }
            // Only bits 0-1 are replaced, so the variant must stay below 4.
            slotData[currentIndex][2] = slotData[currentIndex][2] & ~3 | variant;
            boardRecords[currentIndex] = buildFrameTable(currentIndex);
            activeFrames[entryBase + 3] = (short) variant;
        } else {
            scrollMenuItem(0);
        }
        fillBackground(0, 6715272);
        drawEntryRow(56, bounceCount);
        drawTitleStrip(20, 17, 23, true);
        drawItemCell(0, 22, -1, false, false);
        drawItemCell(1, 22, -1, false, false);
        graphics.setColor(7829367);
        graphics.fillRect(0, 38, 176, 53);
        drawHeaderBar(38, 91, (byte) 0);
        drawSlotGrid(0, 44, 64, 0, false);
        drawSlotGrid(1, 132, 64, 0, true);
        int rowY = 105;
        // Draws rows scrollTop to scrollEnd - 1, 12 px apart.
        for (int row = scrollTop; row < scrollEnd; row++) {
            int rowBase = row * 5;
            int indent = activeFrames[rowBase + 4];
            int tabStyle;
            if (activeFrames[rowBase + 2] == 0) {
                tabStyle = 2;
            } else if (row == selectedIndex) {
                if (indent < 6) {
                    // Eases the indent toward 6 by about 150/256 of the gap each frame: from 0 it
                    // goes 3, 4, 5, then stays at 5 because (1 * 150) >> 8 is 0.
                    indent += (6 - indent) * 150 >> 8;
                }
                tabStyle = 1;
            } else {
                if (indent > 0) {
                    // Steps back by 3 while positive, so 5 goes to 2 and then to -1 before it
                    // stops.
                    indent -= 3;
                }
                tabStyle = 0;
            }
            drawTab(tabStyle, 0, rowY, 72, indent, false);
            String label;
            if (activeFrames[rowBase] != -1) {
                label = labels[activeFrames[rowBase]];
            } else {
                int codeBase = activeFrames[rowBase + 1] * 3;
                // codes holds three bytes per formation, joined with '-'.
                label = new StringBuffer().append(String.valueOf(codes[codeBase])).append('-').append(String.valueOf(codes[codeBase + 1]))
                        .append('-').append(String.valueOf(codes[codeBase + 2])).toString();
            }
            if (activeFrames[rowBase + 2] > 1) {
                int variantIndex = 0;
                // 65 is 'A', so variants are shown as letters A, B, C and so on.
                char variantLetter = (char) (65 + activeFrames[rowBase + 3]);
                String prefix = new StringBuffer().append(label).append(' ').toString();
                label = new StringBuffer().append(prefix).append(variantLetter).toString();
                drawSelector(row, indent + 16, indent + 64, rowY + 3);
            }
            drawText(label, indent + 44, rowY + 6, 3);
            // The indent is stored back so the slide continues on the next frame.
            activeFrames[rowBase + 4] = (short) indent;
            rowY += 12;
        }
        drawScrollArrows(11, 88, 98, 202, 1);
        drawTab(1, 176, 105, 72, 6, true);
        drawText(labels[112], 126, 111, 3);
        drawPanel(90, 121, 84, 78);
        graphics.setColor(2236962);
        graphics.fillRect(90, 121, 84, 78);
        drawMenuEntry(0);
        drawSoftKeys();
    }

    private static final void showHelpScreen() {
        if (frameTime == 62) {
            reloadAssets(true);
        }
        activeFrames = screenLayouts[28];
        initItemList(65);
        pendingAction2 = 4;
    }

    private static final void showPauseMenu() {
        clearScreen();
        handleInput(true);
        fillBackground(0, 6715272);
        drawEntryRow(137, baseY);
        drawItemList((String[]) null);
        drawSoftKeys();
    }

    private static final void showGameMenu() {
        if (pendingAction == -1) {
            reloadAssets(true);
        }
        if (gameFlags == 4) {
            if (demoMode && demoType != 2) {
                activeFrames = screenLayouts[32];
            } else {
                activeFrames = screenLayouts[31];
            }
        } else if (demoMode && demoType != 2) {
            activeFrames = screenLayouts[30];
        } else {
            activeFrames = screenLayouts[29];
        }
        setSlotHighlight(64, demoMode && demoType == 0);
        setSlotId(64, storedCount);
        initItemList(64);
        pendingAction2 = -1;
    }

    private static final void openUrlScreen2() {
        clearScreen();
        // The platform request is only made for confirm action 0 on an item whose code is 0. Any
        // exception is ignored and the screen moves to state 65 either way.
        if (statusText != null && pendingAction == 0 && activeFrames[selectedIndex] == 0) {
            try {
                midlet2.platformRequest(statusText);
            } catch (Throwable ex) {
            }
            setState(65);
        } else {
            handleInput(true);
        }
        fillBackground(0, 6715272);
        drawEntryRow(bannerId, baseY);
        drawFooter();
        drawTotals();
        drawItemList((String[]) null);
        drawSoftKeys();
    }

    private static final void finishLevel() {
        if (pendingAction == -1) {
            if (gameFlags != 256 && (GameState.flags & 2) == 0) {
                if ((GameState.flags & 3) == currentIndex) {
                    SoundMidlet.playTrack(12);
                } else {
                    SoundMidlet.playTrack(13);
                }
            }
            reloadAssets(true);
            pendingScreen = 317;
            pendingAction2 = -1;
            return;
        }
        pendingScreen = -1;
        pendingAction2 = 4;
    }

    private static final void drawScoreTable() {
        clearScreen();
        if (pendingAction == 0) {
            setState(52);
        } else if (pendingAction == 1) {
            setState(-1);
        }
        fillBackground(0, 6715272);
        drawEntryRow(282, baseY);
        drawFooter();
        drawTotals();
        drawSeparator(63);
        int rowY = 66;
        // scoreTable holds 6 triples of left value, right value and label index, so it needs at
        // least 18 entries.
        for (int row = 0; row < 18; row += 3) {
            int leftValue = GameState.scoreTable[row];
            int rightValue = GameState.scoreTable[row + 1];
            String suffix;
            if (row != 0) {
                suffix = "";
            } else {
                // first row shows a percentage split
                if (leftValue == 0 && rightValue == 0) {
                    // Both zero shows an even split and avoids dividing by zero.
                    leftValue = 50;
                    rightValue = 50;
                } else {
                    // Integer division truncates, and the right side is the complement so the two
                    // always add up to 100: 3 and 1 give 75 % and 25 %.
                    leftValue = leftValue * 100 / (leftValue + rightValue);
                    rightValue = 100 - leftValue;
                }
                suffix = " %";
            }
            // row steps by 3, so its parity alternates (0, 3, 6, 9...) and the rows are striped.
            if ((row & 1) != 0) {
                graphics.setColor(7829367);
            } else {
                graphics.setColor(13421772);
            }
            graphics.fillRect(0, rowY, 176, 17);
            rowY += 8;
            drawText(labels[GameState.scoreTable[row + 2]], 88, rowY, 3);
            drawText(new StringBuffer().append(leftValue).append(suffix).toString(), 28, rowY, 3);
            drawText(new StringBuffer().append(rightValue).append(suffix).toString(), 148, rowY, 3);
            rowY += 8;
        }
        drawSeparator(rowY);
        drawSoftKeys();
    }

    private static final void resetScroll() {
        pendingScreen = -1;
        pendingAction2 = 4;
        scrollTop = 0;
        scrollEnd = 8;
    }

    private static final void drawItemList2() {
        clearScreen();
        if (pendingAction == 1) {
            setState(-1);
            return;
        }
        if ((keyStates[8] & 0x201) != 0 && scrollTop > 0) {
            scrollEnd = --scrollTop + 8;
        } else if ((keyStates[8] & 0x8002) != 0 && scrollEnd < GameState.counts[0] + GameState.counts[1]) {
            scrollEnd = ++scrollTop + 8;
        }
        fillBackground(0, 6715272);
        drawEntryRow(176, baseY);
        drawFooter();
        drawTotals();
        int entry = scrollTop;
        // An empty entry at scrollTop draws no rows and no arrows.
        if (GameState.entries[entry] != null) {
            drawSeparator(66);
            int rowY = 69;
            while (true) {
                // ids holds two bytes per entry: the minute, read unsigned, and the thumbnail
                // index.
                int minute = GameState.ids[entry << 1] & 0xff;
                byte thumbIndex = GameState.ids[(entry << 1) + 1];
                graphics.setColor(13421772);
                graphics.fillRect(0, rowY, 130, 14);
                graphics.setColor(7829367);
                graphics.fillRect(130, rowY, 46, 14);
                graphics.drawImage(thumbnails[thumbIndex], 15, rowY + 2, 20);
                String name = GameState.entries[entry].name;
                // When the thumbnail differs from the entry's own kind, label 177 is added in
                // brackets.
                if (thumbIndex != GameState.entries[entry].kind) {
                    name = new StringBuffer().append(name).append(" ( ").append(labels[177]).append(" )").toString();
                }
                drawText(name, 40, rowY + 7, 6);
                String timeText;
                // A minute of 128 or more carries a high flag bit shown as "' +": 133 is shown as
                // 5 ' +.
                if (minute >= 128) {
                    timeText = new StringBuffer().append(minute - 128).append(" ' +").toString();
                } else {
                    timeText = new StringBuffer().append(minute).append(" '").toString();
                }
                drawText(timeText, 153, rowY + 7, 3);
                rowY += 14;
                graphics.setColor(2236962);
                graphics.fillRect(0, rowY, 176, 1);
                rowY++;
                entry++;
                // Stops at the end of the array, at the first null entry, or after 8 rows.
                if (entry >= GameState.entries.length || GameState.entries[entry] == null || entry >= scrollTop + 8) {
                    drawSeparator(rowY - 1);
                    drawScrollArrows(GameState.counts[0] + GameState.counts[1], 172, 59, rowY - 1 + 3 + 1, 8);
                    break;
                }
            }
        }
        drawSoftKeys();
    }

    private static final void selectLayout2() {
        if (pendingAction == -1) {
            reloadAssets(true);
        }
        if (demoMode && demoType != 2) {
            activeFrames = screenLayouts[33];
        } else if (gameFlags == 2) {
            activeFrames = screenLayouts[34];
            setSlotLevel(73, 44);
        } else if (gameFlags == 256) {
            activeFrames = screenLayouts[35];
            setSlotLevel(73, 13);
        } else if (gameFlags == 8192) {
            if ((GameState.flags & 1) == currentIndex) {
                activeFrames = screenLayouts[62];
            } else {
                activeFrames = screenLayouts[61];
            }
        } else {
            activeFrames = screenLayouts[33];
            if ((gameFlags & 0x1e00) != 0) {
                activeFrames[0] = 79;
                if ((gameFlags & 0x1400) != 0) {
                    setSlotId(79, 105);
                } else {
                    setSlotId(79, 269);
                }
                if (pageIndex < cameraY - 1) {
                    setSlotLevel(79, 39);
                } else {
                    setSlotLevel(79, 55);
                }
            } else {
                activeFrames[0] = 72;
                if (gameFlags == 4) {
                    setSlotLevel(72, 41);
                } else {
                    setSlotLevel(72, 7);
                }
            }
        }
        initItemList(64);
        pendingScreen = 317;
        pendingAction2 = -1;
    }

    private static final void openLinkOrBack() {
        clearScreen();
        if (statusText != null && pendingAction == 0 && activeFrames[selectedIndex] == 0) {
            try {
                midlet2.platformRequest(statusText);
            } catch (Throwable ex) {
            }
            setState(65);
        } else {
            handleInput(true);
        }
        fillBackground(0, 6715272);
        drawEntryRow(284, baseY);
        drawFooter();
        drawTotals();
        drawItemList((String[]) null);
        drawSoftKeys();
    }

    private static final void startGame2() {
        SoundMidlet.playTrack(14);
        pendingScreen = 317;
        pendingAction2 = -1;
        animTick = 0;
        // Mode 8192 uses a fixed popup and caption and skips applyStage.
        if (gameFlags == 8192) {
            setPopupStyle(90, 2);
            caption = labels[121];
        } else {
            setPopupStyle(bgColor3, 2);
            applyStage(true);
            if (dirtyFlag) {
                if (hasWon) {
                    caption = labels[84];
                } else {
                    caption = labels[85];
                }
            } else {
                // '|' is the line break that drawWrappedText splits on.
                caption = new StringBuffer().append(labels[89]).append('|').append(labels[bgColor3]).toString();
            }
        }
        saveConfig();
        loadSplashImage();
    }

    private static final void drawMessageScreen() {
        clearScreen();
        if (pendingAction == 0) {
            // Each confirm advances only one step: first it closes the popup, then it shows
            // statusText2 once, then it leaves the screen.
            if (pendingCount > 0) {
                pendingCount = 0;
                pendingAction = -1;
            } else if (statusText2 != null && animTick == 0) {
                animTick++;
                pendingAction = -1;
            } else {
                setState(-1);
            }
        }
        fillBackground(0, 6715272);
        drawLogo(0, 110, 6);
        if (arrowImage != null) {
            graphics.drawImage(arrowImage, 88, 110, 3);
        }
        if (pendingCount > 0) {
            // The renderer is switched to the effect font only for the popup and switched back, so
            // later text uses the main font.
            initRenderer(effectAnim, charWidths2);
            drawPopupFrame(110, false);
            initRenderer(gameState, fontData);
        } else if (animTick == 0) {
            drawWrappedText(caption, '|', 88, 110, 3, -1);
        } else if (statusText2 != null) {
            initRenderer(effectAnim, charWidths2);
            drawText(labels[14], 88, 100, 33);
            initRenderer(gameState, fontData);
            drawWrappedText(statusText2, '|', 88, 104, 17, -1);
        }
        drawSoftKeys();
    }

    private static final void exitToMenu() {
        saveConfig();
        SoundMidlet.playTrack(14);
        pendingScreen = 317;
        pendingAction2 = -1;
        animTick = 0;
        loadSplashImage();
    }

    private static final void drawDialog() {
        clearScreen();
        if (pendingAction == 0) {
            setState(-1);
        }
        fillBackground(0, 6715272);
        drawLogo(0, 110, 6);
        initRenderer(effectAnim, charWidths2);
        drawText(labels[14], 88, 100, 33);
        initRenderer(gameState, fontData);
        drawWrappedText(statusText2, '|', 88, 104, 17, -1);
        drawSoftKeys();
    }

    private static final void initResultMenu() {
        prepareResultScreen();
        // 0x1400 tests bits 10 and 12 of gameFlags.
        if ((gameFlags & 0x1400) != 0) {
            bgColor3 = 105;
        } else {
            bgColor3 = 269;
        }
        if (gameFlags == 2048 && !stageCleared) {
            activeFrames = screenLayouts[46];
            setSlotId(77, 270);
            setSlotLevel(77, 37);
        } else {
            activeFrames = screenLayouts[45];
            if ((gameFlags & 0x1400) != 0) {
                if ((resultFlags & 1) != 0) {
                    setSlotLevel(77, 38);
                } else if ((resultFlags & 0x10) != 0) {
                    setSlotLevel(77, 39);
                } else {
                    setSlotLevel(77, 36);
                }
                setSlotId(77, 102);
            } else {
                setSlotId(77, 270);
                setSlotLevel(77, 37);
            }
        }
        initItemList(65);
        pendingAction2 = -1;
        loadSplashImage();
    }

    private static final void showAbout() {
        clearScreen();
        handleInput(true);
        fillBackground(0, 6715272);
        drawEntryRow(bgColor3, baseY);
        drawItemList((String[]) null);
        drawSoftKeys();
    }

    private static final void drawTimedNotice() {
        fillBackground(0, 6715272);
        drawLogo(0, 110, 6);
        drawText(labels[107], 88, 110, 3);
        // Counts down one frame per call and leaves once delayFrames reaches 0.
        if (delayFrames != 0) {
            delayFrames--;
            return;
        }
        setState(-1);
    }

    private static final void showCredits2() {
        activeFrames = screenLayouts[56];
        initItemList(65);
        pendingAction2 = 4;
    }

    private static final void showSettings() {
        clearScreen();
        handleInput(true);
        fillBackground(0, 6715272);
        drawEntryRow(280, baseY);
        drawHint();
        drawItemList((String[]) null);
        drawSoftKeys();
    }

    private static final void drawPuzzleGrid() {
        clearScreen();
        if (pendingAction == 1) {
            setState(-1);
            return;
        }
        if (hasFlag(16)) {
            clearSelection();
            return;
        }
        fillBackground(0, 6715272);
        drawEntryRow(151, baseY);
        drawTab(1, 0, 34, 156, 0, false);
        drawText(labels[indexBuffer[animTick]], 88, 40, 3);
        drawSelector(selectedIndex, 16, 152, 37);
        drawLogo(88, 50, 17);
        graphics.drawImage(arrowImage, 88, 104, 3);
        graphics.setColor(13421772);
        graphics.fillRect(0, 165, 176, 12);
        drawHeaderBar(165, 177, (byte) 0);
        int cellX = 1;
        // One cell per bit of the 16-bit bonusScore. Cells are 11 px apart, so the last one starts
        // at x 166 and ends before the 176 px width.
        for (int cell = 0; cell < 16; cell++) {
            int fillColor;
            // The cell at animTick is drawn as the current one whether or not its bit is set.
            if (animTick == cell) {
                graphics.setColor(10031377);
                fillColor = 15636753;
            } else if ((bonusScore & 1 << cell) != 0) {
                graphics.setColor(4500189);
                fillColor = 30651;
            } else {
                graphics.setColor(8952200);
                fillColor = 7829367;
            }
            graphics.drawRect(cellX, 167, 7, 7);
            graphics.setColor(fillColor);
            graphics.fillRect(cellX + 1, 168, 6, 6);
            cellX += 11;
        }
        drawSoftKeys();
    }

    private static final void showHighScores() {
        activeFrames = screenLayouts[17];
        setSlotLevel(13, 60);
        textWidth = measureText(labels[348]) + 10;
        initItemList(65 + textWidth + 8);
        pendingAction2 = 4;
    }

    private static final void showStoryScreen() {
        clearScreen();
        handleInput(true);
        fillBackground(0, 6715272);
        drawEntryRow(132, baseY);
        drawBanner(labels[348], 68);
        drawItemList((String[]) null);
        drawSoftKeys();
    }

    private static final void resetGameState() {
        bonusScore = 0;
        progressCount = 0;
        difficulty = 0;
        maxLevel = 0;
        if (charWidths[2] == 3) {
            charWidths[2] = 0;
        }
        charWidths[3] = 3;
        setSlotHighlight(91, true);
        setSlotHighlight(95, true);
        flagBits &= ~0x10;
        saveRecord("fgc", buildLevelPacket(true), 25);
        saveRecord("fkc", buildLevelPacket(false), 25);
        clearSaveSlots(true);
        clearSaveData();
        // The next notice stays up for 27 frames, counted down in its draw method.
        delayFrames = 27;
        countDoneStages();
    }

    private static final void drawCountdownNotice() {
        fillBackground(0, 6715272);
        drawLogo(0, 110, 6);
        drawWrappedText(labels[106], '|', 88, 110, 3, -1);
        if (delayFrames != 0) {
            delayFrames--;
            return;
        }
        setState(-1);
    }

    private static final void enterStage() {
        activeFrames = screenLayouts[0];
        initItemList(65);
        // If the restored selection is past the window, the window is moved so it becomes the last
        // of 10 rows: 14 gives scrollTop 5 and scrollEnd 15.
        cursorPos = selectedIndex = charWidths[4];
        if (selectedIndex >= scrollEnd) {
            scrollTop = selectedIndex - 10 + 1;
            scrollEnd = selectedIndex + 1;
        }
        pendingAction2 = 4;
    }

    private static final void showRecords() {
        clearScreen();
        handleInput(true);
        fillBackground(0, 6715272);
        drawEntryRow(252, baseY);
        drawHint();
        drawItemList((String[]) null);
        drawSoftKeys();
    }

    private static final void showStageSelect() {
        activeFrames = screenLayouts[47];
        applyLayoutOption(50, (byte) 16, 41);
        initItemList(65);
        // choiceTableB holds pairs from offset 18, and the caption uses the first of the pair. It
        // is only read when the selection is a real item.
        if (selectedIndex < itemCount) {
            caption = labels[choiceTableB[18 + (selectedIndex << 1)]];
            textWidth = measureText(caption) + 10;
        }
        pendingAction2 = 4;
    }

}
