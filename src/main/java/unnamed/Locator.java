/*
 * Forwards resolve and describe calls to one replaceable Resolver, so setResolver must run before
 * either is used.
 */
package unnamed;

public final class Locator {
    /**
     * volatile, so a resolver set on one thread is seen by others.
     */
    private static volatile Resolver instance = null;

    public static <T> T resolve(Class<T> type, String json) {
        return instance.resolve(type, json);
    }

    public static <T> String describe(T obj) {
        return instance.describe(obj);
    }

    public static void setResolver(Resolver resolver) {
        instance = resolver;
    }

    public static abstract class Resolver {
        public abstract <T> T resolve(Class<T> type, String json);
        public abstract <T> String describe(T obj);
    }
}
