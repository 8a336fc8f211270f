/*
 * Serves as a liveness check: /test needs no login and answers with the plain text line ACK
 * through the response writer.
 */
package rennoren.servlet.handlers;

import java.io.IOException;

import rennoren.web.ApiRequest;
import rennoren.web.ClientResponse;

public class TestHandler extends BaseHandler {
    @Override
    public String getPattern() {
        return "/test";
    }

    @Override
    public boolean requiresAuthentication() {
        return false;
    }

    @Override
    public void handle(ApiRequest request, ClientResponse response) throws IOException {
        response.getWriter().println("ACK");
    }
}
