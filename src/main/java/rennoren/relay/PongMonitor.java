package rennoren.relay;

import rennoren.Log;

/**
 * Checks to see whether the pong was received. If not, it determines the connection was lost, sets a flag, and wakes up.
 */
public class PongMonitor implements Runnable {

	private boolean pingPending, lost, timeoutEnabled;
	private int missedPongs;
	
	PongMonitor() {
		pingPending = false;
		lost = false;
		timeoutEnabled = false;
		missedPongs = 0;
	}
	
	void markPingSent() {
		pingPending = true;
	}
	
	void markPongReceived() {
		pingPending = false;
	}
	
	boolean isPongOverdue() {
		return pingPending || lost;
	}
	
	void onConnectionLost() {
		Log.logWarn("Lost websocket connection, trying to reconnect");
		lost = true;
		
		synchronized(this) {
			notify();
		}
	}
	
	void wake() {
		synchronized(this) {
			notify();
		}
	}
	
	@Override public void run() {
		if (pingPending || (timeoutEnabled && missedPongs++ == 4)) {
			pingPending = true;
		}
		
		if (pingPending) {
			onConnectionLost();
		}
	}	
	
}
