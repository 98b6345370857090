import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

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
		return field.get(null);
	}

	@Test
	public void theGameLoadsTheWholeBankWithTheCreditsTrackAtNine() throws Exception {
		// the credits play index 9: the first track, after the nine clips
		assertEquals((byte) 9, held("clipCount"));
		Track[] tracks = (Track[]) held("tracks");
		assertTrue(tracks.length > 0);
		assertNotNull("read up to the last track", tracks[tracks.length - 1]);
	}

	@Test
	public void optionChoicesSetTheFlagsAndTheVolume() throws Exception {
		GameController game = GameController.instance;
		game.writeSetting((byte) 1, 0);
		assertTrue(SoundManager.musicEnabled && SoundManager.sfxEnabled);
		game.writeSetting((byte) 1, 1);
		assertTrue(!SoundManager.musicEnabled && SoundManager.sfxEnabled);
		game.writeSetting((byte) 1, 2);
		assertFalse(SoundManager.musicEnabled || SoundManager.sfxEnabled);
		for (int choice = 0; choice < 4; choice++) {
			game.writeSetting((byte) 2, choice);
			assertEquals((byte) (100 - choice * 30), held("volume"));
		}
	}
}
