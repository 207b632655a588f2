package brarilio;

import java.util.ArrayList;

/**
 * Creature read from the server: parts (x, y, z) and joints (indices of two parts), with the
 * geometry the view needs to draw each joint as a cube stretched along x.
 */
public class Creature {
  private String name;
  private String genotype;
  private int group;
  private int index;
  private ArrayList parts;
  private ArrayList joints;

  public Creature(String name, String genotype, int partsCount, int jointsCount,
                  int group, int index) {
    this.name = name;
    this.genotype = genotype;
    this.group = group;
    this.index = index;
    parts = new ArrayList(partsCount);
    joints = new ArrayList(jointsCount);
  }

  public void addPart(float x, float y, float z) {
    parts.add(new float[] { x, y, z });
  }

  public void addJoint(int p1, int p2) {
    joints.add(new int[] { p1, p2 });
  }

  public float[][] getParts() {
    return (float[][])parts.toArray(new float[parts.size()][]);
  }

  public int[][] getJoints() {
    return (int[][])joints.toArray(new int[joints.size()][]);
  }

  public int getGroup() {
    return group;
  }

  public int getIndex() {
    return index;
  }

  /**
   * Distance between the joint's parts
   */
  public float jointLength(int joint) {
    float[] d = jointDirection(joint);
    return (float)Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
  }

  /**
   * Midpoint of the joint's parts
   */
  public float[] jointTranslation(int joint) {
    float[] p1 = part(joint, 0);
    float[] p2 = part(joint, 1);
    return new float[] { (p1[0] + p2[0]) / 2, (p1[1] + p2[1]) / 2, (p1[2] + p2[2]) / 2 };
  }

  /**
   * Rotation {angle in degrees, axis x, y, z} that turns the x axis onto the joint's direction
   */
  public float[] jointRotation(int joint) {
    float[] d = jointDirection(joint);
    // axis = (1, 0, 0) x d
    float axisY = -d[2];
    float axisZ = d[1];
    float sin = (float)Math.sqrt(axisY * axisY + axisZ * axisZ);
    float angle = (float)Math.toDegrees(Math.atan2(sin, d[0]));
    if (sin == 0) {
      // along x: no turn, or half a turn about z
      return new float[] { angle, 0, 0, 1 };
    }
    return new float[] { angle, 0, axisY / sin, axisZ / sin };
  }

  private float[] part(int joint, int end) {
    return (float[])parts.get(((int[])joints.get(joint))[end]);
  }

  private float[] jointDirection(int joint) {
    float[] p1 = part(joint, 0);
    float[] p2 = part(joint, 1);
    return new float[] { p2[0] - p1[0], p2[1] - p1[1], p2[2] - p1[2] };
  }

  /**
   * The tree shows the creature's name
   */
  public String toString() {
    return name;
  }
}
