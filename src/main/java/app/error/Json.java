package app.error;

import java.io.Writer;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The project's JSON object, over org.json. Every call that org.json would fail throws the checked
 * WrappedException instead.
 */
public class Json {
	public static final Object NULL = JSONObject.NULL;

	private final JSONObject object;

	public Json() {
		object = new JSONObject();
	}

	public Json(String text) throws WrappedException {
		try {
			object = new JSONObject(text);
		} catch (JSONException ex) {
			throw new WrappedException(ex);
		}
	}

	Json(JSONObject object) {
		this.object = object;
	}

	/**
	 * A Json or JsonArray is stored as the org.json value it wraps; a collection or map becomes a
	 * JSON array or object.
	 */
	static Object unwrap(Object value) {
		if (value instanceof Json) {
			return ((Json) value).object;
		}
		if (value instanceof JsonArray) {
			return ((JsonArray) value).array;
		}
		if (value instanceof Collection || value instanceof Map) {
			return JSONObject.wrap(value);
		}
		return value;
	}

	public Json put(String key, Object value) throws WrappedException {
		try {
			object.put(key, unwrap(value));
		} catch (JSONException ex) {
			throw new WrappedException(ex);
		}
		return this;
	}

	/**
	 * Appends the value to the array under key, creating the array when absent.
	 */
	public Json add(String key, Object value) throws WrappedException {
		try {
			if (!object.has(key)) {
				object.put(key, new JSONArray());
			}
			object.getJSONArray(key).put(unwrap(value));
		} catch (JSONException ex) {
			throw new WrappedException(ex);
		}
		return this;
	}

	public Json accumulate(String key, Object value) throws WrappedException {
		try {
			object.accumulate(key, unwrap(value));
		} catch (JSONException ex) {
			throw new WrappedException(ex);
		}
		return this;
	}

	public boolean has(String key) {
		return object.has(key);
	}

	public boolean isNull(String key) {
		return object.isNull(key);
	}

	public String getString(String key) throws WrappedException {
		try {
			return object.getString(key);
		} catch (JSONException ex) {
			throw new WrappedException(ex);
		}
	}

	public boolean getBoolean(String key) throws WrappedException {
		try {
			return object.getBoolean(key);
		} catch (JSONException ex) {
			throw new WrappedException(ex);
		}
	}

	public JsonArray getArray(String key) throws WrappedException {
		try {
			return new JsonArray(object.getJSONArray(key));
		} catch (JSONException ex) {
			throw new WrappedException(ex);
		}
	}

	public Json getObject(String key) throws WrappedException {
		try {
			return new Json(object.getJSONObject(key));
		} catch (JSONException ex) {
			throw new WrappedException(ex);
		}
	}

	/**
	 * Flushing is left to the caller.
	 */
	public void write(Writer writer) throws WrappedException {
		try {
			object.write(writer);
		} catch (JSONException ex) {
			throw new WrappedException(ex);
		}
	}

	@Override
	public String toString() {
		return object.toString();
	}
}
