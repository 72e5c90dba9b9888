package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import phone.Midlet;

// The game kept in RMS: a restart finds it again; the record versions; a clock set back.
public class KeepingTest extends Garden {
  static byte[] saved(boolean settings) throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    Game.save(new DataOutputStream(b), settings, false);
    return b.toByteArray();
  }

  @Test
  public void theGameIsTheSameAfterARestart() throws Exception {
    garden();
    Game.world.currentIndex = 0;
    CellList p = plant(2, 3, 2, 1);
    set(p, 1, 6, 0);
    set(p, 2, 7, 5);
    key('9');
    Game.addMoney(12);
    Defaults.day = 3;
    Defaults.turn = 40;
    Stats.points = 77;
    MemoryGame.hideLevelMessages = ButterflyGame.skipHints = true;
    Inventory.add(Inventory.bag, new CellList((byte) 1, (byte) 2, (byte) 3, (byte) 1));
    Inventory.owned.set(4, 2);
    Inventory.unlocked.put(1, new ItemList((byte) 1, (byte) 3, 1).set(5, 300));
    // the score counts the plant's fruit and pod and a tenth of the points
    assertEquals(8 + 7, Game.computeScore());
    // back: the game is stored and the main menu shows
    key(KeyMap.keyStarA);
    assertEquals(8, Game.screenId);
    byte[] before = saved(true);
    // what a restart starts from
    Game.world = null;
    Inventory.bag = new ItemList((byte) 1, (byte) 5, 1);
    Inventory.owned.count = Inventory.unlocked.count = 0;
    Game.addMoney(-Game.getMoney());
    Defaults.day = Defaults.turn = 0;
    Stats.points = 0;
    MemoryGame.hideLevelMessages = ButterflyGame.skipHints = false;
    GameClient.resetProfiles();
    assertEquals(1, Game.world.currentIndex);
    assertEquals(3, Defaults.day);
    assertTrue(MemoryGame.hideLevelMessages && ButterflyGame.skipHints);
    assertArrayEquals(before, saved(true));
  }

  static void load(int version, int fromServer, byte[] body, int tail) throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream o = new DataOutputStream(b);
    o.writeByte(version);
    if (fromServer >= 0) {
      o.writeBoolean(fromServer > 0);
    }
    o.write(body);
    o.writeInt(tail);
    Defaults.day = 0;
    Game.load(new DataInputStream(new ByteArrayInputStream(b.toByteArray())), false);
  }

  @Test
  public void loadReadsVersions0To3AndRefusesServerCopiesAndNewerOnes() throws Exception {
    garden();
    Defaults.day = 5;
    byte[] v3 = saved(false);
    // version 3: the byte, the in-game flag, the version 0 body, the profile bits, Ratings (empty)
    byte[] body = new byte[v3.length - 6];
    System.arraycopy(v3, 2, body, 0, body.length);
    load(0, -1, body, 0);
    assertEquals(5, Defaults.day);
    load(1, 0, body, 0);
    assertEquals(5, Defaults.day);
    load(2, 0, body, 0x55);
    assertEquals(5, Defaults.day);
    assertEquals(0x55, GameClient.profileBits[0]);
    load(3, 0, body, 0x15);
    assertEquals(0x15, GameClient.profileBits[0]);
    for (int v = 1; v <= 4; v += 3) {
      try {
        load(v, v == 1 ? 1 : 0, body, 0);
        fail();
      } catch (Exception e) {
        assertEquals(v == 1 ? "alreadyLoadedFromServer" : "RMS: 4> max sup.: 3", e.getMessage());
      }
    }
    // a big greenhouse loads where it is allowed
    Screen.bigGreenhouseAllowed = true;
    BuildingSet small = Game.world;
    Game.world = new BuildingSet((byte) 20);
    byte[] big = saved(false);
    Game.world = null;
    Game.load(new DataInputStream(new ByteArrayInputStream(big)), false);
    assertEquals(20, Game.world.kind);
    Game.world = small;
  }

  @Test
  public void clockSetBackMovesPlantTimesAndTheRecordMedalShowsOnce() throws Exception {
    garden();
    long t = Midlet.currentTime;
    GameClient.profileBits[0] = 0;
    Defaults.save();
    long grow = Game.world.screens[0].getCells().growTime;
    // half an hour back: the plants' times move with the clock, no medal
    Midlet.currentTime = t - 1800000;
    GameClient.resetProfiles();
    assertEquals(grow - 1800000, Game.world.screens[0].getCells().growTime);
    assertFalse(GameClient.testBit(3));
    // two hours back, found by the load at start before the texts are there
    Midlet.currentTime = t - 7200000;
    Label[] texts = Game.labels;
    Game.labels = null;
    GameClient.resetProfiles();
    Game.labels = texts;
    CellList p = Game.world.screens[0].getCells();
    assertEquals(grow - 7200000, p.growTime);
    assertEquals(Midlet.currentTime, p.lastSeen);
    assertTrue(GameClient.testBit(3));
    assertFalse(alerted());
    // the load goes on (Game's step 55): the medal shows
    Defaults.loadDefaults();
    assertTrue(alerted());
    dismiss();
    // stored as the start does, the medal is not given again
    GameClient.saveRecords(false);
    Midlet.currentTime -= 7200000;
    GameClient.resetProfiles();
    assertFalse(alerted());
    assertEquals(Midlet.currentTime, Game.world.screens[0].getCells().lastSeen);
  }
}
