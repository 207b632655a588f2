package brarilio;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Commuminication class used for communication with server side application.
 * This class can open and close socket, send and recieve messages.
 */

public class Communication {

  private Socket socket = null;

  private PrintWriter out = null;

  private BufferedReader in = null;

  /**
   * Sent lines are stored as given and received lines with a "> " prefix, in order.
   */
  private ArrayList log = new ArrayList();
  
  /**
   * Opens socket with the specified name and port number and creates
   * communication stream readers
   */
  public void connect(String ip, int port) throws IOException {
    socket = new Socket(ip, port);
    out = new PrintWriter(socket.getOutputStream(), true);   
    in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    
    // The single reply line is only logged, never checked.
    sendMessage("version 2");
    String message = in.readLine();
    log.add(new StringBuffer("> ").append(message).toString());
  }

  /**
   * Closes communication stream readers and communication socket.
   */
  public void disconnect() throws IOException {
    out.close();
    in.close();
    socket.close();
  }

  /**
   * Reads recieved messages. Message is read line by line, every line is then
   * stored in buffer. Returns ArrayList with these messages.
   * If "ok" message is read, read proccess is stopped and buffered messages
   * are retuned.
   * If "error" message is read, CommunicationErrorException is thrown with the
   * specified error; ArrayList with recieved messages will not be returned.
   */
  public ArrayList readMessage() throws IOException, InterruptedException,
      CommunicationErrorException {
    String message = null;
    ArrayList buffer = new ArrayList();

    //wait 100ms if there is no message, then for the first line; a connection that has ended
    //throws instead of waiting forever
    if (!in.ready()) {
      Thread.sleep(100);
    }
    in.mark(1);
    if (in.read() < 0) {
      throw new EOFException("Connection closed by server");
    }
    in.reset();

    // If the stream ends before an "ok" line, the lines read so far are returned.
    while ((message = in.readLine()) != null) {
      log.add(new StringBuffer("> ").append(message).toString());
      // Any line starting with "ok" ends the read, and the lines before it form the result.
      if (!message.startsWith("ok")) {
        if (message.startsWith("error")) {
          // The text keeps its leading space, e.g. "error bad" gives " bad"; a bare "error" gives
          // "".
          int space = message.indexOf(' ');
          String error = (space < 0) ? "" : message.substring(space);
          throw new CommunicationErrorException(error);
        } else {
          buffer.add(message);
        }
      } else {
        // A bare "ok" is dropped, while a longer one such as "ok 5" (length 4) is returned as the
        // last element.
        if (3 < message.length()) {
          buffer.add(message);
        }
        break;
      }
    }
    return buffer;
  }

  /**
   * Sends specified message.
   */
  public void sendMessage(String message) {
    out.println(message);
    log.add(message);
  }

  /**
   * Returns reader and writer buffers log.
   */
  public ArrayList getLog() {
    return log;
  }
}
