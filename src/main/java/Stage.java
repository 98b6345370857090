/*
 * Moves groups of heroes between linked stages through a four-step cycle: 0 idle, 1 starting, 2
 * running, 3 completing. onAnimationEnd advances the cycle after each animation. setDestination or
 * takeRiders starts an idle stage. complete, also called when the last rider leaves, ends the run.
 * A completing stage with a destination points its riders there and hands its rider vector over.
 * The receiving stage starts, and once running it reports event 18 and triggers interactions near
 * the active hero.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Stage extends Actor {
   private byte state = 0;
   private Stage destination = null;
   private Stage origin = null;
   /**
    * Null when empty. removeRider nulls it and completes the stage on the last removal.
    */
   public Vector riders = null;

   public Stage(short left, short top) {
      super((byte)20, left, top);
   }

   private void requestStart() {
      // Only an idle stage starts, so repeated requests while moving are ignored.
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

   public final void setDestination(Stage value) {
      this.destination = value;
      this.requestStart();
   }

   private void takeRiders(Stage caller) {
      this.origin = caller;
      this.riders = caller.riders;
      caller.riders = null;
      this.requestStart();
   }

   public final boolean isIdle() {
      return this.state == 0;
   }

   public final void onAnimationEnd() {
      int i;
      switch(this.state) {
      case 1:
         this.state = 2;
         if (this.destination != null) {
            // An outgoing stage reports event 17, and an arriving one (with an origin) reports
            // event 18.
            GameObject.world.onStageEvent(this, (byte)17);
         } else if (this.origin != null) {
            GameObject.world.onStageEvent(this, (byte)18);
            GameObject.world.triggerNearbyInteractions(GameObject.world.objectLists[2][GameObject.world.activePlayerIndex]);
            this.origin = null;
         }
         break;
      case 3:
         this.state = 0;
         // A stage that completes with no hero aboard does not leave.
         if (this.destination != null && this.riders == null) {
            this.destination = null;
         }
         if (this.destination != null) {
            // Heroes are pointed at the destination and moved to its offsetY before the vector is
            // handed over.
            for(i = 0; i < this.riders.size(); ++i) {
               Hero hero = (Hero)this.riders.elementAt(i);
               hero.target = this.destination;
               hero.offsetY = this.destination.offsetY;
            }

            // takeRiders sets this stage's riders to null, so this stage ends empty and idle.
            this.destination.takeRiders(this);
            GameObject.world.focusOnLift(this.destination);
            this.destination = null;
         }
      }

   }

   public final void addRider(Hero c) {
      if (this.riders == null) {
         this.riders = new Vector();
      }

      this.riders.addElement(c);
   }

   public final void removeRider(Hero c) {
      // Expects riders to be non-null, so a hero must be added first.
      this.riders.removeElement(c);
      if (this.riders.isEmpty()) {
         this.riders = null;
         this.complete();
      }

   }

   public final void paint(Graphics g) {
      if (this.visible) {
         if (this.riders != null) {
            // Riders are painted first so that the stage is drawn over them.
            for(int i = 0; i < this.riders.size(); ++i) {
               ((Hero)this.riders.elementAt(i)).paint(g);
            }
         }

         super.paint(g);
      }
   }
}
