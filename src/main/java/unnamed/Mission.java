package unnamed;

// What the player is doing with a unit: moving one that stands in the greenhouse (ATTACH: a
// cancelled move puts it back where it stood) or placing one that came out of the bag (the
// other modes: a cancelled move puts it back into the bag).
public final class Mission {
  public static final byte MODE_DEFAULT = 0;
  public static final byte MODE_ATTACH = 1;
  public static final byte MODE_BUILD = 2;
  public static final byte MODE_PLACE = 3;
  public static byte mode = MODE_DEFAULT;
  public static Level selected = null;

  public static void reset() {
    mode = MODE_DEFAULT;
    selected = null;
  }

  // A delivery: one of the catalog's rewards comes into the bag (GameScreen allows three a day).
  public static void randomize() {
    Game.dayCount++;
    int i = (Game.random.nextInt() >>> 1) % Catalog.rewards.count;
    byte k = Catalog.rewards.keys()[i];
    Label l = new Label("").append(Game.labelAt(476));
    for (int n = Catalog.rewards.getValue(k); n > 0; n--) {
      Level u = k == 12 ? new CellList(span(), span(), span(), span()) : new Level(k);
      Inventory.add(Inventory.bag, u);
      l.append(new Label(" ^- ")).append(u.describe());
    }
    GameScreen.showLabel(l);
  }

  // A seed's spread in a row: 1 to 3 cells on either side.
  private static byte span() {
    return (byte) (1 + (Game.random.nextInt() >>> 1) % 3);
  }
}
