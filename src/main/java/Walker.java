/*
 * Runs one patrolling enemy per tick. update() first steps the sprites and timers, then looks for
 * heroes on the side it faces. approach() and canHoldGround() decide whether it stands and shoots,
 * falls back to state 4 or turns and runs in state 6; the walking code then moves it stepX pixels
 * and turns at walls and ledge ends. The timer fields hold System.currentTimeMillis() deadlines,
 * with -1 meaning unset, and facing is held as the FLAG_LEFT/FLAG_RIGHT pair, which every turn
 * swaps together. Outside calls (onContact, takeDamage, onEvent, flee, engage) feed in hits and
 * events, loadExtra reads the per-walker level record, and saveState/restoreState pack the walker
 * into five shorts.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/*
 * An enemy that patrols a ledge and attacks intruders it can see.
 */
public final class Walker extends Creature {
    // animation constants
    public static final byte ANIM_WALK = 0;

    public static final byte ANIM_ATTACK = 1;

    public static final byte ANIM_PAUSE = 2;

    /**
     * Played by die() when something of group 2 lies on the probed side, and by engage();
     * onAnimationEnd either arms the removal deadline or starts the target's pickup.
     */
    public static final byte ANIM_BACK = 9;
    
    public static final byte ANIM_FRY = 10;
    
    public static final byte ANIM_DOOM_INTRO = 27;
    
    public static final byte ANIM_DOOM_WALK = 28;
    
    public static final byte ANIM_DOOM_REST = 29;
    
    public static final byte ANIM_EVENT = 30;
    
    /**
     * When this animation ends, onAnimationEnd sets deadline 3000 ms ahead and hides the shadow.
     */
    public static final byte ANIM_DIE = 8;
    
    /**
     * Hurt reaction; onAnimationEnd for it returns to ANIM_PAUSE and clears resumeTime.
     */
    public static final byte ANIM_HURT = 39;
    
    public static final byte ANIM_THROWN = 46;
    
    public static final byte ANIM_SHINE = 48;

    // flag bits
    private static final int FLAG_LEFT = 1;
    /**
     * FLAG_LEFT and FLAG_RIGHT give the facing; the constructor sets RIGHT, and each turn in this
     * class removes one and adds the other.
     */
    private static final int FLAG_RIGHT = 2;
    private static final int FLAG_SLIDE = 128;
    /**
     * Also tested on the target Hero in launchAttack, so the same bit marks a crouching hero; when
     * set here, shots start lower and 34 px ahead instead of 30.
     */
    private static final int FLAG_CROUCH = 256;
    /**
     * Set by approach() when the walker holds its ground; while set, update() re-arms targetTime
     * to now + delay and attacks or releases when it expires.
     */
    private static final int FLAG_TARGET = 512;

    // movable object conditions
    public byte kind = -1;
    /**
     * Milliseconds between FLAG_TARGET attacks, read from level data.
     */
    private short delay = -1;
    /**
     * Milliseconds from locking on to the first attack; some events use half of it, others add 100
     * or 2500 ms.
     */
    private short reactionTime = -1;
    /**
     * Read from level data; 0 means the walker patrols, any other value means it stands paused in
     * state 1.
     */
    private byte stance = -1;
    /**
     * This walker's contribution to allyStrength in canHoldGround, compared against the summed
     * strength of nearby heroes.
     */
    public byte weight = 0;
    public byte minRange = 0;
    public byte maxRange = 0;
    /**
     * A hit in onContact lands only when GameUtil.randomUpTo(100) is at least this value, and
     * takeDamage subtracts chance / 10 from each projectile hit.
     */
    public byte chance = 0;
    /**
     * While set, update() never scans for new intruders, though an existing target is still
     * pursued.
     */
    public boolean stunned = false;
    
    private Hero target = null;
    public boolean hidden = false, dead = false;
    /**
     * Both hold millisecond deadlines; stateTimeout, once passed, clears attacking and returns to
     * ANIM_PAUSE.
     */
    private long attackTime = -1, stateTimeout = -1;
    private boolean walking = false;
    /**
     * idleTime ends state 3, and turnTime delays a turn after bumping into an accepting Action.
     */
    private long idleTime = -1, turnTime = -1;
    
    /**
     * Values 0 to 4 have setup in setState; 1 patrols, 2 targets, 3 idles, 4 is entered through
     * startDying, 5 comes from engage and 6 from running away in approach.
     */
    public byte state = 1;
    /**
     * Drawn above the head; setState picks its frame for each state.
     */
    public GameObject overlay = null;
    /**
     * Created only for walking, non-fixed walkers in loadExtra, painted in place of the walker
     * while hidden, and dropped by kill().
     */
    private GameObject silhouette = null;
    public boolean fixed = false, engaged = false, special = false;
    /**
     * X position the walker runs to after flee(); -1 when not turning, and while set, scanning and
     * hurt animations are skipped.
     */
    private short turnPoint = -1;

    /**
     * Starts facing right with a 2-pixel patrol step and kind 0; loadExtra later overwrites kind,
     * stance and facing from the level.
     */
    public Walker(short x, short y) {
        super((byte) 8, x, y);
        overlay = new GameObject(22);
        overlay.activate(3);
        
        collidable = false;
        addFlag(FLAG_RIGHT);
        removeFlag(FLAG_SLIDE);
        stepX = 2;
        kind = 0;
    }
    
    public final void paint(Graphics g) {
        // Paints only when the walker is dead, or hidden with a silhouette; after kill() the
        // silhouette is null, so the shadow and the walker's own frame are drawn.
        if ((hidden && silhouette != null) || dead) {
            if (silhouette != null) {
                silhouette.facing = facing;
                silhouette.paintAt(offsetX - 2, offsetY - 5);
            } else {
                // draw shadow
                if (shadowVisible) shadow.paintAt(offsetX - 2, offsetY - 5);
                
                // draw image
                paintAt(-2, -5);
            }
            
            // draw overlay
            if (!defeated && !attacking) {
                // The low byte of getBounds is the height, so the overlay sits height + 5 pixels
                // above offsetY.
                int size = getBounds() & 0xFF;
                overlay.paintAt(offsetX, offsetY - size - 5);
            }
        }
    }
    
    public final void update() {
        // Sprites keep animating even while a message pauses the world, because the pause check
        // comes after these steps.
        stepAnimation();
        shadow.stepAnimation();
        overlay.stepAnimation();
        if (silhouette != null) silhouette.stepAnimation();
        
        if (GameObject.world.messagePausing) return;
        if (defeated) {
            // deadline -1 means no deadline. Once a set deadline passes, event 9 is raised on
            // every tick.
            if (deadline != -1 && deadline < System.currentTimeMillis()) {
                GameObject.world.onObjectEvent(this, (byte) 9);
            }
            return;
        }
        
        // see if it's time to free up from attack
        if (stateTimeout != -1 && stateTimeout < System.currentTimeMillis()) {
            stateTimeout = -1;
            attacking = false;
            setAnimation(ANIM_PAUSE);
        }

        // States 4 and 5 and an active attack freeze all targeting, patrol and turning logic
        // below.
        if (defeated || attacking || state == 4 || state == 5) return;
        
        // get a pack of stuff to speed up calls to other functions
        int dimensions = getBounds();
        // getBounds packs signed x and y offsets in the top two bytes and width and height below.
        // For example, 0xF6E21420 gives originX = offsetX - 10, originY = offsetY - 30, width 20,
        // height 32.
        int originX = offsetX + (byte)((dimensions & 0xFF000000) >> 24);
        int originY = offsetY + (byte)((dimensions & 0x00FF0000) >> 16);
        int width = (dimensions & 0xFF00) >> 8;
        int height = (dimensions & 0xFF);
        
        // see if it's time to attack yet
        if (hasFlag(FLAG_TARGET) && super.targetTime == -1) {
            // targetTime is armed once per expiry, so while FLAG_TARGET stays set the walker fires
            // about every delay ms.
            super.targetTime = System.currentTimeMillis() + delay;
        }
        if (hasFlag(FLAG_TARGET) && super.targetTime != -1 && super.targetTime < System.currentTimeMillis()) {
            super.targetTime = -1;
            // The target must be within one view width horizontally and pass the line-of-sight
            // tests in canReach; otherwise it is dropped.
            if (canReach(target, GameObject.world.tileMap.viewW)) {
                launchAttack();
            } else {
                releaseTarget(target);
            }
        }
        
        // see if it's time to finish idle state
        if (state == 3 && idleTime < System.currentTimeMillis()) {
            // State 3 lasts until idleTime; releaseTarget shortens it to 1500 ms, and then the
            // walker resumes patrolling with no target.
            setState((byte) 1);
            target = null;
        }
        
        // see if it's time to attack
        if (target != null) {
            // attackTime is the separate one-shot deadline set by setState(2), onContact, onEvent,
            // flee and a finished turn.
            if (attackTime != -1 && attackTime < System.currentTimeMillis()) {
                attackTime = -1;
                if (canReach(target, GameObject.world.tileMap.viewW)) {
                    launchAttack();
                } else {
                    releaseTarget(target);
                }
            } 
        }

        // approach new target or defend area
        if (target == null) {
            // New intruders are looked for only when not stunned, not finishing a flee turn and
            // not running in state 6.
            if (!stunned && turnPoint == -1 && state != 6) {
                // get a list of intruders
                int listCount = 0;
                if (GameObject.world.tileMap.isInView(this)) {
                    if (hasFlag(FLAG_LEFT)) {
                        // Facing left, the scan rectangle runs from the view's left edge to the
                        // walker's x at body height; facing right, it runs from the walker to the
                        // view's right edge. Group 0 entries are cast to Hero.
                        listCount = GameObject.world.collectObjects(GameObject.world.tileMap.viewX, originY, offsetX - GameObject.world.tileMap.viewX, height, (byte) 0);
                    } else if (hasFlag(FLAG_RIGHT)) {
                        listCount = GameObject.world.collectObjects(offsetX, originY, GameObject.world.tileMap.viewX + GameObject.world.tileMap.viewW - offsetX, height, (byte) 0);
                    }

                    // look for intruders
                    GameObject[] targets = GameObject.world.hitList;
                    if (listCount > 0) {
                        for (int i = 0; i < listCount; i++) {
                            // Distance -1 removes the range limit, so any visible, undefeated hero
                            // in the scanned band is approached in list order.
                            if (!((Hero) targets[i]).defeated && canReach((Hero) targets[i], -1)) {
                                approach((Hero) targets[i]);
                                // The scan stops once approach has moved the walker into state 0.
                                if (state == 0) break;
                            }
                        }
                    }
                }
            }
        } else {
            // With a target, approach runs every tick, so the fight-or-run choice is made again
            // each frame.
            approach(target);
        }
        
        // check collisions if moving
        if (walking) {
            // stepX is the step in pixels per tick: 2 when patrolling, 4 when
            // running.
            int collideDelay = 0;
            if (hasFlag(FLAG_LEFT)) {
                // A step left is taken only when the body fits there and the 2-pixel strip below
                // the next step is blocked (floor) or has a ladder. A wall or a ledge end
                // therefore leads to a turn.
                if (GameObject.world.canPlace(this, originX - stepX, originY, width, height, true) && 
                        (!GameObject.world.canPlace(this, originX - stepX, originY + 2, 2, height, true) ||
                                GameObject.world.tileMap.hasLadder(originX - stepX, originY + 2, 2, height))) {
                    moveBy(-stepX, 0);
                } else {
                    // The first group-21 Action that accepts this walker sets the pause before
                    // turning at repeatCount * 250 ms; for example, repeatCount 4 waits 1000 ms.
                    int listCount = GameObject.world.collectObjects(originX - stepX, originY, width, height, (byte) 21); 
                    GameObject[] targets = GameObject.world.hitList;
                    if (listCount > 0) {
                        for (int i = 0; i < listCount; i++) {
                            if (((Action) targets[i]).accepts(this)) {
                                collideDelay = ((Action) targets[i]).repeatCount * 250;
                                break;
                            }
                        }
                    }
                    scheduleTurn(collideDelay);
                }
            } else if (hasFlag(FLAG_RIGHT)) {
                // The same test to the right probes the floor strip beyond the front edge, at
                // originX + width + stepX, 3 pixels below.
                if (GameObject.world.canPlace(this, originX + stepX, originY, width, height, true) &&
                        (!GameObject.world.canPlace(this, originX + width + stepX, originY + 3, 2, height, true) ||
                                GameObject.world.tileMap.hasLadder(originX + width + stepX, originY + 3, 2, height))) {
                    moveBy(stepX, 0);
                } else {
                    int listCount = GameObject.world.collectObjects(originX + stepX, originY, width, height, (byte) 21); 
                    GameObject[] targets = GameObject.world.hitList;
                    if (listCount > 0) {
                        for (int i = 0; i < listCount; i++) {
                            if (((Action) targets[i]).accepts(this)) {
                                collideDelay = ((Action) targets[i]).repeatCount * 250;
                                break;
                            }
                        }
                    }
                    scheduleTurn(collideDelay);
                }
            }
        }
        
        // see if it's time to turn
        if (turnTime != -1 && turnTime < System.currentTimeMillis()) {
            // A delayed turn has come due: swap facing and walk the other way.
            turnTime = -1;
            
            if (hasFlag(FLAG_LEFT)) {
                removeFlag(FLAG_LEFT);
                addFlag(FLAG_RIGHT);
            } else if (hasFlag(FLAG_RIGHT)) {
                removeFlag(FLAG_RIGHT);
                addFlag(FLAG_LEFT);
            }
            walking = true;
            setAnimation(ANIM_WALK);
        }
        
        // see if turn is finished
        if (turnPoint != -1 && (turnPoint- 1) <= offsetX && turnPoint + 1 >= offsetX) {
            turnPoint = -1;
            walking = false;
            stepX = 2;
            setAnimation(ANIM_PAUSE);
            
            // The walker ran with its back to the threat, so it turns around again to face it.
            if (hasFlag(FLAG_LEFT)) {
                removeFlag(FLAG_LEFT);
                addFlag(FLAG_RIGHT);
            } else {
                removeFlag(FLAG_RIGHT);
                addFlag(FLAG_LEFT);
            }
            // The active player is objectLists[2][activePlayerIndex]; approaching it decides
            // whether to hold ground or retreat.
            approach((Hero)GameObject.world.objectLists[2][GameObject.world.activePlayerIndex]);
            // An attack already scheduled for later is kept; otherwise the walker fires after half
            // its reactionTime.
            if (attackTime == -1 || attackTime < System.currentTimeMillis()) {
                attackTime = System.currentTimeMillis() + reactionTime / 2;
            }
        }
    }
    
    private void scheduleTurn(int additionalDelay) {
        // With no delay, or while running or finishing a flee, the facing flips at once. It pauses
        // only in state 0, state 6 or with a turn point set, and a running walker that hits an
        // obstacle drops into state 4.
        if (additionalDelay <= 0 || state == 6 || turnPoint != -1) {
            if (hasFlag(FLAG_LEFT)) {
                removeFlag(FLAG_LEFT);
                addFlag(FLAG_RIGHT);
            } else {
                removeFlag(FLAG_RIGHT);
                addFlag(FLAG_LEFT);
            }
            if (state == 0 || state == 6 || turnPoint != -1) {
                walking = false;
                setAnimation(ANIM_PAUSE);
                if (state == 6) startDying();
            }
        } else {
            // With a positive delay the flip is deferred to update() via turnTime; meanwhile the
            // walker pauses, becomes visible unless dead, and keeps its facing.
            turnTime = System.currentTimeMillis() + additionalDelay;
            walking = false;
            if (!dead) hidden = false;
            setAnimation(ANIM_PAUSE);
        }
    }
    
    /**
     * Returns whether the intruder is a live, on-screen, shootable target. Distance -1 skips the
     * horizontal range test.
     */
    private boolean canReach(Hero intruder, int distance) {
        // validity checks
        if (intruder == null || intruder.health <= 0 || !GameObject.world.tileMap.isInView(this)) return false;
        
        // out of range
        if (distance != -1 && distance < Math.abs(offsetX - intruder.offsetX)) return false;
        // Rejects the intruder unless its offsetY differs from this walker's by at most 1 pixel;
        // for example, 100 against 101 passes and 100 against 102 fails.
        if (intruder.offsetY - 2 >= this.offsetY || intruder.offsetY + 2 <= this.offsetY) return false;
        
        // see if intruder is on other side of a tile wall
        int wall = GameObject.world.tileMap.findEdge(this.offsetX, this.offsetY - 2, this.hasFlag(FLAG_LEFT));
        if ((intruder.offsetX < wall && this.offsetX > wall) || (intruder.offsetX > wall && this.offsetX < wall)) {
            return false;
        }

        int dimensions = getBounds();
        int originY = this.offsetY + (byte)((dimensions & 0x00FF0000) >> 16);
        int height = (dimensions & 0xFF);

        // get a list of objects in the way
        int obsCount = 0;
        if (this.hasFlag(FLAG_LEFT)) {
            // The group-2 scan spans from the intruder to the walker horizontally, and from height
            // above originY down to height below it.
            obsCount = GameObject.world.collectObjects(intruder.offsetX, originY - height, this.offsetX - intruder.offsetX, 2 * height, (byte) 2);
        } else if (this.hasFlag(FLAG_RIGHT)) {
            obsCount = GameObject.world.collectObjects(this.offsetX, originY - height, intruder.offsetX - this.offsetX, 2 * height, (byte) 2);
        }
        GameObject[] obstructions = GameObject.world.hitList;
        
        // look for obstructions between you and targeted intruder
        if (obsCount <= 0) return true;
        for (int i = 0; i < obsCount; i++) {
            // Objects of type 8 (the value this class passes to its super constructor) and type 0
            // never block.
            if (obstructions[i].type == 8) continue;
            if (obstructions[i].type == 0) continue;
            if (obstructions[i].collidable) {
                int oDimensions = obstructions[i].getBounds();
                int oOriginY = obstructions[i].offsetY + (byte)((oDimensions & 0x00FF0000) >> 16);
                // An obstruction whose top is lower than the walker's top blocks unless the
                // intruder lies in the band between the two tops. A higher one blocks when it
                // overlaps the sight band of one body height.
                if (oOriginY > originY) {
                    if ((this.hasFlag(FLAG_LEFT) && !intruder.overlapsRect(intruder.offsetX, originY, this.offsetX - intruder.offsetX, oOriginY - originY))
                            || (this.hasFlag(FLAG_RIGHT) && !intruder.overlapsRect(this.offsetX, originY, intruder.offsetX - this.offsetX, oOriginY - originY))) {
                        return false;
                    }
                } else {
                    // obstruction blocks the line of sight
                    if ((this.hasFlag(FLAG_LEFT) && obstructions[i].overlapsRect(intruder.offsetX, originY, this.offsetX - intruder.offsetX, height))
                            || (this.hasFlag(FLAG_RIGHT) && obstructions[i].overlapsRect(this.offsetX, originY, intruder.offsetX - this.offsetX, height))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
    
    private void approach(Hero intruder) {
        // nothing lies between this walker and the intruder
        if (!this.dead && intruder != null) {
            int spanX = Math.min(offsetX, intruder.offsetX);
            int width = Math.abs(offsetX - intruder.offsetX);
            // When no group-2 object lies in the 5-pixel strip above offsetY between the two x
            // positions, kill() marks the walker hidden and dead.
            if (GameObject.world.collectObjects(spanX, this.offsetY - 5, width, 5, (byte) 2) <= 0) {
                this.kill();
            }
        }
        
        // A walker that was hit (engaged) or is at least as strong as the nearby heroes stands and
        // targets. FLAG_TARGET is added only when no attackTime is pending, and targetTime is
        // reset so update arms a fresh delay.
        if (this.engaged || canHoldGround()) {
            if (hasFlag(FLAG_TARGET)) return;
            if (attackTime == -1) {
                addFlag(FLAG_TARGET);
                super.targetTime = -1;
            }
            this.target = intruder;
            // setState(2) also sets attackTime to now + reactionTime, unless the walker is already
            // in state 2.
            setState((byte) 2);
            return;
        }
        
        // get a bundle of stuff to speed up collision calls
        int dimensions = getBounds();
        int originX = offsetX + (byte)((dimensions & 0xFF000000) >> 24);
        int originY = offsetY + (byte)((dimensions & 0x00FF0000) >> 16);
        int width = (dimensions & 0xFF00) >> 8;
        int height = (dimensions & 0xFF);

        // get rid of current target
        releaseTarget(intruder);

        // check to see how close player is
        int dist = GameObject.world.distanceToPlayer(this);
        
        // check to see if we should fall off surface
        boolean jump = (hasFlag(FLAG_LEFT) && GameObject.world.canPlace(this, originX + 5 * stepX, originY, width + 5 * stepX, height, true) 
                && !GameObject.world.canPlace(this, originX + stepX, originY + 2, 2, height, true))
                || (hasFlag(FLAG_RIGHT) && GameObject.world.canPlace(this, originX - 5 *stepX, originY, width + 5 * stepX, height, true)
                        && !GameObject.world.canPlace(this, originX - stepX, originY + 2, 2, height, true));
        
        // With the player closer than 96 px, or no drop to run to, the walker enters state 4. For
        // example, dist 80 gives state 4 whatever jump is.
        if ((dist < 96) || !jump) {
            startDying();
            return;
        }
        
        // otherwise, turn around and run
        if (hasFlag(FLAG_LEFT)) {
            removeFlag(FLAG_LEFT);
            addFlag(FLAG_RIGHT);
        } else if (hasFlag(FLAG_RIGHT)) {
            removeFlag(FLAG_RIGHT);
            addFlag(FLAG_LEFT);
        }
        // State 6 runs at 4 px per tick; scheduleTurn sends a running walker into state 4 when it
        // hits something.
        setState((byte) 6);
        setAnimation(ANIM_DOOM_INTRO);
        overlay.activate(1);
        stepX = 4;
        walking = true;
        return;
    }

    private void launchAttack() {
        // Because && binds tighter than ||, a new attack starts unless the walker is active and
        // already in animation 1, 12, 13 or 14.
        if (!super.active || this.animId != ANIM_ATTACK && this.animId != 12 && this.animId != 14 && this.animId != 13) {
            // A crouching target makes the walker crouch too; animation 11 is set and then
            // replaced at once by 12.
            if (target.hasFlag(FLAG_CROUCH)) {
                addFlag(FLAG_CROUCH);
                setAnimation((byte) 11);
            }
            if (hasFlag(FLAG_CROUCH)) {
                setAnimation((byte) 12);
            } else {
                setAnimation(ANIM_ATTACK);
            }
            
            // face the target
            if (hasFlag(FLAG_LEFT) && target.offsetX > this.offsetX) {
                removeFlag(FLAG_LEFT);
                addFlag(FLAG_RIGHT);
            } else if (hasFlag(FLAG_RIGHT) && target.offsetX < this.offsetX) {
                removeFlag(FLAG_RIGHT);
                addFlag(FLAG_LEFT);
            }
            
            // pick the projectile direction for the attack animation
            int direction = -1;
            // This switch reads animId after the setAnimation calls above. Only 1, 12, 13 and 14
            // fire a projectile.
            switch (this.animId) {
                case ANIM_ATTACK:
                case 12:
                    // Direction codes come in left/right pairs per animation: 6/2, 5/3 and 7/1.
                    direction = hasFlag(FLAG_LEFT) ? 6 : 2;
                    break;
                case 13:
                    direction = hasFlag(FLAG_LEFT) ? 5 : 3;
                    break;
                case 14:
                    direction = hasFlag(FLAG_LEFT) ? 7 : 1;
                    break;
            }
            if (direction != -1) {
                // The shot starts at offsetX and getLaunchY(), with the distance to getFrontX()
                // (30 or 34 px) as its short argument, and goes into object group 5.
                Projectile shot = new Projectile(this, offsetX, getLaunchY(), (byte) direction, (short) Math.abs(offsetX - getFrontX()), (byte) 0);
                GameObject.world.addObject(shot, (byte) 5);
            }
            // Clearing targetTime lets update re-arm the delay on the next tick while FLAG_TARGET
            // is still set.
            super.targetTime = -1;
        }
    }

    public final void releaseTarget(Hero intruder) {
        if (target != intruder) return;
        
        removeFlag(FLAG_TARGET);
        if (hasFlag(FLAG_CROUCH)) {
            removeFlag(FLAG_CROUCH);
            if (this.animId == 11 || this.animId == 12) {
                // Leaving a crouch animation (11 or 12) returns to the stance's resting animation:
                // pause for stance 0, walk otherwise.
                setAnimation(stance == 0 ? Walker.ANIM_PAUSE : Walker.ANIM_WALK);
            }
        }
        target = null;
        if (!defeated) {
            // setState(3) sets idleTime 5000 ms ahead, which this line then overrides to 1500 ms,
            // so the walker resumes patrol 1.5 s later.
            setState((byte) 3);
            idleTime = System.currentTimeMillis() + 1500;
        }
    }

    /**
     * Returns true when the summed strength of heroes near the player does not exceed the summed
     * weight of this walker and its eligible allies; ties hold ground.
     */
    private boolean canHoldGround() {
        // compare the player's strength with that of this walker and its allies
        int allyStrength = 0;
        int foeStrength = 0;
        
        int dimensions = getBounds();
        int originX = offsetX + (byte)((dimensions & 0xFF000000) >> 24);
        int originY = offsetY + (byte)((dimensions & 0x00FF0000) >> 16);
        int width = (dimensions & 0xFF00) >> 8;
        int height = (dimensions & 0xFF);
        boolean enterRange = false;

        // compute bounds of walkable area
        int areaLow = GameObject.world.tileMap.findEdge(originX, offsetY - 2, true);
        int areaHigh = GameObject.world.tileMap.findEdge(originX + width, offsetY - 2, false);
        
        // get the player
        Hero foe = (Hero)GameObject.world.objectLists[2][GameObject.world.activePlayerIndex];
        // With no active player there is nothing to fear, so the walker holds.
        if (foe == null) return true;
        
        // see if the player is in range
        if (hasFlag(FLAG_LEFT)) {
            // Facing left, the span runs from max(originX - viewW, areaLow) to originX. For
            // example, originX 300, viewW 176 and areaLow 200 give 200..300.
            if (foe.overlapsRect(Math.max(originX - GameObject.world.tileMap.viewW, areaLow), originY, 
                    originX - Math.max(originX - GameObject.world.tileMap.viewW, areaLow), height)) {
                enterRange = true;
            }
        } else if (hasFlag(FLAG_RIGHT)) {
            if (foe.overlapsRect(originX, originY, Math.min(originX + GameObject.world.tileMap.viewW, areaHigh) - originX, height)) {
                enterRange = true;
            }
        }
        if (enterRange) {
            // Foe strength is the sum of strength over actors in a 160-pixel window centred on the
            // player. It is counted only when the player lies inside the sight span.
            int listCount = GameObject.world.collectObjects(foe.offsetX - 80, originY, 160, height, (byte) 0);
            GameObject[] items = GameObject.world.hitList;
            if (listCount >= 0) {
                for (int i = 0; i < listCount; i++) {
                    foeStrength += ((Hero) items[i]).strength;
                }
            }
        }

        // add up this walker and the walkers that can join in
        for (int i = 0; i < GameObject.world.objectCounts[1]; i++) {
            // Every entry of group 1 is cast to Walker, this walker included.
            Walker ally = (Walker) GameObject.world.objectLists[1][i];
            // An ally counts only if it is within 5 pixels vertically, is not defeated or attacking,
            // is not in state 4 or 0, lies inside the span, and has nothing of group 2 between it
            // and this walker.
            if (Math.abs(ally.offsetY - this.offsetY) <= 5 && !ally.defeated && !ally.attacking && ally.state != 4 && ally.state != 0) {
                if (ally == this) {
                    allyStrength += this.weight;
                } else if (ally.overlapsRect(Math.max(originX - GameObject.world.tileMap.viewW, areaLow), originY, 
                        Math.min(originX + GameObject.world.tileMap.viewW, areaHigh) - Math.max(originX - GameObject.world.tileMap.viewW, areaLow), height)) {
                    int obsCount = GameObject.world.collectObjects((this.offsetX > ally.offsetX) ? ally.offsetX : this.offsetX, 
                            originY, (this.offsetX > ally.offsetX) ? this.offsetX - ally.offsetX : ally.offsetX - this.offsetX, height, 
                                    (byte) 2);
                    if (obsCount <= 0) {
                        allyStrength += ally.weight;
                    }
                }
            }
        }
        
        return (foeStrength <= allyStrength);
        
    }

    private short getFrontX() {
        // The front point is 30 px ahead of offsetX, or 34 px when crouching; with neither facing
        // flag set it is offsetX itself.
        if (hasFlag(FLAG_LEFT)) return (short) (this.offsetX - ((hasFlag(FLAG_CROUCH)) ? 34 : 30));
        if (hasFlag(FLAG_RIGHT)) return (short) (this.offsetX + ((hasFlag(FLAG_CROUCH)) ? 34 : 30));
        return this.offsetX;
    }
    
    /**
     * The y coordinate the projectile starts from. With FLAG_CROUCH it is
     * offsetY - 24. Kinds 0, 1 and 5 give offsetY - 30, and kinds 2-4, 6 and 7 give offsetY - 43.
     * Any other kind, including 8, leaves the value at 0 and returns -5.
     */
    public final short getLaunchY() {
        int launchY = 0;
        if (hasFlag(FLAG_CROUCH)) {
            launchY = this.offsetY - 19;
        } else {
            switch (kind) {
                case 0:
                case 1:
                case 5:
                    launchY = this.offsetY - 25;
                    break;
                
                case 2:
                case 3:
                case 4:
                case 6:
                case 7:
                    launchY = this.offsetY - 38;
                    break;
            }
        }
        
        return (short) (launchY - 5);
    }

    /**
     * Moves by (x, y) clamped to 0..widthPx and 0..heightPx, and raises event 0 only when the
     * position actually changed.
     */
    private void moveBy(int x, int y) {
        short lastX = offsetX, lastY = offsetY;
        this.offsetX += x;
        if (this.offsetX < 0) {
            this.offsetX = 0;
        } else if (this.offsetX > GameObject.world.tileMap.widthPx) {
            this.offsetX = GameObject.world.tileMap.widthPx;
        }
        
        this.offsetY += y;
        if (this.offsetY < 0) {
            this.offsetY = 0;
        } else if (this.offsetY > GameObject.world.tileMap.heightPx) {
            this.offsetY = GameObject.world.tileMap.heightPx;
        }
        
        if (this.offsetX != lastX || this.offsetY != lastY) {
            GameObject.world.onObjectEvent(this, (byte) 0);
        }
    }
    
    public final void onContact(GameObject intruder, short amount) {
        if (defeated || attacking) return;
        
        // maybe ignore the threat
        if (state == 4 || target == null) {
            // Any hit while untargeted or in state 4 locks onto the attacker and sets engaged, so
            // approach stands and fights instead of running.
            this.engaged = true;
            target = (Hero) intruder;
            attackTime = System.currentTimeMillis() + reactionTime;
            setState((byte) 2);
        }
        
        // The walker always turns toward whoever touched it, whether or not the hit lands.
        if (intruder.offsetX < this.offsetX && hasFlag(FLAG_RIGHT)) {
            removeFlag(FLAG_RIGHT);
            addFlag(FLAG_LEFT);
        } else if (intruder.offsetX > this.offsetX && hasFlag(FLAG_LEFT)) {
            removeFlag(FLAG_LEFT);
            addFlag(FLAG_RIGHT);
        }
        
        if (GameUtil.randomUpTo(100) >= chance) {
            GameObject.world.onObjectEvent(this, (byte) 7);
            // Event 7 is raised before health drops, so listeners see the pre-hit health.
            super.health -= amount;
            if (super.health > 0) {
                this.target = (Hero) intruder;
                approach(this.target);
                if (super.resumeTime == -1) {
                    // The first hit arms a 300 ms window. A hit after it has passed plays
                    // animation 39, and onAnimationEnd for 39 clears the window.
                    super.resumeTime = System.currentTimeMillis() + 0x12C;
                } else if (super.resumeTime < System.currentTimeMillis() && this.animId != ANIM_HURT) {
                    setAnimation(ANIM_HURT);
                }
                walking = false;
                return;
            }
            // Once defeated, update only checks deadline, which stays -1 until a death animation
            // ends.
            defeated = true;
            deadline = -1;
            die(intruder);
        }
    }

    private void die(GameObject attacker) {
        // Counter 1 counts deaths in state 4, counter 0 deaths caused by a type-0 attacker, and
        // counter 2 the rest, including projectile deaths, where attacker is null.
        if (state == 4) {
            GameObject.world.incrementCounter((byte) 1);
        } else if (attacker != null && attacker.type == 0) {
            GameObject.world.incrementCounter((byte) 0);
        } else {
            GameObject.world.incrementCounter((byte) 2);
        }
        
        int obsCount = 0;
        if (attacker != null && attacker.offsetX > this.offsetX) {
            // Probes a 48 x 20 box on the side away from the attacker. If it is empty the walker
            // plays ANIM_DIE, otherwise ANIM_BACK.
            obsCount = GameObject.world.collectObjects(this.offsetX - 0x30, this.offsetY - 0x14, 0x30, 0x14, (byte) 2);
        } else {
            obsCount = GameObject.world.collectObjects(this.offsetX, this.offsetY - 0x14, 0x30, 0x14, (byte) 2);        
        }
        
        if (obsCount == 0) {
            this.setAnimation(Walker.ANIM_DIE);
        } else {
            this.setAnimation(Walker.ANIM_BACK);
        }
        
        // For kind 8, setAnimation ignores 8 and 9, so animation 47 is the one that shows.
        if (this.kind == 8) {
            this.setAnimation((byte) 47);
        }
        
        GameObject.world.onObjectEvent(this, (byte) 8);
    }

    public final void takeDamage(GameObject projectile) {
        if (defeated || attacking) return;
        
        // Damage is randomUpTo(5) + 8, minus 2 per full 16 px of horizontal distance, minus chance
        // / 10. For example, distance 40, chance 30 and a roll of 2 give 2 + 8 - 4 - 3 = 3.
        int damage = GameUtil.randomUpTo(5) + 8 - (Math.abs(this.offsetX - projectile.offsetX) / 16 * 2) - this.chance / 10;
        super.health -= damage;
        
        if (super.health > 0) {
            // The hurt animation is skipped while finishing a flee turn or running in state 6, so
            // those moves are not interrupted.
            if (turnPoint == -1 && state != 6) {
                this.setAnimation(ANIM_HURT);
                walking = false;
            }
            return;
        }
        
        defeated = true;
        deadline = -1;
        die(null);
    }

    public final void retarget() {
        if (target == null || defeated || attacking || state == 4) return;
        approach(target);
    }
    
    public final void engage(Hero victim) {
        // A repeat call for the same victim, or with no target, ends the attack with ANIM_FRY and
        // drops the target.
        if (attacking && (this.target == victim || this.target == null)) {
            this.setAnimation(Walker.ANIM_FRY);
            stateTimeout = -1;
            target = null;
            return;
        }
        
        // State 5 with attacking set freezes update until engage is called again; ANIM_BACK ending
        // then calls the victim's beginPickup.
        setState((byte) 5);
        target = victim;
        attacking = true;
        setAnimation(Walker.ANIM_BACK);
        GameObject.world.onObjectEvent(this, (byte) 27);
    }
    
    public final void flee(boolean left, byte event) {
        if (defeated || attacking) return;
        
        // The walker runs 48 px at 4 px per tick; update stops it at turnPoint, turns it back and
        // re-approaches the player.
        turnPoint = (short) (left ? this.offsetX - 0x30 : this.offsetX + 0x30);
        // setState(1) may pick walk or pause by stance; the next lines override that with the
        // running animation and a running step.
        this.setState((byte) 1);
        setAnimation(Walker.ANIM_DOOM_INTRO);
        stepX = 4;
        walking = true;
        
        if (left) {
            removeFlag(FLAG_RIGHT);
            addFlag(FLAG_LEFT);
        } else {
            removeFlag(FLAG_LEFT);
            addFlag(FLAG_RIGHT);
        }

        // For event 24 the first attack waits reactionTime + 2500 ms and targeted fire starts 500
        // ms after that.
        if (event == 24) {
            attackTime = System.currentTimeMillis() + reactionTime + 2500;
            super.targetTime = attackTime + 500;
        }
    }

    public final void onEvent(GameObject source, byte event) {
        // only certain events interrupt the creature
        if (defeated || attacking) return;
        // While targeting (state 2), only event 24 gets through.
        if (state == 2 && event != 24) return;
        
        if (event == 23 || event == 22 || event == 19 || event == 25 || event == 26 || event == 1) {
            // turn to face the source of the event
            if (source.offsetX > this.offsetX && hasFlag(FLAG_LEFT)) {
                removeFlag(FLAG_LEFT);
                addFlag(FLAG_RIGHT);
            } else if (source.offsetX < this.offsetX && hasFlag(FLAG_RIGHT)) {
                removeFlag(FLAG_RIGHT);
                addFlag(FLAG_LEFT);
            }
        } else if (event == 20) {
            // ignore it if it happens behind the walker
            if (source.offsetX > this.offsetX && hasFlag(FLAG_LEFT)) return;
            if (source.offsetX < this.offsetX && hasFlag(FLAG_RIGHT)) return;
        }
        
        walking = false;
        setAnimation(Walker.ANIM_PAUSE);
        
        // set a target
        if (event != 24) {
            // Only events 23 and 25 pass the source as a Hero, so for those the source must be a
            // Hero or the cast fails; other events approach with null.
            approach(event == 23 || event == 25 ? (Hero) source : null);
        }
        
        // set the reaction delay
        switch (event) {
            case 1:
            case 23:
            case 25:
                attackTime = System.currentTimeMillis() + reactionTime + 100;
                break;
            case 24:
                attackTime = System.currentTimeMillis() + reactionTime + 2500;
                break;
            default:
                // For example, with reactionTime 800 a default event schedules the attack 400 ms
                // out and targetTime 500 ms out.
                attackTime = System.currentTimeMillis() + reactionTime / 2;
                break;
        }
        
        super.targetTime = attackTime + 100;
    }
    
    public final void turnToward(int x) {
        setState((byte) 3);

        if (this.offsetX > x && hasFlag(FLAG_RIGHT)) {
            removeFlag(FLAG_RIGHT);
            addFlag(FLAG_LEFT);
        } else if (this.offsetX < x && hasFlag(FLAG_LEFT)) {
            removeFlag(FLAG_LEFT);
            addFlag(FLAG_RIGHT);
        }
        
        place(3, 0);
    }
    
    public final short getLimit() {
        // Picks minRange plus GameUtil.randomUpTo(maxRange - minRange); for example, 10 and 30
        // give 10 + randomUpTo(20).
        return (short) (GameUtil.randomUpTo(this.maxRange - this.minRange) + this.minRange);
    }

    public final void startDying() {
        // States 4 and 5 and defeat are not overridden; setState(4) drops the target and plays
        // animation 6, which onAnimationEnd chains to 7.
        if (state == 4 || defeated || attacking) return;
        setState((byte) 4);
    }

    public final void show() {
        if (dead) return;
        this.hidden = false;
    }
    
    public final void hide() {
        // The walker can hide only while walking; show() has no effect after kill().
        if (this.hidden || !this.walking) return;
        this.hidden = true;
    }
    
    public final boolean kill() {
        // Returns false when already dead. Otherwise it marks the walker hidden and dead and frees
        // the silhouette, so paint draws the walker's own frame.
        if (this.dead) return false;
        this.hidden = true;
        this.dead = true;
        if (this.silhouette != null) {
            this.silhouette.releaseSprites();
            this.silhouette = null;
        }
        return true;
    }
    
    public final void onAnimationEnd() {
        switch (this.animId) {
            case ANIM_ATTACK:
                // An attack that ends while still targeting keeps its last frame until the next
                // shot.
                if (hasFlag(FLAG_TARGET)) break;
                setAnimation(Walker.ANIM_PAUSE);
                break;

            case 6:
                this.setAnimation((byte) 7);
                break;
                
            case ANIM_DIE:
                this.deadline = System.currentTimeMillis() + 3000;
                this.shadowVisible = false;
                break;
                
            case ANIM_BACK:
                // ANIM_BACK ends one of three ways: removal in 3 s if health is gone, the target's
                // pickup if one is set, or counter 3.
                if (super.health <= 0) {
                    this.deadline = System.currentTimeMillis() + 3000;
                } else if (this.target != null) {
                    this.target.beginPickup();
                } else {
                    GameObject.world.incrementCounter((byte) 3);
                }
                break;
                
            case ANIM_HURT:
                this.setAnimation(ANIM_PAUSE);
                super.resumeTime = -1;
                break;

            case 45:
                this.setAnimation(ANIM_THROWN);
                break;
                
            case 47:
                this.setAnimation(ANIM_SHINE);
                break;
        }
    }

    public final boolean isIdle() {
        // True only in state 2 with health left and no defeat or attack in progress.
        return (!defeated && !attacking && super.health > 0 && state == 2);
    }
    
    public final boolean isAlive() {
        return (!defeated && !attacking && super.health > 0);
    }
    
    public final void loadExtra(DataInputStream levelFile, GameObject[] props) {
        // The record is read big-endian in this order: kind, stance and mods as unsigned bytes;
        // health; delay and reactionTime as shorts; then weight, minRange, maxRange, chance and
        // imageVariant as signed bytes.
        try {
            // retrieve walker stats from the file
            this.kind = (byte) levelFile.read();
            resetState();
            
            // stance (0 walks) and facing conditions
            stance = (byte) levelFile.read();
            walking = stance == 0;
            int mods = levelFile.read();
            // Mods bit 1 selects facing 2 (left), bit 2 fixed, bit 4 special and bit 8 stunned; a
            // fixed walker is killed at load.
            this.facing = (mods & 1) > 0 ? (byte) 2 : (byte) 3;
            this.fixed = (mods & 2) > 0;
            this.special = (mods & 4) > 0;
            this.stunned = (mods & 8) > 0;
            
            if (this.facing == 2) {
                removeFlag(FLAG_RIGHT);
                addFlag(FLAG_LEFT);
            }
            
            this.hidden = false;
            this.dead = false;
            if (fixed) kill();
            
            // remaining stats
            health = levelFile.readByte();
            delay = levelFile.readShort();
            reactionTime = levelFile.readShort();
            weight = levelFile.readByte();
            minRange = levelFile.readByte();
            maxRange = levelFile.readByte();
            chance = levelFile.readByte();
            super.imageVariant = levelFile.readByte();
            this.heldVariant = super.imageVariant;
            if (this.kind == 8) {
                // Kind 8 uses animation set 3 with variant 0; other kinds use set 4 + kind with
                // the file's variant.
                animation = Animations.load(3, 0);
            } else {
                animation = Animations.load(4 + this.kind, super.imageVariant);
            }
            
            // set movement, animation
            if (this.walking) {
                this.setAnimation(ANIM_WALK);
                if (!fixed) {
                    silhouette = new GameObject(67);
                    silhouette.activate(0);
                }
                this.stepX = 2;
            } else {
                this.setAnimation(ANIM_PAUSE);
            }
        } catch (Exception oops) {
            // ignore malformed level data
        }
    }
    
    private void setState(byte transition) {
        // Re-entering the same state is a no-op, so timers such as attackTime are not reset.
        if (this.state == transition) return;
        
        switch (transition) {
            case 0:
                this.walking = false;
                this.overlay.activate(1);
                break;
                
            case 1: // moving
                this.overlay.activate(3);
                this.walking = stance == 0;
                idleTime = -1;
                if (this.walking) {
                    this.setAnimation(ANIM_WALK);
                    stepX = 2;
                } else {
                    this.setAnimation(ANIM_PAUSE);
                }
                break;
                
            case 2:
                this.walking = false;
                attackTime = System.currentTimeMillis() + reactionTime;
                this.overlay.activate(0);
                this.setAnimation(ANIM_PAUSE);
                break;
                
            case 3: // idle
                this.walking = false;
                this.overlay.activate(4);
                idleTime = System.currentTimeMillis() + 5000;
                this.setAnimation(ANIM_PAUSE);
                break;
                
            case 4:
                removeFlag(FLAG_TARGET);
                target = null;
                walking = false;
                this.setAnimation((byte) 6);
                this.overlay.activate(2);
                break;
        }
        // States 5 and 6 have no case above and are only stored.
        this.state = transition;
    }
    
    // caching functions
    public final boolean saveState(int slot, Action message) {
        if (super.health <= 0) return false;
        
        // Health of 0 or below returns false above and writes no record.
        GameObject.world.savedStates[slot] = new short[5];
        GameObject.world.savedStates[slot][0] = this.objectId;
        GameObject.world.savedStates[slot][1] = this.offsetX;
        GameObject.world.savedStates[slot][2] = this.offsetY;
        // Record layout: id, x, y, health plus 256 when dead, and state plus 8 when attacking.
        // restoreState reads health back through 0xFF and state through 7, so health must stay within
        // 0..255 and state within 0..7.
        GameObject.world.savedStates[slot][3] = (short) (super.health + (dead ? 256 : 0));
        // For example, health 40 while dead stores 296, and state 2 while attacking stores 10.
        GameObject.world.savedStates[slot][4] = (short) (((attacking) ? 8 : 0) + state);
        return true;
    }
    
    public final void restoreState(int slot) {
        // A record is applied only to the walker whose objectId it carries.
        if (GameObject.world.savedStates[slot][0] != this.objectId) return;
        
        this.offsetX = GameObject.world.savedStates[slot][1];
        this.offsetY = GameObject.world.savedStates[slot][2];
        // The state is reapplied through setState, so its side effects (overlay frame, timers,
        // animation) run again; state 2 re-arms attackTime.
        this.health = (short) (GameObject.world.savedStates[slot][3] & 0xFF);
        if ((GameObject.world.savedStates[slot][3] & 256) > 0) this.kill();
        setState((byte) (GameObject.world.savedStates[slot][4] & 7));
        // A saved attack is resumed as ANIM_FRY with walking off, and counter 3 is raised.
        if ((GameObject.world.savedStates[slot][4] & 8) > 0) {
            walking = false;
            attacking = true;
            this.setAnimation(Walker.ANIM_FRY);
            GameObject.world.incrementCounter((byte) 3);
        }
    }
    
    public final void setAnimation(byte anim) {
        // Kind 8 ignores animations 4 through 44, which include death, hurt and attack crouch
        // frames.
        if (kind == 8 && anim > 3 && anim < 45) return;
        
        // show the shadow by default
        activate(anim);
        // paint draws the shadow while shadowVisible is set.
        this.shadowVisible = true;
        this.shadow.facing = this.facing;
        // Shadow frame 0 is the default; the cases below replace it for animations with their own
        // shadow pose.
        this.shadow.activate(0);
        
        switch (anim) {
            case ANIM_DIE:
                this.shadow.activate(2);
                break;
                
            // animations without a shadow
            case 15:
            case 16:
            case 18:
            case ANIM_EVENT:
            case 31:
                this.shadowVisible = false;
                break;
                
            case ANIM_DOOM_WALK:
                this.shadow.activate(4);
                break;
                
            case ANIM_DOOM_REST:
                this.shadow.activate(5);
                break;
                
            case 34:
                this.shadow.activate(3);
                break;
                
            case ANIM_HURT:
                this.shadow.activate(1);
                break;
        }    
    }
    
    public final void releaseSprites() {
        // release the extra sprites
        super.releaseSprites();
        // Each extra sprite is released and its field nulled, so a second call skips it.
        if (this.overlay != null) {
            this.overlay.releaseSprites();
            this.overlay = null;
        }
        
        if (this.silhouette != null) {
            this.silhouette.releaseSprites();
            this.silhouette = null;
        }
        
        if (this.shadow != null) {
            this.shadow.releaseSprites();
            this.shadow = null;
        }
    }
}
