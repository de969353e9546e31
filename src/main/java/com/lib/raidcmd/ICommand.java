package com.lib.raidcmd;

/**
 * A command handler: the class com.lib.raidcmd.cmdhandlers.agent.WORD runs the commands whose
 * first word is WORD. strParams is the rest of the line; the result is the return code.
 */
public interface ICommand
{
    /**
     * Returns the command's return code. strParams is empty when the line has only one word.
     */
    int execute( RaidCmd raidcmd, String strParams );
}
