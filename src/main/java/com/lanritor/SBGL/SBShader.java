package com.lanritor.SBGL;

import android.opengl.GLES20;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.FloatBuffer;

/**
 * One GL program built from a single source holding both stages. Loading is deferred to the first
 * enable(), which needs a current GL context and SBDraw.context.
 */
public class SBShader
{
    private final static String dtag = "ZZ.Shader";
	public int mProgram;
    int flags;
    int reloadFlags;
    /**
     * Deferred-load flags. enable() clears each with XOR as it loads, so a load runs once;
     * reloadFlags keeps them for reload().
     */
    private final int F_DeferedRawRes = 0x0001;
    private final int F_DeferedFilename= 0x0002;
    private final static int warnMax = 4;
    private int warnCounter;
    private boolean bLoaded;
    int resID;
    String fileName;

    StringBuilder defineBuffer = new StringBuilder();
    int numDefines = 0;

    SBShader()
    {
        super();
        reloadFlags=0;
        warnCounter = 0;
        // -1 means no program has been created yet.
        mProgram = -1;
        flags = 0;
        bLoaded = false;
    }

    SBShader(int resID_)
    {
        this();
        resID = resID_;
        flags |= F_DeferedRawRes;
    }

    public SBShader(String fileName_)
    {
        this();
        fileName = fileName_;
        flags |= F_DeferedFilename;
    }

    /**
     * Add a #define to this shader's preprocessor expansion.
     * Adds a parameter to effect compilation. All calls to addDefine() must be made BEFORE calling loadFrom*
     */
    public void addDefine (String key, String value)
    {
        // Both stages get the whole buffer prepended at load time. A define added after loading
        // only takes effect once reload() forces another load.
        defineBuffer.append("#define " + key + " " + value + "\n");
        ++numDefines;
    }

    public boolean loadFromResource(int resID)
    {
        Log.d(dtag, "Loading shader from resource: " + SBDraw.context.getResources().getResourceEntryName(resID));
        final InputStream inputStream = SBDraw.context.getResources().openRawResource(resID);
        return loadFromFile(inputStream);
    }

    public boolean loadFromFile(InputStream inputStream)
    {
        String line;
        StringBuilder vertexShader = new StringBuilder(), fragmentShader = new StringBuilder();
        ParserState parseState = ParserState.P_Ignore;
        // A line starting with a marker switches the target stage and is itself dropped. Lines
        // before the first marker are ignored, and a repeated marker appends to that stage.
        final String kVertexDelim = "$VertexShader";
        final String kFragmentDelim = "$FragmentShader";

        vertexShader.append(defineBuffer);
        fragmentShader.append(defineBuffer);

        // The stream is closed however reading ends.
        try (inputStream)
        {
            if(inputStream == null)
            { Log.e(dtag, "Cannot open shader " + inputStream); return false; }

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader br = new BufferedReader(inputStreamReader);

            while( (line = br.readLine()) != null )
            {
                // readLine strips the terminator; adding it back keeps one GLSL line per source
                // line.
                line = line + "\n";
                if(line.startsWith(kVertexDelim))
                { parseState = ParserState.P_VertexSrc; }
                else if(line.startsWith(kFragmentDelim))
                { parseState = ParserState.P_FragmentSrc; }
                else
                if(parseState == ParserState.P_VertexSrc)
                { vertexShader.append(line); }
                else if(parseState == ParserState.P_FragmentSrc)
                { fragmentShader.append(line); }
                else
                { Log.d(dtag, "Ignoring shader line.. (no shader type defined!)"); }
            }
        }
        catch (Exception e)
        { Log.e(dtag, "Shader exception " + inputStream.toString()); e.printStackTrace(); return false; }

        return loadFromMem(vertexShader.toString(), fragmentShader.toString());
    }

    /**
     * Logs source numbered from 1. The first skipLines lines print as "---" and are not counted,
     * so numbering can start after a prefix.
     */
    private void printWithLineNumbers(String lines, int skipLines)
    {
        // debug: print source w/ line numbers
        // consume one line at a time using a series of indexOf() calls
        int curIdx = 0;
        int lineno = 1;
        while(true)
        {
            int idx = lines.indexOf('\n', curIdx);
            String line;
            if(idx == -1) { line = lines.substring(curIdx); }
            else { line = lines.substring(curIdx, idx); }
            if(skipLines != 0) { --skipLines; Log.d(dtag, "---: " + line);}
            else
            { Log.d(dtag, String.format("%3d", lineno++) + ": " + line); }

            if(idx == -1) { break; }
            curIdx = idx+1;
        }
    }

	/** 
	 * Load a shader, checking for compile errors
	 * @param vertexShader     vertex shader
	 * @param fragmentShader   fragment shader
	 * @return false if either shader failed to compile
	 */
	public boolean loadFromMem ( final String vertexShader, final String fragmentShader )
	{
        // Stays false if either stage fails to compile.
        bLoaded = false;

		final int vs = loadShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        if(vs == 0) { return false; }

		final int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        if(fs == 0) { GLES20.glDeleteShader(vs); return false; }
		
		// create empty OpenGL ES Program
        int prog = GLES20.glCreateProgram();

        // If glCreateProgram returns 0, mProgram is left as it was and the method returns true. A
        // link failure stores -1 and returns false, as a compile failure does.
        if( prog != 0 )
		{
            // add the vertex shader to program
            GLES20.glAttachShader(prog, vs);

            // add the fragment shader to program
            GLES20.glAttachShader(prog, fs);

            // creates OpenGL ES program executables
            GLES20.glLinkProgram(prog);

            // The attached shaders are only flagged here; GL frees them with the program.
            GLES20.glDeleteShader(vs);
            GLES20.glDeleteShader(fs);

            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(prog, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if(linkStatus[0] != GLES20.GL_TRUE)
            {
                Log.e(dtag, "Shader linkage error");
                Log.e(dtag, GLES20.glGetProgramInfoLog(prog));
                GLES20.glDeleteProgram(prog);
                mProgram = -1;
                return false;
            }

			mProgram = prog;
		}

        bLoaded = true;
        return true;
	}

	/**
	 * Loads a shader from a string
	 * @param type shader type.
	 * @param shaderCode shader code
	 * @return the shader, or 0 if compilation failed
	 */
	private int loadShader(int type, String shaderCode)
    {
		int shader = GLES20.glCreateShader(type);
		
		if(shader != -1)
		{
			GLES20.glShaderSource(shader, shaderCode);
			GLES20.glCompileShader(shader);

            int compileStatus[] = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

            if(compileStatus[0] == GLES20.GL_FALSE)
            {
                // cannot compile shader
                Log.e(dtag, "Shader compilation error");
                Log.e(dtag, GLES20.glGetShaderInfoLog(shader));
                printWithLineNumbers(shaderCode, 0);

                GLES20.glDeleteShader(shader);
                shader = 0;
            }
		}

		return shader;
	}

    private static String baseDirectory = "";
    public static void setBaseDirectory(String baseDir)
    { baseDirectory = baseDir; }

    void reload()
    {
        // Restores the flags saved by enable() so the next enable() loads from source again. It
        // also forgets curEnabled so glUseProgram is issued again.
        if(bLoaded) { flags = reloadFlags; bLoaded = false; }
        if(curEnabled == this) { curEnabled = null; }
    }

    private static final boolean bVerbose = false;
    /**
     * Last shader bound by enable(); Disable() resets it.
     */
    private static SBShader curEnabled = null;
    public boolean enable() 
	{
        if(!bLoaded)
        {
            // Saved before the XOR below clears the bits, so reload() can restore them.
            reloadFlags = flags;

            if((flags & F_DeferedRawRes) != 0)
            { flags^= F_DeferedRawRes; if(!loadFromResource(resID)) { return false; } }

            if((flags & F_DeferedFilename) != 0)
            {
                flags^= F_DeferedFilename;
                String fullPath = baseDirectory + fileName;
                try { InputStream is = SBDraw.context.getAssets().open(fullPath); if(!loadFromFile(is)) { return false; } }
                catch(IOException e)
                { Log.e(dtag, "IO exception > " + fullPath); return false; }
            }
        }

        // False means either a load failure or that this shader was already bound; the result does
        // not tell them apart. A shader whose load failed stays unbound.
        if(!bLoaded || curEnabled == this) { return false; }
        curEnabled = this;
		GLES20.glUseProgram(mProgram);	
        return true;
	}

    public static void Disable()
    { GLES20.glUseProgram(0); curEnabled = null; }

    /**
     * Returns -1 for an unknown name, which GL ignores in uniform calls. Warnings share
     * warnCounter, capped at warnMax per shader.
     */
    private int getLoc(String location)
    {
        final int hLocation = GLES20.glGetUniformLocation(mProgram, location);

        if(hLocation == -1)
        {
            if(warnCounter < warnMax)
            { Log.e(dtag, "Uniform: no uniform of name " + location); ++warnCounter; }
            return -1;
        }

        return hLocation;
    }

	/**
	 * Sets the uniform matrix to be a float[] of a certain size
	 * - notably to a matrix, or if size is 1 to interpret values[] as a single value
	 */
	public void uniform (final String location, float[] values)
    {
        final int hLocation = getLoc(location);

        // Length picks the call: 16 floats is a mat4 (not transposed), 4 a vec4, 1 a float. Other
        // lengths set nothing.
        if(values.length == 4*4)
        {
        	GLES20.glUniformMatrix4fv(hLocation, 1, false, values, 0);
        }
        else if (values.length == 4)
        {
        	GLES20.glUniform4fv(hLocation, 1, values, 0);
        }
        else if (values.length == 1)
        {
        	GLES20.glUniform1f(hLocation, values[0]);
        }
        else
        {
        	Log.e(dtag, "Uniform: unexpected number of float (=" + values.length + ")");
        }
		
		if(hLocation == -1)
        {
        	if(warnCounter < warnMax)
            { ++warnCounter; Log.d(dtag, "uniform(float[]) > cannot find uniform " + location + " for shader " + fileName); }
        }
	}

	public void uniform (final String location, int i)
	{
        final int hLocation = getLoc(location);
        GLES20.glUniform1i(hLocation, i);
	}

	public void uniform (final String location, float i)
	{
        final int hLocation = getLoc(location);
        GLES20.glUniform1f(hLocation, i);
	}

	/**
	 * Sets a vec4
	 * - notably this is a vector of some kind passed into shaders.
	 */
	public void uniform (final String location, vec4 v4)
	{
        final int hLocation = getLoc(location);
		GLES20.glUniform4f(hLocation, v4.x, v4.y, v4.z, v4.w);
	}

	/**
	 * Sets a vec2
	 * - notably this is a vector of some kind passed into shaders.
	 */
	public void uniform (final String location, vec2 v2)
	{
        final int hLocation = getLoc(location);
		GLES20.glUniform2f(hLocation, v2.x, v2.y);
	}

    /**
     * Attribute data comes from client memory with stride 0, i.e. tightly packed vertexSize floats
     * per vertex starting at the buffer's position.
     */
    public void bindFloatBuffer(final String location, final FloatBuffer data, int vertexSize)
    {
        final int vertexPtr = GLES20.glGetAttribLocation(mProgram, location);

        if(vertexPtr == -1)
        {
            if(warnCounter < warnMax)
            { ++warnCounter; Log.wtf(dtag, "BindFloatBuffer: no vertex attribute array named " + location); }
        }
        GLES20.glVertexAttribPointer ( vertexPtr, vertexSize, GLES20.GL_FLOAT, false,0, data);
        GLES20.glEnableVertexAttribArray ( vertexPtr );
    }

    private enum ParserState
    {
        P_Ignore,
        P_VertexSrc,
        P_FragmentSrc,
    }
}
