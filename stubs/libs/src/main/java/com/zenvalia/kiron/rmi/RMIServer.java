// Stand-in for the maker's Kiron library: the callee side of remote calls in this JVM: exported
// objects by id, method dispatch and the invoker host of the running call.
package com.zenvalia.kiron.rmi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;

import com.zenvalia.kiron.Peer;

public class RMIServer {
  private static ThreadLocal invokerHost = new ThreadLocal();
  private static Hashtable exported = new Hashtable();
  private static int lastId = 0;

  /** @return the KIP of the peer whose call is running, else this peer's */
  public static String getInvokerHost() {
    String host = (String) invokerHost.get();
    return host != null ? host : Peer.getKip();
  }

  static synchronized int export(Object object) {
    exported.put(new Integer(++lastId), object);
    return lastId;
  }

  static void unexport(int reference) {
    exported.remove(new Integer(reference));
  }

  static Object invoke(String invoker, String destination, String className, int reference, String methodName,
      Object[] params, Class resultType) throws Throwable {
    Object target = null;
    Class type;
    if (reference == -1) {
      type = Class.forName(className);
    }
    else {
      target = exported.get(new Integer(reference));
      if (target == null) {
        throw new IllegalStateException("No object exported under " + reference);
      }
      type = target.getClass();
    }
    Method method = findMethod(type, methodName, params, target == null);
    Class[] types = method.getParameterTypes();
    Object[] args = new Object[types.length];
    for (int i = 0; i < args.length; i++) {
      args[i] = params[i];
      if (params[i] instanceof RemoteObject && RemoteObjectProxy.class.isAssignableFrom(types[i])) {
        args[i] = types[i].getConstructor(new Class[] {RMIClient.class, Integer.TYPE})
            .newInstance(new Object[] {new RMIClient(destination, invoker), new Integer(export(params[i]))});
      }
    }
    Object previous = invokerHost.get();
    invokerHost.set(invoker);
    Object result;
    try {
      result = method.invoke(target, args);
    }
    catch (InvocationTargetException e) {
      throw e.getCause();
    }
    finally {
      invokerHost.set(previous);
    }
    if (result instanceof RemoteObject && resultType != null && RemoteObjectProxy.class.isAssignableFrom(resultType)) {
      result = resultType.getConstructor(new Class[] {RMIClient.class, Integer.TYPE})
          .newInstance(new Object[] {new RMIClient(invoker, destination), new Integer(export(result))});
    }
    return result;
  }

  private static Method findMethod(Class type, String name, Object[] params, boolean isStatic) throws NoSuchMethodException {
    Method[] methods = type.getMethods();
    for (int i = 0; i < methods.length; i++) {
      Method method = methods[i];
      if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers()) == isStatic
          && accepts(method.getParameterTypes(), params)) {
        return method;
      }
    }
    throw new NoSuchMethodException(type.getName() + "." + name + " with " + params.length + " arguments");
  }

  private static boolean accepts(Class[] types, Object[] params) {
    if (types.length != params.length) {
      return false;
    }
    for (int i = 0; i < types.length; i++) {
      Class t = types[i];
      Object p = params[i];
      if (p == null ? t.isPrimitive() : !(box(t).isInstance(p)
          || (p instanceof RemoteObject && RemoteObjectProxy.class.isAssignableFrom(t)))) {
        return false;
      }
    }
    return true;
  }

  private static Class box(Class t) {
    if (!t.isPrimitive()) return t;
    if (t == Boolean.TYPE) return Boolean.class;
    if (t == Integer.TYPE) return Integer.class;
    if (t == Long.TYPE) return Long.class;
    if (t == Double.TYPE) return Double.class;
    if (t == Float.TYPE) return Float.class;
    if (t == Short.TYPE) return Short.class;
    if (t == Byte.TYPE) return Byte.class;
    return Character.class;
  }
}
