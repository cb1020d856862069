/*
 * Loads a level's background images and tile maps and draws the scrolling background. The
 * constructor patches bytes in GameCanvas.resourceData before each image is built from it, then
 * sets up a 192x240 back buffer. render turns the camera into a window in 4-pixel units, redraws
 * only the strips that the window newly exposes, and copies the view to the screen. The back
 * buffer wraps in both axes, so each world position has a fixed spot in it. drawOverlay paints a
 * scaled pattern in a band of rows, and drawTiles paints three 16x16 tile layers over it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileRenderer
{

    /**
     * Filled by callers and copied into resourceData at byte 44 each time a renderer is built.
     */
    public static final byte[] teamColors = new byte[18];
    /**
     * Three parallel triples: entry idx is a read position, idx+3 its length, and idx+6 the
     * power-of-two size used to wrap overlay samples.
     */
    private static final int[] tileParams =
    {
        78104, 79952, 81770, 1848, 1818, 2125, 64, 64, 64
    };
    private static final byte[] levelIndex =
    {
        1, 0, 2, 0, 1
    };
    private static Image tilesetA;
    private static byte[] tileMapA;
    private static byte[] tileTransformA;
    private static Image tilesetB;
    private static byte[] tileMapB;
    private static byte[] tileTransformB;
    private static Image tilesetC;
    private static byte[] tileMapC;
    /**
     * wrapMask is the size minus one, and wrapLimit is the size minus 4, the largest start that
     * keeps a 4x4 source region inside. With a size of 64, starts 61 to 63 are moved back by 4.
     */
    private static int wrapLimit;
    private static int wrapMask;
    /**
     * The overlay covers only rows in [minY, maxY), in 4-pixel units.
     */
    private static int minY;
    private static int maxY;
    private static Image overlayImage;
    private static Image backBuffer;
    private static Graphics graphics;
    /**
     * The window drawn by the previous render. All four are zero after construction, so for any
     * left of 0 or more the first render finds no overlap and draws the whole window.
     */
    private static int lastLeft;
    private static int lastRight;
    private static int lastTop;
    private static int lastBottom;

    public TileRenderer()
    {
        GameCanvas.openResource("/w");
        GameCanvas.readResourceData(0, 8377);
        // The team colours and the blocks below are patched into resourceData before any image is built
        // from it. Variant 0 keeps the block already loaded.
        System.arraycopy(teamColors, 0, GameCanvas.resourceData, 44, teamColors.length);
        int levelVariant = GameCanvas.optionValues[12];
        if (1 == levelVariant)
        {
            byte[] palette = GameCanvas.readBytes(8377, 522);
            System.arraycopy(palette, 0, GameCanvas.resourceData, 62, 522);
        }
        else if (2 == levelVariant)
        {
            byte[] palette = GameCanvas.readBytes(8899, 522);
            System.arraycopy(palette, 0, GameCanvas.resourceData, 62, 522);
        }
        tilesetA = GameCanvas.createImageWithCrc(584);
        // Each map is 4257 bytes: one byte per cell in rows of 99, which is how drawTiles reads
        // them, giving 43 rows.
        tileMapA = GameCanvas.readBytes(9421, 4257);
        tileTransformA = GameCanvas.readBytes(13678, 4257);
        switch (levelVariant)
        {
            case 0:
                tilesetB = GameCanvas.createImageAt(17935, 3168);
                tileMapB = GameCanvas.readBytes(30125, 4257);
                tileTransformB = GameCanvas.readBytes(42896, 4257);
                break;
            case 1:
                tilesetB = GameCanvas.createImageAt(21103, 3550);
                tileMapB = GameCanvas.readBytes(34382, 4257);
                tileTransformB = GameCanvas.readBytes(47153, 4257);
                break;
            case 2:
                tilesetB = GameCanvas.createImageAt(24653, 5472);
                tileMapB = GameCanvas.readBytes(38639, 4257);
                tileTransformB = GameCanvas.readBytes(51410, 4257);
                break;
        }
        if (4 == GameCanvas.competitionId)
        {
            tilesetC = GameCanvas.createImageAt(58025, 4814);
            tileMapC = GameCanvas.readBytes(69590, 4257);
        }
        else if (5 == GameCanvas.competitionId)
        {
            tilesetC = GameCanvas.createImageAt(62839, 2494);
            tileMapC = GameCanvas.readBytes(73847, 4257);
        }
        else
        {
            tilesetC = GameCanvas.createImageAt(55667, 2358);
            tileMapC = GameCanvas.readBytes(65333, 4257);
        }
        // Example: optionValues[16] = 0 picks idx 1, which reads 1818 bytes at 79952 with a size
        // of 64, so wrapMask is 63 and wrapLimit 60.
        int idx = levelIndex[GameCanvas.optionValues[16]];
        int palettePos = tileParams[idx];
        int tileByteSize = tileParams[idx + 3];
        wrapLimit = tileParams[idx + 6];
        wrapMask = wrapLimit - 1;
        wrapLimit -= 4;
        GameCanvas.readResourceData(palettePos, tileByteSize);
        if (levelVariant == 2)
        {
            GameCanvas.readPackedBuffer(83991, 48);
        }
        else if (levelVariant == 1)
        {
            GameCanvas.readPackedBuffer(83943, 48);
        }
        else
        {
            GameCanvas.readPackedBuffer(83895, 48);
        }
        // Must follow readPackedBuffer and precede createImageWithCrc, which builds from resourceData.
        System.arraycopy(GameCanvas.packedBuffer, 0, GameCanvas.resourceData, 41, 48);
        overlayImage = GameCanvas.createImageWithCrc(809);
        minY = 40;
        maxY = 160;
        GameCanvas.releaseBuffers();
        // 192 by 240 is a whole number of 16-pixel tiles, 12 by 15, and holds the 176x220 view
        // with a margin, so no tile straddles the wrap.
        backBuffer = Image.createImage(192, 240);
        graphics = backBuffer.getGraphics();
        lastLeft = 0;
        lastTop = 0;
        lastRight = 0;
        lastBottom = 0;
    }

    /**
     * With full false the three tilesets survive. In both cases render must not run again until a
     * new TileRenderer is built, because backBuffer and graphics are null.
     */
    public static final void releaseResources(boolean full)
    {
        tileMapA = null;
        tileTransformA = null;
        tileMapB = null;
        tileTransformB = null;
        tileMapC = null;
        if (full)
        {
            tilesetA = null;
            tilesetB = null;
            tilesetC = null;
        }
        overlayImage = null;
        backBuffer = null;
        graphics = null;
    }

    /**
     * These limits keep the window on the maps. cameraX from -616 to 792 gives left 0 to 352 and
     * right up to 396, whose last tile column ends at (396*4+15)/16 = 99. cameraY from -110 to 358
     * gives bottom up to 172, which ends at tile row 43.
     */
    public static final void clampCamera()
    {
        if (GameState.cameraX > 792)
        {
            GameState.cameraX = 792;
        }
        else if (GameState.cameraX < -616)
        {
            GameState.cameraX = -616;
        }
        if (GameState.cameraY > 358)
        {
            GameState.cameraY = 358;
        }
        else if (GameState.cameraY < -110)
        {
            GameState.cameraY = -110;
        }
    }

    /**
     * Fills part of the back buffer with 4x4 blocks from overlayImage, clipped to the row band.
     * Each row costs one division, f = (accX << 6) / accY, with both accumulators linear in the
     * row, so the sample row and the horizontal step change from row to row. Columns whose
     * position falls outside ±243712 are left undrawn.
     */
    private static final void drawOverlay(int startX, int startY, int endX, int endY)
    {
        if (endY < minY || startY >= maxY)
        {
            return;
        }
        if (startY < minY)
        {
            startY = minY;
        }
        if (endY > maxY)
        {
            endY = maxY;
        }
        if (startX == endX || startY == endY)
        {
            return;
        }
        int worldX = startX << 2;
        int worldY = startY << 2;
        // Buffer spot of the window's corner, which is fixed for each world position, so strips
        // drawn in different frames line up.
        int cursorStartX = worldX % 192;
        int cursorY = worldY % 240;
        worldX -= 792;
        worldY -= 358;
        // These are the closed forms of what the loop updates. Each row adds 4 to worldY, so accX
        // falls by 4*38101 = 152404 and accY rises by 4*209 = 836.
        int accX = worldY * -38101;
        int accY = 242967 + worldY * 209;
        int rowsToDraw = endY - startY;
        while (rowsToDraw-- > 0)
        {
            int f = (accX << 6) / accY;
            accX -= 152404;
            accY += 836;
            int h = f * 209;
            h <<= 8;
            h += 624246784;
            int step = h / 420268;
            int curF = worldX * step >> 2;
            // Shift and mask wrap the sample row into the source.
            int srcY = f >> 3 & wrapMask;
            if (srcY > wrapLimit)
            {
                srcY -= 4;
            }
            int cursorX = cursorStartX;
            int colsToDraw = endX - startX;
            while (colsToDraw-- > 0)
            {
                if (curF >= -243712 && curF < 243712)
                {
                    int srcX = curF >> 9 & wrapMask;
                    if (srcX > wrapLimit)
                    {
                        srcX -= 4;
                    }
                    graphics.drawRegion(overlayImage, srcX, srcY, 4, 4, 0, cursorX, cursorY, 20);
                }
                curF += step;
                cursorX += 4;
                if (cursorX >= 192)
                {
                    cursorX -= 192;
                }
            }
            cursorY += 4;
            if (cursorY >= 240)
            {
                cursorY -= 240;
            }
        }
    }

    /**
     * Draws every tile cell the window touches, rounding the start down and the end up to whole
     * tiles. Example: startX 5 and endX 9 cover pixels 20 to 36, so tileX is 1 and two columns are
     * drawn, pixels 16 to 48. Within each cell, A is drawn first, then C, then B on top. Byte 255
     * marks an empty cell, and a tile index picks a 16-pixel row of its tileset.
     */
    private static final void drawTiles(int startX, int startY, int endX, int endY)
    {
        if (startX == endX || startY == endY)
        {
            return;
        }
        int tileX = (startX << 2) / 16;
        int tileY = (startY << 2) / 16;
        int drawX = (tileX << 4) % 192;
        int drawY = (tileY << 4) % 240;
        int colsToDraw = ((endX << 2) + 15) / 16 - tileX;
        int rowsToDraw = ((endY << 2) + 15) / 16 - tileY;
        int tileIdx = tileX + (tileY * 99);
        while (rowsToDraw-- > 0)
        {
            int cursorX = drawX;
            int cols = colsToDraw;
            while (cols-- > 0)
            {
                int tile = tileMapA[tileIdx] & 255;
                if (255 != tile)
                {
                    int srcY = tile << 4;
                    graphics.drawRegion(tilesetA, 0, srcY, 16, 16, tileTransformA[tileIdx], cursorX, drawY, 20);
                }
                tile = tileMapC[tileIdx] & 255;
                if (255 != tile)
                {
                    int srcY = tile << 4;
                    graphics.drawRegion(tilesetC, 0, srcY, 16, 16, 0, cursorX, drawY, 20);
                }
                tile = tileMapB[tileIdx] & 255;
                if (255 != tile)
                {
                    int srcY = tile << 4;
                    graphics.drawRegion(tilesetB, 0, srcY, 16, 16, tileTransformB[tileIdx], cursorX, drawY, 20);
                }
                ++tileIdx;
                cursorX += 16;
                if (cursorX >= 192)
                {
                    cursorX -= 192;
                }
            }
            // Moves from just past the last drawn cell to the first column of the next map row.
            tileIdx += 99 - colsToDraw;
            drawY += 16;
            if (drawY >= 240)
            {
                drawY -= 240;
            }
        }
    }

    /**
     * Example: cameraX 792 and cameraY 358 give left 0, top 0, right 44 and bottom 55.
     */
    public static final void render()
    {
        int left = 792 - GameState.cameraX >> 2;
        int top = 358 - GameState.cameraY >> 2;
        int right = 971 - GameState.cameraX >> 2;
        int bottom = 581 - GameState.cameraY >> 2;
        if (left != lastLeft || top != lastTop || right != lastRight || bottom != lastBottom)
        {
            int drawTop;
            int drawBottom;

            // A window that does not overlap the last one is redrawn whole. Otherwise the rows
            // gained at the top or bottom are drawn across the full width, then the columns gained
            // at the left or right across the remaining rows. A side that did not grow gives an
            // empty range, which both draw methods ignore.
            if (left >= lastRight || right <= lastLeft || top >= lastBottom || bottom <= lastTop)
            {
                drawOverlay(left, top, right, bottom);
                drawTiles(left, top, right, bottom);
            }
            else
            {
                if (top < lastTop)
                {
                    drawOverlay(left, top, right, lastTop);
                    drawTiles(left, top, right, lastTop);
                    drawTop = lastTop;
                    drawBottom = bottom;
                }
                else
                {
                    drawOverlay(left, lastBottom, right, bottom);
                    drawTiles(left, lastBottom, right, bottom);
                    drawTop = top;
                    drawBottom = lastBottom;
                }
                if (left < lastLeft)
                {
                    drawOverlay(left, drawTop, lastLeft, drawBottom);
                    drawTiles(left, drawTop, lastLeft, drawBottom);
                }
                else
                {
                    drawOverlay(lastRight, drawTop, right, drawBottom);
                    drawTiles(lastRight, drawTop, right, drawBottom);
                }
            }
            lastLeft = left;
            lastRight = right;
            lastTop = top;
            lastBottom = bottom;
        }
        // d and e are where buffer position (0, 0) shows on screen, brought into 0..191 and 0..239
        // because % keeps the sign of a negative offset. Example: cameraX 700 gives -92 % 192 =
        // -92, so d is 100: buffer column 0 shows at screen x 100 and column 92 at x 0.
        int d = GameState.cameraX - 792;
        d %= 192;
        if (d < 0)
        {
            d += 192;
        }
        int e = GameState.cameraY - 358;
        e %= 240;
        if (e < 0)
        {
            e += 240;
        }
        int i = 176 - d;
        int k = 220 - e;
        int l = 192 - d;
        int m = 240 - e;
        // The 176x220 view straddles the buffer's wrap point, so it is copied in up to four pieces
        // that meet at (d, e) on screen. Anchors 20, 24, 36 and 40 are TOP|LEFT, TOP|RIGHT,
        // BOTTOM|LEFT and BOTTOM|RIGHT around that point. A negative width or height skips its
        // piece.
        if (k >= 0)
        {
            if (i >= 0)
            {
                GameCanvas.graphics.drawRegion(backBuffer, 0, 0, i, k, 0, d, e, 20);
            }
            GameCanvas.graphics.drawRegion(backBuffer, l, 0, d, k, 0, d, e, 24);
        }
        if (i >= 0)
        {
            GameCanvas.graphics.drawRegion(backBuffer, 0, m, i, e, 0, d, e, 36);
        }
        GameCanvas.graphics.drawRegion(backBuffer, l, m, d, e, 0, d, e, 40);
    }
}
