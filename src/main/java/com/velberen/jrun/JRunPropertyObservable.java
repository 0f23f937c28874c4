package com.velberen.jrun;

import java.util.Observable;

/**
 * This is a special class which allows us access to the Observable's
 * protected methods.
 */
class JRunPropertyObservable extends Observable {

	public void notifyObservers(Object o) {
		// Observable notifies only when the changed flag is set, so without this call no observer
		// would run. The flag is cleared again after notifying.
		setChanged();
		super.notifyObservers(o);
	}

	public JRunPropertyObservable() {
	}
}
