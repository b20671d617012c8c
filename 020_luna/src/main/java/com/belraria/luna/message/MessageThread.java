package com.belraria.luna.message;

import com.belraria.luna.service.LunaServiceThread;
import com.belraria.luna.service.ServiceLauncher;
import com.belraria.oasis.util.DebugLogger;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.oasis.util.SqlUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A thread for handling a series of Messages.<br/>
 * (It provides a Queue of them)<br/>
 * Messages are dispatched by reflection to the methods of the registered categories.<br/>
*/

public abstract class MessageThread extends Thread  { 
  /**
   * Pairs a handler Method with the object it is invoked on, plus the result of
   * checkAccessPrivileges.
   */
  public class ServiceMethod {

    Object category;
    Method method;
    boolean publicMethod;
    
    public ServiceMethod(Object category, Method method, boolean publicMethod) {
      this.category = category;
      this.method = method;
      this.publicMethod = publicMethod;
    }

    public Object getCategory() {
      return category;
    }

    public Method getMethod() {
      return method;
    }
    
    public boolean isPublicMethod() {
      return publicMethod;
    }
    
  }

  protected class CategoryMethods {
    
    protected HashMap<String, ServiceMethod> methods = new HashMap<String, ServiceMethod>();

    /**
     * Scans the object's class and its superclasses once at registration; methods added later are
     * not seen.
     */
    public CategoryMethods(Object obj) {
      getServiceMethods(obj, obj.getClass());
    }

    public ServiceMethod getMethod(String method) {
      return methods.get(method);
    }

    /**
     * Only methods taking exactly one Message-compatible parameter are registered, keyed by name;
     * an overload or an inherited method of the same name overwrites an earlier entry, and
     * subclass methods are scanned first, so a superclass method replaces the subclass one.
     */
    private boolean getServiceMethods(Object obj, Class<?> clazz) {
      
      Method catObjMethods[] = clazz.getDeclaredMethods();
      
      for (Method method : catObjMethods) {
        
        // a service method will only have one parameter, a luna message
        Class<?> paramTypes[] = method.getParameterTypes();
        
        if (paramTypes.length != 1)
          continue;

        if (Message.class.isAssignableFrom(paramTypes[0])) {
          boolean publicMethod = checkAccessPrivileges(method);
          methods.put(method.getName(), new ServiceMethod(obj, method, publicMethod));
        }
        
      }
 
      // Walk up the class hierarchy, stopping at this class, at MessageThread and at LunaServiceThread.
      Class<?> superClazz = clazz.getSuperclass();
      // this.getClass() is the enclosing thread's class, so registering a subclass of this thread
      // stops before its own base's methods; MessageThread's and LunaServiceThread's methods are never exposed.
      if ( (superClazz != null) && 
           (superClazz != this.getClass()) &&
           (superClazz != MessageThread.class) &&
           (superClazz != LunaServiceThread.class) ) {
        getServiceMethods(obj, clazz.getSuperclass());
      }
      return true;
    }
    
    public String toString() {
      String s = "   Methods:\n";
      Iterator<String> iterator = methods.keySet().iterator();
      int n = 1;
      while (iterator.hasNext()) {
        String method = iterator.next();
        s += "     " + n + ") " + method + "\n";
        n++;
      }
      return s;
    }

    /**
     * Comma-separated method names in HashMap order, e.g. "a, b"; empty when no methods are
     * registered.
     */
    public String toJSON() {
      String s = "";
      Iterator<String> iterator = methods.keySet().iterator();
      while (iterator.hasNext()) {
        String method = iterator.next();
        if (iterator.hasNext()) {
          s += method + ", ";
        } else {
          s += method;
        }
      }
      return s;
    }
  }
  
  /** What categories of messages have been registered.
      These are not listed because they are dynamic if an instance of a service thread is 
      used to create multiple instances of a category. */
  protected HashMap<String, CategoryMethods> categoryMethods = new HashMap<String, CategoryMethods>();

  /**
   * Tell the MessageHandler base that it should send messages for the specified category
   * to the object passed in to this method. 
   *
   * @param category The name of the category
   * @param object The object that represents the class of the methods in the category.
   */
  protected boolean registerCategory(String category, Object object) {
    
    // Null or empty names and null objects are rejected; registering an existing name replaces its
    // methods.
    if ( (category == null) || (category.length() <= 0) || (object == null)) {
      return false;
    }
    
    categoryMethods.put(category, new CategoryMethods(object));

    return true;
  }

  protected boolean unregisterCategory(String category) {
    return categoryMethods.remove(category) != null;
  }

  protected ServiceMethod getMethod(String category, String method) {
    CategoryMethods methods = null;
    // A null or empty category finds no methods, so the caller sees a null method.
    if ( (category != null)  && (category.length() > 0)) {
      methods = categoryMethods.get(category);
    }
    if (methods != null) {
      return methods.getMethod(method);
    }
    return null;
   }

  protected boolean handleMessage(Message<?> message) {
    return invokeMessageHandler(message.getCategory(), 
                                message.getMethod(), message, true);
  }

  /**
   * Default marks every method public; subclasses override to restrict.
   */
  protected boolean checkAccessPrivileges(Method method) {
    return true;
  }

  /**
   * Returning null lets the call proceed; a non-null error is sent back instead of invoking, and
   * is called even when method is null.
   */
  protected ErrorMessage checkSecurityPolicy(Message<?> message, ServiceMethod method) {
    return null;
  }

  protected boolean invokeMessageHandler(String category, String methodName, Message<?> message, boolean respondToError) {
    ServiceMethod method = getMethod(category, methodName);
    ErrorMessage error = null;
    error = checkSecurityPolicy(message, method);
    if (error == null) {
      if ( method != null) {
        Object params[] = {message};
        // Needed so private or protected handler methods can be invoked by reflection.
        method.getMethod().setAccessible(true);
        try {
          method.getMethod().invoke(method.getCategory(), params);
          // A successful handler is responsible for its own reply; nothing is sent here.
          return true;
        } catch (IllegalArgumentException e) {
          logger.warning("handleMessage: Unable to invoke service method: " + category + " " + methodName + " : ", e);
        } catch (IllegalAccessException e) {
          logger.warning("handleMessage: Unable to invoke service method: " + category + " " + methodName + " : ", e);
        } catch (InvocationTargetException e) {
          Throwable cause = e.getCause();
          logger.warning("handleMessage: Exception inside service method: " + category + " " + methodName + " : ", cause);
          // Report the exception, and then tell the client about it.
          RdxReport.ReportAppFatal(cause, Thread.currentThread());
          error = new ErrorMessage(ErrorMessage.ERROR_CODE_METHOD_EXCEPTION, "Service Method Exception: " + cause);

          // for this particular exception check if we need to trigger a dump because we detected database corruption
          // Don't want a compile time dependency on the ActiveRecordException class,
          // so check via string
          if (cause.getClass().getName().equals("com.belraria.oasis.activerecord.ActiveRecordException") &&
              (SqlUtils.isDatabaseCorruptException(cause.getMessage()))) {

            // we would like to dump the database on a database corrupt message
            // to do this tell the vm service
            // First find out whether we can dump the database or not, and get the database path
            // make sure the class and all the exceptions we catch are OK
            String path=null;
            try {
              // Each reflective failure leaves path null, and the corruption message is still
              // posted with a null database path.
              Class<?> arBoot = Class.forName("com.belraria.oasis.activerecord.ActiveRecordBoot");
              Method  m = arBoot.getDeclaredMethod("notifyRuntimeDBCorruption");
              path = (String)m.invoke(null);
            }
            catch (NoSuchMethodException e1) {/* ignore as this is normal */}
            catch (ClassNotFoundException e2) {/* ignore as this is normal */}
            catch (IllegalArgumentException e3) {/* ignore as this is normal */}
            catch (IllegalAccessException e4) {/* ignore as this is normal */}
            catch (InvocationTargetException e5) {/* ignore as this is normal */}
            
            // Now send a message to VMThread to let error handling do its magic
            SqlUtils.DatabaseCorruptionMsg notif = new SqlUtils.DatabaseCorruptionMsg();
            notif.deletedDB = false;
            notif.message = "database corrupt at runtime";
            notif.dBPath = path;
            SimpleMessage<SqlUtils.DatabaseCorruptionMsg> msg = new SimpleMessage<SqlUtils.DatabaseCorruptionMsg>();
            msg.setMethod("databaseCorruptionDetected");
            msg.setCategory("/");
            msg.setPayload(notif);
            // Send it to VM service - use direct method call
            ServiceLauncher.getVMThread().postMessage(msg);
          }
        }
      } else {
        // Services registering on the system bus get a NameAcquired call back;
        // log it as a registration notice rather than as an invalid method.
        if ((category != null) && (category.equals("/org/freedesktop/DBus")) &&
          (methodName.equals("NameAcquired"))) {
          logger.warning(message.getPayload() + " registered on dbus." );
        } else {
          logger.warning("handleMessage: Invalid method: " + category + " " + methodName);
        }
        // The shared unknownMethod instance is sent, so it must not be mutated by receivers.
        error = ErrorMessage.unknownMethod;
      }
    }
    // Reached after any failure; error can be null when invocation threw IllegalArgumentException
    // or IllegalAccessException, so the client then receives a null response.
    try {
      if (respondToError) {
        message.respond(error);
      }
    } catch (UnsupportedOperationException e) {
      // ignore this - no need to report this
    } catch (Exception e) { 
      RdxReport.ReportAppFatal(e);
      String errorString = "nullError";
      if (error != null) {
        errorString = error.toJSONString();
      }
      logger.warning("handleMessage: " + errorString + " Cant send invalid error response: ", e);
    }
    // False means the handler did not run to completion, for every path that reaches here.
    return false;
  }

  /** A server logger is created and stored in an instance variable in each running service thread. */
  protected ServiceLogger logger;

  /** Creates a generically named thread for debuggers. */
  public MessageThread() {
    // Names the thread after the concrete class, so thread dumps show which service it is.
    setName(getClass().getName());
  }



  protected MessageQueue     messages     = new MessageQueue();   /* our message queue */

  protected void messageLoop() throws InterruptedException {
    // quit is read without synchronization and only checked between messages, so a thread blocked
    // in getBlocking does not stop until another message arrives.
    while (!quit) {
      Message<?> m = getMessage();
      if (m != null) handleMessage(m);
    }
  }

  @Override
  public void run() {
    try {
      // The logger must exist before init, since registration and handling log through it.
      messageInit();
      init();
      messageLoop();
    } catch (Throwable t) {
      // Any Throwable, including an Error, ends the thread; cleanup still runs in finally.
      fatalError(t);
    } finally {
      cleanup();
    }
  }

  protected void messageInit() {
    logger = new ServiceLogger(getClass().getName());
  }

  /**
   * Provides a hook for expensive but constant initialization costs. 
   * The init() method runs once inside the new service thread, 
   * immediately before it begins servicing other messages.
   *
   * None-blocking messages can be sent to agents here, 
   * but the responses will have to be handled in the message handler.
   *
   * Most services register a category here.
   *
   * @see MessageThread#run()
   */

  protected void init() {
    // Registers this thread's own service methods under the root category.
    registerCategory("/", this);
  }

  public void fatalError(Throwable t) {
    RdxReport.ReportAppFatal(t, Thread.currentThread());
    t.printStackTrace();
    DebugLogger.global.warning(t.getMessage(), t);
    quit();
  }

  /** Provides a hook for closing streams/files when the thread finishes. */
  protected void cleanup() {
  }

  //----------------------------------------------------------------------------
  // Everything from here down is all about messaging.
  //----------------------------------------------------------------------------
    
  protected Message<?> getMessage() throws InterruptedException {
    Message<?> m = null;
    m = messages.getBlocking();
    return m;
  }


  /**
   * May be called from any thread; the queue is synchronized.
   */
  public void postMessage(Message<?> m) {
    messages.put(m);
  }

  protected boolean           quit = false;

  public synchronized void quit() {
    quit = true;
  }

  /**
   * Sends a SimpleMessage to another thread, with a simple callbackMethod.<br/>
   *
   * The callback category is assumed to be the root ("/") of the sending service.<br/>
   * If the sending service registers another category with the callback method on it,<br/>
   * use the other method signature that lets you override the callback category.
   *
   * @param service The thread to send the message to.
   * @param message The SimpleMessage to send.
   * @param callbackMethod The callback method that we'll expect a reply on.
   * @see MessageThread 
   */
  

  public boolean sendMessage(MessageThread service, SimpleMessage<?> message, String callbackMethod) {
    return sendMessage(service, message, "/", callbackMethod);
  }


 /**
  * Sends a SimpleMessage to another thread with a simple callbackMethod,<br/>
  * and tell where to find this method by specifying the callback category.
  *
  * @param service The thread to send the message to.
  * @param message The SimpleMessage to send.
  * @param callbackCategory The category that the callback method will be in.
  * @param callbackMethod The callback method that we'll expect a reply on.
  * @see MessageThread
  */

  public boolean sendMessage(MessageThread service, SimpleMessage<?> message, String callbackCategory, String callbackMethod) {
    // The reply is routed back to this thread, to callbackMethod in callbackCategory; the message
    // is mutated, so it should not be posted to two services at once.
    message.sender = this;
    message.responseCategory = callbackCategory;
    message.responseMethod = callbackMethod;
    service.postMessage(message);
    return true;
  }

}
