/*
 * Calls a fromJson method whose first parameter is the JsonReader, with the bound delegate
 * adapters after it. The method does all of the reading itself, and the nullable flag passed here
 * as true is never read by this class.
 */
package unnamed;

import com.squareup.moshi.JsonReader;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Set;

/**
 * The form R fromJson(JsonReader reader, JsonAdapter<...> delegates...).
 */
public final class FromJsonWithDelegates extends AdapterMethodsFactory.AdapterMethod {

    public FromJsonWithDelegates(Type type, Set<? extends Annotation> annotations, Object adapter, Method method, int parameterCount) {
        super(type, annotations, adapter, method, parameterCount, 1, true);
    }

    @Override
    Object fromJson(JsonReader reader) throws IOException {
        // The reader becomes the single leading argument.
        return invoke(reader);
    }
}
