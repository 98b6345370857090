import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The sprite engine. One instance is an animation set, read from resource "/a<set>" and shared by
 * every object that loads the same set and variant. An animation (an object's animId) is a run of
 * frames, and frameId is the frame shown: animate writes the playing frame there, place picks one.
 *
 * Resource layout: an animation count byte; per animation a frame count byte and a loop byte (0
 * makes the end call the object's onAnimationEnd once); then per frame a mode byte (1 mirrors the box when
 * the object faces left), a tick count byte, the packed box int (signed x offset, signed y
 * offset, width, height), the source x and y shorts, width and height bytes and the signed draw
 * offsets; last an image count byte and per image a short length and the PNG bytes. The variant
 * picks the image.
 */
public final class Animations {

	// sets that have been asked for; load() adds, clearCache() drops the ones nobody holds
	private static Vector cache = new Vector();

	// loading bar figures: sets read so far out of totalSets, then the images in loadedSets
	public static int totalSets = 0;
	public static Animations[] loadedSets = new Animations[0];

	private int set, variant, holders;
	private byte[] imageData;
	private Image image;
	private boolean loaded;

	private short[] animStart;
	private byte[] animLength;
	private boolean[] animLoops;

	public byte[] frameModes;
	private byte[] frameTicks;
	private int[] frameBounds;
	private short[] frameRects;
	private byte[] frameOffsets;

	private Animations(int set, int variant) {
		this.set = set;
		this.variant = variant;
	}

	/**
	 * Holds the set for one more object. The data is read by clearCache, or on first use.
	 */
	public static Animations load(int set, int variant) {
		Animations a = find(set, variant);
		if (a == null) {
			a = new Animations(set, variant);
			cache.addElement(a);
		}
		a.holders++;
		return a;
	}

	private static Animations find(int set, int variant) {
		for (int i = 0; i < cache.size(); i++) {
			Animations a = (Animations) cache.elementAt(i);
			if (a.set == set && a.variant == variant)
				return a;
		}
		return null;
	}

	/**
	 * Releases one hold of this set in the given variant; the set leaves the cache at the next
	 * clearCache once nobody holds it.
	 */
	public void releaseHold(byte variant) {
		Animations a = find(set, variant);
		if (a != null && a.holders > 0)
			a.holders--;
	}

	/**
	 * Drops the sets nobody holds, then reads the data of every held set (setsRead of
	 * totalSets) and makes their images (imagesMade of loadedSets.length).
	 */
	public static void clearCache() {
		GameController world = GameController.instance;

		for (int i = cache.size() - 1; i >= 0; i--)
			if (((Animations) cache.elementAt(i)).holders <= 0)
				cache.removeElementAt(i);

		Vector pending = new Vector();
		for (int i = 0; i < cache.size(); i++)
			if (!((Animations) cache.elementAt(i)).loaded)
				pending.addElement(cache.elementAt(i));

		totalSets = pending.size();
		if (world != null)
			world.setsRead = 0;
		for (int i = 0; i < pending.size(); i++) {
			((Animations) pending.elementAt(i)).readData();
			if (world != null)
				world.setsRead++;
			showProgress();
		}

		loadedSets = new Animations[pending.size()];
		pending.copyInto(loadedSets);
		for (int i = 0; i < loadedSets.length; i++) {
			loadedSets[i].makeImage();
			if (world != null)
				world.imagesMade = i + 1;
			showProgress();
		}
	}

	private static void showProgress() {
		if (GameController.instance != null && GameController.instance.gameState == 13) {
			GameCanvas.instance.repaint();
			GameCanvas.instance.serviceRepaints();
		}
	}

	private void readData() {
		loaded = true;
		try {
			DataInputStream in = new DataInputStream(Animations.class.getResourceAsStream("/a" + set));
			int count = in.readUnsignedByte();
			animStart = new short[count];
			animLength = new byte[count];
			animLoops = new boolean[count];
			int frames = 0;
			for (int i = 0; i < count; i++) {
				animStart[i] = (short) frames;
				animLength[i] = in.readByte();
				animLoops[i] = in.readByte() != 0;
				frames += animLength[i];
			}
			frameModes = new byte[frames];
			frameTicks = new byte[frames];
			frameBounds = new int[frames];
			frameRects = new short[frames * 4];
			frameOffsets = new byte[frames * 2];
			for (int i = 0; i < frames; i++) {
				frameModes[i] = in.readByte();
				frameTicks[i] = in.readByte();
				frameBounds[i] = in.readInt();
				frameRects[i * 4] = in.readShort();
				frameRects[i * 4 + 1] = in.readShort();
				frameRects[i * 4 + 2] = (short) in.readUnsignedByte();
				frameRects[i * 4 + 3] = (short) in.readUnsignedByte();
				frameOffsets[i * 2] = in.readByte();
				frameOffsets[i * 2 + 1] = in.readByte();
			}
			int images = in.readUnsignedByte();
			for (int i = 0; i < images; i++) {
				byte[] data = new byte[in.readUnsignedShort()];
				in.readFully(data);
				if (i == variant % images)
					imageData = data;
			}
			in.close();
		} catch (Exception e) {
			// a missing set draws nothing and keeps one empty frame
			animStart = new short[] { 0 };
			animLength = new byte[] { 1 };
			animLoops = new boolean[] { true };
			frameModes = new byte[1];
			frameTicks = new byte[] { 1 };
			frameBounds = new int[1];
			frameRects = new short[4];
			frameOffsets = new byte[2];
		}
	}

	private void makeImage() {
		if (image == null && imageData != null) {
			image = Image.createImage(imageData, 0, imageData.length);
			imageData = null;
		}
	}

	private void ensure() {
		if (!loaded) {
			readData();
			makeImage();
		}
	}

	/**
	 * Index into the frame tables of frame frameId of animation animId, both kept in range.
	 */
	public int frameIndex(int animId, int frameId) {
		ensure();
		if (animId < 0)
			animId = 0;
		else if (animId >= animStart.length)
			animId = animStart.length - 1;
		if (frameId >= animLength[animId])
			frameId = animLength[animId] - 1;
		if (frameId < 0)
			frameId = 0;
		return animStart[animId] + frameId;
	}

	public int getBounds(int animId, int frameId) {
		int f = frameIndex(animId, frameId);
		return frameBounds[f];
	}

	/**
	 * The frame count of animation animId.
	 */
	public int getFrameCount(int animId) {
		ensure();
		if (animId < 0 || animId >= animLength.length)
			return 0;
		return animLength[animId];
	}

	public int getCurrentFrame(GameObject obj) {
		return obj.frameId < 0 ? 0 : obj.frameId;
	}

	/**
	 * One update of the object's animation: the frame moves on after its ticks, a looping
	 * animation starts over and any other one stops on its last frame and calls onAnimationEnd once.
	 */
	public void animate(GameObject obj, int animId, int frameId) {
		ensure();
		if (animId >= animStart.length)
			return;
		int length = animLength[animId];
		int frame = obj.animFrame;
		if (frame >= length)
			frame = length - 1;
		obj.animTick++;
		if (obj.animTick >= frameTicks[animStart[animId] + frame]) {
			obj.animTick = 0;
			if (frame + 1 < length) {
				frame++;
			} else if (animLoops[animId]) {
				frame = 0;
			} else {
				obj.active = false;
				obj.onAnimationEnd();
				return;
			}
		}
		obj.animFrame = (byte) frame;
		obj.frameId = frame;
	}

	/**
	 * Draws frame frameId of animation animId at (x, y); facing 2 draws it facing left.
	 */
	public void draw(Graphics g, int x, int y, int animId, int frameId, byte facing, byte imageVariant, byte palette) {
		int f = frameIndex(animId, frameId);
		if (image == null || animId < 0)
			return;
		int w = frameRects[f * 4 + 2];
		int h = frameRects[f * 4 + 3];
		if (w == 0 || h == 0)
			return;
		int dx = frameOffsets[f * 2];
		boolean left = facing == 2;
		g.drawRegion(image, frameRects[f * 4], frameRects[f * 4 + 1], w, h, left ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
				x + (left ? -dx - w : dx), y + frameOffsets[f * 2 + 1], Graphics.TOP | Graphics.LEFT);
	}
}
