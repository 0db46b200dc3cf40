package com.lanritor.kicker.BaseGadgets;

import android.util.Log;

import com.lanritor.SBGL.SBDraw;
import com.lanritor.SBGL.SBPalette;
import com.lanritor.SBGL.SBRect;
import com.lanritor.SBGL.SBTexture;
import com.lanritor.SBGL.SBTextureFileCache;
import com.lanritor.SBGL.vec2;
import com.lanritor.SBGL.vec4;
import com.lanritor.kicker.KickerUI;
import com.lanritor.kicker.wm.ISegueController;
import com.lanritor.kicker.wm.IWindowStyle;
import com.lanritor.kicker.wm.LayoutParser;
import com.lanritor.kicker.wm.WindowManager;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GadgetWindow{

    private final static String TAG = "ZZ." + GadgetWindow.class.getName();

    public SBRect ncPos = new SBRect();
    public SBRect screenPos = new SBRect();                 // pos is the last-rendered screen real-estate
    public float layoutWidth;                               // additional information from the JSON-Layout
    public float layoutHeight;                              // these are 'relative' sizes that are transformed
    public LayoutParser.QFloat.Mode layoutWidthMode;        // into screen units when UI is generated.
    public LayoutParser.QFloat.Mode layoutHeightMode;

    public GadgetWindow parentWindow = null;                // window hierarchy
    public LinkedList<GadgetWindow> childWindows = new LinkedList<>();
    public WindowManager owner;
    public String internalName = null;                      // internal gadget name
    public IWindowStyle windowStyle = null;                 // the look of this window
    public String globalEvent = null;                       // global event that may fire when touched
    public String globalEventSource = null;                 // global event source (another gadget)
    String showEvent = null;                                // global event when gadget is activated

    public vec2 childScroll = new vec2();                   // child scroll offset
    public vec2 drawOffset = new vec2();

    /**
     * Taken from a counter shared by every instance, so each window gets the next number in
     * creation order.
     */
    int uuid = uuidCounter++;                               // debugging unique per-instance identifier
    static int uuidCounter = 0;

    public int windowFlags = 0;                             // the currently-active modes of the window.
    /**
     * Single bits, so several modes can be combined in windowFlags and tested with a mask.
     */
    public final static int F_Touchable = (1 << 0);         // can receive touch-related user events
    public final static int F_Draggable = (1 << 1);         // can be picked up and moved
    public final static int F_RecvDrop  = (1 << 2);         // can recieve a dragged gadget
    public final static int F_Disabled  = (1 << 3);         // redirect events to parent
    public final static int F_Debug     = (1 << 4);         // show alignment and ncPos marks
    public final static int F_IgnoreEvent = (1 << 5);       // a button's touch-up sends no global event

    public LinkedList<LinkedList<GadgetWindow>> contentStack = new LinkedList<>();
    public ISegueController segueController = null;
    public GadgetWindow outboundSegue = null;
    public GadgetWindow inboundSegue = null;
    public float segueAnim = 0f;
    /**
     * Static, so changing it alters the segue speed of every window.
     */
    public static float sequeAnimSpeed = 0.1f;
    public int userIndex;


    //
    // UIEvent : the generic UI events that gadgets are sent upon specific situations
    // -------------------------------------------------------------------------------
    public enum UIEvent
    {
        EV_OnShow, EV_OnHide, EV_OnResize,
    }

    public vec4 backgroundColour = null;
    vec4 backgroundImageColour = SBPalette.White;
    SBTexture backgroundImage = null;


    // the parameters that this gadget supports when generating from JSON
    public static class ParamDesc{
        DataType dataType;
        String name;
        ParamType paramType;
        public ParamDesc(DataType dt, String n, ParamType pt){
            dataType = dt; name = n;  paramType = pt;
        }
        public String toString(){
            // Pads to fixed columns for the log dump. Longer values are not cut, so they push
            // later columns to the right.
            return String.format("%-10s", dataType.toString() ) +
                   String.format("%-20s", name) +
                   paramType.toString();
        }
    }
    public static enum DataType{D_String, D_Integer, D_Boolean, D_Array};
    public static enum ParamType {P_Mandatory, P_Optional};

    //
    // getParamSet : returns the list of tags that this gadget supports. all other entries will terminate
    //               the parsing process. validateJSON MUST be used to check a tree before parse to ensure this.
    //
    private final static List<ParamDesc> paramSet = Arrays.asList(
        new ParamDesc( DataType.D_String, "type", ParamType.P_Mandatory ),
        new ParamDesc( DataType.D_String, "name", ParamType.P_Optional ),
        new ParamDesc( DataType.D_String, "size", ParamType.P_Optional ),              // e.g [w/h]
        new ParamDesc( DataType.D_String, "pos", ParamType.P_Optional ),               // e.g [x/y]
        new ParamDesc( DataType.D_String, "style", ParamType.P_Optional ),             // gadget style
        new ParamDesc( DataType.D_String, "layout", ParamType.P_Optional ),            // e.g [+x/+y/m:x/m:y]
        new ParamDesc( DataType.D_Boolean, "layoutFit", ParamType.P_Optional ),        // gadget resize to fit layout grid
        new ParamDesc( DataType.D_Integer, "layoutGap", ParamType.P_Optional ),
        new ParamDesc( DataType.D_Integer, "layoutMargin", ParamType.P_Optional ),
        new ParamDesc( DataType.D_String, "include", ParamType.P_Optional ),           // a JSON layout file for this gadget
        new ParamDesc( DataType.D_Array, "children", ParamType.P_Optional ),
        new ParamDesc( DataType.D_String, "backgroundColour", ParamType.P_Optional ),
        new ParamDesc( DataType.D_String, "backgroundPal", ParamType.P_Optional ),
        new ParamDesc( DataType.D_String, "event", ParamType.P_Optional ),
        new ParamDesc( DataType.D_String, "eventSource", ParamType.P_Optional ),
        new ParamDesc( DataType.D_Integer, "userIndex", ParamType.P_Optional ),
        new ParamDesc( DataType.D_String, "backgroundImage", ParamType.P_Optional ),
        new ParamDesc( DataType.D_String, "backgroundImagePal", ParamType.P_Optional ),
        new ParamDesc( DataType.D_String, "showEvent", ParamType.P_Optional ),          // global event when gadget is activated
        new ParamDesc( DataType.D_Boolean, "visible", ParamType.P_Optional )        // true to be visible
    );

    public List<ParamDesc> getParamSet(){ return paramSet; }

    // dumpParamSet : report the param set to the Android log
    // -----------------------------------------------------
    private void dumpParamSet( List<ParamDesc> ps){
        Log.d(TAG, "dumpParamSet > " + ps.size() + " entries");
        Iterator<ParamDesc> iter = ps.iterator();
        while (iter.hasNext()){
            ParamDesc d = iter.next();
            Log.d(TAG, d.toString());
        }
    }

    // dumpJSONKeys : dump the list of tags found at a json object to android log.
    // -----------------------------------------------------------------------------
    private void dumpJSONKeys( JSONObject obj){
        Iterator<String> iter = obj.keys();
        while( iter.hasNext()){
            String key = iter.next();
            Log.d(TAG, " > " + key);
        }
    }

    // validateJSON : check that the keys are all valid for this object type
    // returns true if the validation process was successful, false if failed.
    // ------------------------------------------------------------------------------------
    public boolean validateJSON( JSONObject obj){
        List<ParamDesc> ps = getParamSet();
        // One flag per entry of the parameter set, matched by list position (ofs), so seen[i]
        // records whether getParamSet().get(i) has been seen. The set comes from getParamSet(), so
        // an override in a subclass changes what is accepted here.
        boolean[] seen = new boolean[ ps.size()];
        for( int f=0; f<seen.length; f++){ seen[f] = false; }

        String gType = "???";
        String gName = "<unnamed>";

        Iterator<String> iter = obj.keys();
        while( iter.hasNext()){
            String key = iter.next();
            Iterator<ParamDesc> piter = ps.iterator();
            int ofs = 0;
            boolean found = false;
            while( piter.hasNext()){
                ParamDesc d = piter.next();
                if( key.equals(d.name) ){

                    try { // are we the correct type?
                        Object item = obj.get(key);
                        // Only exact Java types match: a JSON number that arrives as a Long or
                        // Double is not an Integer and fails a D_Integer entry. An exception from
                        // get() is ignored, and the key still counts as found.
                        boolean bTypeMatches = ( (item instanceof JSONArray && d.dataType == DataType.D_Array)
                                    || (item instanceof Integer && d.dataType == DataType.D_Integer)
                                    || (item instanceof Boolean && d.dataType == DataType.D_Boolean)
                                    || (item instanceof String  && d.dataType == DataType.D_String) );
                        if(!bTypeMatches){
                            Log.e(TAG,"tag '" + d.name + "' wrong datatype - expecting " + d.dataType );
                            return false;
                        }
                    }catch(Exception e){ }


                    if( seen[ofs] == true ){
                        Log.e(TAG,"tag '" + d.name + "' is multiply defined");
                        return false;
                    }

                    seen[ofs] = true; found = true;
                    break;
                }
                ofs++;
            }

            // Validation stops at the first unrecognised key and returns false. The type and name
            // are read only to make the log line useful.
            if( !found ){
                try{
                    if( obj.has("type"))
                        gType = obj.getString("type");
                    if( obj.has("name"))
                        gName = obj.getString("name");
                    Log.e(TAG, "tag '" + key + "' is not recognised for this gadget type > " + gType + " - " + gName );
                    Log.e(TAG," valid parameters for type " + gType );
                    dumpParamSet( getParamSet() );
                }catch( Exception e ){}
                return false;
            }
        }

        // Second pass: every P_Mandatory entry must have been seen once. In the base set that is
        // only "type".
        int ofs = 0;
        Iterator<ParamDesc> piter = ps.iterator();
        while( piter.hasNext()) {
            ParamDesc d = piter.next();
            if( d.paramType == ParamType.P_Mandatory && seen[ofs] == false ) {
                try {
                    if( obj.has("type"))
                        gType = obj.getString("type");
                    if( obj.has("name"))
                        gName = obj.getString("name");
                    Log.e(TAG, "tag '" + d.name + "' is a missing a mandatory directive for this gadget type > " + gType + " - " + gName);
                }catch( Exception e ){}
                return false;
            }
            ofs++;
        }

        return true;
    }

    public void parseJSON(LayoutParser.ParserState parserState, JSONObject obj) throws Exception{

        if( obj.has("userIndex"))
            userIndex = obj.getInt("userIndex");

        if( obj.has("backgroundColour"))
            backgroundColour = LayoutParser.parseHexColour( obj.getString("backgroundColour") );

        // Applied after backgroundColour, so when both keys are present the palette entry wins.
        if( obj.has("backgroundPal")) {
            String colour = obj.getString("backgroundPal");
            backgroundColour = owner.colourPalette.get(colour);
        }

        // the 'include' directive causes a JSON file to be included into this layout. the 'parent' of
        // the contained layout root is the owning gadget (this)
        // -----------------------------------------------------------------------------------------------------------

        if( obj.has("include")){

            final String contentName = obj.getString("include");
            // Captured in a final local so the anonymous Runnable can reach this gadget.
            final GadgetWindow attach = this;
            final WindowManager wm = parserState.wm;

            // The include is deferred to the parser's finalise tasks rather than built inline, so
            // the included layout is attached to this gadget later in parsing. Build failures and
            // exceptions are only logged.
            parserState.finaliseTasks.add(  // use the finalised tasks to set the layout of the window
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if ( !LayoutParser.buildFromJSON(contentName, attach, wm) )
                                    Log.e(TAG, "Parsing error");
                            } catch (Exception e) { Log.e(TAG, "Parsing error", e); }
                        }
                    } );
        }

        // global event, eg "MyGlobalEvent"
        if( obj.has("event"))
            globalEvent = obj.getString("event");

        // global event source, eg "MyMenu1"
        if( obj.has("eventSource"))
            globalEventSource = obj.getString("eventSource");

        // global event on gadegt activation
        if( obj.has("showEvent"))
            showEvent = obj.getString("showEvent");


        if( obj.has("backgroundImage")) {
            backgroundImage = SBTextureFileCache.get(obj.getString("backgroundImage"));
        }

        if( obj.has("backgroundImagePal")) {
            String colour = obj.getString("backgroundImagePal");
            // Replaces the default white tint that drawTexture applies to the background image.
            backgroundImageColour = owner.colourPalette.get(colour);
        }

        // "visible" does not hide anything by itself: false only sets F_Disabled, and true clears
        // it.
        if( obj.has("visible")) {
            if( obj.getBoolean("visible") )
                windowFlags &= ~(GadgetWindow.F_Disabled);
            else
                windowFlags |= (GadgetWindow.F_Disabled);
        }
    }


    // onUIEvent : fire the gadget's show event when it is shown
    // ---------------------------------------------
    public void onUIEvent( UIEvent uievent ){

        if( uievent == UIEvent.EV_OnShow ){
            if( showEvent != null ){
                dispatchGlobalEvent( showEvent );
            }
        }
    }

    // dispatchGlobalEvent : activate the gadget's global event
    // ---------------------------------------------
    public void dispatchGlobalEvent(){
        if( globalEvent != null ){
            dispatchGlobalEvent( globalEvent );
        }
    }
    public void dispatchGlobalEvent( String event ){

        GadgetWindow sourceGadget = this;
        if( globalEventSource != null ) {
            sourceGadget = owner.windowNameMap.get(globalEventSource);
            if (sourceGadget == null) {
                Log.e(TAG, "dispatchGlobalEvent: unknown source > " + globalEventSource );
                return;
            }
        }

        owner.dispatchGlobalEvent( sourceGadget, event );
    }

    // toString : give the gadget a human-readable name
    // ------------------------------------------------
    @Override
    public String toString(){
        if( internalName != null )
            return internalName;
        else if( owner != null && owner.windowNameMap.get(this) == null){
            // getClass().toString() yields "class a.b.Button". Cutting after the last dot gives
            // "Button"; a nested class keeps its "Outer$Inner" form.
            String str = this.getClass().toString();
            int lastDot = str.lastIndexOf('.');
            return str.substring(lastDot+1);
        }
        return super.toString();
    }

    public String debugName(){
        // Example result: "Button.U12.D3" for instance 12 at depth 3.
        return toString() + ".U" + uuid + ".D" + computeTreeDepth();
    }

    // computeScreenPos : walk up the parent tree from this window to discover the extents in
    //                     screen coordinates. the results are NOT cached to avoid state corruption
    // --------------------------------------------------------------------------------------------
    public SBRect computeScreenPos(){
        // Sums the offsets of this window and every ancestor. Width and height come from this
        // window alone. Example: parent at (10,20) and child at (5,5) gives a child rect at
        // (15,25). Cost grows with tree depth.
        float px = 0, py = 0;
        GadgetWindow upWindow = this;
        while( upWindow != null ){
            px += upWindow.screenPos.x;
            py += upWindow.screenPos.y;
            upWindow = upWindow.parentWindow;
        }

        return SBRect.rmake( px, py, screenPos.w, screenPos.h );
    }

    // computeTreeDepth : walk up the parent chain counting the levels (a root window is depth 1)
    // -----------------------------------------------------------------------------------
    public int computeTreeDepth(){
        // Counts this window itself, so a root gives 1 and its direct child 2.
        int depth = 0;
        GadgetWindow upWindow = this;
        while( upWindow != null ){
            upWindow = upWindow.parentWindow;
            depth++;
        }
        return depth;
    }


    // render : the 'base' 'glass' rendering for the window.
    //          - The rectangle argument needs to already have been transformed to Screen Coords.
    //          - The BL and TL alignment is also handled in the transform process as it makes
    //            sense to. The render function should NEVER need the screen-space window geometry,
    //            only the rectangle that it has to render into.
    // --------------------------------------------------------------------------------------
    public void render( SBRect rect ) {
        if( backgroundColour != null ) {
            SBDraw.blendMode(SBDraw.BlendMode.GL_Alpha);
            SBDraw.drawRect( rect, backgroundColour );
        }
        if( backgroundImage != null ) {
            SBDraw.blendMode(SBDraw.BlendMode.GL_Alpha);
            SBDraw.drawTexture(rect, backgroundImage, backgroundImageColour );
        }

        // Segues only progress while this window is being rendered. Input stays disabled until
        // finishSegue runs.
        updateSegue();
    }

    // onTouchEvent : touch input hook, does nothing in the base window
    // ---------------------
    public void onTouchEvent( WindowManager.InputEvent ev ){
    }

    // attachChild : append a child to this window. ANY GadgetWindow-DERIVED CLASS MUST USE THIS METHOD
    //               TO ATTACH CHILD GADGETS AND NOTHING ELSE!!. it resets any segue state of the child.
    // ------------------------------------------------------------------------------------------------
    public void attachChild( GadgetWindow gw ){
        if( gw == null )
            KickerUI.fatalError("attachChild() : null window?");
        // Detaching from the old parent first keeps a window in at most one child list.
        if( gw.parentWindow != null )
            gw.detach();

        gw.parentWindow = this;
        // Only the direct child gets this owner; its own children keep whatever owner they had.
        gw.owner = owner;
        // Clearing the segue fields stops a re-attached window from resuming a stale animation.
        gw.segueAnim = 0f;
        gw.inboundSegue = null; // ensure that there are no artifacts from earlier
        gw.outboundSegue = null;
        childWindows.add( gw );
    }

    // detach : remove this window from its parent's child list
    // ----------------------------------------------------------
    void detach(){
        if( parentWindow != null ) {
            parentWindow.childWindows.remove(this);
            parentWindow = null;
        }
        else
            Log.e(TAG, "GadgetWindow::detach : not currently attached to anything?");
    }

    // detachChildren : remove all direct children from this window
    // ----------------------------------------------------------
    public void detachChildren(){
        // Iterates over a copy because removing from childWindows while iterating it would throw
        // ConcurrentModificationException. Children keep their owner.
        LinkedList<GadgetWindow> cloneList = (LinkedList<GadgetWindow>)childWindows.clone();
        for ( GadgetWindow child : cloneList ) {
            child.parentWindow = null;
            childWindows.remove(child);
        }
    }



    // startSegue : given the envronment is ready, generate the segue pipeline
    // ------------------------------------------------------------------------
    private void startSegue( GadgetWindow segue ){

        // Only one in/out pair can be active, so a running segue is completed at once before a new
        // one starts.
        if( inboundSegue != null || outboundSegue != null )
            finishSegue();  // forceably flush any existing segues

        GadgetWindow currentContent = null;
        if( childWindows.size() != 0)
            currentContent = childWindows.getFirst();
        // No current content and nothing to show: nothing to animate.
        if( segue == null && currentContent == null )
            return; // both null, we are just a hierarchy break

        // Switching to the window already shown starts no segue; the window is only shown again.
        if( segue == currentContent && segue != null ) {
            owner.broadcastEvent(UIEvent.EV_OnShow, segue );
            return;
        }

        // Input is switched back on only in finishSegue.
        owner.bInputEnable = false; // kill the inputs while we are transitioning
        segueAnim = 0f;

        inboundSegue = segue;
        outboundSegue = currentContent;

        if( outboundSegue != null )
            owner.broadcastEvent(UIEvent.EV_OnHide, outboundSegue );
        if( inboundSegue != null )
            owner.broadcastEvent(GadgetWindow.UIEvent.EV_OnShow, inboundSegue );

        // The segue model allows at most one content child. The check runs before the inbound
        // window is attached, so during the animation both the outbound and inbound windows are
        // children. finishSegue later detaches the outbound one.
        if( childWindows.size() > 1 ) {
            owner.dumpTree();
            KickerUI.fatalError("switchContent: more than one child (" + childWindows.size() + ") at target (" + debugName() + ")?");
        }

        if( inboundSegue != null )
            attachChild( segue );
    }

    // finishSegue : when we call switchContent, the window needs to actively keep track of the current
    //               time that it has run for. when it is determined that the segue is complete, the
    //               that state is cleared and the non-attached window associated with the finish state
    //               is allowed the unhook from the message system.
    // ------------------------------------------------------------------------------------------------
    private void finishSegue(){
        // The outbound window got its hide event when the segue started.
        if( outboundSegue != null) {
            outboundSegue.detach();
            outboundSegue = null;
        }
        inboundSegue = null;
        owner.bInputEnable = true;
        segueAnim = 0f;
    }

    // updateSegue : run the segue state and go into the finish state at any point where we are done.
    // --------------------------------------------------------------------------------------------------
    private void updateSegue(){

        if( inboundSegue != null || outboundSegue != null) {

            boolean bSegueFinished = false;
            if( segueAnim >= 1f ) {
                segueAnim = 1f;
                bSegueFinished = true;
            }

            // Clamping to 1 means the final controller call always sees exactly 1.0 before
            // finishSegue runs. Both calls need segueController to be non-null. That holds because
            // every caller of startSegue checks it first.
            if( inboundSegue != null )
                segueController.updateSeque( inboundSegue, segueAnim, true );
            if( outboundSegue != null )
                segueController.updateSeque( outboundSegue, segueAnim, false);

            if( bSegueFinished ) {
                finishSegue();
            }
            else
                segueAnim += sequeAnimSpeed;
        }
    }

    // switchContent : state-machine entry point. initial call into the state machine
    //                 when segue end, the previous/current content are destroyed completely
    // use push/popContent() for windowing systems
    // ---------------------------------------------------------------------------------------------
    public void switchContent( GadgetWindow e){
        if( segueController != null ) {
            // startSegue sends the show event.
            startSegue(e);
        }
        else{
            // Without a controller the change is immediate: hide, detach all, attach, show. A null
            // e reaches attachChild and triggers its fatal error. With a controller, null is
            // allowed and just animates the current content away.
            for( GadgetWindow child : childWindows ){
                owner.broadcastEvent( UIEvent.EV_OnHide, child);
            }

            detachChildren();

            attachChild( e );
            owner.broadcastEvent(UIEvent.EV_OnShow, e );
        }
    }

    // pushContent : initial call into the state machine
    //               push content is a superset of switchContent that stores the previously-attached
    //               children and recalls them again upon popContent. if a more simplistic switchContent
    //               is required, the only option is to destroy the previous layer's stack.
    // ------------------------------------------------------------------------------------------------
    public void pushContent( GadgetWindow e ){        // everything in the current layer goes to the stack.
        // The saved layer is a copy of the list, so later changes to childWindows do not alter it.
        contentStack.add( (LinkedList<GadgetWindow>)childWindows.clone() );
        if( segueController != null ){
            // startSegue sends the show event.
            startSegue(e);
        }
        else{
            // clear() leaves each old child's parentWindow pointing at this window. That lets
            // popContent restore the saved list directly without re-attaching.
            childWindows.clear();
            attachChild( e );
            owner.broadcastEvent(UIEvent.EV_OnShow, e );
        }
    }

    // popContent : restore the content stored by the last pushContent
    // ---------------------------------------------------
    public void popContent(){
        if( segueController != null ) {
            LinkedList<GadgetWindow> ll = null;
            if( contentStack.size() > 0 )
                ll = contentStack.getLast();

            if( ll != null ){
                // Only the first window of the saved layer is brought back through the segue. An
                // empty saved layer makes getFirst() throw NoSuchElementException.
                startSegue(ll.getFirst());
                contentStack.removeLast();
            }
            else{   // simply hide the currentContent by running the animation

                // Stack empty: the current content is animated out and nothing replaces it.
                startSegue(null);
            }
        }
        else{
            for( GadgetWindow child : childWindows ){
                owner.broadcastEvent( UIEvent.EV_OnHide, child);
                child.parentWindow = null;
            }
            // Swaps the whole saved list back in. With an empty stack, getLast() throws
            // NoSuchElementException.
            childWindows = contentStack.getLast();
            contentStack.removeLast();

            if( childWindows != null ){
                for( GadgetWindow child : childWindows ){ owner.broadcastEvent(UIEvent.EV_OnShow, child); }
            }
        }
    }

    // resetContent : clears the content stack, then sets new content.
    // -----------------------------------------------------------------------------------------
    public void resetContent( GadgetWindow newContent ){
        // Saved layers are dropped without EV_OnHide events. With a null newContent the current
        // children stay as they are.
        contentStack.clear();
        if( newContent != null )
            switchContent(newContent);
    }
}
