/*
 * Robolectric tests that pin the behaviour of AppHelpers: migrations and their clean-ups, EXIF
 * flips, closing with suppression, coroutine context and continuation helpers, class boxing,
 * manifest meta-data, collection sizing, HEIF rotation, window insets and reflection guards. Small
 * local classes play the part of a data store, migrations, a continuation and media tracks.
 */
package app.support

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Bundle
import androidx.datastore.core.DataMigration
import coroutines.DispatchedContinuation
import coroutines.InterceptableContinuation
import imaging.ImageMetadata
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.Reflection
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import migration.DataUpdater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AppHelpersTest {
    private class Store(var data: String) : DataUpdater<String> {
        override suspend fun updateData(transform: suspend (String) -> String): String = transform(data).also { data = it }
    }

    /**
     * Appends its suffix unless the data already ends with it. cleanUp records the suffix and then
     * throws failure when one is given.
     */
    private class Append(val suffix: String, val log: MutableList<String>, val failure: Throwable? = null) : DataMigration<String> {
        override suspend fun shouldMigrate(currentData: String) = !currentData.endsWith(suffix)
        override suspend fun migrate(currentData: String) = currentData + suffix
        override suspend fun cleanUp() {
            log.add(suffix)
            failure?.let { throw it }
        }
    }

    @Test
    fun runMigrationsAppliesInOrderThenCleansUp() = runBlocking {
        val log = ArrayList<String>()
        val store = Store("a")
        // Starting from "a", the first b gives "ab", the second b sees the suffix and is skipped,
        // and c gives "abc". Only applied migrations queue clean-ups, so the log is b, c.
        AppHelpers.runMigrations(listOf(Append("b", log), Append("b", log), Append("c", log)), store)
        assertEquals("abc", store.data)
        assertEquals(listOf("b", "c"), log)

        val first = IOException("first")
        val second = IllegalStateException("second")
        try {
            // Both clean-ups throw. The first exception is rethrown and the second is attached to
            // it as suppressed, which proves the second clean-up still ran.
            AppHelpers.runMigrations(listOf(Append("x", log, first), Append("y", log, second)), Store(""))
            fail()
        } catch (e: IOException) {
            assertSame(first, e)
            assertSame(second, e.suppressed.single())
        }

        log.clear()
        val broken = object : DataUpdater<String> {
            override suspend fun updateData(transform: suspend (String) -> String): String = throw IOException("disk")
        }
        try {
            // The update fails before the transform runs, so no migration applies and no clean-up
            // runs.
            AppHelpers.runMigrations(listOf(Append("z", log)), broken)
            fail()
        } catch (e: IOException) {
            assertTrue(log.isEmpty())
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun applyExifFlipMirrorsOnlyFlippedOrientations() {
        // A 2 by 3 bitmap with red only at the top-left pixel, so a mirror shows where that pixel
        // went.
        fun source() = Bitmap.createBitmap(2, 3, Bitmap.Config.ARGB_8888).apply { setPixel(0, 0, Color.RED) }
        // Orientations 2 and 7 move red to x = 1, a left-right mirror across width 2. Orientations
        // 4 and 5 move it to y = 2, a top-bottom mirror across height 3. The size stays 2 by 3 and
        // the input is recycled.
        for ((orientation, x, y) in listOf(Triple(2, 1, 0), Triple(7, 1, 0), Triple(4, 0, 2), Triple(5, 0, 2))) {
            val bitmap = source()
            val flipped = AppHelpers.applyExifFlip(bitmap, orientation)!!
            assertEquals(listOf(2, 3, Color.RED), listOf(flipped.width, flipped.height, flipped.getPixel(x, y)))
            assertTrue(bitmap.isRecycled)
        }
        // Other orientations return the very same bitmap; only 9 is logged as unknown.
        for (orientation in listOf(1, 3, 6, 8, 9)) {
            val bitmap = source()
            assertSame(bitmap, AppHelpers.applyExifFlip(bitmap, orientation))
        }
        assertEquals("Unknown EXIF orientation: 9", ShadowLog.getLogsForTag("ImageUtils").single().msg)
        assertEquals(null, AppHelpers.applyExifFlip(null, 2))
    }

    @Test
    fun closeFinallyPropagatesOrSuppresses() {
        val failing = Closeable { throw IOException("close") }
        try {
            AppHelpers.closeFinally(failing, null)
            fail()
        } catch (e: IOException) {
            assertEquals("close", e.message)
        }
        val cause = RuntimeException("cause")
        // With a cause, the close failure is added to it as suppressed and is not thrown. A null
        // closeable does nothing.
        AppHelpers.closeFinally(failing, cause)
        assertEquals("close", cause.suppressed.single().message)
        AppHelpers.closeFinally(null, cause)
    }

    @Test
    fun elementLookupAndMinusKeyFollowTheKey() {
        val name = CoroutineName("n")
        // A single element is its own context. Its own key returns it and minusKey gives the empty
        // context, while a foreign key gives null and leaves it unchanged.
        assertSame(name, AppHelpers.getElementForKey(name, CoroutineName))
        assertEquals(null, AppHelpers.getElementForKey(name, Job))
        assertSame(EmptyCoroutineContext, AppHelpers.minusKeyOf(name, CoroutineName))
        assertSame(name, AppHelpers.minusKeyOf(name, Job))
    }

    @Test
    fun javaObjectTypeBoxesPrimitives() {
        // Primitive int and boolean classes map to their wrapper types; a class that is not
        // primitive comes back unchanged.
        assertEquals(Integer::class.java, AppHelpers.javaObjectType(Reflection.getOrCreateKotlinClass(Int::class.javaPrimitiveType) as kotlin.jvm.internal.ClassReference))
        assertEquals(java.lang.Boolean::class.java, AppHelpers.javaObjectType(Reflection.getOrCreateKotlinClass(java.lang.Boolean.TYPE) as kotlin.jvm.internal.ClassReference))
        assertEquals(String::class.java, AppHelpers.javaObjectType(String::class as kotlin.jvm.internal.ClassReference))
    }

    /**
     * Records the thread it was resumed on and releases the latch, so the test can wait for that
     * resumption.
     */
    private class Recording(override val context: CoroutineContext, val latch: CountDownLatch = CountDownLatch(1)) : InterceptableContinuation() {
        var thread: String? = null
        override fun resumeWith(result: Result<Any?>) {
            thread = Thread.currentThread().name
            latch.countDown()
        }
    }

    @Test
    fun interceptedWrapsOnDispatcherAndCaches() {
        val dispatcher = Executors.newSingleThreadExecutor { Thread(it, "dispatcher") }.asCoroutineDispatcher()
        val continuation = Recording(dispatcher)
        // A context with a dispatcher yields a DispatchedContinuation, and a second call returns
        // the same cached wrapper.
        val wrapper = AppHelpers.intercepted(continuation)
        assertTrue(wrapper is DispatchedContinuation<*>)
        assertSame(wrapper, AppHelpers.intercepted(continuation))
        @Suppress("UNCHECKED_CAST")
        (wrapper as Continuation<Any?>).resumeWith(Result.success(1))
        // The resumption runs on the executor's thread named "dispatcher", so the test waits on
        // the latch before reading the recorded name.
        continuation.latch.await()
        assertEquals("dispatcher", continuation.thread)
        dispatcher.close()

        val plain = Recording(EmptyCoroutineContext)
        // Without a dispatcher the continuation is its own intercepted form and is cached as such.
        // A plain Continuation, which has no cache slot, comes back as it is.
        assertSame(plain, AppHelpers.intercepted(plain))
        assertSame(plain, plain.intercepted)
        val other = Continuation<Int>(EmptyCoroutineContext) {}
        assertSame(other, AppHelpers.intercepted(other))
    }

    @Test
    fun contentSizingFollowsMetaData() {
        val context = RuntimeEnvironment.getApplication()
        // Off by default; turned on once the application meta-data holds the flag as true.
        assertFalse(AppHelpers.isContentSizingEnabled(context))
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!.metaData =
            Bundle().apply { putBoolean("io.flutter.embedding.android.EnableContentSizing", true) }
        assertTrue(AppHelpers.isContentSizingEnabled(context))
    }

    @Test
    fun singletonListAndMapCapacity() {
        assertEquals(listOf("a"), AppHelpers.singletonListOf("a"))
        // Negative input stays as it is, 0 gives 1, 2 gives 3 and 12 gives 17, which fits size /
        // 0.75 + 1. 2^30 gives Int.MAX_VALUE.
        assertEquals(listOf(-1, 1, 3, 17, Int.MAX_VALUE), listOf(-1, 0, 2, 12, 1073741824).map { AppHelpers.mapCapacity(it) })
    }

    private fun track(mime: String, rotation: Int?) = MediaFormat().apply {
        setString(MediaFormat.KEY_MIME, mime)
        rotation?.let { setInteger("rotation-degrees", it) }
    }

    private fun extractor(path: String, vararg formats: MediaFormat) = MediaExtractor().apply {
        // Registers each format as a track of the shadow extractor under path before setDataSource
        // reads them.
        formats.forEach { ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), it, ByteArray(0)) }
        setDataSource(path)
    }

    @Test
    fun readHeifRotationUsesFirstImageTrack() {
        val rotated = ImageMetadata(4000, 3000)
        // The audio track is skipped and the first image track wins. Its 90-degree rotation swaps
        // the shown size to 3000 by 4000.
        AppHelpers.readHeifRotation(rotated, extractor("rotated", track("audio/aac", 0), track("image/heic", 90), track("image/heic", 0)))
        assertEquals(listOf(3000, 4000, 90), listOf(rotated.width, rotated.height, rotated.rotationDegrees))
        val upright = ImageMetadata(4000, 3000)
        // An image track without a rotation gives rotation 0 and the unswapped source size.
        AppHelpers.readHeifRotation(upright, extractor("upright", track("image/heic", null)))
        assertEquals(listOf(4000, 3000, 0), listOf(upright.width, upright.height, upright.rotationDegrees))

        val none = ImageMetadata(4000, 3000)
        // No image track, and then a rotation stored as a string, both leave the metadata at zero.
        // Across the whole test exactly one log line is written under that tag.
        AppHelpers.readHeifRotation(none, extractor("none", track("video/hevc", 90)))
        val unreadable = track("image/heic", null).apply { setString("rotation-degrees", "90") }
        AppHelpers.readHeifRotation(none, extractor("unreadable", unreadable))
        assertEquals(listOf(0, 0, 0), listOf(none.width, none.height, none.rotationDegrees))
        assertEquals(1, ShadowLog.getLogsForTag("MediaMetadataReader").size)
    }

    @Test
    fun setDecorFitsSystemWindowsSetsWindow() {
        val window = Robolectric.buildActivity(android.app.Activity::class.java).setup().get().window
        AppHelpers.setDecorFitsSystemWindows(window, false)
        assertFalse(window.decorFitsSystemWindows())
        AppHelpers.setDecorFitsSystemWindows(window, true)
        assertTrue(window.decorFitsSystemWindows())
    }

    @Test
    fun guardReflectionLogsAndCatchesLookupFailures() {
        // The block's value is returned. A false result logs the name; true logs nothing.
        assertTrue(AppHelpers.guardReflection("ok") { true })
        assertFalse(AppHelpers.guardReflection("false") { false })
        // ClassNotFoundException and NoSuchMethodException are caught, logged with their prefix
        // and turned into false.
        assertFalse(AppHelpers.guardReflection("class") { throw ClassNotFoundException() })
        assertFalse(AppHelpers.guardReflection("method") { throw NoSuchMethodException() })
        assertEquals(listOf("false", "ClassNotFound: class", "NoSuchMethod: method"), ShadowLog.getLogsForTag("ReflectionGuard").map { it.msg })
        try {
            // Any other exception passes through uncaught.
            AppHelpers.guardReflection("other") { throw IllegalStateException() }
            fail()
        } catch (expected: IllegalStateException) {
        }
    }
}
