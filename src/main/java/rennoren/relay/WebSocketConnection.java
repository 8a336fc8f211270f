package rennoren.relay;

import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.websocket.WebSocket;
import com.ning.http.client.websocket.WebSocketTextListener;
import com.ning.http.client.websocket.WebSocketUpgradeHandler;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import app.error.Json;
import app.error.WrappedException;
import rennoren.Log;
import rennoren.RennoRenApp;

/**
 * Long-lived connection to a relay server using websockets.
 */
public class WebSocketConnection {
	
	private PongMonitor pongMonitor;
	private RelayServer server;
	private WebSocket socket;
	private boolean relayChanged = false, closed = false;

	/**
	 * Construct a websocket connection.
	 * @param server the main relay server object.
	 */
	WebSocketConnection(RelayServer server) {
		this.server = server;
	}
	
	/**
	 * Expose the underlying websockets object to other classes in the same package.
	 * @return the websockets object.
	 */
	WebSocket getSocket() {
		return socket;
	}
	
	void markPingSent() {
		pongMonitor.markPingSent();
	}
	
	void markPongReceived() {
		pongMonitor.markPongReceived();
	}
	
	void onConnectionLost() {
		pongMonitor.onConnectionLost();
	}
	
	/**
	 * Call whenever an indicator we should relocate to a new server has been received.
	 */
	void onRelayChanged() {
		relayChanged = true;
		pongMonitor.wake();
	}
	
	boolean isRelayChanged() {
		return relayChanged;
	}
	
	boolean isClosed() {
		return closed;
	}
	
	/**
	 * Connect over websockets and block until the relay changes or the connection is lost.
	 */
	void connect() {
		relayChanged = false;

		try (AsyncHttpClient asyncHttpClient = new AsyncHttpClient()) {
			try {
				// the listener reports to the monitor as soon as the socket opens
				pongMonitor = new PongMonitor();
				socket = asyncHttpClient
					.prepareGet(RennoRenApp.protocol + "://" + RennoRenApp.license + "." + RennoRenApp.serverDomain + "/v2.0.0/dispatcher")
					.execute(new WebSocketUpgradeHandler.Builder()
						.addWebSocketListener(new MessageListener(this))
						.build())
					.get();
				
				PingTask webSocketsPing = new PingTask(this);
				ScheduledExecutorService pingExecutor = Executors.newSingleThreadScheduledExecutor();
				ScheduledFuture<?> webSocketsPingFuture = pingExecutor.scheduleWithFixedDelay(webSocketsPing, RelayServer.pingInterval, 
						RelayServer.pingInterval, TimeUnit.SECONDS);
				ScheduledExecutorService pongExecutor = Executors.newSingleThreadScheduledExecutor();
				ScheduledFuture<?> webSocketsPongFuture = pongExecutor.scheduleWithFixedDelay(pongMonitor, RelayServer.pingInterval + 
					RelayServer.requestTimeout / 10, RelayServer.pingInterval + RelayServer.requestTimeout / 10, TimeUnit.SECONDS);				

				// wait until the relay changes or the connection is lost
				synchronized(pongMonitor) {
					while (!relayChanged && !pongMonitor.isPongOverdue()) {
						pongMonitor.wait();
					}
				}

				webSocketsPingFuture.cancel(true);
				webSocketsPongFuture.cancel(true);
				pingExecutor.shutdown();
				pongExecutor.shutdown();
			} catch (IOException | ExecutionException | InterruptedException ex) {
				// the caller switches to polling
				Log.logException("Websocket connection failed", ex);
			} finally {
				closed = true;
				if (socket != null) {
					socket.close();
				}
			}
		}
	}
	
	/**
	 * Dispatch a request and send the output to the server using the websockets connection.
	 * @param json the request to dispatch.
	 */
	void sendMessage(Json json) {
		try {
			String output = server.dispatch(json);
			socket.sendTextMessage(output);
		} catch (WrappedException | IOException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Shutdown the websocket connection and exit the application.
	 * @param message the error message.
	 */
	void fail(String message) {
		socket.close();
		server.showError(message);
	}
	
	/**
	 * Listen to various websocket events.
	 */
	static class MessageListener implements WebSocketTextListener {
		
		private WebSocketConnection connection;
		private boolean switching;
		
		/**
		 * Construct a new message listener.
		 * @param connection the connection the events are reported to.
		 */
		MessageListener(WebSocketConnection connection) {
			switching = false;
			this.connection = connection;
		}
		
		@Override public void onOpen(WebSocket websocket) {
			Log.logInfo("Opened connection with relay server");
		}

		@Override public void onClose(WebSocket websocket) {
			if (!connection.isRelayChanged() && !connection.isClosed()) {
				Log.logDebug("Websockets closed");
				connection.onConnectionLost();
			}
		}

		@Override public void onFragment(String fragment, boolean last) {
		}

		@Override public void onMessage(String message) {
			if (!switching) {
				Log.logDebug("Websocket message: " + message);
	
				try {
					Json json = new Json(message);
					
					// error check
					if (json.has("error")) {
						connection.fail(json.getString("error"));
					}
					
					// reset the ping timer
					if (json.has("pong")) {
						connection.markPongReceived();
						return;
					}
					
					// switch relays
					if (json.has("changeRelayServer")) {
						if (!switching) {
							Log.logDebug("Switching relay server");
							connection.onRelayChanged();
							switching = true;
						}
						return;
					}
					
					// process
					connection.sendMessage(json);
				} catch (WrappedException ex) {
					throw new RuntimeException(ex);
				}
			}
		}
		
		@Override public void onError(Throwable t) {
			Log.logException("Websockets onError:", t);
		}
	}
	
}
