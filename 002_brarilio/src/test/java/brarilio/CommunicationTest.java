/*
 * Tests Communication's request and reply handling against a SimulatorServer loaded from
 * world.txt, plus a raw ServerSocket that writes fixed lines. Lines before the closing ok are
 * returned, an ok carrying text is returned too, an error line becomes CommunicationErrorException
 * and a closed connection gives IOException.
 */
package brarilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.SimulatorServer;

public class CommunicationTest {
  private SimulatorServer simulator;
  private Communication comm = new Communication();

  @Before
  public void connect() throws Exception {
    simulator = new SimulatorServer(new InputStreamReader(SimulatorServer.class.getResourceAsStream("/world.txt")));
    // start(0) lets the system choose a free port and returns it.
    comm.connect("127.0.0.1", simulator.start(0));
  }

  @After
  public void disconnect() throws Exception {
    comm.disconnect();
    simulator.stop();
  }

  @Test
  public void okEndsTheReplyAndIsKeptOnlyWithText() throws Exception {
    comm.sendMessage("get /simulator/populations/groups/0 name");
    assertEquals(Arrays.asList("name:Walkers"), comm.readMessage());
    comm.sendMessage("reg /cli/messages 1");
    assertEquals(Arrays.asList("ok  /cli/events/e1"), comm.readMessage());
  }

  @Test
  public void errorThrowsWithTheTextAfterTheFirstSpace() throws Exception {
    comm.sendMessage("get /nothing");
    try {
      comm.readMessage();
      fail();
    }
    catch (CommunicationErrorException e) {
      // The message is everything after the word error, including the leading space.
      assertEquals(" no object nothing in /nothing", e.getMessage());
    }
    // Received lines are logged with a "> " prefix.
    assertEquals("> error no object nothing in /nothing", comm.getLog().get(comm.getLog().size() - 1));
  }

  @Test
  public void aBareErrorThrowsWithEmptyText() throws Exception {
    final ServerSocket server = new ServerSocket(0);
    new Thread() {
      public void run() {
        try {
          Socket client = server.accept();
          new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
          // It reads one line from the client and then writes an ok line followed by an error line
          // with no text.
          client.getOutputStream().write("ok\nerror\n".getBytes());
        }
        catch (IOException e) {
          throw new RuntimeException(e);
        }
      }
    }.start();
    Communication bare = new Communication();
    bare.connect("127.0.0.1", server.getLocalPort());
    try {
      bare.readMessage();
      fail();
    }
    catch (CommunicationErrorException e) {
      assertEquals("", e.getMessage());
    }
    server.close();
  }

  /**
   * The timeout turns a read that blocks forever into a failure.
   */
  @Test(timeout = 10000)
  public void aClosedConnectionThrowsInsteadOfWaiting() throws Exception {
    // Stopping the server closes the connection before the read starts.
    simulator.stop();
    try {
      comm.readMessage();
      fail();
    }
    catch (IOException e) {
      // the reply can never come
    }
  }
}
