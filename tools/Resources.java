import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Writes every resource of the game into the folder given (src/main/resources): the fonts "/f0"
 * and "/f1" drawn from a system font, the language files "/l0" and "/l1", the placeholder images
 * (flat colours), the sprite sets "/a<set>", the levels "/m<k>" with their tilesets and the sound
 * bank "/s" of generated tones. Run: java tools/Resources.java tools/Texts.java tools/Levels.java
 * src/main/resources (from the project folder, with the three files compiled together).
 */
public final class Resources {

	static File out;

	public static void main(String[] args) throws Exception {
		out = new File(args.length > 0 ? args[0] : "src/main/resources");
		out.mkdirs();
		fonts();
		languages();
		images();
		sprites();
		Levels.write();
		sounds();
	}

	static void write(String name, byte[] data) throws IOException {
		FileOutputStream f = new FileOutputStream(new File(out, name));
		f.write(data);
		f.close();
	}

	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		return b.toByteArray();
	}

	static BufferedImage flat(int w, int h, int rgb) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		return img;
	}

	static void image(String name, int w, int h, int rgb) throws IOException {
		write(name, png(flat(w, h, rgb)));
	}

	// ------------------------------------------------------------------ fonts

	static final int[] PAGE_COLOURS = { 0xE8E8E8, 0xFFD040, 0x60F0FF };

	/**
	 * BitmapFont.load's layout: font count, the seven charsets, the sub-glyph codes, then per font
	 * its header and glyph boxes, then the pages (one PNG per colour per font).
	 */
	static void fonts() throws IOException {
		TreeSet<Character> extra = new TreeSet<>();
		StringBuilder all = new StringBuilder(Texts.FIXED);
		for (int l = 0; l < 2; l++) {
			all.append(Texts.TITLE[l]).append(Texts.HELP[l]);
			for (String s : Texts.MENU[l]) all.append(s);
			for (String s : Texts.SPEAKERS[l]) all.append(s);
			for (String[] sec : Texts.SECTIONS[l]) for (String s : sec) all.append(s);
		}
		for (char c : all.toString().toCharArray())
			if (c > 126) extra.add(c);
		StringBuilder ascii = new StringBuilder();
		for (char c = 33; c <= 126; c++)
			if (c != '~' && c != '|') ascii.append(c);
		StringBuilder ex = new StringBuilder();
		for (char c : extra) ex.append(c);
		String glyphs = ascii.toString() + ex;

		for (int big = 0; big < 2; big++) {
			int[] sizes = big == 0 ? new int[] { 10, 13 } : new int[] { 12, 16 };
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(bytes);
			d.writeByte(2);
			d.writeUTF(ascii.toString());
			d.writeUTF("");
			d.writeUTF(ex.toString());
			for (int i = 0; i < 4; i++) d.writeUTF("");
			d.writeByte(0);
			List<BufferedImage> atlases = new ArrayList<>();
			for (int f = 0; f < 2; f++) {
				Font font = new Font("DejaVu Sans", f == 1 ? Font.BOLD : Font.PLAIN, sizes[f]);
				BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
				FontMetrics m = probe.createGraphics().getFontMetrics(font);
				// cells hold the accents above capitals too, so no glyph reaches into the next row
				int h = m.getMaxAscent() + m.getMaxDescent();
				int[] rects = new int[glyphs.length() + 9];
				// (0, 0) stays clear for the sub-glyphs
				int x = 2, y = 0;
				for (int i = 0; i < glyphs.length(); i++) {
					int w = Math.max(1, m.charWidth(glyphs.charAt(i)));
					if (x + w > 255) {
						x = 0;
						y += h + 1;
					}
					rects[i] = x << 24 | y << 16 | w << 8 | h;
					x += w;
				}
				int atlasH = y + h + 1;
				// the sub-glyphs (the dot of 'i' among them) are one clear pixel: the glyphs hold them
				for (int i = glyphs.length(); i < rects.length; i++)
					rects[i] = 0 << 24 | 0 << 16 | 1 << 8 | 1;
				BufferedImage atlas = new BufferedImage(256, atlasH, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = atlas.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g.setFont(font);
				g.setColor(Color.WHITE);
				// each glyph is clipped to its cell: overhangs (the hook of 'j') stay out of the next
				for (int i = 0; i < glyphs.length(); i++) {
					g.setClip(rects[i] >>> 24, (rects[i] >> 16) & 0xFF, (rects[i] >> 8) & 0xFF, h);
					g.drawString(String.valueOf(glyphs.charAt(i)), rects[i] >>> 24, ((rects[i] >> 16) & 0xFF) + m.getMaxAscent());
				}
				g.dispose();
				atlases.add(atlas);

				d.writeByte(1 | 2 | 4);
				d.writeByte(h);
				d.writeByte(0);
				d.writeByte(0);
				d.writeByte(m.charWidth(' '));
				d.writeByte(0);
				d.writeByte(f * PAGE_COLOURS.length);
				d.writeByte(PAGE_COLOURS.length - 1);
				d.writeByte(rects.length);
				for (int r : rects) d.writeInt(r);
				d.write(new byte[rects.length]);
			}
			for (BufferedImage atlas : atlases) {
				for (int colour : PAGE_COLOURS) {
					BufferedImage page = new BufferedImage(atlas.getWidth(), atlas.getHeight(), BufferedImage.TYPE_INT_ARGB);
					for (int py = 0; py < atlas.getHeight(); py++)
						for (int px = 0; px < atlas.getWidth(); px++)
							page.setRGB(px, py, (atlas.getRGB(px, py) & 0xFF000000) == 0 ? 0 : (atlas.getRGB(px, py) & 0xFF000000) | colour);
					byte[] p = png(page);
					d.writeByte(0);
					d.writeShort(p.length);
					d.write(p);
				}
			}
			write("f" + big, bytes.toByteArray());
		}
	}

	// ------------------------------------------------------------------ languages

	/**
	 * "/l<lang>": title, help text, menu strings, speakers, then the message sections.
	 */
	static void languages() throws IOException {
		for (int l = 0; l < 2; l++) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(bytes);
			d.writeUTF(Texts.TITLE[l]);
			d.writeUTF(Texts.HELP[l]);
			strings(d, Texts.MENU[l]);
			strings(d, Texts.SPEAKERS[l]);
			for (String[] section : Texts.SECTIONS[l])
				strings(d, section);
			write("l" + l, bytes.toByteArray());
		}
	}

	static void strings(DataOutputStream d, String[] s) throws IOException {
		d.writeShort(s.length);
		for (String t : s) d.writeUTF(t);
	}

	// ------------------------------------------------------------------ images

	static void images() throws IOException {
		// six stacked flags of distinct flat colours, 24 x 16 each
		int[] flags = { 0xD02020, 0x20A040, 0x209040, 0x2060D0, 0x30B060, 0xE0B020 };
		BufferedImage l = new BufferedImage(24, 96, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = l.createGraphics();
		for (int i = 0; i < 6; i++) {
			g.setColor(new Color(flags[i]));
			g.fillRect(0, i * 16, 24, 16);
		}
		g.dispose();
		write("l.png", png(l));

		image("title1.png", 120, 60, 0x3050A0);
		image("title2.png", 160, 80, 0xA04030);
		image("mb.png", 256, 320, 0x101830);
		image("mt.png", 150, 30, 0x304878);
		// six strips of 20 px, dark to bright
		BufferedImage pulse = new BufferedImage(8, 120, BufferedImage.TYPE_INT_ARGB);
		g = pulse.createGraphics();
		for (int i = 0; i < 6; i++) {
			g.setColor(new Color(0x20 + i * 0x18, 0x30 + i * 0x18, 0x60 + i * 0x14));
			g.fillRect(0, i * 20, 8, 20);
		}
		g.dispose();
		write("mp.png", png(pulse));
		int[][] box = { { 6, 6 }, { 1, 3 }, { 6, 6 }, { 3, 1 }, { 1, 3 }, { 3, 1 }, { 6, 6 }, { 6, 6 } };
		for (int i = 0; i < 8; i++)
			image("mx" + i + ".png", box[i][0], box[i][1], 0x35C8F0);
		int[][] row = { { 6, 26 }, { 8, 3 }, { 6, 26 }, { 8, 3 } };
		for (int i = 0; i < 4; i++)
			image("mi" + i + ".png", row[i][0], row[i][1], 0x5888C8);
		int[][] bar = { { 8, 18 }, { 10, 18 }, { 10, 18 }, { 40, 22 } };
		for (int i = 0; i < 4; i++)
			image("mc" + i + ".png", bar[i][0], bar[i][1], i == 0 ? 0x202840 : 0x303C60);
		for (int i = 1; i <= 6; i++)
			image("cutscene_lvl0" + i + ".png", 176, 110, 0x402060 + i * 0x101010);
		image("WapLink1.png", 176, 200, 0x206040);
		image("NoWapLink1.png", 176, 200, 0x404040);
	}

	// ------------------------------------------------------------------ sprite sets

	static final int[] HERO_ENDS = { 1, 4, 8, 9, 10, 12, 13, 14, 15, 16, 17, 18, 19, 21, 22, 27, 28, 32, 36, 37, 38, 39, 40, 41, 42, 43, 44 };
	static final int[] WALKER_ENDS = { 1, 6, 8, 9, 11, 12, 13, 14, 39, 45, 47 };

	static boolean in(int[] list, int v) {
		for (int i : list) if (i == v) return true;
		return false;
	}

	/** One frame: box (x, y, w, h relative to the object), drawn cell, draw offset, ticks, mode. */
	static final class Frame {
		int bx, by, bw, bh, cell, dx, dy, ticks = 2, mode = 1;
	}

	/**
	 * A set: cells of one size (w x h) in one colour, drawn as an outline with a marker square
	 * that moves with the frame so that running animations show.
	 */
	static void set(int id, int w, int h, int colour, List<List<Frame>> anims, List<Boolean> loops, int drawDx, int drawDy) throws IOException {
		int cells = 4;
		for (List<Frame> a : anims) for (Frame f : a) cells = Math.max(cells, f.cell + 1);
		BufferedImage img = new BufferedImage(w * cells, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		for (int c = 0; c < cells; c++) {
			g.setColor(new Color(colour));
			g.drawRect(c * w, 0, w - 1, h - 1);
			int m = Math.max(2, Math.min(w, h) / 4);
			int[][] at = { { 1, 1 }, { w - 1 - m, 1 }, { w - 1 - m, h - 1 - m }, { 1, h - 1 - m } };
			g.fillRect(c * w + at[c % 4][0], at[c % 4][1], m, m);
		}
		g.dispose();
		writeSet(id, anims, loops, img, w, h, drawDx, drawDy);
	}

	/**
	 * Writes a set whose frames draw from cells of w x h in img; a frame smaller than its cell
	 * shows the cell's bottom-left part.
	 */
	static void writeSet(int id, List<List<Frame>> anims, List<Boolean> loops, BufferedImage img, int w, int h, int drawDx, int drawDy) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		d.writeByte(anims.size());
		for (int i = 0; i < anims.size(); i++) {
			d.writeByte(anims.get(i).size());
			d.writeByte(loops.get(i) ? 1 : 0);
		}
		for (List<Frame> a : anims)
			for (Frame f : a) {
				d.writeByte(f.mode);
				d.writeByte(f.ticks);
				d.writeInt((f.bx & 0xFF) << 24 | (f.by & 0xFF) << 16 | (f.bw & 0xFF) << 8 | (f.bh & 0xFF));
				int rw = Math.min(w, f.bw), rh = Math.min(h, f.bh);
				d.writeShort(f.cell * w);
				d.writeShort(h - rh);
				d.writeByte(rw);
				d.writeByte(rh);
				d.writeByte(f.bx + drawDx + f.dx);
				d.writeByte(f.by + drawDy + f.dy);
			}
		byte[] p = png(img);
		d.writeByte(1);
		d.writeShort(p.length);
		d.write(p);
		write("a" + id, bytes.toByteArray());
	}

	static Frame frame(int bx, int by, int bw, int bh, int cell) {
		Frame f = new Frame();
		f.bx = bx;
		f.by = by;
		f.bw = bw;
		f.bh = bh;
		f.cell = cell;
		return f;
	}

	/** count animations of frames frames each over a box, ending where ends lists. */
	static void simple(int id, int bx, int by, int bw, int bh, int colour, int count, int frames, int[] ends, int drawDx, int drawDy) throws IOException {
		List<List<Frame>> anims = new ArrayList<>();
		List<Boolean> loops = new ArrayList<>();
		for (int a = 0; a < count; a++) {
			List<Frame> fs = new ArrayList<>();
			for (int i = 0; i < frames; i++)
				fs.add(frame(bx, by, bw, bh, i % 4));
			anims.add(fs);
			loops.add(!in(ends, a));
		}
		set(id, bw, bh, colour, anims, loops, drawDx, drawDy);
	}

	static int colour(int id) {
		return Color.HSBtoRGB((id * 0.137f) % 1f, 0.7f, 0.95f) & 0xFFFFFF;
	}

	static void sprites() throws IOException {
		// heroes and walkers are drawn 2 px left and 5 px up of their place (paintAt(-2, -5))
		for (int id = 0; id <= 11; id++) {
			boolean hero = id <= 3;
			int count = id == 3 || !hero ? 49 : 46;
			List<List<Frame>> anims = new ArrayList<>();
			List<Boolean> loops = new ArrayList<>();
			for (int a = 0; a < count; a++) {
				List<Frame> fs = new ArrayList<>();
				boolean crouch = hero && (a == 3 || a == 4 || a == 22);
				int n = (a == 10 || a == 18 || a == 19 || a == 40 || a == 37) ? 6 : (a == 12 ? 2 : 4);
				for (int i = 0; i < n; i++) {
					Frame f = crouch ? frame(-6, -30, 14, 30, i % 4) : frame(-6, -47, 14, 47, i % 4);
					if (hero && a == 10) {
						// the leap: the box moves 48 px ahead and 18 up over the frames, in an arc
						f.bx += 48 * i / n;
						f.by += -18 * i / n - (int) (14 * Math.sin(Math.PI * i / n));
					}
					if (hero && (a == 18 || a == 19 || a == 40)) {
						int lift = a == 18 ? 32 : (a == 19 ? 80 : 64);
						f.dy = -lift * i / n;
						f.dx = 25 * i / n;
					}
					if (hero && a == 37)
						f.dy = 48 * i / n;
					fs.add(f);
				}
				anims.add(fs);
				boolean ends = hero ? in(HERO_ENDS, a) || (id == 3 && (a == 45 || a == 47)) : in(WALKER_ENDS, a);
				loops.add(!ends);
			}
			// crouching frames use their own short boxes, drawn from the same cells
			set(id, 14, 47, hero ? 0x40E040 + id * 0x300030 : 0xE04040 + id * 0x001810, anims, loops, 2, 5);
		}
		// dolls
		for (int id = 12; id <= 15; id++)
			simple(id, -5, -20, 10, 20, 0xF0A0F0, 12, 4, new int[] { 2, 3 }, 2, 5);
		// traps: 15, 17, 18
		for (int id : new int[] { 15, 17, 18 })
			simple(id, -10, -24, 20, 24, id == 15 ? 0xC08040 : 0xA0A0A0, 10, 4, new int[] { 1, 3, 4, 5, 8 }, 0, 0);
		// lift
		simple(16, -16, -4, 32, 4, 0x80C0FF, 4, 4, new int[] { 2, 3 }, 0, 0);
		// the overlay above traps and type 44 objects, marker, hints
		simple(19, -3, -34, 6, 6, 0xFFFF60, 1, 3, new int[0], 0, 0);
		simple(22, -3, -3, 6, 6, 0xFF8020, 5, 2, new int[0], 0, 0);
		simple(24, -3, -4, 6, 4, 0x60FF60, 1, 2, new int[0], 0, 0);
		hints();
		// medals: none, bronze, silver, gold
		medals();
		// effects around the player
		simple(39, -12, -60, 24, 8, 0xFFFFFF, 3, 4, new int[0], 0, 0);
		// coin (type 17), projectile, explosion (type 101), type 44 device
		simple(40, -4, -8, 8, 8, 0xFFD700, 2, 4, new int[0], 0, 0);
		simple(41, -4, -2, 8, 4, 0xFFFFFF, 6, 2, new int[0], 0, 0);
		simple(42, -20, -40, 40, 40, 0xFF6000, 1, 6, new int[] { 0 }, 0, 0);
		simple(43, -8, -16, 16, 16, 0xC0C0FF, 2, 4, new int[] { 1 }, 0, 0);
		hud();
		// menu cursor: arrows (0 right, 1 left), scroll marks (2 up, 3 down)
		simple(46, 0, -3, 6, 6, 0xFFE060, 4, 2, new int[0], 0, 0);
		// shadows
		simple(67, -7, -47, 14, 47, 0x707090, 6, 2, new int[0], 2, 5);
		simple(68, -7, -2, 14, 3, 0x202020, 6, 2, new int[0], 2, 5);
		// the other objects: levers, health, crates and pieces of the levels
		simple(20, -6, -20, 12, 20, 0xD0D040, 2, 2, new int[0], 0, 0);
		simple(21, -5, -10, 10, 10, 0xFF4060, 2, 4, new int[0], 0, 0);
		simple(27, -16, -32, 32, 32, 0xA06030, 2, 2, new int[0], 0, 0);
		simple(69, -5, -10, 10, 10, 0x40FFFF, 2, 4, new int[0], 0, 0);
		for (int id : new int[] { 26, 28, 29, 31, 32, 33, 34, 35, 36, 37, 38, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57,
				58, 59, 60, 61, 62, 63, 64, 65, 66, 70, 71 })
			simple(id, -8, -16, 16, 16, colour(id), 4, 4, new int[0], 0, 0);
	}

	/** Hints around the hero (frames 0 to 7) and the speakers' portraits (animation 1). */
	static void hints() throws IOException {
		List<List<Frame>> anims = new ArrayList<>();
		List<Boolean> loops = new ArrayList<>();
		int[][] at = { { -4, -70 }, { -4, -62 }, { -14, -62 }, { 6, -62 }, { 10, -40 }, { -18, -40 }, { -4, -8 }, { -4, -78 } };
		List<Frame> hint = new ArrayList<>();
		for (int i = 0; i < 8; i++) {
			Frame f = frame(at[i][0], at[i][1], 8, 8, 0);
			f.mode = 0;
			hint.add(f);
		}
		anims.add(hint);
		loops.add(true);
		List<Frame> faces = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			Frame f = frame(-16, -32, 32, 32, 1 + i);
			f.mode = 0;
			faces.add(f);
		}
		anims.add(faces);
		loops.add(true);
		// hints are 8 px cells, faces 32 px: both drawn from 32 px cells
		set(25, 32, 32, 0xFFFFFF, anims, loops, 0, 0);
		patchCells(25, new int[] { 0xFFFFFF, 0x40E040, 0x70E070, 0xA0E0A0, 0xD0E0D0, 0xF0C080 }, 8);
	}

	/** Redraws set id's cells in their colours, cell 0 as a small square of size first. */
	static void patchCells(int id, int[] colours, int first) throws IOException {
		java.nio.file.Path p = new File(out, "a" + id).toPath();
		byte[] data = java.nio.file.Files.readAllBytes(p);
		int pngAt = indexOfPng(data);
		BufferedImage old = ImageIO.read(new java.io.ByteArrayInputStream(data, pngAt, data.length - pngAt));
		int w = old.getHeight();
		BufferedImage img = new BufferedImage(w * colours.length, w, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		for (int c = 0; c < colours.length; c++) {
			g.setColor(new Color(colours[c]));
			if (c == 0)
				g.fillRect(0, w - first, first, first);
			else
				g.fillRect(c * w + 1, 1, w - 2, w - 2);
		}
		g.dispose();
		byte[] png = png(img);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(data, 0, pngAt - 3);
		DataOutputStream d = new DataOutputStream(b);
		d.writeByte(1);
		d.writeShort(png.length);
		d.write(png);
		write("a" + id, b.toByteArray());
	}

	static int indexOfPng(byte[] data) {
		for (int i = data.length - 8; i >= 0; i--)
			if (data[i] == (byte) 0x89 && data[i + 1] == 'P' && data[i + 2] == 'N' && data[i + 3] == 'G')
				return i;
		return -1;
	}

	static void medals() throws IOException {
		List<List<Frame>> anims = new ArrayList<>();
		List<Boolean> loops = new ArrayList<>();
		for (int a = 0; a < 4; a++) {
			List<Frame> fs = new ArrayList<>();
			for (int i = 0; i < 4; i++) {
				Frame f = frame(-10, -20, 20, 20, a);
				f.mode = 0;
				f.ticks = 3;
				fs.add(f);
			}
			anims.add(fs);
			loops.add(false);
		}
		set(30, 20, 20, 0, anims, loops, 0, 0);
		patchCells(30, new int[] { 0x606060, 0xB07030, 0xC0C0D0, 0xF0C020 }, 20);
	}

	/**
	 * The HUD: set 44 has the coin counter (animation 11, frame k shows k marks), the action
	 * icons (12), the small portraits (14) and the bag icon (17); set 45 the active hero's
	 * portrait, frame k for hero kind k.
	 */
	static void hud() throws IOException {
		List<List<Frame>> anims = new ArrayList<>();
		List<Boolean> loops = new ArrayList<>();
		for (int a = 0; a < 18; a++) {
			List<Frame> fs = new ArrayList<>();
			if (a == 11) {
				for (int k = 0; k <= 20; k++) {
					Frame f = frame(-6 * Math.min(k, 20), 0, 6 * Math.min(k, 20), 6, k);
					f.mode = 0;
					fs.add(f);
				}
			} else if (a == 12) {
				// frame k is the icon of the ACTION_TABLE row that GameCanvas's ACTION_ICON_FRAMES
				// gives frame k: rows 0, 1, 3, 2, row r drawn as r + 1 dots
				int[] row = { 0, 1, 3, 2 };
				for (int k = 0; k < 4; k++) {
					Frame f = frame(-10, -10, 10, 10, 27 + row[k]);
					f.mode = 0;
					fs.add(f);
				}
			} else if (a == 14) {
				// frame k is the face of the hero kinds that GameCanvas's PORTRAIT_FRAMES gives
				// frame k: Ana (0), Bruno (1), Cira (2, 3), the king (4), Dar\u00edo (5)
				int[] face = { 0, 1, 2, 4, 5 };
				for (int k = 0; k < 5; k++) {
					Frame f = frame(0, 0, 26, 34, 21 + KIND_FACE[face[k]]);
					f.mode = 0;
					fs.add(f);
				}
			} else {
				Frame f = frame(0, -10, 10, 10, 26);
				f.mode = 0;
				fs.add(f);
			}
			anims.add(fs);
			loops.add(true);
		}
		// cells are 120 x 34: counter k is k marks of 6 px, portraits and the bag are filled boxes,
		// the action icons dots on a dark box, all at the bottom of their cells
		BufferedImage img = new BufferedImage(120 * 31, 34, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xFFD700));
		for (int k = 0; k <= 20; k++)
			for (int j = 0; j < k; j++)
				g.fillRect(k * 120 + j * 6, 28, 5, 6);
		int[] faces = { 0x40E040, 0x70B0E0, 0xE0A040, 0xC060E0, 0xA0A0A0 };
		for (int k = 0; k < 5; k++) {
			g.setColor(new Color(faces[k]));
			g.fillRect((21 + k) * 120, 0, 26, 34);
		}
		g.setColor(new Color(0xFFD700));
		g.fillRect(26 * 120, 24, 10, 10);
		for (int r = 0; r < 4; r++) {
			g.setColor(new Color(0x303030));
			g.fillRect((27 + r) * 120, 24, 10, 10);
			g.setColor(Color.WHITE);
			for (int j = 0; j <= r; j++)
				g.fillRect((27 + r) * 120 + 1 + j % 2 * 5, 25 + j / 2 * 5, 3, 3);
		}
		g.dispose();
		writeSet(44, anims, loops, img, 120, 34, 0, 0);

		List<List<Frame>> active = new ArrayList<>();
		List<Frame> fs = new ArrayList<>();
		for (int k = 0; k < KIND_FACE.length; k++) {
			Frame f = frame(0, 0, 30, 34, KIND_FACE[k]);
			f.mode = 0;
			fs.add(f);
		}
		active.add(fs);
		List<Boolean> loop = new ArrayList<>();
		loop.add(true);
		BufferedImage act = new BufferedImage(30 * 5, 34, BufferedImage.TYPE_INT_ARGB);
		g = act.createGraphics();
		for (int k = 0; k < 5; k++) {
			g.setColor(new Color(faces[k]));
			g.fillRect(k * 30, 0, 30, 34);
			g.setColor(Color.WHITE);
			g.drawRect(k * 30, 0, 29, 33);
		}
		g.dispose();
		writeSet(45, active, loop, act, 30, 34, 0, 0);
	}

	/** The face of each hero kind: Ana, Bruno, Cira, Dar\u00edo, the king, and Dar\u00edo as kind 5. */
	static final int[] KIND_FACE = { 0, 1, 2, 3, 4, 3 };

	// ------------------------------------------------------------------ sounds

	/**
	 * "/s": nine MIDI clips (0 the music loop, the rest short effects), then one track.
	 */
	static void sounds() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		d.writeByte(9);
		byte[] music = midi(new int[] { 60, 64, 67, 72, 67, 64, 62, 65, 69, 74, 69, 65 }, 192);
		d.writeByte(0);
		d.writeShort(music.length);
		d.write(music);
		// the effects are MIDI too: MicroEmulator's WAV player never reports PREFETCHED (300), for
		// which SoundManager.play waits, and has no VolumeControl
		int[] tones = { 0, 76, 72, 81, 69, 64, 57, 77, 71 };
		for (int i = 1; i < 9; i++) {
			byte[] effect = midi(new int[] { tones[i], tones[i] + 5 }, 24);
			d.writeByte(0);
			d.writeShort(effect.length);
			d.write(effect);
		}
		d.writeByte(1);
		byte[] track = midi(new int[] { 57, 60, 64, 60, 55, 59, 62, 59 }, 192);
		d.writeByte(0);
		d.writeShort(track.length);
		d.write(track);
		write("s", bytes.toByteArray());
	}

	/**
	 * One track of notes, each ticks long (96 ticks a beat, at most 16383).
	 */
	static byte[] midi(int[] notes, int ticks) throws IOException {
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		for (int note : notes) {
			t.write(new byte[] { 0, (byte) 0x90, (byte) note, 90 });
			if (ticks > 127)
				t.write(0x80 | ticks >> 7);
			t.write(new byte[] { (byte) (ticks & 0x7F), (byte) 0x80, (byte) note, 0 });
		}
		t.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeBytes("MThd");
		d.writeInt(6);
		d.writeShort(0);
		d.writeShort(1);
		d.writeShort(96);
		d.writeBytes("MTrk");
		d.writeInt(t.size());
		d.write(t.toByteArray());
		return b.toByteArray();
	}
}
