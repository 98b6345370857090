import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Starts the MIDlet the way MicroEmulator does, on its headless device, and ends it as the host does.
 */
public class StartTest {

	@Test
	public void theHostsDestroyAppEndsTheGameLoop() throws Exception {
		Emulator.start();
		GameController game = GameController.instance;
		assertTrue(game.running);
		AcenMIDlet.instance.destroyApp(true);
		Emulator.waitFor(Emulator::destroyed, 20000);
		assertTrue(!game.running);
	}
}
