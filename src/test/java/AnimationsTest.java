/*
 * Checks GameObject animation on the real sprite sets: a non-looping animation calls its end
 * handler once and stops on its last frame, boxes mirror when the object faces left, and a shared
 * sprite set stays cached while any object holds it. The emulator starts once for all tests, and
 * the game loop is ended so that only the tests step objects.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sprite engine on the shipped sprite sets.
 */
public class AnimationsTest {

	@BeforeClass
	public static void device() throws Exception {
		// the images need the emulator's device; the game itself is stopped
		Emulator.start();
		GameController.instance.running = false;
		// Waits up to 20 seconds for the loop thread to end, so that no tick runs alongside the
		// tests.
		Emulator.waitFor(Emulator::destroyed, 20000);
	}

	/**
	 * Counts onAnimationEnd calls, so a test can tell whether the end handler ran once or more.
	 */
	static final class Counted extends GameObject {
		int ends;

		Counted(int set) {
			super(set);
		}

		public void onAnimationEnd() {
			ends++;
		}
	}

	@Test
	public void endHandlerRunsOnceWhenANonLoopingAnimationEnds() {
		Counted trap = new Counted(17);
		trap.activate(1);
		int frames = trap.animation.getFrameCount(1);
		// Ten passes over the frames would let the end handler fire again if it were not run only
		// once.
		for (int i = 0; i < frames * 10; i++)
			trap.stepAnimation();
		assertEquals(1, trap.ends);
		assertFalse(trap.active);
		assertEquals(frames - 1, trap.frameId);

		trap.activate(0);
		for (int i = 0; i < 100; i++)
			trap.stepAnimation();
		assertEquals("a looping animation never ends", 1, trap.ends);
		assertTrue(trap.active);
	}

	@Test
	public void boxesMirrorWhenFacingLeft() {
		GameObject hero = new GameObject(0);
		hero.place(3, 0);
		int right = hero.getBounds();
		hero.facing = 2;
		int left = hero.getBounds();
		// The top byte of the bounds is a signed x offset: -6 facing right and -8 facing left at x
		// 3, while the lower 24 bits stay the same.
		assertEquals(-6, (byte) (right >> 24));
		assertEquals(-8, (byte) (left >> 24));
		assertEquals(right & 0x00FFFFFF, left & 0x00FFFFFF);

		// the leap's frames move ahead, and so their mirrored boxes move back
		hero.place(10, 0);
		int last = hero.getBoundsFor(hero.getFrameCount() - 1);
		assertTrue((byte) (last >> 24) < -8);
	}

	@Test
	public void releaseAndCacheKeepWhatIsHeld() {
		GameObject a = new GameObject(40);
		GameObject b = new GameObject(40);
		assertSame(a.animation, b.animation);

		a.releaseSprites();
		GameObject.flushCache();
		assertSame("still held by b", b.animation, new GameObject(40).animation);

		Animations held = b.animation;
		b.releaseSprites();
		new GameObject(41).releaseSprites();
		for (int i = 0; i < 2; i++)
			held.releaseHold((byte) 0);
		GameObject.flushCache();
		assertNotSame("dropped once nobody holds it", held, new GameObject(40).animation);
	}
}
