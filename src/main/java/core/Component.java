/*
 * Base for components layered over others; a root component's base is null.
 */
package core;

/**
 * A component made over another keeps it as its base.
 */
public abstract class Component {
  public final Component base;

  public Component() {
    this(null);
  }

  public Component(Component base) {
    this.base = base;
  }
}
