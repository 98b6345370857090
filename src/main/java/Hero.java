/*
 * Controls one party hero: input, movement, climbing, grabbing, shooting, trap actions and
 * following the active hero. onKeyPressed filters key presses and hands them to tryAction, either
 * directly or through performMove, which also records the move; tryAction sets intent bits,
 * direction flags and an animation state. update runs every frame, turning those bits into steps
 * of stepX and fallSpeed while GameObject.world.canPlace accepts the new box, and steers heroes
 * that are not active along the world's path slots or toward the leader. Timed moves finish in
 * onAnimationEnd, which shifts the hero, chains the next state and replays a direction queued
 * during the move. Collision, object, path and counter data is shared through the static
 * GameObject.world.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Hero extends Creature {

	/**
	 * Rows of action codes a busy hero can trigger, picked through ACTION_MAP by kind.
	 * onKeyPressed reads entry 0 for key 3, entry 1 for the facing walk key, entry 2 for key 4 and
	 * entry 3 for a facing pounce key, checking row length first. paintHints draws one hint per
	 * entry, so each code here needs a case in both applyAction and paintHints.
	 */
	public static final byte[][] ACTION_TABLE = { { 2, 0, 6 }, { 3, 0, 1 }, { 4, 0 }, { 2, 0 } };
	/**
	 * Maps kind (0 to 5) to an ACTION_TABLE row and also selects the animation set in loadExtra.
	 * Kinds 0 and 4 share row 0, and kinds 3 and 5 share row 3.
	 */
	private static final byte[] ACTION_MAP = { 0, 1, 2, 3, 0, 3 };

	/**
	 * Stays -1 until loadExtra reads it. Kind also chooses the throw sound (8 for kind 1, 7
	 * otherwise), the projectile variant and what states 43 and 44 do with a trap. Only kind 2 may
	 * bind to type-44 objects, and it starts the world with three gems.
	 */
	public byte kind = -1;
	/**
	 * Persists across frames: update keeps stepping while bit 1 or 2 is set and climbing while bit
	 * 4 or 8 is set on a ladder. Paths that start a special state therefore clear the walk bits
	 * first, so update does not also walk.
	 */
	public int intentFlags = 0;
	/**
	 * Set by attachTo once the hero is bound to a trap (type 2) or a type-44 object, and cleared
	 * by clearPending. While set, onKeyPressed tries ACTION_TABLE codes before normal handling,
	 * and attachTo refuses a new binding.
	 */
	public boolean busy = false;
	/**
	 * Becomes true when a walker is taken as victim for a close attack. It is cleared when state 9
	 * ends, when state 21 ends without a live victim, or by cancelChase. It blocks key presses and
	 * releases, stopWalk and following, and shields the hero from onAttacked and onTouch in states
	 * 8 and 9.
	 */
	public boolean inMelee = false;
	/**
	 * Object the hero acts on. attachTo sets a trap or type-44 object, onSpotted a Stage, and key
	 * 3 an action object entered through state 32. onAnimationEnd casts it to the type its current
	 * state expects, so each state relies on the path that set a target of that type.
	 */
	public GameObject target = null;
	/**
	 * Actor held by this hero: either a dragged actor from grab, or a type-14 object picked with
	 * key 3, which fires as a Trigger when state 17 ends. When state 8 ends outside melee, the
	 * held actor is removed from the world and used up.
	 */
	private Actor grabbed = null;
	/**
	 * Deadline 150 ms after grab. When it passes, update sets the walk bit for the facing side and
	 * activates state 5 directly. handleRelease of a walk key and releaseGrab reset it to -1,
	 * meaning no deadline.
	 */
	private long timer = -1;
	/**
	 * Collected actors, one row per type, grown by storeItem when state 8 ends. It is null until
	 * the first item; once any item is held, key 2 pushes a close walker instead of attacking or
	 * shooting.
	 */
	public Actor[][] items = null;
	/**
	 * While not -1, paint skips the hero, its shadow and the marker on even values.
	 */
	private byte phase = -1;

	/**
	 * Created by the first Hero constructor and shared by every hero. marker shows the active
	 * hero, hint draws the action icons in paintHints, and carried is the object thrown when state
	 * 38 ends, replaced with a fresh one after each throw.
	 */
	public static GameObject marker = null;
	public static GameObject hint = null;
	public static GameObject carried = null;

	/**
	 * Action code from applyAction waiting for its animation chain, or -1 when none. While set,
	 * key presses and releases are ignored, attachTo refuses, canAct is false and takeDamage skips
	 * its reaction states. It is reset when state 1, 4, 38, 41 or 44 ends, depending on the
	 * action.
	 */
	public byte pendingAction = -1;
	/**
	 * Place in the follow line: update keeps a follower within followRank * 20 px of the active
	 * hero, plus a margin.
	 */
	public byte followRank = -1;
	/**
	 * update replays handleRelease(savedAction) once the clock passes savedAt, then sets both back
	 * to -1.
	 */
	private byte savedAction = -1;
	private long savedAt = -1;

	/**
	 * Walker chosen for a close attack (key 2 or 4) or for a shot by a follower. The ends of
	 * states 8 and 21 call victim.engage, and cancelChase clears it.
	 */
	public Walker victim = null;

	private byte throwDirection = -1;
	/**
	 * Incremented when a type-17 actor is picked up at the end of state 8.
	 */
	public byte counter = 0;
	public byte maxHealth = 0;
	/**
	 * Milliseconds between shots, read by loadExtra. Each shot sets targetTime to now plus this
	 * value.
	 */
	private short cooldownMs = 0;
	public byte strength = 0;
	/**
	 * Range for getLimit, read by loadExtra.
	 */
	private byte minX = 0;
	private byte maxX = 0;

	/**
	 * Percent chance, tested against randomUpTo(100), to ignore onAttacked. It also lowers onTouch
	 * damage by evasion / 10. An active kind-2 hero lends its evasion to the others.
	 */
	public byte evasion = 0;
	public boolean boss = false;
	/**
	 * Hint gate bits read by paintHints. Bits 1 and 2 gate code 0 when facing left or right, bit 4
	 * gates codes 2, 3 and 4, and bit 8 gates codes 1 and 6. attachTo copies it from the trigger
	 * action or sets 111 or 4, and clearPending restores 111.
	 */
	private byte mask = 0;

	private int queuedAction = -1;

	/**
	 * Set when a walk key is released during crawl state 22; the end of state 22 clears it.
	 */
	private boolean pendingReturn = false;
	/**
	 * Stage travel mode: -1 normal, 0 walking to a stage (onSpotted), 1 boarding, 2 inside it, 3
	 * leaving (startFall), 4 after key 3 sends the stage up. Any value other than -1 blocks key
	 * input, and followers steer only in mode -1.
	 */
	public byte mode = -1;

	/**
	 * Starts facing right (flag 2) with falling flag 128 cleared. Kind, health and animation come
	 * later from loadExtra.
	 */
	public Hero(short startX, short startY) {
		super((byte) 0, startX, startY);

		// Only the first hero builds the shared objects; marker starts on frame 0.
		if (marker == null) {
			marker = new GameObject(24);
			marker.activate(0);
			hint = new GameObject(25);
			carried = new Actor((byte) 17, (short) 0, (short) 0);
		}

		addFlag(2);
		removeFlag(128);
	}

	/**
	 * Shadow and sprite are drawn 2 px left and 5 px above the position.
	 */
	public final void paint(Graphics g) {
		if (!visible)
			return;
		if (phase != -1 && phase % 2 != 1)
			return;
		if (shadowVisible) {
			shadow.paintAt(offsetX - 2, offsetY - 5);
		}
		paintAt(-2, -5);

		// draw control marker
		// The low byte is the height field, so the marker sits 10 px above the top of the box.
		int h = getBounds() & 0xFF;

		// The marker is drawn only for the active hero, and only while no timed move runs and the
		// world's hintMode is 0.
		if (GameObject.world.activePlayerIndex != -1
				&& GameObject.world.objectLists[2][GameObject.world.activePlayerIndex] == this && !super.moveInProgress
				&& GameObject.world.hintMode == 0) {
			marker.paintAt(offsetX, offsetY - h - 5 - 5);
		}

	}

	/**
	 * For each code in the kind's ACTION_TABLE row, picks a hint frame when mask enables that code
	 * and draws it at the hero's position. Example: kind 1 uses row 1 {3, 0, 1}, so with mask 111
	 * it draws frame 1, then frame 5 or 4 by facing, then frame 7.
	 */
	public final void paintHints() {
		byte[] actions = ACTION_TABLE[ACTION_MAP[kind]];

		for (int j = 0; j < actions.length; j++) {
			switch (actions[j]) {
			case 0:
				// Code 0 is skipped when the mask bit for the current facing is clear: bit 1 when
				// facing left, bit 2 when facing right.
				if (hasFlag(1) && (mask & 1) == 0 || hasFlag(2) && (mask & 2) == 0)
					continue;
				hint.place(0, hasFlag(1) ? 5 : 4);
				break;
			case 1:
				if ((mask & 0x8) == 0)
					continue;
				hint.place(0, 7);
				break;
			case 2:
				if ((mask & 0x4) == 0)
					continue;
				// Frame 3 is shown while the world's activeTrigger exists and is not finished,
				// otherwise frame 2.
				hint.place(0, GameObject.world.activeTrigger != null && !GameObject.world.activeTrigger.finished ? 3 : 2);
				break;
			case 3:
				if ((mask & 0x4) == 0)
					continue;
				hint.place(0, 1);
				break;
			case 4:
				if ((mask & 0x4) == 0)
					continue;
				hint.place(0, 0);
				break;
			case 6:
				if ((mask & 0x8) == 0)
					continue;
				hint.place(0, 6);
				break;
			default:
				break;
			}
			hint.paintAt(offsetX, offsetY);
		}
	}

	/**
	 * True only in mode 2, which the end of state 28 sets after handing the hero to its stage.
	 */
	public final boolean isInStage() {
		if (mode == 2) {
			return true;
		}
		return false;
	}

	/**
	 * Packs the collision box into one int: signed x offset in the top byte, signed y offset in
	 * the next, then width, then height, as every caller unpacks it. A crouching hero (flag 256)
	 * uses the animation frame box from the superclass; otherwise a fixed box is chosen by facing
	 * flag 1.
	 */
	public final int getBounds() {
		if (hasFlag(256))
			return super.getBounds();
		if (hasFlag(1))
			return -120385491;
		return -86962641;
	}

	/**
	 * Carries out one action code, using the same codes as the keys: 5 and 6 walk left and right,
	 * 3 up, 4 down, 8 and 10 pounce left and right. Returns true when the action took effect,
	 * including a walk cut short by a wall, so performMove records it. followPath and the follow
	 * logic in update also call it with path actions.
	 */
	private boolean tryAction(int action) {
		int b = getBounds();
		int x1 = offsetX + (byte) ((b & 0xFF000000) >> 24);
		int y1 = offsetY + (byte) ((b & 0xFF0000) >> 16);
		int w = (b & 0xFF00) >> 8;
		int h = b & 0xFF;

		switch (action) {
		case 6:
			// Walking right: the right bit replaces the left one, and any held actor is let go
			// before the facing flags flip.
			clearIntent(1);
			addIntent(2);

			if (grabbed != null) {
				releaseGrab();
			}

			removeFlag(1);
			removeFlag(16);
			addFlag(2);

			// The box 8 px ahead must be free. If not, the world may react through tryInteract;
			// unless that starts a grab (flag 1024), the walk bits are cleared and the hero turns
			// right (facing 3), but the call still counts as done.
			if (!GameObject.world.canPlace(this, x1 + 8, y1, w, h, true)) {
				GameObject.world.tryInteract(this, x1 + 8, y1, w, h);
				if (!hasFlag(1024)) {
					clearIntent(1);
					clearIntent(2);
					facing = 3;
					return true;
				}
			}

			// stepX is the horizontal step update applies each frame: +4 right, -4 left.
			stepX = 4;

			// The animation changes only on the ground (fallSpeed 0) and off a climb (flag 2048). It
			// becomes state 5 or 6 while grabbing, a tryCrawl under flag 256, or walk state 0.
			if (fallSpeed == 0 && !hasFlag(2048)) {
				if (hasFlag(1024)) {
					setState((byte) (hasFlag(2) ? 5 : 6));
				} else if (hasFlag(256)) {
					tryCrawl();
				} else {
					setState((byte) 0);
				}
			}

			return true;
		case 5:
			clearIntent(2);
			addIntent(1);

			if (grabbed != null) {
				releaseGrab();
			}

			removeFlag(2);
			removeFlag(16);
			addFlag(1);

			// Same 8 px probe to the left. A failed probe without a grab stops walking without
			// changing facing.
			if (!GameObject.world.canPlace(this, x1 - 8, y1, w, h, true)) {
				GameObject.world.tryInteract(this, x1 - 8, y1, w, h);
				if (!hasFlag(1024)) {
					clearIntent(1);
					clearIntent(2);

					return true;
				}
			}

			stepX = -4;

			if (fallSpeed == 0 && !hasFlag(2048)) {
				if (hasFlag(1024)) {
					setState((byte) (hasFlag(1) ? 5 : 6));
				} else if (hasFlag(256)) {
					tryCrawl();
				} else {
					setState((byte) 0);
				}
			}

			return true;
		// A pounce needs the hero already facing the key's way: key 10 with flag 2, key 8 with
		// flag 1.
		case 10:
			if (hasFlag(2)) {
				return tryPounce(2);
			}
			return false;
		case 8:
			if (hasFlag(1)) {
				return tryPounce(1);
			}
			return false;
		// Up tries these in order: nothing while dragging; keep climbing on a ladder; enter a
		// type-21 object of actionType 5 at the feet (state 32); stand up from a crouch; get on a
		// ladder; climb a wall; climb onto a plate. The first that applies returns true, and if
		// none applies the result is false.
		case 3: {
			if (hasFlag(1024)) {
				return false;
			}
			if (hasFlag(2048)) {
				clearIntent(8);
				addIntent(4);
				return true;
			}

			// A 6 by 4 px box around the feet finds type-21 action objects. Entering one snaps
			// offsetX to it and keeps it as target for states 32 and 28.
			int count = GameObject.world.collectObjects(offsetX - 3, offsetY - 2, 6, 4, (byte) 21);

			GameObject[] objects = GameObject.world.hitList;

			if (!hasFlag(256) && count > 0) {
				for (int j = 0; j < count; ++j) {
					if (((Action) objects[j]).actionType == 5) {
						clearIntent(1);
						clearIntent(2);
						offsetX = objects[j].offsetX;
						setState((byte) 32);
						target = objects[j];
						if (GameObject.world.hintState > 100) {
							GameObject.world.clearHint();
							GameObject.world.hintState = -1;
						}
						return true;
					}
				}
			}

			// Standing up needs the box to fit 20 px higher. The hero then walks (state 0) if a
			// walk bit is set, else idles (state 2).
			if (hasFlag(256) && GameObject.world.canPlace(this, x1, y1 - 20, w, h, true)) {
				removeFlag(256);
				if ((intentFlags & 3) > 0) {
					setState((byte) 0);
				} else {
					setState((byte) 2);
				}
				return true;
			}

			// Getting on a ladder needs ladder tiles in a 4 px-high strip at the top of the box
			// and 2 px of room above.
			if (!hasFlag(2048)) {
				if (GameObject.world.tileMap.hasLadder(offsetX - 2, y1, w, 4)
						&& GameObject.world.canPlace(this, x1, y1 - 2, w, h, true)) {
					int ladderX;

					// findLadderX searches from 32 px above offsetY. offsetX is set 2 px right of
					// the returned X.
					if ((ladderX = GameObject.world.tileMap.findLadderX(offsetX, offsetY - 32)) != -1) {
						offsetX = (short) (ladderX + 2);
						setState((byte) 34);
						addFlag(2048);
						clearIntent(1);
						clearIntent(2);
						addIntent(4);
						return true;
					}
					return false;
				}
			} else {
				if (animId != 34) {
					setState((byte) 34);
					return true;
				}
				if (animId == 34 && intentFlags == 0) {
					addIntent(4);
					return true;
				}
			}

			int wall;

			// scanWall is given the tile column 8 px past the box on the facing side and the tile
			// row at offsetY - 8. A nonzero result counts as a wall: its top byte is read as the
			// wall's tile column and bits 8 to 15 as a signed height code.
			if ((wall = GameObject.world.tileMap.scanWall((hasFlag(1) ? x1 - 8 + 1 : x1 + w + 8 - 1) / 16,
					(offsetY - 8) / 16, (byte) 2, hasFlag(1), true)) != 0) {
				int wallX = (wall & 0xFF000000) >> 24 & 0xFF;
				int next;

				// A second scan from the column next to the wall on the hero's side must return 0
				// or a zero height byte. Otherwise the climb does not start and the method ends
				// with false.
				if ((next = GameObject.world.tileMap.scanWall(hasFlag(1) ? wallX + 1 : wallX - 1, (offsetY - 8) / 16,
						(byte) 1, hasFlag(1), false)) == 0 || (byte) ((next & 0xFF00) >> 8) == 0) {
					clearIntent(1);
					clearIntent(2);

					// Puts the body flush against the wall before the climb. States 18, 19 and 40
					// lift the hero 32, 80 and 64 px when they end in onAnimationEnd.
					moveBy(hasFlag(1) ? (wallX + 1) * 16 - offsetX + w : wallX * 16 - offsetX - w, 0);

					// Example: a height byte of -5 gives heightCode 5 and state 19, which lifts 80
					// px when it ends. Code 2 gives state 18; any other code gives state 40.
					int heightCode = Math.abs((byte) ((wall & 0xFF00) >> 8));
					setState((heightCode == 2) ? (byte) 18 : ((heightCode == 5) ? (byte) 19 : (byte) 40));
					return true;
				}
			} else {
				// With no wall, the first plate in a 10 px-wide strip 20 px beyond the box on the
				// facing side is climbed with state 18.
				int plateCount = GameObject.world.collectObjects(hasFlag(1) ? x1 - 20 : x1 + w + 20, y1, 10, h,
						(byte) -1);

				GameObject[] plates = GameObject.world.hitList;

				if (plateCount > 0) {
					for (int j = 0; j < plateCount; ++j) {
						if (Actor.isPlate(plates[j])) {
							clearIntent(1);
							clearIntent(2);

							int plateBounds = plates[j].getBounds();
							int x2 = plates[j].offsetX + (byte) ((plateBounds & 0xFF000000) >> 24);

							// Puts the hero 2 px off the plate's side. Example, facing left: a
							// plate box with left edge 100 and width 16, with w 12, moves offsetX
							// to 100 + 16 + 2 + 12 = 130. Facing right, offsetX becomes 100 - 12 -
							// 2 = 86.
							moveBy(hasFlag(1) ? x2 + ((plateBounds & 0xFF00) >> 8) + 2 + w - offsetX : x2 - w - offsetX - 2,
									0);

							setState((byte) 18);

							return true;
						}
					}
				}
			}

			return false;
		}
		// Down tries these in order: get onto a ladder below (state 37, which ends 48 px lower);
		// keep climbing down on a ladder; otherwise crouch with flag 256 and state 3, clearing
		// every intent bit. It returns true except when a ladder is detected but findLadderX
		// returns -1.
		case 4: {
			if (!hasFlag(2048)) {
				// The ladder probe starts 3 px below the foot of the box, and the body must fit 2
				// px lower.
				if (GameObject.world.tileMap.hasLadder(offsetX - 2, y1 + h + 3, 4, h)
						&& GameObject.world.canPlace(this, x1, y1 + h + 2, w, h, true)) {
					int ladderX;

					if ((ladderX = GameObject.world.tileMap.findLadderX(offsetX, offsetY + 4)) != -1) {
						offsetX = (short) (ladderX + 2);
						setState((byte) 37);
						clearIntent(1);
						clearIntent(2);
						addIntent(8);
						return true;
					}
					return false;
				}
			} else {
				if (animId != 35) {
					setState((byte) 35);
					return true;
				}
				if (animId == 35 && intentFlags == 0) {
					addIntent(8);
					return true;
				}
			}
			addFlag(256);
			setState((byte) 3);
			intentFlags = 0;
			return true;
		}
		default:
			break;
		}
		return false;
	}

	/**
	 * Switches to state 10 for the test so getFrameCount and getBoundsFor give that animation's
	 * boxes. If any frame box, shifted 2 px right, is blocked, the state saved from animId is
	 * restored. On success flag 64 is set and fallSpeed 1 is the starting vertical speed for
	 * updateLeap.
	 */
	private boolean tryPounce(int dir) {
		byte state = (byte) animId;
		setState((byte) 10);
		int count = getFrameCount();
		boolean fits = true;
		for (int i = 0; i < count; i++) {
			int b = getBoundsFor(i);
			int x1 = offsetX + (byte) ((b & 0xFF000000) >> 24) + 2;
			int y1 = offsetY + (byte) ((b & 0xFF0000) >> 16);
			int w = (b & 0xFF00) >> 8;
			int h = b & 0xFF;
			if (GameObject.world.canPlace(this, x1, y1, w, h, true)) {
				continue;
			} else {
				fits = false;
				break;
			}
		}
		if (fits) {
			addFlag(64);
			if (dir == 1) {
				clearIntent(1);
				stepX = -4;
			} else {
				clearIntent(2);
				stepX = 4;
			}
			fallSpeed = 1;
			return true;
		}
		setState(state);
		return false;
	}

	/**
	 * Runs the same per-frame fit test as tryPounce, here for crawl state 22. On success the hero
	 * is marked crouching (flag 256) and stays in state 22, which setState treats as a timed move.
	 * On failure the earlier state comes back and all intent bits are cleared, so update stops
	 * walking.
	 */
	private boolean tryCrawl() {
		byte state = (byte) animId;
		setState((byte) 22);
		int count = getFrameCount();
		boolean fits = true;
		for (int i = 0; i < count; i++) {
			int b = getBoundsFor(i);
			int x1 = offsetX + (byte) ((b & 0xFF000000) >> 24) + 2;
			int y1 = offsetY + (byte) ((b & 0xFF0000) >> 16);
			int w = (b & 0xFF00) >> 8;
			int h = b & 0xFF;
			if (GameObject.world.canPlace(this, x1, y1, w, h, true)) {
				continue;
			} else {
				fits = false;
				break;
			}
		}
		if (fits) {
			addFlag(256);
			return true;
		}
		setState(state);
		intentFlags = 0;
		return false;
	}

	/**
	 * Ends a walk in the released direction. The matching bit is cleared, but the hero drops to
	 * idle (3 crouching, 2 standing) only when no timed move runs, it is on the ground, the
	 * opposite walk bit is clear and it is off a ladder. In that case a grab is released too. The
	 * whole call is ignored during melee.
	 */
	private void stopWalk(int key) {
		if (inMelee)
			return;
		switch (key) {
		case 5:
			clearIntent(1);
			if (!super.moveInProgress && fallSpeed == 0 && (intentFlags & 2) == 0 && !hasFlag(2048)) {
				setState((byte) (hasFlag(256) ? 3 : 2));
				if (hasFlag(1024)) {
					releaseGrab();
					return;
				}
			}
			break;
		case 6:
			clearIntent(2);
			if (!super.moveInProgress && fallSpeed == 0 && (intentFlags & 1) == 0 && !hasFlag(2048)) {
				setState((byte) (hasFlag(256) ? 3 : 2));
				if (hasFlag(1024)) {
					releaseGrab();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs one ACTION_TABLE code on target, then unbinds through clearPending. Only trap targets
	 * (type 2) act, except code 4, which also serves type-44 targets; the hero first drops to
	 * idle. Codes 0 and 4 use state 41, codes 1, 2 and 6 use state 43, and code 3 uses the chain
	 * 15, 16, 1. A missing gem or coin returns before clearPending, so the hero stays busy.
	 */
	private void applyAction(byte action) {
		if (target == null) {
			return;
		}

		resetToIdle();

		if (target.type == 2 || action == 4) {
			switch (action) {
			case 4:
				// Action 4 spends a gem here. Action 6 only checks coins: the coin is spent when
				// state 38 ends in onAnimationEnd.
				if (GameObject.world.gemsCollected == 0) {
					return;
				}

				GameObject.world.gemsCollected--;

				pendingAction = action;

				clearIntent(1);
				clearIntent(2);

				setState((byte) 41);

				break;
			case 0:
				pendingAction = action;

				clearIntent(1);
				clearIntent(2);

				setState((byte) 41);

				break;
			case 6:
				if (GameObject.world.coinsCollected == 0) {
					return;
				}

				pendingAction = action;

				clearIntent(1);
				clearIntent(2);

				setState((byte) 43);

				GameObject.world.applyAreaEffect(this, 4500);

				break;
			case 1:
				pendingAction = action;

				setState((byte) 43);

				((Trap) target).owner = this;

				GameObject.world.onActorEvent((Actor) target, (byte) 26);
				break;
			case 2:
				pendingAction = action;

				clearIntent(1);
				clearIntent(2);

				setState((byte) 43);

				GameObject.world.applyAreaEffect(this, 4500);

				break;
			case 3:
				pendingAction = action;
				// Code 3 plays 15, then 16, then 1 through onAnimationEnd, with a sound at each
				// step; the trap is trapped when state 16 ends.
				setState((byte) 15);
				SoundManager.play(kind == 1 ? 8 : 7, 1);

				((Trap) target).owner = this;
				break;
			default:
				break;
			}

			clearPending();
		}
	}

	/**
	 * Keeps the position from before tryAction so the world records the key with its starting
	 * point, and records only actions that took effect.
	 */
	private void performMove(int key) {
		short startX = offsetX;
		short startY = offsetY;
		if (tryAction(key)) {
			GameObject.world.recordMove((byte) key, this, startX, startY);
		}
	}

	public final void onKeyPressed(int key) {
		// Input is ignored while hidden, defeated, attacking, in a stage mode, with flag 128 or 64,
		// in the listed animation states, or while an action is pending.
		if (!visible || defeated || inMelee || mode != -1 || hasFlag(128) || hasFlag(64) || animId == 1
				|| animId == 4 || animId == 16 || animId == 15 || animId == 12 || animId == 43 || animId == 44
				|| animId == 41 || animId == 42 || animId == 38 || pendingAction != -1) {
			return;
		}

		// while a move is running, only remember the direction for afterwards
		if (super.moveInProgress) {
			switch (key) {
			case 5:
			case 6:
				// onAnimationEnd replays the queued direction through tryAction when the running
				// animation ends. Releasing 5 or 6 before then clears it in onKeyReleased.
				queuedAction = key;
				break;
			default:
				break;
			}
			return;
		}

		// A fresh press drops any direction queued during an earlier move.
		queuedAction = -1;

		// In chapter 4, every accepted press first fires nearby world events.
		if (GameObject.world.chapter == 4) {
			GameObject.world.fireNearbyEvents();
		}

		int b = getBounds();
		int x1 = offsetX + (byte) ((b & 0xFF000000) >> 24);
		int y1 = offsetY + (byte) ((b & 0xFF0000) >> 16);
		int w = (b & 0xFF00) >> 8;
		int h = b & 0xFF;

		// While busy, keys pick an entry from the kind's ACTION_TABLE row instead of moving. Key 3
		// takes entry 0 and key 4 takes entry 2. The key matching the facing (6 with facing 3,
		// 5 with facing 2) takes entry 1, and 10 or 8 take entry 3. The length checks keep
		// short rows from throwing. A key that yields nothing falls through to normal handling.
		if (busy) {
			int action = ACTION_MAP[kind];
			byte next = -1;

			switch (key) {
			case 3:
				next = ACTION_TABLE[action][0];
				break;
			case 4:
				if (ACTION_TABLE[action].length > 2) {
					next = ACTION_TABLE[action][2];
				}
				break;
			case 5:
			case 6:
				if (facing == 3 && key == 6 || facing == 2 && key == 5) {
					next = ACTION_TABLE[action][1];
				}
				break;
			case 8:
			case 10:
				if ((facing == 3 && key == 10 || facing == 2 && key == 8)
						&& ACTION_TABLE[action].length > 3) {
					next = ACTION_TABLE[action][3];
				}
				break;
			default:
				break;
			}

			if (next != -1) {
				applyAction(next);
				return;
			}
		}

		// A held key stops both idle clocks; onKeyReleased restarts them.
		GameObject.world.lastTickMillis = -1;
		GameObject.world.idleDeadline = -1;

		switch (key) {
		// Key 1 throws the carried object when a coin is left, except for kind 2. The coin is
		// spent when state 38 ends.
		case 1:
			if (GameObject.world.coinsCollected > 0 && kind != 2) {
				clearIntent(1);
				clearIntent(2);
				setState((byte) 38);
				return;
			}
			break;
		// Key 2 clears active effects, then does nothing on a ladder. Without items it looks for a
		// walker to attack in a box two widths wide on the facing side, and shoots only if no
		// walker is taken. With items it pushes the first walker found within 10 px ahead.
		case 2:
			if (GameObject.world.effectObjects != null) {
				GameObject.world.clearHint();
				GameObject.world.cancelEffects();
			}
			if (hasFlag(2048))
				return;
			if (items == null) {
				int walkerCount = 0;
				boolean fire = true;
				if (hasFlag(1))
					walkerCount = GameObject.world.collectObjects(x1 - w, y1, w * 2, h, (byte) 8);
				else if (hasFlag(2))
					walkerCount = GameObject.world.collectObjects(x1, y1, w * 2, h, (byte) 8);
				GameObject[] walkers;
				if ((walkers = GameObject.world.hitList) != null) {
					for (int i = 0; i < walkerCount; i++) {
						boolean unclaimed = true;
						// A walker qualifies when it is alive, within 5 px vertically, and not
						// already the victim of another hero in melee.
						if (((Walker) walkers[i]).isAlive() && Math.abs(walkers[i].offsetY - offsetY) <= 5) {
							for (int j = 0; j < GameObject.world.objectCounts[2]; j++) {
								if (GameObject.world.objectLists[2][j] != this
										&& ((Hero) GameObject.world.objectLists[2][j]).inMelee
										&& ((Hero) GameObject.world.objectLists[2][j]).victim == walkers[i]) {
									unclaimed = false;
									break;
								}
							}
							if (unclaimed && (!hasFlag(128) || kind == 0 || kind == 1)) {
								victim = (Walker) walkers[i];
								clearIntent(1);
								clearIntent(2);
								// A walker in state 9 gets the state-8 attack and any other walker
								// the state-21 attack, which setState then holds until state 8 is
								// requested.
								if (victim.animId == 9)
									setState((byte) 8);
								else
									setState((byte) 21);
								inMelee = true;
								fire = false;
								break;
							}
						}
					}
				}
				// A shot fires only when no melee target was taken and the cooldown is over.
				// targetTime -1 means nothing is pending. cameraLocked also lets followers in
				// update pick targets.
				if (fire && (super.targetTime == -1L || super.targetTime < System.currentTimeMillis())) {
					GameObject.world.cameraLocked = true;
					throwBomb();
					super.targetTime = System.currentTimeMillis() + cooldownMs;
					addFlag(512);
					clearIntent(1);
					clearIntent(2);
					if (animId == 0) {
						setState((byte) 2);
						return;
					}
				}
				break;
			}
			if (items != null) {
				int walkerCount = 0;
				if (hasFlag(1))
					walkerCount = GameObject.world.collectObjects(x1 - 10, y1, 10, h, (byte) 8);
				else if (hasFlag(2))
					walkerCount = GameObject.world.collectObjects(x1, y1, 10, h, (byte) 8);
				if (walkerCount > 0) {
					((Walker) GameObject.world.hitList[0]).onContact(this, (short) 40);
					return;
				}
			}
			break;
		// Key 3 does one of three things: sends the stage under the hero to the nearest idle stage
		// above it (mode 4), activates a type-14 object within reach (state 17), or falls back to
		// the up action through performMove.
		case 3: {
			// Bits 0x40 and 0x20 of the hint mode turn key 3 into a pounce to
			// the right or to the left.
			if ((GameController.instance.hintMode & 0x40) > 0) {
				tryRightAction(10);
				return;
			}

			if ((GameController.instance.hintMode & 0x20) > 0) {
				tryLeftAction(8);
				return;
			}

			boolean proceed = true;

			// Type-20 stages are collected in a 20 px-wide column over the whole map height. At
			// least two are needed, and stages in state 1 or not idle are ignored.
			int count = GameObject.world.collectObjects(offsetX - 10, 0, 20,
					GameObject.world.tileMap.heightPx, (byte) 20);

			GameObject[] stages = GameObject.world.hitList;

			if (GameObject.world.effectObjects != null) {
				GameObject.world.clearHint();
				GameObject.world.cancelEffects();
			}

			if (!hasFlag(256) && count > 1) {
				Stage current = null;
				Stage above = null;
				// best keeps the largest Y still above the hero, so the nearest stage above wins.
				// Example: the hero and one stage at Y 200, others at 120 and 40: the stage at 200
				// is sent to 120.
				short best = 0;
				for (int i = 0; i < count; i++) {
					if (stages[i].animId != 1 && ((Stage) stages[i]).isIdle()) {
						if (stages[i].offsetY == offsetY)
							current = (Stage) stages[i];
						else if (stages[i].offsetY < offsetY && stages[i].offsetY > best) {
							above = (Stage) stages[i];
							best = stages[i].offsetY;
						}
					}
				}
				if (above != null && current != null) {
					current.setDestination(above);
					mode = 4;
					proceed = false;
				}
			}
			Actor grabbable;
			if (proceed && (grabbable = findGrabbable()) != null && grabbable.type == 14) {
				setState((byte) 17);
				grabbed = grabbable;
				proceed = false;
			}
			if (proceed) {
				performMove(key);
				return;
			}
			break;
		}
		// Key 4 mirrors key 3 for the nearest idle stage below. Failing that, it attacks a live
		// walker in state 10 in a 20 by 6 px box at the feet, then steps down a ladder, or runs
		// the down action unless crouching.
		case 4: {
			boolean proceed = true;

			if (GameObject.world.effectObjects != null) {
				GameObject.world.clearHint();
				GameObject.world.cancelEffects();
			}

			int count = GameObject.world.collectObjects(offsetX - 10, 0, 20,
					GameObject.world.tileMap.heightPx, (byte) 20);
			GameObject[] stages = GameObject.world.hitList;
			if (count > 1) {
				Stage current = null;
				Stage below = null;
				// best starts at the map height, so the smallest Y below the hero wins.
				short best = GameObject.world.tileMap.heightPx;
				for (int i = 0; i < count; i++) {
					if (stages[i].animId != 1 && ((Stage) stages[i]).isIdle()) {
						if (stages[i].offsetY == offsetY)
							current = (Stage) stages[i];
						else if (stages[i].offsetY > offsetY && stages[i].offsetY < best) {
							below = (Stage) stages[i];
							best = stages[i].offsetY;
						}
					}
				}
				if (below != null && current != null) {
					current.setDestination(below);
					proceed = false;
				}
			}
			if (proceed) {
				int walkerCount = GameObject.world.collectObjects(offsetX - 10, offsetY - 3, 20, 6, (byte) 8);
				GameObject[] walkers = GameObject.world.hitList;
				if (walkerCount > 0) {
					for (int j = 0; j < walkerCount; j++)
						if (((Walker) walkers[j]).isAlive() && walkers[j].animId == 10) {
							setState((byte) 8);
							inMelee = true;
							victim = (Walker) walkers[j];
							proceed = false;
							break;
						}
				}
			}
			if (proceed) {
				if (hasFlag(2048)) {
					clearIntent(4);
					addIntent(8);
					return;
				}
				if (!hasFlag(256)) {
					performMove(key);
					return;
				}
			}
			break;
		}
		// Keys 5 and 6 are refused while shooting (flag 512) or on a ladder. Here the world
		// records the move before tryAction runs, so even a blocked step is recorded, unlike in
		// performMove.
		case 5:
			if (!hasFlag(512)) {
				if (hasFlag(2048)) {
					return;
				}
				if (GameObject.world.effectObjects != null) {
					GameObject.world.clearHint();
					GameObject.world.cancelEffects();
				} else if (GameObject.world.hintState == 102) {
					GameObject.world.clearHint();
				}
				GameObject.world.recordMove((byte) key, this, offsetX, offsetY);
				tryAction(key);
				return;
			}
			break;
		case 6:
			if (!hasFlag(512)) {
				if (hasFlag(2048)) {
					return;
				}
				if (GameObject.world.effectObjects != null) {
					GameObject.world.clearHint();
					GameObject.world.cancelEffects();
				} else if (GameObject.world.hintState == 102) {
					// Pressing right while hintState is 102 advances the hint to 103 and clears
					// its timer; pressing left only clears the hint.
					GameObject.world.hintState = 103;
					GameObject.world.hintTimer = -1L;
				}
				GameObject.world.recordMove((byte) key, this, offsetX, offsetY);
				tryAction(key);
				return;
			}
			break;
		// Pounce keys pass through the facing, crouch and drag checks in tryLeftAction and
		// tryRightAction.
		case 8:
			tryLeftAction(key);
			return;
		case 10:
			tryRightAction(key);
			break;
		default:
			break;
		}

	}

	/**
	 * Pounces left only when facing left, not crouching and not dragging. Active effects are
	 * cleared before the move.
	 */
	private void tryLeftAction(int key) {

		if (!hasFlag(1) || hasFlag(256) || hasFlag(1024))
			return;
		removeFlag(1024);
		if (GameObject.world.effectObjects != null) {
			GameObject.world.clearHint();
			GameObject.world.cancelEffects();
		}
		performMove(key);

	}

	/**
	 * Mirror of tryLeftAction for a hero facing right.
	 */
	private void tryRightAction(int key) {

		if (!hasFlag(2) || hasFlag(256) || hasFlag(1024))
			return;
		removeFlag(1024);
		if (GameObject.world.effectObjects != null) {
			GameObject.world.clearHint();
			GameObject.world.cancelEffects();
		}
		performMove(key);

	}

	/**
	 * The idle clocks restart on every release, even one ignored below: idleDeadline is 5 s plus
	 * randomUpTo(5) seconds ahead. The nested checks follow the press filter, but fewer states
	 * block a release, and flags 64 and 128 do not.
	 */
	public final void onKeyReleased(int key) {

		GameObject.world.lastTickMillis = System.currentTimeMillis();
		GameObject.world.idleDeadline = System.currentTimeMillis()
				+ (GameUtil.randomUpTo(5) + 5) * 1000;

		if (visible) {

			if (!defeated) {

				if (!inMelee) {

					if ((mode == -1)) {

						if (animId != 43 && animId != 44 && animId != 41 && animId != 42 && animId != 38) {

							if (pendingAction == -1) {

								if (super.moveInProgress
										&& (key == 5 || key == 6)) {

									queuedAction = -1;
								}

								handleRelease(key);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Key 2 ends the shot hold (flag 512) and idles the hero unless an attack runs. Keys 3 and 4
	 * drop the climb bits. Keys 5 and 6 cancel the grab deadline, note a release during crawl
	 * state 22, and stop the walk.
	 */
	private void handleRelease(int key) {
		switch (key) {
		case 2:
			if (hasFlag(512)) {
				removeFlag(512);
				if (!super.attacking)
					setState((byte) (hasFlag(256) ? 3 : 2));
			}
			break;
		case 3:
			clearIntent(4);
			return;
		case 4:
			clearIntent(8);
			return;
		case 5:
			timer = -1;
			if (animId == 22)
				pendingReturn = true;
			stopWalk(key);
			return;
		case 6:
			timer = -1;
			if (animId == 22)
				pendingReturn = true;
			stopWalk(key);
			return;
		default:
			break;
		}
	}

	/**
	 * Every call first resets moveInProgress to false and shadowVisible to true, then the switch turns them back
	 * on for some states. moveInProgress makes onKeyPressed queue keys and
	 * stops updateLeap. Calls are ignored while defeated, and in state 21 unless the new state is
	 * 8, so callers that save animId and restore it cannot leave state 21 that way.
	 */
	public final void setState(byte state) {

		if (animId == 21 && state != 8) {
			return;
		}

		if (defeated) {
			return;
		}
		// While this hero is active, idle state 2 becomes 45 unless kind is 5; loadExtra makes the
		// same choice.
		if (state == 2 && GameObject.world.objectLists[2][GameObject.world.activePlayerIndex] == this
				&& kind != 5) {
			state = 45;
		}
		activate(state);
		super.moveInProgress = false;
		shadowVisible = true;
		shadow.activate(0);
		shadow.facing = facing;
		// Ladder, fall and a few other states hide the shadow. Other states pick a shadow frame: 1
		// for hurt state 13, 2 for defeat state 14, 3 for crawl state 22, and 4 and 5 for states
		// 43 and 44.
		switch (state) {
		case 35:
		case 34:
		case 26:
		case 25:
		case 24:
		case 23:
		case 11:
			shadowVisible = false;
			break;
		case 22:
			super.moveInProgress = true;
			shadow.activate(3);
			break;
		case 17:
		case 18:
		case 19:
		case 27:
		case 28:
		case 32:
		case 36:
		case 37:
		case 40:
			super.moveInProgress = true;
			break;
		case 10:
			super.moveInProgress = true;
			shadowVisible = false;
			break;
		case 14:
			shadow.activate(2);
			break;
		case 13:
			shadow.activate(1);
			break;
		case 43:
			shadow.activate(4);
			break;
		case 44:
			shadow.activate(5);
			break;
		default:
			break;
		}
	}

	private void addIntent(int f) {
		intentFlags |= f;
	}

	/**
	 * Clears bits only in intentFlags, the intent bits that update acts on: 1 walk left, 2 walk right,
	 * 4 climb up, 8 climb down. The XOR runs only when a bit of f is set, so for a single-bit f it
	 * equals intentFlags &= ~f.
	 */
	public final void clearIntent(int f) {
		if ((intentFlags & f) > 0)
			intentFlags ^= f;
	}

	/**
	 * Stops walking and requests idle. setState may refuse this in state 21 or when defeated, and
	 * turns it into 45 for the active hero.
	 */
	public final void resetToIdle() {
		clearIntent(1);
		clearIntent(2);

		setState((byte) 2);
	}

	/**
	 * Lets go of the held actor and shows it again. Facing follows the walk bit if one is set,
	 * with left checked first. State 2 is applied with activate, which skips setState's state-21
	 * lock, the defeated check and the active hero's swap to 45.
	 */
	public final void releaseGrab() {

		if (grabbed == null) {
			return;
		}

		timer = -1;

		grabbed.hidden = false;

		removeFlag(1024);
		removeFlag(16);

		if ((intentFlags & 1) > 0) {
			removeFlag(2);
			addFlag(1);
		} else if ((intentFlags & 2) > 0) {
			removeFlag(1);
			addFlag(2);
		}
		grabbed = null;
		activate(2);
	}

	/**
	 * True only when no intent bit, timed move, pending action or fall (flag 128) is present.
	 */
	public final boolean canAct() {
		if (intentFlags == 0 && !super.moveInProgress && pendingAction == -1 && !hasFlag(128))
			return true;
		return false;
	}

	/**
	 * True while health remains, no timed move runs and the hero is not falling.
	 */
	public final boolean canBeHit() {
		if (super.health > 0 && !super.moveInProgress && !hasFlag(128))
			return true;
		return false;
	}

	public final boolean isDragging() {
		return hasFlag(1024);
	}

	/**
	 * Moves a pouncing hero after state 10 has ended; update calls it while flag 64 is set and the
	 * state is no longer 10.
	 */
	private void updateLeap() {

		if (super.moveInProgress)
			return;

		int b = getBounds();
		int x1 = offsetX + (byte) ((b & 0xFF000000) >> 24);
		int y1 = offsetY + (byte) ((b & 0xFF0000) >> 16);
		int w = (b & 0xFF00) >> 8;
		int h = b & 0xFF;

		// Acts only while flag 128 is set; the end of state 10 sets it together with the jump
		// offset.
		if ((super.flags & 0x80) <= 0) {
			return;
		}

		// fallSpeed is the vertical speed and stepX the direction. The first probe looks 5 px
		// beyond the step.
		if (GameObject.world.canPlace(this, x1 + stepX + (stepX < 0 ? -5 : 5), y1 + fallSpeed, w, h,
				true)) {

			// Reaching a ladder (flag 2048) ends the leap in place with no landing state.
			if (hasFlag(2048)) {
				fallSpeed = 0;
				removeFlag(64);
				removeFlag(128);
				return;
			}
			// The horizontal step shrinks as vertical speed grows: fallSpeed 1 gives m = 15 and a step
			// of 10, fallSpeed 8 gives m = 8 and a step of 6. fallSpeed doubles 1, 2, 4, 8, then stays at
			// 15.
			int m = 16 - Math.abs(fallSpeed);
			moveBy((hasFlag(1) ? -1 : 1) * (m - (m / 3)), fallSpeed);
			if (fallSpeed << 1 < 16) {
				fallSpeed <<= 1;
			} else {
				fallSpeed = 15;
			}

		} else if (GameObject.world.canPlace(this, x1, y1 + fallSpeed, w, h, true)) {

			if (hasFlag(2048)) {
				fallSpeed = 0;
				removeFlag(64);
				removeFlag(128);
				return;
			}
			moveBy(0, fallSpeed);
			// A straight fall adds 2 per update until fallSpeed reaches 14 or more: 1, 3, ..., 13, 15.
			if (fallSpeed < 14) {
				fallSpeed += 2;
			}

		} else {

			// Landing: snap to the ground and enter state 12. Its end in onAnimationEnd resumes
			// walking or idling.
			GameObject.world.snapToGround(this);
			fallSpeed = 0;
			setState((byte) 12);
			removeFlag(64);
			removeFlag(128);
			removeFlag(16);
		}
	}

	/**
	 * Clamps the position to the map in pixels, then reports event 0 for any change and event 4
	 * for a vertical change. Example: offsetX 3 with sx -7 ends at 0 and still reports event 0; a
	 * move undone entirely by the clamp reports nothing.
	 */
	private void moveBy(int sx, int sy) {
		short ox = offsetX;
		short oy = offsetY;
		offsetX += sx;
		if (offsetX < 0) {
			offsetX = 0;
		} else if (offsetX > GameObject.world.tileMap.widthPx) {
			offsetX = GameObject.world.tileMap.widthPx;
		}
		offsetY += sy;
		if (offsetY < 0) {
			offsetY = 0;
		} else if (offsetY > GameObject.world.tileMap.heightPx) {
			offsetY = GameObject.world.tileMap.heightPx;
		}
		if (offsetX != ox || offsetY != oy)
			GameObject.world.onObjectEvent(this, (byte) 0);
		if (offsetY != oy)
			GameObject.world.onObjectEvent(this, (byte) 4);
	}

	/**
	 * Binds the hero to a trap (type 2) or a type-44 object so later keys run ACTION_TABLE codes
	 * on it. It is refused while an action is pending, when facing away from the owner, when
	 * already busy or crouching, for a trap that is not idle, and for type 44 unless kind is 2.
	 * Other owner types only become target.
	 */
	public final void attachTo(GameObject owner) {
		if (pendingAction != -1) {
			return;
		}

		if ((hasFlag(1) && owner.offsetX > offsetX) || (hasFlag(2) && owner.offsetX < offsetX) || busy
				|| hasFlag(256) || (owner.type == 2 && !((Trap) owner).idle)
				|| (owner.type == 44 && kind != 2))
			return;
		// A trap owned by a type-21 action runs that action once, unless its actionType is 13. Its
		// message, trigger chain, waiters, hint mask and input mask are applied, and it is marked
		// done.
		if (owner.type == 2) {
			if (((Trap) owner).owner != null && ((Trap) owner).owner.type == 21) {

				Action triggerAction;

				if ((triggerAction = (Action) ((Trap) owner).owner).actionType != 13) {
					if (triggerAction.messageId != -1) {
						GameObject.world.showMessage(
								GameController.messageLines[triggerAction.messageId],
								triggerAction.slot, (byte) 1, (triggerAction.flags & 0x1) > 0,
								(triggerAction.flags & 0x2) > 0);
					}

					if (triggerAction.chainPrev != null && triggerAction.chainPrev.actionType == 8) {
						GameObject.world.activeTrigger = triggerAction.chainPrev;
					}

					if (triggerAction.hasWaiters()) {
						GameObject.world.pendingTrigger = triggerAction;
					}

					// mask takes the trigger action's mode. An action of actionType 13 leaves mask and
					// busy handling as they are, apart from setting busy.
					mask = triggerAction.mode;

					GameObject.world.setInputMask(triggerAction.inputMask, (triggerAction.flags & 0x8) > 0);

					triggerAction.done = true;
				}
			} else {
				// A trap without an action owner enables every hint bit.
				mask = 111;
			}

			busy = true;
		} else if (owner.type == 44) {
			// Type-44 objects offer only the actions gated by mask bit 4.
			mask = 4;
			busy = true;
		}
		target = owner;
	}

	/**
	 * Undoes attachTo's binding: resets the hint mask to 111 and removes this hero from the
	 * pending trigger's waiters. Does nothing when not busy, so a second call changes nothing.
	 */
	public final void clearPending() {
		if (!busy)
			return;
		busy = false;
		mask = 111;
		if (GameObject.world.pendingTrigger != null) {
			GameObject.world.pendingTrigger.clearWaiter(this);
		}
	}

	/**
	 * State 8 ends by engaging the victim in melee or, outside melee, by using up the held actor.
	 */
	public final void beginPickup() {
		setState((byte) 8);
	}

	private void followPath(int entry) {

		byte pathStep = -100;

		// pathAction -100 means nothing to do. Values 0 and up are actions run after snapping to
		// the stored position. Negative values are negated keys for stopWalk. Action 5 with flag 1,
		// or 6 with flag 2, is skipped.
		if (entry != -1) {
			pathStep = GameObject.world.pathAction[entry];
		}

		if (pathStep != -100) {
			if (pathStep >= 0) {
				if ((pathStep == 5 && hasFlag(1)) || (pathStep == 6 && hasFlag(2)))
					return;
				offsetX = GameObject.world.pathPositions[entry][0];
				offsetY = GameObject.world.pathPositions[entry][1];
				// A step other than climbing (3 or 4) first takes the hero off its ladder, so
				// tryAction sees it on foot.
				if (hasFlag(2048) && pathStep != 3 && pathStep != 4) {
					removeFlag(2048);
					setState((byte) 2);
					clearIntent(4);
					clearIntent(8);
				}
				tryAction(pathStep);
			} else {
				// A negative step stops the walk unless the hero's current slot, looked up without
				// advancing, holds the same key. In that case findPathSlot is called again with
				// its first flag set.
				int act = -100;
				byte currentEntry = GameObject.world.findPathSlot(this, false, false);
				if (currentEntry != -1)
					act = GameObject.world.pathAction[currentEntry];
				if (-pathStep != act)
					stopWalk(-pathStep);
				else
					GameObject.world.findPathSlot(this, true, false);
			}
		}
	}

	// when the leader walks past other party members on the same row, link them to the leader
	private static void shiftPeers(int oldX, Hero moved) {
		Hero leader = (Hero) GameObject.world.objectLists[2][GameObject.world.activePlayerIndex];
		// Runs only for the active hero, and only when its X changed this frame.
		if (oldX == moved.offsetX || moved.offsetY != leader.offsetY || moved != leader)
			return;
		for (int i = 0; i < GameObject.world.objectCounts[2]; i++) {
			Hero peer;
			// A peer is linked when it is within 2 px vertically and its X lies between the old
			// and new X, ends included. Example: the leader moves from 100 to 108; a peer at 104
			// on the same row is linked with oldX 100, and one at 110 is not.
			if ((peer = (Hero) GameObject.world.objectLists[2][i]) == leader
					|| Math.abs(moved.offsetY - peer.offsetY) >= 2
					|| (oldX > peer.offsetX || moved.offsetX < peer.offsetX)
							&& (oldX < peer.offsetX || moved.offsetX > peer.offsetX))
				continue;
			GameObject.world.linkPlayers(peer, leader, oldX);
		}
	}

	/**
	 * Per-frame step, in this order: timers, the active or follower logic, shot cooldown,
	 * timed-move box checks, falling, stage arrival, walking, ladder climbing and leap physics.
	 * Most exits after the follower logic call shiftPeers with the X from the start of the frame.
	 */
	public final void update() {
		short oldX = offsetX;

		// While a message pauses the game or the hero is defeated, only the animation advances.
		if (GameObject.world.messagePausing || defeated) {
			stepAnimation();
			return;
		}

		if (savedAt != -1 && savedAt < System.currentTimeMillis()) {
			handleRelease(savedAction);
			savedAction = -1;
			savedAt = -1;
		}

		GameObject.world.checkContacts(this);
		// When the grab deadline passes, dragging starts: the walk bit for the facing side is set
		// and state 5 is applied directly with activate.
		if (timer != -1 && timer < System.currentTimeMillis()) {
			timer = -1;
			if (hasFlag(1)) {
				addIntent(1);
			} else {
				addIntent(2);
			}
			activate(5);
		}
		// The active hero only animates its marker here. Once more than a second has passed since
		// the last key release, the camera focuses on it; lastTickMillis is -1 while a key is
		// down.
		if (GameObject.world.objectLists[2][GameObject.world.activePlayerIndex] == this) {
			marker.stepAnimation();

			if (GameObject.world.lastTickMillis != -1
					&& System.currentTimeMillis() - GameObject.world.lastTickMillis > 1000)
				GameObject.world.setFocusObject(this);
		} else if (mode == -1 && !super.moveInProgress) {
			// Followers outside stage modes and timed moves steer themselves below. A follower in
			// melee only animates and skips the rest of update.
			if (inMelee) {
				stepAnimation();
				shadow.stepAnimation();
				return;
			}
			Hero leaderHero = (Hero) GameObject.world.objectLists[2][GameObject.world.activePlayerIndex];
			int count = 0;
			int b = getBounds();
			int x1 = offsetX + (byte) ((b & 0xFF000000) >> 24);
			int y1 = offsetY + (byte) ((b & 0xFF0000) >> 16);
			int w = (b & 0xFF00) >> 8;
			int h = b & 0xFF;
			// Auto-shooting needs cameraLocked, which the active hero sets when it shoots, and an
			// expired cooldown. The scan covers the span from the view edge on the facing side up
			// to the hero.
			if (GameObject.world.cameraLocked
					&& (super.targetTime == -1 || super.targetTime < System.currentTimeMillis())) {
				int viewX = hasFlag(1) ? GameObject.world.tileMap.viewX
						: GameObject.world.tileMap.viewX + GameObject.world.tileMap.viewW;
				if (hasFlag(1)) {
					count = GameObject.world.collectObjects(viewX, y1, offsetX - viewX, h, (byte) 8);
				} else if (hasFlag(2)) {
					count = GameObject.world.collectObjects(offsetX, y1, viewX - offsetX, h, (byte) 8);
				}
				GameObject[] walkers = GameObject.world.hitList;

				// When not yet shooting, the first walker that is within 1 px vertically, idle,
				// and has no free trap between it and the hero becomes victim and is shot at once.
				if (!hasFlag(512)) {
					if (count > 0) {
						int trapCount = 0;
						if (hasFlag(1))
							trapCount = GameObject.world.collectObjects(viewX, y1, offsetX - viewX, h, (byte) 2);
						else if (hasFlag(2))
							trapCount = GameObject.world.collectObjects(offsetX, y1, viewX - offsetX, h, (byte) 2);
						GameObject[] traps = GameObject.world.hitList;
						for (int i = 0; i < count; i++) {
							Walker walker = (Walker) walkers[i];
							boolean clearShot = true;
							if (trapCount > 0) {
								// a free trap between this hero and the walker blocks the shot
								for (int j = 0; j < trapCount; j++)
									if (((Trap) traps[j]).isFree() && (offsetX < walker.offsetX
											&& offsetX < traps[j].offsetX && traps[j].offsetX < walker.offsetX
											|| offsetX > walker.offsetX && offsetX > traps[j].offsetX
													&& traps[j].offsetX > walker.offsetX)) {
										clearShot = false;
										break;
									}
							}
							if (!clearShot || offsetY - 2 >= walker.offsetY || offsetY + 2 <= walker.offsetY
									|| !walker.isIdle())
								continue;
							victim = walker;
							throwBomb();
							super.targetTime = System.currentTimeMillis() + cooldownMs;
							addFlag(512);
							clearIntent(1);
							clearIntent(2);
							break;
						}
					}
				} else if (count > 0) {
					// When already shooting, the chase ends if the victim in view stops being
					// idle, or if no walker is in view at all.
					for (int i = 0; i < count; ++i) {
						if (victim == walkers[i] && !((Walker) walkers[i]).isIdle()) {
							cancelChase();
							break;
						}
					}
				} else {
					cancelChase();
				}
			}
			// An idle follower first takes an action from its path slot. A step of 0 or more snaps
			// to the slot's position and runs tryAction, and a negative step stops that walk;
			// action 5 while facing left or 6 while facing right is skipped.
			if (intentFlags == 0 && !hasFlag(128) && !hasFlag(512)) {
				byte entry = GameObject.world.findPathSlot(this, true, false);
				byte pathStep = -100;
				boolean far = true;
				if (entry != -1)
					pathStep = GameObject.world.pathAction[entry];
				if (pathStep != -100) {
					if (pathStep >= 0) {
						if ((pathStep != 5 || !hasFlag(1)) && (pathStep != 6 || !hasFlag(2))) {
							offsetX = GameObject.world.pathPositions[entry][0];
							offsetY = GameObject.world.pathPositions[entry][1];

							tryAction(pathStep);
							far = false;
						}
					} else {
						stopWalk(-pathStep);
					}
				}

				// follow the leader when too far away from it
				if (far && !super.moveInProgress && intentFlags == 0 && !hasFlag(128)
						&& (leaderHero.offsetX + followRank * 20 + (leaderHero.hasFlag(1024) ? 30 : 0) + 10 < offsetX
								|| leaderHero.offsetX - followRank * 20 - (leaderHero.hasFlag(1024) ? 30 : 0)
										- 10 > offsetX
								|| Math.abs(leaderHero.offsetY - offsetY) > 10)) {
					// The follow window is followRank * 20 + 10 px either side of the leader, plus
					// 30 while the leader grabs (flag 1024). followRank 2 gives 50 px. A vertical
					// gap over 10 px also starts following.
					short pathValue;
					// -1 means no path point, so the hero heads straight for the leader,
					// vertically while climbing. Within 5 px of the path point, followPath takes
					// over.
					if ((pathValue = GameObject.world.findPathValue(this, (byte) 0)) == -1) {
						if (!hasFlag(2048)) {
							if (leaderHero.offsetX != offsetX) {
								tryAction((leaderHero.offsetX < offsetX) ? 5 : 6);
							}
						} else if (leaderHero.offsetY != offsetY) {
							tryAction((leaderHero.offsetY < offsetY) ? 3 : 4);
						}
					} else if (Math.abs(pathValue - offsetX) < 5) {
						followPath(GameObject.world.findPathSlot(this, true, true));
					} else {
						tryAction((pathValue < offsetX) ? 5 : 6);
					}
				}
			} else if (!hasFlag(128) && !hasFlag(512)) {

				// A follower walking the leader's way stops once it is within followRank * 20 px
				// behind, then copies the leader's facing.
				if ((leaderHero.hasFlag(1) && hasFlag(1) || leaderHero.hasFlag(2) && hasFlag(2))
						&& Math.abs(leaderHero.offsetY - offsetY) < 5
						&& (hasFlag(1) && leaderHero.offsetX + followRank * 20 > offsetX
								|| hasFlag(2) && leaderHero.offsetX - followRank * 20 < offsetX)) {

					stopWalk(hasFlag(1) ? 5 : 6);

					if (leaderHero.hasFlag(1)) {
						removeFlag(2);
						addFlag(1);
					} else if (leaderHero.hasFlag(2)) {
						removeFlag(1);
						addFlag(2);
					}

					shiftPeers(oldX, this);
					return;
				}
				followPath(GameObject.world.findPathSlot(this, true, false));
				// A follower walking toward a leader more than 10 px ahead checks for a wall tile
				// in a 5 by 16 px spot 32 px above its feet, just ahead, or for a visible plate as
				// the first hit in a 10 px strip ahead. Either one starts climb state 18.
				if ((intentFlags & 3) > 0) {
					int hitCount = 0;
					if (hasFlag(1) && leaderHero.offsetX < offsetX - 10) {
						boolean wall;
						if (!(wall = GameObject.world.tileMap.isBlocked(x1 - 5, offsetY - 32, 5, 16, true, false))) {
							hitCount = GameObject.world.collectObjects(x1 - 10, y1, 10, h, (byte) -1);
						}
						GameObject[] arr = GameObject.world.hitList;

						if (wall || (hitCount > 0 && Actor.isPlate(arr[0]) && !((Actor) arr[0]).hidden)) {
							clearIntent(1);
							setState((byte) 18);
						}
					} else if (hasFlag(2) && leaderHero.offsetX > offsetX + 10) {
						boolean wall;
						if (!(wall = GameObject.world.tileMap.isBlocked(x1 + w, offsetY - 32, 5, 16, true, false))) {
							hitCount = GameObject.world.collectObjects(x1 + w, y1, 10, h, (byte) -1);
						}
						GameObject[] arr = GameObject.world.hitList;

						if (wall || (hitCount > 0 && Actor.isPlate(arr[0]) && !((Actor) arr[0]).hidden)) {
							clearIntent(2);
							setState((byte) 18);
						}
					}
				}
			}
		}
		// With flag 512 set, an expired targetTime throws. While it runs the hero only
		// renders. With no targetTime, one is started from cooldownMs.
		if ((super.flags & 0x200) > 0 && super.targetTime != -1
				&& super.targetTime < System.currentTimeMillis()) {
			throwBomb();
			shiftPeers(oldX, this);
			return;
		}
		if ((super.flags & 0x200) > 0) {
			if (super.targetTime != -1) {
				stepAnimation();
				shadow.stepAnimation();
				shiftPeers(oldX, this);
				return;
			}
			super.targetTime = System.currentTimeMillis() + cooldownMs;
		}
		// From here x1 includes a 2 px shift, matching the frame boxes tested in tryPounce and
		// tryCrawl.
		int b = getBounds();
		int x1 = offsetX + (byte) ((b & 0xFF000000) >> 24) + 2;
		int y1 = offsetY + (byte) ((b & 0xFF0000) >> 16);
		int w = (b & 0xFF00) >> 8;
		int h = b & 0xFF;
		int tx = 0;
		int ty = 0;
		int tw = 0;
		int th = 0;
		// During timed moves other than climbs, landing and ladder entry or exit, the current
		// frame's box is checked each frame. A blocked box ends a crawl in state 3, or otherwise
		// turns into a landing that falls. A box with 4 px free below, outside a leap, drops the
		// hero into fall state 11.
		if (super.moveInProgress && animId != 18 && animId != 19
				&& animId != 40 && animId != 12
				&& animId != 36 && animId != 37) {
			int b2 = getCurrentBounds();
			int x2 = offsetX + (byte) ((b2 & 0xFF000000) >> 24) + 2;
			int y2 = offsetY + (byte) ((b2 & 0xFF0000) >> 16);
			int w2 = (b2 & 0xFF00) >> 8;
			int h2 = b2 & 0xFF;
			// In pounce state 10, the world also gets a chance to react to the frame box before
			// the fit test.
			if (animId == 10) {
				GameObject.world.tryInteract(this, x2, y2, w2, h2);
			}
			if (!GameObject.world.canPlace(this, x2, y2, w2, h2, true)) {
				if (hasFlag(256)) {
					setState((byte) 3);
				} else {
					setState((byte) 12);
					removeFlag(64);
					addFlag(128);
					fallSpeed = 1;
				}
			} else if (!hasFlag(64) && GameObject.world.canPlace(this, x2, y2 + 4, w2, h2, true)) {
				if (super.moveInProgress) {
					offsetX = (short) (x2 + w2 / 2);
				} else {
					moveBy(facing == 3 ? 7 : -7, 0);
				}
				super.moveInProgress = false;
				setState((byte) 11);
				fallSpeed = 1;
				addFlag(128);
			}
		}

		// Falling without a leap: the hero lands in state 12 when the next box is blocked or meets
		// a ladder, clearing crouch, leap and flag 4096. Otherwise it drops by fallSpeed, which
		// doubles 1, 2, 4, 8 and then stays at 15, and it stops falling at the map bottom.
		if (!hasFlag(64) && hasFlag(128)) {
			if (!GameObject.world.canPlace(this, x1 + 2 + stepX, y1 + fallSpeed, w, h, true)
					|| GameObject.world.tileMap.hasLadder(x1 + 2 + stepX, y1 + fallSpeed, w, h)) {
				GameObject.world.snapToGround(this);
				fallSpeed = 0;
				removeFlag(128);
				removeFlag(4096);
				removeFlag(256);
				removeFlag(64);
				setState((byte) 12);
				stepAnimation();
				shadow.stepAnimation();
				shiftPeers(oldX, this);
				return;
			}
			if (offsetY < GameObject.world.tileMap.heightPx) {
				moveBy(0, fallSpeed);
				if (fallSpeed << 1 < 16) {
					fallSpeed <<= 1;
				} else {
					fallSpeed = 15;
				}
			}
		}
		// mode 0 comes from onSpotted. On reaching the stage the hero enters state 32 and mode 1.
		// State 32 leads to 28, which with mode 1 hands the hero to the stage and hides it (mode
		// 2, see isInStage).
		if (mode == 0 && overlapsRect(target.offsetX - 5, target.offsetY - 2, 10, 4)) {
			clearIntent(1);
			clearIntent(2);

			setState((byte) 32);

			removeFlag(256);

			mode = 1;
		}

		// While holding an actor, objects of type 0 in a 2 px strip 30 px above its box are
		// counted; any found blocks dragging.
		int count = 0;
		if (grabbed != null) {
			int gb = grabbed.getBounds();
			tx = grabbed.offsetX + (byte) ((gb & 0xFF000000) >> 24);
			ty = grabbed.offsetY + (byte) ((gb & 0xFF0000) >> 16);
			tw = (gb & 0xFF00) >> 8;
			th = gb & 0xFF;
			count = GameObject.world.collectObjects(tx, ty - 30, tw, 2, (byte) 0);
		}
		// Walking left: a follower whose way is blocked stops and idles, while the active hero
		// just stays put. Dragging moves the held actor and the hero together, only when facing
		// left and only when the actor's box fits.
		if ((intentFlags & 1) > 0 && !super.moveInProgress && animId != 12 && !hasFlag(128)
				&& !hasFlag(64)) {
			if (GameObject.world.objectLists[2][GameObject.world.activePlayerIndex] != this && !GameObject.world
					.canPlace(this, x1 - 5 + stepX, y1, w, h, true)) {
				clearIntent(1);
				setState((byte) 2);
				shiftPeers(oldX, this);
				return;
			}
			if (!hasFlag(1024) && GameObject.world.canPlace(this, x1 - 5 + stepX, y1, w, h, true)
					|| hasFlag(1024) && hasFlag(1)
							&& GameObject.world.canPlace(grabbed, tx + stepX, ty, tw, th, true)
							&& count <= 0) {
				if (hasFlag(1024)) {
					grabbed.move(stepX, 0);
				}
				moveBy(stepX, 0);
				if (hasFlag(2) && hasFlag(1024)
						&& GameObject.world.canPlace(this, x1 - w, y1 + 4, w, h, true)) {
					releaseGrab();
				}
				// 3 px of open space below with no hazard means a drop. If the spot w + w/3
				// further on (16 px for w = 12) is blocked, the hero waits this update. Otherwise
				// it steps 7 px and starts falling with state 11, flag 128 and fallSpeed 1.
				if (!hasFlag(128) && GameObject.world.canPlace(this, x1, y1 + 3, w, h, true)
						&& !GameObject.world.tileMap.hasLadder(x1, y1 + 3, w, h)) {
					if (!GameObject.world.canPlace(this, x1 - w - (w / 3), y1 + 3, w, h, true)) {
						shiftPeers(oldX, this);
						return;
					}
					offsetX -= 7;
					fallSpeed = 1;
					if (GameObject.world.objectLists[2][GameObject.world.activePlayerIndex] != this)
						clearIntent(1);
					setState((byte) 11);
					addFlag(128);
					removeFlag(256);
					removeFlag(2048);
				}
			}
			stepAnimation();
			shadow.stepAnimation();
			shiftPeers(oldX, this);
			return;
		}
		// Walking right mirrors walking left, with the probe starting at x1 + 2 + stepX instead of
		// x1 - 5 + stepX.
		if ((intentFlags & 2) > 0 && !super.moveInProgress && animId != 12 && !hasFlag(128)
				&& !hasFlag(64)) {
			if (GameObject.world.objectLists[2][GameObject.world.activePlayerIndex] != this && !GameObject.world
					.canPlace(this, x1 + 2 + stepX, y1, w, h, true)) {
				clearIntent(2);
				setState((byte) 2);
				shiftPeers(oldX, this);
				return;
			}
			if (!hasFlag(1024) && GameObject.world.canPlace(this, x1 + 2 + stepX, y1, w, h, true)
					|| hasFlag(1024) && hasFlag(2)
							&& GameObject.world.canPlace(grabbed, tx + stepX, ty, tw, th, true)
							&& count <= 0) {
				if (hasFlag(1024)) {
					grabbed.move(stepX, 0);
				}
				moveBy(stepX, 0);
				if (hasFlag(1) && hasFlag(1024)
						&& GameObject.world.canPlace(this, x1 + 4 + w, y1 + 4, w, h, true)) {
					releaseGrab();
				}
				if (!hasFlag(128) && GameObject.world.canPlace(this, x1, y1 + 3, w, h, true)
						&& !GameObject.world.tileMap.hasLadder(x1, y1 + 3, w, h)) {
					if (!GameObject.world.canPlace(this, x1 + w + (w / 3), y1 + 3, w, h, true)) {
						shiftPeers(oldX, this);
						return;
					}
					offsetX += 7;
					fallSpeed = 1;
					if (GameObject.world.objectLists[2][GameObject.world.activePlayerIndex] != this)
						clearIntent(2);
					setState((byte) 11);
					addFlag(128);
					removeFlag(256);
					removeFlag(2048);
				}
			}
			stepAnimation();
			if (shadow != null) {
				shadow.stepAnimation();
			}
			shiftPeers(oldX, this);
			return;
		}
		// Climbing up moves 8 px per frame while the box fits 8 px higher. With no ladder in the 2
		// px strip above the box, the hero leaves the ladder, snaps to a 16 px row and plays exit
		// state 36.
		if (hasFlag(2048) && (intentFlags & 4) > 0 && GameObject.world.canPlace(this, x1, y1 - 8, w, h, true)) {
			if (!GameObject.world.tileMap.hasLadder(x1, y1 - 2, w, 2)) {
				removeFlag(2048);
				// Example: y1 70 gives ((70 - 2) / 16 + 1) * 16 = 80.
				offsetY = (short) (((y1 - 2) / 16 + 1) * 16);
				setState((byte) 36);
				clearIntent(4);
			} else {
				moveBy(0, -8);
				stepAnimation();
				shadow.stepAnimation();
			}
			shiftPeers(oldX, this);
			return;
		}
		// Climbing down moves 8 px per frame; at the bottom the hero leaves the ladder and idles.
		if (hasFlag(2048) && (intentFlags & 8) > 0) {
			if (GameObject.world.canPlace(this, x1, y1 + 8, w, h, true)) {
				moveBy(0, 8);
				stepAnimation();
				shadow.stepAnimation();
			} else {
				removeFlag(2048);
				setState((byte) 2);
				clearIntent(8);
			}
			shiftPeers(oldX, this);
			return;
		}
		if (hasFlag(64) && animId != 10) {
			updateLeap();
		}
		// On a ladder the animation advances only in the climb branches above, so a hero standing
		// still on a ladder holds its frame.
		if (!hasFlag(2048)) {
			stepAnimation();
			shadow.stepAnimation();
		}
		shiftPeers(oldX, this);
	}

	/**
	 * Searches a box that starts at the hero's facing edge and reaches 15 px beyond it, and
	 * returns the first hit that passes the pickable, plate or type-14 checks as written. Returns
	 * null when facing neither way or when nothing qualifies.
	 */
	private Actor findGrabbable() {
		int b = getBounds();
		int x1 = offsetX + (byte) ((b & 0xFF000000) >> 24);
		int y1 = offsetY + (byte) ((b & 0xFF0000) >> 16);
		int w = (b & 0xFF00) >> 8;
		int h = b & 0xFF;
		int count = 0;
		if (hasFlag(1)) {
			count = GameObject.world.collectObjects(x1 - 15, y1, w + 15, h, (byte) -1);
		} else if (hasFlag(2)) {
			count = GameObject.world.collectObjects(x1, y1, w + 15, h, (byte) -1);
		}
		GameObject[] arr = GameObject.world.hitList;
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				if (Actor.isPickable(arr[i]) || Actor.isPlateType(arr[0].type)
						|| arr[i].type == 14) {
					return (Actor) arr[i];
				}
			}
		}
		return null;
	}

	public final boolean isGrabbing(GameObject a) {
		if (a == grabbed) {
			return true;
		}
		return false;
	}

	/**
	 * Ignored in state 21, and in states 8 and 9 during melee. A defeated hero only makes a walker
	 * attacker release it. An evaded hit returns before releaseTarget, so the walker keeps its
	 * target.
	 */
	public final void onAttacked(GameObject a, short dmg) {
		if (animId != 21
				&& (animId != 8 || !inMelee)
				&& (animId != 9 || !inMelee)) {

			if (defeated) {
				if (a.type == 8) {
					((Walker) a).releaseTarget(this);
				}
				return;
			}

			byte chance;
			if (kind != 2 && ((Hero) GameObject.world.objectLists[2]
					[GameObject.world.activePlayerIndex]).kind == 2) {
				chance = ((Hero) GameObject.world.objectLists[2][GameObject.world.activePlayerIndex]).evasion;
			} else {
				chance = evasion;
			}

			// The hit is ignored when randomUpTo(100) is below chance. A hero not of kind 2 uses the
			// active hero's evasion when the active hero is kind 2.
			if (GameUtil.randomUpTo(100) < chance) {
				return;
			}

			GameObject.world.onObjectEvent(this, (byte) 7);

			// Outside a leap, the hero turns to face the attacker and stops walking.
			if (!hasFlag(64)) {
				if (a.offsetX < offsetX && hasFlag(2)) {
					removeFlag(2);
					addFlag(1);
					facing = 2;
				} else if (a.offsetX > offsetX && hasFlag(1)) {
					removeFlag(1);
					addFlag(2);
					facing = 3;
				}

				clearIntent(1);
				clearIntent(2);
			}

			takeDamage(dmg);
			if (a.type == 8) {
				((Walker) a).releaseTarget(this);
			}
		}
	}

	/**
	 * Contact damage shrinks with distance. It uses the same state exceptions as onAttacked but
	 * has no evasion roll, and walking stops before the damage is applied.
	 */
	public final void onTouch(GameObject a) {
		if (animId != 21
				&& (animId != 8 || !inMelee)
				&& (animId != 9 || !inMelee)) {

			if (defeated) {
				return;
			}
			int dmg;
			if (a.type == 101 && ((Actor) a).flags == 1) {
				dmg = 60;
			} else {
				// Example: randomUpTo giving 2, 40 px apart and evasion 20 gives 2 + 8 - (40 /
				// 16) * 2 - 20 / 10 = 4. Type 101 actors with flags 1 always deal 60.
				dmg = (GameUtil.randomUpTo(5) + 8) - (Math.abs(offsetX - a.offsetX) / 16) * 2
						- evasion / 10;
			}
			clearIntent(1);
			clearIntent(2);
			takeDamage(dmg);
		}
	}

	/**
	 * The first hit opens a 300 ms window and idles the hero. A hit after the window plays state
	 * 13, whose end clears resumeTime. Health at or below zero starts state 14 and sets defeated,
	 * which then blocks setState and most input.
	 */
	private void takeDamage(int dmg) {
		super.health -= dmg;
		if (super.health > 0) {
			// A leaping hero, or one with an action pending, loses health without a reaction
			// state.
			if (!hasFlag(64) && pendingAction == -1) {
				if (super.resumeTime == -1) {
					super.resumeTime = System.currentTimeMillis() + 300;
					setState((byte) 2);
				} else if (super.resumeTime < System.currentTimeMillis() && animId != 13) {
					setState((byte) 13);
				}
			}
		} else {
			setState((byte) 14);
			defeated = true;
			GameObject.world.onObjectEvent(this, (byte) 8);
		}
	}

	/**
	 * Stores a collected item, grouping it with earlier items of the same type.
	 */
	private boolean storeItem(Actor a) {
		// A first item or an item of a new type is written by the final line into the last slot of
		// the last row. Example: with items [[A, A], [B]], another A copies row 0 into [A, A, A]
		// and returns there, while a C appends a one-slot row, giving [[A, A], [B], [C]]. The very
		// first item creates [[a]].
		if (items == null) {
			items = new Actor[1][1];
		} else {
			for (int i = 0; i < items.length; i++) {
				if (items[i][0].type == a.type) {
					Actor[] row = new Actor[items[i].length + 1];
					for (int n = 0; n < items[i].length; n++) {
						row[n] = items[i][n];
					}
					row[row.length - 1] = a;
					items[i] = row;
					return true;
				}
			}
			Actor[][] newItems = new Actor[items.length + 1][];
			for (int i = 0; i < items.length; i++) {
				newItems[i] = items[i];
			}
			items = newItems;
			items[items.length - 1] = new Actor[1];
		}
		items[items.length - 1][items[items.length - 1].length - 1] = a;
		return true;
	}

	/**
	 * Finishes the state that just played and chooses the next one. The box sizes here are one
	 * less than elsewhere and are used only by the drop test after crawl state 22.
	 */
	public final void onAnimationEnd() {
		int b = getBounds();
		int x1 = offsetX + (byte) ((b & 0xFF000000) >> 24);
		int y1 = offsetY + (byte) ((b & 0xFF0000) >> 16);
		int w = ((b & 0xFF00) >> 8) - 1;
		int h = (b & 0xFF) - 1;
		boolean wasMoveInProgress = moveInProgress;

		switch (animId) {
		// Boarding (mode 1) moves the hero into its stage and out of the scene. Otherwise target
		// is read as an Action, and the hero appears 10 px above its chainPrev, snapped to the
		// ground, and plays state 27.
		case 28:
			if (mode == 1) {
				((Stage) target).addRider(this);
				GameObject.world.removeFromScene(this);
				mode = 2;
				visible = false;
				break;
			}
			offsetX = ((Action) target).chainPrev.offsetX;
			offsetY = (short) (((Action) target).chainPrev.offsetY - 10);
			GameObject.world.snapToGround(this);
			GameObject.world.onObjectEvent(this, (byte) 0);
			setState((byte) 27);
			target = null;
			break;
		// Leaving a stage (mode 3) returns to normal mode and drops the rider; either way state 29
		// follows.
		case 27:
			if (mode == 3) {
				setState((byte) 29);
				mode = -1;
				((Stage) target).removeRider(this);
				target = null;
			} else {
				setState((byte) 29);
			}
			break;
		// State 16 ends action 3: throw state 1 follows, and a trap of any kind other than 2 is
		// trapped.
		case 16:
			if (pendingAction == 3) {
				setState((byte) 1);
				SoundManager.play(kind == 1 ? 8 : 7, 1);
				if (((Trap) target).kind != 2) {
					((Trap) target).trapped(this);
					GameObject.world.applyAreaEffect(this, 4500);
				}
			}
			break;
		case 15:
			if (pendingAction == 3) {
				setState((byte) 16);
				SoundManager.play(kind == 1 ? 8 : 7, 1);
			}
			break;
		// Trap actions: kinds 0, 3, 4 and 5 try to capture, passing whether the action is 6, and
		// repeat state 43 until tryCapture succeeds; kind 1 hits the trap. Without a trap target
		// the method returns at once, skipping the queued-direction replay.
		case 43:
			if (target != null && target.type == 2) {
				switch (kind) {
				case 3:
				case 4:
				case 5:
				case 0:
					if (((Trap) target).tryCapture(this, pendingAction == 6))
						setState((byte) 44);
					else
						setState((byte) 43);
					break;
				case 1:
					((Trap) target).hitBy(this, true);
					setState((byte) 44);
					break;
				default:
					break;
				}
				break;
			} else {
				return;
			}
		case 44:
			switch (kind) {
			case 3:
			case 4:
			case 5:
			case 0:
				setState((byte) 2);
				// After action 6 on a trap that is collected or attached, another throw follows
				// through state 38 if a coin is left, and pendingAction stays 6 on that path.
				if (pendingAction == 6) {
					if (((Trap) target).collected || ((Trap) target).attached) {
						if (GameObject.world.coinsCollected > 0) {
							setState((byte) 38);
						}
					} else
						pendingAction = -1;
				} else
					pendingAction = -1;
				break;
			case 1:
				setState((byte) 2);
				pendingAction = -1;
				break;
			default:
				break;
			}
			break;
		// Action 4 starts a hold on a trap or the timer of a type-44 object. Other actions hit the
		// trap, and a trap with its flip flag set is added to object list 19. State 42 then leads
		// to idle.
		case 41:
			if (target != null && (target.type == 2 || target.type == 44)) {
				if (pendingAction == 4) {

					if (target.type == 2) {
						((Trap) target).beginHold(this);
					} else if (target.type == 44) {
						((Actor) target).startTimer();
					}
				} else {
					((Trap) target).hitBy(this, false);
					if (((Trap) target).hasFlipFlag()) {
						GameObject.world.addObject(target, (byte) 19);
					}
				}

				pendingAction = -1;
				setState((byte) 42);
				break;
			} else {
				return;
			}
		case 42:
			setState((byte) 2);
			break;
		case 38:
			// The carried object joins object list 0 and takes its start from this hero; a fresh
			// one is made for the next throw before the coin is spent.
			GameObject.world.addObject(carried, (byte) 0);
			((Actor) carried).initFrom(this, true);
			carried = new Actor((byte) 17, (short) 0, (short) 0);
			setState((byte) 39);
			GameObject.world.coinsCollected--;

			if (pendingAction == 6) {
				pendingAction = -1;
			}
			break;
		case 39:
			if (hasFlag(256)) {
				setState((byte) 3);
			} else {
				setState((byte) 2);
			}
			break;
		case 18:
			super.moveInProgress = false;
			// Climbs end 25 px right when facing right (facing 3), otherwise 33 px left, and 32
			// px up. States 19 and 40 use 80 and 64 px. The active hero then checks for
			// interactions at the new spot.
			moveBy(facing == 3 ? 25 : -33, -32);
			setState((byte) 2);
			if (GameObject.world.objectLists[2][GameObject.world.activePlayerIndex] == this) {
				int b2 = getBounds();
				int x2 = offsetX + (byte) ((b2 & 0xFF000000) >> 24);
				int y2 = offsetY + (byte) ((b2 & 0xFF0000) >> 16);
				GameObject.world.tryInteract(this, x2, y2, (b2 & 0xFF00) >> 8, b2 & 0xFF);
			}
			break;
		case 19:
			super.moveInProgress = false;
			moveBy(facing == 3 ? 25 : -33, -80);
			setState((byte) 2);
			if (GameObject.world.objectLists[2][GameObject.world.activePlayerIndex] == this) {
				int b2 = getBounds();
				int x2 = offsetX + (byte) ((b2 & 0xFF000000) >> 24);
				int y2 = offsetY + (byte) ((b2 & 0xFF0000) >> 16);
				GameObject.world.tryInteract(this, x2, y2, (b2 & 0xFF00) >> 8, b2 & 0xFF);
			}
			break;
		case 40:
			super.moveInProgress = false;
			moveBy(facing == 3 ? 25 : -33, -64);
			setState((byte) 2);
			if (GameObject.world.objectLists[2][GameObject.world.activePlayerIndex] == this) {
				int b2 = getBounds();
				int x2 = offsetX + (byte) ((b2 & 0xFF000000) >> 24);
				int y2 = offsetY + (byte) ((b2 & 0xFF0000) >> 16);
				GameObject.world.tryInteract(this, x2, y2, (b2 & 0xFF00) >> 8, b2 & 0xFF);
			}
			break;
		// Melee strike: a live victim is engaged with a sound, and inMelee stays true. Otherwise
		// melee ends with activate(2), because setState would refuse to leave state 21.
		case 21:
			if (victim != null) {
				if (victim.isAlive()) {
					SoundManager.play(6, 1);
					victim.engage(this);
				} else {
					activate(2);
					inMelee = false;
				}
			} else {
				inMelee = false;
				activate(2);
			}
			break;
		// Pounce jump: 48 px forward and 18 px up, then state 11 with flag 128. Flag 64 is still
		// set, so update runs updateLeap from here.
		case 10:
			super.moveInProgress = false;
			moveBy(facing == 3 ? 48 : -48, -18);
			setState((byte) 11);
			addFlag(128);
			break;
		// Ladder entry from above ends 48 px lower, on the ladder, in climb state 35.
		case 37:
			addFlag(2048);
			setState((byte) 35);
			offsetY += 48;
			super.moveInProgress = false;
			break;
		// The end of a melee adds to world counter 3.
		case 9:
			if (inMelee) {
				GameObject.world.incrementCounter((byte) 3);
				inMelee = false;
			}
			setState((byte) 2);
			break;
		case 8:
			if (inMelee) {
				if (victim != null) {
					victim.engage(this);
				}
				victim = null;
			} else if (grabbed != null) {
				// Pickup: the actor leaves the world, and its type decides the reward.
				GameObject.world.removeObject(grabbed, (byte) 0);
				GameObject.world.setTimerFlag(false);
				switch (grabbed.type) {
				default:
					storeItem(grabbed);
					break;
				case 15:
					// Type 15 restores health to maxHealth, type 17 increments counter, and any
					// other type is stored by storeItem.
					super.health = maxHealth;
					break;
				case 17:
					counter++;
					break;
				}

				grabbed = null;
			}
			setState((byte) 9);
			break;
		case 13:
			setState((byte) (hasFlag(256) ? 3 : 2));
			super.resumeTime = -1;
			break;
		case 32:
			setState((byte) 28);
			addFlag(4);
			break;
		// Throw end: unless the shot hold continues, the hero walks (state 0) when it has intent,
		// else idles in 2 after standing throw 1 or crouches in 3 after crouching throw 4. Any
		// pending action and its target are dropped.
		case 4:
		case 1:
			if (!hasFlag(512)) {
				setState((byte) ((intentFlags != 0) ? 0 : ((animId == 1) ? 2 : 3)));
			}
			if (pendingAction != -1) {
				pendingAction = -1;
				target = null;
			}
			break;
		// The end of the defeat animation reports event 9; a boss also sets bossDied.
		case 14:
			GameObject.world.onObjectEvent(this, (byte) 9);
			if (boss)
				GameObject.world.bossDied = true;
			break;
		// Landing end: walk or idle, with the leap, fall and move markers cleared.
		case 12:
			if (intentFlags > 0) {
				setState((byte) 0);
			} else {
				setState((byte) 2);
			}
			removeFlag(64);
			removeFlag(128);
			super.moveInProgress = false;
			break;
		case 36:
			super.moveInProgress = false;
			setState((byte) 2);
			break;
		case 17:
			((Trigger) grabbed).fire();
			grabbed = null;
			setState((byte) 2);
			break;
		// Crawl end. A follower inside the follow window settles into crouch state 3 when the
		// leader is idle or walking the same way, and drops its intent if the leader is idle;
		// otherwise it keeps crawling. Outside the window it takes its path step or crawls on. The
		// active hero crawls on while walking, and without walk bits any hero settles into state
		// 3.
		case 22:
			super.moveInProgress = false;
			if ((intentFlags & 3) > 0) {
				Hero leader = null;
				if ((leader = (Hero) GameObject.world.objectLists[2][GameObject.world.activePlayerIndex]) != this) {
					if (leader.offsetX + (followRank * 20) + (leader.hasFlag(1024) ? 30 : 0) + 10 >= offsetX
							&& leader.offsetX - (followRank * 20) - (leader.hasFlag(1024) ? 30 : 0) - 10 <= offsetX
							&& Math.abs(leader.offsetY - offsetY) <= 10) {
						if (leader.intentFlags == 0 || (leader.intentFlags & intentFlags & 3) > 0) {
							setState((byte) 3);
							if (leader.intentFlags == 0) {
								intentFlags = 0;
							}
						} else {
							tryCrawl();
						}
						if (pendingReturn) {
							pendingReturn = false;
						}
					} else {
						byte entry = GameObject.world.findPathSlot(this, true, false);
						byte pathStep = -100;
						if (entry != -1)
							pathStep = GameObject.world.pathAction[entry];
						if (pathStep != -100) {
							offsetX = GameController.instance.pathPositions[entry][0];
							if (pathStep < 0)
								stopWalk(-pathStep);
							else
								tryAction(pathStep);
						} else {
							tryCrawl();
						}

					}

				} else {
					tryCrawl();
				}
			} else {
				setState((byte) 3);
				if (pendingReturn) {
					pendingReturn = false;
				}
			}
			// Each crawl cycle ends 15 px further on. If the old box has 4 px free below, the hero
			// starts falling in state 11 and moves 7 px more.
			moveBy(facing == 3 ? 15 : -15, 0);
			if (GameObject.world.canPlace(this, x1, y1 + 4, w, h, true)) {
				setState((byte) 11);
				removeFlag(256);
				addFlag(128);
				fallSpeed = 1;
				moveBy(facing == 3 ? 7 : -7, 0);
			}
			break;
		default:
			break;
		}
		// wasMoveInProgress is read before the switch because most cases reset moveInProgress. A direction queued
		// during the move that just ended is replayed here.
		if (wasMoveInProgress && queuedAction != -1) {
			tryAction(queuedAction);
		}
	}

	/**
	 * Record layout: kind byte; option byte (bit 1 faces left, bit 2 makes this the active hero);
	 * maxHealth byte; cooldownMs short; one skipped short; strength, minX, maxX and evasion bytes;
	 * a boss byte, true only when 1. Any exception is swallowed and leaves later fields as they
	 * were.
	 */
	public final void loadExtra(DataInputStream stream, GameObject[] objects) {
		try {
			kind = (byte) stream.read();
			// Kind 2 starts the world with three gems.
			if (kind == 2) {
				GameObject.world.gemsCollected = 3;
			}
			// The animation set is loaded from the kind's ACTION_MAP row before any setState, so
			// the first state uses it.
			animation = Animations.load(ACTION_MAP[kind], 0);
			resetState();
			byte options = (byte) stream.read();
			facing = (options & 1) > 0 ? (byte) 2 : (byte) 3;
			if (facing == 2) {
				removeFlag(2);
				addFlag(1);
			}
			// The active index becomes the current count of object list 2.
			if ((options & 2) > 0) {
				GameObject.world.activePlayerIndex = GameObject.world.objectCounts[2];
			}
			setState((options & 2) > 0 && kind != 5 ? (byte) 45 : (byte) 2);
			maxHealth = stream.readByte();
			super.health = maxHealth;
			cooldownMs = stream.readShort();
			stream.readShort();
			strength = stream.readByte();
			minX = stream.readByte();
			maxX = stream.readByte();
			evasion = stream.readByte();
			boss = stream.readByte() == 1;
		} catch (Exception e) {
		}
	}

	public final boolean saveState(int offset, Action a) {
		// A hero without health saves nothing and reports false.
		if (super.health <= 0) {
			return false;
		}

		// Snapshot slot: objectId, x, ground y, health. A hero that is not the active one and not
		// in the followers list is saved near the active hero's X, randomUpTo(20) - 10 px off, at
		// the active hero's ground.
		GameObject.world.savedStates[offset] = new short[4];
		GameObject.world.savedStates[offset][0] = objectId;
		GameObject.world.savedStates[offset][3] = super.health;

		if (GameObject.world.objectLists[2][GameObject.world.activePlayerIndex] != this
				&& a != null && (GameObject.world.followers == null || !GameObject.world.followers.contains(this))) {
			GameObject.world.savedStates[offset][1] = (short) (GameObject.world.objectLists[2][GameObject.world.activePlayerIndex].offsetX
					+ GameUtil.randomUpTo(20) - 10);
			GameObject.world.savedStates[offset][2] = (short) GameObject.world.tileMap.findFloorY(
					GameObject.world.objectLists[2][GameObject.world.activePlayerIndex].offsetX,
					GameObject.world.objectLists[2][GameObject.world.activePlayerIndex].offsetY - 1, 0);
		} else {
			GameObject.world.savedStates[offset][1] = offsetX;
			GameObject.world.savedStates[offset][2] = (short) GameObject.world.tileMap.findFloorY(offsetX, offsetY - 1, 0);
		}

		return true;
	}

	public final void restoreState(int offset) {
		// A slot saved for a different objectId is ignored.
		if (GameObject.world.savedStates[offset][0] != objectId)
			return;
		offsetX = GameObject.world.savedStates[offset][1];
		offsetY = GameObject.world.savedStates[offset][2];
		super.health = GameObject.world.savedStates[offset][3];
	}

	/**
	 * Returns a random value from minX upward. Example: minX 10 and maxX 30 give 10 +
	 * randomUpTo(20).
	 */
	public final short getLimit() {
		return (short) (GameUtil.randomUpTo(maxX - minX) + minX);
	}

	/**
	 * Stops walking and any shot hold; a walking hero returns to idle.
	 */
	public final void wake() {
		clearIntent(1);
		clearIntent(2);
		removeFlag(512);
		if (animId == 0) {
			setState((byte) 2);
		}
	}

	/**
	 * Returns a walking hero to idle, and stands a crouching one up when its box fits 20 px
	 * higher.
	 */
	public final void tryStand() {
		boolean stand = false;
		if (animId == 0) {
			stand = true;
		}
		int b = getBounds();
		int x1 = offsetX + (byte) ((b & 0xFF000000) >> 24);
		int y1 = offsetY + (byte) ((b & 0xFF0000) >> 16);
		if (hasFlag(256) && GameObject.world.canPlace(this, x1, y1 - 20, (b & 0xFF00) >> 8, b & 0xFF, true)) {
			removeFlag(256);
			stand = true;
		}
		if (stand)
			setState((byte) 2);
	}

	/**
	 * Sets targetTime, the shot cooldown deadline checked in onKeyPressed and update.
	 */
	public final void setTimer(int millis) {
		super.targetTime = System.currentTimeMillis() + millis;
	}

	/**
	 * Stands the hero up and starts it walking toward the stage at stepX 4 or -4 in state 0;
	 * update stops the walk once the hero overlaps the stage's spot. With equal X, no walk bit is
	 * set.
	 */
	public final void onSpotted(Stage stage) {
		mode = 0;
		target = stage;
		if (stage.offsetX > offsetX) {
			if (!hasFlag(2)) {
				addFlag(2);
			}
			clearIntent(1);
			addIntent(2);
			stepX = 4;
		} else if (stage.offsetX < offsetX) {
			if (!hasFlag(1)) {
				addFlag(1);
			}
			clearIntent(2);
			addIntent(1);
			stepX = -4;
		}
		removeFlag(256);
		setState((byte) 0);
	}

	/**
	 * Brings the hero back from inside a stage: visible again in state 27, whose end in mode 3
	 * removes it from the stage's riders.
	 */
	public final void startFall() {
		setState((byte) 27);
		mode = 3;
		visible = true;
	}

	/**
	 * Takes hold of an actor unless one is already held: hides the actor, sets dragging flag 1024
	 * and shifts the hero 4 px away from its facing side. Walking stops, and 150 ms later update
	 * starts the drag in the facing direction.
	 */
	public final void grab(Actor a) {
		if (grabbed != null) {
			return;
		}
		grabbed = a;
		grabbed.hidden = true;
		place(5, 0);
		addFlag(1024);
		if (hasFlag(1)) {
			offsetX += 4;
		} else if (hasFlag(2)) {
			offsetX -= 4;
		}
		timer = System.currentTimeMillis() + 150;
		clearIntent(1);
		clearIntent(2);
	}

	/**
	 * Point 38 px ahead of the hero, or the hero's own X when facing neither way; throwBomb uses
	 * the distance, 38 or 0, as the throw range.
	 */
	private short getReach() {
		if (hasFlag(1)) {
			return (short) (offsetX - 38);
		} else if (hasFlag(2)) {
			return (short) (offsetX + 38);
		}
		return offsetX;
	}

	/**
	 * Launch height above the feet: 36 px when crouching, 43 px when standing.
	 */
	public final short getLaunchY() {
		return (short) ((hasFlag(256) ? offsetY - 31 : offsetY - 38) - 5);
	}

	/**
	 * Ends any shot hold and melee, and clears the cooldown.
	 */
	public final void cancelChase() {
		removeFlag(512);
		super.targetTime = -1;
		victim = null;
		if (inMelee) {
			inMelee = false;
			victim = null;
			setState((byte) 2);
		}
		// The final state is 0 while a walk bit is set, else 3 for a crouching hero (flag 256) and 2.
		setState((byte) ((intentFlags != 0) ? 0 : (hasFlag(256) ? 3 : 2)));
	}

	public final void throwBomb() {
		if (GameObject.world.inputLocked) {
			return;
		}
		// Nothing is thrown while the attack is held in state 1, 4 or 13. targetTime always ends
		// at -1, so callers set the next cooldown after calling.
		if (!super.attacking || animId != 1 && animId != 4
				&& animId != 13) {
			// setState runs before the switch, so the direction normally comes from the new state
			// 1 or 4; a refused setState leaves the old state in animId.
			if (hasFlag(256)) {
				setState((byte) 4);
			} else {
				setState((byte) 1);
			}
			throwDirection = -1;
			switch (animId) {
			case 15:
				throwDirection = hasFlag(1) ? (byte) 7 : (byte) 1;
				break;
			case 1:
			case 4:
				throwDirection = hasFlag(1) ? (byte) 6 : (byte) 2;
				break;
			case 16:
				throwDirection = hasFlag(1) ? (byte) 5 : (byte) 3;
				break;
			default:
				break;
			}
			// Direction codes 5 to 7 are used with flag 1, 1 to 3 otherwise. No projectile is made
			// when animId is none of 1, 4, 15 and 16.
			if (throwDirection != -1) {
				Projectile bomb = new Projectile(this, offsetX, getLaunchY(), throwDirection,
						(short) Math.abs(offsetX - getReach()), kind == 1 ? (byte) 1 : (byte) 0);

				GameObject.world.addObject(bomb, (byte) 5);
				SoundManager.play(kind == 1 ? 8 : 7, 1);
			}

			// The throw state is requested again after the projectile is made.
			setState(hasFlag(256) ? (byte) 4 : (byte) 1);
			GameObject.world.onObjectEvent(this, (byte) 6);
		}
		super.targetTime = -1;
	}

	/**
	 * Also frees the shadow and drops the reference to it.
	 */
	public final void releaseSprites() {
		super.releaseSprites();
		if (shadow != null) {
			shadow.releaseSprites();
			shadow = null;
		}
	}

	/**
	 * Clears every intent bit; a walking hero is set to idle with activate, bypassing setState's
	 * checks.
	 */
	public final void reset() {
		clearIntent(8);
		clearIntent(4);
		clearIntent(1);
		clearIntent(2);
		if (animId == 0) {
			activate(2);
		}
	}

}
