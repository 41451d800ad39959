/*
 * Runs the Load, Save or Fill Memory action of TIMemoryUIUtil, chosen by the id of the command
 * that fired.
 */
package com.ti.ccstudio.debug.ui.memoryView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;

/**
 * Handler of the Load Memory, Save Memory and Fill Memory commands.
 */
public class MemoryOperationHandler extends AbstractHandler
{
    public static final String LOAD_COMMAND_ID = "com.ti.ccstudio.debug.ui.memory.load"; //$NON-NLS-1$
    public static final String SAVE_COMMAND_ID = "com.ti.ccstudio.debug.ui.memory.save"; //$NON-NLS-1$
    public static final String FILL_COMMAND_ID = "com.ti.ccstudio.debug.ui.memory.fill"; //$NON-NLS-1$

    @Override
    public Object execute(ExecutionEvent event)
    {
        String id = event.getCommand().getId();
        // An id that matches none of the three constants does nothing.
        if ( LOAD_COMMAND_ID.equals(id) )
            TIMemoryUIUtil.loadMemory();
        else if ( SAVE_COMMAND_ID.equals(id) )
            TIMemoryUIUtil.saveMemory();
        else if ( FILL_COMMAND_ID.equals(id) )
            TIMemoryUIUtil.fillMemory();
        // Handlers must return null, because the command framework reserves the result.
        return null;
    }
}
