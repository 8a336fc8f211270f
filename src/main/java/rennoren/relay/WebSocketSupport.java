/*
 * Opens a websocket to the relay's test endpoint and reports, through two flags, whether the
 * socket opened and whether any text message arrived. The listener sets the flags from library
 * callbacks while the calling thread sleeps and checks messageReceived once a second. Any failure
 * is only logged and leaves the flags as they were, so callers see no support.
 */
package rennoren.relay;

import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.websocket.WebSocket;
import com.ning.http.client.websocket.WebSocketTextListener;
import com.ning.http.client.websocket.WebSocketUpgradeHandler;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import rennoren.Log;
import rennoren.RennoRenApp;

/**
 * Probe whether websockets are supported by the firewall.
 */
class WebSocketSupport {

	/**
	 * Flags set by the probe's websocket listener.
	 */
	static class SupportFlags {
		public boolean messageReceived = false;
		public boolean opened = false;
	}

	/**
	 * Probe whether websockets are supported by connecting to the relay's test endpoint and waiting for a message.
	 */
	static SupportFlags probe() {
		final SupportFlags support = new SupportFlags();

		try (AsyncHttpClient asyncHttpClient = new AsyncHttpClient()) {
			// get() blocks until the upgrade succeeds or fails, and the try closes the socket once
			// the waiting loop ends.
			try (WebSocket websocket = asyncHttpClient
				.prepareGet(RennoRenApp.protocol + "://" + RennoRenApp.license + "." + RennoRenApp.serverDomain + "/v2.0.0/test")
				.execute(new WebSocketUpgradeHandler.Builder()
					.addWebSocketListener(new WebSocketTextListener() {
						@Override public void onOpen(WebSocket websocket) {
							Log.logDebug("WebSocketsSupport::onOpen()");
							support.opened = true;
						}

						@Override public void onClose(WebSocket websocket) {
							Log.logDebug("WebSocketsSupport::onClose()");
						}

						@Override public void onMessage(String message) {
							Log.logDebug("WebSocketsSupport::onMessage(): " + message);
							// Any text message counts as support; its content is not inspected.
							support.messageReceived = true;
						}

						@Override public void onError(Throwable t) {
							Log.logDebug("WebSocketsSupport::onError(): " + t.getMessage());
						}

						@Override public void onFragment(String fragment, boolean last) {
						}
					})
					.build())
				.get()) {
				// Sleeps at most 14 times (retryCount 5 plus 9), stopping at the first check after
				// a message arrives.
				for (int i = 0; i < RelayServer.retryCount + 9 && !support.messageReceived; ++i) {
					Thread.sleep(1000);
				}
			} catch (IOException | InterruptedException | ExecutionException ex) {
				Log.logDebug("WebSocketsSupport::Exception: " + ex.getMessage());
			}
		}
		
		return support;
	}

}
