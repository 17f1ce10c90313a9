package com.zalnoren.mprm.common;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 *  This class represents a management error. It can also wrap another exception to explicitly provide additional information.
 */
public class ManagementException extends Exception {
  
    private Throwable originalException;

    /**
     * Creates a new instance of this class without a message and without a wrapped throwable.
     */
    public ManagementException() {}

    /**
     * Creates a new instance of this class, which wraps an original throwable. 
     * The <code>detailMessage</code> of this throwable is assigned to the result of a call to the <code>Throwable.getMessage()</code> method of the object passed as original instance.
     *
     * @param e
     *               reference to the original exception as if it can be an instance of <code>ManagementException</code>. If <code>e</code> is a reference to an instance of 
     *               <code>ManagementException</code> then the returned instance will wrap the original object wrapped by the passed <code>e</code> provided by the 
     *               {@link #getOriginal()  getOriginal} method. Must not be <code>null</code>. 
     */
    public ManagementException(Throwable e) {
        super(e.getMessage());
        
        if (e instanceof ManagementException) {
            originalException = ((ManagementException) e).getOriginal();
        } else {
            originalException = e;
        }
    }


    /**
     * Creates a new instance of this class. The <code>detailMessage</code> field of this object is assigned to the passed string.
     * 
     * @param msg
     *              the value which will be used as message of this object
     */
    public ManagementException(String msg) {
        super(msg);
    }
    
    /**
     * Returns a reference to a <code>Throwable</code> instance, which is wrapped by the current instance of the <code>ManagementException</code> class.
     * 
     * @return A reference to a <code>Throwable</code> object or <code>null</code> if no original <code>Throwable</code> instance is wrapped. 
     */
    public Throwable getOriginal() {
        return originalException;
    }
    
    /**
     * Returns the error message of the wrapped exception, if any.
     * 
     * @return   the message of the wrapped <b>Throwable</b> object. If that message is <code>null</code>, the <code>toString()</code> 
     * result of the wrapped <b>Throwable</b> object is returned. If no throwable is wrapped, the own message of this exception is returned. 
     */
    public String getMessage() {
        if (originalException != null) {
            // Fall back to the exception class name when the original has no message
            return (originalException.getMessage() != null ? originalException.getMessage() : originalException.toString());
        } else {
            return super.getMessage();
        }
    }
    
    /**
     * Prints the stack trace of the wrapped Throwable object, or of this exception if none is wrapped, to a stream.
     *
     * @param out
     *              the stream to which the stack trace will be printed
     */
    public void printStackTrace(PrintStream out) {        
        if (originalException != null) {
            originalException.printStackTrace(out);
        } else {
            super.printStackTrace(out);
        }
    }

    
    /**
     * Prints the stack trace of the wrapped Throwable object, or of this exception if none is wrapped, to a print writer.
     *
     * @param out
     *              the print writer to which the stack trace will be printed
     */
    public void printStackTrace(PrintWriter out) {
        if (originalException != null) {
            originalException.printStackTrace(out);
        } else {
            super.printStackTrace(out);
        }
    }

}
