/*
 * Hands out one SBTexture per path string, creating a path-based texture on the first request; its
 * load still waits for the first bind. Later requests for that path return the same instance until
 * reset or invalidate drops it.
 */
package com.lanritor.SBGL;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// Find texture given file name
public class SBTextureFileCache {
	private final static String dtag = "ZZ.TextureFileCache";

	private static HashMap<String, SBTexture> hashMap = new HashMap<String, SBTexture>();

	public static SBTexture get(String texturePath) {
		SBTexture ret = hashMap.get(texturePath);
		if (ret == null) {
			ret = new SBTexture(texturePath);
			hashMap.put(texturePath, ret);
		}
		return ret;
	}
	
	public static void dump() {
		Iterator<Map.Entry<String, SBTexture>> it = hashMap.entrySet().iterator();
		
		Log.d(dtag, "Dumping texture file cache...");
		
		for (int i = 0; it.hasNext(); i++) {
			Map.Entry<String, SBTexture> pairs = it.next();
			Log.d(dtag, "["+i+"] = " + pairs.getKey());
		}
	}
	
	// discard cached data (can be called on initialization or new level)
	public static void reset() {
		hashMap.clear();
	}

	/**
	 * Only forgets the mapping; the old texture stays in SBTexture.textureList.
	 */
	public static void invalidate(String textureName) {
		hashMap.remove(textureName);
	}
}
