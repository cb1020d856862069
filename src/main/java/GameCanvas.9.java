import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    private static byte[] data;
    private static final int[][] frameTable;
    private static final int[] cellSizes;
    private static final int[] aboutEntries;
    private static final int aboutEntryCount;
    private static short[] shortTable;
    private static int[] intTable;
    public static final int[] valueTable;
    private static short[][] menus;
    private static final int[] offsetTable;
    public static final int[] keyStates;
    private static MIDlet midlet;
    public static Graphics graphics;
    public static boolean demoMode;
    private static String linkUrl;
    private static byte demoVariant;
    private static Image lockImage;
    private static Image fontImage;
    private static Image frameImage;
    private static Image arrowsImage;
    private static Image[] duelImages;
    private static Image iconsImage;
    private static Image characterSheet;
    public static Image[] playerImages;
    private static Image bannerImage;
    public static byte[] readBuffer;
    public static byte[] colorData;
    private static int[] recordOffsets;
    private static final int[] categoryTable;
    private static int[] lineStarts;
    public static String[] texts;
    private static String[] helpTexts;
    private static String[] extraTexts;
    private static int messageScroll;
    private static short[] menuItems;
    private static int menuY;
    private static int selection;
    private static long savedState;
    private static int previousScreen;
    public static int currentScreen;
    private static int currentIndex;
    private static String caption;
    public static short gameMode;
    private static int aboutPage;
    private static String[] optionNames;
    private static int[] optionData;
    private static int optionCount;
    public static int currentPlayer;
    private static int pieceOffset;
    public static int otherPlayer;
    private static int[] chosenOptions;
    private static int[] chosenCategories;
    public static int[][] playerData;
    private static int gridRows;
    private static int gridCount;
    private static int gridLeft;
    private static int gridMask;
    private static int gridColumns;
    private static int[] duelSides;
    private static int duelCounter;
    private static int scrollFirst;
    private static int scrollLast;
    private static int keyAction;
    private static int titleOffset;
    private static int titleId;
    private static int boxHeight;
    public static int softKeyLeft;
    public static int softKeyRight;
    public static Piece[] pieces;
    public static int frameCount;

    private static final void updateAbout() {
        pollInput();
        if (keyAction == 1) {
            setScreen(-1);
        } else if ((keyStates[8] & 0x804) != 0) {
            // Scroll back
            switch (aboutPage) {
                case 0:
                    // Paging wraps in both directions. Back from the top of page 0 goes to page 2,
                    // back from the top of page 1 goes to the end of page 0, and back from page 2
                    // goes to page 1 at its last position.
                    if (scrollFirst == 0) {
                        aboutPage = 2;
                        break;
                    }
                    scrollUpTo(scrollFirst);
                    break;
                case 1:
                    if (scrollFirst == 0) {
                        aboutPage = 0;
                        scrollUpTo(aboutEntryCount);
                        break;
                    }
                    scrollFirst -= 2;
                    break;
                default:
                    aboutPage = 1;
                    scrollFirst = 17;
                    scrollFirst = 16;
                    break;
            }
        } else if ((keyStates[8] & 0x2008) != 0) {
            // Scroll forward
            switch (aboutPage) {
                case 0:
                    if (scrollLast >= aboutEntryCount) {
                        aboutPage = 1;
                        scrollFirst = 0;
                        break;
                    }
                    scrollDownFrom(scrollLast);
                    break;
                case 1:
                    // Page 1 moves two pairs per step; from pair 16 the last pairs (16, 17) are on
                    // screen, so going further moves to the next page.
                    if (scrollFirst >= 16) {
                        aboutPage = 2;
                        break;
                    }
                    scrollFirst += 2;
                    break;
                default:
                    // Forward from page 2 wraps to the start of page 0.
                    aboutPage = 0;
                    scrollDownFrom(0);
                    break;
            }
        } else if (keyAction == 1) {
            setScreen(-1);
        }
        fillBackground(0, 6715272);
        drawHeader(1, titleOffset);
        drawBar(1, 0, 38, 151, 0, false);
        drawArrows(0, 40, 128, 41);
        graphics.setColor(7829367);
        int y = 54;
        switch (aboutPage) {
            case 0:
                drawText(texts[249], 88, 44, 3);
                for (int line = scrollFirst; line < scrollLast; line++) {
                    String prefix = "";
                    String appProperty;
                    if (line == 0) {
                        appProperty = midlet.getAppProperty("MIDlet-Name");
                    } else {
                        int textId;
                        // aboutEntries holds two ints per line, with the text id at the even
                        // index. Line 0 is always the MIDlet name.
                        if ((textId = aboutEntries[line << 1]) == 450) {
                            appProperty = new StringBuffer().append(prefix).append(texts[textId]).append(' ')
                                    .append(midlet.getAppProperty("MIDlet-Version")).toString();
                            String build;
                            // getAppProperty returns null when the attribute is absent, so the
                            // build suffix is optional.
                            if ((build = midlet.getAppProperty("MIDlet-Build")) != null) {
                                appProperty = new StringBuffer().append(appProperty).append(" - ").append(texts[18])
                                        .append(' ').append(build).toString();
                            }
                        } else if (textId == 349) {
                            appProperty = new StringBuffer().append(prefix).append(texts[textId]).append(' ').append(176)
                                    .append('x').toString();
                        } else {
                            appProperty = extraTexts[textId];
                        }
                    }
                    // boxHeight is shared state: each block sets it before the box is filled and
                    // the text centred in it.
                    boxHeight = textHeight(appProperty) + 10;
                    graphics.fillRect(0, y, 176, boxHeight);
                    drawWrapped(appProperty, '|', 8, y + (boxHeight >> 1), 6, -1);
                    y += boxHeight;
                }
                break;
            case 1:
                {
                    drawText(texts[97], 88, 44, 3);
                    // Odd entries are centered answers, even entries are headings
                    int headingsLeft = 2;
                    // scrollFirst counts heading/answer pairs, so entries start at twice it. 36
                    // entries make 18 pairs, and at most two headings are drawn per page.
                    for (int entry = scrollFirst << 1; entry < 36; entry++) {
                        String text;
                        if ((entry & 1) != 0) {
                            text = helpTexts[entry >> 1];
                        } else {
                            if (headingsLeft-- <= 0) {
                                break;
                            }
                            text = extraTexts[44 + (entry >> 1)];
                        }
                        boxHeight = textHeight(text) + 8;
                        if ((entry & 1) != 0) {
                            graphics.fillRect(0, y, 176, boxHeight + 8);
                            drawWrapped(text, '|', 88, y + (boxHeight >> 1), 3, -1);
                            y += boxHeight + 8;
                        } else {
                            graphics.fillRect(0, y, 176, boxHeight);
                            drawWrapped(text, '|', 8, y + (boxHeight >> 1), 6, -1);
                            y += boxHeight;
                        }
                    }
                    break;
                }
            default:
                drawText(texts[97], 88, 44, 3);
                boxHeight = textHeight(texts[109]) + 32;
                graphics.fillRect(0, 54, 176, boxHeight);
                drawWrapped(texts[109], '|', 88, 54 + (boxHeight >> 1), 3, -1);
                y = 54 + boxHeight;
                break;
        }
        drawFrame(54, y, (byte) 1);
        flushFrame();
    }

    private static final void initMessage() {
        messageScroll = 0;
        lineStarts = new int[7];
        int textId;
        if (currentScreen == 25) {
            textId = 174;
            softKeyRight = -1;
            softKeyLeft = 4;
        } else if ((savedState & 0x7fL) == previousScreen) {
            textId = 172;
            softKeyRight = -1;
            softKeyLeft = 4;
        } else {
            softKeyRight = 317;
            if (linkUrl == null) {
                textId = 172;
                softKeyLeft = -1;
            } else {
                textId = 170;
                if (previousScreen == 26) {
                    softKeyLeft = 133;
                } else {
                    softKeyLeft = 365;
                }
            }
        }
        openMessage(0, textId, 65, 130, 0, true);
    }

    private static final void updateMessage() {
        pollInput();
        if (keyAction == -1) {
            scrollMessage(0);
        } else if (linkUrl != null && keyAction == 0) {
            // A failed platform request is ignored, and screen 65 follows either way.
            try {
                midlet.platformRequest(linkUrl);
            } catch (Throwable e) {}
            setScreen(65);
        } else {
            setScreen(-1);
        }
        fillBackground(0, 6715272);
        if (currentScreen == 25) {
            drawHeader(173, titleOffset);
        } else {
            drawHeader(171, titleOffset);
        }
        graphics.setColor(7829367);
        graphics.fillRect(0, 65, 176, boxHeight);
        drawMessage(0);
        drawFrame(65, 65 + boxHeight, (byte) 1);
        flushFrame();
    }

    private static final void initPrompt() {
        menuItems = menus[17];
        int textId;
        if (currentScreen == 26) {
            initMenu(13, 65);
            titleId = 133;
            if (gameMode == 64) {
                textId = 33;
            } else if (gameMode == 4) {
                textId = 135;
            } else {
                textId = 134;
            }
        } else {
            initMenu(13, 5);
            titleId = 281;
            if (gameMode == 64) {
                textId = 38;
            } else if (gameMode == 4) {
                textId = 354;
            } else {
                textId = 353;
            }
        }
        if (gameMode == 64) {
            caption = texts[textId];
        } else if (gameMode == 4) {
            caption = texts[textId];
        } else if (gameMode != 0 && (gameMode & 0x128) == 0 && !demoMode) {
            if ((gameMode & 0x2013) != 0) {
                // Texts are split by '*'. These modes keep everything before the last '*' and show
                // the remaining markers as spaces.
                caption = texts[textId].substring(0, texts[textId].lastIndexOf(42)).replace('*', ' ');
            } else {
                caption = texts[textId].replace('*', ' ');
            }
        } else {
            // The text must contain '*', or substring is given -1 and throws.
            caption = texts[textId].substring(0, texts[textId].indexOf(42));
        }
        boxHeight = textHeight(caption) + 10;
        if (previousScreen != 62) {
            placeMenu(65 + boxHeight + 8);
        } else {
            placeMenu(-1);
            // Over the game view, the menu is lowered by half the caption block so the caption
            // fits above it.
            menuY += boxHeight + 8 >> 1;
        }
        softKeyLeft = 4;
    }

    private static final void updatePrompt() {
        pollInput();
        updateMenu(true);
        if (previousScreen != 62) {
            fillBackground(0, 6715272);
            drawHeader(titleId, titleOffset);
            drawCaption(caption, 68);
        } else {
            GameView.render();
            drawOverlayTitle(titleId);
            drawCaption(caption, menuY - boxHeight - 5);
        }
        drawMenu((String[]) null);
        flushFrame();
    }

    private static final void initCategorySelect() {
        if ((gameMode & 0x1e00) != 0) {
            gridColumns = 3;
            gridCount = 5;
            // Bit n of the mask shows slot n. 62 hides slot 0 and leaves slots 1..5, matching
            // gridCount 5; 63 shows all six slots.
            gridMask = 62;
            gridLeft = 33;
        } else {
            gridColumns = 3;
            gridCount = 6;
            gridMask = 63;
            gridLeft = 33;
        }
        // Rounds the row count up: 5 cells in 3 columns needs 2 rows.
        gridRows = gridCount / gridColumns;
        if (gridCount % gridColumns != 0) {
            gridRows++;
        }
        if (Config.getVariant() == 8) {
            softKeyLeft = 0;
        } else {
            softKeyLeft = 4;
        }
        softKeyRight = 317;
        currentIndex = 0;
        selection = 0;
        // A fresh game clears both sides before resetGame, and screen pushes follow according to
        // mode.
        if (savedState == 0L) {
            playerData[0] = null;
            playerData[1] = null;
            chosenCategories[0] = -1;
            chosenCategories[1] = -1;
            chosenOptions[0] = -1;
            chosenOptions[1] = -1;
            System.gc();
            resetGame();
            if (gameMode == 2) {
                pushScreen(27);
            } else if ((gameMode & 0x1c0) != 0) {
                pushScreen(72);
            }
        } else if (chosenCategories[currentPlayer] != -1) {
            int category;
            if (chosenCategories[otherPlayer] != -1) {
                // The other player's pending category takes precedence and is consumed. This
                // player's own category is reused only while it has no data yet.
                category = chosenCategories[otherPlayer];
                chosenCategories[otherPlayer] = -1;
            } else if (playerData[currentPlayer] == null) {
                category = chosenCategories[currentPlayer];
                chosenCategories[currentPlayer] = -1;
            } else {
                category = -1;
            }
            if (!demoMode && category > -1) {
                // Preselect the previously chosen category among the visible ones
                for (int index = 0; category != categoryTable[index << 1]; index++) {
                    if ((gridMask & 1 << index) != 0) {
                        currentIndex = index;
                        selection++;
                    }
                }
            }
        }
        if (chosenCategories[currentPlayer] != -1) {
            titleId = 359;
            return;
        }
        if (gameMode == 512) {
            titleId = 358;
            return;
        }
        titleId = 360;
    }

    private static final void updateCategorySelect() {
        pollInput();
        if (keyAction == 1) {
            setScreen(-1);
        } else if (keyAction == 0) {
            setScreen(42);
        } else if (!demoMode) {
            navigateGrid(gridCount, gridColumns, gridRows, true);
        }
        fillBackground(0, 6715272);
        drawHeader(titleId, titleOffset);
        // The portrait appears only once this player's data exists.
        if (playerData[currentPlayer] != null) {
            drawPortraitBox(33, 17, 23, true);
            drawPlayer(currentPlayer, 35, -1, false, false);
        }
        int gridHeight = gridRows * 42;
        graphics.setColor(7829367);
        graphics.fillRect(0, 80, 176, gridHeight);
        drawFrame(80, gridHeight + 80, (byte) 3);
        int x = gridLeft;
        int y = 85;
        int slot = 0;
        int shown = 0;
        // Walks slots until gridCount visible ones are drawn, skipping slots whose mask bit is
        // clear. selection counts visible cells, while currentIndex is the slot number.
        while (shown < gridCount) {
            if ((gridMask & 1 << slot) != 0) {
                if (selection == shown) {
                    currentIndex = slot;
                    graphics.setColor(15658734);
                    graphics.drawRect(x - 3, y - 3, 35, 37);
                    graphics.setColor(13369361);
                    graphics.drawRect(x - 2, y - 2, 33, 35);
                }
                int cell = slot;
                int cellY = y;
                int cellX = x;
                graphics.setColor(6715238);
                graphics.drawRect(cellX - 1, cellY - 1, 31, 33);
                graphics.setClip(cellX, cellY, 30, 32);
                // The character sheet has one 32-pixel-tall cell per slot, and the clip keeps only
                // this slot's cell.
                graphics.drawImage(characterSheet, cellX, cellY - (cell << 5), 20);
                if (demoMode && cell != 0) {
                    int lockY = cellY;
                    // Tiles the 10-pixel lock image at 0, 10, 20 and 30 to cover the whole
                    // 32-pixel cell.
                    do {
                        graphics.drawImage(lockImage, cellX, lockY, 20);
                        lockY += 10;
                    } while (lockY < cellY + 32);
                }
                graphics.setClip(0, 0, 176, 220);
                shown++;
                if (shown % gridColumns != 0) {
                    x += 40;
                } else {
                    x = gridLeft;
                    // Centres a short last row by shifting it half a cell pitch (40/2). For 5
                    // cells in 3 columns, the second row of two starts 20 pixels further right.
                    if (gridCount - shown < gridColumns) {
                        x += 20;
                    }
                    y += 42;
                }
            }
            slot++;
        }
        drawBar(1, 0, 64, 151, 0, false);
        drawArrows(selection, 30, 138, 67);
        int nameId = categoryTable[(currentIndex << 1) + 1];
        drawText(texts[nameId], 88, 70, 3);
        flushFrame();
    }

    private static final void initOptionSelect() {
        softKeyRight = 317;
        softKeyLeft = 4;
        if (chosenOptions[otherPlayer] != -1) {
            if ((gameMode & 0x28) != 0) {
                selection = chosenOptions[currentPlayer];
                chosenOptions[currentPlayer] = -1;
                playerData[currentPlayer] = null;
                playerImages = null;
            } else {
                selection = chosenOptions[otherPlayer];
                playerImages[otherPlayer] = null;
            }
            chosenOptions[otherPlayer] = -1;
            playerData[otherPlayer] = null;
        } else if (chosenOptions[currentPlayer] != -1 && chosenCategories[otherPlayer] == -1) {
            selection = chosenOptions[currentPlayer];
            chosenOptions[currentPlayer] = -1;
            playerData[currentPlayer] = null;
            playerImages = null;
        } else {
            selection = 0;
        }
        if (chosenOptions[currentPlayer] == -1) {
            titleId = 360;
            loadOptions(chosenCategories[currentPlayer]);
        } else {
            titleId = 359;
            loadOptions(chosenCategories[otherPlayer]);
        }
        // Rounds up to whole rows of eight.
        gridRows = optionCount / 8;
        if (optionCount % 8 != 0) {
            gridRows++;
        }
        int rows;
        if (!demoMode) {
            rows = gridRows;
        } else {
            rows = 1;
        }
        // At most four rows of eight options are visible
        if (rows > 4) {
            // The window starts at the row holding the selection, clamped so the last four rows
            // fill it. With 50 options (7 rows) and selection 20, it starts at 16. With selection
            // 45, 40+32 exceeds 50, so it starts at (7-4)*8 = 24.
            if ((scrollFirst = selection / 8 << 3) + 32 > optionCount) {
                scrollFirst = rows - 4 << 3;
            }
        } else {
            scrollFirst = 0;
        }
        if ((scrollLast = scrollFirst + 32) > optionCount) {
            scrollLast = optionCount;
        }
        // Returning from screen 70 pops the entries updateOptionSelect pushed before it. That is
        // two entries (43, 70), or three (7, 71, 70) when the variant is 8.
        if (previousScreen == 70) {
            popScreen();
            popScreen();
            if (Config.getVariant() == 8) {
                popScreen();
            }
        }
    }

    private static final void updateOptionSelect() {
        pollInput();
        if (keyAction == 1) {
            setScreen(-1);
        } else {
            if (keyAction == 0) {
                if (gameMode == 4) {
                    chosenOptions[currentPlayer] = selection;
                    if (Config.getVariant() == 8) {
                        pushScreen(7);
                        pushScreen(71);
                    } else {
                        pushScreen(43);
                    }
                    pushScreen(70);
                    setScreen(-1);
                    return;
                }
                if (playerData[currentPlayer] == null) {
                    chosenOptions[currentPlayer] = selection;
                    applyChoice(currentPlayer, chosenOptions[currentPlayer]);
                    if ((gameMode & 0x1e00) != 0) {
                        setScreen(35);
                    } else if ((gameMode & 0x28) != 0) {
                        // In these modes both sides get the same option.
                        chosenOptions[otherPlayer] = chosenOptions[currentPlayer];
                        applyChoice(otherPlayer, chosenOptions[otherPlayer]);
                        setScreen(13);
                    } else if ((gameMode & 0xc0) != 0) {
                        // The second side's option is fixed at 0, and its data comes from the
                        // resource files instead of a choice.
                        chosenOptions[otherPlayer] = 0;
                        openResource("/m");
                        readChunk(1189, 919);
                        // The opponent id is a big-endian 16-bit value just after the eighth
                        // record offset. It is read from "/m" before "/o" is opened, because
                        // setupSide needs it.
                        int offset = recordOffsets[7] + 1;
                        int opponent = (readBuffer[offset] & 0xff) << 8 | readBuffer[offset + 1] & 0xff;
                        closeResource();
                        openResource("/o");
                        readChunk(0, 23252);
                        setupSide(otherPlayer, opponent);
                        closeResource();
                        prepareSide(otherPlayer);
                        pushScreen(42);
                        if (gameMode == 64) {
                            setScreen(73);
                        } else {
                            setScreen(44);
                        }
                    } else {
                        setScreen(41);
                    }
                } else {
                    chosenOptions[otherPlayer] = selection;
                    applyChoice(otherPlayer, chosenOptions[otherPlayer]);
                    setScreen(43);
                }
                // Option data is dropped once a choice is made; initOptionSelect reloads it.
                optionData = null;
                return;
            }
            if (!demoMode) {
                navigateGrid(optionCount, 8, gridRows, false);
            } else if (demoVariant != 1) {
                // In demo mode only the first 7 options, or 2 for variant 1, can be reached.
                navigateGrid(7, 8, 1, false);
            } else {
                navigateGrid(2, 8, 1, false);
            }
        }
        fillBackground(0, 6715272);
        drawHeader(titleId, titleOffset);
        drawPortraitBox(33, 17, 23, true);
        drawVersus();
        if (playerData[currentPlayer] == null) {
            drawPlayer(currentPlayer, 35, -1, true, true);
        } else {
            drawPlayer(currentPlayer, 35, -1, false, true);
            drawPlayer(otherPlayer, 35, -1, true, true);
        }
        drawBar(1, 0, 107, 151, 0, false);
        // optionNames holds two strings per option, with the name at the even index.
        drawText(optionNames[selection << 1], 88, 113, 3);
        drawArrows(selection, 26, 142, 110);
        int listHeight;
        if (gridRows > 4) {
            listHeight = 68;
        } else {
            // Rows are 17 pixels high and the list is capped at four rows (68).
            listHeight = 17 * gridRows;
        }
        drawFrame(123, listHeight + 123, (byte) 0);
        graphics.setColor(7829367);
        graphics.fillRect(0, 123, 176, listHeight);
        for (int visible = 0; visible + scrollFirst < optionCount && visible + scrollFirst < scrollLast; visible++) {
            int option = visible + scrollFirst;
            int cellX = 2 + 22 * (visible % 8);
            int cellY = 126 + 17 * (visible / 8);
            // Marks player 0's pick only when both players browse the same category, since only
            // then is it in this list.
            if (chosenOptions[0] == option && chosenCategories[0] == chosenCategories[1]) {
                graphics.setColor(15658734);
                graphics.drawRect(cellX - 3, cellY - 3, 22, 16);
                graphics.setColor(13369361);
                graphics.drawRect(cellX - 2, cellY - 2, 20, 14);
                graphics.setColor(6684672);
                graphics.drawRect(cellX - 1, cellY - 1, 18, 12);
            }
            if (selection == option) {
                graphics.setColor(13421772);
                graphics.drawRect(cellX - 2, cellY - 2, 20, 14);
            }
            // optionData has five ints per option; the second is the icon drawn here.
            drawIcon(cellX, cellY, optionData[option * 5 + 1], 0);
            // These lock limits match the demo navigation limits above: 7 options, or 2 in variant
            // 1.
            if (demoMode && (demoVariant != 1 && visible >= 7 || demoVariant == 1 && visible >= 2)) {
                graphics.setClip(cellX + 1, cellY + 1, 15, 9);
                graphics.drawImage(lockImage, cellX + 1, cellY + 1, 20);
                graphics.setClip(0, 0, 176, 220);
            }
        }
        drawScrollBar(optionCount, 166, 113, listHeight + 123 + 4, 4);
        flushFrame();
    }

    private static final void initDuel() {
        // The sides reset only when no pieces exist, so coming back to this screen keeps the
        // previous pairing.
        if (pieces == null) {
            duelCounter = 1;
            duelSides[0] = 0;
            duelSides[1] = 1;
        }
        // Images and colour data are loaded once and kept until the duel screen is left backwards.
        if (duelImages == null) {
            openResource("/o");
            duelImages = new Image[8];
            colorData = new byte[132];
            int first = playerData[0][0] + 1;
            int second = playerData[1][0] + 1;
            // Records are read in ascending order
            if (first >= second) {
                // The two 66-byte records are read in ascending order, so the lower index is read
                // first. colorData always ends up with player 0's record in bytes 0..65 and player
                // 1's in 66..131. When both indices match, the record is read once and copied into
                // the first half.
                System.arraycopy(readBytes(second, 66), 0, colorData, 66, 66);
                if (second == first) {
                    System.arraycopy(colorData, 66, colorData, 0, 66);
                } else {
                    System.arraycopy(readBytes(first, 66), 0, colorData, 0, 66);
                }
            } else {
                System.arraycopy(readBytes(first, 66), 0, colorData, 0, 66);
                System.arraycopy(readBytes(second, 66), 0, colorData, 66, 66);
            }
            closeStream();
            openResource("/q");
            readChunk(0, 632);
            duelImages[0] = createImage(56, 0, 33);
            duelImages[1] = createImage(56, 33, 33);
            duelImages[4] = createImage(56, 66, 33);
            duelImages[5] = createImage(56, 99, 33);
            readChunk(632, 222);
            duelImages[2] = createImage(50, 0, 27);
            duelImages[3] = createImage(50, 33, 27);
            duelImages[6] = createImage(50, 66, 27);
            duelImages[7] = createImage(50, 99, 27);
            closeResource();
            System.gc();
        }
        if (gameMode == 4) {
            softKeyLeft = 0;
        } else {
            softKeyLeft = 4;
        }
        softKeyRight = 317;
    }

    private static final void updateDuel() {
        pollInput();
        if (keyAction == 1) {
            if (gameMode == 4) {
                setScreen(5);
                return;
            }
            // Leaving backwards drops the images and pieces, so the next visit reloads and resets
            // them.
            duelImages = null;
            pieces = null;
            System.gc();
            // In these modes the second side's choice is also cleared, so it must be picked again.
            if (gameMode > 256) {
                playerData[otherPlayer] = null;
                playerImages[otherPlayer] = null;
                chosenOptions[otherPlayer] = -1;
            }
            setScreen(-1);
            return;
        }
        if (keyAction == 0) {
            if (gameMode == 4) {
                pushScreen(7);
                pushScreen(70);
                setScreen(-1);
            } else if (gameMode == 256) {
                setScreen(13);
            } else {
                setScreen(44);
            }
        } else if ((keyStates[8] & 0x280c) != 0) {
            if ((keyStates[8] & 0x2008) != 0) {
                duelCounter--;
            } else if ((keyStates[8] & 0x804) != 0) {
                duelCounter++;
            }
            // Both sides come from one counter, so each key press flips exactly one side. Counter
            // 0, 1, 2, 3 gives (0,0), (0,1), (1,1), (1,0), and the cycle repeats. Arithmetic shift
            // keeps negative counters on the same cycle: -1 gives (1,0), the same as 3.
            duelSides[0] = duelCounter >> 1 & 1;
            duelSides[1] = duelCounter + 1 >> 1 & 1;
        }
        if (frameCount % 2 == 0) {
            // Advances the animation every second frame, cycling 0..5.
            currentIndex = ++currentIndex % 6;
        }
        fillBackground(0, 6715272);
        drawHeader(361, titleOffset);
        drawPortraitBox(33, 17, 23, true);
        drawVersus();
        drawPlayer(0, 35, -1, false, true);
        drawPlayer(1, 35, -1, false, true);
        drawBar(1, 0, 107, 151, 0, false);
        drawText(texts[449], 88, 113, 3);
        drawArrows(selection, 26, 142, 110);
        graphics.setColor(7829367);
        graphics.fillRect(0, 123, 176, 46);
        drawFrame(123, 169, (byte) 3);
        drawText(texts[381 + duelSides[0]], 32, 133, 24);
        drawText(texts[381 + duelSides[1]], 144, 133, 20);
        graphics.setColor(15654331);
        graphics.fillRect(43, 129, 29, 34);
        graphics.fillRect(104, 129, 29, 34);
        graphics.setColor(12298888);
        graphics.drawRect(43, 129, 29, 34);
        graphics.drawRect(104, 129, 29, 34);
        graphics.drawImage(duelImages[2 + duelSides[0]], 26, 143, 17);
        // Transform 2 is Sprite.TRANS_MIRROR, so the right-hand figure faces the left-hand one.
        // Anchor 17 is HCENTER|TOP.
        graphics.drawRegion(duelImages[6 + duelSides[1]], 0, 0, 15, 22, 2, 150, 143, 17);
        graphics.setClip(48, 132, 18, 28);
        // The strip holds six frames of 28 pixels stacked vertically. The 18x28 clip shows only
        // the frame picked by currentIndex.
        graphics.drawImage(duelImages[0 + duelSides[0]], 48, 132 - currentIndex * 28, 20);
        graphics.setClip(110, 132, 18, 28);
        graphics.drawImage(duelImages[4 + duelSides[1]], 110, 132 - currentIndex * 28, 20);
        graphics.setClip(0, 0, 176, 220);
        flushFrame();
    }

    private static final void initPieceMenu() {
        if (savedState == 0L) {
            resetGame();
            if (gameMode == 8192) {
                pushScreen(83);
                pushScreen(87);
                pushScreen(43);
            } else {
                if (gameMode == 128) {
                    pushScreen(72);
                } else {
                    pushScreen(27);
                }
                pushScreen(41);
                pushScreen(42);
                // Modes other than 128 queue the 41/42 pair a second time, followed by 43.
                if (gameMode != 128) {
                    pushScreen(41);
                    pushScreen(42);
                    pushScreen(43);
                }
            }
        }
        if (pieces == null) {
            createPieces();
        }
        initMenu(21, 7);
        menuItems = menus[11];
        int enoughLeft;
        if ((gameMode & 0x1e00) != 0) {
            int remaining = 0;
            int index = 11;
            // Counts the pieces not eliminated among the 11 starting at pieceOffset. Item 21 is
            // offered only when at least 7 remain, otherwise item 78.
            while (index-- > 0) {
                if (!pieces[pieceOffset + index].eliminated) {
                    remaining++;
                }
            }
            enoughLeft = remaining >= 7 ? 1 : 0;
        } else {
            enoughLeft = 1;
        }
        if (enoughLeft != 0) {
            menuItems[0] = 21;
        } else {
            menuItems[0] = 78;
        }
        placeMenu(65);
        softKeyLeft = 4;
    }
}
