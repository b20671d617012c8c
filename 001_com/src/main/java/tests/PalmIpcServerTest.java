/*
 * Exercises a proxy from ServerProxyFactory with sync and async calls and prints each result. The
 * constructor starts a printing MessageThread and registers it with the proxy for "/" and
 * "method". The class is not a JUnit TestCase, so main drives it, calling testSync before
 * testAsync.
 */
package tests;

import com.belraria.luna.message.MessageThread;
import com.belraria.luna.palmipc.ServerProxyFactory;
import com.belraria.luna.textipc.PalmIpcMessage;
import com.belraria.luna.textipc.PalmIpcServerProxy;

public class PalmIpcServerTest extends PalmIpcTestCase {
	
	private BasicTestMessageHandler messageHandler = new BasicTestMessageHandler();
	
	/**
	 * Started before registration, so the handler thread is already running when the proxy first
	 * delivers to it.
	 */
	public PalmIpcServerTest() throws Exception {
		messageHandler.start();
		
		PalmIpcServerProxy server = ServerProxyFactory.getProxyInstance("com.belraria.serverstring");
		
		System.out.println("Add message handler " + messageHandler);
		
		server.addMessageHandler(messageHandler, "/", "method");
	}
	
	/**
	 * Five identical async calls that name messageHandler; each returned message is printed, and
	 * nothing is awaited.
	 */
	public void callAsyncChain(PalmIpcServerProxy server) throws Exception {
		
		PalmIpcMessage response = null;
		response = server.sendAsync(messageHandler, "/", "method", "string.string", "Hi");
		System.out.println("sent async " + response);
		response = server.sendAsync(messageHandler, "/", "method", "string.string", "Hi");
		System.out.println("sent async " + response);
		response = server.sendAsync(messageHandler, "/", "method", "string.string", "Hi");
		System.out.println("sent async " + response);
		response = server.sendAsync(messageHandler, "/", "method", "string.string", "Hi");
		System.out.println("sent async " + response);
		response = server.sendAsync(messageHandler, "/", "method", "string.string", "Hi");
		System.out.println("sent async " + response);
	}
	
	public void testAsync() throws Exception {
		PalmIpcServerProxy server = ServerProxyFactory.getProxyInstance("com.belraria.serverstring");
		
		PalmIpcMessage response = null;
		// With null in place of messageHandler, no handler is named; the trailing arguments grow
		// from none to two.
		response = server.sendAsync(null, "/", "method", "null");
		System.out.println("sent async/noreply " + response);
		response = server.sendAsync(null, "/", "method", "string", "Hi");
		System.out.println("sent async/noreply " + response);
		response = server.sendAsync(null, "/", "method", "stringstring", "Hi", "Hello");
		System.out.println("sent async/noreply " + response);
		
		callAsyncChain(server);
	}
	
	/**
	 * Joins each element's toString with commas, e.g. {"a", 7} gives "a,7"; a null array yields
	 * "null", and a null element throws NullPointerException.
	 */
	private String objectArrayToString(Object[] array) {
		if(null == array)
			return "null";
		
		StringBuffer sb = new StringBuffer();
		int iSize = array.length;
		for(int i=0; i<iSize; i++) {
			sb.append( array[i].toString() );
			if(i+1 < iSize)
				sb.append(",");
		}
		return sb.toString();
	}
	
	public void testSync() throws Exception {
		PalmIpcServerProxy server = ServerProxyFactory.getProxyInstance("com.belraria.serverstring");
		
		Object[] responses = null;
		System.out.println("send sync string.string,hey there!");
		// Each call has its own try, so a failure of the first still lets the second run; errors
		// are printed, not rethrown.
		try {
			responses = server.sendSync("string.string", 5000, "hey there!");
			System.out.println("Got response: " + objectArrayToString(responses));
		} catch(Exception e) {
			System.out.println(e.toString());
		}
		
		System.out.println("send sync string.stringintstring,hey there!");
		try {
			responses = server.sendSync("string.stringintstring", 5000, "hey there!");
			System.out.println("Got response: " + objectArrayToString(responses));
		} catch(Exception e) {
			System.out.println(e.toString());
		}
		
		// 10,000,000 ms is about 2.8 hours, so main reaches testAsync only once this sleep ends.
		Thread.sleep(10000000);
	}
	
	public static void main(String args[]) throws Exception {
		PalmIpcServerTest test = new PalmIpcServerTest();
		
		test.testSync();
		test.testAsync();
	}
	
	/**
	 * Handler thread with empty init and cleanup; its callbacks only print the connection change
	 * or the received message.
	 */
	class BasicTestMessageHandler extends MessageThread {

		public void cleanup() {
			
		}

		public void init() {
			
		}

		public void handlePalmIPCConnection(PalmIpcServerProxy server,
				boolean connected) {

			System.out.println("handlePalmIPCConnection: Server " + server.getName() + " connected: " + connected);
			
		}

		public void handlePalmIPCMessage(PalmIpcServerProxy server,
				PalmIpcMessage message) {
			
			System.out.println("handlePalmIpcMessage: Message received from " + server + " with contents: " + message);
		}
		
	}
}
