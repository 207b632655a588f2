package brarilio;

import java.awt.Color;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Window with the network log: lines sent and received, and the server's messages.
 */
public class Log extends JFrame {
  private JTextPane textPane = new JTextPane();

  public Log() {
    setTitle("Logs");
    setSize(480, 320);
    textPane.setEditable(false);
    setContentPane(new JScrollPane(textPane));
  }

  /**
   * Append one line in the given colour
   */
  public void addLogLine(String line, Color color) {
    SimpleAttributeSet attributes = new SimpleAttributeSet();
    StyleConstants.setForeground(attributes, color);
    StyledDocument doc = textPane.getStyledDocument();
    try {
      doc.insertString(doc.getLength(), line + "\n", attributes);
    }
    catch (BadLocationException e) {
      // the end of the document is always a valid location
    }
  }
}
