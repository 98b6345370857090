/*
 * Implements a doll object that is loaded from level data, patrols left and right, pauses at
 * actions, can be switched into a faster chase, and is handed to the world with code 9 three
 * seconds after its animation 3 ends. loadExtra sets up the variant, direction and mode, and
 * update drives each frame, steering by direction flag 1 for left and flag 2 for right. onContact
 * and onAnimationEnd move the doll through animations 2, 3 and 4. saveState and restoreState pack
 * position, health and the dead mark into a shared slot array. paint draws only hovered or dead
 * dolls, through the silhouette sprite when one exists.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Doll extends Creature {

    public byte variant = -1;           // Selects the doll's animation set
    public byte state = -1;             // Behaviour mode; in mode 1 the doll walks back and forth
    /**
     * Taken from bit 0x2 of the second level byte; a doll that walks and is not flipped gets the
     * silhouette sprite.
     */
    public boolean flipped = false;
    private Action target = null;       // The action the doll has triggered while walking
    /**
     * Set only by startChase. It makes update look ahead for type 0 objects instead of actions,
     * and makes onAnimationEnd resume walking after a hit and skip counter 4.
     */
    public boolean chasing = false;
    /**
     * Set by showHover and explode, and cleared by hideHover unless the doll is dead; paint reads
     * it together with silhouette.
     */
    public boolean hovered = false;
    public boolean dead = false;        // Whether the doll has exploded
    private GameObject silhouette = null;      // Extra sprite drawn in place of the doll
    public boolean walking = false;     // While set, the doll walks
    private long turnTime = -1L;     // When the current pause ends, or -1
    private short lockX = -1;           // An x coordinate at which the doll stops, or -1

    public Doll(final short x, final short y) {
        super((byte)28, x, y);
        shadow.activate(0);
        // The doll starts with flag 2, heading right; loadExtra swaps it to flag 1 when the level
        // data asks for the left.
        this.addFlag(2);
        this.collidable = false;
        super.health = 1;
        // stepX is the horizontal step in pixels; startChase raises it to 5.
        this.stepX = 2;
    }

    /**
     * Reads four bytes in order: variant, flag bits, image variant and mode. Any read failure is
     * swallowed, leaving whatever fields were already set.
     */
    public final void loadExtra(final DataInputStream dataInputStream, final GameObject[] objects) {
        try {
            this.variant = (byte)dataInputStream.read();
            this.resetState();
            final byte flagBits = (byte)dataInputStream.read();
            // Bit 0x1 gives facing 2, which below also switches the direction flag from 2 to 1 so
            // the doll starts walking left; without the bit, facing 3 keeps flag 2.
            this.facing = (byte)((flagBits & 0x1) > 0 ? 2 : 3);
            this.flipped = (flagBits & 0x2) > 0;
            // The same third byte becomes both the animation index and the imageVariant value passed to
            // Animations.load.
            this.imageVariant = (this.heldVariant = (byte)dataInputStream.read());
            this.state = (byte)dataInputStream.read();
            if (this.state == 1) {
                this.walking = true;
            }
            // Animation sets for dolls start at 12, so variant 1 loads set 13.
            this.animation = Animations.load(12 + this.variant, this.imageVariant);
            if (this.facing == 2) {
                this.removeFlag(2);
                this.addFlag(1);
            }
            // Mode 0 idles in animation 5 and mode 1 walks in animation 0; any other mode starts
            // no animation here.
            switch (this.state) {
                case 0: {
                    this.activate(5);
                    break;
                }
                case 1: {
                    this.activate(0);
                    break;
                }
            }
            // Walking dolls that are not flipped get an extra sprite
            if (!this.flipped && this.walking) {
                (this.silhouette = new GameObject(67)).activate(0);
            }
        } catch (final Exception ex) { }
    }

    /**
     * Writes five shorts: object id, x, y and packed health, leaving the fifth at 0. A dead doll
     * with health 1 stores 257. Always returns true.
     */
    public final boolean saveState(final int slot, final Action action) {
        GameObject.world.savedStates[slot] = new short[5];
        GameObject.world.savedStates[slot][0] = this.objectId;
        GameObject.world.savedStates[slot][1] = this.offsetX;
        GameObject.world.savedStates[slot][2] = this.offsetY;
        // Bit 0x100 marks the doll as dead; the lower byte holds the health
        GameObject.world.savedStates[slot][3] = (short)(super.health + (this.dead ? 256 : 0));
        return true;
    }

    public final void restoreState(final int slot) {
        // A slot written for another object is ignored.
        if (GameObject.world.savedStates[slot][0] != this.objectId) {
            return;
        }
        this.offsetX = GameObject.world.savedStates[slot][1];
        this.offsetY = GameObject.world.savedStates[slot][2];
        // Health is stored in the lower byte
        super.health = (short)(GameObject.world.savedStates[slot][3] & 0xFF);
        // A stored 257 restores health 1 and then explodes the doll, so a doll saved dead reloads
        // dead.
        if ((GameObject.world.savedStates[slot][3] & 0x100) > 0) {
            this.explode();
        }
    }

    public final void paint(final Graphics graphics) {
        // Only hovered dolls with an extra sprite, or dead dolls, are drawn here
        if ((this.hovered && this.silhouette != null) || this.dead) {
            // With a silhouette the doll itself is not drawn; the silhouette copies the facing so
            // it mirrors the same way.
            if (this.silhouette != null) {
                this.silhouette.facing = this.facing;
                this.silhouette.paintAt(this.offsetX - 2, this.offsetY - 5);
                return;
            }
            // Every dead doll lands here, because explode drops the silhouette.
            this.shadow.paintAt(this.offsetX - 2, this.offsetY - 5);
            this.paintAt(-2, -5);
        }
    }

    // Moves the doll, clamped to the level bounds, and reports the move when the position changed
    private void moveBy(final int dx, final int dy) {
        final short lastX = this.offsetX;
        final short lastY = this.offsetY;
        // Each axis is clamped to 0 through the map size in pixels; offsetX 1 with dx -2 gives -1,
        // which is clamped to 0.
        this.offsetX += (short)dx;
        if (this.offsetX < 0) {
            this.offsetX = 0;
        }
        else if (this.offsetX > GameController.instance.tileMap.widthPx) {
            this.offsetX = GameController.instance.tileMap.widthPx;
        }
        this.offsetY += (short)dy;
        if (this.offsetY < 0) {
            this.offsetY = 0;
        }
        else if (this.offsetY > GameController.instance.tileMap.heightPx) {
            this.offsetY = GameController.instance.tileMap.heightPx;
        }
        // Event 0 is sent only on real movement, so a doll pressed against an edge sends nothing.
        if (this.offsetX != lastX || this.offsetY != lastY) {
            GameController.instance.onObjectEvent(this, (byte)0);
        }
    }

    public final void update() {
        this.stepAnimation();
        // onAnimationEnd case 3 calls activate(4) and sets deadline three seconds ahead. Once that time
        // passes, the doll is passed to addObject with code 9 exactly once, because deadline goes
        // back to -1.
        if (this.animId == 4) {
            if (this.deadline != -1L && this.deadline < System.currentTimeMillis()) {
                this.deadline = -1L;
                GameObject.world.addObject(this, (byte)9);
            }
        }
        else {
            // The silhouette keeps animating while messages pause the game; only movement stops.
            if (this.silhouette != null) {
                this.silhouette.stepAnimation();
            }
            if (GameObject.world.messagePausing) {
                return;
            }
            // Breaks the hitbox info into constituent pieces
            final int bounds = this.getBounds();
            // The top byte is a signed x offset, the next a signed y offset, then width and
            // height; bounds 0xFE030A14 gives a box at offsetX - 2, offsetY + 3, 10 wide and 20
            // high.
            int boxX = this.offsetX + (byte)((bounds & 0xFF000000) >> 24);
            int boxY = this.offsetY + (byte)((bounds & 0xFF0000) >> 16);
            final int boxWidth = (bounds & 0xFF00) >> 8;
            final int boxHeight = bounds & 0xFF;
            // Only mode 1 moves; in other modes the frame ends after the animation step.
            switch (this.state) {
                case 1: {
                    if (this.walking) {
                        int blocked = 0;
                        int pauseMillis = 0;
                        // Walking left
                        if (this.hasFlag(1)) {
                            // The step is taken only if the whole box fits stepX pixels to the
                            // left and a 2-pixel-wide probe there, 2 pixels lower, does not fit;
                            // otherwise the doll is blocked.
                            if (GameController.instance.canPlace(this, boxX - this.stepX, boxY, boxWidth, boxHeight, true) && !GameController.instance.canPlace(this, boxX - this.stepX, boxY + 2, 2, boxHeight, true)) {
                                if (!this.chasing) {
                                    // Looks 5 pixels left of offsetX for type 21 objects, which
                                    // are treated as actions; collectObjects fills world.hitList
                                    // and returns the count.
                                    final int found = GameObject.world.collectObjects(this.offsetX - 5, boxY, 5, boxHeight, (byte)21);
                                    final GameObject[] hitList = GameObject.world.hitList;
                                    if (found > 0) {
                                        for (int i = 0; i < found; ++i) {
                                            // An accepting action blocks the step and sets the
                                            // pause from its repeatCount, so repeatCount 4 gives
                                            // 1000 ms; repeatCount 0 gives no pause and the doll
                                            // turns at once.
                                            if (((Action)hitList[i]).accepts(this)) {
                                                blocked = 1;
                                                pauseMillis = ((Action)hitList[i]).repeatCount * 250;
                                                break;
                                            }
                                            // Only the first actionType 10 action is triggered; it is
                                            // remembered until the look-ahead finds nothing.
                                            if (this.target == null && ((Action)hitList[i]).actionType == 10) {
                                                (this.target = (Action)hitList[i]).trigger(this);
                                            }
                                        }
                                    }
                                    else if (this.target != null) {
                                        this.target = null;
                                    }
                                }
                                else {
                                    // While chasing, any type 0 object within 10 pixels ahead
                                    // stops the doll and reports it with code 1; the return skips
                                    // the pause and lockX checks for this frame.
                                    final int foundAhead = GameObject.world.collectObjects(this.offsetX - 10, boxY, 10, boxHeight, (byte)0);
                                    if (foundAhead > 0) {
                                        this.walking = false;
                                        GameObject.world.addObject(this, (byte)1);
                                        return;
                                    }
                                }
                                if (blocked == 0) {
                                    this.moveBy(-this.stepX, 0);
                                }
                            }
                            else {
                                blocked = 1;
                            }
                            if (blocked != 0) {
                                // Pause, or turn around right away
                                if (pauseMillis > 0) {
                                    this.turnTime = System.currentTimeMillis() + pauseMillis;
                                    this.walking = false;
                                    this.activate(5);
                                }
                                else {
                                    this.removeFlag(1);
                                    this.addFlag(2);
                                }
                            }
                        }
                        // Walking right
                        else if (this.hasFlag(2)) {
                            // The right-hand checks use other offsets: the box is tried at boxX +
                            // stepX + 10 and the probe at the box's right edge plus stepX + 5, 3
                            // pixels lower.
                            if (GameController.instance.canPlace(this, boxX + this.stepX + 10, boxY, boxWidth, boxHeight, true) && !GameController.instance.canPlace(this, boxX + boxWidth + this.stepX + 5, boxY + 3, 2, boxHeight, true)) {
                                if (!this.chasing) {
                                    // Unlike the left look-ahead, this strip starts at offsetX
                                    // itself.
                                    final int found = GameObject.world.collectObjects(this.offsetX, boxY, 5, boxHeight, (byte)21);
                                    final GameObject[] hitList = GameObject.world.hitList;
                                    if (found > 0) {
                                        for (int j = 0; j < found; ++j) {
                                            if (((Action)hitList[j]).accepts(this)) {
                                                blocked = 1;
                                                pauseMillis = ((Action)hitList[j]).repeatCount * 250;
                                                break;
                                            }
                                            if (this.target == null && ((Action)hitList[j]).actionType == 10) {
                                                (this.target = (Action)hitList[j]).trigger(this);
                                            }
                                        }
                                    }
                                    else if (this.target != null) {
                                        this.target = null;
                                    }
                                }
                                else {
                                    final int foundAhead = GameObject.world.collectObjects(this.offsetX, boxY, 10, boxHeight, (byte)0);
                                    if (foundAhead > 0) {
                                        this.walking = false;
                                        GameObject.world.addObject(this, (byte)1);
                                        return;
                                    }
                                }
                                if (blocked == 0) {
                                    this.moveBy(this.stepX, 0);
                                }
                            }
                            else {
                                blocked = 1;
                            }
                            if (blocked != 0) {
                                // Pause, or turn around right away
                                if (pauseMillis > 0) {
                                    this.turnTime = System.currentTimeMillis() + pauseMillis;
                                    this.walking = false;
                                    this.activate(5);
                                }
                                else {
                                    this.removeFlag(2);
                                    this.addFlag(1);
                                }
                            }
                        }
                    }
                    // After a pause, walk on in the other direction
                    if (this.turnTime != -1L && this.turnTime < System.currentTimeMillis()) {
                        // This check runs whether or not the doll is walking, which is how a
                        // paused doll resumes; turnTime -1 means no pause is pending.
                        this.turnTime = -1L;
                        if (this.hasFlag(1)) {
                            this.removeFlag(1);
                            this.addFlag(2);
                        }
                        else if (this.hasFlag(2)) {
                            this.removeFlag(2);
                            this.addFlag(1);
                        }
                        this.walking = true;
                        this.activate(0);
                    }
                    // lockX matches within one pixel either side, so lockX 100 stops a doll
                    // anywhere from 99 to 101, a 3-pixel window that a 2-pixel step cannot jump
                    // over. The doll then idles, facing back the way it came.
                    if (this.lockX != -1 && this.lockX - 1 <= this.offsetX && this.lockX + 1 >= this.offsetX) {
                        this.lockX = -1;
                        this.walking = false;
                        this.activate(5);
                        if (this.hasFlag(1)) {
                            this.removeFlag(1);
                            this.addFlag(2);
                        }
                        else {
                            this.removeFlag(2);
                            this.addFlag(1);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Reacts according to animId. In case 2, no health gives 3, chasing resumes walking with 11,
     * and otherwise 5. Case 3 starts the three-second countdown checked in update, and counts 4
     * only for uncaptured dolls.
     */
    public final void onAnimationEnd() {
        switch (this.animId) {
            case 2: {
                if (super.health <= 0) {
                    this.activate(3);
                }
                else if (this.chasing) {
                    this.activate(11);
                    this.walking = true;
                }
                else {
                    this.activate(5);
                }
                break;
            }
            case 3: {
                this.activate(4);
                // deadline is the field that update polls while animId is 4.
                this.deadline = System.currentTimeMillis() + 3000L;
                if (!this.chasing) {
                    GameObject.world.incrementCounter((byte)4);
                }
                break;
            }
        }
    }

    /**
     * Ignored once defeated. Each contact subtracts damage and stops walking. At zero or less
     * health, event 8 is reported once. With the default health 1, any positive damage ends it.
     */
    public final void onContact(final GameObject source, final short damage) {
        if (this.defeated) {
            return;
        }
        super.health -= (short)damage;
        // Animation 2 plays on each counted hit; when it ends, onAnimationEnd picks 3, 11 or 5
        // from the health left and chasing.
        this.activate(2);
        this.walking = false;
        if (super.health > 0) {
            return;
        }
        this.defeated = true;
        GameController.instance.onObjectEvent(this, (byte)8);
    }

    /**
     * Turns the doll toward the active player and speeds it up: health 6 survives five 1-point
     * hits, and stepX 5 moves it 5 pixels a frame. walking is left as it is, and a player at the
     * same x leaves the direction unchanged.
     */
    public final void startChase() {
        final Hero hero = (Hero)GameObject.world.objectLists[2][GameObject.world.activePlayerIndex];
        super.health = 6;
        this.chasing = true;
        this.activate(11);
        this.stepX = 5;
        // Player is to the left
        if (hero.offsetX < this.offsetX && !this.hasFlag(1)) {
            this.removeFlag(2);
            this.addFlag(1);
        }
        // Player is to the right
        else if (hero.offsetX > this.offsetX && !this.hasFlag(2)) {
            this.removeFlag(1);
            this.addFlag(2);
        }
    }

    public final void hideHover() {
        // A dead doll stays hovered, as explode set it.
        if (this.dead) {
            return;
        }
        this.hovered = false;
    }

    public final void showHover() {
        if (this.hovered) {
            return;
        }
        this.hovered = true;
    }

    public final void explode() {
// Has exploded
        if (this.dead) {
            return;
        }
        // With the silhouette gone, the dead branch of paint draws the shadow and the doll itself.
        this.hovered = true;
        this.dead = true;
        if (this.silhouette != null) {
            this.silhouette.releaseSprites();
            this.silhouette = null;
        }
    }

    public final void releaseSprites() {
        super.releaseSprites();
// Releases the extra sprite and the shadow
        if (this.silhouette != null) {
            this.silhouette.releaseSprites();
            // Each reference is nulled after release, so a second call does not release it again.
            this.silhouette = null;
        }
        if (this.shadow != null) {
            this.shadow.releaseSprites();
            this.shadow = null;
        }
    }
}
