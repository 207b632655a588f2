/*
 * Starts a SimulatorServer from world.txt on a free port, runs FClient.main and drives its windows
 * through Swing as a user would: connecting, browsing the tree, editing controls, calling
 * procedures, using the console and watching events. A second connection, other, reads and changes
 * the server's state on its own, so checks see what the server holds and not only what the client
 * shows. Component work runs on the event thread through onEdt or clickLater, and waitFor polls
 * for effects that arrive later.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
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
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.SimulatorServer;

/**
 * FClient's jobs, as main() starts it, against the server stand-in on a free port.
 */
public class FClientTest {
  private SimulatorServer simulator;
  private int port;
  /**
   * A separate client connection, used to query or change the server without going through
   * FClient.
   */
  private Server other = new Server();
  private Set<Window> before;
  private FClient client;

  @Before
  public void startServerAndClient() throws Exception {
    simulator = new SimulatorServer(new InputStreamReader(SimulatorServer.class.getResourceAsStream("/world.txt")));
    // Port 0 lets the server pick a free port, which start returns and the test then connects to.
    port = simulator.start(0);
    other.connect("127.0.0.1", port);
    // Windows that are open before main runs are recorded, so window() and stop() touch only the
    // windows this test's client creates.
    before = new HashSet<Window>(Arrays.asList(Window.getWindows()));
    FClient.main(new String[0]);
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return window("FClient") != null && window("FClient").isShowing();
      }
    });
    client = (FClient) ((JFrame) window("FClient")).getContentPane();
  }

  @After
  public void stop() throws Exception {
    for (Window w : Window.getWindows()) {
      // Disposing the new windows keeps one test's frames from being found by the next test.
      if (!before.contains(w)) w.dispose();
    }
    other.disconnect();
    simulator.stop();
  }

  @Test
  public void startShowsMenusPanesAndStatusBar() {
    for (String item : new String[] {"Connect", "Disconnect", "Console", "About"}) {
      assertNotNull(item, button(client, JMenuItem.class, item));
    }
    assertTrue(((BorderLayout) client.getLayout()).getLayoutComponent(BorderLayout.SOUTH) instanceof JTextField);
    assertNotNull(eventPane());
    assertEquals("Class: ", find(client, JLabel.class, "Class: ").getText());
  }

  @Test
  public void connectShowsAddressAndRoot() throws Exception {
    connect(port);
    assertEquals("Connected to Framsticks Server: 127.0.0.1:" + port, status());
    assertEquals("Framsticks Server", tree().getModel().getRoot().toString());
  }

  @Test
  public void connectWhereNothingListensGivesErrorDialogAndStatus() throws Exception {
    ServerSocket free = new ServerSocket(0);
    // Opening and then closing a server socket yields a port on which nothing listens.
    int closedPort = free.getLocalPort();
    free.close();
    connect(closedPort);
    dismiss(dialog("Couldn't connect to server"), null);
    assertTrue(status(), status().startsWith("Couldn't connect to server."));
  }

  @Test
  public void browseAddsChildNodesAndAControlPerField() throws Exception {
    connect(port);
    select();
    assertEquals("Class:  Root", find(client, JLabel.class, "Class:  Root").getText());
    // children() sorts the names, so the order in which nodes were added does not matter.
    assertEquals(Arrays.asList("cli", "simulator"), children());
    select("simulator");
    assertEquals(Arrays.asList("populations", "world"), children("simulator"));
    assertFalse(named(JCheckBox.class, "running").isSelected());
    assertEquals(5, named(JSlider.class, "speed").getValue());
    assertEquals("Slow", named(JComboBox.class, "mode").getSelectedItem());
    assertEquals("Sample world", named(JTextField.class, "title").getText());
    assertEquals("A small world of the stand-in server", named(JTextArea.class, "description").getText());
    // Component.class matches any control, so null means no component carries this field's name.
    assertEquals(null, named(Component.class, "version"));
    select("simulator", "populations");
    // List items appear one level below a node named after the list and are numbered from 0.
    assertEquals(Arrays.asList("0", "1"), children("simulator", "populations", "groups"));
    select("simulator", "populations", "groups", "0");
    assertEquals("Walkers", named(JTextField.class, "name").getText());
    assertEquals(Arrays.asList("0", "1"), children("simulator", "populations", "groups", "0", "creatures"));
    select("simulator", "populations", "groups", "0", "creatures", "1");
    assertEquals("Tripod", named(JTextField.class, "name").getText());
    assertEquals(Arrays.asList("0", "1", "2"),
                 children("simulator", "populations", "groups", "0", "creatures", "1", "joints"));
  }

  @Test
  public void editSendsSetThenGetAndTheServerKeepsTheValue() throws Exception {
    connect(port);
    select("simulator");
    // All the edits run in one event-thread task and no waitFor follows, so the reads below rely
    // on each handler finishing its requests before onEdt returns.
    onEdt(new Runnable() {
      public void run() {
        // The box starts cleared, as the browse test checks, so one click sends 1.
        named(JCheckBox.class, "running").doClick();
        // the keyboard moves the knob without dragging it
        named(JSlider.class, "speed").setValue(7);
        named(JComboBox.class, "mode").setSelectedIndex(2);
        named(JTextField.class, "title").setText("Renamed");
        // Each text control gets an Enter key press after setText, which is the step this test
        // uses to commit the typed text.
        pressEnter(named(JTextField.class, "title"));
        named(JTextArea.class, "description").setText("New notes");
        pressEnter(named(JTextArea.class, "description"));
      }
    });
    // Reading back through other shows that the server itself now holds each new value, in the
    // order of the requested ids.
    assertEquals(Arrays.asList("running:1", "speed:7", "mode:2", "title:Renamed", "description:New notes"),
                 other.getData("get /simulator running,speed,mode,title,description"));
    // The log records each edit as a set, then a get of the same field and its reply line.
    assertTrue(logPane().getText().contains(">set /simulator mode 2\n\n>get /simulator mode\nmode:2\n"));
  }

  @Test
  public void sliderDragSendsTheDraggedValue() throws Exception {
    connect(port);
    select("simulator");
    onEdt(new Runnable() {
      public void run() {
        JSlider slider = named(JSlider.class, "speed");
        // Setting the value as adjusting and then clearing that flag mimics a drag, with 3 as the
        // value when the drag ends.
        slider.setValueIsAdjusting(true);
        slider.setValue(3);
        slider.setValueIsAdjusting(false);
      }
    });
    assertEquals(Arrays.asList("speed:3"), other.getData("get /simulator speed"));
  }

  @Test
  public void procedureButtonCallsWithTheEnteredArgument() throws Exception {
    connect(port);
    select("simulator", "populations", "groups", "1");
    // clickLater is needed because the click opens a modal input dialog, which would block an
    // invokeAndWait until the dialog closed.
    clickLater(named(AbstractButton.class, "add"));
    dismiss(dialog(null), "Worm");
    // The call runs only after the dialog closes, so the new creature's name is polled for rather
    // than read once.
    waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return other.getData("get /simulator/populations/groups/1/creatures name").equals(Arrays.asList("name:Worm"));
      }
    });
    clickLater(named(AbstractButton.class, "add"));
    dismiss(dialog(null), "");
    // lets the click's handler end
    onEdt(new Runnable() {
      public void run() {
      }
    });
    // Splitting on ">call" counts its occurrences: one call in the log gives two pieces, so
    // confirming an empty entry sent no call.
    assertEquals(1, logPane().getText().split(">call").length - 1);
    assertEquals(Arrays.asList("creatures:1"), other.getData("get /simulator/populations/groups/1 creatures"));
  }

  @Test
  public void consoleShowsRequestsAndSendsRawCommands() throws Exception {
    connect(port);
    // The menu item is clicked through invokeLater, and the test then waits for the Log frame by
    // its title.
    clickLater(button(client, JMenuItem.class, "Console"));
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return window("Log") != null && window("Log").isShowing();
      }
    });
    select();
    // The log shows requests made after the console opens, here the info request for the root and
    // its reply.
    assertTrue(logPane().getText().startsWith(">info /\nclass:\nname:Root\n"));
    send("get /simulator title");
    // The raw command and its reply run together with no line break between them, and a blank line
    // ends the exchange.
    assertTrue(logPane().getText().endsWith(">get /simulator titletitle:Sample world\n\n"));
  }

  @Test
  public void eventPaneShowsPushedEventsAlsoAfterFurtherRequests() throws Exception {
    connect(port);
    // The raw reg command subscribes FClient's connection to the event, and the change itself then
    // comes from other.
    send("reg /simulator/running_changed");
    other.getData("set /simulator running 1");
    waitForEvent("/simulator/running_changed\nvalue:1\n");
    // A request on FClient's own connection between the two events checks that later events still
    // reach the event pane.
    select();
    other.getData("set /simulator running 0");
    waitForEvent("/simulator/running_changed\nvalue:0\n");
  }

  @Test
  public void eventListenerStopsWhenTheServerClosesTheConnection() throws Exception {
    connect(port);
    // lets the click's handler end
    onEdt(new Runnable() {
      public void run() {
      }
    });
    // Reflection reaches the private listener object and its blinker thread, which are not exposed
    // otherwise.
    Field thread = FClient.class.getDeclaredField("thread");
    thread.setAccessible(true);
    Object listener = thread.get(client);
    Field blinker = listener.getClass().getDeclaredField("blinker");
    blinker.setAccessible(true);
    Thread running = (Thread) blinker.get(listener);
    // Stopping the server closes the connection, and the listener thread is given up to ten
    // seconds to end.
    simulator.stop();
    running.join(10000);
    assertFalse(running.isAlive());
  }

  @Test
  public void disconnectAndAbout() throws Exception {
    connect(port);
    clickLater(button(client, JMenuItem.class, "Disconnect"));
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return status().equals("Disconnected");
      }
    });
    clickLater(button(client, JMenuItem.class, "About"));
    // About opens a modal dialog titled About, which is closed with its first button.
    dismiss(dialog("About"), null);
  }

  // --- helpers -----------------------------------------------------------------------------

  private void connect(int toPort) throws Exception {
    // The Connect parameters frame is already open at this point, and its first two text fields
    // take the host and the port.
    final Container dialog = ((JFrame) window("Connect parameters")).getContentPane();
    final List<JTextField> fields = findAll(dialog, JTextField.class);
    onEdt(new Runnable() {
      public void run() {
        fields.get(0).setText("127.0.0.1");
        fields.get(1).setText("" + toPort);
      }
    });
    // Connecting may open a modal error dialog, so the button is clicked through invokeLater.
    clickLater(button(dialog, AbstractButton.class, "Connect"));
    // Any status text, whether success or error, means the attempt has ended.
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return !status().equals("");
      }
    });
  }

  private void send(final String command) throws Exception {
    final Container console = ((JFrame) window("Log")).getContentPane();
    onEdt(new Runnable() {
      public void run() {
        findAll(console, JTextField.class).get(0).setText(command);
        // The button text includes the surrounding spaces because button() matches text exactly.
        button(console, AbstractButton.class, " Send ").doClick();
      }
    });
  }

  private void waitForEvent(final String lines) throws Exception {
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return eventPane().getText().endsWith(lines);
      }
    });
    // The pushed lines must follow an event header with a numbered event id; replace turns each
    // newline into the regex escape \n, and (?s) lets .* span the earlier lines.
    assertTrue(eventPane().getText().matches("(?s).*event /cli/events/e\\d+ " + lines.replace("\n", "\\n")));
  }

  /** Clicks the root and each node on the path of node names below it in turn. */
  private void select(final String... names) throws Exception {
    // Prefixes of length 0 up to names.length are selected in turn, so for simulator, populations
    // this selects the root, then simulator, then simulator/populations, and each step can find
    // the node that the previous selection exposed.
    for (int i = 0; i <= names.length; i++) {
      final String[] path = Arrays.copyOf(names, i);
      onEdt(new Runnable() {
        public void run() {
          tree().setSelectionPath(new TreePath(node(path).getPath()));
        }
      });
    }
  }

  private DefaultMutableTreeNode node(String... names) {
    DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree().getModel().getRoot();
    for (String name : names) {
      DefaultMutableTreeNode next = null;
      for (int i = 0; i < node.getChildCount(); i++) {
        if (node.getChildAt(i).toString().equals(name)) next = (DefaultMutableTreeNode) node.getChildAt(i);
      }
      // A missing name fails the test, with that name as the failure message.
      assertNotNull(name, next);
      node = next;
    }
    return node;
  }

  private List<String> children(String... names) {
    List<String> children = new ArrayList<String>();
    TreeNode node = node(names);
    for (int i = 0; i < node.getChildCount(); i++) children.add(node.getChildAt(i).toString());
    java.util.Collections.sort(children);
    return children;
  }

  private void pressEnter(Component target) {
    // The key event goes straight to the component, without focus or a real key press.
    target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
  }

  private JTree tree() {
    return findAll(client, JTree.class).get(0);
  }

  private String status() {
    return ((JTextField) ((BorderLayout) client.getLayout()).getLayoutComponent(BorderLayout.SOUTH)).getText();
  }

  private JTextArea eventPane() {
    for (JTextArea area : findAll(client, JTextArea.class)) {
      // DataComponents names every control it makes after its field id, so the one text area
      // without a name is the event pane.
      if (area.getName() == null) return area;
    }
    return null;
  }

  private JTextArea logPane() {
    return findAll(((JFrame) window("Log")).getContentPane(), JTextArea.class).get(0);
  }

  private <T extends Component> T named(Class<T> type, String name) {
    for (T c : findAll(client, type)) {
      // Only the client frame is searched, and null comes back when no component has this name.
      if (name.equals(c.getName())) return c;
    }
    return null;
  }

  private static <T extends Component> T find(Container root, Class<T> type, String text) {
    for (T c : findAll(root, type)) {
      if (c instanceof JLabel && ((JLabel) c).getText().equals(text)) return c;
    }
    return null;
  }

  private static <T extends AbstractButton> T button(Container root, Class<T> type, String text) {
    for (T c : findAll(root, type)) {
      if (c.getText().equals(text)) return c;
    }
    return null;
  }

  private static <T> List<T> findAll(Component root, Class<T> type) {
    List<T> found = new ArrayList<T>();
    if (type.isInstance(root)) found.add(type.cast(root));
    // A JMenu keeps its items in its popup menu rather than among its components, so
    // getMenuComponents is used to reach them.
    Component[] children = root instanceof javax.swing.JMenu ? ((javax.swing.JMenu) root).getMenuComponents()
        : root instanceof Container ? ((Container) root).getComponents() : new Component[0];
    for (Component child : children) found.addAll(findAll(child, type));
    return found;
  }

  /** A window of this test's client, by title. */
  private Window window(String title) {
    for (Window w : Window.getWindows()) {
      // Only JFrames made after setup count, which keeps other tests' frames out.
      if (!before.contains(w) && w instanceof JFrame && title.equals(((JFrame) w).getTitle())) return w;
    }
    return null;
  }

  /** The showing modal dialog with this title (any title for null). */
  private JDialog dialog(final String title) throws Exception {
    final JDialog[] found = new JDialog[1];
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        for (Window w : Window.getWindows()) {
          // All windows are scanned, not only the new ones, and when several match, the last one
          // found is returned.
          if (w instanceof JDialog && w.isShowing() && (title == null || title.equals(((JDialog) w).getTitle()))) {
            found[0] = (JDialog) w;
          }
        }
        return found[0] != null;
      }
    });
    return found[0];
  }

  /** Types the entry (if any) and presses the dialog's first button, OK. */
  private void dismiss(final JDialog dialog, final String entry) throws Exception {
    onEdt(new Runnable() {
      public void run() {
        if (entry != null) findAll(dialog, JTextField.class).get(0).setText(entry);
        // The click runs on the event thread, and the wait below then confirms the dialog is no
        // longer showing.
        findAll(dialog, javax.swing.JButton.class).get(0).doClick();
      }
    });
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return !dialog.isShowing();
      }
    });
  }

  private static void clickLater(final AbstractButton button) {
    // invokeLater returns at once, so a click that opens a modal dialog does not block the test
    // thread.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        button.doClick();
      }
    });
  }

  private static void onEdt(Runnable r) throws Exception {
    // invokeAndWait also waits for every task queued before r, which the empty tasks in the tests
    // rely on.
    SwingUtilities.invokeAndWait(r);
  }

  private static void waitFor(Callable<Boolean> condition) throws Exception {
    // Polls every 50 ms for up to ten seconds, failing with "timed out" once the deadline passes.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.call()) {
      assertFalse("timed out", System.currentTimeMillis() > end);
      Thread.sleep(50);
    }
  }
}
