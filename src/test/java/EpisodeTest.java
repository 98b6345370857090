import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The screens between episodes, at an episode change and at the end of the game, and what a game
 * played again after the end tells.
 */
public class EpisodeTest {

	static Object held(MenuScreen screen, String name) throws Exception {
		java.lang.reflect.Field field = MenuScreen.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(screen);
	}

	@Test
	public void anEpisodeChangeTellsTheNextEpisodeAndTheLevelListKeepsToTheLevelsReached() throws Exception {
		GameController game = Emulator.level(2);
		game.writeSetting((byte) 4, 3);
		game.exitOpen = true;
		Emulator.waitFor(() -> game.gameState == 7, 20000);
		Emulator.press(-6);
		Emulator.waitFor(() -> game.gameState == 10 && game.currentScreen != null && game.currentScreen.state == 15, 20000);
		Emulator.press(-6);
		Emulator.waitFor(() -> game.currentScreen != null && game.currentScreen.state == 16, 20000);
		assertTrue(GameController.messageLines[0].startsWith("Los h\u00e9roes dejan atr\u00e1s la ciudad"));
		FlowTest.command(10, 5);
		assertEquals(4, ((byte[]) held(game.currentScreen, "levelItems")).length);
	}

	@Test
	public void theEndingTellsTheStorysEndThenTheCreditsAndAReplayTellsItAgain() throws Exception {
		GameController game = Emulator.level(5);
		game.totalScore = 1000;
		game.showEnding();
		assertTrue(game.gameFinished);
		int[] states = { 15, 16, 17, 14, 12 };
		for (int i = 0; i < states.length; i++) {
			int state = states[i];
			Emulator.waitFor(() -> game.currentScreen != null && game.currentScreen.state == state, 20000);
			if (state == 16)
				assertTrue(GameController.messageLines[0].startsWith("Con el reino libre"));
			if (state == 17)
				assertEquals(GameController.menuStrings[52], String.join(" ", (String[]) held(game.currentScreen, "episodeLines")));
			Emulator.press(-6);
		}
		Emulator.waitFor(() -> game.gameState == 14, 20000);

		// the table holds the game's total, the next game counts from 0, and the new score's
		// mark goes with the table
		assertTrue(game.highScores[game.lastScoreSlot] >= 1000);
		assertEquals(0, game.totalScore + game.goldRanks + game.silverRanks + game.bronzeRanks);
		Emulator.press(-6);
		Emulator.waitFor(() -> game.currentScreen.state == -1, 20000);
		assertEquals(-1, game.lastScoreSlot);

		// a level played again, from Select level, leads on to the next level and its stories
		game.onMenuCommand((byte) 103);
		Emulator.waitFor(() -> Emulator.inLevel(0, null), 20000);
		assertFalse(game.gameFinished);
		game.onMenuCommand((byte) 102);
		Emulator.waitFor(() -> Emulator.inLevel(1, null), 20000);
		game.levelIndex = 2;
		game.onMenuCommand((byte) 51);
		Emulator.waitFor(() -> game.currentScreen != null && game.currentScreen.state == 16, 20000);
		assertTrue(GameController.messageLines[0].startsWith("Los h\u00e9roes dejan atr\u00e1s la ciudad"));
	}
}
