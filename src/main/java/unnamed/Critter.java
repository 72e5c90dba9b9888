/*
 * Animates small ambient creatures whose behaviour depends on kind. Kinds 0 to 6 wander and, when
 * timed, fly to an occupied cell and rest there. Kinds 7 and 8 crawl across a cached area, kind 9
 * drops on a thread and climbs back, and kind 10 appears and later hides. update is meant to run
 * each frame before render: it loads the sprite lazily and calls spawn while state is -1, and
 * spawn and move then set position, heading and state. posX and posY are fixed point with 8
 * fraction bits, and all timing reads Midlet.currentTime.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

// The generic code that will be used for all these little animated creatures.

public final class Critter {
  /**
   * Step size in fixed-point units per 50 ms tick, indexed by kind; move reads it for kinds 0 to
   * 9.
   */
  private static int[] speeds = {
    200, 200, 100, 200, 100, 100, 100, 5, 5, 50, 5
  };
  /**
   * spawn draws delay from [60000, 180000) ms, the wandering time before a timed creature heads
   * for a cell.
   */
  private static long[] delayRange = { 1000 * 60 * 1, 1000 * 60 * 3 };
  /**
   * spawn draws duration from [5000, 10000) ms, the resting time on a cell before taking off.
   */
  private static long[] stayRange = { 1000 * 5, 1000 * 10 };
  public byte kind;
  private boolean paused;
  /**
   * -1 means not yet spawned, 1 resting or waiting, 2 moving, 3 and 4 the frog's appear and hide
   * animations, 5 flying to a cell, 6 leaving, 7 gone.
   */
  public byte state = -1;
  /**
   * Time the current state began; elapsed time in a state is currentTime minus this.
   */
  private long stateTime;
  private long delay;
  private long duration;
  private boolean timed;
  /**
   * Pixel rectangle as x, y, width, height; width and height must be positive, since spawn and
   * move take a modulo by them.
   */
  private int[] bounds;
  private int exitY;
  public int posX;
  public int posY;
  /**
   * Time of the last 50 ms movement tick.
   */
  private long moveTime;
  /**
   * Degrees; render mirrors the sprite for headings 90 to 270, and crawlers use 0 for rightward
   * and 180 for leftward.
   */
  private int heading;
  /**
   * Remaining distance budget in fixed point; move counts dx and dy down and treats both at or
   * below zero as arrival.
   */
  private int dx;
  private int dy;
  public AnimatedSprite sprite;

  /**
   * The bounds array is stored as given, not copied, so later changes to it affect spawn and move.
   * State -1 means the first update spawns.
   */
  public Critter(byte kind, boolean timed, int[] bounds) {
    this.kind = kind;
    this.timed = timed;
    this.bounds = bounds;
    state = -1;
    stateTime = -1;
  }

  /**
   * Swaps each time with currentTime minus itself, so stateTime 1000 paused at 1500 becomes an
   * elapsed 500. The paused flag stops a second call from swapping it back.
   */
  public final void pause() {
    if (!paused) {
      if (sprite != null) {
        sprite.pause();
      }
      stateTime = Midlet.currentTime - stateTime;
      delay = Midlet.currentTime - delay;
      duration = Midlet.currentTime - duration;
      moveTime = Midlet.currentTime - moveTime;
    }
    paused = true;
  }

  public final void resume() {
    if (paused) {
      if (sprite != null) {
        sprite.resume();
      }
      // The same swap turns each elapsed value back into a timestamp: 500 resumed at 3000 gives
      // stateTime 2500, so the 500 ms already spent is kept.
      stateTime = Midlet.currentTime - stateTime;
      delay = Midlet.currentTime - delay;
      duration = Midlet.currentTime - duration;
      moveTime = Midlet.currentTime - moveTime;
    }
    paused = false;
  }

  public final void startLeaving(int exitY) {
    // The leaving speed in update grows with the time since this call; only the branch for kinds 0
    // to 6 carries state 6 on to 7.
    stateTime = Midlet.currentTime;
    state = 6;
    this.exitY = exitY;
  }

  public final boolean isLeaving() {
    if (state == 6) {
      return true;
    } else {
      return false;
    }
  }

  public final boolean hasLeft() {
    if (state == 7) {
      return true;
    } else {
      return false;
    }
  }

  public final void update() {
    if (paused) {
      return;
    }

    if ((kind >= 0 && kind <= 3) || kind == 4 || kind == 5 || kind == 6) {
      // Initialization
      if (kind >= 0 && kind <= 3) {
        // The sprite is loaded once, on the first update, so render never sees it null because
        // state is still -1 before then.
        if (sprite == null) {
          if (kind == 0) {
            sprite = new AnimatedSprite("butterfly1.bin");
          } else if (kind == 1) {
            sprite = new AnimatedSprite("butterfly2.bin");
          } else if (kind == 2) {
            sprite = new AnimatedSprite("butterfly3.bin");
          } else if (kind == 3) {
            sprite = new AnimatedSprite("butterfly4.bin");
          }
          sprite.play(0, true);
        }
      } else if (kind == 4) {
        if (sprite == null) {
          sprite = new AnimatedSprite("firefly.bin");
          sprite.play(0, true);
        }
      } else if (kind == 5) {
        if (sprite == null) {
          sprite = new AnimatedSprite("ladybug.bin");
          sprite.play(0, true);
        }
      } else if (kind == 6) {
        if (sprite == null) {
          sprite = new AnimatedSprite("moth.bin");
          sprite.play(0, true);
        }
      }
      if (state == -1) {
        spawn();
      }

      // Movement
      if (state == 2) {
        move(true);
        // Only timed creatures leave wandering, once their random delay has passed.
        if (timed && (Midlet.currentTime - stateTime > delay)) {
          Level level;
          level = Game.world.getActiveScreen().getCurrent();
          CellList cl;
          cl = level.getCells();
          if (cl != null) {
            int count;
            count = cl.count();
            if (count > 0) {
              int i, j;
              // Shifting right by one without sign clears the sign bit, so the modulo is
              // non-negative.
              i = (Game.random.nextInt() >>> 1) % count;
              // Counts down over occupied slots and stops on the i-th one, zero-based: with i = 1,
              // the first occupied slot makes i 0 and the second makes it -1, so j is that second
              // slot.
              for (j = 0; j < 200; j++) {
                if (cl.occupied[j]) {
                  i--;
                }
                if (i < 0) {
                  break;
                }
              }

              int px, py;
              px = cl.xs[j];
              // Cell coordinates are offset by half the screen width and the level's baseY to give
              // world pixels.
              px = px + (Screen.width >> 1);
              py = cl.ys[j];
              py = py + level.baseY - 1;
              heading = AngleUtil.angleBetween(posX >> 8, posY >> 8, px, py);
              // The budgets are the fixed-point distance to the cell, scaled the same way move
              // reduces them per step.
              dx = FixedMath.scale((px << 8) - posX);
              dy = FixedMath.scale((py << 8) - posY);
              state = 5;
              stateTime = Midlet.currentTime;
            }
          }
        }
      } else if (state == 5) {
        // No retargeting here, so on arrival the creature stops at the cell.
        move(false);
        if (dx <= 0 && dy <= 0) {
          state = 1;
          stateTime = Midlet.currentTime;
          // Animation 1 plays while resting on the cell.
          sprite.play(1, true);
        }
      } else if (state == 1) {
        if (Midlet.currentTime - stateTime > duration) {
          int tx, ty;
          tx = posX;
          ty = posY;
          // spawn redraws state, heading, budgets, delay and duration, but the saved position is
          // restored so the creature takes off from the cell.
          spawn();
          sprite.play(0, true);
          posX = tx;
          posY = ty;
        }
      } else if (state == 6) {
        if (posY >> 8 < exitY) {
          // The leaving speed grows with the time since startLeaving, two fixed-point units per
          // elapsed millisecond.
          posY = (int)(posY
            + ((Midlet.currentTime - stateTime) << 1));
        } else {
          // Once the pixel y reaches exitY, hasLeft reports true.
          state = 7;
        }
      }
    } else if (kind == 7) {
      // Initialization
      if (sprite == null) {
        sprite = new AnimatedSprite("caterpillar.bin");
        sprite.play(0, true);
      }
      if (state == -1) {
        // Crawlers begin in the waiting state and only appear after the first 10 second wait.
        state = 1;
        stateTime = Midlet.currentTime;
      }

      // Movement
      if (state == 1) {
        // spawn puts the crawler at an edge in state 2; move returns it to state 1 once it has
        // crossed, so each crossing follows a 10 second wait.
        if (Midlet.currentTime - stateTime > 1000 * 10) {
          spawn();
        }
      } else if (state == 2) {
        move(true);
      }
    } else if (kind == 8) {
      // Initialization
      if (sprite == null) {
        sprite = new AnimatedSprite("snail.bin");
        sprite.play(0, true);
      }
      if (state == -1) {
        state = 1;
        stateTime = Midlet.currentTime;
      }

      // Movement
      if (state == 1) {
        if (Midlet.currentTime - stateTime > 1000 * 10) {
          spawn();
        }
      } else if (state == 2) {
        move(true);
      }
    } else if (kind == 9) {
      // Initialization
      if (sprite == null) {
        sprite = new AnimatedSprite("spider.bin");
        sprite.play(0, true);
      }
      if (state == -1) {
        // A spider is spawned again whenever move resets its state to -1 after climbing back up.
        spawn();
      }

      // Movement
      if (state == 2) {
        move(true);
      }
    } else if (kind == 10) {
      // Initialization
      if (sprite == null) {
        sprite = new AnimatedSprite("frog.bin");
      }
      if (state == -1) {
        spawn();
        // The first animation plays once; state 3 lasts until it finishes.
        sprite.play(0, false);
      }

      // States
      if (state == 3) {
        if (sprite.isFinished()) {
          state = 1;
          stateTime = Midlet.currentTime;
          // Animation 2 loops while the frog sits in state 1.
          sprite.play(2, true);
        }
      }
      if (state == 1) {
        // Hide once more than 10 seconds have passed since the start time,
	// or if the clock went backwards
        if (Midlet.currentTime - Game.startTime < 0
	  || Midlet.currentTime - Game.startTime > 1000 * 10) {
          // State 4 plays animation 1 once and then stays; update sets no state after it.
          state = 4;
          stateTime = Midlet.currentTime;
          sprite.play(1, false);
        }
      }
    }

  }

  /**
   * Only the listed states are drawn, and a sprite's screen position is its pixel position minus
   * the view offset.
   */
  public final void render(Graphics g, int viewX, int viewY) {
    if ((kind >= 0 && kind <= 3) || kind == 4 || kind == 5 || kind == 6) {
      if (state == 2) {
        // Transform 2 for headings from 90 to 270, 0 otherwise.
        sprite.transform = (heading >= 90 && heading <= 270) ? (byte)2 : 0;
        sprite.x = (posX >> 8) - viewX;
        sprite.y = (posY >> 8) - viewY;
		sprite.paint(g);
      } else if (state == 5) {
        sprite.transform = (heading >= 90 && heading <= 270) ? (byte)2 : 0;
        sprite.x = (posX >> 8) - viewX;
        sprite.y = (posY >> 8) - viewY;
        sprite.paint(g);
      } else if (state == 1) {
        sprite.transform = (heading >= 90 && heading <= 270) ? (byte)2 : 0;
        sprite.x = (posX >> 8) - viewX;
        sprite.y = (posY >> 8) - viewY;
        sprite.paint(g);
      } else if (state == 6) {
        sprite.transform = (heading >= 90 && heading <= 270) ? (byte)2 : 0;
        sprite.x = (posX >> 8) - viewX;
        sprite.y = (posY >> 8) - viewY;
        sprite.paint(g);
      }
    } else if (kind == 7) {
      if (state == 2) {
        sprite.transform = (heading >= 90 && heading <= 270) ? (byte)2 : 0;
        sprite.x = (posX >> 8) - viewX;
        sprite.y = (posY >> 8) - viewY;
        sprite.paint(g);
      }
    } else if (kind == 8) {
      if (state == 2) {
        move(true);
        sprite.transform = (heading >= 90 && heading <= 270) ? (byte)2 : 0;
        sprite.x = (posX >> 8) - viewX;
        sprite.y = (posY >> 8) - viewY;
        sprite.paint(g);
      }
    } else if (kind == 9) {
      if (state == 2) {
        sprite.x = (posX >> 8) - viewX;
        sprite.y = (posY >> 8) - viewY;
        // The thread runs from the top of the screen down to the spider, in screen coordinates.
        g.setColor(0x000000);
        g.drawLine(sprite.x, 0, sprite.x, sprite.y);
        sprite.paint(g);
      }
    } else if (kind == 10) {
      if (state == 3) {
        sprite.x = (posX >> 8) - viewX;
        sprite.y = (posY >> 8) - viewY;
        sprite.paint(g);
      }
      if (state == 1) {
        sprite.x = (posX >> 8) - viewX;
        sprite.y = (posY >> 8) - viewY;
        sprite.paint(g);
      }
      if (state == 4) {
        sprite.x = (posX >> 8) - viewX;
        sprite.y = (posY >> 8) - viewY;
        sprite.paint(g);
      }
    }
  }

  /**
   * Each branch stamps stateTime and moveTime so that update and move measure from the spawn.
   */
  private void spawn() {
    if ((kind >= 0 && kind <= 3) || kind == 4 || kind == 5 || kind == 6) {
      state = 2;
      stateTime = Midlet.currentTime;
      // Random spawn within bounds
      posX = (bounds[0]
        + ((Game.random.nextInt() >>> 1) % bounds[2])) << 8;
      posY = (bounds[1]
        + ((Game.random.nextInt() >>> 1) % bounds[3])) << 8;
      moveTime = Midlet.currentTime;
      // Heading and distance
      heading = (Game.random.nextInt() >>> 1) % 360;
      dx = ((Game.random.nextInt() >>> 1) % bounds[2]) << 8;
      dy = ((Game.random.nextInt() >>> 1) % bounds[3]) << 8;
      delay = delayRange[0]
        + ((Game.random.nextInt() >>> 1) % (delayRange[1] - delayRange[0]));
      duration = stayRange[0]
        + ((Game.random.nextInt() >>> 1) % (stayRange[1] - stayRange[0]));
    } else if (kind == 7 || kind == 8) {
      state = 2;
      stateTime = Midlet.currentTime;
      // Start at the left or right edge of the cached area
      int[] area = (int[])Loader.cache.get(Game.world.spawnKey);
      // A coin flip decides the edge: area[0] for the left edge, or area[0] + area[2] - 1 for
      // the right edge.
      posX = ((Game.random.nextInt() >>> 1) % 2 == 0) ?
        area[0] : (area[0] + area[2] - 1);
      // Slightly above bottom of level
      posY = Screen.height - 1 - area[1];
      // Convert to fixed point
      posX <<= 8;
      posY <<= 8;

      moveTime = Midlet.currentTime;
      // Heading and distance
      heading = (posX == area[0] << 8) ? 0 : 180;
      // The budget is the full area width, so the crawler crosses once before waiting.
      dx = area[2] << 8;
      dy = 0;
    } else if (kind == 9) {
      state = 2;
      stateTime = Midlet.currentTime;
      // Drop down from the top, on vertical line
      posX = (bounds[0]
        + ((Game.random.nextInt() >>> 1) % bounds[2])) << 8;
      posY = 0;
      moveTime = Midlet.currentTime;
      // Heading and distance
      heading = 270;
      dx = 0;
      // The drop length is a quarter to three quarters of the bounds height: with a height of 100
      // it is 25 to 74 pixels.
      dy = (((Game.random.nextInt() >>> 1) % (bounds[3] >> 1))
        + (bounds[3] >> 2)) << 8;
    } else if (kind == 10) {
      state = 3;
      stateTime = Midlet.currentTime;
      // Start in lower half of bounds
      posX = bounds[0]
        + ((Game.random.nextInt() >>> 1) % bounds[2]);
      // y lands in the lower half: with bounds y 20 and height 50, it is 45 to 69.
      posY = bounds[1] + ((Game.random.nextInt() >>> 1) % (bounds[3] >> 1))
        + (bounds[3] >> 1);
      posX <<= 8;
      posY <<= 8;
    }
  }

  /**
   * Advances in fixed 50 ms ticks so speed does not depend on frame rate; retarget only affects
   * kinds 0 to 6.
   */
  private void move(boolean retarget) {
    if ((kind >= 0 && kind <= 3) || kind == 4 || kind == 5 || kind == 6) {
      // Update until the current time is after the next update time
      if (Midlet.currentTime - moveTime > 12800) {
        // Lost more than 256 updates, reset the time and forget about it.
        moveTime = Midlet.currentTime;
      }
      // Strictly more than 50 ms must pass, so exactly 50 elapsed waits for the next call.
      while (Midlet.currentTime - moveTime > 50) {
        moveTime += 50;
        if (dx <= 0 && dy <= 0) {
          // Target reached: optionally pick a new random one, move next step
          if (retarget) {
            // A new random heading and distance budget, drawn as in spawn.
            heading = (Game.random.nextInt() >>> 1) % 360;
            dx = ((Game.random.nextInt() >>> 1) % bounds[2]) << 8;
            dy = ((Game.random.nextInt() >>> 1) % bounds[3]) << 8;
          }
          // When retarget is false, the creature stays put while the loop continues, so it remains
          // at its target.
          continue;
        }
        int stepX;
        int stepY;
        // The trig value times the kind's speed, shifted right by 12, gives the fixed-point step;
        // at heading 0 the whole step goes to x.
        stepX = FixedMath.cos((heading * 71)) * speeds[kind] >> 12;
        stepY = FixedMath.sin((heading * 71)) * speeds[kind] >> 12;
        posX += stepX;
        posY += stepY;
        dx -= FixedMath.scale(stepX);
        dy -= FixedMath.scale(stepY);
        // A step that leaves the bounds rectangle is undone and the budgets are zeroed, so the
        // next tick counts as arrival.
        if (posX < bounds[0] << 8 || posX > (bounds[0] + bounds[2] << 8)) {
          posX -= stepX;
          dx = 0;
          dy = 0;
        }
        if (posY < bounds[1] << 8 || posY > (bounds[1] + bounds[3] << 8)) {
          posY -= stepY;
          dx = 0;
          dy = 0;
        }
      }
    } else if (kind == 7 || kind == 8) {
      // Update until the current time is after the next update time
      if (Midlet.currentTime - moveTime > 12800) {
        // Lost more than 256 updates, reset the time and forget about it.
        moveTime = Midlet.currentTime;
      }
      while (Midlet.currentTime - moveTime > 50) {
        moveTime += 50;
          int stepX;
          // Crawlers move only along x, and any heading other than 0 moves them left.
          stepX = speeds[kind];
          if (heading != 0) {
            stepX = -stepX;
          }
        posX += stepX;
        dx -= FixedMath.scale(stepX);
	if (dx <= 0) {
	  // When the width budget runs out, the crawler waits again in state 1.
	  state = 1;
	  stateTime = Midlet.currentTime;
	}  
      }
    } else if (kind == 9) {
      // Update until the current time is after the next update time
      if (Midlet.currentTime - moveTime > 12800) {
        // Lost more than 256 updates, reset the time and forget about it.
        moveTime = Midlet.currentTime;
      }
      while (Midlet.currentTime - moveTime > 50) {
        moveTime += 50;
          int stepY;
          stepY = speeds[kind];
          // Heading 270 moves down with positive y, and 90 climbs.
          if (heading == 90) {
            stepY = -stepY;
          }
        posY += stepY;
        dy -= speeds[kind];
	if (dy <= 0) {
          if (heading == 90) {
            // Back at the top after climbing: state -1 makes update spawn a new drop.
            state = -1;
	  } else {
            heading = 90;
	    // Turning round sets the budget to the current depth, so the climb ends near y 0.
	    dy = posY;
	  }
	}
      }
    }
  }

  public final boolean hitTest(int x, int y) {
    // Passes the creature's pixel position and the test point to the sprite.
    return sprite.hitTest(posX >> 8, posY >> 8, x, y);
  }

}
