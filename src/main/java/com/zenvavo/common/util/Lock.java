package com.zenvavo.common.util;

/**
 * Lock for threads communication.
 * As long as counter > 0 lock is set.
 * 
 */
public class Lock {
	public interface OnLockChangedListener {
		void onLock();
		void onUnlock();
	}
	
	private OnLockChangedListener listener;
	private int counter;

	/**
	 * Creates a lock with counter = 0
	 */
	public Lock() { }
	
	/**
	 * Creates a lock with a given counter
	 * @param cnt Initial counter
	 */
	public Lock(int cnt) {
		set(cnt);
	}
	
	/**
	 * Sets the listener
	 * @param listener
	 */
	public void setOnLockChangedListener(OnLockChangedListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Checks whether the lock is set
	 * @return True = is set
	 */
	public boolean isLocked() {
		synchronized(this) {
			return counter > 0;
		}
	}
	
	/**
	 * Increases the counter by one
	 */
	public void increase() {
		synchronized(this) {
			if(counter == 0 && listener != null)
				listener.onLock();
			counter++;
		}
	}
	
	/**
	 * Increases the counter by given amount
	 * @param cnt Amount the counter is increased by
	 */
	public void increase(int cnt) {
		synchronized(this) {
			if(counter == 0 && listener != null)
				listener.onLock();
			counter += cnt;
		}
	}
	
	/**
	 * Decreases the counter by one
	 */
	public void decrease() {
		synchronized(this) {
			if(counter > 0) {
				counter--;
				if(counter == 0 && listener != null)
					listener.onUnlock();
			}
		}
	}
	
	/**
	 * Sets the counter to a given value
	 * @param cnt New counter value
	 */
	public void set(int cnt) {
		synchronized(this) {
			if(cnt != counter) {
				if(counter == 0 && listener != null)
					listener.onLock();
				if(cnt == 0 && listener != null)
					listener.onUnlock();
				counter = cnt;
			}
		}
	}
	
	/**
	 * Gets the counter value
	 * @return Counter value
	 */
	public int get() {
		return counter;
	}
}
