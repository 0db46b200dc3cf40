package com.lanritor.SBGL;

public class vec3 {
	public float x, y, z;
	
	public vec3(float ax, float ay, float az) {
		x = ax;
		y = ay;
		z = az;
	}
	
	public void set(float ax, float ay, float az) {
		x = ax;
		y = ay;
		z = az;
	}
	
	public vec3(vec3 avec) {
		x = avec.x;
		y = avec.y;
		z = avec.z;
	}
	
	/// Ringbuffer of vec3 instances for quick creation without too much impact on the GC. 
	private static final vec3[] makeInsts = { new vec3(), new vec3(),  new vec3(),  new vec3(),  new vec3(),  new vec3(),  new vec3(),  new vec3() };
	/**
	 * Shared by all callers; only eight rmake results stay valid at once.
	 */
	private static int makeIdx = 0;
	// Returns a free vec3 object from the ringbuffer stash of preallocated vec3 objects. It should not be used to hold a copy of it
	//  because the values in it will change when called again.
	public static vec3 rmake(float ax, float ay, float az) {
		// Mask with pow2 eight objects number to cycle through.
		vec3 result = makeInsts[makeIdx];
		// Same ring rule as vec2: the & 7 mask requires exactly eight slots.
		makeIdx = (makeIdx + 1) & 7;
		result.set(ax, ay, az);
		return result;
	}
	
	public void set(vec3 avec) {
		x = avec.x;
		y = avec.y;
		z = avec.z;
	}
	
	public vec3() {
		x = 0;
		y = 0;
		z = 0;
	}
	
	public vec3(float ainitial) {
		x = ainitial;
		y = ainitial;
		z = ainitial;
	}
	
	public vec3(vec2 avec, float az) {
		x = avec.x;
		y = avec.y;
		z = az;
	}
	
	public vec2 xy() {
		// Returns a new object, not a ring slot, so callers may keep it.
		return new vec2(x, y);
	}
	
	public float length() {
		return (float) Math.sqrt(x*x+y*y+z*z);
	}
	
	public void normalize() {
		float l = length();
		// A zero-length vector is left unchanged instead of becoming NaN.
		if (Math.abs(l) > 0) {
			// prevents division by 0.
			l = 1 / l;
			x *= l;
			y *= l;
			z *= l;
		}
	}
	
	public void mul(float s) {
		x *= s;
		y *= s;
		z *= s;
	}

	public void mul(vec3 other) {
		x *= other.x;
		y *= other.y;
		z *= other.z;
	}

	public void add(vec3 other) {
		x += other.x;
		y += other.y;
		z += other.z;
	}
	
	public void clamp(float min, float max) {
		// Clamps each component independently to [min, max].
		x = SBUtil.clamp(x, min, max);
		y = SBUtil.clamp(y, min, max);
		z = SBUtil.clamp(z, min, max);
	}
	
	public void mix(vec3 other, float amte) {
		// amte 0 keeps this vector and 1 copies other; it is not clamped.
		x = other.x * amte + x * (1 - amte);
		y = other.y * amte + y * (1 - amte);
		z = other.z * amte + z * (1 - amte);
	}

	@Override
	public String toString() {
		return String.format("%.2f, %.2f, %.2f", x, y, z);
	}
}
