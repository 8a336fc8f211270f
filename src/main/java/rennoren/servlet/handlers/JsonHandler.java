/*
 * Base for handlers that answer with JSON. Its final handle calls the subclass's handle and turns
 * the JsonReply into JSON. It then adds the client id and the response headers and writes the
 * result to the response writer.
 */
package rennoren.servlet.handlers;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import app.error.Json;
import app.error.WrappedException;
import rennoren.web.ApiRequest;
import rennoren.web.ClientResponse;
import rennoren.web.JsonReply;

public abstract class JsonHandler extends BaseHandler {

	@Override
	public final void handle(ApiRequest request, ClientResponse response) throws IOException {
        try {
            // The cast requires the ClientResponse passed in to be an HttpServletResponse;
            // otherwise it throws ClassCastException.
            Json jsonResponse = handle(request, (HttpServletResponse) response).toJson();
            jsonResponse.put("clientId", request.getClientId());
            // Headers are read after the subclass has run, so any headers it set are included.
            jsonResponse.put("headers", response.getHeaders());
            jsonResponse.write(response.getWriter());
        } catch (WrappedException e) {
            // The checked WrappedException is rethrown unchecked because this method may only
            // throw IOException.
            throw new RuntimeException(e);
        }

	}

	public abstract JsonReply handle(ApiRequest request, HttpServletResponse response)
            throws WrappedException;
	
    @Override
    public final String getContentType() {
        // Final, so no JSON handler can change this content type.
        return "application/json; charset=UTF-8";
    }
}
