/*
 * Opens the settings screen from the main menu, changes each row with keys and checks the shared
 * Screen fields, then reloads the profiles to prove the values were stored. Device calls go
 * through a counting proxy, so the test can see that switching vibration on buzzes once.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class SettingsTest extends Harness {
  @Test
  public void settingsChangeWithLeftRightAndBackKeepsThemInRms() throws Exception {
    // Counts the vibrations MicroEmulator's device is asked for.
    final int[] vibrations = { 0 };
    final Device d = DeviceFactory.getDevice();
    // Installed before any key press; every call still reaches the saved device, and only vibrate
    // calls are counted.
    DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class },
        (p, m, a) -> {
          vibrations[0] += m.getName().equals("vibrate") ? 1 : 0;
          return m.invoke(d, a);
        }));
    toMainMenu();
    Game.mainMenu.setCursor(4);
    key(KeyMap.keySoftA);
    assertEquals(18, Game.screenId);
    // Key 6 flips the current row and key 8 steps down a row; key 4 flips a row as well.
    key(Canvas.KEY_NUM6);
    assertFalse(Screen.soundOn);
    key(Canvas.KEY_NUM8);
    key(Canvas.KEY_NUM4);
    assertFalse(Screen.musicOn);
    key(Canvas.KEY_NUM8);
    key(Canvas.KEY_NUM6);
    assertEquals(0, vibrations[0]);
    // Two presses leave vibration on, and only the second one buzzes.
    key(Canvas.KEY_NUM6);
    assertTrue(Screen.vibration);
    assertEquals(1, vibrations[0]);
    key(Canvas.KEY_NUM8);
    key(Canvas.KEY_NUM6);
    assertEquals(1, Screen.language);
    key(KeyMap.keyStarA);
    assertEquals(8, Game.screenId);
    // What a restart does: the values are read back from the record store.
    Screen.soundOn = Screen.musicOn = Screen.vibration = false;
    Screen.language = 0;
    GameClient.resetProfiles();
    assertFalse(Screen.soundOn || Screen.musicOn);
    assertTrue(Screen.vibration);
    assertEquals(1, Screen.language);
  }
}
