/*
 * Holds the form fields of a request as string pairs in insertion order, and prints them after the
 * class name.
 */
package app.net;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The form parameters of one POST to the backend.
 */
public class RequestParams {
    public final Map<String, String> values = new LinkedHashMap<>();

    @Override
    public String toString() {
        return "RequestParams" + values;
    }
}
