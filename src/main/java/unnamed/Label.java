package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import phone.Midlet;

// A text drawn with MIDP fonts: '^' breaks the line, a unit from 0xE000 on draws frame
// (unit - 0xE000) of sharedSprite. place() wraps it to a width; unplaced it is drawn line by line
// as the breaks give.
public final class Label {
  public static int lineHeight = 14;
  public static int rowHeight = 12;
  public static int charWidth = 8;
  public static int padding = 14;
  public static AnimatedSprite sharedSprite = null;
  // Text colour; Menu greys disabled items with it.
  static int color = 0xFFFFFF;
  // Slot 0 the Latin font, 1 the digits, 2 the language font (the Latin one until it is loaded).
  private static Font[] fonts = new Font[3];

  public short width = 0;
  public int lines = 0;
  private String text;
  // Start and end of each line in text, set by place() or by the first draw.
  private int[] starts = null;
  private int[] ends = null;
  private int top = 0;
  private int visible = 0;

  public Label(String s) {
    text = s;
  }

  public Label(short[] units) {
    char[] c = new char[units.length];
    for (int i = 0; i < c.length; i++) {
      c[i] = (char) units[i];
    }
    text = new String(c);
  }

  public static void loadFonts(String[] files, int n) {
    fonts = new Font[n];
    for (int i = 0; i < files.length; i++) {
      fonts[i] = readFont(files[i]);
    }
    measureFonts();
  }

  // Loads the language font into the last slot; false when the file is missing.
  public static boolean loadFont(String file) {
    Font f = readFont(file);
    if (f == null) {
      return false;
    }
    fonts[fonts.length - 1] = f;
    measureFonts();
    return true;
  }

  // A .fnt file holds three bytes: face, style and size of a MIDP font.
  private static Font readFont(String file) {
    try {
      DataInputStream in = new DataInputStream(Midlet.openResource("/res/" + file));
      Font f = Font.getFont(in.readByte(), in.readByte(), in.readByte());
      in.close();
      return f;
    } catch (Exception e) {
      return null;
    }
  }

  private static void measureFonts() {
    rowHeight = Math.max(font('a').getHeight(), font('0').getHeight());
    lineHeight = rowHeight + 2;
    padding = lineHeight;
    charWidth = font('n').charWidth('n');
  }

  private static Font font(char c) {
    Font f = (c >= '0' && c <= '9') ? fonts[1] : fonts[fonts.length - 1];
    if (f == null) {
      f = fonts[0];
    }
    return f == null ? Font.getDefaultFont() : f;
  }

  // Width of text[from, to) drawn on one line.
  private static int width(String s, int from, int to) {
    int w = 0;
    for (int i = from; i < to; i++) {
      char c = s.charAt(i);
      if (c >= 0xE000) {
        w += sharedSprite == null ? 0 : sharedSprite.frameWidth(c - 0xE000);
      } else if (c != '^') {
        w += font(c).charWidth(c);
      }
    }
    return w;
  }

  // Draws text[from, to) with its top at y; returns the x after it.
  private static int draw(Graphics g, String s, int from, int to, int x, int y) {
    int base = y + Math.max(font('a').getBaselinePosition(), font('0').getBaselinePosition());
    for (int i = from; i < to; i++) {
      char c = s.charAt(i);
      if (c >= 0xE000) {
        if (sharedSprite != null) {
          sharedSprite.frame = c - 0xE000;
          sharedSprite.x = x;
          sharedSprite.y = y + ((rowHeight - sharedSprite.frameHeight(c - 0xE000)) >> 1);
          sharedSprite.paint(g);
        }
      } else if (c != '^') {
        // A dark shadow keeps the text readable on any background.
        g.setFont(font(c));
        g.setColor(0);
        g.drawChar(c, x + 1, base + 1, Graphics.BASELINE | Graphics.LEFT);
        g.setColor(color);
        g.drawChar(c, x, base, Graphics.BASELINE | Graphics.LEFT);
      }
      x += width(s, i, i + 1);
    }
    return x;
  }

  public static int drawText(Graphics g, String s, int x, int y) {
    return draw(g, s, 0, s.length(), x, y);
  }

  public Label append(Label l) {
    text += l.text;
    starts = null;
    width = 0;
    return this;
  }

  // Wraps the text at spaces (a longer word anywhere) to width w; h > 0 shows only h / lineHeight
  // lines at a time, which setEnabled scrolls. Returns the line count.
  public int place(int w, int h) {
    int[] s = new int[text.length() + 1];
    int[] e = new int[s.length];
    int n = 0;
    int max = 0;
    int i = 0;
    while (i <= text.length()) {
      int end = i;
      int cut = -1;
      while (end < text.length() && text.charAt(end) != '^') {
        if (text.charAt(end) == ' ') {
          cut = end;
        }
        if (end > i && width(text, i, end + 1) > w) {
          break;
        }
        end++;
      }
      boolean wrapped = end < text.length() && text.charAt(end) != '^';
      if (wrapped && cut > i) {
        end = cut;
      }
      s[n] = i;
      e[n] = end;
      max = Math.max(max, width(text, i, end));
      n++;
      // Skip the break: the '^', or the space the line was cut at.
      i = (wrapped && end != cut) ? end : end + 1;
    }
    starts = s;
    ends = e;
    lines = n;
    width = (short) max;
    top = 0;
    visible = h > 0 ? h / lineHeight : 0;
    return n;
  }

  // Scrolls a placed text by one line, down or up.
  public void setEnabled(boolean down) {
    if (down && top + visible < lines) {
      top++;
    } else if (!down && top > 0) {
      top--;
    }
  }

  // Draws the lines from (x, y); x = -199 centres each line on the screen. Returns the x after
  // the last line.
  public int draw(Graphics g, int x, int y) {
    return drawLines(g, x, y, -1);
  }

  // Draws the lines centred in [x, x + w].
  public void drawScaled(Graphics g, int x, int y, int w) {
    drawLines(g, x, y, w);
  }

  private int drawLines(Graphics g, int x, int y, int w) {
    if (starts == null) {
      short keep = width;
      place(0x7FFF, 0);
      width = keep;
    }
    int last = visible > 0 ? Math.min(lines, top + visible) : lines;
    int after = x;
    for (int i = top; i < last; i++) {
      int lx = x;
      if (w >= 0) {
        lx = x + ((w - width(text, starts[i], ends[i])) >> 1);
      } else if (x == -199) {
        lx = (Screen.width - width(text, starts[i], ends[i])) >> 1;
      }
      after = draw(g, text, starts[i], ends[i], lx, y + (i - top) * lineHeight);
    }
    return after;
  }

  // Width of the text on one line.
  public short getWidth() {
    return (short) width(text, 0, text.length());
  }

  // The plain text, for MIDP screens: '^' becomes a line break, sprite frames are left out.
  public String toString() {
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c < 0xE000) {
        b.append(c == '^' ? '\n' : c);
      }
    }
    return b.toString();
  }
}
