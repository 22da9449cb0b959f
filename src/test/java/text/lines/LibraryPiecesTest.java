/*
 * Robolectric tests of three small helpers: how LineIterator splits text into lines, which MIME
 * type ClipboardFormat recognises, and which lock object TaskExecutor picks for its argument.
 */
package text.lines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import flutter.platform.ClipboardFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import task.executor.TaskExecutor;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    private static List<Object> lines(String text) {
        List<Object> lines = new ArrayList<>();
        new LineIterator(text).forEachRemaining(lines::add);
        return lines;
    }

    @Test
    public void lineIteratorSplitsOnEachSeparator() {
        // Each of \n, \r\n and \r ends a line. A trailing separator adds a final empty line, and
        // empty text gives one empty line.
        assertEquals(Arrays.asList("a", "b", "c", "d"), lines("a\nb\r\nc\rd"));
        assertEquals(Arrays.asList("a", ""), lines("a\n"));
        assertEquals(Arrays.asList(""), lines(""));
        LineIterator iterator = new LineIterator("x");
        iterator.next();
        assertFalse(iterator.hasNext());
        assertThrows(NoSuchElementException.class, iterator::next);
        assertThrows(UnsupportedOperationException.class, iterator::remove);
    }

    @Test
    public void clipboardFormatKnowsOnlyPlainText() {
        assertEquals(ClipboardFormat.PLAIN_TEXT, ClipboardFormat.fromMimeType("text/plain"));
        // An unrecognised MIME type gives null and logs the message checked next under the tag
        // Result.
        assertNull(ClipboardFormat.fromMimeType("text/html"));
        assertEquals("No such ClipboardContentFormat: text/html", ShadowLog.getLogsForTag("Result").get(0).msg);
    }

    @Test
    public void taskExecutorLockDependsOnArgument() {
        // A nonzero argument gives a plain Object as the lock, while 0 makes the executor its own
        // lock.
        assertEquals(Object.class, new TaskExecutor(1).lock.getClass());
        assertTrue(new TaskExecutor(0).lock instanceof TaskExecutor);
    }
}
