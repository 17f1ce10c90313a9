/*
 * Writes commands to data streams as a class name followed by the command's own encoding. Reads
 * them back by instantiating the named class and calling readObject on it. Commands whose type is
 * not one of the built-in kinds are first wrapped in a SerializedCommand, so the stream names that
 * wrapper class instead. Also builds double-quoted script literals with escaped characters.
 */
package com.zalnoren.mprm.util.commands;

import com.zalnoren.mprm.commands.Command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class CommandUtils
{
	
	/**
	 * True for any type outside the six listed, including a null type, because equals on a string
	 * literal returns false for null.
	 */
	static public boolean isCustomCommand( Command command )
  {
    return ! ( "mprm.script".equals( command.getType() ) ||
               "mprm.batch".equals( command.getType() ) ||
               SerializedCommand.SERIALIZED_COMMAND.equals( command.getType() ) ||
               "mprm.conditional".equals( command.getType() ) ||
               "mprm.cu".equals( command.getType() ) ||
               "mprm.cu.instance".equals( command.getType() ) );
  }

	
	static public void writeCommand( DataOutputStream out,
																	 Command aCommand ) throws Exception
	{
    // The wrapper reports SERIALIZED_COMMAND as its type, so the recursive call takes the else
    // branch and recursion stops after one level.
    if ( isCustomCommand( aCommand ) )
    {
      SerializedCommand scommand = new SerializedCommand( aCommand );
     writeCommand( out, scommand );
    }

		// Write the command class name
		else
    {
      out.writeUTF( aCommand.getClass().getName() );
      aCommand.writeObject( out );
    }
	}

	/**
	 * Expects the layout writeCommand produces; the named class needs a no-arg constructor, and a
	 * wrapped command comes back still as a SerializedCommand.
	 */
	static public Command readCommand( DataInputStream in ) throws Exception
	{
		// Read the result class name
		String className = in.readUTF();
		
		// Create the class
		Class clazz = Class.forName( className );
		
		// Create new instance
		Command result = (Command)clazz.newInstance();
		
		// Initialize it
		result.readObject( in );
		
		return result;
	}

  // Convenience methods for scripts

  public static String makeScriptString( String val )
  {
    if ( val == null )
      return null;

    return makeScriptString( val.toCharArray() );
  }

  public static String makeScriptString( char[] from )
  {
    if ( from == null )
      return null;

    // Counts the two surrounding quotes plus one slot per character that gains a backslash; for a,
    // ", b this gives 3, so the output "a\"b" is 3+3=6 characters long.
    int widing = 2;
    for ( int i = 0; i < from.length; i++ )
      if ( ( from[ i ] == '"' ) || ( from[ i ] == '\\' ) ||
           ( from[ i ] == '\r' ) || ( from[ i ] == '\n' ) || ( from[ i ] == '\t' ) )
        widing++;

    char[] res = new char[ from.length + widing ];

    res[ 0 ] = '"';

    if ( widing == 2 )
      System.arraycopy( from, 0, res, 1, from.length );

    else
    {
      // aside is the offset from input index to output index; each escape bumps it, shifting every
      // later character one place right.
      int aside = 1;
      for ( int i = 0; i < from.length; i++ )
      {
        if ( ( from[ i ] == '"' ) || ( from[ i ] == '\\' ) )
        {
          res[ i + aside++ ] = '\\';
          res[ i + aside ] = from[ i ];
        }
        else if ( from[ i ] == '\r' )
        {
          res[ i + aside++ ] = '\\';
          res[ i + aside ] = 'r';
        }
        else if ( from[ i ] == '\n' )
        {
          res[ i + aside++ ] = '\\';
          res[ i + aside ] = 'n';
        }
        else if ( from[ i ] == '\t' )
        {
          res[ i + aside++ ] = '\\';
          res[ i + aside ] = 't';
        }
        else
          res[ i + aside ] = from[ i ];
      }
    }

    res[ res.length - 1 ] = '"';

    return new String( res );
  }
}
