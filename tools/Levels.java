import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The six levels "/m0" to "/m5" and their tileset "/ts_0.png". A level is TileMap.load's stream
 * (tilesets, columns, rows, goal type, chapter, facing lock, then the back, front and collision
 * grids) followed by an object count and the objects in GameObject.readObject's layout. Links are
 * indexes into the objects, and a linked object comes before the one that names it.
 *
 * Map characters: '.' air, '#' wall, 'H' ladder (two columns wide), '=' ledge that blocks.
 */
final class Levels {

	// tile values of the tileset and the collision kind of each map character
	static final String CHARS = ".#H=";
	static final int[] TILE = { 1, 2, 3, 4 };
	static final int[] KIND = { 4, 1, 2, 3 };

	final List<byte[]> objects = new ArrayList<>();
	final String[] rows;
	final int goalType, chapter;

	Levels(int goalType, int chapter, String... rows) {
		this.goalType = goalType;
		this.chapter = chapter;
		this.rows = rows;
	}

	static void write() throws IOException {
		BufferedImage ts = new BufferedImage(128, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = ts.createGraphics();
		int[] colours = { 0x182840, 0x705030, 0xC0A030, 0x909090 };
		for (int i = 0; i < colours.length; i++) {
			g.setColor(new Color(colours[i]));
			g.fillRect(i * 16, 0, 16, 16);
		}
		g.setColor(new Color(0x402810));
		g.drawRect(16, 0, 15, 15);
		g.setColor(new Color(0x806010));
		g.drawLine(32, 4, 47, 4);
		g.drawLine(32, 12, 47, 12);
		g.dispose();
		Resources.write("ts_0.png", Resources.png(ts));
		Levels[] levels = { yard(), stores(), tower(), sewers(), workshop(), throne() };
		for (int i = 0; i < levels.length; i++)
			Resources.write("m" + i, levels[i].bytes());
	}

	byte[] bytes() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeByte(1);
		d.writeByte(0);
		d.writeByte(rows[0].length());
		d.writeByte(rows.length);
		d.writeByte(goalType);
		d.writeByte(chapter);
		d.writeByte(0);
		for (String r : rows)
			for (char c : r.toCharArray())
				d.writeByte(TILE[CHARS.indexOf(c)]);
		for (String r : rows)
			for (char c : r.toCharArray())
				d.writeByte(0);
		// the frame of the map blocks but cannot be climbed
		for (int y = 0; y < rows.length; y++)
			for (int x = 0; x < rows[y].length(); x++) {
				char c = rows[y].charAt(x);
				boolean frame = y == 0 || x == 0 || x == rows[y].length() - 1;
				d.writeByte(frame && c == '#' ? 3 : KIND[CHARS.indexOf(c)]);
			}
		d.writeShort(objects.size());
		for (byte[] o : objects)
			d.write(o);
		return b.toByteArray();
	}

	// ------------------------------------------------------------------ object records

	int add(int type, int col, int row, int... data) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(type);
		int x = col * 16 + 8, y = row * 16;
		b.write(x >> 8);
		b.write(x);
		b.write(y >> 8);
		b.write(y);
		for (int v : data)
			b.write(v);
		objects.add(b.toByteArray());
		return objects.size() - 1;
	}

	static int hi(int v) {
		return (v >> 8) & 0xFF;
	}

	/** kind, options (1 faces left, 2 active), hits, cooldown, strength, evasion, boss. */
	int hero(int col, int row, int kind, boolean active, int hits, int strength, int evasion, boolean boss) {
		return add(0, col, row, kind, active ? 2 : 0, hits, 0x01, 0xF4, 0, 0, strength, 0, 2, evasion, boss ? 1 : 0);
	}

	/** kind 0, 2 or 3; flags 2 resists the first hit, 4 skips to the end. */
	int trap(int col, int row, int kind, int flags) {
		return add(2, col, row, kind, flags);
	}

	/** kind, walking, mods (1 faces left, 8 stunned), health, weight, chance. */
	int walker(int col, int row, int kind, boolean walking, int mods, int health, int weight, int chance) {
		return add(8, col, row, kind, walking ? 0 : 1, mods, health, 0x03, 0x20, 0x02, 0x58, weight, 0, 2, chance, 0);
	}

	int lever(int col, int row, int target, boolean pursue) {
		return add(14, col, row, hi(target), target & 0xFF, pursue ? 1 : 0);
	}

	int stage(int col, int row) {
		return add(20, col, row, 0);
	}

	/** variant, flags, frame, state (1 walks). */
	int doll(int col, int row, int variant, int flags, int state) {
		return add(28, col, row, variant, flags, 0, state);
	}

	/** An actor; the types that Actor.loadExtra reads a frame for get frame 0. */
	int item(int type, int col, int row) {
		for (int t : new int[] { 3, 7, 9, 20, 25, 26, 27, 30, 31, 37, 38, 39, 46, 47 })
			if (t == type)
				return add(type, col, row, 0);
		return add(type, col, row);
	}

	/** An action: actionType, its record, then the chain (-1 none) and whether it waits on it. */
	int action(int col, int row, int actionType, int prev, boolean chained, int... record) {
		int[] data = new int[record.length + 4];
		data[0] = actionType;
		System.arraycopy(record, 0, data, 1, record.length);
		data[record.length + 1] = prev == -1 ? 0xFF : hi(prev);
		data[record.length + 2] = prev == -1 ? 0xFF : prev & 0xFF;
		data[record.length + 3] = chained ? 1 : 0;
		return add(21, col, row, data);
	}

	/** Types 3, 4 and 14: message variant, speaker (-1 none), flags (1 pauses), mode, input mask, targets. */
	int message(int col, int row, int actionType, int prev, boolean chained, int variant, int speaker, int flags, int mode, int mask, int... targets) {
		int[] r = new int[6 + targets.length * 2 + 1];
		r[0] = variant;
		r[1] = speaker + 1;
		r[2] = flags;
		r[3] = mode;
		r[4] = mask;
		r[5] = targets.length;
		for (int i = 0; i < targets.length; i++) {
			r[6 + i * 2] = hi(targets[i]);
			r[7 + i * 2] = targets[i] & 0xFF;
		}
		r[r.length - 1] = 0xFF;
		return action(col, row, actionType, prev, chained, r);
	}

	// ------------------------------------------------------------------ the levels

	/**
	 * A room of 40 x 21 tiles: walls round it, a floor of three rows, and air but for the rows
	 * given from row first on.
	 */
	static String[] room(int first, String... rows) {
		String[] map = new String[21];
		for (int y = 0; y < 21; y++)
			map[y] = y == 0 || y >= 18 ? "########################################" : "#......................................#";
		System.arraycopy(rows, 0, map, first, rows.length);
		return map;
	}

	/** The yard: walking, climbing, a checkpoint, a trap, a guard, a choice, a door pair, the exit. */
	static Levels yard() {
		Levels l = new Levels(0, 0, room(16,
				"#.......##.............................#",
				"#.......##.............................#"));
		l.hero(2, 18, 0, true, 60, 1, 10, false);
		l.message(4, 18, 3, -1, false, 0, 0, 1, 0, 0);
		l.action(12, 18, 2, -1, false, 0xFF, 0);
		l.message(13, 18, 3, -1, false, 1, 4, 1, 0, 0);
		l.item(17, 15, 18);
		l.item(17, 16, 18);
		l.item(15, 17, 18);
		l.message(18, 18, 3, -1, false, 2, 4, 1, 0, 0);
		l.trap(21, 18, 0, 0);
		int choice = l.message(23, 18, 14, -1, false, 3, 0, 1, 0, 0);
		// message 6 locks the attack (Action.execute) that message 5 asks for, so the yard never shows it
		l.message(23, 18, 3, choice, true, 4, 4, 1, 0, 0);
		int door = l.action(23, 18, 5, -1, false);
		l.action(33, 18, 5, door, false);
		l.message(28, 18, 3, -1, false, 5, 4, 1, 0, 0);
		l.walker(31, 18, 0, true, 1, 20, 1, 10);
		l.item(10, 35, 18);
		l.action(37, 18, 12, -1, false);
		return l;
	}

	/** The stores: a second hero, a ladder, a lever and its trap, a doll, followers, a crate. */
	static Levels stores() {
		Levels l = new Levels(0, 1, room(12,
				"#.................#####HH###############",
				"#......................HH..............#",
				"#......................HH..............#",
				"#......................HH..............#",
				"#......................HH..............#",
				"#......................HH..............#"));
		l.hero(3, 18, 0, true, 60, 1, 10, false);
		l.hero(2, 18, 1, false, 50, 1, 10, false);
		l.message(5, 18, 3, -1, false, 0, 1, 1, 0, 0);
		l.action(7, 18, 11, -1, false, 0xFF, 0xFF, 0);
		l.item(1, 12, 18);
		l.item(45, 16, 18);
		l.message(20, 18, 4, -1, false, 1, 4, 1, 0, 0);
		int trap = l.trap(32, 18, 3, 4);
		l.lever(28, 18, trap, false);
		l.message(27, 18, 3, -1, false, 2, 4, 1, 0, 0);
		int stop = l.doll(30, 12, 0, 0, 1);
		l.action(36, 12, 7, -1, false, 1, hi(stop), stop & 0xFF, 4);
		l.action(27, 12, 10, -1, false, 3, 8, 1);
		l.message(26, 12, 3, -1, false, 3, 4, 1, 0, 0);
		l.action(30, 18, 6, -1, false);
		l.message(35, 18, 3, -1, false, 4, 0, 1, 0, 0);
		l.item(17, 34, 12);
		l.action(38, 18, 12, -1, false);
		return l;
	}

	/** The tower: a lift, a cutscene, a timed goal. */
	static Levels tower() {
		Levels l = new Levels(5, 2, room(6,
				"#..........=========...................#",
				"#......................................#",
				"#......................................#",
				"#......................................#",
				"#......................................#",
				"#......................................#",
				"########################################"));
		l.hero(3, 18, 0, true, 60, 1, 10, false);
		l.hero(2, 18, 2, false, 50, 1, 10, false);
		l.action(5, 18, 9, -1, false, 0, 5, 0);
		l.action(7, 18, 13, -1, false, 0, 0);
		l.stage(21, 18);
		l.stage(21, 12);
		l.message(24, 12, 3, -1, false, 1, 4, 1, 0, 0);
		l.trap(14, 12, 2, 0);
		l.walker(8, 12, 2, false, 0, 20, 2, 20);
		l.action(3, 12, 12, -1, false, 90);
		return l;
	}

	/** The sewers: a hub action, a trap that resists the first hit, a door pair, a device. */
	static Levels sewers() {
		Levels l = new Levels(0, 3, room(14,
				"#..............=.......................#",
				"#..............=.......................#",
				"#..............=.......................#",
				"#..............=.......................#"));
		l.hero(3, 18, 2, true, 50, 1, 10, false);
		// Dar\u00edo as kind 5: kind 3's actions and sprites, a portrait frame apart from Cira's
		l.hero(2, 18, 5, false, 60, 1, 10, false);
		int hub = l.action(5, 18, 8, -1, false);
		l.message(5, 18, 3, hub, false, 0, 4, 1, 0, 0);
		l.item(45, 8, 18);
		l.item(44, 11, 18);
		int door = l.action(13, 18, 5, -1, false);
		l.action(18, 18, 5, door, false);
		l.message(20, 18, 3, -1, false, 2, 4, 1, 0, 0);
		l.trap(26, 18, 0, 2);
		l.walker(32, 18, 1, true, 1, 20, 1, 10);
		l.item(26, 35, 18);
		l.action(37, 18, 12, -1, false);
		return l;
	}

	/** The workshop (chapter 4): every step is heard; a trap with a held action, a hint mode. */
	static Levels workshop() {
		Levels l = new Levels(0, 4, room(16,
				"#.....................##...............#",
				"#.....................##...............#"));
		l.hero(3, 18, 0, true, 60, 1, 10, false);
		l.hero(2, 18, 1, false, 50, 1, 10, false);
		l.message(5, 18, 3, -1, false, 0, 4, 1, 0x40, 0);
		int trap = l.trap(14, 18, 0, 0);
		l.action(12, 18, 13, -1, false, 0, 1, hi(trap), trap & 0xFF);
		l.message(9, 18, 3, -1, false, 1, 4, 1, 0, 0);
		l.walker(30, 18, 3, true, 1, 20, 1, 10);
		l.item(22, 26, 18);
		l.message(27, 18, 3, -1, false, 2, 0, 1, 0, 0);
		l.action(37, 18, 12, -1, false);
		return l;
	}

	/** The throne room: the king to protect, the guard king, the ending. */
	static Levels throne() {
		Levels l = new Levels(0, 5, room(1));
		l.hero(4, 18, 0, true, 60, 1, 10, false);
		l.hero(3, 18, 1, false, 50, 1, 10, false);
		l.hero(2, 18, 4, false, 40, 1, 10, true);
		l.message(6, 18, 3, -1, false, 0, 4, 1, 0, 0);
		l.walker(24, 18, 8, true, 1, 30, 1, 10);
		// the ending waits on the last message, which is read first
		int last = l.message(36, 18, 3, -1, false, 1, 4, 1, 0, 0);
		l.action(36, 18, 15, last, true, 0, 0);
		return l;
	}
}
