/*
 * Runs a side-scrolling minigame that carries the player sprite rightward across five
 * 210-by-13-tile maps. The player is steered with keys or touch, collects pickups that add to a
 * shot counter, and avoids or shoots critters. tick drives a small state machine (idle, playing,
 * dying, won) and, while playing, advances the world in fixed 50 ms steps; render draws whatever
 * state tick left behind, using renderWorld. All state is static and shared: positions and speeds
 * are fixed-point with 8 fractional bits, and labels are cached and rebuilt lazily whenever the
 * field holding them is set to null. A null levelBackground marks the game as uninitialised, so
 * the first tick after it is cleared rebuilds the sprites and restarts from level one.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

public final class ButterflyGame {
    // Clock that paces the fixed 50 ms update steps.
    private static Clock clock;
    /**
     * One {width, height} pair in tiles per level. Its length is the level count that ends the
     * game, and loadLevel, the camera clamp and the movement limits all index it by levelIndex.
     */
    private static int[][] levelSizes;
    /**
     * Per level, rows of {id, tileX, tileY} for ids 1 to 4 and {id, tileX, tileY, width, height}
     * for ids 5 to 7. loadLevel turns ids 1 to 3 into coin entries and ids 4 to 7 into critters,
     * and throws on any other id.
     */
    private static int[][][] levelObjects;
    /**
     * Indexed by the tile number found under the player; a nonzero entry ends the run through
     * resetPlayer. Every tile number a map can contain must stay below its length.
     */
    private static byte[] solidTypes;
    /**
     * Looked up by coin kind to get how many shots a pickup adds to coinCount; built with set(1,
     * 2) and set(2, 4).
     */
    private static ItemList coinPoints;
    /**
     * Looked up by coin kind to choose the groundTile frame a coin is drawn with; it has entries
     * for kinds 0, 1 and 2.
     */
    private static ItemList berryTable;
    /**
     * Used only by the static block to hand out consecutive state numbers.
     */
    private static byte stateCount;
    private static byte stateIdle;
    private static byte statePlaying;
    private static byte stateDying;
    private static byte stateWon;
    /**
     * Current state, compared against the four constants above, so those constants must stay
     * distinct.
     */
    private static byte state;
    /**
     * When true, the hint box between levels is not shown; persisted by save and load.
     */
    public static boolean skipHints;
    /**
     * In the shown code this and savedTime are only written by load and read by save.
     */
    private static boolean savedFlag;
    private static long savedTime;
    /**
     * Pause clock: its paused flag decides whether tick steps the world and whether render shows
     * the paused text.
     */
    private static Clock gameClock;
    /**
     * Null means not initialised: tick rebuilds everything when it sees null, render draws
     * nothing, and leaving the game sets it back to null. Its tileSize also gives the tile width
     * and height passed to the map loader.
     */
    public static AnimatedSprite levelBackground;
    private static AnimatedSprite player;
    /**
     * Reused for every death: resetPlayer positions it and starts it leaving, and the dying branch
     * of tick follows it until it has left.
     */
    private static Critter deathSprite;
    /**
     * One sprite drawn many times per frame for the ground strip, coins and shots; each use sets
     * frame and position before drawing.
     */
    private static AnimatedSprite groundTile;
    private static AnimatedSprite titleSprite;
    /**
     * Camera and player positions are in 1/256-pixel units; shifting right by 8 gives pixels, e.g.
     * 16384 >> 8 = 64.
     */
    private static int cameraX;
    private static int cameraY;
    private static int playerX;
    private static int playerY;
    /**
     * Horizontal advance per 50 ms step in 1/256 pixels, kept inside speedRange by the left and
     * right keys; the start value 573 is about 2.24 pixels per step.
     */
    private static int scrollSpeed;
    /**
     * Vertical move per step while up or down is held, also in 1/256 pixels.
     */
    private static int verticalSpeed;
    /**
     * {minimum, maximum} scroll speed; the maximum is also added to a new shot's horizontal speed.
     */
    private static final int[] speedRange;
    /**
     * Entries are int[] {tileX, tileY, kind}. Kinds 1 and 2 are picked up by touching their tile;
     * kind 3 only reacts to a shot, which turns it into kind 0.
     */
    private static ItemList coins;
    private static ItemList enemies;
    /**
     * Critters from id 7 that are also in enemies and have not been touched yet; removing one here
     * makes later touches of it cost nothing.
     */
    private static ItemList solidSprites;
    /**
     * Entries are int[] {x, y, vx, vy} in 1/256-pixel world units.
     */
    private static ItemList projectiles;
    /**
     * AnimatedSprites whose x and y are world pixels; renderWorld offsets them by the camera and
     * drops finished ones.
     */
    private static ItemList effects;
    /**
     * Cached labels: each one is rebuilt on its next draw after the code sets it to null because
     * its value changed.
     */
    private static Label titleLabel;
    private static int levelIndex;
    private static Label levelLabel;
    private static int score;
    private static Label scoreLabel;
    private static int coinCount;
    private static Label coinLabel;
    private static Clock animClock;
    
    /**
     * Restarts the three clocks, the player animation and every critter; the player check covers
     * the time before the first setup. pause mirrors this list exactly, so anything added here
     * needs its counterpart there.
     */
    public static void resume() {
        ButterflyGame.gameClock.resume();
        ButterflyGame.clock.resume();
        ButterflyGame.animClock.resume();
        if (ButterflyGame.player != null) {
            ButterflyGame.player.resume();
        }
        for (int i = 0; i < ButterflyGame.enemies.count; ++i) {
            final Critter critter = (Critter)ButterflyGame.enemies.items()[i];
            critter.resume();
        }
    }
    
    /**
     * Freezes the same clocks and sprites that resume restarts.
     */
    public static void pause() {
        ButterflyGame.gameClock.pause();
        ButterflyGame.clock.pause();
        ButterflyGame.animClock.pause();
        if (ButterflyGame.player != null) {
            ButterflyGame.player.pause();
        }
        for (int i = 0; i < ButterflyGame.enemies.count; ++i) {
            final Critter critter = (Critter)ButterflyGame.enemies.items()[i];
            critter.pause();
        }
    }
    
    /**
     * Starts the death sequence. The shared deathSprite is placed at the player's offset from the
     * camera, still in 1/256 units, and sent off toward Screen.height + 32. The dying branch of
     * tick then copies its posY back into playerY. resume runs first, so clocks and sprites are
     * running during the fall.
     */
    private static void resetPlayer() {
        resume();
        ButterflyGame.deathSprite.posX = ButterflyGame.playerX - ButterflyGame.cameraX;
        ButterflyGame.deathSprite.posY = ButterflyGame.playerY - ButterflyGame.cameraY;
        ButterflyGame.deathSprite.startLeaving(Screen.height + 32);
        ButterflyGame.state = ButterflyGame.stateDying;
    }
    
    /**
     * Rebuilds the world for levelIndex: loads the map, scrolls to its bottom-left corner, resets
     * player position and speeds, releases the previous critters' sprites and refills coins,
     * enemies and solidSprites from levelObjects. It also zeroes coinCount, so shots do not carry
     * over between levels, while score is left to the caller.
     */
    private static void loadLevel() {
        // Load a map file.
        World.level.load("minigames_butterfly_" + ((ButterflyGame.levelIndex < 10) ? "0" : "") + ButterflyGame.levelIndex + ".map", ButterflyGame.levelBackground.tileSize, ButterflyGame.levelBackground.tileSize, ButterflyGame.levelSizes[ButterflyGame.levelIndex][0], ButterflyGame.levelSizes[ButterflyGame.levelIndex][1]);
        World.level.scrollX = 0;
        // Bottom of the map: rows times 32 minus the screen height, e.g. 13 rows give 416 -
        // Screen.height, so the view opens on the lowest rows.
        World.level.scrollY = (ButterflyGame.levelSizes[ButterflyGame.levelIndex][1] << 5) - Screen.height;
        World.level.build();
        // The camera starts at the map's scroll position, converted to 1/256 units.
        ButterflyGame.cameraX = World.level.scrollX << 8;
        ButterflyGame.cameraY = World.level.scrollY << 8;
        // The player starts 64 pixels from the left edge.
        playerX = 16384;
        // Shift binds after addition, so this is (scrollY + Screen.height / 2) << 8, halfway down
        // the first view.
        playerY = World.level.scrollY + (Screen.height >> 1) << 8;
        ButterflyGame.scrollSpeed = 573;
        ButterflyGame.verticalSpeed = 819;
        // Release each outgoing critter's sprite while the list still holds it; the lists are then
        // emptied by zeroing size.
        for (int i = 0; i < ButterflyGame.enemies.count; ++i) {
            final Critter critter = (Critter)ButterflyGame.enemies.items()[i];
            ResourceLoader.release(critter.sprite);
        }
        ButterflyGame.coins.count = 0;
        ButterflyGame.enemies.count = 0;
        ButterflyGame.solidSprites.count = 0;
        ButterflyGame.projectiles.count = 0;
        // Ids 1 to 3 become coins of that kind. Id 4 becomes a kind-9 critter at column tileX,
        // spanning the screen height from the camera's top. Ids 5 and 6 become critters of the
        // same kind with their box scaled from tiles to pixels. Id 7 becomes a kind-2 critter that
        // is also tracked in solidSprites.
        final int[][] objects = ButterflyGame.levelObjects[ButterflyGame.levelIndex];
        for (int i = 0; i < objects.length; ++i) {
            if (objects[i][0] == 1) {
                ButterflyGame.coins.put(ButterflyGame.coins.allocate(), new int[] { objects[i][1], objects[i][2], 1 });
            }
            else if (objects[i][0] == 2) {
                ButterflyGame.coins.put(ButterflyGame.coins.allocate(), new int[] { objects[i][1], objects[i][2], 2 });
            }
            else if (objects[i][0] == 3) {
                ButterflyGame.coins.put(ButterflyGame.coins.allocate(), new int[] { objects[i][1], objects[i][2], 3 });
            }
            else if (objects[i][0] == 4) {
                ButterflyGame.enemies.put(ButterflyGame.enemies.allocate(), new Critter((byte)9, false, new int[] {
                    objects[i][1] * World.level.tileSize,
                    ButterflyGame.cameraY >> 8, 1, Screen.height }));
            }
            else if (objects[i][0] == 5) {
                ButterflyGame.enemies.put(ButterflyGame.enemies.allocate(), new Critter((byte)5, false, new int[] {
                    objects[i][1] * World.level.tileSize,
                    objects[i][2] * World.level.tileSize, objects[i][3] * World.level.tileSize, objects[i][4] * World.level.tileSize }));
            }
            else if (objects[i][0] == 6) {
                ButterflyGame.enemies.put(ButterflyGame.enemies.allocate(), new Critter((byte)6, false, new int[] {
                    objects[i][1] * World.level.tileSize,
                    objects[i][2] * World.level.tileSize, objects[i][3] * World.level.tileSize, objects[i][4] * World.level.tileSize }));
            }
            else {
                if (objects[i][0] != 7) {
                    // Any other id means the table is malformed, so loading stops with an
                    // exception instead of skipping the row.
                    throw new RuntimeException("Unknown level object id=" + objects[i][0] + ".");
                }
                final Critter critter = new Critter((byte)2, false, new int[] {
                    objects[i][1] * World.level.tileSize,
                    objects[i][2] * World.level.tileSize, objects[i][3] * World.level.tileSize, objects[i][4] * World.level.tileSize });
                ButterflyGame.enemies.put(ButterflyGame.enemies.allocate(), critter);
                ButterflyGame.solidSprites.put(ButterflyGame.solidSprites.allocate(), critter);
            }
        }
        // Nulling the label makes getCoinLabel rebuild it with the new count.
        ButterflyGame.coinCount = 0;
        ButterflyGame.coinLabel = null;
        // Both clocks are rebased to Midlet.currentTime, the same value tick uses to drop a backlog,
        // so time spent loading is not replayed as steps.
        ButterflyGame.gameClock.startTime = Midlet.currentTime;
        ButterflyGame.clock.startTime = Midlet.currentTime;
    }
    
    /**
     * Adds a one-shot animation of Catalog.images[6] at a world-pixel position; renderWorld draws
     * it relative to the camera and removes it once isFinished is true.
     */
    private static void spawnEffect(final int x, final int y) {
        final AnimatedSprite animSprite = new AnimatedSprite(Catalog.images[6]);
        animSprite.x = x;
        animSprite.y = y;
        animSprite.play(0, false);
        ButterflyGame.effects.put(ButterflyGame.effects.allocate(), animSprite);
    }
    
    /**
     * Advances the game by one frame. A null levelBackground triggers setup first, then the state
     * decides the work. Idle shows the start box and moves to playing; playing runs as many 50 ms
     * steps as the clock allows; dying and won animate the fall and wait for a key. Every path
     * except idle ends by requesting a redraw.
     */
    public static void tick() {
        if (ButterflyGame.levelBackground == null) {
            // Setup runs paused so no clock advances while images load, and resume at the end
            // restarts them. Level and score are reset here, so each fresh entry begins at level
            // one with zero score.
            pause();
            ButterflyGame.state = ButterflyGame.stateIdle;
            final Image image = ResourceLoader.getImage(Catalog.images[0]);
            ButterflyGame.levelBackground = new AnimatedSprite(image, image.getWidth(), image.getHeight());
            // Any earlier player sprite is released before a new one replaces it.
            ResourceLoader.release(ButterflyGame.player);
            (ButterflyGame.player = new AnimatedSprite(Catalog.images[1])).play(0, true);
            ButterflyGame.groundTile = new AnimatedSprite(Catalog.images[2]);
            ButterflyGame.titleSprite = new AnimatedSprite(Catalog.images[6]);
            ButterflyGame.levelIndex = 0;
            ButterflyGame.levelLabel = null;
            loadLevel();
            ButterflyGame.score = 0;
            ButterflyGame.scoreLabel = null;
            resume();
        }
        if (ButterflyGame.state == ButterflyGame.stateIdle) {
            // On an interactive screen the start message is shown and screen 1 takes over;
            // otherwise the clocks stay paused. Either way the next tick runs the playing branch.
            if (Screen.hintsOn) {
                MessageBox.show(Game.labelAt(451), MessageBox.INFO, (byte)(-1), 13, -1, (byte)(-1), true, true, null, (byte)0, Game.labelAt(450));
                Defaults.setMode((byte)1);
            }
            else {
                pause();
            }
            ButterflyGame.state = ButterflyGame.statePlaying;
            return;
        }
        else if (ButterflyGame.state == ButterflyGame.statePlaying) {
            // The soft key is consumed first; whether pause or resume then runs depends on
            // gameClock's current paused flag.
            if (DebugControls.softKeyHeld) {
                DebugControls.resetAll();
                if (ButterflyGame.gameClock.paused) {
                    resume();
                }
                else {
                    pause();
                }
            }
            // The modifier key resumes the clocks and opens a confirmation box on screen 1.
            if (DebugControls.modifierHeld) {
                DebugControls.resetAll();
                resume();
                MessageBox.show(Game.labelAt(406), MessageBox.PAUSE, MessageBox.INFO, 9, 10, (byte)(-1), true, true, null, (byte)0, Game.labelAt(450));
                Defaults.setMode((byte)1);
            }
            // While paused no steps run and clock is not advanced, but a redraw is still requested
            // so the paused text shows.
            if (ButterflyGame.gameClock.paused) {
                Game.needsRedraw = true;
                return;
            }
            // A backlog over 2500 ms, more than 50 steps, is dropped by rebasing the clock instead
            // of being simulated step by step.
            if (ButterflyGame.clock.elapsed() > 2500L) {
                ButterflyGame.clock.startTime = Midlet.currentTime;
            }
            // Fixed-step loop: each pass consumes 50 ms, so 130 ms elapsed runs two steps and
            // leaves 30 ms for the next tick. The continue statements further down end only the
            // current step.
            while (ButterflyGame.clock.elapsed() > 50L) {
                ButterflyGame.clock.startTime += 50L;
                // Keep the camera inside the level.
                if ((ButterflyGame.cameraX += ButterflyGame.scrollSpeed) > ButterflyGame.levelSizes[ButterflyGame.levelIndex][0] * World.level.tileSize - 1 - Screen.width << 8) {
                    ButterflyGame.cameraX = ButterflyGame.levelSizes[ButterflyGame.levelIndex][0] * World.level.tileSize - 1 - Screen.width << 8;
                }
                // The player advances at the camera's speed, so it keeps its screen offset until
                // the camera stops at its limit; passing the map's last pixel column finishes the
                // level.
                if ((ButterflyGame.playerX += ButterflyGame.scrollSpeed) > ButterflyGame.levelSizes[ButterflyGame.levelIndex][0] * World.level.tileSize - 1 << 8) {
                    // Completed a level.
                    ++ButterflyGame.levelIndex;
                    ButterflyGame.levelLabel = null;
                    // levelIndex has just been incremented from a non-negative value, so only
                    // skipHints decides whether the box appears.
                    if (ButterflyGame.levelIndex > 0 && !ButterflyGame.skipHints) {
                        // Show a gameplay hint.
                        resume();
                        final Label label = new Label("");
                        label.append(Game.labelAt(455));
                        label.append(new Label(" ^" + Game.formatMoney(99L)));
                        MessageBox.show(label, MessageBox.BONUS, MessageBox.PAUSE, 9, 10, (byte)(-1), true, true, null, (byte)0, Game.labelAt(450));
                        Defaults.setMode((byte)1);
                    }
                    // Breaking out of the step loop lets the freshly loaded level start from its
                    // rebased clock on the next tick.
                    if (ButterflyGame.levelIndex < ButterflyGame.levelSizes.length) {
                        loadLevel();
                        break;
                    }
                    // Past the last level the index is stepped back, so levelSizes and
                    // levelObjects stay in range while the won state keeps drawing the final map.
                    --ButterflyGame.levelIndex;
                    resume();
                    ButterflyGame.state = ButterflyGame.stateWon;
                    // GameClient bit 0 marks the whole game as cleared; the alert appears only the
                    // first time the bit is set.
                    if (!GameClient.testBit(0)) {
                        // All levels cleared.
                        GameClient.setBit(0, true);
                        Alert.show(new Alert(Alert.LEVEL_DONE));
                        break;
                    }
                    break;
                }
                else {
                    // Update critters and check collisions.
                    for (int i = 0; i < ButterflyGame.enemies.count; ++i) {
                        final Critter critter = (Critter)ButterflyGame.enemies.items()[i];
                        // A critter that has left is removed, and i is stepped back so the next
                        // critter is not skipped.
                        if (critter.hasLeft()) {
                            ButterflyGame.enemies.remove(critter);
                            --i;
                        }
                        // Hit testing uses the player's pixel position. Kind 5 is knocked below
                        // the map for 100 points, once, because isLeaving blocks repeats. Kind 2
                        // costs one shot, never going below zero, the first time it is touched.
                        // Any other kind kills the player.
                        if (critter.hitTest(ButterflyGame.playerX >> 8, ButterflyGame.playerY >> 8)) {
                            if (critter.kind == 5) {
                                if (!critter.isLeaving()) {
                                    // The target is the map height in pixels (rows times 32) plus
                                    // 32, just past the bottom edge.
                                    critter.startLeaving((ButterflyGame.levelSizes[ButterflyGame.levelIndex][1] << 5) + 32);
                                    ButterflyGame.score += 100;
                                    ButterflyGame.scoreLabel = null;
                                }
                            }
                            else if (critter.kind == 2) {
                                if (ButterflyGame.solidSprites.contains(critter)) {
                                    if (ButterflyGame.coinCount > 0) {
                                        --ButterflyGame.coinCount;
                                        ButterflyGame.coinLabel = null;
                                    }
                                    ButterflyGame.solidSprites.remove(critter);
                                    spawnEffect(ButterflyGame.playerX >> 8, ButterflyGame.playerY >> 8);
                                }
                            }
                            else {
                                resetPlayer();
                            }
                        }
                    }
                    // Scrolls the map by the gap between the camera's pixel position and its
                    // current scroll, so World.level follows cameraX and cameraY.
                    World.level.scroll((ButterflyGame.cameraX >> 8) - World.level.scrollX, (ButterflyGame.cameraY >> 8) - World.level.scrollY);
                    // Tile under the player's pixel position; both layers are indexed
                    // [tileY][tileX].
                    final int tileX = (ButterflyGame.playerX >> 8) / World.level.tileSize;
                    final int tileY = (ButterflyGame.playerY >> 8) / World.level.tileSize;
                    // The upper layer wins unless it is empty (255).
                    short tile = World.level.tiles[1][tileY][tileX];
                    if (tile == 255) {
                        tile = World.level.tiles[0][tileY][tileX];
                    }
                    // A nonzero entry for that tile number means the player hit terrain, and
                    // resetPlayer switches to the dying state.
                    if (ButterflyGame.solidTypes[tile] != 0) {
                        resetPlayer();
                    }
                    // At most one coin is collected per step, and only kinds 1 and 2 count: the
                    // shot count grows by coinPoints for the kind and the score by 300.
                    for (int i = 0; i < ButterflyGame.coins.count; ++i) {
                        final int[] coin = (int[])ButterflyGame.coins.items()[i];
                        if (coin[0] == tileX && coin[1] == tileY && (coin[2] == 1 || coin[2] == 2)) {
                            ButterflyGame.coinCount += ButterflyGame.coinPoints.getValue(coin[2]);
                            ButterflyGame.coinLabel = null;
                            ButterflyGame.coins.remove(coin);
                            ButterflyGame.score += 300;
                            ButterflyGame.scoreLabel = null;
                            break;
                        }
                    }
                    // Each shot moves by its velocity and gains 5 units of downward speed per
                    // step, so it arcs; after 20 steps vy is 100, about 0.39 pixels per step.
                    for (int i = 0; i < ButterflyGame.projectiles.count; ++i) {
                        final int[] projectile = (int[])ButterflyGame.projectiles.items()[i];
                        projectile[0] += projectile[2];
                        projectile[1] += projectile[3];
                        projectile[3] += 5;
                        // Shots still above the bottom of the screen are checked against critters
                        // and kind-3 coins; lower ones are removed and i is stepped back.
                        if (projectile[1] - ButterflyGame.cameraY >> 8 <= Screen.height) {
                            for (int j = 0; j < ButterflyGame.enemies.count; ++j) {
                                final Critter target = (Critter)ButterflyGame.enemies.items()[j];
                                // A hit removes both the critter and the shot and steps i back.
                                // Kinds 5 and 9 score 100, kinds 6 and 2 score 200, and any other
                                // kind scores nothing; break stops after the first critter hit.
                                if (target.hitTest(projectile[0] >> 8, projectile[1] >> 8)) {
                                    spawnEffect(projectile[0] >> 8, projectile[1] >> 8);
                                    ButterflyGame.enemies.remove(target);
                                    ButterflyGame.projectiles.remove(projectile);
                                    --i;
                                    if (target.kind == 5) {
                                        ButterflyGame.score += 100;
                                        ButterflyGame.scoreLabel = null;
                                        break;
                                    }
                                    else if (target.kind == 9) {
                                        ButterflyGame.score += 100;
                                        ButterflyGame.scoreLabel = null;
                                        break;
                                    }
                                    else if (target.kind == 6) {
                                        ButterflyGame.score += 200;
                                        ButterflyGame.scoreLabel = null;
                                        break;
                                    }
                                    else {
                                        if (target.kind != 2) {
                                            break;
                                        }
                                        ButterflyGame.score += 200;
                                        ButterflyGame.scoreLabel = null;
                                        break;
                                    }
                                }
                            }
                            for (int j = 0; j < ButterflyGame.coins.count && ButterflyGame.projectiles.contains(projectile); ++j) {
                                final int[] coin;
                                // A shot that hit no critter goes on to the coins; its tile comes
                                // from dividing its pixel position by 32.
                                // Hitting a kind-3 coin removes the shot, scores 300 and turns the
                                // coin into kind 0, which renderWorld draws but touch pickup
                                // ignores.
                                if ((coin = (int[])ButterflyGame.coins.items()[j])[0] == (projectile[0] >> 8) / 32 && coin[1] == (projectile[1] >> 8) / 32 && coin[2] == 3) {
                                    ButterflyGame.projectiles.remove(projectile);
                                    --i;
                                    coin[2] = 0;
                                    ButterflyGame.score += 300;
                                    ButterflyGame.scoreLabel = null;
                                    break;
                                }
                            }
                        }
                        else {
                            ButterflyGame.projectiles.remove(projectile);
                            --i;
                        }
                    }
                    // Player movement and shooting.
                    if (DebugControls.leftHeld) {
                        // Each step changes speed by a sixteenth of the range: (819 - 245) >> 4 =
                        // 35. If the new speed is still in range the player also shifts back by
                        // it, so it drifts left across the screen while slowing; at the clamp only
                        // the speed is set.
                        if ((ButterflyGame.scrollSpeed -= ButterflyGame.speedRange[1] - ButterflyGame.speedRange[0] >> 4) < ButterflyGame.speedRange[0]) {
                            ButterflyGame.scrollSpeed = ButterflyGame.speedRange[0];
                        }
                        else {
                            ButterflyGame.playerX -= ButterflyGame.scrollSpeed;
                        }
                    }
                    else if (DebugControls.rightHeld) {
                        // Mirror of the left key: speed rises by 35 up to 819 and, unless clamped,
                        // the player moves forward by the new speed on top of the normal advance.
                        if ((ButterflyGame.scrollSpeed += ButterflyGame.speedRange[1] - ButterflyGame.speedRange[0] >> 4) > ButterflyGame.speedRange[1]) {
                            ButterflyGame.scrollSpeed = ButterflyGame.speedRange[1];
                        }
                        else {
                            ButterflyGame.playerX += ButterflyGame.scrollSpeed;
                        }
                    }
                    else if (DebugControls.upHeld) {
                        // Up is clamped to the top row of the view, (map height - screen height)
                        // << 8, since cameraY never changes. Only one direction applies per step,
                        // checked in the order left, right, up, down.
                        if ((ButterflyGame.playerY -= ButterflyGame.verticalSpeed) < ButterflyGame.levelSizes[ButterflyGame.levelIndex][1] * World.level.tileSize - Screen.height << 8) {
                            ButterflyGame.playerY = ButterflyGame.levelSizes[ButterflyGame.levelIndex][1] * World.level.tileSize - Screen.height << 8;
                        }
                    }
                    else if (DebugControls.downHeld && (ButterflyGame.playerY += ButterflyGame.verticalSpeed) > ButterflyGame.levelSizes[ButterflyGame.levelIndex][1] * World.level.tileSize - 1 << 8) {
                        ButterflyGame.playerY = ButterflyGame.levelSizes[ButterflyGame.levelIndex][1] * World.level.tileSize - 1 << 8;
                    }
                    // Select is consumed and fires one shot if any remain; the shot starts at the
                    // player with horizontal speed scrollSpeed + 819 and no vertical speed.
                    if (DebugControls.selectHeld) {
                        DebugControls.resetAll();
                        if (ButterflyGame.coinCount > 0) {
                            --ButterflyGame.coinCount;
                            ButterflyGame.coinLabel = null;
                            final int[] projectile = { ButterflyGame.playerX, ButterflyGame.playerY, ButterflyGame.scrollSpeed + ButterflyGame.speedRange[1], 0 };
                            ButterflyGame.projectiles.put(ButterflyGame.projectiles.allocate(), projectile);
                        }
                    }
                    // Touch input is turned into the same flags the keys set, and later steps act
                    // on those flags.
                    if (Screen.touchEnabled) {
                        // Touch controls.
                        if (DebugControls.touchMode != 1 && DebugControls.touchMode != 3) {
                            if (DebugControls.touchMode != 2) {
                                continue;
                            }
                            DebugControls.touchMode = 0;
                            DebugControls.rightHeld = (DebugControls.upHeld = (DebugControls.leftHeld = (DebugControls.downHeld = false)));
                            if (DebugControls.touchY <= Screen.height - 25) {
                                continue;
                            }
                            // With a 240-pixel screen, third is 80: x below 80 is the soft key, 81
                            // to 159 is select, 161 and up is the modifier, and exactly 80 or 160
                            // triggers nothing.
                            final int third = Screen.width / 3;
                            if (DebugControls.touchX < third) {
                                DebugControls.softKeyHeld = true;
                            }
                            if (DebugControls.touchX > third && DebugControls.touchX < third << 1) {
                                DebugControls.selectHeld = true;
                            }
                            if (DebugControls.touchX <= Screen.width - third) {
                                continue;
                            }
                            DebugControls.modifierHeld = true;
                        }
                        else {
                            // Presses in the bottom 25-pixel strip are left to the release
                            // handling above.
                            if (DebugControls.touchY >= Screen.height - 25) {
                                continue;
                            }
                            // dx and dy are the player's screen position minus the touch point,
                            // and the larger difference picks the direction. Player at (64, 100)
                            // and touch at (120, 110) give dx = -56 and dy = -10, so right is set;
                            // exact diagonals set nothing.
                            final int dx = (ButterflyGame.playerX - ButterflyGame.cameraX >> 8) - DebugControls.touchX;
                            final int dy = (ButterflyGame.playerY - ButterflyGame.cameraY >> 8) - DebugControls.touchY;
                            if (dx < 0 && dy < -dx && dy > dx) {
                                DebugControls.rightHeld = true;
                            }
                            else if (dy > 0 && dx < dy && dx > -dy) {
                                DebugControls.upHeld = true;
                            }
                            else if (dx > 0 && dy < dx && dy > -dx) {
                                DebugControls.leftHeld = true;
                            }
                            else {
                                if (dy >= 0 || dx >= -dy || dx <= dy) {
                                    continue;
                                }
                                DebugControls.downHeld = true;
                            }
                        }
                    }
                }
            }
        }
        else if (ButterflyGame.state == ButterflyGame.stateWon || ButterflyGame.state == ButterflyGame.stateDying) {
            // While dying, the death sprite falls and the player follows its posY; once it has
            // left, the state becomes won, which only waits for a key.
            if (ButterflyGame.state == ButterflyGame.stateDying) {
                ButterflyGame.deathSprite.update();
                ButterflyGame.playerY = ButterflyGame.deathSprite.posY + ButterflyGame.cameraY;
                if (ButterflyGame.deathSprite.hasLeft()) {
                    ButterflyGame.state = ButterflyGame.stateWon;
                }
            }
            // Leave with any key.
            if (DebugControls.anyKeyPressed) {
                DebugControls.resetAll();
                // Clearing levelBackground makes the next tick rebuild the game from level one.
                Game.setScreen((byte)20, Game.helpMenu);
                ButterflyGame.levelBackground = null;
            }
            if (DebugControls.modifierHeld) {
                DebugControls.resetAll();
            }
        }
        // Key flags still set by any branch are consumed so they do not carry into the next frame.
        if (DebugControls.anyKeyPressed || DebugControls.modifierHeld) {
            DebugControls.resetAll();
        }
        Game.needsRedraw = true;
    }
    
    /**
     * Draws the current state; nothing is drawn before setup or while idle. Playing shows the
     * world, the overlay, a bottom-centre sprite and the paused text. Dying and won show the
     * world, the loading sprite at the bottom left and the cached title text.
     */
    public static void render(final Graphics graphics) {
        if (ButterflyGame.levelBackground == null) {
            return;
        }
        if (ButterflyGame.state == ButterflyGame.stateIdle) {
            return;
        }
        if (ButterflyGame.state == ButterflyGame.statePlaying) {
            renderWorld(graphics);
            Game.drawTopBar(graphics, (byte)6, (byte)(-1), (byte)5);
            ButterflyGame.titleSprite.frame = 0;
            ButterflyGame.titleSprite.x = Screen.width >> 1;
            ButterflyGame.titleSprite.y = Screen.height - (ButterflyGame.titleSprite.frameHeight(0) >> 1);
            ButterflyGame.titleSprite.paint(graphics);
            if (ButterflyGame.gameClock.paused) {
                final Label text = Game.labelAt(428);
                text.draw(graphics, Screen.width - text.getWidth() >> 1, Screen.height >> 1);
            }
            if (Screen.touchEnabled) {
                return;
            }
        }
        else if (ButterflyGame.state == ButterflyGame.stateWon || ButterflyGame.state == ButterflyGame.stateDying) {
            renderWorld(graphics);
            final int y = Screen.height - 2 - (Game.guiSprite.frameHeight(4) >> 1);
            Game.guiSprite.frame = 4;
            Game.guiSprite.x = 2;
            Game.guiSprite.y = y;
            Game.guiSprite.paint(graphics);
            // The y value is half the space left over after the label's lines, which centres a
            // multi-line title vertically.
            getTitleLabel().drawScaled(graphics, 0, Screen.height - getTitleLabel().lines * Label.lineHeight >> 1, Screen.width);
        }
    }
    
    /**
     * Built on first use and kept, because the shown code never nulls it again, so its text and
     * position are fixed from then on.
     */
    private static Label getTitleLabel() {
        if (ButterflyGame.titleLabel == null) {
            (ButterflyGame.titleLabel = new Label("")).append(Game.labelAt(411));
            ButterflyGame.titleLabel.place(Screen.width, Screen.height);
        }
        return ButterflyGame.titleLabel;
    }
    
    /**
     * Rebuilt from coinCount whenever coinLabel has been nulled, which every change to coinCount
     * in the shown code does.
     */
    private static Label getCoinLabel() {
        if (ButterflyGame.coinLabel == null) {
            (ButterflyGame.coinLabel = new Label("")).append(new Label("" + ButterflyGame.coinCount));
        }
        return ButterflyGame.coinLabel;
    }
    
    /**
     * Each item is drawn at its world position minus the camera's pixel position, and draw order
     * sets layering, from the map at the back to the counters on top. Critters are updated here,
     * once per drawn frame, not once per 50 ms step.
     */
    private static void renderWorld(final Graphics graphics) {
        // Draw the map, pickups, critters, player, effects, projectiles and the counters.
        World.level.render(graphics);
        final int width = ButterflyGame.groundTile.frameWidth(0);
        // The start offset makes the strip scroll with the camera: width 64 and camera at pixel
        // 100 give x = -36, then 28, 92 and so on, up to one tile past the right edge.
        int x = -(ButterflyGame.cameraX >> 8) % width;
        // The strip sits 256 pixels above the last screen row and does not follow cameraY.
        final int y = Screen.height - 1 - 256;
        for (; x - width < Screen.width; x += width) {
            ButterflyGame.groundTile.frame = 0;
            ButterflyGame.groundTile.x = x;
            ButterflyGame.groundTile.y = y;
            ButterflyGame.groundTile.paint(graphics);
        }
        for (int i = 0; i < ButterflyGame.coins.count; ++i) {
            final int[] coin;
            // Kinds 0, 1 and 2 are drawn with the frame berryTable gives for the kind; kind-3
            // coins stay invisible until a shot turns them into kind 0.
            if ((coin = (int[])ButterflyGame.coins.items()[i])[2] == 0 || coin[2] == 1 || coin[2] == 2) {
                ButterflyGame.groundTile.frame = ButterflyGame.berryTable.getValue(coin[2]);
                ButterflyGame.groundTile.x = coin[0] * World.level.tileSize - (ButterflyGame.cameraX >> 8);
                ButterflyGame.groundTile.y = coin[1] * World.level.tileSize - (ButterflyGame.cameraY >> 8);
                ButterflyGame.groundTile.paint(graphics);
            }
        }
        for (int i = 0; i < ButterflyGame.enemies.count; ++i) {
            final Critter critter = (Critter)ButterflyGame.enemies.items()[i];
            critter.update();
            critter.render(graphics, ButterflyGame.cameraX >> 8, ButterflyGame.cameraY >> 8);
        }
        ButterflyGame.player.x = ButterflyGame.playerX - ButterflyGame.cameraX >> 8;
        ButterflyGame.player.y = ButterflyGame.playerY - ButterflyGame.cameraY >> 8;
        ButterflyGame.player.paint(graphics);
        // Effects keep world pixels: the position is shifted for drawing and then restored, and
        // finished effects are removed with i stepped back.
        for (int i = 0; i < ButterflyGame.effects.count; ++i) {
            final AnimatedSprite animatedSprite = (AnimatedSprite)ButterflyGame.effects.items()[i];
            final int effectX = animatedSprite.x;
            final int effectY = animatedSprite.y;
            animatedSprite.x = effectX - (ButterflyGame.cameraX >> 8);
            animatedSprite.y = effectY - (ButterflyGame.cameraY >> 8);
            animatedSprite.paint(graphics);
            animatedSprite.x = effectX;
            animatedSprite.y = effectY;
            if (animatedSprite.isFinished()) {
                ButterflyGame.effects.remove(animatedSprite);
                --i;
            }
        }
        // Shots use groundTile frame 1 at their pixel position relative to the camera.
        for (int i = 0; i < ButterflyGame.projectiles.count; ++i) {
            final int[] projectile = (int[])ButterflyGame.projectiles.items()[i];
            ButterflyGame.groundTile.frame = 1;
            ButterflyGame.groundTile.x = projectile[0] - ButterflyGame.cameraX >> 8;
            ButterflyGame.groundTile.y = projectile[1] - ButterflyGame.cameraY >> 8;
            ButterflyGame.groundTile.paint(graphics);
        }
        // The level number is shown one-based and rebuilt only after a change to levelIndex nulls
        // the label.
        if (ButterflyGame.levelLabel == null) {
            (ButterflyGame.levelLabel = new Label("")).append(new Label("" + (ButterflyGame.levelIndex + 1)));
        }
        ButterflyGame.levelLabel.draw(graphics, Label.padding, 0);
        if (ButterflyGame.scoreLabel == null) {
            (ButterflyGame.scoreLabel = new Label("")).append(new Label("" + ButterflyGame.score));
        }
        ButterflyGame.scoreLabel.draw(graphics, Screen.width - ButterflyGame.scoreLabel.getWidth() >> 1, 0);
        // The coin counter is right-aligned, Label.padding in from the edge.
        getCoinLabel().draw(graphics, Screen.width - Label.padding - getCoinLabel().getWidth(), 0);
    }
    
    /**
     * Writes skipHints, savedFlag and savedTime in that order; load must read the same types in
     * the same order. Level, score and positions are not written.
     */
    public static void save(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeBoolean(ButterflyGame.skipHints);
        dataOutputStream.writeBoolean(ButterflyGame.savedFlag);
        dataOutputStream.writeLong(ButterflyGame.savedTime);
    }
    
    /**
     * Reads the three fields in the order save wrote them; a stream that ends early makes
     * DataInputStream throw.
     */
    public static void load(final DataInputStream dataInputStream) throws IOException {
        ButterflyGame.skipHints = dataInputStream.readBoolean();
        ButterflyGame.savedFlag = dataInputStream.readBoolean();
        ButterflyGame.savedTime = dataInputStream.readLong();
    }
    
    static {
        // State numbers come from stateCount: idle is 0, and the post-increments give playing 1,
        // dying 2 and won 3, leaving stateCount at 4.
        clock = new Clock();
        // Five levels, each 210 tiles wide and 13 tall; adding a level needs a matching
        // levelObjects entry and map file.
        levelSizes = new int[][] { { 210, 13 }, { 210, 13 }, { 210, 13 }, { 210, 13 }, { 210, 13 } };
        // One list of rows per level, in the formats given at the field; a row repeated at the
        // same position simply creates two objects there.
        levelObjects = new int[][][] {{{1, 9, 9}, {1, 17, 6}, {1, 20, 9}, {1, 26, 6}, {1, 39, 9}, {1, 47, 6}, {1, 50, 9},
            {1, 56, 6}, {1, 69, 9}, {1, 77, 6}, {1, 80, 9}, {1, 86, 6}, {1, 99, 9}, {1, 107, 6}, {1, 110, 9},
            {1, 116, 6}, {1, 129, 9}, {1, 137, 6}, {1, 140, 9}, {1, 146, 6}, {1, 159, 9}, {1, 167, 6}, {1, 170, 9},
            {1, 176, 6}, {1, 189, 9}, {1, 197, 6}, {1, 200, 9}, {1, 206, 6}, {3, 25, 8}, {3, 55, 8}, {3, 85, 8},
            {3, 115, 8}, {3, 145, 8}, {3, 175, 8}, {3, 205, 8}, {4, 10, 10}, {4, 90, 10}, {4, 100, 10}, {4, 110, 10},
            {4, 120, 10}, {4, 130, 10}, {4, 140, 10}, {4, 150, 10}, {4, 160, 10}, {4, 170, 10}, {4, 180, 10},
            {4, 190, 10}, {4, 210, 10}, {7, 15, 5, 5, 5}, {7, 35, 5, 5, 5}, {7, 45, 5, 5, 5}, {7, 115, 5, 5, 5},
            {7, 125, 5, 5, 5}, {7, 165, 5, 5, 5}, {7, 175, 5, 5, 5}, {7, 195, 5, 5, 5}, {7, 205, 5, 5, 5}},
            {{1, 2, 7}, {1, 10, 7}, {1, 17, 4}, {1, 20, 9}, {1, 32, 7}, {1, 40, 7}, {1, 47, 4}, {1, 50, 9}, {1, 62, 7},
            {1, 70, 7}, {1, 77, 4}, {1, 80, 9}, {1, 92, 7}, {1, 100, 7}, {1, 107, 4}, {1, 110, 9}, {1, 122, 7},
            {1, 130, 7}, {1, 137, 4}, {1, 140, 9}, {1, 152, 7}, {1, 160, 7}, {1, 167, 4}, {1, 170, 9}, {1, 182, 7},
            {1, 190, 7}, {1, 197, 4}, {1, 200, 9}, {3, 16, 8}, {3, 25, 8}, {3, 46, 8}, {3, 55, 8}, {3, 76, 8},
            {3, 85, 8}, {3, 106, 8}, {3, 115, 8}, {3, 136, 8}, {3, 145, 8}, {3, 166, 8}, {3, 175, 8}, {3, 196, 8},
            {3, 205, 8}, {4, 10, 10}, {4, 20, 10}, {4, 32, 10}, {4, 46, 10}, {4, 54, 10}, {4, 70, 10}, {4, 70, 10},
            {4, 94, 10}, {4, 90, 10}, {4, 109, 10}, {4, 130, 10}, {4, 127, 10}, {4, 172, 10}, {4, 200, 10},
            {7, 15, 9, 5, 5}, {7, 25, 7, 5, 5}, {7, 35, 6, 5, 5}, {7, 48, 9, 5, 5}, {7, 92, 9, 5, 5}, {7, 103, 5, 5, 5},
            {7, 114, 9, 5, 5}, {7, 125, 7, 5, 5}, {7, 165, 7, 5, 5}, {7, 143, 7, 5, 5}, {7, 202, 8, 5, 5},
            {7, 195, 5, 5, 5}, {7, 186, 7, 5, 5}, {5, 10, 5, 5, 4}, {5, 25, 8, 5, 4}, {5, 32, 6, 5, 4},
            {5, 46, 5, 5, 4}, {5, 30, 6, 5, 4}, {5, 75, 5, 5, 4}, {5, 88, 6, 5, 4}, {5, 101, 6, 5, 4},
            {5, 154, 9, 5, 4}, {5, 136, 7, 5, 4}},
            {{1, 2, 7}, {1, 10, 7}, {1, 17, 4}, {1, 20, 9}, {1, 32, 7}, {1, 40, 7}, {1, 47, 4}, {1, 50, 9}, {1, 62, 7},
            {1, 70, 7}, {1, 77, 4}, {1, 80, 9}, {1, 92, 7}, {1, 100, 7}, {1, 107, 4}, {1, 110, 9}, {1, 122, 7},
            {1, 130, 7}, {1, 137, 4}, {1, 140, 9}, {1, 152, 7}, {1, 160, 7}, {1, 167, 4}, {1, 170, 9}, {1, 182, 7},
            {1, 190, 7}, {1, 197, 4}, {1, 200, 9}, {3, 16, 8}, {3, 25, 8}, {3, 46, 8}, {3, 55, 8}, {3, 76, 8},
            {3, 85, 8}, {3, 106, 8}, {3, 115, 8}, {3, 136, 8}, {3, 145, 8}, {3, 166, 8}, {3, 175, 8}, {3, 196, 8},
            {3, 205, 8}, {4, 10, 10}, {4, 20, 10}, {4, 32, 10}, {4, 46, 10}, {4, 54, 10}, {4, 127, 10}, {4, 178, 10},
            {4, 130, 10}, {4, 202, 10}, {4, 163, 10}, {4, 172, 10}, {4, 200, 10}, {7, 25, 7, 5, 5}, {7, 35, 6, 5, 5},
            {7, 47, 6, 5, 5}, {7, 92, 9, 5, 5}, {7, 103, 5, 5, 5}, {7, 114, 9, 5, 5}, {7, 136, 9, 5, 5},
            {7, 123, 7, 5, 5}, {7, 165, 7, 5, 5}, {7, 202, 8, 5, 5}, {7, 186, 7, 5, 5}, {5, 25, 8, 5, 6},
            {5, 32, 6, 5, 6}, {5, 30, 6, 5, 6}, {5, 75, 5, 5, 6}, {5, 88, 6, 5, 6}, {5, 154, 9, 5, 6},
            {5, 136, 7, 5, 6}, {6, 10, 8, 5, 4}, {6, 25, 9, 5, 4}, {6, 46, 5, 5, 4}, {6, 40, 9, 5, 4}, {6, 82, 8, 5, 4},
            {6, 100, 5, 5, 4}, {6, 82, 6, 5, 4}, {6, 87, 8, 5, 4}, {6, 114, 8, 5, 4}, {6, 136, 6, 5, 4},
            {6, 170, 5, 5, 4}, {6, 175, 8, 5, 4}, {6, 153, 8, 5, 4}},
            {{1, 2, 7}, {1, 10, 7}, {1, 17, 4}, {1, 20, 9}, {1, 32, 7}, {1, 40, 7}, {1, 47, 4}, {1, 50, 9}, {1, 62, 7},
            {1, 70, 7}, {1, 77, 4}, {1, 80, 9}, {1, 92, 7}, {1, 100, 7}, {1, 107, 4}, {1, 110, 9}, {1, 122, 7},
            {1, 130, 7}, {1, 137, 4}, {1, 140, 9}, {1, 152, 7}, {1, 160, 7}, {1, 167, 4}, {1, 170, 9}, {1, 182, 7},
            {1, 190, 7}, {1, 197, 4}, {1, 200, 9}, {3, 16, 8}, {3, 25, 8}, {3, 46, 8}, {3, 55, 8}, {3, 76, 8},
            {3, 85, 8}, {3, 106, 8}, {3, 115, 8}, {3, 136, 8}, {3, 145, 8}, {3, 166, 8}, {3, 175, 8}, {3, 196, 8},
            {3, 205, 8}, {4, 10, 10}, {4, 20, 10}, {4, 32, 10}, {4, 46, 10}, {4, 54, 10}, {4, 70, 10}, {4, 70, 10},
            {4, 94, 10}, {4, 90, 10}, {4, 109, 10}, {4, 120, 10}, {4, 109, 10}, {4, 130, 10}, {4, 127, 10},
            {4, 178, 10}, {4, 130, 10}, {4, 202, 10}, {4, 163, 10}, {4, 172, 10}, {4, 200, 10}, {7, 15, 9, 5, 5},
            {7, 25, 7, 5, 5}, {7, 35, 6, 5, 5}, {7, 48, 9, 5, 5}, {7, 47, 6, 5, 5}, {7, 55, 8, 5, 5}, {7, 63, 6, 5, 5},
            {7, 92, 9, 5, 5}, {7, 103, 5, 5, 5}, {7, 114, 9, 5, 5}, {7, 125, 7, 5, 5}, {7, 136, 9, 5, 5},
            {7, 123, 7, 5, 5}, {7, 158, 8, 5, 5}, {7, 127, 8, 5, 5}, {7, 165, 7, 5, 5}, {7, 143, 7, 5, 5},
            {7, 202, 8, 5, 5}, {7, 195, 5, 5, 5}, {7, 186, 7, 5, 5}, {5, 10, 5, 5, 6}, {5, 25, 8, 5, 6},
            {5, 32, 6, 5, 6}, {5, 46, 5, 5, 6}, {5, 30, 6, 5, 6}, {5, 75, 5, 5, 6}, {5, 88, 6, 5, 6}, {5, 101, 6, 5, 6},
            {5, 154, 9, 5, 6}, {5, 136, 7, 5, 6}, {6, 10, 8, 5, 4}, {6, 25, 9, 5, 4}, {6, 46, 5, 5, 4},
            {6, 40, 9, 5, 4}, {6, 82, 8, 5, 4}, {6, 100, 5, 5, 4}, {6, 82, 6, 5, 4}, {6, 87, 8, 5, 4},
            {6, 114, 8, 5, 4}, {6, 136, 6, 5, 4}, {6, 170, 5, 5, 4}, {6, 175, 8, 5, 4}, {6, 153, 8, 5, 4}},
            {{1, 2, 7}, {1, 10, 7}, {1, 17, 4}, {1, 20, 9}, {1, 32, 7}, {1, 40, 7}, {1, 47, 4}, {1, 50, 9}, {1, 62, 7},
            {1, 70, 7}, {1, 77, 4}, {1, 80, 9}, {1, 92, 7}, {1, 100, 7}, {1, 107, 4}, {1, 110, 9}, {1, 122, 7},
            {1, 130, 7}, {1, 137, 4}, {1, 140, 9}, {1, 152, 7}, {1, 160, 7}, {1, 167, 4}, {1, 170, 9}, {1, 182, 7},
            {1, 190, 7}, {1, 197, 4}, {1, 200, 9}, {3, 16, 8}, {3, 25, 8}, {3, 46, 8}, {3, 55, 8}, {3, 76, 8},
            {3, 85, 8}, {3, 106, 8}, {3, 115, 8}, {3, 136, 8}, {3, 145, 8}, {3, 166, 8}, {3, 175, 8}, {3, 196, 8},
            {3, 205, 8}, {4, 10, 10}, {4, 20, 10}, {4, 32, 10}, {4, 46, 10}, {4, 54, 10}, {4, 70, 10}, {4, 70, 10},
            {4, 94, 10}, {4, 90, 10}, {4, 109, 10}, {4, 120, 10}, {4, 109, 10}, {4, 130, 10}, {4, 127, 10},
            {4, 178, 10}, {4, 130, 10}, {4, 202, 10}, {4, 163, 10}, {4, 172, 10}, {4, 200, 10}, {7, 15, 9, 5, 5},
            {7, 25, 7, 5, 5}, {7, 35, 6, 5, 5}, {7, 48, 9, 5, 5}, {7, 47, 6, 5, 5}, {7, 55, 8, 5, 5}, {7, 63, 6, 5, 5},
            {7, 92, 9, 5, 5}, {7, 103, 5, 5, 5}, {7, 114, 9, 5, 5}, {7, 125, 7, 5, 5}, {7, 136, 9, 5, 5},
            {7, 123, 7, 5, 5}, {7, 158, 8, 5, 5}, {7, 127, 8, 5, 5}, {7, 165, 7, 5, 5}, {7, 143, 7, 5, 5},
            {7, 202, 8, 5, 5}, {7, 195, 5, 5, 5}, {7, 186, 7, 5, 5}, {5, 10, 5, 5, 6}, {5, 25, 8, 5, 6},
            {5, 32, 6, 5, 6}, {5, 46, 5, 5, 6}, {5, 30, 6, 5, 6}, {5, 75, 5, 5, 6}, {5, 88, 6, 5, 6}, {5, 101, 6, 5, 6},
            {5, 154, 9, 5, 6}, {5, 136, 7, 5, 6}, {6, 10, 8, 5, 4}, {6, 25, 9, 5, 4}, {6, 46, 5, 5, 4},
            {6, 40, 9, 5, 4}, {6, 82, 8, 5, 4}, {6, 100, 5, 5, 4}, {6, 82, 6, 5, 4}, {6, 87, 8, 5, 4},
            {6, 114, 8, 5, 4}, {6, 136, 6, 5, 4}, {6, 170, 5, 5, 4}, {6, 175, 8, 5, 4}, {6, 153, 8, 5, 4},
            {6, 13, 8, 3, 4}, {6, 27, 9, 3, 4}, {6, 49, 5, 3, 4}, {6, 46, 9, 3, 4}, {6, 89, 8, 3, 4}, {6, 105, 5, 5, 4},
            {6, 88, 6, 3, 4}, {6, 82, 8, 3, 4}, {6, 144, 8, 3, 4}, {6, 131, 6, 5, 4}, {6, 174, 5, 3, 4}}};
        solidTypes = new byte[] { 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0 };
        coinPoints = new ItemList((byte)1, (byte)3, 2).set(1, 2).set(2, 4);
        berryTable = new ItemList((byte)1, (byte)3, 2).set(0, 2).set(1, 3).set(2, 4);
        stateCount = 0;
        stateCount++;
        ButterflyGame.stateIdle = 0;
        ButterflyGame.statePlaying = stateCount++;
        ButterflyGame.stateDying = stateCount++;
        ButterflyGame.stateWon = stateCount++;
        ButterflyGame.state = ButterflyGame.stateIdle;
        ButterflyGame.skipHints = false;
        ButterflyGame.savedFlag = false;
        ButterflyGame.savedTime = 0L;
        ButterflyGame.gameClock = new Clock();
        ButterflyGame.levelBackground = null;
        ButterflyGame.player = null;
        // Created with an all-zero box; resetPlayer sets posX and posY before each use.
        ButterflyGame.deathSprite = new Critter((byte)0, false, new int[4]);
        ButterflyGame.groundTile = null;
        ButterflyGame.titleSprite = null;
        // In pixels per step, 245 is about 0.96 and 819 about 3.2.
        speedRange = new int[] { 245, 819 };
        // All five lists are created once and reused; loadLevel empties four of them by zeroing
        // size, leaving effects as they are.
        ButterflyGame.coins = new ItemList((byte)3, (byte)5, 10);
        ButterflyGame.enemies = new ItemList((byte)3, (byte)5, 10);
        ButterflyGame.solidSprites = new ItemList((byte)3, (byte)5, 10);
        ButterflyGame.projectiles = new ItemList((byte)3, (byte)5, 10);
        ButterflyGame.effects = new ItemList((byte)3, (byte)5, 10);
        ButterflyGame.titleLabel = null;
        ButterflyGame.levelIndex = 0;
        ButterflyGame.levelLabel = null;
        ButterflyGame.score = 0;
        ButterflyGame.scoreLabel = null;
        ButterflyGame.coinLabel = null;
        ButterflyGame.animClock = new Clock();
    }
}
