package brarilio;

/**
 * Camera of the 3D view: eye position, the point it looks at (view) and up vector.
 */
public class Camera {
  private float[] eye = new float[3];
  private float[] view = new float[3];
  private float[] up = new float[3];

  public void setPosition(float[] eye, float[] view, float[] up) {
    this.eye = (float[])eye.clone();
    this.view = (float[])view.clone();
    this.up = (float[])up.clone();
  }

  public float[] getEye() {
    return eye;
  }

  public float[] getView() {
    return view;
  }

  public float[] getUp() {
    return up;
  }

  /**
   * Vector from the eye to the view point
   */
  public Vector3D getViewVector() {
    return new Vector3D(view[0] - eye[0], view[1] - eye[1], view[2] - eye[2]);
  }

  /**
   * Turn the view vector by angle (radians) about the up vector
   */
  public void rotateHorizontal(float angle) {
    rotateView(angle, new Vector3D(up[0], up[1], up[2]));
  }

  /**
   * Turn the view vector by angle (radians) about the right vector
   */
  public void rotateVertical(float angle) {
    rotateView(angle, right());
  }

  /**
   * Move eye and view point sideways, along the right vector
   */
  public void strafe(float distance) {
    move(right(), distance);
  }

  /**
   * Move eye and view point along the up vector
   */
  public void level(float distance) {
    move(new Vector3D(up[0], up[1], up[2]), distance);
  }

  /**
   * Move eye and view point along the view direction
   */
  public void zoom(float distance) {
    move(getViewVector(), distance);
  }

  /**
   * Right vector: view vector x up vector
   */
  private Vector3D right() {
    Vector3D v = getViewVector();
    return new Vector3D(v.y * up[2] - v.z * up[1],
                        v.z * up[0] - v.x * up[2],
                        v.x * up[1] - v.y * up[0]);
  }

  /**
   * Move eye and view point distance along the direction
   */
  private void move(Vector3D direction, float distance) {
    direction.normalize();
    float[] step = { direction.x * distance, direction.y * distance, direction.z * distance };
    for (int i = 0; i < 3; i++) {
      eye[i] += step[i];
      view[i] += step[i];
    }
  }

  /**
   * Rotate the view vector about the axis (Rodrigues' formula), keeping its length
   */
  private void rotateView(float angle, Vector3D axis) {
    axis.normalize();
    Vector3D v = getViewVector();
    float cos = (float)Math.cos(angle);
    float sin = (float)Math.sin(angle);
    float dot = axis.scalarProduct(v) * (1 - cos);
    view[0] = eye[0] + v.x * cos + (axis.y * v.z - axis.z * v.y) * sin + axis.x * dot;
    view[1] = eye[1] + v.y * cos + (axis.z * v.x - axis.x * v.z) * sin + axis.y * dot;
    view[2] = eye[2] + v.z * cos + (axis.x * v.y - axis.y * v.x) * sin + axis.z * dot;
  }
}
