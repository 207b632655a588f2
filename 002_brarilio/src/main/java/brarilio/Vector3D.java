/*
 * Mutable float vector whose length comes from its dot product with itself; normalize divides each
 * component by that length in place, so (3, 4, 0) becomes (0.6, 0.8, 0).
 */
package brarilio;

/**
 * Vector in 3D space.
 */
public class Vector3D {
  public float x;
  public float y;
  public float z;

  public Vector3D(float x, float y, float z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  /**
   * Scale this vector to length 1
   */
  public void normalize() {
    float length = length();
    x /= length;
    y /= length;
    z /= length;
  }

  public float length() {
    return (float)Math.sqrt(scalarProduct(this));
  }

  public float scalarProduct(Vector3D v) {
    return x * v.x + y * v.y + z * v.z;
  }
}
