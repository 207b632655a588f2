/*
 * STAND-IN for the software OpenGL renderer's GLUT class. The "window" is the component handed to
 * glutCreateWindow; a redisplay calls its display method (named by glutDisplayFunc) and repaints it,
 * and the main loop draws once and returns.
 */
package jgl;

import java.awt.Component;

public class GLUT {
  private Component window;
  private String displayFunc;

  public GLUT(GL gl) {
  }

  public void glutInitWindowSize(int width, int height) {}

  public void glutInitWindowPosition(int x, int y) {}

  public void glutCreateWindow(Component component) {
    window = component;
  }

  public void glutDisplayFunc(String name) {
    displayFunc = name;
  }

  public void glutPostRedisplay() {
    if (displayFunc != null) {
      try {
        window.getClass().getMethod(displayFunc).invoke(window);
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("display function " + displayFunc, e);
      }
    }
    window.repaint();
  }

  public void glutMainLoop() {
    glutPostRedisplay();
  }
}
