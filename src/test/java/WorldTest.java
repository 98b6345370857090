import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/**
 * The world rules on the first levels, and the keys that reach the heroes.
 */
public class WorldTest {

	@After
	public void resume() {
		GameController.suspended = false;
	}

	@Test
	public void collisionAndQueriesOnTheYard() throws Exception {
		GameController game = Emulator.level(0);
		Emulator.suspend();

		// air, the floor (row 18) and the low wall (columns 8 and 9, rows 16 and 17)
		assertTrue(game.canPlace(null, 40, 200, 14, 47, true));
		assertFalse(game.canPlace(null, 40, 250, 14, 47, true));
		assertFalse(game.canPlace(null, 130, 240, 14, 47, true));
		assertEquals(128, game.tileMap.findEdge(100, 270, false));
		assertEquals(0, game.tileMap.findEdge(100, 270, true));
		// a scan to the right from the last column ends at the map's edge
		assertEquals(0, game.tileMap.scanWall(game.tileMap.cols - 1, 18, (byte) 2, false, false));

		// the trap blocks, and is found by its type
		Trap trap = (Trap) Emulator.find(2);
		assertFalse(game.canPlace(null, trap.offsetX - 5, trap.offsetY - 20, 10, 10, true));
		assertEquals(1, game.collectObjects(trap.offsetX - 5, trap.offsetY - 20, 10, 10, (byte) 2));
		assertSame(trap, game.hitList[0]);
		assertEquals(0, game.collectObjects(trap.offsetX - 5, trap.offsetY - 120, 10, 10, (byte) 2));

		// an object above the floor lands on it
		Hero hero = Emulator.hero();
		hero.offsetY = 200;
		assertEquals(288, game.tileMap.findFloorY(hero.offsetX, hero.offsetY - 1, 0));
		game.snapToGround(hero);
		assertEquals(288, hero.offsetY);
	}

	@Test
	public void aThrownBombHitsTheWalkerUntilItDies() throws Exception {
		GameController game = Emulator.level(0);
		Emulator.suspend();
		Walker walker = (Walker) Emulator.find(8);
		Hero hero = Emulator.hero();
		hero.offsetX = (short) (walker.offsetX - 60);
		int health = walker.health;

		Projectile bomb = new Projectile(hero, (short) (walker.offsetX - 20), hero.getLaunchY(), (byte) 2, (short) 0, (byte) 0);
		game.addObject(bomb, (byte) 5);
		for (int i = 0; i < 10 && game.objectCounts[5] > 0; i++)
			bomb.update();
		assertEquals(0, game.objectCounts[5]);
		assertTrue(walker.health < health);

		for (int i = 0; i < 20 && !walker.defeated; i++) {
			bomb = new Projectile(hero, (short) (walker.offsetX - 20), hero.getLaunchY(), (byte) 2, (short) 0, (byte) 0);
			game.addObject(bomb, (byte) 5);
			for (int n = 0; n < 10 && game.objectCounts[5] > 0; n++)
				bomb.update();
		}
		assertTrue(walker.defeated);
		assertEquals(Walker.ANIM_DIE, walker.animId);

		// a bomb that hits no one ends at its range
		bomb = new Projectile(hero, (short) 40, hero.getLaunchY(), (byte) 6, (short) 0, (byte) 0);
		game.addObject(bomb, (byte) 5);
		for (int i = 0; i < 40 && game.objectCounts[5] > 0; i++)
			bomb.update();
		assertEquals(0, game.objectCounts[5]);
	}

	@Test
	public void keysReachTheActiveHeroAndSwitchHeroes() throws Exception {
		GameController game = Emulator.level(1);
		Hero first = Emulator.hero();
		int x = first.offsetX;
		GameCanvas.instance.keyPressed(Canvas.KEY_NUM6);
		assertTrue((first.intentFlags & 2) != 0);
		Emulator.waitFor(() -> first.offsetX > x, 20000);
		GameCanvas.instance.keyReleased(Canvas.KEY_NUM6);
		assertEquals(0, first.intentFlags & 2);

		// '#' hands the keys to the other hero, and the first one follows it
		Emulator.press(Canvas.KEY_POUND);
		assertNotEquals(first, Emulator.hero());
		assertTrue(game.followers.contains(first));
	}

	@Test
	public void eachHeroOfALevelShowsAPortraitOfItsOwn() throws Exception {
		java.lang.reflect.Field field = GameCanvas.class.getDeclaredField("PORTRAIT_FRAMES");
		field.setAccessible(true);
		byte[] frames = (byte[]) field.get(null);
		for (int k = 1; k < 6; k++) {
			GameController game = Emulator.level(k);
			java.util.Set<Byte> seen = new java.util.HashSet<>();
			for (int i = 0; i < game.objectCounts[2]; i++)
				assertTrue("level " + k, seen.add(frames[((Hero) game.objectLists[2][i]).kind]));
		}
	}
}
