/*
 * Holds a pixel position, an animation selection and visibility, and leaves stepping and drawing
 * to an Animations instance loaded for a sprite set. Bounds come packed in one int: a signed x
 * offset in the top byte, then the y offset, width and height. The overlap tests unpack these
 * against a rectangle or another object. readObject reads a type byte and two shorts, builds a
 * subclass chosen by type, then lets it read trailing data through loadExtra.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * offsetX/offsetY are the pixel position. animId/frameId are passed to the animation to select what
 * is drawn, and a negative animId keeps stepAnimation from running.
 */
public class GameObject{

	/**
	 * Refreshed from GameCanvas.screenGraphics on every paintAt call.
	 */
	static private Graphics drawGraphics;

	// current animation and frame
	public int animId,frameId;
	
	// position in pixels
	public short offsetX, offsetY;
	
	// visibility
	public boolean active,visible = true;
	// animation
	public byte animTick,animFrame, facing = 3, heldVariant, imageVariant, palette = 0;
	public static GameController world = null;
	public Animations animation;

	static public void setWorld(GameController targetWorld){
		world=targetWorld;
	}

	/**
	 * resetState leaves the object inactive with animId -1, so stepAnimation does nothing until
	 * activate is called.
	 */
	public GameObject(int spriteSet){	
		// Loads variant 0 of the sprite set
		animation = Animations.load(spriteSet, 0);
		heldVariant = 0;
		imageVariant = 0;
		
		resetState();
	}

	public final void resetState(){
		animId=frameId=-1;
		active=false;
	}

	public final void activate(int anim){
		animId = anim;
		frameId = 0;
		animTick=animFrame=0;
		active=true;
	}

	/**
	 * Unlike activate, this selects a frame but leaves the object inactive, so stepAnimation will
	 * not advance it.
	 */
	public final void place(int anim, int frame){
		animId = anim;
		frameId = frame;
		animTick=animFrame=0;
		active=false;
	}

	public final void stepAnimation(){
		if( animId<0 || !active )
			return;
		animation.animate(this,animId,frameId);
	}

	public final void dispatchEvent(int event){
		GameController.resetObject(this,event);
	}

	/**
	 * xof and yof are added to the object's position. Any exception thrown by draw is caught, and
	 * the object is just not drawn for that call.
	 */
	public final void paintAt(int xof, int yof){
		if(!visible)
			return;
		drawGraphics = GameCanvas.screenGraphics;
		try {
			animation.draw(drawGraphics, offsetX+xof, offsetY+yof, animId, frameId, facing, imageVariant, palette);
		} catch (Exception e){
			
		}
	}

	public static void flushCache(){
		Animations.clearCache();
	}

	public void releaseSprites(){
		animation.releaseHold(heldVariant);
	}
	public int getBounds(){
		int rect = animation.getBounds(animId,frameId);
		// Frames in mode 1 facing 2 get a mirrored x offset, new x = -x - width, kept to a byte.
		// Example: x 2 and width 10 give -12, stored as 0xF4.
		if( animation.frameModes[animation.frameIndex(animId,frameId)] == 1)
			if(facing == 2)
				return ( rect&0x00FFFFFF)
					| ( (-((rect&0xFF000000)>>24) - ((rect&0x0000FF00)>>8) & 0xFF) << 24);
		return rect;
	}
	
	public final int getFrameCount(){
		return animation.getFrameCount(animId);
	}
	
	public final int getCurrentBounds(){
		return getBoundsFor(animation.getCurrentFrame(this));
	}
	
	/**
	 * Uses the same mirroring as getBounds, but for the given frame rather than frameId.
	 */
	public final int getBoundsFor(int frame){
		int rect;
		rect = animation.getBounds(animId, frame);
		if( animation.frameModes[animation.frameIndex(animId, frame)] == 1)
			if(facing == 2)
				return ( rect&0x00FFFFFF)
					| ( (-((rect&0xFF000000)>>24) - ((rect&0x0000FF00)>>8) & 0xFF) << 24);
		return rect;
	}
	
	/** 
	 * Return if the object has a bounding box overlapping the specified 
	 * absolute bounding box - 2 rectangles overlapping 
	 */
	public boolean overlapsRect(int x1, int y1, int w, int h){		
		// Get object information (bounding)
		int bounds = getBounds();
		// The byte casts sign-extend the offsets, so a box can start left of or above the
		// position.
		int obj_x1 = offsetX + (byte)((bounds&0xFF000000)>>24);
		int obj_y1 = offsetY + (byte)((bounds&0x00FF0000)>>16);
		
		int dx = obj_x1 - x1;
		// Spans overlap when this box starts at or before x1 and reaches past it, or starts after
		// x1 but before x1+w-1. Example: box at 10 with width 8 against x1 12 gives dx -2 and -2+8
		// > 0, which is a hit.
		if((dx<=0 && dx+((bounds&0xFF00)>>8) > 0) 
		|| (dx > 0 && dx-(w-1) < 0) ){
			dx = obj_y1 - y1;		
			if( (dx<=0 && dx+(bounds&0x00FF) > 0) 
			|| (dx > 0 && dx-(h-1) < 0) )
				return true;				
		}			
		return false;
	}
	
	/** 
	 * Return if the object has a bounding box overlapping the specified 
	 * other object's bounding box - 2 rectangles overlapping 
	 */
	public boolean overlapsObject(GameObject obj)
		{
		// Get object information (bounding)
		int bounds = getBounds();
		int obj_bounds = obj.getBounds();
		int obj_x1 = (bounds&0xFF000000)>>24;
		int obj_y1 = (bounds&0x00FF0000)>>16;
		// obj_x1 and obj_y1 now hold this box's right and bottom edges. The test checks them
		// against the other box's left and top, and this box's left and top against the other's
		// right and bottom.
		obj_x1 = offsetX + obj_x1 + ((bounds&0xFF00)>>8);
		obj_y1 = offsetY + obj_y1 + (bounds&0x00FF);			
		int o_obj_x1 = obj.offsetX + ((obj_bounds&0xFF000000)>>24);
		int o_obj_y1 = obj.offsetY + ((obj_bounds&0x00FF0000)>>16);
		int o_obj_x2 = obj.offsetX + ((obj_bounds&0xFF000000)>>24) + ( (obj_bounds&0x0000FF00) >> 8 );
		int o_obj_y2 = obj.offsetY + ((obj_bounds&0x00FF0000)>>16) + ( (obj_bounds&0x000000FF) );
		
		if(obj_x1 >= o_obj_x1 && offsetX + ((bounds&0xFF000000)>>24) <= o_obj_x2)
			if( obj_y1 >= o_obj_y1	&& offsetY + ((bounds&0x00FF0000)>>16) <= o_obj_y2 )	
				return true;				
		return false;
	}
	
	/** 
	 * Return if the object is hit by the projectile.
	 */
	public boolean collidesWith(Projectile proj){
		// The projectile's box is 9 by 5 pixels, centred on its position.
		if(collidable){
			if(overlapsRect(proj.offsetX-4, proj.offsetY-2, 9, 5))
				return true;
		}
		return false;
	}



	public void loadExtra(DataInputStream in, GameObject[] linked){
		
	}

	static public GameObject readObject(DataInputStream in, GameObject[] linked){
		GameObject obj = null;
		byte type;
		short x = 0,y = 0;
		try {
			// If the header cannot be read, the method prints the trace and returns null.
			type = in.readByte();
			x = in.readShort();
			y = in.readShort();
		} catch (Exception e) { e.printStackTrace(); return null; }
		
		switch(type){
			case 0:
				obj = new Hero(x, y);
				break;
			case 2:
				obj = new Trap(x, y);
				break;
			case 8:
				obj = new Walker(x, y);
				break;
			case 14: //Trigger
				obj = new Trigger(x,y);
				break;
			case 20:
				obj = new Stage(x, y);
				break;
			case 21:
				obj = new Action(x, y);
				break;
			case 28:
				obj = new Doll(x, y);
            break;
			default:
				obj = new Actor(type, x, y);
				break;				
		}
		
		// loadExtra runs only after construction, so each subclass reads its own trailing data and
		// may use linked.
		obj.loadExtra(in, linked);
		return obj;
		
	}

	public GameObject(byte type, short ofx, short ofy){
		// Types 100 and 101 use fixed sprite sets. Other types load a set only when their
		// typeToSprite entry is not -1, and only then is resetState called.
		if (type == 100 || type == 101 || typeToSprite[type] != -1) {
			switch (type) {
				case 100:
					animation = Animations.load(41, 0);
					break;
				case 101:
					animation = Animations.load(42, 0);
					break;
				//Returns the basic animation used in that type
				default:
					animation = Animations.load(typeToSprite[type], 0);
					break;
			}

			resetState();
		}
		this.type = type;
		offsetX = ofx;
		offsetY = ofy;
		heldVariant = 0;
		imageVariant = 0;
	}

	
	/**
	 * Indexed by object type; -1 marks a type with no sprite set.
	 */
	private static byte[] typeToSprite = {
		-1,
		27,
		-1,
		47, 48, 49, 50, 51,
		-1,
		52, 53, 54, 55, 56, 20, 21,
		-1,
		40,
		57,
		58,
		16,
		29, 26, 28, 31, 32, 34, 35,
		-1, 
		36,
		37,
		38,
		-1, -1, -1, 59, 60, 61,
		62, 63, 64, 65, 66, 33,
		43, 69, 70,
		71
	};
	
	//Features
	public byte type;
	public boolean collidable = true;
	public byte priority = 3;
	public byte fallSpeed = 0;
	
	public boolean saveState(int message, Action actor){
		return false;
	}
	
	public void restoreState(int timeStep){
		
	}
	//Used to paint the object
	public void paint(Graphics g){
		
	}
	
	public void update(){
		
	}
	
	public short objectId = -1;
public void onAnimationEnd(){}

}
