/*
 * Runs the game's menu-style screens as one state machine. The constructor picks a screen from a
 * type code and sets state. updateLayout sizes the content box and list for that state and
 * restarts the slide-in. tick advances the background, the slide, the bottom bar, text scrolling
 * and the animations. handleKey turns key codes into selection moves or a deferred action, and
 * paint draws the background, title, the state's content and the soft keys. A key only starts the
 * slide-out, and tick runs the pending action or the selected item once that ends.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {

  private byte menuType;
  /**
   * -1 shows mainMenuItems, 0 the options pairs, 1 the language list and 10 the level list. The
   * other values are text, question, score, stats and credit screens that paint dispatches on.
   * Keys, layout and tick all branch on this value, so a new state needs handling in each of them.
   */
  public byte state;
  private byte prevState;
  private byte savedLeftKey;
  private byte savedRightKey;
  private byte[] mainMenuItems;
  private byte[] levelItems;
  private byte[] optionIds;
  private byte[] languageItems;
  /**
   * Current value for each options row, parallel to optionIds and rebuilt by loadOptionValues.
   * drawMenuItems uses it to index that row's optionChoices, and being static it is shared by
   * every instance.
   */
  public static byte[] optionValues = null;
  private byte selectedIndex;
  /**
   * Counts from 0 to 21 and then restarts. Values under 10 select the first frame of the option
   * arrows and also drive how far the selection bar grows and shrinks.
   */
  private byte blinkTick;
  private byte savedSelectedIndex;
  private byte savedFirstVisibleItem;
  private byte optionCursor;
  /**
   * Soft-key labels as menuStrings indexes, with -1 meaning no key. Pressing a key copies the same
   * number into pendingAction, so the label chosen here also picks what tick runs after the
   * slide-out.
   */
  public byte leftKey;
  public byte rightKey;
  private int topMargin;
  private short bgOffset;
  private short bgWidth;
  private int contentWidth;
  private int textWidth;
  private int padding;
  private int sideMargin;
  private int bottomMargin;
  private int listHeight;
  private int availableHeight;
  private int innerWidth;
  private int contentX;
  private int contentY;
  private int menuHeight;
  private int scrollOffset;
  private int totalListHeight;
  /**
   * -1 when idle, 0 to scroll text up and 1 to scroll it down. tick moves scrollOffset 4 pixels
   * per tick while it is set, until clearScrollDirection resets it.
   */
  private byte scrollDirection;
  private boolean pulseDown;
  /**
   * Frame of the highlight band on the selected row, bouncing between 0 and 5 in drawRow;
   * pulseDown gives the direction of travel.
   */
  private int pulseOffset;
  /**
   * Pixels still to travel in the current slide. updateLayout sets it and targetSlideOffset to the
   * same start value. PHASE_IN lowers it to 0 and PHASE_OUT raises it back past the target.
   * drawMenuItems and drawContentBox both derive their positions from it.
   */
  private int slideOffset;
  /**
   * Index of the top drawn row. In the options state it counts display rows, two per option, so
   * handleKey doubles the option index before storing it here.
   */
  private byte firstVisibleItem;
  private byte maxVisibleItems;
  private int targetSlideOffset;
  /**
   * Visible height of the bottom bar, from -5 (hidden) up to the console image height. Being
   * static, its position carries over from one screen instance to the next.
   */
  private static int softKeyBarOffset;
  private byte transitionPhase;
  /**
   * Set once the bar has fully risen. States that have no slide, such as 8, leave PHASE_IN only
   * when this flag is set.
   */
  private boolean transitionDone;
  /**
   * Action code run by tick when the slide-out finishes, if actionPending is set. It is usually
   * the pressed soft key's label id, or 10 or 14 chosen by handleKey. Without a pending action,
   * tick runs the selected list item instead.
   */
  private byte pendingAction;
  private boolean actionPending;
  private int rowHeight;
  private int menuWidth;
  private int frameMiddleWidth;
  private int frameHeight;
  private int frameGap;
  private int rightMargin;
  private int rowSpacing;
  /**
   * Transition phases kept in transitionPhase: sliding in, idle (keys accepted) and sliding out.
   */
  private static byte PHASE_IN;
  private static byte PHASE_IDLE;
  private static byte PHASE_OUT;
  /**
   * Arrow sprite shared by all instances and built by the first constructor. Animations 0 and 1
   * are the option arrows, and 2 and 3 are the scroll arrows.
   */
  public static GameObject spriteCursor = null;
  private GameObject tempSprite;
  private GameController game;
  /**
   * Menu string ids of the values for each options row, looked up by row position, so entry i
   * belongs to optionIds[i]. An empty entry means the row has no values to cycle.
   */
  private byte[][] optionChoices;
  private String[] aboutLines;
  private String[] helpLines;
  private String[] questionLines;
  private String[] episodeLines;
  /**
   * Reveal step of the stats screen, raised by tick on the timing held in nextAnimTime. A value of
   * -1 in nextAnimTime stops the reveal.
   */
  public int animFrame;
  private long nextAnimTime;
  private GameObject leftIconSprite;
  private GameObject rightIconSprite;
  /**
   * Six icons stacked vertically. Each is drawn by shifting the image up under a clip one icon
   * high.
   */
  private Image flagsImage;

  static {
    PHASE_IN = 1;
    PHASE_IDLE = 2;
    PHASE_OUT = 3;
  }

  /**
   * Type codes: 0 main menu, 1 pause menu, 2 stats, 3 briefing, 5 main menu opened on question
   * text 29 (state 13), 6 bare state 6, 10 to 12 text states 15 to 17, 13 score table with the new
   * score inserted (state 18), 14 message text (state 14), and 15 result screen (state 12). The
   * state must be set before the final updateLayout, because that call sizes everything by it.
   */
  public MenuScreen(byte type) {
    this.menuType = -1;
    this.state = -1;
    this.prevState = -1;
    this.savedLeftKey = -1;
    this.savedRightKey = -1;
    this.mainMenuItems = null;
    this.levelItems = null;
    this.optionIds = null;
    this.languageItems = null;

    this.selectedIndex = -1;
    this.blinkTick = 0;
    this.savedSelectedIndex = -1;
    this.savedFirstVisibleItem = -1;
    this.optionCursor = -1;
    this.leftKey = -1;
    this.rightKey = -1;
    this.topMargin = 15;
    this.bgOffset = 0;
    this.bgWidth = 0;
    this.padding = 5;
    this.sideMargin = 8;
    this.bottomMargin = 7;
    this.scrollOffset = 0;
    this.totalListHeight = 0;
    this.scrollDirection = -1;
    this.transitionDone = false;

    this.actionPending = false;
    this.rowHeight = 40;
    this.menuWidth = 150;

    this.rightMargin = 20;
    this.rowSpacing = 3;
    this.tempSprite = null;
    this.optionChoices = null;

    this.animFrame = 0;

    this.nextAnimTime = -1L;
    this.leftIconSprite = null;
    this.rightIconSprite = null;
    this.flagsImage = null;
    this.menuType = type;
    this.game = GameController.instance;
    // The cursor sprite is built once and survives release(), so later screens reuse it.
    if (spriteCursor == null) {
      spriteCursor = new GameObject(46);
      GameObject.flushCache();
      spriteCursor.activate(0);
    }
    // release() drops the shared menu images, so a screen built after an earlier one was released
    // reloads them here before anything is measured.
    if (this.game.menuBackground == null) {
      this.game.loadImages();
    }
    this.bgWidth = (short) this.game.menuBackground.getWidth();
    // Widths derive from the canvas. A 240-pixel canvas with 10-pixel side images gives innerWidth
    // 224, contentWidth 204 and textWidth 204 - 10 - 4 = 190, the width all text is wrapped to.
    this.innerWidth = GameCanvas.instance.getWidth() - 2 * this.sideMargin;
    this.contentWidth =
        this.innerWidth - this.game.transparentBackgrounds[0].getWidth() -
            this.game.transparentBackgrounds[2].getWidth();
    this.textWidth = this.contentWidth - this.padding * 2 - 4;
    // frameMiddleWidth is the tiled part of a 150-pixel row between its two cap images. frameGap
    // is what remains of the cap height after two middle-strip heights, and it places the bottom
    // strip in drawFrame.
    this.frameMiddleWidth =
        this.menuWidth - this.game.menuItemImages[0].getWidth() -
            this.game.menuItemImages[2].getWidth();
    this.frameHeight = this.game.menuItemImages[0].getHeight();
    this.frameGap =
        this.frameHeight - this.game.menuItemImages[1].getHeight() -
            this.game.menuItemImages[1].getHeight();
    switch (type) {
      case 0:
        initMainMenu();
        break;

      case 1:
        initPauseMenu();
        break;

      case 2:
        initStatsScreen();
        break;

      case 3:
        initBriefingScreen();
        break;

      case 5:
        // Keeps the main menu data under menuType 0 but opens on question text 29 with keys 16 and
        // 17. Answering it in tick sends command 110 or 111 and then falls back to the main list.
        this.menuType = 0;
        initMainMenu();
        this.leftKey = 16;
        this.rightKey = 17;
        this.questionLines = BitmapFont.wrapText(
            GameController.menuStrings[29], this.textWidth,
            GameController.smallHighlightFont);
        this.state = 13;
        break;

      case 6:
        this.state = 6;
        break;

      case 10:
      case 11:
      case 12:
        // Type 10, and type 12 unless setting 5 holds 3, show fixed text 50 or 51. Type 12 with
        // setting 5 at 3 shows text 52. Type 11 loads level data for level 7 plus setting 5 and shows
        // its first message line.
        if (type != 10 && (type != 12 || GameController.readSetting((byte) 5) == 3)) {
          if (type == 12) {
            this.episodeLines =
                BitmapFont.wrapText(GameController.menuStrings[52], this.textWidth,
                GameController.bigHighlightFont);
          } else {
            int storyStage = GameController.readSetting((byte) 5);
            GameUtil.loadMessageSection(this.game.languageId, (byte) (7 + storyStage));
            this.episodeLines = BitmapFont.wrapText(
                GameController.messageLines[0], this.textWidth,
                GameController.bigHighlightFont);
          }
        } else {
          this.episodeLines = BitmapFont.wrapText(
              GameController.menuStrings[(type == 10) ? 50 : 51], this.textWidth,
              GameController.bigHighlightFont);
        }
        // Four wrapped lines of height 12 give 4 * 13 + 5 = 57 pixels, which is compared against
        // listHeight to decide on scrolling.
        this.totalListHeight =
            this.episodeLines.length * (BitmapFont.lineHeight(GameController.bigHighlightFont) + 1) + this.padding;

        // Maps types 10, 11 and 12 to states 15, 16 and 17.
        this.state = (byte) (15 + type - 10);
        this.leftKey = 0;
        break;

      case 13:
        // The new score is inserted before initMainMenu, so the table drawn in state 18 already
        // holds it. savedSelectedIndex 0 makes the back action land on the first main row.
        this.state = 18;
        this.savedSelectedIndex = 0;
        if (this.state == 18) {
          this.game.loadHighScores();
          this.game.insertScore(this.game.totalScore);
        }
        initMainMenu();
        this.leftKey = 15;
        break;

      case 14: {
        // Replaces messageLines with the wrapped form of its first line; drawCredits then draws
        // the whole array.
        GameController.messageLines =
            BitmapFont.wrapText(GameController.messageLines[0],
            this.textWidth, GameController.bigFont);
        this.state = 14;
        this.totalListHeight =
            GameController.messageLines.length * BitmapFont.lineHeight(GameController.bigHighlightFont);

        this.leftKey = 0;
        break;
      }

      case 15: {
        int medalFrame;
        // Gold ranks alone give frame 3, more gold than bronze gives 2, and anything else gives 1.
        // For example gold 2, silver 1 and bronze 0 give frame 2.
        if (this.game.goldRanks > 0 && this.game.silverRanks == 0 &&
            this.game.bronzeRanks == 0) {
          medalFrame = 3;
        } else if (this.game.goldRanks > this.game.bronzeRanks) {
          medalFrame = 2;
        } else {
          medalFrame = 1;
        }
        this.leftIconSprite = new GameObject(30);
        GameObject.flushCache();
        this.leftIconSprite.activate(medalFrame);
        this.state = 12;
        this.savedSelectedIndex = 0;
        initMainMenu();
        this.leftKey = 0;
        break;
      }

      default:
        break;
    }

    // Runs last because it reads state and the item arrays set above.
    updateLayout(false);
  }

  /**
   * Drops the controller's shared menu images and this screen's icon sprites, while spriteCursor
   * is kept. The next constructor reloads the images through loadImages.
   */
  public final void release() {
    this.game.pulseIcon = null;
    this.game.menuBackground = null;
    this.game.transparentBackgrounds = null;
    this.game.menuItemImages = null;
    this.game.titleImage = null;
    if (this.tempSprite != null) {
      this.tempSprite.releaseSprites();
      this.tempSprite = null;
    }
    if (this.leftIconSprite != null) {
      this.leftIconSprite.releaseSprites();
      this.leftIconSprite = null;
    }
    if (this.rightIconSprite != null) {
      this.rightIconSprite.releaseSprites();
      this.rightIconSprite = null;
    }
  }

  /**
   * With withLanguage the list starts with the language row, id 14, and optionChoices starts with
   * its empty choice list. Without it, both arrays start at option 11, so row position still
   * matches choice position.
   */
  private void initOptions(boolean withLanguage) {
    if (withLanguage) {
      this.optionIds = new byte[]{
          14, 11, 12
      };

      this.optionChoices = new byte[][]{

          new byte[0], new byte[]{
          23, 22, 21, 20
      },

          new byte[]{
          24, 25, 56
      },

          new byte[]{
          26, 23
      },

          new byte[0]
      };

    } else {
      this.optionIds = new byte[]{
          11, 12
      };

      this.optionChoices = new byte[][]{

          new byte[]{
          23, 22, 21, 20
      },

          new byte[]{
          24, 25, 56
      },

          new byte[]{
          26, 23
      },

          new byte[0]
      };

    }

    loadOptionValues();
  }

  public final void loadOptionValues() {
    // Reallocated on each call, so its length follows the current optionIds.
    optionValues = new byte[this.optionIds.length];
    for (int i = 0; i < optionValues.length; i++) {
      optionValues[i] = getOptionValue(this.optionIds[i]);
    }
  }

  private void initMainMenu() {
    // Starts sound 0 only once gameState is past 5.
    if (this.game.gameState > 5)
      SoundManager.play(0, -1);
    this.pulseOffset = 0;
    // Setting 4 reads -1 when it was never written. That counts as 0, which leaves item 0 out of
    // the list below.
    int levelsReached = GameController.readSetting((byte) 4);
    if (levelsReached == -1) {
      levelsReached = 0;
    }
    String wapLink = AcenMIDlet.instance.getAppProperty("WAP-LINK");
    // Item 0 is offered only when setting 4 holds a nonzero value, and item 57 only when the
    // WAP-LINK property exists.
    if (levelsReached == 0) {
      if (wapLink != null) {
        this.mainMenuItems = new byte[]{
            1, 2, 57, 4, 3, 5, 6, 7
        };

      } else {
        this.mainMenuItems = new byte[]{
            1, 2, 4, 3, 5, 6, 7
        };

      }
    } else if (wapLink != null) {
      this.mainMenuItems = new byte[]{
          0, 1, 2, 57, 4, 3, 5, 6, 7
      };

    } else {
      this.mainMenuItems = new byte[]{
          0, 1, 2, 4, 3, 5, 6, 7
      };

    }
    // Without a stored value in setting 5, the count follows setting 4 (at least 1). Otherwise there are
    // 6 entries. Entries are ids 103 upward, so a count of 3 gives 103, 104 and 105.
    this.levelItems =
        new byte[(GameController.readSetting((byte) 5) == 0) ? ((levelsReached == 0) ? 1 : levelsReached) : 6];

    for (int k = 0; k < this.levelItems.length; k++) {
      this.levelItems[k] = (byte) (103 + k);
    }

    // The main menu's options include the language row.
    initOptions(true);
    this.selectedIndex = 0;
    // With no language chosen yet, the text is not wrapped here. loadLabels is public so it can
    // run once a language is chosen.
    if (GameController.instance.languageId != -1) {
      loadLabels();
    }
  }

  public final void loadLabels() {
    this.aboutLines = BitmapFont.wrapText(
        GameController.aboutText, this.textWidth, GameController.bigHighlightFont);
    this.helpLines =
        BitmapFont.wrapText(GameController.helpText, this.textWidth,
        GameController.bigHighlightFont);
  }

  /**
   * The pause menu reuses the options screen without the language row. Help text is wrapped now
   * because item 5 opens it.
   */
  private void initPauseMenu() {
    SoundManager.play(0, -1);
    this.pulseOffset = 0;
    this.mainMenuItems = new byte[]{
        8, 9, 4, 5, 10
    };

    initOptions(false);
    this.selectedIndex = 0;
    this.helpLines =
        BitmapFont.wrapText(GameController.helpText, this.textWidth,
        GameController.bigHighlightFont);
  }

  private void initStatsScreen() {
    // Both medal sprites start at animation 0, frame 0, and keep it until the reveal timing in
    // tick reaches them. The first reveal step comes one second after the screen opens.
    this.leftIconSprite = new GameObject(30);
    this.rightIconSprite = new GameObject(30);
    this.leftIconSprite.place(0, 0);
    this.rightIconSprite.place(0, 0);
    GameObject.flushCache();
    this.animFrame = 1;
    this.nextAnimTime = System.currentTimeMillis() + 1000L;
    this.mainMenuItems = null;
    this.selectedIndex = -1;
    this.state = 6;
    // When the level can continue, only the left key 0 is offered. Otherwise the left key is 45,
    // which handleKey turns into pending action 10, and the right key is 18, which sends command
    // 18 from tick.
    if (this.game.canProceed) {
      this.leftKey = 0;
      return;
    }
    this.leftKey = 45;
    this.rightKey = 18;
  }

  private void initBriefingScreen() {
    // Only type 3 reaches this method from the constructor, which gives state 8.
    this.state = (this.menuType == 3) ? (byte) 8 : (byte) 9;
    String s =
        "~" + GameController.menuStrings[46] + " ~" +
        GameController.messageLines[GameController.messageLines.length - 1];

    String[] lines = BitmapFont.wrapText(s, this.textWidth, GameController.smallFont);
    int lineH = BitmapFont.lineHeight(GameController.smallFont);
    // Leaves room for the wrapped lines plus the header, separator and blank rows that
    // drawBriefing puts above them. Three lines at line height 10 give (3 - 1 + 6) * 13 - 6 = 98.
    this.totalListHeight = (lines.length - 1 + 6) * (lineH + 3) - 6;

    this.leftKey = 0;
  }

  /**
   * Draws a row frame at the given corner: image 0 as the left cap, image 2 as the right cap, and
   * images 1 and 3 tiled across the middle as top and bottom strips. Each part has its own clip,
   * and the caller's clip is restored at the end.
   */
  private void drawFrame(Graphics g, int drawX, int drawY) {
    int[] oldClip = new int[]{
        g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()
    };

    g.setClip(drawX, drawY, this.game.menuItemImages[0].getWidth(),
        this.game.menuItemImages[0].getHeight());

    g.drawImage(this.game.menuItemImages[0], drawX, drawY, Graphics.LEFT | Graphics.TOP);
    g.setClip(drawX + this.frameMiddleWidth +
        this.game.menuItemImages[0].getWidth(), drawY,
        this.game.menuItemImages[2].getWidth(),
        this.game.menuItemImages[2].getHeight());

    g.drawImage(this.game.menuItemImages[2], drawX +
        this.frameMiddleWidth + this.game.menuItemImages[0].getWidth(), drawY,
        Graphics.LEFT | Graphics.TOP);

    g.setClip(drawX + this.game.menuItemImages[0].getWidth(), drawY,
        this.frameMiddleWidth, this.frameHeight);

    int startX = drawX + this.game.menuItemImages[0].getWidth();
    for (int tileX = 0; tileX < this.frameMiddleWidth;
        tileX += this.game.menuItemImages[1].getWidth()) {

      g.drawImage(this.game.menuItemImages[1], startX +
          tileX, drawY, Graphics.LEFT | Graphics.TOP);

      // The bottom strip sits one pixel below the top strip's height plus frameGap.
      g.drawImage(this.game.menuItemImages[3],
          tileX + startX,
          this.game.menuItemImages[1].getHeight() + drawY +
          this.frameGap + 1, Graphics.LEFT | Graphics.TOP);
    }

    g.setClip(oldClip[0], oldClip[1], oldClip[2], oldClip[3]);
  }

  /**
   * Fills the middle of the frame with a band from pulseIcon, then draws the frame, then the text
   * 5 pixels in and centred vertically. pulseIcon is six strips high: the selected row shows strip
   * pulseOffset and other rows show strip 0.
   */
  private void drawRow(Graphics g, String text, int x, int y, boolean isSelected,
                       boolean withFrame, int fontId) {
    if (withFrame) {
      if (isSelected) {
        // Each draw of the selected row moves pulseOffset by one step, so the pulse speed follows
        // the paint rate. From 5 with pulseDown set it steps to 6, is pulled back to 5 and turns
        // round, which keeps it within 0 to 5.
        if (this.pulseDown) {
          this.pulseOffset++;
          if (this.pulseOffset > 5) {
            this.pulseOffset--;
            this.pulseDown = false;
          }
        } else {

          this.pulseOffset--;
          if (this.pulseOffset < 0) {
            this.pulseOffset++;
            this.pulseDown = true;
          }
        }

        int[] oldClip =
            new int[]{
            g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()
        };

        int stripHeight = this.game.pulseIcon.getHeight() / 6;
        g.setClip(x +
            this.game.menuItemImages[0].getWidth(),
            y +
            this.game.menuItemImages[1].getHeight(),
            this.frameMiddleWidth,
            stripHeight);
        for (int tileX = 0; tileX < this.frameMiddleWidth;
            tileX += this.game.pulseIcon.getWidth()) {

          // Shifting the image up by pulseOffset strips under a clip one strip high shows just
          // that strip.
          g.drawImage(this.game.pulseIcon,
              x + tileX, y +
              this.game.menuItemImages[1].getHeight() -
              this.pulseOffset * stripHeight,
              Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(oldClip[0], oldClip[1], oldClip[2], oldClip[3]);
      } else {

        int[] oldClip =
            new int[]{
            g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()
        };

        int stripHeight = this.game.pulseIcon.getHeight() / 6;
        g.setClip(x +
            this.game.menuItemImages[0].getWidth(),
            y +
            this.game.menuItemImages[1].getHeight(),
            this.frameMiddleWidth,
            stripHeight);
        for (int tileX = 0; tileX < this.frameMiddleWidth;
            tileX += this.game.pulseIcon.getWidth()) {

          g.drawImage(this.game.pulseIcon,
              x + tileX, y +
              this.game.menuItemImages[1].getHeight(), Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(oldClip[0], oldClip[1], oldClip[2], oldClip[3]);
      }
      drawFrame(g, x, y);
    }
    // Option value rows pass "" so only the frame and band are drawn here; drawMenuItems draws
    // their value itself.
    if (text == "") {
      return;
    }
    BitmapFont.drawStyledText(fontId, text, x + 5, y + (this.game.menuItemImages[0].getHeight() - BitmapFont.lineHeight(fontId)) / 2 + 1, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Recomputes the content box and list geometry for the current state, then restarts the
   * slide-in. keepScroll keeps firstVisibleItem for list states. The geometry is skipped while the
   * console or box images are missing, which leaves the earlier values in place.
   */
  public final void updateLayout(boolean keepScroll) {
    if (GameController.consoleImages != null && this.game.transparentBackgrounds != null) {
      // Centres the content and rounds the odd pixel to the right: a 240 canvas and contentWidth
      // 203 give 18 + 1 = 19.
      this.contentX =
          (GameCanvas.instance.getWidth() - this.contentWidth) / 2 +
          ((GameCanvas.instance.getWidth() - this.contentWidth) %
          2 == 0 ? 0 : 1);

      if (this.state != 8 && this.state != 9) {
        // List-like states reserve the title area (topMargin + 10 + title height) at the top,
        // while states 2, 4, 6 and 12 reserve only bottomMargin. Both reserve the bottom bar. A
        // 320 canvas, a 60 title and a 20 console give 320 - 85 - 27 = 208.
        this.menuHeight = GameCanvas.instance.getHeight() -
            ((this.state != 2 &&
            this.state != 4 &&
            this.state != 6 &&
            this.state != 8 &&
            this.state != 12) ? (this.topMargin + 10 +
            this.game.titleImage.getHeight()) : this.bottomMargin) - (this.bottomMargin +
            GameController.consoleImages[0].getHeight());
      } else {
        this.menuHeight =
            GameCanvas.instance.getHeight() -
            GameController.consoleImages[0].getHeight();
      }
      this.availableHeight = this.menuHeight;
      int fittedHeight;
      // Text and question states shrink the box to fit the wrapped text when that is smaller:
      // lines * (line height + 2) + 4, plus the top and bottom border images and the padding.
      if ((this.state == 15 || this.state == 16 || this.state == 17 ||
          this.state == 5 || this.state == 21 || this.state == 19 ||
          this.state == 13) &&
          (fittedHeight = ((this.state != 5 && this.state != 21 && this.state != 19 &&
          this.state != 13) ? this.episodeLines.length :
          this.questionLines.length) * (BitmapFont.lineHeight(GameController.bigHighlightFont) + 2) + 4 +
          this.game.transparentBackgrounds[1].getHeight() +
          this.game.transparentBackgrounds[4].getHeight() + 2 * this.padding) < this.menuHeight) {
        this.menuHeight = fittedHeight;
      }
      if (this.state == 14) {
        // State 14 places its text under the cutscene image instead of under the title.
        this.listHeight =
            GameCanvas.instance.getHeight() -
            this.game.cutsceneImage.getHeight() -
            (this.padding * 2 + GameController.consoleImages[0].getHeight());
      }
      else if (this.state != 8 && this.state != 9) {
        this.listHeight =
            this.menuHeight - this.game.transparentBackgrounds[1].getHeight() -
            this.game.transparentBackgrounds[4].getHeight() - 2 * this.padding;
      }
      else {
        this.listHeight = this.menuHeight - 2 * this.padding;
      }
      if (this.state == 14) {
        this.contentY = this.game.cutsceneImage.getHeight() + this.padding;
      }
      else if (this.state != 8 && this.state != 9) {
        this.contentY =
            ((this.state != 2 &&
            this.state != 4 &&
            this.state != 6 &&
            this.state != 8 &&
            this.state != 12) ? (this.topMargin + 10 +
            this.game.titleImage.getHeight()) : this.bottomMargin) +
            this.game.transparentBackgrounds[1].getHeight();
      }
      else {
        this.contentY = this.padding;
      }

      // Rows fit by the row image height plus 3 pixels of spacing: 208 / (35 + 3) gives 5.
      this.maxVisibleItems =
          (byte) (this.menuHeight / (this.game.menuItemImages[0].getHeight() + this.rowSpacing));
    }

    // Each call starts a fresh slide-in and clears the bar flag, so PHASE_IN runs through again.
    this.transitionPhase = PHASE_IN;
    this.transitionDone = false;
    if (this.state == -1) {
      // Lists start their rows below the screen by the height of the visible rows. A 320 canvas
      // with 5 visible rows of 40 starts at 520, which is 13 ticks at 40 per tick.
      this.slideOffset =
          GameCanvas.instance.getHeight() +
          ((this.mainMenuItems.length > this.maxVisibleItems) ? this.maxVisibleItems :
          this.mainMenuItems.length) *
          this.rowHeight;
      // keepScroll keeps the current scroll position when returning to a list. Otherwise the list
      // restarts at the top.
      if (!keepScroll) {
        this.firstVisibleItem = 0;
      }
    } else if (this.state == 0) {
      // Options count two display rows per option.
      this.slideOffset =
          GameCanvas.instance.getHeight() + this.optionIds.length * 2 *
          this.rowHeight;

      if (!keepScroll) {
        this.firstVisibleItem = 0;
      }
    } else if (this.state == 10) {
      this.slideOffset =
          GameCanvas.instance.getHeight() + ((this.levelItems.length > this.maxVisibleItems) ? this.maxVisibleItems :
          this.levelItems.length) *
          this.rowHeight;
      if (!keepScroll) {
        this.firstVisibleItem = 0;
      }
    } else if (this.state == 4 || this.state == 2 || this.state == 3 ||
        this.state == 14 || this.state == 5 || this.state == 21 ||
        this.state == 19 || this.state == 13 || this.state == 6 ||
        this.state == 20 || this.state == 15 || this.state == 16 ||
        this.state == 17 || this.state == 18 || this.state == 1 ||
        this.state == 8 || this.state == 12) {

      // The other named states share a fixed slide of 400, or 10 ticks, which drawContentBox turns
      // into the opening of the box. States not named here keep the previous slideOffset.
      this.slideOffset = 400;
    }
    // targetSlideOffset keeps the start value, so PHASE_OUT can slide back to it and
    // drawContentBox can compute its progress.
    this.targetSlideOffset = this.slideOffset;
  }

  /**
   * Draws the visible rows right-aligned below the title. In the options state each option is a
   * label row followed by a framed value row with arrows. Other lists draw framed rows labelled
   * from menuStrings, or for levels from itemLabels by position.
   */
  private void drawMenuItems(Graphics g, byte[] items, String[] itemLabels) {
    int numItems = items.length;
    if (this.state == 0) {
      numItems *= 2;
    }

    int startY = this.topMargin + 10 + this.game.titleImage.getHeight();
    int slideBudget;

    // If the slide is longer than all rows together, the whole list first moves down by the
    // excess, and the remaining slideBudget is shared out per row.
    if (this.slideOffset > numItems * this.rowHeight) {
      startY += this.slideOffset - numItems * this.rowHeight;
      slideBudget = numItems * this.rowHeight;
    } else {
      slideBudget = this.slideOffset;
    }

    int drawX = GameCanvas.instance.getWidth() - this.menuWidth - this.rightMargin;

    // maxItem is the smaller of firstVisibleItem + maxVisibleItems and the number of display rows.
    int maxItem = (this.firstVisibleItem + this.maxVisibleItems > items.length * ((this.state == 0) ? 2 : 1)) ? items.length * ((this.state == 0) ? 2 : 1) : (this.firstVisibleItem + this.maxVisibleItems);

    // option rows come in pairs: label row and value row
    if (this.state == 0 && maxItem % 2 != 0) {
      maxItem--;
    }

    if (this.firstVisibleItem < 0) {
      this.firstVisibleItem = 0;
    }

    for (int i = this.firstVisibleItem; i < maxItem; i++) {
      // Later rows carry more of the slide, which makes them arrive staggered. With 5 rows of 40,
      // first row 0 and slideBudget 120, rows 0 to 2 are at rest while rows 3 and 4 sit 40 and 80
      // pixels low.
      int hiddenPixels = (numItems - i + this.firstVisibleItem) * this.rowHeight;
      int rowOffset;
      if (slideBudget - hiddenPixels < 0) {
        rowOffset = 0;
      } else {
        rowOffset = slideBudget - hiddenPixels;
      }

      int drawY = startY + rowOffset + (i - this.firstVisibleItem) * (this.game.menuItemImages[0].getHeight() + this.rowSpacing);

      if (this.state == 0) {
        // Odd display rows are value rows for option i / 2, and even rows are its label, drawn
        // without a frame.
        if (i % 2 != 0) {

          drawRow(g, "", drawX, drawY, (i / 2 == this.selectedIndex), true,
              GameController.smallHighlightFont);
          int fontHeight = BitmapFont.lineHeight(GameController.smallFont);
          int choice = i / 2;
          int valueWidth = 0;

          if (this.optionChoices[choice].length > 0) {

            int valueFont = GameController.smallHighlightFont;
            // The row's stored value picks the menu string from its choice list.
            String valueText = GameController.menuStrings[this.optionChoices[choice][optionValues[choice]]];

            valueWidth = BitmapFont.textWidth(valueFont, valueText);

            BitmapFont.drawStyledText(valueFont, valueText, drawX + (this.menuWidth - valueWidth) / 2,
                drawY + 1 + (this.game.menuItemImages[0].getHeight() - fontHeight) / 2, Graphics.LEFT | Graphics.TOP);
          } else if (this.optionIds[choice] == 14) {
            // flagsImage holds six stacked icons. The map value picks one by shifting the image up
            // by that many icon heights under the clip.
            int iconHeight = this.flagsImage.getHeight() / 6;

            valueWidth = this.flagsImage.getWidth();
            g.setClip(drawX + (this.menuWidth - valueWidth) / 2,
                drawY + (this.frameHeight - iconHeight) / 2, valueWidth, iconHeight);

            g.drawImage(this.flagsImage, drawX + (this.menuWidth - valueWidth) / 2,
                drawY + (this.frameHeight - iconHeight) / 2 -
                this.game.languageIcons[this.game.languageIds[this.game.languageId]] *
                iconHeight, Graphics.LEFT | Graphics.TOP);

            // Resets the clip to the whole canvas after drawing the flag.
            g.setClip(0, 0, this.game.canvas.getWidth(), this.game.canvas.getHeight());
          }

          // Arrows show only on the selected option when it has more than one value to cycle (more
          // than one language for row 14) and a value was drawn. Both arrows swap frames with
          // blinkTick.
          if (choice == this.selectedIndex &&
              ((this.optionIds[choice] != 14 &&
              this.optionChoices[this.selectedIndex].length > 1) || (this.optionIds[choice] == 14 && this.game.languageIds.length > 1)) &&
              valueWidth != 0) {

            spriteCursor.place(1, (this.blinkTick < 10) ? 0 : 1);

            // The left arrow sits 7 pixels left of the value and is moved further left by the low
            // byte of the sprite's packed bounds. The right arrow sits 7 pixels right of the
            // value.
            spriteCursor.paintAt(
                drawX + (this.menuWidth - valueWidth) / 2 - 7 - (spriteCursor.getBounds() & 0xFF),
                drawY + (this.game.menuItemImages[0].getHeight() - fontHeight) / 2 + fontHeight / 2);

            spriteCursor.place(0, (this.blinkTick < 10) ? 0 : 1);

            spriteCursor.paintAt(
                drawX + (this.menuWidth - valueWidth) / 2 + valueWidth + 7,
                drawY + (this.game.menuItemImages[0].getHeight() - fontHeight) /
                2 +
                fontHeight / 2);
          }
          continue;
        }
        drawRow(g, GameController.menuStrings[items[i / 2]], drawX, drawY, (i / 2 == this.selectedIndex), false,
            GameController.smallHighlightFont);
        continue;
      }
      // Rows outside the options state use the highlight font only for the selected row.
      if (itemLabels == null) {
        drawRow(g, GameController.menuStrings[items[i]],
            drawX, drawY, (i == this.selectedIndex), true,
            (i == this.selectedIndex) ? GameController.smallHighlightFont : GameController.smallFont);
        continue;
      }
      drawRow(g, itemLabels[i], drawX, drawY, (i == this.selectedIndex), true,
          (i == this.selectedIndex) ? GameController.smallHighlightFont : GameController.smallFont);
    }
  }

  /**
   * Clears to black, then draws the scrolling background and title, the state's content, and last
   * the soft keys, with scroll arrows when the content needs them.
   */
  public final void paint(Graphics g) {
    g.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());

    g.setColor(0);
    g.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());

    if (this.game.menuBackground != null) {
      g.drawImage(this.game.menuBackground, -this.bgOffset, 0, Graphics.LEFT | Graphics.TOP);

      // The background wraps round. With width 300, bgOffset 100 and a 240 canvas, the first copy
      // ends at 200, so a second copy starts there.
      if (this.game.menuBackground.getWidth() - this.bgOffset < this.game.canvas.getWidth()) {
        g.drawImage(this.game.menuBackground, this.game.menuBackground.getWidth() - this.bgOffset, 0, Graphics.LEFT | Graphics.TOP);
      }

      if (this.state != 2 && this.state != 4 && this.state != 6) {
        g.drawImage(this.game.titleImage, 15, 20, Graphics.LEFT | Graphics.TOP);
      }
    }
    if (this.state == -1) {
      drawMenuItems(g, this.mainMenuItems, null);
      // The main list sets its soft keys on each paint: left 59, and right 7, or 15 when the list
      // is the pause menu (first item 8).
      this.leftKey = 59;
      if (this.mainMenuItems[0] != 8) {
        this.rightKey = 7;
      } else {
        this.rightKey = 15;
      }
    } else {
      switch (this.state) {
        case 0:
          drawMenuItems(g, this.optionIds, null);
          break;

        case 1:
          drawLanguageList(g);
          break;

        case 2:
          drawTextList(g, this.aboutLines, GameController.bigHighlightFont, false, false, true);
          break;

        case 3:
        case 7:
        case 18:
          drawScoreTable(g);
          break;

        case 4:
          drawTextList(g, this.helpLines, GameController.bigHighlightFont, false, false, true);
          break;

        case 5:
        case 21:
          drawTextList(g, this.questionLines, GameController.smallHighlightFont, true, true, true);
          break;

        case 6:
          drawStatsScreen(g);
          break;

        case 8:
          drawBriefing(g);
          break;

        case 10:
          drawMenuItems(g, this.levelItems, GameController.levelNames);
          break;

        case 12:
          drawResultScreen(g);
          break;

        case 13:
          drawTextList(g, this.questionLines, GameController.smallHighlightFont, true, true, true);
          break;

        case 14:
          drawCredits(g);
          break;

        case 15:
        case 16:
        case 17:
          drawTextList(g, this.episodeLines, GameController.bigHighlightFont, (this.state != 16),
              (this.state != 16), true);
          break;

        case 19:
          drawTextList(g, this.questionLines, GameController.smallHighlightFont, true, true, true);
          break;

        case 20:
          g.drawImage(GameCanvas.instance.backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
          break;

        default:
          break;
      }
    }
    String leftLabel = "";
    String rightLabel = "";
    if (this.leftKey != -1) {
      // With no language chosen and left key 0, a fixed built-in label replaces the menuStrings
      // entry.
      if (GameController.instance.languageId == -1 && this.leftKey == 0) {
        leftLabel = "Ti\u1EBFp t\u1EE5c";
      } else {
        leftLabel = GameController.menuStrings[this.leftKey];
      }
    }
    if (this.rightKey != -1) {
      rightLabel = GameController.menuStrings[this.rightKey];
    }

    // Scroll arrows show for scrollable text taller than listHeight, for the language list in all
    // cases, and for lists with more rows than fit.
    boolean needScroll = ((this.state == 14 || this.state == 8 || this.state == 4 || this.state == 2 || this.state == 15 || this.state == 16 || this.state == 17) && this.totalListHeight > this.listHeight) || this.state == 1 || (this.state == -1 && this.mainMenuItems.length > this.maxVisibleItems) || (this.state == 10 && this.levelItems.length > this.maxVisibleItems) || (this.state == 0 && this.optionIds.length * 2 > this.maxVisibleItems);

    drawSoftKeys(g, true, leftLabel, rightLabel, needScroll, true);
  }

  /**
   * Draws a horizontal bar centred on the canvas whose width follows blinkTick: maxWidth + 10,
   * plus a few pixels that grow and then shrink with the counter.
   */
  private void drawSelectionBar(Graphics g, int y, int maxWidth, int height) {
    int barWidth = maxWidth + 10 + ((this.blinkTick < 10) ? this.blinkTick : (20 - this.blinkTick));

    int barX = (this.game.canvas.getWidth() - barWidth) / 2;
    g.setColor(15663104);
    g.fillRect(barX, y, barWidth, height);

    // darkening gradient on both ends of the bar
    for (int i = 0; i < 10; i++) {
      // Each of the 10 edge columns gets a value in the red byte, rising from 0 at the outer edge
      // to 215 at i = 9 (9 * 10 * 239 / 100).
      int c = i * 10 * 239 / 100 << 16;
      g.setColor(c);

      g.drawLine(barX + i, y, barX + i, y + height - 1);

      g.drawLine(barX + barWidth - i, y, barX + barWidth - i, y + height - 1);
    }
  }

  /**
   * Draws wrapped lines inside the content box, optionally centred horizontally and vertically,
   * and moved up by scrollOffset. The clip that drawContentBox leaves keeps the lines inside the
   * box. Each translate is undone in reverse order at the end.
   */
  private void drawTextList(Graphics g, String[] lines, int fontID, boolean centered, boolean vCenter, boolean showBox) {
    int offsetY = 0;

    if (vCenter) {
      // Centres the lines in availableHeight. The box frame is shifted too, because the translate
      // happens before drawContentBox.
      offsetY = (this.availableHeight - BitmapFont.lineHeight(fontID) * lines.length) >> 1;
    }

    g.translate(0, offsetY);

    drawContentBox(g, showBox);

    g.translate(this.contentX + this.padding, this.contentY + this.padding + 0);

    int titleFont, normalFont;
    // Big fonts pair with big fonts and the rest use the small pair. Every line is drawn with the
    // first font of the pair.
    if (fontID == GameController.bigFont || fontID == GameController.bigHighlightFont) {
      titleFont = GameController.bigHighlightFont;
      normalFont = GameController.bigFont;
    } else {
      titleFont = GameController.smallHighlightFont;
      normalFont = GameController.smallFont;
    }

    BitmapFont.setColors(titleFont, normalFont);

    for (int i = 0; i < lines.length; i++) {
      if (centered) {

        int xPos = (this.textWidth - BitmapFont.textWidth(titleFont, lines[i])) >> 1;

        // Lines are line height + 1 apart, matching the totalListHeight formulas for the help,
        // about and episode text.
        int yPos = i * (BitmapFont.lineHeight(titleFont) + 1) + 0 - this.scrollOffset;

        BitmapFont.drawStyledText(titleFont, lines[i], xPos, yPos, Graphics.LEFT | Graphics.TOP);
      } else {
        BitmapFont.drawStyledText(titleFont, lines[i], 0,
            i * (BitmapFont.lineHeight(titleFont) + 1) + 0 - this.scrollOffset, Graphics.LEFT | Graphics.TOP);
      }
    }

    g.translate(-this.padding - this.contentX, -this.padding - this.contentY);

    g.translate(0, -offsetY);
  }

  /**
   * Draws the console bar with its top barOffset pixels above the bottom edge: image 3 centred,
   * images 1 and 2 beside it, and image 0 tiled out to both edges. Drawing is clipped to the bar,
   * and a full-width bar clip is left for the labels.
   */
  private static void drawBottomBar(Graphics g, int barOffset) {
    g.setClip(0, GameCanvas.instance.getHeight() - barOffset,
        GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());

    int centerX = GameCanvas.instance.getWidth() - GameController.consoleImages[3].getWidth() >> 1;

    // Placed so that image 3's bottom lines up with the bottom of image 1.
    g.drawImage(GameController.consoleImages[3], centerX,
        GameCanvas.instance.getHeight() - GameController.consoleImages[3].getHeight() +
        GameController.consoleImages[1].getHeight() - barOffset, Graphics.LEFT | Graphics.TOP);

    int baseY = GameCanvas.instance.getHeight() - barOffset;

    g.drawImage(GameController.consoleImages[1], centerX - GameController.consoleImages[1].getWidth(), baseY, Graphics.LEFT | Graphics.TOP);

    g.drawImage(GameController.consoleImages[2], centerX +
        GameController.consoleImages[3].getWidth(), baseY, Graphics.LEFT | Graphics.TOP);

    int rightStart = centerX + GameController.consoleImages[3].getWidth() +
        GameController.consoleImages[2].getWidth();

    for (int tx = rightStart; tx < GameCanvas.instance.getWidth(); tx += GameController.consoleImages[0].getWidth()) {
      g.drawImage(GameController.consoleImages[0], tx, baseY, Graphics.LEFT | Graphics.TOP);
    }

    int leftEnd = centerX - GameController.consoleImages[1].getWidth();

    // The left tiles get their own clip ending at image 1, so they do not overdraw it.
    g.setClip(0, GameCanvas.instance.getHeight() - barOffset, leftEnd,
        GameCanvas.instance.getHeight());

    for (int tx = 0; tx < leftEnd; tx += GameController.consoleImages[0].getWidth()) {
      g.drawImage(GameController.consoleImages[0], tx, baseY, Graphics.LEFT | Graphics.TOP);
    }

    g.setClip(0, GameCanvas.instance.getHeight() - barOffset, GameCanvas.instance.getWidth(),
        GameCanvas.instance.getHeight());
  }

  /**
   * Static so other screens can draw the same bar. With animated set, the bar and labels follow
   * softKeyBarOffset; otherwise they sit at the full bar height. An empty label is skipped.
   */
  public static void drawSoftKeys(Graphics g, boolean animated, String leftLabel, String rightLabel, boolean showScrollArrows, boolean drawBottomBar) {
    if ((leftLabel != "" || rightLabel != "") && drawBottomBar) {
      // The bar follows softKeyBarOffset while animating, and otherwise sits at the full console
      // image height.
      drawBottomBar(g, animated ? softKeyBarOffset : GameController.consoleImages[0].getHeight());
    }

    // Labels are centred vertically in the bar and move with it: at offset 20, with a 20 console
    // image and a 10 font, y is H + 2 + 5 - 20.
    int baseY = GameCanvas.instance.getHeight() + 2 +
        (GameController.consoleImages[0].getHeight() - BitmapFont.lineHeight(GameController.smallFont)) / 2 -
        (animated ? softKeyBarOffset : GameController.consoleImages[0].getHeight());

    int pad = 7;

    if (leftLabel != "") {
      BitmapFont.drawStyledText(GameController.smallHighlightFont, leftLabel, pad, baseY, Graphics.LEFT | Graphics.TOP);
    }

    if (rightLabel != "") {
      int rightX = GameCanvas.instance.getWidth() - BitmapFont.textWidth(GameController.smallFont, rightLabel) - pad;

      BitmapFont.drawStyledText(GameController.smallHighlightFont, rightLabel, rightX, baseY, Graphics.LEFT | Graphics.TOP);
    }

    if (showScrollArrows) {
      // Switching spriteCursor to animations 2 and 3 changes the shared sprite; drawMenuItems
      // calls place before each of its own arrows.
      spriteCursor.activate(2);

      int iconW = (spriteCursor.getBounds() & 0xFF00) >> 8;

      int iconH = spriteCursor.getBounds() & 0xFF;

      // The two arrows sit on either side of the centre, 1 pixel plus half their width away.
      int centerX = (GameCanvas.instance.getWidth() >> 1) - 1 - iconW / 2;

      g.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());

      spriteCursor.paintAt(centerX, baseY + iconH / 2);

      spriteCursor.activate(3);

      int centerX2 = (GameCanvas.instance.getWidth() >> 1) + 1 + iconW / 2;

      spriteCursor.paintAt(centerX2, baseY + iconH / 2 - 1);
    }
  }

  /**
   * Draws the content box and, once it is mostly open, the title and the name of the selected
   * language centred around the middle of the box.
   */
  private void drawLanguageList(Graphics g) {
    int y = this.contentY + (this.menuHeight >> 1);

    int viewH = this.flagsImage.getHeight() / 6;

    drawContentBox(g, true);

    // Progress is measured out of 128, so the text appears after 80/128 of the opening, before the
    // box reaches full height.
    if ((this.targetSlideOffset - this.slideOffset << 7) / this.targetSlideOffset > 80) {

      // With no language chosen yet, a fixed built-in title replaces menuStrings entry 28.
      String titleText = (GameController.instance.languageId == -1) ? "Ng\u00f4n ng\u1eef" :
          GameController.menuStrings[28];

      BitmapFont.drawStyledText(GameController.smallHighlightFont, titleText,
          (GameCanvas.instance.getWidth() - BitmapFont.textWidth(GameController.smallFont, titleText)) / 2, y - viewH -
          BitmapFont.lineHeight(GameController.smallHighlightFont) - 3, Graphics.LEFT | Graphics.TOP);

      String[] langNames = {
          "Vietnamese", "Portuguese BR", "Portuguese", "Greek", "Italian", "Spanish"
      };

      // flagsImage holds six stacked icons, so this lookup must yield a value from 0 to 5 to match
      // langNames.
      String langText = langNames[this.game.languageIcons[this.game.languageIds[this.selectedIndex]]];

      BitmapFont.drawStyledText(GameController.smallHighlightFont, langText,
          (GameCanvas.instance.getWidth() - BitmapFont.textWidth(GameController.smallHighlightFont, langText)) / 2,
          y + (viewH - BitmapFont.lineHeight(GameController.smallHighlightFont)) / 2, Graphics.LEFT | Graphics.TOP);
    }
  }

  /**
   * Draws the title with an underline, then one row per high score with rank, dots and an 8-digit
   * score. When a score was just placed, two message lines follow, and that score's row uses the
   * highlight font.
   */
  private void drawScoreTable(Graphics g) {
    int hiIndex = this.game.lastScoreSlot;

    // The vertical start centres 7 lines, or 9 with the extra message, at line height + 2.
    int yPos = (this.listHeight - (7 + ((hiIndex >= 0) ? 2 : 0)) * (BitmapFont.lineHeight(GameController.smallHighlightFont) + 2)) / 2;

    drawContentBox(g, true);
    g.translate(this.padding + this.contentX, this.padding + this.contentY);

    String title = GameController.menuStrings[3];

    int titleX = (this.textWidth - BitmapFont.textWidth(GameController.smallHighlightFont, title)) / 2;

    BitmapFont.drawStyledText(GameController.smallHighlightFont, title, titleX, yPos, Graphics.LEFT | Graphics.TOP);

    g.setColor(61695);

    g.drawLine(titleX - 30, yPos + BitmapFont.lineHeight(GameController.smallHighlightFont) + 2,
        titleX + BitmapFont.textWidth(GameController.smallHighlightFont, title) + 30,
        yPos + BitmapFont.lineHeight(GameController.smallHighlightFont) + 2);

    yPos += BitmapFont.lineHeight(GameController.smallHighlightFont) + 10;

    for (int i = 0; i < this.game.highScores.length; i++) {
      // Left-pads to 8 digits: score 1234 becomes "000000001234", and its last 8 characters are
      // "00001234".
      String paddedScore = "00000000" + this.game.highScores[i];
      String scoreText = paddedScore.substring(paddedScore.length() - 8);

      int fontId = (hiIndex >= 0 && hiIndex == i) ? GameController.smallHighlightFont : GameController.smallFont;

      // Column positions come from the sample string, so ranks, dots and digits line up across
      // rows. The rank is right-aligned within one digit's width.
      int startX = (this.contentWidth - BitmapFont.textWidth(fontId, "0 ... 0000000000")) / 2;

      BitmapFont.drawStyledText(fontId, "" + (i + 1), startX +
          (BitmapFont.textWidth(fontId, "0") - BitmapFont.textWidth(fontId, "" + (i + 1))), yPos, Graphics.LEFT | Graphics.TOP);

      BitmapFont.drawStyledText(fontId, "...", startX + BitmapFont.textWidth(fontId, "0 "), yPos, Graphics.LEFT | Graphics.TOP);

      BitmapFont.drawStyledText(fontId, scoreText, startX + BitmapFont.textWidth(fontId, "0 ... "), yPos, Graphics.LEFT | Graphics.TOP);

      // State 7, reached from the result screen, marks the new row with the selection bar.
      if (this.state == 7 && this.game.lastScoreSlot == i) {
        drawSelectionBar(g, yPos - 1, this.game.canvas.getWidth() - 40, 13);
      }

      yPos += BitmapFont.lineHeight(fontId) + 2;
    }

    yPos += 3;

    if (hiIndex >= 0) {

      int fontId = GameController.smallFont;

      BitmapFont.drawStyledText(fontId, GameController.menuStrings[31],
          (this.textWidth - BitmapFont.textWidth(fontId, GameController.menuStrings[31])) / 2, yPos, Graphics.LEFT | Graphics.TOP);

      int nextY = yPos + (BitmapFont.lineHeight(fontId) + 2);

      BitmapFont.drawStyledText(fontId, GameController.menuStrings[44],
          (this.textWidth - BitmapFont.textWidth(fontId, GameController.menuStrings[44])) / 2, nextY, Graphics.LEFT | Graphics.TOP);
    }

    g.translate(-this.padding - this.contentX, -this.padding - this.contentY);
  }

  /**
   * Draws the cutscene image at the top, then the message lines clipped to the text area below it
   * and moved up by scrollOffset, each one centred on the canvas.
   */
  private void drawCredits(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, this.game.canvas.getWidth(), this.game.canvas.getHeight());
    g.drawImage(this.game.cutsceneImage,
        (this.game.canvas.getWidth() - this.game.cutsceneImage.getWidth()) / 2, 0, Graphics.LEFT | Graphics.TOP);
    g.setClip(this.contentX, this.contentY - 2, this.contentWidth, this.listHeight + 2);

    g.translate(0, -this.scrollOffset);
    for (int i = 0; i < GameController.messageLines.length; i++) {
      BitmapFont.drawStyledText(GameController.bigFont,
          GameController.messageLines[i], this.game.canvas.getWidth() / 2, this.contentY + this.padding + i * BitmapFont.lineHeight(GameController.bigFont),
          Graphics.HCENTER | Graphics.VCENTER);
    }

    g.translate(0, this.scrollOffset);
  }

  /**
   * Centres three lines (text 43, the total score and text 44) and the medal icon inside the list
   * area, with the icon placed below the text.
   */
  private void drawResultScreen(Graphics g) {
    int iconHeight = this.leftIconSprite.getBounds() & 0xFF;

    int yPos = (this.listHeight - iconHeight - 10 - 3 * (BitmapFont.lineHeight(GameController.bigFont) + 3)) / 2 +
        this.contentY + this.padding;

    drawContentBox(g, true);
    String info = GameController.menuStrings[43];

    BitmapFont.drawStyledText(GameController.bigFont, info,
        (GameCanvas.instance.getWidth() - BitmapFont.textWidth(GameController.bigHighlightFont, info)) / 2, yPos, Graphics.LEFT | Graphics.TOP);

    yPos += BitmapFont.lineHeight(GameController.bigFont) + 3;
    info = "" + this.game.totalScore;

    BitmapFont.drawStyledText(GameController.bigFont, info,
        (GameCanvas.instance.getWidth() - BitmapFont.textWidth(GameController.bigHighlightFont, info)) / 2, yPos, Graphics.LEFT | Graphics.TOP);

    yPos += BitmapFont.lineHeight(GameController.bigFont) + 3;
    info = GameController.menuStrings[44];

    BitmapFont.drawStyledText(GameController.bigFont, info,
        (GameCanvas.instance.getWidth() - BitmapFont.textWidth(GameController.bigHighlightFont, info)) / 2, yPos, Graphics.LEFT | Graphics.TOP);

    yPos += BitmapFont.lineHeight(GameController.bigFont) + 3;

    this.leftIconSprite.paintAt(GameCanvas.instance.getWidth() / 2, yPos + iconHeight + 10);
  }

  /**
   * Clears the screen, clips to the text area, and either scrolls the content or centres it when
   * it fits. Only menuType 3 draws content: two header lines, a separator and the wrapped closing
   * text.
   */
  private void drawBriefing(Graphics g) {
    g.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
    g.setColor(0);
    g.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
    g.setClip(this.contentX, this.contentY, this.contentWidth, this.listHeight);
    int offsetY;
    // With listHeight 200 and totalListHeight 98, the block moves down 51 pixels.
    if (this.totalListHeight >= this.listHeight) {
      offsetY = -this.scrollOffset;
    } else {
      offsetY = (this.listHeight - this.totalListHeight) / 2;
    }
    g.translate(0, offsetY);
    int lineH = BitmapFont.lineHeight(GameController.smallFont);
    if (this.menuType == 3) {
      BitmapFont.setColors(GameController.smallFont, GameController.smallHighlightFont);
      int headerWidth = 0;
      int headerY = 0;
      for (int k = 0; k < 2; k++) {
        headerWidth = BitmapFont.textWidth(k == 0 ? GameController.smallFont : GameController.smallHighlightFont, GameController.messageLines[k]);
        headerY = lineH + k * (lineH + 3);
        BitmapFont.drawStyledText(k == 0 ? GameController.smallFont : GameController.smallHighlightFont, GameController.messageLines[k],
            this.game.canvas.getWidth() / 2, headerY, Graphics.HCENTER);
      }
      // Header rows are lineH + 3 apart. The separator sits half a row below the last header, and
      // the text starts two rows below the separator row.
      int separatorBase = headerY + (lineH + 3);
      int separatorY = separatorBase + (lineH + 3) / 2;
      int blankY = separatorBase + (lineH + 3);
      int linesY = blankY + (lineH + 3);
      String s =
          "~" + GameController.menuStrings[46] + " ~" +
          GameController.messageLines[GameController.messageLines.length - 1];
      String[] lines = BitmapFont.wrapText(s, this.textWidth, GameController.smallFont);
      int firstLineWidth = 0;
      for (int i = 0; i < lines.length; i++) {
        if (i == 0) {
          firstLineWidth = BitmapFont.textWidth(GameController.smallFont, lines[i]);
        }
        BitmapFont.drawText(lines[i], this.game.canvas.getWidth() / 2, linesY + i * (lineH + 3), Graphics.HCENTER);
      }
      g.setColor(61695);
      // The separator is half the sum of the first text line's width and the last header's width,
      // centred. Widths 100 and 60 give an 80-pixel line starting at the centre minus 40.
      g.fillRect(this.game.canvas.getWidth() / 2 - (firstLineWidth + headerWidth) / 4, separatorY,
          (firstLineWidth + headerWidth) / 2, 1);
    }
    g.translate(0, -offsetY);
  }

  /**
   * With canProceed set, reveals the score rows, the total and two medal icons step by step as
   * animFrame rises. Otherwise it draws one centred message chosen from the game's progress.
   */
  private void drawStatsScreen(Graphics g) {
    int yPos =
        (this.listHeight - 7 * BitmapFont.lineHeight(GameController.bigFont) - (this.leftIconSprite.getBounds() & 0xFF)) / 2;

    long total = this.game.enemyScore +
        this.game.lootScore +
        this.game.timeScore;

    drawContentBox(g, true);
    // Only the padding is added here; horizontal positions below are computed from the canvas or
    // from contentWidth directly.
    g.translate(this.padding, this.padding);
    if (this.game.canProceed) {
      int startY;

      String statusText;

      g.setColor(61695);

      String title = GameController.menuStrings[33];

      int titleX =
          (GameCanvas.instance.getWidth() - BitmapFont.textWidth(GameController.bigFont, title)) / 2;

      BitmapFont.drawStyledText(GameController.bigFont, title, titleX, yPos, Graphics.LEFT | Graphics.TOP);

      startY = yPos + (BitmapFont.lineHeight(GameController.bigHighlightFont) + 1);
      g.drawLine(titleX - 5, startY, titleX +
          BitmapFont.textWidth(GameController.bigFont, title) + 5, startY);

      startY += 10;

      int maxWidth = 0;

      for (int k = 0; k < 5; k++) {
        if (maxWidth < BitmapFont.textWidth(GameController.bigFont, GameController.menuStrings[34 + k])) {
          maxWidth = BitmapFont.textWidth(GameController.bigFont, GameController.menuStrings[34 + k]);
        }
      }

      // Labels start where the widest label plus a 7-digit number would be centred. Values are
      // right-aligned at the mirrored position on the other side.
      int labelX = (this.contentWidth - maxWidth - BitmapFont.textWidth(GameController.bigFont, "0000000")) / 2;

      // rows appear one after another, blinking before they settle
      if (this.animFrame > 10 || this.animFrame % 2 == 0) {
        BitmapFont.drawStyledText(GameController.bigFont, GameController.menuStrings[34], labelX, startY, Graphics.LEFT | Graphics.TOP);

        BitmapFont.drawStyledText(GameController.bigFont, "" + this.game.enemyScore,
            GameCanvas.instance.getWidth() - this.padding - labelX -
            BitmapFont.textWidth(GameController.bigHighlightFont, "" +
            this.game.enemyScore), startY, Graphics.LEFT | Graphics.TOP);

        startY += BitmapFont.lineHeight(GameController.bigHighlightFont) + 2;
        BitmapFont.drawStyledText(GameController.bigFont, GameController.menuStrings[35], labelX, startY, Graphics.LEFT | Graphics.TOP);

        BitmapFont.drawStyledText(GameController.bigFont, "" + this.game.lootScore,
            GameCanvas.instance.getWidth() - this.padding - labelX -
            BitmapFont.textWidth(GameController.bigHighlightFont, "" +
            this.game.lootScore), startY, Graphics.LEFT | Graphics.TOP);
      }

      startY += BitmapFont.lineHeight(GameController.bigHighlightFont) + 2;
      // The time row appears after frame 30 and settles at 40, and the total appears after 60 and
      // settles at 70. Before settling, each shows only on even frames.
      if (this.animFrame > 30 &&
          (this.animFrame > 40 || this.animFrame % 2 == 0)) {

        BitmapFont.drawStyledText(GameController.bigFont, GameController.menuStrings[37], labelX, startY, Graphics.LEFT | Graphics.TOP);

        BitmapFont.drawStyledText(GameController.bigFont, "" + this.game.timeScore,
            GameCanvas.instance.getWidth() - this.padding - labelX -
            BitmapFont.textWidth(GameController.bigHighlightFont, "" +
            this.game.timeScore), startY, Graphics.LEFT | Graphics.TOP);
      }

      startY += BitmapFont.lineHeight(GameController.bigHighlightFont) + 2;
      startY += 8;
      if (this.animFrame > 60 && (this.animFrame > 70 || this.animFrame % 2 == 0)) {

        g.drawLine(labelX - 5, startY - 6, GameController.instance.canvas.getWidth() - labelX, startY - 6);

        BitmapFont.drawStyledText(GameController.bigHighlightFont, GameController.menuStrings[38], labelX, startY, Graphics.LEFT | Graphics.TOP);

        BitmapFont.drawStyledText(GameController.bigHighlightFont, "" + total,
            GameCanvas.instance.getWidth() - this.padding - labelX -
            BitmapFont.textWidth(GameController.bigHighlightFont, "" +
            total), startY, Graphics.LEFT | Graphics.TOP);
      }

      // the medal labels sit under the icons, inside the box
      int iconY = this.listHeight - 10 - BitmapFont.lineHeight(GameController.bigHighlightFont);

      // The left icon stays on animation 0 until frame 20, blinks with the rank animation until
      // 30, and is started with activate at frame 31. The right icon does the same at 50, 60 and
      // 61 with finalRank.
      if (this.animFrame > 20) {
        if (this.animFrame > 30 || this.animFrame % 2 == 0) {
          if (this.leftIconSprite.animId != this.game.rank) {
            this.leftIconSprite.place(this.game.rank, 0);
          }
          if (this.animFrame == 31) {
            this.leftIconSprite.activate(this.game.rank);
          }

          this.leftIconSprite.paintAt(this.contentWidth / 3, iconY);

          statusText = GameController.menuStrings[(this.game.rank == 0) ? 39 : 53];

          BitmapFont.drawStyledText(GameController.bigHighlightFont, statusText,
              this.contentWidth / 3 - BitmapFont.textWidth(GameController.bigHighlightFont, statusText) / 2,
              iconY + 3, Graphics.LEFT | Graphics.TOP);
        }
      } else {
        this.leftIconSprite.place(0, 0);
        this.leftIconSprite.paintAt(this.contentWidth / 3, iconY);
      }
      if (this.animFrame > 50) {
        if (this.animFrame > 60 || this.animFrame % 2 == 0) {
          if (this.rightIconSprite.animId != this.game.finalRank) {
            this.rightIconSprite.place(this.game.finalRank, 0);
          }
          if (this.animFrame == 61) {
            this.rightIconSprite.activate(this.game.finalRank);
          }

          this.rightIconSprite.paintAt(
              this.game.canvas.getWidth() - this.contentWidth / 3, iconY);

          statusText = GameController.menuStrings[(this.game.finalRank == 0) ? 39 : 54];

          BitmapFont.drawStyledText(GameController.bigHighlightFont, statusText, this.game.canvas
              .getWidth() - this.contentWidth / 3 -
              BitmapFont.textWidth(GameController.bigHighlightFont, statusText) / 2, iconY + 3, Graphics.LEFT | Graphics.TOP);
        }
      } else {
        this.rightIconSprite.place(0, 0);
        this.rightIconSprite.paintAt(
            this.game.canvas.getWidth() - this.contentWidth / 3, iconY);
      }
    } else {
      // Text 55 when the game is finished, 30 when counter 4 is positive, and 47 otherwise.
      int infoKeyIndex = this.game.gameFinished ? 55 : ((this.game.counters[4] > 0) ? 30 : 47);

      String[] lines = BitmapFont.wrapText(
          GameController.menuStrings[infoKeyIndex], this.textWidth, GameController.bigFont);

      int drawY = (this.game.canvas.getHeight() - lines.length * (BitmapFont.lineHeight(GameController.bigFont) + 3)) / 2;

      for (int i = 0; i < lines.length; i++) {
        BitmapFont.drawStyledText(GameController.bigFont, lines[i], this.game.canvas.getWidth() / 2,
            drawY + i * (BitmapFont.lineHeight(GameController.bigFont) + 3), Graphics.HCENTER | Graphics.TOP);
      }
    }

    g.translate(-this.padding, -this.padding);
  }

  /**
   * Draws the framed box opening with the slide, first widening from the centre and then growing
   * downwards. It leaves the clip on the box interior for the caller's content, and translates to
   * contentX, contentY and back.
   */
  private void drawContentBox(Graphics g, boolean showBox) {
    g.translate(this.contentX, this.contentY);
    int imgTop = this.game.transparentBackgrounds[0].getHeight() - this.game.transparentBackgrounds[1].getHeight();

    int bottomImgTop = this.game.transparentBackgrounds[6].getHeight() - this.game.transparentBackgrounds[4].getHeight();

    // opening progress of the box, 0..128
    int progress = (this.targetSlideOffset - this.slideOffset << 7) / this.targetSlideOffset;

    int boxHeight = 0;

    // The first half of the progress widens the box: contentWidth 200 at progress 32 gives 100.
    // The second half grows its height: progress 96 with listHeight 180 gives 90. Both sizes are
    // at least 2.
    int boxWidth = (progress > 64 ? 64 : progress) * this.contentWidth >> 6;
    if (boxWidth < 2) {
      boxWidth = 2;
    }

    if (progress > 64) {
      boxHeight = (progress - 64) * this.listHeight >> 6;
    }

    if (boxHeight < 2) {
      boxHeight = 2;
    }

    int leftX = (this.contentWidth >> 1) - (boxWidth >> 1);

    int rightX = (this.contentWidth >> 1) + (boxWidth >> 1);

    // When the slide-out pushes slideOffset past the target, the frame is skipped and the box
    // disappears.
    if (showBox && this.targetSlideOffset >= this.slideOffset) {

      g.drawImage(this.game.transparentBackgrounds[0], leftX, 0, Graphics.RIGHT | Graphics.BOTTOM);
      g.drawImage(this.game.transparentBackgrounds[2], rightX, 0, Graphics.LEFT | Graphics.BOTTOM);

      g.setColor(1583404);
      g.fillRect(leftX, -imgTop, boxWidth, imgTop);
      g.fillRect(leftX, boxHeight, boxWidth, bottomImgTop);
      if (boxWidth > 0) {

        g.setClip(leftX, -this.game.transparentBackgrounds[1].getHeight() - imgTop,
            boxWidth, this.game.transparentBackgrounds[1].getHeight());

        // The top and bottom edges are tiled one pixel at a time, and the side edges one row at a
        // time.
        for (int x = leftX; x < leftX + boxWidth; x++) {
          g.drawImage(this.game.transparentBackgrounds[1], x, -imgTop, Graphics.LEFT | Graphics.BOTTOM);
        }
      }

      if (boxHeight > 0) {

        g.setClip(leftX - this.game.transparentBackgrounds[3].getWidth(), 0,
            boxWidth +
            this.game.transparentBackgrounds[3].getWidth() +
            this.game.transparentBackgrounds[5].getWidth(),
            boxHeight);

        for (int y = 0; y < boxHeight; y++) {
          g.drawImage(this.game.transparentBackgrounds[3],
              leftX - this.game.transparentBackgrounds[3].getWidth(), y, Graphics.LEFT | Graphics.TOP);
        }

        for (int y = 0; y < boxHeight; y++) {
          g.drawImage(this.game.transparentBackgrounds[5], leftX + boxWidth, y, Graphics.LEFT | Graphics.TOP);
        }
      }

      g.setClip(leftX - this.game.transparentBackgrounds[6].getWidth(), boxHeight,
          (this.game.transparentBackgrounds[6].getWidth() << 1) +
          boxWidth,
          this.game.transparentBackgrounds[6].getHeight());

      g.drawImage(this.game.transparentBackgrounds[6], leftX, boxHeight, Graphics.RIGHT | Graphics.TOP);

      g.drawImage(this.game.transparentBackgrounds[7], rightX, boxHeight, Graphics.LEFT | Graphics.TOP);

      if (boxWidth > 0) {

        g.setClip(leftX, boxHeight + bottomImgTop, boxWidth,
            this.game.transparentBackgrounds[4].getHeight());

        for (int x = leftX; x < leftX + boxWidth; x++) {
          g.drawImage(this.game.transparentBackgrounds[4], x, boxHeight + bottomImgTop, Graphics.LEFT | Graphics.TOP);
        }
      }
    }

    // This clip is left in place on return, so the text drawn next stays inside the box.
    g.setClip((this.contentWidth >> 1) - (boxWidth >> 1), 0,
        boxWidth, boxHeight);

    if (showBox && this.targetSlideOffset >= this.slideOffset) {
      g.setColor(1583404);
      g.fillRect(leftX, 0, boxWidth, boxHeight);
    }

    g.translate(-this.contentX, -this.contentY);
  }

  /**
   * Option 11 reads setting 2, 12 reads setting 1 and 13 reads setting 3, with an unset -1
   * counting as 0. Option 14 gives the language id, and other ids give -1.
   */
  private byte getOptionValue(byte optionId) {
    byte result = -1;
    switch (optionId) {
      case 11:
        result = (byte) GameController.readSetting((byte) 2);
        if (result == -1) {
          result = 0;
        }
        return result;

      case 12:
        result = (byte) GameController.readSetting((byte) 1);
        if (result == -1) {
          result = 0;
        }
        return result;

      case 13:
        result = (byte) GameController.readSetting((byte) 3);
        if (result == -1) {
          result = 0;
        }
        return result;

      case 14:
        // Returns the language id itself. The options screen uses it as an index into languageIds to
        // pick the icon.
        return this.game.languageId;
    }

    return result;
  }

  /**
   * Writes the setting behind each option. Only option 13 reloads optionValues here; handleKey
   * reloads them after the others.
   */
  private void setOptionValue(byte optionId, byte value) {
    switch (optionId) {
      case 11:
        GameController.instance.writeSetting((byte) 2, value);
        return;

      case 12:
        GameController.instance.writeSetting((byte) 1, value);
        return;

      case 13:
        GameController.instance.writeSetting((byte) 3, value);
        loadOptionValues();
        break;

      default:
        break;
    }
  }

  /**
   * Key codes: 0 and 1 are the left and right soft keys, 2 selects, 3 and 4 move the selection
   * back and forward or scroll text, and 5 and 6 cycle the current option. Actions only start the
   * slide-out, and tick carries them out when it ends.
   */
  public final void handleKey(int menuKey) {
    byte[] activeItems;
    if (this.state != -1) {
      if (this.state == 0) {
        activeItems = this.optionIds;
      } else if (this.state == 10 && this.levelItems != null &&
          this.levelItems.length > 0) {
        activeItems = this.levelItems;
      } else if (this.state == 1) {
        activeItems = this.languageItems;
      } else {
        activeItems = null;
      }
    } else {
      activeItems = this.mainMenuItems;
    }
    switch (menuKey) {
      case 0:
        if (this.leftKey != -1 && this.transitionPhase == PHASE_IDLE) {
          this.transitionPhase = PHASE_OUT;
          // The main and level lists set no pendingAction, so tick runs the selected item instead.
          if (activeItems != null && (activeItems == this.mainMenuItems || activeItems == this.levelItems)) {
            break;
          }
          this.actionPending = true;
          // Key 45 on the stats screen becomes action 10, the quit question.
          if (this.state == 6 && this.leftKey == 45) {
            this.pendingAction = 10;
            return;
          }
          this.pendingAction = this.leftKey;
          return;
        }
        break;

      case 1: {
        boolean confirm = false;
        if (this.rightKey != -1) {
          // Back from the language list returns at once, without a slide-out.
          if (this.rightKey == 15 && this.state == 1) {
            this.state = this.prevState;
            this.leftKey = this.savedLeftKey;
            this.rightKey = this.savedRightKey;
            this.selectedIndex = 0;
            updateLayout(false);
          } else if (this.rightKey == 0) {
            switch (this.state) {
              case 6:
                confirm = true;
                break;
              case 12:
                this.state = 7;
                this.rightKey = -1;
                break;
              default:
                break;
            }
          } else {
            confirm = true;
          }
          if (confirm && this.transitionPhase == PHASE_IDLE) {
            this.transitionPhase = PHASE_OUT;
            this.actionPending = true;
            this.pendingAction = this.rightKey;
          }
        }
        break;
      }

      case 2:
        if (this.transitionPhase != PHASE_IDLE) {
          return;
        }
        // The link screen treats select like its right key.
        if (this.state == 20) {
          this.transitionPhase = PHASE_OUT;
          this.actionPending = true;
          this.pendingAction = this.rightKey;
        }
        if (activeItems == null)
          return;
        // In the options list, select acts only on the language row. In the language list it
        // stores the choice through action 0.
        if (activeItems != this.mainMenuItems &&
            activeItems != this.levelItems) {
          if (activeItems == this.optionIds &&
              this.optionIds[this.selectedIndex] == 14) {
            this.transitionPhase = PHASE_OUT;
            this.actionPending = true;
            this.pendingAction = 14;
            return;
          }
          if (this.state == 1) {
            this.transitionPhase = PHASE_OUT;
            this.actionPending = true;
            this.pendingAction = 0;
            return;
          }
          break;
        }
        this.transitionPhase = PHASE_OUT;
        return;

      case 3:
        // Moves are accepted while idle, or during the slide-in once slideOffset is under 300.
        if ((this.transitionPhase != PHASE_IDLE) && (this.transitionPhase != PHASE_IN ||
            this.slideOffset >= 300)) {
          return;
        }
        // Text screens scroll instead of moving a selection.
        if (this.state != 2 && this.state != 8 && this.state != 14 &&
            this.state != 4 && this.state != 16) {
          if (activeItems == null)
            return;
          if (this.selectedIndex > 0) {

            this.selectedIndex--;
            if (this.selectedIndex * ((this.state == 0) ? 2 : 1) < this.firstVisibleItem) {

              this.firstVisibleItem = this.selectedIndex;
              if (this.state == 0) {
                this.firstVisibleItem *= 2;
              }
            }

          } else {

            // Wrapping to the last item scrolls so that it becomes the bottom row. 8 items with 5
            // visible give selection 7 and first row 3. With 3 options and 5 rows, 2 options fit,
            // giving first display row 2.
            this.selectedIndex =
                (byte) (((this.state == 10) ? this.levelItems.length : activeItems.length) -
                1);
            int visible =
                (this.maxVisibleItems / ((this.state == 0) ? 2 : 1) >
                ((this.state == 10) ? this.levelItems.length : activeItems.length)) ? ((this.state == 10) ? this.levelItems.length : activeItems.length) : (this.maxVisibleItems / ((this.state == 0) ? 2 : 1));

            this.firstVisibleItem = (byte) (this.selectedIndex + 1 - visible);
            if (this.state == 0) {
              this.firstVisibleItem *= 2;
            }
          }
          if (this.state == 0) {
            // Reloads optionCursor from the stored value of the newly selected option, so the left
            // and right keys cycle on from it.
            this.optionCursor = getOptionValue(this.optionIds[this.selectedIndex]);
            return;
          }
          break;
        }
        this.scrollDirection = 0;
        return;

      case 4:
        if ((this.transitionPhase != PHASE_IDLE) && (this.transitionPhase != PHASE_IN ||
            this.slideOffset >= 300)) {
          return;
        }
        if (this.state != 2 && this.state != 8 && this.state != 14 &&
            this.state != 4 && this.state != 16) {
          if (activeItems == null)
            return;
          if (this.selectedIndex <
              ((this.state == 10) ? this.levelItems.length : activeItems.length) -
              1) {

            this.selectedIndex++;
            // Scrolls when the selection passes the last visible row: 8 items, 5 visible and first
            // row 0, moving to item 5 sets the first row to 1.
            if (this.selectedIndex >= (this.firstVisibleItem + this.maxVisibleItems) /
                ((this.state == 0) ? 2 : 1)) {

              this.firstVisibleItem = (byte) (this.selectedIndex + 1 -
                  this.maxVisibleItems / ((this.state == 0) ? 2 : 1));

              if (this.state == 0) {
                this.firstVisibleItem *= 2;
              }
            }

          } else {

            this.firstVisibleItem = 0;
            this.selectedIndex = 0;
          }
          if (this.state == 0) {
            this.optionCursor = getOptionValue(this.optionIds[this.selectedIndex]);
            return;
          }
          break;
        }
        this.scrollDirection = 1;
        return;

      case 5:
        if (this.state == 0) {
          if (this.optionIds[this.selectedIndex] == 14) {
            this.transitionPhase = PHASE_OUT;
            this.actionPending = true;
            this.pendingAction = 14;
            return;
          }
          if (this.optionChoices[this.selectedIndex].length > 0) {
            // Cycles down with wrap-around: 4 choices at 0 go to 3.
            this.optionCursor--;
            if (this.optionCursor < 0) {
              this.optionCursor = (byte) (this.optionChoices[this.selectedIndex].length - 1);
            }
            setOptionValue(this.optionIds[this.selectedIndex], this.optionCursor);

            loadOptionValues();
            return;
          }
        }
        break;

      case 6:
        if (this.state == 0) {
          if (this.optionIds[this.selectedIndex] == 14) {
            this.transitionPhase = PHASE_OUT;
            this.actionPending = true;
            this.pendingAction = 14;
            return;
          }
          if (this.optionChoices[this.selectedIndex].length > 0) {
            this.optionCursor++;
            if (this.optionCursor >= this.optionChoices[this.selectedIndex].length) {
              this.optionCursor = 0;
            }
            setOptionValue(this.optionIds[this.selectedIndex], this.optionCursor);

            loadOptionValues();
            return;
          }
        }
        break;

      default:
        break;
    }
  }

  public final void clearScrollDirection() {
    this.scrollDirection = -1;
  }

  public final void openLanguageList() {
    // Saves the current screen and keys so the right key can return to them. The selection saved
    // for the main menu stays: the language list always returns to row 0.
    this.prevState = this.state;
    this.state = 1;
    this.savedLeftKey = this.leftKey;
    this.savedRightKey = this.rightKey;
    this.leftKey = 0;
    if (this.game.languageId != -1) {
      this.rightKey = 15;
      // With a language chosen, back is offered and the saved language index is preselected. With
      // none, only the left key shows.
      this.selectedIndex = (byte) GameController.readSetting((byte) 0);
    }
    // The language list is the controller's languageIds array itself, not a copy.
    this.languageItems = GameController.instance.languageIds;
    try {
      // A load failure is ignored, which keeps any earlier flagsImage.
      this.flagsImage = Image.createImage("/l.png");
    } catch (Exception exception) {}
    updateLayout(false);
  }

  /**
   * Opens question 58 with keys 16 and 17, saving the current screen so that action 17 restores
   * it.
   */
  private void openExitConfirm() {
    this.prevState = this.state;
    this.savedLeftKey = this.leftKey;
    this.savedRightKey = this.rightKey;
    this.state = 21;
    this.questionLines = BitmapFont.wrapText(
        GameController.menuStrings[58], this.textWidth, GameController.smallHighlightFont);
    this.leftKey = 16;
    this.rightKey = 17;
    this.totalListHeight =
        this.questionLines.length * (BitmapFont.lineHeight(GameController.bigHighlightFont) + 2);

    updateLayout(true);
  }

  /**
   * Saves what actions 15 and 17 restore, then hides both keys until the new screen sets its own.
   */
  private void saveMenuState() {
    this.savedSelectedIndex = this.selectedIndex;
    this.savedFirstVisibleItem = this.firstVisibleItem;
    this.prevState = this.state;
    this.savedLeftKey = this.leftKey;
    this.savedRightKey = this.rightKey;
    this.leftKey = -1;
    this.rightKey = -1;
  }

  /**
   * One step of everything time-based: background scroll, slide and bar transitions, pending
   * actions, text scrolling, sprite animations, the blink counter and the stats reveal.
   */
  public final void tick() {
    // The background scrolls 2 pixels per tick and wraps round at its width.
    this.bgOffset += 2;
    if (this.bgOffset >= this.bgWidth) {
      this.bgOffset = 0;
    }
    if (this.transitionPhase == PHASE_IN) {
      switch (this.state) {
        case -1:
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 10:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
          // Slides in 40 pixels per tick and goes idle at 0. States not listed go idle only once
          // the bar is fully up.
          if (this.slideOffset > 0) {
            this.slideOffset -= 40;
          }
          if (this.slideOffset <= 0) {
            this.slideOffset = 0;
            this.transitionPhase = PHASE_IDLE;
          }
          break;

        default:
          if (this.transitionDone) {
            this.transitionPhase = PHASE_IDLE;
          }
          break;
      }
      // The bar rises 5 pixels per tick during PHASE_IN until it reaches the console image height.
      if (softKeyBarOffset < GameController.consoleImages[0].getHeight()) {
        softKeyBarOffset += 5;
        if (softKeyBarOffset >= GameController.consoleImages[0].getHeight()) {
          softKeyBarOffset = GameController.consoleImages[0].getHeight();
          this.transitionDone = true;
        }
      }

    } else if (this.transitionPhase == PHASE_OUT) {

      // The slide-out drops the bar to -5 and pushes slideOffset 40 past the target. The action
      // runs only when both are done.
      if (softKeyBarOffset > -5) {
        softKeyBarOffset -= 5;
      } else {
        softKeyBarOffset = -5;
      }
      if (this.slideOffset < this.targetSlideOffset + 40) {
        this.slideOffset += 40;
      }
      else if (softKeyBarOffset <= -5) {
        this.slideOffset = this.targetSlideOffset;
        this.transitionPhase = PHASE_IDLE;
        if (this.actionPending) {
          switch (this.pendingAction) {
            // Action 0 depends on the screen. In the language list it stores the index in setting
            // 0, sends command 14, and returns to the splash or to the previous screen. Other
            // states send their own command to the controller.
            case 0:
              switch (this.state) {
                case 1:
                  this.game.writeSetting((byte) 0, this.selectedIndex);
                  this.game.onMenuCommand((byte) 14);
                  if (this.prevState == -1) {
                    this.leftKey = -1;
                    this.state = -1;
                    this.selectedIndex = 0;
                    GameController.instance.advanceSplash();
                    break;
                  }
                  this.selectedIndex = 0;
                  this.leftKey = -1;
                  this.state = this.prevState;
                  updateLayout(true);
                  break;

                case 6:
                  // A level index below 7 sends 100; otherwise 61 is sent.
                  if (this.game.levelIndex < 7) {
                    this.game.onMenuCommand((byte) 100);
                    break;
                  }
                  this.game.onMenuCommand((byte) 61);
                  break;

                case 8:
                  this.game.onMenuCommand((byte) 101);
                  break;

                case 9:
                  this.game.onMenuCommand((byte) 102);
                  break;

                case 12:
                  this.game.onMenuCommand((byte) 60);
                  break;

                case 14:
                  // Marks that play may continue, then sends 50 while setting 5 is at most 3, and
                  // 102 otherwise.
                  this.game.canProceed = true;
                  if (GameController.readSetting((byte) 5) <= 3) {
                    this.game.onMenuCommand((byte) 50);
                    break;
                  }
                  this.game.onMenuCommand((byte) 102);
                  break;

                case 15:
                  this.game.onMenuCommand((byte) 51);
                  break;

                case 16:
                  this.game.onMenuCommand((byte) 52);
                  break;

                case 17:
                  this.game.onMenuCommand((byte) 102);
                  break;

                default:
                  break;
              }
              break;

            case 7:
              openExitConfirm();
              break;

            case 8:
              this.game.onMenuCommand((byte) 8);
              break;

            case 10:
              saveMenuState();
              this.state = 5;
              this.questionLines = BitmapFont.wrapText(
                  GameController.menuStrings[27],
                  this.textWidth,
                  GameController.smallHighlightFont);

              this.leftKey = 16;
              this.rightKey = 17;

              this.totalListHeight = this.questionLines.length * (BitmapFont.lineHeight(GameController.bigHighlightFont) + 2);
              updateLayout(true);
              break;

            case 14:
              openLanguageList();
              updateLayout(true);
              break;

            // Back goes from the language list to options, from the pause menu sends command 8,
            // and otherwise returns to the main list with its saved selection.
            case 15:
              if (this.state == 1) {
                this.game.writeSetting((byte) 0, this.selectedIndex);
                this.state = 0;
                this.selectedIndex = 0;
              }
              else if (this.state == -1 && this.mainMenuItems != null &&
                  this.mainMenuItems[0] == 8) {
                this.game.onMenuCommand((byte) 8);
              } else {
                // the new score's mark belongs to the table that placed it
                if (this.state == 18) {
                  this.game.lastScoreSlot = -1;
                }
                this.state = -1;
                this.selectedIndex = this.savedSelectedIndex;
                this.firstVisibleItem = this.savedFirstVisibleItem;
                this.leftKey = -1;
                this.rightKey = -1;
              }
              updateLayout(true);
              break;

            // Action 16 answers yes for the question shown in the current state. State 21 clears
            // the controller's running flag, and the link screen requests the link first and then
            // clears it.
            case 16:
              if (this.state == 5) {
                this.game.onMenuCommand((byte) 10);
                break;
              }
              if (this.state == 21) {
                GameController.instance.running = false;
                return;
              }
              if (this.state == 13) {
                this.game.onMenuCommand((byte) 110);
                this.state = -1;
                this.leftKey = -1;
                this.rightKey = -1;
                updateLayout(true);
                break;
              }
              if (this.state == 19) {
                this.game.onMenuCommand((byte) 1);
                break;
              }
              if (this.state == 20) {
                try {
                  AcenMIDlet.instance
                      .platformRequest("http://" + AcenMIDlet.instance
                      .getAppProperty("WAP-LINK"));
                } catch (Exception exception) {}

                GameController.instance.running = false;
                return;
              }
              break;

            // Action 17 answers no, returning to the screen saved before the question.
            case 17:
              if (this.state == 5 || this.state == 21) {
                this.state = this.prevState;
                this.leftKey = this.savedLeftKey;
                this.rightKey = this.savedRightKey;
              } else if (this.state == 19) {
                this.state = this.prevState;
                this.selectedIndex = this.savedSelectedIndex;
                this.firstVisibleItem = this.savedFirstVisibleItem;
                this.leftKey = this.savedLeftKey;
                this.rightKey = this.savedRightKey;
              } else if (this.state == 13) {
                this.game.onMenuCommand((byte) 111);
                this.state = -1;
                this.leftKey = -1;
                this.rightKey = -1;
              } else if (this.state == 20) {
                this.state = -1;
                this.selectedIndex = this.savedSelectedIndex;
                this.firstVisibleItem = this.savedFirstVisibleItem;
                this.leftKey = -1;
                this.rightKey = -1;
                GameCanvas.instance.backgroundImage = null;
              }
              updateLayout(true);
              break;

            case 18:
              if (this.state == 6) {
                this.game.onMenuCommand((byte) 18);
              }
              updateLayout(true);
              break;

            case 32:
              saveMenuState();
              this.state = 19;
              updateLayout(true);
              break;

            default:
              break;
          }
          this.actionPending = false;
        } else {
          // With no pending action, the selected item of the main, options or level list runs.
          byte[] activeItems;
          if (this.state != -1) {
            if (this.state == 0) {
              activeItems = this.optionIds;
            } else if (this.state == 10) {
              activeItems = this.levelItems;
            } else {
              activeItems = null;
            }
          } else {
            activeItems = this.mainMenuItems;
          }
          if (activeItems == null) {
            return;
          }
          switch (activeItems[this.selectedIndex]) {
            case 1:
              // With setting 4 at 0 the game starts directly. Otherwise confirmation text 32 is shown
              // first, and confirming it sends command 1.
              if (GameController.readSetting((byte) 4) == 0) {
                this.game.onMenuCommand((byte) 1);
                break;
              }
              saveMenuState();
              this.selectedIndex = 0;
              this.state = 19;
              this.questionLines = BitmapFont.wrapText(
                  GameController.menuStrings[32], this.textWidth, GameController.smallHighlightFont);
              this.leftKey = 16;
              this.rightKey = 17;
              this.totalListHeight = this.questionLines.length * (BitmapFont.lineHeight(GameController.bigHighlightFont) + 2);
              updateLayout(false);
              break;

            // Opens the level list. Its keys are set after updateLayout, which does not read them.
            case 2:
              saveMenuState();
              this.selectedIndex = 0;
              this.state = 10;
              updateLayout(false);
              this.leftKey = 59;
              this.rightKey = 15;
              break;

            case 3:
              // Scores are loaded the first time the table is opened.
              if (this.game.highScores == null) {
                this.game.loadHighScores();
              }
              saveMenuState();
              this.state = 3;
              this.rightKey = 15;
              updateLayout(false);
              break;

            case 4:
              saveMenuState();
              this.selectedIndex = 0;
              this.state = 0;
              try {
                this.flagsImage = Image.createImage("/l.png");
              } catch (Exception exception) {}
              this.optionCursor = getOptionValue(this.optionIds[this.selectedIndex]);
              this.rightKey = 15;
              updateLayout(false);
              break;

            case 5:
              saveMenuState();
              this.state = 4;
              this.rightKey = 15;
              // The help and about heights use line height + 1 per line plus 2, matching
              // drawTextList's spacing.
              this.totalListHeight = this.helpLines.length * (BitmapFont.lineHeight(GameController.bigHighlightFont) + 1) + 2;
              updateLayout(false);
              break;

            case 6:
              saveMenuState();
              this.state = 2;
              this.rightKey = 15;
              this.totalListHeight = this.aboutLines.length * (BitmapFont.lineHeight(GameController.bigHighlightFont) + 1) + 2;
              updateLayout(false);
              break;

            case 7:
              // Opens the exit question and also passes item 7 to the controller.
              openExitConfirm();
              this.game.onMenuCommand(activeItems[this.selectedIndex]);
              break;

            case 10:
              // Clears the saved screen, so answering no returns to state -1, the main list.
              this.prevState = -1;
              this.savedLeftKey = -1;
              this.savedRightKey = -1;
              this.state = 5;
              this.questionLines = BitmapFont.wrapText(
                  GameController.menuStrings[27], this.textWidth, GameController.smallHighlightFont);
              this.leftKey = 16;
              this.rightKey = 17;
              updateLayout(false);
              break;

            case 57:
              if (AcenMIDlet.instance.getAppProperty("WAP-LINK") != null) {
                saveMenuState();
                this.selectedIndex = 0;
                this.state = 20;
                updateLayout(false);
                try {
                  // A WAP-LINK value of NO, in any letter case, picks the "No" image and offers
                  // only back. Otherwise keys 17 and 16 are shown, and action 16 opens the link.
                  this.game.canvas.backgroundImage = Image.createImage("/" +
                      (AcenMIDlet.instance.getAppProperty("WAP-LINK").toUpperCase()
                      .equals("NO") ? "No" : "") + "WapLink1.png");
                } catch (Exception exception) {}
                if (!AcenMIDlet.instance.getAppProperty("WAP-LINK").toUpperCase().equals("NO")) {
                  this.rightKey = 16;
                  this.leftKey = 17;
                } else {
                  this.rightKey = 15;
                }
              }
              break;

            default:
              // Other items, such as level ids from 103 upward and the pause menu items, go to the
              // controller as menu commands.
              this.game.onMenuCommand(activeItems[this.selectedIndex]);
              break;
          }
        }
        // Scrolling restarts at the top for the next screen.
        this.scrollOffset = 0;
      }
    }

    if (this.scrollDirection != -1) {
      switch (this.scrollDirection) {
        case 0:
          this.scrollOffset -= 4;
          if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
          }
          break;

        case 1:
          // Scrolls down 4 pixels per tick and stops at the overflow: a total of 300 in a list of
          // 200 stops at 100.
          if (this.totalListHeight > this.listHeight + this.scrollOffset) {
            this.scrollOffset += 4;
            if (this.scrollOffset > Math.abs(this.listHeight - this.totalListHeight)) {
              this.scrollOffset = Math.abs(this.listHeight - this.totalListHeight);
            }
          }
          break;

        default:
          break;
      }
    }
    if (this.leftIconSprite != null) {
      this.leftIconSprite.stepAnimation();
    }
    if (this.rightIconSprite != null) {
      this.rightIconSprite.stepAnimation();
    }
    if (spriteCursor != null) {
      spriteCursor.stepAnimation();
    }
    // The post-increment lets the counter reach 21 before it returns to 0.
    if (this.blinkTick++ > 20) {
      this.blinkTick = 0;
    }
    // Stats reveal timing: 50 ms per step, with pauses of 300 ms at frames 10 and 50 and 1 s at
    // frames 30 and 60, stopping at frame 90.
    if (this.state == 6 && this.nextAnimTime != -1L &&
        this.nextAnimTime < System.currentTimeMillis()) {

      this.animFrame++;
      switch (this.animFrame) {
        case 10:
        case 50:
          this.nextAnimTime = System.currentTimeMillis() + 300L;
          return;
        case 30:
        case 60:
          this.nextAnimTime = System.currentTimeMillis() + 1000L;
          return;
        case 90:
          this.nextAnimTime = -1L;
          return;
        default:
          this.nextAnimTime = System.currentTimeMillis() + 50L;
          break;
      }
    }
  }
}
