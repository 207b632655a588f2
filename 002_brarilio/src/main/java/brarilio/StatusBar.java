package brarilio;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Status bar shows the latest message, coloured by its kind.
 */
public class StatusBar extends JPanel {
  public static final int DEFAULT = 0;
  public static final int INFO = 1;
  public static final int WARNING = 2;
  public static final int ERROR = 3;

  private static final Color[] COLORS = { Color.black, Color.blue, Color.orange.darker(), Color.red };

  private JLabel message = new JLabel(" ");

  public StatusBar() {
    super(new BorderLayout());
    message.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
    add(message, BorderLayout.CENTER);
  }

  /**
   * Show the message in place of the previous one
   */
  public void addMessage(String text, int kind) {
    message.setForeground(COLORS[kind]);
    message.setText(text);
  }
}
