package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends Harness {
  @Test
  public void startShowsLanguageMenuThenMainMenu() {
    until(4, -1);
    assertEquals(4, Game.screenId);
    key(KeyMap.keySoftA);
    until(8, -1);
    assertEquals(8, Game.screenId);
  }
}
