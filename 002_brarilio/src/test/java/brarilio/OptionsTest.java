/*
 * Tests Options on the tree world[g0[a, b], g1[c]] with a listener that records the name of each
 * fired property change.
 */
package brarilio;

import static org.junit.Assert.assertEquals;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.junit.Test;

public class OptionsTest {
  private Options options = new Options();
  private List<String> fired = new ArrayList<String>();
  private Creature a = new Creature("a", "", 0, 0, 0, 0);
  private Creature b = new Creature("b", "", 0, 0, 0, 1);
  private Creature c = new Creature("c", "", 0, 0, 1, 0);
  private DefaultMutableTreeNode root = new DefaultMutableTreeNode("world");

  public OptionsTest() {
    root.add(group("g0", a, b));
    root.add(group("g1", c));
    options.setTree(new DefaultTreeModel(root));
    options.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        fired.add(e.getPropertyName());
      }
    });
  }

  private static DefaultMutableTreeNode group(String name, Creature... creatures) {
    DefaultMutableTreeNode group = new DefaultMutableTreeNode(name);
    for (Creature creature : creatures) group.add(new DefaultMutableTreeNode(creature));
    return group;
  }

  @Test
  public void groupsAndCreaturesAreInsertedAndRemovedAtTheirPositions() {
    // g2 at 1 lands between g0 and g1, and x at 1 in g0 between a and b.
    options.addTreeNode(group("g2"), 1);
    options.addTreeNode(new DefaultMutableTreeNode("x"), 0, 1);
    assertEquals("[g0, g2, g1]", Arrays.toString(new Object[] {root.getChildAt(0), root.getChildAt(1), root.getChildAt(2)}));
    assertEquals("x", root.getChildAt(0).getChildAt(1).toString());
    // Removing a leaves g0 as [x, b]; removing position 1 takes g2 and brings g1 back to 1.
    options.removeTreeNode(0, 0);
    options.removeTreeNode(1);
    assertEquals("[x, b]", Arrays.asList(root.getChildAt(0).getChildAt(0), root.getChildAt(0).getChildAt(1)).toString());
    assertEquals("g1", root.getChildAt(1).toString());
    assertEquals(2, root.getChildCount());
  }

  @Test
  public void selectionHoldsEachCreatureOfTheSelectedSubtreesOnce() {
    // The JTree sits in the panel's second component, the scroll pane added to the centre after
    // the controls.
    JTree tree = (JTree) ((javax.swing.JScrollPane) options.getComponent(1)).getViewport().getView();
    DefaultMutableTreeNode g0 = (DefaultMutableTreeNode) root.getChildAt(0);
    // g0 and its creature b overlap, so b could be collected twice.
    tree.setSelectionPaths(new TreePath[] {
      new TreePath(g0.getPath()), new TreePath(((DefaultMutableTreeNode) g0.getChildAt(1)).getPath()),
    });
    // b comes once, in tree order after a.
    assertEquals(Arrays.asList(a, b), options.getSelection());
    assertEquals(Arrays.asList(a, b, c), options.getAllCreatures());
    // Setting both paths at once fires one tree event.
    assertEquals(Arrays.asList("tree"), fired);
  }

  @Test
  public void settersFireNothing() {
    options.setConnected(true);
    options.setStarted(true);
    options.setStopped(false);
    // None of the three setters reached the listener.
    assertEquals(0, fired.size());
  }
}
