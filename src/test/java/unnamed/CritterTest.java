/*
 * Drives the garden by moving the clock with at and frame, then checks which critter kinds live in
 * Game.critters, the kind-4 critters in Game.effects and each critter's state and pixel position.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import phone.Midlet;

// The garden's life: butterflies, fireflies, caterpillar, snail and the frog.
public class CritterTest extends Garden {
  /**
   * Sets bit k for each critter of kind k, so duplicate kinds fold into one bit; kinds 0, 1 and 3
   * give 0xB.
   */
  static int kinds(ItemList l) {
    int bits = 0;
    for (int i = 0; i < l.count; i++) {
      bits |= 1 << ((Critter) l.items()[i]).kind;
    }
    return bits;
  }

  @Test
  public void butterfliesByDayFirefliesByNightAndTheCrawlersAlways() {
    garden();
    at(12);
    frames(2);
    // 0x18B is kinds 0, 1, 3, 7 and 8; the mask drops kind 10, which may or may not be present.
    assertEquals(0x18B, kinds(Game.critters) & ~0x400);
    at(23);
    frames(100);
    // 0x180 leaves only kinds 7 and 8.
    assertEquals(0x180, kinds(Game.critters) & ~0x400);
    assertEquals(3, Game.effects.count);
    for (int i = 0; i < 3; i++) {
      Critter c = (Critter) Game.effects.items()[i];
      assertEquals(4, c.kind);
      // posX keeps 8 fraction bits, so >> 8 gives whole pixels across all screens.
      assertTrue(c.posX >> 8 <= Screen.width * Game.world.screens.length);
    }
    at(12);
    frames(100);
    assertEquals(0x18B, kinds(Game.critters) & ~0x400);
    // The fireflies fly off, however far they have to go.
    for (int i = 0; i < 1500 && Game.effects.count > 0; i++) {
      frame(40);
    }
    assertEquals(0, Game.effects.count);
  }

  @Test
  public void butterflyRestsOnTheShownPlantAndFliesOn() {
    garden();
    at(12);
    CellList p = plant(2, 3, 2, 1);
    Game.world.getActiveScreen().getTarget().minWidth = 0;
    p.occupied[0] = false;
    set(p, 11, 4, 0);
    frames(2);
    Critter c = critter(0);
    // Spawned anew, it picks a cell of this plant to rest on (its landing is loose: whole-degree
    // headings, and a leg ends at the edge of its area).
    c.state = -1;
    // The bound keeps the test finite if the critter never lands.
    for (int i = 0; i < 2000 && c.state != 1; i++) {
      frame(200);
    }
    assertEquals(1, c.state);
    for (int i = 0; i < 100 && c.state == 1; i++) {
      frame(200);
    }
    assertEquals(2, c.state);
  }

  @Test
  public void caterpillarAndSnailCrossTheCrawlAreaAndRest() {
    garden();
    Critter[] cs = { critter(7), critter(8) };
    int[] x0 = new int[2];
    frame(10001);
    for (int k = 0; k < 2; k++) {
      assertEquals(2, cs[k].state);
      x0[k] = cs[k].posX >> 8;
      assertTrue(x0[k] == 0 || x0[k] == Screen.width - 1);
      assertEquals(Screen.height - 7, cs[k].posY >> 8);
    }
    // The states sum to 2 once both critters reach 1.
    for (int i = 0; i < 600 && cs[0].state + cs[1].state > 2; i++) {
      frame(1000);
    }
    for (int k = 0; k < 2; k++) {
      assertEquals(1, cs[k].state);
      // Each ends one pixel past the edge opposite its start, give or take 1.
      assertEquals(x0[k] == 0 ? Screen.width : -1, cs[k].posX >> 8, 1);
    }
  }

  @Test
  public void frogSitsInTheLowerHalfHidesAfter10sAndComesAgain2minLater() {
    garden();
    Game.lastAction = 1;
    frames(20);
    Critter f = critter(10);
    assertEquals(1, f.state);
    // The binary minus binds before >>, so a height of 320 gives 160 + 60 = 220.
    assertTrue(f.posY >> 8 >= (Screen.height >> 1) + ((Screen.height >> 1) - 40 >> 1));
    frame(10001);
    assertEquals(4, f.state);
    frames(20);
    assertNull(critter(10));
    // Advances the clock to 120001 ms past Game.startTime.
    frame(Game.startTime + 120001 - Midlet.currentTime);
    assertNotNull(critter(10));
  }
}
