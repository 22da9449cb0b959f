/*
 * Wraps a base Component by handing it straight to the superclass constructor.
 */
package app.wrapper;

import core.Component;

public final class ContextWrapper extends Component {
  public ContextWrapper(Component baseContext) {
    super(baseContext);
  }
}
