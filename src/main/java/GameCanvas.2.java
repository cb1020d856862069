import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// One of several parts of the GameCanvas class; the remaining members are declared in the other parts.
// This part covers player and team setup, resource and record loading, image creation,
// and menu and list state.
public final class GameCanvas extends Canvas implements Runnable
{
    private static byte[] workBytes;
    private static final int[][] matrix;
    private static final int[] indexTable;
    public static final int[] publicTable;
    private static final String[] labels;
    private static int[] valueList;
    private static final int baseValue;
    private static short[] menuItems;
    private static int[] auxValues;
    public static final int[] settings;
    private static short[][] shortTables;
    private static final int[] limitTable;
    private static final int[] stepTable;
    public static final int[] keyStates;
    private static MIDlet midlet;
    public static Graphics graphics;
    public static boolean optionalArt;
    private static String textValue;
    public static Image iconImage;
    private static Image optionalImage;
    private static Image backgroundImage;
    private static Image spareImage;
    private static Image frameImage;
    private static Image[] crestImages;
    private static Image titleImage;
    private static Image panelImage4;
    private static Image panelImage3;
    private static Image menuImage;
    private static Image pitchImage;
    public static Image[] spriteImages;
    private static Image panelImage1;
    private static Image labelImage;
    private static Image overlayImage;
    private static Image panelImage2;
    private static InputStream input;
    private static int inputPosition;
    public static byte[] buffer;
    public static byte[] secondaryBuffer;
    private static int[] crcTable;
    private static RecordStore recordStore;
    private static int gameFlags;
    public static byte stateByte;
    private static int cupRecordSize;
    private static int leagueRecordSize;
    private static int scoreRecordSize;
    private static int uefaRecordSize;
    private static int[] groupOffsets;
    public static int gameMode;
    private static String pendingText;
    private static boolean toggleFlag;
    private static String[] menuTexts;
    private static String[] infoTexts;
    private static int fixtureIndex;
    private static int reachedIndex;
    private static int[] fixtures;
    private static int[] playerStatusList;
    private static int itemCount;
    private static short[] itemIds;
    private static byte[] itemMarks;
    private static String[] itemLabels;
    private static int selection;
    public static short mode;
    public static short pendingScreen;
    private static int page;
    private static String[] teamNames;
    private static int[] teamData;
    private static int teamCount;
    public static int userSide;
    private static int firstSlot;
    public static int cpuSide;
    private static int[] selectedTeams;
    private static int[] previousTeams;
    public static int[][] teams;
    private static String[] teamTitles;
    private static int scrollTop;
    private static int scrollBottom;
    public static byte[] matchData;
    public static byte[] tacticData;
    public static byte[] formationPositions;
    private static int[][] frameTables;
    private static int menuState;
    public static int hintId;
    public static Player[] players;
    private static int[] customSkills;
    private static String[] customNames;
    private int state;

    // Recomputes the CRC over buffer[37..end) and stores it at end, then decodes the buffer as an image.
    public static final Image createImageWithCrc(int end) {
        // The lookup table is built once, on first use, from the reflected polynomial 0xedb88320,
        // the CRC-32 of zlib and PNG.
        if (null == crcTable) {
            crcTable = new int[256];
            for (int n = 0; n != 256; n++) {
                int c = n;
                for (int k = 8; k != 0; k--) {
                    if (0 == (c & 1)) {
                        c >>>= 1;
                    } else {
                        c = 0xedb88320 ^ c >>> 1;
                    }
                }
                crcTable[n] = c;
            }
        }
        int crc = -1;
        // In a PNG, bytes 0..36 hold the signature, the IHDR chunk and the next chunk's length, so
        // the sum starts at that chunk's type field, since a chunk CRC leaves out the length. The
        // buffer must have 4 bytes free from end.
        for (int i = 37; i != end; i++) {
            crc = crcTable[(crc ^ buffer[i]) & 0xff] ^ crc >>> 8;
        }
        int value = ~crc;
        // The CRC is stored big-endian in buffer[end..end+3]. The whole buffer is then decoded,
        // including anything after end+3.
        buffer[end] = (byte) (value >> 24);
        buffer[end + 1] = (byte) (value >> 16);
        buffer[end + 2] = (byte) (value >> 8);
        buffer[end + 3] = (byte) value;
        return Image.createImage(buffer, 0, buffer.length);
    }

    public static final void openResource(String path) {
        input = getResource(SoundMidlet.instance.getClass(), path);
        inputPosition = 0;
    }

    /**
     * Builds 16 players for side 0, or 32 when bothTeams is set, with 16..31 for side 1. Player
     * records come from "/p" at offsets read from each team record in "/o", so the offsets must be
     * collected before "/p" replaces the buffer.
     */
    private static final void loadPlayers(boolean bothTeams, boolean randomForm) {
        firstSlot = 16 * userSide;
        teams[0][2] |= 0x1000;
        if (bothTeams) {
            teams[1][2] |= 0x1000;
        }
        openResource("/o");
        loadLevelData(0, 23252);
        closeStream();
        int count = 16;
        if (bothTeams) {
            count = 32;
        }
        int[] offsets = new int[count];
        int base = 0;
        int pos = 0;
        for (int n = 0; n < count; n++) {
            if (n == 0) {
                pos = 0;
                base = teams[0][0] + 116;
            } else if (n == 16) {
                pos = 0;
                base = teams[1][0] + 116;
            }
            // Each team record holds 16 big-endian two-byte player offsets from byte 116; pos
            // restarts for the second team.
            offsets[n] = (buffer[base + pos++] & 0xff) << 8 | buffer[base + pos++] & 0xff;
        }
        releaseBuffers();
        players = new Player[count];
        int lowFormLeft = 0;
        int highFormLeft = 0;
        int team = 0;
        int slotBase = 0;
        openResource("/p");
        loadLevelData(0, 28160);
        closeStream();
        for (int n = 0; n < count; n++) {
            if (randomForm && (n == 0 || n == 16)) {
                // Per team, lowFormLeft and highFormLeft cap how many players get form 0 and form
                // 2; the two always add up to 8.
                lowFormLeft = 3 + RandomSource.between(0, 3);
                highFormLeft = 8 - lowFormLeft;
            }
            if (n == 16) {
                team = 1;
                slotBase = 11;
            }
            players[n] = new Player(n & 0xf);
            Player player = players[n];
            int offset = offsets[n];
            player.team = team;
            player.index = n;
            player.slotBase = slotBase;
            int skillBits;
            // In a custom squad the user's 16 slots take their skills from customSkills. The 3
            // stored skill bytes are still skipped so the rest of the record lines up.
            if (mode == 8192 && n >= firstSlot && n < firstSlot + 16) {
                skillBits = customSkills[n - firstSlot];
                offset += 3;
            } else {
                skillBits = (buffer[offset++] & 0xff) << 16 | (buffer[offset++] & 0xff) << 8 | buffer[offset++] & 0xff;
            }
            // Six skills, four bits each
            int k = 6;
            // Nibble k of the 24 bits goes to skills[k]: 0x123456 gives skills[5] = 1 and
            // skills[0] = 6.
            while (k-- > 0) {
                player.skills[k] = (byte) (skillBits >> (k << 2) & 0xf);
            }
            // The high nibble picks one position bit and the low nibble is the sub-position.
            player.positionMask = 1 << ((buffer[offset] & 0xf0) >> 4);
            player.subPosition = buffer[offset++] & 0xf;
            player.stat = buffer[offset++];
            try {
                // readUTF reads the two-byte length itself, so the stream covers the prefix plus
                // the text. A name that fails to decode stays as the Player constructor left it.
                int length = ((buffer[offset] & 0xff) << 8 | buffer[offset + 1] & 0xff) + 2;
                if (mode == 8192 && n >= firstSlot && n < firstSlot + 16 && customNames[n - firstSlot] != null) {
                    player.name = customNames[n - firstSlot];
                } else {
                    player.name = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(buffer, offset, length)));
                }
            } catch (Throwable e) {}
            if (randomForm) {
                // A roll of 1 or 2 lowers or raises form only while its quota lasts; every other
                // case gives form 1.
                int roll = RandomSource.between(0, 3);
                if (lowFormLeft > 0 && roll == 1) {
                    player.form = 0;
                    lowFormLeft--;
                } else if (highFormLeft > 0 && roll == 2) {
                    player.form = 2;
                    highFormLeft--;
                } else {
                    player.form = 1;
                }
            } else {
                player.form = 1;
            }
        }
        releaseBuffers();
    }

    private static final void setupPlayers() {
        Player.sharedData = new byte[44];
        // Form is random only when none of mode bits 0x1c0 is set.
        loadPlayers(true, (mode & 0x1c0) == 0);
        if (mode != 64) {
            if (playerStatusList != null) {
                int fixture = fixtures[fixtureIndex * 3];
                int n = playerStatusList.length;
                while (n-- > 0) {
                    int entry;
                    byte status;
                    // Entry layout: bits 0..3 slot id, bits 4..19 fixture, bits 20..22 status.
                    // Only nonzero statuses for the current fixture apply, and only to the user's
                    // 16 players.
                    if (((entry = playerStatusList[n]) & 0xffff0) >> 4 == fixture && (status = (byte) ((entry & 0x700000) >> 20)) != 0) {
                        int slot = entry & 0xf;
                        int k = 16;
                        while (k-- > 0) {
                            Player player = players[firstSlot + k];
                            if (slot == player.slotId) {
                                player.status = status;
                                // Status bit 4, or both low bits (3), makes a player unavailable;
                                // other statuses are only recorded.
                                if ((status & 4) != 4 && (status & 3) != 3) {
                                    break;
                                }
                                player.unavailable = true;
                                break;
                            }
                        }
                    }
                }
            }
            int formation = tileCost(teams[userSide][2]);
            // formationPositions has 32 bytes per formation. Outfield slot n reads its position at
            // base + n*3 - 1, while the keeper (n = 0) always asks for bit 0.
            int base = formation << 5;
            // Replace each unavailable starter with the first fitting bench player,
            // widening the accepted positions on each attempt.
            for (int n = 0; n < 11; n++) {
                if (players[firstSlot + n].unavailable) {
                    int mask = 0;
                    // Attempt 0 wants the exact position, attempt 1 its group (0xc0, 0x38,
                    // otherwise 0x06, which a keeper's mask also falls to), attempt 2 any
                    // available player. If no bench player fits, the starter stays.
                    for (int attempt = 0; attempt < 3; attempt++) {
                        if (attempt == 0) {
                            if (n == 0) {
                                mask = 1;
                            } else {
                                mask = 1 << formationPositions[base + n * 3 - 1];
                            }
                        } else if (attempt == 1) {
                            if ((mask & 0xc0) != 0) {
                                mask = 192;
                            } else if ((mask & 0x38) != 0) {
                                mask = 56;
                            } else {
                                mask = 6;
                            }
                        } else {
                            mask = -1;
                        }
                        for (int sub = 11; sub < 16; sub++) {
                            Player bench;
                            if (!(bench = players[firstSlot + sub]).unavailable && (bench.positionMask & mask) != 0) {
                                swapSprite(firstSlot + n, firstSlot + sub);
                                // Setting attempt to 3 stops the widening after the first swap.
                                attempt = 3;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    public static final Image createOpponentImage(int index) {
        openResource("/o");
        // loadTileData fills secondaryBuffer, which keeps the opponent's 45 bytes from team offset
        // 67 while the kit from "/q" is loaded into buffer.
        loadTileData(teams[1][0] + 67, 45);
        closeStream();
        // The kit index is bits 20..21 of the team's fourth word and picks a row of
        // GameState.kitOffsets.
        int kit = teams[1][3] >> 20 & 3;
        openResource("/q");
        loadLevelData(GameState.kitOffsets[kit][0], GameState.kitOffsets[kit][1]);
        System.arraycopy(secondaryBuffer, 0, buffer, 44, 45);
        // Patching buffer[44..88] makes the stored CRC stale, so it is recomputed over 37..88 and
        // written to 89..92 before decoding.
        Image image = createImageWithCrc(89);
        releaseBuffers();
        return image;
    }

    /**
     * The bytes are decoded as stored and no CRC is rewritten, so they must not have been patched.
     */
    public static final Image createImageAt(int offset, int length) {
        loadLevelData(offset, length);
        return Image.createImage(buffer, 0, buffer.length);
    }

    /**
     * Copies secondaryBuffer[source..] into buffer at target, then rewrites the CRC right after
     * the copied block.
     */
    public static final Image createImageFromCopy(int target, int source, int length) {
        System.arraycopy(secondaryBuffer, source, buffer, target, length);
        return createImageWithCrc(target + length);
    }

    /**
     * Reads record 1 into a buffer of the store's fixed size, or 262 bytes for other names. A
     * record longer than the buffer makes getRecord throw. All errors are swallowed and the buffer
     * is returned as it stands, zero-filled if nothing was read.
     */
    private static final byte[] loadRecordBytes(String name) {
        byte[] data;
        if (name.equals("fkcp")) {
            data = new byte[9];
        } else if (name.equals("fgc")) {
            data = new byte[25];
        } else if (name.equals("fkc")) {
            data = new byte[25];
        } else if (name.equals("cnf")) {
            data = new byte[21];
        } else if (name.equals("cup")) {
            data = new byte[cupRecordSize];
        } else if (name.equals("sc")) {
            data = new byte[scoreRecordSize];
        } else if (name.equals("lg")) {
            data = new byte[leagueRecordSize];
        } else if (name.equals("uefa")) {
            data = new byte[uefaRecordSize];
        } else {
            data = new byte[262];
        }
        try {
            if ((recordStore = RecordStore.openRecordStore(name, true)).getNumRecords() > 0) {
                recordStore.getRecord(1, data, 0);
            } else if (name.equals("fgc")) {
                data = buildLevelPacket(true);
                saveRecord("fgc", data, 25);
            } else if (name.equals("fkc")) {
                data = buildLevelPacket(false);
                saveRecord("fkc", data, 25);
            } else {
                data = buildSaveHeader();
                saveRecord("cnf", data, 21);
            }
            recordStore.closeRecordStore();
        } catch (Throwable e) {}
        return data;
    }

    /**
     * Record 1 is overwritten in place. An empty store has it added, and the first record of a new
     * store gets ID 1. Failures are ignored.
     */
    private static final void saveRecord(String name, byte[] data, int length) {
        try {
            if ((recordStore = RecordStore.openRecordStore(name, true)).getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, length);
            } else {
                recordStore.addRecord(data, 0, length);
            }
            recordStore.closeRecordStore();
            return;
        } catch (Throwable e) {
            return;
        }
    }

    private static final void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
            return;
        } catch (Throwable e) {
            return;
        }
    }

    /**
     * Team record: byte 0, byte 112 shifted left by 6, bytes 113..115 big-endian, byte 148, then
     * two length-prefixed UTF strings from byte 149, kept in teamTitles[2*side] and [2*side+1].
     */
    private static final void loadTeam(int side, int offset) {
        teams[side] = new int[5];
        teams[side][0] = offset;
        teams[side][1] = buffer[offset] & 0xff;
        teams[side][2] = (buffer[offset + 112] & 0xff) << 6;
        teams[side][3] = (buffer[offset + 113] & 0xff) << 16 | (buffer[offset + 113 + 1] & 0xff) << 8 | buffer[offset + 113 + 2] & 0xff;
        teams[side][4] = buffer[offset + 148] & 0xff;
        try {
            offset += 149;
            int length = ((buffer[offset] & 0xff) << 8 | buffer[offset + 1] & 0xff) + 2;
            teamTitles[side << 1] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(buffer, offset, length)));
            int next = offset + length;
            int nextLength = ((buffer[next] & 0xff) << 8 | buffer[next + 1] & 0xff) + 2;
            teamTitles[(side << 1) + 1] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(buffer, next, nextLength)));
            return;
        } catch (Throwable e) {
            return;
        }
    }

    /**
     * Fills teamData with 5 ints per team, laid out as in loadTeam, and teamNames with two strings
     * per team. The group table in buffer must survive while team records are read from
     * secondaryBuffer.
     */
    private static final void loadGroupTeams(int group) {
        openResource("/m");
        loadLevelData(1189, 919);
        closeStream();
        // A group starts with its team count, followed by two-byte offsets into "/o".
        String[] names = new String[(teamCount = buffer[groupOffsets[group]] & 0xff) << 1];
        int[] data = new int[teamCount * 5];
        int pos = groupOffsets[group] + 1;
        int dataIndex = 0;
        int nameIndex = 0;
        openResource("/o");
        loadTileData(0, 23252);
        closeStream();
        for (int n = 0; n < teamCount; n++) {
            int offset = (buffer[pos++] & 0xff) << 8 | buffer[pos++] & 0xff;
            data[dataIndex++] = offset;
            data[dataIndex++] = secondaryBuffer[offset] & 0xff;
            data[dataIndex++] = (secondaryBuffer[offset + 112] & 0xff) << 6;
            data[dataIndex++] = (secondaryBuffer[offset + 113] & 0xff) << 16 | (secondaryBuffer[offset + 113 + 1] & 0xff) << 8 | secondaryBuffer[offset + 113 + 2] & 0xff;
            data[dataIndex++] = secondaryBuffer[offset + 148] & 0xff;
            try {
                offset += 149;
                int length = ((secondaryBuffer[offset] & 0xff) << 8 | secondaryBuffer[offset + 1] & 0xff) + 2;
                names[nameIndex << 1] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(secondaryBuffer, offset, length)));
                int next = offset + length;
                int nextLength = ((secondaryBuffer[next] & 0xff) << 8 | secondaryBuffer[next + 1] & 0xff) + 2;
                names[(nameIndex << 1) + 1] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(secondaryBuffer, next, nextLength)));
            } catch (Throwable e) {}
            nameIndex++;
        }
        releaseBuffers();
        teamNames = names;
        teamData = data;
    }

    /**
     * Returns the big-endian two-byte entry number index after the count byte at base.
     */
    private static final int readGroupEntry(int base, int index) {
        int pos = base + 1 + (index << 1);
        return (buffer[pos++] & 0xff) << 8 | buffer[pos] & 0xff;
    }

    private static final void loadMenuResources() throws IOException {
        menuTexts = loadStrings('x', 18);
        infoTexts = loadStrings('y', 62);
        openResource("/m");
        loadLevelData(0, 1189);
        closeStream();
        int pos = 0;
        groupOffsets = new int[11];
        for (int n = 0; n < 11; n++) {
            // The first 22 bytes of "/m" are the 11 group offsets that loadGroupTeams uses.
            groupOffsets[n] = (buffer[pos++] & 0xff) << 8 | buffer[pos++] & 0xff;
        }
        menuImage = Image.createImage("/m1");
        releaseBuffers();
        openResource("/n");
        pitchImage = createImageAt(0, 9303);
        releaseBuffers();
        openResource("/k");
        titleImage = createImageAt(2750, 184);
        if (optionalArt) {
            optionalImage = createImageAt(2934, 89);
        }
        iconImage = createImageAt(3023, 74);
        labelImage = createImageAt(3097, 633);
        overlayImage = createImageAt(16107, 1256);
        releaseBuffers();
    }

    private static final void loadPanelImages(boolean full) {
        if (full) {
            loadResources2();
        }
        openResource("/l");
        frameImage = createImageAt(0, 111);
        if (full) {
            panelImage1 = createImageAt(111, 149);
            panelImage2 = createImageAt(260, 180);
            panelImage3 = createImageAt(440, 200);
            panelImage4 = createImageAt(640, 171);
        }
        releaseBuffers();
    }

    private static final void loadMatchResources(boolean full) {
        GameState.prepareMatch();
        loadPanelImages(full);
        if (full) {
            frameTables[0] = buildFrameTable(0);
            frameTables[1] = buildFrameTable(1);
        }
        System.gc();
    }

    private static void loadBackground() {
        // Loads only when nothing is cached and no match is active.
        if (backgroundImage == null && GameState.activeMatch == -1) {
            openResource("/j");
            if (gameMode == 4) {
                backgroundImage = createImageAt(10872, 6001);
            } else if (gameMode == 5) {
                backgroundImage = createImageAt(16873, 3822);
            } else {
                backgroundImage = createImageAt(1487, 9385);
            }
            releaseBuffers();
        }
    }

    private static final void releasePanelImages() {
        panelImage1 = null;
        panelImage2 = null;
        panelImage3 = null;
        panelImage4 = null;
        frameTables[0] = null;
        frameTables[1] = null;
    }

    private static final void releaseMatchData() {
        formationPositions = null;
        tacticData = null;
        matchData = null;
        releasePanelImages();
        GameState.release(true);
        System.gc();
    }

    public static final void reloadMenu(boolean withPanels) throws IOException {
        GameState.reset();
        players = null;
        loadMenuResources();
        if (withPanels) {
            loadPanelImages(true);
        }
        System.gc();
    }

    private static final void releaseTeams() {
        players = null;
        selectedTeams[0] = -1;
        selectedTeams[1] = -1;
        teams[0] = null;
        teams[1] = null;
        frameTables[0] = null;
        frameTables[1] = null;
        spriteImages = null;
        System.gc();
    }

    private static final void resetGame() {
        settings[16] = 0;
        settings[12] = 0;
        settings[14] = 1;
        if (mode == 8192 && (gameFlags & 1) == 0 && settings[2] == 3) {
            settings[2] = 1;
        }
        // Dropping the background lets loadBackground below reload it. gameMode is reset before
        // that call, so the default image is chosen.
        if (mode == 4096) {
            backgroundImage = null;
        }
        userSide = 0;
        cpuSide = 1;
        pendingScreen = -1;
        mode = 0;
        gameMode = -1;
        loadBackground();
        teamData = null;
        teamNames = null;
        customSkills = null;
        customNames = null;
        pendingText = null;
        selectedTeams[0] = -1;
        selectedTeams[1] = -1;
        previousTeams[0] = -1;
        previousTeams[1] = -1;
        spriteImages = null;
        crestImages = null;
        players = null;
        teams[0] = null;
        teams[1] = null;
        releaseBuffers2();
        System.gc();
    }

    private static final void handleMenuInput(boolean updateHint) {
        if (menuState == 1) {
            setState(-1);
            return;
        }
        // A selection equal to itemCount means nothing is selectable, which buildPageItems sets
        // when no item on the page is reached.
        if (selection >= itemCount) {
            return;
        }
        // menuItems holds 3 shorts per item, the third being flags. Bits 0..1 equal to 1 mark an
        // option, bit 1 leaves the menu, bits 4..10 give a target state or option index, bits 2..3
        // an action with its argument in bits 11..14, and bit 15 a skipped item.
        short flags = menuItems[itemIds[selection] * 3 + 2];
        if (menuState == 0) {
            if ((flags & 2) != 0) {
                if (67 == itemIds[selection]) {
                    GameState.onItemSelected();
                }
                menuState = 1;
                setState(-1);
            } else {
                setState(flags >> 4 & 0x7f);
            }
            switch (flags & 0xc) {
                case 4:
                    settings[flags >> 11 & 0xf] = selection;
                    break;
                case 8:
                    mode = (short) (1 << (flags >> 11 & 0xf));
                    break;
                case 12:
                    gameMode = flags >> 11 & 0xf;
                    break;
                default:
                    break;
            }
        } else if ((keyStates[8] & 0x8203) != 0) {
            // Move the selection, skipping items flagged 0x8000
            do {
                // itemCount must be nonzero and at least one item must lack 0x8000, or this loop
                // divides by zero or never ends.
                if ((keyStates[8] & 0x8002) != 0) {
                    selection = (selection + 1) % itemCount;
                } else if (--selection < 0) {
                    selection = itemCount - 1;
                }
            } while ((menuItems[itemIds[selection] * 3 + 2] & 0x8000) != 0);
            // Lists longer than 10 scroll a 10-row window [scrollTop, scrollBottom) that keeps the
            // selection visible.
            if (itemCount > 10) {
                if (selection < scrollTop) {
                    scrollTop = selection;
                } else if (selection >= scrollBottom) {
                    scrollTop = selection - 10 + 1;
                }
                scrollBottom = scrollTop + 10;
            }
            SoundMidlet.queueTrack(1, false);
        } else if ((flags & 3) == 1 && (keyStates[8] & 0x280c) != 0) {
            // An option stores its current value followed by its number of values
            int option = flags >> 4 & 0x7f;
            int value = settings[option];
            // The range must be positive; the value wraps through 0..range-1.
            int range = settings[option + 1];
            if ((keyStates[8] & 0x2008) != 0) {
                value = (value + 1) % range;
            } else if (--value < 0) {
                value = range - 1;
            }
            settings[option] = value;
            // Option 6 queues track 0 at value 1 and stops playback for any other value.
            if (option == 6) {
                if (value == 1) {
                    SoundMidlet.queueTrack(0, false);
                } else {
                    SoundMidlet.stopTrack();
                }
            }
        }
        if (updateHint) {
            // Non-option items show hint 317; option items clear it.
            if ((menuItems[itemIds[selection] * 3 + 2] & 3) != 1) {
                hintId = 317;
                return;
            }
            hintId = -1;
        }
    }

    /**
     * Steps page by one with wrap-around. Returns true only when a key in 0x280c was pressed.
     */
    private static final boolean cyclePage(int pageCount) {
        if ((keyStates[8] & 0x280c) != 0) {
            if ((keyStates[8] & 0x2008) != 0) {
                if (++page == pageCount) {
                    page = 0;
                }
            } else if (--page < 0) {
                page = pageCount - 1;
            }
            return true;
        }
        return false;
    }

    /**
     * Fills one page from teamNames starting at page*perPage. Items after reachedIndex get id 110,
     * and the reached one is marked 20 and selected. Example: perPage 8, page 1, reachedIndex 10
     * gives reached 2, so items 3..7 get 110 and item 2 is selected.
     */
    private static final void buildPageItems(int perPage, int itemId) {
        int first = page * perPage;
        int reached = reachedIndex - first;
        selection = 0;
        for (int n = 0; n < perPage; n++) {
            itemMarks[n] = 0;
            if (n > reached) {
                itemIds[n] = 110;
            } else {
                if (n == reached) {
                    selection = n;
                    itemMarks[selection] = 20;
                }
                itemIds[n] = (short) itemId;
            }
            itemLabels[n] = teamNames[first + n];
        }
        // If the page starts after reachedIndex, nothing is selectable. If it ends before
        // reachedIndex, its first item is selected.
        if (reached < 0) {
            selection = itemCount;
        } else if (reached >= perPage) {
            selection = 0;
            itemMarks[selection] = 20;
        }
        if (perPage > 10) {
            // Puts the selection in the last visible row: selection 12 shows rows 3..12.
            if (selection >= 10 && selection < itemCount) {
                scrollTop = selection - 10 + 1;
            } else {
                scrollTop = 0;
            }
            scrollBottom = scrollTop + 10;
        }
        hintId = -1;
    }
}
