import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable
{

    private static byte[] packedData;
    private static final int[][] frameTable;
    private static final int[] cellSizes;
    private static final String[] stringTable;
    private static int[] columnMap;
    private static short[] shortTable;
    private static int[] colorIndex;
    public static final int[] charWidths;
    private static short[][] screenLayouts;
    private static final int[] indexBuffer;
    private static final int[] channelLimits;
    public static final int[] keyStates;
    private static MIDlet midlet2;
    public static Graphics graphics;
    public static boolean demoMode;
    private static Image backgroundImage2;
    private static Image logoImage2;
    private static Image cursorImage;
    private static Image bannerImage3;
    private static Image boardImage2;
    private static Image boardImageAlt;
    private static Image highlightImage;
    private static Image footerImage;
    public static Image[] thumbnails;
    private static Image cardSheet;
    private static Image arrowImage4;
    private static Image iconImage;
    private static Image arrowImage;
    private static Image checkImage;
    private static Image panelImage;
    private static byte flagBits;
    private static final int[] colorPalette;
    private static boolean paused;
    public static String[] labels;
    public static Animation gameState;
    public static Animation enemyAnim;
    public static final byte[] fontData;
    public static final byte[] cosTable;
    public static int barThickness;
    private static int selectedIndex;
    private static int itemCount;
    private static boolean scrollable;
    private static short[] activeFrames;
    private static byte[] cursorFlags;
    private static int listTop;
    private static int cursorIndex;
    private static String[] teamNames;
    private static int[] detailValues;
    public static int currentIndex;
    private static int itemBase;
    public static int[][] slotData;
    private static String[] errorLabels;
    private static int scrollTop;
    private static int scrollEnd;
    private static boolean detailMode;
    private static int highlightColor;
    private static int compareIndex;
    private static int[][] boardRecords;
    private static int textWidth;
    public static int pendingScreen;
    public static Actor[] cells;
    private static short baseValue;
    public static int cursorX;

    // Without a background image, draws a vertical gradient from edgeColor at the top and
    // bottom edges towards centerColor, then fills the middle with centerColor.
    private static final void drawBackground(int centerColor, int edgeColor)
    {
        if (backgroundImage2 == null)
        {
            int edgeRed = edgeColor >> 16 & 0xff;
            int edgeGreen = edgeColor >> 8 & 0xff;
            int edgeBlue = edgeColor & 0xff;
            int deltaRed = (centerColor >> 16 & 0xff) - edgeRed;
            int deltaGreen = (centerColor >> 8 & 0xff) - edgeGreen;
            int deltaBlue = (centerColor & 0xff) - edgeBlue;

            for (int row = 0; row < 42; ++row)
            {
                // ratio runs 0..249 out of 256, so row 0 is exactly edgeColor and centerColor is
                // only reached by the solid fill. Example: row 21 gives ratio 128, halfway.
                int ratio = (row << 8) / 42;
                int red = (ratio * deltaRed >> 8) + edgeRed;
                graphics.setColor(red, (ratio * deltaGreen >> 8) + edgeGreen, (ratio * deltaBlue >> 8) + edgeBlue);
                graphics.fillRect(0, row, 176, 1);
                // Each band row is mirrored from the bottom (219 down to 178), leaving rows
                // 42..177 for the solid fill.
                graphics.fillRect(0, 219 - row, 176, 1);
            }

            graphics.setColor(centerColor);
            graphics.fillRect(0, 42, 176, 136);
        }
        else
        {
            // Anchor 20 is TOP|LEFT.
            graphics.drawImage(backgroundImage2, 0, 0, 20);
        }
    }

    private static final void drawEntryRow(int index, int y)
    {
        // The alternate renderer draws this text, and gameState/fontData is restored so later text
        // uses the default font.
        initRenderer(enemyAnim, cosTable);
        drawText(labels[index], 88, y, 3);
        initRenderer(gameState, fontData);
    }

    private static final void drawSelectedRow(int index)
    {
        // The title bar sits 15 pixels above listTop, then textWidth + 10 more when textWidth is
        // set, else 3 more. Example: listTop 50 with textWidth 0 gives 32.
        int y = listTop - 15;
        if (textWidth != 0)
        {
            y -= textWidth + 8 + 2;
        }
        else
        {
            y -= 3;
        }
        drawTitleBar(y, 5, 11, true);
        initRenderer(enemyAnim, cosTable);
        drawText(labels[index], 88, y + 7, 3);
        initRenderer(gameState, fontData);
    }

    private static final void setMenuFlag(int flag)
    {
        // Only the low two bits of slot 80's flag short change (80 * 3 + 2 = 242). flag must be
        // 0..3, because larger values are ORed into the level and other bits without a mask.
        shortTable[242] = (short) (shortTable[242] & ~3 | flag);
    }

    // Each slot takes three shorts: id, label offset, and packed flags/level (level in bits 4..10).
    private static final void setSlotLevel(int slot, int level)
    {
        int idx = slot * 3 + 2;
        // level must fit 0..127. The mask clears only bits 4..10, so a larger level leaks into bit
        // 11 and up. Example: level 28 stores 0x1C0.
        shortTable[idx] = (short) (shortTable[idx] & ~0x7F0 | level << 4);
    }

    private static final void setSlotId(int slot, int id)
    {
        shortTable[slot * 3] = (short) id;
    }

    private static final void setSlotHighlight(int slot, boolean on)
    {
        int idx = slot * 3 + 2;
        // 0x8000 is the short's sign bit, so a highlighted slot's flag word is negative. Readers
        // mask after shifting, so the level still decodes.
        if (on)
            shortTable[idx] |= 0x8000;
        else
            shortTable[idx] &= ~0x8000;
    }

    private static final void setSlotState(int slot, byte mask, int state)
    {
        // Any bit of mask present in flagBits overrides state with level 28.
        if ((flagBits & mask) == 0)
            setSlotLevel(slot, state);
        else
            setSlotLevel(slot, 28);
    }

    // A frame list starting with -1 is shorthand for {-1, count, slot}: count entries of the same slot.
    private static final void initItemList(int top)
    {
        if (activeFrames[0] == -1)
        {
            scrollable = true;
            itemCount = activeFrames[1];
            short fillValue = activeFrames[2];
            // A later call on the expanded array takes the plain branch unless the repeated slot
            // is -1.
            activeFrames = new short[itemCount];
            for (int slot = 0; slot < itemCount; slot++)
            {
                activeFrames[slot] = fillValue;
            }
        }
        else
        {
            scrollable = false;
            itemCount = activeFrames.length;
        }
        cursorFlags = new byte[itemCount];
        cursorIndex = 0;
        // The cursor starts on the first slot without bit 0x8000, and leading flagged slots get
        // offset 0. The cursor row starts fully out: 4 for rows with bit 1 set, else 20. If every
        // slot is flagged, cursorIndex ends equal to itemCount.
        for (int slot = 0; slot < itemCount; slot++)
        {
            int base = activeFrames[slot] * 3;
            if (cursorIndex == slot)
            {
                if ((shortTable[base + 2] & 0x8000) == 0)
                {
                    if ((shortTable[base + 2] & 1) != 0)
                    {
                        cursorFlags[slot] = 4;
                    }
                    else
                    {
                        cursorFlags[slot] = 20;
                    }
                }
                else
                {
                    cursorIndex++;
                    cursorFlags[slot] = 0;
                }
            }
            else
            {
                cursorFlags[slot] = 0;
            }
        }
        // The cursorIndex < itemCount test covers the all-flagged case before the array read.
        // pendingScreen becomes 317 only when a cursor row exists and its low two flag bits are
        // not 1.
        if (cursorIndex < itemCount && (shortTable[activeFrames[cursorIndex] * 3 + 2] & 3) != 1)
        {
            pendingScreen = 317;
        }
        else
        {
            pendingScreen = -1;
        }
        scrollTop = 0;
        int visibleCount;
        if (itemCount > 10)
        {
            scrollEnd = scrollTop + 10;
            visibleCount = 10;
        }
        else
        {
            scrollEnd = itemCount;
            visibleCount = itemCount;
        }
        if (top == -1)
        {
            // -1 centres the list on the 220-pixel screen as (220 - rows * 12) >> 1. For example,
            // 10 rows gives 50 and 3 rows gives 92.
            listTop = 220 - visibleCount * 12 >> 1;
        }
        else
        {
            listTop = top;
        }
    }

    private static final void drawHint()
    {
        if (demoMode)
        {
            drawTab(0, 176, 46, 90, 0, true);
            drawText(labels[150], 164, 52, 10);
        }
    }

    private static final void drawItemList(String[] items)
    {
        String[] list;
        if (items == null)
        {
            list = labels;
        }
        else
        {
            list = items;
        }
        int y = listTop;
        for (int i = scrollTop; i < scrollEnd; i++)
        {
            int base = activeFrames[i] * 3;
            int value = cursorFlags[i];
            int rowH;
            int rowW;
            if ((shortTable[base + 2] & 1) != 0)
            {
                rowH = 4;
                rowW = 162;
            }
            else
            {
                rowH = 20;
                rowW = 131;
            }
            int mode;
            if ((shortTable[base + 2] & 0x8000) != 0)
            {
                mode = 2;
            }
            else if (i == cursorIndex)
            {
                if (value < rowH)
                {
                    // The cursor row eases out by 150/256 of the remaining gap each frame. Example
                    // towards 20: 0 → 11 → 16 → 18 → 19. Other rows slide back 3 per frame and
                    // stop once their offset is no longer positive.
                    value += (rowH - value) * 150 >> 8;
                }
                mode = 1;
            }
            else
            {
                if (value > 0)
                {
                    value -= 3;
                }
                mode = 0;
            }
            drawTab(mode, 0, y, rowW, value, false);
            int textIndex = 0;
            // With no item array, text comes from labels at the slot's label id; with one, the
            // index starts at 0. In an expanded shorthand list each row adds its position, so the
            // rows read consecutive strings.
            if (items == null)
            {
                textIndex = shortTable[base];
            }
            if (scrollable)
            {
                textIndex += i;
            }
            drawText(list[textIndex], value + 12, y + 6, 6);
            if ((shortTable[base + 2] & 1) != 0)
            {
                drawSelector(i, 77, 157, y + 3);
                Object unusedRef = null;
                // The level in bits 4..10 indexes charWidths. A label offset of -1 shows that
                // number directly; any other offset adds the number to it to pick a label.
                int level = shortTable[base + 2] >> 4 & 0x7F;
                String unitLevel;
                if (shortTable[base + 1] != -1)
                {
                    unitLevel = labels[shortTable[base + 1] + charWidths[level]];
                }
                else
                {
                    unitLevel = String.valueOf(charWidths[level]);
                }
                drawText(unitLevel, 121, y + 6, 3);
            }
            // The eased offset is stored back so the slide continues on the next frame.
            cursorFlags[i] = (byte) value;
            y += 12;
        }
        if (itemCount > 10)
        {
            drawScrollArrows(itemCount, 166, listTop - 6, y, 4);
        }
    }

    private static final void drawHeaderBar(int top, int bottom, byte flags)
    {
        graphics.setColor(15658734);
        graphics.fillRect(0, top - 3, 176, 1);
        graphics.fillRect(0, bottom + 2, 176, 1);
        graphics.setColor(13421772);
        graphics.fillRect(0, top - 2, 176, 2);
        graphics.fillRect(0, bottom, 176, 2);
        // Bit 1 draws the banner resting on bottom + 3 (anchor 36 is BOTTOM|LEFT). Bit 2 draws a
        // 12x12 corner of it rotated 180 degrees at the right edge.
        if ((flags & 1) != 0)
        {
            graphics.drawImage(bannerImage3, 0, bottom + 3, 36);
        }
        if ((flags & 2) != 0)
        {
            graphics.drawRegion(bannerImage3, 0, 0, 12, 12, 3, 164, top - 3, 20);
        }
    }

    private static final void drawCheckbox(int x, int y, int level, int color)
    {
        graphics.setColor(color);
        graphics.drawRect(x, y, 16, 10);
        graphics.setClip(x + 1, y + 1, 15, 9);
        // footerImage is a column of 9-pixel frames, and shifting it up by level * 9 under the
        // clip shows frame level. The full 176x220 clip is restored afterwards.
        graphics.drawImage(footerImage, x + 1, y + 1 - level * 9, 20);
        graphics.setClip(0, 0, 176, 220);
    }

    private static final void drawItemCell(int index, int y, int state, boolean useSelected, boolean showGraph)
    {
        int labelX;
        int valueX;
        int color;
        int align;
        // Index 0 with state -1, or state 4, places the cell on the left; everything else goes on
        // the right with the other colour and alignment.
        if (state == -1 && index == 0 || state == 4)
        {
            labelX = 10;
            valueX = 32;
            color = 13369361;
            align = 4;
        }
        else
        {
            labelX = 149;
            valueX = 144;
            color = 2285055;
            align = 8;
        }
        String label;
        int value;
        if (useSelected)
        {
            // detailValues holds five ints per entry and teamNames two strings per entry; the odd
            // string is the label.
            drawCheckbox(labelX, y, detailValues[cursorIndex * 5 + 1], 7829367);
            label = teamNames[(cursorIndex << 1) + 1];
            value = detailValues[cursorIndex * 5 + 3];
        }
        else
        {
            graphics.drawImage(thumbnails[index], labelX, y, 20);
            label = errorLabels[(index << 1) + 1];
            value = slotData[index][3];
        }
        drawText(label, valueX, y + 5, 2 | align);
        if (showGraph)
        {
            // Five 4-bit stat values packed into one int, drawn as a closed pentagon
            int bits = value;
            graphics.setColor(color);
            // Radius is 3 * value + 19, giving 19..64 in 64ths of the frameTable offset. A value
            // of 15 lands exactly on the offset, and 0 lands at 19/64 of it. Vertex k uses bits
            // 4k..4k+3. Starting from vertex 4 lets the five lines end where they began.
            int cx = 3 * (bits >> 16 & 15) + 19;
            int px = 88 + (cx * frameTable[4][1] >> 6);
            int py = 81 + (cx * frameTable[4][2] >> 6);
            for (int k = 0; k < 5; k++)
            {
                int r = 3 * (bits >> (k << 2) & 15) + 19;
                int nx = 88 + (r * frameTable[k][1] >> 6);
                int ny = 81 + (r * frameTable[k][2] >> 6);
                graphics.drawLine(px, py, nx, ny);
                px = nx;
                py = ny;
            }
        }
    }

    private static final void drawRangeLabel(int low, int value, int high)
    {
        drawText("-", 88, low + 6, 3);
        drawText(String.valueOf(value), 81, low + 6, 10);
        drawText(String.valueOf(high), 95, low + 6, 6);
    }

    private static final void drawPanel(int x, int y, int w, int h)
    {
        graphics.setColor(4473924);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(15658734);
        // The two outlines extend 2 to 3 pixels beyond the fill, so x, y, w and h describe the
        // inner area.
        graphics.drawRect(x - 2, y - 3, w + 3, h + 5);
        graphics.setColor(8952200);
        graphics.drawRect(x - 1, y - 2, w + 1, h + 3);
        graphics.fillRect(x - 1, y - 1, w + 1, 1);
        graphics.fillRect(x - 1, y + h, w + 1, 1);
    }

    private static final void drawStatPanel()
    {
        drawPanel(50, 53, 75, 48);
        graphics.drawImage(boardImage2, 88, 81, 3);
        for (int i = 0; i < 5; i++)
        {
            drawText(labels[frameTable[i][0]], 88 + frameTable[i][1] + frameTable[i][3], 81 + frameTable[i][2] + frameTable[i][4], 33);
        }
    }

    private static final boolean canUseUnit(Actor unit)
    {
        // True only for position 0, or for position 11 and up with typeFlag 1.
        if (unit.position != 0 && (unit.position < 11 || unit.typeFlag != 1))
        {
            return false;
        }
        return true;
    }

    // Draws the stat pentagon of first, and of second in the highlight color when given.
    private static final void drawRadarShape(byte[] first, byte[] second, int mode, boolean flag)
    {
        int cx;
        int cy;
        // mode picks the frameTable columns. Mode 1 reads columns 1..4 and mode 5 reads columns
        // 5..8: an axis offset pair, then a label offset pair.
        if (mode == 1)
        {
            cx = 88;
            cy = 66;
            drawPanel(50, 40, 75, 48);
            graphics.drawImage(boardImage2, 88, 66, 3);
        }
        else
        {
            cx = 145;
            cy = 100;
            drawPanel(116, 75, 57, 50);
            graphics.drawImage(boardImageAlt, 145, 100, 3);
        }
        for (int i = 0; i < 5; i++)
        {
            int idx;
            // With flag set, the third axis shows labels[60] and stat 5 in place of stat 2, so the
            // stats arrays need six entries.
            if (i == 2 && flag)
            {
                idx = 60;
            }
            else
            {
                idx = frameTable[i][0];
            }
            drawText(labels[idx], cx + frameTable[i][mode] + frameTable[i][mode + 2], cy + frameTable[i][mode + 1] + frameTable[i][mode + 3], 33);
        }
        byte[] current = first;
        graphics.setColor(14483473);
        while (true)
        {
            int r = 3 * current[4] + 19;
            int px = cx + (r * frameTable[4][mode] >> 6);
            int py = cy + (r * frameTable[4][mode + 1] >> 6);
            for (int k = 0; k < 5; k++)
            {
                byte v;
                if (k == 2 && flag)
                {
                    v = current[5];
                }
                else
                {
                    v = current[k];
                }
                int rr = v * 3 + 19;
                int nx = cx + (rr * frameTable[k][mode] >> 6);
                int ny = cy + (rr * frameTable[k][mode + 1] >> 6);
                graphics.drawLine(px, py, nx, ny);
                px = nx;
                py = ny;
            }
            // A null second, or the same array as first, draws a single outline.
            if (current == second || second == null)
            {
                return;
            }
            current = second;
            graphics.setColor(highlightColor);
        }
    }

    private static final void drawSlotGrid(int row, int x, int y, int mask, boolean mirror)
    {
        int[] offsets = boardRecords[row];
        int base = row << 4;
        // Four 38x25 quarters, mirrored by transforms 0..3 and anchored BOTTOM|RIGHT (40),
        // BOTTOM|LEFT (36), TOP|RIGHT (24) and TOP|LEFT (20), build one symmetric card around (x,
        // y). The one-pixel offsets make the halves share the centre column and row.
        graphics.drawRegion(cardSheet, 0, 0, 38, 25, 0, x + 1, y + 1, 40);
        graphics.drawRegion(cardSheet, 0, 0, 38, 25, 2, x, y + 1, 36);
        graphics.drawRegion(cardSheet, 0, 0, 38, 25, 1, x + 1, y, 24);
        graphics.drawRegion(cardSheet, 0, 0, 38, 25, 3, x, y, 20);
        int k = 0;
        for (int i = 0; i < 11; i++)
        {
            int base2 = x - 3;
            int cellX;
            if (mirror)
            {
                cellX = base2 - offsets[k++];
            }
            else
            {
                cellX = base2 + offsets[k++];
            }
            int cellY = y - 3 - offsets[k++];
            int frame;
            // Cells whose bit is set in mask switch between frame 4 and their own frame every 4
            // steps of cursorX.
            if ((cursorX & 4) == 0 && (mask & 1 << i) != 0)
            {
                frame = 4;
            }
            else
            {
                frame = buttonIndex(offsets[k]);
            }
            k++;
            // panelImage is a strip of 7-pixel frames, and the clip exposes just one of them.
            graphics.setClip(cellX, cellY, 7, 7);
            graphics.drawImage(panelImage, cellX - frame * 7, cellY, 20);
            if (cells[base + i].paused)
            {
                graphics.setColor(0);
                graphics.drawLine(cellX, cellY, cellX + 7, cellY + 7);
            }
        }
        graphics.setClip(0, 0, 176, 220);
    }

    private static final void drawLevelBar(int level, int x, int y)
    {
        graphics.setColor(3359795);
        graphics.fillRect(x, y, 22, 12);
        graphics.setColor(colorPalette[buttonIndex(level)]);
        graphics.fillRect(x, y + 10, 22, 2);
        // Only the single-bit levels 1..128 have their own label; any other value shows labels[0].
        drawText(labels[1 == level ? 333
                : 2 == level ? 330
                : 4 == level ? 335 : 8 == level ? 332 : 16 == level ? 336 : 32 == level ? 334 : 128 == level ? 337 : 64 == level ? 331 : 0],
                x + 11, y + 6, 3);
    }

    private static final void moveCursor()
    {
        // The window always holds 11 of 16 rows. Moving above the top wraps to the last row with
        // window 5..16, and moving below the bottom wraps to row 0 with window 0..11.
        if ((keyStates[8] & 513) != 0)
        {
            if (--cursorIndex < scrollTop)
            {
                if (scrollTop > 0)
                {
                    scrollTop--;
                    scrollEnd--;
                }
                else
                {
                    scrollEnd = 16;
                    scrollTop = 5;
                    cursorIndex = scrollEnd - 1;
                }
            }
        }
        else if ((keyStates[8] & 32770) != 0)
        {
            if (++cursorIndex >= scrollEnd)
            {
                if (scrollEnd < 16)
                {
                    scrollTop++;
                    scrollEnd++;
                }
                else
                {
                    scrollTop = 0;
                    scrollEnd = 11;
                    cursorIndex = 0;
                }
            }
        }
        else if ((keyStates[8] & 10252) != 0)
        {
            detailMode = !detailMode;
        }
    }

    private static final void drawUnitScreen(byte flags)
    {
        // flags value 4 switches to the totals layout, value 2 enables comparison with
        // compareIndex and the linked unit, and value 1 draws status markers.
        int selected = cursorIndex + itemBase;
        if ((flags & 4) != 0)
        {
            drawTitleBar(18, 17, 42, false);
            drawText(new StringBuffer().append(String.valueOf(baseValue)).append(' ').append(labels[36]).toString(), 145, 25, 10);
        }
        else
        {
            drawTitleBar(18, 17, 23, false);
            drawItemCell(currentIndex, 20, 8, false, false);
        }
        graphics.setColor(15658734);
        graphics.fillRect(3, 72, 111, 134);
        drawScrollArrows(16, 110, 65, 207, 8);
        if ((flags & 2) != 0 && compareIndex != -1)
        {
            drawRadarShape(cells[itemBase + compareIndex].stats, cells[selected].stats, 5, canUseUnit(cells[itemBase + compareIndex]) || canUseUnit(cells[selected]));
        }
        else
        {
            drawRadarShape(cells[selected].stats, null, 5, canUseUnit(cells[selected]));
        }
        graphics.setColor(13421772);
        graphics.fillRect(128, 146, 33, 58);
        graphics.setColor(15658734);
        graphics.drawRect(128, 145, 32, 59);
        int y = 148;
        drawLevelBar(cells[selected].typeFlag, 133, 148);
        // Up to three ability badges below the type; empty slots are greyed out
        int count = 0;
        int found = 0;
        while (found < 3)
        {
            // Bits 0..7 are scanned in order. Past bit 7 each missing badge becomes a grey box, so
            // exactly three badges are always drawn, 14 pixels apart.
            if (count >= 8)
            {
                y += 14;
                graphics.setColor(7829367);
                graphics.fillRect(133, y, 22, 12);
                found++;
            }
            else
            {
                int bit;
                if ((bit = cells[selected].abilityFlags & 1 << count) != 0)
                {
                    y += 14;
                    drawLevelBar(bit, 133, y);
                    found++;
                }
            }
            count++;
        }
        int barX;
        int nameX;
        int valueX;
        if ((flags & 4) != 0)
        {
            barX = 4;
            nameX = 27;
            valueX = 30;
        }
        else
        {
            barX = 16;
            nameX = 39;
            valueX = 42;
        }
        int rowY = 73;
        for (int row = scrollTop; row < scrollEnd; row++)
        {
            int idx = itemBase + row;
            int fill = 7829367;
            if ((row & 1) != 0)
            {
                fill = 4473924;
            }
            int rowColor;
            // Rows 0..10 and 11..15 use different shades. The compared row uses the same colour as
            // its radar outline, and the cursor row uses highlightColor.
            if (cursorIndex != row)
            {
                if ((flags & 2) != 0 && compareIndex == row)
                {
                    rowColor = 14483473;
                }
                else if ((row & 1) != 0)
                {
                    if (row < 11)
                    {
                        rowColor = 7829367;
                    }
                    else
                    {
                        rowColor = 6719590;
                    }
                }
                else if (row < 11)
                {
                    rowColor = 13421772;
                }
                else
                {
                    rowColor = 10083720;
                }
            }
            else
            {
                rowColor = highlightColor;
                Actor otherUnit;
                if ((flags & 2) != 0 && (otherUnit = cells[selected].linked) != null)
                {
                    // The linked unit's type and name go in a strip above the list, shaded with
                    // the other row range's colour.
                    graphics.setColor(15658734);
                    graphics.fillRect(79, 47, 95, 14);
                    drawLevelBar(otherUnit.typeFlag, 80, 48);
                    if (cursorIndex < 11)
                    {
                        graphics.setColor(10083720);
                    }
                    else
                    {
                        graphics.setColor(13421772);
                    }
                    graphics.fillRect(103, 48, 70, 12);
                    drawText(otherUnit.name, 138, 54, 3);
                }
            }
            graphics.setColor(fill);
            if ((flags & 4) != 0)
            {
                graphics.fillRect(102, rowY, 11, 12);
                int total = 0;
                // Sums stats 5 down to 0, six values in all.
                int digits = 6;
                while (digits-- > 0)
                {
                    total += cells[idx].stats[digits];
                }
                drawText(String.valueOf(total), 107, rowY + 6, 3);
            }
            else
            {
                graphics.fillRect(4, rowY, 11, 12);
                graphics.setClip(5, rowY + 1, 9, 9);
                graphics.drawImage(highlightImage, 5 - cells[idx].iconIndex * 9, rowY + 1, 20);
                graphics.setClip(0, 0, 176, 220);
            }
            if (detailMode)
            {
                // Health bar, red below half (values are 16.16 fractions)
                graphics.setColor(3355443);
                graphics.fillRect(barX, rowY, 22, 12);
                graphics.setColor(12303291);
                graphics.fillRect(barX, rowY + 2, 22, 7);
                if (cells[idx].health < 32768)
                {
                    graphics.setColor(13378082);
                }
                else
                {
                    graphics.setColor(3381555);
                }
                // Width is 22 * health >> 16. For example, health 49152 (0.75) gives 16 pixels.
                graphics.fillRect(barX, rowY + 2, 22 * cells[idx].health >> 16, 7);
                graphics.setColor(15658734);
                graphics.drawRect(barX, rowY + 2, 22, 7);
            }
            else if (row < 11)
            {
                // In the level view, rows 0..10 show the board record value for that row (every
                // third int from index 2), while later rows show the actor's own typeFlag.
                drawLevelBar(boardRecords[currentIndex][row * 3 + 2], barX, rowY);
            }
            else
            {
                drawLevelBar(cells[idx].typeFlag, barX, rowY);
            }
            graphics.setColor(rowColor);
            graphics.fillRect(nameX, rowY, 74, 12);
            drawText(cells[idx].name, valueX, rowY + 6, 6);
            if ((flags & 1) != 0)
            {
                byte flagsValue;
                int code;
                // The checks run in order and give these codes: 2 is a steady red marker, 3 a
                // blinking red one, 4 a steady yellow one and 5 a blinking yellow one. 21 is a
                // blinking yellow marker plus a steady second marker, 29 has both blinking, and 0
                // draws nothing. Bit 16 wins over bit 4, and bit 8 only matters when one or both
                // of bits 0..1 are set.
                if ((flagsValue = cells[idx].statusFlags) == 0)
                {
                    code = 0;
                }
                else if ((flagsValue & 16) != 0)
                {
                    code = 2;
                }
                else if ((flagsValue & 4) != 0)
                {
                    code = 3;
                }
                else if ((flagsValue & 3) == 0)
                {
                    code = 4;
                }
                else if ((flagsValue & 8) != 0)
                {
                    code = 21;
                }
                else if ((flagsValue & 3) == 3)
                {
                    code = 29;
                }
                else
                {
                    code = 5;
                }
                // Odd codes blink: they are shown only on some ticks of cursorX
                if ((code & 6) != 0 && ((code & 1) == 0 || (cursorX & 6) != 0))
                {
                    if ((code & 2) != 0)
                    {
                        graphics.setColor(16711680);
                    }
                    else
                    {
                        graphics.setColor(16768256);
                    }
                    // (12 - barThickness) >> 1 centres the marker in the 12-pixel row. The second
                    // marker sits 2 pixels lower and 2 to the left.
                    graphics.fillRect(105, rowY + (12 - barThickness >> 1), 6, barThickness);
                    graphics.setColor(0);
                    graphics.drawRect(105, rowY + (12 - barThickness >> 1), 5, barThickness - 1);
                }
                if ((code & 16) != 0 && ((code & 8) == 0 || (cursorX & 6) != 0))
                {
                    graphics.setColor(16768256);
                    graphics.fillRect(103, rowY + (12 - barThickness >> 1) + 2, 6, barThickness);
                    graphics.setColor(0);
                    graphics.drawRect(103, rowY + (12 - barThickness >> 1) + 2, 5, barThickness - 1);
                }
            }
            rowY += 12;
        }
    }

    private static final void drawFooter()
    {
        drawTitleBar(34, 17, 23, true);
        drawItemCell(0, 36, -1, false, false);
        drawItemCell(1, 36, -1, false, false);
        drawText("-", 88, 41, 3);
        initRenderer(enemyAnim, cosTable);
        drawText(String.valueOf(Match.scores[0]), 83, 41, 10);
        drawText(String.valueOf(Match.scores[1]), 93, 41, 6);
        initRenderer(gameState, fontData);
    }
}
