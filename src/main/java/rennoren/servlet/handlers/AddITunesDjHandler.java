/*
 * Queues a library song for the current session when a URL such as /AddITunesDj/ajax/42 is
 * requested, passing the numeric id from the path and the session id to the library, and replies
 * OK.
 */
package rennoren.servlet.handlers;

import javax.servlet.http.HttpServletResponse;

import app.error.WrappedException;
import rennoren.web.ApiRequest;
import rennoren.web.JsonReply;
import rennoren.web.JsonReply.ReplyCode;

public class AddITunesDjHandler extends JsonHandler {

    @Override
    public String getPattern() {
        return "/AddITunesDj/ajax/(\\d+)";
    }

    @Override
    public JsonReply handle(ApiRequest request, HttpServletResponse response) throws WrappedException {
        logInfo(request, "Adding song to iTunesDJ");

        getApp().getLibrary().queueSong(request.getSession().getId(), matcher.group(1));

        return new JsonReply(ReplyCode.OK);
    }
}
