/*
 * Checks level scripts on a running game: message paging, a yes/no choice and its chained message,
 * followers replaying the leader's walk, lifts, a checkpoint retry, dolls, a hint and the throne
 * room's last message. Most tests pause with Emulator.suspend, move objects or call checkContacts
 * directly, then clear GameController.suspended and wait on the game's fields. The helpers action
 * and count scan object list 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/**
 * The scripts of the levels: messages, action chains, followers and checkpoints.
 */
public class ScriptTest {

	@After
	public void resume() {
		// Cleared after every test so one that fails while paused does not leave the game frozen
		// for the next.
		GameController.suspended = false;
	}

	/**
	 * Returns the first type-21 object in list 0 with the given action type and chained flag, or
	 * null; type 21 is the record Levels.action writes.
	 */
	static Action action(int actionType, boolean chained) {
		GameController game = GameController.instance;
		for (int i = 0; i < game.objectCounts[0]; i++) {
			GameObject o = game.objectLists[0][i];
			if (o.type == 21 && ((Action) o).actionType == actionType && ((Action) o).chained == chained)
				return (Action) o;
		}
		return null;
	}

	@Test
	public void messagesPageOnTheLeftKeyAndCloseOnTheRight() throws Exception {
		GameController game = Emulator.level(0);
		Emulator.suspend();
		String text = "";
		for (int i = 0; i < 12; i++)
			text += "palabra" + i + " otra cosa ";
		game.showMessage(text, (byte) 0, (byte) 1, true, false);
		// Ceiling division: 11 lines at 4 per page give (11 + 3) / 4 = 3 pages.
		int pages = (game.wrappedMessage.length + game.linesPerPage - 1) / game.linesPerPage;
		assertTrue(pages > 1);
		assertEquals(GameController.speakerNames[0], game.wrappedMessage[0].replace("~", ""));
		assertTrue(game.messagePausing);
		// Each left key turns one page; the one on the last page closes the message.
		for (int i = 1; i < pages; i++) {
			Emulator.press(-6);
			assertEquals(i, game.pageIndex);
		}
		Emulator.press(-6);
		assertNull(game.wrappedMessage);

		// Shown with -1 and false in place of 0 and true, the message closes on the right key and
		// leaves no pause.
		game.showMessage(text, (byte) -1, (byte) 1, false, false);
		Emulator.press(-7);
		assertNull(game.wrappedMessage);
		assertFalse(game.messagePausing);
	}

	@Test
	public void aChoiceGoesOnWithItsChainOnYesAndStopsOnNo() throws Exception {
		GameController game = Emulator.level(0);
		Emulator.suspend();
		Action choice = action(14, false), next = action(3, true);
		// In the yard the chained type-3 message names the choice as its chainPrev.
		assertSame(choice, next.chainPrev);
		choice.execute(Emulator.hero());
		assertTrue(game.waitingChoice);
		assertSame(choice, game.activeTrigger);
		// Left presses answer yes and page on; the loop also ends if the messages close first.
		while (game.wrappedMessage != null && !next.done)
			Emulator.press(-6);
		assertTrue(next.done);
		assertNotNull("the chained message shows", game.wrappedMessage);
		assertEquals("the attack that the next message asks for stays free", 0, game.blockedKeyMask & 16);

		// A fresh load gives an unanswered choice again, so the right key can answer no.
		game = Emulator.level(0);
		Emulator.suspend();
		choice = action(14, false);
		next = action(3, true);
		choice.execute(Emulator.hero());
		Emulator.press(-7);
		assertFalse(next.done);
		assertNull(game.wrappedMessage);
		assertFalse(game.waitingChoice);
	}

	@Test
	public void aFollowerReplaysTheLeadersWalkAndStopsBehindIt() throws Exception {
		// the throne room: no regroup point drops the path
		GameController game = Emulator.level(5);
		Hero leader = Emulator.hero();
		Hero follower = (Hero) game.followers.elementAt(0);
		int start = leader.offsetX;
		assertTrue(follower.offsetX < start);

		// the leader walks right, past the room's first message
		GameCanvas.instance.keyPressed(Canvas.KEY_NUM6);
		Emulator.waitFor(() -> game.wrappedMessage != null, 20000);
		while (game.wrappedMessage != null)
			Emulator.press(-6);
		Emulator.waitFor(() -> leader.offsetX > start + 100, 20000);
		GameCanvas.instance.keyReleased(Canvas.KEY_NUM6);
		int end = leader.offsetX;

		// the follower takes up the walk where the leader began it, and stops behind the leader
		Emulator.waitFor(() -> follower.offsetX > start && follower.intentFlags == 0, 20000);
		// The follower's next path value is the leader's stop x, so its path ends where the leader
		// halted.
		assertEquals("next: the leader's stop", end, game.findPathValue(follower, (byte) 0));
		assertTrue(end - follower.offsetX > 0 && end - follower.offsetX <= 20);
	}

	@Test
	public void aFollowerTakesUpTheLeadersStepsAfterALift() throws Exception {
		// the tower: the party walks to the lift and rides it up
		GameController game = Emulator.level(2);
		Emulator.suspend();
		Hero leader = Emulator.hero();
		Hero follower = (Hero) game.followers.elementAt(0);
		// 16 px apart, placed while paused, left of the lift at column 21 (21 * 16 + 8 = 344).
		leader.offsetX = 300;
		follower.offsetX = 284;
		GameController.suspended = false;
		GameCanvas.instance.keyPressed(Canvas.KEY_NUM6);
		Emulator.waitFor(() -> leader.offsetX >= 340, 20000);
		GameCanvas.instance.keyReleased(Canvas.KEY_NUM6);
		Emulator.press(Canvas.KEY_NUM2);
		// y 192 is the upper lift's row 12 (12 * 16); both heroes must also be at mode -1.
		Emulator.waitFor(() -> leader.offsetY == 192 && follower.offsetY == 192 && leader.mode == -1 && follower.mode == -1, 20000);
		int arrival = follower.offsetX;

		// upstairs the leader walks left, and the follower goes after it, not to the steps below
		int[] furthest = { arrival };
		GameCanvas.instance.keyPressed(Canvas.KEY_NUM4);
		Emulator.waitFor(() -> leader.offsetX < 280, 20000);
		GameCanvas.instance.keyReleased(Canvas.KEY_NUM4);
		Emulator.waitFor(() -> {
			furthest[0] = Math.max(furthest[0], follower.offsetX);
			return follower.offsetX < 300 && follower.intentFlags == 0;
		}, 20000);
		assertTrue("went to x" + furthest[0], furthest[0] <= arrival + 8);
	}

	@Test
	public void aLiftThatLeavesWithNoOneAboardStaysAndTheNextRideArrives() throws Exception {
		// the tower: the upper lift is sent down with no hero upstairs
		GameController game = Emulator.level(2);
		Emulator.suspend();
		Stage[] lifts = new Stage[2];
		// Level 2 has two type-20 stages, at rows 18 and 12; the smaller offsetY is the upper one.
		for (int i = 0, n = 0; i < game.objectCounts[0]; i++)
			if (game.objectLists[0][i].type == 20)
				lifts[n++] = (Stage) game.objectLists[0][i];
		Stage upper = lifts[0].offsetY < lifts[1].offsetY ? lifts[0] : lifts[1];
		Stage lower = upper == lifts[0] ? lifts[1] : lifts[0];
		upper.setDestination(lower);
		GameController.suspended = false;
		// Sent down with no one aboard, the upper lift must come to rest, with the lower idle as
		// well.
		Emulator.waitFor(upper::isIdle, 20000);
		assertTrue(lower.isIdle());

		// the party then rides up and steps off upstairs
		Emulator.suspend();
		Hero leader = Emulator.hero();
		leader.offsetX = lower.offsetX;
		GameController.suspended = false;
		Emulator.press(Canvas.KEY_NUM2);
		Emulator.waitFor(() -> leader.offsetY == upper.offsetY && leader.mode == -1, 20000);
	}

	@Test
	public void aRetryRestoresTheLevelAsItWasAtTheCheckpoint() throws Exception {
		GameController game = Emulator.level(0);
		Emulator.suspend();
		Hero hero = Emulator.hero();
		// One of the yard's two type-17 coins is taken before the checkpoint, the other after it.
		GameObject first = Emulator.find(17);
		hero.offsetX = first.offsetX;
		game.checkContacts(hero);
		assertEquals(1, game.coinsCollected);

		Action checkpoint = action(2, false);
		hero.offsetX = checkpoint.offsetX;
		game.checkContacts(hero);
		// Called after the first coin is taken, find(17) is expected to give the other, as the
		// count of 2 confirms.
		GameObject second = Emulator.find(17);
		hero.offsetX = second.offsetX;
		game.checkContacts(hero);
		assertEquals(2, game.coinsCollected);
		Walker walker = (Walker) Emulator.find(8);
		// The walker moves 40 px after the checkpoint, so the retry must bring it back within 8
		// px.
		walker.offsetX -= 40;

		GameController.suspended = false;
		TileMap old = game.tileMap;
		game.onMenuCommand((byte) 18);
		Emulator.waitFor(() -> Emulator.inLevel(0, old), 20000);
		Emulator.suspend();
		assertEquals(1, game.coinsCollected);
		assertEquals(checkpoint.offsetX, Emulator.hero().offsetX);
		assertEquals("one coin was taken before the checkpoint", 1, count(17));
		assertTrue("the walker is back where it was", Math.abs(walker.offsetX + 40 - Emulator.find(8).offsetX) <= 8);
	}

	@Test
	public void aDollThatReachesAHeroGoesOffAndRaisesTheAlarm() throws Exception {
		GameController game = Emulator.level(1);
		Emulator.suspend();
		Doll doll = (Doll) Emulator.find(28);
		doll.chasing = true;
		// Added to list 1 while chasing, the doll goes after a hero; reaching one ends the level
		// lost with counter 4 at 1.
		game.addObject(doll, (byte) 1);
		GameController.suspended = false;
		Emulator.waitFor(() -> game.gameState == 7, 20000);
		assertFalse(game.canProceed);
		assertEquals(1, game.counters[4]);
	}

	@Test
	public void aDollWalkingLeftForgetsItsActionWhereNoneIsAheadAndReachesAHeroAhead() throws Exception {
		Emulator.level(1);
		Emulator.suspend();
		Doll doll = (Doll) Emulator.find(28);
		java.lang.reflect.Field target = Doll.class.getDeclaredField("target");
		target.setAccessible(true);
		target.set(doll, action(10, false));
		doll.walking = true;
		// Flags 1 set and 2 cleared make the leftward walk the test name describes; at x 520 no
		// action lies ahead, so update drops target.
		doll.removeFlag(2);
		doll.addFlag(1);
		doll.offsetX = 520;
		doll.update();
		assertNull(target.get(doll));

		// chasing to the left, it reaches a hero just ahead of it
		doll.chasing = true;
		Hero hero = Emulator.hero();
		// The hero stands 10 px to the doll's left at its height, so the next update reaches it
		// and the doll stops walking.
		hero.offsetX = (short) (doll.offsetX - 10);
		hero.offsetY = doll.offsetY;
		doll.update();
		assertFalse(doll.walking);
	}

	@Test
	public void aHintKeepsItsTimeWhileAMessageIsOpen() throws Exception {
		// the workshop's first message, at x80, gives the leap hint
		GameController game = Emulator.level(4);
		Emulator.suspend();
		Emulator.hero().offsetX = 80;
		game.checkContacts(Emulator.hero());
		GameController.suspended = false;
		// Mode 64 is the 0x40 that Levels.workshop gives this message.
		Emulator.waitFor(() -> game.hintState == 102 && game.wrappedMessage != null, 20000);
		assertEquals(64, game.hintMode);
		// The timer is set just past due; over more than 3 frames the open message must keep state
		// and mode unchanged.
		game.hintTimer = System.currentTimeMillis() - 1;
		int frames = game.levelFrames;
		Emulator.waitFor(() -> game.levelFrames > frames + 3, 20000);
		assertEquals(102, game.hintState);
		assertEquals(64, game.hintMode);
		while (game.wrappedMessage != null)
			Emulator.press(-7);
		assertEquals(64, game.hintMode);
	}

	@Test
	public void theThroneRoomsLastMessageShowsBeforeTheEnding() throws Exception {
		GameController game = Emulator.level(5);
		while (game.wrappedMessage != null)
			Emulator.press(-7);
		Emulator.suspend();
		// 584 is the last message's x: column 36 * 16 + 8, as Levels.add places records.
		Emulator.hero().offsetX = 584;
		game.checkContacts(Emulator.hero());
		GameController.suspended = false;
		// The contact holds off the ending: state 9 with the message open, and reading it leads to
		// state 10.
		assertEquals(9, game.gameState);
		assertNotNull(game.wrappedMessage);
		while (game.wrappedMessage != null)
			Emulator.press(-6);
		Emulator.waitFor(() -> game.gameState == 10, 20000);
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
