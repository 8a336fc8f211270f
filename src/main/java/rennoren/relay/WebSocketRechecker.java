package rennoren.relay;

/**
 * Checks to see whether websockets connection is supported.
 */
class WebSocketRechecker implements Runnable {

	private boolean supported;
	
	WebSocketRechecker() {
		supported = false;
	}

	boolean isSupported() {
		return supported;
	}
	
	@Override public void run() {
		if (WebSocketSupport.probe().messageReceived) {
			supported = true;
			
			synchronized(this) {
				notify();
			}
		}
	}

}
