import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
  private int frameDelay = 64;
  private static byte[] rawBytes;
  private static final int[][] tableRows;
  private static final int[] valueTable;
  private static int counterValue;
  public static final int[] charWidths;
  private static final int[] channelLimits;
  private static int currentState2;
  public static final int[] keyStates;
  public static Graphics graphics;
  public static int screenState;
  private static int[] detailValues;
  public static int currentIndex;
  public static int peerIndex;
  private static int[] slotIds;
  private static int[] answers;
  private static int[] animFrames;
  private static final byte[] keyBlock;

  public static int cursorX;
  public static boolean linkActive;
  private static int animStep;
  private static int activeSlot;
  private long sizeLimit;
  private static long elapsedTime;
  private static int initCount;

  private static long check7Value = -426909822L;
  private static long check11Value = -1600421706L;
  private static int check12Value = 19526;

  /** The first hide after start-up is only counted; later ones pause sound and drop the link. */
  public final void hideNotify() {
    if (initCount == 1) {
      initCount++;
      return;
    }
    SoundMidlet.pauseTrack();
    // Hiding during screen 63 flags an interruption and drops the link.
    if (screenState == 63) {
      GameState.linkInterrupted = true;
      BluetoothLink.shutdown();
      linkActive = false;
    }
  }

  public final void showNotify() {
    SoundMidlet.resumeTrack();
    currentState2 = 0;
    this.repaint();
    this.serviceRepaints();
  }

  /**
   * Sends the shared seed and mode-dependent data to the peer and reads its reply. Any link
   * error shuts the link down.
   */
  private static final void exchange(int invite) {
    byte[] out, in;
    if (invite == 0) {
      out = new byte[6];
      out[4] = (byte) answers[currentIndex];
      out[5] = (byte) slotIds[currentIndex];
      in = out;
    } else if (invite == 1) {
      out = new byte[5];
      out[4] = (byte) charWidths[10];
      in = out;
    } else if (BluetoothLink.getLinkState() == 8) {
      out = new byte[4];
      in = new byte[10];
    } else {
      out = new byte[10];
      out[4] = (byte) animFrames[0];
      out[5] = (byte) animFrames[1];
      out[6] = (byte) charWidths[0];
      out[7] = (byte) charWidths[12];
      out[8] = (byte) charWidths[14];
      out[9] = (byte) charWidths[16];
      in = new byte[4];
    }
    // The seed goes out little-endian in bytes 0-3, ahead of the mode-specific bytes.
    out[0] = (byte) cursorX;
    out[1] = (byte) (cursorX >> 8);
    out[2] = (byte) (cursorX >> 16);
    out[3] = (byte) (cursorX >> 24);
    // send and receive return true on failure. Either failure drops the link before any received
    // byte is read.
    if (BluetoothLink.send(out) || BluetoothLink.receive(in)) {
      BluetoothLink.shutdown();
      linkActive = false;
      return;
    }
    // Both sides fold their own and the peer's seed into the new cursorX, which keeps their random
    // sequences in step.
    RandomSource.setSeed((long) (cursorX = RandomSource.combine(cursorX,
        (in[0] & 0xff) | (in[1] & 0xff) << 8 | (in[2] & 0xff) << 16
        | (in[3] & 0xff) << 24)));
    if (invite == 0) {
      answers[peerIndex] = in[4] & 0xff;
      slotIds[peerIndex] = in[5] & 0xff;
      copyRow(currentIndex, slotIds[currentIndex]);
      loadMenuStrings(answers[peerIndex]);
      copyRow(peerIndex, slotIds[peerIndex]);
      detailValues = null;
      return;
    }
    if (invite == 1) {
      GameState.slotFlags[activeSlot] = in[4] == 0;
      clearSlot(0);
      clearSlot(1);
      return;
    }
    if (BluetoothLink.getLinkState() == 8) {
      animFrames[0] = in[4] & 0xff;
      animFrames[1] = in[5] & 0xff;
      charWidths[0] = in[6] & 0xff;
      charWidths[12] = in[7] & 0xff;
      charWidths[14] = in[8] & 0xff;
      charWidths[16] = in[9] & 0xff;
    }
  }

  /** Draws eight dots on a ring, shaded from the current seed. */
  private static final void drawParticles() {
    int a = cursorX, b = cursorX;
    for (int i = 0; i < 8; i++) {
      // The shades rise from the seed's low 3 bits: low bits 5 give 6,7,8,1,2,3,4,5. Each channel
      // runs from 1/8 of its limit up to the full limit.
      a = (a & 7) + 1;
      // Eight steps of 32 cover 256 angle units.
      b += 32;
      graphics.setColor((a * channelLimits[0]) >> 3,
          (a * channelLimits[1]) >> 3, (a * channelLimits[2]) >> 3);
      graphics.fillRect(86
          + ((20 * RandomSource.cos(b)) >> 8), 108
          + ((20 * RandomSource.sin(b)) >> 8), 4, 4);
    }
  }

  /**
   * Stores the peer's three-byte input in the active slot, or clears it when the link is down
   * or reading fails.
   */
  public static final void updateCurrent() {
    if (!linkActive) {
      keyStates[0 + activeSlot] = 0;
    } else if (BluetoothLink.receive(keyBlock)) {
      keyStates[0 + activeSlot] = 0;
      BluetoothLink.shutdown();
      linkActive = false;
    } else {
      // The three received bytes form a 24-bit little-endian value.
      keyStates[0 + activeSlot] = (keyBlock[0] & 0xff)
          | (keyBlock[1] & 0xff) << 8
          | (keyBlock[2] & 0xff) << 16;
    }
    updateSlot(activeSlot);
  }

  private static final void switchSlot(boolean swapped) {
    if (swapped) {
      copySlot(activeSlot);
    } else {
      copySlot(animStep);
    }
  }

  private final byte[] rc4State = new byte[256];
	/** Persistent RC4 cursors, so data can be decrypted in chunks. */
	private int frameCount;
	private int cleanupResult;
	private void initRc4(byte[] key) {
	  for (int i = 0; i < 256; i++) {
	    rc4State[i] = (byte) i;
	  }
	  int j = 0;
	  for (int i = 0; i < 256; i++) {
	    // The & 255 keeps j within 0-255 even though the byte values are signed.
	    j = (j + rc4State[i] + key[i % key.length]) & 255;
	    byte t = rc4State[i];
	    rc4State[i] = rc4State[j];
	    rc4State[j] = t;
	  }
	  frameCount = 0;
	  cleanupResult = 0;
	}

	/** XORs the RC4 keystream over the input, continuing from the saved cursors. */
  private final void rc4Crypt(byte[] src, int off, byte[] dst,
      int pos, int len) {
  	int x = frameCount, y = cleanupResult;
    byte t;
    for (int i = 0; i < len; i++) {
      x = (x + 1) & 255;
      y = (y + rc4State[x]) & 255;
      t = rc4State[x];
      rc4State[x] = rc4State[y];
      rc4State[y] = t;
      dst[pos + i] = (byte) (src[off + i]
          ^ rc4State[(rc4State[x] + rc4State[y]) & 255]);
    }
    frameCount = x;
    cleanupResult = y;
  }

  private int hash0, hash1, hash2, codeCount, hash4;
  private long byteCount;
  private int bufferLength;
  private byte[] block;
  private int[] codeLengths;

  private final void initHash() {
    hash0 = 1732584193;
    hash1 = -271733879;
    hash2 = -1732584194;
    codeCount = 271733878;
    hash4 = 0;
    byteCount = 0L;
    bufferLength = 0;
    hash4 = -1009589776;
    block = new byte[64];
    codeLengths = new int[80];
  }

  /** Writes a big-endian int. */
  private static void writeInt(byte[] dst, int off, int value) {
    dst[off] = (byte) (value >>> 24);
    dst[off + 1] = (byte) (value >>> 16);
    dst[off + 2] = (byte) (value >>> 8);
    dst[off + 3] = (byte) value;
  }

  private static int readInt(byte[] src, int pos) {
    return (src[pos] & 0xff) << 24 | (src[pos + 1] & 255) << 16
        | (src[pos + 2] & 255) << 8 | src[pos + 3] & 255;
  }

  private void processBlock(byte[] data, int start) {
    int[] w = codeLengths;
    int t;
    for (t = 0; t < 16; t++, start += 4) {
      // The top byte is not masked, because << 24 discards its sign extension.
      w[t] = data[start] << 24 | (data[start + 1] & 0xff) << 16
          | (data[start + 2] & 0xff) << 8 | data[start + 3] & 0xff;
    }
    for (; t < 80; t++) {
      int tmp = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
      w[t] = (tmp << 1) | (tmp >>> 31);
    }
    int a = hash0, b = hash1, c = hash2, d = codeCount, e = hash4, tmp;
    for (t = 0; t < 20; t++) {
      tmp = ((a << 5) | (a >>> 27)) + (b & c | ~b & d) + e + w[t]
          + 1518500249;
      e = d;
      d = c;
      c = (b << 30) | (b >>> 2);
      b = a;
      a = tmp;
    }
    for (; t < 40; t++) {
      tmp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[t]
          + 1859775393;
      e = d;
      d = c;
      c = (b << 30) | (b >>> 2);
      b = a;
      a = tmp;
    }
    for (; t < 60; t++) {
      tmp = ((a << 5) | (a >>> 27)) + (b & c | b & d | c & d) + e + w[t]
          - 1894007588;
      e = d;
      d = c;
      c = (b << 30) | (b >>> 2);
      b = a;
      a = tmp;
    }
    for (; t < 80; t++) {
      tmp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[t] - 899497514;
      e = d;
      d = c;
      c = (b << 30) | (b >>> 2);
      b = a;
      a = tmp;
    }
    hash0 += a;
    hash1 += b;
    hash2 += c;
    codeCount += d;
    hash4 += e;
    byteCount += 512L;
  }

  private final void finishDigest(byte[] out, int pos) {
    byte[] tmp = block;
    if (tmp != null) {
      int used = bufferLength;
      // byteCount counts bits in whole blocks, so the bytes still buffered are added as bits here.
      long bits = byteCount + (used << 3);
      tmp[used++] = (byte) -128;
      // After the 0x80 marker there must be 8 bytes left for the length. If not, an extra
      // zero-padded block is processed first.
      if (used > 56) {
        while (used < 64) {
          tmp[used++] = 0;
        }
        processBlock(tmp, 0);
        used = 0;
      }
      while (used < 56) {
        tmp[used++] = 0;
      }
      writeInt(tmp, 56, (int) (bits >> 32));
      writeInt(tmp, 60, (int) bits);
      processBlock(tmp, 0);
      // Dropping the buffers means a later call only rewrites the finished hash. New input needs
      // initHash first.
      block = null;
      codeLengths = null;
    }
    writeInt(out, pos, hash0);
    writeInt(out, pos + 4, hash1);
    writeInt(out, pos + 8, hash2);
    writeInt(out, pos + 12, codeCount);
    writeInt(out, pos + 16, hash4);
  }

  private final byte[] digest() {
    byte[] out = new byte[20];
    finishDigest(out, 0);
    return out;
  }

  /** Feeds bytes into the digest state. */
  private final void update(byte[] data, int off, int len) {
    // A partly filled block is completed first; whatever is left after the whole 64-byte blocks
    // stays buffered.
    if (bufferLength > 0) {
      int needed = 64 - bufferLength;
      if (len >= needed) {
        System.arraycopy(data, off, block, bufferLength, needed);
        processBlock(block, 0);
        bufferLength = 0;
        off += needed;
        len -= needed;
      }
    }
    for (; len >= 64; off += 64, len -= 64) {
      processBlock(data, off);
    }
    System.arraycopy(data, off, block, bufferLength, len);
    bufferLength += len;
  }

  public static Displayable getCurrentDisplayable() {
    return Display.getDisplay(midlet).getCurrent() == null ? null
        : initCount < 1 ? null : Display.getDisplay(midlet).getCurrent();
  }

  private void incrementInitCount() {
    initCount++;
  }

  private static byte[] data;
  private static MIDlet midlet;
  private Image bufferImage;
  private byte exitMode = 2;
  private static String[] encodedStrings;
  private String decode(String s) {
    char[] c = new char[s.length()];
    s.getChars(0, s.length(), c, 0);
    char k = 0;
    for (int i = 0; i < c.length; i++) {
      // Each char has 1 subtracted, then is XORed with its index, so position 0 is only shifted.
      c[i] = (char) ((c[i] - 1) ^ k++);
    }
    return new String(c);
  }
  private static final int hashString(String text) {
    byte[] bytes = text.getBytes();
    int hash = 147;
    try {
      // Bytes are hashed from last to first, as signed values.
      for (int step = bytes.length; step > 0;) {
        hash = hash * 147 ^ bytes[--step];
      }
    } catch (Exception ignored) {
    }
    return hash;
  }

  public static long currentTime() {
    // Before initCount reaches 1 this returns 0, and openResource returns null.
    if (initCount >= 1) {
      return System.currentTimeMillis();
    }
    return 0L;
  }

  public static InputStream openResource(Class type, String name) {
    if (initCount >= 1) {
      if (type != null) {
        return type.getResourceAsStream(name);
      }
      if (!name.startsWith("/")) {
        name = "/" + name;
      }
      // The leading slash stops the name resolving against String's package.
      return "".getClass().getResourceAsStream(name);
    }
    return null;
  }

  /** Checks the format byte and trailing digest, then returns the decrypted payload. */
  private byte[] decryptData(byte[] k, byte[] data) {
    int n = data.length;
    // 36 is the smallest input: 8 header bytes, an 8-byte plaintext header and a 20-byte digest,
    // with an empty payload.
    if (n < 36 || data[0] != exitMode) {
      throw new IllegalArgumentException();
    }
    initHash();
    update(data, 1, 7);
    update(k, 0, k.length);
    // The RC4 key is SHA-1(salt || k), so each salt gives a different keystream for the same k.
    initRc4(digest());
    byte[] plain = new byte[n - 8];
    rc4Crypt(data, 8, plain, 0, n - 8);
    initHash();
    update(data, 0, 8);
    update(plain, 0, n - 28);
    byte[] check = digest();
    for (int i = 0; i < 20; i++) {
      if (check[i] != plain[n + i - 28]) {
        throw new IllegalArgumentException();
      }
    }
    // The plaintext header is the big-endian payload length, followed by an int that must be -1.
    int length = readInt(plain, 0);
    int start = readInt(plain, 4);
    byte[] out = new byte[length];
    if (start != -1) {
      throw new IllegalArgumentException();
    }
    // If the stated length is below n - 36, the copy throws, and decryptResource turns that into
    // null.
    System.arraycopy(plain, 8, out, 0, n - 36);
    return out;
  }

  private byte[] decryptResource() {
    try {
      byte[] k = new byte[16];
      // getBytes of each decoded string must yield at least 8 bytes, or the copy throws and
      // decryptResource returns null.
      System.arraycopy(decode("e:411ghe").getBytes(), 0, k, 0, 8);
      System.arraycopy(decode("c473g=4c").getBytes(), 0, k, 8, 8);
      return decryptData(k, data);
    } catch (Exception e) {
    }
    return null;
  }

  private void loadImage() {
    try {
      data = decryptResource();
      // Each table entry is a big-endian int stored as its decimal string. The image follows at
      // byte 80.
      for (int i = 0, pos = 0; i < encodedStrings.length; i++, pos += 4) {
        encodedStrings[i] = "" + ((data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16
            | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff);
      }
      bufferImage = Image.createImage(data, 80, data.length - 80);
      data = null;
      // Any failure to get the image ends the MIDlet.
      if (bufferImage == null) {
        midlet.notifyDestroyed();
      }
    } catch (Exception e) {
      data = null;
      midlet.notifyDestroyed();
    }
  }

  /** Draws white text with a black outline. */
  private static final void DrawEffect(Graphics graphics, String text, int x, int y) {
    // The four offset black copies are drawn before the white text, so the white stays on top.
    graphics.setColor(0);
    graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
    graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
    graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
    graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
    graphics.setColor(0xffffff);
    graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public void startGame() throws Exception {
    ((SoundMidlet) midlet).restartGame();
    ((SoundMidlet) midlet).continueGame();
  }

  private void resetHook() {
  }
  public GameCanvas(MIDlet midlet, int v) {
    sizeLimit = 2048L;
    // elapsedTime is subtracted in the verifyEntry checks, so it is zeroed here before they can
    // run.
    elapsedTime = 0L;
    GameCanvas.midlet = midlet;
    loadImage();
    this.setFullScreenMode(true);
    Display.getDisplay(GameCanvas.midlet).setCurrent(this);
  }
  public void startThread() {
    new Thread(this).start();
  }

  public static boolean verifyEntry12() {
    // This returns true when the hash does not match.
    return check12Value != hashString(encodedStrings[12]) - elapsedTime;
  }

  public static boolean verifyEntry11() {
    return check11Value != hashString(encodedStrings[11]) - elapsedTime;
  }

  public static boolean verifyEntry7() {
    return check7Value != hashString(encodedStrings[7]) - elapsedTime;
  }
}
