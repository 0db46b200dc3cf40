/*
 * Window that draws its base look, then draws the texture named by the layout's 'image' key
 * stretched over the whole rect with decal blending. The texture is fetched from
 * SBTextureFileCache by name on every render. With no name set, only the base window is drawn.
 */
package com.lanritor.kicker.BaseGadgets;

import com.lanritor.SBGL.SBDraw;
import com.lanritor.SBGL.SBPalette;
import com.lanritor.SBGL.SBRect;
import com.lanritor.SBGL.SBTexture;
import com.lanritor.SBGL.SBTextureFileCache;
import com.lanritor.kicker.wm.LayoutParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * GadgetImage. Window that draws a cached texture over its area.
 */
public class GadgetImage extends GadgetWindow {

	private static final List<ParamDesc> paramSet;
	static {
	    paramSet = Arrays.asList(
	        new ParamDesc(DataType.D_String, "image", ParamType.P_Mandatory)
	    );
	}
	
	String imageTextureName = null;
	
	@Override
	public void render(SBRect rect) {
		// render base window
		super.render(rect);
		if (imageTextureName==null) return;
		SBTexture imageTex = SBTextureFileCache.get(imageTextureName);
		//
		SBDraw.blendMode(SBDraw.BlendMode.GL_Decal);
		SBDraw.drawTexture(rect, imageTex, SBPalette.White);
	}
	
	@Override
	public List<ParamDesc> getParamSet() {
	    // Inherited params plus the mandatory 'image' key.
	    List<ParamDesc> out = new ArrayList<ParamDesc>(super.getParamSet());
	    out.addAll(paramSet);
	    return out;
	}
	
	@Override
	public void parseJSON(LayoutParser.ParserState ps, JSONObject jsObj) throws Exception {
		super.parseJSON(ps, jsObj);
		// image
		if (jsObj.has("image")) {
			imageTextureName = jsObj.getString("image");
		}
	}
	
}
