import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Parses the replies to "info" and "get" for one object. Each ParseData call replaces what the
 * last one held.
 */
public class Parser
{
	private Hashtable parsedTypes = new Hashtable();
	private Hashtable nodes = new Hashtable();
	private Hashtable value = new Hashtable();
	private Hashtable help = new Hashtable();
	private String className = "";

	public void ParseData(ArrayList info, ArrayList get)
	{
		parsedTypes = new Hashtable();
		nodes = new Hashtable();
		value = new Hashtable();
		help = new Hashtable();
		className = "";
		// Values first: a list's count comes from the get reply. Multi-line values ("id:~", lines,
		// "~") are joined with newlines.
		for (int i = 0; i < get.size(); i++)
		{
			String line = get.get(i).toString();
			int colon = line.indexOf(':');
			if (colon < 0) continue;
			String id = line.substring(0, colon);
			String text = line.substring(colon + 1);
			if (text.equals("~"))
			{
				StringBuffer lines = new StringBuffer();
				while (++i < get.size() && !get.get(i).toString().equals("~"))
				{
					if (lines.length() > 0) lines.append("\n");
					lines.append(get.get(i).toString());
				}
				text = lines.toString();
			}
			value.put(id, text);
		}
		// The class block gives the class name; each prop block gives {id, name, type, flags, help}.
		String[] prop = null;
		for (int i = 0; i <= info.size(); i++)
		{
			String line = (i < info.size()) ? info.get(i).toString() : "prop:";
			if (line.equals("class:") || line.equals("prop:"))
			{
				if (prop != null) addProperty(prop);
				prop = line.equals("prop:") ? new String[] {"", "", "", "0", ""} : null;
				continue;
			}
			int colon = line.indexOf(':');
			if (colon < 0) continue;
			String key = line.substring(0, colon);
			String text = line.substring(colon + 1);
			if (prop == null)
			{
				if (key.equals("name")) className = text;
			}
			else if (key.equals("id")) prop[0] = text;
			else if (key.equals("name")) prop[1] = text;
			else if (key.equals("type")) prop[2] = text;
			else if (key.equals("flags")) prop[3] = text;
			else if (key.equals("help")) prop[4] = text;
		}
	}

	/**
	 * Sub-objects and lists become tree nodes; every other property that has a control becomes a row
	 * {control code, id, name, type, flags, type letter}.
	 */
	private void addProperty(String[] prop)
	{
		String id = prop[0], type = prop[2];
		if (id.equals("") || type.equals("")) return;
		help.put(id, prop[4]);
		String letter = type.substring(0, 1);
		if (letter.equals("o"))
		{
			nodes.put(id, new String[] {"o"});
			return;
		}
		if (letter.equals("l"))
		{
			String count = (String) value.get(id);
			nodes.put(id, new String[] {"l", count == null ? "" : count});
			return;
		}
		String control = controlCode(type);
		if (control != null)
		{
			parsedTypes.put(id, new String[] {control, id, prop[1], type, prop[3], letter});
		}
	}

	/**
	 * 1 checkbox ("d 0 1", "f 0 1"), 2 text field ("s", and "d", "f" without bounds), 3 slider ("d"
	 * or "f" with other bounds), 4 text area ("s 1"), 5 combo box (any type with "~"), 6 button
	 * (procedures, "p..."); null for events.
	 */
	static String controlCode(String type)
	{
		if (type.indexOf('~') >= 0) return "5";
		String[] words = type.trim().split(" +");
		char letter = type.charAt(0);
		if (letter == 'p') return "6";
		if (letter == 's') return (words.length > 1 && words[1].equals("1")) ? "4" : "2";
		if (letter == 'd' || letter == 'f')
		{
			if (words.length < 3) return "2";
			boolean flag = Float.parseFloat(words[1]) == 0 && Float.parseFloat(words[2]) == 1;
			return flag ? "1" : "3";
		}
		return null;
	}

	public Hashtable getParsedTypes()
	{
		return parsedTypes;
	}

	public Hashtable getNodes()
	{
		return nodes;
	}

	public Hashtable getValue()
	{
		return value;
	}

	public Hashtable getHelp()
	{
		return help;
	}

	public String getClassName()
	{
		return className;
	}
}
