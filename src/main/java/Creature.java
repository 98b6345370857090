public class Creature extends GameObject {
	//Health of the creature
	public short health = 0;
	
	//State flags
	public int flags = 0;
	
    public long lastTick = 0;
	public long targetTime = -1, resumeTime = -1;
	public boolean flying = false;
	public boolean attacking = false;
	public boolean dying = false;
	public GameObject shadow = null;
	public boolean paused = false;
	// horizontal step in pixels per update, negative to the left
	public byte collisionGroup = 0;
	public Creature(byte type, short ofx, short ofy){
			super(type, ofx, ofy);
		shadow = new GameObject(68);
	}
	
	/**
	 * Bits 1 and 2 report event 5 to the controller only when they were not already set. Flag 1
	 * sets blendMode 2, which mirrors the bounds in getBounds, and flag 2 sets blendMode 3.
	 */
	public final void addFlag(int f){
		if ((f & 3) != 0){
			if ((flags & f) == 0 ){
				GameController.instance.onObjectEvent(this, (byte)5);
			}
			if (f == 1) super.blendMode = 2;
			else if (f == 2) super.blendMode = 3;
		}
		flags|=f;
	}
	public final void removeFlag(int f){
		if((flags & f) > 0){
			flags^=f;
		}
	}
	public final boolean hasFlag(int f){
		if((flags & f) > 0){
			return true;
		}
		return false;
	}
	
	public void update(){
		
	}
	
	public short getLimit(){
		return -1;
	}
	
	public void onContact(GameObject creature, short distance){
		
	}
	
	public final boolean collidesWith(Projectile proj){
		//Only projectiles at least 15 pixels above the creature can hit it
		if(proj.offsetY > offsetY - 15)
			return false;
		return overlapsRect(proj.offsetX-4, proj.offsetY-2, 9, 5);

	}


	public short getSpeed(){
		return -1;
	}

}
