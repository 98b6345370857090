/*
 * Implements the non-hero map objects. The constructor and loadExtra set each type's collision,
 * animation and frame. update runs once per tick and handles falling, the type 44 timer and the
 * type 17 walking arc. Positions change through move, walk and snapToGround, and after a landing
 * or move the actor is handed back to GameController.addObject with small list codes. saveState
 * and restoreState share world.savedStates slots keyed by objectId, and onAnimationEnd re-files
 * type 44 and removes type 101 once their animation finishes.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Map object whose behaviour is chosen by type. fallSpeed is the falling speed, and 0 means resting.
 */
public class Actor extends GameObject {
	
	/**
	 * Cycle index fed to walk; it advances once per update while walking and is reset by stop and
	 * initFrom.
	 */
	public	byte		stepCounter;
	private boolean		stopped;
	/**
	 * Bit 4 enables walking, bit 8 walks left (otherwise bit 16 is set and it walks right), bit
	 * 0x20 marks a following actor.
	 */
	public	byte		flags;
	/**
	 * One-element array holding an expiry time in ms; null means no timer is running.
	 */
	public	long[]		timeout;
	public	boolean		hidden;
	

	public	Actor( byte type, short x, short y ) {

		super(type, x, y);

		stepCounter = 0;
		stopped = false;
		flags = 0;
		timeout = null;
		hidden = false;

		place(0, 0);
		
		// Listed types do not block other objects, and some also start an animation. Unlisted
		// types keep the collidable value set by the superclass.
		switch(type){
			case 3:
			case 4:
			case 6:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 18:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
				
				collidable = false;
			break;

			case 5:
			case 7:
			case 15:
			case 19:
			case 27:
			case 41:
			case 42:
			case 45:
				
				activate( 0 );
				collidable = false;
			break;

			case 17:
				collidable = false;
				activate( 1 );
			break;

			case 20:
				collidable = false;
			break;

			case 22:

				activate( 1 );
				collidable = false;
			break;

			case 24:
			case 25:
			case 26:
			case 30:
			case 31:
			case 43:
			case 46:
			case 47:
				
				collidable = false;
			break;

			case 29:
				collidable = false;
				activate( 0 );
			break;

			case 101:
				collidable = false;
				activate( 0 );
			break;

			default:
			break;
		}

		fallSpeed = 0;
		
		// The overlay sprite lives on world and is shared by all type 44 actors, so only the first
		// one creates it.
		if( type == 44 && world.overlaySprite == null )
			world.overlaySprite = new GameObject(19);
	}
	
	
	public				void paint( Graphics g ){
		paintAt(0, type == 1 ? -3 : 0);
		
		// The overlay is drawn only while the startTimer deadline is still ahead.
		if( type == 44 && timeout != null && timeout[0] > System.currentTimeMillis() ) {
			world.overlaySprite.place(0, 2);
			world.overlaySprite.paintAt(offsetX, offsetY);
		}
	}


	public boolean	isFollowing(){

		if (type == 17 && (flags & 0x20) > 0)
			return true;

		return false;
	}


	public 				void update() {

		// getBounds packs the hitbox as signed x offset, signed y offset, width and height, one
		// byte each from the top. The byte casts keep negative offsets. For 0xFEF81020 this gives
		// hX = offsetX - 2, hY = offsetY - 8, 16 wide and 32 high.
		int bounds = getBounds();
		int hX = offsetX + (byte)( ( bounds & 0xFF000000 ) >> 24 );
		int hY = offsetY + (byte)( ( bounds & 0x00FF0000 ) >> 16 );
		int hW = (bounds & 0xFF00) >> 8;
		int hH = bounds & 0xFF;

		if (type == 44) {
			
			// Type 44 always returns before the falling code. It fires once its timer expires, and
			// with animId 1 it only renders.
			if( animId != 1 ) {

				if( timeout != null && timeout[0] < System.currentTimeMillis() ) {
					// activate, bounce sound
					activate(1);
					SoundManager.play(3, 1);
					return;
				}
			}
			else
				stepAnimation();

			return;
		}


		// While falling, the actor drops if its hitbox, shrunk by one pixel, fits there. Speed
		// grows by 2 per tick and caps at 14: from 2 it goes 4, 6, …, 14, then 14 + 2 is not below
		// 16.
		if (fallSpeed > 0)	{

			if (offsetY < GameController.instance.tileMap.heightPx && GameController.instance.canPlace(this, hX, hY + fallSpeed, hW - 1, hH - 1, true))	{
				// drop through
				move(0, fallSpeed);

				if (fallSpeed + 2 < 16)
					fallSpeed += 2;
			} else	{

				//snap to ground
				GameController.instance.snapToGround(this);
				// Landing ends the fall, and the actor is handed to addObject with codes 0, 4 and
				// 11.
				fallSpeed = 0;
				GameController.instance.addObject(this, (byte)0);
				GameController.instance.addObject(this, (byte)4);
				GameController.instance.addObject(this, (byte)11);

			}
		}


		// Non-44 types advance their animation every tick, whether falling or not.
		stepAnimation();

		switch (type){

			case 17:

				// Type 17 walks only after initFrom set bit 4. Once stopped, it re-submits itself
				// with code 3 every tick instead of moving.
				if ( (flags & 4) == 0) return;

				if (stopped) {

					GameController.instance.addObject(this, (byte)3);
					return;
				}

				walk(stepCounter++);
			break;

			default:
			break;
		}
	}
	
	
	public			final	void move( int dX, int dY ) {

		short oX = offsetX;
		short oY = offsetY;


		// Each axis is clamped to 0..map width or height in pixels, so a move past an edge is cut
		// short rather than refused.
		offsetX += dX;

		if (offsetX < 0)
			offsetX = 0;
		else if (offsetX > GameController.instance.tileMap.widthPx)
			offsetX = GameController.instance.tileMap.widthPx;

		offsetY += dY;

		if (offsetY < 0)
			offsetY = 0;
		else if (offsetY > GameController.instance.tileMap.heightPx)
			offsetY = GameController.instance.tileMap.heightPx;

		if (offsetX != oX || offsetY != oY)	{

			GameController.instance.addObject(this, (byte)0);

			// A resting actor that moved sideways starts a fall at speed 2 when its full hitbox
			// fits 2 px lower, and update carries that fall on.
			if (fallSpeed == 0)	{
				// check if suddenly segment got free

				if (offsetX != oX)	{

					int bounds = getBounds();
					int hX = offsetX + (byte)( ( bounds & 0xFF000000 ) >> 24 );
					int hY = offsetY + (byte)( ( bounds & 0x00FF0000 ) >> 16 );
					int hW = (bounds & 0xFF00) >> 8;
					int hH = bounds & 0xFF;

					if (GameController.instance.canPlace(this, hX, hY + 2, hW, hH, true))
						// slide down to next level
						fallSpeed = 2;
				}
			}
		}

		if (oY != offsetY ) GameController.instance.addObject(this, (byte)4);


	}
	
	
	public			final	void stop() {

		// A second call leaves stepCounter untouched.
		if (stopped)
			return;

		stopped = true;
		stepCounter = 0;
	}
	
	
	public			final		void startTimer() {

		// The timer is only for type 44 and starts once, so later calls do not push the 3000 ms
		// deadline back.
		if (type != 44 || timeout != null)
			return;

		timeout = new long[1];

		timeout[0] = System.currentTimeMillis() + 3000;
	}

	
	public			final		void initFrom(Creature spawn, boolean btSpider) {

		offsetX = spawn.offsetX;
		offsetY = spawn.getLaunchY();

		stepCounter = 0;

		flags = 0;

		// The walk direction comes from the spawn's flag 1: set gives bit 8 (left), clear gives
		// bit 16.
		flags |= spawn.hasFlag(1) ? 8 : 16;

		flags |= 4;

		// Type 17 always gets 0x20 here, so isFollowing is true for every type 17 started through
		// initFrom.
		if (btSpider || type == 17) flags |= 0x20;
		activate(0);
	}
	
	
	public static		boolean isPickable( GameObject object ) {

		// Types 15 and 45 are pickable, and so is type 17 while its walking bit 4 is clear. The
		// cast to Actor is only reached for type 17.
		if (object.type != 15 && (object.type != 17 || (((Actor)object).flags & 4) != 0) && object.type != 45)
			return false;

		return true;
	}
	
	
	public static		boolean	isPlateType( byte index ) {

		if (index == 1)	return true;
		else return false;
	}
	
	
	public static		boolean isPlate( GameObject object ) {

		if (object.type == 1)	return true;
		else return false;
	}
	
	
	public				void	loadExtra( DataInputStream is, GameObject[] objects ) {

		try{
			// Listed types read one extra byte as their frame, and types 7 and 27 read the
			// animation to start. Other types read nothing, so the stream position depends on
			// type. A read error is printed and the defaults stay.
			switch(type){
				case 3:
				case 9:
				case 20:
				case 25:
				case 26:
				case 30:
				case 31:
				case 37:
				case 38:
				case 39:
				case 46:
				case 47:
					
					place((byte)is.read(), 0);
				break;

				case 7:
				case 27:
					activate((byte)is.read());
				break;
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
	
	
	private				void walk( int cycle ){
		
		// Each cycle the horizontal step shrinks by 5/32 px and the vertical step grows by 1.5 px,
		// so the path arcs down. At cycle 4 the correction terms are 5*4>>5 = 0 and 6*4>>2 = 6.
		int xDif = (17 * GameUtil.cos(4096 / 160) >> 10) - (5 * cycle >> 5);
		int yDif = -(17 * GameUtil.sin(4096 / 160) >> 10) + (6 * cycle >> 2);

		short nX = (short)( offsetX + ((flags & 8) > 0 ? -1 : 1) * xDif );
		short nY = (short)( offsetY + yDif );

		int bounds = getBounds();
		int hX = nX + (byte)( ( bounds & 0xFF000000 ) >> 24 );
		int hY = nY + (byte)( ( bounds & 0x00FF0000 ) >> 16 );
		int hW = (bounds & 0xFF00) >> 8;
		int hH = bounds & 0xFF;

		// if can set here, modify position...
		if (GameController.instance.canPlace(this, hX, hY, hW, hH, true))	{

			offsetX = nX;
			offsetY = nY;

			return;
		}

		// When blocked, the actor lands and its timer is cleared. Type 17 stops walking, while
		// other types go to addObject with code 11.
		GameController.instance.snapToGround(this);

		timeout = null;

		if( type == 17 )
			stop();
		else
			GameController.instance.addObject(this, (byte)11);

	}
	
	
	public				void onAnimationEnd() {

		switch (type)	{

			case 44:
				// Type 44 is moved from list code 0 to code 1 once its animation ends.
				world.addObject(this, (byte)1);
				world.removeObject(this, (byte)0);
			break;

			case 101:
				world.removeObject(this, (byte)6);
			break;
		}
	}
	
	
	public				boolean saveState( int msg, Action action ) {

		switch( type ){
			// linked movables
			case 1:
				
				// Stores this actor's objectId in slot msg. Type 1 also stores its position, which
				// restoreState copies back.
				world.savedStates[ msg ] = new short[3];
				world.savedStates[ msg ][0] = objectId;
				world.savedStates[ msg ][1] = offsetX;
				world.savedStates[ msg ][2] = offsetY;
				return true;	
			// linked states
			case 10:
			case 15:
			case 17:
			case 44:
			case 45:
				
				world.savedStates[ msg ] = new short[1];
				world.savedStates[ msg ][0] = objectId;
				
				return true;
		}
		
		return false;
	}
	
	
	public				void	restoreState( int msg ){
		
		// Expects slot msg to have been filled by saveState. Only the actor whose objectId
		// matches acts on it.
		if( world.savedStates[ msg ][0] != objectId )
			return;
			
		switch( type ){
			// linked movables
			case 1:	
				
				offsetX = world.savedStates[ msg ][1];
				offsetY = world.savedStates[ msg ][2];
			break;
		}
	}


}
