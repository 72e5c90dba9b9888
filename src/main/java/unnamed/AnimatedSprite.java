package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

// Frames cut from one image, each drawn with its anchor at (x, y), and animations that step
// through frames by the frame time.
public final class AnimatedSprite {
  public Image image;
  public int frame = 0;
  public int x = 0;
  public int y = 0;
  // A javax.microedition.lcdui.game.Sprite transform: 0 as drawn, 2 mirrored about the anchor.
  public int transform = 0;
  // Frame width of a grid sprite.
  public int tileSize = 0;
  // Per frame: sx, sy, w, h, ax, ay.
  public short[][] frames;
  // Per animation: delay in ms, then the frame indices.
  private short[][] anims;
  private int anim = -1;
  private boolean loop;
  private boolean finished;
  private long startTime;
  private long pausedAt = -1;

  // Reads a sprite file: image name, frames with anchors, animations.
  public AnimatedSprite(String binName) {
    try {
      DataInputStream in = new DataInputStream(Midlet.openResource("/res/" + binName));
      image = ResourceLoader.getImage(in.readUTF());
      frames = new short[in.readShort()][6];
      for (int i = 0; i < frames.length; i++) {
        for (int j = 0; j < 6; j++) {
          frames[i][j] = in.readShort();
        }
      }
      anims = new short[in.readShort()][];
      for (int i = 0; i < anims.length; i++) {
        short delay = in.readShort();
        anims[i] = new short[in.readShort() + 1];
        anims[i][0] = delay;
        for (int j = 1; j < anims[i].length; j++) {
          anims[i][j] = in.readShort();
        }
      }
      in.close();
    } catch (IOException e) {
      throw new RuntimeException(binName);
    }
  }

  // Cuts the image into a grid of fw x fh frames, row by row, anchored top-left.
  public AnimatedSprite(Image img, int fw, int fh) {
    image = img;
    tileSize = fw;
    int cols = img.getWidth() / fw;
    frames = new short[cols * (img.getHeight() / fh)][];
    for (int i = 0; i < frames.length; i++) {
      frames[i] = new short[] { (short) (i % cols * fw), (short) (i / cols * fh), (short) fw, (short) fh, 0, 0 };
    }
    anims = new short[0][];
  }

  public int frameWidth(int i) {
    return frames[i][2];
  }

  public int frameHeight(int i) {
    return frames[i][3];
  }

  public void play(int a, boolean lp) {
    anim = a;
    loop = lp;
    startTime = now();
    update();
  }

  // Moves the animation on by one frame.
  public void advance() {
    if (anim >= 0) {
      startTime -= anims[anim][0];
    }
  }

  public boolean isFinished() {
    update();
    return finished;
  }

  public void pause() {
    if (pausedAt < 0) {
      pausedAt = Midlet.currentTime;
    }
  }

  public void resume() {
    if (pausedAt >= 0) {
      startTime += Midlet.currentTime - pausedAt;
      pausedAt = -1;
    }
  }

  public void paint(Graphics g) {
    update();
    short[] f = frames[frame];
    ImageUtil.drawRegion(g, image, f[0], f[1], f[2], f[3], transform, left(f, x), y - f[5], Graphics.TOP | Graphics.LEFT);
  }

  // True when (px, py) lies on the current frame drawn at (x, y).
  public boolean hitTest(int x, int y, int px, int py) {
    short[] f = frames[frame];
    int l = left(f, x);
    int t = y - f[5];
    return px >= l && px < l + f[2] && py >= t && py < t + f[3];
  }

  // Left edge of frame f drawn at x; mirroring keeps the anchor pixel in place.
  private int left(short[] f, int x) {
    return transform == 2 ? x - (f[2] - 1 - f[4]) : x - f[4];
  }

  private long now() {
    return pausedAt >= 0 ? pausedAt : Midlet.currentTime;
  }

  // Sets frame from the time the animation has run; a finished one stays on its last frame.
  private void update() {
    if (anim < 0) {
      return;
    }
    short[] a = anims[anim];
    int n = a.length - 1;
    long t = (now() - startTime) / a[0];
    if (t < 0) {
      // The clock went back: start over.
      startTime = now();
      t = 0;
    }
    finished = !loop && t >= n;
    frame = a[1 + (int) (loop ? t % n : finished ? n - 1 : t)];
  }
}
