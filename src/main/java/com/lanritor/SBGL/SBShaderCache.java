/*
 * Caches SBShader objects by key, so each distinct key builds one shader, and reads defines out of
 * the key. The key "blur.sh@RADIUS=4,FAST" loads "blur.sh" with #define RADIUS 4 and a FAST define
 * with an empty value. The whole key is the map key, so the same file with other defines gets its
 * own shader.
 */
package com.lanritor.SBGL;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

	public class SBShaderCache
	{
		private final static String dtag = "ZZ.ShaderCache";
		
		private static HashMap<String, SBShader> hashMap = new HashMap<String, SBShader>();
		
		public static SBShader get (String filename)
		{
			SBShader result = hashMap.get(filename);
			if(result == null)
			{
				String strippedFilename = filename;
				int firstAtSeparator = filename.indexOf('@');
                // An '@' at index 0 still starts define parsing below, but the name is left
                // unstripped.
                if(firstAtSeparator > 0) { strippedFilename = filename.substring(0, firstAtSeparator); }

				result = new SBShader(strippedFilename);
                hashMap.put(filename, result);

                // Defines are added straight after construction and before any load, as SBShader
                // needs.
                if(firstAtSeparator != -1)
                {
                    do
                    {
                        int keyStart = firstAtSeparator + 1;
                        int keySep = filename.indexOf(',', keyStart);/*comma separated defines*/
                        String key = filename.substring(keyStart);
                        if(keySep != -1) { key = filename.substring(keyStart, keySep); }

                        int valueSep = key.indexOf('=');
                        String value = "";
                        if(valueSep != -1)
                        { value = key.substring(valueSep+1); key = key.substring(0, valueSep); }

                        result.addDefine(key, value);

                        firstAtSeparator = keySep;
                    }
                    while(firstAtSeparator != -1);

                }
			}
			return result;
		}
		
		public static void dump ()
		{
	        Iterator<Map.Entry<String, SBShader>> it = hashMap.entrySet().iterator();

            int n = 0;
	        Log.d(dtag, "Dumping shader cache...");
	    	while (it.hasNext())
	    	{
	    		final Map.Entry<String, SBShader> object = it.next();
	            Log.d(dtag, "["+n++ +"] = " + object.getKey());
	    	}
		}
		
        /**
         * Each cached shader that is loaded is marked to reload from its source on its next
         * enable().
         */
        public static void reload()
        {
            for(Map.Entry<String, SBShader> e: hashMap.entrySet()) { e.getValue().reload(); }
        }

		public static void resetAll ()
		{
			hashMap.clear();
		}
	}
