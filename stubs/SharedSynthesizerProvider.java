import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * Host stand-in, not part of the MIDlet: MicroEmulator 2.0.4's MIDI player opens a synthesizer of
 * its own for every player and never closes it, so each sound effect left one running and the
 * game slowed to a stop after a few dozen. Named by the javax.sound.midi.Synthesizer property
 * (pom.xml), this provider hands every player the same synthesizer of the Java runtime.
 */
public class SharedSynthesizerProvider extends MidiDeviceProvider {

	private static final MidiDevice.Info INFO = new MidiDevice.Info("Shared synthesizer", "Acen", "one synthesizer for every player", "1") {
	};
	private static MidiDevice shared;

	public MidiDevice.Info[] getDeviceInfo() {
		return new MidiDevice.Info[] { INFO };
	}

	public synchronized MidiDevice getDevice(MidiDevice.Info info) {
		if (info != INFO)
			throw new IllegalArgumentException();
		MidiDevice.Info[] all = MidiSystem.getMidiDeviceInfo();
		for (int i = 0; i < all.length && shared == null; i++) {
			try {
				MidiDevice device = all[i] == INFO ? null : MidiSystem.getMidiDevice(all[i]);
				if (device instanceof Synthesizer)
					shared = device;
			} catch (MidiUnavailableException e) {
			}
		}
		return shared;
	}
}
