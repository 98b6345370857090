import java.io.DataInputStream;

public final class Trigger extends Actor {
   public GameObject target;
   private boolean active2 = false;
   private boolean triggered = false;

   public Trigger(short left, short top) {
      super((byte)14, left, top);
      this.target = null;
   }

   public final void loadExtra(DataInputStream s, GameObject[] world) {
      try {
         short targetId;
         // A first byte of 255 means no target, and no second byte is read. Otherwise the two
         // bytes form a big-endian index, so 1 and 44 give 300.
         if ((targetId = (short)(s.read() & 255)) != 255) {
            this.target = world[(short)((targetId << 8) + s.read())];
         }

         this.triggered = s.readByte() == 1;
      } catch (Exception e) {
      }

   }

   public final void fire() {
      if (!this.active2) {
         this.active2 = true;
         this.place(0, this.active2?1:0);
         if (this.target != null) {
            boolean found = false;

            // The target is acted on only while an object with its targetId is still in
            // objectLists[0]; the pull is reported either way.
            for(int i = 0; i < GameObject.world.objectCounts[0]; ++i) {
               if (GameObject.world.objectLists[0][i].targetId == this.target.targetId) {
                  found = true;
                  break;
               }
            }

            if (found && this.triggered) {
               ((Trap)this.target).markPursuing();
            } else if (found) {
               ((Trap)this.target).hitBy((GameObject)null, false);
            }
         }

         GameController.instance.onActorEvent(this, (byte)10);
      }
   }

   public final boolean handleMessage(int id, Action caller) {
      // Saves active2 in slot id as {targetId, 0 or 1}. onStep restores it only when the slot
      // carries this targetId.
      GameObject.world.savedStates[id] = new short[2];
      GameObject.world.savedStates[id][0] = this.targetId;
      GameObject.world.savedStates[id][1] = (short)(this.active2?1:0);
      return true;
   }

   public final void onStep(int id) {
      if (GameObject.world.savedStates[id][0] == this.targetId) {
         this.active2 = GameObject.world.savedStates[id][1] == 1;
      }
   }
}
