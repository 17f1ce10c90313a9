package com.zalnoren.mprm.data;

/**
 * This interface represents an re-implemented Enumeration from the
 * java.util package which supports all the functionality from Enumeration but adds special closing
 * handling.
 */
public interface Enumerator {

    /**
     * Returns the next element in this enumeration.
     * 
     * @return the next element of this enumeration.
     * @exception Exception if thrown in case of any problem during processing the command
     */
    public Object nextElement() throws Exception;

    /**
     * Tests if this enumeration contains more elements.
     * 
     * @return true if and only if this enumeration object contains at least one more element to
     *         provide; false otherwise.
     * @exception Exception if thrown in case of any problem during processing the command.
     */
    public boolean hasMoreElements() throws Exception;

    /**
     * Closes this Enumerator. After this method is called all references to it are not guaranted
     * to be operational. Subsequent calls to the nextElement() method will give unknown results.
     */
    public void close();

}
