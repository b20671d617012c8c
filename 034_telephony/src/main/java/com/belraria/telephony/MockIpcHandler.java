/*
 * Stands in for the IPC link in tests. Each outgoing command is joined with its arguments into one
 * array and checked, oldest first, against a scripted queue of expected arrays. A match returns
 * the next scripted return. Sync and async sends use separate pairs of queues, so the nth expected
 * sync command gets the nth sync return. A mismatch throws MockIpcException, and an empty queue
 * makes removeFirst throw NoSuchElementException.
 */
package com.belraria.telephony;

import com.belraria.luna.textipc.PalmIpcMessage;

import java.util.Arrays;
import java.util.LinkedList;

public class MockIpcHandler implements PalmIPCHandler {
	LinkedList<String[]> syncExpected;
	LinkedList<String[]> asyncExpected;
	LinkedList<String[]> syncReturns;
	LinkedList<Boolean> asyncReturns;
	
	public static String[] genStringArr(String ... args) {
		return args;
	}

	public static LinkedList<String[]> genList(String[] ... args) {
		return new LinkedList<String[]>(Arrays.asList(args));
	}

	@Override
	public boolean ipcInit() { return true; }
	
	public String[] ipcCombine(String cmd, String[] args) {
		String[] ret = new String[args.length + 1];
		ret[0] = cmd;
		System.arraycopy(args, 0, ret, 1, args.length);

		System.out.println("cmd being sent down : " + cmd);

		return ret;
	}
	
	public String[] ipcAssertSync(String cmd, String[] args) {
		String[] nextExpected = syncExpected.removeFirst();
		
		// The expected entry is removed before this check, so a mismatch uses it up while the
		// matching return stays queued. For example, sendSync("dial", "1") is compared with the
		// array {"dial", "1"}.
		if(!Arrays.equals(nextExpected, ipcCombine(cmd,args))) {
			throw new MockIpcException();
		}
		
		return syncReturns.removeFirst();
	}
	
	public boolean ipcAssertAsync(String cmd, String[] args) {
		String[] nextExpected = asyncExpected.removeFirst();
		
		if(!Arrays.equals(nextExpected, ipcCombine(cmd,args))) {
			throw new MockIpcException();
		}
		
		return asyncReturns.removeFirst();
	}
	
	/**
	 * The argument order is async expectations first and sync second, which is the reverse of the
	 * field order. A null queue becomes empty, so any send of that kind fails at its first
	 * removeFirst.
	 */
	public MockIpcHandler(LinkedList<String[]> aExpected, LinkedList<String[]> sExpected, 
			LinkedList<String[]> responseSync, LinkedList<Boolean> responseAsync) {
		if (aExpected == null) aExpected = new LinkedList<>();
		if (sExpected == null) sExpected = new LinkedList<>();
		if (responseSync == null) responseSync = new LinkedList<>();
		if (responseAsync == null) responseAsync = new LinkedList<>();
		syncReturns = responseSync;
		asyncReturns = responseAsync;
		syncExpected = sExpected;
		asyncExpected = aExpected;
	}

	@Override
	public String[] sendSync(String cmd, String... strings) {
		return ipcAssertSync(cmd, strings);
	}
	
	public String[] sendMediaSync(String cmd, String... strings) {
		return ipcAssertSync(cmd, strings);
	}

	@Override
	public String[] sendSync(int timeoutMs, String cmd, String... strings) {
		// The timeout is ignored, so timed sends draw on the same sync queues.
		return sendSync(cmd, strings);
	}

	@Override
	public boolean sendAsync(String cmd, String... strings) {
		return ipcAssertAsync(cmd, strings);
	}

	@Override
	public PalmIpcMessage call(String cmd, String... strings) {
		return null;
	}

	@Override
	public void callCancel(PalmIpcMessage message) {
	}
}
