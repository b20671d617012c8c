/*
 * Runs as a bus service thread that reports on and adjusts the running VM. It subscribes to the
 * power service's prepareSuspend signal. On a Harmony runtime it resets Harmony's HTTP connection
 * pool before suspend, but only when more than about 1.4 seconds have passed since the previous
 * signal. Private methods handle requests to run garbage collection, report heap figures in bytes,
 * and dump live thread stacks as JSON or text, ordered by thread id.
 */
package com.belraria.serviceboot;

import com.belraria.luna.LSException;
import com.belraria.luna.message.Message;
import com.belraria.luna.service.LunaServiceThread;
import com.belraria.luna.service.ServiceMessage;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VMStatusService extends LunaServiceThread
{
	/**
	 * Set at construction when the Harmony boot class path property is present; it controls
	 * whether onSleep resets the pool.
	 */
	private boolean usingHarmony = false;
	/**
	 * nanoTime of the last prepareSuspend signal, updated on every signal whether or not the pool
	 * was cleared.
	 */
	private long lastSleepNanoTime = 0;
	
	/**
	 * Compared against differences between nanoTime readings, so it is in nanoseconds.
	 */
	static private final long POOL_CLEAR_INTERVAL_NANOS = 1410065408; 	// ~ 1.4 seconds

	public VMStatusService() {
		this("com.belraria.vmstatus");
	}
	
	public VMStatusService(String name)	{
		super(name);
		if (System.getProperty("org.apache.harmony.boot.class.path") != null)
			usingHarmony = true;
	}

	@Override
	public void init() {
		super.init();
		// Routes the power service's prepareSuspend signal to onSleep.
		registerForSignal("/com/belraria/power", "prepareSuspend", "/", "onSleep");
	}
	
    /**
     * Reaches Harmony's internal HttpConnectionManager through reflection, fetches the default
     * instance and calls reset on it; any failure, such as the class being absent on another
     * runtime, is printed and not rethrown.
     */
    static void clearHarmonyConnectionPool() {
       	try {
       		Class httpConnectionManagerClass = Class.forName("org.apache.harmony.luni.internal.net.www.protocol.http.HttpConnectionManager");
           	Method getDefaultMethod = httpConnectionManagerClass.getMethod("getDefault");
           	Method resetMethod = httpConnectionManagerClass.getMethod("reset");
           	Object manager = getDefaultMethod.invoke(null);
           	resetMethod.invoke(manager);
       	}
       	catch (Exception e) {
       		e.printStackTrace();
       	}
    }
    
	/**
	 * Example: signals 2 s apart clear the pool each time, while signals 1 s apart after the first
	 * never do, because each signal moves lastSleepNanoTime forward.
	 */
	public void onSleep(Message<String> msg) {
		if (usingHarmony && System.nanoTime() > lastSleepNanoTime + POOL_CLEAR_INTERVAL_NANOS) {
			clearHarmonyConnectionPool();
			logger.fine("VM status: connection pool cleared");
		}
		lastSleepNanoTime = System.nanoTime();
	}
	
	@PrivateMethod
	public void gc(ServiceMessage msg) throws LSException
	{
		// System.gc is only a request to the runtime to collect.
		System.gc();
	}
	
	@PrivateMethod
	public void memoryStats(ServiceMessage msg) throws LSException, JSONException
	{
		Runtime runtime = Runtime.getRuntime();
		JSONObject response = new JSONObject();
		response.put("free", runtime.freeMemory());
		// Used is total minus free, so a total of 64 MB and 16 MB free give 48 MB used.
		response.put("used", runtime.totalMemory() - runtime.freeMemory());
		response.put("total", runtime.totalMemory());
		msg.respond(response.toString());
	}
	
	@PrivateMethod
	public void stacktraces(ServiceMessage msg) throws LSException, JSONException
	{
		JSONObject params = msg.getJSONPayload();
		// optBoolean returns false when json is absent, so plain text is the default.
		boolean json = params.optBoolean("json");
     	JSONObject reply = new JSONObject();
     	JSONArray threadsArray = new JSONArray();
     	StringBuffer replyText = new StringBuffer();
     	Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
     	
     	// Orders threads by ascending id so that output appears in the same order across calls.
     	TreeMap<Thread, StackTraceElement[]> sortedTraces =
     		new TreeMap<Thread, StackTraceElement[]>(
     		    new Comparator<Thread>() {
     		        public int compare(Thread o1, Thread o2) {
     		            return (int)(o1.getId() - o2.getId());
     		        }
     		       
     		    }
     		);
     	sortedTraces.putAll(traces);
     	traces = null;

     	for (Map.Entry<Thread, StackTraceElement[]> entry : sortedTraces.entrySet()) {
     		Thread thread = entry.getKey();
     		StackTraceElement[] trace = entry.getValue();
     		// Threads that ended after getAllStackTraces took its snapshot are left out.
     		if (!thread.isAlive())
     			continue;
     		
     		if (json) {
     		    JSONObject threadInfo = new JSONObject();
     			threadInfo.put("name", thread.getName());
	     		threadInfo.put("id", thread.getId());
	     		threadInfo.put("state", thread.getState().toString());
	     		JSONArray traceArray = new JSONArray();
	     		for (StackTraceElement e : trace) {
		            JSONObject info = new JSONObject();
		     		info.put("class", e.getClassName());
		     		info.put("method", e.getMethodName());
		     		info.put("filename", e.getFileName());
		     		info.put("line", e.getLineNumber());
	     			traceArray.put(info);		     			
	     		}
	     		threadInfo.put("trace", traceArray);
	     		threadsArray.put(threadInfo);
     		}
     		else {
	     		replyText.append("\nThread " + thread.getId() + ": " + thread.getName() + "\n");
	     		for (StackTraceElement e : trace) {
	     			replyText.append(String.format("\t%s.%s(%s:%s)\n", e.getClassName(), e.getMethodName(), e.getFileName(), e.getLineNumber()));
	     		}
     		}
     	}
     	sortedTraces = null;
     	if (json) {
     		reply.put("threads", threadsArray);
     	}
     	else {
     		// In text mode the reply's only key is text, which holds the whole dump; in JSON mode
     		// the only key is threads.
     		reply.put("text", replyText);
     	}
		msg.respond(reply.toString());
	}
}
