/*
 * Touchable text gadget that turns a touch-up into a press. A press runs an optional named action,
 * updates its latched or toggled state, and for plain buttons switches, pushes or pops content in
 * a target window and raises or dismisses dialogs. parseJSON reads these behaviours from the
 * layout, deferring window lookups and content builds to the parser's finalise tasks. onTouchEvent
 * drives a short press animation that render draws over the background each frame. When a
 * GadgetRadioSet owns the button, the set takes over its state handling.
 */
package com.lanritor.kicker.BaseGadgets;

import android.util.Log;

import com.lanritor.SBGL.SBDraw;
import com.lanritor.SBGL.SBPalette;
import com.lanritor.SBGL.SBRect;
import com.lanritor.SBGL.SBTexture;
import com.lanritor.SBGL.SBUtil;
import com.lanritor.SBGL.vec4;
import com.lanritor.kicker.KickerUI;
import com.lanritor.kicker.wm.LayoutParser;
import com.lanritor.kicker.wm.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class GadgetButton extends GadgetText {

	/**
	 * SingleShot keeps no state, Latching sets it on every press, and Toggle flips it on each
	 * press.
	 */
	public enum Mode {
		B_SingleShot, B_Latching, B_Toggle
	}

	/**
	 * Scale stretches the image over the whole rect; FitInside keeps its aspect through
	 * aspectCorrectTextureRect.
	 */
	public enum ImageScale {
		I_Scale, I_FitInside
	}
	
	private static final String TAG = "ZZ."+GadgetButton.class.getName();
	
	/**
	 * Layout keys this class adds; getParamSet appends them to the inherited set.
	 */
	private static final List<ParamDesc> paramSet;
	static {
	    paramSet = Arrays.asList(
	        new ParamDesc(DataType.D_String, "mode", ParamType.P_Optional),
	        new ParamDesc(DataType.D_String, "enabledPal", ParamType.P_Optional),
	        new ParamDesc(DataType.D_String, "switchTarget", ParamType.P_Optional),
	        new ParamDesc(DataType.D_Boolean, "popContent", ParamType.P_Optional),
	        new ParamDesc(DataType.D_String, "switchContent", ParamType.P_Optional),
	        new ParamDesc(DataType.D_String, "pushContent", ParamType.P_Optional),
	        new ParamDesc(DataType.D_String, "action", ParamType.P_Optional),
	        new ParamDesc(DataType.D_String, "raiseDialog", ParamType.P_Optional),
	        new ParamDesc(DataType.D_Boolean, "dismissDialog", ParamType.P_Optional),
	        new ParamDesc(DataType.D_String, "dialogTitle", ParamType.P_Optional),
	        new ParamDesc(DataType.D_String, "imageMode", ParamType.P_Optional)
	    );
	}
	
	//---
	
	GadgetRadioSet ownerRadioSet = null;
	public SBTexture imageTex = null;
	public ImageScale imageScale = ImageScale.I_Scale;
	Mode mode = Mode.B_SingleShot;
    /**
     * Pressed or latched state; render shows pressColour while it is true.
     */
    public boolean bState = false; 
    /**
     * Background captured after parsing and restored whenever bState is false.
     */
    public vec4 originalBackgroundColour = null;
    vec4 pressColour = SBPalette.White;
    String dialogTitle = null;
    
	/**
	 * Press animation frame in 0..reactAnimMaxFrames; reactAnimInc is +1 while growing, -1 while
	 * fading and 0 when idle.
	 */
	int reactAnimCounter = 0;
	int reactAnimInc = 0;
	final int reactAnimMaxFrames;

	public String actionCommand = null;
	/**
	 * Window name given after a leading '$', resolved again on every press and optionally followed
	 * by '.parent' steps.
	 */
	String indirectSwitchTarget = null;
    String contentNamedWindow = null;
    public GadgetWindow contentHolder = null;
    /**
     * True for push/pop stack behaviour, false for plain content switching.
     */
    boolean bContentStackMode = false;
    public GadgetWindow contentSwitchTarget = null;
	boolean bDismissDialog = false;
	String raiseDialogName = null;
	
	public GadgetButton() {
		super();
		reactAnimMaxFrames = 10;
		windowFlags |= F_Touchable;
	}
	
	public void onSetState() {
		if (actionCommand != null) {
			// A false return from the action cancels the whole press: no state change, switching,
			// dialog or global event.
			if (!owner.runAction(this, actionCommand))
				return;
		}
		//---
		boolean bStateful = false;
		// bBoolState is the state this press would produce; bStateful marks modes whose state
		// outlasts the press.
		boolean bBoolState = bState;
		switch (mode) {
		case B_SingleShot:
			break;
		case B_Latching:
			bStateful = true;
			bBoolState = true;
			break;
		case B_Toggle:
			bStateful = true;
			bBoolState = !bBoolState;
			break;
		}
		//---
		// normal button, radio or checkbox?
		if (ownerRadioSet != null) {
			 // Radio members hand selection to the set, which sets this button and clears the
			 // previous one.
			 ownerRadioSet.onChildButtonPressed(this);
		}
		else {
			if (bStateful) {
				if (bBoolState==true)
					setState();
				else
					resetState();
			}
		}
		
		// content/window switching (plain buttons only)
		if (ownerRadioSet == null && !bStateful) {
			// Fixed target from switchTarget, replaced below when a '$' name was given.
			GadgetWindow _contentSwitchTarget = contentSwitchTarget;
			if (indirectSwitchTarget != null) {
				// The first segment names a window and each later 'parent' segment climbs one
				// level, so 'panel.parent.parent' gives the grandparent of panel; any other
				// segment is skipped.
				if (indirectSwitchTarget.contains(".")) {
					String[] items = indirectSwitchTarget.split(Pattern.quote("."));
					GadgetWindow tmp = owner.windowNameMap.get(items[0]);
					for(int z=1; z<items.length; z++) {
						if (items[z].equals("parent")) tmp = tmp.parentWindow;
					}
					_contentSwitchTarget = tmp;
				} else {
					_contentSwitchTarget = owner.windowNameMap.get(indirectSwitchTarget);
				}
			}
			if (_contentSwitchTarget != null) {
				// A '$' content name is looked up on every press and overwrites contentHolder.
				if (contentNamedWindow != null)
					contentHolder = owner.windowNameMap.get(contentNamedWindow);
				if (contentHolder != null) {
					if (bContentStackMode)
						_contentSwitchTarget.pushContent(contentHolder);
					else
						_contentSwitchTarget.switchContent(contentHolder);
				}
				else
				if (bContentStackMode) {
					// Stack mode with no content pops the target's top content.
					_contentSwitchTarget.popContent();
				}
			}
			// dialog management
			if (this.raiseDialogName != null) {
				// Both can run on one press; the raise happens before the dismiss.
				owner.pushDialog(raiseDialogName);
			}
			if (this.bDismissDialog) {
				owner.popDialog();
			}
		}
		// F_IgnoreEvent suppresses the global event here; GadgetEdit sets it and dispatches only
		// after accepted input.
		if ( (windowFlags & F_IgnoreEvent) == 0 )
			dispatchGlobalEvent();
	}
	
	@Override
	public void onTouchEvent(WindowManager.InputEvent ev) {
		super.onTouchEvent(ev);
		switch (ev.type) {
		case EV_TouchDown:
			// Touch-down only starts the grow animation and the click sound; the press itself
			// fires on touch-up.
			reactAnimInc = 1;
			KickerUI.instance.soundMgr.playSound(0);
			break;
		case EV_TouchUp:
			onSetState();
			reactAnimInc = -1;
			// The fade always starts from the full frame count, however far the growth got.
			reactAnimCounter = reactAnimMaxFrames;
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * For latching and toggle buttons, content is attached to the target while set and detached on
	 * reset.
	 */
	void setState() {
		bState = true;
		if (contentSwitchTarget != null && contentHolder != null)
    		contentSwitchTarget.attachChild(contentHolder);
	}
	
	void resetState() {
		bState = false;
		if (contentSwitchTarget != null && contentHolder != null) {
			contentHolder.detach();
		}
	}
	
	@Override
	public void render(SBRect rect) {
		backgroundColour = bState ? pressColour : originalBackgroundColour;
		// An image replaces the label text.
		if (imageTex != null) setText(null);
		super.render(rect);
		if (imageTex != null) {
			SBDraw.blendMode(SBDraw.BlendMode.GL_Decal);
			switch (imageScale) {
			case I_FitInside:
				SBRect r2 = SBUtil.aspectCorrectTextureRect(imageTex, rect.size());
				r2.addPos( rect.pos() );
				SBDraw.drawTexture(r2, imageTex, SBPalette.White);
				break;
			case I_Scale:
				SBDraw.drawTexture(rect, imageTex, SBPalette.White);
				break;
			}
		}
		// render dynamic animation
		reactAnimCounter += reactAnimInc;
		// Clamping ends the animation at either end by zeroing the increment.
		if (reactAnimCounter > reactAnimMaxFrames) { reactAnimCounter = reactAnimMaxFrames; reactAnimInc = 0; }
		if (reactAnimCounter < 0) { reactAnimCounter = 0; reactAnimInc = 0; }
		// The square root makes the effect quick at first: frame 1 of 10 gives a = sqrt(0.1),
		// about 0.32.
		float a = (float)reactAnimCounter / reactAnimMaxFrames;
		a = (float)Math.pow(a, 0.5f);
		//
		float fw = rect.w * a;
		// Nothing is drawn below half a unit of width, as when idle at frame 0.
		if (fw > 0.5f) {
			SBDraw.blendMode(SBDraw.BlendMode.GL_Additive);
			if (reactAnimInc < 0) {
				// Fading after release flashes the whole rect at brightness a*0.4, so frame 9
				// gives sqrt(0.9)*0.4, about 0.38.
				float alpha = a * 0.4f; 
	            vec4 col = new vec4(alpha, alpha, alpha, 0);
				if (backgroundImage != null) {
		            	SBDraw.drawTexture(rect, backgroundImage, col);
				} else {
		            SBDraw.drawRect(rect, col);
				}
			}
			else {
				// Growing or held gives a bar of width fw centred horizontally; when held at the
				// last frame the increment is 0, so this branch draws it at full width.
				SBRect _rect = SBRect.rmake(rect.x + (rect.w-fw)*0.5f, rect.y, fw, rect.h);
	            vec4 col = new vec4(0.2f, 0.2f, 0.2f, 0);
				if (backgroundImage != null) {
					SBDraw.drawTexture(_rect, backgroundImage, col);
				} else {
					SBDraw.drawRect(_rect, col);
				}
			}
		}
	}
	
	@Override
	public List<ParamDesc> getParamSet() {
	    // A new list, so the inherited list is not modified.
	    List<ParamDesc> out = new ArrayList<ParamDesc>(super.getParamSet());
	    out.addAll(paramSet);
	    return out;
	}
	
	@Override
	public void parseJSON(LayoutParser.ParserState ps, JSONObject jsObj) throws Exception {
		super.parseJSON(ps, jsObj);
		// mode
		if (jsObj.has("mode")) {
			String modeString = jsObj.getString("mode");
			// Case-insensitive; an unknown string keeps the current mode.
			if (modeString.equalsIgnoreCase("latch"))
				mode = Mode.B_Latching;
			else
			if (modeString.equalsIgnoreCase("toggle"))
				mode = Mode.B_Toggle;
			else
			if (modeString.equalsIgnoreCase("single"))
				mode = Mode.B_SingleShot;
		}
		// action
		if (jsObj.has("action")) {
			actionCommand = jsObj.getString("action");
			// Only the first space-separated token must name a registered user action; a missing
			// one fails the parse.
			String[] tokens = actionCommand.split(" ");
			if (tokens.length <= 0)
				throw new Exception();
			// check actionCommand is valid
			if (owner.userActions.get(tokens[0])==null)
				throw new Exception();
		}
		// state highlight colours
		// enabled colour
		if (jsObj.has("enabledPal")) {
			String objName = jsObj.getString("enabledPal");
			pressColour = owner.colourPalette.get(objName);
		}
		// Taken after super.parseJSON, so it holds the layout's background colour for render to
		// restore.
		originalBackgroundColour = backgroundColour;
		// switch target
		if (jsObj.has("switchTarget")) 
		{
			final String wndName = jsObj.getString("switchTarget");
			final HashMap<String, GadgetWindow> wnd_fixup = ps.wm.windowNameMap;
			// '$' names are kept for lookup at press time; others are resolved once by a finalise
			// task.
			if (wndName.charAt(0)=='$')
				indirectSwitchTarget = wndName.substring(1);
			else {
				ps.finaliseTasks.add(new Runnable() {
					public void run() { contentSwitchTarget = wnd_fixup.get(wndName); }
				});
			}
		}
		// content popping
		if (jsObj.has("popContent")) {
			bContentStackMode = jsObj.getBoolean("popContent");
		}
		// imageMode
		if (jsObj.has("imageMode")) {
			String modeString = jsObj.getString("imageMode");
			if (modeString.equals("scale"))
				imageScale = ImageScale.I_Scale; 
			else if (modeString.equals("fitInside"))
				imageScale = ImageScale.I_FitInside; 
		}
		// content to switch position
		String _contentName = null;
		if (jsObj.has("switchContent"))
		{
			_contentName = jsObj.getString("switchContent");
		}
		// content to push.
		if (jsObj.has("pushContent"))
		{
			// pushContent wins over switchContent when both are present, and it enables stack
			// mode.
			_contentName = jsObj.getString("pushContent");
			bContentStackMode = true;
		}
		if (_contentName != null) {
			if (_contentName.charAt(0)=='$')
				contentNamedWindow = _contentName.substring(1);
			else {
				final WindowManager fwm = ps.wm;
				final String contentName = _contentName;
				// Queued after the switchTarget task from this same call, and it needs
				// contentSwitchTarget set.
				ps.finaliseTasks.add(new Runnable() {
					public void run() {
						// Content already built for this file name is reused as is.
						contentHolder = owner.orphanFileNameMap.get(contentName);
						if (contentHolder!=null) {
				    		Log.w(TAG, " ALREADY HAVE\n");
							return;
						}
				    	if (contentSwitchTarget==null) {
				    		Log.e(TAG,"   Error: no contentSwitchTarget");
				    		return;
				    	}
				    	
				    	// build the content into the target, then restore the target's own children
				    	LinkedList<GadgetWindow> tmp_swap = (LinkedList<GadgetWindow>)contentSwitchTarget.childWindows.clone();
				    	contentSwitchTarget.childWindows.clear();
				    	try {
							if (!LayoutParser.buildFromJSON(contentName, contentSwitchTarget, fwm)) {
								Log.e(TAG,"Parsing error");
								contentSwitchTarget.childWindows = tmp_swap;
								return;
							}
						} catch (Exception e) {
							Log.e(TAG,"Parsing error");
							// An exception is fatal, unlike a false return, which only restores
							// the children.
							KickerUI.fatalError();
							return;
						}
		    			contentHolder = contentSwitchTarget.childWindows.getFirst();
		    			contentSwitchTarget.detachChildren();
		    			//
		    	    	contentSwitchTarget.childWindows = tmp_swap;
		    			//
					}
				});
			}
		}
		// dialog system
		if (jsObj.has("raiseDialog")) {
			String dialogFileName = jsObj.getString("raiseDialog");
			// Dialog content is built at parse time into a full-size container and registered
			// under its file name, which a press later passes to pushDialog.
			GadgetWindow dialogWnd = new GadgetWindow();
			dialogWnd.owner = ps.wm;
			dialogWnd.internalName = "dlgContainer";
			dialogWnd.ncPos.w = 1; dialogWnd.ncPos.h = 1;		// max size by default
			//
			if (!LayoutParser.buildFromJSON(dialogFileName, dialogWnd, ps.wm)) {
				Log.e(TAG,"Parsing error");
				// A failed build returns from parseJSON, so dialogTitle and dismissDialog are not
				// read and the button raises nothing.
				return;
			}
			ps.wm.registerDialog(dialogFileName, dialogWnd);
			raiseDialogName = dialogFileName;
		}
		if (jsObj.has("dialogTitle")) {
			dialogTitle = jsObj.getString("dialogTitle");
		}
		if (jsObj.has("dismissDialog")) {
			boolean _state = jsObj.getBoolean("dismissDialog");
			// Only true sets the flag; false leaves it unchanged.
			if (_state)
				bDismissDialog = true;
		}
	}

    @Override
    public void onUIEvent(UIEvent ev) {
    	super.onUIEvent(ev);
    	switch (ev) {
    	case EV_OnResize:
    		// The content subtree is resized whenever this button resizes.
    		if (contentHolder!=null)
    			owner.resizeSubTree(contentHolder);
    		break;
    	case EV_OnShow:
    	case EV_OnHide:
    		// Showing or hiding cancels any running press animation.
    		reactAnimCounter = 0;
    		reactAnimInc = 0;
    		break;
    	default:
    		break;
    	}
    }
    
    //--- debug
    
    @Override
    public String toString() {
		if (internalName != null)
			return internalName;
    	String str = (text != null) ? text : "???";
    	// Newlines become NUL characters and the label is cut to 14 characters.
    	str = str.replace('\n', '\0');
    	if (str.length() > 14) str = str.substring(0,14);
    	return "GadgetButton("+str+")";
    }
}
