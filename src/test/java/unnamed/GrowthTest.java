package unnamed;

import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import phone.Midlet;

// The garden's cells and time: picking cells, the hint, growth by ticks, the frog, deliveries,
// day and night.
public class GrowthTest extends Garden {
  // Points at cell i and presses select.
  static void pick(CellList p, int i) {
    tap((Screen.width >> 1) + p.xs[i], Game.world.getActiveScreen().getCurrent().baseY - 1 + p.ys[i]);
    key(Canvas.KEY_NUM5);
  }

  @Test
  public void selectSellsFruitAndHarvestsSeedPodsIntoTheBag() {
    garden();
    CellList p = plant(2, 3, 2, 1);
    p.mode = 7;
    set(p, 1, 6, 0);
    set(p, 2, 7, 4);
    long money = Game.getMoney();
    int bag = Inventory.bag.count;
    pick(p, 1);
    assertFalse(p.occupied[1]);
    assertEquals(money + 5, Game.getMoney());
    pick(p, 2);
    assertFalse(p.occupied[2]);
    CellList seed = (CellList) Inventory.bag.items()[bag];
    assertEquals(4, seed.getLevel());
    // spans holding both a 2 and a 3 come back as 8s
    assertArrayEquals(new byte[] { 8, 8, 8, 8 }, seed.spans);
  }

  @Test
  public void seedKeepsOtherSpansEmptyPodsGiveNothingAndUnripePodsStay() {
    garden();
    CellList p = plant(1, 2, 1, 1);
    p.mode = 7;
    set(p, 1, 7, 3);
    set(p, 2, 7, 0);
    int bag = Inventory.bag.count;
    pick(p, 1);
    pick(p, 2);
    assertFalse(p.occupied[2]);
    assertEquals(bag + 1, Inventory.bag.count);
    assertArrayEquals(new byte[] { 1, 2, 1, 1 }, ((CellList) Inventory.bag.items()[bag]).spans);
    p.mode = 0;
    set(p, 1, 7, 3);
    pick(p, 1);
    assertTrue(p.occupied[1]);
  }

  // Whether the hint showed over (x, y) in frames of a second for that many seconds.
  static boolean hinted(int x, int y, int seconds) {
    boolean seen = false;
    for (int i = 0; i < seconds; i++) {
      frame(1000);
      seen |= px(x, y) == 0x78BEFA;
    }
    return seen;
  }

  @Test
  public void hintRunsOnDryLeavesOfAPlantUnvisitedFor30s() {
    garden();
    CellList p = plant(2, 3, 2, 1);
    set(p, 1, 3, 0);
    // the pointer away from the leaf
    tap(1, 1);
    int x = (Screen.width >> 1) + p.xs[1];
    int y = Game.world.getActiveScreen().getCurrent().baseY - 1 + p.ys[1];
    assertFalse(hinted(x, y, 28));
    assertTrue(hinted(x, y, 16));
    // leaving the screen and coming back counts as a visit
    key('9');
    key('7');
    assertFalse(hinted(x, y, 28));
  }

  @Test
  public void plantStepsEvery60TicksAndTheFrogAddsOneOnce() throws Exception {
    GameScreen s = garden();
    CellList p = plant(2, 3, 2, 1);
    Game.critters.count = 0;
    Game.lastAction = 1;
    frames(20);
    Critter f = critter(10);
    assertEquals(1, f.state);
    // a step that changes nothing drops its ticks
    s.getTarget().minWidth = 0;
    Game.addTicks(60);
    frame(0);
    s.getTarget().minWidth = 10;
    p.growTime = Midlet.currentTime;
    Game.addTicks(59);
    frame(0);
    assertEquals(0, p.progress);
    tap(f.posX >> 8, (f.posY >> 8) - 4);
    key(Canvas.KEY_NUM5);
    assertEquals(1, p.progress);
    assertEquals(4, f.state);
    assertTrue(GameClient.testBit(7));
    assertTrue(alerted());
    dismiss();
    Game.critters.count = 0;
    Game.lastAction = 1;
    frames(20);
    f = critter(10);
    tap(f.posX >> 8, (f.posY >> 8) - 4);
    key(Canvas.KEY_NUM5);
    assertEquals(4, f.state);
    assertFalse(alerted());
  }

  @Test
  public void atMostThreeDeliveriesADayWhileDaysAndTurnsGoOn() {
    garden();
    Random r = Game.random;
    // every minute's draw would bring a delivery
    Game.random = new Random() {
      public int nextInt() {
        return 0;
      }
    };
    Game.dayStart = Midlet.currentTime;
    Game.dayCount = 0;
    int bag = Inventory.bag.count, day = Defaults.day, turn = Defaults.turn;
    for (int i = 0; i < 5; i++) {
      frame(60001);
      if (Defaults.mode == 1) {
        key(KeyMap.keySoftA);
      }
    }
    assertEquals(bag + 3, Inventory.bag.count);
    assertEquals(turn + 5, Defaults.turn);
    assertEquals(day, Defaults.day);
    frame(86400000);
    key(KeyMap.keySoftA);
    Game.random = r;
    assertEquals(bag + 4, Inventory.bag.count);
    assertEquals(day + 1, Defaults.day);
  }

  @Test
  public void skyFollowsTheHourAndTheThemeDrawsItsBackground() throws Exception {
    garden();
    at(12);
    frames(2);
    assertEquals(12641276, px(3, 30));
    assertEquals(0xAABEC8, px(3, 21));
    at(23);
    frames(2);
    assertEquals(4549014, px(3, 30));
    // the big greenhouse, as a fresh start that loaded one would draw it
    Game.world.theme = 20;
    java.lang.reflect.Field f = GameScreen.class.getDeclaredField("skyBackground");
    f.setAccessible(true);
    f.set(null, null);
    // the frog's wait starts again, so that no frog sits on the pixels below
    Game.lastAction = 0;
    Defaults.reset();
    until(12, 5);
    frames(2);
    Game.world.theme = 5;
    assertEquals(0x96C8A0, px(3, 21));
    assertEquals(0x96C8A0, px(22, 142));
  }
}
