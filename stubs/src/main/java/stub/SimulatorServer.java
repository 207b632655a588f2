/*
 * STAND-IN: a plain stand-in of the simulation server, which this project does not have. It holds
 * a world loaded from a data file in memory and speaks the line protocol of shared/protocol.md
 * (version, info, get, set, call, reg) to any number of clients at once, one thread a connection.
 * It simulates nothing: it only stores, lists and changes objects and reports the changes as events.
 */
package stub;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimulatorServer {

  /** One property of a class: a field, a procedure or an event. */
  static class Prop {
    String id, name, type, flags = "0", help = "";

    char letter() {
      return type.charAt(0);
    }
  }

  static class Clazz {
    String name, id;
    List<Prop> props = new ArrayList<Prop>();

    Prop prop(String propId) {
      for (Prop p : props) {
        if (p.id.equals(propId)) return p;
      }
      return null;
    }
  }

  /** An object: its values, its sub-objects and its lists, and where it stands in its parent. */
  static class Obj {
    Clazz clazz;
    Obj parent;
    String field;
    Map<String, String> values = new HashMap<String, String>();
    Map<String, Obj> subs = new HashMap<String, Obj>();
    Map<String, List<Obj>> lists = new HashMap<String, List<Obj>>();

    /** The object's current path, "" for the root; a list element carries its current index. */
    String path() {
      if (parent == null) return "";
      String p = parent.path() + "/" + field;
      List<Obj> list = parent.lists.get(field);
      return list == null ? p : p + "/" + list.indexOf(this);
    }
  }

  /** A list field of an object, as a path can name it. */
  static class ListRef {
    Obj owner;
    String field;

    ListRef(Obj owner, String field) {
      this.owner = owner;
      this.field = field;
    }

    List<Obj> elements() {
      return owner.lists.get(field);
    }
  }

  /** A connection's registration on one event of one object. */
  static class Registration {
    String path;
    Obj obj;
    String event;
    Connection conn;
    boolean queued;
    List<String> queue = new ArrayList<String>();
  }

  static class ProtocolError extends Exception {
    ProtocolError(String message) {
      super(message);
    }
  }

  private final Map<String, Clazz> classes = new HashMap<String, Clazz>();
  private final List<Registration> registrations = new ArrayList<Registration>();
  private Obj root;
  private int lastEvent = 0;
  private ServerSocket serverSocket;
  private final List<Socket> clients = new ArrayList<Socket>();

  /**
   * Loads the world: class blocks as info sends them ("class:", then "prop:" blocks), then object
   * blocks "object:PATH CLASS" followed by "id:value" lines as get sends them. A parent is given
   * before its children; the elements of a list are given in index order.
   */
  public SimulatorServer(Reader world) throws IOException {
    BufferedReader in = new BufferedReader(world);
    Clazz clazz = null;
    Prop prop = null;
    Obj obj = null;
    String line;
    while ((line = in.readLine()) != null) {
      if (line.isEmpty() || line.startsWith("#")) continue;
      int colon = line.indexOf(':');
      String key = line.substring(0, colon);
      String value = line.substring(colon + 1);
      if (line.equals("class:")) {
        clazz = new Clazz();
        prop = null;
        obj = null;
      }
      else if (line.equals("prop:")) {
        prop = new Prop();
        clazz.props.add(prop);
      }
      else if (key.equals("object")) {
        String[] pathAndClass = value.split(" ");
        obj = newObject(classes.get(pathAndClass[1]));
        attach(pathAndClass[0], obj);
        clazz = null;
      }
      else if (obj != null) {
        obj.values.put(key, value.equals("~") ? readMultiLine(in) : value);
      }
      else if (prop != null) {
        if (key.equals("id")) prop.id = value;
        else if (key.equals("name")) prop.name = value;
        else if (key.equals("type")) prop.type = value;
        else if (key.equals("flags")) prop.flags = value;
        else if (key.equals("help")) prop.help = value;
      }
      else if (key.equals("name")) {
        clazz.name = value;
      }
      else if (key.equals("id")) {
        clazz.id = value;
        classes.put(value, clazz);
      }
    }
  }

  private static String readMultiLine(BufferedReader in) throws IOException {
    StringBuilder text = new StringBuilder();
    String line;
    while ((line = in.readLine()) != null && !line.equals("~")) {
      if (text.length() > 0) text.append('\n');
      text.append(line);
    }
    return text.toString();
  }

  /** A new object of the class: plain values 0 or empty, lists empty. */
  private static Obj newObject(Clazz clazz) {
    Obj obj = new Obj();
    obj.clazz = clazz;
    for (Prop p : clazz.props) {
      char letter = p.letter();
      if (letter == 'l') obj.lists.put(p.id, new ArrayList<Obj>());
      else if (letter == 'd' || letter == 'f') obj.values.put(p.id, "0");
      else if (letter == 's') obj.values.put(p.id, "");
    }
    return obj;
  }

  private void attach(String path, Obj obj) throws IOException {
    if (path.equals("/")) {
      root = obj;
      return;
    }
    int slash = path.lastIndexOf('/');
    try {
      Object parent = resolve(path.substring(0, slash));
      if (parent instanceof ListRef) {
        ListRef ref = (ListRef) parent;
        obj.parent = ref.owner;
        obj.field = ref.field;
        ref.elements().add(obj);
      }
      else {
        obj.parent = (Obj) parent;
        obj.field = path.substring(slash + 1);
        obj.parent.subs.put(obj.field, obj);
      }
    }
    catch (ProtocolError e) {
      throw new IOException("world: " + path + ": " + e.getMessage());
    }
  }

  /** The object or list that a path names. */
  private Object resolve(String path) throws ProtocolError {
    Object current = root;
    for (String segment : path.split("/")) {
      if (segment.isEmpty()) continue;
      if (current instanceof ListRef) {
        List<Obj> elements = ((ListRef) current).elements();
        try {
          current = elements.get(Integer.parseInt(segment));
        }
        catch (RuntimeException e) {
          throw new ProtocolError("no element " + segment + " in " + path);
        }
        continue;
      }
      Obj obj = (Obj) current;
      Prop p = obj.clazz.prop(segment);
      if (p != null && p.letter() == 'o' && obj.subs.containsKey(segment)) {
        current = obj.subs.get(segment);
      }
      else if (p != null && p.letter() == 'l') {
        current = new ListRef(obj, segment);
      }
      else {
        throw new ProtocolError("no object " + segment + " in " + path);
      }
    }
    return current;
  }

  private Obj resolveObject(String path) throws ProtocolError {
    Object target = resolve(path);
    if (!(target instanceof Obj)) throw new ProtocolError(path + " is a list");
    return (Obj) target;
  }

  /** Handles one request line and writes its whole reply, ending with "ok" or "error ...". */
  synchronized void handle(String request, Connection conn) {
    List<String> reply = new ArrayList<String>();
    String[] words = request.split(" ", 4);
    try {
      String command = words[0];
      if (command.equals("version")) {
        // the handshake has no further lines
      }
      else if (command.equals("info") && words.length > 1) {
        info(words[1], reply);
      }
      else if (command.equals("get") && words.length > 1) {
        get(words[1], words.length > 2 ? words[2].split(",") : null, reply);
      }
      else if (command.equals("set") && words.length > 2) {
        set(resolveObject(words[1]), words[2], words.length > 3 ? words[3] : "");
      }
      else if (command.equals("call") && words.length > 2) {
        call(words[1], words[2], words.length > 3 ? words[3] : "", reply);
      }
      else if (command.equals("reg") && words.length > 1) {
        reply.add("ok  " + register(words[1], words.length > 2 && words[2].equals("1"), conn));
        conn.write(reply);
        return;
      }
      else {
        throw new ProtocolError("unknown command: " + request);
      }
      reply.add("ok");
    }
    catch (ProtocolError e) {
      reply.add("error " + e.getMessage());
    }
    conn.write(reply);
  }

  /** The class that a list property "l Class" holds. */
  private Clazz elementClass(Prop list) {
    return classes.get(list.type.substring(2).trim());
  }

  private void info(String path, List<String> reply) throws ProtocolError {
    Object target = resolve(path);
    Clazz clazz;
    if (target instanceof ListRef) {
      ListRef ref = (ListRef) target;
      clazz = elementClass(ref.owner.clazz.prop(ref.field));
    }
    else {
      clazz = ((Obj) target).clazz;
    }
    reply.add("class:");
    reply.add("name:" + clazz.name);
    reply.add("id:" + clazz.id);
    for (Prop p : clazz.props) {
      reply.add("prop:");
      reply.add("id:" + p.id);
      reply.add("name:" + p.name);
      reply.add("type:" + p.type);
      reply.add("flags:" + p.flags);
      reply.add("help:" + p.help);
    }
  }

  private void get(String path, String[] ids, List<String> reply) throws ProtocolError {
    Object target = resolve(path);
    List<Obj> objects = new ArrayList<Obj>();
    if (target instanceof ListRef) objects.addAll(((ListRef) target).elements());
    else objects.add((Obj) target);
    for (Obj obj : objects) {
      List<Prop> props = obj.clazz.props;
      if (ids != null) {
        props = new ArrayList<Prop>();
        for (String id : ids) {
          Prop p = obj.clazz.prop(id);
          if (p == null) throw new ProtocolError("no field " + id + " in " + path);
          props.add(p);
        }
      }
      for (Prop p : props) {
        char letter = p.letter();
        if (letter == 'l') {
          reply.add(p.id + ":" + obj.lists.get(p.id).size());
        }
        else if (letter != 'o' && letter != 'p' && letter != 'e') {
          String value = obj.values.get(p.id);
          if (value.indexOf('\n') < 0) {
            reply.add(p.id + ":" + value);
          }
          else {
            reply.add(p.id + ":~");
            for (String line : value.split("\n")) reply.add(line);
            reply.add("~");
          }
        }
      }
    }
  }

  /**
   * Stores a value. A field F with an event F_changed in its class fires it with the new value and
   * posts a message; a field of an element of list L fires the owner's L_changed (type 2).
   */
  private void set(Obj obj, String id, String value) throws ProtocolError {
    Prop p = obj.clazz.prop(id);
    if (p == null || "olpe".indexOf(p.letter()) >= 0) {
      throw new ProtocolError("no field " + id + " in " + obj.path());
    }
    obj.values.put(id, value);
    if (hasEvent(obj, id + "_changed")) {
      fire(obj, id + "_changed", "value:" + value);
      post(obj.clazz.name, "set", id + " = " + value, 0);
    }
    if (obj.parent != null && obj.parent.lists.containsKey(obj.field)) {
      fireListChanged(obj.parent, obj.field, 2, obj.parent.lists.get(obj.field).indexOf(obj));
    }
  }

  /** Procedures: sendall on an event registration; add NAME and delete INDEX on an object's list. */
  private void call(String path, String proc, String args, List<String> reply) throws ProtocolError {
    if (proc.equals("sendall")) {
      for (Registration r : registrations) {
        if (r.path.equals(path)) {
          reply.addAll(r.queue);
          r.queue.clear();
          return;
        }
      }
      throw new ProtocolError("no event registration " + path);
    }
    Obj obj = resolveObject(path);
    Prop p = obj.clazz.prop(proc);
    if (p == null || p.letter() != 'p' || !(proc.equals("add") || proc.equals("delete"))) {
      throw new ProtocolError("no procedure " + proc + " in " + path);
    }
    Prop listProp = null;
    for (Prop candidate : obj.clazz.props) {
      if (candidate.letter() == 'l') {
        listProp = candidate;
        break;
      }
    }
    List<Obj> list = obj.lists.get(listProp.id);
    if (proc.equals("add")) {
      Obj element = newObject(elementClass(listProp));
      element.parent = obj;
      element.field = listProp.id;
      element.values.put("name", args);
      list.add(element);
      fireListChanged(obj, listProp.id, 0, list.size() - 1);
      post(obj.clazz.name, "add", "added " + args, 0);
    }
    else {
      int index;
      try {
        index = Integer.parseInt(args.trim());
        list.remove(index);
      }
      catch (RuntimeException e) {
        throw new ProtocolError("no element " + args + " in " + path + "/" + listProp.id);
      }
      fireListChanged(obj, listProp.id, 1, index);
      post(obj.clazz.name, "delete", "deleted " + index, 1);
    }
  }

  private String register(String eventPath, boolean queued, Connection conn) throws ProtocolError {
    int slash = eventPath.lastIndexOf('/');
    Obj obj = resolveObject(eventPath.substring(0, slash));
    String event = eventPath.substring(slash + 1);
    if (!hasEvent(obj, event)) throw new ProtocolError("no event " + event + " in " + eventPath);
    Registration r = new Registration();
    r.path = "/cli/events/e" + (++lastEvent);
    r.obj = obj;
    r.event = event;
    r.conn = conn;
    r.queued = queued;
    registrations.add(r);
    return r.path;
  }

  private static boolean hasEvent(Obj obj, String event) {
    Prop p = obj.clazz.prop(event);
    return p != null && p.letter() == 'e';
  }

  private void fireListChanged(Obj owner, String list, int type, int pos) {
    if (hasEvent(owner, list + "_changed")) {
      fire(owner, list + "_changed", "type:" + type, "pos:" + pos);
    }
  }

  /** Posts a message (level 0 info, 1 warning, 2 error) on /cli's messages event. */
  private void post(String className, String function, String message, int level) {
    Obj cli = root.subs.get("cli");
    if (cli != null) {
      fire(cli, "messages", "class:" + className, "function:" + function, "message:" + message,
           "level:" + level);
    }
  }

  /** Queues the occurrence for queued registrations and writes it at once to the others. */
  private void fire(Obj obj, String event, String... fields) {
    for (Registration r : registrations) {
      if (r.obj != obj || !r.event.equals(event)) continue;
      List<String> lines = new ArrayList<String>();
      lines.add("event " + r.path + " " + obj.path() + "/" + event);
      for (String field : fields) lines.add(field);
      if (r.queued) r.queue.addAll(lines);
      else r.conn.write(lines);
    }
  }

  private synchronized void closed(Connection conn) {
    registrations.removeIf(r -> r.conn == conn);
  }

  /** One client: reads request lines and answers each. */
  class Connection extends Thread {
    private final Socket socket;
    private PrintWriter out;

    Connection(Socket socket) {
      this.socket = socket;
      setDaemon(true);
    }

    void write(List<String> lines) {
      for (String line : lines) out.println(line);
      out.flush();
    }

    public void run() {
      try {
        out = new PrintWriter(socket.getOutputStream(), false);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        String line;
        while ((line = in.readLine()) != null) {
          handle(line, this);
        }
      }
      catch (IOException e) {
        // the client went away
      }
      finally {
        closed(this);
        try {
          socket.close();
        }
        catch (IOException e) {
          // already closed
        }
      }
    }
  }

  /** Listens on the port (0: any free one) in a background thread; returns the port. */
  public int start(int port) throws IOException {
    serverSocket = new ServerSocket(port);
    Thread acceptor = new Thread() {
      public void run() {
        try {
          while (true) {
            Socket client = serverSocket.accept();
            synchronized (clients) {
              clients.add(client);
            }
            new Connection(client).start();
          }
        }
        catch (IOException e) {
          // stopped
        }
      }
    };
    acceptor.setDaemon(true);
    acceptor.start();
    return serverSocket.getLocalPort();
  }

  /** Stops listening and closes the clients' connections, as a server that goes away does. */
  public void stop() throws IOException {
    serverSocket.close();
    synchronized (clients) {
      for (Socket client : clients) client.close();
    }
  }

  /** Serves the world file (default: the sample world) on the port (default 9009). */
  public static void main(String[] args) throws IOException, InterruptedException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 9009;
    Reader world = args.length > 1 ? new FileReader(args[1])
        : new InputStreamReader(SimulatorServer.class.getResourceAsStream("/world.txt"), "UTF-8");
    new SimulatorServer(world).start(port);
    System.out.println("Simulation server stand-in listening on port " + port);
    Thread.currentThread().join();
  }
}
