package unnamed;

// Table entries taken in for what is shown: the garden's crawl area {x, height above the bottom,
// width} under the greenhouse's spawnKey.
public final class Loader {
  public static ItemList cache = new ItemList((byte) 1, (byte) 5, 2);

  // Takes the table's entries of these ids into the cache; fresh drops what it held first.
  public static void load(ItemList table, byte[] ids, boolean fresh) {
    if (fresh) {
      cache.count = 0;
    }
    for (int i = 0; i < ids.length; i++) {
      Object o = table.get(ids[i]);
      if (o != null) {
        cache.put(ids[i], o);
      }
    }
  }
}
