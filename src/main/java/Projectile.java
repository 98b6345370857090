import javax.microedition.lcdui.Graphics;

public final class Projectile extends GameObject {
	
	/**
	 * Shared lifetime limit in steps of 15; the GameCanvas constructor sets it to the screen width.
	 */
	public static short maxTravel = -1;
	
	public Creature owner = null;;
	public byte kind = -1;
	private short travelled;
	private short visibleFrom;

    public Projectile( Creature owner, short x, short y, byte kind, short visibleFrom, byte side ){
    	super( (byte) 100, x, y );
		
		this.owner = owner;
		
    	travelled = 0;
		this.kind = kind;
		this.visibleFrom = visibleFrom;
		
		int offset = 0;
		switch( kind ){
		case 2:
		case 6:
			offset = 0;
			break;
			
		case 3:
		case 5:
			offset = 1;
			break;
			
		case 1:
		case 7:
			offset = 2;
			break;
		}
		// Frame is 0 to 2 by kind, plus 3 when side is nonzero; kind 2 with side 1 gives frame 3.
		activate( offset + (side == 0? 0 : 3) );
		
		switch( kind ){
		case 7:
		case 6:
		case 5:
			facing = 2;
			break;
		}
    }
    
    public final void update(){
    	switch( kind ){
    	case 2:
    		offsetX += 15;
    		break;
    	
    	case 6:
    		offsetX -= 15;
    		break;
    	}
    	
        travelled += 15;
		if( travelled > maxTravel || !world.canSpawnAt( this ) ){
			world.notifyCollisions( this );
			world.removeObject( this, (byte) 5 );
		}
    }
    
    public final void paint( Graphics g ){
    	// Nothing is drawn until travelled reaches visibleFrom, so visibleFrom delays when the projectile
    	// shows.
    	if( travelled < visibleFrom ) return;
    	paintAt( 0, 0 );
    }
}
