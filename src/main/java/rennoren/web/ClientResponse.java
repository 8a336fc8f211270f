/*
 * Buffers a servlet handler's response in memory instead of sending it, so the relay can forward
 * it as one JSON value. Header setters store name and value pairs in a Json object. Bytes from
 * both getOutputStream and getWriter land in one byte buffer. getJson is called once the handler
 * is done: it flushes the writer and either returns the body as a parsed JSON object or wraps the
 * headers with a base64 copy of the body. Status, cookie, error, redirect, date and int header
 * calls record nothing.
 */
package rennoren.web;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import app.error.Json;
import app.error.WrappedException;

/**
 * Collects a handler's headers and body for the relay. A JSON object written by the handler is
 * the reply itself; anything else is sent as base64 next to the headers.
 */
public class ClientResponse implements HttpServletResponse {
    /**
     * Filled by addHeader; setHeader and setContentType go through the same path.
     */
    private final Json headers = new Json();
    /**
     * Shared sink for the stream and the writer. Text from the writer reaches it only when the
     * writer is flushed.
     */
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    /**
     * Stays null until a handler asks for a writer; getJson flushes it only when it exists.
     */
    private PrintWriter writer;
    private String contentType;

    public Json getHeaders() {
        return headers;
    }

    /**
     * Example: a body of {"a":1} is returned as that object alone, with no headers added; a body
     * of hi gives {"headers":{...},"body":"aGk="}.
     */
    public Json getJson() throws WrappedException {
        // Without this flush, text written through getWriter but still held in its buffer would be
        // missing from the bytes read below.
        if (writer != null) {
            writer.flush();
        }
        String text = new String(body.toByteArray(), StandardCharsets.UTF_8);
        // trim lets leading whitespace pass. Only text that starts like an object is parsed;
        // arrays and plain text go straight to base64.
        if (text.trim().startsWith("{")) {
            try {
                return new Json(text);
            } catch (WrappedException ex) {
                // Not a JSON object after all: sent as a body below.
            }
        }
        // Encodes the raw bytes, not the decoded text, so binary bodies pass unchanged. An empty
        // body gives an empty string.
        return new Json().put("headers", headers).put("body",
            Base64.getEncoder().encodeToString(body.toByteArray()));
    }

    @Override
    public void addHeader(String name, String value) {
        // Json.put throws the checked WrappedException, which this servlet signature cannot
        // declare, so it is rethrown unchecked.
        try {
            headers.put(name, value);
        } catch (WrappedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void setHeader(String name, String value) {
        addHeader(name, value);
    }

    @Override
    public boolean containsHeader(String name) {
        // Checks the name exactly as stored; no case folding is done here.
        return headers.has(name);
    }

    @Override
    public void setContentType(String type) {
        contentType = type;
        addHeader("Content-Type", type);
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public ServletOutputStream getOutputStream() {
        // Each call makes a new stream object, but all of them append to the same buffer.
        return new ServletOutputStream() {
            @Override
            public void write(int b) {
                body.write(b);
            }

            @Override
            public void write(byte[] bytes, int offset, int length) {
                body.write(bytes, offset, length);
            }
        };
    }

    @Override
    public PrintWriter getWriter() {
        if (writer == null) {
            // Later calls return the same writer. UTF-8 here matches getCharacterEncoding and the
            // decoding in getJson.
            writer = new PrintWriter(new OutputStreamWriter(body, StandardCharsets.UTF_8));
        }
        return writer;
    }

    @Override
    public void setContentLength(int length) {
    }

    @Override
    public void addCookie(Cookie cookie) {
    }

    @Override
    public String encodeURL(String url) {
        return url;
    }

    @Override
    public String encodeRedirectURL(String url) {
        return url;
    }

    @Override
    public String encodeUrl(String url) {
        return url;
    }

    @Override
    public String encodeRedirectUrl(String url) {
        return url;
    }

    /**
     * Status codes, errors and redirects are not kept, so the relay reply holds only headers and
     * body.
     */
    @Override
    public void sendError(int code, String message) {
    }

    @Override
    public void sendError(int code) {
    }

    @Override
    public void sendRedirect(String location) {
    }

    /**
     * Date and int headers are dropped, unlike those passed to setHeader or addHeader.
     */
    @Override
    public void setDateHeader(String name, long date) {
    }

    @Override
    public void addDateHeader(String name, long date) {
    }

    @Override
    public void setIntHeader(String name, int value) {
    }

    @Override
    public void addIntHeader(String name, int value) {
    }

    @Override
    public void setStatus(int code) {
    }

    @Override
    public void setStatus(int code, String message) {
    }

    @Override
    public String getCharacterEncoding() {
        return "UTF-8";
    }

    @Override
    public void setCharacterEncoding(String charset) {
    }

    @Override
    public void setBufferSize(int size) {
    }

    @Override
    public int getBufferSize() {
        return 0;
    }

    @Override
    public void flushBuffer() {
    }

    @Override
    public void resetBuffer() {
    }

    @Override
    public boolean isCommitted() {
        // Nothing is sent before getJson runs, so the response never reports itself committed.
        return false;
    }

    @Override
    public void reset() {
    }

    @Override
    public void setLocale(Locale locale) {
    }

    @Override
    public Locale getLocale() {
        return null;
    }
}
