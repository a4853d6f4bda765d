package O;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text with a bitmap font image or a system font fallback, with optional per-position style
 * runs read by readStyles(); all widths come from advances[].
 */
final class SF
{
	private final ML midlet;

	// Skinnable font bitmaps

	private Font  font;
	private Image image;
	
	// Characters placed at codes 0xA0..0xBF of the 8-bit font layout
												
	private static final String extraChars =
		"\u00A0\u040E\u045E\u0408\u00A4\u0490\u00A6\u00A7\u0401\u00A9\u0404\u00AB\u00AC\u00AD\u00AE"+
		"\u0407\u00B0\u00B1\u0406\u0456\u0491\u00B5\u00B6\u00B7\u0451\u2116\u0454\u00BB"+
		"\u0458\u0405\u0455\u0457";

	private short[] advances; // Cumulative glyph offsets, 226 shorts for every style present
	private byte    height;   // Font height in pixels
	private byte    styleKey = (byte)0x7F;
	
	// Glyph slots per style in advances[]
	
	private static final int glyphSlots = 0xE2;
	
	// Multiple styles: styleFlags[] holds for each style its color (shifted left by 8), the
	// color-present flag 0x40 and the style key in the low byte
  
	private int[]   runs = null; // Triads of start pos, end pos and (style number << 16) + style offset
	private int[]   styleFlags;
	private Font[]  fonts; // These hookup to the fonts: 1st one is same as font,
	private Image[] images;// image; they are switched per run in drawStyled()
	
	private int runStart, runEnd, runStyle, runIndex;
	
	private int spacing; // Additional space between glyphs (advance width)
  
	// Clip box

	private int clipX, clipY, clipWidth, clipHeight;

	public SF(ML ml, int x, int y, int width, int h)
	{
		midlet = ml;
		// Bits 20..23 of I.options; e.g. a value of 12 gives a spacing of -3 and 0 gives 1.
		spacing = I.options >> 20 & 15;
		if (spacing >= 10) spacing -= 15; else spacing += 1; // 0..9 => 1..10, 10..15 => -5..0
		clipX      = x;
		clipY      = y;
		clipHeight = h;
		clipWidth  = width;
		setSize();
	}
	public void setClip(int x, int y, int width, int h)
	{
		clipX      = x;
		clipY      = y;
		clipHeight = h;
		clipWidth  = width;
	}
	
	// Returns the glyph slot of a character, 0xE0 for unsupported ones
	
	private int glyphIndex(char c)
	{
		if (c >= 0x20 && c <= 0x7E)
			return c - 0x20;
		if (c >= I.firstLetter && c <= I.lastLetter)
			return c - I.firstLetter + 0x20 + 0x5F;
		// Control characters map to slot 0xE0, whose offsets are zeroed, so they add only spacing.
		if (c < 0x20)
			return 0xE0;
		// extraChars follow the ASCII glyphs, starting at slot 0x5F
		int iFoundAt = extraChars.indexOf(c);
		return (iFoundAt >= 0) ? iFoundAt + 0x5F : 0xE0;
	}
	public byte getHeight()
	{
		return height;
	}
	// Reloads the base style when the configured font size has changed, dropping all styles
	public void setSize()
	{
		byte style = (byte)(I.fontStyle & 7);
		// The initial 0x7F never matches a 3-bit style, so the first call always loads; bit 0x80
		// marks a bitmap style and is masked off here.
		if ((styleKey & 0x7F) == style) return;
		
		font   = null;
		image  = null;
		runs   = null;
		styleFlags = null;
		fonts  = null;
		images = null;
		runStart = 0;
		// An end of 0xFFFFFF lets the single default run cover every 24-bit position.
		runEnd   = 0xFFFFFF;
		runIndex = 0;
		runStyle = 0;
		advances = new short[glyphSlots]; // Prepare advances[] for first, style #0
		styleKey = loadStyle(style, 0);
	}
	// Looks for an earlier style with the same key and reuses its font, image and glyph offsets.
	// Returns true when no such style exists
	private boolean reuseStyle(byte style, int index)
	{
		// Must only be called while styleFlags[0..index-1] are filled, as readStyles() does in
		// order. The caller stores font and image into fonts[index] and images[index].
		for (int i = index - 1; i >= 0; i--)
		{
			if ((styleFlags[i] & 0xFC) == style)
			{
				fonts  [index] = fonts  [i];
				font   = fonts [i];
				image  = images[i];
				System.arraycopy(advances, glyphSlots * i, advances, glyphSlots * index, glyphSlots);
				return false;
			}
		}
		return true;
	}
	// Loads a bitmap font for the style or falls back to a system font, filling its glyph offsets
	private byte loadStyle(byte style, int index)
	{
		int i, x = index * glyphSlots;
		advances[x + 0x00] = 0;
		// Slots 0xE0 and 0xE1 stay zero, giving unsupported characters a zero glyph width.
		advances[x + glyphSlots - 2] = advances[x + glyphSlots - 1] = 0;
		try
		{
			// A missing image throws and falls through to the system font below.
			image = Image.createImage("/Images/Font"+style+".png"); // Plain style is Font0
			// Bitmap styles are looked up with the 0x80 bit, so they never share offsets with
			// system font styles.
			if (index == 0 || reuseStyle((byte)(style | 0x80), index))
			{	// Read glyph widths from file and accumulate them into offsets
				InputStream in = getClass().getResourceAsStream("/Images/Font"+(style & 7)+".width");
				byte[] widths = new byte[0xC2];
				new DataInputStream(in).readFully(widths);
				in.close();
				for (i = 0; i < 0xC2; i++)
					advances[x + i + 1] = (short)(advances[x + i] + widths[i]);
				if (index == 0)
					height = (byte)(image.getHeight() / 5);
			}
			return (byte)(style | 0x80);
		}
		catch(Exception e)
		{
		}
		if (index == 0 || reuseStyle(style, index))
		{
			byte sizeBits = (byte)(style & 0x03);
			image = null;
			font  = Font.getFont(
			Font.FACE_PROPORTIONAL,
				(style & 4) != 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
				sizeBits == 3 ? Font.SIZE_LARGE : sizeBits == 2 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
			if (index == 0)
				height = (byte)(font.getHeight() - (sizeBits == 1 ? 0 : 1));
			char c;
			// Characters mapping to slot 0xE0 or later are skipped, keeping the zeroed tail
			// intact.
			int i1, i2=0xE0+x;
			for (c = 0x20; c <= 0xFF; c++)
			{
				char c2 = c;
				// E.g. 0xC5 becomes I.firstLetter + 5.
				if (c2 >= 0xC0)
					c2 = (char)(c2 - 0xC0 + I.firstLetter);
				else if (c2 >= 0xA0)
					c2 = extraChars.charAt(c2 - 0xA0);
				i1 = glyphIndex(c2) + x;
				if (i1 < i2)
					advances[i1 + 1] = (short)(advances[i1] + font.charWidth(c2) - spacing);
			}
		}
		return style;
	}
	// Draws a string in the current style; bitmap glyphs are clipped out of five image rows
	private void drawSegment(Graphics g, String str, int x, int y, boolean underline, int offset)
	{
	int i, j, w, c, row, l, startX;
	
	if (image != null)
	{
		l = str.length();
		startX = x;
		for (i = 0; i < l; i++)
		{
			c = glyphIndex(str.charAt(i));
			j = advances[offset + c];
			w = advances[offset + c + 1] - j;
			// Slot 0 is the space: nothing is drawn, but x still advances.
			if (c > 0)
			{
				// First slot of each image row; e.g. slot 50 lies in row 1 at x = advances[50] -
				// advances[44].
				int[] rows = { 0, 44,84,127,155 };
				for (row = rows.length-1; row > 0; row--)
					if (c >= rows[row])
					{
						j -= advances[offset + rows[row]]; // position within the image row
						break;
					}
				// Clips to one glyph cell, then shifts the whole image so only that glyph shows.
				g.setClip(x, y, w, height);
				g.drawImage(image, x - j, y-row*height, Graphics.LEFT|Graphics.TOP);
			}
			x += w + spacing;
		}
		// Underline the whole segment, just below the glyphs
		if (underline)
		{
			// Twice the clip height, so the underline below the glyphs is not cut off.
			g.setClip(clipX, clipY, clipWidth, clipHeight*2);
			// Stops 2 pixels short to leave out the trailing spacing.
			g.drawRect(startX, y+height-1, x-startX-2, 0);
		}
		// Leaves the box given to setClip() in place of any clip the caller had set.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	else
	{
		// The system font path draws neither underline nor custom spacing.
		g.setFont(font);
		g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
	}
	}
	// Same as drawSegment, but switches font, image and color for every run of runs[]
	private void drawStyled(Graphics g, String str, int x, int y, int offset)
	{
	int i,l,n;
	boolean underline;
	
	while ((l = str.length()) > 0)
	{
		selectRun(offset);  // runStart/End references are absolute, so need pos
		// runEnd is inclusive; e.g. offset 10 and runEnd 14 take 5 characters.
		n = Math.min(l, runEnd - offset + 1);
		String text = str.substring(0, n);
		
		i = runStyle >> 16;
		underline = (i & 0x80) != 0;
		i &= 0x7F;
		
		font   = fonts [i];
		image  = images[i];
		g.setColor(((styleFlags[i] & 0x40) != 0 ? (styleFlags[i] >> 8) : I.textColor) & 0xFFFFFF);
		// A system font cannot underline in drawSegment(), so characters are drawn one by one and
		// spaces are left bare.
		if (image == null && underline)
		{
			int cw;
			char c;
			g.setFont(font);
			for (i = 0; i < text.length(); i++)
			{
				c = text.charAt(i);
				g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
				cw = charWidth(c, offset + i);
				if (c != ' ')
					g.drawRect(x, y + height - 1, cw - 1, 0);
				x += cw;
			}
		}
		else
		{
			drawSegment(g, text, x, y, underline, runStyle & 0xFFFF);
			x += stringWidth(text, offset);
		}
		offset += n; str = str.substring(n); // Cut processed string and advance its pos offset
	}
	}
	
	public void drawString(Graphics g, String str, int x, int y, boolean justify, int offset)
	{
	if (justify)
	{	// Spread the words over the clip width
		int l,i,cw,iSpaces=0;
		for (l = str.length(); l - iSpaces > 0 && str.charAt(l - 1 - iSpaces) == ' '; iSpaces++);
		if (iSpaces > 0)
			str = str.substring(0, l - iSpaces);
		// Only justifies text with a space that is narrower than the clip width minus a margin of
		// x on both sides.
		if ((i = str.indexOf(' ')) >= 0 && stringWidth(str, offset) < clipWidth - (x << 1) - 1)
		{   // iPartX * 3 = start pos, iPartX * 3 + 1 = end pos, iPartX * 3 + 2 = width
			Vector vecParts = new Vector();
			int iPartStart=0, iPartWidth=0, iTotalWidth=0;
			boolean isWord = i > 0;
			for (i = 0, l = str.length(); i < l; i++)
			{
				char c = str.charAt(i);
				if (c == ' ')
				{
					if (isWord)
					{
						isWord = false;
						vecParts.addElement( new Integer(iPartStart));    // +0 Start pos
						vecParts.addElement( new Integer(i            ));  // +1 End pos
						vecParts.addElement( new Integer(iPartWidth   ));  // +2 Width of substring
						iTotalWidth += iPartWidth;
						iPartWidth = 0;
					}
				}
				else
				{
					if (!isWord)
					{
						isWord = true;
						iPartStart = i;
						if (iTotalWidth == 0 && iPartWidth == 0)
						{	// Leading spaces belong to the first word
							iPartStart = 0;
							iPartWidth = i * charWidth(' ', offset);
						}
					}
					iPartWidth += charWidth(c, offset + i);
				}
			}
			if (isWord) // To draw the last segment of word
			{
				vecParts.addElement( new Integer(iPartStart));
				vecParts.addElement( new Integer(     i     ));
				vecParts.addElement( new Integer(iPartWidth ));
				iTotalWidth += iPartWidth;
			}
			// Number of words; a single word falls through to normal drawing.
			iSpaces = vecParts.size() / 3;
			if (iSpaces > 1)
			{
				iPartStart = clipWidth - (x << 1) - 1 - iTotalWidth; // Free space to distribute
				for (i = 0; i < iSpaces; i++)
				{
					cw = ((Integer)vecParts.elementAt(3*i + 0)).intValue();
					if (runs != null)
						drawStyled(g, str.substring(cw, ((Integer)vecParts.elementAt(3*i + 1)).intValue()), x, y, offset + cw);
					else
						drawSegment(g, str.substring(cw, ((Integer)vecParts.elementAt(3*i + 1)).intValue()), x, y, false, 0);
					if (i + 1 < iSpaces)
					{
						// The remaining free space is split over the remaining gaps; e.g. 25 over
						// 3 gaps gives 8, 8, 9.
						l = iPartStart / (iSpaces - i - 1);
						x += ((Integer)vecParts.elementAt(3*i + 2)).intValue() + l;
						iPartStart -= l;
					}
				}
				return;
			}
		}
	}
	// A negative offset forces plain drawing in style #0.
	if (runs != null && offset >= 0)
		drawStyled(g, str, x, y, offset); // Using translation map is slower
	else
		drawSegment(g, str, x, y, false , 0);
	}
	
	// Moves to the run containing pos
	private void selectRun(int pos)
	{
		// Walks one run at a time, so runs must be sorted and non-overlapping; positions beyond
		// the first or last run keep that edge run.
		while (pos < runStart && runIndex > 0 ||
			   pos > runEnd   && (runIndex + 1) * 3 < runs.length)
		{
			if (pos < runStart) runIndex--; else runIndex++;
			int i = runIndex * 3;
			runStart = runs[i    ];
			runEnd   = runs[i + 1];
			runStyle = runs[i + 2];
		}
	}
	public int charWidth(char c, int pos)
	{
		int i = glyphIndex(c); // Glyph slot within the style
		// A space is always measured in style #0.
		if (i > 0 && runs != null)
		{
			selectRun(pos);
			i += runStyle & 0xFFFF;
		}
		return advances[i + 1] - advances[i] + spacing;
	}
	public int stringWidth(String str, int pos)
	{
	int l = 0;
	for (int i = 0; i < str.length(); i++)
		l += charWidth(str.charAt(i), pos + i);	
	return l;
	}
	
	public void readStyles(InputStream input)
	{
	int i, j, k, s;
	
	try
	{
		j = input.read(); // Number of styles
		// Restores the base style, as drawStyled() leaves the last run's font and image behind.
		if (fonts != null) font = fonts[0];
		if (images != null) image = images[0];
		styleFlags = new int  [j];
		fonts      = new Font [j];
		images     = new Image[j];
		fonts [0]  = font;
		images[0]  = image;
		short[] advances2 = new short[glyphSlots * j];
		System.arraycopy(advances, 0, advances2, 0, glyphSlots);
		advances = advances2;
		// styleFlags[]: style key in the low byte, color above it
		styleFlags[0] = styleKey & 7 | I.textColor << 8;
		for (i = 1; i < j; i++)
	    {
			k = input.read();
			// Bits 2..5 of the key pick the style; the size bits always come from the base style.
			s = loadStyle((byte)(k & 0x3C | styleKey & 3), i);
			styleFlags[i] =
			(
				input.read() |
				((input.read() & 0xFF) << 8) |
				((input.read() & 0xFF) << 16)
			) << 8 | s & 0xFF | (k & 0x40);
			fonts [i] = font;
			images[i] = image;
		}
		font  = fonts [0];
		image = images[0];
		// Number of runs
		j = (input.read() + ((input.read() & 0xFF) << 8) + ((input.read() & 0xFF) << 16)) * 3;
		runs = null;
		if (j > 0)
		{
			int[] runs2 = new int[j];
			// Each pass consumes one run of three ints through the two i++ inside.
			for (i = 0; i < j; i++) // 0..1..2
			{
				runs2[i++] = input.read() + ((input.read() & 0xFF) << 8) + ((input.read() & 0xFF) << 16);  // Start pos
				runs2[i++] = input.read() + ((input.read() & 0xFF) << 8) + ((input.read() & 0xFF) << 16);  // End pos
				k = input.read();
				// E.g. a style byte of 0x82 gives underlined style 2 at offset 2 * 226 = 452.
				runs2[i  ] = (k << 16) + (k & 0x7F) * glyphSlots; // style number => offset
			}
		runs  = runs2;
		runIndex = 0;
		runStart = runs[0];
		runEnd   = runs[1];
		runStyle = runs[2];
		}
	}
	catch (Exception e)
	{
		runs = null; // Falls back to plain drawing
	}
	}
}
