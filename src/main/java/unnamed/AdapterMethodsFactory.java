/*
 * Builds Moshi JSON adapters out of reflected adapter methods kept in two lists, one for writing
 * and one for reading. For a requested type and qualifier set, create takes the first matching
 * method from each list and binds its JsonAdapter parameters. It then returns an adapter that
 * sends each direction to its method, or to the next adapter in Moshi's chain when that direction
 * has none. AdapterMethod subclasses override fromJson or toJson and call invoke, which appends
 * the bound delegates to their own leading arguments. bind must run before invoke, because it is
 * what fills jsonAdapters.
 */
package unnamed;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

/**
 * Serves the @ToJson and @FromJson methods that App collects from an adapter object. A type that
 * has only one direction here falls through to the next adapter for the other one.
 */
public final class AdapterMethodsFactory implements JsonAdapter.Factory {

    /**
     * Stored as given; create searches both lists in order, so an earlier entry wins over a later
     * one for the same type.
     */
    private final List<AdapterMethod> toAdapters;
    private final List<AdapterMethod> fromAdapters;

    public AdapterMethodsFactory(List<AdapterMethod> toAdapters, List<AdapterMethod> fromAdapters) {
        this.toAdapters = toAdapters;
        this.fromAdapters = fromAdapters;
    }

    @Override
    public JsonAdapter<?> create(final Type type, final Set<? extends Annotation> annotations, final Moshi moshi) {
        final AdapterMethod toAdapter = findConflict(toAdapters, type, annotations);
        final AdapterMethod fromAdapter = findConflict(fromAdapters, type, annotations);
        // Returning null tells Moshi that this factory does not handle the request, so Moshi tries
        // the next factory.
        if (toAdapter == null && fromAdapter == null) {
            return null;
        }
        // The next adapter is fetched only when one direction is missing. It is the adapter Moshi
        // would use without this factory. When both methods exist, delegate stays null and neither
        // branch below reads it.
        final JsonAdapter<Object> delegate = toAdapter == null || fromAdapter == null
                ? moshi.nextAdapter(this, type, annotations) : null;
        // Binding runs on every create call and looks delegates up through moshi. A delegate of
        // the method's own type and qualifiers is taken from after this factory, as adapterFor
        // shows.
        if (toAdapter != null) {
            toAdapter.bind(moshi, this);
        }
        if (fromAdapter != null) {
            fromAdapter.bind(moshi, this);
        }
        return new JsonAdapter<Object>() {
            @Override
            public Object fromJson(JsonReader reader) throws IOException {
                return fromAdapter == null ? delegate.fromJson(reader) : fromAdapter.fromJson(reader);
            }

            @Override
            public void toJson(JsonWriter writer, Object value) throws IOException {
                if (toAdapter == null) {
                    delegate.toJson(writer, value);
                } else {
                    toAdapter.toJson(writer, value);
                }
            }
        };
    }

    /**
     * True when every parameter from offset on is a JsonAdapter<...>, the delegates a method asks
     * for.
     */
    public static boolean checkParameters(int offset, Type[] parameterTypes) {
        // Starting at offset skips leading parameters such as the value, reader or writer. An
        // empty range, where offset equals the length, gives true. A raw JsonAdapter parameter is
        // not a ParameterizedType and fails the check.
        for (int i = offset; i < parameterTypes.length; i++) {
            if (!(parameterTypes[i] instanceof ParameterizedType)
                    || ((ParameterizedType) parameterTypes[i]).getRawType() != JsonAdapter.class) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the method registered for the same type and qualifier set, or null.
     */
    public static AdapterMethod findConflict(List<AdapterMethod> methods, Type type, Set<? extends Annotation> annotations) {
        for (AdapterMethod method : methods) {
            // Types.equals compares generic types by structure, so two separately obtained
            // List<String> types match. The qualifier sets must also be equal as sets.
            if (Types.equals(method.type, type) && method.annotations.equals(annotations)) {
                return method;
            }
        }
        return null;
    }

    /**
     * One annotated method: the type and qualifiers it serves, and the JsonAdapter delegates from
     * adaptersOffset on, which bind looks up.
     */
    public abstract static class AdapterMethod {
        public final Type type;
        public final Set<? extends Annotation> annotations;
        public final String description;
        /**
         * The object whose method is called; invoke passes it as the receiver.
         */
        final Object adapter;
        final Method method;
        /**
         * Index of the first delegate parameter. Parameters before it come from the leading
         * arguments of invoke.
         */
        final int adaptersOffset;
        /**
         * One slot per delegate parameter, in parameter order. The slots stay null until bind
         * fills them.
         */
        final JsonAdapter<?>[] jsonAdapters;
        /**
         * Read by FromJsonMethod to decide whether a null value read from JSON is still passed to
         * the method.
         */
        final boolean nullable;

        AdapterMethod(Type type, Set<? extends Annotation> annotations, Object adapter, Method method,
                      int parameterCount, int adaptersOffset, boolean nullable) {
            this.type = type;
            this.annotations = annotations;
            this.adapter = adapter;
            this.method = method;
            this.adaptersOffset = adaptersOffset;
            // A method with 3 parameters and adaptersOffset 1 gets 2 delegate slots.
            this.jsonAdapters = new JsonAdapter<?>[parameterCount - adaptersOffset];
            this.nullable = nullable;
            this.description = method.toString();
        }

        void bind(Moshi moshi, JsonAdapter.Factory factory) {
            Type[] parameterTypes = method.getGenericParameterTypes();
            Annotation[][] parameterAnnotations = method.getParameterAnnotations();
            for (int i = adaptersOffset; i < parameterTypes.length; i++) {
                // Each parameter from adaptersOffset on is cast to ParameterizedType, which is
                // what checkParameters confirms. Its first type argument, such as Point in
                // JsonAdapter<Point>, is the type the delegate handles.
                Type delegateType = ((ParameterizedType) parameterTypes[i]).getActualTypeArguments()[0];
                // The parameter's own JSON qualifiers choose the delegate, so a qualified
                // JsonAdapter<Integer> parameter gets the adapter for that qualified Integer.
                Set<? extends Annotation> qualifiers = JsonQualifiers.qualifiers(parameterAnnotations[i]);
                jsonAdapters[i - adaptersOffset] = adapterFor(moshi, factory, delegateType, qualifiers);
            }
        }

        /**
         * The adapter for another type; for the very type and qualifiers of this method, the next
         * one after the factory, so that a method can delegate to the adapter it stands in for.
         */
        final JsonAdapter<Object> adapterFor(Moshi moshi, JsonAdapter.Factory factory, Type otherType, Set<? extends Annotation> qualifiers) {
            // Without the nextAdapter branch, a method asking for an adapter of its own type and
            // qualifiers would get this factory's adapter back, and that adapter calls the same
            // method again.
            return Types.equals(type, otherType) && annotations.equals(qualifiers)
                    ? moshi.<Object>nextAdapter(factory, otherType, qualifiers)
                    : moshi.<Object>adapter(otherType, qualifiers);
        }

        Object fromJson(JsonReader reader) throws IOException {
            // Subclasses override only the direction they serve. create calls fromJson only on
            // methods taken from fromAdapters, and toJson only on methods from toAdapters.
            throw new AssertionError();
        }

        void toJson(JsonWriter writer, Object value) throws IOException {
            throw new AssertionError();
        }

        /**
         * Calls the method with the given leading arguments and the bound delegates after them. A
         * failure inside it becomes a JsonDataException, an IOException passes unchanged.
         */
        final Object invoke(Object... leading) throws IOException {
            // Leading arguments come first and the delegates follow in parameter order. A reader
            // plus two delegates gives three arguments.
            Object[] args = new Object[leading.length + jsonAdapters.length];
            System.arraycopy(leading, 0, args, 0, leading.length);
            System.arraycopy(jsonAdapters, 0, args, leading.length, jsonAdapters.length);
            try {
                return method.invoke(adapter, args);
            } catch (IllegalAccessException e) {
                // An access failure is raised as an AssertionError, not as a JSON error.
                throw new AssertionError(e);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof IOException) {
                    throw (IOException) cause;
                }
                // Any other exception or error thrown by the method is wrapped, with the method's
                // signature in the message and the original kept as the cause.
                throw new JsonDataException(cause + " in " + method, cause);
            }
        }
    }
}
