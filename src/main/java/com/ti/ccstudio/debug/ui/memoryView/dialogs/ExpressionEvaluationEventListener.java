package com.ti.ccstudio.debug.ui.memoryView.dialogs;

import com.ti.debug.engine.events.data.IExpressionEvaluationData;
import com.ti.debug.engine.events.types.IObjectEventListener;

/**
 * Hands an evaluation result to the waiting thread: stores it in the one-element array and wakes the
 * thread waiting on the lock.
 */
public class ExpressionEvaluationEventListener implements IObjectEventListener<IExpressionEvaluationData> {

	private final IExpressionEvaluationData[] result;
	private final Object lock;

	public ExpressionEvaluationEventListener(IExpressionEvaluationData[] result, Object lock) {
		this.result = result;
		this.lock = lock;
	}

	@Override
	public void onEvent(IExpressionEvaluationData data) {
		synchronized (lock) {
			result[0] = data;
			lock.notifyAll();
		}
	}
}
