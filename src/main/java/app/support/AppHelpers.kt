/*
 * Static helpers for an Android app that embeds Flutter. They cover data migration with clean-up,
 * bitmap flips by EXIF orientation, coroutine context and continuation plumbing, manifest flags,
 * HEIF sizing, a platform channel, window insets, and the status notification and home-screen
 * widget. The helpers share no state; each works only on what it is passed, plus the app's shared
 * preferences for the widget. Subclasses supply an enabled switch through the two instance methods
 * at the end.
 */
package app.support

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.MediaExtractor
import android.os.Build
import android.text.format.DateUtils
import android.util.Log
import android.view.Window
import android.widget.RemoteViews
import com.autoscout.lab.MainActivity
import com.autoscout.lab.R
import channel.MethodChannel
import compat.NotificationBuilders
import coroutines.DispatchedContinuation
import coroutines.InterceptableContinuation
import engine.FlutterEngine
import imaging.ImageMetadata
import flutter.platform.PlatformCallHandler
import kotlinx.coroutines.CoroutineDispatcher
import messaging.DefaultCodec
import migration.DataUpdater
import migration.MigrationTransform
import platform.SecretsTarget
import java.io.Closeable
import java.util.Collections
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.ClassReference

abstract class AppHelpers {

    companion object {

        // Applies the data migrations, then runs every collected clean-up; clean-up
        // failures are gathered and the first one is rethrown with the rest suppressed.
        @JvmStatic
        suspend fun <T> runMigrations(migrations: List<*>, api: DataUpdater<T>) {
            // The list is handed to the transform and read only after updateData returns; if
            // updateData throws, no clean-up runs.
            val cleanUps = ArrayList<suspend () -> Unit>()
            api.updateData(MigrationTransform(migrations, cleanUps, null))
            var cleanUpFailure: Throwable? = null
            // Every clean-up runs even after one fails, so a single failure cannot skip the rest.
            for (cleanUp in cleanUps) {
                try {
                    cleanUp()
                } catch (e: Throwable) {
                    val failure = cleanUpFailure
                    if (failure == null) {
                        cleanUpFailure = e
                    } else {
                        failure.addSuppressed(e)
                    }
                }
            }
            val failure = cleanUpFailure
            if (failure != null) {
                throw failure
            }
        }

        // Only the mirrored EXIF orientations are handled here; the others are returned unchanged.
        @JvmStatic
        fun applyExifFlip(bitmap: Bitmap?, orientation: Int): Bitmap? {
            if (bitmap != null) {
                when (orientation) {
                    1, 3, 6, 8 -> {}
                    2, 4, 5, 7 -> {
                        val width = bitmap.width
                        val height = bitmap.height
                        val matrix = Matrix()
                        when (orientation) {
                            // 2 and 7 are mirrored left to right and 4 and 5 top to bottom, each
                            // about the bitmap's centre, so the output keeps the same width and
                            // height.
                            2, 7 -> matrix.setScale(-1.0f, 1.0f, width / 2.0f, height / 2.0f)
                            4, 5 -> matrix.setScale(1.0f, -1.0f, width / 2.0f, height / 2.0f)
                            else -> return bitmap
                        }
                        val flipped = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true)
                        // createBitmap may return the source itself, so the source is recycled
                        // only when a new bitmap came back; otherwise the returned bitmap would be
                        // unusable.
                        if (flipped != bitmap) {
                            bitmap.recycle()
                        }
                        return flipped
                    }
                    else -> {
                        Log.e("ImageUtils", "Unknown EXIF orientation: $orientation")
                        return bitmap
                    }
                }
            }
            return bitmap
        }

        /**
         * When there is no pending cause, a failure from close propagates to the caller. When
         * there is one, that failure is attached to the cause as suppressed and nothing is thrown
         * here, so the caller can rethrow the original error.
         */
        @JvmStatic
        fun closeFinally(closeable: Closeable?, cause: Throwable?) {
            if (closeable != null) {
                if (cause == null) {
                    closeable.close()
                    return
                }
                try {
                    closeable.close()
                } catch (closeException: Throwable) {
                    cause.addSuppressed(closeException)
                }
            }
        }

        /**
         * Lookup for a context made of one element: it matches only when the element's own key is
         * asked for.
         */
        @JvmStatic
        fun getElementForKey(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext.Element? {
            if (element.key == key) {
                return element
            }
            return null
        }

        // Maps a primitive class to its boxed counterpart.
        @JvmStatic
        fun javaObjectType(kClass: ClassReference): Class<*> {
            // Non-primitive classes fall through to the final return unchanged, so a class that is
            // already boxed maps to itself.
            val type: Class<*> = kClass.jClass
            if (type.isPrimitive) {
                when (type.name) {
                    "double" -> return java.lang.Double::class.java
                    "int" -> return java.lang.Integer::class.java
                    "byte" -> return java.lang.Byte::class.java
                    "char" -> return java.lang.Character::class.java
                    "long" -> return java.lang.Long::class.java
                    "void" -> return java.lang.Void::class.java
                    "boolean" -> return java.lang.Boolean::class.java
                    "float" -> return java.lang.Float::class.java
                    "short" -> return java.lang.Short::class.java
                }
            }
            return type
        }

        // Returns the cached intercepted continuation, creating and caching it on first use.
        @JvmStatic
        fun intercepted(continuation: Continuation<*>): Continuation<*> {
            val impl = continuation as? InterceptableContinuation
            if (impl != null) {
                // The result is stored on the continuation, so later calls skip the context lookup
                // and return the same object.
                val cached = impl.intercepted
                if (cached == null) {
                    val dispatcher = impl.context[ContinuationInterceptor] as CoroutineDispatcher?
                    val result: Continuation<*> = if (dispatcher != null) {
                        DispatchedContinuation(dispatcher, impl)
                    } else {
                        impl
                    }
                    impl.intercepted = result
                    return result
                }
                return cached
            }
            return continuation
        }

        /**
         * Reads a boolean from the application's manifest meta-data. A missing package, a missing
         * meta-data bundle or a missing key all yield false.
         */
        @JvmStatic
        fun isContentSizingEnabled(context: Context): Boolean {
            val appContext = context.applicationContext
            val metadata: android.os.Bundle? = try {
                val ai = appContext.packageManager
                    .getApplicationInfo(appContext.packageName, PackageManager.GET_META_DATA)
                ai.metaData
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e("ContentSizingFlag", "Could not get metadata", e)
                null
            }

            return metadata?.getBoolean(
                "io.flutter.embedding.android.EnableContentSizing",
                false,
            ) ?: false
        }

        /**
         * The list is immutable and always has size one, even when the element is null.
         */
        @JvmStatic
        fun singletonListOf(element: Any?): List<Any?> {
            return Collections.singletonList(element)
        }

        // Hash map capacity that holds the expected number of entries at a 0.75 load factor.
        @JvmStatic
        fun mapCapacity(expectedSize: Int): Int {
            // Negative sizes are passed through unchanged for the map constructor to handle.
            if (expectedSize < 0) {
                return expectedSize
            }
            // Sizes 0, 1 and 2 get one spare slot, giving capacities 1, 2 and 3.
            if (expectedSize < 3) {
                return expectedSize + 1
            }
            if (expectedSize < 1073741824) {
                // For example, 12 gives 12 / 0.75 + 1 = 17, so 12 entries stay below the resize
                // threshold.
                return (expectedSize / 0.75f + 1.0f).toInt()
            }
            // From 2^30 upward the division would pass the largest power-of-two table, so the
            // maximum int is returned.
            return Int.MAX_VALUE
        }

        /**
         * Removing the element's own key leaves an empty context; any other key leaves the element
         * as it is.
         */
        @JvmStatic
        fun minusKeyOf(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext {
            return if (element.key == key) EmptyCoroutineContext else element
        }

        // Reads the rotation of the first image track and stores the oriented size.
        @JvmStatic
        fun readHeifRotation(metadata: ImageMetadata, extractor: MediaExtractor) {
            try {
                val trackCount = extractor.trackCount
                var rotation = 0
                // Only the first track whose mime starts with image/ is used; later tracks are
                // never read.
                for (track in 0 until trackCount) {
                    val format = extractor.getTrackFormat(track)
                    val mime = format.getString("mime")
                    if (mime != null && mime.startsWith("image/")) {
                        if (format.containsKey("rotation-degrees")) {
                            rotation = format.getInteger("rotation-degrees")
                        }
                        // The dimensions start out swapped and are swapped back unless the
                        // rotation is a quarter turn. For example, a 4000x3000 source with
                        // rotation 90 ends as width 3000 and height 4000, and with rotation 0
                        // stays 4000x3000.
                        var width = metadata.sourceHeight
                        var height = metadata.sourceWidth
                        if (rotation != 90 && rotation != 270) {
                            val swap = height
                            height = width
                            width = swap
                        }
                        metadata.width = width
                        metadata.height = height
                        metadata.rotationDegrees = rotation
                        return
                    }
                }
            } catch (e: Exception) {
                // Failures are only logged, so the metadata keeps whatever values it had before.
                Log.e("MediaMetadataReader", "Failed to decode HEIF image using MediaExtractor", e)
            }
        }

        @JvmStatic
        fun registerSecretsChannel(context: Context, binding: FlutterEngine) {
            val secrets = SecretsTarget(context)
            // A handler is set on the engine's messenger for this channel name; calling again on
            // the same engine replaces the earlier handler.
            MethodChannel(binding.messenger, "autoscout_lab/secrets", DefaultCodec.INSTANCE).setHandler(PlatformCallHandler(2, secrets))
        }

        @JvmStatic
        fun setDecorFitsSystemWindows(window: Window, decorFitsSystemWindows: Boolean) {
            // From API 30 the window API handles the change; older releases fall back to the decor
            // view's visibility bits.
            if (Build.VERSION.SDK_INT >= 30) {
                window.setDecorFitsSystemWindows(decorFitsSystemWindows)
                return
            }
            val decorView = window.decorView
            val systemUiVisibility = decorView.systemUiVisibility
            // 0x700: layout-stable, hide-navigation and fullscreen layout flags
            decorView.systemUiVisibility = if (decorFitsSystemWindows) {
                // Only the bits in the mask are cleared or set; other visibility flags already on
                // the view are kept.
                systemUiVisibility and 0x700.inv()
            } else {
                systemUiVisibility or 0x700
            }
        }

        @JvmStatic
        fun createStatusNotification(context: Context, title: String, text: String): Notification {
            // API 26 and later need a notification channel, so the builder is tied to the status
            // channel there.
            val builder = (if (Build.VERSION.SDK_INT >= 26) NotificationBuilders.forChannel(context, "status")
            else Notification.Builder(context))
                .setSmallIcon(R.drawable.ic_stat_glucose)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
            // SINGLE_TOP reuses the activity when it is already on top. Request code 0 keeps this
            // intent apart from the widget's intent, which uses code 1.
            val activity = PendingIntent.getActivity(
                context, 0,
                Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            return builder.setContentIntent(activity).build()
        }

        /**
         * Returns false when the check returns false or throws one of the two reflection
         * exceptions. Any other exception propagates to the caller.
         */
        @JvmStatic
        fun guardReflection(message: String, check: () -> Boolean): Boolean {
            try {
                val result = check()
                if (!result) {
                    Log.e("ReflectionGuard", message)
                }
                return result
            } catch (e: ClassNotFoundException) {
                Log.e("ReflectionGuard", "ClassNotFound: $message")
            } catch (e: NoSuchMethodException) {
                Log.e("ReflectionGuard", "NoSuchMethod: $message")
            }
            return false
        }

        @JvmStatic
        fun buildWidgetViews(context: Context): RemoteViews {
            // Each field has a fallback, so the widget still renders before any value has been
            // stored.
            val prefs = context.getSharedPreferences("autoscout_lab_widget", Context.MODE_PRIVATE)
            val value = prefs.getString("value", "\u2014") ?: "\u2014"
            val arrow = prefs.getString("arrow", "") ?: ""
            val color = prefs.getLong("color", 4288324786L)
            val time = prefs.getLong("time", 0L)
            val label = prefs.getString("label", "") ?: ""
            val views = RemoteViews(context.packageName, R.layout.glucose_widget)
            views.setTextViewText(R.id.widget_value, value)
            // The colour is stored as a long, and converting to int keeps its low 32 bits as the
            // packed colour.
            val colorInt = color.toInt()
            views.setTextColor(R.id.widget_value, colorInt)
            views.setTextViewText(R.id.widget_arrow, arrow)
            views.setTextColor(R.id.widget_arrow, colorInt)
            // A time of 0 means no reading has been stored, so no relative age is shown.
            val age = if (time != 0L) {
                DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()
            } else {
                ""
            }
            // Empty parts are dropped so the separator appears only between two present parts;
            // with both empty the line is blank.
            val parts = listOf(label, age).filter { it.isNotEmpty() }
            views.setTextViewText(R.id.widget_age, parts.joinToString(" \u00b7 "))
            views.setOnClickPendingIntent(
                R.id.widget_root,
                PendingIntent.getActivity(context, 1, Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            )
            return views
        }
    }

    /**
     * Does nothing by default; subclasses can override it to react to a change.
     */
    open fun onEnabledChanged(enabled: Boolean) {}

    abstract fun setEnabled(enabled: Boolean)
}
