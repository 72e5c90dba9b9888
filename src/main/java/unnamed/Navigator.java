package unnamed;

import javax.microedition.lcdui.Graphics;

// The menus shown over the greenhouse in Defaults mode 6: the greenhouse menu of the toolbar's
// last button (left/right go through the screens, the items tell about the shown one) and the
// menu of the unit the player picked (Mission.selected): move it or put it into the bag.
public final class Navigator {
  public static final byte MENU_SCREEN = 0;
  public static final byte CARGO_SCREEN = 1;
  private static byte screen;
  private static byte back;
  private static Menu menu;

  // Opens a menu; closing it returns to returnMode, -1 the mode shown before.
  public static void go(byte s, byte returnMode) {
    screen = s;
    back = returnMode == -1 ? Defaults.mode : returnMode;
    if (s == MENU_SCREEN) {
      menu = new Menu(new Label[] { Game.labelAt(472), Game.labelAt(473) });
    } else {
      menu = new Menu(new Label[] { Game.labelAt(474), Game.labelAt(475) });
      menu.setTitle(Mission.selected.describe());
    }
    menu.layout((short) -1, (short) -2);
  }

  public static void update() {
    GameScreen s = Game.world.getActiveScreen();
    if (DebugControls.anyKeyPressed) {
      DebugControls.resetAll();
      Defaults.setMode(back);
      int i = menu.getSelected();
      Level u = Mission.selected;
      if (screen == MENU_SCREEN) {
        if (i == 0) {
          s.showInfo(true, true);
        } else {
          s.showDetails(true, true);
        }
      } else if (i == 0) {
        // Mission stays ATTACH, so a cancelled move puts the unit back here.
        s.homeX = u.posX;
        s.homeY = u.posY;
        for (int k = 0; k < s.units.count; k++) {
          if (s.units.items()[k] == u) {
            s.selectedIndex = s.units.keys()[k];
          }
        }
        GameScreen.state = GameScreen.stateMove;
      } else {
        Inventory.add(Inventory.bag, u);
        s.removeUnit(u);
        Mission.reset();
      }
    } else if (DebugControls.modifierHeld) {
      DebugControls.resetAll();
      if (screen == CARGO_SCREEN) {
        Mission.reset();
      }
      Defaults.setMode(back);
    } else {
      if (screen == MENU_SCREEN) {
        GameScreen.handleNavigation();
      }
      menu.update();
    }
    Game.needsRedraw = true;
  }

  public static void paint(Graphics g) {
    GameScreen s = Game.world.getActiveScreen();
    s.paint(g, false);
    if (screen == MENU_SCREEN) {
      // with the arrows, as left/right go to the other screens
      s.paintHeader(g, Label.lineHeight, true);
    }
    menu.paint(g);
    Game.drawHud(g, 7, -1, 8);
  }
}
