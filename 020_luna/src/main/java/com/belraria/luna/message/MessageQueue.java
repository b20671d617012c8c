/*
 * First-in, first-out queue of messages on a synchronized Vector; put appends and wakes one
 * waiter, and both getters remove from the front.
 */
package com.belraria.luna.message;

import java.util.Vector;

/**
 * This represents what needs to be handled by the Message Handler.
 * 
 */
public class MessageQueue extends Vector<Message<?>> {

  public MessageQueue() {
    super();
  }
    
  public synchronized void put(Message<?> m)
  {
      addElement(m);
      notify();
  }
    
  public synchronized Message<?> getBlocking() throws InterruptedException {
    while (size() == 0)
      wait();
    Message<?> m = elementAt(0);
    removeElementAt(0);
    return m;
  }

  public synchronized Message<?> getNonBlocking(int timeoutMS) throws InterruptedException {
    if (size() == 0) {
      // Zero returns at once, since wait(0) would wait without limit.
      if (timeoutMS == 0) 
        return null;
      wait(timeoutMS);
      // Still empty after the timeout, or after a wakeup whose message another taker removed,
      // gives null.
      if (size() == 0)
        return null;
    }
    Message<?> m = elementAt(0);
    removeElementAt(0);
    return m;
  }
}
