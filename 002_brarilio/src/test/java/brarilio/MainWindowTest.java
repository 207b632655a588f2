/*
 * Builds a real MainWindow and drives it as a user would while a second client, other, changes the
 * world on the server through request. Every click and dispatched event goes through onEdt, which
 * waits for the event thread, so the check after it sees the finished update. Results are read
 * back from the widgets: the status label, button states, the tree rendered as bracketed text, the
 * Log documents and the vertex counts of the view's GL. Windows that exist before a test are
 * remembered so that new ones can be found and disposed.
 */
package brarilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.SimulatorServer;

/**
 * MainWindow's jobs against the server stand-in on a free port. The poll methods that main's loop
 * calls are called here in its place, and their updates run on the event thread as main posts them.
 */
public class MainWindowTest {
  private SimulatorServer simulator;
  private int port;
  /**
   * A second connection, so changes reach the window only as server events.
   */
  private Communication other = new Communication();
  private Set<Window> before;
  private MainWindow frame;
  private ViewGL view;

  @Before
  public void start() throws Exception {
    simulator = new SimulatorServer(new InputStreamReader(SimulatorServer.class.getResourceAsStream("/world.txt")));
    port = simulator.start(0);
    other.connect("127.0.0.1", port);
    // Taken before the frame is built, so the frame and any window it opens count as new.
    before = new HashSet<Window>(Arrays.asList(Window.getWindows()));
    frame = new MainWindow();
    view = findAll(frame, ViewGL.class).get(0);
  }

  @After
  public void stop() throws Exception {
    for (Window w : Window.getWindows()) {
      // Only windows opened during the test are disposed.
      if (!before.contains(w)) w.dispose();
    }
    other.disconnect();
    simulator.stop();
  }

  @Test
  public void startShowsOptionsViewAndStatus() {
    assertTrue(frame.isShowing());
    assertEquals("Frams Client 3D", frame.getTitle());
    assertEquals(1, findAll(frame, Options.class).size());
    assertEquals("Application started.", status());
  }

  @Test
  public void connectReadsHeightfieldTreeAndRunningState() throws Exception {
    connect(port);
    assertEquals("Simulation stopped.", status());
    assertEquals("world[Walkers[Snake, Tripod], Newcomers[[empty]]]", tree());
    // three quads and two triangles
    assertEquals(18, view.myGL.verticesDrawn());
    // A stopped simulation leaves Start enabled and Stop disabled.
    assertTrue(button("Start").isEnabled());
    assertFalse(button("Stop").isEnabled());
  }

  @Test
  public void connectWhereNothingListensTurnsTheToggleBackOff() throws Exception {
    ServerSocket free = new ServerSocket(0);
    int closedPort = free.getLocalPort();
    // Binding port 0 yields a free port; closing it leaves nothing listening there.
    free.close();
    connect(closedPort);
    assertEquals("Couldn't get I/O for the connection to a server at 127.0.0.1", status());
    // A failed connect puts the toggle back off.
    assertFalse(button("Connect").isSelected());
  }

  @Test
  public void startAndStopFollowTheRunningEvent() throws Exception {
    connect(port);
    click("Start");
    // The server's state is read through the other client, apart from the window.
    assertEquals(Arrays.asList("running:1"), request("get /simulator running"));
    // The window shows the change only after the event is polled and applied.
    pollRunningState();
    assertEquals("Simulation is running.", status());
    assertFalse(button("Start").isEnabled());
    assertTrue(button("Stop").isEnabled());
    click("Stop");
    pollRunningState();
    assertEquals("Simulation stopped.", status());
    assertTrue(button("Start").isEnabled());
  }

  @Test
  public void logsShowSentAndReceivedLinesAndMessagesByLevel() throws Exception {
    connect(port);
    click("Logs");
    // The Logs button opens a Log window; newWindow finds it among the windows the test opened.
    Log log = (Log) newWindow(Log.class);
    assertTrue(log.isShowing());
    StyledDocument doc = findAll(log, JTextPane.class).get(0).getStyledDocument();
    String text = doc.getText(0, doc.getLength());
    // Sent lines appear as they are and received lines behind "> ".
    assertTrue(text.contains("get /simulator/world faces\n> faces:~\n"));
    request("call /simulator/populations/groups/1 add Worm");
    request("call /simulator/populations/groups/1 delete 0");
    // The two calls left messages waiting; updateMessages appends them to the log document.
    assertTrue(frame.getMessages());
    onEdt(new Runnable() {
      public void run() {
        frame.updateMessages();
      }
    });
    text = doc.getText(0, doc.getLength());
    assertTrue(text.endsWith("Population::add - added Worm\nPopulation::delete - deleted 0\n"));
    int deleted = text.lastIndexOf("Population::delete");
    // The two characters before the message text are green and the message itself orange, so one
    // entry holds two colours.
    assertEquals(new Color(0, 128, 0), StyleConstants.getForeground(doc.getCharacterElement(deleted - 2).getAttributes()));
    assertEquals(Color.orange, StyleConstants.getForeground(doc.getCharacterElement(deleted).getAttributes()));
  }

  @Test
  public void treeFollowsGroupAndCreatureChanges() throws Exception {
    connect(port);
    request("set /simulator/populations/groups/0 name Runners");
    pollTree();
    request("set /simulator/populations/groups/0/creatures/0 name Rob");
    request("call /simulator/populations/groups/1 add Eel");
    pollTree();
    // a changed group keeps its creatures, so later creature events land on them
    assertEquals("world[Runners[Rob, Tripod], Newcomers[Eel]]", tree());
    // Deleting index 1 of Runners removes Tripod.
    request("call /simulator/populations/groups/0 delete 1");
    pollTree();
    request("call /simulator/populations add Movers");
    pollTree();
    assertEquals("world[Runners[Rob], Newcomers[Eel], Movers[[empty]]]", tree());
    // Deleting group 1 removes Newcomers with Eel, moving Movers from index 2 to 1.
    request("call /simulator/populations delete 1");
    pollTree();
    // Movers moved to index 1: its creature event follows it there
    request("call /simulator/populations/groups/1 add Ant");
    pollTree();
    assertEquals("world[Runners[Rob], Movers[Ant]]", tree());
  }

  @Test
  public void viewDrawsTheSelectedOrAllCreatures() throws Exception {
    connect(port);
    // A null creature name leaves the group node selected.
    selectTree("Walkers", null);
    // heightfield 18, each part and joint a cube of 24: Snake 3 + 2, Tripod 4 + 3
    assertEquals(18 + 24 * 12, view.myGL.verticesDrawn());
    selectTree("Walkers", "Snake");
    assertEquals(18 + 24 * 5, view.myGL.verticesDrawn());
    // Show all draws every creature whatever is selected.
    click("Show all");
    assertEquals(18 + 24 * 12, view.myGL.verticesDrawn());
  }

  @Test
  public void mouseRotatesPansAndZoomsTheCamera() throws Exception {
    Field field = ViewGL.class.getDeclaredField("camera");
    field.setAccessible(true);
    // The camera field is private, so it is read by reflection.
    Camera camera = (Camera) field.get(view);

    // A left drag of 10 pixels turns the camera: the eye keeps x 10 and the view vector its length
    // 30 while the view point moves.
    drag(MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK, -10);
    assertEquals(10, camera.getEye()[0], 1e-5);
    assertEquals(30, camera.getViewVector().length(), 1e-4);
    assertNotEquals(10, camera.getView()[0], 1e-3);

    float[] eye = camera.getEye().clone();
    drag(MouseEvent.BUTTON3, InputEvent.BUTTON3_DOWN_MASK, 50);
    // A right drag of 50 pixels moves the eye 1 unit.
    assertEquals(1, distance(eye, camera.getEye()), 1e-4);

    eye = camera.getEye().clone();
    onEdt(new Runnable() {
      public void run() {
        view.dispatchEvent(new MouseWheelEvent(view, MouseEvent.MOUSE_WHEEL, 0, 0, 100, 100, 0, false,
                                               MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
      }
    });
    // One wheel unit moves the eye 1.25.
    assertEquals(1.25, distance(eye, camera.getEye()), 1e-4);
    eye = camera.getEye().clone();
    drag(MouseEvent.BUTTON2, InputEvent.BUTTON2_DOWN_MASK, 0);
    // A middle drag of 10 pixels down moves the eye 0.5.
    assertEquals(0.5, distance(eye, camera.getEye()), 1e-4);
  }

  @Test
  public void mainLoopFollowsTheServerWhileStartAndStopAreUsedAndDisconnectsWhenItGoes() throws Exception {
    Thread loop = new Thread() {
      public void run() {
        MainWindow.main(new String[0]);
      }
    };
    // A daemon thread does not keep the JVM running when main's loop never returns.
    loop.setDaemon(true);
    loop.start();
    // The test's own frame joins before, so newWindow finds the window that main built.
    before.add(frame);
    waitFor(true, () -> newWindow(MainWindow.class) != null);
    // From here the helpers act on main's window.
    frame = (MainWindow) newWindow(MainWindow.class);
    connect(port);
    Field logs = MainWindow.class.getDeclaredField("networkLogs");
    logs.setAccessible(true);
    // networkLogs is private; its text pane holds the log text to check.
    final StyledDocument doc = findAll((Log) logs.get(frame), JTextPane.class).get(0).getStyledDocument();
    for (int i = 0; i < 3; i++) {
      click("Start");
      waitFor("Simulation is running.", this::status);
      click("Stop");
      waitFor("Simulation stopped.", this::status);
    }
    request("call /simulator/populations/groups/1 add Eel");
    waitFor("world[Walkers[Snake, Tripod], Newcomers[Eel]]", this::tree);
    // messages come in order, so all six of start and stop are shown before this one
    waitFor(true, () -> doc.getText(0, doc.getLength()).contains("Population::add - added Eel"));
    // Six occurrences of the running message split the log text into seven pieces.
    assertEquals(7, doc.getText(0, doc.getLength()).split("Simulator::set - running = ").length);
    simulator.stop();
    // Main's loop must notice the lost server and disconnect by itself.
    waitFor("Disconnected.", this::status);
    assertFalse(button("Connect").isSelected());
  }

  @Test
  public void disconnect() throws Exception {
    connect(port);
    // A second click on the selected toggle disconnects.
    click("Connect");
    assertEquals("Disconnected.", status());
    assertFalse(button("Connect").isSelected());
  }

  // --- helpers -----------------------------------------------------------------------------

  private void connect(final int toPort) throws Exception {
    onEdt(new Runnable() {
      public void run() {
        for (JTextField field : findAll(frame, JTextField.class)) {
          // The port field is found by its default text 9009, as the fields carry no names.
          if (field.getText().equals("9009")) field.setText("" + toPort);
        }
        button("Connect").doClick();
      }
    });
  }

  private void pollRunningState() throws Exception {
    // Fails if no running-state change came from the server before applying it.
    assertTrue(frame.getChangedRunningState());
    onEdt(new Runnable() {
      public void run() {
        frame.updateRunningState();
      }
    });
  }

  /** As main's loop: groups first, creatures on a pass that found no group change. */
  private void pollTree() throws Exception {
    // || stops at the first true, so getChangedCreatures is asked only when getChangedGroups found
    // nothing.
    if (frame.getChangedGroups() || frame.getChangedCreatures()) {
      onEdt(new Runnable() {
        public void run() {
          frame.updateTree();
        }
      });
    }
  }

  private List<String> request(String line) throws Exception {
    other.sendMessage(line);
    try {
      return other.readMessage();
    }
    catch (CommunicationErrorException e) {
      // An error becomes a line like the server's, e.g. "error no object nothing in /nothing",
      // because the message keeps its leading space.
      return Arrays.asList("error" + e.getMessage());
    }
  }

  /** Drags with the button from (100, 100) dx pixels sideways and, for the middle button, 10 down. */
  private void drag(final int button, final int mask, final int dx) throws Exception {
    onEdt(new Runnable() {
      public void run() {
        int y = button == MouseEvent.BUTTON2 ? 110 : 100;
        view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, mask, 100, 100, 1, false, button));
        view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_DRAGGED, 0, mask, 100 + dx, y, 0, false, button));
        // The release carries no modifier mask since no button is held after it.
        view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, 0, 0, 100 + dx, y, 1, false, button));
      }
    });
  }

  private static double distance(float[] a, float[] b) {
    return Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]) + (a[2] - b[2]) * (a[2] - b[2]));
  }

  private void selectTree(final String group, final String creature) throws Exception {
    onEdt(new Runnable() {
      public void run() {
        JTree tree = findAll(frame, JTree.class).get(0);
        TreeNode node = (TreeNode) tree.getModel().getRoot();
        // Each name moves one level down when a child matches; a null or unmatched name leaves the
        // node in place.
        for (String name : new String[] {group, creature}) {
          for (int i = 0; name != null && i < node.getChildCount(); i++) {
            if (node.getChildAt(i).toString().equals(name)) {
              node = node.getChildAt(i);
              break;
            }
          }
        }
        tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) node).getPath()));
      }
    });
  }

  /** The tree as text: each node followed by its children in brackets. */
  private String tree() {
    return text((TreeNode) findAll(frame, JTree.class).get(0).getModel().getRoot());
  }

  private static String text(TreeNode node) {
    // Only leaves at least two levels below the root print bare; the root and groups always print
    // with brackets, so an empty group with no child shows as Name[].
    if (node.isLeaf() && node.getParent() != null && node.getParent().getParent() != null) return node.toString();
    List<String> children = new ArrayList<String>();
    for (int i = 0; i < node.getChildCount(); i++) children.add(text(node.getChildAt(i)));
    // A group with two creatures prints as Walkers[Snake, Tripod].
    return node + children.toString();
  }

  private String status() {
    StatusBar bar = findAll(frame, StatusBar.class).get(0);
    // The status text is the first JLabel inside the StatusBar.
    return findAll(bar, JLabel.class).get(0).getText();
  }

  private AbstractButton button(String text) {
    for (AbstractButton b : findAll(frame, AbstractButton.class)) {
      // The first button whose text matches exactly wins.
      if (text.equals(b.getText())) return b;
    }
    throw new AssertionError("no button " + text);
  }

  private void click(final String text) throws Exception {
    onEdt(new Runnable() {
      public void run() {
        button(text).doClick();
      }
    });
  }

  private static <T> void waitFor(T expected, Callable<T> actual) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    // Polls every 50 ms for up to 10 s.
    while (!actual.call().equals(expected)) {
      // The failure message calls actual once more to show its latest value.
      assertTrue("timed out at " + actual.call(), System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
  }

  /** The showing window of this type that the test opened, or null. */
  private Window newWindow(Class<?> type) {
    for (Window w : Window.getWindows()) {
      // Windows in before are skipped, so only windows created during the test match.
      if (!before.contains(w) && type.isInstance(w) && w.isShowing()) return w;
    }
    return null;
  }

  private static <T> List<T> findAll(Component root, Class<T> type) {
    List<T> found = new ArrayList<T>();
    // Depth-first with the parent before its children, so get(0) is the outermost match.
    if (type.isInstance(root)) found.add(type.cast(root));
    if (root instanceof Container) {
      for (Component child : ((Container) root).getComponents()) found.addAll(findAll(child, type));
    }
    return found;
  }

  private static void onEdt(Runnable r) throws Exception {
    // invokeAndWait returns after r has run on the event thread; an exception in r comes back
    // wrapped in InvocationTargetException.
    SwingUtilities.invokeAndWait(r);
  }
}
