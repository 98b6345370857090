/*
 * Starts the emulator once, waits for SoundManager's bank, then reads its private statics by
 * reflection to check the bank, what settings 1 and 2 do to the play flags and volume, and which
 * index plays when sound comes back on or a bomb is thrown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sound bank and the options that drive SoundManager.
 */
public class SoundTest {

	@BeforeClass
	public static void loaded() throws Exception {
		Emulator.start();
		Emulator.waitFor(() -> SoundManager.loaded, 20000);
	}

	static Object held(String name) throws Exception {
		Field field = SoundManager.class.getDeclaredField(name);
		field.setAccessible(true);
		// The fields are static, so no instance is passed.
		return field.get(null);
	}

	@Test
	public void theGameLoadsTheWholeBankWithTheCreditsTrackAtNine() throws Exception {
		// the credits play index 9: the first track, after the nine clips
		assertEquals((byte) 9, held("clipCount"));
		Track[] tracks = (Track[]) held("tracks");
		assertTrue(tracks.length > 0);
		// The last slot is checked so a bank that was read short shows up as null.
		assertNotNull("read up to the last track", tracks[tracks.length - 1]);
	}

	@Test
	public void optionChoicesSetTheFlagsAndTheVolume() throws Exception {
		// the stored volume (none: the loudest) holds from the start, once the bank is loaded
		assertEquals((byte) 100, held("volume"));
		GameController game = GameController.instance;
		game.writeSetting((byte) 1, 0);
		assertTrue(SoundManager.tracksEnabled && SoundManager.clipsEnabled);
		game.writeSetting((byte) 1, 1);
		assertTrue(!SoundManager.tracksEnabled && SoundManager.clipsEnabled);
		game.writeSetting((byte) 1, 2);
		assertFalse(SoundManager.tracksEnabled || SoundManager.clipsEnabled);
		for (int choice = 0; choice < 4; choice++) {
			game.writeSetting((byte) 2, choice);
			// Choices 0 to 3 give 100, 70, 40 and 10.
			assertEquals((byte) (100 - choice * 30), held("volume"));
		}
	}

	@Test
	public void soundSwitchedBackOnResumesTheMenuMusic() throws Exception {
		GameController game = GameController.instance;
		game.writeSetting((byte) 0, 0);
		game.onMenuCommand((byte) 14);
		// Setting 0 to 0, command 14 and advanceSplash reach the main menu, whose music is index
		// 0.
		game.advanceSplash();
		Emulator.waitFor(() -> game.gameState == 5, 20000);
		game.writeSetting((byte) 1, 2);
		assertEquals(-1, SoundManager.currentIndex);
		game.writeSetting((byte) 1, 0);
		assertEquals(0, SoundManager.currentIndex);
	}

	@Test(timeout = 60000)
	public void aThrowPlaysItsEffectAndTheGameGoesOn() throws Exception {
		GameController game = Emulator.level(1);
		// 5 throws once the hero stands ready and no message is open
		Emulator.waitFor(() -> {
			// Each poll closes an open message with the right key or else presses 5, until list 5,
			// where bombs are added, holds an object.
			int key = game.wrappedMessage != null ? -7 : Canvas.KEY_NUM5;
			GameCanvas.instance.keyPressed(key);
			GameCanvas.instance.keyReleased(key);
			return game.objectCounts[5] > 0;
		}, 20000);
		assertEquals("the bomb's effect", 7, SoundManager.currentIndex);
		int frames = game.levelFrames;
		// Frames still advancing show the effect did not stall the game loop.
		Emulator.waitFor(() -> game.levelFrames > frames + 5, 20000);
	}
}
