import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Test helper: runs AcenMIDlet in MicroEmulator's headless device with the project's JAD and an
 * in-memory record store, and waits for conditions on the running game.
 */
final class Emulator {

	static void start() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", "acen.jad", "AcenMIDlet" });
		waitFor(() -> GameController.instance != null, 10000);
	}

	static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/** The emulator with the first language chosen, in level k. */
	static GameController level(int k) throws Exception {
		if (GameController.instance == null)
			start();
		GameController game = GameController.instance;
		waitFor(() -> game.gameState > 3 && game.gameState != 13, 20000);
		if (game.saveSlot == -1) {
			game.writeSetting((byte) 0, 0);
			game.onMenuCommand((byte) 14);
		}
		TileMap old = game.tileMap;
		GameController.suspended = false;
		game.onMenuCommand((byte) (103 + k));
		waitFor(() -> game.gameState == 9 && game.levelIndex == k && game.tileMap != old && game.objectLists != null, 20000);
		return game;
	}

	static Hero hero() {
		GameController game = GameController.instance;
		return (Hero) game.objectLists[2][game.activePlayerIndex];
	}

	static GameObject find(int type) {
		GameController game = GameController.instance;
		for (int i = 0; i < game.objectCounts[0]; i++)
			if (game.objectLists[0][i].type == type)
				return game.objectLists[0][i];
		return null;
	}

	/** A key pressed and released on the canvas, then time for the menu to slide. */
	static void press(int code) throws InterruptedException {
		GameCanvas.instance.keyPressed(code);
		GameCanvas.instance.keyReleased(code);
		Thread.sleep(1500);
	}

	/** True once the game loop thread has ended (it ends the MIDlet as it goes). */
	static boolean destroyed() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement e : stack)
				if (e.getClassName().equals("GameController") && e.getMethodName().equals("run"))
					return false;
		return true;
	}
}
