package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// The player's points: what the sold fruits brought. A tenth of them counts to the score.
public final class Stats {
  public static long points = 0;

  public static void save(DataOutputStream out) throws IOException {
    out.writeLong(points);
  }

  public static void load(DataInputStream in) throws IOException {
    points = in.readLong();
  }

  public static void reset() {
    points = 0;
  }
}
