/*
 * Reads a set of bitmap fonts from a resource stream into static tables, then draws and measures
 * strings one glyph at a time by cutting regions out of shared page images. `load` has to run
 * before any drawing or measuring, because every other method reads the `fonts`, `pageImages` and
 * charset fields it fills. `graphics` also has to be set before drawing. A style code packs the
 * font index into its low 5 bits and a page variant into the next 3. `setColors`, `drawText` and
 * the '~' marker in text all share the `currentColor` and `colorToggled` state, which carries over
 * from one call to the next. `wrapText` splits a string on '|' and at spaces so that each line
 * fits a width, and it adds '~' markers so each line keeps its style.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BitmapFont {
	
	public static String charsetA;
	private static String charsetC;
	public static String charsetB;
	private static String charsetD;
	private static String charsetE;
	private static String composedChars;
	private static String composedBaseChars;
	private static byte[] subGlyphCodes;
	
	public static Graphics graphics;

	private static byte fontCount;
	private static BitmapFont[] fonts;
	private static Image[] pageImages;
	
	private byte flags;
	private byte lineHeight;
	private byte charSpacing;
	private byte spaceWidth;
	private byte baseOffset;
	private byte imageBase;
	private byte pageCount;
	private int[] glyphRects;
	private byte[] glyphOffsets;
	
	private String glyphChars;
	
	private static int defaultColor = 0;
	private static int altColor = 0;
	private static int currentColor;
	private static boolean colorToggled;

	public static void load( boolean bigFonts ){
		try {
			DataInputStream dis = new DataInputStream(
				GameController.instance.getClass().getResourceAsStream( "/f" + (bigFonts? 1 : 0) )
			);
		
			// Stream layout: a font count, seven UTF strings, a length-prefixed sub-glyph table,
			// then a header and glyph table for each font, then all page images.
			fontCount = dis.readByte();
			charsetA = dis.readUTF();
			charsetC = dis.readUTF();
			charsetB = dis.readUTF();
			charsetD = dis.readUTF();
			charsetE = dis.readUTF();
			composedChars = dis.readUTF();
			composedBaseChars = dis.readUTF();
			subGlyphCodes = new byte[dis.readUnsignedByte()];
			dis.readFully( subGlyphCodes );
			
			int totalPages = 0;
			fonts = new BitmapFont[fontCount];
			for( int i = 0; i < fontCount; i++ ){
				fonts[i] = new BitmapFont();
				BitmapFont f = fonts[i];
				
				f.flags = dis.readByte();
				f.lineHeight = dis.readByte();
				f.charSpacing = dis.readByte();
				// This header byte is read only to keep the stream aligned.
				dis.readByte(); // padding
				f.spaceWidth = dis.readByte();
				f.baseOffset = dis.readByte();
				f.imageBase = dis.readByte();
				// The stream stores the page count minus one, so a stored 0 means one page.
				f.pageCount = (byte) (dis.readByte() + 1);
				
				// The sum sizes `pageImages`. Each font finds its pages through its own stored
				// `imageBase`, not through this running total.
				totalPages += f.pageCount;
				
				// map charset
				
				byte flags = f.flags;
				
				// The order in which charsets are appended matters, because a character's position
				// in `glyphChars` is its index into `glyphRects` and `glyphOffsets`.
				f.glyphChars = "";
				
				if( (flags & 1) != 0 ){
					f.glyphChars += charsetA;
				}
				
				if( (flags & 2) != 0 ){
					f.glyphChars += charsetC;
				}
				
				if( (flags & 4) != 0 ){
					f.glyphChars += charsetB;
				}
				
				if( (flags & 8) != 0 ){
					// With flag 8, charset D is added only when flags 1 and 2 are both set, and
					// charset E only when flag 1 is set without 2. Otherwise flag 8 adds nothing.
					if( (flags & 1) != 0 && (flags & 2) != 0 ){
						f.glyphChars += charsetD;
					} else if( (flags & 1) != 0 && (flags & 2) == 0 ){
						f.glyphChars += charsetE;
					}
				}
				
				// read glyphs
				
				final int GLYPH_COUNT = dis.readUnsignedByte();
				
				// The glyph count can be larger than `glyphChars`. Entries past its end are
				// sub-glyphs that `drawStyledText` reaches by offset.
				f.glyphRects = new int[GLYPH_COUNT];
				f.glyphOffsets = new byte[GLYPH_COUNT];
				
				for( int j = 0; j < f.glyphRects.length; j++ ){
					// Each int packs source x, y, width and height, one byte each, from high to
					// low.
					f.glyphRects[j] = dis.readInt();
				}
				
				dis.readFully( f.glyphOffsets );
			}
			
			// read images
			
			pageImages = new Image[totalPages];
			
			for( int i = 0; i < totalPages; i++ ){
				// read altpage definitions, if any
				byte altpages = 0;
				// Bit 2 of this page flag byte means a count of alternate pages follows.
				if( (dis.readByte() & 2) != 0 ){
					altpages = dis.readByte();
				}
				
				// read image
				byte[] img = new byte[dis.readShort()];
				dis.readFully( img );
				pageImages[i] = Image.createImage( img, 0, img.length );
				
				// read altpages, if any
				for( int j = 0; j < altpages; j++ ){
					// Each alternate page reuses the buffer: the first 41 bytes of the previous
					// image stay and the rest is read over them. `++i` puts the variants in the
					// slots that follow, and the outer loop's count covers them.
					dis.readFully( img, 41, dis.readUnsignedShort() );
					pageImages[++i] = Image.createImage( img, 0, img.length );
				}
			}
			
			// Any read error leaves the loop through the empty catch, so tables filled up to that
			// point remain as they are.
			dis.close();
		} catch( Exception e ){
		}
	}
	
	/**
	 * Uses whatever style the last '~' toggle or `setColors` left in place.
	 */
	public static void drawText( String text, int x, int y, int anchor ){
		drawStyledText( currentColor, text, x, y, anchor );
	}
	
	public static void drawStyledText( int fontStyle, String text, int x, int y, int anchor ){
		// low 5 bits select the font, the next 3 bits the image variant
		int fontIndex = fontStyle & 0x1f;
		// Example: style 0x45 gives font 5 (0x45 & 0x1f) and variant 2 ((0x40) >> 5).
		int formatIndex = (fontStyle & 0xe0) >> 5;
		
		final int LENGTH = text.length();
		
		BitmapFont font = fonts[fontIndex];
		Image page = pageImages[formatIndex + font.imageBase];
		
		// Fonts without flag 2 get uppercased text, and this happens before measuring, so
		// alignment uses the same characters that are drawn.
		if( (font.flags & 2) == 0 ) text = text.toUpperCase();
		
		int drawX = x;
		int drawY = y;
		
		if( (anchor & Graphics.HCENTER) != 0 ){
			drawX -= measureWidth( font, text ) >> 1;
		} else if( (anchor & Graphics.RIGHT) != 0 ){
			drawX -= measureWidth( font, text );
		}
		if( (anchor & Graphics.VCENTER) != 0 ){
			drawY -= font.lineHeight >> 1;
		} else if( (anchor & Graphics.BOTTOM) != 0 ){
			drawY -= font.lineHeight;
		}

		for( int i = 0; i < LENGTH; i++ ){
			char c;
			if( (c = text.charAt( i )) == '~' ){
				// '~' switches between the default and the alternate style
				colorToggled = !colorToggled;
				// The toggle is kept in static state. An odd number of '~' in one string leaves
				// the next `drawText` call in the other style.
				currentColor = fontStyle = colorToggled? altColor : defaultColor;
				
				fontIndex = fontStyle & 0x1f;
				formatIndex = (fontStyle & 0xe0) >> 5;

				font = fonts[fontIndex];
				page = pageImages[formatIndex + font.imageBase];
				
				continue;
			} else if( c == ' ' ){
				drawX += font.spaceWidth;
				continue;
			}
			
			// 'i' found directly in the font gets sub-glyph code 10. A composed character replaces
			// this code with its table entry.
			int subGlyph = c == 'i'? 10 : 0;
			int index = font.glyphChars.indexOf( c );
			if( index < 0 ){
				// Characters missing from the font map through composedChars to a base character in
				// composedBaseChars, with subGlyphCodes giving the sub-glyph code; unmapped ones are skipped
				// without advancing.
				if( (index = composedChars.indexOf( c )) >= 0 ){
					subGlyph = subGlyphCodes[index];
					c = composedBaseChars.charAt( index );
					index = font.glyphChars.indexOf( c );
				}
				
				if( index < 0 ){
					continue;
				}
			}
			
			int glyphRect = font.glyphRects[index];
			int srcX = (glyphRect & 0xff000000) >>> 24;
			int srcY = (glyphRect & 0x00ff0000) >> 16;
			int srcWidth = (glyphRect & 0x0000ff00) >> 8;
			int srcHeight = (glyphRect & 0x000000ff);
			int yOffset = font.glyphOffsets[index];

			graphics.drawRegion( page, srcX, srcY, srcWidth, srcHeight, Sprite.TRANS_NONE, drawX, drawY + yOffset, Graphics.TOP | Graphics.LEFT );
			
			int width = srcWidth;
			
			// draw model B sub-glyph
			if( subGlyph > 0 ){
				// The code maps to a sub-glyph index. Codes 1 and 2 both give 0, code 3 gives 1,
				// and 10 gives 8, counted from the end of `glyphChars`.
				if( subGlyph >= 2 ) subGlyph--;
				subGlyph--;
				
				// read details
				glyphRect = font.glyphRects[font.glyphChars.length() + subGlyph];
				srcX = (glyphRect & 0xff000000) >>> 24;
				srcY = (glyphRect & 0x00ff0000) >> 16;
				srcWidth = (glyphRect & 0x0000ff00) >> 8;
				srcHeight = (glyphRect & 0x000000ff);
				
				// The sub-glyph is centred over the base glyph, and its bottom edge sits at the
				// glyph's y offset plus the font's `baseOffset`.
				int posX = drawX + ((width - srcWidth) >> 1);
				int posY = drawY + (yOffset + font.baseOffset);
				
				if( subGlyph == 0 ) posX += 2;
				
				graphics.drawRegion( page, srcX, srcY, srcWidth, srcHeight, Sprite.TRANS_NONE, posX, posY, Graphics.BOTTOM | Graphics.LEFT );
			}
			
			// Only the base glyph's width advances the pen, so a sub-glyph never widens the text.
			drawX += width + font.charSpacing;
		}
	}
	
	public static int lineHeight( int code ){
		return fonts[code & 0x1f].lineHeight;
	}
	
	public static int textWidth( int code, String text ){
		return measureWidth( fonts[code & 0x1f], text );
	}
	
	/**
	 * Follows the same advance rules as drawing but ignores '~' style changes, so the whole string
	 * is measured in one font. It measures the text as given, without uppercasing it.
	 */
	private static int measureWidth( BitmapFont font, String text ){
		final int LENGTH = text.length();
		int width = 0;
		
		for( int i = 0; i < LENGTH; i++ ){
			char c;
			if( (c = text.charAt( i )) == '~' ){
				continue;
			} else if( c == ' ' ){
				width += font.spaceWidth;
				continue;
			}
			
			int index = font.glyphChars.indexOf( c );
			if( index < 0 ){
				if( (index = composedChars.indexOf( c )) >= 0 ){
					c = composedBaseChars.charAt( index );
					index = font.glyphChars.indexOf( c );
				}
				if( index < 0 ) continue;
			}
			
			int glyphRect = font.glyphRects[index];
			width += ((glyphRect & 0x0000ff00) >> 8) + font.charSpacing;
		}
		
		return width;
	}
	
	/**
	 * Resets the toggle, so the next '~' always switches to `altStyle`.
	 */
	public static void setColors( int fontStyle, int altStyle ){
		defaultColor = fontStyle;
		altColor = altStyle;
		
		currentColor = fontStyle;
		colorToggled = false;
	}
	
	public static String[] wrapText( String text, int limitWidth, int fontStyle )
	{
		// Text with no '|' that already fits comes back as a single line.
		if( text.indexOf( '|' ) < 0 && textWidth( fontStyle, text ) <= limitWidth ){
			return new String[]{ text };
		} else {
			Vector v = new Vector();
			int left = 0;
			int right = 0;
			// `left` is where the current line starts, `right` is the scan position, and
			// `wordBreak` is the last space seen.
			int wordBreak = 1;

			boolean tildeIn = false, tildeOut = false;
			char ch;

			while( left <= right ){
				ch = '|';

				if( right < text.length() ){
					ch = text.charAt( right );
				}

				// Reaching the end of the text or a '|' emits the line up to `right`. Which '~'
				// gets added depends on the flags: `tildeIn` flips at each '~' on the line and
				// `tildeOut` records how the previous line ended. Each branch sets both flags for
				// the next line.
				if( right >= text.length() || ch == '|' ){
					if( (tildeIn && tildeOut) ){
						v.addElement( "~" + text.substring( left, right ) );
						tildeIn = false;
						tildeOut = false;
					} else if( (tildeIn && !tildeOut) ){
						v.addElement( text.substring( left, right ) + "~" );
						tildeIn = false;
						tildeOut = true;
					} else if( (!tildeIn && tildeOut) ){
						v.addElement( "~" + text.substring( left, right ) + "~" );
						tildeIn = true;
						tildeOut = true;
					} else {
						v.addElement( text.substring( left, right ) );
					}
					if( right >= text.length() ){
						break;
					}

					right++;
					wordBreak = left = right;
					continue;
				}

				if( textWidth( fontStyle, text.substring( left, right ) ) > limitWidth ){
					// When the character after the break space is a '~', its toggle belongs to the
					// next line, so it is undone for this one.
					if( text.charAt( right ) != '~' && text.charAt( wordBreak + 1 ) == '~' ){
						tildeIn = !tildeIn;
					}
					if( (tildeIn && tildeOut) ){
						v.addElement( "~" + text.substring( left, wordBreak ) );
						tildeIn = false;
						tildeOut = false;
					} else if( (tildeIn && !tildeOut) ){
						v.addElement( text.substring( left, wordBreak ) + "~" );
						tildeIn = false;
						tildeOut = true;
					} else if( (!tildeIn && tildeOut) ){
						v.addElement( "~" + text.substring( left, wordBreak ) + "~" );
						tildeIn = true;
						tildeOut = true;
					} else {
						v.addElement( text.substring( left, wordBreak ) );
					}

					// Skips the break space, and scanning restarts at the start of the new line.
					wordBreak++;
					left = wordBreak;
					right = wordBreak;
				} else if( ch == '~' ){
					tildeIn = !tildeIn;
					right++;
				} else if( ch == ' ' ){
					wordBreak = right;
					right++;
				} else {
					right++;
				}
			}

			String[] output = new String[v.size()];
			v.copyInto( output );

			return output;
		}
	}
}
