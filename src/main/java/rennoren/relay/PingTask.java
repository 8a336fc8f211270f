package rennoren.relay;

import app.error.Json;
import app.error.WrappedException;
import rennoren.Log;

/**
 * Send a periodical ping message to the server.
 */
public class PingTask implements Runnable {

	private static String pingMessage;

	static {
		try {
			pingMessage = new Json().put("ping", true).toString();
		} catch (WrappedException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	private WebSocketConnection connection;
	
	/**
	 * Construct a new ping task.
	 * @param connection the websocket connection to ping.
	 */
	PingTask(WebSocketConnection connection) {
		this.connection = connection;
	}
	
	@Override public void run() {
		if (connection.getSocket().isOpen()) {
			Log.logDebug("Ping");
			connection.markPingSent();
			connection.getSocket().sendTextMessage(pingMessage);
		}
	}
	
}
