import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The scripts of the levels: messages, action chains, followers and checkpoints.
 */
public class ScriptTest {

	@After
	public void resume() {
		GameController.suspended = false;
	}

	static Action action(int type2, boolean chained) {
		GameController game = GameController.instance;
		for (int i = 0; i < game.objectCounts[0]; i++) {
			GameObject o = game.objectLists[0][i];
			if (o.type == 21 && ((Action) o).type2 == type2 && ((Action) o).chained == chained)
				return (Action) o;
		}
		return null;
	}

	@Test
	public void messagesPageOnTheLeftKeyAndCloseOnTheRight() throws Exception {
		GameController game = Emulator.level(0);
		GameController.suspended = true;
		String text = "";
		for (int i = 0; i < 12; i++)
			text += "palabra" + i + " otra cosa ";
		game.showMessage(text, (byte) 0, (byte) 1, true, false);
		int pages = (game.wrappedMessage.length + game.linesPerPage - 1) / game.linesPerPage;
		assertTrue(pages > 1);
		assertEquals(GameController.speakerNames[0], game.wrappedMessage[0].replace("~", ""));
		assertTrue(game.messageActive);
		for (int i = 1; i < pages; i++) {
			Emulator.press(-6);
			assertEquals(i, game.pageIndex);
		}
		Emulator.press(-6);
		assertNull(game.wrappedMessage);

		game.showMessage(text, (byte) -1, (byte) 1, false, false);
		Emulator.press(-7);
		assertNull(game.wrappedMessage);
		assertFalse(game.messageActive);
	}

	@Test
	public void aChoiceGoesOnWithItsChainOnYesAndStopsOnNo() throws Exception {
		GameController game = Emulator.level(0);
		GameController.suspended = true;
		Action choice = action(14, false), next = action(3, true);
		assertSame(choice, next.chainPrev);
		choice.execute(Emulator.hero());
		assertTrue(game.waitingChoice);
		assertSame(choice, game.activeTrigger);
		while (game.wrappedMessage != null && !next.done)
			Emulator.press(-6);
		assertTrue(next.done);
		assertNotNull("the chained message shows", game.wrappedMessage);

		game = Emulator.level(0);
		GameController.suspended = true;
		choice = action(14, false);
		next = action(3, true);
		choice.execute(Emulator.hero());
		Emulator.press(-7);
		assertFalse(next.done);
		assertNull(game.wrappedMessage);
		assertFalse(game.waitingChoice);
	}

	@Test
	public void followersReplayTheLeadersMovesWhereItMadeThem() throws Exception {
		GameController game = Emulator.level(1);
		GameController.suspended = true;
		Hero leader = Emulator.hero();
		Hero follower = (Hero) game.followers.elementAt(0);
		game.recordMove((byte) 3, leader, (short) 300, (short) 288);
		game.recordMove((byte) -6, leader, (short) 340, (short) 288);

		follower.offsetX = 100;
		assertEquals(-1, game.findPathSlot(follower, true, false));
		assertEquals(300, game.findPathValue(follower, (byte) 0));
		follower.offsetX = 302;
		byte slot = game.findPathSlot(follower, true, false);
		assertEquals(3, game.pathAction[slot]);
		assertEquals(340, game.findPathValue(follower, (byte) 0));
		assertEquals(-6, game.pathAction[game.findPathSlot(follower, true, true)]);
		assertEquals(-1, game.findPathValue(follower, (byte) 0));
		assertEquals("the leader replays nothing", -1, game.findPathSlot(leader, true, true));
	}

	@Test
	public void aRetryRestoresTheLevelAsItWasAtTheCheckpoint() throws Exception {
		GameController game = Emulator.level(0);
		GameController.suspended = true;
		Hero hero = Emulator.hero();
		GameObject first = Emulator.find(17);
		hero.offsetX = first.offsetX;
		game.isReachable(hero);
		assertEquals(1, game.coinsCollected);

		Action checkpoint = action(2, false);
		hero.offsetX = checkpoint.offsetX;
		game.isReachable(hero);
		GameObject second = Emulator.find(17);
		hero.offsetX = second.offsetX;
		game.isReachable(hero);
		assertEquals(2, game.coinsCollected);
		Walker walker = (Walker) Emulator.find(8);
		walker.offsetX -= 40;

		GameController.suspended = false;
		TileMap old = game.tileMap;
		game.onMenuCommand((byte) 18);
		Emulator.waitFor(() -> game.gameState == 9 && game.tileMap != old, 20000);
		GameController.suspended = true;
		Thread.sleep(200);
		assertEquals(1, game.coinsCollected);
		assertEquals(checkpoint.offsetX, Emulator.hero().offsetX);
		assertEquals("one coin was taken before the checkpoint", 1, count(17));
		assertTrue("the walker is back where it was", Math.abs(walker.offsetX + 40 - Emulator.find(8).offsetX) <= 8);
	}

	static int count(int type) {
		GameController game = GameController.instance;
		int n = 0;
		for (int i = 0; i < game.objectCounts[0]; i++)
			if (game.objectLists[0][i].type == type)
				n++;
		return n;
	}
}
