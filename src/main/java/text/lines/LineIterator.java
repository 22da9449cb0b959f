/*
 * Splits a string into lines lazily, treating "\n", "\r" and "\r\n" each as a single separator.
 * hasNext finds the next line's end and caches it in state, end and nextStart. next then returns
 * that line and moves start past its separator.
 */
package text.lines;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class LineIterator implements Iterator {
  // 0 = not computed yet, 1 = next line ready, 2 = exhausted
  public int state;
  public int start;
  public int end;
  // Length of the line separator after the current line, or -1 after the last line
  public int nextStart;
  public final String text;

  @Override
  public final boolean hasNext() {
    int status = this.state;
    if (status != 0) {
      return status == 1;
    }
    // A negative nextStart means the final line, which has no separator, was already returned. For
    // example, "a\n" yields "a" and then an empty line, and an empty string yields one empty line.
    if (this.nextStart < 0) {
      this.state = 2;
      return false;
    }
    String source = this.text;
    int length = source.length();
    int separatorLength = -1;
    for (int index = this.start; index < length; index++) {
      char current = source.charAt(index);
      if (current == '\n' || current == '\r') {
        // A \r followed by \n counts as one two-character separator, so "a\r\nb" gives "a" then
        // "b", with no empty line between them.
        if (current == '\r' && index + 1 < source.length() && source.charAt(index + 1) == '\n') {
          status = 2;
        } else {
          status = 1;
        }
        length = index;
        separatorLength = status;
        break;
      }
    }
    this.state = 1;
    this.nextStart = separatorLength;
    this.end = length;
    return true;
  }

  @Override
  public final Object next() {
    if (hasNext()) {
      this.state = 0;
      int i = this.end;
      int begin = this.start;
      this.start = this.nextStart + i;
      return this.text.subSequence(begin, i).toString();
    }
    throw new NoSuchElementException();
  }

  @Override
  public final void remove() {
    throw new UnsupportedOperationException("Operation is not supported for read-only collection");
  }

  public LineIterator(String str) {
    this.text = str;
  }
}
