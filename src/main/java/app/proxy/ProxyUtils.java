/*
 * Builds dynamic interface proxies that forward each call to a target object by reflection.
 * newHandler wraps the target, createProxy binds the handler to the interface, and a null at
 * either step yields a null proxy. isFlagEnabled is a separate check on string flags.
 */
package app.proxy;

import android.os.Build;

import androidx.annotation.NonNull;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;

/**
 * Utility helpers for generating dynamic proxies that forward calls by
 * resolving methods reflectively at runtime.
 */
public class ProxyUtils {

    private static final class ForwardingHandler implements InvocationHandler {
        private final Object target;

        public ForwardingHandler(@NonNull Object target) {
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            ClassLoader loader = this.target.getClass().getClassLoader();
            try {
                Method resolved = resolveMethod(method, loader);
                return resolved.invoke(this.target, args);
            } catch (InvocationTargetException nested) {
                // The exception is unwrapped so callers see what the target threw, not the
                // reflection wrapper.
                throw nested.getTargetException();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Reflection failed for method " + method, e);
            }
        }
    }

    public static <T> T createProxy(@NonNull Class<T> iface, InvocationHandler handler) {
        if (handler == null) {
            return null;
        }
        Class<?>[] interfaces = new Class<?>[] { iface };
        // The proxy class is defined in the class loader of ProxyUtils, so iface must be visible
        // from that loader.
        return iface.cast(Proxy.newProxyInstance(ProxyUtils.class.getClassLoader(), interfaces, handler));
    }

    public static boolean isFlagEnabled(Collection<String> flags, String flag) {
        final boolean enabled = flags.contains(flag);
        // With flags {"beta:dev"}, asking for "beta" is true only when Build.TYPE is eng or
        // userdebug; an exact "beta" entry counts on any build.
        return enabled || (isDebugBuild() && flags.contains(new StringBuilder().append(flag).append(":dev").toString()));
    }

    public static InvocationHandler newHandler(Object target) {
        return (target == null) ? null : new ForwardingHandler(target);
    }

    @SuppressWarnings({"JavaReflectionMemberAccess"})
    public static Method resolveMethod(Method method, ClassLoader loader) throws ClassNotFoundException, NoSuchMethodException {
        Class<?> klazz = method.getDeclaringClass();
        Class<?> resolved = Class.forName(klazz.getName(), true, loader);
        Class<?>[] parameterTypes = method.getParameterTypes();
        // Resolution runs on every call against the target's loader. getDeclaredMethod finds only
        // methods declared on that exact class, not inherited ones, and forName with true runs the
        // class's static initializers.
        return resolved.getDeclaredMethod(method.getName(), parameterTypes);
    }

    private static boolean isDebugBuild() {
        String buildType = Build.TYPE;
        return "eng".equals(buildType) || "userdebug".equals(buildType);
    }
}
