/*
 * Runs the game's online profile screens: registering a player, picking an avatar, uploading and
 * downloading the saved game, and showing best-player lists, all as a small state machine keyed by
 * screenState. update() runs once per frame; it first finishes any completed request, turning
 * errorCode and the server's subState into a follow-up screen, then handles keys for the current
 * screen, while paint() draws the same screen ids. sendRequest() serialises an operation into
 * requestBody and starts run() on a new thread, which posts it over HTTP, reads an error code and
 * a length-prefixed body, and hands that to parseResponse(). Static fields are shared between the
 * worker thread and the frame loop, with requestInFlight and requestType as the handshake. init()
 * must run before update() or paint(), and profile data and the avatar sheet persist in two record
 * stores through saveRecords() and loadRecords().
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import phone.Midlet;

public final class GameClient
  implements java.lang.Runnable
{
  /**
   * Read once when the class initialises; each request opens a fresh connection to this address.
   */
  private static String serverUrl = Game.ratingsUrl;
  /**
   * Written first in every request body, ahead of the operation code.
   */
  private static int version = 23;
  public static int userId = 0;
  public static int clientScore = 100;
  /**
   * Stays 1 unless init() finds an application property that parses as an int.
   */
  private static int providerCode = 1;
  /**
   * Rank of the first list entry, stored one above the value the server sends, so a server value
   * of 0 labels the rows "1.", "2." and so on.
   */
  private static int rankBase = 0;
  /**
   * Number of list entries parsed from the last list response, capped at 10 so they fit profile
   * slots 1..10.
   */
  private static int entryCount = 0;
  /**
   * Static so that closeConnection(), called on the frame thread, can close the connection while
   * run() is blocked on it.
   */
  private static HttpConnection connection = null;
  /**
   * Operation code of the last request; a nonzero value while requestInFlight is false means a
   * finished response that update() has not handled yet, and update() sets it back to 0 once it
   * has.
   */
  private static int requestType = 0;
  /**
   * 0 means success; run(), parseResponse(), closeConnection() and the timeout in update() set
   * other codes, and update() picks the status title from the value.
   */
  private static int errorCode = 0;
  /**
   * First int of the response body, read by parseResponse(); update() switches on it to choose the
   * follow-up screen.
   */
  private static int subState = 0;
  /**
   * Set after a successful download (operation 70) so that update() sends operation 60 in the same
   * frame; sendRequest(60) clears it again.
   */
  private static boolean pendingSave = false;
  /**
   * Set by sendRequest(60) when it runs because of pendingSave, so the success handling for that
   * upload skips wiping the stored profile and resetting the game.
   */
  private static boolean skipSave = false;
  private static byte[] requestBody = null;
  private static byte[] responseBody = null;
  /**
   * Raised by sendRequest() before the thread starts and cleared at the end of run() or by
   * closeConnection(); update() shows the cancel screen for as long as it is set.
   */
  public static boolean requestInFlight = false;
  /**
   * Start of the running request, used for the two-minute timeout in update(); 0 turns the check
   * off.
   */
  private static long requestStartTime = 0L;
  private static boolean unusedFlag = false;
  /**
   * Screen that the status screen (105) and the link prompt (109) return to, together with
   * activeMenu and menuCursor.
   */
  private static byte nextState = 100;
  private static Menu activeMenu = null;
  private static byte menuCursor = 0;
  /**
   * Screen that the list screen (103) returns to on the back key, paired with activeMenu and
   * menuCursor.
   */
  private static byte pendingState = 0;
  /**
   * Player name drawn above the avatar on the main screen; set to null whenever the profile
   * changes, and paint() rebuilds it lazily.
   */
  private static Label labelPlayerName = null;
  /**
   * Title drawn at the top of the list screen.
   */
  private static Label pendingLabel = null;
  private static Label gridTitle = null;
  /**
   * Name, password and age editors in that order; activeField equal to fields.length selects the
   * gender toggle row below them.
   */
  private static InputField[] fields = null;
  private static int activeField = 0;
  /**
   * savedName, savedAge and isMale prefill the registration form; loadRecords(false) copies them
   * from the stored profile, and -1 for the age means none.
   */
  private static String savedName = "";
  private static short savedAge = -1;
  private static boolean isMale = true;
  private static Menu toggleMenu = null;
  /**
   * Current screen id; update() and paint() both switch on the same values from 100 to 110.
   */
  private static byte screenState = 100;
  private static Menu currentMenu = null;
  private static Menu mainMenu = null;
  private static Menu confirmMenu = null;
  private static Menu statusMenu = null;
  private static Menu slotMenu = null;
  private static Menu rankMenu = null;
  private static Label[] labels = null;
  private static GameClient instance = null;
  private static boolean saveRequested = false;
  // profiles; index 0 is the local player, 1..10 hold the best players list
  private static String[] profileNames = new String[11];
  /**
   * Password, gender, dirty and loaded flags exist only for the local player, so these arrays have
   * one element each.
   */
  private static String[] profilePasswords = new String[1];
  private static short[] profileAges = new short[11];
  private static boolean[] profileIsMale = new boolean[1];
  private static int[] profileExists = new int[11];
  private static int[] profileAvatars = new int[11];
  private static int[] profileScores = new int[11];
  private static int[] profileLevels = new int[11];
  /**
   * Up to 32 flag bits per profile; paint() draws bits 0..7 as medal icons.
   */
  public static int[] profileBits = new int[11];
  private static boolean[] profileDirty = new boolean[1];
  private static boolean[] profileLoaded = new boolean[1];
  private static int profileIndex = 0;
  /**
   * Value sent by the server with the avatar sheet, persisted and echoed in every request trailer.
   */
  private static int sessionCount = 0;
  /**
   * Raw bytes of the avatar sheet, held only between a download and saveRecords(true), which
   * writes them to the store and drops them.
   */
  private static byte[] imageBytes = null;
  /**
   * Sheet of cellWidth by cellHeight cells, numbered left to right and wrapping into rows: cell n
   * is at x = (n*cellWidth) % imageWidth and y = (n*cellWidth / imageWidth)*cellHeight. With a
   * 100-pixel-wide sheet and 20-pixel cells, cell 7 sits at x 40 in the second row.
   */
  private static Image avatarImage = null;
  private static int cellWidth = 0;
  private static int cellHeight = 0;
  /**
   * Number of cells in the sheet; cell 0 is shown for entries with an out-of-range avatar but
   * cannot be picked in the grid, which starts at 1.
   */
  private static int cellCount = 0;
  /**
   * Sent in each request trailer and reset to 0 after every response except those of list
   * operations 80 to 85.
   */
  public static int hintCount = 0;
  /**
   * Persisted with the profile; resetProfiles() sets it to the identity order 0, 1, 2, 3.
   */
  public static int[] slotOrder = new int[4];
  private static String linkUrl = "";
  private static String linkText = "";
  private static Label confirmLabel = null;
  /**
   * linkPending limits the server link prompt to once per run of the application, linkShowing is
   * true while the prompt is on screen, and linkOpened (persisted) stops a link the player already
   * opened from being offered again.
   */
  private static boolean linkPending = true;
  private static boolean linkShowing = false;
  private static boolean linkOpened = false;
  /**
   * First visible row of the list screen; update() moves it freely and paint() clamps it to the
   * list.
   */
  private static int scrollOffset = 0;
  /**
   * One row per list entry, holding the rank, name and score labels; rankBits holds the matching
   * medal bits.
   */
  private static Label[][] rankRows = null;
  private static int[] rankBits = null;
  // avatar grid state
  private static int selectedSlot = 1;
  /**
   * Cursor and viewport of the avatar grid: gridRow and gridCol are the cursor, scrollTop is the
   * first visible row, and the rest are computed by layoutGrid().
   */
  private static int gridRow = 0;
  private static int gridCol = 0;
  private static int scrollTop = 0;
  private static int gridRows = 1;
  private static int gridCols = 1;
  private static int visibleRows = 1;
  private static int gridLeft = 0;
  private static int gridTop = 0;
  private static int scrollBarX = 0;

  private GameClient()
  {

  }

  /**
   * Builds every menu and form for these screens; it must run after Game has created its labels,
   * and it reads the persisted profile state (profileExists, savedName, savedAge, isMale), so a
   * stored profile has to be loaded first for the form to be prefilled.
   */
  public static void init()
  {
    labels = Game.labels;
    final String prop;
    // The provider property replaces the default only when present and numeric; parse failures are
    // ignored and leave 1.
    if ((null == (prop
        = Midlet.instance
            .getAppProperty("Provider-Code"))) || ("" == prop))
    {
      // no provider code supplied
    }
    else
    {
      try
      {
        providerCode = Integer.parseInt(prop);
      }
      catch (final Exception ignore)
      {
      }
    }
    instance = new GameClient();

    // The item order matters: update() maps getSelected() values 0 to 6 on this menu directly to
    // actions.
    currentMenu = mainMenu = new Menu(new Label[] {
          labels[45],
            labels[46],
                labels[47],
              labels[48],
            labels[49],
          labels[50],
        labels[51]
      });
    rankMenu = new Menu(new Label[] {
      labels[75],
        labels[76],
      labels[77]
        });
    rankMenu.setTitle(labels[50]);
    rankMenu.layout((short) -1, (short) -2);
    // With a registered profile the first item, which opens the registration form, is disabled and
    // the cursor starts on the second.
    if (profileExists[0] != 0)
    {
      mainMenu.setItemEnabled(0, false);
      mainMenu.setCursor(1);
    }
    mainMenu.layout((short) -1, (short) -2);
    confirmMenu = new Menu(new Label[] {
      labels[12]
        });
    confirmMenu.setTitle(labels[52]);
    confirmMenu.layout((short) -1, (short) -2);
    statusMenu = new Menu(new Label[] {
      labels[13]
        });
    statusMenu.layout((short) -1, (short) -2);
    slotMenu = new Menu(new Label[] {
      labels[9],
        labels[10]
          });
    slotMenu.layout((short) -1, (short) -2);
    gridTitle = labels[54];

    // The fields are indexed name, password, age; the submit check in update() and the captions
    // drawn in paint() rely on that order.
    fields = new InputField[3];
    fields[0] = new InputField(savedName, Screen.width >> 1, 8, false);
    fields[1] = new InputField("", Screen.width >> 1, 8, false);
    // The age field is prefilled only with a positive stored age, so -1 leaves it empty.
    fields[2] = new InputField((savedAge > 0) ? ("" + savedAge) : "",
        Label.lineHeight * 3, 2, true);
    toggleMenu = new Menu(new Label[] { labels[74] });
    // Toggle state 0 stands for male and 1 for female, matching how update() sets isMale from
    // getValue(0).
    toggleMenu.setItemLabels(0, new Label[] { labels[71], labels[72] });
    if (!isMale)
    {
      toggleMenu.setItemState(0, 1);
    }
    System.gc();
  }

  /**
   * Screens with a null menu read the key flags themselves, because update() only tracks
   * currentPressed when a menu is set.
   */
  private static void setScreen(final byte screenId, final Menu menu)
  {
    screenState = screenId;
    currentMenu = menu;
  }

  /**
   * Called once per frame; it first handles the network side (link prompt, running request,
   * finished response, chained upload) and then the input for screenState, and it clears leftover
   * key flags at the end.
   */
  public static void update()
  {
    Game.needsRedraw = true;
    // While the link prompt is up, finished responses stay queued in requestType until the prompt
    // is dismissed; input is still handled below.
    if (!linkShowing)
    {
      // show the server-provided link once, when idle
      if (linkPending && !linkOpened
          && !requestInFlight && (0 == errorCode)
          && !linkUrl.equals("") && !linkText.equals(""))
      {
        DebugControls.resetAll();
        // The current screen is saved in nextState and activeMenu so that dismissing the prompt
        // returns to it.
        activeMenu = currentMenu;
        nextState = screenState;
        confirmLabel = new Label(linkText + " " + linkUrl);
        confirmLabel.place(Screen.width - (Label.padding << 1), 0);
        confirmLabel.place(confirmLabel.width, 0);
        setScreen((byte) 109, null);
        // Clearing linkPending keeps the prompt from opening again on later frames of this run.
        linkPending = false;
        linkShowing = true;
        return;
      }
      // The cancel screen is reselected every frame, with its cursor on its only item, for as long
      // as the request runs.
      if (requestInFlight)
      {
        setScreen((byte) 104, confirmMenu);
        confirmMenu.setCursor(0);
        // simple timeout
        if ((0 != requestStartTime)
            && ((System.currentTimeMillis() - requestStartTime) > 120000L))
        {
          requestStartTime = 0;
          errorCode = 130;
          closeConnection();
        }
      }
      else if (0 != requestType)
      {
        // request finished; dispatch response
        boolean goToTerminal = true;
        // Codes 120 and 150 get their own titles; every other code gets a generic title and arms
        // saveRequested, which lets the back key on the status screen open a fixed address and
        // exit.
        if (0 != errorCode)
        {
          if (errorCode == 120)
          {
            statusMenu.setTitle(labels[58]);
          }
          else if (errorCode == 150)
          {
            statusMenu.setTitle(labels[68]);
          }
          else
          {
            statusMenu.setTitle(labels[53]);
            saveRequested = true;
          }
          statusMenu.layout((short) -1, (short) -2);
          // A failed registration forgets the profile id, so the form must be submitted again.
          if ((requestType == 10) || (requestType == 11))
          {
            profileExists[0] = 0;
            labelPlayerName = null;
          }
          nextState = 100;
          activeMenu = mainMenu;
          menuCursor = 0;
        }
        else
        {
          switch (subState)
          {
            case 0:
            {
              // An upload that did not come from a download wipes record 1 of the profiles store
              // and resets the game; one chained after a download only clears skipSave and keeps
              // the title set by the download branch.
              if (requestType == 60)
              {
                if (skipSave)
                {
                  skipSave = false;
                }
                else
                {
                  statusMenu.setTitle(labels[69]);
                  // clear the stored profile
                  final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                  final DataOutputStream dataOut = new DataOutputStream(byteOut);
                  RecordStore store = null;
                  try
                  {
                    // The empty record overwrites record 1; if setRecord throws, for example
                    // because the record does not exist, addRecord creates it instead.
                    final byte[] data = new byte[0];
                    store = RecordStore.openRecordStore("profiles", true);
                    try
                    {
                      store.setRecord(1, data, 0, data.length);
                    }
                    catch (final Exception e)
                    {
                      try
                      {
                        store.addRecord(data, 0, data.length);
                      }
                      catch (final Exception ignore)
                      {
                      }
                    }
                  }
                  catch (final Exception ignore)
                  {
                  }
                  finally
                  {
                    try
                    {
                      if (null != store)
                      {
                        store.closeRecordStore();
                      }
                    }
                    catch (final Exception ignore)
                    {
                    }
                    try
                    {
                      dataOut.close();
                    }
                    catch (final Exception ignore)
                    {
                    }
                    try
                    {
                      byteOut.close();
                    }
                    catch (final Exception ignore)
                    {
                    }
                    System.gc();
                  }
                  Game.resetAll();
                }
                statusMenu.layout((short) -1, (short) -2);
                nextState = 100;
                activeMenu = mainMenu;
              }
              else if (requestType == 70)
              {
                // a save is sent right after loading
                pendingSave = true;
                goToTerminal = false;
                Game.needsRedraw = false;
                if (skipSave)
                {
                  skipSave = false;
                }
                statusMenu.setTitle(labels[59]);
                statusMenu.layout((short) -1, (short) -2);
                nextState = 100;
                activeMenu = mainMenu;
              }
              else if ((requestType == 80) || (requestType == 82)
                  || (requestType == 83) || (requestType == 81)
                  || (requestType == 84) || (requestType == 85))
              {
                setScreen((byte) 103, null);
                goToTerminal = false;
                if (null == avatarImage)
                {
                  loadRecords(true);
                }
                buildRankRows();
              }
              else if ((requestType == 90) || (requestType == 91))
              {
                setScreen((byte) 103, null);
                goToTerminal = false;
                if (null == avatarImage)
                {
                  loadRecords(true);
                }
                buildRankRows();
              }
              else
              {
                setScreen((byte) 100, mainMenu);
                goToTerminal = false;
              }
              break;
            }
            // subState 10 shows its title and, when a profile id exists, disables the register
            // item and sets the return target to the avatar grid if the sheet could be loaded,
            // otherwise to the main menu.
            case 10:
            {
              statusMenu.setTitle(labels[60]);
              statusMenu.layout((short) -1, (short) -2);
              if (null == avatarImage)
              {
                loadRecords(true);
              }
              if (profileExists[0] != 0)
              {
                mainMenu.setItemEnabled(0, false);
                mainMenu.setCursor(1);
                if (null != avatarImage)
                {
                  layoutGrid();
                  nextState = 102;
                  activeMenu = null;
                  selectedSlot = 1;
                }
                else
                {
                  nextState = 100;
                  activeMenu = mainMenu;
                }
                labelPlayerName = new Label(profileNames[0]);
              }
              break;
            }
            case 20:
            {
              mainMenu.setItemEnabled(0, false);
              mainMenu.setCursor(1);
              statusMenu.setTitle(labels[61]);
              statusMenu.layout((short) -1, (short) -2);
              nextState = 100;
              activeMenu = mainMenu;
              if (profileExists[0] != 0)
              {
                labelPlayerName = new Label(profileNames[0]);
              }
              break;
            }
            // subState 40 forgets the profile and sends the player back to the registration form
            // after the status screen.
            case 40:
            {
              statusMenu.setTitle(labels[62]);
              statusMenu.layout((short) -1, (short) -2);
              nextState = 101;
              activeMenu = null;
              profileExists[0] = 0;
              labelPlayerName = null;
              break;
            }
            // subState 110 or 120 chains straight into operation 90, the player's own rank;
            // returning here skips the reset below, which is safe because sendRequest() sets
            // requestType to 90 and run() clears errorCode and subState.
            case 110:
            case 120:
            {
              DebugControls.resetAll();
              // the own rank follows; back from it returns to the online menu
              pendingLabel = labels[51];
              pendingState = 100;
              activeMenu = mainMenu;
              sendRequest(90);
              return;
            }
            // 210 is also set by parseResponse() when a download has no save data or the save was
            // already loaded.
            case 210:
            {
              statusMenu.setTitle(labels[63]);
              statusMenu.layout((short) -1, (short) -2);
              nextState = 100;
              activeMenu = mainMenu;
              break;
            }
            default:
            {
              break;
            }
          }
        }
        // The reset comes after dispatch so that the same response is not handled again on the
        // next frame.
        if (goToTerminal)
        {
          setScreen((byte) 105, statusMenu);
        }
        requestType = 0;
        subState = 0;
        errorCode = 0;
      }
      if (pendingSave)
      {
        sendRequest(60);
      }
    }
    // dispatch input
    boolean currentPressed = false;
    // currentPressed is true on a frame where a select key went down; menu.update() runs only on
    // frames without one, so the item that getSelected() reads below is the one that was
    // highlighted.
    if (null != currentMenu)
    {
      currentPressed = DebugControls.anyKeyPressed || DebugControls.softKeyHeld
          || DebugControls.selectHeld;
      DebugControls.clearPressState();
      if (!currentPressed)
      {
        currentMenu.update();
      }
      else
      {
        Game.needsRedraw = true;
      }
    }
    switch (screenState)
    {
      // Main menu: items 2 and 6 send operations 20 and 90, items 3 and 4 open confirmations
      // leading to operations 60 and 70, item 5 opens the list submenu, and every item that needs
      // a profile falls back to the registration form.
      case 100:
      {
        if (currentPressed)
        {
          switch (mainMenu.getSelected())
          {
            case 0:
            {
              setScreen((byte) 101, null);
              break;
            }
            case 1:
            {
              DebugControls.resetAll();
              if (null == avatarImage)
              {
                loadRecords(true);
              }
              if (profileExists[0] != 0)
              {
                if (null != avatarImage)
                {
                  layoutGrid();
                  // The grid cursor starts on the stored avatar, where slot s sits at row
                  // (s-1)/gridCols and column (s-1)%gridCols; with 5 columns, avatar 7 gives row
                  // 1, column 1.
                  gridRow = ((selectedSlot = profileAvatars[0]) - 1) / gridCols;
                  gridCol = (selectedSlot - 1) % gridCols;
                  setScreen((byte) 102, null);
                }
              }
              else
              {
                setScreen((byte) 101, null);
              }
              break;
            }
            case 2:
            {
              if (profileExists[0] != 0)
              {
                // saving first recomputes profileScores[0] from Game.computeScore(), so operation
                // 20 sends the current score.
                saveRecords(false);
                pendingLabel = labels[51];
                sendRequest(20);
                pendingState = 100;
                activeMenu = mainMenu;
                menuCursor = (byte) mainMenu.getSelected();
              }
              else
              {
                setScreen((byte) 101, null);
              }
              break;
            }
            case 3:
            {
              if (profileExists[0] != 0)
              {
                setScreen((byte) 107, slotMenu);
                slotMenu.setTitle(labels[64]);
                slotMenu.layout((short) -1, (short) -2);
                slotMenu.setCursor(0);
              }
              else
              {
                setScreen((byte) 101, null);
              }
              break;
            }
            case 4:
            {
              if (profileExists[0] != 0)
              {
                setScreen((byte) 106, slotMenu);
                slotMenu.setTitle(labels[65]);
                slotMenu.layout((short) -1, (short) -2);
                slotMenu.setCursor(0);
              }
              else
              {
                setScreen((byte) 101, null);
              }
              break;
            }
            case 5:
            {
              setScreen((byte) 110, rankMenu);
              break;
            }
            case 6:
            {
              if (profileExists[0] != 0)
              {
                sendRequest(90);
                pendingState = 100;
                activeMenu = mainMenu;
                menuCursor = (byte) mainMenu.getSelected();
                pendingLabel = labels[51];
              }
              else
              {
                setScreen((byte) 101, null);
              }
              break;
            }
            default:
            {
              break;
            }
          }
        }
        else if (DebugControls.modifierHeld)
        {
          DebugControls.resetAll();
          Game.setScreen((byte) 8, Game.mainMenu);
          mainMenu.setCursor(0);
        }
        break;
      }
      // Registration form: the active field takes input each frame, arrows move focus through the
      // three fields and the toggle row, and the soft key validates and submits.
      case 101:
      {
        // edit fields
        for (int i = fields.length; --i >= 0;)
        {
          if (activeField == i)
          {
            fields[i].commit();
          }
        }
        // move focus; index fields.length is the toggle row
        if ((activeField < 0) || (activeField >= fields.length)
            || !InputField.isEditing())
        {
          if (DebugControls.upHeld)
          {
            DebugControls.resetAll();
            if (--activeField < 0)
            {
              activeField = fields.length;
            }
          }
          else if (DebugControls.downHeld)
          {
            DebugControls.resetAll();
            if (++activeField > fields.length)
            {
              activeField = 0;
            }
          }
        }
        // On the toggle row, select, left or right flips the gender: with isMale true the toggle
        // is set to 1, and reading it back gives isMale false.
        if (DebugControls.selectHeld || DebugControls.leftHeld || DebugControls.rightHeld)
        {
          DebugControls.resetAll();
          if (activeField == fields.length)
          {
            toggleMenu.setItemState(0, isMale ? 1 : 0);
            isMale = toggleMenu.getValue(0) == 0;
          }
        }
        else if (DebugControls.softKeyHeld)
        {
          DebugControls.resetAll();
          // Name and password must be 3 to 8 characters and the age 1 or 2; otherwise a status
          // message is shown that returns to this form.
          if ((fields[0].text.length() < 3) || (fields[0].text.length() > 8)
              || (fields[1].text.length() < 3) || (fields[1].text.length() > 8)
              || (fields[2].text.length() <= 0) || (fields[2].text.length() > 2)
             )
          {
            DebugControls.resetAll();
            statusMenu.setTitle(labels[66]);
            statusMenu.layout((short) -1, (short) -2);
            nextState = 101;
            activeMenu = null;
            setScreen((byte) 105, statusMenu);
          }
          else
          {
            try
            {
              // A non-numeric age is stored and sent as -1.
              savedAge = Short.parseShort(fields[2].text);
            }
            catch (final Exception ignore)
            {
              savedAge = -1;
            }
            // An existing profile is wiped before the new details replace it.
            if (profileExists[0] != 0)
            {
              resetProfile();
            }
            profileNames[0] = fields[0].text;
            profilePasswords[0] = fields[1].text;
            profileAges[0] = savedAge;
            profileIsMale[0] = isMale;
            // The profile id stays 0 until parseResponse() stores the one returned for operation
            // 11.
            profileExists[0] = 0;
            sendRequest(11);
          }
        }
        else if (DebugControls.modifierHeld && (DebugControls.lastKeyCode != Screen.cancelKey))
        {
          DebugControls.resetAll();
          setScreen((byte) 100, mainMenu);
        }
        if (DebugControls.anyKeyPressed || DebugControls.modifierHeld)
        {
          DebugControls.resetAll();
        }
        break;
      }
      // Avatar grid: arrows move the cursor within gridRows by gridCols; paint() computes
      // selectedSlot from the cursor and clamps it to the sheet, and a select press sends that
      // slot with operation 40.
      case 102:
      {
        if (DebugControls.upHeld)
        {
          DebugControls.upHeld = false;
          if (gridRow > 0)
          {
            --gridRow;
          }
        }
        else if (DebugControls.downHeld)
        {
          DebugControls.downHeld = false;
          if (gridRow + 1 < gridRows)
          {
            ++gridRow;
          }
        }
        else if (DebugControls.leftHeld)
        {
          DebugControls.leftHeld = false;
          if (gridCol > 0)
          {
            --gridCol;
          }
        }
        else if (DebugControls.rightHeld)
        {
          DebugControls.rightHeld = false;
          if (gridCol + 1 < gridCols)
          {
            ++gridCol;
          }
        }
        if (DebugControls.anyKeyPressed)
        {
          DebugControls.resetAll();
          profileAvatars[0] = selectedSlot;
          sendRequest(40);
        }
        else if (DebugControls.modifierHeld)
        {
          DebugControls.resetAll();
          setScreen((byte) 100, mainMenu);
          mainMenu.setCursor(1);
        }
        break;
      }
      // List screen: the offset may go out of range here, because paint() clamps it against the
      // list length each frame.
      case 103:
      {
        if (DebugControls.upHeld)
        {
          DebugControls.upHeld = false;
          --scrollOffset;
        }
        else if (DebugControls.downHeld)
        {
          DebugControls.downHeld = false;
          ++scrollOffset;
        }
        if (DebugControls.modifierHeld)
        {
          DebugControls.resetAll();
          setScreen(pendingState, activeMenu);
          if (null != activeMenu)
          {
            activeMenu.setCursor(menuCursor);
          }
        }
        break;
      }
      // The only item on the waiting screen cancels the running request.
      case 104:
      {
        if (currentPressed)
        {
          closeConnection();
        }
        break;
      }
      // The back key with saveRequested set opens a fixed address and exits the application if the
      // platform accepts it; otherwise a press returns to the saved screen.
      case 105:
      {
        if (DebugControls.modifierHeld && saveRequested)
        {
          DebugControls.resetAll();
          saveRequested = false;
          if (Midlet.openUrl("http://wap.portal.example/gprsjava/"))
          {
            Midlet.exit();
          }
        }
        else if (currentPressed)
        {
          setScreen(nextState, activeMenu);
          if (null != activeMenu)
          {
            activeMenu.setCursor(menuCursor);
          }
          linkShowing = false;
          saveRequested = false;
        }
        break;
      }
      // Confirming the download with the menu or the soft key sends operation 70; menuCursor 4
      // puts the main menu cursor back on the download item afterwards.
      case 106:
      {
        if (currentPressed)
        {
          if (slotMenu.getSelected() == 0)
          {
            sendRequest(70);
            menuCursor = 4;
          }
          else
          {
            setScreen((byte) 100, mainMenu);
          }
        }
        else if (DebugControls.softKeyHeld)
        {
          DebugControls.resetAll();
          sendRequest(70);
          menuCursor = 4;
        }
        else if (DebugControls.modifierHeld)
        {
          DebugControls.resetAll();
          setScreen((byte) 100, mainMenu);
        }
        break;
      }
      // Confirming the upload sends operation 60 with the cursor returning to item 3; pendingSave
      // is false here, so a successful upload wipes the local profile record.
      case 107:
      {
        if (currentPressed)
        {
          if (slotMenu.getSelected() == 0)
          {
            sendRequest(60);
            menuCursor = 3;
          }
          else
          {
            setScreen((byte) 100, mainMenu);
          }
        }
        else if (DebugControls.softKeyHeld)
        {
          DebugControls.resetAll();
          sendRequest(60);
          menuCursor = 3;
        }
        else if (DebugControls.modifierHeld)
        {
          DebugControls.resetAll();
          setScreen((byte) 100, mainMenu);
        }
        break;
      }
      // The soft key marks the link opened and saves before handing the address to the platform,
      // so an exit that follows does not lose the flag.
      case 109:
      {
        if (DebugControls.modifierHeld)
        {
          DebugControls.resetAll();
          linkShowing = false;
          setScreen(nextState, activeMenu);
        }
        else if (DebugControls.softKeyHeld)
        {
          DebugControls.resetAll();
          linkShowing = false;
          linkOpened = true;
          saveRecords(false);
          if (Midlet.openUrl(linkUrl))
          {
            Midlet.exit();
          }
          else
          {
            setScreen(nextState, activeMenu);
          }
        }
        break;
      }
      // List submenu: items 0, 1 and 2 send operations 82, 83 and 80, and the back target becomes
      // this submenu with its cursor kept.
      case 110:
      {
        if (currentPressed)
        {
          switch (rankMenu.getSelected())
          {
            case 0:
            {
              sendRequest(82);
              break;
            }
            case 1:
            {
              sendRequest(83);
              break;
            }
            case 2:
            {
              sendRequest(80);
              break;
            }
            default:
            {
              throw new RuntimeException("Best players: unknown action");
            }
          }
          pendingState = 110;
          activeMenu = rankMenu;
          menuCursor = (byte) rankMenu.getSelected();
          pendingLabel = labels[50];
        }
        else if (DebugControls.modifierHeld)
        {
          DebugControls.resetAll();
          setScreen((byte) 100, mainMenu);
        }
        break;
      }
      default:
      {
        break;
      }
    }
    // Key flags the current screen left set are cleared so they do not carry into the next frame.
    if (DebugControls.anyKeyPressed || DebugControls.modifierHeld)
    {
      DebugControls.resetAll();
    }
  }

  /**
   * Draws the screen chosen by screenState; it also handles touch input for the form, the grid and
   * the list, because the hit rectangles are computed here.
   */
  public static void paint(final Graphics g)
  {
    switch (screenState)
    {
      case 100:
      {
        // Below the name, the avatar and its medals (centred, the menu would cover them).
        mainMenu.layout((short) -1, (short) ((Label.lineHeight << 1) + cellHeight + 12));
        if (profileExists[0] != 0)
        {
          if (null == labelPlayerName)
          {
            labelPlayerName = new Label(profileNames[0]);
          }
          labelPlayerName.draw(g,
              (Screen.width - labelPlayerName.getWidth()) >> 1,
              Label.lineHeight >> 1);
          if (null == avatarImage)
          {
            loadRecords(true);
          }
          if (null != avatarImage)
          {
            final int xcentr = (Screen.width - cellWidth) >> 1;
            final int ypos = Label.lineHeight << 1;
            // The avatar cell is located with the sheet mapping described at avatarImage.
            ImageUtil.drawRegion(g, avatarImage,
                (cellWidth * profileAvatars[0]) % avatarImage.getWidth(),
                ((cellWidth * profileAvatars[0]) / avatarImage.getWidth()) * cellHeight,
                cellWidth, cellHeight, 0,
                xcentr, ypos, 0);
            // Two one-pixel rectangles at 2 and 1 pixels out form a double border around the
            // avatar.
            g.setColor(0xa6e4d9);
            g.drawRect(xcentr - 2, ypos - 2, cellWidth + 4, cellHeight + 4);
            g.setColor(0xa6e4d9);
            g.drawRect(xcentr - 1, ypos - 1, cellWidth + 2, cellHeight + 2);
            // one icon per set bit, centered under the avatar
            int on = 0;
            // Bits 0..7 that are set are counted first so the icon row can be centred; with bits 0
            // and 2 set, two icons take 2*(frameWidth+1) pixels.
            for (int b = 8; --b >= 0;)
            {
              if (((profileBits[profileIndex] >> b) & 0x01) == 1)
              {
                ++on;
              }
            }
            final int bx = (Screen.width - on * (Game.medalSprite.frameWidth(0) + 1)) >> 1;
            int written = 0;
            for (byte b = 0; b < 8; b++)
            {
              if (((profileBits[profileIndex] >> b) & 0x01) == 1)
              {
                // The sprite frame index equals the bit index, so each bit has its own medal
                // picture.
                Game.medalSprite.frame = b;
                Game.medalSprite.x = bx + written * (Game.medalSprite.frameWidth(0) + 1);
                Game.medalSprite.y = ypos + cellHeight;
                Game.medalSprite.paint(g);
                ++written;
              }
            }
          }
        }
        mainMenu.paint(g);
        Game.drawHudLeft(g, 7, 8);
        return;
      }
      case 101:
      {
        labels[45].draw(g,
            (Screen.width - labels[45].getWidth()) >> 1,
            Label.lineHeight >> 1);
        // Each field block is three row heights tall and the three blocks are centred vertically;
        // the toggle row starts right after them at itemY2.
        final int despY = Label.rowHeight * 3;
        final int top = Label.lineHeight + (Label.lineHeight >> 2);
        final int itemY = (Screen.height - (fields.length * despY + top)) >> 1;
        final int itemY2 = itemY + despY * 3;
        // Touch mode 2 inside a field's row, or the toggle row, moves focus there; the touch is
        // consumed only when focus actually changes.
        if (Screen.touchEnabled && !InputField.isEditing())
        {
          for (int i = fields.length; --i >= 0;)
          {
            if (DebugControls.touchMode == 2)
            {
              if ((DebugControls.touchY > itemY + despY * i + top)
                  && (DebugControls.touchY < itemY + despY * i + top + Label.rowHeight)
                  && (activeField != i))
              {
                activeField = i;
                DebugControls.touchMode = 0;
                break;
              }
              if ((DebugControls.touchY > itemY2)
                  && (DebugControls.touchY < itemY2 + Label.lineHeight)
                  && (activeField != fields.length))
              {
                activeField = fields.length;
                DebugControls.touchMode = 0;
                break;
              }
            }
          }
        }
        labels[56].draw(g,
            (Screen.width - labels[56].getWidth()) >> 1,
            itemY);
        labels[57].draw(g,
            (Screen.width - labels[57].getWidth()) >> 1,
            itemY + despY);
        labels[73].draw(g,
            (Screen.width - labels[73].getWidth()) >> 1,
            itemY + (despY << 1));
        toggleMenu.layout((short) -1, (short) itemY2);
        toggleMenu.paint(g);
        // A red frame marks focus on the toggle row, which has no editor of its own.
        if (activeField == fields.length)
        {
          g.setColor(0xff0000);
          g.drawRect(0, itemY2, Screen.width - 1, Label.lineHeight);
        }
        final int fieldY = itemY + top;
        for (int i = fields.length; --i >= 0;)
        {
          fields[i].paint(g,
              (Screen.width - fields[i].width) >> 1,
              fieldY + despY * i,
              activeField == i);
        }
        Game.drawHudLeft(g, 13, 12);
        // The active editor is drawn last so it sits on top of the form.
        if (InputField.isEditing())
        {
          fields[activeField].paintAt(g, fieldY + despY * activeField);
        }
        break;
      }
      case 102:
      {
        gridTitle.draw(g,
            (Screen.width - gridTitle.getWidth()) >> 1,
            Label.lineHeight >> 1);
        // slot 0 is not selectable
        if ((selectedSlot = gridRow * gridCols + gridCol + 1) <= 0)
        {
          selectedSlot = 1;
          gridCol = 0;
        }
        if (selectedSlot >= cellCount)
        {
          selectedSlot = cellCount - 1;
          gridCol = (cellCount - 1) % gridCols - 1;
        }
        // scrollTop follows the cursor so the cursor row is always one of the visibleRows rows on
        // screen.
        if (gridRow < scrollTop)
        {
          scrollTop = gridRow;
        }
        if (gridRow > scrollTop + visibleRows - 1)
        {
          scrollTop = gridRow - visibleRows + 1;
        }
        for (int i = 0; i < visibleRows; i++)
        {
          final int row = scrollTop + i;
          int index;
          // Cells are numbered from 1 and the loop stops at cellCount, so the last row can be
          // partial.
          for (int j = 0; (j < gridCols) && ((index = row * gridCols + j + 1) < cellCount); j++)
          {
            // Cells are spaced by a quarter of their size, the same step layoutGrid() uses.
            final short cellX = (short) (gridLeft + j * (cellWidth + (cellWidth >> 2)));
            final short cellY = (short) (gridTop + i * (cellHeight + (cellHeight >> 2)));
            ImageUtil.drawRegion(g, avatarImage,
                (cellWidth * index) % avatarImage.getWidth(),
                ((cellWidth * index) / avatarImage.getWidth()) * cellHeight,
                cellWidth, cellHeight, 0,
                cellX, cellY, 0);
            if ((row == gridRow) && (j == gridCol))
            {
              g.setColor(0xa6e4d9);
              g.drawRect(cellX - 2, cellY - 2, cellWidth + 4, cellHeight + 4);
              g.setColor(0xa6e4d9);
              g.drawRect(cellX - 1, cellY - 1, cellWidth + 2, cellHeight + 2);
            }
            if (Screen.touchEnabled)
            {
              // Touch modes 1 and 3 inside a cell move the cursor there; the choice is taken in
              // update() on the next select.
              switch (DebugControls.touchMode)
              {
                case 1:
                case 3:
                {
                  if ((DebugControls.touchX > cellX) && (DebugControls.touchX < cellX + cellWidth)
                      && (DebugControls.touchY > cellY) && (DebugControls.touchY < cellY + cellHeight))
                  {
                    DebugControls.touchMode = 0;
                    gridRow = row;
                    gridCol = j;
                  }
                  break;
                }
                default:
                {
                  break;
                }
              }
            }
          }
        }
        if (visibleRows < gridRows)
        {
          // scroll bar
          final int trackH = cellHeight * visibleRows + (cellHeight >> 2) * (visibleRows - 1);
          final int thumbH = trackH * visibleRows / gridRows;
          g.setColor(0xcdcdcd);
          g.drawLine(scrollBarX - 3, gridTop, scrollBarX - 3, gridTop + trackH);
          g.setColor(0x18191a);
          g.drawLine(scrollBarX - 3 + 1, gridTop, scrollBarX - 3 + 1, gridTop + trackH);
          g.fillRect(scrollBarX - 4, gridTop + 1 + trackH * scrollTop / gridRows, 2, thumbH);
          g.setColor(0xcdcdcd);
          g.fillRect(scrollBarX - 4 + 2, gridTop + 1 + trackH * scrollTop / gridRows, 2, thumbH);
          if (Screen.touchEnabled)
          {
            switch (DebugControls.touchMode)
            {
              case 1:
              case 3:
              {
                if ((DebugControls.touchX > scrollBarX - 10) && (DebugControls.touchX < scrollBarX + 15)
                    && (DebugControls.touchY > gridTop) && (DebugControls.touchY < gridTop + trackH))
                {
                  DebugControls.touchMode = 0;
                  // The touch offset from the thumb centre is scaled into both scrollTop and
                  // gridRow, and each is clamped to its valid range.
                  final int offset = DebugControls.touchY - (gridTop + (thumbH >> 1));
                  if ((scrollTop = (short) (offset * (gridRows - visibleRows + 1) / (trackH - thumbH)))
                      + visibleRows > gridRows)
                  {
                    scrollTop = gridRows - visibleRows;
                  }
                  if (scrollTop < 0)
                  {
                    scrollTop = 0;
                  }
                  if ((gridRow = (short) (offset * gridRows / (trackH - thumbH))) >= gridRows)
                  {
                    gridRow = gridRows - 1;
                  }
                  if (gridRow < 0)
                  {
                    gridRow = 0;
                  }
                  Game.needsRedraw = true;
                }
                break;
              }
              default:
              {
                break;
              }
            }
          }
        }
        Game.drawHudLeft(g, 7, 8);
        return;
      }
      case 103:
      {
        pendingLabel.draw(g,
            (Screen.width - pendingLabel.getWidth()) >> 1,
            Label.lineHeight >> 1);
        final int top = Label.lineHeight << 1;
        final int listHeight = Screen.height - Label.lineHeight * 3;
        final int right = Screen.width - 16;
        final int spacing = cellHeight + 5;
        // drawCount is how many rows fit, at most entryCount; the offset is then clamped so the
        // window stays inside the list, e.g. 10 entries with 6 visible allow offsets 0 to 4.
        int drawCount;
        if ((drawCount = listHeight / spacing) > entryCount)
        {
          drawCount = entryCount;
        }
        if (scrollOffset + drawCount > entryCount)
        {
          scrollOffset = entryCount - drawCount;
        }
        if (scrollOffset < 0)
        {
          scrollOffset = 0;
        }
        // texts are centered vertically against the avatar
        final int textY = (cellHeight - Label.rowHeight) >> 1;
        // Rank numbers are right-aligned against the width of the last row's number label, and
        // avatar and name start after it.
        final short prefixW = (entryCount > 0) ? rankRows[entryCount - 1][0].getWidth() : 0;
        for (int i = 0; i < drawCount; i++)
        {
          final int row = i + scrollOffset;
          final int blockY = top + i * spacing;
          final int numberX = prefixW + 7 - rankRows[row][0].getWidth();
          final int avatarX = prefixW + 7 + 2;
          final int nameX = avatarX + cellWidth + 2;
          final int scoreX = right + 6 - rankRows[row][2].getWidth() - 1;
          rankRows[row][0].draw(g, numberX, blockY + textY);
          rankRows[row][1].draw(g, nameX, blockY + textY);
          rankRows[row][2].draw(g, scoreX, blockY + textY);
          // An avatar index outside the sheet is replaced by cell 0 before drawing.
          if (profileAvatars[row + 1] >= cellCount)
          {
            profileAvatars[row + 1] = 0;
          }
          ImageUtil.drawRegion(g, avatarImage,
              (cellWidth * profileAvatars[row + 1]) % avatarImage.getWidth(),
              ((cellWidth * profileAvatars[row + 1]) / avatarImage.getWidth()) * cellHeight,
              cellWidth, cellHeight, 0,
              avatarX, blockY, 0);
          // Medals are drawn in a row under the name, one per set bit from 0 to 7.
          int written = 0;
          for (int b = 0; b < 8; b++)
          {
            if (((rankBits[row] >> b) & 0x01) == 1)
            {
              Game.medalSprite.frame = b;
              Game.medalSprite.x = nameX + written * (Game.medalSprite.frameWidth(0) + 1);
              Game.medalSprite.y = blockY + textY + Label.rowHeight;
              Game.medalSprite.paint(g);
              ++written;
            }
          }
        }
        // The scroll bar appears only when some entries are off screen; a touch on it jumps the
        // offset proportionally, clamped like above.
        if (drawCount < entryCount)
        {
          // scroll bar
          final int trackH = drawCount * spacing;
          final int thumbH = trackH * drawCount / entryCount;
          g.setColor(0xcdcdcd);
          g.drawLine(right + 6 + 4, top, right + 6 + 4, top + trackH);
          g.setColor(0x18191a);
          g.drawLine(right + 6 + 5, top, right + 6 + 5, top + trackH);
          g.fillRect(right + 6 + 3, top + 1 + trackH * scrollOffset / entryCount, 2, thumbH);
          g.setColor(0xcdcdcd);
          g.fillRect(right + 6 + 3 + 2, top + 1 + trackH * scrollOffset / entryCount, 2, thumbH);
          if (Screen.touchEnabled)
          {
            switch (DebugControls.touchMode)
            {
              case 1:
              case 3:
              {
                if ((DebugControls.touchX > right + 6 - 10) && (DebugControls.touchX < right + 6 + 15)
                    && (DebugControls.touchY > top) && (DebugControls.touchY < top + trackH))
                {
                  DebugControls.touchMode = 0;
                  if ((scrollOffset = (short) ((DebugControls.touchY - (top + (thumbH >> 1)))
                      * (entryCount - drawCount + 1) / (trackH - thumbH))) + drawCount > entryCount)
                  {
                    scrollOffset = entryCount - drawCount;
                  }
                  if (scrollOffset < 0)
                  {
                    scrollOffset = 0;
                  }
                  Game.needsRedraw = true;
                }
                break;
              }
              default:
              {
                break;
              }
            }
          }
        }
        Game.drawHudLeft(g, -1, 8);
        return;
      }
      case 104:
      {
        confirmMenu.paint(g);
        return;
      }
      case 105:
      {
        statusMenu.paint(g);
        if (saveRequested)
        {
          Game.drawHudLeft(g, -1, 4);
        }
        break;
      }
      case 106:
      case 107:
      {
        slotMenu.paint(g);
        break;
      }
      case 109:
      {
        confirmLabel.drawScaled(g,
            (Screen.width - confirmLabel.width) >> 1,
            Screen.height / 3,
            Screen.width - (Label.padding << 1));
        Game.drawHudLeft(g, 33, 13);
        return;
      }
      case 110:
      {
        rankMenu.paint(g);
        Game.drawHudLeft(g, 7, 8);
        return;
      }
      default:
      {
        break;
      }
    }
  }

  /**
   * Runs on the worker thread started by sendRequest(); it sends requestBody, parses the reply
   * into the shared statics, and clears requestInFlight last, which is when update() starts
   * treating the request as finished.
   */
  public final void run()
  {
    requestInFlight = true;
    requestStartTime = System.currentTimeMillis();
    errorCode = 0;
    subState = 0;
    DataInputStream in = null;
    DataOutputStream out = null;
    try
    {
      connection = (HttpConnection) Connector.open(serverUrl);
      connection.setRequestMethod("POST");
      out = new DataOutputStream(connection.openOutputStream());
      // Framing is a 4-byte length, the body, then a zero byte; requestBody already ends with a
      // zero byte from sendRequest(), so the stream ends with two.
      out.writeInt(requestBody.length);
      out.write(requestBody);
      out.write("\0".getBytes());
      out.flush();
      // A non-200 status becomes code 110 and the body is not read.
      if (connection.getResponseCode() != HttpConnection.HTTP_OK)
      {
        errorCode = 110;
      }
      else
      {
        in = connection.openDataInputStream();
        // The server's first int is its error code; only 0 leads to reading a body.
        errorCode = in.readInt();
      }
      System.out.println("err_code = " + errorCode);
      if (0 == errorCode) // zero means success
      {
        // A length and that many bytes follow; a stream that ends early stops the loop and keeps
        // the bytes received so far.
        final int count = in.readInt();
        if (count < 0)
        {
          throw new IOException("Invalid response length");
        }
        responseBody = null;
        System.gc();
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++)
        {
          final int b = in.read();
          if (b < 0)
          {
            break;
          }
          body.write(b);
        }
        responseBody = body.toByteArray();
        // Parsing happens here on the worker thread and writes the same statics that update() and
        // paint() read.
        parseResponse();
      }
    }
    catch (final Exception e)
    {
      e.printStackTrace();
      // Any failure becomes code 110 unless a code is already set, so a code from the server or
      // from closeConnection() is kept.
      if (errorCode == 0)
      {
        errorCode = 110;
      }
    }
    finally
    {
      try
      {
        if (null != in)
        {
          in.close();
        }
        if (null != out)
        {
          out.close();
        }
      }
      catch (final Exception ignore)
      {
      }
      try
      {
        if (null != connection)
        {
          connection.close();
        }
      }
      catch (final Exception e)
      {
        e.printStackTrace();
        if (errorCode == 0)
        {
          errorCode = 110;
        }
      }
    }
    requestInFlight = false;
  }

  /**
   * Builds the request as version, operation code, fields for that operation, then a common
   * trailer (userId, clientScore, providerCode, the first player name, sessionCount, hintCount and
   * a zero byte), and starts run() on a new thread.
   */
  private static void sendRequest(final int operation)
  {
    final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    final DataOutputStream dataOut = new DataOutputStream(byteOut);
    try
    {
      dataOut.writeInt(version);
      dataOut.writeInt(operation);
      switch (operation)
      {
        // Operation 11 carries the registration details and clears the profile id until the server
        // returns one.
        case 11:
        {
          dataOut.writeUTF(profileNames[profileIndex]);
          dataOut.writeUTF(profilePasswords[profileIndex]);
          dataOut.writeShort(profileAges[profileIndex]);
          dataOut.writeBoolean(profileIsMale[profileIndex]);
          profileExists[profileIndex] = 0;
          break;
        }
        case 20:
        {
          // Operation 20 sends the profile id, score, level and medal bits.
          dataOut.writeInt(profileExists[profileIndex]);
          dataOut.writeInt(profileScores[profileIndex]);
          dataOut.writeInt(profileLevels[profileIndex]);
          dataOut.writeInt(profileBits[profileIndex]);
          break;
        }
        case 40:
        {
          dataOut.writeInt(profileExists[profileIndex]);
          dataOut.writeInt(profileAvatars[profileIndex]);
          break;
        }
        case 60:
        {
          dataOut.writeInt(profileExists[profileIndex]);
          final ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();
          final DataOutputStream dataBufferOut = new DataOutputStream(dataBuffer);
          final byte[] data;
          // When the upload follows a download, pendingSave is consumed and skipSave set, and
          // Game.save() gets true as its third argument.
          if (pendingSave)
          {
            pendingSave = false;
            skipSave = true;
            Game.save(dataBufferOut, false, true);
            data = dataBuffer.toByteArray();
          }
          else
          {
            Game.save(dataBufferOut, false, false);
            data = dataBuffer.toByteArray();
          }
          System.out.println("Game save length = " + data.length);
          // The save bytes are length-prefixed so the receiver can tell them apart from the
          // trailer.
          dataOut.writeInt(data.length);
          dataOut.write(data);
          try
          {
            dataBufferOut.close();
          }
          catch (final Exception ignore)
          {
          }
          try
          {
            dataBuffer.close();
          }
          catch (final Exception ignore)
          {
          }
          break;
        }
        case 70:
        {
          dataOut.writeInt(profileExists[profileIndex]);
          break;
        }
        case 80:
        case 81:
        case 82:
        case 83:
        case 84:
        case 85:
        case 90:
        case 91:
        {
          dataOut.writeInt(profileExists[profileIndex]);
          // The list limit of 10 matches the ten profile slots that parseResponse() fills.
          dataOut.writeInt(10); // entry limit
          break;
        }
        default:
        {
          break;
        }
      }
      dataOut.writeInt(userId);
      dataOut.writeInt(clientScore);
      dataOut.writeInt(providerCode);
      dataOut.writeUTF(Game.playerNames[0]);
      dataOut.writeInt(sessionCount);
      dataOut.writeInt(hintCount);
      dataOut.write("\0".getBytes());
      requestBody = null;
      System.gc();
      requestBody = byteOut.toByteArray();
      try
      {
        dataOut.close();
      }
      catch (final Exception ignore)
      {
      }
      try
      {
        byteOut.close();
      }
      catch (final Exception ignore)
      {
      }
    }
    catch (final Exception e)
    {
    }
    requestType = operation;
    // In flight from here: update() must not take the request as done before run() starts.
    requestInFlight = true;
    new Thread(instance).start();
  }

  /**
   * Reads responseBody as subState, then fields that depend on requestType, then a trailer of
   * three optional blocks, each behind a boolean: a new avatar index, a new avatar sheet, and a
   * link. Any read failure sets code 140 unless 150 is already set.
   */
  private static void parseResponse()
  {
    if (responseBody == null)
    {
      return;
    }
    int ownRank = 0;
    try
    {
      final ByteArrayInputStream byteIn = new ByteArrayInputStream(responseBody);
      final DataInputStream in = new DataInputStream(byteIn);
      subState = in.readInt();
      switch (requestType)
      {
        case 10:
        case 11:
        {
          // Registration replies carry the new profile id.
          profileExists[profileIndex] = in.readInt();
          break;
        }
        case 20:
        {
          profileLoaded[profileIndex] = true;
          break;
        }
        case 70:
        {
          // The local profile is stored before its fields are overwritten, so loadRecords(false)
          // can bring it back if the game state fails to load.
          saveRecords(false);
          profileScores[profileIndex] = in.readInt();
          profileLevels[profileIndex] = in.readInt();
          profileBits[profileIndex] = in.readInt();
          profileLoaded[profileIndex] = true;
          if (subState == 0)
          {
            final int length = in.readInt();
            // The five ints already read (subState, score, level, bits, length) take 20 bytes, so
            // the save must fit in what follows them.
            if ((length < 0) || (length > responseBody.length - 20))
            {
              throw new IOException("Invalid save length");
            }
            final byte[] temp = new byte[length];
            // the saved game starts right after the five leading ints
            System.arraycopy(responseBody, 20, temp, 0, length);
            final ByteArrayInputStream streamIn = new ByteArrayInputStream(temp);
            final DataInputStream dataIn = new DataInputStream(streamIn);
            if (length == 0)
            {
              errorCode = 0;
              subState = 210;
            }
            else
            {
              try
              {
                Game.load(dataIn, false);
              }
              catch (final Exception e)
              {
                // Depending on the exception message, pendingSave is cleared so no upload follows,
                // or the download is treated as subState 210, or it ends with code 150; the
                // failing cases also reload the stored profile.
                if ("Big greenhouse not supported.".equals(e.getMessage()))
                {
                  pendingSave = false;
                  errorCode = 150;
                  loadRecords(false);
                }
                else if ("alreadyLoadedFromServer".equals(e.getMessage()))
                {
                  errorCode = 0;
                  subState = 210;
                }
                else
                {
                  errorCode = 150;
                  loadRecords(false);
                }
              }
            }
            try
            {
              dataIn.close();
            }
            catch (final Exception ignore)
            {
            }
            try
            {
              streamIn.close();
            }
            catch (final Exception ignore)
            {
            }
            try
            {
              // The main stream is moved past the save bytes so the trailer flags that follow can
              // be read.
              in.skip(length);
            }
            catch (final Exception ignore)
            {
            }
          }
          break;
        }
        case 80:
        case 81:
        case 82:
        case 83:
        case 84:
        case 85:
        case 90:
        case 91:
        {
          // Each entry holds id, avatar, name, score, level and bits and goes into slots 1..10;
          // the entry whose id equals the local profile id gives ownRank.
          rankBase = in.readInt();
          ++rankBase;
          entryCount = in.readInt();
          if (entryCount > 10)
          {
            entryCount = 10;
          }
          final int end = entryCount + 1;
          for (int i = 1; i < end; i++)
          {
            profileExists[i] = in.readInt();
            profileAvatars[i] = in.readInt();
            profileNames[i] = in.readUTF();
            profileScores[i] = in.readInt();
            profileLevels[i] = in.readInt();
            profileBits[i] = in.readInt();
            if (profileExists[i] == profileExists[0])
            {
              ownRank = i - 1;
            }
          }
          scrollOffset = 0;
          break;
        }
        default:
        {
          break;
        }
      }
      // For own-rank requests the list opens scrolled to the player's row; paint() clamps it, so
      // own entry 7 of 10 with 6 rows visible ends at offset 4.
      if ((requestType == 90) || (requestType == 91))
      {
        scrollOffset = ownRank;
      }
      if (in.readBoolean())
      {
        profileAvatars[profileIndex] = in.readInt();
      }
      // A new sheet replaces the decoded image: the bytes are stored via saveRecords(true), and
      // avatarImage stays null until loadRecords(true) decodes it from the store.
      if (in.readBoolean())
      {
        sessionCount = in.readInt();
        cellWidth = in.readInt();
        cellHeight = in.readInt();
        cellCount = in.readInt();
        final int size = in.readInt();
        if ((size < 0) || (size > in.available()))
        {
          throw new IOException("Invalid image length");
        }
        avatarImage = null;
        imageBytes = null;
        System.gc();
        imageBytes = new byte[size];
        for (int i = 0; i < size; i++)
        {
          imageBytes[i] = (byte) in.read();
        }
        saveRecords(true);
      }
      if (in.readBoolean())
      {
        final String url = in.readUTF();
        final String caption = in.readUTF();
        // A different link or caption resets linkOpened, so the new link is offered once more.
        if (!url.equals(linkUrl)
            || !caption.equals(linkText))
        {
          linkUrl = url;
          linkText = caption;
          linkOpened = false;
        }
      }
      if ((requestType != 80) && (requestType != 82) && (requestType != 83)
          && (requestType != 81) && (requestType != 84) && (requestType != 85))
      {
        hintCount = 0;
      }
      // The profile is persisted after every successfully parsed response.
      saveRecords(false);
      return;
    }
    catch (final Exception e)
    {
      if (errorCode != 150)
      {
        e.printStackTrace();
        errorCode = 140;
      }
      return;
    }
  }

  /**
   * Called on the frame thread for a cancel or a timeout; errorCode always ends at 120 and
   * requestInFlight is cleared, whether or not closing succeeded.
   */
  private static void closeConnection()
  {
    try
    {
      if (null != connection)
      {
        connection.close();
      }
      connection = null;
    }
    catch (final Exception e)
    {
      e.printStackTrace();
      errorCode = 110;
    }
    errorCode = 120;
    requestInFlight = false;
  }

  /**
   * Clears the sheet, link, hints and slot order and resets profile 0, then reloads whatever the
   * profiles store holds over these defaults.
   */
  public static void resetProfiles()
  {
    sessionCount = 0;
    imageBytes = null;
    avatarImage = null;
    hintCount = 0;
    for (int i = 0; i < 4; i++)
    {
      slotOrder[i] = i;
    }
    linkUrl = "";
    linkText = "";
    for (int i = 0; i <= 0; i++)
    {
      profileIndex = 0;
      resetProfile();
    }
    profileDirty[0] = false;
    profileIndex = 0;
    loadRecords(false);
  }

  /**
   * Resets the profile at profileIndex to defaults; the dirty flag is set only for indexes other
   * than 0.
   */
  private static void resetProfile()
  {
    profileNames[profileIndex] = "";
    profilePasswords[profileIndex] = "";
    profileAges[profileIndex] = -1;
    profileIsMale[profileIndex] = true;
    profileExists[profileIndex] = 0;
    profileAvatars[profileIndex] = 0;
    profileScores[profileIndex] = Defaults.defaultScore;
    profileLevels[profileIndex] = 0;
    profileBits[profileIndex] = 0;
    profileDirty[profileIndex] = (0 != profileIndex);
    profileLoaded[profileIndex] = false;
  }

  /**
   * Reads record 1 of the avatars or profiles store; a missing store leaves state unchanged, while
   * any other failure becomes a RuntimeException. The layouts mirror saveRecords().
   */
  private static void loadRecords(final boolean loadAvatars)
  {
    RecordStore store = null;
    ByteArrayInputStream byteIn = null;
    DataInputStream dataIn = null;
    try
    {
      store = RecordStore.openRecordStore(
          (loadAvatars) ? "avatars" : "profiles", false);
      final byte[] data = store.getRecord(1);
      dataIn = new DataInputStream(byteIn = new ByteArrayInputStream(data));
      if (loadAvatars)
      {
        cellWidth = dataIn.readInt();
        cellHeight = dataIn.readInt();
        cellCount = dataIn.readInt();
        // The sheet bytes are length-prefixed and checked against the bytes left in the record
        // before allocating.
        final int length = dataIn.readInt();
        if ((length < 0) || (length > dataIn.available()))
        {
          throw new IOException("Invalid image length");
        }
        imageBytes = null;
        avatarImage = null;
        System.gc();

        imageBytes = new byte[length];
        for (int i = 0; i < length; i++)
        {
          imageBytes[i] = (byte) dataIn.read();
        }
        // Only the decoded image is kept; the raw bytes are dropped right after decoding.
        avatarImage = Image.createImage(imageBytes, 0, imageBytes.length);
        imageBytes = null;
        System.gc();
      }
      else
      {
        profileIndex = dataIn.readInt();
        sessionCount = dataIn.readInt();
        hintCount = dataIn.readInt();
        linkUrl = dataIn.readUTF();
        linkText = dataIn.readUTF();
        linkOpened = dataIn.readBoolean();
        for (int i = 0; i < 4; i++)
        {
          slotOrder[i] = dataIn.readInt();
        }
        for (int i = 0; i <= 0; i++)
        {
          profileNames[i] = dataIn.readUTF();
          profilePasswords[i] = dataIn.readUTF();
          profileAges[i] = dataIn.readShort();
          profileIsMale[i] = dataIn.readBoolean();
          profileExists[i] = dataIn.readInt();
          profileAvatars[i] = dataIn.readInt();
          profileScores[i] = dataIn.readInt();
          profileLevels[i] = dataIn.readInt();
          profileBits[i] = dataIn.readInt();
          profileDirty[i] = dataIn.readBoolean();
          profileLoaded[i] = dataIn.readBoolean();
          // The game state follows the profile fields in the same record.
          Game.load(dataIn, true);
        }
      }
    }
    catch (final RecordStoreNotFoundException e)
    {
      // no records stored yet
    }
    catch (final Exception e)
    {
      e.printStackTrace();
      throw new RuntimeException("RMS load error: " + e.toString());
    }
    finally
    {
      try
      {
        if (null != store)
        {
          store.closeRecordStore();
        }
      }
      catch (final Exception ignore)
      {
      }
      try
      {
        if (null != dataIn)
        {
          dataIn.close();
        }
      }
      catch (final Exception ignore)
      {
      }
      try
      {
        if (null != byteIn)
        {
          byteIn.close();
        }
      }
      catch (final Exception ignore)
      {
      }
      System.gc();
    }
    // A stored profile prefills the registration form through savedName, savedAge and isMale.
    if (!loadAvatars)
    {
      if ((profileExists[0]) != 0)
      {
        savedName = profileNames[0];
        savedAge = profileAges[0];
        isMale = profileIsMale[0];
      }
    }
  }

  /**
   * Writes the avatar sheet or the profile into record 1 of its store, falling back to addRecord
   * when setRecord fails; errors are swallowed. Saving the sheet needs imageBytes set, then also
   * saves the profile and frees the bytes.
   */
  public static void saveRecords(final boolean saveAvatars)
  {
    final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    final DataOutputStream dataOut = new DataOutputStream(byteOut);
    RecordStore store = null;
    try
    {
      if (saveAvatars)
      {
        dataOut.writeInt(cellWidth);
        dataOut.writeInt(cellHeight);
        dataOut.writeInt(cellCount);
        dataOut.writeInt(imageBytes.length);
        dataOut.write(imageBytes);
      }
      else
      {
        dataOut.writeInt(profileIndex);
        dataOut.writeInt(sessionCount);
        dataOut.writeInt(hintCount);
        dataOut.writeUTF(linkUrl);
        dataOut.writeUTF(linkText);
        dataOut.writeBoolean(linkOpened);
        for (int i = 0; i < 4; i++)
        {
          dataOut.writeInt(slotOrder[i]);
        }
        for (int i = 0; i <= 0; i++)
        {
          // The stored score is recomputed from the game on every save, so profileScores[0] always
          // matches Game.computeScore() afterwards.
          profileScores[i] = Game.computeScore();
          dataOut.writeUTF(profileNames[i]);
          dataOut.writeUTF(profilePasswords[i]);
          dataOut.writeShort(profileAges[i]);
          dataOut.writeBoolean(profileIsMale[i]);
          dataOut.writeInt(profileExists[i]);
          dataOut.writeInt(profileAvatars[i]);
          dataOut.writeInt(profileScores[i]);
          dataOut.writeInt(profileLevels[i]);
          dataOut.writeInt(profileBits[i]);
          dataOut.writeBoolean(profileDirty[i]);
          dataOut.writeBoolean(profileLoaded[i]);
          Game.save(dataOut, true, false);
        }
      }
      final byte[] bytes = byteOut.toByteArray();
      store = RecordStore.openRecordStore(
          (saveAvatars) ? "avatars" : "profiles", true);
      try
      {
        store.setRecord(1, bytes, 0, bytes.length);
      }
      catch (final Exception e)
      {
        try
        {
          store.addRecord(bytes, 0, bytes.length);
        }
        catch (final Exception ignore)
        {
        }
      }
    }
    catch (final Exception ignore)
    {
    }
    finally
    {
      try
      {
        if (null != store)
        {
          store.closeRecordStore();
        }
      }
      catch (final Exception ignore)
      {
      }
      try
      {
        dataOut.close();
      }
      catch (final Exception ignore)
      {
      }
      try
      {
        byteOut.close();
      }
      catch (final Exception ignore)
      {
      }
      System.gc();
    }
    if (saveAvatars)
    {
      saveRecords(false);
      imageBytes = null;
      System.gc();
    }
  }

  /**
   * Reads flag bits of the current profile; positions outside 0..31 read as false.
   */
  public static boolean testBit(final int position)
  {
    if ((position < 0) || (position > 31))
    {
      return false;
    }
    if (((profileBits[profileIndex] >> position) & 0x01) == 1)
    {
      return true;
    }
    return false;
  }

  /**
   * Positions outside 0..31 are ignored.
   */
  public static void setBit(final int position, final boolean value)
  {
    if ((position < 0) || (position > 31))
    {
      return;
    }
    // bits are only ever set; value is ignored
    profileBits[profileIndex] |= (1 << position);
  }

  /**
   * Builds labels for the parsed entries from profile slots 1..entryCount; with rankBase 11 the
   * rows read "11.", "12." and so on.
   */
  private static void buildRankRows()
  {
    rankRows = new Label[10][3];
    rankBits = new int[10];
    for (int i = 0; i < entryCount; ++i)
    {
      rankRows[i][0] = new Label((rankBase + i) + ".");
      rankRows[i][1] = new Label(profileNames[i + 1]);
      rankRows[i][2] = new Label(profileScores[i + 1] + "");
      rankBits[i] = profileBits[i + 1];
    }
  }

  /**
   * Fits the selectable cells into the screen with quarter-cell gaps: with a 176-pixel screen and
   * 32-pixel cells, width is 176-16-6 = 154, giving 154/40 = 3 columns and gridLeft = 8 + (154 -
   * 120)/2 = 25.
   */
  private static void layoutGrid()
  {
    final int border = cellWidth >> 2;
    final int top = Label.lineHeight << 1;
    final int width = Screen.width - (cellWidth >> 1) - 6;
    final int height = Screen.height - (Label.lineHeight << 2);
    gridCols = width / (cellWidth + (cellWidth >> 2));
    visibleRows = height / (cellHeight + (cellHeight >> 2));
    // Rows round up over the cellCount-1 selectable cells; with 13 cells and 5 columns, 12 cells
    // need 3 rows.
    gridRows = (cellCount - 1) / gridCols
      + (((cellCount - 1) % gridCols) > 0 ? 1 : 0);
    gridLeft = border
      + ((width - (cellWidth * gridCols
        + (cellWidth >> 2) * (gridCols - 1))) >> 1);
    gridTop = top;
    scrollBarX = border + width;
  }
}
