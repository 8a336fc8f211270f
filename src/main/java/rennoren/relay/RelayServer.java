package rennoren.relay;

import java.io.IOException;

import javax.swing.JOptionPane;

import app.error.Json;
import app.error.WrappedException;
import rennoren.Log;
import rennoren.RennoRenApp;
import rennoren.RennoRenException;
import rennoren.web.ActionRegistry;
import rennoren.web.ApiRequest;
import rennoren.web.ClientResponse;
import rennoren.web.JsonReply;
import rennoren.web.RequestRouter;

/**
 * Relay server main class. Establishes a connection, then dispatches requests from the various clients.
 */
public class RelayServer {
	public static final String userAgent = "RennoRen Agent";
	public static final int requestTimeout = 300;
	public static final int pingInterval = 30;
	public static final int retryCount = 5;
	public static final int recheckInterval = 120;

	private RennoRenApp app;
	private RequestRouter dispatcher;

	/**
	 * Construct a relay server object.
	 * @param app the main application, mostly for exiting the application from the relay server.
	 */
	private RelayServer(RennoRenApp app) {
		this.app = app;
		dispatcher = new RequestRouter();
		new ActionRegistry(app, dispatcher).registerAll();
	}
	
	/**
	 * Enter the main connection loop to the relay server.
	 * @param app the application object.
	 */
	public static void start(RennoRenApp app) {
		RelayServer server = new RelayServer(app);
		WebSocketSupport.SupportFlags flags = WebSocketSupport.probe();
		
		// see whether websockets work
		if (!flags.messageReceived /*this includes !flags.opened!*/) {
			Log.logWarn("Websockets is not supported by your firewall. Falling back to polling (less efficient)");
			new PollingConnection(server).start(false);
		} else {
			// main connection loop
			while (true) {
				server.connect();
			}
		}
	}
	
	/**
	 * Try connecting over websockets first, and switch to polling as necessary.
	 */
	private void connect() {
		WebSocketConnection connection = new WebSocketConnection(this);

		if (RennoRenApp.protocol.equals("wss")) {
			Log.logInfo("Using secure websockets");
		} else {
			Log.logInfo("Using unsecure websockets");
		}
		
		connection.connect();
				
		if (!connection.isRelayChanged()) {
			// poll until websockets become available again
			new PollingConnection(this).start(true);
		}
	}
	
	/**
	 * Dispatch an incoming request.
	 * @param json the incoming JSON request.
	 * @return the JSON in string format from the dispatcher.
	 * @throws WrappedException on any wrapped exception during the dispatch.
	 */
	String dispatch(Json json) throws WrappedException, IOException {
		ApiRequest request = new ApiRequest(json);
		ClientResponse response = new ClientResponse();
		String output;

		try {
			dispatcher.dispatch(request, response, false);
			output = response.getJson().toString();
		} catch (RennoRenException ex) {
			output = new JsonReply(JsonReply.ReplyCode.OK, new Json()
				.put("invalidUri", true)
				.put("clientId", request.getClientId())
			).toJson().toString();
		}
		
		if (output.length() > 50) {
			Log.logDebug("response: " + output.substring(0, 50) + "...");
		} else {
			Log.logDebug("response: " + output);
		}
		return output;
	}
	
	/**
	 * Show an error dialog and exit the RennoRen Agent.
	 * @param message the error message.
	 */
	void showError(String message) {
		JOptionPane.showMessageDialog(null, "Error: " + message, "Error", JOptionPane.ERROR_MESSAGE);
		app.exitApp();
	}

}
