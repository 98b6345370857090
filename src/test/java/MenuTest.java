import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The first run through the menus, with the keys as the phone sends them.
 */
public class MenuTest {

	@Test
	public void firstRunLanguageSettingsSecondRunAndExit() throws Exception {
		Emulator.start();
		GameController game = GameController.instance;

		// a first run ends its title sequence on the language list
		Emulator.waitFor(() -> game.gameState == 4, 20000);
		assertEquals(1, game.currentScreen.state);
		assertEquals(-1, game.languageId);
		assertEquals(-1, GameController.readSetting((byte) 0));

		// the second language, chosen with the left soft key, is stored and its strings loaded
		Emulator.press(Canvas.KEY_NUM8);
		Emulator.press(-6);
		Emulator.waitFor(() -> game.gameState == 5, 20000);
		assertEquals(1, GameController.readSetting((byte) 0));
		assertEquals(1, game.languageId);
		assertEquals("Lingua", GameController.menuStrings[14]);
		assertEquals(6, GameController.levelNames.length);

		// a setting changed on the options screen is kept in the record store
		Emulator.press(Canvas.KEY_NUM8);
		Emulator.press(Canvas.KEY_NUM8);
		Emulator.press(Canvas.KEY_NUM5);
		Emulator.waitFor(() -> game.currentScreen.state == 0, 20000);
		Emulator.press(Canvas.KEY_NUM8);
		Emulator.press(Canvas.KEY_NUM6);
		assertEquals(1, GameController.readSetting((byte) 2));
		Emulator.press(-7);
		Emulator.waitFor(() -> game.currentScreen.state == -1, 20000);

		// a later start goes straight to the main menu
		game.advanceSplash();
		assertEquals(5, game.gameState);
		assertEquals(-1, game.currentScreen.state);

		// Exit asks first; yes ends the game loop and the MIDlet
		Emulator.press(Canvas.KEY_NUM2);
		Emulator.press(Canvas.KEY_NUM5);
		Emulator.waitFor(() -> game.currentScreen.state == 21, 20000);
		Emulator.press(-6);
		Emulator.waitFor(Emulator::destroyed, 20000);
		assertFalse(game.running);
		assertTrue(Emulator.destroyed());
	}
}
