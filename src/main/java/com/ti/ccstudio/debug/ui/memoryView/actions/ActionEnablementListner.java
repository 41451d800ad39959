/*
 * Keeps a single shared registry that maps each workbench part to its set of enablement listeners.
 * When asked to update a part, it queues every listener of that part to recompute its enablement
 * on the workbench display thread. Handlers are added and removed under the instance lock, and a
 * part's entry disappears once its last handler is removed.
 */
package com.ti.ccstudio.debug.ui.memoryView.actions;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

/*
 * Keeps the action enablement listeners registered per workbench part and
 * asynchronously asks them to update their enablement.
 */
public class ActionEnablementListner 
{
    static ActionEnablementListner fInstance;
    
    /**
     * Lazily creates the one instance, and the method lock keeps two threads from each creating
     * their own.
     */
    public static synchronized ActionEnablementListner instance()
    {
        if(fInstance == null)
            fInstance = new ActionEnablementListner();
        
        return fInstance;
    }
    
    /**
     * Maps each part to its handlers. The per-part sets are plain HashSets, created, changed and
     * read only under this object's lock.
     */
    Map<IWorkbenchPart,Set<IActionEnablementListener>> fHandlers = Collections.synchronizedMap(new HashMap<IWorkbenchPart,Set<IActionEnablementListener>>());
    
    private ActionEnablementListner()
    {
        
    }
    
    public synchronized void addHandler(IWorkbenchPart part, IActionEnablementListener handler)
    {
        Set<IActionEnablementListener> handlers = 
            fHandlers.get(part);
        
        if(handlers == null)
        {
            handlers = new HashSet<IActionEnablementListener>();
            fHandlers.put(part, handlers);
        }
        // The set ignores a handler already registered for this part, so a single removeHandler
        // call fully unregisters it.
        handlers.add(handler);
    }
    
    public synchronized void removeHandler(IWorkbenchPart part, IActionEnablementListener handler)
    {
        Set<IActionEnablementListener> handlers = 
            fHandlers.get(part);
        
        if(handlers != null)
        {
            handlers.remove(handler);
        }
        
        // Dropping the emptied set keeps parts that have no handlers left from staying in the map.
        if(handlers != null && handlers.isEmpty())
        {
            fHandlers.remove(part);
        }
    }
    
    public void doUpdate(final IActionEnablementListener handler)
    {
        // asyncExec only queues the call, so updateEnablement runs later on the UI thread and not
        // while update still holds the lock.
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() 
        {
            public void run() 
            {
                handler.updateEnablement();
            }
        });
    }
    public synchronized void update(IWorkbenchPart part)
    {
    	
        Set<IActionEnablementListener> handlers = 
            fHandlers.get(part);
        if(handlers == null)
            return;
        
        Iterator<IActionEnablementListener> itr = 
            handlers.iterator();
        
        while(itr.hasNext())
        {
            doUpdate(itr.next());
        }
    }
}
