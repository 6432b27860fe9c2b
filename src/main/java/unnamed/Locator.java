package unnamed;

public final class Locator {
    private static volatile Resolver instance = null;
    private static volatile Locator locator = null;

    /**
     * Delegates to the resolver from setResolver. Calling this before one is set throws
     * NullPointerException.
     */
    public static <T> T resolve(Class<T> type, String name) {
        return instance.resolve(type, name);
    }

    public static <T> String describe(T obj) {
        return instance.describe(obj);
    }

    public static void setResolver(Resolver resolver) {
        instance = resolver;
    }

    public static abstract class Resolver {
        public abstract <T> T resolve(Class<T> type, String name);
        public abstract <T> String describe(T obj);
    }
}
