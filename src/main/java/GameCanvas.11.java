import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every member shown is static, so all screens share one set of fields. Each screen pairs a setup
 * method with a per-frame method that reads input and draws.
 */
public final class GameCanvas extends Canvas implements Runnable {
   private static byte[] packedData;
   private static final int[][] frameTable;
   private static final int[] cellSizes;
   private static int frameCounter;
   private static final String[] abilityNames;
   private static final String[] creditAuthors;
   private static final int[] choiceTableB;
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
   private static String statusText;
   private static Image logoImage2;
   private static Image cursorImage;
   private static Image bannerImage3;
   private static Image arrowImage2;
   public static Image boardImage;
   private static Image arrowImage4;
   private static Image arrowImage;
   private static InputStream resourceStream;
   public static byte[] resourceData;
   private static byte flagBits;
   public static String[] labels;
   public static Animation gameState;
   private static Animation effectAnim;
   public static final byte[] fontData;
   private static byte[] charWidths2;
   public static int barThickness;
   private static int pageIndex;
   private static int animFrame;
   private static boolean dirtyFlag;
   private static int[] bonusList;
   public static String currentLabel;
   private static int itemCount;
   private static short[] activeFrames;
   private static int listTop;
   private static int selected;
   private static int frameTime;
   public static int currentState;
   private static int fadeStep;
   private static int cursorPos;
   private static String caption;
   public static short gameFlags;
   private static String[] teamNames;
   public static int currentIndex;
   private static int itemBase;
   public static int[][] slotData;
   private static int scrollTop;
   private static int scrollEnd;
   private static boolean detailMode;
   private static int highlightColor;
   private static int compareIndex;
   public static byte[] codes;
   private static int[][] boardRecords;
   private static int pendingAction;
   private static int baseY;
   private static int bounceCount;
   private static int textWidth;
   public static int pendingAction2;
   public static int pendingScreen;
   public static Actor[] cells;
   private static int[] keyTimers;
   private static int cursorDelay;
   private static short delayTicks;
   private static short baseValue;
   private static short jumpSpeed;
   private static int[] angleTable;
   private static String[] slotNames;
   private static char[] charBuffer;
   private static byte[] decodeBuffer;
   private static byte[] backupBytes;
   private static long startTime;

   private static final void drawMenuBar() {
      updateSoftKeyActions();
      handleInput(true);
      if((keyStates[8] & 33283) != 0 && selected < itemCount) {
         // The caption label comes from every second entry of choiceTableB, starting at index 18,
         // with one entry per row.
         caption = labels[choiceTableB[18 + (selected << 1)]];
         textWidth = measureText(caption) + 10;
      }

      drawBackground(0, 6715272);
      drawEntryRow(19, baseY);
      drawHint();
      if(selected < itemCount) {
         graphics.setColor(7829367);
         // textWidth serves as the caption box height, and the text is centred at 130 + textWidth
         // / 2.
         graphics.fillRect(0, 130, 176, textWidth);
         drawHeaderBar(130, 130 + textWidth, (byte)0);
         drawWrappedText(caption, '|', 88, 130 + (textWidth >> 1), 3, -1);
      }

      drawItemList((String[])null);
      drawSoftKeys();
   }

   private static final void initSelection() {
      // A callerState of -1 starts at row 0. Otherwise, the caller's slot or the active actor's
      // row is restored.
      if(GameSession.callerState != -1) {
         if(gameFlags == 64) {
            selected = GameSession.selectedSlot;
         } else {
            selected = GameSession.activeActor.rowIndex;
         }

         reloadAssets(true);
      } else {
         selected = 0;
         initFrames();
      }

      pendingScreen = 317;
      pendingAction2 = 4;
      scrollTop = 0;
      scrollEnd = 11;
      highlightColor = 14483473;
      detailMode = false;
   }

   private static final void updateMenuInput() {
      updateSoftKeyActions();
      if((keyStates[8] & 64) != 0) {
         if(GameSession.callerState == -1) {
            clearBoards();
         }

         setState(-1);
      } else {
         if((keyStates[8] & 4144) != 0) {
            if(gameFlags == 64) {
               highlightColor = 8960972;
               if(GameSession.callerState == -1) {
                  // Row 11 maps back onto slot 0, and any higher row maps onto slot 10, after
                  // swapping with that slot.
                  if(selected >= 11) {
                     if(selected == 11) {
                        compareIndex = 0;
                     } else {
                        compareIndex = 10;
                     }

                     swapSprite(compareIndex, selected);
                     GameSession.selectedSlot = compareIndex;
                  } else {
                     GameSession.selectedSlot = selected;
                  }

                  setState(13);
               } else {
                  if(selected >= 11) {
                     if(selected == 11) {
                        compareIndex = 0;
                     } else {
                        compareIndex = 10;
                     }

                     Actor lc;
                     (lc = cells[compareIndex + itemBase]).substitute = cells[selected + itemBase];
                     GameSession.applySubstitute(lc);
                     GameSession.selectedSlot = compareIndex;
                  } else {
                     GameSession.selectedSlot = selected;
                  }

                  // The order matters. The old active actor is benched before activeActor is
                  // reassigned, and the newly chosen actor is then unbenched.
                  GameSession.activeActor.benched = true;
                  GameSession.actorsChanged = true;
                  (GameSession.activeActor = GameSession.actors[GameSession.selectedSlot]).benched = false;
                  setState(-1);
               }
            } else if(selected != 0 && selected < 11 && !cells[selected + itemBase].benched) {
               highlightColor = 8960972;
               // Picking the actor that is already active closes the screen with no replacement or
               // refresh.
               if(selected != GameSession.activeActor.slotIndex) {
                  if(GameSession.callerState == 10) {
                     GameSession.replaceActorForMode10(cells[selected + itemBase]);
                  } else if(GameSession.callerState == 6) {
                     GameSession.replaceActorForMode6(cells[selected + itemBase]);
                  } else if(GameSession.callerState == 14) {
                     GameSession.replaceActorForMode14(cells[selected + itemBase]);
                  }

                  GameSession.refresh(true);
               }

               setState(-1);
            }
         }

         moveCursor();
         if(gameFlags != 64) {
            if(selected != 0 && selected < 11) {
               pendingScreen = 317;
            } else {
               pendingScreen = -1;
            }
         }

         drawBackground(0, 6715272);
         drawEntryRow(357, bounceCount);
         drawUnitScreen((byte)1);
         drawSlotGrid(currentIndex, 40, 43, 1 << selected, false);
         drawSoftKeys();
      }
   }

   private static final void cancelSelection() {
      reloadAssets(true);
      pendingScreen = 317;
      pendingAction2 = -1;
      GameSession.restoreState();
      cursorDelay = -1;
      // Only flag bit 16 is cleared, and the flags are then persisted.
      flagBits = (byte)(flagBits & -17);
      saveConfig();
   }

   private static final void drawStatsScreen() {
      updateSoftKeyActions();
      if(pendingAction == 0) {
         if(GameSession.stageIndex >= GameSession.stageCount - 1) {
            resetScreen(true);
            loadTeamData(false);
            setState(78);
            // A total above the fifth ranked score (index 14) queues state 57, with the current
            // fadeStep saved beneath it.
            if(GameSession.totalPoints > keyTimers[14]) {
               pushState(fadeStep);
               pushState(57);
               fadeStep = 76;
            }

            // keyTimers is dropped once compared, so anything reading it later must load it again.
            keyTimers = null;
         } else {
            setState(-1);
         }
      }

      drawBackground(0, 6715272);
      drawEntryRow(26, baseY);
      // The first panel holds three rows, each barThickness + 4 high, plus 4 of padding.
      int i1 = 16 + barThickness * 3;
      drawTab(1, 0, 30, 151, 0, false);
      drawText(labels[163], 10, 36, 6);
      drawText(new StringBuffer().append(Integer.toString(GameSession.stageIndex + 1)).append('/').append(Integer.toString(GameSession.stageCount)).toString(), 125, 36, 10);
      graphics.setColor(7829367);
      graphics.fillRect(0, 50, 176, i1);
      drawHeaderBar(50, i1 + 50, (byte)0);
      drawText(labels[32], 10, 54, 20);
      // speed carries 8 fractional bits, so 2560 shows as 10.
      drawText(new StringBuffer().append(Integer.toString(GameSession.speed >> 8)).append(labels[34]).toString(), 70, 54, 20);
      drawText(Integer.toString(GameSession.speedPoints), 150, 54, 24);
      int i2 = 54 + barThickness + 4;
      drawText(labels[24], 10, i2, 20);
      // angle runs from 0 to 64 and is shown as 90 down to 0 degrees, so 32 shows as 45. The
      // division truncates.
      drawText(new StringBuffer().append(Integer.toString(90 - GameSession.angle * 90 / 64)).append('\u00b0').toString(), 70, i2, 20);
      drawText(Integer.toString(GameSession.anglePoints), 150, i2, 24);
      int i3 = i2 + (barThickness + 4);
      drawText(labels[54], 10, i3, 20);
      drawText(GameSession.formatCurrentTime(), 70, i3, 20);
      drawText(Integer.toString(GameSession.timePoints), 150, i3, 24);
      int i4 = i1 + 58;
      drawTab(0, 176, i4, 151, 0, true);
      drawText(labels[41], 40, i4 + 6, 6);
      drawText(Integer.toString(GameSession.subtotalPoints), 150, i4 + 6, 10);
      drawText(new StringBuffer().append(' ').append(labels[36]).toString(), 150, i4 + 6, 6);
      i4 += 20;
      i2 = 20 + (barThickness << 2);
      graphics.setColor(7829367);
      graphics.fillRect(0, i4, 176, i2);
      drawHeaderBar(i4, i4 + i2, (byte)0);
      i4 += 4;
      drawText(labels[44], 10, i4, 20);
      drawText(new StringBuffer().append('#').append(Integer.toString(GameSession.placing)).toString(), 70, i4, 20);
      drawText(new StringBuffer().append("/ ").append(Integer.toString(GameSession.placing)).toString(), 110, i4, 20);
      drawText(Integer.toString(GameSession.placingPoints), 150, i4, 24);
      i4 += 4 + barThickness;
      int i5;
      String n;
      // Stage settings [3] and [2] pick the two condition labels (47 or 48) and the multiplier.
      // Both set gives x 1.0, and neither gives x 0.3.
      if(GameSession.stageSettings[GameSession.stageIndex][3] == 1 && GameSession.stageSettings[GameSession.stageIndex][2] == 1) {
         i3 = 47;
         i5 = 47;
         n = "x 1.0";
      } else if(GameSession.stageSettings[GameSession.stageIndex][3] == 1 && GameSession.stageSettings[GameSession.stageIndex][2] == 0) {
         i3 = 47;
         i5 = 48;
         n = "x 0.7";
      } else if(GameSession.stageSettings[GameSession.stageIndex][3] == 0 && GameSession.stageSettings[GameSession.stageIndex][2] == 1) {
         i3 = 48;
         i5 = 47;
         n = "x 0.5";
      } else {
         i3 = 48;
         i5 = 48;
         n = "x 0.3";
      }

      drawText(labels[60], 10, i4, 20);
      drawText(labels[i3], 70, i4, 20);
      i3 = i4 + (barThickness + 4 >> 1);
      drawText(n, 110, i3, 20);
      drawText(Integer.toString(GameSession.conditionPoints), 150, i3, 24);
      i3 += barThickness + 4 >> 1;
      drawText(labels[45], 10, i3, 20);
      drawText(labels[i5], 70, i3, 20);
      i3 += 4 + barThickness;
      // charWidths[2] picks the bonus multiplier, and its label is labels[28 + value].
      switch(charWidths[2]) {
      case 0:
         n = "x 0.8";
         break;
      case 1:
         n = "x 1.0";
         break;
      case 2:
         n = "x 1.2";
         break;
      default:
         n = "x 1.4";
      }

      drawText(labels[27], 10, i3, 20);
      drawText(labels[28 + charWidths[2]], 70, i3, 20);
      drawText(n, 110, i3, 20);
      drawText(Integer.toString(GameSession.bonusPoints), 150, i3, 24);
      i3 += barThickness + 12;
      drawTab(0, 176, i3, 151, 0, true);
      drawText(labels[42], 40, i3 + 6, 6);
      drawText(Integer.toString(GameSession.bonusPoints), 150, i3 + 6, 10);
      drawText(new StringBuffer().append(' ').append(labels[36]).toString(), 150, i3 + 6, 6);
      i3 += 17;
      drawTab(1, 176, i3, 151, 0, true);
      i3 += 6;
      drawText(labels[43], 40, i3, 6);
      drawText(Integer.toString(GameSession.totalPoints), 150, i3, 10);
      drawText(new StringBuffer().append(' ').append(labels[36]).toString(), 150, i3, 6);
      drawSoftKeys();
   }

   private static final void resetTransition() {
      resetScreen(true);
      pendingScreen = 317;
      pendingAction2 = -1;
      cursorDelay = -1;
      loadSplashImage();
   }

   private static final void drawConfirmScreen() {
      updateSoftKeyActions();
      if(pendingAction == 0) {
         if(GameSession.clearFlags[currentIndex] == 0) {
            setState(77);
         } else {
            setState(79);
            loadTeamData(true);
            // Time mode ranks lower totals first, so this test is the reverse of the one on the
            // points screen.
            if(GameSession.totalTime < keyTimers[14]) {
               pushState(fadeStep);
               pushState(57);
               fadeStep = 76;
            }

            keyTimers = null;
         }
      }

      drawBackground(0, 6715272);
      drawLogo(0, 110, 6);
      drawEntryRow(165, baseY);
      if(GameSession.clearFlags[currentIndex] == 0) {
         initRenderer(effectAnim, charWidths2);
         drawText(labels[22], 88, 105, 33);
         initRenderer(gameState, fontData);
         drawWrappedText(labels[20], '|', 88, 109, 17, -1);
      } else {
         initRenderer(effectAnim, charWidths2);
         drawText(labels[455], 88, 105, 33);
         initRenderer(gameState, fontData);
         drawText(GameSession.formatCurrentTime(), 88, 109, 17);
      }

      drawSoftKeys();
   }

   private static final void saveRanking() {
      int score;
      if(gameFlags == 128) {
         loadTeamData(true);
         score = GameSession.totalTime;
      } else {
         loadTeamData(false);
         score = GameSession.totalPoints;
      }

      // shift worse entries down to make room for the new score
      int i1;
      // The loop starts at entry 3 (index 9) and moves entries one slot down, so entry 4 is always
      // overwritten. The callers reach here only after the new score beat entry 4. Time mode (128)
      // ranks lower scores first and points mode (64) ranks higher scores first. An equal score
      // moves the older entry down, so the new entry ranks above it.
      for(i1 = 9; i1 >= 0; i1 -= 3) {
         int i2 = keyTimers[i1 + 2];
         if(gameFlags == 128 && score > i2 || gameFlags == 64 && score < i2) {
            break;
         }

         keyTimers[i1 + 3] = keyTimers[i1];
         keyTimers[i1 + 3 + 1] = keyTimers[i1 + 1];
         keyTimers[i1 + 3 + 2] = i2;
      }

      // After the loop, i1 + 3 is the freed slot. A break at i1 = 3 puts the entry at index 6,
      // which is rank 2. Running the loop to the end (i1 = -3) puts it first. Name id 5 is the one
      // the ranking list shows as labels[55].
      keyTimers[i1 + 3] = 5;
      keyTimers[i1 + 3 + 1] = slotData[currentIndex][0];
      keyTimers[i1 + 3 + 2] = score;
      // This gives a rank from 0 to 4, which the ranking list uses to highlight the new row.
      cursorDelay = (i1 + 3) / 3;
      // each entry packs into five bytes: one byte, then two 16-bit values
      byte[] b = new byte[25];
      int i2 = 0;
      int i3 = 0;

      // On save, the values are cut to 8 and 16 bits, with the high byte first.
      while(i3 < 15) {
         b[i2] = (byte)keyTimers[i3++];
         b[i2 + 1] = (byte)(keyTimers[i3] >> 8);
         b[i2 + 2] = (byte)keyTimers[i3++];
         b[i2 + 3] = (byte)(keyTimers[i3] >> 8);
         b[i2 + 4] = (byte)keyTimers[i3++];
         i2 += 5;
      }

      if(gameFlags == 128) {
         saveRecord("fgc", b, 25);
         cursorPos = 165;
      } else {
         saveRecord("fkc", b, 25);
         cursorPos = 37;
      }

      keyTimers = null;
      pendingScreen = 317;
      pendingAction2 = -1;
      loadSplashImage();
   }

   private static final void drawResultScreen2() {
      updateSoftKeyActions();
      if(pendingAction == 0) {
         setState(-1);
      }

      drawBackground(0, 6715272);
      drawEntryRow(cursorPos, baseY);
      drawLogo(0, 110, 6);
      initRenderer(effectAnim, charWidths2);
      drawText(labels[90], 88, 105, 33);
      initRenderer(gameState, fontData);
      String n = new StringBuffer().append(labels[35]).append('|').toString();
      if(gameFlags == 128) {
         n = new StringBuffer().append(n).append(GameSession.formatCurrentTime()).toString();
      } else {
         n = new StringBuffer().append(n).append(Integer.toString(GameSession.totalPoints)).append(' ').append(labels[36]).toString();
      }

      drawWrappedText(n, '|', 88, 109, 17, -1);
      drawSoftKeys();
   }

   private static final void setupCommandMenu() {
      // activeFrames aliases screenLayouts[48], so the write to index 2 changes the shared layout.
      // Every entry rewrites it for the current mode.
      activeFrames = screenLayouts[48];
      if(gameFlags == 64) {
         setSlotLevel(74, 13);
         activeFrames[2] = 94;
         cursorPos = 163;
      } else {
         setSlotLevel(74, 44);
         activeFrames[2] = 95;
         cursorPos = 165;
      }

      initItemList(65);
      pendingAction2 = -1;
   }

   private static final void drawPlainScreen() {
      updateSoftKeyActions();
      handleInput(true);
      drawBackground(0, 6715272);
      drawEntryRow(cursorPos, baseY);
      drawItemList((String[])null);
      drawSoftKeys();
   }

   private static final void enterMode() {
      if(currentState == 79) {
         cursorPos = 165;
         loadTeamData(true);
      } else {
         cursorPos = 39;
         loadTeamData(false);
      }

      if(frameTime != 58 && frameTime != 77) {
         pendingScreen = 317;
         pendingAction2 = -1;
      } else {
         cursorDelay = -1;
         pendingScreen = -1;
         pendingAction2 = 4;
      }

      openResource("/o");
      loadLevelData(0, 23252);
      closeStream();
   }

   private static final void drawRankingList() {
      updateSoftKeyActions();
      if(pendingAction == 0) {
         setState(77);
      } else if(pendingAction == 1) {
         setState(-1);
      } else {
         drawBackground(0, 6715272);
         drawEntryRow(cursorPos, baseY);
         int i1 = 65;
         drawSeparator(62);

         for(int i2 = 0; i2 < 5; ++i2) {
            int i3 = i2 * 3;
            int i4;
            String n;
            // Each rank is three ints: name id, index into resourceData, and score. State 79 takes
            // names from abilityNames, and other states take them from creditAuthors.
            if((i4 = keyTimers[i3]) == 5) {
               n = labels[55];
            } else if(currentState == 79) {
               n = abilityNames[i4];
            } else {
               n = creditAuthors[i4];
            }

            String n2;
            if(currentState == 79) {
               n2 = GameSession.formatTime(keyTimers[i3 + 2]);
            } else {
               n2 = new StringBuffer().append(Integer.toString(keyTimers[i3 + 2])).append(' ').append(labels[36]).toString();
            }

            int i5;
            int i6;
            // cursorDelay is the rank that saveRanking just filled. A value of -1 highlights no
            // row.
            if(i2 == cursorDelay) {
               i5 = 12312029;
               i6 = 6723993;
            } else {
               i5 = 13421772;
               i6 = 7829367;
            }

            i1 = drawListRow(i1, i2 + 1, resourceData[keyTimers[i3 + 1]] & 255, n, n2, i5, i6);
         }

         drawSeparator(i1 - 1);
         drawSoftKeys();
      }
   }

   private static final void setupTitleMenu() {
      activeFrames = screenLayouts[17];
      if(gameFlags == 64) {
         setSlotLevel(13, 13);
      } else {
         setSlotLevel(13, 44);
      }

      textWidth = measureText(labels[51]) + 10;
      initItemList(-1);
      // The list moves down by half of the banner height plus 8, so the banner drawn above listTop
      // fits.
      listTop += textWidth + 8 >> 1;
      pendingAction2 = 4;
   }

   private static final void drawTextScreen() {
      updateSoftKeyActions();
      handleInput(true);
      GameSession.render();
      drawSelectedRow(52);
      drawBanner(labels[51], listTop - textWidth - 5);
      drawItemList((String[])null);
      drawSoftKeys();
   }

   private static final void enterMainMenu() {
      if(startTime == 0L) {
         pushStartStates();
      }

      compareIndex = 0;
      cells = null;
      teamNames = null;
      // cells and teamNames are dropped before gc so that they are freed before the menu allocates
      // its own tables.
      System.gc();
      if((flagBits & 32) != 0) {
         activeFrames = screenLayouts[58];
      } else {
         // Without flag bit 32, the menu starts over with fresh 16-entry preset and name tables.
         pageIndex = 0;
         angleTable = new int[16];
         slotNames = new String[16];
         activeFrames = screenLayouts[57];
      }

      initItemList(65);
      pendingAction2 = 4;
   }

   private static final void drawEditScreen() {
      updateSoftKeyActions();
      handleInput(true);
      if(pendingAction == 0 && activeFrames[selected] != 100) {
         openResource("/m");
         if(activeFrames[selected] == 98) {
            if(selected == 3) {
               // Row 3 has no preset and takes a fixed delayTicks of 540 instead.
               delayTicks = 540;
            } else {
               loadLevelData(2108, 219);
               int i3 = 75 + selected * 48;

               // sixteen packed 24-bit values for the chosen preset
               for(int i4 = 0; i4 < 16; ++i4) {
                  // Presets start at byte 75, after the five groups of fifteen thresholds, and
                  // take 48 bytes each. Since 75 + 3 * 48 = 219 is the loaded length, only rows 0
                  // to 2 have presets.
                  angleTable[i4] = (resourceData[i3++] & 255) << 16 | (resourceData[i3++] & 255) << 8 | resourceData[i3++] & 255;
               }

               delayTicks = 0;
            }
         }

         // The 56 bytes at offset 2327 become the character table that encodeName searches.
         loadLevelData(2327, 56);
         charBuffer = new char[56];

         for(int i3 = 0; i3 < 56; ++i3) {
            charBuffer[i3] = (char)(resourceData[i3] & 255);
         }

         releaseBuffers();
         baseValue = delayTicks;
         buildBoard(false, false);
         boardRecords[0] = buildFrameTable(0);
      }

      drawBackground(0, 6715272);
      if((flagBits & 32) != 0) {
         drawEntryRow(166, baseY);
      } else {
         drawEntryRow(339, baseY);
      }

      drawItemList((String[])null);
      drawSoftKeys();
   }

   private static final void setScrollToSelection() {
      // This opens an 11-row window with the selection 5 rows from the top, clamped into 16 rows.
      // Selection 2 gives rows 0 to 11, and selection 14 gives rows 5 to 16.
      scrollEnd = (scrollTop = (selected = compareIndex) - 5) + 11;
      if(scrollTop < 0) {
         scrollTop = 0;
         scrollEnd = 11;
      } else if(scrollEnd > 16) {
         scrollEnd = 16;
         scrollTop = 5;
      }

      highlightColor = 14483473;
      detailMode = false;
      pendingScreen = 317;
      pendingAction2 = 4;
   }

   private static final void updateStatsInput() {
      updateSoftKeyActions();
      if((keyStates[8] & 64) != 0) {
         setState(-1);
      } else if((keyStates[8] & 32) != 0) {
         delayTicks = baseValue;

         // pack each slot's six 4-bit stats into one int
         for(int i1 = 0; i1 < 16; ++i1) {
            byte[] b = cells[itemBase + i1].stats;
            int i2 = 0;

            for(int i3 = 0; i3 < 6; ++i3) {
               // Stat i goes to bits 4i to 4i+3. For example, stats 3 and 1 give 0x13. Only the
               // low nibble of each stat is kept.
               i2 |= (b[i3] & 15) << (i3 << 2);
            }

            angleTable[i1] = i2;
            slotNames[i1] = cells[itemBase + i1].name;
         }

         openResource("/m");
         loadLevelData(2108, 219);
         closeStream();
         int i1 = 0;
         int i2 = 0;

         // rate the first five stat totals against fifteen thresholds each
         for(int i3 = 0; 5 != i3; ++i3) {
            int i4 = 0;

            for(int i5 = 0; 16 != i5; ++i5) {
               i4 += cells[itemBase + i5].stats[i3];
            }

            int i5 = 0;

            // i1 is never reset between stats, so each pass reads the next fifteen threshold
            // bytes: stat 0 uses bytes 0 to 14 and stat 4 uses 60 to 74. The count, 0 to 15, fits
            // one nibble.
            for(int i6 = i1 + 15; i6 != i1; ++i1) {
               if((resourceData[i1] & 255) <= i4) {
                  ++i5;
               }
            }

            // The rating for stat i goes into nibble i, the same layout as the stat packing. The
            // sixth stat is not rated.
            i2 |= i5 << (i3 << 2);
         }

         slotData[currentIndex][3] = i2;
         releaseBuffers();
         saveSlots();
         setState(-1);
         pushState(fadeStep);
         fadeStep = 57;
      } else if((keyStates[8] & 4112) != 0) {
         compareIndex = selected;
         setState(85);
      } else {
         moveCursor();
      }

      drawBackground(0, 6715272);
      drawEntryRow(166, bounceCount);
      drawUnitScreen((byte)4);
      drawSlotGrid(currentIndex, 40, 43, 1 << selected, false);
      drawSoftKeys();
   }

   private static final void enterEditMode() {
      selected = 0;
      highlightColor = 8960972;
      // backupBytes is rebuilt only when it is null. Returning to this screen keeps pending edits
      // and cursorPos.
      if(backupBytes == null) {
         cursorPos = 0;
         jumpSpeed = 0;
         caption = cells[compareIndex].name;
         backupBytes = new byte[6];
         System.arraycopy(cells[compareIndex].stats, 0, backupBytes, 0, 6);

         for(int i1 = 0; i1 < 6; ++i1) {
            byte b1 = backupBytes[i1];
            // charWidths[24 + 2i] holds stat i, and [25 + 2i] holds its bound, stat + budget + 1
            // capped at 16. For example, stat 5 with budget 3 gives 9. jumpSpeed keeps the
            // starting total used to work out the points spent.
            charWidths[24 + (i1 << 1)] = b1;
            jumpSpeed = (short)(jumpSpeed + b1);
            if(b1 + baseValue < 15) {
               charWidths[24 + (i1 << 1) + 1] = b1 + baseValue + 1;
            } else {
               charWidths[24 + (i1 << 1) + 1] = 16;
            }
         }
      }

      activeFrames = screenLayouts[59];
      initItemList(95);
      pendingScreen = -1;
      pendingAction2 = 4;
   }

   private static final void updateEditInput() {
      updateSoftKeyActions();
      if(activeFrames[selected] == 108 && pendingAction == 0) {
         // Reset zeroes every stat and credits the whole starting total to cursorPos. Each bound
         // then becomes budget + total + 1, capped at 16.
         cursorPos = jumpSpeed;

         for(int i1 = 0; i1 < 6; ++i1) {
            charWidths[24 + (i1 << 1)] = 0;
            backupBytes[i1] = 0;
            if(baseValue + cursorPos < 15) {
               charWidths[24 + (i1 << 1) + 1] = baseValue + cursorPos + 1;
            } else {
               charWidths[24 + (i1 << 1) + 1] = 16;
            }
         }

         pendingAction = -1;
      } else {
         if(pendingAction == 0 && activeFrames[selected] == 109) {
            // Commit folds the net points into baseValue, then the working copy replaces the
            // actor's stats and the edited name.
            baseValue = (short)(baseValue + cursorPos);
            cursorPos = 0;
            System.arraycopy(backupBytes, 0, cells[compareIndex].stats, 0, 6);
            cells[compareIndex].name = caption;
         }

         handleInput(true);
         if(activeFrames[selected] >= 101 && activeFrames[selected] <= 106 && (keyStates[8] & 10252) != 0) {
            backupBytes[selected] = (byte)charWidths[24 + (selected << 1)];
            int i1 = 0;

            for(int i2 = 0; i2 < 6; ++i2) {
               i1 += backupBytes[i2];
            }

            // This is the points freed (positive) or spent (negative) against the starting stats.
            // For example, a starting total of 30, a new total of 28 and a baseValue of 3 give
            // cursorPos 2, show 5 available, and give a stat at 4 a bound of 10.
            cursorPos = jumpSpeed - i1;

            for(int i2 = 0; i2 < 6; ++i2) {
               int i4;
               if((i4 = charWidths[24 + (i2 << 1)]) + baseValue + cursorPos < 15) {
                  charWidths[24 + (i2 << 1) + 1] = i4 + baseValue + cursorPos + 1;
               } else {
                  charWidths[24 + (i2 << 1) + 1] = 16;
               }
            }
         }
      }

      drawBackground(0, 6715272);
      drawEntryRow(126, bounceCount);
      drawStatPanel(18, 17, 42, false);
      drawText(caption, 20, 25, 6);
      drawText(new StringBuffer().append(String.valueOf(baseValue + cursorPos)).append(' ').append(labels[36]).toString(), 145, 25, 10);
      drawStatBars(cells[compareIndex].stats, backupBytes, 1, activeFrames[selected] == 106);
      drawItemList((String[])null);
      drawSoftKeys();
   }

   private static final void encodeName() {
      selected = 0;
      pendingScreen = 317;
      pendingAction2 = 4;
      int length;
      char[] cs = new char[length = caption.length()];
      caption.getChars(0, length, cs, 0);
      decodeBuffer = new byte[12];

      // store each character as its index in the character table
      for(int i1 = 0; i1 < 12 && i1 < length; ++i1) {
         int i2 = 0;

         // The search has no bound. Every character of caption must occur among the 56 table
         // characters, or the search runs off charBuffer and throws. A character that repeats in
         // the table resolves to its first index.
         while(charBuffer[i2++] != cs[i1]) {
            ;
         }

         decodeBuffer[i1] = (byte)(i2 - 1);
      }

   }

}
