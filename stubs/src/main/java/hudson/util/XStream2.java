// Stand-in for Jenkins core's hudson.util.XStream2: XStream as Jenkins configures it for its XML files
// (any type allowed, unknown elements skipped, legacy names read through compatibility aliases).
package hudson.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;
import com.thoughtworks.xstream.converters.collections.CollectionConverter;
import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.mapper.MapperWrapper;
import com.thoughtworks.xstream.security.AnyTypePermission;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class XStream2 extends XStream {
    private final Map<String, Class<?>> compatibilityAliases = new ConcurrentHashMap<>();

    public XStream2() {
        addPermission(AnyTypePermission.ANY);
        ignoreUnknownElements();
        registerConverter(new CollectionConverter(getMapper(), CopyOnWriteArrayList.class));
        registerConverter(new CollectionConverter(getMapper(), DescribableList.class));
        registerConverter(new AssociatedConverter());
        registerConverter(new AbstractSingleValueConverter() {
            @Override
            public boolean canConvert(Class type) {
                return type == Secret.class;
            }

            @Override
            public String toString(Object secret) {
                return ((Secret) secret).getEncryptedValue();
            }

            @Override
            public Object fromString(String data) {
                return Secret.fromString(data);
            }
        });
    }

    /** Converts a type with the Converter nested in it as ConverterImpl, as Jenkins does. */
    private final class AssociatedConverter implements Converter {
        private final Map<Class<?>, Optional<Converter>> converters = new ConcurrentHashMap<>();

        private Converter find(Class<?> type) {
            return type == null ? null : converters.computeIfAbsent(type, t -> {
                for (Class<?> c : t.getDeclaredClasses()) {
                    if (c.getSimpleName().equals("ConverterImpl") && Converter.class.isAssignableFrom(c)) {
                        try {
                            try {
                                // Only an XStream2 or no-argument constructor is tried here,
                                // unlike Jenkins, which also builds a ConverterImpl taking XStream
                                // or Mapper.
                                return Optional.of((Converter) c.getConstructor(XStream2.class).newInstance(XStream2.this));
                            } catch (NoSuchMethodException e) {
                                return Optional.of((Converter) c.getConstructor().newInstance());
                            }
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
                return Optional.empty();
            }).orElse(null);
        }

        @Override
        public boolean canConvert(Class type) {
            Converter c = find(type);
            return c != null && c.canConvert(type);
        }

        @Override
        public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
            find(source.getClass()).marshal(source, writer, context);
        }

        @Override
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            return find(context.getRequiredType()).unmarshal(reader, context);
        }
    }

    /** Reads elements named by the old name as the class; writing keeps the class's own name. */
    public void addCompatibilityAlias(String oldClassName, Class<?> newClass) {
        compatibilityAliases.put(oldClassName, newClass);
    }

    @Override
    protected MapperWrapper wrapMapper(MapperWrapper next) {
        return new MapperWrapper(next) {
            @Override
            public Class realClass(String elementName) {
                Class<?> alias = compatibilityAliases == null ? null : compatibilityAliases.get(elementName);
                return alias != null ? alias : super.realClass(elementName);
            }
        };
    }

    public Mapper mapper() {
        return getMapper();
    }
}
