/*
 * Registers one shared message handler with two proxies while a background thread keeps issuing
 * sync calls on the first. Everything happens in the constructor, which then sleeps for about 2.8
 * hours (10,000,000 ms) so the process stays up; main only constructs the object.
 */
package tests;

import com.belraria.luna.message.MessageThread;
import com.belraria.luna.palmipc.ServerProxyFactory;
import com.belraria.luna.textipc.PalmIpcMessage;
import com.belraria.luna.textipc.PalmIpcServerProxy;

public class TwoServerTest extends PalmIpcTestCase {
	
	private BasicTestMessageHandler messageHandler = new BasicTestMessageHandler();
	private PalmIpcServerProxy server1;
	private PalmIpcServerProxy server2;
	
	public TwoServerTest() throws Exception {
		messageHandler.start();
		
		// Captured for the anonymous thread, which calls testSync on this instance.
		final TwoServerTest test = this;
		server1 = ServerProxyFactory.getProxyInstance("com.belraria.twoserver.one");
		server1.addMessageHandler(messageHandler, "/", "method");
		
		// The thread starts before server2 is obtained, so sync calls on server1 may overlap that
		// second setup.
		new Thread() {
			public void run() {
				try {
					test.testSync(server1);
				} catch(Exception e) {
					System.err.println("Error in testSync: " + e.toString());
					e.printStackTrace();
				}
			}
		}.start();
		
		server2 = ServerProxyFactory.getProxyInstance("com.belraria.twoserver.two");
		server2.addMessageHandler(messageHandler, "/", "method");
		
		Thread.sleep(10000000);
	}
	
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
	
	public void testSync(PalmIpcServerProxy server) throws Exception {
		
		System.out.println("send sync string.string,hey there!");
		try {
			
			// Loops with no exit condition; only an exception, caught below and printed, ends it
			// and with it the background thread.
			while(true) {
				Object[] responses = server.sendSync("string.string", 5000, "hey there!");
				System.out.println("Got response: " + objectArrayToString(responses));
			}
			
		} catch(Exception e) {
			System.out.println(e.toString());
		}
	}
	
	public static void main(String args[]) throws Exception { 
		TwoServerTest test = new TwoServerTest();
	}
	
	/**
	 * Same printing handler as in PalmIpcServerTest; here it receives messages from both proxies.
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
