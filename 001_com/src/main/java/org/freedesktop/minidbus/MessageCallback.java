package org.freedesktop.minidbus;

import java.lang.ref.WeakReference;

/**
 * Receives messages for a target. The target is held weakly: once it is gone, callback gets null
 * for it.
 */
public abstract class MessageCallback<T> {
	/**
	 * Held weakly so that registering a callback does not keep its target alive; a callback must
	 * accept a null target.
	 */
	private final WeakReference<T> target;

	public MessageCallback(T target) {
		this.target = new WeakReference<T>(target);
	}

	public T getTarget() {
		return target.get();
	}

	public abstract void callback(Object target, Message message);
}
