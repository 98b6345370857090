import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Tiles are 16 pixels square. All three grids are indexed [row][column]. The collision values used
 * here are 0, 1 (always blocked), 2 (ladder) and 3 (blocked only when isBlocked is called with
 * kind3Blocks set).
 */
public final class TileMap
	{
	
	// map back layer
	private byte[][] backLayer = null;
	
	// map front layer
	private byte[][] frontLayer = null;	
		
	// map collision
	private byte[][] collisionMap = null;
			
	// map dimensions (in tiles)
	public short rows= -1,cols= -1;
	
	// map real size (in pixels)
	public short widthPx,heightPx;
	
	// viewable area
	public short viewX,viewY,viewW,viewH;
	
	// tileset images
	private Image[] tileImages;
	
	// number of tiles per image row
	private short[] tilesPerRow;
	
	// tileset ids
	public byte[] tilesetIds= null;

	public TileMap(short viewWidth, short viewHeight){
		rows =0;
		cols=0;
		viewW = viewWidth;
		viewH = viewHeight;
		widthPx = -1;
		heightPx = -1;
	}
	
	private void loadTilesets(){
		tileImages = new Image[tilesetIds.length];
		tilesPerRow = new short[tilesetIds.length];
		try {
			for (int a=0;a<tileImages.length;a++){
				tileImages[a] = Image.createImage("/ts_" + tilesetIds[a] + ".png");
				// An image that fails to load throws, which stops the loop. Later tilesets stay
				// null.
				tilesPerRow[a] = (short)(tileImages[a].getWidth() / 16);	
			}
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Releases the map image resources.
	 */
	public final void releaseImages(){
		if(tileImages!=null)
			for(int a=0;a<tileImages.length;a++)
				tileImages[a]=null;
		
		buffer = null;
		bufferGraphics = null;
	}

	/** 
	 * Moves the view to the point (x,y)
	 */
	public final boolean moveTo(int x, int y){
		short ox = viewX, oy = viewY;		
		// The upper clamp runs before the zero clamp, so a map smaller than the view pins the view
		// at 0.
		viewX = (short)( x > widthPx-viewW ? widthPx-viewW : x );
		viewY = (short)( y > heightPx-viewH ? heightPx-viewH : y );			
		if( viewX<0 ) viewX=0;
		if( viewY<0 ) viewY=0;
		
		return !(ox==viewX && oy==viewY);					
	}

	/** 
	 * Move the view by a relative distance.
	 */
	public final boolean scrollBy(int dx, int dy){
		short ox = viewX, oy = viewY;
		
		// The compound assignment narrows to short before clamping, so the sum must stay within
		// short range.
		viewX += dx;
		viewY += dy;
		
		if( viewX>widthPx-viewW ) viewX= (short)(widthPx-viewW);
		if( viewX<0 ) viewX=0;
		
		if( viewY>heightPx-viewH ) viewY= (short)(heightPx-viewH);
		if( viewY<0 ) viewY=0;

		// check to see whether location has moved
		return !(ox==viewX && oy==viewY);
	}
	
	/** 
	 * Scans a wall, looking out for a solid tile or a ledge tile
	 * 
	 * Returns an integer, where the high 8 bits are a x value, next 8 bits are y values,
	 * next 8 bits are matched kind (solid or ledge tiles) and
	 * least significant 8 bits are the distance
	 */
	public final int scanWall(int x,int y,byte range,boolean side,boolean up){
		byte drx = 0;
		byte kind = 0, tx = 0, ty = 0;

		// --------------------
		// scan forward / backward looking for collision
		// CHECK FOR SOLIDS
		// ( 1 = BLOCKED )
		for (int i = 0; i < range; ++i) {
			// is there anything left to check ?
			if (side ? x-i < 0 : x+i >= cols) continue;
			// For each column, the checks run in order: the row above (solids, only when up), then
			// three rows up, then four rows up. The first match stops the scan, so the nearest
			// column wins. With up false, only an empty (0) tile matches. Leftward distances are
			// negative.
			if (side) {
				// left
				if (y-1 >= 0 && up && collisionMap[y-1][x-i] == 1 ) {
					
					drx = (byte)-i;	// return distance
					kind = -2;	// kind = solid
					tx = (byte)(x-i);
					ty = (byte)(y-1);
					break;
				} else if ( y - 1 >=3 && (
							(up && collisionMap[y-3][x-i] == 1) ||
							(!up && collisionMap[y-3][x-i] == 0) ) ) {
					drx = (byte)-i;	// return distance
					kind = -4;			// kind = ledged
					tx = (byte)(x-i);
					ty = (byte)(y-3);
					break;
				}
				else if (y-1 >= 4 && (
							(up && collisionMap[y-4][x-i] == 1) ||
							(!up && collisionMap[y-4][x-i] == 0) ) )
				{
					drx = (byte)-i;
					kind = -5;	
					tx = (byte)(x-i);
					ty = (byte)(y-4);
					break;
				}				

				}
			 else {
				// right
				if (y-1 >= 0 && up && collisionMap[y-1][x+i] == 1) {					
					drx = (byte)i;	// return distance
					kind = -2;	// kind = solid
					tx = (byte)(x+i);
					ty = (byte)(y-1);
					break;

				} else if (y-1 >= 3 && (
							(up && collisionMap[y-3][x+i] == 1) ||
							(!up && collisionMap[y-3][x+i] == 0) ) ) {
					drx = (byte)i;	// return distance
					kind = -4;			// kind = ledged
					tx = (byte)(x+i);
					ty = (byte)(y-3);
				
					break;
				}
				else  if (y-1 >= 4 
						&& ( (up && collisionMap[y-4][x+i] == 1) 
						|| (!up && collisionMap[y-4][x+i] == 0) ) )
				{
					drx = (byte)i;
					kind = -5;
					tx = (byte)(x+i);
					ty = (byte)(y-4);
					break;
				}
				
				}
		}

		// Each field is masked to its low 8 bits, so signed values need a cast back to byte. For
		// example, tx 5, ty 2, kind -4 and distance -3 pack to 0x0502FCFD. Kind 0 means nothing
		// matched within range.
		return (tx&0xFF) << 24 | (ty&0xFF) << 16 | (kind&0xFF) << 8 |  (drx&0xFF);
	}
	
	
	/**
	 * Returns if the bounding defined by x,y,w, h is blocked or not
	 * if outside is false, tiles of type 0 and the area outside of the map count as blocked
	 * kind3Blocks means if tile type 3 is considered as blocked or not
	 */
	public final boolean isBlocked(int x, int y, int w, int h, boolean outside, boolean kind3Blocks){

		// determine top left/bottom right
		int left = x/16, right = (x+w-1)/16;
		// Using w-1 and h-1 keeps a box that ends exactly on a tile boundary out of the next tile.
		// For example, x 0 with w 16 covers column 0 only.
		int top = y/16, bottom = (y+h-1)/16;
		
		// are we out of map ?
		if( x < 0 || y < 0 || x+w>widthPx || y+h>heightPx)
			return !outside;	
		
		int col;
		for(int row = top;row<=bottom;row++){
			if( row<0 || row>=rows )
				continue;
			
			for(col=left;col<=right;col++){
				if( col<0 || col>=cols )
					continue;

				if((!outside && collisionMap[row][col] == 0)
					||(kind3Blocks && collisionMap[row][col] == 3)
					||(collisionMap[row][col] == 1))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns if the bounding defined by x,y,w, h has a ladder tile (kind 2) or not
	 * returns false if the top left point is outside of the map
	 */
	public final boolean hasLadder(int x, int y, int w, int h){
		// determine top left/bottom right
		int xl = x/16,xr = (x+w-1)/16;
		// Only the top-left point is tested against the map, and x equal to widthPx still passes.
		// Tiles beyond the map are skipped by the loop guards.
		int top = y/16,bottom = (y+h-1)/16;
		
		// are we out of map ?
		if( x < 0 || y < 0 || x>widthPx || y>heightPx)
			return false;	
		
		int col;
		for(int row = top;row<=bottom;row++){
			if( row<0 || row>=rows )
				continue;
			
			for(col=xl;col<=xr;col++){
				if( col<0 || col>=cols )
					continue;
				if(collisionMap[row][col] == 2){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * This only acts when the tile under (x,y) is kind 2. A kind-2 neighbour on the right gives
	 * that tile's right edge; failing that, one on the left gives its left edge. Otherwise the
	 * result is -1.
	 */
	public final int findLadderX(int x, int y) {
		int col = x/16, row = y/16;
		if (collisionMap[row][col] == 2) {
			if (col+1 < cols && collisionMap[row][col+1] == 2) return (col+1)*16;
			if (col > 0 && collisionMap[row][col-1] == 2) return col*16;
		}
		return -1;
	}

	public final int findFloorY(int x, int y, int t) {

		int startCol = x/16;
		int startRow = y/16;
		// Every column from x to x+t is scanned downward from y's row for the first tile of kind
		// 0, 1 or 2. The topmost such row across all columns is returned in pixels, or -1 if none
		// is found.
		int n = (x + t)/16;
		// 1000 works as a sentinel because rows is read from one unsigned byte and is at most 255.
		int minRow = 1000;

		for (int i = startCol; i <= n; ++i) {
			//If x[i] is out of map, skip
			if (i < 0 || i >= cols) continue;
			for (int j = startRow; j < rows; ++j) {
				if (j < 0 || j >= rows) continue;
				//If x[i][j] is stand-able, we record it
				if ((collisionMap[j][i] == 0 || collisionMap[j][i] == 1 || collisionMap[j][i] == 2) && j < minRow) {
					minRow = j;
					break;
				}
			}
		}

		if (minRow == 1000) return -1;
		return minRow * 16;
	}


	/**
	 * The walk continues while the tile is neither 0 nor 1. The
	 * result is the right edge of the stopping tile when scanning left, its left edge when
	 * scanning right, or 0 / widthPx when the walk leaves the map.
	 */
	public final int findEdge(int x, int y, boolean side) {
		int col = x / 16;
		int row = y / 16;
		int incValue = side ? -1: 1; //if side = true, we are scanning to left


		//Check if we have scaned map boundaries
		if (col < 0) return 0;
		if (col >= cols) return widthPx;

		//If scanned tile is not ground tile, we incrementing until we reach a wall or void
		while (collisionMap[row][col] != 0 && collisionMap[row][col] != 1) {
			col += incValue;

			//If we scanned a wall or void, we return according to it
			if (col < 0 || col >= cols) {
				if (col < 0) return 0;
				if (col >= cols) return widthPx;
				return -1;
			}

		}
		//We have found the edge, return it
		if (side)
			return (col+1)*16;
		return col*16;
	}
	/** 
	 * Return if the given object overlaps the view area.
	 */
	public final boolean overlapsObject(GameObject obj){
		
		// Get object information (bounding)
		int bounds = obj.getBounds();
		// Bounds pack a signed x offset in the top byte, a signed y offset next, then width and
		// height as unsigned bytes.
		int obj_x1 = obj.offsetX + (byte)((bounds&0xFF000000)>>24);
		int obj_y1 = obj.offsetY + (byte)((bounds&0x00FF0000)>>16);
		
		int dx = viewX - obj_x1;
		// On each axis, the two ranges overlap if the object starts inside the view or the view
		// starts inside the object's width.
		if( (dx<=0 && dx+viewW > 0) || (dx>0 && dx-((bounds&0xFF00)>>8)<0) ){
			dx = viewY - obj_y1;		
			if( (dx<=0 && dx+viewH > 0) || (dx>0 && dx-(bounds&0x00FF)<0) )
				return true;
		}			
		return false;
	}
	
	/** 
	 * Return if the bounding of the object lies inside the view area
	 */
	public final boolean isInView(GameObject obj){
		
		// Get object information (bounding)
		int bounds = obj.getBounds();
		// The box is inset by 2 pixels on each horizontal side: +2 on the left and -4 on the
		// width. The comparisons are strict, so a box touching a view edge is not inside.
		int obj_x1 = obj.offsetX+ (byte)(((bounds&0xFF000000)>>24)+2);
		int obj_y1 = obj.offsetY+ (byte)((bounds&0x00FF0000)>>16);
		
		if((viewX<obj_x1)
				&& (viewY<obj_y1) 
				&& (viewX+viewW>obj_x1+(((bounds&0xFF00)>>8)-4))
				&& (viewY + viewH > obj_y1 + (bounds&0x00FF)) )
		return true;
		return false;
	}
	
	/** 
	 * Loads the map from an input stream.
	 */
	public final void load(DataInputStream stream)
		{
		try
			{
			// tilesets
			byte count = stream.readByte();
			
			tilesetIds = new byte[count];
			for(int a = 0;a<count;a++)
				tilesetIds[a] = stream.readByte();
			
			// The stream order is: tileset count and ids, cols, rows, three header bytes, then the
			// back, front and collision grids, each rows*cols bytes in row-major order. Any
			// exception is printed and the map is left partly filled.
			loadTilesets();
			
			// rows/cols
			cols = (short)(stream.readByte() & 0xFF);
			rows = (short)(stream.readByte() & 0xFF);
			
			GameController.instance.totalMapRows = (rows*3);
			GameCanvas.instance.repaint();
			GameCanvas.instance.serviceRepaints();
			
			GameController.instance.goalType = stream.readByte();
			GameController.instance.chapter = stream.readByte();
			GameController.instance.playerFacingLocked = stream.readByte() == 1;
					
			backLayer = new byte[rows][cols];
			frontLayer = new byte[rows][cols];
			collisionMap = new byte[rows][cols];
						
			// cols and rows are at most 255, so 255*16 = 4080 fits in a short.
			widthPx = (short)(cols*16);
			heightPx= (short)(rows*16);
			
			// fill up tiles from stream
			for(int a = 0;a<rows;a++)
				{
				for(int b = 0;b<cols;b++)
					backLayer[a][b] = stream.readByte();
				
				GameController.instance.mapRowsRead++;
				}
			GameCanvas.instance.repaint();
			GameCanvas.instance.serviceRepaints();
			
			for(int a = 0;a<rows;a++)
				{
				for(int b = 0;b<cols;b++)
					frontLayer[a][b] = stream.readByte();
				
				GameController.instance.mapRowsRead++;
				}
			GameCanvas.instance.repaint();
			GameCanvas.instance.serviceRepaints();
			
			for(int a = 0;a<rows;a++){
				for(int b = 0;b<cols;b++)
					collisionMap[a][b] = stream.readByte();
				
				GameController.instance.mapRowsRead++;
				}
			GameCanvas.instance.repaint();
			GameCanvas.instance.serviceRepaints();
		} catch (Exception e) { e.printStackTrace(); }			
	}
	
	private static Graphics bufferGraphics;
	private static Image buffer;
	private static int bufferWidth, bufferHeight;
	private static byte tilesAcross, tilesDown;
	private static short camTileX, camTileY;
	private static int camOffsetX, camOffsetY, screenWidth, screenHeight;	
	
	/**
	 * The buffer is the screen rounded up to whole tiles plus one spare tile for the row or column
	 * being scrolled in. For example, width 240 gives 16 tiles (256 px), and width 250 gives 17
	 * tiles (272 px).
	 */
	public static void prepareBuffer(int width, int height){
		// Release older
		if (buffer != null){
			buffer = null;
			bufferGraphics = null;
		}
		screenWidth = width;
		screenHeight = height;
		int w = (width / 16 + 1 + (width % 16 != 0 ? 1 : 0)) * 16, h = (height / 16 + 1 + (height % 16 != 0 ? 1 : 0)) * 16;
		
		if (buffer == null || (w != bufferWidth) || (h != bufferHeight)){
			bufferWidth = w;
			bufferHeight = h;
			
			tilesAcross = (byte)(bufferWidth / 16);
			tilesDown = (byte)(bufferHeight / 16);
			
			buffer = Image.createImage(bufferWidth, bufferHeight);
			bufferGraphics = buffer.getGraphics();
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, w, h);
		}
	}
	
	/**
	 * Draws a set of tiles on buffer
	 */
	private void drawTiles(int left, int top, int w, int h){
		int offx = camOffsetX;
		int x0 = offx, y0 = camOffsetY;
		
		for (int y = top; y < top + h; ++y){
			for (int x = left; x < left + w; ++x){
				if (x < 0 || y < 0) continue;
				// Tile values are 1-based, and 0 and 255 draw nothing. With 8 tiles per tileset
				// row, value 11 is index 10, which reads from source (32,16) of tileset 0.
				short tileIndex = (short)((backLayer[y][x]&0xFF) - 1);
				if (backLayer[y][x]!=0) {
					if ((backLayer[y][x]&0xFF) !=255) {				
						bufferGraphics.drawRegion(tileImages[0], tileIndex % tilesPerRow[0] * 16, tileIndex / tilesPerRow[0] * 16, 16, 16, Sprite.TRANS_NONE, x0, y0, 0);
					}
				}
				if ( ( (frontLayer[y][x]&0xFF)>0 ) && (frontLayer[y][x]&0xFF)!=255) {
					tileIndex = (short)((frontLayer[y][x]&0xFF) - 1);
					bufferGraphics.drawRegion(tileImages[0], tileIndex % tilesPerRow[0] * 16, tileIndex / tilesPerRow[0] * 16, 16, 16, Sprite.TRANS_NONE, x0, y0, 0);
				}
				x0+=16;
				if (x0 >= bufferWidth) x0  = 0;
			}
			y0+=16;
			if (y0 >= bufferHeight) y0  = 0;
			x0 = offx;
		}
	}
	
	/**
	 * Scrolls the buffer
	 */
	private void scrollBuffer(int dx, int dy){
		// dx -1 means the view moved one tile right. The new right column is drawn into the slot
		// of the dropped left column before the offset advances. When going left, the offset moves
		// first and the new left column is drawn into that slot.
		if (dx == -1 && (camTileX + tilesAcross) < cols){
			++camTileX;
			drawTiles(camTileX + tilesAcross - 1, camTileY, 1, tilesDown);
			camOffsetX += 16;
			// Offsets are multiples of 16, so this reset is the same as wrapping modulo the buffer
			// width.
			if (camOffsetX > bufferWidth - 16) camOffsetX  = 0;
		} else
		if (dx == 1){
			--camTileX;
			camOffsetX -= 16;
			if (camOffsetX < 0) camOffsetX += bufferWidth;
			drawTiles(camTileX, camTileY, 1, tilesDown);
		}
		if (dy == -1 && (camTileY + tilesDown) < rows){
			++camTileY;
			drawTiles(camTileX, camTileY + tilesDown - 1, tilesAcross, 1);
			camOffsetY += 16;
			if (camOffsetY > bufferHeight - 16) camOffsetY  = 0;
		} else
		if (dy == 1){
			--camTileY;
			camOffsetY -= 16;
			if (camOffsetY < 0) camOffsetY += bufferHeight;
			drawTiles(camTileX, camTileY, tilesAcross, 1);
		}
	}
	
	/**
	 * Redraws the camera buffer (Call on beginnings or after big jumps on the map)
	 */
	public final void updateCamera(){
		// calculate camera tile position
		camTileX = (short)(viewX / 16);
		camTileY = (short)(viewY / 16);
		if (camTileX < 0) camTileX = 0;
		if (camTileY < 0) camTileY = 0;
		
		if (camTileX + tilesAcross > cols) camTileX = (short)(cols - tilesAcross);
		if (camTileY + tilesDown > rows) camTileY = (short)(rows - tilesDown);
		
		// calculate camera X/Y offsets
		camOffsetX = ((bufferWidth >> 1) / 16) * 16;
		camOffsetY = ((bufferHeight >> 1) / 16) * 16;
		
		// redraw buffer
		drawTiles(camTileX, camTileY, tilesAcross, tilesDown);
	}
	
	public final void paint(Graphics g)
		{
		int x = viewX, y = viewY;

		// check for boundaries
		if(x<0) x=0;if(y<0) y=0;
		if(x+screenWidth>widthPx) x= widthPx-screenWidth;
		if(y+screenHeight>heightPx) y= heightPx-screenHeight;
		
		int dx = camTileX - x / 16,dy = camTileY - y / 16;
		// A jump of more than one tile forces a full redraw. A single-tile step is drawn
		// incrementally.
		if (Math.abs(dx) > 1 || Math.abs(dy) > 1){
			updateCamera();
		} else if (dx != 0 || dy != 0){
			scrollBuffer(dx, dy);
		}

		// Draw buffer as four quadrants
		int xi = camTileX * 16, yi = camTileY * 16;
		g.drawImage(buffer, xi-camOffsetX, yi-camOffsetY, 0);
		g.drawImage(buffer, xi+(bufferWidth-camOffsetX), yi-camOffsetY, 0);
		g.drawImage(buffer, xi-camOffsetX, yi+(bufferHeight-camOffsetY), 0);
		g.drawImage(buffer, xi+(bufferWidth-camOffsetX), yi+(bufferHeight-camOffsetY), 0);
		}
	}
