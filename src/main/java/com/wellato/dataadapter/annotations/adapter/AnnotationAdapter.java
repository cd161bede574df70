/*
 * Wraps one data adapter implementation, found by scanning a base package, and forwards every
 * adapter operation to it. The constructor scans the package, filters the classes with isUsable,
 * falls back to a built-in adapter when nothing is found, and creates the chosen class. It then
 * reads the class's connection-input annotations into an AnnotationMetadataStore, hands over the
 * definition and registers for events. Resources given later through addResource are kept in an
 * EnumMap and also written into the implementation's annotated fields. The metadata explorer
 * prefers the annotation-derived connection inputs over those of the implementation.
 */
package com.wellato.dataadapter.annotations.adapter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.wellato.adapter.AbstractDataAdapter;
import com.wellato.adapter.AdapterPropertyType;
import com.wellato.adapter.DataAdapter;
import com.wellato.adapter.annotations.connection.ConnectionInputProperty;
import com.wellato.adapter.annotations.connection.Resource;
import com.wellato.adapter.binary.BinaryDataAdapter;
import com.wellato.adapter.connection.ConnectionProperties;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.metadata.MetadataExplorer;
import com.wellato.adapter.metadata.MetadataFormatter;
import com.wellato.adapter.metadata.model.ConnectionInputMetadata;
import com.wellato.adapter.metadata.model.ConnectionInputPropertyMetadata;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.EntityList;
import com.wellato.adapter.model.Key;
import com.wellato.adapter.reconfiguration.RuntimeReconfigurationHandler;
import com.wellato.adapter.service.meta.ServiceMetadata;
import com.wellato.adapter.service.runtime.ServiceInput;
import com.wellato.adapter.service.runtime.ServiceOutput;
import com.wellato.dataadapter.annotations.metadata.AnnotationMetadataStore;
import com.wellato.dataadapter.annotations.utilities.ClassUtil;
import com.wellato.dataadapter.annotations.metadata.ConnectionInfoMetadata;
import com.wellato.rdbms.adapter.RDBMSDataAdapter;

/**
 * The adapter of a base package: it finds the data adapter implementation in the base package (a
 * public, concrete {@link DataAdapter} class with a public no-argument constructor, in the package or
 * below it, as the class loader sees it), creates it and hands
 * every operation to it. Fields of the implementation annotated with {@link ConnectionInputProperty}
 * are its connection inputs; fields annotated with {@link Resource} receive the resources the server
 * adds ({@link #addResource}). Events of the implementation reach the observers registered here.
 */
public class AnnotationAdapter extends AbstractDataAdapter {

    private static final Logger LOGGER = LogManager.getLogger(AnnotationAdapter.class);

    /** Adapters that ship with the server, used when the base package cannot be scanned. */
    private static final Map<String, Class<? extends DataAdapter>> BUILT_IN_ADAPTERS;

    static {
        // The table is keyed by the exact base package name, so "com.wellato.rdbms" maps to the
        // RDBMS adapter only when findAdapterClass looks up that same trimmed name.
        Map<String, Class<? extends DataAdapter>> builtIn = new java.util.HashMap<>();
        builtIn.put("com.wellato.rdbms", RDBMSDataAdapter.class);
        // Wrapped read only, so the shared static table cannot be changed through this reference
        // after class initialization.
        BUILT_IN_ADAPTERS = Collections.unmodifiableMap(builtIn);
    }

    /**
     * Created once in the constructor; every DataAdapter operation below is forwarded to this
     * instance.
     */
    private final DataAdapter delegate;
    private final AnnotationMetadataStore annotationMetadataStore;
    private final AdapterInvocationProperties invocationProperties;
    /**
     * Holds the last resource given per type by addResource; a second call with the same type
     * replaces the first.
     */
    private final Map<Resource.ResourceType, Object> resources = new EnumMap<>(Resource.ResourceType.class);

    /**
     * Code-based adapter with no definition: getInvocationProperties returns null, and no
     * InvocationPropertiesAware hand-off happens.
     */
    public AnnotationAdapter(String basePackage, ClassLoader classLoader) throws DataAdapterException {
        this(basePackage, classLoader, null);
    }

    public AnnotationAdapter(AdapterInvocationProperties invocationProperties, ClassLoader classLoader)
            throws DataAdapterException {
        // A null definition gives a null base package, which the private constructor rejects with
        // a DataAdapterException rather than a NullPointerException.
        this(invocationProperties == null ? null : invocationProperties.getBasePackage(), classLoader,
                invocationProperties);
    }

    private AnnotationAdapter(String basePackage, ClassLoader classLoader,
            AdapterInvocationProperties invocationProperties) throws DataAdapterException {
        // Blank covers null, empty and whitespace-only names; the package is trimmed before every
        // later use.
        if (StringUtils.isBlank(basePackage)) {
            throw new DataAdapterException("No base package given for the data adapter", null, 500, 0);
        }
        this.invocationProperties = invocationProperties;
        // Falls back to the thread context class loader when no loader is given.
        ClassLoader loader = classLoader != null ? classLoader : Thread.currentThread().getContextClassLoader();
        // Throws when the package holds no usable adapter class and no built-in adapter matches.
        Class<? extends DataAdapter> adapterClass = findAdapterClass(basePackage.trim(), loader);
        try {
            // Runs the public no-argument constructor that isUsable required. A failure is wrapped
            // with the class name, including a runtime exception thrown by that constructor.
            this.delegate = adapterClass.newInstance();
        } catch (InstantiationException | IllegalAccessException | RuntimeException e) {
            throw new DataAdapterException("Cannot create the data adapter " + adapterClass.getName(), e, 500, 0);
        }
        // The store keeps a list of scanned packages; here the list always holds just the one
        // trimmed base package.
        List<String> basePackages = new ArrayList<>();
        basePackages.add(basePackage.trim());
        this.annotationMetadataStore = new AnnotationMetadataStore(basePackages, adapterClass,
                readConnectionInfo(adapterClass));
        // The definition is handed over only when one was given, and before event registration.
        if (invocationProperties != null && delegate instanceof InvocationPropertiesAware) {
            ((InvocationPropertiesAware) delegate).setInvocationProperties(invocationProperties);
        }
        // Events of the implementation are passed on to the observers registered on this wrapper
        // through notify.
        if (delegate instanceof DataAdapterEventNotifier) {
            ((DataAdapterEventNotifier) delegate).register(this::notify);
        }
        LOGGER.debug("Data adapter {} loaded for base package {}", adapterClass.getName(), basePackage);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends DataAdapter> findAdapterClass(String basePackage, ClassLoader loader)
            throws DataAdapterException {
        List<Class<? extends DataAdapter>> candidates = new ArrayList<>();
        try {
            // Each class is loaded with initialize set to false, so the scan itself does not run
            // the static initializers of the scanned classes.
            for (String className : ClassUtil.classNamesInPackage(basePackage, loader)) {
                try {
                    Class<?> type = Class.forName(className, false, loader);
                    if (DataAdapter.class.isAssignableFrom(type) && isUsable(type, basePackage)) {
                        candidates.add((Class<? extends DataAdapter>) type);
                    }
                } catch (ClassNotFoundException | LinkageError e) {
                    // A class that fails to load or link is skipped, and the scan goes on with the
                    // next name.
                    LOGGER.debug("Skipping class {}", className, e);
                }
            }
        } catch (java.io.IOException | RuntimeException e) {
            // A failed scan is only logged: the candidates gathered so far are kept, and the
            // built-in fallback still applies.
            LOGGER.warn("Scanning base package {} failed", basePackage, e);
        }
        // Built-in adapters are used only when the scan found no candidate, so an implementation
        // inside the package wins over the built-in one.
        if (candidates.isEmpty() && BUILT_IN_ADAPTERS.containsKey(basePackage)) {
            return BUILT_IN_ADAPTERS.get(basePackage);
        }
        if (candidates.isEmpty()) {
            throw new DataAdapterException("No data adapter found in base package " + basePackage, null, 500, 0);
        }
        // Example: if parent P and subclass S are both found, comparing (P, S) gives 1, so S sorts
        // first. Unrelated classes are ordered by fully qualified name, so com.a.X comes before
        // com.b.Y.
        if (candidates.size() > 1) {
            // the most specific classes first: a subclass wins over its parent
            candidates.sort((a, b) -> a.isAssignableFrom(b) ? 1 : b.isAssignableFrom(a) ? -1 : a.getName().compareTo(b.getName()));
            LOGGER.warn("Several data adapters in base package {}: {}; using {}", basePackage, candidates, candidates.get(0));
        }
        // A single candidate is returned directly; otherwise the first one after sorting is used.
        return candidates.get(0);
    }

    private static boolean isUsable(Class<?> type, String basePackage) {
        // Because the name must start with the base package plus a dot, a class in
        // "com.acme.adapterx" is not taken for base package "com.acme.adapter". Excluding
        // AnnotationAdapter and its subclasses keeps the wrapper from wrapping itself.
        if (type.isInterface() || Modifier.isAbstract(type.getModifiers()) || !Modifier.isPublic(type.getModifiers())
                || AnnotationAdapter.class.isAssignableFrom(type) || !type.getName().startsWith(basePackage + ".")) {
            return false;
        }
        try {
            // getConstructor finds only public constructors, so a class whose no-argument
            // constructor is not public is rejected.
            type.getConstructor();
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /** Connection inputs from the annotated fields of the class and its superclasses. */
    private static ConnectionInfoMetadata readConnectionInfo(Class<?> adapterClass) {
        ConnectionInputMetadata inputs = new ConnectionInputMetadata();
        // Walks up the superclasses, stopping before Object, so annotated fields are found
        // whatever their access level. The class's own fields come before those of its
        // superclasses.
        for (Class<?> type = adapterClass; type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                ConnectionInputProperty property = field.getAnnotation(ConnectionInputProperty.class);
                if (property != null) {
                    inputs.addConnectionInput(ConnectionInputPropertyMetadata.from(property));
                }
            }
        }
        // An empty result is stored as null, so getMetaDataExplorer falls back to the
        // implementation's connection inputs. Login inputs are always null here, so login metadata
        // always comes from the implementation.
        return new ConnectionInfoMetadata(inputs.isEmpty() ? null : inputs, null);
    }

    public AnnotationMetadataStore getAnnotationMetadataStore() {
        return annotationMetadataStore;
    }

    /** The definition the adapter was built from, or null for a code based adapter. */
    public AdapterInvocationProperties getInvocationProperties() {
        return invocationProperties;
    }

    /** The adapter implementation the operations go to. */
    public DataAdapter getDelegate() {
        return delegate;
    }

    /**
     * Hands a server resource to the adapter: it is kept and set on every field of the
     * implementation annotated with {@link Resource} of this type whose type accepts it.
     */
    public void addResource(Resource.ResourceType type, Object resource) {
        // Stored even when no field accepts the resource, so getResource still returns it later.
        resources.put(type, resource);
        for (Class<?> cls = delegate.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                Resource annotation = field.getAnnotation(Resource.class);
                // Static fields are skipped. A null resource is set on every field with the
                // matching type, clearing it. A non-null one goes only to fields whose declared
                // type accepts it; for example, an Object field takes any resource.
                if (annotation != null && annotation.value() == type && !Modifier.isStatic(field.getModifiers())
                        && (resource == null || field.getType().isInstance(resource))) {
                    try {
                        // setAccessible lets private fields be written; a field that cannot be set
                        // is logged, and the remaining fields are still tried.
                        field.setAccessible(true);
                        field.set(delegate, resource);
                    } catch (IllegalAccessException | RuntimeException e) {
                        LOGGER.warn("Cannot set resource {} on {}", type, field, e);
                    }
                }
            }
        }
    }

    public Object getResource(Resource.ResourceType type) {
        return resources.get(type);
    }

    // ---- delegation ------------------------------------------------------------------------

    @Override
    public void initialize(ConnectionProperties connectionProperties, Context context,
            AsyncHandler<DataAdapter> handler) throws DataAdapterException {
        // The handler is wrapped so that on success the caller receives this wrapper, not the
        // implementation.
        delegate.initialize(connectionProperties, context, wrap(handler));
    }

    @Override
    public void destroy(Context context, AsyncHandler<DataAdapter> handler) throws DataAdapterException {
        delegate.destroy(context, wrap(handler));
    }

    /** Reports this adapter (not the implementation) as the adapter that succeeded. */
    private AsyncHandler<DataAdapter> wrap(final AsyncHandler<DataAdapter> handler) {
        return new AsyncHandler<DataAdapter>() {
            @Override
            public void onSuccess(DataAdapter result, Context context) {
                // Drops the result the implementation reports and passes this wrapper instead, so
                // callers keep going through the delegation layer.
                handler.onSuccess(AnnotationAdapter.this, context);
            }

            @Override
            public void onError(DataAdapterException exception, Context context) {
                handler.onError(exception, context);
            }
        };
    }

    @Override
    public Map<AdapterPropertyType, Object> getAdapterProperties() {
        return delegate.getAdapterProperties();
    }

    @Override
    public MetadataExplorer getMetaDataExplorer() {
        // The implementation's explorer is fetched once here and captured, together with the
        // annotation info, by the explorer returned below.
        final MetadataExplorer explorer = delegate.getMetaDataExplorer();
        final ConnectionInfoMetadata info = annotationMetadataStore.getConnectionInfoMetadata();
        return new MetadataExplorer() {
            @Override
            public ConnectionInputMetadata getConnectionInputMetadata() {
                // Annotation-derived inputs win when present; null means no annotated
                // connection-input fields were found.
                return info.getConnectionInputMetadata() != null ? info.getConnectionInputMetadata()
                        : explorer.getConnectionInputMetadata();
            }

            @Override
            public ConnectionInputMetadata getLoginInputMetadata() {
                return info.getLoginInputMetadata() != null ? info.getLoginInputMetadata()
                        : explorer.getLoginInputMetadata();
            }

            @Override
            public MetadataFormatter getMetadataFormatter() {
                // The formatter always comes from the implementation.
                return explorer.getMetadataFormatter();
            }
        };
    }

    @Override
    public Entity createEntity(EntityMetadata entityMetadata) throws DataAdapterException {
        return delegate.createEntity(entityMetadata);
    }

    @Override
    public void read(EntityMetadata entityMetadata, Criteria criteria, Context context,
            AsyncHandler<EntityList> handler) throws DataAdapterException {
        // Forwarded unchanged, with the handler not wrapped, so results come straight from the
        // implementation.
        delegate.read(entityMetadata, criteria, context, handler);
    }

    @Override
    public void create(Entity entity, Context context, AsyncHandler<Entity> handler) throws DataAdapterException {
        delegate.create(entity, context, handler);
    }

    @Override
    public void update(Entity entity, Context context, AsyncHandler<Entity> handler) throws DataAdapterException {
        delegate.update(entity, context, handler);
    }

    @Override
    public void partialUpdate(Entity entity, Context context, AsyncHandler<Entity> handler) throws DataAdapterException {
        delegate.partialUpdate(entity, context, handler);
    }

    @Override
    public void delete(EntityMetadata entityMetadata, Key key, Context context, AsyncHandler<Entity> handler)
            throws DataAdapterException {
        delegate.delete(entityMetadata, key, context, handler);
    }

    @Override
    public void invokeService(ServiceMetadata serviceMetadata, ServiceInput serviceInput, Context context,
            Criteria criteria, AsyncHandler<ServiceOutput> handler) throws DataAdapterException {
        delegate.invokeService(serviceMetadata, serviceInput, context, criteria, handler);
    }

    @Override
    public void executeMicroservice(EntityMetadata entityMetadata, Entity entity, Context context,
            AsyncHandler<Object> handler) throws DataAdapterException {
        delegate.executeMicroservice(entityMetadata, entity, context, handler);
    }

    @Override
    public BinaryDataAdapter getBinaryAdapter() {
        return delegate.getBinaryAdapter();
    }

    @Override
    public RuntimeReconfigurationHandler getRuntimeReconfigurationHandler() {
        return delegate.getRuntimeReconfigurationHandler();
    }
}
