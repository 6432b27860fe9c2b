/*
 * Handles a fromJson method that takes one value followed by delegate adapters. bind first fills
 * the JsonAdapter parameters from index 1 on, then looks up the adapter for the first parameter's
 * type and qualifiers. fromJson reads the value with that adapter and passes it to the method
 * through invoke.
 */
package unnamed;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Set;

/**
 * The form R fromJson(T value): the adapter for T reads the value, which the method converts.
 */
public final class FromJsonMethod extends AdapterMethodsFactory.AdapterMethod {
    private final Type parameterType;
    private final Set<? extends Annotation> parameterQualifiers;
    /**
     * Null until bind has run, so fromJson can be used only after binding.
     */
    private JsonAdapter<Object> delegate;

    public FromJsonMethod(Type type, Set<? extends Annotation> annotations, Object adapter, Method method, int parameterCount,
                          boolean nullable, Type[] parameterTypes, Set<? extends Annotation> parameterQualifiers) {
        // Offset 1, because parameter 0 is the value itself and only the parameters after it are
        // delegates.
        super(type, annotations, adapter, method, parameterCount, 1, nullable);
        this.parameterType = parameterTypes[0];
        this.parameterQualifiers = parameterQualifiers;
    }

    @Override
    void bind(Moshi moshi, JsonAdapter.Factory factory) {
        super.bind(moshi, factory);
        // Looked up through adapterFor, so a first parameter of the method's own type and
        // qualifiers is read by the next adapter rather than by this method.
        delegate = adapterFor(moshi, factory, parameterType, parameterQualifiers);
    }

    @Override
    Object fromJson(JsonReader reader) throws IOException {
        Object value = delegate.fromJson(reader);
        // A null value reaches the method only when nullable is set; otherwise null is returned
        // without calling it.
        return value == null && !nullable ? null : invoke(value);
    }
}
