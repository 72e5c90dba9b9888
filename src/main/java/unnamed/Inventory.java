package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// What the player has: the bag of things to hand out (tools, seeds, pots, units), the kinds
// owned, the unlocked items by group, and the units set aside while a save loads.
public final class Inventory {
  public static ItemList bag = new ItemList((byte) 1, (byte) 5, 10);
  // kind -> how many
  public static ItemList owned = new ItemList((byte) 1, (byte) 3, 10);
  // group -> (item -> level)
  public static ItemList unlocked = new ItemList((byte) 1, (byte) 5, 4);
  public static ItemList temp = new ItemList((byte) 1, (byte) 5, 4);

  public static void add(ItemList list, Object item) {
    list.put(list.allocate(), item);
  }

  // A unit that does not fit this screen is set aside; the bag takes it once it is loaded
  // (Defaults.loadState).
  public static void discard(Level l) {
    add(temp, l);
  }

  public static void writeList(DataOutputStream out, ItemList l) throws IOException {
    out.writeShort(l.count);
    for (int i = 0; i < l.count; i++) {
      out.writeByte(l.keys()[i]);
      out.writeInt(l.getValue(l.keys()[i]));
    }
  }

  public static ItemList readList(DataInputStream in) throws IOException {
    int n = in.readShort();
    ItemList l = new ItemList((byte) 1, (byte) 3, n + 1);
    for (int i = 0; i < n; i++) {
      l.set(in.readByte(), in.readInt());
    }
    return l;
  }

  // Reads what Game.save writes for unlocked: the count, then (group, item, short level) each.
  public static void readAll(DataInputStream in) throws IOException {
    unlocked.count = 0;
    for (int n = in.readInt(); n > 0; n--) {
      byte key = in.readByte();
      byte item = in.readByte();
      short v = in.readShort();
      ItemList l = (ItemList) unlocked.get(key);
      if (l == null) {
        unlocked.put(key, l = new ItemList((byte) 1, (byte) 3, 4));
      }
      l.set(item, v);
    }
  }

  // A list of game objects with their keys (a screen's units, the bag).
  public static void save(DataOutputStream out, ItemList l) throws IOException {
    out.writeShort(l.count);
    for (int i = 0; i < l.count; i++) {
      out.writeByte(l.keys()[i]);
      ((Level) l.items()[i]).saveState(out);
    }
  }

  public static ItemList load(DataInputStream in) throws IOException {
    int n = in.readShort();
    ItemList l = new ItemList((byte) 1, (byte) 5, n + 10);
    for (int i = 0; i < n; i++) {
      byte key = in.readByte();
      l.put(key, Level.load(in));
    }
    return l;
  }
}
