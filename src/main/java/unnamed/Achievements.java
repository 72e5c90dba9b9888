package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// The save's block for achievements. The medals live in the profile's bits (GameClient), so
// nothing is kept here and the block stays empty.
public final class Achievements {
  public static void save(DataOutputStream out) throws IOException {
  }

  public static void load(DataInputStream in) throws IOException {
  }

  public static void reset() {
  }
}
