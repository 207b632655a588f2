/*
 * STAND-IN for the software OpenGL renderer's GLU class: its calls do nothing.
 */
package jgl;

public class GLU {

  public GLU(GL gl) {
  }

  public void gluPerspective(double fovy, double aspect, double zNear, double zFar) {}

  public void gluLookAt(double eyeX, double eyeY, double eyeZ, double centerX, double centerY,
                        double centerZ, double upX, double upY, double upZ) {}
}
