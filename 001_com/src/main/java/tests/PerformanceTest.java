/*
 * Times 1000 sends of strings of 64, 512 and 4096 characters, first as async calls and then as
 * sync calls, and prints the elapsed milliseconds for each size. TimedFunction lets
 * doPerformanceTest run the same loop over either way of sending.
 */
package tests;

import com.belraria.luna.palmipc.ServerProxyFactory;
import com.belraria.luna.textipc.PalmIpcServerProxy;

import junit.framework.TestCase;

public class PerformanceTest extends TestCase {

    protected void setUp() throws Exception {
        super.setUp();
    }

    protected void tearDown() throws Exception {
        super.tearDown();
    }
    
    /**
     * Time a method
     * @param params
     * @throws Exception 
     */
    public void doPerformanceTest(TimedFunction timed, int iterations, String params) throws Exception {
    	// Wall-clock time covers every sendString call; the loop index is not passed, so
    	// sendString always receives the iteration count as its int argument.
    	long start = System.currentTimeMillis();
    	for(int i=0;i<iterations; i++)
    		timed.sendString(iterations, params);
    	long end = System.currentTimeMillis();
    	System.out.println((end-start) + "ms " + iterations + "x Send a string of length " + params.length());
    }
    
    /**
     * Fills the array with repeating lowercase letters: 97 is 'a', so index 0 gives 'a', 25 gives
     * 'z' and 27 gives 'b'.
     */
    public static void fillAlpha(char[] array) {
    	for(int i=0;i<array.length; i++)
    		array[i] = (char)(97 + i % 26);
    }
    
    public void testPerformance() throws Exception {
    	System.out.println("This performance test requires running C pmipc test app X.");
    	char[] largestString = new char[64];
    	char[] largerString = new char[512];
    	char[] largeString = new char[4096];
    	fillAlpha(largestString);
    	fillAlpha(largerString);
    	fillAlpha(largeString);
    	
		String largestStr = new String(largestString);
		String largerStr = new String(largerString);
    	String largeStr = new String(largeString);

    	// The same count goes to AsyncFunction's constructor and to each doPerformanceTest run, so
    	// every async send carries 1000 in both int arguments.
    	final int iterations = 1000;
    	
    	//instance async test
    	AsyncFunction asyncTest = new AsyncFunction(iterations);
    	SyncFunction syncTest = new SyncFunction();
    	
    	System.out.println("\n\nAsync test");
    	doPerformanceTest(asyncTest, iterations, largestStr);
    	doPerformanceTest(asyncTest, iterations, largerStr);
    	doPerformanceTest(asyncTest, iterations, largeStr);

    	System.out.println("\n\nSync test");
    	doPerformanceTest(syncTest, iterations, largestStr);
    	doPerformanceTest(syncTest, iterations, largerStr);
    	doPerformanceTest(syncTest, iterations, largeStr);
    	System.out.println("End of test.");
    }
    
    private interface TimedFunction {
    	void sendString(int intParam, String stringParam) throws Exception;
    }
    
    public static class SyncFunction implements TimedFunction {
    	public void sendString(int intParam, String stringParam) throws Exception  {
			
    		// The proxy is fetched on every call, so its lookup cost falls inside each timed
    		// iteration.
    		PalmIpcServerProxy server = ServerProxyFactory.getProxyInstance("com.belraria.testDomain");

    		server.sendSync("testDomain.sync.string.ping", 5000, stringParam, intParam);
    	}
    }
    
    public static class AsyncFunction implements TimedFunction {
    	
    	/**
    	 * Fixed at construction and sent as the last argument of every async ping.
    	 */
    	private int totalIters;
    	
    	public AsyncFunction(int iters) {
    		totalIters = iters;
    	}
    	
    	public void sendString(int intParam, String stringParam) throws Exception  {
			
    		PalmIpcServerProxy server = ServerProxyFactory.getProxyInstance("com.belraria.testDomain");

    		server.sendAsync(null, "/", "method", "testDomain.async.string.ping", stringParam, intParam, totalIters);
    	}
    }
}
