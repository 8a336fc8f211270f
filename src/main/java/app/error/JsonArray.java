/*
 * Wraps an org.json array so that each added value first passes through Json.unwrap, and reads
 * fail with the checked WrappedException instead of JSONException. Json builds one around an
 * existing array in getArray and reads its array field back out in unwrap.
 */
package app.error;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The project's JSON array, over org.json.
 */
public class JsonArray {
	final JSONArray array;

	public JsonArray() {
		array = new JSONArray();
	}

	public JsonArray(Collection<?> values) {
		array = new JSONArray(values);
	}

	JsonArray(JSONArray array) {
		this.array = array;
	}

	public int length() {
		return array.length();
	}

	public JsonArray add(Object value) {
		array.put(Json.unwrap(value));
		return this;
	}

	public String getString(int index) throws WrappedException {
		try {
			return array.getString(index);
		} catch (JSONException ex) {
			throw new WrappedException(ex);
		}
	}

	public Json getObject(int index) throws WrappedException {
		try {
			return new Json(array.getJSONObject(index));
		} catch (JSONException ex) {
			throw new WrappedException(ex);
		}
	}
}
