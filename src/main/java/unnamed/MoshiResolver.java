/*
 * Connects Locator.Resolver to Moshi. resolve parses a JSON string into the requested class with
 * Moshi's adapter for it, and describe writes an instance back to JSON with the adapter for its
 * runtime class.
 */
package unnamed;

import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.Moshi;

import java.io.IOException;

import okio.Buffer;

public final class MoshiResolver extends Locator.Resolver {
    private final Moshi moshi;

    public MoshiResolver(Moshi moshi) {
        this.moshi = moshi;
    }

    @Override
    public <T> T resolve(Class<T> type, String json) {
        // The JSON text is read by the adapter Moshi has for the type.
        try {
            // The text is written as UTF-8 into an okio Buffer for the JsonReader. An IOException
            // while reading is rethrown as the unchecked JsonDataException.
            return moshi.adapter(type).fromJson(JsonReader.of(new Buffer().writeUtf8(json)));
        } catch (IOException e) {
            throw new JsonDataException(e);
        }
    }

    @Override
    public <T> String describe(T instance) {
        // The runtime class is used rather than T, so a subclass instance is written by the
        // subclass's adapter. A null instance throws NullPointerException at getClass.
        return moshi.adapter((Class<T>) instance.getClass()).toJson(instance);
    }
}
