/*
 * Low-level check of the minidbus connection: queues one method call, waits for its reply and
 * prints it, then sleeps before disconnecting. It runs as a JUnit test or through main.
 */
package tests;

import junit.framework.TestCase;

import org.freedesktop.minidbus.DBusConnection;
import org.freedesktop.minidbus.Message;
import org.freedesktop.minidbus.MethodCall;

public class DBusConnectionTest extends TestCase
{
	public void testConnection() throws Exception
	{
		System.out.println("test_low_level test app");

		DBusConnection conn = DBusConnection.getConnection(1);
		
		
		MethodCall call = new MethodCall(
				"com.belraria.testDomain",
				"/com/belraria/testDomain",
				"com.belraria.palmipc", "powerd_test", (byte)0, null);
		conn.queueOutgoing(call);


		Message reply = call.getReply(10000);
		System.out.println("got reply " + reply);

		try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {}
		// Disconnect runs only if nothing above threw, since there is no finally block.
		conn.disconnect();
	}
	
	public static void main(String arg[]) throws Exception
	{
		DBusConnectionTest test = new DBusConnectionTest();
		test.testConnection();
	}
}
