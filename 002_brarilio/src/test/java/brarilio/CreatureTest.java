/*
 * Tests Creature's joint geometry with two parts and one joint between them. A joint's length is
 * the distance between its parts, its translation their midpoint, and its rotation an angle in
 * degrees then an axis that turns the x axis onto the joint, which rotatedX checks by rebuilding
 * the offset.
 */
package brarilio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CreatureTest {

  private static Creature joint(float x, float y, float z) {
    Creature creature = new Creature("c", "X", 2, 1, 0, 0);
    // Part 0 at (1, 1, 1), part 1 offset from it by (x, y, z).
    creature.addPart(1, 1, 1);
    creature.addPart(1 + x, 1 + y, 1 + z);
    creature.addJoint(0, 1);
    return creature;
  }

  /** Turns (1, 0, 0) by the joint's rotation and scales it to the joint's length. */
  private static float[] rotatedX(Creature creature) {
    float[] r = creature.jointRotation(0);
    double a = Math.toRadians(r[0]);
    float len = creature.jointLength(0);
    // Rodrigues' formula for v = (1, 0, 0), unit axis k: v cos a + (k x v) sin a + k (k.v)(1 - cos a)
    return new float[] {
      len * (float)(Math.cos(a) + r[1] * r[1] * (1 - Math.cos(a))),
      len * (float)(r[3] * Math.sin(a) + r[2] * r[1] * (1 - Math.cos(a))),
      len * (float)(-r[2] * Math.sin(a) + r[3] * r[1] * (1 - Math.cos(a))),
    };
  }

  @Test
  public void jointGeometry() {
    Creature creature = joint(2, 3, 6);
    // Offset (2, 3, 6) has length √(4 + 9 + 36) = 7; the midpoint of (1, 1, 1) and (3, 4, 7) is
    // (2, 2.5, 4).
    assertEquals(7, creature.jointLength(0), 1e-5);
    assertArrayEquals(new float[] {2, 2.5f, 4}, creature.jointTranslation(0), 1e-5f);
    assertArrayEquals(new float[] {2, 3, 6}, rotatedX(creature), 1e-4f);
  }

  @Test
  public void jointsAlongXTurnNoneOrHalfATurn() {
    assertArrayEquals(new float[] {0, 0, 0, 1}, joint(3, 0, 0).jointRotation(0), 1e-5f);
    // Pointing along -x needs half a turn, here about z.
    assertArrayEquals(new float[] {180, 0, 0, 1}, joint(-3, 0, 0).jointRotation(0), 1e-5f);
    assertArrayEquals(new float[] {0, -3, 0}, rotatedX(joint(0, -3, 0)), 1e-4f);
  }

  @Test
  public void partsAndJointsKeepTheirArrivalOrder() {
    Creature creature = joint(0, 0, 1);
    creature.addPart(4, 5, 1);
    creature.addJoint(2, 0);
    assertArrayEquals(new float[] {4, 5, 1}, creature.getParts()[2], 0);
    assertArrayEquals(new int[] {2, 0}, creature.getJoints()[1]);
    // Joint 1 runs from (4, 5, 1) to (1, 1, 1), an offset of (-3, -4, 0) and so a length of 5.
    assertEquals(5, creature.jointLength(1), 1e-3);
  }
}
