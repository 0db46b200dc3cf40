package com.lanritor.SBGL;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.lanritor.SBGL.SBDraw.BlendMode;

import java.util.HashMap;
import java.util.LinkedList;

public class SBFont
{
	/**
	 * Scratch accumulator used by SBFont.measure().
	 */
	vec2 mMeasureSize = new vec2 ();

	/**
	 * RenderFlags are ways to control how fonts get rendered at the current call-site.  Flags currently specified:
	 * {@link #RF_DisableColourCode DisableColourCode}
	 *
	 */
	public     int                        renderFlags         = 0;

	/**
	 * Control codes in font strings are processed by default.  They can be deactivated by setting this public flag to 'false'.
	 */
	public	static boolean bProcessControlCodes			= true;

	/**
	 * Control code tags: the first character of a '|...|' sequence in a string.
	 */
	static final char
		fmtFontSize = '*',
		fmtAlignment = '^',
		fmtColHex = '#',
		fmtColIndex = '$',
		fmtSetXPixel = '&',
		fmtSetXPercent = '%',
		fmtSetDebug = '@';

	/**
	 * Disables processing of fmtColHex and fmtColIndex.
	 */
	static final public int RF_DisableColourCode = 0x01;

	/**
	 * Default shader used to draw text
	 */
	private final static SBShader shaderFont = new SBShader("font.shader");

	static int      currentVerticeCount = 0;
	static float [] vertices            = null;
	static float [] uvs                 = null;

	//
	// This list contains all of the icons that are encountered during (eg.) SBFont.draw().  They're drawn
	// once the text itself has been rendered, just before the original draw() call returns.
	//
	static class DeferIcon
	{
		float     x, y, scale;
		SBTexture tex;

		DeferIcon (float _x, float _y, SBTexture _tex, float _s)
		{
			x     = _x;
			y     = _y;
			tex   = _tex;
			scale = _s;
		}
	}

	static LinkedList <DeferIcon> deferredIcons = new LinkedList <DeferIcon> ();

    private final static String dtag = "ZZ.Font";

    //
    // System colour palette, selected with fmtColIndex.
    //
	final static vec4 colourPalette [] =
	{
		SBPalette.Black,      // (0)
		SBPalette.Blue,       // (1)
		SBPalette.Red,        // (2)
		SBPalette.Purple,     // (3)
		SBPalette.Green,      // (4)
		SBPalette.Cyan,       // (5)
		SBPalette.Yellow,     // (6)
		SBPalette.White,      // (7)
		SBPalette.Orange,     // (8)
		SBPalette.Gray        // (9)
	};

	public static boolean bDebug = false;

	static int defaultSize = 1;

	static vec4 defaultColour;
	/**
	 * Static, so at most 10 invalid-glyph messages are logged across all fonts.
	 */
	static int spamCnt = 10;

	// Maps the 6 triangle vertices of a glyph quad onto the quad's 4 UV corners.
	static final int uvmap [] = new int [] { 3, 0, 1, 1, 2, 3 };

	final static HashMap <String, IconGlyph> iconSymbolMap = new HashMap <String, IconGlyph> ();

	/**
	 * Icon that can be embedded in text as '|key|'.
	 */
	static class IconGlyph
	{
		SBTexture texture;
		float     baseLine; // Fraction of the icon height that sits above the text baseline

		/**
		 * If non-zero then this is the relative size used for scaling texture (eg. 1 == glyph height)
		 */
		float relScale;

		IconGlyph (SBTexture _tex, float _bl, float _sz)
		{
			texture  = _tex;
			baseLine = _bl;
			relScale = _sz;
		}
	}

	/**
	 * Tracks line-ascent above baseline, descent and line height.  Having these in an object allows modifications
	 * from inside getLargestBaseLine() to be picked up by the draw code.
	 */
	static class LineDim
	{
		SBFont lastFont;      // If switched-to font by embedded symbol.  Next feed to getLargestBaseLine().
		float  baseLine  = 0,
			   height    = 0,
			   descent   = 0,   // Line descent (modified by embedded symbol scale)
			   width     = 0;   // Line width, inc. symbols

		public String toString ()
		{
			return "baseLine = " + baseLine + " height = " + height +
				" descent = " + descent + " width " + width;
		}
	}

	static void allocLocalVerticeBuffers (int sz)
	{
		// Ensure buffers are allocated in 64-float multiples
		int mvCnt = (sz + 63) & (~63);
		// Rounds up to a multiple of 64, so 100 becomes 128 and 64 stays 64. The arrays only ever
		// grow; a smaller request keeps the larger ones.
		if (mvCnt > currentVerticeCount)
		{
			vertices = new float [mvCnt];
			uvs      = new float [mvCnt];

			currentVerticeCount = mvCnt;
		}
	}

	/**
	 * Returns the text before the first '\n', without it. Returns an empty string if s starts with
	 * '\n', and all of s if there is none.
	 */
	static String getSingleLine (String s)
	{
		int ind = s.indexOf ("\n");

		if (ind < 0)
			return s;

		// Else
		return s.substring (0, ind);
	}

	/**
	 * Accepts 'rrggbbaa' or 'rrggbb'; with six characters alpha stays 1. For example, "ff8000"
	 * gives (1, 0.502, 0, 1). Any other length logs and returns null, which draw() treats as an
	 * unrecognised code.
	 */
	static vec4 parseHexColour (String s)
	{
		// Hex string is 'rrggbbaa' or (!) 'rrggbb'
		if (s.length () != 8 && s.length () != 6)
		{
			Log.w (dtag, "parseHexColour(): Expecting 8 or 6 chars for string '" + s + "'");
			return null;
		}

		vec4 cnv = new vec4 (0, 0, 0, 1);
		int  ind = 0, val = 0, comp = 0;
		for (;ind < s.length ();)
		{
			for (int ck = 0; ck < 2; ++ck)
			{
				int ch = Character.toLowerCase (s.charAt (ind++));
				if (ch >= '0' && ch <= '9')
				{
					ch -= 0x30;
				}
				else
				{
					ch -= 0x61;       // 'a' conversion
					ch += 10;
				}

				// Stick it in!
				val <<= 4;
				val |= ch;
			}

			float result = (float) val / 255;

			switch (comp)
			{
				case 0: cnv.x = result;
					break;

				case 1: cnv.y = result;
					break;

				case 2: cnv.z = result;
					break;

				case 3: cnv.w = result;
					break;
			}

			// Clears the accumulator so each pair starts from zero.
			val = 0;
			++comp;
		}

		return cnv;
	}

	// Measure a single line: width, height and the largest baseline including font switches and icons
	static LineDim getLargestBaseLine (SBFont font, String s)
	{
		// Starts from this font's metrics. Font switches and icons can only enlarge the baseline,
		// descent and height.
		LineDim result = new LineDim ();

		result.baseLine = font.fontAscent;
		result.height   = font.fontAscent + font.fontDescent;
		result.descent  = font.fontDescent;
		result.lastFont = font;

		SBFont useFont = font;
		float  iw      = 0;
		boolean bAccWidth;

		for (int ck = 0; ck < s.length (); ++ck)
		{
			char ch  = s.charAt (ck);
			bAccWidth = true;

			switch (ch)
			{
				case ' ':
					iw += useFont.spaceWidth;
					bAccWidth = false;
					break;

				case '|':
					if (bProcessControlCodes)
					{
						bAccWidth = false;

						// Skip until next char == '|'
						int si = ck + 1, fi = s.indexOf ('|', si);
						// si is at least 1, so fi is either -1 or a real match. An unterminated
						// '|' falls through and is measured as a glyph.
						if (fi > 0)
						{
							// Format string is [ fmtTag, [...data...] ]
							String fmt = s.substring (si, fi);

							//
							// Format data in string is declared by first character
							//
							switch (fmt.charAt (0))
							{
								// Font change
								case fmtFontSize:
									String sz = fmt.substring (1);
									int    fs;
									// '!' selects defaultSize, which measure() and draw() set to
									// the calling font's size.
									if (sz.charAt (0) == '!')
									{
										fs = defaultSize;
									}
									else
									{
										fs = Integer.parseInt (sz);
									}

									SBFont newf = SBFontCache.get (useFont.fontName, fs);
									newf.preLoad ();

									if (newf != null && newf.glyph != null)
									{
                                        // All three metrics are replaced only when the new font is
                                        // taller; a smaller size leaves the line metrics alone.
                                        // lastFont carries the switch into the next line.
                                        if (newf.fontHeight > result.height)
										{
                                            result.height = newf.fontAscent + newf.fontDescent;
                                            result.baseLine   = newf.fontAscent;
                                            result.descent  = newf.fontDescent;
										}

                                        result.lastFont = newf;
										useFont = newf;
									}
									else
									{
										Log.wtf (dtag, "Cannot load font size " +
											useFont.fontName + ":" + fs +
											" in string '" + s + "'" +
											" - defaultSize=" + defaultSize);
									}
									break;

								// Alignment
								case fmtAlignment:
									break;

								// Colour
								case fmtColHex:
								case fmtColIndex:
                                    break;

								//
								default:
									IconGlyph icg = iconSymbolMap.get (fmt);

									if (icg != null)
									{
										icg.texture.bind ();

										float    ix, sc;

										if (icg.relScale == 0)
										{
											ix = icg.texture.width;
											sc = 1;
										}
										else
										{
											// For example, a 64x32 icon at relScale 1 with
											// fontHeight 20 gives width 40 and sc 0.625. That
											// makes it 20 px tall: 16 above the baseline with
											// baseLine 0.8, and 4 below.
											float imgAR = (float)icg.texture.width / icg.texture.height;
											float useSz = useFont.fontHeight * imgAR;

											ix = icg.relScale * useSz;
											sc = icg.relScale / icg.texture.height * useFont.fontHeight;
										}

										iw += ix;
										float  iheight = icg.texture.height * sc;
										float  ib      = iheight * icg.baseLine;
										float  id      = iheight * (1 - icg.baseLine);

                                        // Ascent and descent grow independently, so a line can
                                        // take its baseline from an icon and its descent from a
                                        // font.
                                        if (result.baseLine < ib) result.baseLine = ib;
										if (id > result.descent)
										{
                                            result.descent += id - result.descent;
										}

										// Line height grows to fit the icon
                                        float dims = result.baseLine + result.descent;
                                        if (dims > result.height) result.height = dims;
									}
									break;
							}

							// Don't tally up the length of the string!
							ck = fi;
						}
					}
					break;
			}

			// Accumulate character width?
			if (bAccWidth)
			{
				// Characters outside the glyph table, or with no glyph, add no width.
				int gidx = ch - useFont.charMin;

				if (gidx < useFont.glyph.length && gidx >= 0)
				{
					Glyph glyph = useFont.glyph [gidx];

					// Invalid glyphs are stored as null
					if (glyph != null)
					{
						iw += glyph.advanceX;
					}
				}
			}
		}

		result.width = iw;
		return result;
	}

	/**
	 * Standard constructor - just need the name and font size and we're up and running :)
	 */
	public SBFont (String _name, int _size)
	{
		fontName = _name;
		fontSize = _size;
	}

	/**
	 * @return The font height
	 */
	public float getSize ()
	{
		return fontHeight;
	}

	/**
	 * Normal course of business is to call lazyLoad() as needed.  Developer can choose to load the font if they
	 * know they're going to be needing and don't want to glitch-out when it happens.
	 */
	public void preLoad ()
	{
		lazyLoad ();
	}

	public String wordWrap (String s, vec2 bounds)
	{
		return wordWrap (this, s, bounds);
	}

	/**
	 * Returns a copy of s with some spaces turned into '\n'. Here '|' codes are parsed whatever
	 * bProcessControlCodes is set to.
	 */
	static String wordWrap (SBFont useFont, String s, vec2 bounds)
	{
		useFont.preLoad ();

		final StringBuilder ret = new StringBuilder ();

		ret.append (s);

		float curWidth  = 0;
		float subWidth  = 0;	// Width of the line up to the last break candidate that still fitted
		boolean bAccWidth;

		// Index of the last break candidate, -1 if there is none on this line
		int  breakIndex = -1;

		// Track new-line start
		boolean bNewLine = false;

		for (int ck = 0; ck < s.length (); ++ck)
		{
			char  ch  = s.charAt (ck);
			float chw = 0;

			switch (ch)
			{
				default:
				{
					bAccWidth = false;
					int gidx = ch - useFont.charMin;

					if (gidx < useFont.glyph.length && gidx >= 0)
					{
						Glyph glyph = useFont.glyph [gidx];

						// Invalid glyphs are stored as null
						if (glyph != null)
						{
							chw = glyph.advanceX;
						}
					}
				}
				break;

				case '\n':
					bNewLine = true;
					bAccWidth = true;
					break;

				case ' ':
					bAccWidth = true;
					chw = useFont.spaceWidth;
					break;

				case '|':
					bAccWidth = false;

					// Skip until next char == '|'
					int si = ck + 1, fi = s.indexOf ('|', si);
					// Only a closing '|' skips the code; otherwise the '|' adds nothing to the
					// width.
					if (fi > 0)
					{
						// Format string is [ fmtTag, [...data...] ]
						String fmt = s.substring (si, fi);

						//
						// Format data in string is declared by first character
						//
						switch (fmt.charAt (0))
						{
							// Font change
							case fmtFontSize:
								String sz = fmt.substring (1);
								int    fs;
								if (sz.charAt (0) == '!')
								{
									fs = defaultSize;
								}
								else
								{
									fs = Integer.parseInt (sz);
								}

								SBFont newf = SBFontCache.get (useFont.fontName, fs);
								newf.preLoad ();

								if (newf != null && newf.glyph != null)
								{
									useFont = newf;
								}
								else
								{
									Log.wtf (dtag, "Cannot load font size " +
										useFont.fontName + ":" + fs +
										" in string '" + s + "'" +
										" - defaultSize=" + defaultSize);
								}
								break;

							// Alignment
							case fmtAlignment:
								break;

							// Colour
							case fmtColHex:
							case fmtColIndex:
                                break;

							// IconGlyph
							default:
								IconGlyph icg = iconSymbolMap.get (fmt);
								if (icg != null)
								{
									float  ix;
									if (icg.relScale == 0)
									{
										ix = icg.texture.width;
									}
									else
									{
										float imgAR = (float) icg.texture.width /
											icg.texture.height;
										float useSz = useFont.fontHeight * imgAR;

										ix = icg.relScale * useSz;
									}

									chw = ix;
								}
								break;
						}

						ck = fi;
					}
					break;
			}

			curWidth += chw;

			// The last character is always checked against the bounds
			if (ck == s.length () - 1)
			{
				bAccWidth = true;
			}

			// Check constraints at break candidates
			if (bAccWidth)
			{
				// See if curWidth exceeds desired
				if (bounds.x < curWidth)
				{
					if (breakIndex != -1)
					{
						// Replacing one character with one keeps ret the same length as s, so
						// every index found while scanning s still points at the same place in
						// ret. Only a space or the last character can be a break candidate; a
						// newline sets breakIndex to -1 so it is never replaced.
						ret.replace (breakIndex, breakIndex + 1, "\n");
					}

					// Carry the remainder over to the new line
					curWidth -= chw + subWidth;
					subWidth = curWidth;
					bNewLine = false;
				}
				else
				{
					subWidth = curWidth;
				}

				breakIndex = (ch == '\n') ? -1 : ck;
			}

			//
			// Reset width calculations on break
			//
			if (bNewLine)
			{
				curWidth  = 0;
				subWidth  = 0;
				bNewLine  = false;
			}
		}

		return ret.toString (); // Return string (hopefully) containing new line breaks in place
	}

	public String clipString (String str, float width, String append)
	{
		String ret = "";

		// Get text width of 'append'
		vec2 dim = measure (append);

		// Text too long?
		if (measure (str).x > width)
		{
			// The text is clipped to leave room for append. A string that fits is returned as it
			// is, without append.
			ret = clipString (str, width - dim.x);
			ret = ret + append;
		}
		else
		{
			ret = str;
		}

		return ret;
	}

	/**
	 * Returns null if the font failed to load. Stops before the first character that would pass
	 * clipWidth. '\n' resets the width but is not copied, and characters without a glyph are
	 * dropped. '|' codes are not parsed.
	 */
	public String clipString (String str, float clipWidth)
	{
		// Make sure font is agreed to exist in some form before continuing
		if (lazyLoad () == false)
			return null;

		StringBuilder res = new StringBuilder ();

		float dx = 0;
		for (int ck = 0; dx <= clipWidth && ck < str.length (); ++ck)
		{
			// Next visible character
			char ch = str.charAt (ck);

			switch (ch)
			{
				case '\n':
					dx = 0;
					continue;

				case ' ':
					dx  += spaceWidth;
					break;

				default:
					// Strip out characters without a glyph
					int gidx = ch - charMin;
					if (gidx >= glyph.length || gidx < 0)
						continue;

					// Get the glyph from scanner-translated index position
					Glyph ig = glyph [ch - charMin];

					// Glyph might've avoided making the symbol map, so silently drop these
					if (ig == null)
						continue;

					dx  += ig.advanceX;
					break;
			}

			if (dx > clipWidth)
			{
				break;
			}

			res.append (ch);
		}

		return res.toString ();
	}

	// --

	public void draw (vec2 v, vec4 colour, String str)
	{
		draw (v, colour, shaderFont, str);
	}

	public void draw (vec2 vec, float columnWidth, vec4 colour, String str)
	{
		draw (vec, columnWidth, colour, shaderFont, str);
	}

	/**
	 * Calculate how large the text in the string is.  The result is returned as a new vec2 holding the width
	 * of the widest line and the total height of all lines.
	 * @return Text dimensions, or null if the font could not be loaded
	 */
	public vec2 measure (String s)
	{
		if (! lazyLoad ())
			return null;

		LineDim largestLine = null;

		// Side effect: '|*!|' in later text resolves to this font's size.
		defaultSize = fontSize;

		mMeasureSize.x = mMeasureSize.y = 0.f;

		SBFont useFont = this;

		//
		// Iterate over all of the lines in string, recalculating line characteristics at each epoch.
		// Record line-feed offset for draw position feedback and continue until end of text is reached.
		//
		for (int si = 0; si < s.length ();)
		{
			String strLine;

			strLine = getSingleLine (s.substring (si));
			largestLine = getLargestBaseLine (useFont, strLine);
			useFont = largestLine.lastFont;

			// The +1 skips the '\n'. A trailing newline adds no empty line, and an empty string
			// measures (0, 0).
			si += strLine.length () + 1;

			mMeasureSize.y += largestLine.height;
			if (largestLine.width > mMeasureSize.x)
			{
				mMeasureSize.x = largestLine.width;
			}
		}

		// A copy is returned because mMeasureSize is reused by the next call.
		return new vec2 (mMeasureSize);
	}

	public void draw (vec2 vec, vec4 c, SBShader shader, String str)
	{
		draw (vec, -1, c, shader, str);
	}

	/**
	 * Draw the string at vec.  A negative columnWidth uses the measured width of the string for alignment.
	 */
	public void draw (vec2 vec, float columnWidth, vec4 colour, SBShader shader, String str)
	{
		SBProfile.start ("SBFont.draw");

		// Every character emits at most one quad, so str.length() is an upper bound even with
		// control codes in the string. For example, 10 characters give 60 vertices and 120 floats,
		// which is rounded up to 128.
		int verticeCount = str.length () * 6;      // Each character gives 6 vertices (two triangles)

		// Reset deferred icons
		deferredIcons.clear ();

		allocLocalVerticeBuffers (verticeCount * 2);      // Two floats per vertex
		// Stored statically so '|#!|' and '|$!|' can revert to the colour this call was given.
		defaultColour = colour;

		defaultSize = fontSize;

		// Drop into the fray
		draw (this, vec, vec.x, null, columnWidth, colour, shader, str);

		SBProfile.end ("SBFont.draw");
	}

	/**
	 * indentRestX is the x a new line returns to and the origin for alignment and the '&' and '%'
	 * codes. These buffers and deferredIcons are shared statics, so calls must not overlap.
	 */
	private static void draw (SBFont baseFont, vec2 vec, float indentRestX, LineDim firstLine, float columnWidth, vec4 colour, SBShader shader, String str)
	{
		SBFont useFont = baseFont;

		if (! useFont.lazyLoad ())
			return;

		LineDim largestLine;

		if (firstLine == null)
		{
			String firstLineStr = getSingleLine (str);
			largestLine = getLargestBaseLine (useFont, firstLineStr);
		}
		else
		{
			largestLine = firstLine;
		}

		// Calculate width of text for alignment
		if (columnWidth < 0)
		{
			columnWidth = baseFont.measure (str).x;
		}
		int len   = str.length (), viCount = 0, vtxPtr = 0;
		float   dx    = vec.x, dy = vec.y;
		vec4  curColour = colour;

		// Move caret through string
		int ck = 0;
		for (; ck < len; ++ck)
		{
			char ch = str.charAt (ck);

			if (bDebug)
				Log.wtf (dtag, "eat char " + String.format ("%c", ch) + " > index " + ck);

			switch (ch)
			{
				case '\n':
					// The line height is taken from the line just finished. The next line is then
					// measured with useFont, so a font switch carries over.
					dy += largestLine.height;
					dx = indentRestX;

					largestLine = getLargestBaseLine (useFont, getSingleLine (str.substring (ck + 1)));
					break;

				case ' ':
					dx += useFont.spaceWidth;
					break;

				case '|':
					if (bProcessControlCodes)
					{
						// Look for the closing '|' of the control code
						int si = ck + 1, fi = str.indexOf ('|', si);
						if (fi > 0)
						{
							String fmt = str.substring (si, fi);

							//
							// Handle text bracketed by '|...|'
							//
							switch (fmt.charAt (0))
							{
								// Font change
								case fmtFontSize:
									String sz = fmt.substring (1);
									int    fs;
									if (sz.charAt (0) == '!')
									{
										fs = defaultSize;
									}
									else
									{
										fs = Integer.parseInt (sz);
									}

									SBFont nf = SBFontCache.get (useFont.fontName, fs);
									if (nf != null && nf.glyph != null)
									{
										nf.preLoad ();

										// Flip out all of the info we've got so far
										useFont.flushGlyphsToRender (shader, curColour, viCount);

										useFont = nf;
										viCount = 0;
										vtxPtr = 0;
									}
									else
									{
										Log.e (dtag, "Cannot switch font size?");
									}
									break;

								// Alignment
								case fmtAlignment:
									// measure() sets defaultSize to the font in use; '|*!|' later
									// in the string still means the size draw() started with.
									int drawDefaultSize = defaultSize;
									switch (fmt.charAt (1))
									{
										case('C'):
											// Centre: rest of the line is centred within the column
											dx = indentRestX + (columnWidth - useFont.measure (getSingleLine (str.substring (fi + 1))).x) / 2.0f;
											break;

										case ('R'): // Right: rest of the line ends at the column edge
											dx = indentRestX + columnWidth - useFont.measure (getSingleLine (str.substring (fi + 1))).x;
											break;

										case ('L'): // Left:   returns to xpos
											dx = indentRestX;
											break;

										default:
											Log.e (dtag, "invalid fmtAlignment code");
											break;
									}
									defaultSize = drawDefaultSize;
									break;

								// Colour
								case fmtColIndex:
								case fmtColHex:
									// Read from the font in use, which after a '|*n|' switch is
									// the cached font rather than the one draw() was called on.
									if ((useFont.renderFlags & RF_DisableColourCode) != 0)
										break;

									vec4 cv;
									String cval = fmt.substring (1);
									if (cval.charAt (0) == '!')
									{
										cv = defaultColour;
									}
									else
									{
										// Which kind?
										if (fmt.charAt (0) == fmtColHex)
										{
											// Hex-coded colour
											cv = parseHexColour (cval);
										}
										else
										{
											int ind = Integer.parseInt (cval);

											if (ind >= colourPalette.length)
											{
												Log.w (dtag, "illegal colour index (" + ind + ")");
												// Leaves the current colour and batch unchanged.
												break;
											}

											cv = colourPalette [ind];
										}

										if (cv == null)
										{
											break; // Format wasn't recognised
										}
									}

									// Flip out all of the geometry so far
									useFont.flushGlyphsToRender (shader, curColour, viCount);

									// Change colour and refill pipe
									curColour = cv;
									viCount = 0;
									vtxPtr = 0;
									break;

								case fmtSetXPercent:
									// The percentage is an integer. For example, '|%50|' in a 200
									// px column gives indentRestX + 100.
									dx = indentRestX + Integer.parseInt (fmt.substring (1)) / 100.0f * columnWidth;
									break;

								case fmtSetXPixel:
									dx = indentRestX + Integer.parseInt (fmt.substring (1));
									break;

								case fmtSetDebug:
									break;

								default:
									//
									// If this is an icon symbol then queue it up now
									//
									IconGlyph icg = iconSymbolMap.get (fmt);
									if (icg != null)
									{
										float  sc = 1;
										if (icg.relScale > 0)
										{
											// Scale relative to the font height
											sc = icg.relScale / icg.texture.height * useFont.fontHeight;
										}

										// Top of text in this font (since we can only accumulate from height, the calculation
										// is reduced to simple subtraction).
                                        float ftop = dy + (largestLine.baseLine - useFont.fontAscent) +
											(useFont.fontDescent + useFont.fontAscent - useFont.fontHeight);

										float ithickness = icg.texture.height * sc;
										float ibaseline  = ithickness * icg.baseLine;
										// Places the icon so its baseLine fraction sits above the
										// text baseline. For example, a 20 px tall icon with
										// baseLine 0.8 starts 16 px above the baseline.
										float drawPosY   = ftop + useFont.fontAscent - ibaseline;

										DeferIcon defer = new DeferIcon (dx, drawPosY, icg.texture, sc);
										deferredIcons.add (defer);

										if (bDebug)
											Log.e (dtag, "defer icon at " + defer.x + ", " + defer.y);

										// width * sc equals the relScale * fontHeight * aspect
										// width used by getLargestBaseLine() and wordWrap(), so
										// drawn and measured widths agree.
										dx += icg.texture.width * sc;
									}
									else
									{
										Log.w (dtag, "draw(): Unknown iconGlyph in text string? > " + fmt + "   full string was " + str);
									}
									break;
							}

							// Skip past the control code
							ck = fi;
							break;
						}

						// Falls through, as does a '|' when control codes are disabled, so the bar
						// is drawn as an ordinary glyph.
						Log.w (dtag, "Unterminated '|' in text string");
					}

					// Otherwise '|' is drawn like any other character
				default:
					int gidx = ch - useFont.charMin;
					if (gidx >= useFont.glyph.length || gidx < 0)
					{
						if (spamCnt > 0)
						{
							Log.e (dtag, "draw(): invalid glyph '" + (int) ch + "' for font " +
								useFont.fontName + ":" + useFont.fontSize + " gidx=" + gidx +
								" numGlyphs=" + useFont.glyph.length);
							spamCnt--;
						}
						break;
					}

					// Get the glyph from scanner-translated index position
					Glyph ig = useFont.glyph [ch - useFont.charMin];

					// Glyph might've avoided making the symbol map, so silently drop these
					if (ig == null)
					{
						break;
					}

					++viCount;

					// Text occupies whole of line at each draw
					// Adjust ftop for positioning by upper-offset
					float ftop = dy + largestLine.baseLine - useFont.fontAscent +
							(useFont.fontAscent + useFont.fontDescent - useFont.fontHeight);

					float fbottom = ftop + ig.size.y;
					float fright  = dx + ig.size.x;

					// Generate the index order with which these vertices get rendered
					int i0 = vtxPtr;
					for (int vidx = 0; vidx < 6; ++vidx)
					{
						int ci = vtxPtr + vidx * 2, ti = uvmap [vidx] * 2;
						uvs [ci] = ig.uv [ti];
						uvs [ci + 1] = ig.uv [ti + 1];
					}

					// Two triangles, (bottom-left, top-left, top-right) and (top-right,
					// bottom-right, bottom-left). uvmap pairs each one with uv corners stored as
					// top-left, top-right, bottom-right, bottom-left.
					vertices [i0 + 0] = dx;
					vertices [i0 + 1] = fbottom;

					vertices [i0 + 2] = dx;
					vertices [i0 + 3] = ftop;

					vertices [i0 + 4] = fright;
					vertices [i0 + 5] = ftop;

					vertices [i0 + 6] = fright;
					vertices [i0 + 7] = ftop;

					vertices [i0 + 8] = fright;
					vertices [i0 + 9] = fbottom;

					vertices [i0 + 10] = dx;
					vertices [i0 + 11] = fbottom;

					// Each glyph takes 12 floats. viCount counts quads, and flushGlyphsToRender
					// multiplies it by 6.
					vtxPtr += 2 * 6;        // Fill up with 2x 6-index points

					dx += ig.advanceX;
					break;
			}
		}

		// Icons are drawn after the last text batch so they sit on top of the glyphs.
		useFont.flushGlyphsToRender (shader, curColour, viCount);
		flushIcons ();
	}

	/**
	 * count is in quads, drawn from the start of the shared buffers with this font's texture.
	 */
	void flushGlyphsToRender (SBShader shader, vec4 c, int count)
	{
		if (count > 0)
		{
			shader.enable ();

			shader.uniform ("uMVPMatrix", SBDraw.mvp);
			shader.uniform ("uColour",    c);

			// One texture
			shader.uniform ("texSampler", 0);
			tex.bind ();

			shader.bindFloatBuffer ("vPosition", SBDraw.arrayToFloatBuffer (vertices), 2);
			shader.bindFloatBuffer ("aTexCoords", SBDraw.arrayToFloatBuffer (uvs), 2);

			GLES20.glDrawArrays (GLES20.GL_TRIANGLES, 0, count * 6);
		}
	}

	// --

	static void flushIcons ()
	{
		if (deferredIcons.size () <= 0)
		{
			return;
		}

		// GL_Decal is only a placeholder. When custom blending is on, it is replaced by the mode
		// returned from the switch.
		BlendMode prevBlendMode = BlendMode.GL_Decal;

		if (bCustomBlending)
		{
			prevBlendMode = SBDraw.blendMode (BlendMode.GL_AlphaPremult);
		}

		for (DeferIcon i : deferredIcons)
		{
			SBDraw.drawTexture (new SBRect (i.x, i.y, i.tex.width * i.scale, i.tex.height * i.scale), i.tex, SBPalette.White);
		}
		// Assume list will get refilled before next frame anyway
		deferredIcons.clear ();

		if (bCustomBlending)
		{
			SBDraw.blendMode (prevBlendMode);
		}
	}

	// --

	public static void registerIconSymbol (String key, SBTexture tex)
	{
		// 0.8 puts 80% of the icon above the text baseline. relScale 0 keeps the icon at its
		// texture's pixel size.
		IconGlyph icg = new IconGlyph (tex, 0.8f, 0);
		iconSymbolMap.put (key, icg);
	}

	public static void registerIconSymbol (String key, SBTexture tex, float baseLine)
	{
		IconGlyph icg = new IconGlyph (tex, baseLine, 0);
		iconSymbolMap.put (key, icg);
	}

	/**
	 *
	 * @param key is a unique handle to access the icon
	 * @param tex the actual icon
	 * @param sz is the size of this icon expressed relative to one vertical 'character' of current font
	 */
	public static void registerScaledIconSymbol (String key, SBTexture tex, float sz)
	{
		IconGlyph icg = new IconGlyph (tex, 0.8f, sz);
		iconSymbolMap.put (key, icg);
	}

	// --

	public float
		fontAscent      ,
		fontDescent     ,
		fontHeight      ,
		spaceWidth      ;

	boolean bDebugLine = false;
	int dbgSpam = 10;

	public SBTexture  tex        = null;     // If generated
	/**
	 * 33 is '!', so space has no glyph entry and is always measured with spaceWidth.
	 */
	int charMin = '!';
	int charMax = 255;
	String            fontName   ;
	public int           fontSize   ;
	Glyph [] glyph      = null;
	private boolean 		bLoadRes;

	private boolean
		bLoaded   = false;

	class Glyph
	{
		float    advanceX;     // 'Character Advance' positions for some sizes
		vec2 size;

		float [] uv;
	}

	private boolean load ()
	{
		// Pull out the font file and measure metrics
		Typeface fontRes = null;

		try
		{
			fontRes = Typeface.createFromAsset (SBDraw.context.getResources ().getAssets (), fontName);
		}
		catch (Exception ex) { }

		// Check result
		if (fontRes == null)
		{
			Log.d (dtag, "Unable to load font file > " + fontName);
			return false;
		}

		Paint p = new Paint ();
		p.setAntiAlias (true);
		p.setTextSize (fontSize);
		p.setColor (Color.WHITE);
		p.setTypeface (fontRes);

		Paint.FontMetrics info = p.getFontMetrics ();

		// Ascent #seemsbackwards.  Only keep ceil of descent and ascent (because of how
		// text is drawn into cavas, making sure to get everything in).
		fontAscent  = (float) Math.ceil (Math.abs(info.top));
		fontDescent = (float) Math.ceil (Math.abs(info.bottom));
		fontHeight  = fontAscent + fontDescent;

		int maxw, maxh;
		{
			// Occupy as much space as we need.
			int texw = 512, texh = 128;
			Bitmap bmp;
			Canvas canvas;
			// The width stays 512 and the height grows by 64 until every glyph fits the atlas.
			while (true)
			{
				if (tex == null)
				{
					tex = new SBTexture (texw, texh, SBTexture.Format.Alpha);
				}
				else
				{
					tex.set (texw, texh, SBTexture.Format.Alpha);
				}

				// Draw the glyphs into texture we're about to re-gen
				bmp = Bitmap.createBitmap (tex.width, tex.height, Bitmap.Config.ALPHA_8);

				canvas = new Canvas (bmp);
				bmp.eraseColor (0);
				maxw = texw;
				maxh = texh;

				if (buildGlyphPlacement (p, maxw, maxh))
				{
					// If here then we got the whole complement of font characters, so go with these
					break;
				}

				// Free the bitmap before trying again
				bmp.recycle ();

				// Grow the texture height by 64 until all glyphs fit
				texh += 64;
			}

			// Draw glyphs to canvas for texgen
			char   [] chsv = new char [1];

			int ci = charMin;
			for (int gidx = 0; ci <= charMax; ++ci, ++gidx)
			{
				Glyph ginfo = glyph [gidx];

				if (ginfo != null && ginfo.uv != null)
				{
					// Converts the cell's normalised top-left back to pixels.
					float vx = ginfo.uv [0] * maxw,             // Gen head
						vy = ginfo.uv [1] * maxh;

					chsv [0] = (char) ci;
					// The baseline sits at cell top + fontAscent, the same offset draw() assumes.
					canvas.drawText (chsv, 0, 1, vx, (vy + fontHeight) - fontDescent, p);
				}
			}

			tex.mName = "Font://" + fontName + "@" + fontSize;

			tex.bind ();
			GLUtils.texImage2D (GLES20.GL_TEXTURE_2D, 0, bmp, 0);

			tex.setSamplingMode (true);

			bmp.recycle ();
		}

		return true;
	}

	boolean buildGlyphPlacement (Paint p, float maxw, float maxh)
	{
		// With the defaults this is 255 + 1 - 33 = 223 entries, so glyph[ch - charMin] is valid
		// for codes 33 to 255.
		int glyphCount = charMax + 1 - charMin;

		// Allocate the glyph table
		if (glyph == null)
		{
			glyph = new Glyph [glyphCount];
		}

		// access spaceWidth
		char [] sp = new char [1];
		sp [0] = ' ';

		// Widths of all glyphs in string -- 1 for space
		float [] chw = new float [1];
		p.getTextWidths (sp, 0, 1, chw);
		spaceWidth = chw [0];

		// Maintain drawing location
		float dx = 3, dy = dx;

		// Generate geometry for glyphs within string
		int gcnt = 0, ci = charMin;
		for (; ci <= charMax; ci++, gcnt++)
		{
			// Invisible character?
			boolean bInvisible = ci >= 127 && ci <= 160;
			if (bInvisible)
				continue;

			glyph [gcnt] = new Glyph ();
			Glyph ig = glyph [gcnt];

			// Copy character codepoint over for reuse
			sp [0] = (char) ci;
			p.getTextWidths (sp, 0, 1, chw);
			float chw_w = chw [0];

			// view extent?
			if (dx + 3 + chw_w >= tex.width)
			{
				dx = 3;

				// Coordinate X spills, need to go to the next drawing line
				dy += fontAscent + fontDescent + 3;

				// Fail if another line would exceed the texture height, so the caller can grow it.
				if (dy + fontAscent + fontDescent > maxh)
				{
					return false;
				}
			}

			vec2 minxy = new vec2 (dx, dy);
			vec2 maxxy = new vec2 (dx + chw_w, dy + fontHeight);

			// Make the sample coordinates -- this isn't really necessary, all we want is [0,0], [maxx, 0],
			// [maxx, maxy], [0, maxy] of the attached glyph ref from canvas, plus say 3px of padding in U
			// to compensate for bilinear filtering.  --Also added padding in V
			minxy.x /= tex.width;
			minxy.y /= tex.height;
			maxxy.x /= tex.width;
			maxxy.y /= tex.height;

			ig.uv = new float []
			{ minxy.x, minxy.y, maxxy.x, minxy.y, maxxy.x, maxxy.y, minxy.x, maxxy.y };

			// Preserve size structure because it'll make certain queries simpler.
			ig.size = new vec2 (chw_w, fontHeight);

			// Advance by the glyph width
			ig.advanceX = chw_w;

			// Move past the glyph width, plus 3 px of padding for bilinear sampling
			dx += chw_w + 3;
		}

		return true;
	}

	/**
	 * Build the font into a rasterised format on first use, and generate a texture with it.  Glyphs are drawn
	 * into the texture in 'white' and the shader applies the colour when rendering.
	 */
	public boolean lazyLoad ()
	{
		// Loads only once and caches the result; reload() clears bLoaded to rebuild, reusing tex
		// through set().
		if (! bLoaded)
		{
			bLoadRes = load ();
			bLoaded = true;
		}

		return bLoadRes;
	}

	public void reload ()
	{
		bLoaded = false;
		lazyLoad ();
	}

	/**
	 * Debug feature - draws the font texture with the glyph cells highlighted
	 * @param x - screen position
	 * @param y - screen position
	 * @param sc - texture scale (~=> point size)
	 */
	public void drawTexture (float x, float y, float sc)
	{
		float w = tex.width, h = tex.height;
		w *= sc;
		h *= sc;

		SBDraw.blendMode (BlendMode.GL_Decal);

		// Alternate the cell colours
		int ck = 0;
		for (Glyph g : glyph)
		{
			if (g == null)
				continue;

			float fx = x + (g.uv [0] * w), fy = y + (g.uv [1] * h);
			float fw = x + (g.uv [4] * w), fh = y + (g.uv [5] * h);

			vec4  c = (ck & 1) == 0 ? SBPalette.Red : SBPalette.Blue;
			SBDraw.drawRect (new SBRect (fx, fy, fw - fx, fh - fy), c);
			ck++;
		}
		SBDraw.blendMode (BlendMode.GL_Alpha);
		SBDraw.drawTexture (new SBRect (x, y, w, h), tex, SBPalette.White, shaderFont);
	}

	// --

	public static boolean bCustomBlending = false;

}
