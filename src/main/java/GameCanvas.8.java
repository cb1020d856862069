import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    private static byte[] rawBytes;
    private static final int[][] gridValues;
    private static final int[] valueTable;
    private static final int constantValue;
    private static short[] shortValues;
    private static int[] intValues;
    public static final int[] options;
    private static short[][] menuTables;
    private static final int[] primaryTable;
    private static final int[] secondaryTable;
    private static int spareValue;
    public static final int[] keyStates;
    private static MIDlet midlet;
    public static Graphics graphics;
    private static String statusText;
    private static Image modeImage;
    private static Image cachedImage;
    private static Image auxImage;
    private static Image badgeImage;
    private static Image arrowImage;
    private static Image frameImage;
    public static byte[] resourceData;
    private static int[] levelOffsets;
    public static int bufferSize;
    public static String[] labels;
    public static Animation gameState;
    private static Animation overlayAnimation;
    public static final byte[] rendererData;
    private static byte[] overlayData;
    private static int playerSlot;
    private static int currentRound;
    private static int lastRound;
    private static int splitRound;
    private static int[] teamStats;
    private static int teamCount;
    private static int extraTeamCount;
    private static int slotCount;
    private static byte[] teamOrder;
    private static byte[] pendingFixtures;
    private static byte modeFlags;
    private static boolean eliminated;
    private static int treeDepth;
    private static byte[] bracketData;
    private static int[] opponentIds;
    private static boolean firstLeg;
    private static int[] results;
    public static int pendingCount;
    public static String messageText;
    private static short[] menuItems;
    private static int selectedIndex;
    private static int shownIndex;
    private static int nextState;
    public static int lastState;
    private static int reservedIndex;
    private static int workValue;
    private static String infoText;
    public static short gameMode;
    private static int stepCount;
    private static int stepLimit;
    private static String[] teamNames;
    private static int frameCount;
    public static int selectedTeam;
    private static int tickCount;
    private static int[] teamResults;
    public static int[][] teamInfo;
    private static String[] teamNamePairs;
    private static int layoutX;
    private static int layoutY;
    private static int layoutWidth;
    private static int layoutHeight;
    private static int layoutStep;
    private static int layoutLimit;
    private static int scrollTop;
    private static int scrollBottom;
    private static int scrollOffset;
    private static int scrollLimit;
    private static int pendingAction;
    private static int menuStyle;
    private static int panelStyle;
    private static int titleLabel;
    private static int infoHeight;
    public static int pendingAction2;
    public static int pendingScreen;
    private static int recordStage;
    private static int recordCount;
    private static int recordPoints;
    public static boolean linkActive;

    private static final void enterMenu() {
        drawBackground(0, 6715272);
        int labelIndex;
        // Below link state 6, only label 305 is shown and no packet is read.
        if (BluetoothLink.getLinkState() < 6) {
            labelIndex = 305;
            pendingAction2 = -1;
            pendingScreen = 317;
        } else {
            drawParticles();
            labelIndex = 309;
            int expected = workValue;
            boolean matched;
            if (BluetoothLink.isDataReady()) {
                byte[] packet;
                if (!BluetoothLink.receive(packet = new byte[5])) {
                    // The first byte must echo the current link state. Otherwise the packet is
                    // sent back, and the link is shut down if send returns true.
                    if (packet[0] == BluetoothLink.getLinkState()) {
                        // 32-bit little-endian value sent by the peer
                        matched = expected == (packet[1] & 0xff | (packet[2] & 0xff) << 8 | (packet[3] & 0xff) << 16
                                | (packet[4] & 0xff) << 24);
                    } else {
                        if (BluetoothLink.send(packet)) {
                            BluetoothLink.shutdown();
                            linkActive = false;
                        }
                        matched = false;
                    }
                } else {
                    // A true result from receive shuts the link down and counts as no match.
                    BluetoothLink.shutdown();
                    linkActive = false;
                    matched = false;
                }
            } else {
                matched = false;
            }

            if (matched) {
                pendingAction2 = -1;
                setState(-1);
            } else if (nextState != 70 && nextState != 7) {
                pendingAction2 = 4;
            } else {
                pendingAction2 = 0;
            }

            pendingScreen = -1;
        }

        updateSoftKeyActions();
        DrawText(labels[labelIndex], '|', 88, 110, 3, -1);
        drawSoftKeys();
        // Action 1 with pendingAction2 = 4 moves on to nextState. fixedIndex is set only when that
        // state is 64.
        if (pendingAction == 1 && pendingAction2 == 4) {
            GameState.fixedIndex = nextState == 64;
            setState(nextState);
            return;
        }

        if (pendingAction == 1 || pendingAction == 0) {
            resetScreen(true);
            setState(5);
        }
    }

    private static final void drawMenuScreen() {
        updateSoftKeyActions();
        handleInput(true);
        drawBackground(0, 6715272);
        prepareMenu(66, menuStyle);
        drawItemList((String[]) null);
        drawSoftKeys();
    }

    private static final void loadRoundLabels() {
        menuItems = menuTables[36];
        if (gameMode == 64) {
            titleLabel = 25;
            setSlotLabel(29, 49);
            setSlotLevel(29, 41);
            setSlotLevel(30, 7);
            byte[] record;
            // Byte 0 is shown one higher than stored, and byte 8 offsets into labels from 28.
            recordStage = (record = loadRecordBytes("fkcp"))[0] & 0xff;
            recordCount = record[1] & 0xff;
            // The points are stored big-endian. Bytes 0x01, 0x2C give 300.
            recordPoints = ((record[2] & 0xff) << 8) + (record[3] & 0xff);
            infoText = new StringBuffer().append(labels[23]).append(' ').append(recordStage + 1).append(" - ").append(labels[44])
                    .append(' ').append(recordCount).append('|').append(labels[40]).append(' ').append(recordPoints).append(" - ")
                    .append(labels[27]).append(' ').append(labels[28 + (record[8] & 0xff)]).toString();
        } else if (gameMode == 8192) {
            titleLabel = 166;
            setSlotLabel(29, 314);
            setSlotLevel(29, 83);
            setSlotLevel(30, 83);
            infoText = null;
        } else {
            releaseBuffers2();
            setIconForMode();
            bufferSize = -1;
            byte[] record;
            if (gameMode == 1024) {
                record = loadRecordBytes("cup");
            } else if (gameMode == 512) {
                record = loadRecordBytes("lg");
            } else if (gameMode == 2048) {
                record = loadRecordBytes("sc");
            } else {
                record = loadRecordBytes("uefa");
            }

            // The high nibble picks the label format and the low nibble picks the zone label,
            // labels[114 + zone]. A first byte of 0x23 gives format 2 and zone 3.
            byte format = (byte) ((record[0] & 0xf0) >> 4);
            int zone = record[0] & 0xf;
            currentRound = record[1] & 0xff;
            modeFlags = record[2];
            String roundText = new StringBuffer().append(labels[108]).append(' ').append(String.valueOf(currentRound + 1)).toString();
            switch (format) {
                case 1:
                    if (gameMode == 512) {
                        infoText = new StringBuffer().append(labels[64]).append(" - ").append(roundText).toString();
                        break;
                    }
                    infoText = new StringBuffer().append(labels[377]).append(" - ").append(roundText).toString();
                    break;
                case 2:
                    // The shift binds looser than the arithmetic, so this is 16 >> (currentRound -
                    // 2). Round 3 gives 8 and round 4 gives 4.
                    infoText = new StringBuffer().append(labels[104]).append('|').append(buildStatusText(16 >> currentRound - 3 + 1, 3, roundText)).toString();
                    break;
                case 3:
                    infoText = new StringBuffer().append(labels[103]).append('|').append(buildStatusText(8 >> currentRound - 3 + 1, 3, roundText)).toString();
                    break;
                case 4:
                    // This reads as 16 >> (currentRound - 5), so round 6 gives 8. In case 5, 32 >>
                    // (currentRound - 5) gives 16 for the same round.
                    infoText = new StringBuffer().append(labels[447]).append('|').append(buildStatusText(16 >> currentRound - 6 + 1, 6, roundText)).toString();
                    break;
                case 5:
                    infoText = new StringBuffer().append(labels[448]).append('|').append(buildStatusText(32 >> currentRound - 6 + 1, 6, roundText)).toString();
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                    if (gameMode == 1024) {
                        // This reads as 16 >> (currentRound + 1), so round 0 gives 8 and round 1
                        // gives 4.
                        infoText = new StringBuffer().append(labels[98 + (format - 6)]).append('|').append(buildStatusText(16 >> currentRound + 1, 0, roundText))
                                .toString();
                        break;
                    }
                    infoText = new StringBuffer().append(labels[64]).append(" - ").append(roundText).toString();
                    break;
                default:
                    if (gameMode == 512) {
                        infoText = new StringBuffer().append(labels[268]).append(" - ").append(roundText).toString();
                        break;
                    }
                    infoText = new StringBuffer().append(labels[379]).append(" - ").append(roundText).toString();
                    break;
            }

            // '|' is the separator passed to DrawText when this text is drawn.
            infoText = new StringBuffer().append(infoText).append('|').append(labels[113]).append(' ').append(labels[zone + 114])
                    .toString();
            if (gameMode == 4096) {
                modeImage = null;
                loadModeImage();
            }

            // 0x1400 covers modes 1024 and 4096.
            if ((gameMode & 0x1400) != 0) {
                if (gameMode == 1024) {
                    setSlotLabel(29, 313);
                } else {
                    setSlotLabel(29, 316);
                }

                if ((modeFlags & 1) != 0) {
                    setSlotLevel(30, 38);
                } else if ((modeFlags & 0x10) != 0) {
                    setSlotLevel(30, 31);
                } else {
                    setSlotLevel(30, 36);
                }
            } else if (gameMode == 2048 && currentRound == 15) {
                setSlotLabel(29, 315);
                setSlotLevel(30, 55);
            } else {
                setSlotLabel(29, 315);
                setSlotLevel(30, 37);
            }

            setSlotLevel(29, 27);
            teamInfo[0] = null;
            teamInfo[1] = null;
        }

        initItemList(65);
        selectedIndex = 1;
        pendingScreen = 317;
        pendingAction2 = 4;
    }

    private static final void drawRoundInfo() {
        updateSoftKeyActions();
        handleInput(true);
        drawBackground(0, 6715272);
        prepareMenu(titleLabel, menuStyle);
        String text;
        // Item 30 shows the round summary. infoText is null in mode 8192, and then no panel is
        // drawn.
        if (menuItems[selectedIndex] == 30) {
            text = infoText;
        } else if (gameMode == 64) {
            text = labels[46];
        } else {
            text = labels[312];
        }

        if (text != null) {
            // The panel height follows the measured text plus 10, and the separators frame it
            // above and below.
            infoHeight = TextWidth(text) + 10;
            graphics.setColor(13421772);
            graphics.fillRect(0, 160, 176, infoHeight);
            DrawText(text, '|', 88, 165, 17, -1);
            drawSeparator(157);
            drawSeparator(160 + infoHeight);
        }

        drawItemList((String[]) null);
        drawSoftKeys();
    }

    private static final void resetBracket() {
        // Sound is stopped only if bufferSize is still 4, before it is reset below.
        if (4 == bufferSize) {
            SoundMidlet.requestStop();
        }

        currentRound = 0;
        if (gameMode == 4096) {
            modeImage = null;
        }

        bufferSize = -1;
        loadModeImage();
        setIconForMode();
        teamResults[selectedTeam] = -1;
        switch (gameMode) {
            case 512:
                menuItems = menuTables[38];
                break;
            case 1024:
                menuItems = menuTables[37];
                break;
            case 2048:
                menuItems = menuTables[39];
                break;
            case 4096:
                menuItems = menuTables[40];
                // The badge animation starts from zero width.
                workValue = 0;
                break;
            default:
                break;
        }

        initItemList(65);
        shownIndex = selectedIndex;
        pendingAction2 = 4;
    }

    private static final void drawBracketAnimation() {
        updateSoftKeyActions();
        handleInput(true);
        drawBackground(0, 6715272);
        prepareMenu(titleLabel, menuStyle);
        if (gameMode == 4096) {
            // widen the badge while the selection is unchanged, shrink it before switching
            if (menuItems[selectedIndex] == menuItems[shownIndex]) {
                // Growing by 7 from 0 passes 63 and lands on 70, which the check below treats as
                // full width.
                if (workValue < 69) {
                    workValue += 7;
                }
            } else if (workValue > 0) {
                // The badge shrinks by 15 per frame. shownIndex changes only once workValue is no
                // longer positive, so a new badge starts narrow.
                workValue -= 15;
            } else {
                shownIndex = selectedIndex;
            }

            if (workValue >= 69) {
                // Each badge occupies a 70-pixel row band selected by shownIndex.
                graphics.drawRegion(badgeImage, 0, shownIndex * 70, 69, 70, 0, 88, 180, 33);
            } else if (workValue > 0) {
                // This is (176 - workValue) >> 1, centring the strip. workValue 35 gives left 70.
                int left = 176 - workValue >> 1;
                int column = workValue;
                while (column-- > 0) {
                    // One-pixel columns sample source column column * 69 / workValue, squeezing
                    // the 69-wide badge. At 35, the last column reads source 67.
                    graphics.drawRegion(badgeImage, column * 69 / workValue, shownIndex * 70, 1, 70, 0, left + column, 180, 36);
                }
            }
        }

        drawItemList((String[]) null);
        drawSoftKeys();
    }

    private static final void selectBracketSet() {
        teamResults[selectedTeam] = -1;
        if (lastState == 34) {
            if (gameMode == 1024) {
                menuItems = menuTables[42];
            } else {
                menuItems = menuTables[43];
            }
        } else {
            menuItems = menuTables[41];
        }

        initItemList(65);
        pendingAction2 = 4;
    }

    private static final void drawSetupScreen() {
        updateSoftKeyActions();
        handleInput(true);
        drawBackground(0, 6715272);
        if (gameMode == 1024) {
            prepareMenu(356, menuStyle);
        } else {
            prepareMenu(358, menuStyle);
        }

        drawItemList((String[]) null);
        drawSoftKeys();
    }

    private static final void shuffleTeams() {
        pendingScreen = 365;
        pendingAction2 = 4;
        applyStage(false);
        setPopupStyle(titleLabel, 2);
        initGridLayout((byte) -1);
        // Each slot keeps three ints in teamStats: the team id and two further values. The player
        // lands in a random slot.
        int statIndex = (playerSlot = RandomSource.nextInt(0, teamCount)) * 3;
        teamStats[statIndex] = teamInfo[selectedTeam][0];
        teamStats[statIndex + 1] = teamInfo[selectedTeam][1];
        teamStats[statIndex + 2] = teamInfo[selectedTeam][3];
        (teamNames = new String[slotCount])[playerSlot] = teamNamePairs[(selectedTeam << 1) + 1];
        int playerTeam = teamStats[playerSlot * 3];
        openResource("/m");
        loadLevelData(1189, 919);
        closeStream();
        int levelKind;
        if ((levelKind = getLevelKind()) == -1) {
            levelKind = 6;
        }

        // Each level block holds a one-byte count followed by that many two-byte big-endian team
        // ids. Kind -1 falls back to block 6.
        int readPos = levelOffsets[levelKind] + 1;
        int poolSize;
        int[] pool;
        if (options[18] == 0) {
            pool = new int[poolSize = resourceData[levelOffsets[levelKind]] & 0xff];
            for (int n = 0; n < poolSize; n++) {
                pool[n] = (resourceData[readPos++] & 0xff) << 8 | resourceData[readPos++] & 0xff;
            }

            // Opponents are drawn first and marked -1, so the later slot picks cannot repeat them.
            if (gameMode == 2048) {
                int n = teamCount;
                while (n-- > 0) {
                    int pick;
                    int team;
                    do {
                        pick = RandomSource.nextInt(0, poolSize);
                    } while ((team = pool[pick]) == -1 || team == playerTeam);
                    opponentIds[n] = team;
                    pool[pick] = -1;
                }
            }
        } else {
            int available = resourceData[levelOffsets[levelKind]] & 0xff;
            int needed;
            if (gameMode == 2048) {
                needed = teamCount << 1;
            } else {
                needed = slotCount;
            }

            pool = new int[poolSize = slotCount - 1];
            // Only blocks other than 6 skip ahead, and they skip 'available' two-byte entries when
            // there are more than needed.
            if (available > needed && levelKind != 6) {
                readPos += available << 1;
            }

            // Only needed - 1 teams are read, because the player's own team fills the remaining
            // slot.
            for (int n = 0; n < needed - 1; n++) {
                int team;
                // skip the player's own team
                while ((team = (resourceData[readPos++] & 0xff) << 8 | resourceData[readPos++] & 0xff) == playerTeam) {}
                if (gameMode != 2048) {
                    pool[n] = team;
                } else if (n < teamCount) {
                    opponentIds[n] = team;
                } else {
                    pool[n - teamCount] = team;
                }
            }
        }

        openResource("/o");
        loadLevelData(0, 23252);
        closeStream();
        int slot = slotCount;
        // Team ids are copied into pool first. After the /o load, resourceData is indexed directly
        // by team id. A pick only ends on an unused entry that is not the player's team, so the
        // pool must hold enough of them.
        while (slot-- > 0) {
            if (slot != playerSlot) {
                int pick;
                int team;
                do {
                    pick = RandomSource.nextInt(0, poolSize);
                } while ((team = pool[pick]) == -1 || team == playerTeam);
                int base = slot * 3;
                teamStats[base] = team;
                teamStats[base + 1] = resourceData[team] & 0xff;
                // The 24-bit big-endian value starts 113 bytes after the team id. Bytes 1, 2, 3
                // give 66051.
                teamStats[base + 2] = (resourceData[team + 113] & 0xff) << 16 | (resourceData[team + 113 + 1] & 0xff) << 8
                        | resourceData[team + 113 + 2] & 0xff;
                teamNames[slot] = readUtfString(team);
                pool[pick] = -1;
            }
        }

        releaseBuffers();
    }

    private static final void drawTitleScreen() {
        // With nothing pending, the screen proceeds as if action 0 were chosen.
        if (pendingCount <= 0) {
            pendingAction = 0;
        } else {
            updateSoftKeyActions();
        }

        if (pendingAction == 1) {
            releaseBuffers2();
            setState(-1);
        } else if (pendingAction == 0) {
            // 0xa00 covers modes 512 and 2048.
            if ((gameMode & 0xa00) != 0) {
                setState(37);
            } else if ((modeFlags & 1) != 0) {
                setState(38);
            } else {
                setState(36);
            }
        }

        drawBackground(0, 6715272);
        drawLogo(0, 110, 6);
        graphics.drawImage(arrowImage, 88, 110, 3);
        // The overlay renderer is used only for the popup frame. gameState is restored before the
        // soft keys.
        initRenderer(overlayAnimation, overlayData);
        drawPopupFrame(110, false);
        initRenderer(gameState, rendererData);
        drawSoftKeys();
    }

    private static final void loadLogo() {
        pendingScreen = 317;
        pendingAction2 = 4;
        openResource("/k");
        frameImage = createImageAt(14264, 1843);
        releaseBuffers();
        System.gc();
    }

    private static final void drawCupSelection() {
        updateSoftKeyActions();
        if (pendingAction == 1) {
            setState(-1);
        } else if (pendingAction == 0) {
            if (results != null && !eliminated) {
                setState(31);
            } else {
                setState(39);
            }
        }

        drawBackground(0, 6715272);
        prepareMenu(102, panelStyle);
        // Sizes the panel from the tree depth. Depth 3 gives width 142 and height 17 + 96 + 48 +
        // 24 = 185, centred on (88, 110).
        int width = treeDepth * 14 + 100;
        int height = 17;
        for (int level = 0; level < treeDepth; level++) {
            height += 96 >> level;
        }

        int left = 88 - (width >> 1);
        int top = 110 - (height >> 1);
        drawPanel(left, top, width, height);
        graphics.setColor(2236962);
        graphics.fillRect(left, top, width, height);
        graphics.setColor(6710886);
        graphics.fillRect(59, 110, 58, 1);
        drawTreeNode(59, 110, 0, 0, treeDepth, false);
        drawTreeNode(117, 110, 0, 0, treeDepth, true);
        // The clip shows one 44-pixel frame of the vertical strip. Shifting the image up by frame
        // * 44 selects which frame.
        graphics.setClip(68, 88, 39, 44);
        Graphics target = graphics;
        Image image = frameImage;
        int frame;
        switch (bufferSize) {
            case 2:
                frame = 2;
                break;
            case 3:
                frame = 3;
                break;
            case 4:
                frame = 0;
                break;
            case 5:
                frame = 1;
                break;
            default:
                frame = 4;
                break;
        }

        target.drawImage(image, 88, 88 - frame * 44, 17);
        // The clip is restored to the full 176×220 screen before the soft keys are drawn.
        graphics.setClip(0, 0, 176, 220);
        drawSoftKeys();
    }

    private static final void centerSelection() {
        if (gameMode == 512) {
            workValue = 6;
        } else {
            workValue = 5;
        }

        int position = 0;
        for (int n = 0; n < teamCount; n++) {
            if (teamOrder[n] == playerSlot) {
                position = n;
                break;
            }
        }

        scrollTop = 0;
        // This gives two rows above the player for both 5 and 6 visible rows. With teamCount 20
        // and 5 rows, position 10 shows rows 8 to 13 and position 19 shows 15 to 20. teamCount
        // should be at least workValue.
        int half = workValue >> 1;
        if ((workValue & 1) == 0) {
            half--;
        }

        if (position >= half) {
            if (position < teamCount - 1 - half) {
                scrollTop = position - half;
            } else {
                scrollTop = teamCount - workValue;
            }
        }

        scrollBottom = scrollTop + workValue;
        pendingAction2 = 4;
        if (currentRound == lastRound && pendingFixtures == null) {
            pendingScreen = -1;
        } else {
            pendingScreen = 317;
        }

        ensureTeamNames();
    }

    private static final void drawTeamList() {
        updateSoftKeyActions();
        if (pendingAction == 1) {
            setState(-1);
        } else if (pendingAction == 0) {
            // This tests only the top nine bits of results[0].
            if (results != null && (results[0] & ~0x7fffff) >>> 23 != 0 && currentRound < lastRound) {
                setState(31);
            } else {
                setState(39);
            }
        } else if ((keyStates[8] & 0x201) != 0 && scrollTop > 0) {
            // scrollBottom always stays scrollTop + workValue.
            scrollBottom = --scrollTop + workValue;
        } else if ((keyStates[8] & 0x8002) != 0 && scrollBottom < teamCount) {
            scrollBottom = ++scrollTop + workValue;
        }

        drawBackground(0, 6715272);
        prepareMenu(270, menuStyle);
        int listTop;
        int barTop;
        int barBottom;
        if (gameMode == 2048) {
            String prefix = new StringBuffer().append(labels[118]).append(' ').toString();
            String legText;
            if (firstLeg) {
                legText = new StringBuffer().append(prefix).append(String.valueOf(1)).toString();
            } else {
                legText = new StringBuffer().append(prefix).append(String.valueOf(2)).toString();
            }

            drawTab(1, 0, 35, 151, 0, false);
            drawText(legText, 88, 41, 3);
            listTop = 48;
            barTop = 41;
            barBottom = 185;
        } else {
            listTop = 35;
            barTop = 28;
            barBottom = 196;
        }

        drawScoreTable(workValue, listTop);
        drawScrollBar(teamCount, 168, barTop, barBottom, 1);
        drawSoftKeys();
    }

    private static final void resetSelection2() {
        selectedIndex = 0;
        // Rounds down to the player's group of four. Slot 13 gives 12.
        scrollTop = playerSlot >> 2 << 2;
        pendingScreen = 317;
        pendingAction2 = 4;
        ensureTeamNames();
    }

    private static final void handleDrawSelection() {
        int groupCount = teamCount >> 2;
        updateSoftKeyActions();
        if (pendingAction == 1) {
            setState(-1);
        } else if (pendingAction == 0) {
            if (currentRound != splitRound) {
                if (results != null && !eliminated) {
                    setState(31);
                } else {
                    setState(39);
                }
            } else {
                if (!eliminated) {
                    if ((modeFlags & 2) != 0) {
                        // random draw: pair group winners with runners-up
                        int qualified = (teamCount >> 1) + extraTeamCount;
                        int groupWinners = teamCount >> 2;
                        int half;
                        int[] firstPlaced = new int[half = qualified >> 1];
                        int[] secondPlaced = new int[half];
                        for (int n = 0; n < groupWinners; n++) {
                            firstPlaced[n] = teamOrder[n << 2];
                            secondPlaced[n] = teamOrder[(n << 2) + 1];
                        }

                        for (int n = 0; n < extraTeamCount >> 1; n++) {
                            // Extra qualifiers are numbered after the group teams, in pairs:
                            // teamCount + 2n as a winner and teamCount + 2n + 1 as a runner-up.
                            firstPlaced[groupWinners + n] = teamCount + (n << 1);
                            secondPlaced[groupWinners + n] = teamCount + (n << 1) + 1;
                        }

                        int pairCount = qualified >> 1;
                        String[] names = new String[qualified];
                        int[] stats = new int[qualified * 3];
                        teamOrder = new byte[qualified];
                        int player = playerSlot;
                        // Seeding with the player's slot makes the same slot produce the same draw
                        // every time.
                        RandomSource.setSeed((long) playerSlot);
                        for (int pair = 0; pair < pairCount - 2; pair++) {
                            int slot = pair << 1;
                            int firstPick;
                            int firstTeam;
                            do {
                                firstPick = RandomSource.nextInt(0, half);
                            } while ((firstTeam = firstPlaced[firstPick]) == -1);
                            firstPlaced[firstPick] = -1;
                            int secondPick;
                            int secondTeam;
                            do {
                                secondPick = RandomSource.nextInt(0, half);
                            } while ((secondTeam = secondPlaced[secondPick]) == -1 || firstPick == secondPick);
                            secondPlaced[secondPick] = -1;
                            teamOrder[slot] = (byte) slot;
                            copyTeamEntry(firstTeam, slot, names, stats, player);
                            teamOrder[slot + 1] = (byte) (slot + 1);
                            copyTeamEntry(secondTeam, slot + 1, names, stats, player);
                        }

                        // the last two pairs are placed from the leftovers so no team meets its own group
                        int[] lastFirst = {-1, -1};
                        int firstCount = 0;
                        int[] lastSecond = {-1, -1};
                        int secondCount = 0;
                        for (int n = 0; n < pairCount; n++) {
                            if (firstPlaced[n] != -1) {
                                lastFirst[firstCount] = firstPlaced[n];
                                firstPlaced[n] = -1;
                                if (secondPlaced[n] != -1) {
                                    // A winner and runner-up left at the same index go to
                                    // different last pairs. A runner-up already waiting in the
                                    // other pair moves across to make room.
                                    if (lastSecond[1 - firstCount] != -1) {
                                        lastSecond[firstCount] = lastSecond[1 - firstCount];
                                    } else {
                                        secondCount = firstCount;
                                    }
                                    lastSecond[1 - firstCount] = secondPlaced[n];
                                    secondPlaced[n] = -1;
                                }
                                firstCount++;
                            } else if (secondPlaced[n] != -1) {
                                lastSecond[secondCount++] = secondPlaced[n];
                                secondPlaced[n] = -1;
                            }
                        }

                        int entry = 0;
                        for (int pair = pairCount - 2; pair < pairCount; pair++) {
                            int slot = pair << 1;
                            teamOrder[slot] = (byte) slot;
                            copyTeamEntry(lastFirst[entry], slot, names, stats, player);
                            teamOrder[slot + 1] = (byte) (slot + 1);
                            copyTeamEntry(lastSecond[entry++], slot + 1, names, stats, player);
                        }

                        initTeamTable(qualified, names, stats);
                        bracketData = null;
                        // This clears bits 1 and 8 and sets 0x10 and 0x20. Bit 0x10 sends the next
                        // step to state 30.
                        modeFlags = (byte) (modeFlags & ~9 | 0x10 | 0x20);
                    } else {
                        options[14] = 1;
                        int qualified;
                        int[] order = new int[qualified = (teamCount >> 1) + extraTeamCount];
                        int pos = 0;
                        // Each block of 8 is two groups of four. A winner meets the other group's
                        // runner-up, with the runners-up in the second half. With teamCount 16, n
                        // = 0 fills order 0, 1, 4 and 5 from teamOrder 0, 5, 1 and 4. teamCount
                        // must be a multiple of 8.
                        for (int n = 0; n < teamCount; n += 8) {
                            order[pos] = teamOrder[n];
                            order[pos + 1] = teamOrder[n + 5];
                            order[pos + (qualified >> 1)] = teamOrder[n + 1];
                            order[pos + (qualified >> 1) + 1] = teamOrder[n + 4];
                            pos += 2;
                        }

                        String[] names = new String[qualified];
                        int[] stats = new int[qualified * 3];
                        int player = playerSlot;
                        for (int n = 0; n < qualified; n++) {
                            copyTeamEntry(order[n], n, names, stats, player);
                        }

                        initTeamTable(qualified, names, stats);
                        teamOrder = null;
                        modeFlags &= ~9;
                    }

                    if ((modeFlags & 0x10) != 0) {
                        setState(30);
                    } else {
                        setState(36);
                    }

                    compactItems(true);
                    pushStartStates();
                    return;
                }

                setState(39);
            }
        } else if ((keyStates[8] & 0x804) != 0) {
            if ((scrollTop -= 4) < 0) {
                // Stepping back from the first group wraps to the last group's start. With 8
                // groups that is 28.
                scrollTop = groupCount - 1 << 2;
            }
        } else if ((keyStates[8] & 0x2008) != 0 && (scrollTop += 4) > groupCount - 1 << 2) {
            scrollTop = 0;
        }

        drawBackground(0, 6715272);
        prepareMenu(102, menuStyle);
        drawTab(1, 0, 45, 151, 0, false);
        // Every four slots form one group lettered from 'A'. scrollTop 12 shows group 'D'.
        char groupLetter = (char) (65 + (scrollTop >> 2));
        drawText(new StringBuffer().append(labels[178]).append(' ').append(groupLetter).toString(), 88, 51, 3);
        drawSelector(0, 50, 118, 48);
        drawScoreTable(4, 58);
        drawSoftKeys();
    }
}
