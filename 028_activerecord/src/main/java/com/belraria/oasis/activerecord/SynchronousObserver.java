package com.belraria.oasis.activerecord;

/*
 * SynchronousObserver's update gets called in the same thread where update happens.
 */
public interface SynchronousObserver extends Observer {
}
