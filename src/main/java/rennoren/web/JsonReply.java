/*
 * Wraps a JSON object that always carries replyCode and replyMessage fields, built from the
 * ReplyCode enum of HTTP status numbers and default messages. The constructors that take a Json
 * write these two fields into that object itself, so the caller's object becomes the reply. The
 * variants that take a string replace the default message. Json's checked WrappedException is
 * rethrown as a RuntimeException.
 */
package rennoren.web;

import app.error.Json;
import app.error.WrappedException;

public class JsonReply {

    public static enum ReplyCode {

        OK(200, ""), SEE_OTHER(303, "See Other"), ERROR(400, "Invalid request"),
        ERROR2(409, ""), ERROR404(404, "Not Found"), UNAUTHORIZED(401,
                "You are not authorized for this operation\n" +
                "Maybe your session ended and you need to log in again"),
        SC_REQUESTED_RANGE_NOT_SATISFIABLE(416, "Requested range not satisfiable");
        private int code;
        private String message;

        public static ReplyCode[] valuesCopy() {
            return values().clone();
        }

        public static ReplyCode parse(String name) {
            // Enum.valueOf throws IllegalArgumentException for a name that matches no constant,
            // and NullPointerException for null.
            return ReplyCode.valueOf(ReplyCode.class, name);
        }

        ReplyCode(int code) {
            this.code = code;
            this.message = "";
        }

        ReplyCode(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
    private Json reply;

    public JsonReply(ReplyCode code) {
        try {
            this.reply = new Json().put("replyCode", code.getCode()).put(
                 "replyMessage", code.getMessage());
        } catch (WrappedException ex) {
            throw new RuntimeException(ex);
        }
    }

    public JsonReply(ReplyCode code, String message) {
        try {
            this.reply = new Json().put("replyCode", code.getCode()).put("replyMessage",
                message);
        } catch (WrappedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The caller's Json is modified in place and kept as the reply, so any existing replyCode or
     * replyMessage keys in it are set to the new values.
     */
    public JsonReply(ReplyCode code, Json jsonObj) {
        try {
            this.reply = jsonObj.put("replyCode", code.getCode()).put("replyMessage",
                code.getMessage());
        } catch (WrappedException ex) {
            throw new RuntimeException(ex);
        }
    }

    public JsonReply(ReplyCode code, String message, Json jsonObj) {
        try {
            this.reply = jsonObj.put("replyCode", code.getCode()).put("replyMessage",
                message);
        } catch (WrappedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns the live object, not a copy, so changes to it change the reply.
     */
    public Json toJson() {
        return reply;
    }
}
