/*
 * STAND-IN for the software OpenGL renderer's GL class, which no registry here serves. It draws
 * nothing: it only keeps the display lists' vertex counts and how many vertices the last frame drew,
 * so that ViewGL runs and what it drew can be seen; the other calls do nothing.
 */
package jgl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.HashMap;
import java.util.Map;

public class GL {
  public static final int GL_DEPTH_BUFFER_BIT = 0x0100;
  public static final int GL_COLOR_BUFFER_BIT = 0x4000;
  public static final int GL_LEQUAL = 0x0203;
  public static final int GL_DEPTH_TEST = 0x0B71;
  public static final int GL_MODELVIEW = 0x1700;
  public static final int GL_PROJECTION = 0x1701;
  public static final int GL_COMPILE = 0x1300;
  public static final int GL_TRIANGLE_STRIP = 0x0005;
  public static final int GL_QUADS = 0x0007;
  public static final int GL_POLYGON = 0x0009;
  public static final int GL_SMOOTH = 0x1D00;
  public static final int GL_COLOR_MATERIAL = 0x0B57;

  private final Map<Integer, Integer> lists = new HashMap<Integer, Integer>();
  private int nextList = 1;
  private int compiling = 0;
  private int frameVertices = 0;

  /** How many vertices the display list holds. */
  public int verticesInList(int list) {
    Integer count = lists.get(list);
    return count == null ? 0 : count;
  }

  /** How many vertices were drawn since the last glClear. */
  public int verticesDrawn() {
    return frameVertices;
  }

  public int glGenLists(int range) {
    int first = nextList;
    nextList += Math.max(range, 1);
    return first;
  }

  public void glNewList(int list, int mode) {
    compiling = list;
    lists.put(list, 0);
  }

  public void glEndList() {
    compiling = 0;
  }

  public void glCallList(int list) {
    frameVertices += verticesInList(list);
  }

  public void glVertex3f(float x, float y, float z) {
    if (compiling != 0) lists.put(compiling, lists.get(compiling) + 1);
    else frameVertices++;
  }

  public void glClear(int mask) {
    frameVertices = 0;
  }

  /** Shows the (empty) frame: fills the component black. */
  public void glXSwapBuffers(Graphics g, Component c) {
    g.setColor(Color.black);
    g.fillRect(0, 0, c.getWidth(), c.getHeight());
  }

  public void glViewport(int x, int y, int width, int height) {}
  public void glMatrixMode(int mode) {}
  public void glLoadIdentity() {}
  public void glShadeModel(int mode) {}
  public void glClearDepth(double depth) {}
  public void glDepthFunc(int func) {}
  public void glEnable(int cap) {}
  public void glFlush() {}
  public void glColor3fv(float[] v) {}
  public void glTranslatef(float x, float y, float z) {}
  public void glRotatef(float angle, float x, float y, float z) {}
  public void glScalef(float x, float y, float z) {}
  public void glBegin(int mode) {}
  public void glEnd() {}
  public void glNormal3f(float x, float y, float z) {}
  public void glPushMatrix() {}
  public void glPopMatrix() {}
}
