/*
 * Empties the DJ queue that the library keeps under the caller's servlet session id, then replies
 * OK.
 */
package rennoren.servlet.handlers;

import javax.servlet.http.HttpServletResponse;

import app.error.WrappedException;
import rennoren.library.SongLibrary;
import rennoren.web.ApiRequest;
import rennoren.web.JsonReply;
import rennoren.web.JsonReply.ReplyCode;

public class ClearItunesDjHandler extends JsonHandler {

	@Override
	public String getPattern() {
		return "/clearITunesDJ";
	}

	@Override
	public JsonReply handle(ApiRequest request, HttpServletResponse response) throws WrappedException {
        SongLibrary db = getApp().getLibrary();
        // getSession() creates a session when none exists, so a new caller still supplies an id.
        db.clearDjQueue(request.getSession().getId());
		return new JsonReply(ReplyCode.OK);
	}

}
