import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Starts the MIDlet the way MicroEmulator does, on its headless device, and watches the game loop.
 */
public class StartTest {

	@Test
	public void gameLoopRunsAndLeavesTheFirstState() throws Exception {
		Emulator.start();
		GameController game = GameController.instance;
		assertTrue(game.running);
		Emulator.waitFor(() -> game.gameState > 0, 10000);
		Emulator.waitFor(() -> game.gameState == 4, 20000);

		// the host's destroyApp ends the game loop
		AcenMIDlet.instance.destroyApp(true);
		Emulator.waitFor(Emulator::destroyed, 5000);
		assertTrue(!game.running);
	}
}
