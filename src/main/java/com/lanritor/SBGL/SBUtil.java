package com.lanritor.SBGL;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.Random;

// Things here are used by both Android and OpenGL worlds and thus are all static and do not
// require any previous SBUtil initialization/instancing before use.
public class SBUtil {
	// Common...
	public static final String dtagPrefix = "ZZ.";
	public static final String dtag = dtagPrefix + "SBUtil";
	
	// Aspect-fits a SBTexture inside a square area of the given size.
	public static SBRect aspectCorrectTextureRect(SBTexture tex, float rectSize)  {
		// The shared ring slot is read by the overload before any further rmake call, so its
		// values hold.
		return aspectCorrectTextureRect(tex, vec2.rmake(rectSize, rectSize));
	}

	// Returns the rect (x, y, w, h) with the texture's aspect ratio, centered inside rectSize.
	public static SBRect aspectCorrectTextureRect(SBTexture tex, vec2 rectSize)  {
		// Fit the width first, then shrink both sides if the height does not fit.
		float th = tex.height * (rectSize.x / tex.width);
		// Fits the width, then scales both sides down if the height overflows. A 200x100 texture
		// in a 64x64 square gives (0, 16, 64, 32). A 100x200 texture gives th=128, so (16, 0, 32,
		// 64).
		float tw = rectSize.x;
		
		// For exact aspect fit:
		if (th > rectSize.y) {
			tw *= rectSize.y / th;
			th = rectSize.y;
		}
		return SBRect.rmake((rectSize.x - tw)/2, (rectSize.y - th) / 2, tw, th);
	}
	
	// Return a rectangle that has the same aspect ratio as the 'content' size but to draw within the 'bounds' without
	//  being streched nor squished. You can specify an alignment to define which point of the content
	//  will be aligned to the same corresponding point in the bounds.
	public static SBRect aspectFit(vec2 content, SBRect bounds) {
		return aspectFit(content, bounds, SBRect.alignMiddle, SBRect.alignMiddle);
	}
	
	public static SBRect aspectFit(vec2 content, SBRect bounds, int aXAlign, int aYAlign) {
		float scaleX = bounds.w / content.x;
		float scaleY = bounds.h / content.y;
		float contentAspect = content.x / content.y;
		float boundsAspect = bounds.w / bounds.h;
		
		SBRect result = new SBRect();
		// The side with the larger aspect ratio is the limiting one. Content 200x100 in bounds
		// 100x100 gives w=100 and h=100*0.5=50.
		if (contentAspect > boundsAspect) {
			// Content is "wider" than bounds
			result.w = bounds.w;
			result.h = content.y * scaleX;
		} else {
			// Vertical fit
			result.w = content.x * scaleY;
			result.h = bounds.h;
		}
		// Only alignInside sets the position; the branches above set just the size.
		result.alignInside(bounds, aXAlign, aYAlign);
		return result;
	}
	
	// Hue: [0..1]
	// Saturation: [0..1]
	// Value: [0..1]
	public static vec4 hsv2rgb(vec4 hsv) {
		// Each channel is a triangle wave of hue. For hue 0 the waves are 3, 1, 1, and clamp(p-1)
		// gives 1, 0, 0, which is red. Alpha is always 1.
		vec4 p = vec4.rmake(Math.abs(fract(hsv.x + 1.0F) * 6.0F - 3.0F),
				Math.abs(fract(hsv.x + 2/3.0F) * 6.0F - 3.0F),
				Math.abs(fract(hsv.x + 1/3.0F) * 6.0F - 3.0F),
				0);

		return new vec4(hsv.z * mix(1.0F, clamp(p.x - 1.0F, 0, 1), hsv.y),
				hsv.z * mix(1.0F, clamp(p.y - 1.0F, 0, 1), hsv.y),
				hsv.z * mix(1.0F, clamp(p.z - 1.0F, 0, 1), hsv.y), 1);
	}
	
	public static vec4 hueShift(vec4 aColor, float aHue) {
		final vec4 hsv = rgb2hsv(aColor);
		// Wraps the hue into [0..1), also for negative shifts: 0.1 - 0.3 gives 0.8.
		hsv.x = mod(hsv.x + aHue, 1.0F);
		// Hue [0..1], Saturation [0..1], Value [0..1]
		vec4 result = hsv2rgb(hsv);
		// Both conversions drop alpha and set it to 1, so the input alpha is restored here.
		result.w = aColor.w;
		return result;
	}
	
	public static vec4 rgb2hsv(vec4 c) {
		// Branch-free max/min selection. step1 is 1 only when green exceeds blue; on a tie it is
		// 0.
		float step1 = step(c.z, c.y);
		vec4 p = new vec4(mix(c.z, c.y, step1), mix(c.y, c.z, step1),
				mix(-1.0F, 0.0F, step1), mix(2/3.0F, -1/3.0F, step1));
		float step2 = step(p.x, c.x);
		// q.x ends up as the largest channel, which is the value. The second mix has equal ends,
		// so it is always p.y.
		vec4 q = new vec4(mix(p.x, c.x, step2), mix(p.y, p.y, step2), mix(p.w, p.z, step2), mix(c.x, p.x, step2));

		// d is chroma: the largest channel minus the smaller of the other two.
		float d = q.x - min(q.w, q.y);
		// Keeps the divisions below finite when d or q.x is 0. Grey (r=g=b) gives d=0, so hue
		// comes out 2/3 and saturation 0. Black also gets saturation 0.
		float e = 1.0e-10F;
		// Pure red (1,0,0) gives hue 1, which hsv2rgb treats the same as 0.
		return new vec4(Math.abs(q.z + (q.w - q.y) / (6.0F * d + e)), d / (q.x + e), q.x, 1.0F);
	}

	/// Various static / global stuff
	static final Random rnd = new Random();
	
	public static float fract(float v) {
		// Uses floor, so negatives wrap upward: fract(-0.25) is 0.75. The result is in [0,1).
		return v - (float) Math.floor(v);
	}
	
	public static float clamp(float v, float min, float max) {
		if (v < min) v = min;
		if (v > max) v = max;
		return v;
	}
	
	public static float max(float a, float b) {
		return (b > a) ? b : a;
	}
	
	public static float min(float a, float b) {
		return (b < a) ? b : a;
	}
	
	public static int max(int a, int b) {
		return (b > a) ? b : a;
	}
	
	public static int min(int a, int b) {
		return (b < a) ? b : a;
	}
	
	public static float mix(float a, float b, float tme) {
		// tme is not clamped: 0 gives a, 1 gives b, and values outside extrapolate.
		return a*(1 - tme) + b * tme;
	}
	
	public static float step(float edge, float x) {
		// x equal to edge yields 0; only x strictly above edge yields 1.
		return (edge >= x) ? 0.0F : 1.0F;
	}
	
	public static float frand(float aMax) {
		return rnd.nextFloat() * aMax;
	}
	
	public static float mod(float v, float ammount) {
		// The result takes the sign of ammount. An ammount of 0 yields NaN.
		return ammount * fract(v / ammount);
	}
	
	// Time measurements are kept in microseconds, always as 64 bit values.
	static long measureMSTimeStart;
	public static long getUSecs() {
		// Counts time spent in deep sleep too and never goes backwards.
		return SystemClock.elapsedRealtimeNanos() / 1000;
	}
	public static long getMillisecs() {
		return getUSecs() / 1000;
	}
	public static void measureMSTimeBegin() {
		measureMSTimeStart = getUSecs();
	}
	// TODO; This and other timing things could be moved to SBDraw.
	public static int measureMSTimeEnd() {
		// Only one start value is shared, so nested or overlapping measurements overwrite each
		// other. The result is whole milliseconds.
		return (int) ((getUSecs() - measureMSTimeStart) / 1000);
	}
	
	// Return stack trace barring utility functions, with lines separated by newlines.
	// Depth in the stack 0 is first reported by Java stack introspection (Thread.currentThread().getStackTrace)
	//  0/1 = own function, 2 = caller, 3+ = rest of the stack.
	public static String stackTrace() {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		StringBuilder result = new StringBuilder();
		// Drops the first three frames, so the output starts at frame 3.
		int depth = 3;
		if (stack != null && stack.length > 0) {
			for (StackTraceElement curFrame: stack) {
				if (depth > 0) {
					depth--;
				} else {
					result.append(curFrame.toString());
					result.append("\n");
				}
			}
		}
		return result.toString();
	}
	
	// Easier version to get one single depth.
	public static String stackTrace(int depth) {
		// depth 0 names the same frame stackTrace() lists first. A depth past the stack end
		// throws.
		return Thread.currentThread().getStackTrace()[3 + depth].toString();
	}

	static void dumpDataDir() {
		File[] dirFiles = SBDraw.context.getFilesDir().listFiles();
		for (File f : dirFiles) {
			if (f.isDirectory()) {
				Log.d("zz.sbutil", "Dir: " + f.getAbsoluteFile());
			} else {
				Log.d("zz.sbutil", "File: " + f.getAbsoluteFile());
			}
		}
	}
	
	public static boolean copyFile(String fromName, String toName) {
		Log.d("zz.sbutil", "copyFile " + fromName + " -> " + toName);
		boolean result = false;
		try {
			// Both names are resolved inside the app files directory, unlike the path helpers
			// below.
			File fSrc = new File(SBDraw.context.getFilesDir(), fromName);
			File fDst = new File(SBDraw.context.getFilesDir(), toName);
			
			// An existing destination is truncated and overwritten. Both streams are closed however
			// the copy ends.
			try (InputStream fIs = new FileInputStream(fSrc); OutputStream fOs = new FileOutputStream(fDst)) {
				byte[] buffer = new byte[1024];
				int len;
				while ((len = fIs.read(buffer)) > 0) {
					fOs.write(buffer, 0, len);
				}
			}
			result = true;
		} catch (IOException e) {
			Log.d("zz.sbutil", "  FAILED!", e);
		}
		return result;
	}

	public static void removeFile(String name) {
		// Takes the path as given; it is not resolved against the files directory.
		File fFile = new File(name);
		boolean removed = fFile.delete();
		if (!removed)
			Log.d(dtag, "removeFile: Cannot remove file " + name);
		else
			Log.e(dtag, "removeFile: removed " + name);
	}
	
	public static boolean fileExists(String name) {
		File file = new File(name);
		return file.exists();
	}
	
	// Return size in bytes
	public static long getFileSize(String name) {
		File file = new File(name);
		// Yields 0 when the file does not exist; lastModified below does the same.
		return file.length();
	}

	public static long getFileModifiedDate(String name) {
		File file = new File(name);
		return file.lastModified();
	}
	
	// Return available and total size in bytes
	public static DeviceCapacity getInternalStorageCapacity() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		DeviceCapacity result = new DeviceCapacity();

		// Casting before multiplying keeps large volumes from overflowing int. 1,000,000 blocks of
		// 4096 bytes is 4,096,000,000.
		long bytes = (long) stat.getAvailableBlocks() * stat.getBlockSize();
		result.availableSize = bytes;
		
		bytes = (long) stat.getBlockCount() * stat.getBlockSize();
		result.totalSize = bytes;
		return result;
	}

	// Reads a text file from the assets, returns null on failure.
	public static String loadAssetsFileToString(String name) {
		AssetManager am = SBDraw.context.getAssets();
		String result;
		try {
			InputStream aIs = am.open(name);
			result = loadStringFromInputStream(aIs);
		} catch (Exception e) {
			Log.e(dtag, "loadAssetsFileToString > ", e);
			result = null;
		}
		return result;
	}

	public static byte[] loadAssetsFileToArray(String name) {
		AssetManager am = SBDraw.context.getAssets();
		byte[] result;
		try {
			InputStream aIs = am.open(name);
			result = loadArrayFromInputStream(aIs);
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	// Reads a text file from internal storage, returns null on failure.
	public static String loadInternalStorageFileToString(String name) {
		String result;
		try {
			InputStream aIs = SBDraw.context.openFileInput(name);
			result = loadStringFromInputStream(aIs);
		} catch (Exception e) {
			result = null;
		}
		return result;
	}
	
	private static String loadStringFromInputStream(InputStream aIs) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			int i = aIs.read();
			while(i != -1)
			  {
			    baos.write(i);
			    i = aIs.read();
			  }
		} finally {
			aIs.close();
		}
		// Decodes with the platform default charset. The stream is closed here, so callers must
		// not reuse it.
		return baos.toString();
	}
	
	private static byte[] loadArrayFromInputStream(InputStream aIs) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int i = aIs.read();
		while(i != -1) {
		    baos.write(i);
		    i = aIs.read();
		}
		aIs.close();
		return baos.toByteArray();
	}
	
	public static boolean writeStringToInternalStorageFile(String name, String txt) {
		boolean result = false;
		// MODE_PRIVATE: an existing file's contents are replaced.
		try (FileOutputStream fos = SBDraw.context.openFileOutput(name, Context.MODE_PRIVATE)) {
			fos.write(txt.getBytes());
			result = true;
		} catch (Exception e) {}
		return result;
	}
	
	public static int readIntegerAsciiFile(String path) {
		int result = 0;
		try (RandomAccessFile reader = new RandomAccessFile(path, "r")) {
			// Only the first line is read.
			String line = reader.readLine();
			// Returns 0 on I/O failure. An empty file or non-numeric text throws
			// NumberFormatException to the caller.
			result = Integer.parseInt(line);
		} catch(IOException ioe) {
			ioe.printStackTrace();
		}
		return result;
	}
	
	// Remove C style block (/* */) and line (//) comments
	public static String parseCStyleComments(String fullText) {
		final StringBuilder result = new StringBuilder();
		final int len = fullText.length();
		boolean insideLineComment = false;
		boolean insideBlockComment = false;
		boolean finishBlock = false;
		char lastChar = 0;
		for (int i = 0; i < len; i++) {
			final char curChar = fullText.charAt(i);
			// 0 at the end of the text, so a trailing '/' never opens a comment.
			final char nextChar = ((i < (len - 1)) ? fullText.charAt(i+1) : 0);
			if (!insideBlockComment) {
				if (!insideLineComment) {
					if (curChar == '/' && nextChar == '/') {
						insideLineComment = true;
					}
				} else {
					if (curChar == '\n')
						insideLineComment = false;
				}
			}
			if (!insideLineComment) {
				if (!insideBlockComment) {
					if (curChar == '/' && nextChar == '*') {
						insideBlockComment = true;
					}
				} else {
					if (curChar == '/' && lastChar == '*') {
						finishBlock = true;
					}
				}
			}
			
			// finishBlock is cleared only after this check, so the closing '/' is never copied.
			if (!insideLineComment && !insideBlockComment)
				result.append(curChar);
			
			if (finishBlock) {
				finishBlock = false;
				insideBlockComment = false;
			}
			lastChar = curChar;
		}
		return result.toString();
	}
	
	public static String readStringAsciiFile(String path) {
		String result = null;
		try {
			RandomAccessFile reader = new RandomAccessFile(path, "r");
			// Only the first line is read.
			String line = reader.readLine();
			// null on I/O failure and for an empty file.
			result = line;
			reader.close();
		} catch(IOException ioe) {
			ioe.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Returns 0 when the file cannot be read.
	 */
	public static int getCurCPUFreq() {
		// 1600000 for 1.6 ghz
		return readIntegerAsciiFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");
	}

	/**
	 * Integer division truncates; an unreadable file gives 0.
	 */
	public static int getCurCPUTemp() {
		// 50 for 50 deg, 54 for 54 deg C.
		return readIntegerAsciiFile("/sys/class/thermal/thermal_zone0/temp") / 1000;
	}

	public static void touchFile(String name) {
		File file = new File(name);
		file.setLastModified(System.currentTimeMillis());
	}
	
	public static MulticastSocket newBroadcastSocket(int port, int timeout) throws IOException {
		// Created unbound so reuse can be enabled before bind; set after binding, it has no
		// effect.
		MulticastSocket socket = new MulticastSocket(null);
		// Needed to bind the same port used by other programs.
		socket.setReuseAddress(true);
		socket.setBroadcast(true);
		InetSocketAddress isa = new InetSocketAddress(port);
		socket.bind(isa);
		// A timeout of 0 or less leaves receive blocking with no limit.
		if (timeout > 0)
			socket.setSoTimeout(timeout);
		
		return socket;
	}
	
	
	// Network functions
	// Turn 32-bit integer into 4-bytes list
	public static byte[] toIPByteArray(int ip) {
		// Least significant byte first: 0x0100A8C0 becomes 192.168.0.1.
		return new byte[] { (byte) ip, (byte) (ip >>> 8), (byte) (ip >>> 16), (byte) (ip >>> 24) };
	}
	
	// Returns null if cannot determine host address
	public static InetAddress toInetAddress(int ip) {
		InetAddress result = null;
		try {
			// getByAddress throws only for a wrong array length, and the array here always has 4
			// bytes.
			result = InetAddress.getByAddress(toIPByteArray(ip));
		} catch (UnknownHostException uhe) {
		}
		return result;
	}
	
	public static boolean isNetworkAvailable(Context context) {
	    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // There is no active network info when the device is offline.
	    return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
	}
	
	public static String toBinaryString(long value) {
		StringBuilder result = new StringBuilder();
		final int len = 64;
		// Most significant bit first, always 64 characters: 5 gives 61 zeros, then 101.
		for (int i = len-1; i >= 0; i--) {
			if ((value & (1L << i)) == 0)
				result.append('0');
			else
				result.append('1');
		}
		return result.toString();
	}

	/// Misc helpers
	public static class DeviceCapacity {
		public long availableSize, totalSize;
	}
	
	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
	public static String hexDump(byte[] bytes) {
		// count must not exceed bytes.length.
		return hexDump(bytes, bytes.length);
	}
	
	public static String hexDump(byte[] bytes, int count ) {
	    char[] hexChars = new char[3]; // We need third char as separator.
	    int v;
	    StringBuilder result, rightColPart, leftColPart;
	    leftColPart = new StringBuilder();
	    rightColPart = new StringBuilder();
	    result = new StringBuilder();
	    for ( int j = 0; j < count; j++ ) {
	        // Masking makes the byte unsigned, so both nibble indexes stay within 0..15.
	        v = bytes[j] & 0xFF;
	        hexChars[0] = hexArray[v >>> 4];
	        hexChars[1] = hexArray[v & 0x0F];
	        hexChars[2] = ' ';
	        leftColPart.append(hexChars, 0, 3);
	        // Bytes from 32 to 96 show as themselves and any other value as '.'.
	        char charOrPeriod = '.';
	        if (v >= 32 && v <= 96)
	        	charOrPeriod = (char) v;
	        rightColPart.append(charOrPeriod);
	        
	        // 16 bytes per line, and the final partial line is flushed too.
	        if (((j & 15) == 0x0F) || (j == count - 1)) {
	        	// End of the line? Let's dump it!
	        	int numPad = 3 * (15 - (j & 15));
	        	// Pads short lines to 48 columns so ':' lines up. With count 5, the 15 hex chars
	        	// get 33 spaces.
	        	result.append(leftColPart);
	        	for (int i = 0; i < numPad; i++) {
	        		result.append(' ');
	        	}
	        	result.append(": ");
	        	result.append(rightColPart);
	        	result.append('\n');
	        	leftColPart.setLength(0);
	        	rightColPart.setLength(0);
	        }
	    }
	    return result.toString();
	}
	
}
