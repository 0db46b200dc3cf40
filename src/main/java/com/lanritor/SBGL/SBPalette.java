/*
 * Builds RGBA colours as vec4 values with channels in 0..1, either from 0..255 integers or from
 * the shared constant colours below.
 */
package com.lanritor.SBGL;

public class SBPalette
{

	/**
	 * Each channel goes through p, so makeRGB(255, 128, 0, 255) gives about (1, 0.502, 0, 1).
	 */
	static public final vec4 makeRGB(int r, int g, int b, int alpha)
	{
		return new vec4(p(r), p(g), p(b), p(alpha));
	}
	
	/**
	 * Alpha is fixed at fully opaque.
	 */
	static public final vec4 makeRGB(int r, int g, int b)
	{
		return new vec4(p(r), p(g), p(b), 1.0f);
	}

	// converts a 0..255 channel value to 0..1
	static public final float p(int i)
	{
		// No clamping: 510 gives 2.0 and -255 gives -1.0.
		return (float)i / 255.0f;
	}

	static public final vec4 White 		= new vec4(1.0f, 1.0f, 1.0f, 1.0f);
	static public final vec4 Black 		= new vec4(0.0f, 0.0f, 0.0f, 1.0f);
	static public final vec4 Clear 		= new vec4(0.0f, 0.0f, 0.0f, 0.0f);
	static public final vec4 Red 		= new vec4(1.0f, 0.0f, 0.0f, 1.0f);
	static public final vec4 Green 		= new vec4(0.0f, 1.0f, 0.0f, 1.0f);
	static public final vec4 Blue 		= new vec4(0.0f, 0.0f, 1.0f, 1.0f);
	static public final vec4 Purple 	= new vec4(1.0f, 0.0f, 1.0f, 1.0f);
	static public final vec4 Yellow 	= new vec4(1.0f, 1.0f, 0.0f, 1.0f);
	static public final vec4 Cyan	 	= new vec4(0.0f, 1.0f, 1.0f, 1.0f);
	
	static public final vec4 Gray	 	= new vec4(0.5f, 0.5f, 0.5f, 1.0f);
	static public final vec4 LightGray	= new vec4(0.8f, 0.8f, 0.8f, 1.0f);
	static public final vec4 DarkGray	= new vec4(0.2f, 0.2f, 0.2f, 1.0f);
	
	static public final vec4 Orange 	= new vec4(1.0f, 0.5f, 0.0f, 1.0f);
	static public final vec4 Lime 		= new vec4(0.5f, 1.0f, 0.0f, 1.0f);
	static public final vec4 Pink 		= new vec4(1.0f, 0.5f, 0.5f, 1.0f);

}
