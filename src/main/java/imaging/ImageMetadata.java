/*
 * The source size is fixed at construction. The shown width, height and rotation start at zero
 * until a reader such as readHeifRotation fills them in.
 */
package imaging;

/**
 * An image's stored size, and its size and rotation as shown.
 */
public final class ImageMetadata {
  public final int sourceWidth;
  public final int sourceHeight;
  public int width;
  public int height;
  public int rotationDegrees;

  public ImageMetadata(int sourceWidth, int sourceHeight) {
    this.sourceWidth = sourceWidth;
    this.sourceHeight = sourceHeight;
  }
}
