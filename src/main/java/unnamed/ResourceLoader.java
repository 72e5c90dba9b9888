package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import phone.Midlet;

// Loads the images under res/ by name and keeps them for sharing. Queued files load one per
// getProgress() call, so a loading screen can show the share done; a queued sprite file (.bin)
// loads its image.
public final class ResourceLoader {
  private static Hashtable images = new Hashtable();
  private static Vector names = new Vector();
  private static int next = 0;

  // Starts a new queue.
  public static void reset() {
    names.removeAllElements();
    next = 0;
  }

  // A name already queued is not counted twice, so a caller may queue its files every frame.
  public static void queue(String name) {
    if (!names.contains(name)) {
      names.addElement(name);
    }
  }

  // Loads everything still queued now.
  public static void flush() {
    while (getProgress() < 100) {
    }
  }

  public static int getProgress() {
    if (next < names.size()) {
      String name = (String) names.elementAt(next++);
      if (name.endsWith(".png")) {
        getImage(name);
      } else {
        try {
          DataInputStream in = new DataInputStream(Midlet.openResource("/res/" + name));
          getImage(in.readUTF());
          in.close();
        } catch (IOException e) {
        }
      }
    }
    return names.size() == 0 ? 100 : next * 100 / names.size();
  }

  // The image of that name, loaded when not held yet; null when there is no such file.
  public static Image getImage(String name) {
    Image img = (Image) images.get(name);
    if (img == null) {
      try {
        img = Image.createImage("/res/" + name);
        images.put(name, img);
      } catch (IOException e) {
      }
    }
    return img;
  }

  // The sprite keeps its image alone: dropping the sprite's image then frees it.
  public static void setCache(AnimatedSprite sprite) {
    for (Enumeration e = images.keys(); e.hasMoreElements();) {
      Object key = e.nextElement();
      if (images.get(key) == sprite.image) {
        images.remove(key);
        return;
      }
    }
  }

  // Lets go of the sprite's image; a later getImage loads it again.
  public static void release(AnimatedSprite sprite) {
    if (sprite != null) {
      setCache(sprite);
      sprite.image = null;
    }
  }
}
