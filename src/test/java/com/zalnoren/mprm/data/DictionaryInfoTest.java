/*
 * Round-trips a DictionaryInfo holding a string, a boxed int, a long array and a mixed Vector
 * through writeObject and readObject, then checks that a clone can change without affecting its
 * source.
 */
package com.zalnoren.mprm.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import org.junit.Test;

/** DictionaryInfo writes and reads itself; clone copies. */
public class DictionaryInfoTest {
	@Test
	public void readsBackWhatItWritesAndClones() throws Exception {
		DictionaryInfo info = new DictionaryInfo();
		info.put("s", "v");
		info.put("i", 3);
		info.put("a", new long[] {1, 2});
		Vector<Object> vector = new Vector<Object>();
		vector.add("x");
		vector.add(true);
		info.put("vector", vector);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		info.writeObject(bytes);

		DictionaryInfo read = new DictionaryInfo();
		read.readObject(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals("v", read.getString("s"));
		assertEquals(3, read.get("i"));
		assertArrayEquals(new long[] {1, 2}, (long[]) read.get("a"));
		assertEquals(vector, read.get("vector"));
		assertNull(read.getString("missing"));

		// Changing "s" on the clone must leave the read copy alone, so clone copies the table
		// rather than sharing it; the unchanged "i" shows that entries do carry over.
		DictionaryInfo clone = (DictionaryInfo) read.clone();
		clone.put("s", "changed");
		assertEquals("v", read.get("s"));
		assertEquals(3, clone.get("i"));
	}
}
