package unnamed;

import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.Moshi;

import java.io.IOException;

import okio.Buffer;

public final class RegistryResolver extends Locator.Resolver {
    private final Moshi registry;

    public RegistryResolver(Moshi registry) {
        this.registry = registry;
    }

    @Override
    public <T> T resolve(Class<T> type, String instance) {
        // The name is parsed into a request and passed to the handler registered for the type.
        try {
            return registry.adapter(type).fromJson(JsonReader.of(new Buffer().writeUtf8(instance)));
        } catch (IOException e) {
            throw new JsonDataException(e);
        }
    }

    @Override
    public <T> String describe(T instance) {
        return registry.adapter((Class<T>) instance.getClass()).toJson(instance);
    }
}
