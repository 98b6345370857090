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
