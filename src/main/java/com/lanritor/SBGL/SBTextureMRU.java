package com.lanritor.SBGL;

import android.util.Log;

// enables texture reuse without allocating memory
// no timing assumptions are made
public final class SBTextureMRU {
	private final static String dtag = "ZZ.TextureMRU";
	
	/**
	 * The front holds the most recently validated Ref, and eviction takes from the back.
	 */
	private final SBList<Ref> mruList = new SBList<Ref>();
	private final SBList<RecycleableTexture> freeTextures = new SBList<RecycleableTexture>();
    int totalRefs = 0;
    int numTextures = 0;
    int numEvictions = 0;
	private int maxTexturePool;

	public SBTextureMRU(int maxTexturePool) {
		this.maxTexturePool = maxTexturePool;
	}
	
	// invalidate *all* textures, while preserving ref objects
	public void invalidateAll() {
		// Textures move to the free list while every Ref stays, with tex null, so its next
		// validate returns false.
		Ref it = mruList.head.owner;
		int moved = 0;
		for (int i = 0; it != null; i++) {
			Log.d(dtag, "walk " + i + "/" + mruList.count + " > " + it);

			if (it.tex != null) {
				freeTextures.add(it.tex.freeListNode);
				moved++;
			}
			it.tex = null;
			it = (it.mruListNode.next == null) ? null : it.mruListNode.next.owner;
		}
		mruList.clear();
		Log.d(dtag, "InvalidateAll: mruList=" + mruList.count + " freeTextures=" + freeTextures.count + " - invalidated " + moved + " textures");
	}
	
	
	/**
	 * preload gives the Ref a texture at once; otherwise it gets one on its first validate.
	 */
	public Ref take(boolean preload) {
		Ref it = new Ref();
		if (preload)
			validate(it);
        totalRefs++;

		return it;
	}
	
	public void release(Ref it) {
        totalRefs--;

		if (it.tex != null) {
			freeTextures.add(it.tex.freeListNode);
            // This shrinks storage to 0 x 0 while the object waits on the free list.
            it.tex.set(0,0, SBTexture.Format.RGB888);   // ensure memory is released
			it.tex = null;
			mruList.remove(it.mruListNode);
		}
	}

	// returns true on immediate success
    public boolean validate(Ref it) {
		// false means the Ref just received a texture (freed, new or evicted) whose contents must
		// be refilled. true means it still holds its own.
		if (it.tex == null) {
			// get another lease on texture
			if (freeTextures.size() > 0) {
                it.tex = freeTextures.getLast().owner;
				freeTextures.removeLast();
			}
			else {
                // New textures are created only up to maxTexturePool. After that, the least
                // recently validated Ref loses its texture.
                if (numTextures < maxTexturePool) {
                    it.tex = new RecycleableTexture();
                    numTextures++;
                }
                else {
                    // evict LRU element from list
                    Ref toEvict = mruList.getLast().owner;
                    mruList.remove(toEvict.mruListNode);
                    it.tex = toEvict.tex;
                    toEvict.tex = null;

                    numEvictions++;
                }

			}
			mruList.addFirst(it.mruListNode);
			return false;
		}

		// this is optimization for the case when there is a bunch of textures that are used
		// alternately - the first one will not waste time on exchange
		if (mruList.getFirst().owner != it) {
			// This swaps places with the head instead of moving to the front, so the old head
			// takes this Ref's former slot.
			mruList.exchange(it.mruListNode, mruList.getFirst());
		}
        return true;
	}
	
	class RecycleableTexture extends SBTexture {

		SBListNode<RecycleableTexture> freeListNode = new SBListNode<RecycleableTexture>(this);
		
	}
	
	public class Ref {

		public RecycleableTexture tex = null;
		SBListNode<Ref> mruListNode = new SBListNode<Ref>(this);
		
	}

}
