/*
 * Implements a trap object whose kind picks its sprite and whose option bits in trapFlags are
 * saved with it. Other objects drive it through hitBy, tryCapture, trapped and beginHold, which
 * set owner, choose an animation by the side the owner is on and report to the world with
 * addObject codes. onAnimationEnd then marks the trap collected or disabled, or removes it. update
 * runs the three-second beginHold countdown and, while focus is on a pursuing trap, clears bit 0x2
 * and hands focus back to the active player. isFree tells callers whether the trap can still
 * react.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Trap object that is pressed, captured or triggered. trapFlags bit 0x2 resists pressing and bit 0x4
 * skips the normal animation.
 */
public final class Trap extends Actor {

    /**
     * Set when animation 1 or 8 ends; it blocks hitBy, tryCapture and isFree, and it is saved by
     * saveState.
     */
    public boolean collected = false;
    public boolean attached = false;
    /**
     * Set when animation 3 or 4 ends, just before the trap is removed.
     */
    public boolean disabled = false;
    private byte hitCount = 0;          // How many times tryCapture has been called
    /**
     * Set by an accepted hitBy; it stops onAnimationEnd from reporting the end of animation 1 or
     * 8.
     */
    private boolean pressed = false;
    /**
     * Set by trapped; only isFree reads it.
     */
    private boolean activated = false;
    public byte kind = -1;              // Selects the sprite: 0, 2 or 3
    public byte trapFlags = 0;             // Option bits, also saved with the object state
    private boolean pursuing = false;
    /**
     * Starts true; hitBy, beginHold, trapped and tryCapture can clear it, and no code here sets it
     * back.
     */
    public boolean idle = true;
    public boolean stunned = false;
    public GameObject owner = null;
    /**
     * When this is a type 21 object it is used as an Action: hitBy runs it if it is not done, and
     * onAnimationEnd then looks for a kind 8 Walker.
     */
    public GameObject holder = null;
    private long cooldownEnd = -1L;     // When the delayed trigger fires, or -1
    private long flipTime = -1L;        // Next time the 0x2 bit is checked or toggled, or -1
    private boolean facingLeft = false; // Flag for saveState
    public boolean locked = false;

    public Trap(final short x, final short y) {
        super((byte)2, x, y);
        // The overlay sprite is created once and shared by every trap through the world.
        if (GameObject.world.overlaySprite == null) {
            GameObject.world.overlaySprite = new GameObject(19);
        }
    }

    /**
     * Reads kind then trapFlags. Kinds other than 0, 2 and 3 load no animation here.
     */
    public final void loadExtra(final DataInputStream dataInputStream, final GameObject[] objects) {
        try {
            this.kind = (byte)dataInputStream.read();
            this.trapFlags = dataInputStream.readByte();
            switch (this.kind) {
                case 0: {
                    this.animation = Animations.load(17, 0);
                    break;
                }
                case 2: {
                    this.animation = Animations.load(14 + 1, 0);
                    break;
                }
                case 3: {
                    this.animation = Animations.load(17 + 1, 0);
                    break;
                }
            }
            this.resetState();
            this.activate(0);
        } catch (final Exception ex) { }
    }

    public final void markPursuing() {
        // Traps without bit 0x2 are not marked, since the pursuit in update only clears that bit.
        if (!this.hasFlipFlag()) {
            return;
        }
        this.pursuing = true;
// Sets the trap as the current focus object
        if (!GameObject.world.tileMap.isInView(this)) {
            GameObject.world.setFocusObject(this);
        }
    }

    public final boolean isFree() {
        // attached alone does not make the trap busy; only attached together with stunned does.
        if (!this.collected && !this.disabled && !this.pressed && !this.activated && (!this.attached || !this.stunned) && !this.locked) {
            return true;
        }
        return false;
    }

    public final void hitBy(final GameObject owner, final boolean force) {
        // owner and attached are set before the check, so a refused hit still records the owner;
        // the else branch resets attached.
        this.owner = owner;
        this.attached = true;
        // Refused when collected, or when bit 0x2 is set and force is false; trapFlags 2 with
        // force false goes to the else branch.
        if (!this.collected && ((this.trapFlags & 0x2) <= 0 || force)) {
            this.pressed = true;
            GameObject.world.addObject(this, (byte)20);
            this.idle = false;
            // Bit 0x4 skips the side animation: animation 5 runs, the trap is reported with code
            // 1, and onAnimationEnd removes it when 5 ends.
            if ((this.trapFlags & 0x4) > 0) {
                this.activate(5);
                GameObject.world.addObject(this, (byte)1);
                return;
            }
            // Animation 1 when the owner is to the left, otherwise 8, including an equal x.
            this.activate((owner.offsetX < this.offsetX) ? 1 : 8);
            final Action action;
            if (this.holder != null && this.holder.type == 21 && !(action = (Action)this.holder).done) {
                action.execute(owner);
            }
            // True when the owner's x is greater. It is sent by saveState and picks animation
            // 9 in restoreState.
            this.facingLeft = (owner.offsetX > this.offsetX);
            this.timeout = new long[1];
            this.timeout[0] = 0L;
            if (!GameObject.world.tileMap.isInView(this)) {
                GameObject.world.setFocusObject(this);
            }
        }
        else {
            this.attached = false;
            return;
        }
    }

    /**
     * Starts a 3-second countdown that update turns into animation 5, sound 3 and report code 1. A
     * call while a countdown is pending is ignored and keeps the first owner.
     */
    public final void beginHold(final GameObject owner) {
        if (this.cooldownEnd != -1L) {
            return;
        }
        this.cooldownEnd = System.currentTimeMillis() + 3000L;
        this.owner = owner;
        this.idle = false;
    }

    public final void trapped(final GameObject owner) {
        // Kind 2 ignores being trapped; every other kind plays animation 3 when the owner is to
        // the left, else 4, and is reported with code 25.
        switch (this.kind) {
            case 2:{
                return;
            }
            default:{
                this.idle = false;
                this.owner = owner;
                this.activate((owner.offsetX < this.offsetX) ? 3 : 4);
                this.timeout = new long[1];
                this.timeout[0] = 0L;
                this.activated = true;
                GameObject.world.addObject(this, (byte)25);
                // As in hitBy, bit 0x4 replaces that animation with 5 and also reports code 1.
                if ((this.trapFlags & 0x4) > 0) {
                    this.activate(5);
                    GameObject.world.addObject(this, (byte)1);
                    return;
                }
            }
        }
    }

    /**
     * Returns true when the capture counts. A collected or disabled trap refuses without touching
     * owner or hitCount.
     */
    public final boolean tryCapture(final GameObject owner, final boolean stunned) {
        if (!this.collected && !this.disabled) {
            this.owner = owner;
            ++this.hitCount;
            switch (this.kind) {
                case 0: {
                    // A kind 0 trap with bit 0x2 refuses its first hit with report 22 and takes
                    // the hits after it.
                    if (this.hasFlipFlag() && this.hitCount < 2) {
                        GameObject.world.addObject(this, (byte)22);
                        return false;
                    }
                    break;
                }
                // Only every second hit counts
                case 2: {
                    // Hit 1 is refused with report 22, hit 2 returns true and resets the count,
                    // and hit 3 is refused again; the accepted hit returns before any animation or
                    // other state change.
                    if (this.hitCount != 2) {
                        GameObject.world.addObject(this, (byte)22);
                        return false;
                    }
                    this.hitCount = 0;
                    return true;
                }
            }
            // Stored for isFree and for the report code chosen in onAnimationEnd.
            this.stunned = stunned;
            this.idle = false;
            if ((this.trapFlags & 0x4) > 0) {
                this.activate(5);
                GameObject.world.addObject(this, (byte)1);
                return true;
            }
            this.activate((owner.offsetX < this.offsetX) ? 1 : 8);
            this.timeout = new long[1];
            this.timeout[0] = 0L;
            this.attached = true;
            return true;
        }
        return false;
    }

    public final boolean hasFlipFlag() {
        if ((this.trapFlags & 0x2) > 0) {
            return true;
        }
        return false;
    }

    /**
     * True while the countdown is pending or while animId is 5.
     */
    public final boolean isFollowing() {
        if (this.cooldownEnd == -1L && this.animId != 5) {
            return false;
        }
        return true;
    }

    public final void update() {
        this.stepAnimation();
        // Fires once when the beginHold countdown passes, then puts cooldownEnd back to -1.
        if (this.cooldownEnd != -1L && this.cooldownEnd < System.currentTimeMillis()) {
            this.cooldownEnd = -1L;
            this.activate(5);
            SoundManager.play(3, 1);
            GameObject.world.addObject(this, (byte)1);
        }
        // While focused, the 0x2 bit is cleared after a delay, then focus returns to the player
        if (GameObject.world.focusObject == this && this.pursuing && GameObject.world.tileMap.isInView(this)) {
            // The first in-view frame only arms a 500 ms timer. When it passes with bit 0x2 set,
            // the bit is toggled off and the timer is rearmed; when it passes again with the bit
            // clear, focus goes to the active player, about a second after the trap came into
            // view.
            if (this.flipTime == -1L) {
                this.flipTime = System.currentTimeMillis() + 500L;
                return;
            }
            if (this.flipTime < System.currentTimeMillis()) {
                if (this.hasFlipFlag()) {
                    this.flipTime = System.currentTimeMillis() + 500L;
                    this.trapFlags ^= 2;
                    return;
                }
                GameObject.world.setFocusObject(GameObject.world.objectLists[2][GameObject.world.activePlayerIndex]);
                this.pursuing = false;
            }
        }
    }

    /**
     * Reacts according to animId.
     */
    public final void onAnimationEnd() {
        switch (this.animId) {
            case 1:
            case 8: {
                GameObject.world.setFocusObject(GameObject.world.objectLists[2][GameObject.world.activePlayerIndex]);
                if (!this.pressed) {
                    // Skipped for pressed traps. Otherwise a trap hit through tryCapture reports
                    // 24 if stunned and 23 if not, and a trap never hit reports 21.
                    GameObject.world.addObject(this, (this.hitCount > 0) ? (this.stunned ? (byte)24 : (byte)23) : (byte)21);
                }
                this.collected = true;
                this.attached = false;
                break;
            }
            case 3:
            case 4: {
                // Traps with bit 0x2 are not reported; the others report 23 if hit through
                // tryCapture, else 22.
                if (!this.hasFlipFlag()) {
                    GameObject.world.addObject(this, (this.hitCount > 0) ? (byte)23 : (byte)22);
                }
                this.disabled = true;
            }
            // Reached directly for animation 5 and by fall-through from 3 and 4, since those cases
            // have no break.
            case 5: {
                GameObject.world.removeObject(this, (byte)0);
                break;
            }
        }
        // Runs after every animation end, whichever case matched: when the holder is an action,
        // the first type 8 Walker of kind 8 in list 1 gets animation 45.
        if (this.holder != null && this.holder.type == 21) {
            for (int index = 0; index < GameObject.world.objectCounts[1]; ++index) {
                if (GameObject.world.objectLists[1][index].type == 8) {
                    if (((Walker)GameObject.world.objectLists[1][index]).kind == 8) {
                        ((Walker)GameObject.world.objectLists[1][index]).setAnimation((byte)45);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Overlays are drawn only while animId is 0: frame 0 for bit 0x2, frame 1 for bit 0x4, and
     * frame 2 while a countdown runs without pursuit.
     */
    public final void paint(final Graphics graphics) {
        this.paintAt(0, 0);
        if (this.animId != 0) {
            return;
        }
        if ((this.trapFlags & 0x2) > 0) {
            GameObject.world.overlaySprite.place(0, 0);
            GameObject.world.overlaySprite.paintAt(this.offsetX, this.offsetY);
        }
        if ((this.trapFlags & 0x4) > 0) {
            GameObject.world.overlaySprite.place(0, 1);
            GameObject.world.overlaySprite.paintAt(this.offsetX, this.offsetY);
        }
        if (!this.pursuing && this.cooldownEnd != -1L) {
            GameObject.world.overlaySprite.place(0, 2);
            GameObject.world.overlaySprite.paintAt(this.offsetX, this.offsetY);
        }
    }

    /**
     * Packs state as 0x100 collected, 0x200 facingLeft and trapFlags in the low byte; both flags set
     * with trapFlags 6 gives 0x306.
     */
    public final boolean saveState(final int slot, final Action action) {
        GameObject.world.savedStates[slot] = new short[2];
        GameObject.world.savedStates[slot][0] = this.objectId;
        // 0x100 marks collected, 0x200 facingLeft, the lower byte holds trapFlags
        GameObject.world.savedStates[slot][1] = (short)((this.collected ? 256 : 0) | (this.facingLeft ? 512 : 0) | this.trapFlags);
        return true;
    }

    public final void restoreState(final int slot) {
        if (GameObject.world.savedStates[slot][0] != this.objectId) {
            return;
        }
        // A stored 0x306 restores trapFlags 6, collected and facingLeft.
        this.trapFlags = (byte)(GameObject.world.savedStates[slot][1] & 0xFF);
        this.collected = ((GameObject.world.savedStates[slot][1] & 0x100) > 0);
        this.facingLeft = ((GameObject.world.savedStates[slot][1] & 0x200) > 0);
        // A collected trap resumes its end animation, 9 when facingLeft and 2 otherwise; an
        // uncollected trap keeps its current animation.
        if (this.collected) {
            this.activate(this.facingLeft ? 9 : 2);
        }
    }
}
