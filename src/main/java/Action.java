/*
 * Loads a scripted level event from a binary record and runs it as one step in a chain of such
 * events: messages, input masks, a cutscene, path restarts, a timer, exit opening and random chase
 * bursts. loadExtra reads the type-specific fields and links the event to an earlier one through
 * chainPrev. A chained event adds itself to that earlier event's waiters vector. execute runs an
 * event only once its predecessor is done or is of type 8, then sets done. It either marks the
 * event finished or leaves it as the world's activeTrigger, so that later execute calls hand
 * control to the queued waiters one at a time.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Action extends GameObject {
   /**
    * Set once the event's effect has run; types 5 and 7 are done from load. A done event stays
    * unfinished while waiters remain to be handed over.
    */
   public boolean done = false;
   public byte actionType = 0;
   /**
    * Objects taken by index from the level's object array. Trap targets record this event as owner
    * (types 3, 4, 14) or holder (types 13, 15).
    */
   public GameObject[] targets = null;
   public byte messageId = -1;
   /**
    * Stored as the read byte minus one, so a record byte of 0 becomes -1.
    */
   public byte slot = -1;
   public byte flags = 0;
   public byte mode = 0;
   /**
    * Bits 1 and 2 also clear the matching intent on the calling Hero wherever the mask is applied.
    */
   public short inputMask = 0;
   /**
    * Only types 3, 4 and 14 read it; trigger does nothing unless it is -1.
    */
   public byte linkId = -1;
   /**
    * The event this one waits on; execute proceeds only when it is done or of type 8.
    */
   public Action chainPrev = null;
   public boolean chained = false;
   public byte repeatCount = 0;
   /**
    * Counts advance calls since the last chase of a type 10 event.
    */
   private byte tick = 0;
   public byte minTicks = 0;
   public byte maxTicks = 0;
   public byte count = 0;
   /**
    * Successor events registered by addWaiter in load order; null, not empty, when there are none,
    * which is what hasWaiters and execute test.
    */
   public Vector waiters = null;
   public boolean finished = false;

   public Action(short left, short top) {
      super((byte)21, left, top);
      super.collidable = false;
      this.place(0, 0);
   }

   /**
    * actionType selects the record layout. Every record then ends with a two-byte chain index and a
    * chained byte, read at the bottom.
    */
   public final void loadExtra(DataInputStream in, GameObject[] array) {
      // A read failure or an index past the array is caught here, leaving the fields already set.
      try {
         this.actionType = (byte)(in.read() & 255);
         int targetCount;
         int index;
         short idx;
         switch(this.actionType) {
         case 2:
            // A first byte of 255 means no target; otherwise it is the high byte of the index, so
            // bytes 1 then 2 give index 258.
            if ((index = in.read() & 255) != 255) {
               this.targets = new GameObject[1];
               idx = (short)((index << 8) + in.read());
               this.targets[0] = array[idx];
            }

            // The trailing byte is read only to keep the stream in step with the record layout.
            in.read();
            break;
         case 3:
         case 4:
         case 14:
            this.messageId = (byte)(in.read() & 255);
            this.slot = (byte)((in.read() & 255) - 1);
            this.flags = (byte)(in.read() & 255);
            this.mode = (byte)(in.read() & 255);
            this.inputMask = (short)(in.read() & 255);
            // The count goes through a signed byte, so record values above 127 turn negative and
            // no targets are read.
            if ((targetCount = (byte)(in.read() & 255)) > 0) {
               this.targets = new GameObject[targetCount];

               for(index = 0; index < targetCount; ++index) {
                  idx = (short)((in.read() << 8) + in.read());
                  this.targets[index] = array[idx];
                  if (array[idx] != null && array[idx].type == 2) {
                     ((Trap)array[idx]).owner = this;
                  }
               }
            }

            this.linkId = in.readByte();
            break;
         case 5:
            // Done and finished from load, so execute never runs a type 5 or 7 event. Type 7 is
            // used through accepts as a list of targets.
            this.done = true;
            this.finished = true;
            break;
         case 6:
         case 8:
         default:
            break;
         case 7:
            this.done = true;
            this.finished = true;
            if ((targetCount = (byte)(in.read() & 255)) > 0) {
               this.targets = new GameObject[targetCount];

               for(index = 0; index < targetCount; ++index) {
                  idx = (short)((in.read() << 8) + in.read());
                  this.targets[index] = array[idx];
               }
            }

            this.repeatCount = (byte)(in.read() & 255);
            break;
         case 9:
            this.messageId = (byte)(in.read() & 255);
            this.slot = (byte)((in.read() & 255) - 1);
            this.flags = (byte)(in.read() & 255);
            break;
         case 10:
            // Raw bytes used by advance: minTicks and maxTicks bound the chase timing, and count
            // is the number of chases.
            this.minTicks = (byte)in.read();
            this.maxTicks = (byte)in.read();
            this.count = (byte)in.read();
            break;
         case 11:
            // The two bytes are cast to short, so 0xFFFF reads as -1 and means no target.
            if ((index = (short)((in.read() << 8) + in.read())) != -1) {
               this.targets = new GameObject[1];
               this.targets[0] = array[index];
            }

            in.read();
            break;
         case 12:
            // The counter byte is consumed only when goalType is 5; otherwise the counter becomes
            // -1 and no byte is read.
            if (GameObject.world.goalType == 5) {
               GameObject.world.goalCounter = (short)in.read();
            } else {
               GameObject.world.goalCounter = -1;
            }
            break;
         case 13:
         case 15:
            this.inputMask = (short)(in.read() & 255);
            if ((targetCount = (byte)(in.read() & 255)) > 0) {
               this.targets = new GameObject[targetCount];

               for(index = 0; index < targetCount; ++index) {
                  idx = (short)((in.read() << 8) + in.read());
                  this.targets[index] = array[idx];
                  if (array[idx].type == 2) {
                     ((Trap)array[idx]).holder = this;
                  }
               }
            }
         }

         // The chain index, with 0xFFFF read as -1 for none. A type 5 event also points its
         // predecessor back at itself.
         if ((index = (short)((in.read() << 8) + in.read())) != -1) {
            this.chainPrev = (Action)array[index];
            if (this.actionType == 5) {
               ((Action)array[index]).chainPrev = this;
            }
         }

         // Only the lowest bit counts. A chained event with a predecessor is queued on that
         // predecessor's waiters.
         this.chained = (in.read() & 1) > 0;
         if (this.chainPrev != null && this.chained) {
            this.chainPrev.addWaiter(this);
         }
      } catch (Exception e) {
      }

   }

   /**
    * Queue order is the order in which execute later hands control to waiters.
    */
   private void addWaiter(Action item) {
      if (this.waiters == null) {
         this.waiters = new Vector();
      }

      this.waiters.addElement(item);
   }

   /**
    * Applies only the input part of an event, then marks it done and pushes every waiter: types 3
    * and 9 go through trigger with the same caller, all others through execute(null). It is
    * skipped when the event is finished, has a linkId, or has a Trap as its first target.
    */
   public final void trigger(GameObject caller) {
      if (!this.finished && this.linkId == -1 && (this.targets == null || this.targets[0].type != 2)) {
         if (this.inputMask != 0) {
            GameObject.world.setInputMask(this.inputMask, (this.flags & 8) > 0);
            // caller is cast to Hero, so it must be a Hero whenever mask bit 1 or 2 is set.
            if ((this.inputMask & 1) > 0) {
               ((Hero)caller).clearIntent(1);
            }

            if ((this.inputMask & 2) > 0) {
               ((Hero)caller).clearIntent(2);
            }
         } else {
            // With no mask, the world recomputes input itself.
            GameObject.world.refreshInput();
         }

         this.done = true;
         if (this.waiters != null) {
            for(int i = 0; i < this.waiters.size(); ++i) {
               Action act;
               if ((act = (Action)this.waiters.elementAt(i)).actionType != 3 && act.actionType != 9) {
                  act.execute(null);
               } else {
                  act.trigger(caller);
               }
            }
         }

         // finished is set even when waiters exist, because they were all run in the loop above.
         this.finished = true;
      }
   }

   /**
    * Returns false when blocked by an unfinished predecessor, when already done and finished, or
    * for a type 3 event whose targets are all dead. Otherwise returns true. The first successful
    * call performs the type's effect. Later calls on a done event pop and run one waiter each.
    */
   public final boolean execute(GameObject caller) {
      if ((!this.done || !this.finished) && (this.chainPrev == null || this.chainPrev.actionType == 8 || this.chainPrev.done)) {
         // Cleared on every run and set again at the end only if waiters remain to be handed over.
         GameObject.world.activeTrigger = null;
         Action act;
         int deadCount;
         if (!this.done) {
            switch(this.actionType) {
            case 3:
            case 4:
            case 14:
               // A type 3 event is dropped when every target is a Walker (type 8) with health at
               // or below 0. With 2 of 2 dead it becomes done, returns false, and shows nothing.
               deadCount = 0;
               int i;
               if (this.actionType == 3 && this.targets != null) {
                  for(i = 0; i < this.targets.length; ++i) {
                     if (this.targets[i].type == 8 && ((Walker)this.targets[i]).health <= 0) {
                        ++deadCount;
                     }
                  }

                  if (deadCount == this.targets.length) {
                     this.done = true;
                     return false;
                  }
               }

               if (this.messageId != -1) {
                  // Flag bits 1 and 2 become the two boolean options of showMessage.
                  GameObject.world.showMessage(GameController.messageLines[this.messageId], this.slot, (byte)1, (this.flags & 1) > 0, (this.flags & 2) > 0);
                  // Message 6 also sets bit 16 in blockedKeyMask before input is refreshed.
                  if (this.messageId == 6) {
                     GameObject.world.blockedKeyMask |= 16;
                     GameObject.world.refreshInput();
                  }
               } else {
                  // With no message, flag bit 8 locks controls and restricts the allowed keys to
                  // inputMask.
                  GameObject.world.controlsLocked = (this.flags & 8) > 0;
                  if (GameObject.world.controlsLocked) {
                     GameObject.world.allowedKeyMask = this.inputMask;
                  }
               }

               // A nonzero mode applies powerups and moves hintState from -1 to 1. Zero resets
               // hintMode.
               if (this.mode != 0) {
                  GameObject.world.applyPowerups(this.mode);
                  if (GameObject.world.hintState == -1) {
                     GameObject.world.hintState = 1;
                  }
               } else {
                  GameObject.world.hintMode = 0;
               }

               if (this.inputMask != 0) {
                  GameObject.world.setInputMask(this.inputMask, (this.flags & 8) > 0);
                  if ((this.inputMask & 1) > 0) {
                     ((Hero)caller).clearIntent(1);
                  }

                  if ((this.inputMask & 2) > 0) {
                     ((Hero)caller).clearIntent(2);
                  }
               } else {
                  GameObject.world.controlsLocked = (this.flags & 8) > 0;
                  GameObject.world.refreshInput();
               }

               // Type 14 shows the right key and sets the world to wait for a choice.
               if (this.actionType == 14) {
                  GameObject.world.rightKeyHidden = false;
                  GameObject.world.waitingChoice = true;
               }
               break;
            default:
               break;
            case 6:
               // done is set before restartPath, which receives this event.
               this.done = true;
               GameObject.world.restartPath(this);
               break;
            case 9:
               // The cutscene runs once, in game state 9. The image name uses chapter + 1, so
               // chapter 0 loads "/cutscene_lvl01.png". A failed load keeps the previous image.
               // The message below is shown either way.
               if (GameObject.world.gameState == 9 && !GameObject.world.cutsceneShown) {
                  GameObject.world.closeMessage(true);
                  GameObject.world.canvas.transition(false);
                  GameObject.world.pendingCutscene = null;
                  GameObject.world.cutsceneShown = true;

                  try {
                     GameObject.world.cutsceneImage = Image.createImage("/cutscene_lvl0" + (GameObject.world.chapter + 1) + ".png");
                  } catch (Exception e) {
                  }

                  GameCanvas.instance.transition(true);
               }

               GameObject.world.showMessage(GameController.messageLines[this.messageId], this.slot, (byte)1, (this.flags & 1) > 0, (this.flags & 2) > 0);
               break;
            case 11:
               // With waiters, only the first runs, at once with the same caller, and the whole
               // queue is then dropped.
               GameObject.world.rebuildFollowers();
               if (this.waiters == null) {
                  this.finished = true;
               } else {
                  this.done = true;
                  ((Action)this.waiters.elementAt(0)).execute(caller);
                  this.waiters.removeAllElements();
                  this.waiters = null;
                  this.finished = true;
               }
               break;
            case 12:
               GameObject.world.exitOpen = true;
               break;
            case 13:
               GameObject.world.timerRunning = true;
               GameObject.world.lastTickMillis = System.currentTimeMillis();
               GameObject.world.accumulatedTime = 0L;
               if (this.inputMask != 0) {
                  GameObject.world.setInputMask(this.inputMask, (this.flags & 8) > 0);
                  if ((this.inputMask & 1) > 0) {
                     ((Hero)caller).clearIntent(1);
                  }

                  if ((this.inputMask & 2) > 0) {
                     ((Hero)caller).clearIntent(2);
                  }
               } else {
                  GameObject.world.refreshInput();
               }
               break;
            case 15:
               GameObject.world.showEnding();
            }

            // Shared ending for every type. With no waiters the event is finished now. Otherwise
            // it becomes the world's activeTrigger, so a later execute call hands over to a
            // waiter.
            this.done = true;
            if (this.waiters == null) {
               this.finished = true;
            } else {
               GameObject.world.activeTrigger = this;
            }

            // Flag bit 4 sets exitOpen for every type except 12, so the exit that type 12 just
            // opened is not closed again.
            if (this.actionType != 12) {
               GameObject.world.exitOpen = (this.flags & 4) > 0;
            }
         } else if (this.waiters != null) {
            // The handover pops the first waiter and runs it. With two waiters, the first call
            // leaves one (finished false) and the second empties the queue (finished true).
            act = (Action)this.waiters.elementAt(0);
            this.waiters.removeElementAt(0);
            this.finished = this.waiters.size() == 0;
            act.execute(caller);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * A hero is done with the trap of this action: it no longer waits on it and the world forgets
    * the action. The queued actions stay for the action's own runs.
    */
   public final void clearWaiter(GameObject caller) {
      if (this.waiters != null) {
         this.waiters.removeElement(caller);
      }

      GameObject.world.pendingTrigger = null;
   }

   public final boolean hasWaiters() {
      return this.waiters != null;
   }

   /**
    * Types 5, 6 and 9 report fixed packed values instead of the object's own bounds.
    */
   public final int getBounds() {
      switch(this.actionType) {
      case 5:
         return -335730682;
      case 6:
      case 9:
         return -85849570;
      default:
         return super.getBounds();
      }
   }

   public final boolean overlapsRect(int x, int y, int width, int height) {
      // A chained event never reports overlap. Others test a band 5 pixels tall starting 3 above
      // the rectangle's bottom; y 10 with height 20 tests rows 27 to 32.
      if (this.chainPrev != null && this.chained) {
         return false;
      } else {
         return super.overlapsRect(x, y + height - 3, width, 5);
      }
   }

   public final void update() {
      if (this.done) {
         ;
      }
   }

   /**
    * Saves done in slot id. restoreState restores it only for a matching objectId.
    */
   public final boolean saveState(int id, Action caller) {
      // A new two-element array is stored in the slot on each save.
      GameObject.world.savedStates[id] = new short[2];
      GameObject.world.savedStates[id][0] = this.objectId;
      GameObject.world.savedStates[id][1] = (short)(this.done?1:0);
      return true;
   }

   public final void restoreState(int id) {
      if (GameObject.world.savedStates[id][0] == this.objectId) {
         this.done = GameObject.world.savedStates[id][1] == 1;
      }
   }

   /**
    * True only for a type 7 event with at least one target, when the item is among them.
    */
   public final boolean accepts(Creature item) {
      boolean result = false;
      if (this.actionType == 7 && this.targets != null && this.targets.length != 0) {
         result = this.containsTarget(item);
      }

      return result;
   }

   /**
    * For a type 10 event with chases left, each call increments tick. Reaching maxTicks forces a
    * chase. From minTicks up to maxTicks - 1, a chase also happens when randomUpTo(20) exceeds 15.
    * With min 3 and max 6, ticks 3 to 5 are random and tick 6 is forced.
    */
   public final void advance(Doll c) {
      if (this.actionType == 10 && this.count > 0 && !this.done) {
         boolean result = false;
         ++this.tick;
         if (this.tick >= this.maxTicks) {
            result = true;
         }

         if (this.tick >= this.minTicks && this.tick < this.maxTicks) {
            if (GameUtil.randomUpTo(20) > 15) {
               result = true;
            }
         }

         // A chase resets tick and spends one count. At zero the event is done and becomes the
         // world's activeTrigger.
         if (result) {
            --this.count;
            this.tick = 0;
            c.startChase();
            if (this.count == 0) {
               this.done = true;
               GameObject.world.activeTrigger = this;
            }

            // With no waiters, finished is set after the first chase, while chases may still
            // remain.
            if (this.waiters == null) {
               this.finished = true;
            }
         }
      }

   }

   /**
    * Linear search by identity; targets must be non-null.
    */
   public final boolean containsTarget(GameObject item) {
      boolean result = false;

      for(int i = 0; i < this.targets.length; ++i) {
         if (this.targets[i] == item) {
            result = true;
            break;
         }
      }

      return result;
   }

   public final boolean overlapsObject(GameObject obj) {
      boolean result = false;
      if (this.actionType == 8) {
         // Type 8 uses a 10 by 10 box centred on its offsetX and offsetY instead of its normal
         // bounds.
         result = obj.overlapsRect(this.offsetX - 5, this.offsetY - 5, 10, 10);
      } else {
         result = super.overlapsObject(obj);
      }

      return result;
   }
}
