/*
 * Serves album cover requests whose path ends in .jpeg. The captured artist-album key is
 * URL-decoded and looked up in the app's covers pool. When the key is found, a shared thread pool
 * posts the cover bytes to an upload URL built from the app's license, the server domain and the
 * request JSON's streamId. The JSON reply returns at once with the file name and byte count and
 * does not wait for the upload; a "-" key or an unknown key gets a 404 reply.
 */
package rennoren.servlet.handlers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import app.error.Json;
import app.error.WrappedException;
import rennoren.RennoRenApp;
import rennoren.web.ApiRequest;
import rennoren.web.JsonReply;
import rennoren.web.JsonReply.ReplyCode;

public class AlbumCoverHandler extends JsonHandler {

	@Override
	public String getPattern() {
		// Group 1 may be empty because of \S*; "/getAlbumCover/Foo%20Bar.jpeg" captures
		// "Foo%20Bar", which is decoded below to "Foo Bar".
		return "/getAlbumCover/(\\S*)\\.jpeg";
	}

	@Override
	public boolean requiresAuthentication() {
		return false;
	}
    
    /**
     * One cached pool is shared by every instance: it creates threads as uploads need them and
     * reuses idle ones.
     */
    private static final Executor executor = Executors.newCachedThreadPool();

	@Override
	public JsonReply handle(final ApiRequest request, HttpServletResponse response)
			throws WrappedException {
	    String artistAlbum;
        try {
            artistAlbum = URLDecoder.decode(matcher.group(1),
                    "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // The JVM always supports UTF-8, so this branch is not expected to run.
            throw new RuntimeException(ex);
        }
		// "-" is answered with 404 before the covers pool is consulted.
		if (artistAlbum.equals("-")) { 
			return new JsonReply(ReplyCode.ERROR404, "Cover not found");
		}
		
		if (getApp().getCoversPool().hasCover(artistAlbum)) {
		    logInfo(request, "Downloading album cover");
			// Final so the anonymous task can still read it after handle has returned.
			final byte[] cover = getApp().getCoversPool().getCover(artistAlbum);
			// Uploads the cover bytes to the stream's upload endpoint in the background
			Runnable task = new Runnable() {
				@Override
				public void run() {
					HttpClient httpclient = new DefaultHttpClient();
					// The request JSON is read inside the task, on a pool thread, possibly after
					// the reply has gone out.
					Json json =  request.getJson();
					try {
						HttpPost httppost = new HttpPost("http://" + 
								RennoRenApp.license + "." + RennoRenApp.serverDomain + "/v2.0.0/upload/"
								+ json.getString("streamId"));

						InputStreamEntity reqEntity = new InputStreamEntity(
								new ByteArrayInputStream(
										cover), -1);
						reqEntity.setContentType("image/jpeg");
						reqEntity.setChunked(true);
						httppost.setEntity(reqEntity);
						httpclient.execute(httppost);
					} catch (IOException | WrappedException ioe) {
						throw new RuntimeException(ioe);
					} finally {
						// Shuts the client's connections down whether the post succeeded or threw.
						httpclient.getConnectionManager().shutdown();
					}
				}
			};
			executor.execute(task);
			// fileSize is the cached byte length, for example 34567 for a 34567-byte cover,
			// reported before the upload finishes.
			return new JsonReply(ReplyCode.OK, new Json().put("fileName", artistAlbum + ".jpeg").put("fileSize", cover.length));
		} else {
		    return new JsonReply(ReplyCode.ERROR404, "Cover not found");			
		}
	}

    @Override
    public boolean noCache() {
        return false;
    }

}
