package com.lanritor.SBGL;

public class vec2 {
	public float x, y;
	
	public vec2() {
		x = 0;
		y = 0;
	}
	
	public vec2(float ax, float ay) {
		x = ax;
		y = ay;
	}
	
	public vec2(vec2 avec) {
		x = avec.x;
		y = avec.y;
	}
	
	/// Ringbuffer of vec2 instances for quick creation without too much impact on the GC. 
	private static final vec2[] makeInsts = { new vec2(), new vec2(),  new vec2(),  new vec2(),  new vec2(),  new vec2(),  new vec2(),  new vec2() };
	private static int makeIdx = 0;
	// Returns a free vec2 object from the ringbuffer stash of preallocated vec2 objects. It should not be used to hold a copy of it
	//  because the values in it will change when called again.
	public static vec2 rmake(float ax, float ay) {
		// Mask with pow2 eight objects number to cycle through.
		vec2 result = makeInsts[makeIdx];
		// Wraps the index within 0..7. The mask only works because the array length is a power of
		// two, 8.
		makeIdx = (makeIdx + 1) & 7;
		// A ninth rmake call overwrites the first returned object.
		result.set(ax, ay);
		return result;
	}
	
	public void set(vec2 avec) {
		x = avec.x;
		y = avec.y;
	}
	
	public void set(float ax, float ay) {
		x = ax;
		y = ay;
	}
	
	@Override
	public String toString() {
		return String.format("%.2f, %.2f", x, y);
	}

}
