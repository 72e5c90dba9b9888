/*
 * Runs a card-matching minigame on a fixed 4 by 4 board: update advances a small state machine
 * (intro, play, over) once per frame, and paint draws whatever the current state shows. All state
 * is static and shared. update builds the sprites and the first level whenever sprite is null, and
 * clearing sprite on exit makes the next entry start again from level 1. Each level deals card
 * types from a layout table onto random cells and runs against a time limit, while a second clock
 * times the pause between both picked cards facing up and the match or mismatch animation.
 * drawBoard also reads pointer taps, so a tap found while painting is acted on by the next update.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import phone.Midlet;

public final class MemoryGame {
   /**
    * Milliseconds both picked cards stay face up, measured on revealClock, before the match or
    * mismatch animation starts.
    */
   private static long revealDelay = 200L;
   // level -> {layout, time limit in ms}
   private static ItemList levels = new ItemList((byte) 1, (byte) 5, 10).put(1, new int[]{4, 300000})
         .put(2, new int[]{5, 270000}).put(3, new int[]{6, 240000}).put(4, new int[]{7, 210000})
         .put(5, new int[]{8, 180000});
   // layout -> number of cards of each type
   private static ItemList layouts = new ItemList((byte) 1, (byte) 5, 10).put(4, new int[]{4, 4, 4, 4})
         .put(5, new int[]{4, 4, 4, 2, 2}).put(6, new int[]{4, 4, 2, 2, 2, 2})
         .put(7, new int[]{2, 2, 2, 2, 2, 2, 4}).put(8, new int[]{2, 2, 2, 2, 2, 2, 2, 2});
   /**
    * Only used while the static block hands out state ids: intro is 0, play is 1, over is 2.
    */
   private static byte stateCounter;
   private static byte stateIntro;
   private static byte statePlay;
   private static byte stateOver;
   private static byte state;
   public static boolean hideLevelMessages;
   private static boolean savedFlag;
   private static long savedValue;
   /**
    * Counts the level's elapsed time against the limit in levels; it is paused whenever a dialog
    * or the pause toggle is active.
    */
   private static Clock gameClock;
   /**
    * A startTime of -1 means the reveal delay has not started for the current pair.
    */
   private static Clock revealClock;
   public static AnimatedSprite sprite;
   private static AnimatedSprite firstCard;
   private static AnimatedSprite secondCard;
   private static int cursorX;
   private static int cursorY;
   private static int firstX;
   private static int firstY;
   // 1 = turning over, -1 = no match, -2 = match
   private static int firstState;
   private static int secondX;
   private static int secondY;
   /**
    * Uses the same values as firstState.
    */
   private static int secondState;
   private static int columns;
   private static int rows;
   private static int[][] board;
   private static Label titleLabel;
   private static int level;
   private static Label levelLabel;
   private static int moves;
   private static int shownMoves;
   private static Label movesLabel;
   private static Label timeLabel;
   /**
    * Throttles the rebuilding of timeLabel in drawBoard and is paused and resumed together with
    * gameClock.
    */
   private static Clock displayClock = new Clock();

   public static void pauseTimers() {
      gameClock.pause();
      displayClock.pause();
   }

   public static void resumeTimers() {
      gameClock.resume();
      displayClock.resume();
   }

   /**
    * Every layout's counts add up to 16, the number of cells. A larger sum would make the
    * free-cell search below loop forever. Pairs can only form if every count is even.
    */
   private static void setupLevel() {
      for(int x = 0; x < columns; ++x) {
         for(int y = 0; y < rows; ++y) {
            board[x][y] = -1;
         }
      }

      int[] levelData = (int[])levels.get(level);
      int layout = levelData[0];
      int[] counts = (int[])layouts.get(layout);

      // place each card on a random free cell
      for(int type = 0; type < counts.length; ++type) {
         for(int count = 0; count < counts[type]; ++count) {
            int x;
            int y;
            do {
               // The unsigned shift clears the sign bit, so the remainder is always between 0 and
               // columns - 1.
               x = (Game.random.nextInt() >>> 1) % columns;
               y = (Game.random.nextInt() >>> 1) % rows;
            } while(board[x][y] != -1);

            board[x][y] = type;
         }
      }

      // Setting startTime directly restarts the countdown from the current frame time. Selections
      // and the move counter are also reset here, so callers need not clear them.
      gameClock.startTime = Midlet.currentTime;
      revealClock.startTime = -1L;
      moves = 0;
      movesLabel = null;
      cursorX = 0;
      cursorY = 0;
      firstX = -1;
      firstY = -1;
      firstState = 0;
      secondX = -1;
      secondY = -1;
      secondState = 0;
   }

   /**
    * The label is cached and only rebuilt when the move count has changed since it was built or
    * when someone has nulled it.
    */
   private static Label getMovesLabel() {
      if(movesLabel == null || shownMoves != moves) {
         shownMoves = moves;
         movesLabel = new Label("" + moves);
      }

      return movesLabel;
   }

   public static void update() {
      // Lazy first-frame setup. The timers are resumed so setupLevel starts the level clock at the
      // current time, then paused so the countdown does not run during the intro.
      if(sprite == null) {
         resumeTimers();
         sprite = new AnimatedSprite("minigames_memory.bin");
         firstCard = new AnimatedSprite("minigames_memory.bin");
         secondCard = new AnimatedSprite("minigames_memory.bin");
         Loader.load(Catalog.minigames, new byte[]{4}, true);
         state = stateIntro;
         level = 1;
         levelLabel = null;
         setupLevel();
         pauseTimers();
      }

      if(state == stateIntro) {
         // With tutorials on, the timers stay paused while the help box is shown. Otherwise the
         // countdown starts right away.
         if(Screen.hintsOn) {
            MessageBox.show(Game.labelAt(441), MessageBox.INFO, (byte)-1, 13, -1, (byte)-1, true, true, null, (byte)0, Game.labelAt(440));
            Defaults.setMode((byte)1);
         } else {
            resumeTimers();
         }

         state = statePlay;
         return;
      } else if(state == statePlay) {
         if(DebugControls.softKeyHeld) {
            DebugControls.resetAll();
            if(gameClock.paused) {
               resumeTimers();
            } else {
               pauseTimers();
            }
         }

         if(DebugControls.modifierHeld) {
            DebugControls.resetAll();
            pauseTimers();
            MessageBox.show(Game.labelAt(406), MessageBox.PAUSE, MessageBox.INFO, 9, 10, (byte)-1, true, true, null, (byte)0, Game.labelAt(440));
            Defaults.setMode((byte)1);
         }

         // Nothing below runs while paused, so the cursor, picks and time-out check are frozen
         // too.
         if(gameClock.paused) {
            Game.needsRedraw = true;
            return;
         }

         // Only one direction is taken per frame, and the cursor is clamped to the board rather
         // than wrapping.
         if(DebugControls.leftHeld) {
            DebugControls.resetAll();
            --cursorX;
            if(cursorX < 0) {
               cursorX = 0;
            }
         } else if(DebugControls.rightHeld) {
            DebugControls.resetAll();
            ++cursorX;
            if(cursorX > columns - 1) {
               cursorX = columns - 1;
            }
         } else if(DebugControls.upHeld) {
            DebugControls.resetAll();
            --cursorY;
            if(cursorY < 0) {
               cursorY = 0;
            }
         } else if(DebugControls.downHeld) {
            DebugControls.resetAll();
            ++cursorY;
            if(cursorY > rows - 1) {
               cursorY = rows - 1;
            }
         }

         if(DebugControls.selectHeld) {
            DebugControls.resetAll();
            // Empty cells cannot be picked. A move is counted on the first pick of a pair only.
            // The second pick must be a different cell, and further presses are ignored until both
            // picks are resolved.
            if(board[cursorX][cursorY] != -1) {
               if(firstX == -1) {
                  firstX = cursorX;
                  firstY = cursorY;
                  firstState = 1;
                  firstCard.play(0, false);
                  ++moves;
                  movesLabel = null;
               } else if(secondX == -1 && (cursorX != firstX || cursorY != firstY)) {
                  secondX = cursorX;
                  secondY = cursorY;
                  secondState = 1;
                  secondCard.play(0, false);
               }
            }
         }

         // Resolving a pair takes three steps across frames. First, once both flip animations have
         // finished, the reveal delay starts. Second, after revealDelay the types are compared and
         // animation 2 (match) or 1 (mismatch) is played. Third, once those finish, the cells are
         // cleared on a match and both selections are reset.
         if(revealClock.startTime == -1L) {
            if(firstX != -1 && firstState == 1 && firstCard.isFinished() && secondX != -1 && secondState == 1 && secondCard.isFinished()) {
               revealClock.startTime = Midlet.currentTime;
            }
         } else {
            if(firstX != -1 && firstState == 1 && firstCard.isFinished() && secondX != -1 && secondState == 1 && secondCard.isFinished() && revealClock.elapsed() > revealDelay) {
               if(board[firstX][firstY] == board[secondX][secondY]) {
                  firstState = -2;
                  secondState = -2;
                  firstCard.play(2, false);
                  secondCard.play(2, false);
               } else {
                  firstState = -1;
                  secondState = -1;
                  firstCard.play(1, false);
                  secondCard.play(1, false);
               }
            }

            if(firstX != -1 && (firstState == -1 || firstState == -2) && firstCard.isFinished() && secondX != -1 && (secondState == -1 || secondState == -2) && secondCard.isFinished()) {
               if(firstState == -2 && secondState == -2) {
                  board[firstX][firstY] = -1;
                  board[secondX][secondY] = -1;
                  // A match removes two cards, so the board is cleared when all 16 cells read -1.
                  int emptyCells = 0;

                  for(int x = 0; x < columns; ++x) {
                     for(int y = 0; y < rows; ++y) {
                        if(board[x][y] == -1) {
                           ++emptyCells;
                        }
                     }
                  }

                  boolean boardCleared = false;
                  if(emptyCells == columns * rows) {
                     boardCleared = true;
                  }

                  if(boardCleared) {
                     ++level;
                     levelLabel = null;
                     movesLabel = null;
                  }

                  if(boardCleared) {
                     // The highest key in levels is the last level. For example, when level 5 is
                     // cleared, level becomes 6, is set back to 5 and the game ends in the over
                     // state.
                     byte lastLevel = levels.keys()[levels.count - 1];
                     if(level > lastLevel) {
                        --level;
                        pauseTimers();
                        state = stateOver;
                        // Bit 4 records that the completion alert was already shown, so it appears
                        // only the first time all levels are cleared.
                        if(!GameClient.testBit(4)) {
                           GameClient.setBit(4, true);
                           Alert.show(new Alert(Alert.memoryComplete));
                        }

                        return;
                     }

                     setupLevel();
                     // The timers are paused while the bonus box is open, so time spent reading it
                     // does not count against the new level.
                     if(level > 1 && !hideLevelMessages) {
                        pauseTimers();
                        Label message = new Label("");
                        message.append(Game.labelAt(455));
                        message.append(new Label(" ^" + Game.formatMoney(99L)));
                        MessageBox.show(message, MessageBox.BONUS, MessageBox.PAUSE, 9, 10, (byte)-1, true, true, null, (byte)0, Game.labelAt(440));
                        Defaults.setMode((byte)1);
                     }
                  }
               }

               // Runs after both mismatches and matches, so the next fire press starts a new pair.
               firstX = -1;
               firstY = -1;
               firstState = 0;
               secondX = -1;
               secondY = -1;
               secondState = 0;
               revealClock.startTime = -1L;
            }
         }

         int[] levelData = (int[])levels.get(level);
         // For example, level 3 allows 240000 ms, so at 250000 ms elapsed remaining is -10000 and
         // the game ends.
         long remaining = (long)levelData[1] - gameClock.elapsed();
         if(remaining <= 0L) {
            pauseTimers();
            state = stateOver;
            return;
         }
      } else if(state == stateOver && DebugControls.anyKeyPressed) {
         DebugControls.resetAll();
         Game.setScreen((byte)20, Game.helpMenu);
         // Clearing sprite makes the next update rebuild everything from level 1.
         sprite = null;
      }

      Game.needsRedraw = true;
   }

   public static void paint(Graphics graphics) {
      if(sprite != null) {
         // The intro state draws nothing here.
         if(state != stateIntro) {
            if(state == statePlay) {
               drawBoard(graphics);
               Game.drawTopBar(graphics, (byte)6, (byte)-1, (byte)5);
               if(gameClock.paused) {
                  Label pausedLabel = Game.labelAt(428);
                  pausedLabel.draw(graphics, Screen.width - pausedLabel.getWidth() >> 1, Screen.height >> 1);
                  return;
               }
            } else if(state == stateOver) {
               drawBoard(graphics);
               byte margin = 2;
               int iconY = Screen.height - margin - (Game.guiSprite.frameHeight(4) >> 1);
               Game.guiSprite.frame = 4;
               Game.guiSprite.x = margin;
               Game.guiSprite.y = iconY;
               Game.guiSprite.paint(graphics);
               // Shift has lower precedence than subtraction, so this centres the wrapped block
               // vertically: (height - lines × lineHeight) / 2.
               getTitleLabel().drawScaled(graphics, 0, Screen.height - getTitleLabel().lines * Label.lineHeight >> 1, Screen.width);
            }
         }
      }

   }

   /**
    * Built once and wrapped to the screen size, then reused on every frame of the over state.
    */
   private static Label getTitleLabel() {
      if(titleLabel == null) {
         titleLabel = new Label("");
         titleLabel.append(Game.labelAt(411));
         titleLabel.place(Screen.width, Screen.height);
      }

      return titleLabel;
   }

   private static void drawBoard(Graphics graphics) {
      int cornerWidth = sprite.frameWidth(0);
      int headerHeight = sprite.frameHeight(0);
      int segmentWidth = sprite.frameWidth(1);
      int gapX = 2 * sprite.frameWidth(4) / 3;
      int gapY = 2 * sprite.frameHeight(4) / 3;
      int cellWidth = sprite.frameWidth(6);
      int cellHeight = sprite.frameHeight(6);
      // make the gaps odd so the dividers can be centred
      gapX -= 1 - gapX % 2;
      gapY -= 1 - gapY % 2;
      // The addition binds before the shift, so this is gap + 4 × (cell + gap). For example, cell
      // 20 and gap 7 give 7 + 4 × 27 = 115.
      int boardWidth = gapX + (cellWidth + gapX << 2);
      int boardHeight = gapY + (cellHeight + gapY << 2);
      int boardX = Screen.width - boardWidth >> 1;
      // Centres the board in the space left below the header.
      int boardY = headerHeight + (Screen.height - headerHeight - boardHeight >> 1);
      graphics.setColor(4461098);
      graphics.fillRect(0, 0, Screen.width, Screen.height);
      graphics.setColor(7089743);
      // These two rectangles form a cross that leaves the four corner squares unfilled. The corner
      // frames drawn next cover those squares, with the right-hand ones drawn under transform 2.
      graphics.fillRect(boardX + gapX, boardY, boardWidth - (gapX << 1), boardHeight);
      graphics.fillRect(boardX, boardY + gapY, boardWidth, boardHeight - (gapY << 1));
      sprite.frame = 3;
      sprite.x = boardX;
      sprite.y = boardY;
      sprite.paint(graphics);
      sprite.x = boardX + boardWidth - 1;
      sprite.y = boardY;
      sprite.transform = 2;
      sprite.paint(graphics);
      // transform is reset after each mirrored draw, because later draws reuse the same sprite.
      sprite.transform = 0;
      sprite.frame = 4;
      sprite.x = boardX;
      sprite.y = boardY + boardHeight - 1;
      sprite.paint(graphics);
      sprite.x = boardX + boardWidth - 1;
      sprite.y = boardY + boardHeight - 1;
      sprite.transform = 2;
      sprite.paint(graphics);
      sprite.transform = 0;

      for(int col = 0; col < 4; ++col) {
         for(int row = 0; row < 4; ++row) {
            sprite.frame = 6;
            sprite.x = boardX + gapX + (cellWidth + gapX) * col;
            sprite.y = boardY + gapY + (cellHeight + gapY) * row;
            sprite.paint(graphics);
            // a tap on a cell moves the cursor there and selects it
            if(Screen.touchEnabled && DebugControls.touchMode == 2 && DebugControls.touchX >= sprite.x && DebugControls.touchX < sprite.x + cellWidth && DebugControls.touchY >= sprite.y && DebugControls.touchY < sprite.y + cellHeight) {
               // Resetting touchMode consumes the tap, so one tap selects only once.
               DebugControls.touchMode = 0;
               cursorX = col;
               cursorY = row;
               DebugControls.setKeyState(Canvas.KEY_NUM5, true);
            }

            // Dividers go only at interior grid crossings and are centred in the odd-width gaps.
            if(col > 0 && row > 0) {
               sprite.frame = 5;
               sprite.x = boardX + gapX + (cellWidth + gapX) * col - (gapX >> 1) - 1;
               sprite.y = boardY + gapY + (cellHeight + gapY) * row - (gapY >> 1) - 1;
               sprite.paint(graphics);
            }
         }
      }

      for(int col = 0; col < 4; ++col) {
         for(int row = 0; row < 4; ++row) {
            // The two picked cells are drawn with their own animated sprites, and every other card
            // is drawn face down.
            if(board[col][row] != -1) {
               int shownX = -1;
               int shownY = -1;
               if(firstX == col && firstY == row) {
                  firstCard.x = boardX + gapX + (cellWidth + gapX) * col;
                  firstCard.y = boardY + gapY + (cellHeight + gapY) * row;
                  firstCard.paint(graphics);
                  // The card's face icon shows only after a flip has finished and before its
                  // result animation starts.
                  if(firstState == 1 && firstCard.isFinished()) {
                     shownX = firstX;
                     shownY = firstY;
                  }
               } else if(secondX == col && secondY == row) {
                  secondCard.x = boardX + gapX + (cellWidth + gapX) * col;
                  secondCard.y = boardY + gapY + (cellHeight + gapY) * row;
                  secondCard.paint(graphics);
                  if(secondState == 1 && secondCard.isFinished()) {
                     shownX = secondX;
                     shownY = secondY;
                  }
               } else {
                  sprite.frame = 7;
                  sprite.x = boardX + gapX + (cellWidth + gapX) * col;
                  sprite.y = boardY + gapY + (cellHeight + gapY) * row;
                  sprite.paint(graphics);
               }

               if(shownX == col && shownY == row) {
                  int iconId;
                  // Icon ids below 200 index the item icon sheet from 100, and the rest index the
                  // bonus sheet from 200.
                  if((iconId = Catalog.items.getValue(board[col][row])) < 200) {
                     Level.itemIcons.frame = iconId - 100;
                     Level.itemIcons.x = boardX + gapX + (cellWidth + gapX) * col + (cellWidth >> 1);
                     Level.itemIcons.y = boardY + gapY + (cellHeight + gapY) * row + (cellHeight >> 1);
                     Level.itemIcons.paint(graphics);
                  } else {
                     Level.bonusIcons.frame = iconId - 200;
                     Level.bonusIcons.x = boardX + gapX + (cellWidth + gapX) * col + (cellWidth >> 1);
                     Level.bonusIcons.y = boardY + gapY + (cellHeight + gapY) * row + (cellHeight >> 1);
                     Level.bonusIcons.paint(graphics);
                  }
               }
            }
         }
      }

      graphics.setColor(65280);
      // The -1 offset puts the outline just outside the cell's top-left corner.
      graphics.drawRect(boardX + gapX + (cellWidth + gapX) * cursorX - 1, boardY + gapY + (cellHeight + gapY) * cursorY - 1, cellWidth, cellHeight);
      int segments = Screen.width >> 1;
      // For example, a 240 pixel screen, 10 pixel corners and 8 pixel segments give (120 - 20) / 8
      // = 12 segments, so the header is 116 pixels wide and starts at x 62.
      segments = (segments - (cornerWidth << 1)) / segmentWidth;
      int headerWidth = (cornerWidth << 1) + segments * segmentWidth;
      int headerX = Screen.width - headerWidth >> 1;
      sprite.frame = 0;
      sprite.x = headerX;
      sprite.y = 0;
      sprite.paint(graphics);
      sprite.x = headerX + headerWidth - 1;
      sprite.transform = 2;
      sprite.paint(graphics);
      sprite.transform = 0;

      for(int i = 0; i < segments; ++i) {
         sprite.frame = 1;
         sprite.x = headerX + cornerWidth + i * segmentWidth;
         sprite.paint(graphics);
      }

      // rebuild the remaining time label once a second
      if(timeLabel == null || displayClock.elapsed() > 1000L && !displayClock.paused) {
         // Snapping startTime to a whole second keeps later rebuilds roughly on second boundaries.
         displayClock.startTime = Midlet.currentTime - Midlet.currentTime % 1000L;
         int[] levelData = (int[])levels.get(level);
         long remaining = (long)levelData[1] - gameClock.elapsed();
         // For example, 185400 ms remaining gives 3 minutes, then 5400 ms is left, which gives 5
         // seconds and the text "03:05".
         short minutes = (short)((int)(remaining / 1000L / 60L));
         remaining -= (long)minutes * 1000L * 60L;
         short seconds = (short)((int)(remaining / 1000L));
         timeLabel = new Label("" + (minutes < 10?"0":"") + minutes + ":" + (seconds < 10?"0":"") + seconds);
      }

      timeLabel.draw(graphics, -199, 0);
      // The label is rebuilt only after a level change has nulled it.
      if(levelLabel == null) {
         levelLabel = new Label("");
         levelLabel.append(new Label("" + level));
      }

      levelLabel.draw(graphics, Label.padding, 0);
      getMovesLabel().draw(graphics, Screen.width - Label.padding - getMovesLabel().getWidth(), 0);
   }

   /**
    * Writes two booleans and then a long. loadState must read them back in exactly this order.
    */
   public static void saveState(DataOutputStream stream) throws IOException {
      stream.writeBoolean(hideLevelMessages);
      stream.writeBoolean(savedFlag);
      stream.writeLong(savedValue);
   }

   public static void loadState(DataInputStream stream) throws IOException {
      hideLevelMessages = stream.readBoolean();
      savedFlag = stream.readBoolean();
      savedValue = stream.readLong();
   }

   static {
      // Hands out increasing state ids starting after intro, so adding a state means adding
      // another stateCounter++.
      stateCounter = 0;
      stateCounter = 1;
      stateIntro = 0;
      statePlay = stateCounter++;
      stateOver = stateCounter++;
      state = stateIntro;
      hideLevelMessages = false;
      savedFlag = false;
      savedValue = 0L;
      gameClock = new Clock();
      revealClock = new Clock();
      sprite = null;
      firstCard = null;
      secondCard = null;
      columns = 4;
      rows = 4;
      board = new int[columns][rows];
      titleLabel = null;
      level = 0;
      levelLabel = null;
      moves = 0;
      shownMoves = 0;
      movesLabel = null;
      timeLabel = null;
   }
}
