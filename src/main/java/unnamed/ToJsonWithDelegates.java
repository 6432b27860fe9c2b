/*
 * Adapts a method that writes the value to the `JsonWriter` itself, so `toJson` only forwards the
 * writer and the value to it.
 */
package unnamed;

import com.squareup.moshi.JsonWriter;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Set;

/**
 * The form void toJson(JsonWriter writer, T value, JsonAdapter<...> delegates...).
 */
public final class ToJsonWithDelegates extends AdapterMethodsFactory.AdapterMethod {

    public ToJsonWithDelegates(Type type, Set<? extends Annotation> qualifiers, Object adapter, Method method, int parameterCount) {
        // Nullable is always passed as true, so a null value is never screened here and goes to
        // the method like any other.
        super(type, qualifiers, adapter, method, parameterCount, 2, true);
    }

    @Override
    void toJson(JsonWriter writer, Object value) throws IOException {
        invoke(writer, value);
    }
}
