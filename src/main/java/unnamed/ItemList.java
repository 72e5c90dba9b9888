package unnamed;

// A list of values under byte keys, in insertion order. Int values (valueType 3) are kept as
// Integer and read back with getValue.
public final class ItemList {
  public int count = 0;
  private byte[] keys;
  private Object[] items;

  public ItemList(byte keyType, byte valueType, int capacity) {
    keys = new byte[capacity];
    items = new Object[capacity];
  }

  // The key array; entries at count and above are unused.
  public byte[] keys() {
    return keys;
  }

  public Object[] items() {
    return items;
  }

  private int indexOf(int key) {
    for (int i = 0; i < count; i++) {
      if (keys[i] == (byte) key) {
        return i;
      }
    }
    return -1;
  }

  public Object get(int key) {
    int i = indexOf(key);
    return i < 0 ? null : items[i];
  }

  public int getValue(int key) {
    return ((Integer) get(key)).intValue();
  }

  // Replaces the value of a known key, else appends, growing the arrays when full.
  public ItemList put(int key, Object value) {
    int i = indexOf(key);
    if (i < 0) {
      if (count == keys.length) {
        byte[] k = new byte[count * 2 + 1];
        Object[] v = new Object[k.length];
        System.arraycopy(keys, 0, k, 0, count);
        System.arraycopy(items, 0, v, 0, count);
        keys = k;
        items = v;
      }
      i = count++;
      keys[i] = (byte) key;
    }
    items[i] = value;
    return this;
  }

  public ItemList set(int key, int value) {
    return put(key, new Integer(value));
  }

  // The lowest key not in use.
  public int allocate() {
    int key = 0;
    while (indexOf(key) >= 0) {
      key++;
    }
    return key;
  }

  // Removes the entry holding this value; later entries move down one place.
  public void remove(Object value) {
    for (int i = 0; i < count; i++) {
      if (items[i] == value) {
        count--;
        System.arraycopy(keys, i + 1, keys, i, count - i);
        System.arraycopy(items, i + 1, items, i, count - i);
        items[count] = null;
        return;
      }
    }
  }

  public boolean contains(Object value) {
    for (int i = 0; i < count; i++) {
      if (items[i] == value) {
        return true;
      }
    }
    return false;
  }
}
