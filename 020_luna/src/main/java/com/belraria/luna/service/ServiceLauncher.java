package com.belraria.luna.service;

import com.belraria.luna.message.MessageThread;
import com.belraria.luna.message.SimpleMessage;
import com.belraria.oasis.util.DebugLogger;
import com.belraria.oasis.util.SqlUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Starts the services of this VM, and is itself the VM's own service (e.g. "com.belraria.vm"),
 * which handles the VM-wide notices such as databaseCorruptionDetected.
 */
public class ServiceLauncher extends LunaServiceThread {

  static final String MESSAGING_DB_CORRUPTION = "palm://com.belraria.messaging/postDBCorruptionNotification";

  /**
   * Set by the constructor. A later launcher replaces an earlier one.
   */
  private static ServiceLauncher vmThread = null;
  private static final DebugLogger launchLogger = new DebugLogger(ServiceLauncher.class);

  public ServiceLauncher(String vmName) {
    super(vmName);
    vmThread = this;
  }

  /** The VM service thread, or null before a launcher exists. */
  public static MessageThread getVMThread() {
    return vmThread;
  }

  /**
   * Creates the service (or takes the existing singleton from a static getInstance()), gives it
   * busName and starts it. Failures are logged, never thrown.
   */
  public void launch(String busName, String className) {
    try {
      Class<?> c = Class.forName(className);
      Object service = null;
      try {
        Method getInstance = c.getMethod("getInstance");
        // Only a static getInstance whose return type is this class or a subclass is used. If it
        // returns null, a new instance is made instead.
        if (Modifier.isStatic(getInstance.getModifiers()) && c.isAssignableFrom(getInstance.getReturnType())) {
          service = getInstance.invoke(null);
        }
      } catch (NoSuchMethodException e) {
        // no singleton: a new instance below
      }
      if (service == null) {
        // Needs a no-argument constructor. Failing that, the error is logged below.
        service = c.getDeclaredConstructor().newInstance();
      }
      // A class that is not a LunaServiceThread fails here, and the catch below logs it.
      LunaServiceThread thread = (LunaServiceThread) service;
      thread.setServiceName(busName);
      // A singleton that is already running is only renamed. Starting a thread twice throws.
      if (thread.getState() == Thread.State.NEW) {
        thread.start();
      }
    } catch (Throwable t) {
      launchLogger.severe("cannot launch " + busName + " (" + className + "): " + t, t);
    }
  }

  /**
   * A service found the database corrupt (deletedDB: it was formatted): log it and let the
   * messaging service tell the user.
   */
  void databaseCorruptionDetected(SimpleMessage<SqlUtils.DatabaseCorruptionMsg> msg) {
    SqlUtils.DatabaseCorruptionMsg notice = msg.getPayload();
    logger.severe("database corruption detected: " + notice.toJSONString());
    // With no callback method, no reply is expected.
    sendMessage(MESSAGING_DB_CORRUPTION, notice.toJSONString(), null);
  }
}
