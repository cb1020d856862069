import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames cut from one or more sheet images; the fonts are Animations with one frame per glyph.
 *
 * Data layout (all bytes unsigned unless said):
 * - frame table (constructor): one record of 4 * partCount bytes per frame, each 4-byte part
 *   being { part index, x offset (signed), y offset (signed), 0 }. The fonts use one part per
 *   frame (58 glyphs: 232 bytes).
 * - sheetParts[sheet]: the parts of that sheet, 4 bytes each { x, y, width, height } in
 *   sheetImages[sheet]. Frames may share a part, so a sheet can have fewer parts than there are frames
 *   (font A: 212 bytes, 53 parts).
 * A frame's width and height are those of its first part, which is what text layout measures.
 */
public final class Animation
{

    public Image[] sheetImages;
    public byte[][] sheetParts;
    // Frame table; offset is where the current frame's record starts.
    private byte[] table;
    public int baseOffset;
    public int partCount;
    public int frame;
    public int offset;

    /** shared, when not null, are sheets already built for another Animation of the same art. */
    public Animation(int sheets, byte[] frameTable, Image[] shared)
    {
        table = frameTable;
        // One part a frame until a caller sets partCount. offset is derived from partCount and
        // baseOffset, so changing either needs another selectFrame.
        partCount = 1;
        sheetImages = shared != null ? shared : new Image[sheets];
        sheetParts = new byte[sheets][];
        selectFrame(0);
    }

    public final void selectFrame(int f)
    {
        frame = f;
        // For example, partCount 1 and frame 3 give offset baseOffset + 12.
        offset = baseOffset + f * (4 * partCount);
    }

    public final int frameWidth(int sheet, int f)
    {
        // Reads frame f's first part directly, so measuring a frame never changes the current one.
        return sheetParts[sheet][partStart(f) + 2] & 0xff;
    }

    public final int frameHeight(int sheet, int f)
    {
        return sheetParts[sheet][partStart(f) + 3] & 0xff;
    }

    /** Draws every part of the current frame at x, y (its top-left); mirrored flips each part. */
    public final void draw(int x, int y, int sheet, boolean mirrored)
    {
        Graphics g = GameCanvas.graphics;
        byte[] parts = sheetParts[sheet];
        for (int i = 0; i < partCount; i++)
        {
            int record = offset + (i << 2);
            // Part index to byte offset: part 5 starts at byte 20.
            int part = (table[record] & 0xff) << 2;
            // Sheet coordinates are unsigned, up to 255. The offsets at record + 1 and + 2 stay
            // signed, so a part can sit left of or above x, y.
            g.drawRegion(sheetImages[sheet], parts[part] & 0xff, parts[part + 1] & 0xff, parts[part + 2] & 0xff,
                    parts[part + 3] & 0xff, mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                    x + table[record + 1], y + table[record + 2], Graphics.TOP | Graphics.LEFT);
        }
    }

    // Byte index in sheetParts of the first part of frame f.
    private final int partStart(int f)
    {
        // Uses baseOffset, not offset, so the answer does not depend on the selected frame.
        return (table[baseOffset + f * (4 * partCount)] & 0xff) << 2;
    }
}
