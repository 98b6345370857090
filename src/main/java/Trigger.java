import java.io.DataInputStream;

public final class Trigger extends Actor {
   public GameObject target;
   private boolean pulled = false;
   private boolean pursues = false;

   public Trigger(short left, short top) {
      super((byte)14, left, top);
      this.target = null;
   }

   public final void loadExtra(DataInputStream s, GameObject[] objects) {
      try {
         short highByte;
         // A first byte of 255 means no target, and no second byte is read. Otherwise the two
         // bytes form a big-endian index, so 1 and 44 give 300.
         if ((highByte = (short)(s.read() & 255)) != 255) {
            this.target = objects[(short)((highByte << 8) + s.read())];
         }

         this.pursues = s.readByte() == 1;
      } catch (Exception e) {
      }

   }

   public final void fire() {
      if (!this.pulled) {
         this.pulled = true;
         this.place(0, this.pulled?1:0);
         if (this.target != null) {
            boolean found = false;

            // The target is acted on only while an object with its objectId is still in
            // objectLists[0]; the pull is reported either way.
            for(int i = 0; i < GameObject.world.objectCounts[0]; ++i) {
               if (GameObject.world.objectLists[0][i].objectId == this.target.objectId) {
                  found = true;
                  break;
               }
            }

            if (found && this.pursues) {
               ((Trap)this.target).markPursuing();
            } else if (found) {
               ((Trap)this.target).hitBy(null, false);
            }
         }

         GameController.instance.onActorEvent(this, (byte)10);
      }
   }

   public final boolean saveState(int id, Action caller) {
      // Saves pulled in slot id as {objectId, 0 or 1}. restoreState restores it only when the slot
      // carries this objectId.
      GameObject.world.savedStates[id] = new short[2];
      GameObject.world.savedStates[id][0] = this.objectId;
      GameObject.world.savedStates[id][1] = (short)(this.pulled?1:0);
      return true;
   }

   public final void restoreState(int id) {
      if (GameObject.world.savedStates[id][0] == this.objectId) {
         this.pulled = GameObject.world.savedStates[id][1] == 1;
      }
   }
}
