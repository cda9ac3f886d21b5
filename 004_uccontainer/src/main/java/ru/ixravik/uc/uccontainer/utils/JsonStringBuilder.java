/*
 * Builds JSON text step by step in one StringBuilder. The delimer flag tracks whether the next
 * element needs a leading comma: begin and beginArray clear it, while append, end and endArray set
 * it. Callers must pair each begin with end and each beginArray with endArray. With nullable
 * false, members whose value is null are left out instead of written as null.
 */
package ru.ixravik.uc.uccontainer.utils;

import com.google.gson.Gson;

import org.json.simple.JSONObject;

public class JsonStringBuilder {
    private final StringBuilder sb;
    private final boolean nullable;
    private boolean delimer = false;
    private static final Gson gson = new Gson();

    public JsonStringBuilder() {
        this(128, true);
    }

    public JsonStringBuilder(boolean nullable) {
        this(128, nullable);
    }

    public JsonStringBuilder(int capacity) {
        this(capacity, true);
    }

    public JsonStringBuilder(int capacity, boolean nullable) {
        sb = new StringBuilder(capacity);
        this.nullable = nullable;
    }

    /**
     * Builds a one-member object; getJson("Id", "5") gives {"Id":"5"}, with the value quoted
     * through Gson.
     */
    public static String getJson(String parameter, String value){
        return new JsonStringBuilder()
                .begin()
                .append(parameter, value)
                .end().toString();
    }

    public static String getJson(String value){
        return getJson("Id", value);
    }

    public int length() {
        return sb.length();
    }

    @Override
    public String toString() {
        return sb.toString();
    }

    public JsonStringBuilder begin() {
        appendNext();
        sb.append('{');
        delimer = false;
        return this;
    }

    public JsonStringBuilder end() {
        if (sb.length() > 0) {
            // An object closed right after begin loses its "{" instead of gaining "}", so
            // begin().end() on a new builder leaves it empty.
            if (sb.charAt(sb.length() - 1) == '{') sb.setLength(sb.length() - 1);
            else
                sb.append('}');
        }
        delimer = true;
        return this;
    }

    public JsonStringBuilder beginArray() {
        sb.append('[');
        delimer = false;
        return this;
    }

    public JsonStringBuilder beginArray(String name) {
        appendNext();
        sb.append('"').append(name).append("\":");
        return beginArray();
    }

    public JsonStringBuilder endArray() {
        sb.append(']');
        delimer = true;
        return this;
    }

    /**
     * Only Integer and Boolean are written raw; anything else, even Long or Double, becomes a
     * quoted string of its toString, so 5L gives "5". A null parameter writes a bare value, as for
     * array elements.
     */
    public JsonStringBuilder append(String parameter, Object value) {
        if (value == null) {
            if (nullable) {
                appendNext();
                sb.append('"').append(parameter).append("\":null");
            }
        } else {
            appendNext();
            if (parameter != null) sb.append('"').append(parameter).append("\":");
            if (value instanceof Integer || value instanceof Boolean)
                sb.append(value.toString()); // Числа и булево пишем без кавычек
            else
                sb.append(gson.toJson(value.toString()));
        }
        delimer = true;
        return this;
    }

    /**
     * Unlike append, the non-primitive value is serialized by Gson as an object, so maps, lists
     * and beans become nested JSON instead of a quoted toString.
     */
    public JsonStringBuilder appendByGson(String parameter, Object value) {
        if (value == null) {
            if (nullable) {
                appendNext();
                sb.append('"').append(parameter).append("\":null");
            }
        } else {
            appendNext();
            if (parameter != null) sb.append('"').append(parameter).append("\":");
            if (value instanceof Integer || value instanceof Boolean)
                sb.append(value.toString()); // Числа и булево пишем без кавычек
            else
                sb.append(gson.toJson(value));
        }
        delimer = true;
        return this;
    }

    public JsonStringBuilder append(JSONObject jo, String readName, String writeName) {
        // The value read is cast to String, so a JSON number or boolean under readName fails with
        // ClassCastException.
        append(writeName, (String) jo.get(readName));
        return this;
    }

    public JsonStringBuilder append(JSONObject jo, String name) {
        append(jo, name, name);
        return this;
    }

    public interface DoIt {
        String execute(String value) throws Exception;
    }

    /**
     * doIt transforms the read string before it is written; any exception it throws reaches the
     * caller.
     */
    public JsonStringBuilder append(JSONObject jo, String readName, DoIt doIt, String writeName) throws Exception {
        append(writeName, doIt.execute((String) jo.get(readName)));
        return this;
    }

    public JsonStringBuilder append(JSONObject jo, String name, DoIt doIt) throws Exception {
        append(jo, name, doIt, name);
        return this;
    }

    public JsonStringBuilder append(Object value) {
        return append(null, value);
    }

    private void appendNext() {
        // A comma is added only after a preceding element or closed container, never right after
        // an opening bracket.
        if (delimer) sb.append(',');
    }
}
