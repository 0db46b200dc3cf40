/*
 * Holds three static colours, each built by rgb888 scaling 0-255 channels to 0-1 floats with
 * opaque alpha.
 */
package com.lanritor.kicker;

import com.lanritor.SBGL.vec4;

public class KPalette
{
	static vec4 Green ,
		Red,
		Gold;

	static vec4 rgb888(int r, int g, int b)
	{
		return new vec4(
				r / 255f,
				g / 255f,
				b / 255f, 1);
	}

	static
	{
		Green = rgb888(0x12, 0xd8, 0x33);
		Red = rgb888(0xbf, 0x0d, 0x23);
		Gold = rgb888(0xf7, 0xce, 0x58);
	}
}
