/*
 * Window that makes its button children act as a radio group. Each attached button is forced to
 * latching and routes its presses here, and one button is set at a time. The selected index lives
 * in a bound UI variable when 'bindVar' names one, otherwise in curIndex. The button whose
 * position matches the default, or the bound value, is set by a task queued on
 * owner.preUpdateRunList.
 */
package com.lanritor.kicker.BaseGadgets;

import android.util.Log;

import com.lanritor.SBGL.UIVar;
import com.lanritor.kicker.wm.LayoutParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class GadgetRadioSet extends GadgetWindow {

	private static final String TAG = "ZZ."+GadgetRadioSet.class.getName();

	private static final List<ParamDesc> paramSet;
	static {
	    paramSet = Arrays.asList(
	        new ParamDesc(DataType.D_String, "default", ParamType.P_Optional),
	        new ParamDesc(DataType.D_String, "bindVar", ParamType.P_Optional)
	    );
	}
	
	LinkedList<GadgetButton> buttonSet = new LinkedList<GadgetButton>();
	int defaultIndex = 0;
	UIVar boundInt = null;
	int curIndex = 0;
	
	@Override
	public void attachChild(GadgetWindow child)
	{
		super.attachChild(child);
		// Non-button children are attached but not tracked, so they take no index.
		if (!(child instanceof GadgetButton)) return;
		final GadgetButton btn = (GadgetButton)child;
		// set initial button state
		btn.ownerRadioSet = this;
		btn.mode = GadgetButton.Mode.B_Latching;
		int _def = defaultIndex;
		if (boundInt!=null) _def = boundInt.val;
		// The size before adding is this button's index, so a default of 2 matches the third
		// button attached.
		if (buttonSet.size()==_def) {
			final int _idx = _def;
			owner.preUpdateRunList.add(new Runnable() {
				public void run() { 
					Log.d(TAG,"GadgetRadioSet: -- setting default button state. (idx="+_idx+")");
					btn.setState(); 
					} });
		}
		buttonSet.add(btn);
	}
	
	int getIndex() { return (boundInt == null) ? curIndex : boundInt.val; }
	void setIndex(int val) { 
		if (boundInt!=null) boundInt.val = val;
		else				curIndex = val;
	}
	
	void onChildButtonPressed(GadgetButton child)
	{
		// needs to:
		// - reset the button we are turning off
		// - set value on boundInt 
		int idx_target = buttonSet.indexOf(child);
		int idx_current = getIndex();
		// Pressing the selected button again changes nothing.
		if (idx_target == idx_current) return;
		GadgetButton target = buttonSet.get(idx_target);
		GadgetButton current = buttonSet.get(idx_current);
		target.setState();
		if (current!=target)
			current.resetState();
		setIndex(idx_target);
	}
	
	@Override
	public List<ParamDesc> getParamSet() {
	    List<ParamDesc> out = new ArrayList<ParamDesc>(super.getParamSet());
	    out.addAll(paramSet);
	    return out;
	}
	
	@Override
	public void parseJSON(LayoutParser.ParserState ps, JSONObject jsObj) throws Exception {
		super.parseJSON(ps, jsObj);
		// default
		if (jsObj.has("default")) {
			// curIndex starts equal to the default, so the first press resets the button that the
			// default set.
			defaultIndex = curIndex = jsObj.getInt("default");
		}
		// bindVar
		if (jsObj.has("bindVar")) {
			String varName = jsObj.getString("bindVar");
			boundInt = owner.uiVariables.get(varName);
		}
	}
}
