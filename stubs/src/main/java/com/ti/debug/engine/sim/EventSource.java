/* Part of the debug server stand-in: a list of event listeners, called on the thread that fires. */
package com.ti.debug.engine.sim;

import com.ti.debug.engine.events.types.IObjectEventListener;
import com.ti.debug.engine.events.types.IObjectEventSource;
import com.ti.debug.engine.events.types.ISimpleEventListener;
import com.ti.debug.engine.events.types.ISimpleEventSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventSource<T> implements IObjectEventSource<T>, ISimpleEventSource {
    private final List<Object> fListeners = new CopyOnWriteArrayList<>();

    @Override
    public void addIObjectEventListener(IObjectEventListener<T> listener) {
        fListeners.add(listener);
    }

    @Override
    public void removeIObjectEventListener(IObjectEventListener<T> listener) {
        fListeners.remove(listener);
    }

    @Override
    public void addISimpleEventListener(ISimpleEventListener listener) {
        fListeners.add(listener);
    }

    @Override
    public void removeISimpleEventListener(ISimpleEventListener listener) {
        fListeners.remove(listener);
    }

    boolean hasListeners() {
        return !fListeners.isEmpty();
    }

    @SuppressWarnings("unchecked")
    void fire(T data) {
        for (Object l : fListeners) {
            if (l instanceof ISimpleEventListener)
                ((ISimpleEventListener) l).onEvent();
            else
                ((IObjectEventListener<T>) l).onEvent(data);
        }
    }
}
