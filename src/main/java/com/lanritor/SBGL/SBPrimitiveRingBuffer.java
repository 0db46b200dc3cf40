/*
 * A fixed-capacity FIFO of ints that, once full, overwrites the oldest value on push instead of
 * refusing it.
 */
package com.lanritor.SBGL;

public class SBPrimitiveRingBuffer
{
	private int [] array;
	
	private int rd = 0;
	private int wr = 0;
	
	private int len = 0;				// needed because rd == wr for both empty and full

	public SBPrimitiveRingBuffer(int size)
	{
		array = new int[size];
	}
	
	public void push(int data)
	{
		array[wr] = data;

		// Full buffer (wr has caught up with rd): advance rd to drop the oldest value. With size
		// 3, pushing 1 to 4 leaves 2, 3, 4, and pop returns 2.
		if (len > 0)
		{
			if (wr == rd)
			{
				rd++;

				if (rd == array.length)
					rd = 0;
			}
		}
		
		wr++;

		if (wr == array.length)
			wr = 0;	
		
		if (len < array.length)
			len++;
	}
	
	public int pop()
	{
		// -1 also marks empty, so a stored -1 can't be told apart from it.
		if (len == 0) return -1;

		int temp = array[rd];
		
		rd++;
		
		if (rd == array.length)
			rd = 0;
		
		len--;
		
		return temp;
	}
	
	public void clear()
	{
		len = 0;

		rd = 0;
		wr = 0;
	}
	
	public int length()
	{
		return len;
	}
	
	public int peek(int n)
	{
		// n = 0 is the oldest entry; the index wraps around the array.
		int idx = (rd + n) % array.length;
		return array[idx];
	}
}
