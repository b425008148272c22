// Stand-in for the XMPP server's API: creates beans, registers the children of a bean, fills their
// config fields, injects them by type, then initializes and notifies them.
package telnolor.kernel.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Initializable;
import telnolor.kernel.beans.Inject;
import telnolor.kernel.beans.RegistrarBean;
import telnolor.kernel.beans.UnregisterAware;
import telnolor.kernel.beans.config.ConfigField;
import telnolor.kernel.beans.config.ConfigurationChangedAware;

public class Kernel {

	private static List<Class<?>> annotatedBeans;

	private final String name;
	private final Kernel parent;
	private final Map<String, String> config;
	private final Map<String, Class<?>> definitions = new LinkedHashMap<>();
	private final Map<String, Object> beans = new LinkedHashMap<>();
	private final List<Kernel> children = new ArrayList<>();

	public Kernel(String name, Kernel parent, Map<String, String> config) {
		this.name = name;
		this.parent = parent;
		this.config = config;
	}

	public String getName() {
		return name;
	}

	public BeanConfigBuilder registerBean(Class<?> cls) {
		return new BeanConfigBuilder(cls);
	}

	public void registerInstance(String beanName, Object bean) {
		beans.put(beanName, bean);
	}

	public List<Object> getBeans() {
		return new ArrayList<>(beans.values());
	}

	/** Every bean of the type here and in the parent kernels, the nearest first. */
	public <T> List<T> getInstances(Class<T> type) {
		List<T> result = beans.values().stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
		if (parent != null) {
			result.addAll(parent.getInstances(type));
		}
		return result;
	}

	private String path(String beanName) {
		return name == null ? beanName : name + "/" + beanName;
	}

	private static synchronized List<Class<?>> annotatedBeans() {
		if (annotatedBeans == null) {
			try (ScanResult scan = new ClassGraph().enableClassInfo().enableAnnotationInfo().acceptPackages("telnolor").scan()) {
				annotatedBeans = scan.getClassesWithAnnotation(Bean.class.getName()).loadClasses();
			}
		}
		return annotatedBeans;
	}

	/** Registers the classes whose {@code @Bean} names the given class (or one of its supertypes) as parent. */
	public void registerChildrenOf(Class<?> parentClass) {
		for (Class<?> cls : annotatedBeans()) {
			Bean bean = cls.getAnnotation(Bean.class);
			if (bean.parent() != void.class && bean.parent().isAssignableFrom(parentClass) &&
					Boolean.parseBoolean(config.getOrDefault(path(bean.name()) + "/active", String.valueOf(bean.active())))) {
				definitions.put(bean.name(), cls);
			}
		}
	}

	public void start() {
		List<Map.Entry<Object, String>> created = new ArrayList<>();
		definitions.forEach((beanName, cls) -> {
			try {
				Object bean = cls.getDeclaredConstructor().newInstance();
				beans.put(beanName, bean);
				created.add(Map.entry(bean, beanName));
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException("Could not create bean " + beanName, e);
			}
		});
		Map<Object, List<String>> changed = new LinkedHashMap<>();
		for (Map.Entry<Object, String> entry : created) {
			changed.put(entry.getKey(), configure(entry.getValue(), entry.getKey()));
		}
		for (Map.Entry<Object, String> entry : created) {
			inject(entry.getKey());
		}
		for (Map.Entry<Object, String> entry : created) {
			Object bean = entry.getKey();
			if (bean instanceof Initializable) {
				((Initializable) bean).initialize();
			}
			if (bean instanceof ConfigurationChangedAware) {
				((ConfigurationChangedAware) bean).beanConfigurationChanged(changed.get(bean));
			}
			if (bean instanceof RegistrarBean) {
				Kernel child = new Kernel(path(entry.getValue()), this, config);
				child.registerInstance(entry.getValue(), bean);
				((RegistrarBean) bean).register(child);
				child.registerChildrenOf(bean.getClass());
				children.add(child);
				child.start();
			}
		}
	}

	public void stop() {
		children.forEach(Kernel::stop);
		List<Object> list = new ArrayList<>(beans.values());
		Collections.reverse(list);
		for (Object bean : list) {
			if (bean instanceof UnregisterAware && definitions.containsValue(bean.getClass())) {
				((UnregisterAware) bean).beforeUnregister();
			}
		}
	}

	private static List<Field> fields(Class<?> cls) {
		List<Field> fields = new ArrayList<>();
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers())) {
					fields.add(field);
				}
			}
		}
		return fields;
	}

	private List<String> configure(String beanName, Object bean) {
		List<String> changed = new ArrayList<>();
		for (Field field : fields(bean.getClass())) {
			ConfigField annotation = field.getAnnotation(ConfigField.class);
			if (annotation == null) {
				continue;
			}
			String value = config.get(path(beanName) + "/" + field.getName());
			if (value == null && !annotation.alias().isEmpty()) {
				value = config.get(path(beanName) + "/" + annotation.alias());
			}
			if (value != null) {
				set(bean, field, convert(field.getType(), value));
				changed.add(field.getName());
			}
		}
		return changed;
	}

	private static Object convert(Class<?> type, String value) {
		if (type == boolean.class || type == Boolean.class) {
			return Boolean.parseBoolean(value);
		} else if (type == int.class || type == Integer.class) {
			return Integer.parseInt(value);
		} else if (type == long.class || type == Long.class) {
			return Long.parseLong(value);
		} else if (type == String[].class) {
			return value.isEmpty() ? new String[0] : value.split("\\s*,\\s*");
		}
		return value;
	}

	private void inject(Object bean) {
		for (Field field : fields(bean.getClass())) {
			Inject annotation = field.getAnnotation(Inject.class);
			if (annotation == null) {
				continue;
			}
			Object value;
			if (List.class.isAssignableFrom(field.getType())) {
				Class<?> type = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
				value = getInstances(type).stream().filter(b -> b != bean).collect(Collectors.toList());
			} else {
				value = getInstances(field.getType()).stream().filter(b -> b != bean).findFirst().orElse(null);
				if (value == null && !annotation.nullAllowed()) {
					throw new IllegalStateException("No bean of " + field.getType() + " for " + bean.getClass());
				}
			}
			set(bean, field, value);
		}
	}

	/** A public setter named after the field is called where one exists. */
	private static void set(Object bean, Field field, Object value) {
		String setter = "set" + Character.toUpperCase(field.getName().charAt(0)) + field.getName().substring(1);
		try {
			for (Method method : bean.getClass().getMethods()) {
				if (method.getName().equals(setter) && method.getParameterCount() == 1 &&
						method.getParameterTypes()[0].isAssignableFrom(field.getType())) {
					method.invoke(bean, value);
					return;
				}
			}
			field.setAccessible(true);
			field.set(bean, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Could not set " + field, e);
		}
	}

	public class BeanConfigBuilder {

		private final Class<?> cls;
		private String beanName;

		private BeanConfigBuilder(Class<?> cls) {
			this.cls = cls;
			Bean bean = cls.getAnnotation(Bean.class);
			this.beanName = bean == null ? cls.getSimpleName() : bean.name();
		}

		public BeanConfigBuilder setName(String beanName) {
			this.beanName = beanName;
			return this;
		}

		public void exec() {
			definitions.put(beanName, cls);
		}
	}
}
