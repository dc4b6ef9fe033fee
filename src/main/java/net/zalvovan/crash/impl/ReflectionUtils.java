/*
 * Reflection helpers that find declared fields and methods, make them accessible and read field
 * values, logging and returning null on the failures they catch.
 */
package net.zalvovan.crash.impl;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

class ReflectionUtils {

	/**
	 * Returns null for a null field or a failed read; for a static field the object argument is
	 * ignored.
	 */
	static Object getFieldValue(Field field, Object object) {
		if (field == null)
			return null;

		Object value = null;

		field.setAccessible(true);

		try {
			value = field.get(object);
		} catch (IllegalAccessException | IllegalArgumentException e) {
			CrashLogger.logError("IllegalAccessException Occurred ReflectionUtils.getObjectByFiled. Error Message : " + e.getMessage());
		}

		return value;
	}

	static Field findFieldByType(Class<?> object, Class<?> type) {
		Field field = null;

		// Searches only fields declared on this class, in unspecified order, so among several
		// matches any one may be returned.
		for (final Field temp : object.getDeclaredFields()) {
			if (type.isAssignableFrom(temp.getType())) {
				field = temp;
				break;
			}
		}

		if (field != null)
			field.setAccessible(true);

		return field;
	}

	static Method findMethod(Class<?> object, String name, Class<?>... parameterTypes) {
		Method method = null;

		if (object == null || TextUtils.isEmpty(name))
			return null;

		// Null matches the first declared method by name alone; omitted varargs arrive as an empty
		// array and look up a no-argument method.
		if (parameterTypes == null) {
			for (final Method temp : object.getDeclaredMethods()) {
				if (temp.getName().equals(name)) {
					temp.setAccessible(true);
					return temp;
				}
			}
		} else {
			try {
				method = object.getDeclaredMethod(name, parameterTypes);
			} catch (NoSuchMethodException e) {
				CrashLogger.logError("NoSuchMethodException Occurred ReflectionUtils.getMethod. Error Message : " + e.getMessage());
			}

			if (method != null) {
				method.setAccessible(true);
				return method;
			}
		}

		return null;
	}

	static boolean isComponentEnabled(CrashComponent componentBase) {
		if (componentBase != null && componentBase.isEnabled())
			return true;
		return false;
	}
}
