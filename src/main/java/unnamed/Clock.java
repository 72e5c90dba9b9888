package unnamed;

import phone.Midlet;

// A stopwatch on the frame time; elapsed() stands still while paused.
public final class Clock {
  public long startTime = Midlet.currentTime;
  public boolean paused = false;
  private long pausedAt;

  public void pause() {
    if (!paused) {
      pausedAt = Midlet.currentTime;
      paused = true;
    }
  }

  public void resume() {
    if (paused) {
      // The paused interval is skipped.
      startTime += Midlet.currentTime - pausedAt;
      paused = false;
    }
  }

  public long elapsed() {
    return (paused ? pausedAt : Midlet.currentTime) - startTime;
  }
}
