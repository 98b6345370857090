import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * A music track of the sound bank. Its record follows the clips in "/s": a format byte indexing
 * SoundManager.formats, an unsigned-short length and the bytes. The player is made on the first
 * play; each play runs the track once.
 */
public final class Track {

	private byte format;
	private byte[] data;
	private int volume;
	private PlayerListener listener;
	private Player player;

	public Track(DataInputStream in, byte volume, PlayerListener listener) throws IOException {
		format = in.readByte();
		data = new byte[in.readUnsignedShort()];
		in.readFully(data);
		this.volume = volume;
		this.listener = listener;
	}

	public void play() {
		try {
			// MicroEmulator closes a player at its end: a later play makes a new one
			if (player == null || player.getState() == Player.CLOSED) {
				player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/" + SoundManager.formats[format]);
				player.realize();
				player.addPlayerListener(listener);
				player.prefetch();
				setVolume(volume);
			}
			player.start();
		} catch (Exception e) {
			// no audio device: the track stays silent
			player = null;
		}
	}

	public void setVolume(int v) {
		volume = v;
		if (player != null) {
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null)
				control.setLevel(v);
		}
	}
}
