package com.zalnoren.mprm.commands;

import com.zalnoren.util.io.Externalizable;

/**
 * The <code>Command</code> interface declares the functionality of an entity which represents a particular remote execution 
 * command. Each command is marked with a type identifier, which is a string constant returned by {@link #getType()}.
 */
public interface Command extends Externalizable {

    /** Command type for script commands. */
    public static final String COMMAND_TYPE_SCRIPT = "mprm.script";

    /** Command type for batch commands. */
    public static final String COMMAND_TYPE_BATCH_COMMAND = "mprm.batch";
    
    /** Command type for serialized commands. */
    public static final String COMMAND_TYPE_SERIALIZED_COMMAND = "mprm.serialized";
    
    /** Command type for conditional commands. */
    public static final String COMMAND_TYPE_CONDITIONAL = "mprm.conditional";

    /** Command type for CU commands. */
    public static final String COMMAND_TYPE_CU = "mprm.cu";

    /** Command type for CU command instances. */
    public static final String COMMAND_TYPE_CU_INSTANCE = "mprm.cu.instance";
    
    /**
     * Returns type of the current command.
     * 
     * @return a string which identifies the type of the current command.
     */
    public String getType();
}
