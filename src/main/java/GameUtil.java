/*
 * Provides static helpers: an inclusive random range, whole-record reads and writes in the record
 * store named "RAW", loading localized text from the "/l<language>" resource into GameController
 * fields, and sine and cosine from a quarter-turn table. Each I/O method catches its own
 * exceptions, so a failure shows up as a null result or as fields left unset or partly filled,
 * never as a thrown error.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * Static helpers for random numbers, record storage, language files and integer trigonometry.
 */
public final class GameUtil {

    private static Random random;
    /**
     * Holds 91 entries, one per whole degree from 0 through 90; sin and cos fold every other angle
     * onto it.
     */
    private static final short[] sineTable;

    static {
        GameUtil.random = new Random();
        sineTable = new short[] {
                0, 17, 35, 52, 70, 87, 105, 122, 139, 156, 174, 191, 208, 225, 242, 259, 276, 292, 309, 326, 342, 358, 375,
                391, 407, 423, 438, 454, 469, 485, 500, 515, 530, 545, 559, 574, 588, 602, 616, 629, 643, 656, 669, 682, 695,
                707, 719, 731, 743, 755, 766, 777, 788, 799, 809, 819, 829, 839, 848, 857, 866, 875, 883, 891, 899, 906, 914,
                921, 927, 934, 940, 946, 951, 956, 961, 966, 970, 974, 978, 982, 985, 988, 990, 993, 995, 996, 998, 999, 999,
                1000, 1000
        };
    }

    /**
     * Returns a value from 0 through bound inclusive, so bound 3 gives 0, 1, 2 or 3; bound 0
     * returns 0 without drawing a number.
     */
    public static int randomUpTo(final int bound) {
        if (bound == 0) {
            return bound;
        }
        return Math.abs(GameUtil.random.nextInt()) % (bound + 1);
    }

    /**
     * Record ids start at 1. Id -1, or an id past the current count, appends a record that gets
     * the next free id, so with 2 records id 3 adds the third; otherwise the existing record is
     * overwritten. Errors are printed and the store is always closed.
     */
    public static void saveRecord(final int recordId, final byte[] data) {
        RecordStore recordStore = null;
        try {
            if ((recordStore = RecordStore.openRecordStore("RAW", true)) != null) {
                if (recordId == -1 || recordStore.getNumRecords() < recordId) {
                    recordStore.addRecord(data, 0, data.length);
                }
                else {
                    recordStore.setRecord(recordId, data, 0, data.length);
                }
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (final Exception ex2) { }
            }
        }
    }

    /**
     * Returns the record's bytes, or null when recordId is above the record count or reading
     * fails; the store is created if absent and closed before returning.
     */
    public static byte[] loadRecord(final int recordId) {
        byte[] data = null;
        RecordStore recordStore = null;
        try {
            if ((recordStore = RecordStore.openRecordStore("RAW", true)) != null) {
                if (recordStore.getNumRecords() >= recordId) {
                    data = recordStore.getRecord(recordId);
                }
            }
            return data;
        }
        catch (final Exception ex) {}
        finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (final Exception ex2) { }
            }
        }
        return data;
    }

    /**
     * Reads the header of resource "/l<language>", so language 3 reads "/l3". It holds the title, the
     * help text, menu strings and speaker names.
     */
    public static void loadLanguageHeader(final int language) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(GameController.instance.getClass().getResourceAsStream(new StringBuffer().append("/l").append(language).toString()));
            GameController.aboutText = dataInputStream.readUTF();
            // The MIDlet-Version application property is appended after a '|' separator.
            GameController.aboutText = new StringBuffer().append(GameController.aboutText).append("|").append(AcenMIDlet.instance.getAppProperty("MIDlet-Version")).toString();
            GameController.helpText = dataInputStream.readUTF();
            GameController.menuStrings = readStringArray(dataInputStream);
            GameController.speakerNames = readStringArray(dataInputStream);
            dataInputStream.close();
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reaches the message lines for a section by skipping everything that loadLanguageHeader reads.
     * skipBytes(readShort()) skips one readUTF-style string, since each has a 2-byte length
     * prefix.
     */
    public static void loadMessageSection(final int language, final byte section) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(GameController.instance.getClass().getResourceAsStream(new StringBuffer().append("/l").append(language).toString()));
            // These two skips pass the title and help strings; the two counted loops then pass the
            // menu strings and speaker names.
            dataInputStream.skipBytes(dataInputStream.readShort());
            dataInputStream.skipBytes(dataInputStream.readShort());
            for (short count = dataInputStream.readShort(), index = 0; index < count; ++index) {
                dataInputStream.skipBytes(dataInputStream.readShort());
            }
            for (short count = dataInputStream.readShort(), index = 0; index < count; ++index) {
                dataInputStream.skipBytes(dataInputStream.readShort());
            }
            // Skips the sections before the requested one
            for (byte skipped = 0; section != skipped; ++skipped) {
                for (short count = dataInputStream.readShort(), index = 0; index < count; ++index) {
                    dataInputStream.skipBytes(dataInputStream.readShort());
                }
            }
            GameController.messageLines = readStringArray(dataInputStream);
            dataInputStream.close();
        }
        catch (final Exception ex) {}
    }

    /**
     * Reads a 2-byte count and then that many UTF strings. A failure before the count returns
     * null; a later failure returns the array with the remaining slots null.
     */
    private static String[] readStringArray(final DataInputStream dataInputStream) {
        String[] strings = null;
        try {
            final short count = dataInputStream.readShort();
            strings = new String[count];
            for (int i = 0; i < count; ++i) {
                strings[i] = dataInputStream.readUTF();
            }
        }
        catch (final Exception ex) { }
        return strings;
    }

    /**
     * Expects 0 through 360 degrees: 120 reads entry 60, and 200 returns minus entry 20. Outside
     * that range the index falls outside the table.
     */
    public static int sin(final int degrees) {
        if (degrees <= 90) {
            return GameUtil.sineTable[degrees];
        }
        if (degrees <= 180) {
            return GameUtil.sineTable[180 - degrees];
        }
        if (degrees <= 270) {
            return -GameUtil.sineTable[degrees - 180];
        }
        return -GameUtil.sineTable[360 - degrees];
    }

    /**
     * Uses the same table a quarter turn over: cos(30) reads entry 60, and cos(300) reads entry 30
     * with a positive sign.
     */
    public static int cos(final int degrees) {
        if (degrees <= 90) {
            return GameUtil.sineTable[90 - degrees];
        }
        if (degrees <= 180) {
            return -GameUtil.sineTable[degrees - 90];
        }
        if (degrees <= 270) {
            return -GameUtil.sineTable[270 - degrees];
        }
        return GameUtil.sineTable[degrees - 270];
    }
}
