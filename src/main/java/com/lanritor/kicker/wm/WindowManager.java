package com.lanritor.kicker.wm;

import android.util.Log;

import com.lanritor.SBGL.SBDraw;
import com.lanritor.SBGL.SBPalette;
import com.lanritor.SBGL.SBRect;
import com.lanritor.SBGL.SBTempTexturePool;
import com.lanritor.SBGL.SBTexture;
import com.lanritor.SBGL.SBUtil;
import com.lanritor.SBGL.UIVar;
import com.lanritor.SBGL.vec2;
import com.lanritor.SBGL.vec3;
import com.lanritor.SBGL.vec4;
import com.lanritor.kicker.BaseGadgets.GadgetButton;
import com.lanritor.kicker.BaseGadgets.GadgetText;
import com.lanritor.kicker.BaseGadgets.GadgetWindow;
import com.lanritor.kicker.FullscreenActivity;
import com.lanritor.kicker.KickerUI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

public class WindowManager
{
	public static final int DF_ScreenPos	= 1;
	public static final int DF_Segue		= 2;
	public static final int DF_WindowFlags	= 4;

	
	private static final String TAG = "ZZ." + WindowManager.class.getName();
	/**
	 * Static, so the factory table is shared by every WindowManager; each constructor re-registers
	 * the same names.
	 */
	private static final HashMap<String, Class<?>> windowFactories = new HashMap<>();
	public boolean bDeveloperMode = false;		// set to true to outline the aspect rect and every gadget on the display
	              
	public final GadgetWindow root = new GadgetWindow();
	public int displayWidth, displayHeight;							// display size
	float uiAspect = 1.0f;											// aspect ratio of the UI
	public SBRect aspectRect = new SBRect();						// aspect rect (centered on display and set to uiAspect)
	
	public ISegueController segueController = null;					// object that keeps track of segue completions etc
	public boolean bInputEnable = true;								// when FALSE, processInputEvents() wont run and the queue will be cleared
	
	public FontEntry defaultFont = null;							// the initial or "default" font entry (this font will be used for any text gadget that doesn't explictly specify a font to use)
    public final HashMap<String, FontEntry> fontAtlas = new HashMap<String, FontEntry>();		// sets of font atlas pages
    public final HashMap<String, vec4> colourPalette = new HashMap<String, vec4>();
    public final HashMap<String, IWindowStyle> winStyles = new HashMap<String, IWindowStyle>();
    public final HashMap<String, UIVar> uiVariables = new HashMap<>();
    public final HashMap<String, GadgetWindow> windowNameMap = new HashMap<>();
    final HashMap<String,String> defines = new HashMap<>();						// stores raw macro values.  don't expose this, use resolveString() instead
    public final HashMap<String, ActionRunnable> userActions = new HashMap<>();	// map of user actions
    public final ArrayList<Runnable> preUpdateRunList = new ArrayList<>();		// runnable objects to be called at the start of the next frame.  the list is cleared after one frame iteration (so use it to queue up actions with updateFrame())
    public final ArrayList<Runnable> postWMRenderList = new ArrayList<>();		// runnable objects to get called when the WM is finished

    LinkedList<GadgetWindow> orphanedContent = new LinkedList<GadgetWindow>();	// list of "orphaned" nodes that are laid out and resized along with the tree
    public final HashMap<String,GadgetWindow>orphanFileNameMap = new HashMap<String, GadgetWindow>();	// map from file name -> root node of grafted tree
    SBTexture backgroundImage = null;							// background image for the UI content
    SBRect backgroundDrawRect = null;							// pre-computed rect for drawing the bgimage
    public final SBTempTexturePool tempTexturePool = new SBTempTexturePool(8);			// pool of temporary textures
    
    boolean bUseBgrParallax = true;		// when set, the background image shifts with the accelerometer
    vec2 bgrParallax = new vec2(0,0);	// the parallax vector
    ArrayList<GadgetWindow> dlrList = new ArrayList<GadgetWindow>();
    float dbgPhase = 0.0f;
    public float backgroundScale = 1.0f;
    public Runnable backgroundRunnable = null;
    
    //-----------------------------------------------------------------
    // handler object for global program wide events
	IWindowEventHandler handler = null;
	
	
	//-----------------------------------------------------------------------
	public WindowManager()
	{
		try
		{
			registerFactory("window", "BaseGadgets.GadgetWindow");
			registerFactory("image", "BaseGadgets.GadgetImage");
			registerFactory("text", "BaseGadgets.GadgetText");
			registerFactory("edit", "BaseGadgets.GadgetEdit");
			registerFactory("button", "BaseGadgets.GadgetButton");
			registerFactory("radioSet", "BaseGadgets.GadgetRadioSet");
			registerFactory("integerWheel", "BaseGadgets.GadgetWheel");
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception", e);
		}
		
		// build our root unconstrained node
        root.owner = this;
        root.internalName = "WM.Root";
        // Root spans the whole aspect rect (0..1 on both axes), so its children's ncPos are
        // fractions of that rect.
        root.ncPos = new SBRect(0,0,1,1);		// root MUST be unconstrained!

        // register the root by name
        windowNameMap.put("root", root);

        // install a very basic function to copy UIvar values
        // the args are dest var ' source var...take care to get the variables properly declared first and the initial type will decide what this fn does!
        userActions.put("copyVar", new ActionRunnable() {
			@Override public boolean run(GadgetWindow owner, String[] args) {
				// Errors are logged but still return true, so a bad copyVar consumes the event
				// like a good one.
				if ( args == null || args.length != 2 ) {
					Log.e(TAG, "copyVar : expects 2 arguments");
					return true;
				}
				UIVar dest = uiVariables.get(args[0]);
				if ( dest == null ) {
					Log.e(TAG, "copyVar : destination UIVariable '" +args[0]+ "' is undeclared");
					return true;
				}
				UIVar src = uiVariables.get(args[1]);
				if ( src == null ) {
					Log.e(TAG, "copyVar : source UIVariable '" +args[1]+ "' is undeclared");
					return true;
				}
				dest.val = src.val;
				return true;
			}});

        
        // add default pre-update-runnable to send the OnShow event (show is sent at the first frame after kicker starts)
        // after this the object is removed from the list.
        preUpdateRunList.add(new Runnable(){ public void run(){ broadcastEvent(GadgetWindow.UIEvent.EV_OnShow, root); } });
	}
	
	
	//-----------------------------------------------------------------------
	public static void registerFactory(String name, String path) throws Exception
	{
		path = "com.lanritor.kicker." + path;
		// Class.forName throws rather than returning null. A missing class therefore ends the
		// constructor's try block and skips the registrations after it. Example:
		// "BaseGadgets.GadgetButton" becomes "com.lanritor.kicker.BaseGadgets.GadgetButton".
		Class<?> cls = Class.forName(path);
		if ( cls == null )
			Log.e(TAG, "class " +path +" not found?");
		windowFactories.put(name, cls);
	}

	//-----------------------------------------------------------------------
	public GadgetWindow newGadgetFromString(String name)
	{
		Class<?> cls = windowFactories.get(name);
		if ( cls == null )
		{
			Log.e(TAG, "newGadgetFromString: class type '" + name + "' is not recognised");
			return null;
		}
		try
		{
			// The gadget class needs a public no-argument constructor. Any failure returns null,
			// as an unknown name does.
			return (GadgetWindow)cls.getConstructor().newInstance();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception: " + cls.getName(), e);
			return null;
		}
	}
	
	//-----------------------------------------------------------------------
    <E> void dumpStringHashMap( String title, HashMap<String, E> map )
    {
    	int n = 0;
    	Log.d(TAG, title + " (" +map.size()+ " objects)");
    	Iterator<Map.Entry<String, E>> it = map.entrySet().iterator();
    	while ( it.hasNext() )
    	{
    		Map.Entry<String,E>e = it.next();
    		String key = e.getKey();
    		Object value = e.getValue();
    		// A null map value would throw here.
    		Log.d(TAG, "[" +n+ "]: " + String.format( "%-30s", key) + " --> " +value.toString() );
    		n++;
		}
    	Log.d(TAG, "-\n");
    }

	//-----------------------------------------------------------------------
    public void dumpTables()
    {
    	Log.d(TAG, " ----------------------------------------------------------------- ");
    	Log.d(TAG, "                          WM table dump");
    	Log.d(TAG, " ----------------------------------------------------------------- ");
    	
    	dumpStringHashMap("windowFactories", windowFactories);
    	dumpStringHashMap("named windows", windowNameMap);
    	dumpStringHashMap("fontAtlas", fontAtlas);
    	dumpStringHashMap("colourPalette", colourPalette);
    	dumpStringHashMap("uiVariables", uiVariables);
    	dumpStringHashMap("defines", defines);
    	dumpStringHashMap("userActions", userActions);
    	dumpStringHashMap("dialogCache", dialogCache);
    	
    	Log.d(TAG, " ----------------------------------------------------------------- ");
    }

	//---------------------------------------------------------------------------
	// sets the handler that receives global UI events
	public void setGlobalEventHandler( IWindowEventHandler h ) {
		this.handler = h;
	}
	//---------------------------------------------------------------------------
	public void dispatchGlobalEvent( GadgetWindow gad, String evName ) {
		if ( this.handler != null ) {
			this.handler.onUIEvent( gad, evName );
		}
	}

	//---------------------------------------------------------------------------
	// run an action using the string format 'name arg arg arg arg
	public boolean runAction( GadgetWindow owner, String actionName )
	{
		// Only the first space splits the action name from its arguments, and arguments are split
		// on single spaces. With no space the handler gets null args.
		int n = actionName.indexOf(' ');
		String args[] = null;
		if ( n == -1 )
		{
			// no args!
		}
		else {
			String actionNoArgs = actionName.substring(0, n);
			String argString = actionName.substring(n + 1);
			args = argString.split(" ");
			actionName = actionNoArgs;
		}
		
		ActionRunnable runnable = userActions.get(actionName);
		if ( runnable != null ) {
			return runnable.run(owner, args);
		}
		else {
			Log.e(TAG, "runAction() '" +actionName+ "' not found?");
		}
		// An unknown action returns false so the event is not consumed.
		return false;		// don't squelch
	}


	//---------------------------------------------------------------------------
	// resolve a string containing $(XYZ) tokens to a single string
	// using the values in the defines table
	String resolveString( String sIn ) {
		// The replacement text is rescanned, so a define may itself contain $(...) tokens.
		// Example: with W defined as "10", "w=$(W)px" becomes "w=10px". The name is taken from two
		// characters after '$', assuming the "$(" form.
		for (;;) {
			int n = sIn.indexOf('$', 0);
			if ( n == -1 ) break;
			int m = sIn.indexOf(')', n);
			if ( m == -1 ) {
				Log.e(TAG, "resolveString(): unterminated macro detected" );
				// An unterminated token stops resolution and returns the string resolved so far.
				// An undefined name returns null instead.
				break;
			}
			String macroName = sIn.substring(n + 2, m);
			String replVal = defines.get( macroName );
			if ( replVal == null ) {
				Log.d(TAG, "undefined macro > " +macroName);
				return null;
			}
			sIn = sIn.substring(0, n) + replVal + sIn.substring(m+1);
		}
		return sIn;
	}

	
	
	//---------------------------------------------------------------------------
	// sets the display size so gadgets with ncPos set (ie not abs)
	// can then compute their final screen placement.
	public void setDisplaySize( int dspWidth, final int dspHeight )
	{
		this.displayWidth = dspWidth;
		this.displayHeight = dspHeight;
		
		// fit a target rect (((with the UI's aspect ratio))) into the device's display
		float targetHeight = dspHeight * uiAspect, targetWidth = dspWidth;
		if ( targetHeight < targetWidth )
		{
			aspectRect.w = targetHeight;
			aspectRect.h = dspHeight;
		}
		else
		{
			aspectRect.h = targetWidth / uiAspect;
			aspectRect.w = targetWidth;
		}
		aspectRect.y = (dspHeight - aspectRect.h) / 2;
		aspectRect.x = (targetWidth - aspectRect.w) / 2;
		
		// go recompute the display's screen positions
    	recursiveComputeScreenPos();
    	
    	// also resize any cached dialogs (not currently visible)
    	// they might not get touched again, so we recurse them all now
    	for ( Map.Entry<String, GadgetWindow>entry : dialogCache.entrySet() ) {
    		depthFirstRecurse(entry.getValue(), new WindowRunnable() { public boolean run(GadgetWindow wnd) {
    			recursiveComputeScreenPos(wnd);
				return true;
			}});
    	}
    	
    	// if we have a bg image, we need to recompute it's "fit-to-screen" rect in here
    	if (backgroundImage != null )
    		setBackgroundImage(backgroundImage);
    	
    	// a full display resize needs to send the gadgets an ON_RESIZE
    	// message so they can compute their new layouts
    	depthFirstRecurse( new WindowRunnable() { public boolean run(GadgetWindow wnd) { wnd.onUIEvent(GadgetWindow.UIEvent.EV_OnResize); return true; }});
    	
    	// resize any dangling nodes (also part of the tree)
    	for ( GadgetWindow w : orphanedContent ) {
   			broadcastEvent(GadgetWindow.UIEvent.EV_OnResize, w);
   		}
    	
    	// resize any top level dialogs
    	for ( Map.Entry<String, GadgetWindow>entry : dialogCache.entrySet() ) {
    		depthFirstRecurse(entry.getValue(), new WindowRunnable() { public boolean run(GadgetWindow wnd) { wnd.onUIEvent(GadgetWindow.UIEvent.EV_OnResize); return true; }});
    	}
    	
    	// notify any display-size listeners
    	for ( Runnable r : onSetDisplaySizeList )
    		r.run();
	}

	public LinkedList<Runnable>onSetDisplaySizeList = new LinkedList<Runnable>();
	
    
	//---------------------------------------------------------------------------
	public void setBackgroundImage( SBTexture tex )
	{
		backgroundImage = tex;
		if ( tex == null )
			return;

		// compute the "blow up rect" for this texture using the current screen size
		float dspw = displayWidth, dsph = displayHeight;
		tex.bind();
		float texAspect = (float)tex.width / (float)tex.height;
		float screenAspect = dspw / dsph;
		// Cover-fit: one side matches the display and the other overflows, so the image always
		// fills the screen and is cropped evenly on both sides. key is dsph in the first branch
		// and dspw in the second. Example: display 1920x1080 (aspect 1.78), texture 2048x1024
		// (aspect 2.0) gives a 2160x1080 rect at x=-120.
		if ( texAspect > screenAspect ) {
			// texture is wider than the display, match the display height
			float key = dspw / screenAspect;
			dspw = texAspect * key;
		}
		else {
			// portrait (or 1:1 source), match the display width
			float key = dsph * screenAspect;
			dsph = key / texAspect;
		}

		backgroundDrawRect = new SBRect(
				(displayWidth - dspw) * 0.5f,
				(displayHeight - dsph) * 0.5f,
				dspw, dsph);
		
		Log.i( TAG, "background img rect > " + backgroundDrawRect );
	}
	
	
	//---------------------------------------------------------------------------
	// recompute all the nodes in a subtree (including its top node)
	public void resizeSubTree( GadgetWindow wnd )
	{
    	recursiveComputeScreenPos(wnd);
    	depthFirstRecurse(wnd, new WindowRunnable() { public boolean run(GadgetWindow wnd) { wnd.onUIEvent(GadgetWindow.UIEvent.EV_OnResize); return true; }});
	}
	
	//---------------------------------------------------------------------------
	// starts at the root node and recurses depth first calling run() on each
	// if run() returns FALSE, recursion breaks out immediately
	void depthFirstRecurse( WindowRunnable r )
	{
		depthFirstRecurse( root, r );
	}
	private boolean depthFirstRecurse( GadgetWindow wnd, WindowRunnable r )
	{
		// Post-order walk: children run before their parent. A false from run() is passed up and
		// aborts the whole traversal, not just the subtree.
		LinkedList<GadgetWindow> chl = wnd.childWindows;
		for ( GadgetWindow w : chl ) {
			if ( !depthFirstRecurse( w , r ) )
				return false;		// stop recursing as they test wants to break out now
		}
		return r.run(wnd);
	}
	


	//---------------------------------------------------------------------------
	// depth last at the root
	void depthLastRecurse( WindowRunnable r )
	{
		depthLastRecurse( root, r );
	}
	//---------------------------------------------------------------------------
	// recurses depth last: each node is run before its children.
	// if run() returns FALSE for a node, its children are skipped
	public boolean depthLastRecurse( GadgetWindow wnd, WindowRunnable r )
	{
		// Pre-order walk. Returning false from run() skips only that node's children. This method
		// itself always returns true, so siblings and the rest of the tree are still visited.
		if ( !r.run(wnd) )
			return true;
		LinkedList<GadgetWindow> chl = wnd.childWindows;
		for ( GadgetWindow w : chl ) {
			if ( !depthLastRecurse( w , r ) )
				return false;		// stop recursing as they test wants to break out now
		}
		return true;
	}



	
	//---------------------------------------------------------------------------
	// broadcast an event to every node of the subtree starting at 'startAt' (children first)
	public void broadcastEvent( final GadgetWindow.UIEvent ev, GadgetWindow startAt )
	{
		depthFirstRecurse( startAt, new WindowRunnable() { public boolean run(GadgetWindow wnd) {
			wnd.onUIEvent(ev); return true; }});
	}
	
	
	//---------------------------------------------------------------------------
	private void recursiveComputeScreenPos()
	{
		// compute positions on any orphaned windows first
		for ( GadgetWindow w : orphanedContent ) {
			recursiveComputeScreenPos( w );
		}
		recursiveComputeScreenPos(root);
	}
	//---------------------------------------------------------------------------
	public vec2 ncToScreen( vec2 v )
	{
		// Scales a normalised vector to pixels without adding the aspect rect origin, so it suits
		// sizes and offsets rather than absolute positions.
		return vec2.rmake( v.x * aspectRect.w, v.y * aspectRect.h );
	}
	
	//---------------------------------------------------------------------------
	// compute this windows screen position
	public void computeScreenPos( GadgetWindow wnd )
	{
		wnd.screenPos.w = wnd.ncPos.w * aspectRect.w;
		wnd.screenPos.h = wnd.ncPos.h * aspectRect.h;
		wnd.screenPos.x = wnd.ncPos.x * aspectRect.w;
		wnd.screenPos.y = wnd.ncPos.y * aspectRect.h;
		wnd.screenPos.addPos( wnd.drawOffset );		// drawoffset is in pixels

		// any windows that have root as parent have the global aspect offset added to them
		if ( wnd.parentWindow != null && wnd.parentWindow == wnd.owner.root )
		{
			wnd.screenPos.x += aspectRect.x;
			wnd.screenPos.y += aspectRect.y;
		}
	}

	//---------------------------------------------------------------------------
	public void recursiveComputeScreenPos( GadgetWindow wnd )
	{
		// children are computed before their parent
		depthFirstRecurse( wnd, new WindowRunnable() { public boolean run(GadgetWindow wnd) {
			computeScreenPos(wnd); return true;
		}});
	}

	//---------------------------------------------------------------------------
	public GadgetWindow findByName( final String name )
	{
		return findByName(name, root);
	}
	
	public GadgetWindow findByName( final String name, GadgetWindow start )
	{
		// A holder object is needed because the anonymous runnable can only capture final locals.
		// Post-order means a matching child is found before its matching ancestor.
		class GadgetContainer { GadgetWindow wnd = null; }
		final GadgetContainer res = new GadgetContainer();

		depthFirstRecurse(start, new WindowRunnable() { public boolean run(GadgetWindow wnd) {
			if ( wnd.internalName != null && wnd.internalName.equals(name) ) {
				res.wnd = wnd;
				return false;		// stop recursing
			}
			return true;		// keep going
		}});
		return res.wnd;
	}

	
	//-----------------------------------------------------------------------
	void drawBackground()
	{
		if ( backgroundRunnable != null )
			backgroundRunnable.run();
		if ( backgroundImage == null )
			return;		// no background image defined
		
		SBDraw.blendMode( SBDraw.BlendMode.GL_Decal );
		
		// hard-left is -1, but -1 unit on the y is the top of the screen
		if ( bUseBgrParallax ) {
			vec3 acc = new vec3(FullscreenActivity.instance.accelerometerVec);
			acc.normalize();
			// Each frame closes 25% of the gap to the target. From 0 towards 1 it reads 0.25,
			// 0.4375, 0.578 and so on, which damps sensor jitter. Accelerometer y drives the
			// horizontal shift and x the vertical.
			bgrParallax.x += (acc.y - bgrParallax.x) * 0.25f;		// smooth it out a bit so any noises disappear
			bgrParallax.y += (acc.x - bgrParallax.y) * 0.25f;
			SBRect shiftRect = new SBRect(backgroundDrawRect);
			shiftRect.mul( 1.13f );
			// Each component of the normalised vector lies within [-1, 1], so the image shifts at
			// most displace pixels each way. displace is half the smaller growth of the enlarged
			// rect, so the edges stay off-screen.
			float displace = SBUtil.min( shiftRect.w - backgroundDrawRect.w, shiftRect.h - backgroundDrawRect.h ) * 0.5f;
			shiftRect.addPos( -(bgrParallax.x * displace), -(bgrParallax.y * displace) );
			
			shiftRect.mul(backgroundScale);
			
			SBDraw.drawTexture( shiftRect, backgroundImage, SBPalette.White );
		}
		else {
			SBDraw.drawTexture( backgroundDrawRect, backgroundImage, SBPalette.White );
		}
	}
	
	
	//-----------------------------------------------------------------------------
	// call once per render loop
	public int frameCount = 0;
	public void updateFrame()
	{
		// process the pre-update list
		for ( Runnable r : preUpdateRunList )
			r.run();
		preUpdateRunList.clear();

		processInputEvents();
		drawBackground();
		if ( bDeveloperMode )
		{
			SBDraw.drawBox( aspectRect, SBPalette.Green );
			drawGadgetRects();
		}
		
		// draw the UI after the background so it's always on top of the BG
		depthLastRecurse(root, renderWindowHandler);
		
		// process the post-WM render list (generally modifiers or direct screen blits)
		for ( Runnable r : postWMRenderList )
			r.run();
		postWMRenderList.clear();
		
		// if there are windows on the dialog stack, draw them on top and fading back what was
		// underneath in this frame
		if ( dialogStack.size() > 0 )
		{
			SBDraw.blendMode( SBDraw.BlendMode.GL_Alpha );
			// One 80% black overlay dims everything drawn so far, however many dialogs are
			// stacked.
			SBDraw.drawRect( SBDraw.getRenderTargetRect(), new vec4(0,0,0,0.8f) );
		}
		// Oldest first, so the top dialog, the one that gets the input, is drawn over the others.
		Iterator<GadgetWindow> it = dialogStack.iterator();
		while ( it.hasNext() )
		{
			GadgetWindow wnd = it.next();
			// center dialog
			wnd.screenPos.x = (displayWidth - wnd.screenPos.w) * 0.5f;
			wnd.screenPos.y = (displayHeight - wnd.screenPos.h) * 0.5f;
			
			depthLastRecurse(wnd, renderWindowHandler);
		}
		
		frameCount++;
		
		if ( bDeveloperMode ) {
			KickerUI.instance.debugFont.draw( vec2.rmake(0,0), SBPalette.White, "DEVELOPER MODE ENABLED!" );
		}
	}
	
	//-----------------------------------------------------------------------------
	// draws the WM hierarchy to logcat for debugging
	//-----------------------------------------------------------------------------
	public void dumpTree()
	{
		dumpTree( root, 0 );
	}
	
	//-----------------------------------------------------------------------------
	public void dumpTree( int flags )
	{
		dumpTree( root, flags );
	}

	
	//-----------------------------------------------------------------------------
	//-----------------------------------------------------------------------------
	public void dumpTree( GadgetWindow startNode, final int displayFlags )
	{
		Log.d(TAG, "Gadget tree dump:" );
		depthLastRecurse(startNode, new WindowRunnable() { public boolean run(GadgetWindow wnd) {
			int depth = wnd.computeTreeDepth();
			StringBuilder sb = new StringBuilder();
			int n;
			int padSize = 60;
			for( n=0; n<depth; n++ )
				sb.append("  ");
			sb.append( wnd.debugName() );
			while ( sb.length() < padSize )
				sb.append(' ');
			
			if ( wnd instanceof GadgetButton ) {
				GadgetButton btn = (GadgetButton)wnd;
				sb.append( btn.backgroundColour + " " + btn.bState + " ");
			}
			
			String tmp = sb.toString() + " NC:"+wnd.ncPos.toString();
			
			// displayFlags is a bitmask of the DF_ constants, which can be combined.
			if ( (displayFlags & DF_ScreenPos) != 0 )
			{
				tmp += String.format( "%-45s", " ScreenPos(rel):" + wnd.screenPos.toString());
				tmp += String.format( "%-45s", " ScreenPos(abs):" + wnd.computeScreenPos().toString());
			}
			if ( (displayFlags & DF_Segue) != 0 ) {
				tmp += " segCtrl: " +wnd.segueController;
				tmp += " inbound: " +wnd.inboundSegue;
				tmp += " outbound: " +wnd.outboundSegue;
				tmp += " counter: " +wnd.segueAnim;
			}
			if ( (displayFlags & DF_WindowFlags) != 0 )
			{
				tmp += " class="+wnd.getClass().getName();
				tmp += " flags=" + String.format("%02x", wnd.windowFlags);
				if ( (wnd.windowFlags & GadgetWindow.F_Touchable) != 0 ) tmp+=" F_Touchable";
				if ( (wnd.windowFlags & GadgetWindow.F_Draggable) != 0 ) tmp+=" F_Draggable";
				if ( (wnd.windowFlags & GadgetWindow.F_RecvDrop) != 0 ) tmp+=" F_RecvDrop";
				if ( (wnd.windowFlags & GadgetWindow.F_Disabled) != 0 ) tmp+=" F_Disabled";
				if ( (wnd.windowFlags & GadgetWindow.F_Debug) != 0 ) tmp+=" F_Debug";
			}
			if ( wnd.contentStack.size() > 1 ) {
				tmp += " Stack="+wnd.contentStack.size();
			}

			Log.d(TAG, tmp);
			if ( wnd.contentStack.size() > 1 )
			{
				int stackIndex = 0;
				for ( LinkedList<GadgetWindow>l : wnd.contentStack ) {
					GadgetWindow first = l.getFirst();
					Log.d(TAG, "Stack "+stackIndex+": " +first.debugName());
					stackIndex++;
				}
			}

			return true;
		}});
	}
	
	
	//-------------------------------------------------------------------------
	public static enum EventType
	{
		EV_TouchDown, EV_TouchUp, EV_TouchDrag
	}

	//-------------------------------------------------------------------------
	public class InputEvent
	{
		/**
		 * Coordinates are in screen pixels, the same space the touch-down hit test uses.
		 */
		InputEvent( EventType t, int x, int y ) {
			this.type = t;
			this.sx = x ; this.sy = y;
		}
		public EventType type;
		public int sx, sy;		// x and y are in the screen space
	}
	

	public LinkedList<InputEvent> inputEventQueue  = new LinkedList<InputEvent>();

	//-----------------------------------------------------------------------------
	public void queueInputEvent( EventType type, int x, int y )
	{
		// The queue is guarded by its own lock so events can be queued while processInputEvents
		// drains it.
		synchronized( inputEventQueue ) {
			inputEventQueue.add( new InputEvent(type,x,y) );
		}
	}
	
	GadgetWindow touchStartedWin = null;
	//-----------------------------------------------------------------------------
	void processInputEvents()
	{
		if ( !bInputEnable )
		{
			// throw away pending events
			synchronized( inputEventQueue ) {
				inputEventQueue.clear();
			}
			return;
		}

		if ( inputEventQueue.size() == 0 )
			return;
		
		// the starting window for it all
		GadgetWindow startWindow = root;
		// While any dialog is shown, only the top dialog's subtree can receive a touch-down; the
		// main tree gets none.
		if ( dialogStack.size() > 0 )
			startWindow = dialogStack.getLast();

		synchronized( inputEventQueue ) {
			for ( final InputEvent ev : inputEventQueue )
			{
				if ( ev.type == EventType.EV_TouchDown )
				{
					depthLastRecurse(startWindow, new WindowRunnable() { public boolean run(GadgetWindow wnd) {
						if ( (wnd.windowFlags & GadgetWindow.F_Touchable) == 0 )		// not touchable
							return true;		// keep recursing
						SBRect sp = wnd.computeScreenPos();
						// Half-open hit test: the right and bottom edges belong to the next
						// window.
						if ( ev.sx < sp.x || ev.sx >= sp.x2() || ev.sy < sp.y || ev.sy >= sp.y2() )
							return true;		// outside of window, keep recursing
						
						// gadget is marked disabled so it is ignored from any event
						if ( (wnd.windowFlags & GadgetWindow.F_Disabled) != 0 )
							return true;
						
						wnd.onTouchEvent( ev );
						touchStartedWin = wnd;
						return false;		// found it, stop recursing
					}});
				}
				else
				{
					// other windows that are still tracking...touchers need to get drag
					// and up events only after the down event has put them in touchStartedWin
					// all other gadgets ignore drag and up events
					if ( touchStartedWin != null )
					{
						GadgetWindow theWin = touchStartedWin;

						// clear the touch window on the next up event
						if ( ev.type == EventType.EV_TouchUp )
							touchStartedWin = null;
						theWin.onTouchEvent( ev );
					}
				}
			}
			inputEventQueue.clear();
		}
	}


	//-----------------------------------------------------------------------
	public void drawGadgetRects()
	{
		depthLastRecurse(new WindowRunnable() { public boolean run(GadgetWindow wnd) {
			SBDraw.drawBox( wnd.computeScreenPos(), SBPalette.Gray );
			return true;
		}});
	}
	
	//-----------------------------------------------------------------------
	public static interface ActionRunnable
	{
		boolean run( GadgetWindow owner, String []argV );
	}
	
	public static class FontEntry
	{
		public String name;
		/**
		 * The font's original size, used to scale text to fit a box.
		 */
		public float baseSize;			// the original size of the font.  used to scale the font to fit a box
	}
	
	// renders the widget heierarchy
	public final WindowRunnable renderWindowHandler = new WindowRunnable() { @Override public boolean run(GadgetWindow wnd) {
		// This walk is pre-order, so returning false here also hides every child of a disabled
		// window. Parents draw before children, so children appear on top.
		if ( (wnd.windowFlags & GadgetWindow.F_Disabled) != 0 ) {
			// don't render disabled windows
			return false;
		}
		
		SBRect sp = new SBRect( wnd.computeScreenPos() );
		sp.addPos( wnd.drawOffset );
		if ( wnd.parentWindow != null ) {
			sp.addPos( wnd.parentWindow.childScroll );		// push it in reverse by the parents scroll
		}
		
		if ( wnd.windowStyle != null ) {
			wnd.windowStyle.preRender( wnd, sp );		// render background and bevels etc
		}
		wnd.render(sp);
		if ( wnd.windowStyle != null ) {
			wnd.windowStyle.postRender( wnd, sp );
		}
		return true;
	}};

	// stub: always returns null
	GadgetWindow windowAtPosition( int ypos )
	{
		return null;
	}

	//-----------------------------------------------------------
	// dialog API
	//-----------------------------------------------------------
	final HashMap<String, GadgetWindow> dialogCache = new HashMap<>();
	final LinkedList<GadgetWindow> dialogStack = new LinkedList<>();

	//-----------------------------------------------------------
	// adds a dialog to the dialog cache under the given name
	public void registerDialog( String name, GadgetWindow wnd )
	{
		// don't re-register existing dialogs
		GadgetWindow gw = dialogCache.get(name);
		// The first registration for a name wins; later ones are ignored.
		if ( gw != null )
			return;
		dialogCache.put(name, wnd);
	}

	//-----------------------------------------------------------
	public void pushDialog( String gadgetName )
	{
		GadgetWindow wnd = dialogCache.get(gadgetName);
		if ( wnd == null ) {
			// Falls back to any named window when nothing was registered under this name in the
			// dialog cache.
			wnd = this.windowNameMap.get(gadgetName);
			if ( wnd == null ) {
				Log.e(TAG, "pushDialog(): dialog '" +gadgetName+ "' not found" );
				return;
			}
		}
		dialogStack.add(wnd);
		
		// center the dialog's first child inside it
		wnd.childWindows.getFirst().ncPos.alignInside( wnd.ncPos, SBRect.alignMiddle, SBRect.alignMiddle );
		recursiveComputeScreenPos(wnd);

		// Every push logs the dialog's tree with screen positions.
		dumpTree(wnd, DF_ScreenPos);
		broadcastEvent(GadgetWindow.UIEvent.EV_OnShow, wnd );
	}

	//-----------------------------------------------------------
	public void popDialog()
	{
		if ( dialogStack.size() == 0 ) {
			// if the stack underruns, some branch of the tree has popped a dialog
			// when it shouldn't have
			Log.e(TAG, "popDialog(): stack under-run?");
			return;
		}
		GadgetWindow wnd = dialogStack.getLast();
		// OnHide is sent while the dialog is still on the stack.
		broadcastEvent(GadgetWindow.UIEvent.EV_OnHide, wnd);
		dialogStack.removeLast();
		// A dialog closed without OK (Cancel) drops its OK handler; OK's action has run by now.
		dlgOKHandlers.keySet().removeIf(ok -> findByName(ok.internalName, wnd) == ok);
	}

	//-----------------------------------------------------------
	// pop and discard all dialogs
	void popAllDialogs()
	{
		while ( dialogStack.size() > 0 )
			popDialog();
	}



	//----------------------------------------------------------------
	public static enum DefDialogType {
		D_OK, D_OKCancel
	};
	GadgetWindow defDialogOK,
				 defDialogOKCancel;


	//----------------------------------------------------------------
	// show one of the "default" dialogs with controlled text etc
	public void defaultDialog(
			DefDialogType type,
			String theTitle,
			String theBody,
			String okText,
			String cancelText,
			Runnable onOK)
	{
		String prefix;
		GadgetWindow dlgTree;
		// D_OK uses names prefixed "d2_", and every other type uses "d1_". The templates must
		// define the title, body and ok text gadgets under these names (plus cancel for
		// D_OKCancel), or the casts below fail.
		if ( type == DefDialogType.D_OK ) { 
			dlgTree = defDialogOK;
			prefix = "d2_";
		}
		else {
			dlgTree = defDialogOKCancel;
			prefix = "d1_";
		}
		
		if ( dlgTree == null ) {
			Log.e(TAG, "cannot start defaultDialog for type " +type+ " > does not exist in this ui?");
			return;
		}
		
		
		String okName = prefix + "ok";

		((GadgetText)windowNameMap.get(prefix + "title")).setText( theTitle );
		((GadgetText)windowNameMap.get(prefix + "body")).setText( theBody );
		((GadgetText)windowNameMap.get(okName)).setText(okText);
		if ( type == DefDialogType.D_OKCancel )
			((GadgetText)windowNameMap.get(prefix + "cancel")).setText(cancelText);

		// "onOK" is a Runnable that we want to invoke if the user hits ok
		// in defaultOK... dialog
		if ( onOK != null ) {

			// find the IDOK button in the tree
			GadgetWindow idokWindow = findByName(okName, dlgTree);
			if ( idokWindow == null ) {
				Log.e(TAG, "Dialog template is missing the OK button" );
				return;
			}
			// Only one pending OK handler per button; a second request is refused until the first
			// has run or its dialog has been closed.
			if ( dlgOKHandlers.get( idokWindow ) != null ) {
				Log.e(TAG, "Cannot add dialog-ok handler as we already have on for this window?" );
				return;
			}

			dlgOKHandlers.put( idokWindow, onOK );
		}

		// Pushed only now, so a dialog whose OK handler was refused is not left on the stack.
		dialogStack.add(dlgTree);
		
		// center the dialog's first child inside it
		dlgTree.childWindows.getFirst().ncPos.alignInside( dlgTree.ncPos, SBRect.alignMiddle, SBRect.alignMiddle );
		recursiveComputeScreenPos(dlgTree);

		dumpTree(dlgTree, DF_ScreenPos);
		broadcastEvent(GadgetWindow.UIEvent.EV_OnShow, dlgTree );
		
		// forces a 0 segue index (we know they are on-screen now)
		// what about if user is stepping a gadget anim at the moment?  it will suddenly jump.
		dlgTree.segueAnim = 0;
	}

	//-----------------------------------------------------------
	private HashMap<GadgetWindow, Runnable>dlgOKHandlers = new HashMap<GadgetWindow, Runnable>();

	//---------------------------------------------------------------------------
	// builds UI content into a new container grafted onto the root; the provided
	// window's own children are restored afterwards
	private GadgetWindow loadUIContent( String file, GadgetWindow startWindow ) throws Exception
	{
		// orphan the current kids
		LinkedList<GadgetWindow>kidList = (LinkedList<GadgetWindow>) startWindow.childWindows.clone();
		startWindow.childWindows.clear();
		
		GadgetWindow dialogTemplate = new GadgetWindow();
		dialogTemplate.owner = this;
		dialogTemplate.internalName = "dlgContainer";
		dialogTemplate.ncPos.w = 1;
		dialogTemplate.ncPos.h = 1;
		
		root.childWindows.add(dialogTemplate);
		// Content is built into the container, not into startWindow, whose own children are
		// restored below, even when the build throws.
		try {
			LayoutParser.buildFromJSON(file, dialogTemplate, this);
		}
		finally {
			// restore it's proper kids (most likely none)
			startWindow.detachChildren();
			startWindow.childWindows = kidList;
		}
		
		return dialogTemplate;
	}
	
	//-----------------------------------------------------------
	void loadDefaultDialogTemplate( JSONObject fileData )
	{
		userActions.put( "dlg_ok", new ActionRunnable() {

			// owner is the button that fired the action. Handlers are keyed by that window and
			// removed after one run, so each defaultDialog call installs a one-shot OK callback.
			@Override public boolean run(GadgetWindow owner, String[] args ) {
				Log.d(TAG, "Default dlg action -- TODO >> need to invoke user runnable here" );
				Runnable run = dlgOKHandlers.get(owner);
				if ( run != null ) {
					run.run();
					dlgOKHandlers.remove( owner );
				}
				else
					Log.e(TAG, "ERROR: Got dialogOKHit action from an unknown dialog!");
				return true;
			}});

		
		try {
			if ( fileData.has("defaultOKDialog") ) {
				defDialogOK = loadUIContent( fileData.getString("defaultOKDialog"), root );
			}
			if ( fileData.has("defaultOKCancelDialog" )) {
				defDialogOKCancel = loadUIContent( fileData.getString("defaultOKCancelDialog"), root );
				Log.e(TAG, "Loaded DLG template > " +defDialogOKCancel);
			}
			else {
				Log.e(TAG, "WARNING: no defaultOKCancelDialog template specified in UI");
			}
		}
		catch ( Exception e )
		{
			Log.e(TAG, "Cannot load a default dialog template", e);
		}
	}
	
	
}
