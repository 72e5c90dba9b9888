package unnamed;

// The game's tables.
public final class Catalog {
  // The butterfly game's files: 0 the tile sheet, 1 the player, 2 strip, coins and shots, 6 the
  // hit effect.
  public static String[] images = { "minigames_butterfly_tiles.png", "minigames_butterfly_player.bin", "minigames_butterfly_items.bin", "minigames_butterfly_player.png", "minigames_butterfly_items.png", "minigames_butterfly_fx.png", "minigames_butterfly_fx.bin" };
  // Memory card type -> icon id: below 200 a frame of Level.itemIcons from 100, else of
  // Level.bonusIcons from 200.
  public static ItemList items = new ItemList((byte) 1, (byte) 3, 8).set(0, 100).set(1, 101).set(2, 102).set(3, 103)
      .set(4, 104).set(5, 105).set(6, 200).set(7, 201);
  // Toolbar button (0-4, 100 the fader) -> labelAt index of its tip; buttons 0-3 open the panels
  // that BuildingSet titles 161-164.
  public static ItemList buttonIds = new ItemList((byte) 1, (byte) 3, 6).set(0, 161).set(1, 162).set(2, 163)
      .set(3, 164).set(4, 470).set(100, 471);
  // Cell kind -> what a picked one sells for: the fruit; and 3, what the shop asks for a pot.
  public static ItemList prices = new ItemList((byte) 1, (byte) 3, 2).set(6, 5).set(3, 120);
  // What a delivery (Mission.randomize) may bring: kind -> how many; 12 is a seed.
  public static ItemList rewards = new ItemList((byte) 1, (byte) 3, 7).set(3, 1).set(4, 1).set(6, 1).set(7, 1)
      .set(9, 1).set(10, 1).set(12, 2);
  // Scene data by key: the crawl area {x, height above the bottom, width} of the small (5) and
  // the big (20) greenhouse.
  public static ItemList minigames = null;
  // Upgrades bought, kind -> level; a new game has none.
  public static ItemList upgrades = null;
  // Money of the three bonus purchases.
  public static int[] bonusTable = { 100, 300, 1000 };
  // Sample phone number shown in the number prompt (WAP-Number-Sample).
  public static String serverName = "";

  // Builds the tables that follow the screen size, and the upgrades when cleared.
  public static void load() {
    minigames = new ItemList((byte) 1, (byte) 5, 2).put(5, new int[] { 0, 6, Screen.width }).put(20, new int[] { 0, 10, Screen.width });
    if (upgrades == null) {
      upgrades = new ItemList((byte) 1, (byte) 3, 4);
    }
  }
}
