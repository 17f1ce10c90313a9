/* Stand-in for the maker's platform library, which cannot be had: only what the agent calls. */
package com.zalnoren.mbs.services.db;

import com.zalnoren.util.io.Externalizable;

/** A tree of stored values addressed by paths. */
public interface DB {
	void setValue(String[] path, Externalizable value, byte flags) throws Exception;

	/** Reads the value at path into the given object; an unknown path throws IllegalArgumentException. */
	Externalizable getValue(String[] path, Externalizable into) throws Exception;

	/** The names of the children of path. */
	String[] list(String[] path, byte flags) throws Exception;

	void delete(String[] path) throws Exception;

	boolean isPresent(String[] path) throws Exception;
}
