/*
 * Collects the outcome of a job (its id, error and warning text, per-command results, command ids
 * and an offline-interpretation flag) and streams it. The add methods accumulate messages and join
 * repeated calls with newlines. The success, warning and error checks derive the status only from
 * which of the two message strings is non-null. The add methods are synchronized on the instance,
 * while the getters and the streaming methods are not. read replaces the result list and tolerates
 * a stream that ends before the trailing flag.
 */
package com.zalnoren.mprm.data.gwprot;

import com.zalnoren.mprm.util.externalizable.StringStreamer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class JobResponsePDU
{
  protected  String jobUID;
  protected  String errorMessages;
  protected  String warningMessages;
  /**
   * Holds CommandResult elements in insertion order. write casts each element, so only
   * CommandResult objects may be placed here, including through the Vector returned by
   * getCommandResults.
   */
  private Vector commandResults = new Vector();
  protected  String[] commandIds;
  private    boolean  isOfflineInterpretation =  false;

  public JobResponsePDU()
  {
  }

  public JobResponsePDU(String jobUID)
  {
    this.jobUID = jobUID;
  }

  public JobResponsePDU(String jobUID, boolean success)
  {
    this(jobUID);
  }

  public String getJobUID()
  {
    return jobUID;
  }

  /**
   * Success means no message of either kind was added. A warning with no error counts as a
   * warning, and any error counts as an error whatever the warnings.
   */
  public boolean isSuccess()
  {
    return errorMessages == null && warningMessages == null;
  }

  public boolean isWarning()
  {
    return errorMessages == null && warningMessages != null;
  }
  
  public boolean isError()
  {
    return errorMessages != null;
  }
  
  public boolean isOfflineInterpretation()
  {
    return isOfflineInterpretation;
  }

  public void setOfflineInterpretation()
  {
    isOfflineInterpretation = true;
  }

  /**
   * Errors come first, then a newline only when both kinds exist, then warnings. With neither, the
   * result is an empty string rather than null. For example, error "a" and warning "b" give a, a
   * newline, then b.
   */
  public String getMessages()
  {
    String result = "";
    if( errorMessages != null )
    {
      result = errorMessages;
    }
    if (warningMessages != null) 
    {
      result = result + (errorMessages != null ? "\n" : "") + warningMessages;
    }
    return result;
  }

  public Vector getCommandResults()
  {
    return commandResults;
  }

  public void setCommandIds(String[] ids)
  {
    commandIds = ids;
  }

  public String[] getCommandIds()
  {
    return commandIds;
  }
  
  public synchronized void addErrorMessage(String errorMessage)
  {
    if( errorMessages == null )
    {
      errorMessages = errorMessage;
    }
    else
    {
      errorMessages = append( errorMessages, errorMessage );
    }
  }

  public synchronized void addWarningMessage(String warningMessage)
  {
    if( warningMessages == null )
    {
      warningMessages = warningMessage;
    }
    else
    {
      warningMessages = append( warningMessages, warningMessage );
    }
  }

  /**
   * A null command type is ignored and nothing is recorded; the error and warning variants do the
   * same.
   */
  public synchronized void addCommandResult(String commandType, Object result)
  {
    if (commandType == null) return;
    commandResults.addElement(new CommandResult(commandType, result));
  }
  
  public synchronized void addCommandResultErr(String commandType, String errMsg)
  {
    if (commandType == null) return;
    CommandResult cr = new CommandResult(commandType, errMsg);
    // The error text is stored as the result object, and setError marks this entry as an error.
    cr.setError();
    commandResults.addElement(cr);
  }
  
  public synchronized void addCommandResultWarning(String commandType, String errMsg)
  {
    if (commandType == null) return;
    CommandResult cr = new CommandResult(commandType, errMsg);
    cr.setWarning();
    commandResults.addElement(cr);
  }

  public void write(DataOutputStream out) throws IOException
  {
    StringStreamer.writeString(out, jobUID );
    StringStreamer.writeString( out, errorMessages );
    StringStreamer.writeString( out, warningMessages );
    out.writeInt( commandResults.size() );

    for( int i = 0; i < commandResults.size(); i++ )
    {
      ( ( CommandResult ) commandResults.elementAt( i ) ).writeObject( out );
    }

    // The offline flag is written last, so read can treat it as optional.
    StringStreamer.writeStringArray( out, commandIds );
    out.writeBoolean(isOfflineInterpretation);
  }

  public void read(DataInputStream in) throws IOException
  {
    jobUID = StringStreamer.readString(in);
    errorMessages = StringStreamer.readString( in );
    warningMessages = StringStreamer.readString( in );
    int len = in.readInt();
    commandResults = new Vector();

    for( int i = 0; i < len; i++ )
    {
      CommandResult cr = new CommandResult();
      cr.readObject( in );
      commandResults.addElement( cr );
    }

    commandIds = StringStreamer.readStringArray( in );
    // Any exception while reading the flag, end of stream included, leaves isOfflineInterpretation
    // unchanged instead of failing the whole read.
    try 
    {
        isOfflineInterpretation = in.readBoolean();
    } catch (Exception e) {
        // the flag is optional at the end of the stream
    }
  }

  private String append(String messages, String el)
  {
    return messages + "\n" + el;
  }

}
