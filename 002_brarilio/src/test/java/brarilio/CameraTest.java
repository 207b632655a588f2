/*
 * Checks Camera turns and moves from an eye at (10, 10, 30) looking at (10, 10, 0) with y up, a
 * view vector of (0, 0, -30).
 */
package brarilio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class CameraTest {
  private Camera camera = new Camera();

  @Before
  public void lookDownTheZAxis() {
    camera.setPosition(new float[] {10, 10, 30}, new float[] {10, 10, 0}, new float[] {0, 1, 0});
  }

  @Test
  public void rotationsTurnTheViewAboutUpAndRightKeepingItsLength() {
    camera.rotateHorizontal((float)(Math.PI / 2));
    // A quarter turn about up swings the view vector to (-30, 0, 0), so the view point is the eye
    // plus that.
    assertArrayEquals(new float[] {-20, 10, 30}, camera.getView(), 1e-4f);
    camera.setPosition(new float[] {10, 10, 30}, new float[] {10, 10, 0}, new float[] {0, 1, 0});
    camera.rotateVertical((float)(Math.PI / 2));
    assertArrayEquals(new float[] {10, 40, 30}, camera.getView(), 1e-4f);
    assertArrayEquals(new float[] {10, 10, 30}, camera.getEye(), 0);
    assertEquals(30, camera.getViewVector().length(), 1e-4);
  }

  @Test
  public void movesShiftEyeAndViewTogether() {
    camera.strafe(2);
    camera.level(3);
    camera.zoom(4);
    // Strafe moves 2 along x, level 3 along y and zoom 4 along the view direction (0, 0, -1), with
    // the view point shifted the same.
    assertArrayEquals(new float[] {12, 13, 26}, camera.getEye(), 1e-5f);
    assertArrayEquals(new float[] {12, 13, -4}, camera.getView(), 1e-5f);
  }
}
