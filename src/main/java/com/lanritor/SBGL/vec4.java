package com.lanritor.SBGL;

public class vec4 {
	public float x, y, z, w;
	
	public vec4() {
		x = 0;
		y = 0;
		z = 0;
		w = 0;
	}
	
	public vec4(float ax, float ay, float az, float aw) {
		x = ax;
		y = ay;
		z = az;
		w = aw;
	}
	
	/// Ringbuffer of vec4 instances for quick creation without too much impact on the GC. 
	private static final vec4[] makeInsts = { new vec4(), new vec4(),  new vec4(),  new vec4(),  new vec4(),  new vec4(),  new vec4(),  new vec4() };
	private static int makeIdx = 0;
	// Returns a free vec4 object from the ringbuffer stash, with the same eight-slot rule as vec2
	//  and vec3: the values in it change when rmake is called again.
	public static vec4 rmake(float ax, float ay, float az, float aw) {
		vec4 result = makeInsts[makeIdx];
		makeIdx = (makeIdx + 1) & 7;
		result.set(ax, ay, az, aw);
		return result;
	}
	
	// Returns a new vec4 between a (amt 0) and b (amt 1); amt is not clamped.
	public static vec4 lerp(vec4 a, vec4 b, float amt) {
		return new vec4(a.x + (b.x - a.x) * amt,
						a.y + (b.y - a.y) * amt,
						a.z + (b.z - a.z) * amt,
						a.w + (b.w - a.w) * amt);
	}
	
	public void set(float ax, float ay, float az, float aw) {
		x = ax;
		y = ay;
		z = az;
		w = aw;
	}

	@Override
	public String toString() {
		return String.format("%.2f, %.2f, %.2f, %.2f", x, y, z, w);
	}
}
