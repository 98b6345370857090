import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Stage extends Actor {
   private byte state = 0;
   private Stage parent = null;
   private Stage previous = null;
   public Vector children = null;

   public Stage(short left, short top) {
      super((byte)20, left, top);
   }

   private void requestStart() {
      if (this.state == 0) {
         this.state = 1;
         this.activate(2);
      }
   }

   public final void complete() {
      if (this.state == 2) {
         this.state = 3;
         this.activate(3);
      }
   }

   public final void setParent(Stage value) {
      this.parent = value;
      this.requestStart();
   }

   /**
    * Moves the hero vector itself, not a copy, and leaves the caller with null.
    */
   private void takeChildren(Stage caller) {
      this.previous = caller;
      this.children = caller.children;
      caller.children = null;
      this.requestStart();
   }

   public final boolean isIdle() {
      boolean result = false;
      if (this.state == 0) {
         result = true;
      }

      return result;
   }

   /**
    * States cycle 0 to 1 on a start request, 1 to 2 here, 2 to 3 on complete(), and 3 back to 0
    * here.
    */
   public final void onAnimationEnd() {
      int i;
      switch(this.state) {
      case 1:
         this.state = 2;
         if (this.parent != null) {
            GameObject.world.onStageEvent(this, (byte)17);
         } else if (this.previous != null) {
            GameObject.world.onStageEvent(this, (byte)18);
            GameObject.world.triggerNearbyInteractions(GameObject.world.objectLists[2][GameObject.world.activePlayerIndex]);
            this.previous = null;
         }
         break;
      case 3:
         this.state = 0;
         // A stage that completes with no hero aboard does not leave.
         if (this.parent != null && this.children == null) {
            this.parent = null;
         }
         if (this.parent != null) {
            // Heroes are pointed at the parent and moved to its offsetY before the vector is
            // handed over.
            for(i = 0; i < this.children.size(); ++i) {
               Hero hero = (Hero)this.children.elementAt(i);
               GameObject obj = hero;
               hero.target = this.parent;
               obj.offsetY = this.parent.offsetY;
            }

            this.parent.takeChildren(this);
            GameObject.world.focusOnLift(this.parent);
            this.parent = null;
         }
      }

   }

   public final void addChild(Hero c) {
      if (this.children == null) {
         this.children = new Vector();
      }

      this.children.addElement(c);
   }

   public final void removeChild(Hero c) {
      this.children.removeElement(c);
      // Removing the last hero drops the vector and completes the stage.
      if (this.children.isEmpty()) {
         this.children = null;
         this.complete();
      }

   }

   public final void paint(Graphics g) {
      if (this.visible) {
         // Heroes are painted first so the stage's own image draws over them.
         if (this.children != null) {
            for(int i = 0; i < this.children.size(); ++i) {
               ((Hero)this.children.elementAt(i)).paint(g);
            }
         }

         super.paint(g);
      }
   }
}
