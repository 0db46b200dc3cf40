/*
 * Text-entry button. A touch-down opens an Android dialog holding an EditText, built on the UI
 * thread, pre-filled with the current text and with the soft keyboard forced up when it shows.
 * Done with non-empty text sets the text, marks it dirty, bumps editCounter and dispatches the
 * global event. Previous or empty input only closes the dialog. maxChars comes from the layout and
 * caps the input length.
 */
package com.lanritor.kicker.BaseGadgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lanritor.kicker.FullscreenActivity;
import com.lanritor.kicker.wm.LayoutParser;
import com.lanritor.kicker.wm.WindowManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * GadgetEdit. UI component for entering text.
 */
public class GadgetEdit extends GadgetButton {

	private static final String TAG = "ZZ."+GadgetEdit.class.getName();
	
    private static final List<ParamDesc> paramSet;
    static {
        paramSet = Arrays.asList(
            new ParamDesc(DataType.D_Integer, "maxChars", ParamType.P_Optional)
        );
    }
	
	int maxChars = 100;
	public int editCounter = 0;		// change-counter
	/**
	 * Dialog currently open; cleared when an editor action closes it.
	 */
	AlertDialog dialog = null;
	
	public GadgetEdit() {
		super();
		// F_IgnoreEvent stops the touch-up from dispatching the global event; this gadget
		// dispatches it only after accepting text.
		windowFlags |= F_Touchable | F_IgnoreEvent;
	}
	
	public void startAndroidKeyboard()
	{
		//
		final Activity act = FullscreenActivity.instance;
		//
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		//
		final EditText textEdit = new EditText(act);
		// Text equal to originalText is treated as a placeholder and not pre-filled.
		String pretext = (getText()==null)?"":getText();
		if (pretext.equals(originalText))		// TODO: feels like a hack. Should edit be given 1st class citizenship; or icon buttons be handled separately?
			pretext = "";
		textEdit.setText(pretext);
		// Only Done and Previous close the dialog; other action ids are ignored.
		textEdit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    Log.d(TAG,"onEditorAction: "+actionId);
			    boolean bValidStatus = false;
			    boolean bReturnHandled = false;
			    //
			    if (actionId==EditorInfo.IME_ACTION_DONE || actionId==EditorInfo.IME_ACTION_PREVIOUS) {
			    	String inputStr = v.getText().toString();
				    Log.d(TAG,"TEXT FROM IME = "+inputStr);
				    // Previous cancels. Done is accepted only with at least one character, so Done
				    // on empty text closes the dialog without changing anything.
				    bValidStatus = (actionId!=EditorInfo.IME_ACTION_PREVIOUS);
				    //
				    bValidStatus = bValidStatus && (inputStr.length()!=0);
				    //
				    if (bValidStatus && actionId!=EditorInfo.IME_ACTION_PREVIOUS) {
				    	setText(inputStr);
						Log.d(TAG," editText : new edit accepted!");
				    	bTextDirty = true;
				    	editCounter++;
				    	dispatchGlobalEvent();
					}
					dialog.dismiss();
					dialog = null;
			    }
				// Always false, so the editor's default handling still runs.
				return bReturnHandled;
			}
		});
		//
		textEdit.setInputType(InputType.TYPE_CLASS_TEXT);
	    // The filter takes maxChars as it stands when the dialog opens.
	    textEdit.setFilters(new InputFilter[] {
	    	    new InputFilter.LengthFilter(maxChars)
	    	});
	    builder.setView(textEdit);
		//
		dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
		    @Override
		    public void onShow(DialogInterface dialogInterface) {
		        Log.d(TAG,"onShowListener : onShow..");
                InputMethodManager mgr = (InputMethodManager)act.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Forced, so the keyboard appears without a tap on the field.
                mgr.showSoftInput(textEdit, InputMethodManager.SHOW_FORCED);
		    }
		});
		//
		dialog.show();
	}
	
	@Override
	public void onTouchEvent(WindowManager.InputEvent ev)
	{
		super.onTouchEvent(ev);
		// Only touch-down opens the editor; the inherited touch-up still runs the button press
		// path.
		if (ev.type == WindowManager.EventType.EV_TouchDown) {
			// Android views and dialogs must be created on the UI thread.
			FullscreenActivity.instance.runOnUiThread(new Runnable(){
				public void run()
				{
					startAndroidKeyboard();
				}
			});
		}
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
		if (jsObj.has("maxChars")) {
			// Read after the inherited keys; it takes effect the next time the dialog opens.
			maxChars = jsObj.getInt("maxChars");
		}
	}
	
    @Override
    public String toString() {
    	return "GadgetEdit";
    }
}
