import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The sound bank and the options that drive SoundManager.
 */
public class SoundTest {

	@Test
	public void theBankReadsToItsEndWithItsTracks() throws Exception {
		DataInputStream in = new DataInputStream(SoundTest.class.getResourceAsStream("/s"));
		int clips = in.readByte();
		assertTrue(clips > 8);
		for (int i = 0; i < clips; i++) {
			assertTrue(in.readByte() < SoundManager.formats.length);
			in.skipBytes(in.readUnsignedShort());
		}
		int tracks = in.readByte();
		assertTrue(tracks > 0);
		for (int i = 0; i < tracks; i++)
			new Track(in, (byte) 30, null);
		assertEquals(-1, in.read());
	}

	@Test
	public void optionChoicesSetTheFlagsAndTheVolume() throws Exception {
		Emulator.start();
		GameController game = GameController.instance;
		Emulator.waitFor(() -> SoundManager.loaded, 20000);
		Field volume = SoundManager.class.getDeclaredField("volume");
		volume.setAccessible(true);

		game.writeSetting((byte) 1, 0);
		assertTrue(SoundManager.musicEnabled && SoundManager.sfxEnabled);
		game.writeSetting((byte) 1, 1);
		assertTrue(!SoundManager.musicEnabled && SoundManager.sfxEnabled);
		game.writeSetting((byte) 1, 2);
		assertFalse(SoundManager.musicEnabled || SoundManager.sfxEnabled);
		for (int choice = 0; choice < 4; choice++) {
			game.writeSetting((byte) 2, choice);
			assertEquals(100 - choice * 30, volume.getByte(null));
		}
	}
}
