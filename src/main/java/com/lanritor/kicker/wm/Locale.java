/*
 * Holds localized strings per country code, loaded from a JSON asset or added one at a time, and
 * replaces $(key) placeholders in text. Both loadJSON and add fill codeMap and record each new
 * code in countryCodeNames in first-seen order. setCountryCode picks the active table that resolve
 * reads, and resolve falls back to the "en" table. setCountryCode must be called with a loaded
 * code before resolve.
 */
package com.lanritor.kicker.wm;

import android.util.Log;

import com.lanritor.SBGL.SBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Locale {
    private static final String TAG = "ZZ." + Locale.class.getName();

    // Map from country code (en/de) to map of keys and localized strings
    private HashMap<String, HashMap<String, String>> codeMap;
    // Current map
    private HashMap<String, String> curMap;

    // Country codes in the order they were added
    private ArrayList<String> countryCodeNames;

    int dbgCount;

    public Locale() {
        codeMap = new HashMap<String, HashMap<String, String>>();
        curMap = null;
        countryCodeNames = new ArrayList<>();
        dbgCount = 10;
    }

    /**
     * Expects a top-level object mapping each localization key to an array of objects keyed by
     * country code. For example {"hello":[{"en":"Hi","de":"Hallo"}]} stores "Hi" under en and
     * "Hallo" under de for key "hello". Returns false only when the asset cannot be read.
     */
    public boolean loadJSON(String filename) {
        String str = SBUtil.loadAssetsFileToString(filename);
        if (str == null)
            return false;

        // Strip C-style comments from the JSON data before parsing
        str = SBUtil.parseCStyleComments(str);
        try {
            JSONObject jsonObject = new JSONObject(str);
            Iterator<String> iter1 = jsonObject.keys();
            while (iter1.hasNext()) {
                String key = iter1.next();
                JSONArray jsonArray = jsonObject.getJSONArray(key);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject entry = jsonArray.getJSONObject(i);
                    Iterator<String> iter2 = entry.keys();
                    while (iter2.hasNext()) {
                        String subKey = iter2.next();
                        String content = entry.getString(subKey);

                        HashMap<String, String> strings;
                        if (! codeMap.containsKey(subKey)) {
                            strings = new HashMap<>();
                            codeMap.put(subKey, strings);
                            countryCodeNames.add(subKey);   // Need to keep track in order we add those record

                        } else {
                            strings = codeMap.get(subKey);
                        }
                        strings.put(key, content);       // Put for specific country code the localization key and string
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "EXCEPTION(Locale)", e);
        }
        return true;
    }

    /**
     * An unknown code leaves curMap null.
     */
    public void setCountryCode(String cc) {
        curMap = codeMap.get(cc);
    }

    boolean nameExists(String cc) {
        for (String str : countryCodeNames) {
            if (str.equals(cc))
                return true;
        }
        return false;
    }

    /**
     * Creates the table for a new code and appends the code to the order list; a value already
     * stored for the key is overwritten.
     */
    public void add(String cc, String key, String value) {
        if (! nameExists(cc)) {
            countryCodeNames.add(cc);
            codeMap.put(cc, new HashMap<String, String>());
        }
        HashMap<String, String> strings = codeMap.get(cc);
        strings.put(key, value);
    }

    /**
     * Copies text outside placeholders unchanged and replaces each $(key) with its value, so "Go
     * $(start)!" with start=Start gives "Go Start!". A key missing from the current table takes
     * the English value, or an empty string if English lacks it too.
     */
    public String resolve(String str) {
        String result = "";
        int startIndex = 0;
        int index1;
        int index2;
        while ((index1 = str.indexOf("$(", startIndex)) != -1) {
            String orgStr = str.substring(startIndex, index1);
            result += orgStr;
            index2 = str.indexOf(")", index1);

            // Skip past "$(" so the key begins right after it.
            startIndex = index1 + 2;
            String subStr = str.substring(startIndex, index2);
            if (! curMap.containsKey(subStr)) {     // Fall back is english
                if (codeMap.containsKey("en")) {
                    result += codeMap.get("en").getOrDefault(subStr, "");
                }
            }
            else {
                String value = curMap.get(subStr);
                result += value;
            }
            // Resume scanning just after the closing parenthesis.
            startIndex = index2 + 1;
        }
        String endStr = str.substring(startIndex);
        result += endStr;
        return result;
    }

    public int numLocales() {
        return countryCodeNames.size();
    }

    // Get country code for given index
    public String getCountryCode(int i) {
        return countryCodeNames.get(i);
    }
}
