import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
   private static byte[] fontBytes;
   private static byte[] byteData;
   private static final int[][] tableData;
   private static int counter;
   private static final int[] cashAdd;
   private static final int[] cashTotal;
   private static final int limitValue;
   private static short[] shortData;
   public static final int[] itemCols;
   private static int stateValue;
   public static Graphics graphics;
   private static Image bufferImage;
   private static Image topBuffer;
   private static Image overlayImage;
   private static Image arrowImage4;
   public static byte[] resourceData;
   private static int flagBits2;
   private static byte flagBits;
   private static int cup;
   private static int league;
   private static int ucl;
   private static int uefa;
   private static int[] dataOffsets;
   public static int saveSlot;
   public static String[] texts;
   public static Menu menu;
   private static int teamIndex;
   private static int regenTime;
   private static int itemFlags;
   private static int inputDelay;
   private static int[] playerData;
   private static int totalTeams;
   private static int extraRounds;
   private static int tableSize;
   private static short[] regenCountes2;
   private static byte[] regenTeams;
   public static byte[] regenTeams2;
   private static byte[] extraResults;
   private static int regenCount;
   private static byte optionFlags;
   private static boolean isDirty;
   private static int statusRank;
   private static byte[] regenCounts;
   private static int[] playerOrder;
   private static boolean gameTab;
   private static boolean isEnd;
   private static int[] bonusData;
   public static String statusLine;
   private static long lastTime;
   public static short gameFlags;
   private static String[] tournamentName;
   private static int dataLength;
   private static int[] highScores;

   private static final void clearSaveData() {
      // Clears bit 32 of flagBits and bit 4 of flagBits2, then saveConfig stores the cleared
      // flags.
      flagBits &= -33;
      flagBits2 &= -5;
      String key = "et";

      try {
         // The failure is ignored, so a store that is already gone still leaves the flags cleared.
         RecordStore.deleteRecordStore(key);
      } catch (Throwable e) {
      }

      saveConfig();
   }

   // Builds a default five-entry table: index, picked id and score for each entry.
   private static final byte[] buildLevelPacket(boolean firstTable) {
      // Five entries of five bytes: index, 16-bit id and 16-bit score, all big-endian.
      // loadTeamData reads this same layout back.
      byte[] packet = new byte[25];
      openResource("/m");
      loadLevelData(1189, 919);
      closeStream();
      // The first byte of the block is the entry count, and 2-byte ids follow it.
      dataLength = resourceData[dataOffsets[0]] & 255;
      int offset = dataOffsets[0] + 1;
      openResource("/o");
      loadTileData(0, 23252);
      closeStream();
      int[] picked = new int[5];
      int[] pickIndices = new int[5];

      for (int k = 0; k < 5; k++) {
         pickIndices[k] = RandomSource.nextInt(0, dataLength);
      }

      int count = 0;

      for (int entry = 0; entry < dataLength; entry++) {
         for (int k = 0; k < 5; k++) {
            if (pickIndices[k] == entry) {
               picked[count++] = (resourceData[offset++] & 255) << 8 | resourceData[offset++] & 255;
            }
         }
      }

      releaseBuffers();
      int[] ids = picked;
      int pos = 0;

      for (int k = 0; k < 5; k++) {
         packet[pos] = (byte)k;
         packet[pos + 1] = (byte)(ids[k] >> 8);
         packet[pos + 2] = (byte)ids[k];
         if (firstTable) {
            packet[pos + 3] = (byte)(cashAdd[k] >> 8);
            packet[pos + 4] = (byte)cashAdd[k];
         } else {
            packet[pos + 3] = (byte)(cashTotal[k] >> 8);
            packet[pos + 4] = (byte)cashTotal[k];
         }

         pos += 5;
      }

      return packet;
   }

   private static final void loadTeamData(boolean firstTable) {
      byte[] record;
      if (firstTable) {
         record = loadRecordBytes("fgc");
      } else {
         record = loadRecordBytes("fkc");
      }

      highScores = new int[15];
      int index = 0;

      // Unpacks each 5-byte entry into three ints: index, id and score.
      for (int pos = 0; pos < 25; pos += 5) {
         highScores[index] = record[pos];
         highScores[index + 1] = ((record[pos + 1] & 255) << 8) + (record[pos + 2] & 255);
         highScores[index + 2] = ((record[pos + 3] & 255) << 8) + (record[pos + 4] & 255);
         index += 3;
      }
   }

   // A saved flags value of -1 keeps the defaults chosen for the competition.
   private static final void initGridLayout(byte savedFlags) {
      isDirty = false;
      regenCount = 0;
      inputDelay = 0;
      extraRounds = 0;
      optionFlags = 0;
      bonusData = null;
      int teams;
      int statsSize;
      if ((gameFlags & 5120) != 0) {
         int statsPerTeam;
         if (saveSlot < 6) {
            optionFlags = (byte)(optionFlags | 1);
            switch (saveSlot) {
               case 3:
                  teams = 16;
                  itemFlags = 6;
                  statusRank = 2;
                  inputDelay = 3;
                  break;
               case 4:
                  teams = 32;
                  itemFlags = 10;
                  statusRank = 1;
                  inputDelay = 6;
                  optionFlags = (byte)(optionFlags | 6);
                  break;
               case 5:
                  teams = 48;
                  extraRounds = 8;
                  itemFlags = 11;
                  statusRank = 1;
                  inputDelay = 6;
                  optionFlags = (byte)(optionFlags | 6);
                  break;
               default:
                  teams = 32;
                  itemFlags = 7;
                  statusRank = 3;
                  inputDelay = 3;
            }

            if (savedFlags != -1) {
               optionFlags = savedFlags;
            }

            if ((optionFlags & 1) != 0) {
               statsPerTeam = 7;
               totalTeams = teams;
               regenTeams = new byte[teams];

               for (int k = totalTeams; k-- > 0; regenTeams[k] = (byte)k) {
               }

               if ((optionFlags & 2) != 0) {
                  // Eighteen bytes for each group of four. For example, 32 teams give 8 groups and
                  // 144 bytes.
                  regenCounts = new byte[(totalTeams >> 2) * 18];
               }

               itemCols[14] = 0;
            } else {
               statsPerTeam = 3;
               // The knockout field is half the teams plus extraRounds. For saveSlot 5 that is 48
               // / 2 + 8 = 32, and extraRounds is then cleared so tableSize is not counted twice.
               teams = (teams >> 1) + extraRounds;
               extraRounds = 0;
               if ((optionFlags & 32) != 0) {
                  if (regenTime >= itemFlags - 2) {
                     // Bit 32 shrinks the field by the rounds already played, capped at the
                     // second-to-last round. For saveSlot 4 (16 teams, inputDelay 6), regenTime 7
                     // gives 16 >> 1 = 8.
                     totalTeams = teams >> itemFlags - 2 - inputDelay;
                  } else {
                     totalTeams = teams >> regenTime - inputDelay;
                  }

                  regenTeams = new byte[totalTeams];
               } else {
                  totalTeams = teams;
               }

               if ((optionFlags & 4) == 0) {
                  itemCols[14] = 1;
               } else {
                  itemCols[14] = 0;
               }
            }
         } else {
            statsPerTeam = 3;
            teams = 16;
            totalTeams = 16;
            itemFlags = 4;
            statusRank = 3;
            itemCols[14] = 1;
         }

         statsSize = teams * statsPerTeam;
      } else {
         if (gameFlags == 2048) {
            teams = 16;
            statsSize = 112;
            itemFlags = 15;
            gameTab = false;
            playerOrder = new int[16];
            regenTeams = new byte[16];
            int k = 16;

            while (k-- > 0) {
               regenTeams[k] = (byte)k;
            }

            isEnd = false;
         } else {
            if (saveSlot >= 6) {
               teams = 20;
               itemFlags = 38;
               optionFlags = (byte)(optionFlags | 4);
            } else {
               teams = 16;
               itemFlags = 15;
            }

            statsSize = teams * 7;
            regenTeams = new byte[teams];
            int k = teams;

            while (k-- > 0) {
               regenTeams[k] = (byte)k;
            }
         }

         totalTeams = teams;
         statusRank = 0;
         itemCols[14] = 0;
      }

      // playerData holds three ints per team: the team's resource offset, the byte at that offset,
      // and the packed ratings.
      playerData = new int[(tableSize = teams + extraRounds) * 3];
      regenCountes2 = new short[statsSize];
   }

   private static final void releaseBuffers2() {
      playerData = null;
      regenCountes2 = null;
      regenTeams = null;
      regenTeams2 = null;
      extraResults = null;
      regenCounts = null;
      playerOrder = null;
      bonusData = null;
      optionFlags = 0;
      isEnd = false;
      gameTab = false;
   }

   private static final int getLevelKind() {
      switch (saveSlot) {
         case 0:
         case 2:
            return 0;
         case 3:
            return 8;
         case 6:
            return 2;
         case 7:
            return 1;
         case 8:
            return 4;
         case 9:
            return 3;
         default:
            return -1;
      }
   }

   private static final void copyTeamEntry(int from, int to, String[] names, int[] data, int selected) {
      // Keeps teamIndex pointing at the selected team after it moves to a new position.
      if (from == selected) {
         teamIndex = to;
      }

      names[to] = tournamentName[from];
      int source = from * 3;
      int target = to * 3;
      data[target] = playerData[source];
      data[target + 1] = playerData[source + 1];
      data[target + 2] = playerData[source + 2];
   }

   private static final void initTeamTable(int count, String[] names, int[] data) {
      totalTeams = count;
      extraRounds = 0;
      tableSize = totalTeams + extraRounds;
      // The given arrays become the live table themselves, so later changes through them show
      // here.
      tournamentName = names;
      playerData = data;
      regenCountes2 = new short[count * 3];
   }

   // The name is the second length-prefixed block after a 149-byte header.
   private static final String readUtfString(int offset) {
      try {
         offset += 149;
         // Skips the first block, whose 2-byte length prefix is counted in. If that length is 10,
         // the name starts 12 bytes further on.
         int start = offset + (((resourceData[offset] & 255) << 8 | resourceData[offset + 1] & 255) + 2);
         // The length includes the 2-byte prefix because readUTF reads the prefix itself. Any read
         // failure yields null.
         int length = ((resourceData[start] & 255) << 8 | resourceData[start + 1] & 255) + 2;
         return DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(resourceData, start, length)));
      } catch (Throwable e) {
         return null;
      }
   }

   private static final void ensureTeamNames() {
      // Names are read only once. They rely on playerData already holding each team's offset.
      if (tournamentName == null) {
         openResource("/o");
         loadLevelData(0, 23252);
         closeStream();
         tournamentName = new String[tableSize];

         for (int k = 0; k < tableSize; k++) {
            tournamentName[k] = readUtfString(playerData[k * 3]);
         }

         releaseBuffers();
      }
   }

   // Simulates a match from the packed ratings of both teams and spreads the goals over scorer slots.
   private static final void decodeScorePair(int teamA, int teamB, int[] result) {
      int ratingsA = playerData[teamA * 3 + 2];
      int ratingsB = playerData[teamB * 3 + 2];
      int strengthA = 5;
      int strengthB = 5;

      for (int k = 0; k < 5; k++) {
         // Each rating packs five 4-bit values in its low 20 bits. The strength is 5 plus their
         // sum, so it stays between 5 and 80.
         strengthA += ratingsA >> (k << 2) & 15;
         strengthB += ratingsB >> (k << 2) & 15;
      }

      int bonus;
      if (RandomSource.nextInt(0, 6) == 5) {
         bonus = RandomSource.nextInt(0, 3);
      } else {
         bonus = 0;
      }

      // The roll's bound is the two strengths plus half their sum. With strengths 30 and 20 the
      // bound is 75: rolls under 30 are an A win, rolls from 30 to 49 a B win, and the rest a
      // draw.
      int roll = RandomSource.nextInt(0, strengthA + strengthB + ((strengthA + strengthB) >> 1));
      int goalsB;
      int goalsA;
      if (roll < strengthA) {
         goalsB = RandomSource.nextInt(0, 2);
         // The loser scores 0 or 1. The winner always scores more, and the rare bonus widens the
         // margin.
         goalsA = goalsB + 1 + RandomSource.nextInt(0, 3 - goalsB + bonus);
      } else if (roll < strengthA + strengthB) {
         goalsA = RandomSource.nextInt(0, 2);
         goalsB = goalsA + 1 + RandomSource.nextInt(0, 3 - goalsA + bonus);
      } else {
         goalsA = RandomSource.nextInt(0, 2);
         goalsB = goalsA;
      }

      result[0] = goalsA;
      result[1] = goalsB;
      if (goalsA != 0) {
         // Slots 4 to 6 count A's goals and 7 to 9 count B's. They are only added to, so the
         // caller must pass them zeroed.
         for (int k = goalsA; k-- > 0; result[4 + RandomSource.nextInt(0, 3)]++) {
         }
      }

      if (goalsB != 0) {
         for (int k = goalsB; k-- > 0; result[7 + RandomSource.nextInt(0, 3)]++) {
         }
      }
   }

   private static final void clearSaveSlots(boolean all) {
      // Each mode clears its own flag bit and deletes its own store: 1024 uses "cup", 512 "lg",
      // 2048 "sc" and 4096 "uefa".
      if (gameFlags == 1024 || all) {
         flagBits &= -3;
         cup = 0;
         String key = "cup";

         try {
            RecordStore.deleteRecordStore(key);
         } catch (Throwable e) {
         }
      }

      if (gameFlags == 512 || all) {
         flagBits &= -2;
         league = 0;
         String key = "lg";

         try {
            RecordStore.deleteRecordStore(key);
         } catch (Throwable e) {
         }
      }

      if (gameFlags == 2048 || all) {
         flagBits &= -5;
         ucl = 0;
         String key = "sc";

         try {
            RecordStore.deleteRecordStore(key);
         } catch (Throwable e) {
         }
      }

      if (gameFlags == 4096 || all) {
         flagBits &= -9;
         uefa = 0;
         String key = "uefa";

         try {
            RecordStore.deleteRecordStore(key);
         } catch (Throwable e) {
         }
      }

      saveConfig();
   }

   private static final String buildStatusText(int fraction, int round, String suffix) {
      // With group play on, rounds not yet reached are shown with the group label. A fraction of 1
      // names the final.
      if ((optionFlags & 1) != 0 && regenTime < round) {
         return texts[88] + " - " + suffix;
      } else if (fraction == 1) {
         return texts[83];
      } else {
         String text = "1/" + String.valueOf(fraction) + ' ' + texts[83];
         // With bit 4 set, bit 8 chooses between the two labels of the pair.
         if ((optionFlags & 4) != 0) {
            if ((optionFlags & 8) != 0) {
               return text + " - " + texts[87];
            }

            return text + " - " + texts[86];
         }

         return text;
      }
   }

   private static final void loadSaveState() {
      int pos = 0;
      byte[] data;
      if (gameFlags == 1024) {
         data = loadRecordBytes("cup");
      } else if (gameFlags == 512) {
         data = loadRecordBytes("lg");
      } else if (gameFlags == 2048) {
         data = loadRecordBytes("sc");
      } else {
         data = loadRecordBytes("uefa");
      }

      // The high nibble of the first byte is the save slot and the low nibble fills itemCols[2].
      // saveSlot has to be set here because initGridLayout switches on it.
      saveSlot = (data[pos] & 240) >> 4;
      itemCols[2] = data[pos++] & 15;
      regenTime = data[pos++] & 255;
      // initGridLayout sets tableSize and allocates playerData, so it must run before the team
      // entries are read. A stored -1 restores the competition defaults.
      initGridLayout(optionFlags = data[pos++]);
      teamIndex = data[pos++] & 255;
      openResource("/o");
      loadLevelData(0, 23252);
      closeStream();
      tournamentName = new String[tableSize];

      for (int k = 0; tableSize != k; k++) {
         int teamId = (data[pos++] & 255) << 8 | data[pos++] & 255;
         int base = k * 3;
         playerData[base] = teamId;
         playerData[base + 1] = resourceData[teamId] & 255;
         // The three rating bytes lie 113 bytes past the team's offset. The byte at the offset
         // itself is kept as the team's second value.
         int ratings = teamId + 113;
         playerData[base + 2] = (resourceData[ratings] & 255) << 16 | (resourceData[ratings + 1] & 255) << 8 | resourceData[ratings + 2] & 255;
         tournamentName[k] = readUtfString(teamId);
      }

      releaseBuffers();
      if ((gameFlags & 5120) != 0) {
         if ((optionFlags & 1) != 0) {
            if ((optionFlags & 2) != 0) {
               for (int k = 0; k < regenCounts.length; k++) {
                  regenCounts[k] = data[pos++];
               }
            }

            pos = readResults(data, pos);
         } else {
            if ((optionFlags & 32) != 0) {
               for (int k = 0; k < regenTeams.length; k++) {
                  regenTeams[k] = data[pos++];
               }
            }

            for (int k = 0; tableSize != k; k++) {
               int base = k * 3;
               regenCountes2[base] = (short)(data[pos++] & 255);
               regenCountes2[base + 1] = (short)(data[pos++] & 255);
               regenCountes2[base + 2] = (short)(data[pos++] & 255);
            }
         }
      } else {
         if (gameFlags != 512) {
            for (int k = 0; totalTeams != k; k++) {
               playerOrder[k] = (data[pos++] & 255) << 8 | data[pos++] & 255;
            }

            // The 2048 mode marks gameTab with a stored 15.
            if (data[pos++] == 15) {
               gameTab = true;
            }
         }

         pos = readResults(data, pos);
      }

      int bonusCount;
      // A zero count leaves bonusData null. Each entry is four big-endian bytes.
      if ((bonusCount = data[pos++] & 255) != 0) {
         bonusData = new int[bonusCount];

         for (int k = 0; bonusCount != k; k++) {
            bonusData[k] = (data[pos++] & 255) << 24 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255;
         }
      }

      if ((optionFlags & 1) != 0) {
         int groups = totalTeams >> 2;

         for (int group = 0; groups != group; group++) {
            int first = group << 2;
            sortStandings(first, first + 4);
         }
      } else if ((gameFlags & 2560) != 0) {
         sortStandings(0, totalTeams);
         // In the 2048 mode's last round, isEnd is set when the player's team holds regenTeams
         // positions 0 or 1, or 14 or 15 when gameTab is set.
         if (gameFlags == 2048
            && regenTime == itemFlags
            && (!gameTab && (regenTeams[0] == teamIndex || regenTeams[1] == teamIndex)
               || gameTab && (regenTeams[15] == teamIndex || regenTeams[14] == teamIndex))) {
            isEnd = true;
         }
      }

      if (gameFlags == 4096) {
         topBuffer = null;
         loadSplashImage();
      }
   }

   private static final void drawLogo(int x, int y, int anchor) {
      graphics.drawImage(arrowImage4, x, y, anchor);
   }

   // Moves to the next round; with shuffle set, the remaining teams of a knockout round are drawn anew.
   private static final void advanceRound(boolean shuffle) {
      // With bit 4 set, the round count only moves on the call where bit 8 is already set, so it
      // takes two calls to advance one round. Without bit 4 every call advances.
      if ((optionFlags & 4) == 0 || (optionFlags & 8) != 0) {
         regenTime++;
      }

      if (regenTime == itemFlags - 1) {
         // On reaching the last round only bit 32 survives, which ends group play and the two-call
         // rounds.
         optionFlags &= 32;
         itemCols[14] = 1;
      }

      // This runs before bit 8 is toggled below, so it draws only on the second call of a pair,
      // after regenTime has moved on. Bit 16 is then cleared once the second-to-last round is
      // reached.
      if (shuffle && (optionFlags & 24) == 24) {
         int half;
         // Sized to half the field, so exactly half the teams must have a first stat equal to the
         // new round count. Drawn slots are marked -1 and skipped until every survivor is placed.
         int[] remaining = new int[half = totalTeams >> 1];
         int count = 0;

         for (int k = 0; k < totalTeams; k++) {
            byte team = regenTeams[k];
            if (regenCountes2[team * 3] == regenTime - inputDelay) {
               remaining[count++] = team;
            }
         }

         regenTeams = new byte[half];

         for (int k = 0; k < half; k++) {
            int pick;
            int team;
            do {
               pick = RandomSource.nextInt(0, half);
            } while ((team = remaining[pick]) == -1);

            remaining[pick] = -1;
            regenTeams[k] = (byte)team;
         }

         totalTeams = half;
      }

      if ((optionFlags & 16) != 0 && regenTime == itemFlags - 2) {
         optionFlags &= -17;
      }

      if ((optionFlags & 4) != 0) {
         // Toggles bit 8 and leaves the other bits alone, so while bit 4 is set the calls
         // alternate between the first and second of each pair.
         optionFlags = (byte)((optionFlags & -9) | (optionFlags & 8 ^ 8));
         return;
      }

      optionFlags &= -9;
   }

   private static final int getCellColor(int team) {
      return team == teamIndex ? 10083822 : 15658734;
   }

   private static final void drawBars(int x, int y, int step, int slot, int depth, boolean rightSide) {
      int team = slot;
      if ((optionFlags & 32) != 0) {
         team = regenTeams[team];
      }

      int reached;
      // Counts the rounds the team has won beyond the first round the bracket shows. Zero or less
      // draws nothing.
      if ((reached = regenCountes2[team * 3] - (itemFlags - inputDelay - (statusRank + 1))) > 0) {
         graphics.setColor(16711680);

         for (int level = 0; level < reached; level++) {
            // Past the bracket depth the path runs straight, 29 pixels toward the centre.
            if (level >= depth) {
               if (!rightSide) {
                  graphics.fillRect(x, y, 29, 1);
               } else {
                  graphics.fillRect(x - 29, y, 29, 1);
               }
            } else {
               if (rightSide) {
                  x -= 7;
               }

               graphics.fillRect(x, y, 7, 1);
               if (!rightSide) {
                  x += 7;
               }

               // The slot's bit for this level tells whether the team sits in the lower or upper
               // half of its pair, so the path turns toward its partner.
               if ((slot & 1 << level) != 0) {
                  graphics.drawLine(x, y, x, y - step);
                  y -= step;
               } else {
                  graphics.drawLine(x, y, x, y + step);
                  y += step;
               }

               step <<= 1;
            }
         }
      }
   }

   private static final void drawTreeNode(int x, int y, int slot, int level, int depth, boolean rightSide) {
      // Each level halves the span. Level 0 spans 96 pixels, level 1 spans 48, and so on, which is
      // why drawBars doubles its step as it climbs.
      int height = 96 >> level;
      int top = y - (height >> 1);
      int bottom = y + (height >> 1);
      graphics.setColor(6710886);
      graphics.drawLine(x, top, x, bottom);
      if (!rightSide) {
         x -= 7;
      }

      graphics.fillRect(x, top, 7, 1);
      graphics.fillRect(x, bottom, 7, 1);
      if (rightSide) {
         x += 7;
      }

      slot <<= 1;
      int upper;
      if (++level >= depth) {
         if (rightSide) {
            // Right-hand slots follow the left ones. With depth 3 the left half holds slots 0 to 7
            // and the right half 8 to 15.
            slot += 1 << depth;
         }

         upper = slot++;
         // drawBars receives the bracket slot before it is mapped through regenTeams. It needs the
         // slot's bits to choose the direction of each step, and it does the team lookup itself.
         drawBars(x, top, height >> 1, upper, depth, rightSide);
         drawBars(x, bottom, height >> 1, slot, depth, rightSide);
         if (!rightSide) {
            x -= 19;
         }

         int upperY = top - 6;
         int lowerY = bottom - 6;
         if ((optionFlags & 32) != 0) {
            upper = regenTeams[upper];
            slot = regenTeams[slot];
         }

         graphics.setColor(getCellColor(upper));
         graphics.drawRect(x, upperY, 18, 12);
         drawCheckbox(x + 1, upperY + 1, playerData[upper * 3 + 1], 0);
         graphics.setColor(getCellColor(slot));
         graphics.drawRect(x, lowerY, 18, 12);
         drawCheckbox(x + 1, lowerY + 1, playerData[slot * 3 + 1], 0);
      } else {
         upper = slot++;
         drawTreeNode(x, top, upper, level, depth, rightSide);
         drawTreeNode(x, bottom, slot, level, depth, rightSide);
      }
   }

   // Each group of four teams takes 18 bytes: three values for every pairing.
   private static final void recordGroupResult(int teamA, int teamB, short goalsA, short goalsB) {
      int low;
      short lowGoals;
      short highGoals;
      int amount;
      if (teamA < teamB) {
         low = teamA;
         lowGoals = goalsA;
         teamA = teamB;
         highGoals = goalsB;
         amount = -goalsB;
      } else {
         low = teamB;
         lowGoals = goalsB;
         highGoals = goalsA;
         amount = goalsB;
      }

      int group;
      // Both teams must be in the same group of four. fontBytes picks where the lower team's
      // pairings start, and the distance to the higher team picks the pairing.
      int index = (group = low >> 2) * 18 + fontBytes[low - (group << 2)] + (teamA - low - 1) * 3;
      // Points and goal difference are stored from the lower-numbered team's side. A win adds 3, a
      // loss takes 3 away.
      if (lowGoals > highGoals) {
         regenCounts[index] += 3;
      } else if (lowGoals < highGoals) {
         regenCounts[index] -= 3;
      }

      regenCounts[index + 1] += (byte)(lowGoals - highGoals);
      // The third value adds teamB's goals: positive when teamB has the lower number, negative
      // otherwise.
      regenCounts[index + 2] += amount;
   }

   public static final boolean allOptionsSet() {
      if ((optionFlags & 14) == 14) {
         return true;
      }

      return false;
   }

   // Returns 0 or 1 for the team ahead on the summed values, 32 or 33 on the third value, -1 when level.
   public static final int compareTeams(int first, int second, int[] extra) {
      int extraFirst = 0;
      int extraSecond = 0;
      if (extra != null) {
         extraFirst = extra[0];
         extraSecond = extra[1];
      }

      int difference;
      // first and second are offsets of a team's three values in regenCountes2, not team numbers.
      // extra adds one amount to each side.
      if ((difference = regenCountes2[first + 1] + regenCountes2[first + 2] + extraFirst - (regenCountes2[second + 1] + regenCountes2[second + 2] + extraSecond)) > 0) {
         return 0;
      }

      if (difference < 0) {
         return 1;
      }

      int tieBreak;
      if ((tieBreak = regenCountes2[first + 2] - (regenCountes2[second + 2] + extraSecond)) > 0) {
         return 32;
      }

      if (tieBreak < 0) {
         return 33;
      }

      return -1;
   }
}
