import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Makes the data panel's controls. Each control is named by its field id, which FClient's handlers
 * look up, shows the field's value from values, and takes the field's help from help as its tooltip.
 */
public class DataComponents
{
	public JLabel InitLabel(String text)
	{
		return new JLabel(text);
	}

	/** Selected when the value is a number other than 0. */
	public JCheckBox InitCheckBox(String id, String label, Hashtable values, Hashtable help)
	{
		JCheckBox box = new JCheckBox(label);
		box.setSelected(Float.parseFloat(value(values, id, "0")) != 0);
		return (JCheckBox) named(box, id, help);
	}

	public JTextField InitTextField(String id, Hashtable values, Hashtable help)
	{
		return (JTextField) named(new JTextField(value(values, id, "")), id, help);
	}

	public JTextArea InitTextArea(String id, Hashtable values, Hashtable help)
	{
		return (JTextArea) named(new JTextArea(value(values, id, "")), id, help);
	}

	/** The range is the type's bounds, "d MIN MAX" or "f MIN MAX". */
	public JSlider InitSlider(String id, String type, Hashtable values, Hashtable help)
	{
		String[] words = type.trim().split(" +");
		int min = Math.round(Float.parseFloat(words[1]));
		JSlider slider = new JSlider(min, Math.round(Float.parseFloat(words[2])), min);
		slider.setValue(Math.round(Float.parseFloat(value(values, id, words[1]))));
		return (JSlider) named(slider, id, help);
	}

	/** A "d" combo selects the item at the value's index, an "s" combo the item equal to the value. */
	public JComboBox InitComboBox(String id, Vector items, String typeLetter, Hashtable values, Hashtable help)
	{
		JComboBox box = new JComboBox(items);
		if (typeLetter.equals("d"))
		{
			box.setSelectedIndex(Integer.parseInt(value(values, id, "0")));
		}
		else
		{
			box.setSelectedItem(value(values, id, ""));
		}
		return (JComboBox) named(box, id, help);
	}

	public JButton InitButton(String id, String label, Hashtable values, Hashtable help)
	{
		return (JButton) named(new JButton(label), id, help);
	}

	private static String value(Hashtable values, String id, String missing)
	{
		Object value = values.get(id);
		return value == null ? missing : value.toString();
	}

	private static JComponent named(JComponent component, String id, Hashtable help)
	{
		component.setName(id);
		component.setToolTipText(value(help, id, ""));
		return component;
	}
}
