package brarilio;

/**
 * Exception used to distigush error with exception's add-on string message.
 */

public class CommunicationErrorException extends Exception {

  public CommunicationErrorException() {
    super();
  }

  /**
   * Carries the text from the first space of a server "error" line.
   */
  public CommunicationErrorException(String message) {
    super(message);
  }
}
