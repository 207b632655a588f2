/*
 * Swing side panel that turns user actions into property change events on itself and takes state
 * back through setters and tree edits. Each button, the tree selection and the show choice call
 * firePropertyChange with a fixed name, so a listener tells them apart by name. Groups are
 * children of the root and creatures their children; edits go by position through the
 * DefaultTreeModel so the JTree redraws, and need a root installed by setTree, as the
 * constructor's model has none. getSelection and getAllCreatures walk subtrees and collect each
 * Creature user object once.
 */
package brarilio;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Side panel: server address and connect toggle, Start and Stop, Logs, the creatures tree and the
 * show selected / show all choice. User actions are told to listeners as property changes:
 * "connected", "started", "stopped", "logs", "tree" and "show".
 */
public class Options extends JPanel {
  private JTextField ip = new JTextField("127.0.0.1");
  private JTextField port = new JTextField("9009");
  private JToggleButton connect = new JToggleButton("Connect");
  private JButton start = new JButton("Start");
  private JButton stop = new JButton("Stop");
  private JButton logs = new JButton("Logs");
  private JTree tree = new JTree(new DefaultTreeModel(null));
  private JRadioButton showSelected = new JRadioButton("Show selected", true);
  private JRadioButton showAll = new JRadioButton("Show all");

  public Options() {
    super(new BorderLayout());

    // Zero rows lets the grid grow as needed with two columns, so each label sits beside its field
    // and the four buttons fill two rows.
    JPanel controls = new JPanel(new GridLayout(0, 2, 4, 4));
    controls.add(new JLabel("IP"));
    controls.add(ip);
    controls.add(new JLabel("Port"));
    controls.add(port);
    controls.add(connect);
    controls.add(logs);
    controls.add(start);
    controls.add(stop);
    add(controls, BorderLayout.NORTH);

    tree.setShowsRootHandles(true);
    add(new JScrollPane(tree), BorderLayout.CENTER);

    JPanel show = new JPanel(new GridLayout(0, 1));
    ButtonGroup showGroup = new ButtonGroup();
    showGroup.add(showSelected);
    showGroup.add(showAll);
    show.add(showSelected);
    show.add(showAll);
    add(show, BorderLayout.SOUTH);

    // Start and Stop wait for the simulation state read after connecting
    start.setEnabled(false);
    stop.setEnabled(false);

    connect.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Old and new values are always opposite, so firePropertyChange never drops the event as
        // unchanged; the new value is the toggle's state after the click.
        firePropertyChange("connected", !connect.isSelected(), connect.isSelected());
      }
    });
    start.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The false and true values only keep the event from being dropped as unchanged; the
        // property name is what tells Start apart.
        firePropertyChange("started", false, true);
      }
    });
    stop.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        firePropertyChange("stopped", false, true);
      }
    });
    logs.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        firePropertyChange("logs", false, true);
      }
    });
    tree.addTreeSelectionListener(new TreeSelectionListener() {
      public void valueChanged(TreeSelectionEvent e) {
        firePropertyChange("tree", false, true);
      }
    });
    ActionListener showListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // True means show selected, false show all; clicking the radio button that is already
        // chosen still fires because the two values differ.
        firePropertyChange("show", !showSelected.isSelected(), showSelected.isSelected());
      }
    };
    showSelected.addActionListener(showListener);
    showAll.addActionListener(showListener);
  }

  public String getIp() {
    return ip.getText();
  }

  public int getPort() {
    // Integer.parseInt throws NumberFormatException if the field is empty or not a whole number.
    return Integer.parseInt(port.getText());
  }

  /**
   * Set the connect toggle; fires nothing
   */
  public void setConnected(boolean connected) {
    connect.setSelected(connected);
  }

  /**
   * A started simulation can be stopped only; fires nothing
   */
  public void setStarted(boolean started) {
    start.setEnabled(!started);
  }

  /**
   * A stopped simulation can be started only; fires nothing
   */
  public void setStopped(boolean stopped) {
    stop.setEnabled(!stopped);
  }

  public void setTree(DefaultTreeModel model) {
    tree.setModel(model);
  }

  /**
   * Insert a group under the root
   */
  public void addTreeNode(DefaultMutableTreeNode node, int position) {
    // Going through the model rather than the node notifies the JTree; position must lie between 0
    // and the root's child count.
    model().insertNodeInto(node, root(), position);
  }

  public void removeTreeNode(int position) {
    // Later groups shift down by one, so position refers to the order before the removal.
    model().removeNodeFromParent((DefaultMutableTreeNode)root().getChildAt(position));
  }

  /**
   * Give a group a new name; its children stay
   */
  public void renameTreeNode(int position, String name) {
    // valueForPathChanged replaces the node's user object with the String and fires a change event
    // so the label is redrawn.
    model().valueForPathChanged(
        new TreePath(((DefaultMutableTreeNode)root().getChildAt(position)).getPath()), name);
  }

  /**
   * Insert a creature under its group
   */
  public void addTreeNode(DefaultMutableTreeNode node, int group, int index) {
    model().insertNodeInto(node, (DefaultMutableTreeNode)root().getChildAt(group), index);
  }

  public void removeTreeNode(int group, int index) {
    model().removeNodeFromParent(
        (DefaultMutableTreeNode)root().getChildAt(group).getChildAt(index));
  }

  /**
   * Creatures in the selected subtrees
   */
  public ArrayList getSelection() {
    ArrayList creatures = new ArrayList();
    TreePath[] paths = tree.getSelectionPaths();
    // getSelectionPaths returns null when nothing is selected, which the loop condition turns into
    // an empty result.
    for (int i = 0; paths != null && i < paths.length; i++) {
      // Selected paths can overlap, such as a group and one of its creatures; addCreatures skips
      // the repeat.
      addCreatures((DefaultMutableTreeNode)paths[i].getLastPathComponent(), creatures);
    }
    return creatures;
  }

  /**
   * All creatures in the tree
   */
  public ArrayList getAllCreatures() {
    ArrayList creatures = new ArrayList();
    if (root() != null) {
      addCreatures(root(), creatures);
    }
    return creatures;
  }

  private void addCreatures(DefaultMutableTreeNode node, ArrayList creatures) {
    // The preorder walk starts at the node itself, so a selected creature node yields that
    // creature, and a group yields its creatures in tree order.
    Enumeration nodes = node.preorderEnumeration();
    while (nodes.hasMoreElements()) {
      Object object = ((DefaultMutableTreeNode)nodes.nextElement()).getUserObject();
      // Group and root nodes hold other user objects and are skipped; contains compares with
      // equals, so a creature already collected is not added again.
      if (object instanceof Creature && !creatures.contains(object)) {
        creatures.add(object);
      }
    }
  }

  private DefaultTreeModel model() {
    return (DefaultTreeModel)tree.getModel();
  }

  private DefaultMutableTreeNode root() {
    return (DefaultMutableTreeNode)model().getRoot();
  }
}
