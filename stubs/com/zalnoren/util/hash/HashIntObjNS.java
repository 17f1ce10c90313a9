/* Stand-in for the maker's platform library, which cannot be had: only what the agent calls. */
package com.zalnoren.util.hash;

/** An int-keyed map laid out as parallel arrays; an entry is a slot with a value. */
public class HashIntObjNS {
	public int[] keys = new int[0];
	public Object[] values = new Object[0];

	public int size() {
		int size = 0;
		for (int i = 0; i < values.length; i++)
			if (values[i] != null) size++;
		return size;
	}
}
