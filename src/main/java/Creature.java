public class Creature extends GameObject {
	//Health of the creature
	public short health = 0;
	
	//State flags
	public int flags = 0;
	
    public long deadline = 0;
	public long targetTime = -1, resumeTime = -1;
	public boolean defeated = false;
	public boolean attacking = false;
	public boolean moveInProgress = false;
	public GameObject shadow = null;
	public boolean shadowVisible = false;
	// horizontal step in pixels per update, negative to the left
	public byte stepX = 0;
	public Creature(byte type, short ofx, short ofy){
			super(type, ofx, ofy);
		shadow = new GameObject(68);
	}
	
	/**
	 * Bits 1 and 2 report event 5 to the controller only when they were not already set. Flag 1
	 * sets facing 2, which mirrors the bounds in getBounds, and flag 2 sets facing 3.
	 */
	public final void addFlag(int f){
		if ((f & 3) != 0){
			if ((flags & f) == 0 ){
				GameController.instance.onObjectEvent(this, (byte)5);
			}
			if (f == 1) super.facing = 2;
			else if (f == 2) super.facing = 3;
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
	
	public void onContact(GameObject creature, short damage){
		
	}
	
	public final boolean collidesWith(Projectile proj){
		//Only projectiles at least 15 pixels above the creature can hit it
		if(proj.offsetY > offsetY - 15)
			return false;
		return overlapsRect(proj.offsetX-4, proj.offsetY-2, 9, 5);

	}


	public short getLaunchY(){
		return -1;
	}

}
