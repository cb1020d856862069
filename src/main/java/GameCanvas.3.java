import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Game canvas: score table, soft keys, stage and sprite setup, menu layout,
// bitmap font text drawing and save data.
public final class GameCanvas extends Canvas implements Runnable
{
    private static byte[] scratchBytes;
    private static final int[][] layoutTable;
    private static final int[] offsetTable;
    private static int frameCounter;
    private static int stepCounter;
    private static short[] shortValues;
    public static final int[] charWidths;
    private static final int[] valueTable;
    public static final int[] keyStates;
    private static MIDlet midlet2;
    public static Graphics graphics;
    private static String message;
    private static Image titleImage;
    private static Image panelImage;
    private static Image iconImage;
    private static Image footerImage;
    public static Image[] thumbnails;
    private static Image arrowImage;
    private static Image bannerImage;
    private static InputStream resourceStream;
    public static byte[] resourceData;
    private static RecordStore recordStore;
    private static int flagBits2;
    private static byte animPhase3;
    private static short bonusScore;
    private static int[][] imageSets;
    private static byte flagBits;
    public static byte difficulty;
    private static int cupProgress;
    private static int leagueProgress;
    private static int playerX;
    private static int bonus;
    public static int bufferSize;
    private static final int[] levelStarts;
    private static byte maxLevel;
    private static int difficultyLevel;
    private static int phase;
    private static boolean paused;
    private static int[] activeList;
    public static String[] labels;
    private static Animation currentAnim;
    private static byte[] charMap;
    public static int barThickness;
    private static int selectedIndex;
    private static int pageIndex;
    private static int lastInput;
    private static int[] cellInfo;
    private static short[] cellStates;
    private static byte[] orderList;
    private static byte optionFlags;
    private static boolean hasWon;
    private static boolean finalRoundFlag;
    public static short gameFlags;
    private static int animTick;
    private static String[] teamNames;
    private static int[] detailValues;
    public static int currentIndex;
    public static int[][] slotData;
    private static String[] teamNames2;
    private static int scrollTop;
    public static byte[] codes;
    public static byte[] dataBytes;
    public static byte[] soundData;
    private static int[][] frameTable;
    private static int pendingAction;
    private static int delayFrames;
    private static int bgColor;
    private static int textWidth;
    public static int pendingAction2;
    public static int pendingScreen;
    public static Actor[] cells;
    private static short delayTicks;
    private static int[] angleTable;
    private static String[] slotNames;
    public static int cursorX;
    private int status;

    private static final void drawScoreTable(int rows, int top)
    {
        // Each row is 24 pixels; seven 20-pixel columns from x=36 end exactly at the 176-pixel
        // edge.
        int totalHeight = rows * 24;
        drawTab(0, 0, top, 176, 10, false);
        graphics.setColor(2236962);
        graphics.fillRect(0, top + 12, 176, totalHeight);
        graphics.setColor(13369361);
        graphics.fillRect(0, top + 12, 176, 1);
        // With option bit 1, the page number shown is capped at lastInput.
        if (((optionFlags & 1) != 0) && (pageIndex >= lastInput))
        {
            drawText(labels[108] + ' ' + String.valueOf(lastInput), 2, top + 6, 6);
        } else
        {
            drawText(labels[108] + ' ' + String.valueOf(pageIndex + 1), 2, top + 6, 6);
        }
        int columnX = 36;
        for (int col = 0; col < 7; col++)
        {
            drawText(labels[levelStarts[col]], columnX + 10, top + 6, 3);
            if ((col & 1) != 0)
            {
                graphics.setColor(7829367);
            } else
            {
                graphics.setColor(13421772);
            }
            graphics.fillRect(columnX, top + 13, 20, totalHeight);
            columnX += 20;
        }
        int rowY = top + 13;
        for (int row = 0; row < rows; row++)
        {
            int idx = scrollTop + row;
            String label;
            if ((optionFlags & 1) != 0)
            {
                // Option bit 1 numbers rows 1-4 repeating; otherwise rows are numbered by absolute
                // position.
                label = String.valueOf((scrollTop + row & 3) + 1);
            } else
            {
                label = String.valueOf(scrollTop + row + 1);
            }
            drawText(label + '.', 14, rowY + 15, 40);
            // cellInfo holds 3 ints per team and cellStates 7, both indexed through orderList.
            drawCheckbox(15, rowY + 2, cellInfo[orderList[idx] * 3 + 1], 0);
            drawText(teamNames[orderList[idx]], 23, rowY + 15, 17);
            int cellX = 36;
            for (int c = 0; c < 7; c++)
            {
                if (orderList[idx] == selectedIndex)
                {
                    if ((c & 1) != 0)
                    {
                        graphics.setColor(7838122);
                    } else
                    {
                        graphics.setColor(10083822);
                    }
                    graphics.fillRect(cellX, rowY, 20, 24);
                    graphics.setColor(2236962);
                }
                drawText(String.valueOf(cellStates[orderList[idx] * 7 + c]), cellX + 10, rowY + 12, 3);
                cellX += 20;
            }
            graphics.setColor(2236962);
            graphics.fillRect(36, rowY + 23, 176, 1);
            rowY += 24;
        }
        drawSeparator(rowY);
    }

    public static final void drawSoftKeys()
    {
        if (pendingAction2 != -1)
        {
            graphics.drawImage(bannerImage, 176, 220, 40);
            drawText(labels[pendingAction2], 171, 219, 40);
        }
        if (pendingScreen != -1)
        {
            // Transform 2 mirrors the 50x11 banner region for the left corner; anchor 36 is
            // bottom-left.
            graphics.drawRegion(bannerImage, 0, 0, 50, 11, 2, 0, 220, 36);
            drawText(labels[pendingScreen], 5, 219, 36);
        }
    }

    private static void updateSoftKeyActions()
    {
        // Bits 0x1030 trigger the left key and 0x40 the right, each only while its label is shown.
        // Both may fire in one call, and the right key then wins pendingAction.
        if ((pendingScreen != -1) && ((keyStates[8] & 0x1030) != 0))
        {
            pendingAction = 0;
            Core.queueTrack(0, false);
        }
        if ((pendingAction2 != -1) && ((keyStates[8] & 0x40) != 0))
        {
            pendingAction = 1;
            if (pendingAction2 == 4)
            {
                Core.queueTrack(2, false);
            }
        }
    }

    /**
     * Maps bit groups to 0-3, with the lowest group winning; no matching bit also gives 0.
     */
    private static final int buttonIndex(int bits)
    {
        if ((bits & 1) != 0)
        {
            return 0;
        }
        if ((bits & 6) != 0)
        {
            return 1;
        }
        if ((bits & 0x38) != 0)
        {
            return 2;
        }
        if ((bits & 0xc0) != 0)
        {
            return 3;
        }
        return 0;
    }

    /**
     * Swaps two cells and keeps each Actor's index equal to its new slot; equal indexes leave
     * everything unchanged.
     */
    public static final void swapSprite(int indexA, int indexB)
    {
        Actor tmp;
        tmp = cells[indexA];
        tmp.index = indexB;
        cells[indexB].index = indexA;
        cells[indexA] = cells[indexB];
        cells[indexB] = tmp;
    }

    private static final void setScreenImage(int x, int y, int bgOn, int bgOff, boolean on)
    {
        arrowImage = createImageAt(x, y);
        if (on)
        {
            bgColor = bgOn;
        } else
        {
            bgColor = bgOff;
        }
    }

    private static final void applyStage(boolean on)
    {
        int bits = 0;
        openResource("/k");
        // In the final round of mode 2048, only a loss swaps the image; no colour or bit is
        // recorded.
        if ((gameFlags == 2048) && finalRoundFlag)
        {
            if (!hasWon)
            {
                arrowImage = createImageAt(20150, 2315);
            }
        } else
        {
            // Each case picks an image and the bonusScore bit it unlocks; values outside 0-9
            // change nothing.
            switch (bufferSize)
            {
                case 0:
                    if (gameFlags == 512)
                    {
                        setScreenImage(5171, 1271, 78, 268, on);
                        bits = 256;
                    } else
                    {
                        setScreenImage(17363, 1252, 80, 379, on);
                        bits = 16384;
                    }
                    break;
                case 1:
                    if (gameFlags == 512)
                    {
                        setScreenImage(3730, 1441, 73, 263, on);
                        bits = 512;
                    } else
                    {
                        setScreenImage(18615, 1535, 79, 377, on);
                        // 0x8000 is the sign bit of the short bonusScore; buildSaveHeader still
                        // stores it in the high byte.
                        bits = bits | 0x8000;
                    }
                    break;
                case 2:
                    setScreenImage(11087, 926, 72, 104, on);
                    bits = 1;
                    break;
                case 3:
                    setScreenImage(12013, 1089, 71, 103, on);
                    bits = 2;
                    break;
                case 4:
                    setScreenImage(8963, 852, 81, 447, on);
                    bits = 64;
                    break;
                case 5:
                    setScreenImage(9815, 1272, 82, 448, on);
                    bits = 128;
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                    // Cases 6-9 share one image per mode. shift 0-3 offsets the colours and picks
                    // bits 4-32 in mode 1024, else bits 1024-8192.
                    int shift = bufferSize - 6;
                    if (gameFlags == 1024)
                    {
                        setScreenImage(13102, 1162, shift + 67, shift + 98, on);
                        bits |= 4 << shift;
                    } else
                    {
                        if (bufferSize == 6)
                        {
                            setScreenImage(7494, 1469, shift + 74, shift + 264, on);
                        } else
                        {
                            setScreenImage(6442, 1052, shift + 74, shift + 264, on);
                        }
                        bits |= 1024 << shift;
                    }
                    break;
            }
        }
        // Bits are recorded only when on is true; on also chooses which colour setScreenImage
        // stores.
        if (on)
        {
            bonusScore |= bits;
        }
        releaseBuffers();
    }

    /**
     * Sets only bgColor; any other mode gets 284.
     */
    private static final void setIconForMode()
    {
        switch (gameFlags)
        {
            case 512:
                bgColor = 157;
                break;
            case 1024:
                bgColor = 156;
                break;
            case 2048:
                bgColor = 158;
                break;
            case 4096:
                bgColor = 159;
                break;
            default:
                bgColor = 284;
                break;
        }

    }

    /**
     * Copies 5 values and two names per row; the two-element thumbnails array limits dst to 0 or
     * 1.
     */
    private static final void copyRow(int dst, int src)
    {
        slotData[dst] = new int[5];
        for (int k = 0; k < 5; k++)
        {
            slotData[dst][k] = detailValues[src * 5 + k];
        }
        teamNames2[dst << 1] = teamNames[src << 1];
        teamNames2[(dst << 1) + 1] = teamNames[(src << 1) + 1];
        buildRowImage(dst);
    }

    private static void buildRowImage(int index)
    {
        if (thumbnails == null)
        {
            thumbnails = new Image[2];
        }
        thumbnails[index] = createBorderedImage(footerImage, slotData[index][1], 17, 11, 9);
    }

    /**
     * Shifts the source up by srcY*scale pixels so that strip lands at (1,1) inside a 1-pixel grey
     * border; anchor 20 is top-left. Height 11 fits one 9-pixel strip.
     */
    public static final Image createBorderedImage(Image source, int srcY, int width, int height, int scale)
    {
        Image bordered = Image.createImage(width, height);
        Graphics g = bordered.getGraphics();
        g.drawImage(source, 1, 1 + srcY * -scale, 20);
        g.setColor(7829367);
        g.drawRect(0, 0, width - 1, height - 1);
        return bordered;
    }

    public static final void loadResources2()
    {
        openResource("/r");
        loadLevelData(0, 808);
        closeStream();
        byte sum = 0;
        dataBytes = new byte[20];
        codes = new byte[30];
        int src = 0;
        int toggle = 0;
        // entries alternate: three code bytes, then one count byte
        for (int idx = 0; idx < 10;)
        {
            if (toggle == 0)
            {
                int k = idx * 3;
                codes[k++] = resourceData[src++];
                codes[k++] = resourceData[src++];
                codes[k] = resourceData[src++];
                toggle = 1;
            } else
            {
                dataBytes[idx] = resourceData[src++];
                // dataBytes[10..19] hold each group's start, a running total of earlier counts:
                // counts 2, 3, 1 give 0, 2, 5.
                dataBytes[idx + 10] = sum;
                sum += dataBytes[idx];
                idx++;
                toggle = 0;
            }
        }
        int total;
        // Each counted entry owns 32 bytes; the 808 bytes read, minus 40 header bytes, leave room
        // for at most 24.
        soundData = new byte[total = sum << 5];
        int out = 0;
        while (total != out)
        {
            soundData[out++] = resourceData[src++];
        }
        releaseBuffers();
    }

    public static final int tileCost(int value)
    {
        // Two encodings: with 0x1000 the group is in bits 8-11 and the variant in bits 6-7,
        // otherwise in bits 2-5 and 0-1. The result is group start plus variant, e.g. 0x105 gives
        // dataBytes[11]+1.
        if ((value & 0x1000) != 0)
        {
            return dataBytes[(value >> 8 & 0xf) + 10] + (value >> 6 & 3);
        }
        return dataBytes[(value >> 2 & 0xf) + 10] + (value & 3);
    }

    private static final int[] buildFrameTable(int index)
    {
        // 3 header ints plus 10 triples, read from the first 30 of the 32 bytes in block cost.
        int[] frames = new int[33];
        int cost = tileCost(slotData[index][2]);
        int pos = 0;
        pos++;
        frames[0] = -34;
        pos++;
        frames[1] = 0;
        pos++;
        frames[2] = 1;
        int off = cost << 5;
        for (int k = 1; k < 11; k++)
        {
            // Rounded scaling by 37/128 and 24/128: a byte of 100 gives 29 and 19. The third byte
            // is used as a power-of-two exponent.
            frames[pos++] = soundData[off++] * 37 + 64 >> 7;
            frames[pos++] = soundData[off++] * 24 + 64 >> 7;
            frames[pos++] = 1 << soundData[off++];
        }
        return frames;
    }

    private static final void layoutMenuItem(int slot, int labelIndex, int x, int maxWidth, int count, boolean center)
    {
        int base = slot * 7;
        activeList[base] = labelIndex;
        // measureText returns the block height in pixels, not a width.
        activeList[base + 4] = measureText(labels[labelIndex]);
        activeList[base + 5] = x + 1;
        int kind;
        int yStart;
        if ((labelIndex != 238) && (labelIndex != 242))
        {
            kind = 1;
            // 88 is the horizontal middle of the 176-pixel screen, used with flag 1 to centre;
            // kind 4 leaves x=10 as the left edge.
            yStart = 88;
        } else
        {
            kind = 4;
            yStart = 10;
        }
        if (count > 1)
        {
            activeList[base + 1] = yStart;
            for (int k = 1; k < count; k++)
            {
                // Each further label adds its height plus an 8-pixel gap to the total.
                activeList[base + 4] += 8 + measureText(labels[labelIndex + k]);
            }
            // Too tall for the clip: start one pixel below the clip top, top-anchored by 0x10, so
            // scrollMenuItem can roll it.
            if (activeList[base + 4] > maxWidth)
            {
                textWidth = maxWidth;
                activeList[base + 2] = activeList[base + 5] + 1;
            } else
            {
                if (center)
                {
                    textWidth = activeList[base + 4] + 10;
                } else
                {
                    textWidth = maxWidth;
                }
                // Fits: centre the block in the box, e.g. clip top 41, box 30 and text 20 give y =
                // 46.
                activeList[base + 2] = activeList[base + 5] + (textWidth - activeList[base + 4] >> 1);
            }
            activeList[base + 3] = 0x10 | kind;
        } else
        {
            activeList[base + 1] = yStart;
            if (activeList[base + 4] > maxWidth)
            {
                textWidth = maxWidth;
                activeList[base + 2] = activeList[base + 5] + 1;
                activeList[base + 3] = 17;
            } else
            {
                if (center)
                {
                    textWidth = activeList[base + 4] + 10;
                } else
                {
                    textWidth = maxWidth;
                }
                // A single fitting line is anchored by its vertical centre (flag 2) at x +
                // textWidth/2; x=40 and textWidth=30 give 55.
                activeList[base + 2] = x + (textWidth >> 1);
                activeList[base + 3] = 2 | kind;
            }
        }
        activeList[base + 6] = textWidth - 1;
        // Holds any scroll still for 45 calls of scrollMenuItem; this counter is shared by all
        // slots.
        delayFrames = 45;
    }

    private static final void scrollMenuItem(int slot)
    {
        int base = slot * 7;
        // Only text taller than its clip scrolls.
        if (activeList[base + 4] > activeList[base + 6])
        {
            if (delayFrames == 0)
            {
                int x = activeList[base + 2];
                // Moves up one pixel only on even values of cursorX.
                if (cursorX % 2 == 0)
                {
                    x--;
                }
                // Once the bottom edge passes above clip top + 1, the text restarts just below the
                // clip bottom.
                if (x + activeList[base + 4] < activeList[base + 5] + 1)
                {
                    x = activeList[base + 5] + activeList[base + 6];
                }
                activeList[base + 2] = x;
            } else
            {
                delayFrames--;
            }
        }
    }

    private static final void initFrames()
    {
        initPieces();
        frameTable[0] = buildFrameTable(0);
        frameTable[1] = buildFrameTable(1);
        System.gc();
    }

    private static final void exchange()
    {
        openResource("/k");
        // An unlock image is shown only if bonusScore has bit animTick set, else a fixed default
        // region.
        if ((bonusScore & 1 << animTick) != 0)
        {
            arrowImage = createImageAt(imageSets[animTick][0], imageSets[animTick][1]);
        } else
        {
            arrowImage = createImageAt(22465, 212);
        }
        releaseBuffers();
    }

    public static final boolean handleSelect(boolean on)
    {
        // Acts only in mode 16, and returns true exactly when it sets state 90.
        if (16 == gameFlags)
        {
            if (on)
            {
                if (currentIndex == (Match.status & 3))
                {
                    switch (phase)
                    {
                        case 1:
                        case 2:
                        case 3:
                            // Phases 1-3 need scores[0] of at least phase+1 (2, 3, 4); phase 4
                            // needs a lead of 3; any other phase always sets paused.
                            paused = phase - 1 + 2 <= Match.scores[0];
                            break;

                        case 4:
                            paused = 3 <= Match.scores[0] - Match.scores[1];
                            break;

                        default:
                            paused = true;
                            break;
                    }
                } else
                {
                    paused = false;
                }
                setState(90);
                return true;
            }
            // Without on, it moves on only when Match.level exceeds difficultyLevel, with paused
            // cleared.
            if (difficultyLevel < Match.level)
            {
                paused = false;
                setState(90);
                return true;
            }
        }
        return false;
    }

    /**
     * map must cover 0-255; -1 marks unmapped bytes, and a repeated byte keeps its last index.
     */
    private static final void buildCharMap(byte map[], int start, int count)
    {
        loadLevelData(start, count);
        for (int i = 0; i < map.length; i++)
        {
            map[i] = -1;
        }
        for (int i = 0; i < count; i++)
        {
            map[resourceData[i] & 0xff] = (byte) i;
        }
    }

    public static final void initRenderer(Animation anim, byte map[])
    {
        currentAnim = anim;
        charMap = map;
        // Line height for all text layout comes from the height of frame 0.
        barThickness = anim.frameHeight(0, 0);
    }

    public static final int glyphWidth(char ch)
    {
        // Uses no fallback for unmapped characters.
        return currentAnim.frameWidth(0, charMap[ch]);
    }

    public static final int stringWidth(String s)
    {
        if (s == null)
        {
            return 0;
        }
        int length;
        if ((length = s.length()) == 0)
        {
            return 0;
        }
        char chars[] = new char[length];
        char ch;
        byte code;
        s.getChars(0, length, chars, 0);
        int total = 0;
        for (int i = length; i-- > 0;)
        {
            if ((ch = chars[i]) != ' ' && ch != '|')
            {
                if ((code = charMap[ch]) == -1)
                {
                    code = charMap[90];
                }
                total += currentAnim.frameWidth(0, code);
            } else
            {
                total += 4;
            }
        }

        return total - (length - 1);
    }

    /**
     * Any read failure returns null and drops the strings already read.
     */
    private static final String[] loadStrings(char prefix, int count)
    {
        String strs[] = new String[count];
        Class cls = Core.canvas.getClass();
        String path = '/' + String.valueOf(prefix);
        DataInputStream stream = new DataInputStream(getResource(cls, path));
        try
        {
            for (int i = 0; i < count; i++)
            {
                strs[i] = stream.readUTF();
            }

        }
        catch (Throwable e)
        {
            return null;
        }
        return strs;
    }

    /**
     * Counts '|'-separated segments, so a string without '|', even an empty one, counts 1.
     */
    private static final int countSegments(String s, char separator)
    {
        int count = 0;
        int pos = 0;
        do
        {
            pos = s.indexOf('|', pos);
            count++;
            if (pos != -1)
            {
                pos++;
            }
        } while (pos != -1);
        return count;
    }

    public static final int measureText(String s)
    {
        // Returns a height: barThickness 10 with two lines gives 24.
        return countSegments(s, '|') * (barThickness + 4) - 4;
    }

    private static final String wrapText(StringBuffer buffer, int limit)
    {
        int length = buffer.length();
        int start = 0;
        int lastSpace = length;
        for (int i = 1; length != i; i++)
        {
            if (' ' == buffer.charAt(i))
            {
                lastSpace = i;
            }
            // Once the current line exceeds 158 pixels, the last space seen becomes a line break.
            if (158 < stringWidth(buffer.toString().substring(start, i + 1)))
            {
                buffer.setCharAt(lastSpace, '|');
                start = lastSpace + 1;
            }
        }

        return buffer.toString();
    }

    private static final void drawMenuEntry(int idx)
    {
        int base = idx * 7;
        drawWrappedText(labels[activeList[base]], '|', activeList[base + 1], activeList[base + 2], activeList[base + 3], idx);
    }

    public static final void drawWrappedText(String s, char separator, int x, int y, int flags, int slot)
    {
        int lines = countSegments(s, '|');
        int length = s.length();
        int pos = 0;
        if ((flags & 0x42) != 0)
        {
            // Flags 0x02 or 0x40 centre the whole block: height is lines*barThickness plus 4
            // pixels between lines, e.g. 3 lines at 10 give 38, so y moves up 19.
            y -= (lines * barThickness + (lines - 1 << 2)) >> 1;
        } else if ((flags & 0x20) != 0)
        {
            y -= lines * barThickness + (lines - 1 << 2);
        }
        // Clears 0x10, 0x20 and 0x02, because each line is drawn top-anchored below.
        int textFlags = flags ^ flags & 0x32;
        int clipTop;
        int clipHeight;
        // Slot -1 means the full 176x220 screen.
        if (slot == -1)
        {
            clipTop = 0;
            clipHeight = 220;
        } else
        {
            int base = slot * 7;
            clipTop = activeList[base + 5];
            // Each menu slot holds 7 ints: label index, x, y, draw flags, text height, clip top
            // and clip height. drawMenuEntry and drawWrappedText read them in that order, so the
            // parameter x ends up as the vertical clip top.
            clipHeight = activeList[base + 6];
        }
        graphics.setClip(0, clipTop, 176, clipHeight);
        int indexOf;
        // Stops at the first line starting below the clip; lines ending above it are skipped but
        // still advance y.
        for (; pos < length && y < clipTop + clipHeight; pos = indexOf + 1)
        {
            if ((indexOf = s.indexOf('|', pos)) == -1)
            {
                indexOf = length;
            }
            if (y + barThickness >= clipTop)
            {
                drawText(s.substring(pos, indexOf), x, y, textFlags | 0x10);
            }
            y += barThickness + 4;
        }

        // Restores the full-screen clip for later drawing.
        graphics.setClip(0, 0, 176, 220);
    }

    public static final void drawText(String s, int x, int y, int flags)
    {
        int length;
        char chars[] = new char[length = s.length()];
        // per character: glyph index (-1 for blanks) and advance width
        int info[][] = new int[length][2];
        int total = 0;
        s.getChars(0, length, chars, 0);
        byte code;
        for (int i = 0; i < length; i++)
        {
            if (chars[i] != ' ' && chars[i] != '|')
            {
                // Characters are masked to 0-255; unmapped ones fall back to the glyph mapped for
                // code 90.
                if ((code = charMap[chars[i] & 0xff]) == -1)
                {
                    code = charMap[90];
                }
                info[i][0] = code;
                info[i][1] = currentAnim.frameWidth(0, code);
                total += info[i][1];
            } else
            {
                info[i][0] = -1;
                // Blanks and the '|' separator advance 4 pixels without drawing.
                info[i][1] = 4;
                total += 4;
            }
        }

        // Glyphs overlap by one pixel, so n characters lose n-1; widths 6 and 5 give 10.
        // stringWidth follows the same rule.
        int width = total - (length - 1);
        // Anchor bits: 0x02 or 0x40 centre vertically, 0x20 anchors the bottom, 1 centres
        // horizontally, 8 anchors the right; otherwise x,y is the top-left.
        if ((flags & 0x42) != 0)
        {
            y -= barThickness >> 1;
        } else if ((flags & 0x20) != 0)
        {
            y -= barThickness;
        }
        if ((flags & 1) != 0)
        {
            x -= width >> 1;
        } else if ((flags & 8) != 0)
        {
            x -= width;
        }
        for (int k = 0; k < length; k++)
        {
            if (info[k][0] != -1)
            {
                Animation anim = currentAnim;
                int glyph = info[k][0];
                Animation same = anim;
                anim.frame = glyph;
                // offset is recomputed whenever frame is set, so the two stay in step before
                // drawing.
                same.offset = same.baseOffset + same.frame * (4 * same.frameStride);
                currentAnim.draw(x, y, 0, false);
            }
            x += info[k][1] - 1;
        }

    }

    private static final byte[] buildSaveHeader()
    {
        // Bytes 0-3 hold the MIDlet-Version hash big-endian; later fields are single bytes or
        // 16-bit big-endian, with higher bits dropped.
        int hash = midlet2.getAppProperty("MIDlet-Version").hashCode();
        byte header[] = new byte[21];
        header[0] = (byte) (hash >> 24);
        header[1] = (byte) (hash >> 16);
        header[2] = (byte) (hash >> 8);
        header[3] = (byte) hash;
        header[4] = animPhase3;
        header[5] = (byte) charWidths[4];
        // Packs charWidths into one byte: [10] at bit 0, [8] at bit 1, [2] from bit 2, [0] from
        // bit 4. Fields overlap unless [10] and [8] are 0-1 and [2] is 0-3.
        header[6] = (byte) (charWidths[10] + (charWidths[8] << 1) + (charWidths[2] << 2) + (charWidths[0] << 4));
        header[7] = difficulty;
        header[8] = maxLevel;
        header[9] = (byte) flagBits2;
        header[10] = flagBits;
        header[11] = (byte) (cupProgress >> 8);
        header[12] = (byte) cupProgress;
        header[13] = (byte) (leagueProgress >> 8);
        header[14] = (byte) leagueProgress;
        header[15] = (byte) (playerX >> 8);
        header[16] = (byte) playerX;
        header[17] = (byte) (bonus >> 8);
        header[18] = (byte) bonus;
        header[19] = (byte) (bonusScore >> 8);
        header[20] = (byte) bonusScore;
        return header;
    }

    public static final void saveConfig()
    {
        saveRecord("cnf", buildSaveHeader(), 21);
    }

    private static final void saveSlots()
    {
        // Layout: page, 16-bit delayTicks, 24-bit flags, 16 angles of 3 bytes (bytes 6-53), then
        // length-prefixed names from byte 54. The name text must total 192 bytes or less.
        byte data[] = new byte[262];
        data[0] = (byte) pageIndex;
        data[1] = (byte) (delayTicks >> 8);
        data[2] = (byte) delayTicks;
        int flags = slotData[currentIndex][3];
        data[3] = (byte) (flags >> 16);
        data[4] = (byte) (flags >> 8);
        data[5] = (byte) flags;
        int pos = 6;
        int off = 54;
        for (int k = 0; k < 16; k++)
        {
            int angle = angleTable[k];
            data[pos++] = (byte) (angle >> 16);
            data[pos++] = (byte) (angle >> 8);
            data[pos++] = (byte) angle;
            int length;
            if (slotNames[k] != null)
            {
                byte bytes[];
                length = (bytes = slotNames[k].getBytes()).length;
                data[off++] = (byte) length;
                System.arraycopy(bytes, 0, data, off, length);
            } else
            {
                // A null name is stored as length 0.
                off++;
                length = 0;
            }
            off += length;
        }

        saveRecord("et", data, 262);
        // Flag 0x20 is set before saveConfig so that the config record includes it.
        flagBits |= 0x20;
        saveConfig();
    }
    
}
