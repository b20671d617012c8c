/*
 * Gets proxies for the same service name with and without a leading "///" prefix, then sends async
 * calls with no handler through each; any exception is printed, not rethrown.
 */
package tests;

import com.belraria.luna.palmipc.ServerProxyFactory;
import com.belraria.luna.textipc.PalmIpcServerProxy;

public class BadMethodCallTest extends PalmIpcTestCase {

	public void testBadMethodCall() throws Exception {
		
		PalmIpcServerProxy server = ServerProxyFactory.getProxyInstance("com.belraria.serverstring");
		PalmIpcServerProxy serverB = ServerProxyFactory.getProxyInstance("///com.belraria.serverstring");
		
		try {
			server.sendAsync(null, "/", "method", "null");
			serverB.sendAsync(null, "/", "method", "null");
			server.sendAsync(null, "/", "method", "null");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
