package brarilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.InputStreamReader;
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
      assertEquals(" no object nothing in /nothing", e.getMessage());
    }
    assertEquals("> error no object nothing in /nothing", comm.getLog().get(comm.getLog().size() - 1));
  }
}
