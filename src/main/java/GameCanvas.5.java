import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends Canvas
implements Runnable {
    public static Graphics graphics;
    public static Image logoImage;
    private static Image bannerImage2;
    private static Image enemyImage;
    private static Image bulletImage;
    private static Image coinImage;
    private static Image doorImage;
    private static Image bulletImageTab1;
    private static Image bulletImageTab2;
    private static Image arrowImage2;
    private static Image arrowImage3;
    private static Image footerImage;
    public static Image[] thumbnails;
    private static Image cardSheet;
    public static String[] labels;
    public static Animation gameState;
    private static Animation effectAnim;
    public static final byte[] fontData;
    private static byte[] charWidths2;
    public static int barThickness;
    private static int pageIndex;
    private static int lastInput;
    private static int[] cellInfo;
    private static int bestScore;
    private static byte[] orderList;
    private static byte optionFlags;
    private static byte[] recordBuffer;
    // Each entry: low 20 bits hold a position, bits 20-22 flags, bits from 23 up a counter.
    private static int[] bonusList;
    public static int pendingCount;
    private static int itemNeedsAlignment;
    private static int animCount;
    public static String currentLabel;
    public static int coinsCollected;
    public static int livesLeft;
    // Seven values per entry: points, wins, draws, losses, scored, conceded, difference.
    private static short[] cellStates;
    private static final int[][] frameTable;
    private static final int[] cellSizes;
    private static final int[] idTable;
    private static int scrollIndex;
    public static short gameFlags;
    public static int currentIndex;
    private static final int barHeight;
    public static int activeSlot2;
    public static int[][] slotData;
    private static String[] errorLabels;
    private static int scrollTop;
    private static int scrollEnd;
    public static int pendingAction2;
    public static int pendingScreen;
    private static byte[] edgeBytes;
    private static int[] colorIndex;
    public static final int[] layoutTable;
    private static final int[] indexBuffer;
    private static final int[] channelLimits;
    public static final int[] keyStates;
    public static Actor[] cells;

    // Orders the entries by points, then difference, then scored; a head-to-head record may decide ties.
    private static final void sortCells(int first, int end) {
        int usedMask = 0;
        for (int position = first; end != position; ++position) {
            // Points are never negative, so the -1 start lets the first unused entry be taken.
            short bestPoints = -1;
            short bestDifference = -128;
            short bestScored = -1;
            int bestIndex = -1;
            for (int candidate = first; end != candidate; ++candidate) {
                // Taken entries are tracked as bits of one int, so indices must stay below 32;
                // Java masks the shift count, so index 32 would alias index 0.
                if ((usedMask & 1 << candidate) != 0) continue;
                int base = candidate * 7;
                short points = cellStates[base];
                short difference = cellStates[base + 6];
                short scored = cellStates[base + 4];
                if (points > bestPoints) {
                    bestPoints = points;
                    bestDifference = difference;
                    bestScored = scored;
                    bestIndex = candidate;
                } else if (points == bestPoints) {
                    boolean preferCandidate = false;
                    if ((optionFlags & 2) != 0 && pageIndex == lastInput - 1) {
                        int group = bestIndex >> 2;
                        // Groups of four entries share an 18-byte head-to-head block; bestIndex
                        // was picked at an earlier candidate, so the last term never goes
                        // negative. Example: bestIndex 5 gives group 1 and record 18 +
                        // edgeBytes[1] + (candidate - 6) * 3.
                        int record = group * 18 + edgeBytes[bestIndex - (group << 2)] + (candidate - bestIndex - 1) * 3;
                        preferCandidate = recordBuffer[record] < 0 || recordBuffer[record + 1] < 0 || recordBuffer[record + 2] < 0;
                    }
                    if (preferCandidate || difference > bestDifference) {
                        bestDifference = difference;
                        bestScored = scored;
                        bestIndex = candidate;
                    } else if (difference == bestDifference && scored > bestScored) {
                        bestScored = scored;
                        bestIndex = candidate;
                    }
                }
            }
            orderList[position] = (byte)bestIndex;
            usedMask |= 1 << bestIndex;
        }
    }

    /**
     * first and second are already base offsets (index * 7), not entry indices. A win gives 3
     * points, a draw 1.
     */
    private static final void applyCellDelta(int first, int second, short firstScore, short secondScore) {
        cellStates[first + 4] += firstScore;
        cellStates[first + 5] += secondScore;
        cellStates[first + 6] += firstScore;
        cellStates[first + 6] -= secondScore;
        cellStates[second + 4] += secondScore;
        cellStates[second + 5] += firstScore;
        cellStates[second + 6] += secondScore;
        cellStates[second + 6] -= firstScore;
        if (firstScore > secondScore) {
            cellStates[first + 1]++;
            cellStates[first] += 3;
            cellStates[second + 3]++;
        } else if (secondScore > firstScore) {
            cellStates[second + 1]++;
            cellStates[second] += 3;
            cellStates[first + 3]++;
        } else {
            cellStates[second + 2]++;
            cellStates[second]++;
            cellStates[first + 2]++;
            cellStates[first]++;
        }
    }

    private static final byte[] buildPairPattern(int count) {
        byte[] forward = new byte[count];
        byte[] backward = new byte[count];
        byte[] pairs = new byte[count << 1];
        // Rotating the start by pageIndex gives a new pairing each round, with entry 0 fixed.
        // Example: count 4 and pageIndex 0 give pairs 0-7, 1-6, 2-5, 3-4; pageIndex 1 gives 0-6,
        // 7-5, 1-4, 2-3.
        byte next = (byte)((count << 1) - pageIndex % (count << 1));
        forward[0] = 0;
        for (int i = 1; i < count; ++i) {
            // Values wrap from 2*count back to 1, so 0 is never reused and 2*count never appears.
            // next is a byte, so count must stay below 64.
            if (next == count << 1) {
                next = 1;
            }
            forward[i] = next++;
        }
        int index = count;
        while (index-- > 0) {
            if (next == count << 1) {
                next = 1;
            }
            backward[index] = next++;
        }
        for (int i = 0; i < count; ++i) {
            if ((optionFlags & 8) != 0) {
                pairs[i << 1] = backward[i];
                pairs[(i << 1) + 1] = forward[i];
                continue;
            }
            pairs[i << 1] = forward[i];
            pairs[(i << 1) + 1] = backward[i];
        }
        return pairs;
    }

    /**
     * Reads bestScore records of six bytes each: wins and draws unsigned, then scored and conceded
     * as big-endian 16-bit. Returns the offset just past them.
     */
    private static final int readCells(byte[] data, int offset) {
        for (int i = 0; bestScore != i; ++i) {
            short wins = (short)(data[offset++] & 255);
            short draws = (short)(data[offset++] & 255);
            short scored = (short)((data[offset++] & 255) << 8 | data[offset++] & 255);
            short conceded = (short)((data[offset++] & 255) << 8 | data[offset++] & 255);
            int base = i * 7;
            cellStates[base + 1] = wins;
            cellStates[base + 2] = draws;
            cellStates[base + 4] = scored;
            cellStates[base + 5] = conceded;
            // Losses are not stored; they are rebuilt as pageIndex minus wins and draws, so
            // pageIndex must hold the matches played.
            cellStates[base + 3] = (short)(pageIndex - wins - draws);
            cellStates[base] = (short)(wins * 3 + draws);
            cellStates[base + 6] = (short)(scored - conceded);
        }
        return offset;
    }

    /**
     * Mirror of readCells; wins and draws are truncated to one byte, and points, losses and
     * difference are recomputed on read.
     */
    private static final int writeCells(byte[] data, int offset) {
        for (int i = 0; bestScore != i; ++i) {
            int base = i * 7;
            data[offset++] = (byte)cellStates[base + 1];
            data[offset++] = (byte)cellStates[base + 2];
            short scored = cellStates[base + 4];
            data[offset++] = (byte)(scored >> 8);
            data[offset++] = (byte)scored;
            short conceded = cellStates[base + 5];
            data[offset++] = (byte)(conceded >> 8);
            data[offset++] = (byte)conceded;
        }
        return offset;
    }

    private static final void compactItems(boolean clearFlags) {
        if (bonusList == null) {
            return;
        }
        int length = bonusList.length;
        int kept = 0;
        for (int i = 0; i < length; ++i) {
            byte flags;
            int entry = bonusList[i];
            // Flags survive when bit 2 is set or both low bits are set; otherwise the three flag
            // bits are cleared. Entries whose flags and counter are then all zero are dropped.
            if (clearFlags && ((flags = (byte)((entry & 7340032) >> 20)) & 4) != 4 && (flags & 3) != 3) {
                entry &= -7340033;
            }
            if ((entry & -1048576) != 0) {
                bonusList[kept++] = entry;
            }
        }
        int[] compacted = new int[kept];
        System.arraycopy(bonusList, 0, compacted, 0, kept);
        bonusList = compacted;
    }

    private static final void rebuildItemRegions() {
        int homeBase = slotData[currentIndex][0];
        int awayBase = slotData[activeSlot2][0];
        int extraCount = GameState.actors[0] != null ? GameState.counts[0] + GameState.counts[1] : 0;
        for (int index = 0; extraCount + 16 != index; ++index) {
            int position;
            int bits;
            if (index < 16) {
                int flags = cells[itemNeedsAlignment + index].stateFlags;
                if (flags == 0) continue;
                // The base sits above the low four bits, which hold the slot.
                position = (homeBase << 4) + cells[itemNeedsAlignment + index].slot;
                // The result keeps only bits 0-2 after the mask below. Example: flags 9 becomes
                // 11, then 3; flags 8 becomes 9, then 1; flags 1 becomes 3, then 2.
                int marker = (flags & 4) == 4 || (flags & 3) == 3 ? 0 : (flags & 16) != 0 ? 4 : (((flags & 1) != 0 ? (flags |= 2) : flags) & 8) != 0 ? (flags | 1) : (flags & -2);
                bits = (marker & -25) << 20;
            } else {
                Actor actor = GameState.actors[index - 16];
                position = actor.owner == currentIndex ? (homeBase << 4) + actor.slot : (awayBase << 4) + actor.slot;
                // This is 1 in the counter field, so each actor on a position adds one to its
                // counter instead of replacing flags.
                bits = 8 << 20;
            }
            if (bonusList != null) {
                int length = bonusList.length;
                int entry = length;
                while (entry-- > 0) {
                    // Matches compare only the low 20 position bits.
                    if ((bonusList[entry] & 1048575) != position) continue;
                    if (index < 16) {
                        bonusList[entry] = bonusList[entry] & -7340033;
                        bonusList[entry] = bonusList[entry] | bits;
                        break;
                    }
                    // Adding rather than OR-ing lets several actors on one position accumulate in
                    // the counter.
                    bonusList[entry] = bonusList[entry] + bits;
                    break;
                }
                if (entry < 0) {
                    int[] previous = bonusList;
                    bonusList = new int[length + 1];
                    System.arraycopy(previous, 0, bonusList, 0, length);
                    bonusList[length] = bits | position;
                }
                continue;
            }
            bonusList = new int[1];
            bonusList[0] = bits | position;
        }
    }

    private static final void mergeItemHints(int[] hints, int firstCell, int secondCell) {
        // Only hints[0] and hints[1] decide the early return; the merged values come from hints[4]
        // to hints[9].
        if (hints[0] == 0 && hints[1] == 0) {
            return;
        }
        int count = bonusList == null ? 0 : bonusList.length;
        int firstBase = cellInfo[firstCell * 3];
        int secondBase = cellInfo[secondCell * 3];
        for (int i = 0; i < 6; ++i) {
            int value = hints[i + 4];
            if (value == 0) continue;
            // Indices 0-2 map to slots 10, 9, 8 of the first cell, indices 3-5 to the same slots
            // of the second.
            int position = i < 3 ? (firstBase << 4) + 10 - i : (secondBase << 4) + 10 - (i - 3);
            int entry;
            for (entry = 0; entry < count; ++entry) {
                if ((bonusList[entry] & 1048575) != position) continue;
                bonusList[entry] = bonusList[entry] + (value << 23);
                break;
            }
            if (entry != count) continue;
            int[] previous = bonusList;
            bonusList = new int[++count];
            // When the list was empty, previous is null, so the copy is skipped.
            if (entry != 0) {
                System.arraycopy(previous, 0, bonusList, 0, entry);
            }
            bonusList[entry] = value << 23 | position;
        }
    }

    // Moves the entry with the smallest counter to the end, repeatedly.
    private static final void sortItemsByKey() {
        if (bonusList == null) {
            return;
        }
        int last = bonusList.length;
        while (last-- > 1) {
            // Counters are read unsigned, so the list ends in descending counter order.
            int key = bonusList[last] >>> 23;
            int other = last;
            while (other-- > 0) {
                int otherKey = bonusList[other] >>> 23;
                if (key <= otherKey) continue;
                key = otherKey;
                int swap = bonusList[last];
                bonusList[last] = bonusList[other];
                bonusList[other] = swap;
            }
        }
    }

    public static final void setPopupStyle(int labelIndex, int style) {
        currentLabel = labels[labelIndex];
        livesLeft = style;
        switch (style) {
            case 1: {
                animCount = 23;
                pendingCount = 36;
                break;
            }
            case 2: {
                animCount = 17;
                pendingCount = 36;
                break;
            }
            case 3: {
                animCount = 26;
                pendingCount = 81;
                break;
            }
            case 4: {
                // The width grows with the text of labels[coinsCollected] plus a fixed margin.
                animCount = 17 + GameCanvas.measureText(labels[coinsCollected]) + 16;
                pendingCount = 36;
                break;
            }
            default: {
                animCount = 17;
                pendingCount = 54;
            }
        }
    }

    public static final void drawPopupFrame(int frame, boolean respectPause) {
        if (0 == pendingCount) {
            return;
        }
        // The offset shifts the animation phases: style 3 starts 36 frames later within its 81
        // frames, style 4 ends its phases 16 frames earlier.
        int offset = livesLeft == 3 ? 36 : (livesLeft == 4 ? -16 : 0);
        if (pendingCount - offset <= 36) {
            int height;
            if (pendingCount - offset >= 32) {
                // The band opens over four frames. Example: animCount 17 with pendingCount -
                // offset at 34 gives height 8.
                height = (36 - pendingCount + offset) * animCount / 4;
            } else {
                // Closing uses the raw pendingCount, so every style shrinks over its last four
                // frames.
                height = 4 < pendingCount ? animCount : pendingCount * animCount / 4;
            }
            int top = 110 - (height >> 1);
            int bottom = top + height;
            for (int row = top; row < bottom; ++row) {
                // Odd rows are shifted one pixel right, giving a striped band centred on y = 110.
                GameCanvas.graphics.drawImage(logoImage, row & 1, row, 20);
            }
            if (4 < pendingCount && pendingCount - offset < 32) {
                int width;
                if (pendingCount - offset >= 27) {
                    // The bars slide in over five frames. Example: pendingCount - offset at 30
                    // gives width 51.
                    width = (32 - pendingCount + offset << 7) / 5;
                } else {
                    width = 9 < pendingCount ? 128 : (pendingCount - 4 << 7) / 5;
                }
                graphics.setColor(13421772);
                graphics.fillRect(176 - width, top - 1, width, 1);
                graphics.fillRect(176 - width + 2, top - 3, width, 1);
                graphics.fillRect(0, bottom, width, 1);
                graphics.fillRect(0, bottom + 2, width - 2, 1);
                graphics.setColor(13369361);
                graphics.fillRect(176 - width + 1, top - 2, width, 1);
                graphics.fillRect(0, bottom + 1, width - 1, 1);
                // Text and images appear only between the slide-in and the closing slide-out of
                // the bars.
                if (9 < pendingCount && pendingCount - offset < 27) {
                    switch (livesLeft) {
                        case 1: {
                            graphics.drawImage(GameState.promptImage, 88, 110, 3);
                            break;
                        }
                        case 3: {
                            int upperY = top + (barThickness | 1);
                            int lowerY = bottom - 1 - barThickness;
                            graphics.drawImage(thumbnails[0], 15, upperY, 3);
                            graphics.drawImage(thumbnails[1], 161, lowerY, 3);
                            GameCanvas.drawText(errorLabels[0], 30, upperY, 6);
                            GameCanvas.drawText(errorLabels[2], 146, lowerY, 10);
                            break;
                        }
                        case 4: {
                            GameCanvas.initRenderer(effectAnim, charWidths2);
                            GameCanvas.drawText(currentLabel, 88, top + 8, 17);
                            int textY = top + 16 + barThickness;
                            GameCanvas.initRenderer(gameState, fontData);
                            GameCanvas.drawWrappedText(labels[coinsCollected], '|', 88, textY, 17, -1);
                            break;
                        }
                        default: {
                            GameCanvas.initRenderer(effectAnim, charWidths2);
                            GameCanvas.drawText(currentLabel, 88, 110, 3);
                            GameCanvas.initRenderer(gameState, fontData);
                        }
                    }
                }
            }
        }
        // While paused the frame is still drawn, but returning here stops the countdown.
        if (respectPause) {
            if (GameState.active) {
                return;
            }
        }
        // Style 4 holds at frame 10 until one of these keys is down, returning before the
        // decrement so the popup stays open.
        if (4 == livesLeft && 10 == pendingCount && 0 == (keyStates[8 + currentIndex] & 4144)) {
            pendingScreen = 317;
            pendingAction2 = -1;
            GameCanvas.drawSoftKeys();
            return;
        }
        if (4 == livesLeft && 10 == pendingCount) {
            SoundMidlet.queueTrack(2, false);
        }
        --pendingCount;
        if (32 == gameFlags) {
            if (0 == pendingCount) {
                if (4 == livesLeft) {
                    if (0 == GameState.stageNumber || 7 == GameState.stageNumber || 11 == GameState.stageNumber) {
                        GameState.restartGame();
                    }
                } else if (labels[418] == currentLabel) {
                    GameState.stageStart = ++GameState.stageNumber;
                    GameState.stageCurrent = GameState.stageNumber;
                    if (7 < GameState.stageNumber) {
                        GameState.finishGame();
                    } else {
                        GameState.nextStage();
                    }
                }
            } else if (27 == pendingCount && labels[418] == currentLabel) {
                SoundMidlet.queueTrack(9, false);
            }
        }
    }

    private static final void advanceScrollWindow(int first) {
        // idTable holds two ints per row, the second a group id; the window spans rows sharing the
        // group of the first row, assuming ids rise with the row.
        int groupId = idTable[((scrollTop = first) << 1) + 1];
        int index = scrollTop;
        while (index < barHeight) {
            if (idTable[(index << 1) + 1] > groupId) {
                scrollEnd = index;
                return;
            }
            ++index;
        }
        scrollEnd = barHeight;
    }

    private static final void rewindScrollWindow(int end) {
        scrollEnd = end;
        // This reads the group of row end - 1, so end must be at least 1.
        int groupId = idTable[(scrollEnd << 1) - 1];
        int index = scrollEnd;
        while (index-- > 0) {
            if (idTable[(index << 1) + 1] < groupId) {
                scrollTop = index + 1;
                return;
            }
        }
        scrollTop = 0;
    }

    private static final void stepScrollPosition(int itemCount, int columns, int rows, boolean clampAtEnd) {
        if ((keyStates[8] & 8200) != 0) {
            if (++scrollIndex % columns == 0) {
                scrollIndex -= columns;
            } else if (scrollIndex >= itemCount) {
                // Wrapping past the last item on a short final row returns to that row's start.
                // Example: 10 items in 4 columns, index 9 steps to 8.
                scrollIndex -= itemCount % columns;
            }
        } else if ((keyStates[8] & 2052) != 0) {
            if (scrollIndex % columns != 0) {
                --scrollIndex;
            } else if ((scrollIndex += columns - 1) >= itemCount) {
                scrollIndex = itemCount - 1;
            }
        } else if ((keyStates[8] & 33283) != 0) {
            if ((keyStates[8] & 513) != 0) {
                if (scrollIndex >= columns) {
                    if ((scrollIndex -= columns) < scrollTop) {
                        scrollTop -= columns;
                    }
                } else {
                    // From the top row the cursor wraps to the bottom row, or to the last item or
                    // the row above when that row is short.
                    if ((scrollIndex += columns * (rows - 1)) >= itemCount) {
                        if (clampAtEnd || rows > 4) {
                            scrollIndex = itemCount - 1;
                        } else {
                            scrollIndex -= columns;
                        }
                    }
                    if (rows > 4) {
                        // Four rows are visible, so wrapping to the bottom scrolls the window to
                        // its last four rows.
                        scrollTop = (rows - 4) * columns;
                    }
                }
            } else if ((scrollIndex += columns) < itemCount) {
                if (scrollIndex >= scrollEnd) {
                    scrollTop += columns;
                }
            } else if (clampAtEnd || rows > 4) {
                if (scrollIndex < rows * columns) {
                    scrollIndex = itemCount - 1;
                    if (rows > 4) {
                        scrollTop = (rows - 4) * columns;
                    }
                } else {
                    scrollIndex %= columns;
                    scrollTop = 0;
                }
            } else {
                scrollIndex %= columns;
                scrollTop = 0;
            }
            // scrollEnd is always four rows past scrollTop after a vertical move.
            scrollEnd = scrollTop + (columns << 2);
        }
    }

    private static final void drawTitleBar(int y, int inset, int width, boolean drawLeft) {
        graphics.setColor(13421772);
        graphics.fillRect(0, y, 176, 15);
        graphics.setColor(7829367);
        graphics.fillRect(0, y, 176, 1);
        graphics.fillRect(0, y + 15 - 1, 176, 1);
        graphics.setColor(2236962);
        if (drawLeft) {
            graphics.drawImage(bannerImage2, inset, y, 20);
            graphics.fillRect(inset + 11, y + 2, width, 11);
            graphics.drawRegion(bannerImage2, 0, 0, 11, 15, 3, inset + 11 + width, y, 20);
        }
        // The right pill is always drawn and mirrors the left one about the screen centre, ending
        // at 176 - inset.
        graphics.drawRegion(bannerImage2, 0, 0, 11, 15, 2, 165 - inset, y, 20);
        graphics.fillRect(165 - inset - width, y + 2, width, 11);
        graphics.drawRegion(bannerImage2, 0, 0, 11, 15, 1, 154 - inset - width, y, 20);
    }

    private static final void drawSeparator(int y) {
        graphics.setColor(6710869);
        graphics.fillRect(0, y, 176, 3);
        graphics.setColor(15658734);
        graphics.fillRect(0, y + 1, 176, 1);
    }

    private static final void drawTab(int style, int x, int y, int width, int tabWidth, boolean mirrored) {
        Image rightCap;
        Image leftCap;
        int shadow;
        int highlight;
        int light;
        int body;
        int outline;
        switch (style) {
            case 1: {
                leftCap = bulletImageTab1;
                rightCap = bulletImageTab2;
                outline = 15658734;
                body = 12255317;
                light = 14483558;
                highlight = 16716168;
                shadow = 10027076;
                break;
            }
            case 2: {
                leftCap = coinImage;
                rightCap = doorImage;
                outline = 1118481;
                body = 4473924;
                light = 5592405;
                highlight = 6710886;
                shadow = 3355443;
                break;
            }
            default: {
                leftCap = enemyImage;
                rightCap = bulletImage;
                outline = 2236962;
                body = 11184810;
                light = 13421772;
                highlight = 15658734;
                shadow = 7829367;
            }
        }
        int totalWidth = width + tabWidth;
        int tabShift = 0;
        int left = x;
        if (mirrored) {
            tabShift = tabWidth;
            left -= totalWidth;
        }
        graphics.setColor(outline);
        graphics.fillRect(left, y, totalWidth, 1);
        graphics.setColor(body);
        graphics.fillRect(left, y + 1, totalWidth, 8);
        graphics.setColor(light);
        graphics.fillRect(left, y + 3, totalWidth, 5);
        graphics.setColor(highlight);
        graphics.fillRect(left, y + 4, totalWidth, 2);
        graphics.setColor(body);
        graphics.fillRect(x - tabShift, y + 5, tabWidth, 1);
        graphics.setColor(shadow);
        graphics.fillRect(x - tabShift, y + 6, tabWidth, 5);
        graphics.fillRect(left, y + 9, totalWidth, 2);
        graphics.setColor(outline);
        graphics.fillRect(left, y + 11, totalWidth, 1);
        if (!mirrored) {
            graphics.drawImage(leftCap, left + tabWidth, y, 20);
            graphics.drawImage(rightCap, left + totalWidth, y, 20);
        } else {
            // Mirrored caps are drawn at 13 and 10 pixels wide, so the cap images must be those
            // sizes.
            graphics.drawRegion(leftCap, 0, 0, 13, 12, 2, x - 13 - tabWidth, y, 20);
            graphics.drawRegion(rightCap, 0, 0, 10, 12, 2, left - 10, y, 20);
        }
    }

    private static final void drawScrollArrows(int itemCount, int x, int topY, int bottomY, int anchor) {
        if (scrollTop > 0) {
            // The up arrow is the same image flipped vertically.
            graphics.drawRegion(arrowImage2, 0, 0, 9, 6, 1, x, topY, 16 | anchor);
        }
        if (scrollEnd < itemCount) {
            graphics.drawImage(arrowImage2, x, bottomY, 16 | anchor);
        }
    }

    private static final void drawSelector(int index, int leftX, int rightX, int y) {
        int frame = 0;
        if (index == scrollIndex) {
            frame = 1;
        }
        // arrowImage3 holds two 8-pixel frames side by side; frame 1 marks the selected row.
        graphics.setClip(leftX, y, 8, 6);
        graphics.drawImage(arrowImage3, leftX - (frame << 3), y, 20);
        // This resets the clip to the full 176 by 220 screen, dropping any clip set by the caller.
        graphics.setClip(0, 0, 176, 220);
        graphics.drawRegion(arrowImage3, frame << 3, 0, 8, 6, 2, rightX, y, 20);
    }
}
