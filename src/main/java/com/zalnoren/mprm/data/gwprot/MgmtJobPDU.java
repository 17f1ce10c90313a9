/*
 * Describes a management job: its id, an ordered list of command ids, a list of CommandPDU
 * commands, an options value, and a name and description, with write and read using the same field
 * order. Only the id-taking constructors create the two lists. An instance from the no-argument
 * constructor must therefore be filled by read before addCommand, addCommandId or write is used.
 * read treats the options byte and the two strings after it as an optional trailing section.
 */
package com.zalnoren.mprm.data.gwprot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * This class implements MgmtJobPDU.
 * 
 */
public class MgmtJobPDU 
{
  protected String jobUID;
  protected java.util.Vector commands;
  protected java.util.Vector commandIds;
  
  protected String name;
  protected String description;
  
  /**
   * Streamed as a single byte, so only values 0 to 255 come back unchanged; 256 is read back as 0.
   */
  protected int options = 0;
  
  public MgmtJobPDU()
  {
  }
  
  public MgmtJobPDU(String uid)
  {
    this();
    this.jobUID = uid;
    commands = new java.util.Vector();
    commandIds = new java.util.Vector();
  }
  
  public MgmtJobPDU(String uid, String name, String description, int options)
  {
    this(uid);
    this.name = name;
    this.description = description;
    this.options = options;
  }
  
  public java.util.Vector getCommands()
  {
    return commands;
  }
  
  public java.util.Vector getCommandIds()
  {
    return commandIds;
  }
  
  public void addCommand(CommandPDU command)
  {
    commands.addElement(command);
  }
  
  public void addCommandId(String commandId)
  {
    commandIds.addElement(commandId);
  }

  public String getName()
  {
    return name;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public String getJobUID()
  {
    return jobUID;
  }
  
  public int getOptions()
  {
    return options;
  }
  
  public void setOptions(int options)
  {
    this.options = options;
  }
  
  /* Streaming methods */
  
  public void write(DataOutputStream out) throws IOException
  {
    // Null id, name and description are written as empty strings, and read returns them as empty
    // strings, not null.
    out.writeUTF((jobUID != null) ? jobUID : "");
    out.writeInt(commandIds.size());
    for (int i = 0; i < commandIds.size(); i++)
    {
      out.writeUTF((String)commandIds.elementAt(i));
    }
    out.writeInt(commands.size());
    for (int i = 0; i < commands.size(); i++)
    {
      ((CommandPDU)commands.elementAt(i)).write(out);
    }
    out.write(options);
    out.writeUTF((name != null) ? name : "");
    out.writeUTF((description != null) ? description : "");
  }
  
  public void read(DataInputStream in) throws IOException
  {
    this.jobUID = in.readUTF();
    commands = new java.util.Vector();
    int size = in.readInt();
    commandIds = new java.util.Vector();
    for (int i = 0; i < size; i++)
    {
      commandIds.addElement(in.readUTF());
    }
    size = in.readInt();
    for (int i = 0; i < size; i++)
    {
      CommandPDU command = new CommandPDU();
      command.read(in);
      
      commands.addElement(command);
    }
    // in.read returns -1 at end of stream, which marks a stream without the trailing section. In
    // that case options becomes 0 and name and description are not read.
    this.options = in.read();
    if (this.options == -1)
    {
      this.options = 0;
    }
    else
    {
      this.name = in.readUTF();
      this.description = in.readUTF();
    }
  }
  
}
