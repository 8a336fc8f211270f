/*
 * Serves a bundled Flash audio player from the classpath without authentication. The resource is
 * read byte by byte into a list, then copied into an array, so its exact length can be sent as
 * Content-length before the body is written in one call. Because noCache returns true, the router
 * adds no-cache headers.
 */
package rennoren.servlet.handlers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import rennoren.web.ApiRequest;
import rennoren.web.ClientResponse;

public class SoundManagerSwfAction extends BaseHandler {

    @Override
    public String getPattern() {
        return "/soundmanager2_flash9.swf";
    }

    @Override
    public boolean requiresAuthentication() {
        return false;
    }


    @Override
    public void handle(ApiRequest request, ClientResponse response) throws IOException {
        response.addHeader("X-PAd", "avoid browser bug");
        InputStream swfFile = getClass().getResourceAsStream(
            "/rennoren/resources/soundmanager2_flash9.swf");
        int i = 0;
        ArrayList<Byte> resourceBytes = new ArrayList<Byte>();
        // read returns -1 at the end of the stream; any other value is a byte from 0 to 255, and
        // it is narrowed to a signed byte for storage.
        while ((i = swfFile.read()) != -1) {
            resourceBytes.add((byte) i);
        }
        final byte[] resourceBytesArray = new byte[resourceBytes.size()];
        int index = 0;
        for (byte resourceByte : resourceBytes) {
            resourceBytesArray[index++] = resourceByte;
        }
        response.addHeader("Content-length", String.valueOf(
            resourceBytesArray.length));
        response.getOutputStream().write(resourceBytesArray);
        swfFile.close();
    }

    @Override
    public String getContentType() {
        return "application/x-shockwave-flash";
    }

    /**
     * Makes the router add its no-cache headers to this response.
     */
    @Override
    public boolean noCache() {
        return true;
    }
}
