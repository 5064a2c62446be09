package com.raltetix.webcomp.utils;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Collection;

import org.apache.commons.lang.ClassUtils;

/**
 * Reads and writes JavaBean properties by name.
 */
public final class ObjectUtils {

	private ObjectUtils() {
	}

	/**
	 * Returns a property of bean; a dotted name walks nested beans, a null on the way gives null.
	 */
	public static Object getProperty(String property, Object bean) throws Exception {
		Object value = bean;
		String[] names = property.split("\\.");
		for (int i = 0; i < names.length && value != null; i++) {
			Method getter = getDescriptor(value.getClass(), names[i]).getReadMethod();
			if (getter == null)
				throw new NoSuchMethodException("No getter for " + names[i] + " in " + value.getClass().getName());
			value = getter.invoke(value);
		}
		return value;
	}

	/**
	 * Sets a property of bean from its text, converted to the setter's type through its valueOf(String).
	 */
	public static void setProperty(String property, Object bean, String text) throws Exception {
		Method setter = getDescriptor(bean.getClass(), property).getWriteMethod();
		if (setter == null)
			throw new NoSuchMethodException("No setter for " + property + " in " + bean.getClass().getName());
		Class type = ClassUtils.primitiveToWrapper(setter.getParameterTypes()[0]);
		Object value = text;
		if (text != null && !type.isInstance(text))
			value = type.getMethod("valueOf", String.class).invoke(null, text.trim());
		setter.invoke(bean, value);
	}

	/**
	 * Turns null, an array, a collection or a comma separated string into an array of strings.
	 */
	public static String[] toStringArray(Object value) {
		Object[] values;
		if (value == null)
			values = new Object[0];
		else if (value instanceof Object[])
			values = (Object[]) value;
		else if (value instanceof Collection)
			values = ((Collection) value).toArray();
		else
			values = value.toString().split("\\s*,\\s*");
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = String.valueOf(values[i]);
		return values.length == 1 && result[0].length() == 0 ? new String[0] : result;
	}

	private static PropertyDescriptor getDescriptor(Class type, String property) throws IntrospectionException, NoSuchFieldException {
		PropertyDescriptor[] descriptors = Introspector.getBeanInfo(type).getPropertyDescriptors();
		for (int i = 0; i < descriptors.length; i++) {
			if (descriptors[i].getName().equals(property))
				return descriptors[i];
		}
		throw new NoSuchFieldException("No property " + property + " in " + type.getName());
	}
}
