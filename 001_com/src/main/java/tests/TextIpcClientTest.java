/*
 * Drives a TextIpcClient against the "serverstring" service, acting as its own TextIpcListener.
 * The constructor connects and throws unless connectService reports success, so no test method
 * runs without a connection. main sends the async calls first and then the sync ones. The listener
 * callbacks print only the command name and ignore the arguments.
 */
package tests;

import com.belraria.luna.textipc.TextIpcClient;
import com.belraria.luna.textipc.TextIpcListener;

public class TextIpcClientTest extends PalmIpcTestCase implements TextIpcListener {
	
	private TextIpcClient server = new TextIpcClient();
	
	public TextIpcClientTest() throws Exception {
		
		boolean connected = server.connectService("serverstring", this);
		
		if(connected) {
			System.out.println("Server connected successfully.");
		} else {
			throw new Exception("Did not connect to server successfully.");
		}
	}
	
	public void callAsyncChain() throws Exception {
		
		//No reply
		server.sendAsync("string.string", "Hi");
		System.out.println("sent async Hi");
		
		//No reply
		server.sendAsync("string.string", "Hi");
		System.out.println("sent async Hi");
		
		//No reply
		server.sendAsync("string.string", "Hi");
		System.out.println("sent async Hi");
		
		//No reply
		server.sendAsync("string.string", "Hi");
		System.out.println("sent async Hi");
		
		//No reply
		server.sendAsync("string.string", "Hi");
		System.out.println("sent async Hi");
	}
	
	public void testAsync() throws Exception {
		
		// Async sends with zero, one and two arguments after the command name; none waits for an
		// answer.
		server.sendAsync("null");
		System.out.println("sent async/noreply null");
		
		server.sendAsync("string", "Hi");
		System.out.println("sent async/noreply Hi");
		
		server.sendAsync("stringstring", "Hi", "Hello");
		System.out.println("sent async/noreply Hi, Hello");
		
		callAsyncChain();
	}
	
	/**
	 * Joins the elements' toString values with commas, e.g. {"ok", 3} gives "ok,3"; null gives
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
		
		System.out.println("send sync string.string,hey there!");
		// Each sync call has its own try, so a failure in the first is printed and the second
		// still runs.
		try {
			// Unlike the proxy tests, the client's sendSync takes its arguments as a String array.
			Object[] responses = server.sendSync("string.string", new String[] { "hey there!" });
			System.out.println("Got response: " + objectArrayToString(responses));
		} catch(Exception e) {
			System.out.println(e.toString());
		}
		
		System.out.println("send sync string.stringintstring,hey there!");
		try {
			Object[] responses = server.sendSync("string.stringintstring", new String[] { "hey there!" });
			System.out.println("Got response: " + objectArrayToString(responses));
		} catch(Exception e) {
			System.out.println(e.toString());
		}
	}
	
	public static void main(String args[]) throws Exception {
		TextIpcClientTest test = new TextIpcClientTest();
		
		test.testAsync();
		test.testSync();
		
		System.out.println("Done");
	}

	public void TextNotification(String command, String[] args) {
		System.out.println("Received cmd " + command);
		
	}

	public void TextResponse(String command, String[] args) {
		System.out.println("Received cmd " + command);
	}
}
