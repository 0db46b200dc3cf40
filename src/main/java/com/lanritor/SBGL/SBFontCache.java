/*
 * Keeps one SBFont per distinct name-and-size pair in a shared static map and builds each font on
 * first request. The name may carry '?'-separated options that set the font's character range. get
 * is the only path that adds to the map; dump logs the keys and reloadAll asks every cached font
 * to reload.
 */
package com.lanritor.SBGL;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SBFontCache
{
	/**
	 * The key is the full requested name, options included, plus "@" and the size, so "a.ttf@12"
	 * and "a.ttf?minCh=32@12" are separate fonts.
	 */
	public static HashMap<String, SBFont> hashMap = new HashMap<String, SBFont>();
	final private static String dtag = "ZZ.FontCache";

	public static SBFont get(String fontName, int size)
	{
		String cacheId = fontName + "@" + size;
		SBFont font = hashMap.get(cacheId);

		if (font == null)
		{
			// parse out other params here...
			boolean bDone = false;
			int startIdx = 0;
			int safety = 0;

			int minChar = -1;
			int maxChar = -1;

			String baseName = fontName;
			String s;

			// Splits on '?': "f.ttf?minCh=32?maxCh=126" gives base "f.ttf", minChar 32 and maxChar
			// 126. Unknown segments are ignored, and a non-numeric value makes parseInt throw
			// before anything is cached.
			while (bDone == false)
			{
				int endIdx = fontName.indexOf('?', startIdx);

				if (endIdx == -1)
				{
					endIdx = fontName.length();
					bDone = true;
				}

				s = fontName.substring(startIdx, endIdx);

				if (startIdx == 0)
				{
					// first segment is the font file itself
					baseName = s;
				}
				else
				{
					if (s.startsWith("minCh="))
					{
						String val = s.substring(6);
						minChar = Integer.parseInt(val);
					}


					if (s.startsWith("maxCh="))
					{
						String val = s.substring(6);
						maxChar = Integer.parseInt(val);
					}

				}

				if (bDone == false)
					startIdx = endIdx + 1;

				// Caps the loop at twelve segments; any later segments are not read.
				if (safety > 10)
					break;
				safety++;

			}


			font = new SBFont(baseName, size);

			// -1 means the option was absent, so SBFont keeps its own default for that limit.
			if (minChar != -1)
			{
				font.charMin = minChar;
			}

			if (maxChar != -1)
			{
				font.charMax = maxChar;
			}

			hashMap.put(cacheId, font);

		}

		return font;
	}

	static public void dump()
	{

		Iterator<Map.Entry<String, SBFont>> it = hashMap.entrySet().iterator();
		int i = 0;

		Log.d(dtag, "Dumping font cache...");
		while (it.hasNext())
		{
			Map.Entry<String, SBFont> kvPair = it.next();
			Log.d(dtag, "[" + i + "] = " + kvPair.getKey());
			i++;
		}

	}


	// reload all fonts of all sizes
	static public void reloadAll()
	{
		Iterator<Map.Entry<String, SBFont>> it = hashMap.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<String, SBFont> kvPair = it.next();
			SBFont font = kvPair.getValue();
			font.reload();
		}

	}
	private static SBShader shaderFont = new SBShader("font.shader");


}
