package unnamed;

public final class RegistryResolver extends Locator.Resolver {
    private final ServiceRegistry registry;

    public RegistryResolver(ServiceRegistry registry) {
        this.registry = registry;
    }

    @Override
    public <T> T resolve(Class<T> type, String instance) {
        // The name is parsed into a request and passed to the handler registered for the type.
        return registry.getHandler(type).resolve(ServiceRequestFactory.create(new ServiceRequestBuilder().parse(instance)));
    }

    @Override
    public <T> String describe(T instance) {
        return registry.getHandler(instance.getClass()).describe(instance);
    }
}
