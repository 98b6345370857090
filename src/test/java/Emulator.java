import java.lang.reflect.Field;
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
		if (game.languageId == -1) {
			game.writeSetting((byte) 0, 0);
			game.onMenuCommand((byte) 14);
		}
		TileMap old = game.tileMap;
		GameController.suspended = false;
		game.onMenuCommand((byte) (103 + k));
		waitFor(() -> inLevel(k, old), 20000);
		return game;
	}

	/** Level k loaded in place of the old map, and the loop past loadLevel, in its world update. */
	static boolean inLevel(int k, TileMap old) {
		GameController game = GameController.instance;
		return game.tileMap != old && game.tileMap != null && game.levelIndex == k && game.levelFrames > 0;
	}

	/** Stops the game loop's ticks, once the tick under way has ended. */
	static void suspend() throws InterruptedException {
		GameController.suspended = true;
		waitFor(Emulator::betweenTicks, 20000);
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

	/** A key pressed and released on the canvas, once the menu shown, if any, has slid in. */
	static void press(int code) throws Exception {
		waitFor(() -> {
			MenuScreen screen = GameController.instance.currentScreen;
			return screen == null || betweenTicks() && phase(screen) == 2;
		}, 20000);
		GameCanvas.instance.keyPressed(code);
		GameCanvas.instance.keyReleased(code);
	}

	/** The menu's transition phase: 1 sliding in, 2 at rest and taking keys, 3 sliding out. */
	static byte phase(MenuScreen screen) {
		try {
			Field phase = MenuScreen.class.getDeclaredField("transitionPhase");
			phase.setAccessible(true);
			return phase.getByte(screen);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** True while the game loop sleeps between two ticks, so no tick is under way. */
	static boolean betweenTicks() {
		StackTraceElement[] loop = loop();
		for (int i = 1; i < loop.length; i++)
			if (loop[i].getClassName().equals("GameController") && loop[i].getMethodName().equals("run"))
				return loop[i - 1].getClassName().equals("GameController") && loop[i - 1].getMethodName().equals("sleep");
		return false;
	}

	/** The game loop thread's stack, empty once the loop has ended. */
	static StackTraceElement[] loop() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement e : stack)
				if (e.getClassName().equals("GameController") && e.getMethodName().equals("run"))
					return stack;
		return new StackTraceElement[0];
	}

	/** True once the game loop thread has ended (it ends the MIDlet as it goes). */
	static boolean destroyed() {
		return loop().length == 0;
	}
}
