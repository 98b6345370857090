/*
 * Checks what follows a level by driving the running game through GameController.instance: the
 * result screen and its scores, a loss and its retry, the high-score table, the menu cursor, the
 * new-game briefing, pausing on minimise and the screen each menu command opens. Tests set
 * controller fields or send keys, then wait on gameState or the current screen's state. Setting 4
 * holds the progress that Continue reads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * What happens around a level: its end, the scores and medals, progress, the high scores and the
 * screens that the menu commands lead to.
 */
public class FlowTest {

	/** A menu command, then its state with a new screen in place of the old one (none in state 9). */
	static void command(int command, int state) throws Exception {
		GameController game = GameController.instance;
		// The old screen is kept so the wait needs a different screen object, not just a matching
		// state on the one already shown.
		MenuScreen old = game.currentScreen;
		game.onMenuCommand((byte) command);
		// The last term wants no screen exactly when state is 9, so command(8, 9) waits for a null
		// screen and any other state waits for a screen.
		Emulator.waitFor(() -> game.gameState == state && game.currentScreen != old && (state == 9) == (game.currentScreen == null), 20000);
	}

	@Test
	public void aWonLevelScoresItsCountersAndSavesProgress() throws Exception {
		GameController game = Emulator.level(0);
		int before = game.totalScore;
		// Per the expected scores below, 3 in counter 0 gives 300 points and 2 in counter 3 gives
		// 500.
		game.counters[0] = 3;
		game.counters[3] = 2;
		game.exitOpen = true;
		Emulator.waitFor(() -> game.gameState == 7, 20000);
		assertTrue(game.canProceed);
		assertEquals(300, game.enemyScore);
		assertEquals(500, game.lootScore);
		int score = game.enemyScore + game.lootScore + game.timeScore;
		assertEquals(before + score, game.totalScore);
		// Rank follows this level's score, not the total: with a time score of 0, 300 + 500 = 800
		// passes 500 and gives rank 1.
		assertEquals(score >= 1500 ? 3 : score >= 1000 ? 2 : score >= 500 ? 1 : 0, game.rank);
		// Winning level 0 stores 2, the next level's index plus one.
		assertEquals(2, GameController.readSetting((byte) 4));
		assertEquals(6, game.currentScreen.state);

		// its left key goes on to the next level
		TileMap old = game.tileMap;
		Emulator.press(-6);
		Emulator.waitFor(() -> Emulator.inLevel(1, old), 20000);
	}

	@Test
	public void lostHeroesEndTheLevelAndRetryLoadsItAgain() throws Exception {
		GameController game = Emulator.level(1);
		Hero hero = Emulator.hero();
		hero.health = 0;
		game.onObjectEvent(hero, (byte) 9);
		Hero other = Emulator.hero();
		other.health = 0;
		game.onObjectEvent(other, (byte) 9);
		Emulator.waitFor(() -> game.gameState == 7, 20000);
		assertFalse(game.canProceed);
		// 18 is the command that ScriptTest sends through onMenuCommand to retry a level.
		assertEquals(45, game.currentScreen.leftKey);
		assertEquals(18, game.currentScreen.rightKey);
		TileMap old = game.tileMap;
		Emulator.press(-7);
		Emulator.waitFor(() -> Emulator.inLevel(1, old), 20000);
	}

	@Test
	public void highScoresKeepTheirOrderInTheRecordStore() throws Exception {
		Emulator.level(0);
		GameController game = GameController.instance;
		game.loadHighScores();
		game.insertScore(500);
		game.insertScore(900);
		// 900 pushes 500 down and takes slot 0; 100 then lands in slot 2.
		assertEquals(0, game.lastScoreSlot);
		game.insertScore(100);
		assertEquals(2, game.lastScoreSlot);
		game.loadHighScores();
		assertArrayEquals(new int[] { 900, 500, 100, 0, 0 }, game.highScores);
		game.insertScore(50);
		game.insertScore(40);
		game.insertScore(10);
		// 50 and 40 fill the last two of the five slots, leaving 10 below every entry.
		assertEquals("too low for the table", -1, game.lastScoreSlot);
	}

	@Test
	public void theCursorStaysOnItsItemAfterANoAndAfterALanguageChange() throws Exception {
		GameController game = Emulator.level(0);
		game.writeSetting((byte) 4, 2);
		command(10, 5);
		// New game, then No to its question
		Emulator.press(Canvas.KEY_NUM8);
		Emulator.press(Canvas.KEY_NUM5);
		Emulator.waitFor(() -> game.currentScreen.state == 19, 20000);
		Emulator.press(-7);
		Emulator.waitFor(() -> game.currentScreen.state == -1, 20000);
		// After No, the cursor is still on item 1, New game.
		assertEquals((byte) 1, EpisodeTest.held(game.currentScreen, "selectedIndex"));
		// Options, the language chosen again, then back
		Emulator.press(Canvas.KEY_NUM8);
		Emulator.press(Canvas.KEY_NUM8);
		Emulator.press(Canvas.KEY_NUM5);
		Emulator.waitFor(() -> game.currentScreen.state == 0, 20000);
		Emulator.press(Canvas.KEY_NUM5);
		Emulator.waitFor(() -> game.currentScreen.state == 1, 20000);
		Emulator.press(Canvas.KEY_NUM5);
		Emulator.waitFor(() -> game.currentScreen.state == 0, 20000);
		Emulator.press(-7);
		Emulator.waitFor(() -> game.currentScreen.state == -1, 20000);
		// Leaving options puts the cursor back on item 3, where the two presses left it.
		assertEquals((byte) 3, EpisodeTest.held(game.currentScreen, "selectedIndex"));
	}

	@Test
	public void newGameOpensItsBriefingWhoseKeyStartsTheFirstLevel() throws Exception {
		GameController game = Emulator.level(0);
		game.writeSetting((byte) 4, 2);
		command(10, 5);
		// a soft-key bar as high as a whole number of its 5 px steps
		Image bar = GameController.consoleImages[0];
		GameController.consoleImages[0] = Image.createImage(8, 20);
		try {
			Emulator.press(Canvas.KEY_NUM8);
			Emulator.press(Canvas.KEY_NUM5);
			Emulator.waitFor(() -> game.currentScreen.state == 19, 20000);
			Emulator.press(-6);
			Emulator.waitFor(() -> game.gameState == 10, 20000);
			Emulator.press(-6);
			Emulator.waitFor(() -> Emulator.inLevel(0, null), 20000);
		} finally {
			GameController.consoleImages[0] = bar;
		}
	}

	@Test
	public void minimiseAndRestoreShowThePauseMenu() throws Exception {
		GameController game = Emulator.level(0);
		AcenMIDlet.instance.pauseApp();
		AcenMIDlet.instance.startApp();
		// A key counts only once the game is unsuspended on the pause screen (state 8) at phase 2;
		// its first item then leads to state 9.
		Emulator.waitFor(() -> game.gameState == 8 && !GameController.suspended && Emulator.phase(game.currentScreen) == 2, 20000);
		Emulator.press(Canvas.KEY_NUM5);
		Emulator.waitFor(() -> game.gameState == 9, 20000);
	}

	@Test
	public void eachCommandLeadsToItsScreen() throws Exception {
		GameController game = Emulator.level(2);
		Emulator.press(-7);
		// Checked without waiting: the right key opens the pause menu at once.
		assertEquals(8, game.gameState);
		command(8, 9);
		assertEquals(null, game.currentScreen);
		command(51, 10);
		assertEquals(16, game.currentScreen.state);
		command(52, 10);
		assertEquals(17, game.currentScreen.state);
		command(50, 11);
		assertEquals(12, game.currentScreen.state);
		command(60, 14);
		assertEquals(18, game.currentScreen.state);
		assertTrue(game.gameFinished);
		command(10, 5);
		assertEquals(-1, game.currentScreen.state);
		// Continue goes to the last level reached
		int reached = Math.max(1, GameController.readSetting((byte) 4));
		game.onMenuCommand((byte) 0);
		Emulator.waitFor(() -> Emulator.inLevel(reached - 1, null), 20000);
	}
}
