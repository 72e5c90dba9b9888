/*
 * Runs the application as a screen state machine driven by the static screenId: init reads the
 * application properties and selects the first screen, update reacts to the DebugControls key
 * flags for the current screen, and paint draws only while needsRedraw is set. Some paint cases
 * also move the machine on: the logo, splash and loading screens advance themselves, and loading
 * runs one advanceLoad step per frame to build the labels, menus and sprites that later screens
 * index. Screen 12 hands control to Defaults, which calls back into the overlay, money and garden
 * members kept here. save and load write and read one versioned record whose field order must
 * match on both sides.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

public final class Game {
  /**
   * Becomes true only at the end of init, after the first screen has been chosen.
   */
  public static boolean initialized = false;

  /**
   * Time of the first save. It is filled from the system clock when it is still 0 at save time or
   * comes back 0 from a record, and it is written and read only in the worldChanged block.
   */
  private static long saveStamp = 0;
  /**
   * Three fixed slots, of which the first nameCount are in use. save writes only those.
   * buildSlotMenu offers its extra item only while nameCount is below the array length.
   */
  public static final String[] playerNames = { "", "", "" };
  public static short nameCount = 0;
  /**
   * Amount in base units. formatMoney scales it by multiplier/100 for display. It should change
   * only through setMoney or addMoney so that the cached moneyLabel is dropped.
   */
  private static long money = 98;
  public static boolean firstRun = true;
  public static boolean enabled = true;

  /**
   * paint draws nothing unless this is set, and clears it before drawing. Animated screens set it
   * again during their own paint, so they repaint every frame.
   */
  public static boolean needsRedraw = true;
  /**
   * Lower-cased and laid out into messageLabel the first time screen 13 is painted.
   */
  private static String pendingText = null;
  /**
   * popupShown and workerPending form a handshake: screen 108 sets workerPending, painting screen
   * 16 sets popupShown, and update on screen 16 starts the Worker only once both are true, then
   * clears both.
   */
  private static boolean popupShown = false;
  private static boolean workerPending = false;
  public static Label popupLabel = null;
  /**
   * Half the screen height, set in load step 55; the popup text is centred on it.
   */
  private static int centerY;

  /**
   * Stored and restored only inside the worldChanged block of the record.
   */
  private static boolean sessionFlag = false;
  /**
   * Read back by loadV0. After a load it is compared with Midlet.currentTime to detect a clock
   * that has gone back.
   */
  private static long lastPlayTime = 0;

  /**
   * The logo shown on screen 2, the number of the next logoN.png to try, and the time the current
   * logo appeared.
   */
  private static AnimatedSprite logoSprite = null;
  private static int logoIndex = 0;
  private static long logoStartTime = 0;

  public static AnimatedSprite guiSprite = null;
  /**
   * Copy of GameClient.profileBits[0] as written to or read from the record.
   */
  private static int savedProfileBits = 0;
  /**
   * The menu passed to setScreen. update calls its update on every frame unless a key press is
   * pending.
   */
  private static Menu currentMenu = null;
  /**
   * Set when the second info entry opens its dialog. While it is set, a key press on screen 15
   * opens the bonuses page.
   */
  private static boolean awaitingBonus = false;
  private static Label titleLabel = null;
  private static Label optionLabel = null;
  private static Menu languageMenu = null;
  public static Menu mainMenu = null;
  public static Menu helpMenu = null;
  private static Menu listMenu = null;
  private static Menu settingsMenu = null;
  private static Menu helpTopicMenu = null;
  public static Menu infoMenu = null;
  private static Menu slotMenu = null;
  private static Menu pickMenu = null;
  /**
   * setScreen moves the old currentMenu here so that back actions can restore both screen and
   * menu.
   */
  public static Menu prevMenu = null;
  public static String version = "?.?.?";
  /**
   * Percent applied by formatMoney; 100 leaves amounts unchanged. It can be overridden by the
   * Ingame-Multiplying property.
   */
  private static int multiplier = 100;
  /**
   * When prefixCurrency is true the symbol follows the number, so it carries a leading space, as
   * this default does.
   */
  private static String currencySymbol = " sim";
  private static boolean prefixCurrency = true;

  private static AnimatedSprite splashSprite = null;
  /**
   * The progress bar animation advances at most once per 100 ms, measured from this time.
   */
  private static long lastProgressTime = Midlet.currentTime;
  private static AnimatedSprite progressSprite = null;
  private static AnimatedSprite menuSprite = null;
  public static AnimatedSprite medalSprite = null;

  public static int pendingCount = 0;

  private static boolean loadedFromServer = false;
  /**
   * Set by resetAll and by loadV0 when the saved level kind differs from the current one. While it
   * is set paint draws nothing. The next update clears it, shows the reset message and enters
   * screen 12 in Defaults mode 1.
   */
  private static boolean resetPending = false;
  /**
   * Loading stage, which doubles as the percent shown: 0, then 45, 50, 55, 60 and finally 100.
   */
  private static int loadStep = 0;
  /**
   * Inset in pixels used for the soft-key bar and the language-screen frame.
   */
  private static byte margin = 1;

  /**
   * Opened by main menu entry 6. The number-portal address can be replaced by the Billing-Url
   * property.
   */
  private static String portalUrl = "http://wap.game-portal.example";
  private static String numberPortalUrl = "http://wap.number-portal.example";
  private static String wapNumberSampleKey = "WAP-Number-Sample";
  public static String ratingsUrl = "http://ratings.example:8080/ratings";
  /**
   * Current and previous screen; only setScreen and the 108 to 16 hand-over change screenId.
   */
  public static byte screenId = 0;
  public static byte prevScreenId;

  private static int inputX = 0;
  /**
   * Loaded from texts_<language>.bin in load step 45. Every screen indexes it by fixed positions,
   * and labelAt adds 78 to its argument.
   */
  public static Label labels[] = null;
  /**
   * -1 means no overlay, 1 shows the bonus text from showBonus, and 0 shows the slot menu.
   */
  public static byte overlayMode = -1;
  /**
   * Vertical band for the number prompt, computed by showBonusLayout: scrollTop is where
   * labels[30] starts and scrollBottom is where it ends.
   */
  private static int scrollBottom = 0;
  /**
   * Created only when Screen.useStarLabels is set; drawHud puts them in front of the soft-key
   * labels.
   */
  private static Label starLabel = null;
  private static Label hashLabel = null;
  public static Texts texts = null;

  public static InputField nameField = null;
  public static String plusSign = "+";
  private static int scrollTop = 0;
  /**
   * Defaults mode to return to after the overlay or the popup; -1 means none is pending.
   */
  public static byte returnScreen = -1;
  private static int overlayY = 0;
  /**
   * Index of the extra labels[39] entry in slotMenu. Choosing it opens the number prompt instead
   * of a purchase.
   */
  private static short bonusSlot = -1;
  /**
   * Set by showBonus and cleared when the overlay is cancelled or when first-run screen 14
   * consumes it.
   */
  private static boolean overlayPending = false;
  public static byte selectedSlot = 0;

  /**
   * Reads the optional application properties over the defaults, then starts at screen 1. A
   * property that is missing keeps the current value.
   */
  public static void init() {
    String pv;
    pv = Midlet.instance.getAppProperty("MIDlet-Version");
    if ((pv != null) && (pv != "")) {
      version = pv;
    } else {
      version = "?.?.?";
    }
    pv = Midlet.instance.getAppProperty("Ingame-Multiplying");
    if ((pv != null) && (pv != "")) {
      try {
        // A value that is not a number leaves multiplier at its current value.
        multiplier = Integer.parseInt(pv);
      } catch (Exception paramException) {
      }
    }
    // Read before Ingame-Currency because the leading space added there depends on prefixCurrency.
    // For example, BackCurrency "1" and Currency "$" give " $", so an amount prints as "12 $".
    pv = Midlet.instance.getAppProperty("Ingame-BackCurrency");
    if ((pv != null) && (pv != "")) {
      prefixCurrency = pv.equals("1");
    }
    pv = Midlet.instance.getAppProperty("Ingame-Currency");
    if ((pv != null) && (pv != "")) {
      currencySymbol = (prefixCurrency ? " " : "") + pv;
    }
    // This property overrides Catalog.serverName, which step 55 appends to labels[30] for the
    // number prompt.
    pv = Midlet.instance.getAppProperty(wapNumberSampleKey);
    if ((pv != null) && (pv != "")) {
      Catalog.serverName = pv;
    }
    // The billing service that the purchases and the number prompt ask.
    pv = Midlet.instance.getAppProperty("Billing-Url");
    if ((pv != null) && (pv != "")) {
      numberPortalUrl = pv;
      Texts.fallbackName = pv;
    }
    pv = Midlet.instance.getAppProperty("Ratings-Url");
    if ((pv != null) && (pv != "")) {
      ratingsUrl = pv;
    }
    // Screen 1 paints black and hands over to the logo screen.
    setScreen((byte) 1, null);
    initialized = true;
  }

  // Hour of day shifted by three hours; daytime is 7..21.
  public static boolean isDaytime() {
    // Midlet.currentTime / 3 600 000 gives whole hours; modulo 24 then plus 3 gives values 3..26, so for
    // example hour 20 becomes 23 and counts as night.
    long hour = Midlet.currentTime / 3600000L % 24L + 3L;
    // After the shift, raw hours 4 to 18 land in 7..21, so 15 of the 24 hours count as day.
    return (hour >= 7L) && (hour <= 21L);
  }

  // Runs one loading step and returns the progress in percent.
  private static int advanceLoad() {
    // Performs one stage per call from paint on screen 7 and returns the progress percent. Stage 0
    // repeats until ResourceLoader reports 100 and scales its progress into 0..45; for example, 60
    // gives 27. Each later stage runs once and returns its own number.
    switch (loadStep) {
    case 0:
      // Called again on every pass while resources are still loading.
      Defaults.applyDefault(Defaults.mode);
      int i = ResourceLoader.getProgress();
      if (i == 100) {
        return (loadStep = 45);
      } else {
        return i * 45 / 100;
      }

    case 45:
      // Without a text table for the language, the language is cleared before the exception, so it
      // is not kept as chosen.
      if (!loadLabels("texts_" + Screen.languageCode() + ".bin")) {
        Screen.language = -1;
        throw new RuntimeException("No lang: " + Screen.languageCode());
      }
      // labels[37], the text of the fourth info dialog, gets the version followed by labels[38].
      labels[37].append(new Label(version + " ^"));
      labels[37].append(labels[38]);

      if (Screen.useStarLabels) {
        starLabel = new Label("*:");
        hashLabel = new Label("#:");
      }
      loadStep = 50;
      break;
    case 50:
      GameClient.init();
      Texts.load();

      texts = new Texts();
      loadStep = 55;
      break;
    case 55:
      guiSprite = new AnimatedSprite("gui.bin");
      GameScreen.background = new AnimatedSprite("bg_shared.bin");

      Image medalImg = ResourceLoader.getImage("medals.png");
      // Square frames as wide as the image is high, one medal per frame.
      medalSprite = new AnimatedSprite(medalImg, medalImg.getHeight(), medalImg.getHeight());

      // labels[30] is the number prompt text; the server name is appended once here.
      labels[30].append(new Label(" " + Catalog.serverName));
      centerY = Screen.height >> 1;

      // Nine entries; update on screen 8 maps their indices 0 to 7 to actions, and any other index
      // opens the exit question. Entry 1 starts disabled.
      mainMenu = new Menu(new Label[] { labels[85], labels[84], labels[171], labels[2], labels[3], labels[4], labels[130], labels[5], labels[6] });
      mainMenu.layout((short) -1, (short) (-2));
      mainMenu.setItemEnabled(1, false);

      helpMenu = new Menu(new Label[] { labels[172], labels[174], labels[173] });
      helpMenu.setTitle(labels[171]);
      helpMenu.layout((short) -1, (short) (-2));

      listMenu = new Menu(new Label[] { labels[9], labels[10] });
      listMenu.layout((short) -1, (short) (-2));
      settingsMenu = new Menu(new Label[] { labels[288], labels[517], labels[23], labels[25] });
      settingsMenu.layout((short) -1, (short) (-2));

      // Sound lists labels 20 and 21 in that order while music and vibration list them the other
      // way round, so each state value is chosen to show labels[20] when the option is on. Update
      // on screen 18 reads the values back with the same mapping.
      settingsMenu.setItemLabels(0, new Label[] { labels[20], labels[21] });
      settingsMenu.setItemState(0, Screen.soundOn ? 0 : 1);

      settingsMenu.setItemLabels(1, new Label[] { labels[21], labels[20] });
      settingsMenu.setItemState(1, Screen.musicOn ? 1 : 0);

      settingsMenu.setItemLabels(2, new Label[] { labels[21], labels[20] });
      settingsMenu.setItemState(2, Screen.vibration ? 1 : 0);

      Label langLabels[] = new Label[Screen.languages.length];
      for (int i2 = 0; i2 < Screen.languages.length; i2++) {
        langLabels[i2] = new Label(Screen.languages[i2]);
      }
      settingsMenu.setItemLabels(3, langLabels);
      settingsMenu.setItemState(3, Screen.language);

      helpTopicMenu = new Menu(new Label[] { labels[358], labels[360], labels[362], labels[364], labels[366], labels[368], labels[2] });
      helpTopicMenu.layout((short) -1, (short) (-2));
      infoMenu = new Menu(new Label[] { labels[14], labels[15], labels[16], labels[17] });
      infoMenu.layout((short) -1, (short) (-2));
      pickMenu = new Menu(new Label[] { labels[41], labels[42], labels[43] });
      pickMenu.setTitle(labels[40]);
      pickMenu.layout((short) -1, (short) (-2));
      // An entry of Texts.strings that is exactly "0" disables the pick-menu item at the same
      // index.
      for (int i2 = 0; i2 < Texts.strings.length; i2++) {
        if ((Texts.strings[i2].length() == 1) && (Texts.strings[i2].charAt(0) == '0')) {
          pickMenu.setItemEnabled(i2, false);
        }
      }
      // Eleven line heights, but at most the screen width minus 64. For example, lineHeight 14
      // gives 154, which a 176-pixel screen caps at 112.
      int fieldWidth = Label.lineHeight * 11;
      if (fieldWidth >= Screen.width - 64) {
        fieldWidth = Screen.width - 64;
      }
      nameField = new InputField(plusSign, fieldWidth, -1, true);
      // Subtraction binds before the shift, so this is (width - fieldWidth) / 2; with the numbers
      // above, (176 - 112) >> 1 = 32.
      inputX = Screen.width - fieldWidth >> 1;

      menuSprite = new AnimatedSprite("menu.bin");
      // Defaults are reset and loaded before buildSlotMenu builds its entries from Texts.strings.
      Defaults.reset();
      Defaults.loadDefaults();
      buildSlotMenu();

      loadStep = 60;
      break;
    case 60:
      CellList.rebuildLayout();
      loadStep = 100;
      break;
    }
    // Once loading is done, Defaults is put into mode 0 before the final 100 is returned.
    if (loadStep == 100) {
      Defaults.setMode((byte) 0);
    }
    return loadStep;
  }

  /**
   * Selects a screen and its menu, keeping the old pair in prevScreenId and prevMenu for back
   * actions. Once on screen 13 every call is ignored. Two calls in one frame leave the middle
   * screen as the previous one.
   */
  public static void setScreen(byte s, Menu m) {
    if (screenId == 13)
      return;
    prevScreenId = screenId;
    screenId = s;
    prevMenu = currentMenu;
    currentMenu = m;
    needsRedraw = true;
  }

  /**
   * Handles input for the current screen once per frame. The menu's own update runs first, and
   * then the switch acts on the key flags.
   */
  public static void update() {
    // The pending reset wins over everything else this frame; labelAt(113) is labels[191].
    if (resetPending) {
      resetPending = false;
      Label myLabel = new Label("");
      myLabel.append(labelAt(113));
      MessageBox.show(myLabel, MessageBox.DEFAULT, (byte) -1, 13, -1, (byte) 19, true, true);
      setScreen((byte) 12, null);
      Defaults.setMode((byte) 1);
      return;
    }
    if ((world != null) && !GameClient.requestInFlight && !Texts.busy && Defaults.mode == 5) {
      CellList.rebuildLayout();
    }

    // The GameClient screen handles its own input, and the shared menu logic is skipped.
    if (screenId == 17) {
      GameClient.update();
      return;
    }

    // ak records a press seen while a menu is shown. The flags are reset at once, so the cases
    // below must test ak rather than DebugControls.anyKeyPressed on menu screens.
    boolean ak = false;
    if (currentMenu != null) {
      if (currentMenu.needsRedraw()) {
        needsRedraw = true;
      }
      ak = DebugControls.anyKeyPressed;
      if (!ak) {
        currentMenu.update();
      } else {
        needsRedraw = true;
        DebugControls.resetAll();
      }
    }

    switch (screenId) {
    case 2:
      if (DebugControls.modifierHeld) {
        DebugControls.resetAll();
        Midlet.exit();
        return;
      } else if (DebugControls.anyKeyPressed) {
        DebugControls.resetAll();
        setScreen((byte) 3, null);
      }
      break;
    // Runs once after the logos. If no language is stored and there is a choice, only the base
    // fonts are loaded and the language menu is shown; otherwise the language font is loaded as
    // well.
    case 3:
      GameClient.resetProfiles();
      GameClient.saveRecords(false);
      if ((Screen.language == -1) && (Screen.languages.length > 1)) {
        Label.loadFonts(new String[] { "en.fnt", "num.fnt" }, 3);
        Label langLabels[] = new Label[Screen.languages.length];
        for (int i = 0; i < langLabels.length; i++) {
          langLabels[i] = new Label(Screen.languages[i]);
        }
        languageMenu = new Menu(langLabels);
        languageMenu.layout((short) -1, (short) (-2));
        setScreen((byte) 4, languageMenu);
      } else {
        // With one language there is nothing to ask, so index 0 is taken.
        if (Screen.languages.length == 1) {
          Screen.language = 0;
        }
        Label.loadFonts(new String[] { "en.fnt", "num.fnt", Screen.languageCode() + ".fnt" }, 3);
        setScreen((byte) 6, null);
      }
      DebugControls.resetAll();
      break;
    case 4:
      if (ak) {
        Screen.language = (byte) languageMenu.getSelected();
        GameClient.saveRecords(false);
        // The language is saved before its font is tried; if the font fails, the language is
        // cleared again before throwing.
        if (!Label.loadFont(Screen.languageCode() + ".fnt")) {
          Screen.language = -1;
          throw new RuntimeException("Font " + Screen.languageCode() + ".fnt not inited!");
        }
        setScreen((byte) 6, null);
      }
      break;
    case 13:
      // The message screen leaves only on the '0' key; setScreen refuses every other change.
      if (DebugControls.lastKeyCode == '0') {
        Midlet.exit();
      }
      break;
    case 14:
      if (DebugControls.anyKeyPressed) {
        DebugControls.resetAll();
        // Only the first press after a first-run popup goes to the game, and it consumes a pending
        // overlay: Defaults.resume runs with anyKeyPressed and softKeyHeld set, and needsRedraw is
        // cleared again right after setScreen set it.
        if (firstRun) {
          firstRun = false;
          setScreen((byte) 12, null);
          if (overlayPending) {
            DebugControls.anyKeyPressed = true;
            DebugControls.softKeyHeld = true;
            overlayPending = false;
            Defaults.resume();
            needsRedraw = false;
          }
        } else {
          // Returns to the Defaults mode that showBonus saved, passing the press on through
          // anyKeyPressed.
          if (returnScreen != -1) {
            setScreen((byte) 12, null);
            Defaults.setMode(returnScreen);
            returnScreen = -1;
            DebugControls.anyKeyPressed = true;
          } else {
            setScreen((byte) 8, mainMenu);
          }
        }
      }
      break;
    case 6:
    case 7:
      if (DebugControls.modifierHeld) {
        DebugControls.resetAll();
        Midlet.exit();
      }
      // Flags are cleared on every loading frame, so keys pressed during loading are not carried
      // over.
      DebugControls.resetAll();
      break;
    case 8:
      if (ak) {
        DebugControls.resetAll();
        switch (mainMenu.getSelected()) {
        // Entries 0 and 1 both reset Defaults and enter the game screen.
        case 0:
          Defaults.reset();
          needsRedraw = true;
          setScreen((byte) 12, null);
          break;
        case 1:
          Defaults.reset();
          needsRedraw = true;
          setScreen((byte) 12, null);
          break;
        case 2:
          setScreen((byte) 20, helpMenu);
          break;
        case 3:
          setScreen((byte) 17, null);
          break;
        case 4:
          setScreen((byte) 18, settingsMenu);
          break;
        case 5:
          setScreen((byte) 10, helpTopicMenu);
          break;
        case 6:
          setScreen((byte) 8, mainMenu);
          // If the platform accepts the URL the application exits; otherwise the menu stays and is
          // repainted.
          if (Midlet.openUrl(portalUrl)) {
            Midlet.exit();
          } else {
            needsRedraw = true;
          }
          break;
        case 7:
          setScreen((byte) 109, infoMenu);
          break;
        default:
          setScreen((byte) 9, listMenu);
          listMenu.setTitle(labels[11]);
          listMenu.layout((short) -1, (short) (-2));
          break;
        }
      } else if (DebugControls.modifierHeld) {
        // The back key on the main menu saves Defaults and returns to the game screen.
        DebugControls.resetAll();
        Defaults.save();
        needsRedraw = true;
        setScreen((byte) 12, null);
      }
      break;
    case 12:
      Defaults.resume();
      break;
    case 109:
      if (ak) {
        DebugControls.resetAll();
        switch (infoMenu.getSelected()) {
        case 0:
          openDialog(labels[14], labels[35]);
          break;
        case 1:
          openDialog(labels[15], labels[36]);
          // The dialog opened for entry 1 turns its next key press into opening the bonuses page.
          awaitingBonus = true;
          break;
        case 2:
          showBonusLayout();
          // The number prompt was reached from the menu, so no Defaults mode has to be restored
          // afterwards.
          returnScreen = -1;
          break;
        case 3:
          openDialog(labels[17], labels[37]);
          break;
        default:
          setScreen((byte) 8, mainMenu);
          break;
        }
      } else if (DebugControls.modifierHeld) {
        DebugControls.resetAll();
        setScreen((byte) 8, mainMenu);
        infoMenu.setCursor(0);
      }
      break;
    case 9:
      if (ak) {
        // listMenu is the exit question here; item 0 exits the application.
        if (listMenu.getSelected() == 0) {
          Midlet.exit();
        } else {
          setScreen((byte) 8, mainMenu);
        }
      } else if (DebugControls.modifierHeld) {
        DebugControls.resetAll();
        setScreen((byte) 8, mainMenu);
      }
      break;
    case 19:
      if (ak) {
        // The same listMenu serves screen 19, where item 0 resets Defaults instead of exiting.
        if (listMenu.getSelected() == 0) {
          Defaults.reset();
          setScreen((byte) 12, null);
        } else {
          setScreen((byte) 8, mainMenu);
        }
      } else if (DebugControls.modifierHeld) {
        DebugControls.resetAll();
        setScreen((byte) 8, mainMenu);
      }
      break;
    case 10:
      if (ak) {
        DebugControls.resetAll();
        // Topic n opens title labels[358 + 2n] with text labels[359 + 2n]; for example, topic 2
        // uses 362 and 363. The last entry uses its own pair and shows the medal sprite.
        switch (helpTopicMenu.getSelected()) {
        case 0:
          openDialog(labels[358], labels[359]);
          break;
        case 1:
          openDialog(labels[360], labels[361]);
          break;
        case 2:
          openDialog(labels[362], labels[363]);
          break;
        case 3:
          openDialog(labels[364], labels[365]);
          break;
        case 4:
          openDialog(labels[366], labels[367]);
          break;
        case 5:
          openDialog(labels[368], labels[369]);
          break;
        case 6:
          Label.sharedSprite = medalSprite;
          openDialog(labels[2], labels[370]);
          break;
        default:
          throw new RuntimeException("Unknown subhelp");
        }
      } else if (DebugControls.modifierHeld) {
        DebugControls.resetAll();
        setScreen((byte) 8, mainMenu);
        helpTopicMenu.setCursor(0);
      }
      break;
    case 110:
      // The soft key sends the entered number to the number portal and moves to the waiting popup.
      // The back key returns unless it is the cancel key, which the field keeps; any other input
      // goes to the field.
      if (DebugControls.softKeyHeld) {
        DebugControls.resetAll();
        firstRun = false;
        Texts.openUrl(nameField.text, numberPortalUrl);
        setScreen((byte) 108, null);
      } else if (DebugControls.modifierHeld && (DebugControls.lastKeyCode != Screen.cancelKey)) {
        DebugControls.resetAll();
        setScreen(prevScreenId, prevMenu);
      } else {
        nameField.commit();
      }
      if (DebugControls.anyKeyPressed || DebugControls.modifierHeld) {
        DebugControls.resetAll();
      }
      break;
    case 111:
      if (ak) {
        Texts.openUrl(Texts.levelNames[pickMenu.getSelected()], Texts.fallbackName);
        setScreen((byte) 108, null);
      } else if (DebugControls.modifierHeld) {
        DebugControls.resetAll();
        setScreen((byte) 8, mainMenu);
      }
      break;
    case 108:
      // Bypasses setScreen, so prevScreenId and prevMenu still point to the screen before the
      // request.
      workerPending = true;
      popupLabel = labels[27];
      screenId = 16;
      needsRedraw = true;
      break;
    case 16:
      // The worker starts only after the popup has been painted once.
      if (workerPending && popupShown) {
        workerPending = false;
        popupShown = false;
        Worker nl = new Worker();
        Thread nm = new Thread(nl);
        nm.start();
      }
      break;
    case 15:
      // Up disables and down enables optionLabel while the dialog is open.
      if (DebugControls.upHeld) {
        needsRedraw = true;
        optionLabel.setEnabled(false);
      } else if (DebugControls.downHeld) {
        needsRedraw = true;
        optionLabel.setEnabled(true);
      } else if (DebugControls.modifierHeld) {
        awaitingBonus = false;
        DebugControls.resetAll();
        setScreen(prevScreenId, prevMenu);
      } else if (awaitingBonus && DebugControls.anyKeyPressed) {
        awaitingBonus = false;
        DebugControls.resetAll();
        setScreen(prevScreenId, prevMenu);
        // After returning to the previous screen, a fixed bonuses page is opened; the application
        // exits if the platform accepts it.
        String btUrl;
        btUrl = "http://wap.game-portal.example/bonuses/";
        if (Midlet.openUrl(btUrl)) {
          Midlet.exit();
        } else {
          needsRedraw = true;
        }
      }
      if (DebugControls.anyKeyPressed || DebugControls.modifierHeld) {
        DebugControls.resetAll();
      }
      break;
    case 18:
      if (ak) {
        // Each change takes effect at once; the records are saved only when the screen is left
        // with the back key.
        switch (settingsMenu.getSelected()) {
        case 0:
          Screen.soundOn = settingsMenu.getValue(0) == 0;
          break;
        case 1:
          Screen.musicOn = settingsMenu.getValue(1) == 1;
          break;
        case 2:
          Screen.vibration = settingsMenu.getValue(2) == 1;
          if (Screen.vibration)
            Midlet.vibrate(500);
          break;
        case 3:
          Screen.language = settingsMenu.getValue(3);
          break;
        default:
          setScreen((byte) 8, mainMenu);
          break;
        }
      } else if (DebugControls.modifierHeld) {
        DebugControls.resetAll();
        setScreen((byte) 8, mainMenu);
        settingsMenu.setCursor(0);
        GameClient.saveRecords(false);
      }
      break;
    case 20:
      if (ak) {
        DebugControls.resetAll();
        switch (helpMenu.getSelected()) {
        case 0:
          // The three help entries enter the game screen in Defaults modes 13, 14 and 15.
          Defaults.setMode((byte) 13);
          setScreen((byte) 12, null);
          break;
        case 1:
          Defaults.setMode((byte) 14);
          setScreen((byte) 12, null);
          break;
        case 2:
          Defaults.setMode((byte) 15);
          setScreen((byte) 12, null);
          break;
        default:
          break;
        }
      } else if (DebugControls.modifierHeld) {
        DebugControls.resetAll();
        setScreen((byte) 8, mainMenu);
      }
      break;
    }
  }

  /**
   * Paints the animated menu backdrop. Frame 0 is tiled down the whole screen and frame 1 is drawn
   * at the top. Frames 2, 3 and 4 are tiled strips that scroll over periods of 10, 6 and 3
   * seconds.
   */
  public static void paintBackground(Graphics graphics) {
    graphics.setColor(0x43D9AC);
    graphics.fillRect(0, 0, Screen.width, Screen.height);
    int i;
    menuSprite.frame = 0;
    menuSprite.x = 0;
    i = menuSprite.frameHeight(0);
    int beachTiles = (Screen.height / i) + 1;
    for (int i2 = 0; i2 < beachTiles; i2++) {
      menuSprite.y = i2 * i;
      menuSprite.paint(graphics);
    }

    menuSprite.frame = 1;
    menuSprite.x = 0;
    menuSprite.y = 0;
    menuSprite.paint(graphics);

    i = menuSprite.frameHeight(2);

    // One extra tile covers the upward shift. For example, height 208 and tile 40 give 7 tiles,
    // which cover -40 to 240.
    beachTiles = ((Screen.height + i) / i) + 1;

    menuSprite.frame = 2;
    menuSprite.x = 0;
    for (int i2 = 0; i2 < beachTiles; i2++) {
      // Moves from -i to 0 over each 10-second period; for example, at 2500 ms with i = 40 it is
      // 1000 / 10000 * ... precisely 2500 * 40 / 10000 - 40 = -30.
      int offs = (int) (((Midlet.currentTime % 10000L) * i) / 10000L - i);
      menuSprite.y = (i2 * i) + offs;
      menuSprite.paint(graphics);
    }

    i = menuSprite.frameHeight(3);

    beachTiles = ((Screen.height + i) / i) + 1;

    menuSprite.frame = 3;
    menuSprite.x = 0;
    for (int i2 = 0; i2 < beachTiles; i2++) {
      int offs = (int) (((Midlet.currentTime % 6000L) * i) / 6000L - i);
      menuSprite.y = (i2 * i) + offs;
      menuSprite.paint(graphics);
    }

    i = menuSprite.frameHeight(4);

    beachTiles = ((Screen.height + i) / i) + 1;

    menuSprite.frame = 4;
    menuSprite.x = 0;
    for (int i2 = 0; i2 < beachTiles; i2++) {
      int offs = (int) (((Midlet.currentTime % 3000L) * i) / 3000L - i);
      // Subtracting offs runs this strip in the opposite direction to frames 2 and 3.
      menuSprite.y = (-i + (i2 * i) - offs);
      menuSprite.paint(graphics);
    }

    // Keeps every screen with this background repainting, so the strips keep moving.
    needsRedraw = true;
  }

  /**
   * Draws the current screen when needsRedraw is set. needsRedraw is cleared first, so only cases
   * that set it again keep animating.
   */
  public static void paint(Graphics graphics) {
    int loadProgress;
    if (resetPending) {
      return;
    }
    if (!needsRedraw) {
      return;
    } else {
      needsRedraw = false;
    }
    // A frame with a pending key press draws nothing; update handles the press and then requests
    // the redraw.
    if (DebugControls.anyKeyPressed || DebugControls.modifierHeld) {
      return;
    }

    switch (screenId) {
    case 1:
      graphics.setColor(0);
      graphics.setClip(0, 0, Screen.width, Screen.height);
      graphics.fillRect(0, 0, Screen.width, Screen.height);
      setScreen((byte) 2, null);
      break;
    // Each logo shows for 2.5 s before its image is released. The next logoN.png is then queued,
    // and the first file that fails to load ends the sequence with screen 3.
    case 2:
      needsRedraw = true;
      if (logoSprite != null) {
        long elapsed = Midlet.currentTime - logoStartTime;
        if (elapsed > 2500) {
          logoSprite.image = null;
          logoSprite = null;
          System.gc();
        } else {
          graphics.setColor(0xFFFFFF);
          graphics.fillRect(0, 0, Screen.width, Screen.height);

          logoSprite.frame = 0;
          logoSprite.x = (Screen.width - logoSprite.frameWidth(0)) >> 1;
          logoSprite.y = (Screen.height - logoSprite.frameHeight(0)) >> 1;
          logoSprite.paint(graphics);
        }
      }
      if (logoSprite == null) {
        System.gc();
        String fname = "logo" + logoIndex + ".png";
        try {
          ResourceLoader.reset();
          ResourceLoader.queue(fname);
          ResourceLoader.flush();
          Image img = null;
          if ((img = ResourceLoader.getImage(fname)) != null) {
            logoSprite = new AnimatedSprite(img, img.getWidth(), img.getHeight());
            ResourceLoader.setCache(logoSprite);
            logoStartTime = Midlet.currentTime;
            logoIndex++;
          }
        } catch (Exception e) {
        }
        if (logoSprite == null) {
          setScreen((byte) 3, null);
        }
      }
      break;
    case 4:
      graphics.setColor(0x320000);
      graphics.setClip(0, 0, Screen.width, Screen.height);
      graphics.fillRect(0, 0, Screen.width, Screen.height);

      graphics.setColor(0x640000);
      graphics.fillRect((Label.padding + margin), (Label.padding + margin), (Screen.width - ((Label.padding + margin) << 1)),
          (Screen.height - ((Label.padding + margin) << 1)));

      languageMenu.paint(graphics);
      break;
    // The splash is drawn once here. When showSplash is off the sprite is dropped at once, so the
    // loading screen only draws the progress bar over it.
    case 6:
      System.gc();
      ResourceLoader.reset();
      ResourceLoader.queue("splash.png");
      ResourceLoader.flush();
      if (splashSprite == null) {
        Image img = ResourceLoader.getImage("splash.png");
        splashSprite = new AnimatedSprite(img, img.getWidth(), img.getHeight());
        ResourceLoader.setCache(splashSprite);

        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, Screen.width, Screen.height);

        splashSprite.frame = 0;
        splashSprite.x = (Screen.width - splashSprite.frameWidth(0)) >> 1;
        splashSprite.y = (Screen.height - splashSprite.frameHeight(0)) >> 1;
        splashSprite.paint(graphics);

        if (!Screen.showSplash) {
          splashSprite = null;
        }
      }

      setScreen((byte) 7, null);
      break;
    case 7:
      // Each loading frame runs one advanceLoad stage, so loading spreads over several paints.
      loadProgress = advanceLoad();
      if (splashSprite != null) {
        splashSprite.frame = 0;
        splashSprite.x = (Screen.width - splashSprite.frameWidth(0)) >> 1;
        splashSprite.y = (Screen.height - splashSprite.frameHeight(0)) >> 1;
        splashSprite.paint(graphics);
      }
      drawProgress(graphics, loadProgress, -1);

      if (loadProgress == 100) {
        if (splashSprite != null) {
          splashSprite.frame = 0;
          splashSprite.x = (Screen.width - splashSprite.frameWidth(0)) >> 1;
          splashSprite.y = (Screen.height - splashSprite.frameHeight(0)) >> 1;
          splashSprite.paint(graphics);
          splashSprite = null;
        }
        setScreen((byte) 5, null);

        // When loading ends, the next screen depends on Screen.soundOn: off goes straight to the
        // game screen, on goes to the main menu.
        if (!Screen.soundOn) {
          setScreen((byte) 12, null);
        } else {
          setScreen((byte) 8, mainMenu);
        }
      } else {
        needsRedraw = true;
      }
      break;
    case 12:
      Defaults.paint(graphics);
      break;
    case 8:
      paintBackground(graphics);
      mainMenu.paint(graphics);
      drawHudLeft(graphics, 7, 85);
      break;
    case 109:
      paintBackground(graphics);
      labels[5].draw(graphics, -199, (Label.padding >> 1));
      infoMenu.paint(graphics);
      drawHudLeft(graphics, 7, 8);
      break;
    case 14:
      paintBackground(graphics);
      // The popup text is laid out once, two character widths in from each side, then drawn
      // centred on centerY; for example, 3 lines of 14 start at centerY - 21.
      if (popupLabel.width == 0) {
        popupLabel.place(Screen.width - (Label.charWidth << 2), 0);
      }
      popupLabel.drawScaled(graphics, (Screen.width - popupLabel.width) >> 1, centerY - (((popupLabel.lines * Label.lineHeight) >> 1)), popupLabel.width);

      if ((screenId != 16)) {
        drawHudLeft(graphics, 13, -1);
      } else {
        popupShown = true;
      }
      break;
    case 9:
    case 19:
      paintBackground(graphics);
      listMenu.paint(graphics);
      drawHudLeft(graphics, 7, 8);
      break;
    case 15:
      paintBackground(graphics);
      titleLabel.draw(graphics, -199, (Label.padding >> 1));
      optionLabel.draw(graphics, 10, (5 + (Label.padding >> 1) + Label.lineHeight));
      drawHud(graphics, (awaitingBonus ? 26 : -1), -1, 8);
      break;
    case 110:
      paintBackground(graphics);
      labels[30].drawScaled(graphics, (Screen.width - labels[30].width) >> 1, scrollTop, labels[30].width);
      nameField.paint(graphics, inputX, (scrollBottom + Label.lineHeight), true);
      drawHudLeft(graphics, 13, 12);
      if (InputField.isEditing()) {
        nameField.paintAt(graphics, (scrollBottom + Label.lineHeight));
      }
      break;
    case 20:
      paintBackground(graphics);
      helpMenu.paint(graphics);
      drawHud(graphics, 7, -1, 8);
      break;
    case 18:
      paintBackground(graphics);
      labels[3].draw(graphics, -199, (Label.padding >> 1));
      settingsMenu.paint(graphics);
      drawHud(graphics, 7, -1, 8);
      break;
    case 10:
      paintBackground(graphics);
      labels[4].draw(graphics, -199, (Label.padding >> 1));
      helpTopicMenu.paint(graphics);
      drawHud(graphics, 7, -1, 8);
      break;
    case 111:
      paintBackground(graphics);
      pickMenu.paint(graphics);
      // The text of the selected Texts.strings entry is drawn after labels[44], one line below the
      // menu.
      int textY = pickMenu.getY() + pickMenu.getHeight() + Label.lineHeight;
      int textX = labels[44].draw(graphics, Label.charWidth, textY) + Label.charWidth;
      int selected = pickMenu.getSelected();
      String levelName = "";

      levelName += Texts.strings[selected];
      Label.drawText(graphics, levelName, textX, textY);
      drawHud(graphics, 7, -1, 8);
      break;
    case 13:
      graphics.setColor(255);
      graphics.setClip(0, 0, Screen.width, Screen.height);
      graphics.fillRect(0, 0, Screen.width, Screen.height);
      // Built once from pendingText and kept for later paints.
      if (messageLabel == null) {
        messageLabel = new Label(pendingText.toLowerCase());
        messageLabel.place(Screen.width, Screen.height);
      }
      messageLabel.draw(graphics, 0, 0);
      break;
    case 16:
      paintBackground(graphics);
      if (popupLabel.width == 0) {
        popupLabel.place(Screen.width - (Label.charWidth << 2), 0);
      }
      popupLabel.drawScaled(graphics, (Screen.width - popupLabel.width) >> 1, centerY - (((popupLabel.lines * Label.lineHeight) >> 1)), popupLabel.width);
      if ((screenId != 16)) {
        drawHudLeft(graphics, 13, -1);
      } else {
        // Tells update that the popup is on screen, so the worker may start.
        popupShown = true;
      }
      break;
    case 17:
      paintBackground(graphics);
      GameClient.paint(graphics);
      break;
    default:
      break;
    }
  }

  /**
   * Draws a bar of progress-bar tiles across pct percent of the width at yPos, or at the bottom
   * when yPos is -1. The first call only loads the image and draws nothing.
   */
  public static void drawProgress(Graphics graphics, int pct, int yPos) {
    if (progressSprite == null) {
      ResourceLoader.reset();
      ResourceLoader.queue("progressbar.png");
      ResourceLoader.flush();
      Image img = ResourceLoader.getImage("progressbar.png");
      progressSprite = new AnimatedSprite(img, img.getWidth(), img.getHeight());
      ResourceLoader.setCache(progressSprite);
      return;
    }
    int frameW = progressSprite.image.getWidth();
    if (yPos == -1) {
      yPos = Screen.height - progressSprite.image.getHeight();
    }
    int width = (Screen.width * pct) / 100;
    // Rounds up to whole tiles; for example, width 176 at 45% gives 79 pixels, which with 16-pixel
    // tiles is 4 tiles and then 5 because 64 < 79.
    int frames = width / frameW;
    if ((frames * frameW) < width)
      frames++;
    for (int i = 0; i < frames; i++) {
      progressSprite.x = i * frameW;
      progressSprite.y = yPos;
      progressSprite.paint(graphics);
      // The clock is reset after one advance, so the animation steps at most once per call.
      if (Midlet.currentTime - lastProgressTime > 100L) {
        progressSprite.advance();
        lastProgressTime = Midlet.currentTime;
      }
    }
  }

  public static void drawHudLeft(Graphics graphics, int left, int right) {
    drawHud(graphics, left, -1, right);
  }

  /**
   * Draws soft-key labels by index at the bottom: left at the margin, middle at -199 as the titles
   * use, and right aligned to the right edge. A negative index means no label. A tap in the bar's
   * line is then turned into the matching key state.
   */
  public static void drawHud(Graphics graphics, int left, int middle, int right) {
    int barY = (Screen.height - Label.padding) - margin;
    if (left >= 0) {
      int barX = margin;
      if (Screen.useStarLabels) {
        barX = starLabel.draw(graphics, barX, barY);
      }
      labels[left].draw(graphics, barX, barY);
    }
    if (middle >= 0) {
      labels[middle].draw(graphics, -199, barY);
    }
    if (right >= 0) {
      int barX = Screen.width - (labels[right].getWidth() + (Screen.useStarLabels ? hashLabel.getWidth() : 0)) - margin;
      if (Screen.useStarLabels) {
        barX = hashLabel.draw(graphics, barX, barY);
      }
      labels[right].draw(graphics, barX, barY);
    }

    // Touch on a soft-key label acts as the matching key press.
    if ((Screen.touchEnabled) && (DebugControls.touchMode == 2) && (DebugControls.touchY > barY) && (DebugControls.touchY < (barY + Label.lineHeight))) {
      if ((left >= 0) && (DebugControls.touchX < labels[left].getWidth())) {
        // Setting touchMode to 0 consumes the tap, so one tap gives one key press.
        DebugControls.touchMode = 0;
        DebugControls.setKeyState(Screen.leftKey, true);
      } else if ((right >= 0) && (DebugControls.touchX > (Screen.width - labels[right].getWidth()))) {
        DebugControls.touchMode = 0;
        DebugControls.setKeyState(Screen.rightKey, true);
      } else if ((middle >= 0) && (DebugControls.touchX > ((Screen.width >> 1) - (labels[right].getWidth() >> 1))) && (DebugControls.touchX < ((Screen.width >> 1) + (labels[right].getWidth() >> 1)))) {
        DebugControls.touchMode = 0;
        DebugControls.setKeyState(8, true);
      }
    }
  }

  /**
   * Draws guiSprite frames as key icons in the bottom corners and treats a 32-pixel square at each
   * corner as a touch area. Touch mode 2 presses the key, and modes 1 and 3 are only consumed.
   */
  public static void drawTopBar(Graphics graphics, byte left, byte middle, byte right) {
    short yPos = (short) (Screen.height - 2);
    if (left != -1) {
      guiSprite.frame = left;
      guiSprite.x = 2;
      guiSprite.y = yPos;
      guiSprite.paint(graphics);
    }
    if (right != -1) {
      guiSprite.frame = right;
      guiSprite.x = Screen.width - 2;
      guiSprite.y = yPos;
      guiSprite.paint(graphics);
    }
    if (Screen.touchEnabled) {
      if ((left >= 0) && (DebugControls.touchX > 0) && (DebugControls.touchX < 32) && (DebugControls.touchY > (Screen.height - 32)) && (DebugControls.touchY < Screen.height)) {
        if (DebugControls.touchMode == 2) {
          DebugControls.touchMode = 0;
          DebugControls.setKeyState(Screen.leftKey, true);
        } else if ((DebugControls.touchMode == 1) || (DebugControls.touchMode == 3)) {
          DebugControls.touchMode = 0;
        }
      } else if ((right >= 0) && (DebugControls.touchX > (Screen.width - 32)) && (DebugControls.touchX < Screen.width) && (DebugControls.touchY > (Screen.height - 32)) && (DebugControls.touchY < Screen.height)) {
        if (DebugControls.touchMode == 2) {
          DebugControls.touchMode = 0;
          DebugControls.setKeyState(Screen.rightKey, true);
        } else if ((DebugControls.touchMode == 1) || (DebugControls.touchMode == 3)) {
          DebugControls.touchMode = 0;
        }
      }
    }
  }

  /**
   * Fills labels from the resource table and returns whether it succeeded. Any failure returns
   * false, including a null table from readLabelTable, which fails at ix.length.
   */
  private static boolean loadLabels(String file) {
    try {
      DataInputStream is = new DataInputStream(Midlet.openResource("/res/" + file));
      short[][] ix = readLabelTable(is);
      is.close();
      labels = new Label[ix.length];
      for (int i = ix.length; --i >= 0;) {
        labels[i] = new Label(ix[i]);
      }
      System.gc();
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * The table is a short count, then for each label a short length and that many shorts. Any read
   * error gives null.
   */
  private static short[][] readLabelTable(DataInputStream dis) {
    try {
      short buf[][] = new short[dis.readShort()][];
      for (int i = 0; i < buf.length; i++) {
        short len = dis.readShort();
        buf[i] = new short[len];
        for (int j = 0; j < len; j++) {
          buf[i][j] = dis.readShort();
        }
      }
      return buf;
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Writes one record at format version 3. The language and option flags and saveStamp come only
   * when worldChanged; then inGame, the clock, day, turn, money, names, inventories, world, stats,
   * achievements, Defaults state, profile bits and ratings follow. load reads the same order, with
   * inGame coming back as loadedFromServer.
   */
  public static void save(DataOutputStream dos, boolean worldChanged, boolean inGame) throws IOException {
    dos.writeByte(3);

    if (worldChanged) {
      dos.writeByte(Screen.language);
      dos.writeBoolean(sessionFlag);
      dos.writeBoolean(Screen.tutorialSeen);
      dos.writeBoolean(Screen.hintsOn);
      dos.writeBoolean(Screen.vibration);
      dos.writeBoolean(Screen.nightMode);
      dos.writeBoolean(Screen.soundOn);
      dos.writeBoolean(Screen.musicOn);

      if (saveStamp == 0) {
        saveStamp = System.currentTimeMillis();
      }
      dos.writeLong(saveStamp);
    }
    dos.writeBoolean(inGame);
    dos.writeLong(Midlet.currentTime);
    dos.writeInt(Defaults.day);
    dos.writeInt(Defaults.turn);
    dos.writeLong(money);
    dos.writeShort(nameCount);
    for (int f = 0; f < nameCount; f++) {
      byte[] nameBytes = playerNames[f].getBytes();
      dos.writeByte(nameBytes.length);
      dos.write(nameBytes);
    }
    Inventory.writeList(dos, Inventory.owned);
    // The unlocked lists are written flat: first their total entry count, then (list key, entry
    // key, value as a short) for each entry. Inventory.readAll reads this part back.
    int itemTotal = 0;
    for (int loc = 0; loc < Inventory.unlocked.count; loc++) {
      byte key = Inventory.unlocked.keys()[loc];
      ItemList il = (ItemList) Inventory.unlocked.get(key);
      itemTotal += il.count;
    }
    dos.writeInt(itemTotal);
    for (int loc = 0; loc < Inventory.unlocked.count; loc++) {
      byte key = Inventory.unlocked.keys()[loc];
      ItemList il = (ItemList) Inventory.unlocked.get(key);
      for (int e = 0; e < il.count; e++) {
        byte subKey = il.keys()[e];
        int v = il.getValue(subKey);
        dos.write(key);
        dos.write(subKey);
        dos.writeShort(v);
      }
    }
    world.saveState(dos);
    Stats.save(dos);
    Achievements.save(dos);
    Defaults.saveState(dos);
    savedProfileBits = GameClient.profileBits[0];
    dos.writeInt(savedProfileBits);
    Ratings.save(dos);
  }

  /**
   * Reads a record written by save or by an older format. The settings block is read before the
   * version is checked, so the caller must pass the same worldChanged as at save time. Every
   * failure is rethrown unchanged.
   */
  public static void load(DataInputStream dis, boolean worldChanged) {
    try {
      byte ver = dis.readByte();
      if (worldChanged) {
        Screen.language = dis.readByte();
        sessionFlag = dis.readBoolean();
        Screen.tutorialSeen = dis.readBoolean();
        Screen.hintsOn = dis.readBoolean();
        Screen.vibration = dis.readBoolean();
        Screen.nightMode = dis.readBoolean();
        Screen.soundOn = dis.readBoolean();
        Screen.musicOn = dis.readBoolean();
        if ((saveStamp = dis.readLong()) == 0) {
          saveStamp = System.currentTimeMillis();
        }
      }
      loadedFromServer = false;
      if (ver > 3) {
        throw new Exception("RMS: " + ver + "> max sup.: " + 3);
      } else if (ver == 0) {
        loadV0(dis);
      } else if (ver == 1) {
        loadV1(dis, worldChanged);
      } else if (ver == 2) {
        loadV2(dis, worldChanged);
      } else if (ver == 3) {
        loadV2(dis, worldChanged);
        Ratings.load(dis);
      } else {
        throw new Exception("RMS not sup.: " + ver);
      }
      long diff;
      // A negative difference means the device clock is now earlier than at the last save; the
      // garden is moved by that amount.
      if ((diff = (Midlet.currentTime - lastPlayTime)) < 0) {
        CellList.adjustTime(-diff);
      }
      // Clock went back more than 90 minutes since the last save.
      if (diff < -5400000L) {
        for (int i = 0; i < world.screens.length; i++) {
          GameScreen screen;
          if ((screen = world.screens[i]).getCells() != null) {
            screen.getCells().lastSeen = Midlet.currentTime;
          }
        }
        // Bit 3 makes the clock warning appear once per profile.
        if (!GameClient.testBit(3)) {
          GameClient.setBit(3, true);
          Alert.show(new Alert(Alert.KIND_RECORD));
        }
      }
    } catch (Throwable ex) {
      throw rethrow(ex);
    }
  }

  /**
   * Reads the fields shared by all versions. Player names are length-prefixed byte strings, and a
   * level of another kind than the current one sets resetPending.
   */
  private static void loadV0(DataInputStream dis) {
    try {
      lastPlayTime = dis.readLong();
      Defaults.day = dis.readInt();
      Defaults.turn = dis.readInt();
      setMoney(dis.readLong());
      nameCount = dis.readShort();
      for (int i = 0; i < nameCount; i++) {
        byte[] nameBytes = new byte[dis.readByte()];
        dis.read(nameBytes, 0, nameBytes.length);
        playerNames[i] = new String(nameBytes);
      }
      ItemList il;
      // The owned list is replaced only by a non-empty one, so an empty saved list keeps the
      // current contents.
      if (((il = Inventory.readList(dis)) != null) && (il.count > 0)) {
        Inventory.owned = il;
      }
      Inventory.readAll(dis);
      BuildingSet savedLevel;
      if ((savedLevel = (BuildingSet) Level.load(dis)) != null) {
        // A saved level of kind 20 is refused unless the big greenhouse is allowed.
        if ((savedLevel.kind == 20) && !Screen.bigGreenhouseAllowed) {
          throw new Exception("Big greenhouse not supported.");
        }
        if ((world != null) && (world.kind != savedLevel.kind)) {
          resetPending = true;
        }
        world = savedLevel;
      }
      // If Level.load returned null, savedLevel is null here and the loop below throws; the caller
      // turns that into a failed load.
      // Drop units that lie outside the screen.
      for (int i = 0; i < savedLevel.screens.length; i++) {
        GameScreen screen = savedLevel.screens[i];
        for (int m = 0; m < screen.units.count; m++) {
          Level unit = (Level) screen.units.items()[m];
          // A unit counts as outside when any edge leaves the screen; for example, posX 170 with
          // sizeW 10 on a 176-wide screen ends at 180 and is dropped.
          if ((unit.posX < 0) || (unit.posY < 0) || ((unit.posX + unit.sizeW) > Screen.width) || ((unit.posY + unit.sizeH) > Screen.height)) {
            Inventory.discard(unit);
            screen.units.remove(unit);
            // remove shifts the following units down, so the same index is checked again.
            m--;
          }
        }
      }
      Stats.load(dis);
      Achievements.load(dis);
      Defaults.loadState(dis);
    } catch (Throwable ex) {
      throw rethrow(ex);
    }
  }

  private static void loadV1(DataInputStream dis, boolean worldChanged) {
    try {
      // A record saved with inGame true is refused here before any game data is read.
      if (loadedFromServer = dis.readBoolean()) {
        throw new Exception("alreadyLoadedFromServer");
      }
      loadV0(dis);
    } catch (Throwable ex) {
      throw rethrow(ex);
    }
  }

  private static void loadV2(DataInputStream dis, boolean worldChanged) throws IOException {
    loadV1(dis, worldChanged);
    // The profile bits follow the version 1 data and overwrite GameClient's first word.
    savedProfileBits = dis.readInt();
    GameClient.profileBits[0] = savedProfileBits;
  }

  /**
   * Clears progress, money, world and inventories, reloads the catalogue and resets Defaults. It
   * sets resetPending so that the next update shows the reset message.
   */
  public static void resetAll() {
    Defaults.day = 0;
    Defaults.turn = 0;
    setMoney(0);
    world = null;
    resetPending = true;
    Inventory.temp.count = 0;
    Inventory.owned.count = 0;
    Catalog.upgrades = null;
    Catalog.load();
    Defaults.reset();
    Defaults.flush();
  }

  /**
   * Returns a score of 0 to 1,000,000 from three parts: growth of each screen's cells divided by
   * the cheapest catalogue price, 10 points per unit yield capped by the rewards and the world's
   * maximum nutrition, and a tenth of Stats.points.
   */
  public static int computeScore() {
    if (world == null) {
      return 0;
    }
    long difficultyScale = -1L;
    for (int i = 0; i < Catalog.prices.count; i++) {
      byte k = Catalog.prices.keys()[i];
      long v = Catalog.prices.getValue(k);
      if ((difficultyScale == -1L) || (difficultyScale > v)) {
        difficultyScale = v;
      }
    }
    long growthScore = 0L;
    for (int i = 0; i < world.screens.length; i++) {
      CellList cells;
      if ((cells = world.screens[i].getCells()) != null) {
        // For example, level 2, yield 50 and defense 100 with a cheapest price of 5 give 2 * 20 *
        // 50 * 100 / 100 / 5 = 400.
        growthScore += cells.getLevel() * 20 * cells.getYield() * cells.getDefense() / 100L / difficultyScale;
      }
    }
    long structureScore = 0;
    for (int i = 0; i < world.screens.length; i++) {
      GameScreen g = world.screens[i];
      for (int m = 0; m < g.getUnitCount(); m++) {
        byte key = g.getUnits().keys()[m];
        structureScore += 10L * ((Level) g.getUnits().get(key)).getYield();
      }
    }
    long abilityCount = 0L;
    for (int i = 0; i < Catalog.rewards.count; i++) {
      byte key = Catalog.rewards.keys()[i];
      abilityCount += Catalog.rewards.getValue(key);
    }
    // The cap is 10 × the sum of the reward values × the maximum nutrition.
    long maxStructureScore = 10L * abilityCount * world.getMaxNutrition(false, false);
    if (structureScore > maxStructureScore) {
      structureScore = maxStructureScore;
    }
    long points = growthScore + structureScore + Stats.points / 10L;
    if (points > 1000000L) {
      points = 1000000L;
    }
    return (int) points;
  }

  /**
   * Resets the Stats, Achievements and Ratings records.
   */
  public static void saveAll() {
    Stats.reset();
    Achievements.reset();
    Ratings.reset();
  }

  public static void requestRedraw() {
    needsRedraw = true;
  }

  public static void flushProfile() {
    final boolean doDelete = false;
    GameClient.saveRecords(doDelete);
  }

  /**
   * Shows a titled text screen. The text is laid out 20 pixels narrower than the screen, leaving
   * room for two lines of title and bar. Going to 15 keeps the current screen as the one to return
   * to.
   */
  private static void openDialog(Label label, Label option) {
    titleLabel = label;
    optionLabel = option;
    option.place(Screen.width - 20, Screen.height - 20 - (Label.lineHeight << 1));
    setScreen((byte) 15, null);
    needsRedraw = true;
  }

  private static Label messageLabel = null;

  // Lays out the number prompt and opens the input screen.
  private static void showBonusLayout() {
    labels[30].place(Screen.width - (Label.charWidth << 1), 0);
    // place returns the number of lines, so this is the prompt's height in pixels.
    int panelHeight = labels[30].place(labels[30].width, 0) * Label.lineHeight;

    int mid = Screen.height >> 1;
    // The prompt ends half a line above the middle when it fits there, otherwise it starts 2
    // pixels from the top. For example, height 208, lineHeight 14 and 3 lines give a bottom of 97
    // and a top of 55.
    if (mid - (Label.lineHeight >> 1) >= panelHeight) {
      scrollBottom = (mid - (Label.lineHeight >> 1));
      scrollTop = (scrollBottom - panelHeight);
    } else {
      scrollTop = 2;
      scrollBottom = (2 + panelHeight);
    }
    setScreen((byte) 110, null);
  }

  /**
   * labelAt(113), for instance, is labels[191].
   */
  public static Label labelAt(int j) {
    return labels[j + 78];
  }

  private static Label moneyLabel = null;

  /**
   * The label is rebuilt only after setMoney has dropped it, so repeated draws reuse one layout.
   */
  public static Label getMoneyLabel() {
    if (moneyLabel == null) {
      moneyLabel = new Label(formatMoney(money));
    }
    return moneyLabel;
  }

  public static long getMoney() {
    return money;
  }

  private static void setMoney(long m) {
    money = m;
    moneyLabel = null;
  }

  public static void addMoney(long a) {
    setMoney(money + a);
  }

  private static Label bonusLabel = null;

  /**
   * Builds the purchase menu for the overlay: one entry per slot text, plus labels[39] while a
   * name slot is free. Entries whose text is "0" are disabled, and screens up to 130 pixels high
   * get a lower, shorter menu.
   */
  public static void buildSlotMenu() {
    if (nameCount < playerNames.length) {
      slotMenu = new Menu(new Label[] { new Label(Texts.strings[0]), new Label(Texts.strings[1]), new Label(Texts.strings[2]), labels[39] });
    } else {
      slotMenu = new Menu(new Label[] { new Label(Texts.strings[0]), new Label(Texts.strings[1]), new Label(Texts.strings[2]) });
    }
    slotMenu.setTitle(labelAt(85));
    if (Screen.height > 130) {
      slotMenu.setOrigin(Screen.width, (short) (Screen.height >> 1));
      slotMenu.layout((short) -1, (short) (32 + (Label.lineHeight << 2)));
    } else {
      slotMenu.setOrigin(Screen.width, (short) ((Screen.height << 1) / 3));
      slotMenu.layout((short) -1, (short) (Label.lineHeight * 3));
    }
    bonusSlot = 3;
    for (int i = 0; i < Texts.strings.length; i++) {
      if ((Texts.strings[i].length() == 1) && (Texts.strings[i].charAt(0) == '0')) {
        slotMenu.setItemEnabled(i, false);
      }
    }
    slotMenu.measure();
    slotMenu.layoutItems();
  }

  /**
   * Opens the overlay with labelAt(427) and the formatted amount still missing to reach target,
   * remembering the Defaults mode to return to.
   */
  public static void showBonus(long target) {
    returnScreen = Defaults.mode;
    bonusLabel = new Label("");
    bonusLabel.append(labelAt(427));
    String delta = formatMoney(target - money);
    bonusLabel.append(new Label(" " + delta));
    // place returns the line count; centring follows. For example, 2 lines of 14 on a 208-high
    // screen give (208 - 28) / 2 = 90.
    overlayY = (bonusLabel.place(Screen.width - (Label.charWidth << 2), Screen.height) * Label.lineHeight);
    overlayY = (Screen.height - overlayY) >> 1;
    Defaults.setMode((byte) 9);
    overlayMode = 1;
    overlayPending = true;
  }

  /**
   * Scales by the multiplier and drops the fraction; for example, amount 3 with multiplier 150
   * gives 450 / 100 = 4, shown as "4 sim" with the default symbol.
   */
  public static String formatMoney(long amount) {
    long val = amount * multiplier;
    String whole = "" + (val / 100);
    return prefixCurrency ? whole + currencySymbol : currencySymbol + whole;
  }

  /**
   * Handles input for the overlay opened by showBonus. In mode 1 a key press moves to the slot
   * menu (mode 0). In mode 0 a press on an enabled entry buys, or opens the number prompt for the
   * bonus slot. The back key in either mode restores the saved Defaults mode and InputState.
   */
  public static void updateOverlay() {
    slotMenu.update();
    if (overlayMode == 0) {
      if (DebugControls.anyKeyPressed) {
        DebugControls.resetAll();
        if (!slotMenu.isItemEnabled(slotMenu.getSelected()))
          return;
        firstRun = true;
        if ((selectedSlot = (byte) slotMenu.getSelected()) == bonusSlot) {
          showBonusLayout();
        } else {
          // A purchase goes to the request popup and restores the saved Defaults mode at once.
          Texts.openUrl(Texts.levelNames[selectedSlot], Texts.fallbackName);
          setScreen((byte) 108, null);
          Defaults.setMode(returnScreen);
          returnScreen = -1;
        }
        needsRedraw = true;
      } else if (DebugControls.modifierHeld) {
        DebugControls.resetAll();
        overlayPending = false;
        InputState.value = InputState.defaultValue;
        Defaults.setMode(returnScreen);
        returnScreen = -1;
        needsRedraw = true;
      }
    } else if (overlayMode == 1) {
      if (DebugControls.anyKeyPressed) {
        DebugControls.resetAll();
        slotMenu.setTitle(labelAt(85));
        slotMenu.setCursor(0);
        overlayMode = 0;
        needsRedraw = true;
      } else if (DebugControls.modifierHeld) {
        DebugControls.resetAll();
        InputState.value = InputState.defaultValue;
        Defaults.setMode(returnScreen);
        returnScreen = -1;
        overlayPending = false;
        needsRedraw = true;
      }
    }
  }

  /**
   * Draws the overlay for the current overlayMode. On screens over 130 pixels high the score icon
   * is drawn with the money below it; on lower screens the money sits left of the amount.
   */
  public static void drawOverlay(Graphics graphics) {
    paintBackground(graphics);

    if (overlayMode == 0) {
      int py = Label.padding >> 1;
      labelAt(3).draw(graphics, -199, py);
      py += Label.lineHeight;
      int sw = 0;
      int mw;
      if (Screen.height > 130) {
        HudStats.scoreIcon.frame = 5;
        HudStats.scoreIcon.x = ((Screen.width - 54) >> 1) - 32;
        HudStats.scoreIcon.y = py;
        HudStats.scoreIcon.paint(graphics);
        sw = (54 - Label.lineHeight) >> 1;
        mw = (Screen.width + 54) >> 1;
      } else {
        mw = (Screen.width + getMoneyLabel().getWidth()) >> 1;
      }
      if (slotMenu.isItemEnabled(slotMenu.getSelected())) {
        // The bonus slot always shows 10; other slots take their amount from Catalog.bonusTable.
        int dm = slotMenu.getSelected() == bonusSlot ? 10 : Catalog.bonusTable[slotMenu.getSelected()];
        Label.drawText(graphics, "+ " + formatMoney(dm), mw + Label.charWidth - 32, py + sw);
      }
      int mx;
      if (sw > 0) {
        py += 54;
        mx = (Screen.width - getMoneyLabel().getWidth()) >> 1;
      } else {
        mx = mw - (32 + getMoneyLabel().getWidth());
      }
      getMoneyLabel().draw(graphics, mx, py);
      if (slotMenu.isItemEnabled(slotMenu.getSelected())) {
        slotMenu.paint(graphics);
      }
      drawHud(graphics, 9, -1, 10);
    } else if (overlayMode == 1) {
      bonusLabel.drawScaled(graphics, (Label.charWidth << 1), overlayY, Screen.width - (Label.charWidth << 2));
      drawHud(graphics, 9, -1, 10);
    }
  }

  // ---- The garden (run by Defaults) ----
  public static BuildingSet world = null;
  // The toolbar: frames 0 to 4 the buttons, 5 the fader, 6 the strip.
  public static AnimatedSprite tiles = null;
  public static java.util.Random random = new java.util.Random();
  public static ItemList critters = new ItemList((byte) 1, (byte) 5, 8);
  // These fly across the whole greenhouse: their x counts from the first screen's left edge.
  public static ItemList effects = new ItemList((byte) 1, (byte) 5, 4);
  // The last change of screen went to the left.
  public static boolean reverse = false;
  // The day's deliveries (Mission.randomize) and the minute of the last draw.
  public static long dayStart = -1;
  public static long minuteStart = -1;
  public static int dayCount = 0;
  // When the frog last came; 0 starts the wait for the next one anew.
  public static long lastAction = 0;
  // When the frog appeared.
  public static long startTime = 0;
  // The hint animations, by CellList.shape.
  public static AnimatedSprite[] shapes = null;

  // Moves the garden on by that many growth ticks, as if their time had passed.
  public static void addTicks(long ticks) {
    // For example, 3 ticks move the garden by 3 × CellList.frameTime.
    CellList.adjustTime(ticks * CellList.frameTime);
  }

  // A picked cell of that kind is sold when it has a price; (x, y) is its place on the plant.
  public static boolean canPlace(int x, int y, byte kind) {
    // Despite the name it sells: a kind with a price adds that price to the money and to
    // Stats.points and returns true; a kind without one returns false.
    if (Catalog.prices.get(kind) == null) {
      return false;
    }
    int price = Catalog.prices.getValue(kind);
    addMoney(price);
    Stats.points += price;
    return true;
  }

  // Appends b to a on a line of its own; without a, b starts a new text.
  public static Label append(Label a, Label b) {
    return a == null ? new Label("").append(b) : a.append(new Label(" ^")).append(b);
  }

  // Rethrows any throwable unchanged without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is erased at run time, so callers write throw rethrow(ex) and the original
    // throwable passes through, checked or not.
    throw (T) thrown;
  }
}
