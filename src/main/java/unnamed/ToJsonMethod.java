/*
 * Adapts a method that turns a value into another type before it is written as JSON. `bind` lets
 * the superclass set up the method, then gets the adapter for the method's return type and its
 * qualifiers from `adapterFor`. `toJson` calls the method on the value and writes the result with
 * that adapter. `bind` has to run before `toJson`, because `delegate` is only set in `bind`.
 */
package unnamed;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Set;

/**
 * The form R toJson(T value): the value is converted, then written by the adapter for R.
 */
public final class ToJsonMethod extends AdapterMethodsFactory.AdapterMethod {
    private final Type returnType;
    private final Set<? extends Annotation> returnQualifiers;
    /**
     * Set only by `bind`; until then it is null, and `toJson` would fail on any value it does not
     * short-circuit.
     */
    private JsonAdapter<Object> delegate;

    public ToJsonMethod(Type type, Set<? extends Annotation> qualifiers, Object adapter, Method method, int parameterCount,
                        boolean nullable, Type returnType, Set<? extends Annotation> returnQualifiers) {
        super(type, qualifiers, adapter, method, parameterCount, 1, nullable);
        this.returnType = returnType;
        this.returnQualifiers = returnQualifiers;
    }

    @Override
    void bind(Moshi moshi, JsonAdapter.Factory factory) {
        super.bind(moshi, factory);
        delegate = adapterFor(moshi, factory, returnType, returnQualifiers);
    }

    @Override
    void toJson(JsonWriter writer, Object value) throws IOException {
        // A null value reaches the method only when the method is marked nullable; otherwise JSON
        // null is written and the method is never called.
        if (value == null && !nullable) {
            writer.nullValue();
        } else {
            delegate.toJson(writer, invoke(value));
        }
    }
}
