/*
 * Returns single-element iterators over directly constructed Android coroutine providers, one for
 * exception pre-handlers and one for main dispatcher factories, so callers receive them without a
 * service lookup.
 */
package unnamed;

import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.internal.MainDispatcherFactory;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceConfigurationError;

import kotlinx.coroutines.android.AndroidDispatcherFactory;
import kotlinx.coroutines.android.AndroidExceptionPreHandler;

public final class ServiceLoaders {

    public static Iterator exceptionPreHandlers() {
        try {
            return Arrays.<CoroutineExceptionHandler>asList(
                    new AndroidExceptionPreHandler()
            ).iterator();
        } catch (Throwable e) {
            // Any construction failure, including errors, is rethrown as ServiceConfigurationError
            // with the same message, the error type ServiceLoader iteration raises.
            throw new ServiceConfigurationError(e.getMessage(), e);
        }
    }

    public static Iterator dispatcherFactories() {
        try {
            return Arrays.<MainDispatcherFactory>asList(
                    new AndroidDispatcherFactory()
            ).iterator();
        } catch (Throwable e) {
            // Wraps failures the same way as exceptionPreHandlers.
            throw new ServiceConfigurationError(e.getMessage(), e);
        }
    }
}
