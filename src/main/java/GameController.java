import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Joins the game: the game loop thread, the title sequence, the menus, the levels and the world
 * rules that the objects call. gameState says what the canvas shows: 0 black, 1 and 2 the title
 * images, 3 black while the sounds load, 4 the first language list, 5 the main menu, 7 a level's
 * stats, 8 the pause menu, 9 a running level (a cutscene image while cutsceneShown is set), 10 the
 * briefing and chapter screens, 11 the ending screens, 13 loading a level, 14 the high scores
 * after the ending.
 */
public final class GameController implements Runnable {

	public static GameController instance = null;

	// font style codes: low 5 bits the font, the next 3 bits the colour page
	public static final int smallFont = 0;
	public static final int smallHighlightFont = 0x20;
	public static final int bigFont = 1;
	public static final int bigHighlightFont = 0x21;
	public static final int smallAccentFont = 0x40;
	public static final int messageFont = 0;
	public static final int messageHighlightFont = 0x20;

	// strings of the loaded language
	public static String aboutText, helpText;
	public static String[] menuStrings, speakerNames, levelNames, messageLines;

	// the soft-key bar, shared by every menu screen
	public static Image[] consoleImages = null;
	public static boolean suspended = false;

	private static final int FRAME_MS = 60;
	private static final int LEVEL_COUNT = 6;

	public GameCanvas canvas;
	public volatile boolean running = false;
	public byte gameState = 0;
	public MenuScreen currentScreen = null;

	// menus
	public Image menuBackground, titleImage, pulseIcon;
	public Image[] transparentBackgrounds, menuItemImages;
	public byte[] languageIds = { 0, 1 };
	public byte[] languageIcons = { 5, 4 };
	public byte languageId = -1;
	public int[] highScores = null;
	public int lastScoreSlot = -1;

	// level results
	public int levelIndex = 0;
	public byte chapter = 0;
	public int enemyScore, lootScore, timeScore, totalScore;
	public byte rank, finalRank;
	public int goldRanks, silverRanks, bronzeRanks;
	public boolean canProceed = true, gameFinished = false;
	public int[] counters = new int[5];

	// loading bar
	public int totalMapRows, mapRowsRead, spawnedCount, totalObjects, setsRead, imagesMade;

	// the world
	public TileMap tileMap = null;
	public GameObject[][] objectLists = null;
	public int[] objectCounts = new int[12];
	public byte[][] objectFlags = null;
	public GameObject[] hitList = new GameObject[0];
	public int activePlayerIndex = -1;
	public GameObject focusObject, overlaySprite, hudSprite, activePortrait, messageIcon;
	public GameObject[] effectObjects = null;
	public byte goalType = 0;
	public short goalCounter = -1;
	public boolean playerFacingLocked;
	public byte coinsCollected, gemsCollected;
	public short[][] savedStates = null;

	// scripts
	public String[] wrappedMessage = null;
	public int pageIndex, linesPerPage = 3;
	public boolean messagePausing, waitingChoice, rightKeyHidden;
	public Action activeTrigger, pendingTrigger, pendingCutscene;
	public boolean cutsceneShown, exitOpen, timerRunning, controlsLocked, inputLocked, cameraLocked, bossDied;
	public Image cutsceneImage = null;
	public byte hintState = -1;
	public long hintTimer = -1, idleDeadline = -1, lastTickMillis = -1, accumulatedTime = 0;
	public short allowedKeyMask = 0;
	public int blockedKeyMask = 0;
	public int hintMode = 0;
	public int shakeAmount = -1, flickerPhase = 0;

	// followers: the leader's recorded moves that the others replay
	public Vector followers = new Vector();
	public byte[] pathAction = new byte[64];
	public short[][] pathPositions = new short[64][2];
	private int pathCount = 0;
	private Hashtable pathCursors = new Hashtable();

	private GameObject[] levelObjects = null;
	private short[][] checkpoint = null;
	private byte[] checkpointItems = null;
	private long goalTick = -1;
	public int levelFrames = 0;
	private Stage boardingStage = null;
	private int boardingLeft = 0;
	private GameObject portrait = null;
	private int startLevel = -1;
	private int pendingCommand = -1;

	public GameController(GameCanvas canvas) {
		instance = this;
		this.canvas = canvas;
		canvas.game = this;
		GameObject.setWorld(this);
		BitmapFont.load(canvas.getWidth() >= 200);
		loadSettings();
	}

	/**
	 * The stored settings that the start, and a language choice, read.
	 */
	private void loadSettings() {
		// no progress yet: no Continue item, and the level list grows with the levels reached
		if (readSetting((byte) 4) == -1)
			writeSetting((byte) 4, 0);
		if (readSetting((byte) 5) == -1)
			writeSetting((byte) 5, 0);
		languageId = (byte) readSetting((byte) 0);
		if (languageId != -1)
			loadLanguage();
	}

	public void startGame() {
		running = true;
		new Thread(this).start();
	}

	public void run() {
		showTitles();
		while (running) {
			long start = System.currentTimeMillis();
			if (!suspended) {
				try {
					tick();
				} catch (Exception e) {
					e.printStackTrace();
				}
				canvas.repaint();
				canvas.serviceRepaints();
			}
			long left = FRAME_MS - (System.currentTimeMillis() - start);
			sleep(left > 5 ? left : 5);
		}
		AcenMIDlet.instance.destroyApp(true);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
		}
	}

	/**
	 * States 0 to 3 with fades between them, then advanceSplash.
	 */
	private void showTitles() {
		gameState = 0;
		canvas.repaint();
		sleep(500);
		for (int i = 1; i <= 2 && running; i++) {
			try {
				canvas.backgroundImage = Image.createImage("/title" + i + ".png");
			} catch (Exception e) {
			}
			gameState = (byte) i;
			canvas.transition(true);
			sleep(1500);
			canvas.transition(false);
		}
		canvas.backgroundImage = null;
		gameState = 3;
		// the fade into state 3 loads the sound bank, which the settings need
		canvas.transition(true);
		applySoundSettings();
		advanceSplash();
	}

	/**
	 * After the titles, and after the first language choice: the language list on the first run,
	 * the main menu once a language is stored.
	 */
	public void advanceSplash() {
		if (readSetting((byte) 0) == -1) {
			currentScreen = new MenuScreen((byte) 0);
			currentScreen.openLanguageList();
			gameState = 4;
		} else if (readSetting((byte) 4) > 0 && gameState == 3) {
			// a later start with progress: the main menu asks whether to go on playing (110, 111)
			openScreen(5, 5);
			SoundManager.play(0, -1);
		} else {
			openMainMenu();
		}
	}

	private void openMainMenu() {
		releaseScreen();
		unloadLevel();
		currentScreen = new MenuScreen((byte) 0);
		gameState = 5;
		SoundManager.play(0, -1);
	}

	private void openScreen(int type, int state) {
		releaseScreen();
		currentScreen = new MenuScreen((byte) type);
		gameState = (byte) state;
	}

	private void releaseScreen() {
		if (currentScreen != null)
			currentScreen.release();
		currentScreen = null;
	}

	private void tick() {
		if (pendingCommand != -1) {
			int command = pendingCommand;
			pendingCommand = -1;
			runCommand(command);
		}
		if (startLevel != -1) {
			int level = startLevel;
			startLevel = -1;
			loadLevel(level);
		}
		if (menuShown())
			currentScreen.tick();
		else if (gameState == 9)
			updateWorld();
	}

	/**
	 * The states that GameCanvas.paint hands to the current menu screen.
	 */
	private boolean menuShown() {
		switch (gameState) {
		case 4:
		case 5:
		case 7:
		case 8:
		case 10:
		case 11:
		case 14:
			return currentScreen != null;
		default:
			return false;
		}
	}

	// ---------------------------------------------------------------- settings and languages

	/**
	 * Setting n as stored in record n + 1 of the "RAW" store, -1 when never written.
	 */
	public static int readSetting(byte n) {
		byte[] data = GameUtil.loadRecord(n + 1);
		if (data == null || data.length == 0)
			return -1;
		return data[0];
	}

	public void writeSetting(byte n, int value) {
		// records are numbered from 1 and appended in order, so the ones before n must exist
		for (int i = 1; i <= n; i++)
			if (GameUtil.loadRecord(i) == null)
				GameUtil.saveRecord(-1, new byte[] { -1 });
		GameUtil.saveRecord(n + 1, new byte[] { (byte) value });
		if (n == 1 || n == 2)
			applySoundSettings();
	}

	/**
	 * Setting 1 (choices 24, 25, 56): all sound, all but the final track, nothing (clip 0, the
	 * menu and level music, is gated with the effects). Setting 2
	 * (choices 23, 22, 21, 20): the volume.
	 */
	public static void applySoundSettings() {
		int sound = readSetting((byte) 1);
		int level = readSetting((byte) 2);
		if (sound == -1)
			sound = 0;
		if (level == -1)
			level = 0;
		SoundManager.tracksEnabled = sound == 0;
		SoundManager.clipsEnabled = sound != 2;
		if (!SoundManager.clipsEnabled)
			SoundManager.stop();
		SoundManager.setVolume(100 - level * 30);
		// sound switched back on in the options: the menu music goes on
		if (SoundManager.clipsEnabled && SoundManager.currentIndex == -1 && instance.menuShown())
			SoundManager.play(0, -1);
	}

	private void loadLanguage() {
		GameUtil.loadLanguageHeader(languageId);
		GameUtil.loadMessageSection(languageId, (byte) 0);
		levelNames = messageLines;
	}

	public void loadImages() {
		menuBackground = loadImage("/mb.png");
		titleImage = loadImage("/mt.png");
		pulseIcon = loadImage("/mp.png");
		transparentBackgrounds = new Image[8];
		for (int i = 0; i < 8; i++)
			transparentBackgrounds[i] = loadImage("/mx" + i + ".png");
		menuItemImages = new Image[4];
		for (int i = 0; i < 4; i++)
			menuItemImages[i] = loadImage("/mi" + i + ".png");
		if (consoleImages == null) {
			consoleImages = new Image[4];
			for (int i = 0; i < 4; i++)
				consoleImages[i] = loadImage("/mc" + i + ".png");
		}
	}

	private static Image loadImage(String name) {
		try {
			return Image.createImage(name);
		} catch (Exception e) {
			return Image.createImage(1, 1);
		}
	}

	// ---------------------------------------------------------------- high scores

	public void loadHighScores() {
		highScores = new int[5];
		byte[] data = GameUtil.loadRecord(7);
		if (data == null || data.length < 20)
			return;
		for (int i = 0; i < 5; i++)
			highScores[i] = (data[i * 4] & 0xFF) << 24 | (data[i * 4 + 1] & 0xFF) << 16 | (data[i * 4 + 2] & 0xFF) << 8
					| data[i * 4 + 3] & 0xFF;
	}

	/**
	 * Puts the score in its place of the table, keeps it and remembers the row in lastScoreSlot
	 * (-1 when it is too low).
	 */
	public void insertScore(int score) {
		lastScoreSlot = -1;
		for (int i = 0; i < highScores.length; i++) {
			if (score > highScores[i]) {
				for (int j = highScores.length - 1; j > i; j--)
					highScores[j] = highScores[j - 1];
				highScores[i] = score;
				lastScoreSlot = i;
				break;
			}
		}
		byte[] data = new byte[20];
		for (int i = 0; i < 5; i++) {
			data[i * 4] = (byte) (highScores[i] >> 24);
			data[i * 4 + 1] = (byte) (highScores[i] >> 16);
			data[i * 4 + 2] = (byte) (highScores[i] >> 8);
			data[i * 4 + 3] = (byte) highScores[i];
		}
		GameUtil.saveRecord(7, data);
	}

	// ---------------------------------------------------------------- keys

	/**
	 * Menu keys: 0 left soft key, 1 right soft key, 2 select, 3 up, 4 down, 5 left, 6 right.
	 */
	private int menuKey(int code) {
		switch (code) {
		case -6:
			return 0;
		case -7:
			return 1;
		case Canvas.KEY_NUM5:
			return 2;
		case Canvas.KEY_NUM2:
			return 3;
		case Canvas.KEY_NUM8:
			return 4;
		case Canvas.KEY_NUM4:
			return 5;
		case Canvas.KEY_NUM6:
			return 6;
		default:
			break;
		}
		try {
			switch (canvas.getGameAction(code)) {
			case Canvas.FIRE:
				return 2;
			case Canvas.UP:
				return 3;
			case Canvas.DOWN:
				return 4;
			case Canvas.LEFT:
				return 5;
			case Canvas.RIGHT:
				return 6;
			default:
				break;
			}
		} catch (Exception e) {
		}
		return -1;
	}

	// hero keys of the menu keys 2 to 6, and the bit each has in the input masks
	private static final byte[] HERO_KEYS = { -1, -1, 2, 3, 4, 5, 6 };
	private static final int[] KEY_BITS = { 0, 128, 16, 4, 8, 1, 2, 0, 32, 0, 64 };

	/**
	 * Hero keys: 5 and 6 walk, 3 and 4 up and down, 2 attacks, 8 and 10 leap left and right, 1
	 * drops a coin.
	 */
	private int heroKey(int code) {
		switch (code) {
		case Canvas.KEY_NUM1:
			return 8;
		case Canvas.KEY_NUM3:
			return 10;
		case Canvas.KEY_NUM0:
			return 1;
		default:
			break;
		}
		int k = menuKey(code);
		return k >= 2 ? HERO_KEYS[k] : -1;
	}

	public void onKeyPressed(int code, int time) {
		int key = menuKey(code);
		if (menuShown()) {
			if (key != -1)
				currentScreen.handleKey(key);
			return;
		}
		switch (gameState) {
		case 12:
			messageKey(key);
			break;
		case 9:
			if (wrappedMessage != null) {
				messageKey(key);
				break;
			}
			if (key == 1) {
				pause();
				break;
			}
			if (key == 0 || code == Canvas.KEY_POUND) {
				switchHero();
				break;
			}
			Hero hero = activeHero();
			int k = heroKey(code);
			if (hero != null && k != -1 && keyAllowed(k))
				hero.onKeyPressed(k);
			break;
		default:
			break;
		}
	}

	public void onKeyReleased(int code) {
		if (gameState == 9) {
			Hero hero = activeHero();
			int k = heroKey(code);
			if (hero != null && k != -1) {
				hero.onKeyReleased(k);
				if (k == 5 || k == 6)
					recordMove((byte) -k, hero, hero.offsetX, hero.offsetY);
			}
		} else if (menuShown()) {
			currentScreen.clearScrollDirection();
		}
	}

	private boolean keyAllowed(int k) {
		if (controlsLocked)
			return (allowedKeyMask & KEY_BITS[k]) != 0;
		return (blockedKeyMask & KEY_BITS[k]) == 0;
	}

	public void setInputMask(short mask, boolean lock) {
		controlsLocked = lock;
		blockedKeyMask = mask;
		if (lock)
			allowedKeyMask = mask;
		refreshInput();
	}

	public void refreshInput() {
		inputLocked = controlsLocked ? (allowedKeyMask & 16) == 0 : (blockedKeyMask & 16) != 0;
	}

	private Hero activeHero() {
		if (objectLists == null || activePlayerIndex < 0 || activePlayerIndex >= objectCounts[2])
			return null;
		return (Hero) objectLists[2][activePlayerIndex];
	}

	/**
	 * Hands the keys to the next living hero of list 2; the others follow it.
	 */
	private void switchHero() {
		Hero old = activeHero();
		for (int i = 1; i < objectCounts[2]; i++) {
			int n = (activePlayerIndex + i) % objectCounts[2];
			Hero next = (Hero) objectLists[2][n];
			if (next.health > 0 && next.mode == -1 && next.visible) {
				if (old != null)
					old.reset();
				activePlayerIndex = n;
				activePortrait.place(0, next.kind);
				setFocusObject(next);
				next.wake();
				rebuildFollowers();
				return;
			}
		}
	}

	private void pause() {
		Hero hero = activeHero();
		if (hero != null)
			hero.reset();
		currentScreen = new MenuScreen((byte) 1);
		gameState = 8;
	}

	// ---------------------------------------------------------------- menu commands

	/**
	 * Commands of the menus; the ones that load a level run on the next tick, after the menu has
	 * finished its own work.
	 */
	public void onMenuCommand(byte command) {
		switch (command) {
		case 14:
			loadSettings();
			if (currentScreen != null)
				currentScreen.loadLabels();
			break;
		case 7:
			break;
		default:
			pendingCommand = command & 0xFF;
			break;
		}
	}

	private void runCommand(int command) {
		int reached = readSetting((byte) 4);
		switch (command) {
		case 0:
		case 110:
			startGameAt(reached > 0 ? reached - 1 : 0);
			break;
		case 1:
			writeSetting((byte) 4, 1);
			totalScore = 0;
			goldRanks = silverRanks = bronzeRanks = 0;
			gameFinished = false;
			// the briefing of the first level; its left key (101) starts it
			levelIndex = -1;
			GameUtil.loadMessageSection(languageId, (byte) 8);
			openScreen(3, 10);
			break;
		case 8:
			releaseScreen();
			gameState = 9;
			applySoundSettings();
			SoundManager.play(0, -1);
			break;
		case 9:
			releaseScreen();
			startLevel = levelIndex;
			break;
		case 10:
			openMainMenu();
			break;
		case 111:
			break;
		case 18:
			releaseScreen();
			retryLevel();
			break;
		case 100:
		case 61:
			nextLevel();
			break;
		case 50:
			openScreen(15, 11);
			break;
		case 51:
			openScreen(11, 10);
			break;
		case 52:
			openScreen(12, 10);
			break;
		case 60:
			gameFinished = true;
			openScreen(13, 14);
			// the table holds the game's total now: the next game counts from 0, as New game does
			totalScore = 0;
			goldRanks = silverRanks = bronzeRanks = 0;
			break;
		case 101:
		case 102:
			if (gameFinished) {
				// the ending's episode screens end in the credits
				showCredits();
			} else if (levelIndex + 1 < LEVEL_COUNT) {
				releaseScreen();
				startLevel = levelIndex + 1;
			} else {
				openMainMenu();
			}
			break;
		default:
			if (command >= 103 && command < 103 + LEVEL_COUNT)
				startGameAt(command - 103);
			break;
		}
	}

	private void startGameAt(int level) {
		releaseScreen();
		startLevel = level;
	}

	/**
	 * After a level's stats: the next level, with the chapter screens when the chapter changes.
	 */
	private void nextLevel() {
		if (levelIndex + 1 >= LEVEL_COUNT) {
			openMainMenu();
			return;
		}
		if (levelIndex % 3 == 2) {
			openScreen(10, 10);
			return;
		}
		releaseScreen();
		startLevel = levelIndex + 1;
	}

	// ---------------------------------------------------------------- levels

	/**
	 * Loads level k in state 13 with the loading bar: the map, the objects, then their sprites.
	 */
	public void loadLevel(int k) {
		releaseScreen();
		unloadLevel();
		// the game is played again: the screens between episodes tell the story from the start
		gameFinished = false;
		if (readSetting((byte) 5) != 0)
			writeSetting((byte) 5, 0);
		gameState = 13;
		levelIndex = k;
		totalMapRows = mapRowsRead = spawnedCount = setsRead = imagesMade = 0;
		totalObjects = 1;
		Animations.totalSets = 0;
		canvas.repaint();
		canvas.serviceRepaints();

		objectLists = new GameObject[12][];
		objectFlags = new byte[12][];
		for (int i = 0; i < 12; i++) {
			objectLists[i] = new GameObject[16];
			objectFlags[i] = new byte[16];
			objectCounts[i] = 0;
		}
		resetLevelState();
		GameUtil.loadMessageSection(languageId, (byte) (1 + k));

		TileMap.prepareBuffer(canvas.getWidth(), canvas.getHeight());
		tileMap = new TileMap((short) canvas.getWidth(), (short) canvas.getHeight());
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/m" + k));
			tileMap.load(in);
			totalObjects = in.readShort();
			levelObjects = new GameObject[totalObjects];
			for (int i = 0; i < totalObjects; i++) {
				levelObjects[i] = GameObject.readObject(in, levelObjects);
				levelObjects[i].objectId = (short) i;
				spawnedCount++;
				canvas.repaint();
				canvas.serviceRepaints();
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (int i = 0; i < levelObjects.length; i++)
			placeObject(levelObjects[i]);
		if (activePlayerIndex == -1 && objectCounts[2] > 0)
			activePlayerIndex = 0;

		hudSprite = new GameObject(44);
		activePortrait = new GameObject(45);
		Animations.clearCache();

		Hero hero = activeHero();
		hero.setState((byte) 45);
		rebuildFollowers();
		setFocusObject(hero);
		updateCamera(true);
		if (restoring)
			restoreCheckpoint();
		else
			checkpoint = null;
		activePortrait.place(0, activeHero().kind);
		goalTick = System.currentTimeMillis() + 1000;
		gameState = 9;
		canvas.transition(true);
		SoundManager.play(0, -1);
	}

	private void resetLevelState() {
		activePlayerIndex = -1;
		coinsCollected = gemsCollected = 0;
		counters = new int[5];
		goalType = 0;
		goalCounter = -1;
		wrappedMessage = null;
		messagePausing = waitingChoice = rightKeyHidden = false;
		activeTrigger = pendingTrigger = pendingCutscene = null;
		cutsceneShown = exitOpen = timerRunning = controlsLocked = inputLocked = cameraLocked = bossDied = false;
		hintState = -1;
		hintTimer = idleDeadline = lastTickMillis = -1;
		accumulatedTime = 0;
		levelFrames = 0;
		allowedKeyMask = 0;
		blockedKeyMask = 0;
		hintMode = 0;
		effectObjects = null;
		shakeAmount = -1;
		flickerPhase = 0;
		followers.removeAllElements();
		pathCount = 0;
		pathCursors.clear();
		boardingStage = null;
		overlaySprite = null;
		focusObject = null;
	}

	/**
	 * Puts a read object in the lists that draw and query it: every one in list 0, heroes in 2,
	 * walkers in 1, dolls in 4 and the pieces that list 0 does not draw in 6.
	 */
	private void placeObject(GameObject obj) {
		addObject(obj, (byte) 0);
		switch (obj.type) {
		case 0:
			addObject(obj, (byte) 2);
			break;
		case 8:
			addObject(obj, (byte) 1);
			break;
		case 28:
			addObject(obj, (byte) 4);
			break;
		case 1:
		case 2:
		case 10:
		case 14:
		case 15:
		case 17:
		case 20:
		case 21:
		case 26:
		case 44:
		case 45:
			break;
		default:
			addObject(obj, (byte) 6);
			break;
		}
	}

	private void unloadLevel() {
		if (levelObjects != null) {
			for (int i = 0; i < levelObjects.length; i++)
				if (levelObjects[i] != null)
					levelObjects[i].releaseSprites();
			levelObjects = null;
		}
		if (tileMap != null)
			tileMap.releaseImages();
		tileMap = null;
		objectLists = null;
		activePlayerIndex = -1;
	}

	/**
	 * A retry: the level again, in the state of its last checkpoint when one was reached.
	 */
	private void retryLevel() {
		restoring = checkpoint != null;
		loadLevel(levelIndex);
	}

	private boolean restoring = false;

	private void restoreCheckpoint() {
		restoring = false;
		byte[] items = checkpointItems;
		savedStates = checkpoint;
		coinsCollected = items[0];
		gemsCollected = items[1];
		for (int i = 0; i < levelObjects.length; i++) {
			if (savedStates[i] == null) {
				for (int n = 0; n < 12; n++)
					removeObject(levelObjects[i], (byte) n);
			} else {
				levelObjects[i].restoreState(i);
			}
		}
		activePlayerIndex = -1;
		for (int i = 0; i < objectCounts[2] && activePlayerIndex == -1; i++)
			if (objectLists[2][i].objectId == items[2])
				activePlayerIndex = i;
		if (activePlayerIndex == -1)
			activePlayerIndex = 0;
		rebuildFollowers();
		setFocusObject(activeHero());
		updateCamera(true);
	}

	/**
	 * Keeps the state of every object present in the level in savedStates: the ones that save
	 * themselves fill their slot, the others get a slot holding their id; removed objects and dead
	 * creatures get none.
	 */
	private void saveCheckpoint(Action action) {
		savedStates = new short[levelObjects.length][];
		for (int i = 0; i < levelObjects.length; i++) {
			GameObject obj = levelObjects[i];
			if (indexOf(obj, 0) == -1 && indexOf(obj, 2) == -1)
				continue;
			if (!obj.saveState(i, action) && !(obj instanceof Creature))
				savedStates[i] = new short[] { obj.objectId };
		}
		checkpoint = savedStates;
		Hero hero = activeHero();
		checkpointItems = new byte[] { coinsCollected, gemsCollected, (byte) (hero == null ? 0 : hero.objectId) };
	}

	// ---------------------------------------------------------------- object lists

	private int indexOf(GameObject obj, int list) {
		for (int i = 0; i < objectCounts[list]; i++)
			if (objectLists[list][i] == obj)
				return i;
		return -1;
	}

	/**
	 * Codes 0 to 6 and 11 put the object in that list (list 4 kept in order of y, list 3 also
	 * makes a noise); for other objects than walkers, code 1 is a noise that walkers nearby hear.
	 * Codes 9 and 19 to 26 are the ends of dolls and traps.
	 */
	public void addObject(GameObject obj, byte code) {
		if (objectLists == null)
			return;
		switch (code) {
		case 1:
			if (obj.type != 8) {
				if (obj.type == 28)
					dollReached((Doll) obj);
				if (obj.type == 44)
					explode(obj);
				broadcast(obj, code);
				return;
			}
			break;
		case 9:
			// a doll goes off: the heroes near it are hurt, and one that raised the alarm loses the level
			((Doll) obj).explode();
			for (int i = 0; i < objectCounts[2]; i++) {
				Hero h = (Hero) objectLists[2][i];
				if (Math.abs(h.offsetX - obj.offsetX) < 24 && Math.abs(h.offsetY - obj.offsetY) < 16)
					h.onAttacked(obj, (short) 20);
			}
			if (counters[4] > 0)
				levelLost();
			return;
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
			// a trap caught (21, 23, 24) no longer stands in the way
			if (code == 21 || code == 23 || code == 24)
				obj.collidable = false;
			broadcast(obj, code);
			return;
		default:
			break;
		}
		if (code > 11 || code < 0)
			return;
		int at = indexOf(obj, code);
		if (at != -1) {
			if (code != 4)
				return;
			removeAt(code, at);
		}
		if (objectCounts[code] == objectLists[code].length) {
			GameObject[] list = new GameObject[objectCounts[code] * 2];
			byte[] flags = new byte[list.length];
			System.arraycopy(objectLists[code], 0, list, 0, objectCounts[code]);
			System.arraycopy(objectFlags[code], 0, flags, 0, objectCounts[code]);
			objectLists[code] = list;
			objectFlags[code] = flags;
		}
		int pos = objectCounts[code];
		if (code == 4)
			while (pos > 0 && objectLists[4][pos - 1].offsetY < obj.offsetY)
				pos--;
		for (int i = objectCounts[code]; i > pos; i--) {
			objectLists[code][i] = objectLists[code][i - 1];
			objectFlags[code][i] = objectFlags[code][i - 1];
		}
		objectLists[code][pos] = obj;
		objectFlags[code][pos] = 1;
		objectCounts[code]++;
		if (code == 3 && obj.type == 17)
			broadcast(obj, (byte) 20);
	}

	public void removeObject(GameObject obj, byte code) {
		if (objectLists == null || code < 0 || code > 11)
			return;
		int at = indexOf(obj, code);
		if (at != -1)
			removeAt(code, at);
	}

	private void removeAt(int list, int at) {
		objectCounts[list]--;
		for (int i = at; i < objectCounts[list]; i++) {
			objectLists[list][i] = objectLists[list][i + 1];
			objectFlags[list][i] = objectFlags[list][i + 1];
		}
		objectLists[list][objectCounts[list]] = null;
	}

	/**
	 * An unused object's hold on its sprites ends and the event reaches the lists.
	 */
	public static void resetObject(GameObject obj, int event) {
		obj.resetState();
		instance.addObject(obj, (byte) event);
	}

	/**
	 * Fills hitList with the objects of list 0 of that type (-1 any) whose box overlaps the
	 * rectangle, and returns their count.
	 */
	public int collectObjects(int x, int y, int w, int h, byte type) {
		// a new array each time: callers keep a list while they run further queries
		hitList = new GameObject[objectLists == null ? 0 : objectCounts[0]];
		int count = 0;
		if (objectLists == null || w <= 0 || h <= 0)
			return 0;
		for (int i = 0; i < objectCounts[0]; i++) {
			GameObject obj = objectLists[0][i];
			if ((type == -1 || obj.type == type) && obj.overlapsRect(x, y, w, h))
				hitList[count++] = obj;
		}
		return count;
	}

	// ---------------------------------------------------------------- world rules

	/**
	 * True when the rectangle is free of blocking tiles and of collidable objects other than obj
	 * and the heroes.
	 */
	public boolean canPlace(GameObject obj, int x, int y, int w, int h, boolean side) {
		if (tileMap.isBlocked(x, y, w, h, true, side))
			return false;
		for (int i = 0; i < objectCounts[0]; i++) {
			GameObject o = objectLists[0][i];
			if (o != obj && o.collidable && o.type != 0 && o.overlapsRect(x, y, w, h))
				return false;
		}
		return true;
	}

	/**
	 * Moves the object down onto what stops its fall: the floor, or a collidable object (the
	 * falls test canPlace, which TileMap.findFloorY cannot see).
	 */
	public void snapToGround(GameObject obj) {
		int b = obj.getBounds();
		int x = obj.offsetX + (byte) ((b & 0xFF000000) >> 24);
		int w = (b & 0xFF00) >> 8;
		int y = obj.offsetY - 1;
		if (y < 0)
			y = 0;
		while (y < tileMap.heightPx && canPlace(obj, x, y, w > 0 ? w : 1, 1, true))
			y++;
		obj.offsetY = (short) y;
	}

	public int distanceToPlayer(GameObject obj) {
		Hero hero = activeHero();
		if (hero == null)
			return Integer.MAX_VALUE;
		return Math.abs(hero.offsetX - obj.offsetX) + Math.abs(hero.offsetY - obj.offsetY);
	}

	/**
	 * What a hero meets ahead: a trap or a type-44 object gives it its hints, a crate starts a
	 * push.
	 */
	public void tryInteract(Hero hero, int x, int y, int w, int h) {
		int count = collectObjects(x, y, w, h, (byte) -1);
		for (int i = 0; i < count; i++) {
			GameObject obj = hitList[i];
			if (obj.type == 2 || obj.type == 44) {
				hero.attachTo(obj);
				return;
			}
			if (Actor.isPlate(obj) && obj.collidable && hero.fallSpeed == 0) {
				hero.grab((Actor) obj);
				return;
			}
		}
	}

	/**
	 * A hero's contacts each update: items it picks up, explosions, actions it steps on, and the
	 * end of its hints once it leaves what gave them.
	 */
	public void checkContacts(Hero hero) {
		if (!hero.visible || hero.health <= 0)
			return;
		int b = hero.getBounds();
		int x = hero.offsetX + (byte) ((b & 0xFF000000) >> 24);
		int y = hero.offsetY + (byte) ((b & 0xFF0000) >> 16);
		int w = (b & 0xFF00) >> 8;
		int h = b & 0xFF;
		boolean leader = hero == activeHero();
		int count = collectObjects(x, y, w, h, (byte) -1);
		GameObject[] found = hitList;
		for (int i = 0; i < count; i++) {
			GameObject obj = found[i];
			if (Actor.isPickable(obj) && indexOf(obj, 0) != -1) {
				if (obj.type == 15)
					hero.health = hero.maxHealth;
				else if (obj.type == 45)
					gemsCollected++;
				else
					coinsCollected++;
				removeObject(obj, (byte) 0);
				removeObject(obj, (byte) 3);
				setTimerFlag(false);
				SoundManager.play(3, 1);
			} else if (obj.type == 101) {
				hero.onTouch(obj);
			} else if (obj.type == 21 && leader) {
				Action action = (Action) obj;
				if (action.actionType == 8 ? action.overlapsObject(hero) : action.overlapsRect(x, y, w, h))
					touchAction(action, hero);
			}
		}
		if (hero.busy && hero.target != null && !hero.overlapsRect(hero.target.offsetX - 24, hero.target.offsetY - 40, 48, 40))
			hero.clearPending();
	}

	/**
	 * A hero on an action: a checkpoint (2) saves, a door (5) waits for key 3, the others run.
	 */
	private void touchAction(Action action, Hero hero) {
		switch (action.actionType) {
		case 2:
			if (!action.done) {
				action.done = true;
				saveCheckpoint(action);
			}
			break;
		case 5:
		case 7:
		case 10:
			break;
		default:
			if (!action.done)
				action.execute(hero);
			break;
		}
	}

	public boolean canSpawnAt(Projectile p) {
		if (tileMap.isBlocked(p.offsetX - 4, p.offsetY - 2, 9, 5, true, false))
			return false;
		return hitCreature(p, false) == null;
	}

	/**
	 * The end of a projectile: the creatures it reaches take the hit.
	 */
	public void notifyCollisions(Projectile p) {
		Creature c;
		while ((c = hitCreature(p, true)) != null) {
			int damage = GameUtil.randomUpTo(5) + 8 - Math.abs(p.owner.offsetX - c.offsetX) / 16 * 2;
			if (damage < 1)
				damage = 1;
			if (c.type == 8)
				((Walker) c).takeDamage(p);
			else if (c.type == 0)
				((Hero) c).onAttacked(p.owner, (short) damage);
			else
				c.onContact(p.owner, (short) damage);
			if (p.kind == 2 || p.kind == 6)
				return;
		}
	}

	private Hashtable hitDone = new Hashtable();

	private Creature hitCreature(Projectile p, boolean mark) {
		for (int i = 0; i < objectCounts[0]; i++) {
			GameObject obj = objectLists[0][i];
			if (!(obj instanceof Creature) || obj == p.owner || (obj.type == 0) == (p.owner.type == 0))
				continue;
			Creature c = (Creature) obj;
			if ((c.type == 0 ? !((Hero) c).canBeHit() : c.health <= 0) || c.defeated || hitDone.get(c) == p)
				continue;
			// a doll's box ends below the height a shot flies at: it takes the shot 40 px down
			if (c.collidesWith(p) || (c.type == 28 && c.overlapsRect(p.offsetX - 4, p.offsetY - 2, 9, 40))) {
				if (mark)
					hitDone.put(c, p);
				return c;
			}
		}
		return null;
	}

	/**
	 * Events that reach the walkers within a screen of the source on its row; 23 and 25 pass the
	 * hero that handled the trap.
	 */
	private void broadcast(GameObject source, byte event) {
		GameObject from = source;
		if ((event == 23 || event == 25) && source.type == 2)
			from = ((Trap) source).owner instanceof Hero ? ((Trap) source).owner : activeHero();
		for (int i = 0; i < objectCounts[1]; i++) {
			Walker w = (Walker) objectLists[1][i];
			if (Math.abs(w.offsetX - source.offsetX) < tileMap.viewW && Math.abs(w.offsetY - source.offsetY) < 48)
				w.onEvent(from, event);
		}
	}

	public void setFocusObject(GameObject obj) {
		focusObject = obj;
	}

	private void updateCamera(boolean jump) {
		if (focusObject == null)
			return;
		int x = focusObject.offsetX - tileMap.viewW / 2;
		int y = focusObject.offsetY - tileMap.viewH * 2 / 3;
		if (!jump) {
			int dx = x - tileMap.viewX, dy = y - tileMap.viewY;
			tileMap.scrollBy(Math.abs(dx) > 12 ? dx / 3 : dx, Math.abs(dy) > 12 ? dy / 3 : dy);
			return;
		}
		tileMap.moveTo(x, y);
		tileMap.updateCamera();
	}

	// ---------------------------------------------------------------- the running level

	private Hashtable updated = new Hashtable();

	private void updateWorld() {
		if (cutsceneShown || objectLists == null)
			return;
		long now = System.currentTimeMillis();

		// a walking doll that nears a type-10 action counts its ticks there, and may turn on the heroes
		for (int i = 0; i < objectCounts[4]; i++) {
			if (objectLists[4][i].type != 28 || !((Doll) objectLists[4][i]).walking || ((Doll) objectLists[4][i]).chasing)
				continue;
			Doll doll = (Doll) objectLists[4][i];
			int n = collectObjects(doll.offsetX - 40, doll.offsetY - 20, 80, 20, (byte) 21);
			GameObject[] near = hitList;
			for (int j = 0; j < n; j++)
				((Action) near[j]).advance(doll);
		}

		updated.clear();
		int[] order = { 2, 0, 1, 5, 4, 6, 3 };
		for (int l = 0; l < order.length; l++) {
			int list = order[l];
			GameObject[] snapshot = new GameObject[objectCounts[list]];
			System.arraycopy(objectLists[list], 0, snapshot, 0, snapshot.length);
			for (int i = 0; i < snapshot.length; i++) {
				if (updated.put(snapshot[i], snapshot[i]) == null)
					snapshot[i].update();
				if (gameState != 9 || objectLists == null)
					return;
			}
		}
		hitDone.clear();
		for (int i = objectCounts[11] - 1; i >= 0; i--) {
			broadcast(objectLists[11][i], (byte) 1);
			removeAt(11, i);
		}
		if (hudSprite != null) {
			hudSprite.stepAnimation();
			activePortrait.stepAnimation();
		}
		if (effectObjects != null)
			for (int i = 0; i < effectObjects.length; i++)
				effectObjects[i].stepAnimation();

		// walkers and dolls in view show their shadows; the ones that saw a hero, or died, themselves
		for (int i = 0; i < objectCounts[1]; i++) {
			Walker w = (Walker) objectLists[1][i];
			if (tileMap.overlapsObject(w))
				w.hide();
			else
				w.show();
		}
		for (int i = 0; i < objectCounts[4]; i++) {
			if (objectLists[4][i].type != 28)
				continue;
			Doll d = (Doll) objectLists[4][i];
			if (tileMap.overlapsObject(d))
				d.showHover();
			else
				d.hideHover();
		}

		// what is drawn: the pieces in view
		int[] drawn = { 0, 3, 4, 6 };
		for (int l = 0; l < drawn.length; l++)
			for (int i = 0; i < objectCounts[drawn[l]]; i++) {
				GameObject obj = objectLists[drawn[l]][i];
				boolean hidden = obj instanceof Actor && ((Actor) obj).hidden;
				objectFlags[drawn[l]][i] = (byte) (obj.visible && !hidden && tileMap.overlapsObject(obj) ? 1 : 0);
			}

		if (idleDeadline != -1 && idleDeadline < now) {
			idleDeadline = -1;
			setFocusObject(activeHero());
		}
		updateCamera(false);
		if (shakeAmount >= 0)
			shakeAmount--;
		flickerPhase = shakeAmount > 0 ? (shakeAmount % 2) * 3 : 0;
		updateHint(now);
		// each frame counts once: on the type-13 timer while it runs, else on the level's frames
		if (timerRunning)
			accumulatedTime += FRAME_MS;
		else
			levelFrames++;
		if (goalType == 5 && goalCounter > 0 && now >= goalTick && wrappedMessage == null) {
			goalTick = now + 1000;
			if (--goalCounter == 0) {
				levelLost();
				return;
			}
		}
		if (exitOpen && wrappedMessage == null) {
			levelWon();
			return;
		}
		// a boss hero's death ends the level: Hero sets bossDied when its death is over
		if (bossDied)
			levelLost();
	}

	/**
	 * The hint sequence that an action's mode starts: 1 shows it, 102 waits for the keys that
	 * Hero checks, 103 ends it.
	 */
	private void updateHint(long now) {
		switch (hintState) {
		case 1:
			hintState = 102;
			hintTimer = now + 8000;
			break;
		case 102:
			// an open message holds the hint's time, as it holds the goal's
			if (hintTimer != -1 && wrappedMessage != null)
				hintTimer += FRAME_MS;
			else if (hintTimer != -1 && hintTimer < now)
				hintState = 103;
			break;
		case 103:
			clearHint();
			cancelEffects();
			hintState = -1;
			break;
		default:
			break;
		}
	}

	// ---------------------------------------------------------------- events

	/**
	 * Codes: 0 moved, 4 moved vertically, 5 facing set, 6 a hero threw, 7 hit, 8 died, 9 death
	 * over, 27 a walker holds a hero.
	 */
	public void onObjectEvent(GameObject obj, byte code) {
		if (objectLists == null)
			return;
		switch (code) {
		case 0:
			if (obj.type == 0 && obj == focusObject)
				idleDeadline = -1;
			break;
		case 6:
			cameraLocked = true;
			break;
		case 7:
			if (obj.type == 0)
				shakeAmount = 2;
			SoundManager.play(6, 1);
			break;
		case 9:
			if (obj.type == 0) {
				removeObject(obj, (byte) 0);
				followers.removeElement(obj);
				if (obj == activeHero())
					switchHero();
				if (obj == activeHero())
					levelLost();
			} else {
				removeObject(obj, (byte) 0);
				removeObject(obj, (byte) 1);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 10: a lever was pulled; 26: a hero handles a trap, which the walkers nearby notice.
	 */
	public void onActorEvent(Actor actor, byte code) {
		if (code == 10)
			SoundManager.play(3, 1);
		else
			addObject(actor, code);
	}

	public void incrementCounter(byte n) {
		counters[n]++;
	}

	public void setTimerFlag(boolean on) {
		timerRunning = on;
	}

	// ---------------------------------------------------------------- messages

	/**
	 * Shows text in the message box with the speaker of the slot (-1 none), drawn from animation
	 * kind of the speakers' set; a pausing message holds the creatures until it closes, and the
	 * last one hides the right key. Yes/no choices come with waitingChoice.
	 */
	public void showMessage(String text, byte slot, byte kind, boolean pausing, boolean last) {
		if (text == null)
			return;
		wrappedMessage = BitmapFont.wrapText(text, canvas.getWidth() - 30 - (slot >= 0 ? 40 : 0), messageFont);
		pageIndex = 0;
		linesPerPage = 57 / (BitmapFont.lineHeight(messageFont) + 2);
		messageIcon = null;
		if (slot >= 0 && speakerNames != null && slot < speakerNames.length) {
			if (portrait == null)
				portrait = new GameObject(25);
			portrait.place(kind, slot);
			messageIcon = portrait;
			String[] named = new String[wrappedMessage.length + 1];
			named[0] = "~" + speakerNames[slot] + "~";
			System.arraycopy(wrappedMessage, 0, named, 1, wrappedMessage.length);
			wrappedMessage = named;
		}
		rightKeyHidden = last;
		messagePausing = pausing;
	}

	/**
	 * Closes the box; the waiting action chain goes on unless closing was forced.
	 */
	public void closeMessage(boolean forced) {
		wrappedMessage = null;
		messageIcon = null;
		messagePausing = false;
		rightKeyHidden = false;
		if (cutsceneShown && !forced) {
			cutsceneShown = false;
			cutsceneImage = null;
			gameState = 9;
		}
		if (!forced && activeTrigger != null) {
			Action next = activeTrigger;
			activeTrigger = null;
			next.execute(activeHero());
			if (activeTrigger == null && !next.finished)
				activeTrigger = next;
		}
	}

	/**
	 * Keys on a message: the left key pages on and closes it (yes to a choice), the right key
	 * closes it at once (no).
	 */
	private void messageKey(int key) {
		if (wrappedMessage == null || (key != 0 && key != 1 && key != 2))
			return;
		if (key == 1 && rightKeyHidden)
			return;
		if (key != 1 && (pageIndex + 1) * linesPerPage < wrappedMessage.length) {
			pageIndex++;
			return;
		}
		// a no to a choice stops the chain that asked
		if (waitingChoice && key == 1)
			activeTrigger = null;
		waitingChoice = false;
		closeMessage(false);
	}

	// ---------------------------------------------------------------- effects and hints

	/**
	 * An action's mode: bits 0x20 and 0x40 make key 3 a leap to the left or the right, and the
	 * hint shows around the player.
	 */
	public void applyPowerups(byte mode) {
		hintMode = mode;
		effectObjects = new GameObject[] { new GameObject(39) };
		effectObjects[0].activate((mode & 0x40) > 0 ? 1 : ((mode & 0x20) > 0 ? 2 : 0));
	}

	/**
	 * A hero's blow on a trap: a flash, and the walkers within reach lose their aim for a while.
	 */
	public void applyAreaEffect(Hero hero, int reach) {
		shakeAmount = 4;
		for (int i = 0; i < objectCounts[1]; i++) {
			Walker w = (Walker) objectLists[1][i];
			int dx = w.offsetX - hero.offsetX, dy = w.offsetY - hero.offsetY;
			if (dx * dx + dy * dy < reach)
				w.onEvent(hero, (byte) 24);
		}
	}

	public void cancelEffects() {
		effectObjects = null;
	}

	public void clearHint() {
		hintMode = 0;
		hintTimer = -1;
	}

	// ---------------------------------------------------------------- followers

	/**
	 * The leader's moves, kept for the followers to replay where the leader made them.
	 */
	public void recordMove(byte key, Hero hero, short x, short y) {
		if (hero != activeHero() || followers.isEmpty())
			return;
		if (pathCount == pathAction.length) {
			int drop = pathCount / 2;
			System.arraycopy(pathAction, drop, pathAction, 0, pathCount - drop);
			for (int i = 0; i < pathCount - drop; i++)
				pathPositions[i] = pathPositions[i + drop];
			for (int i = pathCount - drop; i < pathCount; i++)
				pathPositions[i] = new short[2];
			pathCount -= drop;
			for (int i = 0; i < followers.size(); i++) {
				int c = cursor((Hero) followers.elementAt(i)) - drop;
				pathCursors.put(followers.elementAt(i), new Integer(c < 0 ? 0 : c));
			}
		}
		pathAction[pathCount] = key;
		pathPositions[pathCount][0] = x;
		pathPositions[pathCount][1] = y;
		pathCount++;
	}

	private int cursor(Hero hero) {
		Integer c = (Integer) pathCursors.get(hero);
		return c == null ? pathCount : c.intValue();
	}

	/**
	 * The follower's next path entry, when it stands at it (or at once with force); advance moves
	 * past it. -1 when there is none.
	 */
	public byte findPathSlot(Hero hero, boolean advance, boolean force) {
		if (!followers.contains(hero))
			return -1;
		int c = cursor(hero);
		if (c >= pathCount)
			return -1;
		if (!force && (Math.abs(pathPositions[c][0] - hero.offsetX) > 4 || Math.abs(pathPositions[c][1] - hero.offsetY) > 4))
			return -1;
		if (advance)
			pathCursors.put(hero, new Integer(c + 1));
		return (byte) c;
	}

	/**
	 * The x of the follower's next path entry, -1 when there is none.
	 */
	public short findPathValue(Hero hero, byte axis) {
		int c = cursor(hero);
		if (!followers.contains(hero) || c >= pathCount)
			return -1;
		return pathPositions[c][axis];
	}

	/**
	 * The leader walked past a hero on its row: that hero follows from here on.
	 */
	public void linkPlayers(Hero peer, Hero leader, int oldX) {
		if (followers.contains(peer) || peer.mode != -1 || peer.health <= 0)
			return;
		followers.addElement(peer);
		pathCursors.put(peer, new Integer(pathCount));
		peer.followRank = (byte) followers.size();
	}

	/**
	 * Every living hero but the active one follows it, nearest first, on a fresh path.
	 */
	public void rebuildFollowers() {
		followers.removeAllElements();
		pathCount = 0;
		pathCursors.clear();
		Hero leader = activeHero();
		for (int i = 0; i < objectCounts[2]; i++) {
			Hero h = (Hero) objectLists[2][i];
			if (h == leader || h.health <= 0 || h.mode != -1)
				continue;
			int at = 0;
			while (at < followers.size() && leader != null && Math.abs(((Hero) followers.elementAt(at)).offsetX - leader.offsetX) < Math.abs(h.offsetX - leader.offsetX))
				at++;
			followers.insertElementAt(h, at);
		}
		for (int i = 0; i < followers.size(); i++) {
			((Hero) followers.elementAt(i)).followRank = (byte) (i + 1);
			pathCursors.put(followers.elementAt(i), new Integer(0));
		}
	}

	/**
	 * A regroup point: the path so far is dropped and the followers head for the leader.
	 */
	public void restartPath(Action action) {
		pathCount = 0;
		for (int i = 0; i < followers.size(); i++)
			pathCursors.put(followers.elementAt(i), new Integer(0));
	}

	// ---------------------------------------------------------------- lifts

	/**
	 * 17: a lift is ready to leave and the party walks onto it; 18: it arrived and they step off.
	 */
	public void onStageEvent(Stage stage, byte code) {
		if (code == 17) {
			boardingStage = stage;
			boardingLeft = 0;
			for (int i = 0; i < objectCounts[2]; i++) {
				Hero h = (Hero) objectLists[2][i];
				if (h.health > 0 && (h.mode == -1 || h.mode == 4) && Math.abs(h.offsetY - stage.offsetY) < 8
						&& (h == activeHero() || followers.contains(h))) {
					h.onSpotted(stage);
					boardingLeft++;
				}
			}
			if (boardingLeft == 0)
				stage.complete();
		} else {
			for (int i = 0; stage.riders != null && i < stage.riders.size(); i++) {
				Hero h = (Hero) stage.riders.elementAt(i);
				addObject(h, (byte) 0);
				h.startFall();
			}
			// the path walked below the lift is behind them: the followers take up the leader's
			// steps from here
			restartPath(null);
			setFocusObject(activeHero());
		}
	}

	/**
	 * A hero boarded the lift: it leaves the world until the lift arrives.
	 */
	public void removeFromScene(Hero hero) {
		removeObject(hero, (byte) 0);
		if (boardingStage != null && --boardingLeft <= 0) {
			Stage stage = boardingStage;
			boardingStage = null;
			stage.complete();
		}
	}

	public void focusOnLift(Stage stage) {
		setFocusObject(stage);
	}

	public void triggerNearbyInteractions(GameObject obj) {
		if (obj != null && obj.type == 0)
			checkContacts((Hero) obj);
	}

	/**
	 * In chapter 4 the floor is loud: each step reaches the walkers nearby.
	 */
	public void fireNearbyEvents() {
		Hero hero = activeHero();
		if (hero != null)
			broadcast(hero, (byte) 20);
	}

	// ---------------------------------------------------------------- level ends

	/**
	 * A device went off: an explosion (type 101, flags 1) that the heroes in reach take.
	 */
	private void explode(GameObject device) {
		Actor blast = new Actor((byte) 101, device.offsetX, device.offsetY);
		blast.flags = 1;
		addObject(blast, (byte) 6);
		shakeAmount = 6;
		for (int i = 0; i < objectCounts[2]; i++) {
			Hero h = (Hero) objectLists[2][i];
			if (h.visible && h.overlapsRect(blast.offsetX - 24, blast.offsetY - 40, 48, 40))
				h.onTouch(blast);
		}
	}

	/**
	 * A chasing doll that reached a hero chases no more and goes off (Doll.onAnimationEnd, case 3), which
	 * raises the alarm.
	 */
	private void dollReached(Doll doll) {
		doll.chasing = false;
		doll.activate(3);
	}

	/**
	 * The scores of a won level: walkers beaten, captures and the time bonus; medals from the
	 * level score and from the whole game.
	 */
	private void levelWon() {
		enemyScore = (counters[0] + counters[1] + counters[2]) * 100;
		lootScore = counters[3] * 250 + (coinsCollected + gemsCollected) * 50;
		// the time bonus shrinks with the time played: the level's frames and the type-13 timer's
		long seconds = (levelFrames * FRAME_MS + accumulatedTime) / 1000;
		timeScore = (int) (goalCounter > 0 ? goalCounter * 10 : (seconds < 200 ? 1000 - seconds * 5 : 0));
		int score = enemyScore + lootScore + timeScore;
		totalScore += score;
		rank = medal(score, 1500);
		finalRank = medal(totalScore, 1500 * (levelIndex + 1));
		if (rank == 3)
			goldRanks++;
		else if (rank == 2)
			silverRanks++;
		else if (rank == 1)
			bronzeRanks++;
		int reached = readSetting((byte) 4);
		if (reached < levelIndex + 2)
			writeSetting((byte) 4, levelIndex + 2 > LEVEL_COUNT ? LEVEL_COUNT : levelIndex + 2);
		checkpoint = null;
		canProceed = true;
		openScreen(2, 7);
	}

	private static byte medal(int score, int gold) {
		if (score >= gold)
			return 3;
		if (score >= gold * 2 / 3)
			return 2;
		if (score >= gold / 3)
			return 1;
		return 0;
	}

	private void levelLost() {
		canProceed = false;
		enemyScore = lootScore = timeScore = 0;
		openScreen(2, 7);
	}

	/**
	 * The last action of the game: the episode screens with the story's end, the credits, then the
	 * medals and the high scores.
	 */
	public void showEnding() {
		levelWon();
		// Setting 5 is the stage of the story that the screens between episodes tell (menu types
		// 10 to 12 and the credits' key read it): 0 while the game is played, 3 once its last
		// episode is over, from here until a level is played again. At 3 the level list holds
		// every level (all have been reached) and type 12 says that every episode is done.
		writeSetting((byte) 5, 3);
		gameFinished = true;
		openScreen(10, 10);
	}

	private void showCredits() {
		try {
			cutsceneImage = Image.createImage("/cutscene_lvl0" + (chapter + 1) + ".png");
		} catch (Exception e) {
		}
		GameUtil.loadMessageSection(languageId, (byte) 9);
		openScreen(14, 11);
		// the credits have the first track of the bank, after its nine clips
		SoundManager.stop();
		SoundManager.play(9, 1);
	}
}
