package rennoren.relay;

import com.ning.http.client.AsyncCompletionHandler;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.AsyncHttpClientConfig;
import com.ning.http.client.Response;

import java.io.IOException;
import java.net.ConnectException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.error.Json;
import app.error.JsonArray;
import rennoren.Log;
import rennoren.RennoRenApp;

/**
 * HTTP-based long-polling connection to the relay server.
 */
class PollingConnection implements Runnable {
	
	private static AsyncHttpClient httpClient;

	static {
		httpClient = new AsyncHttpClient();
	}
	
	private RelayServer server;
	private String relayUrl, pollUrl, scheme;
	private ExecutorService executor;
	private boolean responded = false, pollingDone = false;
	
	/**
	 * Construct a polling connection.
	 * @param server the main relay server object.
	 */
	PollingConnection(RelayServer server) {
		this.server = server;
		
		// plain http only where the websockets are plain too (dev mode)
		scheme = RennoRenApp.protocol.equals("wss") ? "https" : "http";
		relayUrl = scheme + "://" + RennoRenApp.license + "." + RennoRenApp.serverDomain + "/v2.0.0/longpoll/" + RennoRenApp.license;
		pollUrl = relayUrl;
	}
	
	/**
	 * Start polling with a non-blocking event polling task.
	 * If the parameter is true, a websocket checker is started in parallel, and as soon as it detects that websockets
	 * support has been restored, polling is stopped. If false, polling runs without any websocket checks.
	 * @param checkWebSocketsAvailability whether to continue polling only until websockets support is restored.
	 */
	void start(boolean checkWebSocketsAvailability) {
		Log.logInfo("Connected using polling");

		WebSocketRechecker webSocketsRechecker = null;
		ScheduledExecutorService recheckExecutor = null;
		ScheduledFuture<?> webSocketsRecheckerFuture = null;
		
		if (checkWebSocketsAvailability) {
			webSocketsRechecker = new WebSocketRechecker();
			recheckExecutor = Executors.newSingleThreadScheduledExecutor();
			webSocketsRecheckerFuture = recheckExecutor.scheduleWithFixedDelay(webSocketsRechecker, RelayServer.recheckInterval, 
					RelayServer.recheckInterval, TimeUnit.SECONDS);
		}
		
		executor = Executors.newSingleThreadExecutor();
		executor.submit(this);
		
		if (checkWebSocketsAvailability) {
			// while not supported, do nothing
			try {
				synchronized(webSocketsRechecker) {
					while (!webSocketsRechecker.isSupported()) {
						webSocketsRechecker.wait();
					}
				}
			} catch (InterruptedException ie) {
				throw new RuntimeException(ie);
			}
			
			// switch to websockets
			webSocketsRecheckerFuture.cancel(true);
			recheckExecutor.shutdown();
			
			// stop polling by stopping the executor thread
			pollingDone = true;
			executor.shutdown();
			synchronized(this) {
				responded = true;
				notify();
			}
		}
	}
	
	/**
	 * Set the URL for the next poll.
	 * @param url the URL to poll.
	 */
	private void setPollUrl(String url) {
		pollUrl = url;
	}
	
	/**
	 * Runnable interface implementation. Keeps making long-polling requests until polling is done.
	 */
	@Override public void run() {
		// separate client with long timeouts for the long polling
		try (AsyncHttpClient asyncHttpClientLongPoll = new AsyncHttpClient(buildConfig())) {
			while (!pollingDone) {
				// as long as we're not done with the polling request, let's make another
				responded = false;
				poll(asyncHttpClientLongPoll);
			}
		}
	}

	/**
	 * Make a long-polling async request to the relay server.
	 * @param asyncHttpClientLongPoll the polling HTTP client.
	 */
	private void poll(AsyncHttpClient asyncHttpClientLongPoll) {
		final PollingConnection that = this;
		Log.logDebug("Started longpoll connection");

		try {
			asyncHttpClientLongPoll.prepareGet(pollUrl)
				.addHeader("User-Agent", RelayServer.userAgent)
				.execute(new AsyncCompletionHandler<Response> () {
					@Override public Response onCompleted(Response response) throws Exception {
						return handleResponse(response);
					}

					public Response handleResponse(Response response) throws Exception {
						Log.logDebug("Poll message: " + response.getResponseBody());
						
						// process any requests
						try {
							if (response.getStatusCode() != 200) {
								retryWithDelay("Server is down. Status: " + response.getStatusCode(), null);
							} else {
								if (!response.getResponseBody().trim().equals("")) {
									Json json = new Json(response.getResponseBody());
									JsonArray jsonArr = json.getArray("requests");
									
									for (int i = 0; i < jsonArr.length(); ++i) {
										json = jsonArr.getObject(i);
										
										// error check
										if (json.has("error")) {
											server.showError(json.getString("error"));
										}
										
										// switch relays
										if (json.has("changeRelayServer")) {
											setPollUrl(relayUrl);
											break;
										}

										// hostname
										String url = scheme + "://" + json.getString("enum_host") + "/v2.0.0/longpoll/" + RennoRenApp.license;
										setPollUrl(url);
										
										// dispatch
										String output = server.dispatch(json);
										
										// send back response
										httpClient.preparePost(url)
											.setHeader("Content-type", "text/json")
											.setBodyEncoding("UTF-8")
											.setBody(output)
											.execute(new AcknowledgeHandler());
									}
								} else {
									Log.logDebug("Ignoring empty message");
								}
							}
						} catch (Exception ex) {
							retryWithDelay("Poll request exception: ", ex);
						} finally {
							synchronized(that) {
								responded = true;
								that.notify();
							}
						}
						
						return response;
					}
					
					@Override public void onThrowable(Throwable t) {
						// connection failed - wait and then poll the relay again
						if (t instanceof ConnectException) {
							retryWithDelay("Server down or there's no network - ", t);
						} else if (t instanceof TimeoutException) {
							retryWithDelay("Client-side timeout - ", t);
						} else if (t instanceof NumberFormatException) {
							// ignored
						} else if (t.getMessage() != null && t.getMessage().indexOf("Remotely Closed") != -1) {
							// ignore this - error thrown when closing the connection.						
						} else {
							retryWithDelay("Error - ", t);
						}
						
						synchronized(that) {
							responded = true;
							that.notify();
						}
					}

					private void retryWithDelay(String msg, Throwable t) {
						if (t == null) {
							Log.logWarn(msg);
						} else {
							Log.logException(msg, t);
						}

						try {
							Thread.sleep(3000);
						} catch (InterruptedException ex) {
							throw new RuntimeException(ex);
						}
						
						setPollUrl(relayUrl);
					}
				});
			
			// wait on the result
			synchronized(this) { 
				while (!responded && !pollingDone) {
					wait();
				}
			}
		} catch (IOException ex) {
			Log.logException("Error: ", ex);
			
			try {
				Thread.sleep(3000);
			} catch (InterruptedException ie) {
				throw new RuntimeException(ie);
			}
		} catch (Exception e) {
			Log.logException("Exception: ", e);

			try {
				Thread.sleep(3000);
			} catch (InterruptedException ie) {
				throw new RuntimeException(ie);
			}
		}
	}

	/**
	 * Logs the outcome of posting a response back to the server.
	 */
	private class AcknowledgeHandler extends AsyncCompletionHandler {
		@Override
		public Object onCompleted(Response response) throws Exception {
			if (response.getStatusCode() == 200) {
				Log.logDebug("Response has been sent to server successfuly");
			} else {
				Log.logDebug("Error responding to the server\n" +
					"status: " + response.getStatusCode() + "\n" +
					"Body: + "  + response.getResponseBody());
			}
			return response;
		}
			
		@Override public void onThrowable(Throwable t) {
			Log.logException("There was an exception thrown when responding to the server: ", t);
		}
	}
	
	/**
	 * Build a long-polling client configuration.
	 * @return the long polling client configuration object.
	 */
	private AsyncHttpClientConfig buildConfig() {
		// client for the long polling GETs, which need to be non-blocking
		return new AsyncHttpClientConfig.Builder()
			.setMaxRequestRetry(0)    // no retries on failures
			.setIdleConnectionTimeoutInMs(300000)
			.setRequestTimeoutInMs(300000)
			.build();
	}
}
