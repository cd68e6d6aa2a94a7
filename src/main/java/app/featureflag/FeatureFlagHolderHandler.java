/*
 * Forwards each call made on a dynamic proxy to a wrapped delegate. invoke finds the called
 * method's declaring interface by name in the delegate's class loader, then finds the method there
 * by name and parameter types, and calls it on the delegate. Because of this, the proxy's
 * interface and the delegate's can come from different class loaders. equals and hashCode defer to
 * the delegate.
 */
package app.featureflag;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.chromium.support_lib_boundary.FeatureFlagHolderBoundaryInterface;

/**
 * Wraps a FeatureFlagHolderBoundaryInterface object in an InvocationHandler and forwards each call
 * to the same-named method resolved through the delegate's class loader.
 */
public final class FeatureFlagHolderHandler implements InvocationHandler {
    public final FeatureFlagHolderBoundaryInterface mDelegate;
    
    public FeatureFlagHolderHandler(FeatureFlagHolderBoundaryInterface delegate) {
        this.mDelegate = delegate;
    }
    
    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object objectToInvoke = null;
        try {
            Method declaredMethod;
            // The class is initialized (true) during the lookup. If the delegate's loader lacks
            // this name, ClassNotFoundException is reported below as a RuntimeException.
            Class cls = Class.forName(method.getDeclaringClass().getName(), true, this.mDelegate.getClass().getClassLoader());
            Class[] parameterTypes = method.getParameterTypes();
            String name = method.getName();
            declaredMethod = cls.getDeclaredMethod(name, parameterTypes);
            objectToInvoke = this.mDelegate;
            return declaredMethod.invoke(objectToInvoke, args);
        } catch (InvocationTargetException e) {
            // Rethrows what the delegate itself threw, not the reflection wrapper, so callers see
            // the same exception as a direct call.
            throw e.getTargetException();
        } catch (ReflectiveOperationException e1) {
            String valueOf = String.valueOf(method);
            StringBuilder sb = new StringBuilder(valueOf.length() + 31);
            sb.append("Reflection failed for method ");
            sb.append(valueOf);
            throw new RuntimeException(sb.toString(), e1);
        }
    }
    
    @Override
    public final boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (other instanceof FeatureFlagHolderHandler) {
            return this.mDelegate.equals(((FeatureFlagHolderHandler) other).mDelegate);
        }
        // A handler also compares equal to its bare delegate, since any non-handler is compared
        // with the delegate directly.
        return this.mDelegate.equals(other);
    }
    
    @Override
    public final int hashCode() {
        return this.mDelegate.hashCode();
    }
}
