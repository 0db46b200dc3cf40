/*
 * Builds the gadget tree from JSON layout files read from assets under a base directory. A load
 * with no parent reads the global settings (fonts, palette, defines, glyphs, aspect and variables)
 * into the WindowManager, then parses the "root" array into wm.root. A load with a parent parses a
 * single gadget object and its children under that parent. Each gadget is created and sized in
 * parseGadget and placed by its parent's LayoutPlacer, and once the tree exists the auto layouts
 * are finalised from the shallowest container down. A ParserState per load carries the deferred
 * work, including the endTasks that load each "uiContent" file as a separate tree.
 */
package com.lanritor.kicker.wm;

import android.util.Log;

import com.lanritor.SBGL.SBFont;
import com.lanritor.SBGL.SBTexture;
import com.lanritor.SBGL.SBTextureFileCache;
import com.lanritor.SBGL.SBUtil;
import com.lanritor.SBGL.UIVar;
import com.lanritor.SBGL.vec2;
import com.lanritor.SBGL.vec4;
import com.lanritor.kicker.BaseGadgets.GadgetWindow;
import com.lanritor.kicker.KickerUI;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LayoutParser {
    /**
     * Font size used when a font entry has no "size" field.
     */
    static final float defaultFontBaseSize = 10.0f;
    /**
     * Used for converting from floating point to integer in JSON file
     */
    public static final float normalisedUnits = 1000.0f;
    private static final String TAG = "ZZ."+LayoutParser.class.getName();
    /**
     * Prefix joined to every file name in buildFromJSON, so it must be set before loading.
     */
    private static String baseDir = "";

    public static void setBaseDirectory(String baseDir) {
        LayoutParser.baseDir = baseDir;
    }

    /**
     * Reads RRGGBBAA hex, or RRGGBB with alpha forced to full. For example, "FF8000" becomes
     * 0xFF8000FF, giving red 1.0, green 128/255 ≈ 0.502, blue 0 and alpha 1.0.
     */
    public static vec4 parseHexColour(String str) {
        // Long.parseLong throws NumberFormatException on text that is not hex.
        long rgbaValue = Long.parseLong(str,16);

        if (str.length()==6) {
            // wow!  No alpha channel?  promote to a 32bit val with alpha==full
            rgbaValue = rgbaValue <<8;
            rgbaValue |= 0xff;
        }

        long red    = (rgbaValue>>24)&0xff;
        long green  = (rgbaValue>>16)&0xff;
        long blue   = (rgbaValue>>8)&0xff;
        long alpha  = (rgbaValue&0xff);

        return new vec4(
            red/255.0f,
            green/255.0f,
            blue/255.0f,
            alpha/255.0f);
    }

    /**
     * Loads and parses a JSON formatted file into the specified gadget window.
     * @param fileName Path of JSON file to load
     * @param parentGadget Gadgets contained in parsed file will be added into this gadget.
     * @param wm Link to WindowManager for all of the parse state
     * @return True if successful
     * @throws Exception If the file cannot be opened
     */
    public static boolean buildFromJSON(String fileName, GadgetWindow parentGadget, WindowManager wm) throws Exception {
        String contents = SBUtil.loadAssetsFileToString(baseDir+fileName);
        if (contents==null) {
            Log.e(TAG,"buildFromJSON(): Cannot open text file > "+fileName);
            // Only this failure to load the file leaves the method as an exception; the failures
            // after it are caught below.
            throw new Exception();
        }

        contents = SBUtil.parseCStyleComments(contents);

        try {

            JSONObject jObj = new JSONObject(contents);

            if (!parseJSON(parentGadget,wm,jObj)) {
                throw new Exception();
            }
        } catch (Exception e) {
            Log.d(TAG,"Exception",e);
            KickerUI.fatalError();
            return false;
        }
        return true;
    }

    /**
     * All three mandatory fields are checked before anything is parsed, so a missing one returns
     * false with the WindowManager untouched. "root" is only checked here; parseJSON reads it.
     */
    private static boolean parseUIGlobals(WindowManager wm, JSONObject jObj, ParserState pstate) throws Exception {
        {
            if (!jObj.has("aspect")) {
                Log.d(TAG, "missing 'aspect' mandatory field");
                return false;
            }
        }

        {
            if (!jObj.has("root")) {
                Log.d(TAG, "missing 'root' mandatory field");
                return false;
            }
        }

        {
            if (!jObj.has("fonts")) {
                Log.d(TAG, "missing 'fonts' mandatory field");
                return false;
            }
            parseFontAtlas(wm, jObj.getJSONArray("fonts"));
        }

        if (jObj.has("palette"))
            parseColourPalette(wm,jObj.getJSONArray("palette"));

        // This only queues endTasks. The files load after "root" is parsed, so a "parent" value
        // may name a window declared in root.
        if (jObj.has("uiContent"))
            parseUIContent(wm,jObj.getJSONArray("uiContent"),pstate);

        if (jObj.has("defines"))
            parseDefinitions(wm,jObj.getJSONArray("defines"));

        if (jObj.has("glyphs"))
            parseGlyphs(wm,jObj.getJSONArray("glyphs"));
        
        {
            // An aspect of "16:9" gives 16/9 ≈ 1.778 in wm.uiAspect. A zero or negative side
            // returns false, but the palette, fonts and other settings parsed above are already
            // stored by then.
            QFloatPair pair =QFloatPair.fromString(jObj.getString("aspect"), ':');
            vec2 uiAspectSize = new vec2(pair.first.val,pair.second.val);
            if (uiAspectSize.y<=0 || uiAspectSize.x<=0) {
                Log.d(TAG, "bad aspect ratio");
                return false;
            }
            wm.uiAspect = uiAspectSize.x / uiAspectSize.y;
        }

        if (jObj.has("backgroundImage"))
            wm.backgroundImage = SBTextureFileCache.get("gfx/"+jObj.getString("backgroundImage"));

        if (jObj.has("variables"))
            parseUIVariables(wm,jObj.getJSONArray("variables"));

        wm.loadDefaultDialogTemplate(jObj);
        return true;
    }
    
    /**
     * A null parentGadget means a full top-level load; otherwise jObj is one gadget attached under
     * parentGadget.
     */
    private static boolean parseJSON(GadgetWindow parentGadget, WindowManager wm, JSONObject jObj) throws Exception {
        ParserState pstate = new ParserState();
        pstate.wm = wm;

        if (parentGadget==null) {
            if (!parseUIGlobals(wm,jObj,pstate)) {
                return false;
            }
            JSONArray gadgetsArray=jObj.getJSONArray("root");
            // Root gadgets get no parent placer, so no layout is applied to them; only their own
            // children are laid out.
            recursiveParseGadget(pstate, wm.root, gadgetsArray, null);
        } else {
            LayoutPlacer newLayoutDescriptor = new LayoutPlacer();
            GadgetWindow newGadget = parseGadget(pstate,parentGadget,jObj,newLayoutDescriptor);

            if (jObj.has("children")) {
                recursiveParseGadget(pstate,newGadget,jObj.getJSONArray("children"),newLayoutDescriptor);
            } // else if the root has no children its totally valid to have an empty gadget
        }

        // This runs for both kinds of load, once every gadget of this load exists.
        finaliseAutoLayout(pstate);

        if (parentGadget==null) {
            // endTasks run only for a top-level load, after root layouts are final, so each
            // uiContent file is sized against finished windows.
            for (Runnable r : pstate.endTasks)
                r.run();

            pstate.endTasks.clear();
        }

        return true;
    }

    private static void parseGlyphs(WindowManager wm, JSONArray glyphs) throws Exception{
        for (int i=0;i<glyphs.length();++i) {
            JSONObject obj = glyphs.getJSONObject(i);
            String symbolName = obj.getString("name");
            // Glyph images are looked up under "gfx/", and the scale defaults to 1.0.
            String imageName = "gfx/"+obj.getString("image");
            float customScale = 1.0f;
            SBTexture tex = new SBTexture(imageName);
            if (obj.has("scale"))
                customScale = (float)obj.getDouble("scale");
            SBFont.registerScaledIconSymbol(symbolName,tex,customScale);
        }
    }

    /**
     * Format we are expecting
     * "variables": [ { "name": "MyVar", "value": 12345 }, ... ]
     *
     * @param wm
     * @param varArray
     */
    private static void parseUIVariables(WindowManager wm, JSONArray varArray) throws Exception {
        for (int i=0;i<varArray.length();++i) {
            JSONObject obj = varArray.getJSONObject(i);
            String name = obj.getString("name");
            UIVar newVar=new UIVar();
            // getInt converts a numeric value to int, so a fractional value loses its fraction.
            newVar.val = obj.getInt("value");
            wm.uiVariables.put(name,newVar);
        }
    }

    /**
     * Loops through the named fonts.
     * The first one is stored as the default font.
     *
     * @param wm
     * @param fonts The JSONArray of fonts
     */
    private static void parseFontAtlas(WindowManager wm, JSONArray fonts) throws Exception{
        int fontCount = fonts.length();

        // An empty "fonts" array throws, which fails the whole load through buildFromJSON.
        if (fontCount<1) {
            Log.e(TAG,"Font atlas : expecting at least one font..");
            throw new Exception();
        }

        for (int i=0;i<fontCount;++i) {
            JSONObject fontObj = fonts.getJSONObject(i);

            String fontNick = fontObj.getString("name");
            String fontFaceName=fontObj.getString("typeface");
            float defaultFontSize=defaultFontBaseSize;

            if (fontObj.has("size"))
                defaultFontSize = (float)fontObj.getDouble("size");

            WindowManager.FontEntry fe=new WindowManager.FontEntry();

            fe.baseSize = defaultFontSize;
            // The typeface name becomes an asset path under fonts/ with a .ttf extension.
            fe.name="fonts/"+fontFaceName+".ttf";

            // Only the first entry becomes the default font.
            if (i==0)
                wm.defaultFont = fe;

            wm.fontAtlas.put(fontNick,fe);
        }
    }

    /**
     * Each entry queues an end task that builds its file under the named parent, or under wm.root
     * when no parent is given. It registers the resulting gadget under the entry's name and keeps
     * it in orphanedContent and orphanFileNameMap, while the parent's own child list is restored.
     */
    private static void parseUIContent(final WindowManager wm, JSONArray globalUIContent, ParserState pstate) throws Exception {
        int count = globalUIContent.length();

        for (int i=0;i<count;++i) {
            JSONObject contentObj = globalUIContent.getJSONObject(i);
            final String nickName = contentObj.getString("name");
            final String uiFileName = contentObj.getString("json");
            final String parentValue = contentObj.has("parent") ? contentObj.getString("parent") : null;

            pstate.endTasks.add(new Runnable(){
                @Override
                public void run() {
                    GadgetWindow content;
                    // The parent name is resolved when the task runs, not when the entry is read.
                    if (parentValue!=null) {
                        content = wm.windowNameMap.get(parentValue);
                    } else {
                        content = wm.root;
                    }

                    if (content==null) {
                        KickerUI.fatalError("ERROR: contentWindow "+parentValue+" does not exist?!");
                        return;
                    }

                    // The existing children are saved and the list emptied, so the gadget built
                    // from the file becomes the first child.
                    LinkedList<GadgetWindow> childWindows = (LinkedList<GadgetWindow>)content.childWindows.clone();

                    content.childWindows.clear();
                    try {
                        if (!buildFromJSON(uiFileName, content, wm)) {
                            Log.e(TAG,"Parsing error");
                            // On failure the saved list is restored. buildFromJSON has already
                            // called KickerUI.fatalError() when it returns false.
                            content.childWindows = childWindows;
                            return;
                        }
                    } catch (Exception e) {
                        Log.e(TAG,"Parsing error");
                        content.childWindows = childWindows;
                        return;
                    }

                    GadgetWindow newUIRoot = content.childWindows.getFirst();
                    wm.windowNameMap.put(nickName,newUIRoot);

                    // Resize is broadcast while the new tree is still attached, so it sizes itself
                    // against content.
                    wm.broadcastEvent(GadgetWindow.UIEvent.EV_OnResize,content);
                    wm.orphanedContent.add(newUIRoot);
                    wm.orphanFileNameMap.put(uiFileName,newUIRoot);
                    content.detachChildren();
                    // Reinstating the saved list leaves content with the same children as before
                    // the load, and the new tree is reachable only through the WindowManager maps.
                    content.childWindows = childWindows;
                }
            });
        }
    }

    private static void parseColourPalette(WindowManager wm, JSONArray colourArray) throws Exception{
        int count = colourArray.length();

        for (int i=0;i<count;++i) {
            JSONObject nvp = colourArray.getJSONObject(i);
            String colourNick = nvp.getString("name");
            String colourValueHex = nvp.getString("colour");
            vec4 colourVal = parseHexColour(colourValueHex);
            wm.colourPalette.put(colourNick,colourVal);
        }
    }

    private static void parseDefinitions(WindowManager wm, JSONArray defArray) throws Exception{
        int count = defArray.length();

        for (int i=0;i<count;++i) {
            JSONObject nvp = defArray.getJSONObject(i);
            String name = nvp.getString("name");
            String value = nvp.getString("value");

            wm.defines.put(name,value);
        }
    }

    /**
     * Parses each gadget in array order and positions it with layoutIn, the placer of the parent
     * that holds this array, which is null for the root array. Each gadget's own placer is then
     * handed down to its children.
     */
    static void recursiveParseGadget(ParserState pstate,GadgetWindow parentGadget, JSONArray gadgetsArray, LayoutPlacer layoutIn) throws Exception {
        for (int i=0;i<gadgetsArray.length();++i) {
            JSONObject gadgetObj = gadgetsArray.getJSONObject(i);

            LayoutPlacer placer = new LayoutPlacer();

            GadgetWindow newGadget = parseGadget(pstate,parentGadget,gadgetObj,placer);

            if (newGadget!=null) {


                // apply is called once per child in order because the placer advances its placePos
                // on each call.
                if (layoutIn!=null)
                    layoutIn.apply(newGadget);
            }

            // The children of a gadget that was not made are left out with it.
            if (newGadget!=null && gadgetObj.has("children")) {
                recursiveParseGadget(pstate,newGadget,gadgetObj.getJSONArray("children"),placer);
            }
        }
        // The parent's placer is queued only after all its children are placed, so finaliseLayout
        // sees the full child list.
        if (layoutIn!=null)
            pstate.layoutFinaliseStack.add(new AutoLayout(layoutIn, parentGadget));
    }

    /**
     * Repeatedly takes the queued container with the smallest tree depth. For example, entries at
     * depths 3, 1 and 2 are finalised in the order 1, 2, 3, so a parent always settles before its
     * descendants.
     */
    private static void finaliseAutoLayout(ParserState pstate) {
        LinkedList<AutoLayout> autolayoutStack = pstate.layoutFinaliseStack;

        while (autolayoutStack.size()>0) {
            AutoLayout bestCandidate=null;
            int lowestDepth=0;

            for (AutoLayout al : autolayoutStack) {

                int treeDepth=al.container.computeTreeDepth();
                // The strict less-than keeps the earliest queued entry on a tie.
                if (bestCandidate ==null || treeDepth<lowestDepth) {
                    bestCandidate = al;
                    lowestDepth=treeDepth;
                }
            }
            bestCandidate.placer.finaliseLayout(bestCandidate.container);
            autolayoutStack.remove(bestCandidate);
        }
        autolayoutStack.clear();

        // finaliseTasks run only after every auto layout is final.
        for (Runnable r:pstate.finaliseTasks)
            r.run();

        pstate.finaliseTasks.clear();
    }

    /**
     * Creates a gadget from its JSON description, attaches it to the parent gadget
     * and applies its name, size, position and style.
     *
     * @param pstate
     * @param parentGadget
     * @param gadgetObj
     * @param outLayoutDescriptor
     * @return
     * @throws Exception
     */
    static GadgetWindow parseGadget(ParserState pstate, GadgetWindow parentGadget, JSONObject gadgetObj, LayoutPlacer outLayoutDescriptor) throws Exception {
        // Returning null here or after a failed validation leaves the gadget unattached and skips
        // its children.
        if (!gadgetObj.has("type")) {
            Log.e(TAG,"CRITICAL: missing 'type' mandatory field > "+gadgetObj.toString());
            return null;
        }

        String gadgetType = gadgetObj.getString("type");
        GadgetWindow gadget = pstate.wm.newGadgetFromString(gadgetType);

        if (!gadget.validateJSON(gadgetObj)) {
            Log.e(TAG,"CRITICAL: UI failed validation");
            return null;
        }

        // Every gadget receives the window manager's segue controller.
        gadget.segueController = pstate.wm.segueController;
        if ((gadget.windowFlags&GadgetWindow.F_Debug)!=0) {
            Log.i(TAG + "abug", "Window " + gadget + " - has segue controll " + pstate.wm.segueController);
        }

        // The gadget's own layout fields are read before it is attached, and this throws on an
        // unknown layout mode.
        outLayoutDescriptor.fromJSON(gadgetObj);

        // The gadget is attached before the name check, so a duplicate name throws with the gadget
        // already in the tree. The throw aborts the whole load.
        parentGadget.attachChild(gadget);

        if (gadgetObj.has("name")) {
            gadget.internalName = gadgetObj.getString("name");
            if (pstate.wm.windowNameMap.get(gadget.internalName)!=null) {
                // We can really bail out here, otherwise many other parsing attempt will have been made
                // as the code marches out of here
                Log.e(TAG," attempt to create named window '"+gadget.internalName+"' - already exists\n");
                throw new Exception();
            }
            pstate.wm.windowNameMap.put(gadget.internalName,gadget);
        }

        if (gadgetObj.has("size")) {
            // Examples: "500x?" gives w = 0.5 and the parent's h; "50%x*" gives half the parent's
            // width and h = -1, which LayoutPlacer.apply replaces. The size text goes through
            // wm.resolveString before splitting, but pos does not.
            QFloatPair pair = QFloatPair.fromString(pstate.wm.resolveString(gadgetObj.getString("size")), 'x');

            switch (pair.first.mode) {
                case M_Number:
                    gadget.ncPos.w = pair.first.val/normalisedUnits;
                    break;
                case M_UseParent:
                    gadget.ncPos.w = parentGadget.ncPos.w;
                    break;
                case M_UseParentRelPercentage:
                    gadget.ncPos.w = (parentGadget.ncPos.w * pair.first.val) / 100.0f;
                    break;
                case M_LayoutFill:
                    gadget.ncPos.w = -1.0f; // keep layouts fluid until we have finished parsing the hierarchy
                    break;
            }
            switch (pair.second.mode) {
                case M_Number:
                    gadget.ncPos.h = pair.second.val/normalisedUnits;
                    break;
                case M_UseParent:
                    gadget.ncPos.h = parentGadget.ncPos.h;
                    break;
                case M_UseParentRelPercentage:
                    gadget.ncPos.h = (parentGadget.ncPos.h * pair.second.val) / 100.0f;
                    break;
                case M_LayoutFill:
                    gadget.ncPos.h = -1.0f; // keep layouts fluid until we have finished parsing the hierarchy
                    break;
            }

            // The raw values and modes are kept on the gadget alongside the computed size.
            gadget.layoutWidth = pair.first.val;
            gadget.layoutWidthMode = pair.first.mode;
            gadget.layoutHeight = pair.second.val;
            gadget.layoutHeightMode = pair.second.mode;
        } else {
            // Without "size", the gadget takes the parent's full size.
            gadget.ncPos.w = parentGadget.ncPos.w;
            gadget.ncPos.h = parentGadget.ncPos.h;
        }

        if (gadgetObj.has("pos")) {
            // "100,50%" gives x = 0.1 and y as half the parent's height. "?" or "*" here gives 0,
            // and without "pos" x and y are not set here.
            QFloatPair pair = QFloatPair.fromString(gadgetObj.getString("pos"), ',');

            switch (pair.first.mode) {
                case M_Number:
                    gadget.ncPos.x = pair.first.val /normalisedUnits;
                    break;
                case M_UseParentRelPercentage:
                    gadget.ncPos.x = (parentGadget.ncPos.w * pair.first.val)/100.0f;
                    break;
                default:
                    gadget.ncPos.x = 0;
                    break;
            }
            switch (pair.second.mode) {
                case M_Number:
                    gadget.ncPos.y = pair.second.val /normalisedUnits;
                    break;
                case M_UseParentRelPercentage:
                    gadget.ncPos.y = (parentGadget.ncPos.h * pair.second.val)/100.0f;
                    break;
                default:
                    gadget.ncPos.y = 0;
                    break;
            }
        }

        if (gadgetObj.has("style")) {
            String styleName = gadgetObj.getString("style");
            gadget.windowStyle = pstate.wm.winStyles.get(styleName);

            if (gadget.windowStyle==null) {
                Log.d(TAG,"style: unknown style > "+styleName);
                // An unknown style name throws and aborts the load.
                throw new Exception();
            }
        }

        // The gadget's own JSON parsing runs last, when its parent, name, size, position and style
        // are already set.
        gadget.parseJSON(pstate,gadgetObj);


        return gadget;
    }

    /**
     * Holds info used by a single generation of the parser.
     * Maintains things like link to the WindowManager instance the parser is paired with
     * and tasks that need to be completed later.
     */
    public static class ParserState {
        public WindowManager wm;
        /**
         * One AutoLayout per container that had children.
         */
        LinkedList<AutoLayout> layoutFinaliseStack=new LinkedList<>();
        /**
         * Run after all auto layouts of this load are finalised.
         */
        public ArrayList<Runnable> finaliseTasks = new ArrayList<>();
        /**
         * Run only at the end of a top-level load.
         */
        public ArrayList<Runnable> endTasks = new ArrayList<>();
    }

    /**
     * Pairs a placer with the container whose children it arranges.
     */
    static class AutoLayout {
        LayoutPlacer placer;
        GadgetWindow container;
        AutoLayout(LayoutPlacer placer,GadgetWindow container) {
            this.placer = placer;
            this.container = container;
        }
    }

    static class QFloatPair {
        QFloat first=new QFloat();
        QFloat second=new QFloat();
        /**
         * Splits at the last delimiter, so "10x20" gives "10" and "20". Text without the delimiter
         * throws.
         */
        static QFloatPair fromString(String blob,char split) throws Exception{
            QFloatPair pair = new QFloatPair();
            int splitIdx = blob.lastIndexOf(split);
            if (splitIdx==-1) {
                Log.d(TAG,"QFloatPair.fromString(): missing delim");
                throw new Exception();
            }
            String left = blob.substring(0,splitIdx);
            String right = blob.substring(splitIdx+1);
            pair.first.fromString(left);
            pair.second.fromString(right);
            return pair;
        }
    }

    /**
     * One dimension value from layout JSON, with a mode that says how val is used.
     */
    public static class QFloat {
        public enum Mode {
            M_Number,
            M_UseParent,
            M_UseParentRelPercentage,
            M_LayoutFill,
        }
        Mode mode;
        float val;
        /**
         * "?" selects the parent's value, "*" fills the rest of the layout, "50%" gives percentage
         * 50, and "250" gives number 250. Both special modes set val to -1. An empty string throws
         * from charAt(-1), and text that is not numeric throws NumberFormatException.
         */
        void fromString(String blob) throws Exception {
            if (blob.equals("?")) {
                val = -1;
                mode = Mode.M_UseParent;
            } else if (blob.equals("*")) {
                val = -1;
                mode = Mode.M_LayoutFill;
            } else {
                int lastChar = blob.length() - 1;
                if (blob.charAt(lastChar) == '%') {
                    blob = blob.substring(0, lastChar);
                    mode = Mode.M_UseParentRelPercentage;
                } else {
                    mode = Mode.M_Number;
                }
                val = Float.parseFloat(blob);
            }
        }
    }
}
