/*
 * Calls a private method of the app by name and argument count, as the native engine does.
 */

package org.norvibex.manager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class Hooks {
  static Object call(Object target, String name, Object... arguments) throws Exception {
    for (Method method : target.getClass().getDeclaredMethods()) {
      if (!method.getName().equals(name) || method.getParameterCount() != arguments.length) continue;
      method.setAccessible(true);
      try {
        return method.invoke(target, arguments);
      } catch (InvocationTargetException failure) {
        throw (Exception) failure.getCause();
      }
    }
    throw new NoSuchMethodException(name);
  }
}
