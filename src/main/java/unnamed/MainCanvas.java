/*
 * Sizes the shared Screen from the full-screen canvas and builds one off-screen image of that
 * size. Each pass of run stamps Midlet.currentTime, advances Game, and copies the image to the
 * display only when Game sets needsRedraw; paint itself just blits the image.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

// The full-screen canvas: runs the frame loop and hands keys and touches to DebugControls.
public class MainCanvas extends Canvas implements Runnable {
  public boolean running = true;
  private Image buffer;

  public MainCanvas() {
    setFullScreenMode(true);
    Screen.width = getWidth();
    Screen.height = getHeight();
    Screen.touchEnabled = hasPointerEvents();
    buffer = Image.createImage(Screen.width, Screen.height);
  }

  public void run() {
    while (running) {
      // Stamped before update, so every timer read in one frame sees the same time.
      Midlet.currentTime = System.currentTimeMillis();
      Game.update();
      // Game.paint draws only what changed, so the off-screen image keeps the rest.
      if (Game.needsRedraw) {
        Game.paint(buffer.getGraphics());
        repaint();
        // Blocks until paint has copied the buffer, so the next frame cannot draw into it
        // mid-copy.
        serviceRepaints();
      }
      try {
        Thread.sleep(40);
      } catch (InterruptedException e) {
      }
    }
  }

  protected void paint(Graphics g) {
    g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  protected void keyPressed(int keyCode) {
    DebugControls.setKeyState(keyCode, true);
  }

  protected void keyReleased(int keyCode) {
    DebugControls.setKeyState(keyCode, false);
  }

  protected void pointerPressed(int x, int y) {
    DebugControls.beginTouch(x, y);
  }

  protected void pointerDragged(int x, int y) {
    DebugControls.dragTouch(x, y);
  }

  protected void pointerReleased(int x, int y) {
    DebugControls.releaseTouch(x, y);
  }
}
