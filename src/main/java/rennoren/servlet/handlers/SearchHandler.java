/*
 * Answers /search/<text> by URL-decoding the captured text and rendering the main page template
 * with it through the inherited buildMainTemplate. The markup is returned as the html field of an
 * OK JSON reply, so /search/old%20songs searches for "old songs".
 */
package rennoren.servlet.handlers;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletResponse;

import app.error.Json;
import app.error.WrappedException;
import rennoren.web.ApiRequest;
import rennoren.web.JsonReply;
import rennoren.web.JsonReply.ReplyCode;

public class SearchHandler extends MainPage {

    @Override
    public String getPattern() {
        return "/search/(\\S+)";
    }

    @Override
    public JsonReply handle(ApiRequest request, HttpServletResponse response) throws WrappedException {
        String searchStr = matcher.group(1);
        try {
            searchStr = URLDecoder.decode(searchStr, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }

        String contents = buildMainTemplate(request, false, false, "", searchStr);
        Json html = new Json();
        html.put("html", contents);
        return new JsonReply(ReplyCode.OK, html);
    }
}
