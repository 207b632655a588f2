/*
 * Builds controls with DataComponents from small value and help tables, then checks each control's
 * starting state, its name and its tooltip.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JSlider;

import org.junit.Test;

public class DataComponentsTest {
  private DataComponents components = new DataComponents();
  private Hashtable values = new Hashtable();
  private Hashtable help = new Hashtable();

  @Test
  public void checkBoxIsSelectedForAnyNumberButZero() {
    // Any value that parses to a float other than 0 selects the box, so "1.0" works as well as
    // "1".
    values.put("a", "1.0");
    values.put("b", "0");
    JCheckBox a = components.InitCheckBox("a", "A", values, help);
    assertTrue(a.isSelected());
    assertEquals("a", a.getName());
    assertFalse(components.InitCheckBox("b", "B", values, help).isSelected());
  }

  @Test
  public void sliderTakesItsRangeFromTheType() {
    values.put("g", "9.81");
    help.put("g", "Gravity");
    JSlider slider = components.InitSlider("g", "f 2 20", values, help);
    assertEquals(2, slider.getMinimum());
    assertEquals(20, slider.getMaximum());
    // The value is rounded, so 9.81 becomes 10, which lies inside the type's range of 2 to 20.
    assertEquals(10, slider.getValue());
    assertEquals("Gravity", slider.getToolTipText());
  }

  @Test
  public void comboSelectsByIndexForNumbersAndByTextForStrings() {
    Vector items = new Vector(Arrays.asList("Off", "Slow", "Fast"));
    values.put("d", "2");
    values.put("s", "Slow");
    // For a "d" combo, the value "2" is an index and picks the third item.
    assertEquals("Fast", components.InitComboBox("d", items, "d", values, help).getSelectedItem());
    JComboBox byText = components.InitComboBox("s", items, "s", values, help);
    // For an "s" combo, "Slow" is matched by equality and lands on index 1.
    assertEquals(1, byText.getSelectedIndex());
    assertEquals("s", byText.getName());
  }
}
