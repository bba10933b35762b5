/*
 * Checks that ServiceLoaders yields exactly one dispatcher factory, the Android main one, and that
 * its first exception pre-handler is the Android one.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Test

class ServiceLoadersTest {
    @Test
    fun providesAndroidMainDispatcherFactoryAndExceptionPreHandler() {
        val factories = ServiceLoaders.dispatcherFactories()
        assertEquals("kotlinx.coroutines.android.AndroidDispatcherFactory", factories.next()!!.javaClass.name)
        assertEquals(false, factories.hasNext())
        assertEquals("kotlinx.coroutines.android.AndroidExceptionPreHandler",
            ServiceLoaders.exceptionPreHandlers().next()!!.javaClass.name)
    }
}
