/*
 * Draws a 3D scene inside a Swing panel through the jgl software GL: one compiled display list for
 * a heightfield and one per creature, replayed by display() each frame. init binds a GLUT window
 * to this panel, sets the initial GL state and camera, and hooks mouse, wheel and resize events
 * before entering the GLUT main loop. Left drag rotates the shared Camera, right drag pans it and
 * middle drag or the wheel zooms it; each change requests a redisplay. setCreatures and
 * setHeighfield compile new lists and store their ids in fields that display() reads.
 */
package brarilio;

import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;

import javax.swing.JPanel;

import jgl.GL;
import jgl.GLU;
import jgl.GLUT;

/** View creates the OpenGl canvas so be capable to show 3D items.
 */
 
public class ViewGL extends JPanel{
  
  /**
   * Multipliers turning pixel deltas from mouse events into camera steps; WHEEL_SCALE turns one
   * wheel notch into 25 pixels of simulated vertical drag.
   */
  private static float ZOOM_SCALE = 0.05f;
  private static float MOVE_SCALE = 0.02f;
  private static float ROTATE_SCALE = 0.01f;
  private static int WHEEL_SCALE = 25;
  
  /**
   * Static initial camera: eye at (10,10,30) looking at (10,10,0) with +y up.
   */
  private static float[] eye = { 10, 10, 30 };
  private static float[] view = { 10, 10, 0 };
  private static float[] up = { 0, 1, 0 }; 
  /**
   * Built at class load as view minus eye, (0,0,-30); init normalizes it to (0,0,-1) so motion can
   * treat it as a unit vector.
   */
  private static Vector3D initialViewVector = 
      new Vector3D(view[0]-eye[0], view[1]-eye[1], view[2]-eye[2]);
  private Camera camera = new Camera();

  private boolean ready = false;

  // handle data for creatures display
  private int displayList;
  /**
   * Zero means no heightfield list has been built, and display skips it; displayList is the first
   * id of a block of creaturesCount consecutive lists.
   */
  private int heighfield;
  private int creaturesCount;
  // Mouse button states
  private boolean isLeftButtonPressed = false;
  private boolean isRightButtonPressed = false;
  private boolean isMiddleButtonPressed = false;
  // Last position of the mouse
  private int lastX;
  /**
   * Pointer position from the previous event; motion measures every drag delta from here.
   */
  private int lastY;
    
  /**
   * GLU and GLUT wrap the same GL instance, so all three act on one context.
   */
  GL myGL = new GL();
  GLU myGLU = new GLU(myGL);
  GLUT myUT = new GLUT(myGL);
  
  /**
   * Creates DrawingPanel and initialize all GL variables
   * Actually creates glut window with specified size
   */
  public void init(){
    myUT.glutInitWindowSize(500, 400);
    myUT.glutInitWindowPosition(0, 0);
    // The GLUT window is bound to this panel before initGL sets camera and depth state.
    myUT.glutCreateWindow(this);
    initGL();
    // The callback is named by a string, so it has to stay in step with the public display method.
    myUT.glutDisplayFunc("display");
    initialViewVector.normalize(); 
    
    addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        mouse(e.getButton(), true, e.getX(), e.getY());
      }
      public void mouseReleased(MouseEvent e) {
        mouse(e.getButton(), false, e.getX(), e.getY());
      }
    });
    addMouseMotionListener(new MouseMotionAdapter() {
      public void mouseDragged(MouseEvent e) {
        motion(e.getX(), e.getY());
      }
    });
    addMouseWheelListener(new MouseWheelListener() {
      public void mouseWheelMoved(MouseWheelEvent e) {
        // The wheel is treated as a middle-button drag: one notch down (rotation 1) gives y =
        // lastY + 25, so stepY = 25 * 0.05 = 1.25 and zoom(-1.25); motion then stores the shifted
        // value in lastY.
        isMiddleButtonPressed = true;
        motion(lastX, lastY + (e.getWheelRotation() * WHEEL_SCALE));
        isMiddleButtonPressed = false;
      }
    });
    addComponentListener(new ComponentAdapter() {
      public void componentResized(ComponentEvent e) {
        // Each resize rebuilds the viewport and projection from the panel's current size.
        reshapeWindow(getSize().width, getSize().height);
      }
    });

    myUT.glutMainLoop();
  }

  /**
   * Swaps the buffers.
   */
  public void update(Graphics g) {
    paint(g);
  }

  /**
   * Swaps the buffers.
   */
  public void paint(Graphics g) {
    // Copies the GL frame buffer onto the Swing Graphics; update calls this too.
    myGL.glXSwapBuffers(g, this);
  }

  /**
   * Update mouse status
   */
  public void mouse(int button, boolean isDown, int x, int y) {
    // Button codes follow MouseEvent: 1 left, 2 middle, 3 right. A middle press records only lastY
    // because zoom uses vertical movement alone.
    if (button == 1) { // Lewy przycisk
      if (isDown) {
        isLeftButtonPressed = true;
        lastX = x;
        lastY = y;
      } else
        isLeftButtonPressed = false;
    } else if (button == 3) { // Prawy przycisk
      if (isDown) {
        isRightButtonPressed = true;
        lastX = x;
        lastY = y;
      } else
        isRightButtonPressed = false;
    } else if (button == 2) { // Rolka myszy
      if (isDown) {
        isMiddleButtonPressed = true;
        lastY = y;
      } else
        isMiddleButtonPressed = false;
    }
  }   
    
  /**
   * Move camera position
   */
  public void motion(int x, int y) {
    // Only one mode acts per event, with left taking priority over right, then middle.
    if (isLeftButtonPressed) {
      // Dragging 100 px left gives lastX - x = 100, so angleY = 1.0 for the horizontal rotation.
      float angleY = (lastX - x) * ROTATE_SCALE;
      float angleZ = (y - lastY) * ROTATE_SCALE;
        
      camera.rotateVertical(angleZ);
      camera.rotateHorizontal(angleY);
        
      Vector3D viewVector = camera.getViewVector();
      // Since initialViewVector is unit length, this is the cosine of the angle between the
      // current and starting view directions; at 90 degrees or more it is not positive and both
      // rotations are reverted with negated angles and no redraw.
      float cos = viewVector.scalarProduct(initialViewVector)/viewVector.length();
        
      if (cos > 0) { 
        myUT.glutPostRedisplay();
      } else { 
        camera.rotateVertical(-angleZ);
        camera.rotateHorizontal(-angleY);
      }
    } else if (isRightButtonPressed) {
      // Dragging 50 px right gives lastX - x = -50, so strafe(-1.0).
      float stepX = (lastX - x) * MOVE_SCALE;
      float stepY = (y - lastY) * MOVE_SCALE;
 
      camera.strafe(stepX);
      camera.level(stepY);             
      myUT.glutPostRedisplay();
    } else if (isMiddleButtonPressed) {
      // Dragging 20 px down gives stepY = 1.0, passed as zoom(-1.0).
      float stepY = (y - lastY) * ZOOM_SCALE;
 
      camera.zoom(-stepY);
      myUT.glutPostRedisplay();
    }
    // Updated even when no button is held, so the next drag starts from the latest pointer
    // position.
    lastX = x;
    lastY = y;
  }

  /**
   * Resize drawing canvas
   */
  public void reshapeWindow(int w, int h) {
    myGL.glViewport(0, 0, w, h);
    myGL.glMatrixMode(GL.GL_PROJECTION);
    myGL.glLoadIdentity();
    // 45-degree vertical field of view, aspect width over height, near plane 0.1 and far plane
    // 200.
    myGLU.gluPerspective(45.0, (double)w / h, 0.1, 200.0);
    myGL.glMatrixMode(GL.GL_MODELVIEW);
    // The modelview is left as identity; display loads the look-at transform every frame.
    myGL.glLoadIdentity();
    myUT.glutPostRedisplay();
  }

  /**
   * Initializes OpenGl parameters. Setting camera up-vector (direction).
   * Setting camera view-vector (direction and field of view).
   */
  private void initGL() {

    // Camera and the first look-at come from the same static arrays; display later reads eye, view
    // and up from the camera only.
    camera.setPosition(eye, view, up);
    
    myGLU.gluLookAt(eye[0], eye[1], eye[2], 
                    view[0], view[1], view[2], 
                    up[0], up[1], up[2]);
      
    myGL.glShadeModel(GL.GL_SMOOTH);
    // Depth is cleared to 1.0 and LEQUAL lets fragments at equal or nearer depth overwrite, so
    // overlapping cubes and the heightfield occlude correctly.
    myGL.glClearDepth(1.0);
    myGL.glDepthFunc(GL.GL_LEQUAL);
    myGL.glEnable(GL.GL_DEPTH_TEST);
    myGL.glEnable(GL.GL_COLOR_MATERIAL);
  }    
    
  /**
   * Renders the heightfield and the creatures from their display lists.
   */
  public void display() {
    // These locals shadow the static arrays and hold the camera's current values.
    float[] eye = camera.getEye();
    float[] view = camera.getView();
    float[] up = camera.getUp();

    myGL.glClear(GL.GL_COLOR_BUFFER_BIT|GL.GL_DEPTH_BUFFER_BIT);
    // Resetting to identity first keeps the look-at from accumulating across frames.
    myGL.glLoadIdentity();
      
    myGLU.gluLookAt(eye[0], eye[1], eye[2], 
                    view[0], view[1], view[2], 
                    up[0], up[1], up[2]);
    
    if (heighfield != 0) {
      myGL.glCallList(heighfield);
    }
    
    // Creature i lives in list displayList + i.
    for (int i=0; i < creaturesCount; i++) {
      myGL.glCallList(displayList + i);
    }
    
    myGL.glFlush();
  }

  /**
   * Draws a cube spanning -1..1 on each axis, so scale is its half-extent; rotate is angle then
   * axis as glRotatef expects, and color picks row 0 or 1. It changes the current matrix, so
   * callers wrap it in push/pop.
   */
  private void drawCube(float[] translate, 
                        float[] scale,
                        float[] rotate,
                        int color) {
    // colors
    float[][] colors = { {1.0f,0.0f,0.0f,0.5f}, {0.0f,0.5f,1.0f,0.5f} };
    // vertices
    float v[][] = {{-1.0f,-1.0f, 1.0f},
                   {-1.0f, 1.0f, 1.0f},
                   { 1.0f, 1.0f, 1.0f},
                   { 1.0f,-1.0f, 1.0f},
                   {-1.0f,-1.0f,-1.0f},
                   {-1.0f, 1.0f,-1.0f},
                   { 1.0f, 1.0f,-1.0f},
                   { 1.0f,-1.0f,-1.0f}};

    // glColor3fv reads only the first three components, so the 0.5 alpha is not used.
    myGL.glColor3fv(colors[color]);
    myGL.glTranslatef(translate[0], translate[1], translate[2]);
    myGL.glRotatef(rotate[0], rotate[1], rotate[2], rotate[3]);
    myGL.glScalef(scale[0], scale[1], scale[2]);
      
    myGL.glBegin(GL.GL_QUADS);
      
    // Each group of four vertices after glBegin forms one quad face of the cube.
    myGL.glNormal3f( 0.0f, 0.0f, 1.0f); 
    myGL.glVertex3f(v[0][0], v[0][1], v[0][2]);
    myGL.glNormal3f( 0.0f, 0.0f, 1.0f); 
    myGL.glVertex3f(v[3][0], v[3][1], v[3][2]);
    myGL.glNormal3f( 0.0f, 0.0f, 1.0f); 
    myGL.glVertex3f(v[2][0], v[2][1], v[2][2]);
    myGL.glNormal3f( 0.0f, 0.0f, 1.0f); 
    myGL.glVertex3f(v[1][0], v[1][1], v[1][2]); 

    myGL.glNormal3f( 0.0f, 0.0f,-1.0f); 
    myGL.glVertex3f(v[4][0], v[4][1], v[4][2]);
    myGL.glNormal3f( 0.0f, 0.0f, 1.0f); 
    myGL.glVertex3f(v[5][0], v[5][1], v[5][2]);
    myGL.glNormal3f( 0.0f, 0.0f, 1.0f); 
    myGL.glVertex3f(v[6][0], v[6][1], v[6][2]);
    myGL.glNormal3f( 0.0f, 0.0f, 1.0f); 
    myGL.glVertex3f(v[7][0], v[7][1], v[7][2]);

    myGL.glNormal3f( 0.0f, 1.0f, 0.0f); 
    myGL.glVertex3f(v[5][0], v[5][1], v[5][2]);
    myGL.glNormal3f( 0.0f, 1.0f, 0.0f); 
    myGL.glVertex3f(v[1][0], v[1][1], v[1][2]);
    myGL.glNormal3f( 0.0f, 1.0f, 0.0f); 
    myGL.glVertex3f(v[2][0], v[2][1], v[2][2]);
    myGL.glNormal3f( 0.0f, 1.0f, 0.0f); 
    myGL.glVertex3f(v[6][0], v[6][1], v[6][2]);

    myGL.glNormal3f( 0.0f,-1.0f, 0.0f); 
    myGL.glVertex3f(v[4][0], v[4][1], v[4][2]);
    myGL.glNormal3f( 0.0f,-1.0f, 0.0f); 
    myGL.glVertex3f(v[7][0], v[7][1], v[7][2]);
    myGL.glNormal3f( 0.0f,-1.0f, 0.0f); 
    myGL.glVertex3f(v[3][0], v[3][1], v[3][2]);
    myGL.glNormal3f( 0.0f,-1.0f, 0.0f); 
    myGL.glVertex3f(v[0][0], v[0][1], v[0][2]);

    myGL.glNormal3f( 1.0f, 0.0f, 0.0f); 
    myGL.glNormal3f( 1.0f, 0.0f, 0.0f); 
    myGL.glVertex3f(v[7][0], v[7][1], v[7][2]);
    myGL.glNormal3f( 1.0f, 0.0f, 0.0f); 
    myGL.glVertex3f(v[6][0], v[6][1], v[6][2]);
    myGL.glNormal3f( 1.0f, 0.0f, 0.0f); 
    myGL.glVertex3f(v[2][0], v[2][1], v[2][2]);
    myGL.glNormal3f( 1.0f, 0.0f, 0.0f); 
    myGL.glVertex3f(v[3][0], v[3][1], v[3][2]);

    myGL.glNormal3f(-1.0f, 0.0f, 0.0f); 
    myGL.glNormal3f(-1.0f, 0.0f, 0.0f); 
    myGL.glVertex3f(v[4][0], v[4][1], v[4][2]);
    myGL.glNormal3f(-1.0f, 0.0f, 0.0f); 
    myGL.glVertex3f(v[0][0], v[0][1], v[0][2]);
    myGL.glNormal3f(-1.0f, 0.0f, 0.0f); 
    myGL.glVertex3f(v[1][0], v[1][1], v[1][2]);
    myGL.glNormal3f(-1.0f, 0.0f, 0.0f); 
    myGL.glVertex3f(v[5][0], v[5][1], v[5][2]);
    
    myGL.glEnd();

  }

  /**
   * Builds one display list per creature from its parts and joints
   * and requests a redraw.
   */
  public void setCreatures(ArrayList creatures) {

    creaturesCount = creatures.size();
    // glGenLists returns the first of creaturesCount consecutive ids.
    displayList = myGL.glGenLists(creaturesCount);
    
    for (int i = 0; i < creatures.size(); i++) {
      setCreature((Creature)creatures.get(i), displayList + i);
    }
    myUT.glutPostRedisplay();
  }
    
  /**
   * Compiles one creature: parts become cubes of side 0.2 in color 0, joints become color 1 cubes
   * stretched along x, translated and rotated by the creature's joint data.
   */
  private void setCreature(Creature creature, int list) {

    float[] partScale = {0.1f, 0.1f, 0.1f };
    float[] jointScale = {0.05f, 0.05f, 0.05f };
    float[] rotate = { 0f, 0f, 0f, 0f };
    float[] white = { 1.0f, 1.0f, 1.0f }; // biale
      
    float[][] parts = creature.getParts();
    int[][] joints = creature.getJoints();

    // GL_COMPILE records the commands into the list; push/pop keeps each cube's transforms local
    // to that cube.
    myGL.glNewList(list, GL.GL_COMPILE);

    // parts
    for (int i = 0; i < parts.length; i++) {
      myGL.glPushMatrix();
      drawCube(parts[i], partScale, rotate, 0);
      myGL.glPopMatrix();
    }
    // joints
    for (int i = 0; i < joints.length; i++) {
      // Half the joint length because the cube spans two units: a length of 2 gives scale 1 and a
      // cube from -1 to 1 on x. Only x is overwritten, so y and z stay 0.05 for every joint.
      jointScale[0] = creature.jointLength(i)/2;
        
      myGL.glPushMatrix();
      drawCube(creature.jointTranslation(i),
               jointScale,
               creature.jointRotation(i),
               1);
      myGL.glPopMatrix();
    }

    myGL.glEndList();
  }

  /**
   * Compiles the heightfield into one list: each face is a String[] of vertex indices into points,
   * whose entries are x, y, z strings. A face of 3 indices is drawn as a triangle strip, 4 as a
   * quad, any other count as a polygon; a non-numeric string throws NumberFormatException and a
   * bad index throws from ArrayList.get.
   */
  public void setHeighfield(ArrayList points, ArrayList faces) {

    float[] color = {1.0f, 1.0f, 0.6f, 1.0f};
      
    heighfield = myGL.glGenLists(1);
      
    myGL.glNewList(heighfield, GL.GL_COMPILE);
    myGL.glColor3fv(color);
    for (int i = 0; i < faces.size(); i++) {
      String[] face = (String[])faces.get(i);
      if (3 == face.length) { // triangles
        myGL.glBegin(GL.GL_TRIANGLE_STRIP);
      } else if (4 == face.length) { // quards
        myGL.glBegin(GL.GL_QUADS);
      } else { // polygon
        myGL.glBegin(GL.GL_POLYGON);
      }
      for (int j = 0; j < face.length; j++) {
        int index = Integer.parseInt(face[j]);
        String[] point = (String[])points.get(index);
        // z is lowered by 0.1, so the point ("1","2","0.5") becomes (1, 2, 0.4).
        myGL.glVertex3f(Float.parseFloat(point[0]),
                        Float.parseFloat(point[1]),
                        Float.parseFloat(point[2])-0.1f);
      }
      myGL.glEnd();
    }
    
    myGL.glEndList();
    
    // Stores nothing else; display picks up the new list through the heighfield id.
    myUT.glutPostRedisplay();
  }
}
