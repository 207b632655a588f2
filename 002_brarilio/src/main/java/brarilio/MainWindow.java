package brarilio;

import foxtrot.Task;
import foxtrot.Worker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * <p>Title: Frams Client 3D - Main Application Window</p>
 * <p>Description:  This class is present on the screen all the time target
 * application is running. Additionally it starts the program.</p>
 */
public class MainWindow extends JFrame {
  private Communication comm = new Communication();
  private Log networkLogs = null;
  private boolean listening = false;
  private boolean showSelected = true;
  // Communication state
  private ArrayList creatureEvents = new ArrayList();
  private String messageEvent = null;
  private String runningEvent = null;
  private String groupEvent = null;
  private Vector creaturesCount = new Vector();
  private ArrayList groups = new ArrayList();
  private ArrayList creatures = new ArrayList();
  private ArrayList messages = new ArrayList();
  private boolean running;
  // Graphical user interface
  private JPanel    jContentPane = null;
  private JSplitPane jSplitPane = null;
  private JSplitPane jSplitPane1 = null;
  private Options options = null;
  private ViewGL    viewGL = null;
  private StatusBar   statusBar = null;

  /**
   * Main loop of application. Checks for incoming messages about simulation
   * manager state. While not listening for events, sleep
   * for 500 ms (do not consume too much CPU time).
   */
  public static void main(String[] args) {
    final MainWindow frame = new MainWindow();

    // Polls without pausing while listening; each pass issues requests that wait for replies.
    // Changes read on this thread reach the event thread only through invokeLater.
    while (true) {
      if (frame.isListening()) {
        HashMap data = null;

        try {
          // Read and perform, if needed, group and creature changes
          if (frame.getMessages()) {
            Runnable runUpdateMessages = new Runnable() {
              public void run() {
                frame.updateMessages();
              }
            };
            SwingUtilities.invokeLater(runUpdateMessages);
          }
          // Groups are polled before creatures because a group change rewrites creatureEvents and
          // creaturesCount, which are indexed by group position. With the short-circuit ||, a pass
          // that finds group changes skips polling creature events; those are polled on the next
          // pass.
          if (frame.getChangedGroups() || frame.getChangedCreatures()) {
            Runnable runUpdateTree = new Runnable() {
              public void run() {
                frame.updateTree();
              }
            };
            SwingUtilities.invokeLater(runUpdateTree);
          }
          if (frame.getChangedRunningState()) {
            Runnable runUpdateRunningState = new Runnable() {
              public void run() {
                frame.updateRunningState();
              }
            };
            SwingUtilities.invokeLater(runUpdateRunningState);
          }
        }
        catch (final IOException e) {
          // Polling stops at once; the error is shown and the connection closed on the event
          // thread, as the updates above are
          frame.setListening(false);
          Runnable runHandleIOException = new Runnable() {
            public void run() {
              frame.handleIOException(e);
            }
          };
          SwingUtilities.invokeLater(runHandleIOException);
        }
        catch (final CommunicationErrorException e) {
          Runnable runHandleCommunicationError = new Runnable() {
            public void run() {
              frame.handleCommunicationErrorException(e);
            }
          };
          SwingUtilities.invokeLater(runHandleCommunicationError);
        }
      }
      else {
        // Not connected, wait before checking again
        try {Thread.sleep(500); } catch (InterruptedException ex) {}
      }
    }
  }

  /**
   * Main Window Constructor
   */
  public MainWindow() {
    initialize();
    // Make sure program ends when user exits client
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    // Display message about successfull program start
    statusBar.addMessage("Application started.", StatusBar.DEFAULT);
  }

  /**
   * Create new frame and add some basic properties.
   */
  private void initialize() {
    this.setSize(640, 480);
    this.setContentPane(getJContentPane());
    this.setTitle("Frams Client 3D");
    this.setVisible(true);

    // Logs are only visible from specific menu option
    networkLogs = new Log();
  }

  /**
   * Add basic graphical elements to panel
   */
  private JPanel getJContentPane() {
    if (jContentPane == null) {
      jContentPane = new JPanel();
      jContentPane.setLayout(new BorderLayout());
      jContentPane.add(getJSplitPane(), BorderLayout.CENTER);
    }
    return jContentPane;
  }

  /**
   * Add vertical split and status bar to it
   */
  private JSplitPane getJSplitPane() {
    if (jSplitPane == null) {
      jSplitPane = new JSplitPane();
      jSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
      jSplitPane.setTopComponent(getJSplitPane1());
      jSplitPane.setBottomComponent(getStatusBar());
      jSplitPane.setOneTouchExpandable(true);
      jSplitPane.setContinuousLayout(true);
      jSplitPane.setDividerSize(8);
      // A resize weight of 1.0 gives all extra height to the top split, so the status bar keeps
      // its size.
      jSplitPane.setResizeWeight(1.0);
    }
    return jSplitPane;
  }

  /**
   * Add horizontal split and respective elements to it
   */
  private JSplitPane getJSplitPane1() {
    if (jSplitPane1 == null) {
      jSplitPane1 = new JSplitPane();
      jSplitPane1.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
      jSplitPane1.setLeftComponent(getOptions());
      jSplitPane1.setRightComponent(getViewGL());
      jSplitPane1.setOneTouchExpandable(true);
      jSplitPane1.setContinuousLayout(true);
      jSplitPane1.setDividerSize(8);
      // A weight of 0 gives all extra width to the right component, the OpenGL view.
      jSplitPane1.setResizeWeight(0);
      jSplitPane1.setBorder(null);
    }
    return jSplitPane1;
  }

  /**
   * Options is a side panel responsible for communication with our client,
   * creatures tree (selection), and number of other client options
   */
  public Options getOptions() {
    if (options == null) {
      options = new Options();

      // Register event handlers
      options.addPropertyChangeListener(new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent e) {
          if (e.getPropertyName().equals("connected")) {
            // connect receives the new value and compares its string form to "true".
            connect(e.getNewValue());
          }
          else if (e.getPropertyName().equals("started")) {
            startSimulation();
          }
          else if (e.getPropertyName().equals("stopped")) {
            stopSimulation();
          }
          else if (e.getPropertyName().equals("logs")) {
            networkLogs.setVisible(true);
          }
          else if (e.getPropertyName().equals("tree")) {
            // User is or was changing creature focus, repeat to OpenGL view
            passObjectsToView();
          }
          else if (e.getPropertyName().equals("show")) {
            // User is or was changing between "show selected" and "show all"
            // Remember his desision and pass objects to OpenGL view
            showSelected = e.getNewValue().toString().equals("true");
            passObjectsToView();
          }
        }
      });
    }
    return options;
  }

  /**
   * Status bar is a text information element telling user what program is doing
   * and if there are any errors
   */
  private StatusBar getStatusBar() {
    if (statusBar == null) {
      statusBar = new StatusBar();
    }
    return statusBar;
  }

  /**
   * View of the simulation, rendered using OpenGL technology
   */
  private ViewGL getViewGL() {
    if (viewGL == null) {
      viewGL=new ViewGL();
      viewGL.init();
    }
    return viewGL;
  }

  /**
   * Connect to server or disconnect from it
   */
  private void connect(Object value) {
    // Check which action user requested
    if (value.toString().equals("true")) {
      // Connect to server
      try {
        // Worker.post runs the task off the event thread while events keep being dispatched, and
        // returns only when the task ends. An exception thrown by the task comes back out of post
        // into the catch below.
        Worker.post(new Task() {
          //unit of work is to start connection
          public Object run() throws IOException {
            comm.connect(options.getIp(), options.getPort());
            return null; // Task's result is not needed
          }
        });
      }
      catch (Exception e) {
        statusBar.addMessage("Couldn't get I/O for the connection to a server at "
                             + options.getIp(), StatusBar.ERROR);
        // Resets the connect toggle so the panel no longer shows a connection.
        options.setConnected(false);
        return;
      }
      statusBar.addMessage("Connected.", StatusBar.DEFAULT);
      networkLogs.addLogLine("[" + options.getIp() + "]", Color.black);
      // Initial data is read only after the connection succeeded.
      readInitialData();
    }
    else {
      // Disconnect from server
      try {
        // Close and destroy handlers for streams
        comm.disconnect();
        // All sockets are closed now, continue clean up
        options.setConnected(false);
        statusBar.addMessage("Disconnected.", StatusBar.DEFAULT);
        networkLogs.addLogLine("---", Color.blue);
        // Reset all program state variables
        setListening(false);
        creatureEvents.clear();
        messageEvent = null;
        runningEvent = null;
      }
      catch (IOException e) {
        statusBar.addMessage("Stream closing error: " + e.getMessage(),
                             StatusBar.ERROR);
        return;
      }
    }
    updateLog();
  }

  /**
   * Read needed information from simulation manager. Read heightfield and
   * creatures structure only once, later poll server for changes. This reduces
   * time needed to read most of the data (only changes are needed).
   */
  private void readInitialData() {

    // Read heightfield
    statusBar.addMessage("Reading heighfield...", StatusBar.INFO);
    ArrayList[] heighfield = null;
    try {
      heighfield = (ArrayList[])Worker.post(new Task() {
        //unit of work to read heightfield
        public Object run() throws IOException, CommunicationErrorException {
          registerOnMessages();
          registerOnRunningChanged();
          return readHeighfield();
        }
      });
    }
    catch (IOException e) {
      handleIOException(e);
      return;
    }
    catch (CommunicationErrorException e) {
      handleCommunicationErrorException(e);
      return;
    }
    // Some Exception is not IOException, and not CommunicationErrorException
    catch (Exception e) {
      handleException(e);
      return;
    }
    viewGL.setHeighfield(heighfield[0], heighfield[1]);
    statusBar.addMessage("Heighfield set.", StatusBar.DEFAULT);
    updateLog();

    // Read creatures structure
    statusBar.addMessage("Reading creatures tree...", StatusBar.INFO);
    DefaultTreeModel treeModel = null;
    try {
      treeModel = (DefaultTreeModel)Worker.post(new Task() {
        public Object run() throws IOException, CommunicationErrorException {
          return buildTree();
        }
      });
    }
    catch (IOException e) {
      handleIOException(e);
      return;
    }
    catch (CommunicationErrorException e) {
      handleCommunicationErrorException(e);
      return;
    }
    // Some Exception is not IOException, and not CommunicationErrorException
    catch (Exception e) {
      handleException(e);
      return;
    }
    options.setTree(treeModel);
    statusBar.addMessage("Creatures tree set.", StatusBar.DEFAULT);
    updateLog();

    // Read simulation manager state
    statusBar.addMessage("Reading simulation state...", StatusBar.INFO);
    Integer isRunning = null;
    try {
      isRunning = (Integer)Worker.post(new Task() {
        public Object run() throws IOException, CommunicationErrorException {
          registerOnGroupsChanged();
          return readRunningState();
        }
      });
    }
    catch (IOException e) {
      handleIOException(e);
      return;
    }
    catch (CommunicationErrorException e) {
      handleCommunicationErrorException(e);
      return;
    }
    // Some Exception is not IOException, and not CommunicationErrorException
    catch (Exception e) {
      handleException(e);
      return;
    }
    // For performance purposes remember simulation actual state value locally
    running=(isRunning.intValue() == 1);
    // Values read, update screen
    updateRunningState();
    // Start listening for events from server
    setListening(true);
  }

  /**
   * Allert user about I/O error
   */
  private void handleIOException(IOException e) {
    statusBar.addMessage("I/O error: " + e.getMessage(), StatusBar.ERROR);
    updateLog();
    // An I/O error drops the connection. A protocol error, handled below, is only reported and the
    // connection stays open.
    connect("false");
  }

  /**
   * Allert user about protocol error
   */
  private void handleCommunicationErrorException(CommunicationErrorException e) {
    statusBar.addMessage("protocol error: " + e.getMessage(), StatusBar.WARNING);
    updateLog();
  }

  /**
   * Allert user about some more general error code (for debugging purpose)
   */
  private void handleException(Exception e) {
    statusBar.addMessage("unexpected exception: " + e.getMessage(),
                         StatusBar.ERROR);
    updateLog();
    // Like an I/O error, an unexpected exception also disconnects.
    connect("false");
  }

  /**
   * Start simulation on simulation manager side
   */
  private void startSimulation() {
    // Prepare the request to simulation manager
    String request="set /simulator running 1";
    // Send the request
    try {
      sendRequest(request);
    }
    catch (IOException e) {
      handleIOException(e);
      return;
    }
    catch (CommunicationErrorException e) {
      // Respond wasn't answer "OK", print out report about this error
      handleCommunicationErrorException(e);
      return;
    }
    updateLog();
  }

  private void stopSimulation() {
    // Prepare the request to simulation manager
    String request="set /simulator running 0";
    // Send the request
    try {
      sendRequest(request);
    }
    catch (IOException e) {
      handleIOException(e);
      return;
    }
    catch (CommunicationErrorException e) {
      // Respond wasn't answer "OK", print out report about this error
      handleCommunicationErrorException(e);
      return;
    }
    updateLog();
  }

  /**
   * Read running state of simulation from simulation manager
   */
  private Integer readRunningState() throws IOException, CommunicationErrorException {
    // Define all variables needed for communication with server
    String line = null, request = null;
    ArrayList response = null;
    String state = null;

    // Prepare the request to simulation manager
    request = "get /simulator running";
    // Send the request
    response = sendRequest(request);
    for (int i = 0; i < response.size(); i++) {
      line = response.get(i).toString();
      if (line.startsWith("running")) {
        state = line.substring(line.indexOf(":") + 1);
        break;
      }
    }
    // With no running line, state stays null and Integer.valueOf throws NumberFormatException.
    // readInitialData handles that in its general exception branch.
    return Integer.valueOf(state);
  }

  /**
   * Read initial simulation data
   */
  private ArrayList[] readHeighfield() throws IOException, CommunicationErrorException {
    // Define all variables needed for communication with server
    String line = null, request = null;
    ArrayList response = null;
    int state = 0;

    // Heightfield contains point positions, and faces (indices of points)
    ArrayList[] heighfield = new ArrayList[2];
    ArrayList points = new ArrayList();
    ArrayList faces = new ArrayList();

    // Prepare the request to simulation manager
    request = "get /simulator/world faces";
    // Send the request
    response = sendRequest(request);
    for (int i = 0; i < response.size(); i++) {
      line = response.get(i).toString();
      // A small state machine over the reply. A "p" line starts the points section, an "f" line
      // after it starts the faces section, and "~" ends the reply. The marker lines themselves are
      // not stored, and lines before the first "p" are skipped.
      if (line.startsWith("p")) {
        state = 1;
      }
      else if (line.startsWith("f") && state == 1) {
        state = 2;
      }
      else if (line.startsWith("~")) {
        break;
      }
      else {
        if (state == 1) {
          // Each point or face line is kept unparsed, as a String array of its space-separated
          // fields.
          String[] parse = line.split(" ");
          points.add(parse);
        }
        if (state == 2) {
          String[] parse = line.split(" ");
          faces.add(parse);
        }
      }
    }
    // Index 0 holds points and index 1 holds faces, the order readInitialData passes them to
    // setHeighfield.
    heighfield[0] = points;
    heighfield[1] = faces;
    return heighfield;
  }

  /**
   * Bulid tree that corespondes to creatures structure on server
   */
  private DefaultTreeModel buildTree() throws IOException, CommunicationErrorException {
    // Define all variables needed for communication with server
    String line = null, request = null;
    ArrayList response = null;
    String name = null;
    Integer number = null;

    creaturesCount.clear();

    // Top level group is "world"
    DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("world");

    // Read groups server name
    request = "get /simulator/populations/groups name,creatures";
    //Send request
    response = sendRequest(request);
    for (int i = 0; i < response.size(); i++) {
      line = response.get(i).toString();
      // Each group arrives as a name line followed by a creatures line. The creatures line
      // completes the entry and uses the last name seen.
      if (line.startsWith("name")) {
        // Reply lines are "key:value" and the value is everything after the first colon. A line
        // with no colon yields the whole line, since indexOf gives -1 and -1 + 1 = 0.
        name = line.substring(line.indexOf(":") + 1);
      }
      else if (line.startsWith("creatures")) {
        number = Integer.valueOf(line.substring(line.indexOf(":") + 1));
        // creaturesCount entry i and root child i are added together, so both follow group order
        // in the reply. The second loop relies on that pairing.
        creaturesCount.add(number);
        if (number.intValue()>0) {
          rootNode.add(new DefaultMutableTreeNode(name));
        }
        else {
          DefaultMutableTreeNode node = new DefaultMutableTreeNode(name);
          rootNode.add(node);
          // A group with no creatures gets an "[empty]" placeholder child. updateCreature removes
          // it as child 0 when the first creature arrives.
          node.add(new DefaultMutableTreeNode("[empty]"));
        }
      }
    }

    for (int i=0; i<rootNode.getChildCount(); i++) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)rootNode.getChildAt(i);
      // Read each creature of this group
      int count = ((Integer)creaturesCount.get(i)).intValue();
      for (int j=0; j<count; j++) {
        // Read creature's structure
        Creature creature = readCreature(i, j);
        node.add(new DefaultMutableTreeNode(creature));
      }
      // With isAdd true, creatureEvents.add(i, ...) inserts at the group index. Calling it for i =
      // 0, 1, 2... in order keeps entry i tied to group i. This relies on creatureEvents starting
      // empty, which a disconnect ensures.
      registerOnCreaturesChanged(i, true);
    }
    return (new DefaultTreeModel(rootNode));
  }

  /**
   * Read creature structure from simulation manager
   */
  private Creature readCreature(int group, int index) throws IOException, CommunicationErrorException {
    // Read all data about creature before we create creature object
    int partsCount = 0;
    int jointsCount = 0;
    String name = null, genotype = null;
    String line = null, request = null;
    ArrayList response = null;
    String requestPrefix = "get /simulator/populations/groups/" + group +
                           "/creatures/" + index;

    // First part contains name, genotype, number of parts and number of joints
    request = requestPrefix + " name,genotype,parts,joints";
    response = sendRequest(request);

    for (int k=0; k<response.size(); k++){
      line = response.get(k).toString();
      if (line.startsWith("name")) {
        name = line.substring(line.indexOf(":") + 1);
      }
      else if (line.startsWith("genotype")) {
        genotype = line.substring(line.indexOf(":") + 1);
      }
      else if (line.startsWith("parts")) {
        // These counts go to the Creature constructor. Joints and parts are then added from two
        // separate requests.
        partsCount = Integer.parseInt(
            line.substring(line.indexOf(":") + 1));
      }
      else if (line.startsWith("joints")) {
        jointsCount = Integer.parseInt(line.substring(line.indexOf(":") + 1));
      }
    }
    // Read creature's second part: structure
    Creature creature = new Creature(name, genotype, partsCount, jointsCount,
    		group, index);
    int p1 = 0, p2 = 0;

    // Read creature's structure
    request = requestPrefix + "/joints p1,p2";
    response = sendRequest(request);

    for (int k=0; k<response.size(); k++) {
      // Read all creature joints, add a new one to perform animation and rendering
      line = response.get(k).toString();
      // Joints arrive as p1 then p2 lines. The joint is added on p2, so a p1 line must come before
      // each p2.
      if (line.startsWith("p1")) {
        p1 = Integer.parseInt(line.substring(line.indexOf(":") + 1) );
      }
      else if (line.startsWith("p2")) {
        p2 = Integer.parseInt(line.substring(line.indexOf(":") + 1) );
        creature.addJoint(p1, p2);
      }
    }
    float x=0, y=0, z=0;
    request = requestPrefix + "/mechparts x,y,z";
    response = sendRequest(request);
    for (int k = 0; k < response.size(); k++) {
      line = response.get(k).toString();
      // Parts arrive as x, y, z lines. A part is added only on z, using the latest x and y.
      if (line.startsWith("x")) {
        x = Float.parseFloat(line.substring(line.indexOf(":") + 1));
      }
      else if (line.startsWith("y")) {
        y = Float.parseFloat(line.substring(line.indexOf(":") + 1));
      }
      else if (line.startsWith("z")) {
        z = Float.parseFloat(line.substring(line.indexOf(":") + 1));
        creature.addPart(x, y, z);
      }
    }
    return creature;
  }

  /**
   * Read group's name
   */
  private String readGroup(int index) throws IOException, CommunicationErrorException {
    String name = null;
    String line = null, request = null;
    ArrayList response = null;

    // Ask only for the group's name
    request = "get /simulator/populations/groups/" + index + " name";
    response = sendRequest(request);

    for (int k=0; k<response.size(); k++) {
      line = response.get(k).toString();
      if (line.startsWith("name")) {
        name = line.substring(line.indexOf(":") + 1);
        break;
      }
    }
    // Returns null when the reply has no name line.
    return name;
  }

  /**
   * Register on simulation manager events
   */
  private void registerOnMessages() throws IOException, CommunicationErrorException {
    String[] parse;
    String request = "reg /cli/messages 1";
    ArrayList response = sendRequest(request);

    // Parse response to read event name
    parse = response.get(0).toString().split("  ");
    messageEvent = parse[1];
  }

  private void registerOnCreaturesChanged(int group, boolean isAdd) throws IOException, CommunicationErrorException {
    String[] parse;
    String request = "reg /simulator/populations/groups/" + group +
                     "/creatures_changed 1";
    ArrayList response = sendRequest(request);

    // Parse response to read event name
    parse = response.get(0).toString().split("  ");
    // Adding inserts at index group and shifts later entries up. Replacing overwrites and needs an
    // existing entry at that index.
    if (isAdd) {
      creatureEvents.add(group, parse[1]);
    }
    else {
      creatureEvents.set(group, parse[1]);
    }
  }

  private void registerOnRunningChanged() throws IOException, CommunicationErrorException {
    String[] parse;
    String request = "reg /simulator/running_changed 1";
    ArrayList response = sendRequest(request);

    // Parse response to read event name
    parse = response.get(0).toString().split("  ");
    runningEvent = parse[1];
  }

  private void registerOnGroupsChanged() throws IOException, CommunicationErrorException {
    String[] parse;
    String request = "reg /simulator/populations/groups_changed 1";
    ArrayList response = sendRequest(request);

    // Parse response to read event name
    parse = response.get(0).toString().split("  ");
    groupEvent = parse[1];
  }

  /**
   * Send request to communication and wait for response. Synchronized, as main's loop and the
   * event thread (start, stop) share the connection: each request is answered before the next.
   */
  private synchronized ArrayList sendRequest(String request) throws IOException, CommunicationErrorException {
    // Communication class is for sending messages and reading responses only
    comm.sendMessage(request);
    ArrayList respond = null;
    try {
        // An interrupted read returns an empty list, so the caller's reply loop finds no lines.
        respond = comm.readMessage();
    }
    catch (InterruptedException e) {
      return (new ArrayList());
    }
    // respond is ready
    return respond;
  }

  /**
   * Dislpay logs (old and new) on screen, if logs window is visible
   */
  public synchronized void updateLog() {
    ArrayList log = comm.getLog();
    for (int i=0; i<log.size(); i++){
      // Get one line from log
      String line = log.get(i).toString();
      // Lines starting with "> " are shown in gray and all others in dark gray. The list is
      // cleared after display, so lines already added are not added again on the next call.
      if (line.startsWith("> ")) {
        networkLogs.addLogLine(line, Color.gray);
      }
      else {
        networkLogs.addLogLine(line, Color.darkGray);
      }
    }
    log.clear();
  }

  /**
   * Send creatures to view (for example when change selected creature)
   */
  public void passObjectsToView() {
    if (showSelected)
      viewGL.setCreatures(options.getSelection());
    else
      viewGL.setCreatures(options.getAllCreatures());
  }

  /**
   * Synchronized because the loop in main reads this flag while connect and readInitialData write
   * it through the listener path.
   */
  public synchronized boolean isListening() {
    return listening;
  }

  public synchronized void setListening(boolean state) {
    listening = state;
  }

  /**
   * Read and preprocess changed creatures
   */
  public synchronized boolean getChangedCreatures()
      throws IOException, CommunicationErrorException {
    // Read new creature structures
    Integer type, group, position;
    String line = null, request = null;
    ArrayList response = null;

    for (int i=0; i<creatureEvents.size(); i++){
      type = null;
      group = null;
      position = null;

      request = "call " + creatureEvents.get(i) + " sendall";
      response = sendRequest(request);
      for (int k=0; k<response.size(); k++) {
        line = response.get(k).toString();
        if (line.startsWith("event")) {
          String[] parse = line.split(" ");
          // The third space-separated field is split on "/". For a path like
          // "/simulator/populations/groups/3/creatures" this gives "", "simulator", "populations",
          // "groups", "3", ..., so index 4 is the group number.
          parse = parse[2].split("/");
          group=Integer.valueOf(parse[4]);
        }
        else if (line.startsWith("type")) {
          type = Integer.valueOf(line.substring(line.indexOf(":") + 1));
          // creatures is filled as (type, Creature) pairs, and updateTree reads it two entries at
          // a time, so each type line must be followed by a pos line. A type line must also come
          // before each pos line, or type is still null at the check below.
          creatures.add(type);
        }
        else if (line.startsWith("pos")) {
          position = Integer.parseInt(line.substring(line.indexOf(":") + 1));
          // Type 1 is a removal. The creature is not read from the server; a stub carrying only
          // group and index is enough for updateCreature to locate the tree node.
          if (type.intValue() == 1) {
            Creature creature = new Creature(null, null, 0, 0, group.intValue(),
                                          position.intValue());
            creatures.add(creature);
          }
          else {
            Creature creature = readCreature(group.intValue(), position.intValue());
            creatures.add(creature);
          }
        }
      }
    }

    if (creatures.size() > 0)
      return true;
    else
      return false;
  }

  public synchronized boolean getMessages()
      throws IOException, CommunicationErrorException {
    String line = null, request = null;
    ArrayList response = null;
    String buffer = null;

    request = "call " + messageEvent + " sendall";
    response = sendRequest(request);
    for (int k=0; k<response.size(); k++) {
      line = response.get(k).toString();
      // Messages arrive as class, function, message and level lines. For class "A", function "b"
      // and message "c" the stored text is "A::b - c". It is followed by the level as an Integer,
      // and updateMessages reads the list in these pairs.
      if (line.startsWith("class")) {
        buffer = line.substring(line.indexOf(":") + 1) + "::";
      }
      else if (line.startsWith("function")) {
        buffer += line.substring(line.indexOf(":") + 1) + " - ";
      }
      else if (line.startsWith("message")) {
        messages.add(buffer + line.substring(line.indexOf(":") + 1));
      }
      else if (line.startsWith("level")) {
        messages.add(Integer.valueOf(line.substring(line.indexOf(":") + 1)));
      }
    }

    if (messages.size() > 0)
      return true;
    else
      return false;
  }

  /**
   * Read and preprocess changed running state
   */
  public boolean getChangedRunningState()
      throws IOException, CommunicationErrorException {
    // Read changed running state
    String line = null, request = null;
    ArrayList response = null;
    String value = null;

    request = "call " + runningEvent + " sendall";
    response = sendRequest(request);
    for (int k = 0; k < response.size(); k++) {
      line = response.get(k).toString();
      if (line.startsWith("value")) {
        value = line.substring(line.indexOf(":") + 1);
        // For performance purposes remember simulation actual state value locally
        running=(value.equals("1"));
      }
    }
    if (value != null)
      return true;
    else
      return false;
  }

  /**
   * Read and preprocess changed groups
   */
  public synchronized boolean getChangedGroups()
      throws IOException, CommunicationErrorException {
    // Read new groups
    String line = null, request = null;
    ArrayList response = null;
    Integer type = null, position = null;
    String name = null;

    request = "call " + groupEvent + " sendall";
    response = sendRequest(request);
    for (int k=0; k<response.size(); k++) {
      line = response.get(k).toString();
      if (line.startsWith("type")) {
        type = Integer.valueOf(line.substring(line.indexOf(":") + 1));
        // groups is filled as (type, position, name) triples, matching the step of 3 in
        // updateTree. name stays null for removals.
        groups.add(type);
      }
      else if (line.startsWith("pos")) {
        position = Integer.valueOf(line.substring(line.indexOf(":") + 1));
        groups.add(position);

        // Type 0 inserts a group. Its creature event is registered at the same index and its count
        // starts at 0, shifting later entries so indexes keep matching group positions.
        if (type.intValue() == 0) {
          name = readGroup(position.intValue());
          registerOnCreaturesChanged(position.intValue(), true);
          creaturesCount.add(position.intValue(), new Integer(0));
        }
        else if (1 == type.intValue()) {
          name = null;
          // Removing the event and the count at this position shifts later groups down by one,
          // keeping both lists aligned with each other.
          creatureEvents.remove(position.intValue());
          creaturesCount.removeElementAt(position);
        }
        else if (2 == type.intValue()) {
          name = readGroup(position.intValue());
          // Type 2 re-registers in place: isAdd false replaces the entry at position instead of
          // inserting.
          registerOnCreaturesChanged(position.intValue(), false);
        }
        groups.add(name);
      }
    }

    if (groups.size() > 0)
      return true;
    else
      return false;
  }

  /**
   * Apply collected group and creature changes to the tree
   * and refresh the view. Synchronized with the polls that fill the lists on main's thread.
   */
  public synchronized void updateTree() {

    updateLog();

    // At the beginning update groups
    for (int i=0; i<groups.size(); i+=3) {
      Integer type = (Integer)groups.get(i);
      Integer position = (Integer)groups.get(i + 1);
      String name = (String)groups.get(i + 2);
      updateGroup(type.intValue(), position.intValue(), name);
    }
    groups.clear();

    // Then update creatures
    for (int i=0; i<creatures.size(); i+=2) {
      Integer type = (Integer)creatures.get(i);
      Creature creature = (Creature)creatures.get(i + 1);
      updateCreature(type.intValue(), creature);
    }
    creatures.clear();

    // Refreshes the view's creatures after every tree update.
    passObjectsToView();
  }

  /**
   * Modify local data for group. May be called with one of three types: new
   * group, remove group and grup has changed
   */
  private void updateGroup(int type, int position, String name) {

    if (type == 0) {
      // New group. Add it to main tree
      DefaultMutableTreeNode node = new DefaultMutableTreeNode(name);
      Integer n = (Integer)creaturesCount.get(position);
      // A new group's count is 0 here, because getChangedGroups inserts it that way. So the group
      // gets the "[empty]" placeholder that updateCreature expects.
      if (n.intValue() == 0) {
        node.add(new DefaultMutableTreeNode("[empty]"));
      }
      getOptions().addTreeNode(node, position);
    }
    else if (1 == type) {
      // Remove group from main tree
      getOptions().removeTreeNode(position);
    }
    else if (2 == type) {
      // This group has changed. Only its name is replaced: its creature nodes (or its "[empty]"
      // placeholder) stay under it for later creature events
      getOptions().renameTreeNode(position, name);
    }
  }

  /**
   * Modify local data for creature. May be called with one of three types: new
   * creature, remove creature and creature has changed
   */
  private void updateCreature(int type, Creature creature) {

    if (type == 0) {
      // Add new creature
      Integer n = (Integer)creaturesCount.get(creature.getGroup());
      if (n.intValue() == 0) {
        // A zero count means child 0 is the "[empty]" placeholder, so it is removed first. The
        // count is then set to 1, not incremented: from here on it only records that the
        // placeholder is gone.
        getOptions().removeTreeNode(creature.getGroup(), 0);
        creaturesCount.set(creature.getGroup(), new Integer(1));
      }
      DefaultMutableTreeNode node = new DefaultMutableTreeNode(creature);
      getOptions().addTreeNode(node, creature.getGroup(), creature.getIndex());
    }
    else if (1 == type) {
      // Remove creature from data structures
      getOptions().removeTreeNode(creature.getGroup(), creature.getIndex());
    }
    else if (2 == type) {
      // Changed. Handle this as remove and add
      updateCreature(1, creature);
      // Same order as for groups: the old node is removed before the new one is inserted at the
      // same index.
      updateCreature(0, creature);
    }
  }

  /**
   * Show collected server messages in the log window, colored by their level. Synchronized with
   * getMessages, which fills the list on main's thread.
   */
  public synchronized void updateMessages() {
    String line;

    for (int i=0; i<messages.size(); i+=2) {
      line = messages.get(i).toString();
      int type = ((Integer)messages.get(i + 1)).intValue();
      Color color = Color.black;

      // Levels 0 to 3 each get their own color; any other level stays black.
      if (type == 0) {
        color = new Color(0, 128, 0);
      }
      else if (1 == type) {
        color = Color.orange;
      }
      else if (2 == type) {
        color = Color.red;
      }
      else if (3 == type) {
        color = new Color(237, 164, 61);
      }

      networkLogs.addLogLine(line, color);
    }
    messages.clear();
  }

  /**
   * Function to visualize beginning or end of the simulation
   */
  public void updateRunningState() {
    updateLog();

    if (running) {
      // Running state, simulation started
      options.setStarted(true);
      options.setStopped(false);
      statusBar.addMessage("Simulation is running.", StatusBar.DEFAULT);
    }
    else {
      // Not running state, simulation stopped
      options.setStarted(false);
      options.setStopped(true);
      statusBar.addMessage("Simulation stopped.", StatusBar.DEFAULT);
    }
  }
}
