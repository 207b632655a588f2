/*
 * A Swing client that connects to a remote server by host and port and shows an object tree, an
 * editable form for the selected object, an event log and a console window. Selecting a tree node
 * calls doData, which sends "info" and "get" requests through GetInfo, hands both replies to the
 * parser, adds child nodes to the tree and rebuilds the form with PresentData. Each generated
 * control is named after its field and registered in hashTable with the object path and a type
 * code, so its listener can turn an edit into "set" and "get" commands or a "call" command. A
 * background listener thread reads server events into the event pane. GetInfo toggles
 * threadSuspended around each request, so the listener waits on this panel's monitor while a
 * command and its reply are on the connection.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledDocument;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class FClient extends JPanel implements ActionListener,ChangeListener,KeyListener
{
  /**
   * Connection used both by GetInfo on the event thread and by the listener thread; the two take
   * turns through threadSuspended and this panel's monitor.
   */
  private Server server;
  private Parser parser;
  private DataComponents dataComp;
  private JTextField statusBar,IPtext,PORTtext,input;
  private JLabel statusLabel,label1,label2,treeLabel,dataLabel;
  /**
   * Null until the first successful connect, when setTreePanel creates it with only a root node.
   */
  private FClient.DynamicTree treePanel;
  /**
   * Maps a generated control's name, which is its field name, to a two-element array: the object
   * path, then the type code (or, for buttons, column 3 of the info line). PresentData clears and
   * refills it, and the listeners look controls up by name here.
   */
  private Hashtable hashTable;
  /**
   * DataPanel is the scrolled form rebuilt for each object; TreePanel holds the server label and,
   * once connected, the tree.
   */
  private JPanel DataPanel,TreePanel;
  /**
   * frame is the connect dialog and frameLog the console window; both are built once and only
   * shown or hidden afterwards.
   */
  private JFrame frame,frameLog;
  private JButton connectButton,sendButton;
  /**
   * logPane holds the console transcript of every request and reply; eventPane receives the lines
   * read by the listener thread.
   */
  private JTextArea logPane,eventPane;
  /**
   * Created in the constructor and started only after a connect succeeds.
   */
  private Thread thread;
  private static Font font, fontBold, fontSmall, system, control, fontTip;
  private static Color color1, color2;
  private Border lowEtached,empty,loweredBevel,lowered,compound;
  /**
   * True while GetInfo has a request outstanding. The listener reads it only inside
   * synchronized(this), and ThreadSuspended changes it only while holding the same lock.
   */
  boolean threadSuspended = false;
  private StyledDocument doc = null;

  private SimpleAttributeSet defaultAttributeSet = null;

  /**
   * Builds the window layout: a menu bar at the top, a horizontal split in the centre with the
   * tree and event log on the left and the data form on the right, and a status bar at the bottom.
   * It then creates the helpers and the hidden dialogs. No connection is opened here.
   */
  public FClient()
  {
    super(new BorderLayout());
    // Must run first, because the colours and borders used below are still null until it sets
    // them.
    InitColorsAndBorders();
	  
    //panel for tree - label + event log
    TreePanel = new JPanel(new BorderLayout());
    treeLabel = new JLabel("Framsticks Server",JLabel.CENTER);
    treeLabel.setFont(new Font("Arial",Font.BOLD,14));
    treeLabel.setForeground(color1);
    treeLabel.setBorder(empty);
    TreePanel.add(treeLabel, BorderLayout.NORTH);
    //event log
    JPanel EventPanel = new JPanel(new GridLayout(1,0));
    eventPane = new JTextArea();
    JScrollPane EventPaneScrollPane = new JScrollPane(eventPane);
    EventPanel.add(EventPaneScrollPane);
    //Panel for tree and event log
    JSplitPane TreeEventSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                           TreePanel, EventPanel);
    TreeEventSplitPane.setOneTouchExpandable(true);
    // Places the divider 400 px from the top, so the tree gets most of the left column above the
    // event log.
    TreeEventSplitPane.setDividerLocation(400);
    TreeEventSplitPane.setBorder( compound );
    
    	  
    //panel for data - label + data
    JPanel DataPanelWrapper = new JPanel(new BorderLayout());
    DataPanel = new JPanel();
    JScrollPane DataPane = new JScrollPane(DataPanel);
    dataLabel = new JLabel("Class: ",JLabel.CENTER);
    dataLabel.setFont(new Font("Arial",Font.BOLD,14));
    dataLabel.setForeground(color1);
    dataLabel.setBorder(empty);
    DataPanelWrapper.add(dataLabel, BorderLayout.NORTH);
    DataPanelWrapper.add(DataPane, BorderLayout.CENTER);
    
    //Panel for menu
    JPanel menuPanel = new JPanel(new GridLayout(2,0,10,10));
    menuPanel.setBorder(empty );
    JMenuBar menuBar = new JMenuBar();
    
		JMenu ToolsMenu = new JMenu("Tools");
		ToolsMenu.setMnemonic(KeyEvent.VK_T);
		menuBar.add(ToolsMenu);
		JMenuItem connectItem = new JMenuItem("Connect", KeyEvent.VK_O);
		connectItem.addActionListener(this);
		ToolsMenu.add(connectItem);
		JMenuItem disconnectItem = new JMenuItem("Disconnect", KeyEvent.VK_D);
		disconnectItem.addActionListener(this);
		ToolsMenu.add(disconnectItem);
		ToolsMenu.addSeparator();
		JMenuItem consoleItem = new JMenuItem("Console", KeyEvent.VK_L);
		consoleItem.addActionListener(this);
		ToolsMenu.add(consoleItem);
	
		JMenu HelpMenu = new JMenu("Help");
		HelpMenu.setMnemonic(KeyEvent.VK_H);
		menuBar.add(HelpMenu);
		JMenuItem aboutItem = new JMenuItem("About", KeyEvent.VK_A);
		aboutItem.addActionListener(this);
		HelpMenu.add(aboutItem);
    menuPanel.add(menuBar);
    //Panel for tree + data
    JSplitPane TreeDataSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                           TreeEventSplitPane, DataPanelWrapper);
    TreeDataSplitPane.setOneTouchExpandable(true);
    // The left column starts 300 px wide.
    TreeDataSplitPane.setDividerLocation(300);
    TreeDataSplitPane.setBorder( compound );
    //Modify panel for statusbar
    statusBar = new JTextField();
    // Rebuilds the same empty-plus-bevel combination for the status bar.
    compound = BorderFactory.createCompoundBorder(empty, loweredBevel);
    statusBar.setBorder( compound );
    statusBar.setEditable( false );
    //Final adding to panel
    add(menuPanel, BorderLayout.NORTH);
    add(TreeDataSplitPane, BorderLayout.CENTER);
    add(statusBar, BorderLayout.SOUTH);
    //Initialize variables
    hashTable = new Hashtable();
    server = new Server();
    parser = new Parser();
    dataComp = new DataComponents();
	// Both windows are built now but stay hidden until the Connect or Console menu item shows
	// them.
	setConnectDialog();
	setLog();
	// Created but not started: the overridden start launches a fresh Thread each time it is
	// called, so the listener begins only once a connect succeeds.
	thread = new myThread(this);
    this.setPreferredSize(new Dimension(800, 600));
  }
  /**
   * Adds a new tree, holding only its root, under the server label. The tree is added after the
   * panel is already displayed, so revalidate and repaint are needed to lay it out and show it.
   */
  private void setTreePanel(){
	  treePanel = new DynamicTree(this);
	  TreePanel.add(treePanel, BorderLayout.CENTER);
	  TreePanel.revalidate();
	  TreePanel.repaint();
  }
  /**
   * GridLayout(3,3) with six children keeps the three rows and derives the columns as ceil(6/3) =
   * 2, giving label/field pairs for IP and port, then a blank cell and the button. The fields
   * start at the loopback address and port 9009.
   */
  private void setConnectDialog(){
	 JPanel connD = new JPanel(new GridLayout(3,3));
	 connD.setBorder(empty);
	 JLabel ip = new JLabel("IP ",JLabel.RIGHT);ip.setForeground(color1);
	 JLabel port = new JLabel("Port ",JLabel.RIGHT);port.setForeground(color1);
	 IPtext = new JTextField("127.0.0.1");PORTtext = new JTextField("9009");
	 connectButton = new JButton("Connect");
	 connectButton.addActionListener(this);
	 connD.add(ip);
	 connD.add(IPtext);
	 connD.add(port);
	 connD.add(PORTtext);
	 connD.add(new JLabel());
	 connD.add(connectButton);
	 frame = new JFrame("Connect parameters");
	 frame.getContentPane().add(connD,BorderLayout.CENTER);
	 frame.pack();
	  
  }
  /**
   * Shows the prebuilt dialog again; the fields keep whatever was typed last time.
   */
  private void ConnectDialog(){
	 frame.setVisible(true);
  }
  /**
   * Builds the console window: a log area above an input field and a Send button. Adding input a
   * second time to the same parent moves it rather than duplicating it, so the two-row grid holds
   * the field above the button.
   */
  private void setLog(){
	 JPanel inputPanel = new JPanel(new GridLayout(2,0));
	 input = new JTextField();input.setBorder(lowered);
	 inputPanel.add(input);
	 sendButton = new JButton(" Send ");
	 sendButton.setBorder(lowered);
	 sendButton.addActionListener(this);
	 inputPanel.add(input);inputPanel.add(sendButton);
	 logPane = new JTextArea();
	 JScrollPane LogPane = new JScrollPane(logPane);
	 LogPane.setBorder(BorderFactory.createCompoundBorder(
			   BorderFactory.createEmptyBorder(2,2,2,2),
			   BorderFactory.createEtchedBorder(EtchedBorder.LOWERED)));
	 frameLog = new JFrame("Log");
	 frameLog.getContentPane().add(LogPane, BorderLayout.CENTER);
	 frameLog.getContentPane().add(inputPanel, BorderLayout.SOUTH);
	 frameLog.pack();
	 // Overrides the packed size with a fixed 300 by 200 window.
	 frameLog.setSize(300,200);
  }
  
  /**
   * Colours are static fields, so every instance shares the values set here; the borders are per
   * instance.
   */
  private void InitColorsAndBorders(){
    color1=new Color(102,102,153);
    color2=new Color(204, 204, 255);
    lowEtached =  BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
    empty = BorderFactory.createEmptyBorder( 3,3,3,3 );
    loweredBevel = BorderFactory.createLoweredBevelBorder();
    lowered=  BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
    compound = BorderFactory.createCompoundBorder(empty, loweredBevel);
  }
  /**
   * Finds the kind of component that fired by matching its class name in toString(). Menu items
   * are then told apart by their text, combo boxes and check boxes by name through hashTable, and
   * buttons by identity first and then by name.
   */
  public void actionPerformed(ActionEvent e) {
	if(e.getSource().toString().matches(".*JMenuItem.*"))
	{
		JMenuItem j = (JMenuItem) e.getSource();
		if(j.getText() == "Connect")
		{
			ConnectDialog();
		}
		if(j.getText() == "Disconnect")
		{
			try{
				// Closing the connection also ends the event listener at its next read.
				server.disconnect();
				statusBar.setText("Disconnected");
				DataPanel.removeAll();
				TreePanel.remove(treePanel);
				revalidate();
				repaint();
			}catch(IOException ex){
				statusBar.setText("Couldn't disconnect. " + ex.getMessage());
				JOptionPane.showMessageDialog(new JFrame(), ex.getMessage().toString() , "Couldn't disconnect",JOptionPane.ERROR_MESSAGE);
			}
		}
		if(j.getText() == "Console")
		{
			frameLog.setVisible(true);
		}
		if(j.getText() == "About")
		{
			JOptionPane.showMessageDialog(new JFrame(), "Framsticks Server Client" , "About",JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	else if(e.getSource().toString().matches(".*JComboBox.*"))
	{
		JComboBox box = (JComboBox) e.getSource();
		if(this.hashTable.containsKey(box.getName()))
		{
			String[] vals = (String[])this.hashTable.get(box.getName());
		    if(vals[1].equals("d")){
		    	ArrayList arrayList = GetInfo("set "+vals[0]+" "+box.getName()+" "+box.getSelectedIndex());
		    	logPane.append(">set "+vals[0]+" "+box.getName()+" "+box.getSelectedIndex()+"\n");
		    	updateLog(arrayList,logPane);
		    	arrayList.clear();
		    	arrayList = GetInfo("get "+vals[0]+" "+box.getName());
		    	logPane.append(">get "+vals[0]+" "+box.getName()+"\n");
		    	updateLog(arrayList,logPane);
		    }
		    else if(vals[1].equals("s")){
		    	ArrayList arrayList = GetInfo("set "+vals[0]+" "+box.getName()+" "+box.getSelectedItem());
		    	logPane.append(">set "+vals[0]+" "+box.getName()+" "+box.getSelectedItem()+"\n");
		    	updateLog(arrayList,logPane);
		    	arrayList.clear();
		    	arrayList = GetInfo("get "+vals[0]+" "+box.getName());
		    	logPane.append(">get "+vals[0]+" "+box.getName()+"\n");
		    	updateLog(arrayList,logPane);
		    }
	    }
	}
	else if(e.getSource().toString().matches(".*JCheckBox.*"))
	{
		JCheckBox box = (JCheckBox) e.getSource();
		int bool=0;
		float fl=0;
		if (box.isSelected()) {bool=1;fl=1f;}
		if(this.hashTable.containsKey(box.getName()))
		{
			String[] vals = (String[])this.hashTable.get(box.getName());
		    if(vals[1].equals("d")){
		    	ArrayList arrayList = GetInfo("set "+vals[0]+" "+box.getName()+" "+bool);
		    	logPane.append(">set "+vals[0]+" "+box.getName()+" "+bool+"\n");
		    	updateLog(arrayList,logPane);
		    	arrayList.clear();
		    	arrayList = GetInfo("get "+vals[0]+" "+box.getName());
		    	logPane.append(">get "+vals[0]+" "+box.getName()+"\n");
		    	updateLog(arrayList,logPane);
		    }
		    else if(vals[1].equals("f")){
		    	ArrayList arrayList = GetInfo("set "+vals[0]+" "+box.getName()+" "+fl);
		    	logPane.append(">set "+vals[0]+" "+box.getName()+" "+fl+"\n");
		    	updateLog(arrayList,logPane);
		    	arrayList.clear();
		    	arrayList = GetInfo("get "+vals[0]+" "+box.getName());
		    	logPane.append(">get "+vals[0]+" "+box.getName()+"\n");
		    	updateLog(arrayList,logPane);
		    }
	    }
	}
	else if(e.getSource().toString().matches(".*JButton.*")) 
	{
		// The dialog is hidden before connecting. A non-numeric port throws NumberFormatException
		// and a refused connection throws IOException; both only report the error. The tree and
		// the listener are started only after connect returns normally.
		if (e.getSource() == connectButton) {
			frame.setVisible(false);
			try{
				server.connect(IPtext.getText(),Integer.parseInt(PORTtext.getText()));
				statusBar.setText("Connected to Framsticks Server: "+IPtext.getText()+":"+PORTtext.getText());
				setTreePanel();
				thread.start();
			}catch(IOException | NumberFormatException ex){
				statusBar.setText("Couldn't connect to server. " + ex.getMessage());
				JOptionPane.showMessageDialog(new JFrame(), ex.getMessage().toString() , "Couldn't connect to server",JOptionPane.ERROR_MESSAGE);
			}
		}
		else if(e.getSource() == sendButton)
		{
			// Console input is sent exactly as typed, without the set/get wrapping that the
			// generated controls use.
			ArrayList arrayList = GetInfo(input.getText());
			logPane.append(">"+input.getText());
			updateLog(arrayList,logPane);
		}
	  else
	  {
		  // Any other button is one that PresentData generated. Its name, label text and stored
		  // column 3 are shown in the prompt, and the text entered becomes the arguments of a
		  // "call" command. Cancel returns null, and an empty answer sends nothing.
		  JButton btn = (JButton) e.getSource();
		  if(this.hashTable.containsKey(btn.getName()))
		  {
			 String[] vals = (String[])this.hashTable.get(btn.getName());
		     String s = JOptionPane.showInputDialog(new JFrame(), btn.getName()+"\n"+btn.getText()+"\n"+vals[1]);
		     if(s != null && s.length() > 0)
		     { 
		    	 ArrayList arrayList = GetInfo("call "+vals[0]+" "+btn.getName()+" "+s);
		    	 logPane.append(">call "+vals[0]+" "+btn.getName()+"\n");
		    	 updateLog(arrayList,logPane);
		     }
		  }
	  }
	}
	
}
  /**
   * Only Enter does anything. The whole text of a generated field or area is sent as a set,
   * followed by a get. Only components built by boxTextField and boxTextArea have this listener
   * attached.
   */
  public void keyPressed(KeyEvent e) {
	int keyCode = e.getKeyCode();
	if (keyCode==KeyEvent.VK_ENTER) {
		if(e.getSource().toString().matches(".*JTextField.*")) 
		{
			JTextField txt = (JTextField) e.getSource();
			if(this.hashTable.containsKey(txt.getName()))
			{
				String[] vals = (String[])this.hashTable.get(txt.getName());
		    	ArrayList arrayList = GetInfo("set "+vals[0]+" "+txt.getName()+" "+txt.getText());
		    	logPane.append(">set "+vals[0]+" "+txt.getName()+" "+txt.getText()+"\n");
		    	updateLog(arrayList,logPane);
		    	arrayList.clear();
		    	arrayList = GetInfo("get "+vals[0]+" "+txt.getName());
		    	logPane.append(">get "+vals[0]+" "+txt.getName()+"\n");
		    	updateLog(arrayList,logPane);
			}
		}
		if(e.getSource().toString().matches(".*JTextArea.*")) 
		{
			JTextArea txtA = (JTextArea) e.getSource();
			if(this.hashTable.containsKey(txtA.getName()))
			{
				String[] vals = (String[])this.hashTable.get(txtA.getName());
		    	ArrayList arrayList = GetInfo("set "+vals[0]+" "+txtA.getName()+" "+txtA.getText());
		    	logPane.append(">set "+vals[0]+" "+txtA.getName()+" "+txtA.getText()+"\n");
		    	updateLog(arrayList,logPane);
		    	arrayList.clear();
		    	arrayList = GetInfo("get "+vals[0]+" "+txtA.getName());
		    	logPane.append(">get "+vals[0]+" "+txtA.getName()+"\n");
		    	updateLog(arrayList,logPane);
			}
		}
    }
  }
  /**
   * Required by KeyListener; releases and typed characters need no handling.
   */
  public void keyReleased(KeyEvent e) {
  }
  public void keyTyped(KeyEvent e) {
  }
  /**
   * Called for every value change, including each step while the slider is dragged, and each
   * change sends a set and a get.
   */
  public void stateChanged(ChangeEvent e) {
	  	JSlider source = (JSlider)e.getSource();
	  	// Counting the children boxSlider adds gives rigid area 0, label 1, rigid area 2, value
	  	// field 3, rigid area 4 and slider 5.
	  	Container compCont = source.getParent();
	  	//the value field sits at index 3 of the slider's box
	  	JTextField txtField=(JTextField)compCont.getComponent(3);
	  	int val = source.getValue();
	    // The set commands below send the field's text, so it is refreshed on every change.
	    txtField.setText(""+val);
	    if(this.hashTable.containsKey(source.getName()))
		{
			String[] vals = (String[])this.hashTable.get(source.getName());
		    // Code "d" sends the value as an integer; code "f" reparses the same text as a float,
		    // so 5 is sent as "5.0". The two codes are exclusive, so at most one pair of commands
		    // goes out.
		    if(vals[1].equals("d")){
		    	ArrayList arrayList = GetInfo("set "+vals[0]+" "+source.getName()+" "+Integer.parseInt(txtField.getText()));
		    	logPane.append("set "+vals[0]+" "+source.getName()+" "+Integer.parseInt(txtField.getText()));
		    	updateLog(arrayList,logPane);
		    	arrayList.clear();
		    	arrayList = GetInfo("get "+vals[0]+" "+source.getName());
		    	logPane.append("get "+vals[0]+" "+source.getName());
		    	updateLog(arrayList,logPane);
		    }
		    if(vals[1].equals("f")){
		    	ArrayList arrayList = GetInfo("set "+vals[0]+" "+source.getName()+" "+Float.parseFloat(txtField.getText()));
		    	logPane.append("set "+vals[0]+" "+source.getName()+" "+Float.parseFloat(txtField.getText()));
		    	updateLog(arrayList,logPane);
		    	arrayList.clear();
		    	arrayList = GetInfo("get "+vals[0]+" "+source.getName());
		    	logPane.append("get "+vals[0]+" "+source.getName());
		    	updateLog(arrayList,logPane);
		    }
	    }
	  
  }//EOF stateChanged method
  
  /**
   * Panel around an editable single-selection JTree. Its root text is the same string that
   * valueChanged compares against to request the path "/".
   */
  static class DynamicTree extends JPanel implements TreeSelectionListener
  {
	protected DefaultMutableTreeNode rootNode;
	protected DefaultTreeModel       treeModel;
	protected JTree                  tree;
	private final FClient owner;
	public DynamicTree(final FClient owner)
	{
	  super(new GridLayout(1, 0));

	  this.owner = owner;
	  this.rootNode = new DefaultMutableTreeNode("Framsticks Server");
	  this.treeModel = new DefaultTreeModel(this.rootNode);

	  this.tree = new JTree(this.treeModel);
	  this.tree.setEditable(true);
	  this.tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
	  this.tree.setShowsRootHandles(true);
	  this.tree.addTreeSelectionListener(this);
	  JScrollPane scrollPane = new JScrollPane(this.tree);
	  add(scrollPane);
	}

	/**
	 * Add child to the currently selected node.
	 */
	public DefaultMutableTreeNode addObject(Object childNode)
	{
	  DefaultMutableTreeNode parentNode = null;
	  TreePath parentPath = this.tree.getSelectionPath();

	  if (parentPath == null) {
	    parentNode = this.rootNode;
	  } else {
	    parentNode = (DefaultMutableTreeNode) (parentPath.getLastPathComponent());
	  }

	  return addObject(parentNode, childNode, true);
	}

	/**
	 * Adds without scrolling; addNode uses it for the numbered entries of a list.
	 */
	public DefaultMutableTreeNode addObject(DefaultMutableTreeNode parent, Object childNode)
	{
	  return addObject(parent, childNode, false);
	}

	/**
	 * A null parent means the root. A child is inserted only if no existing child of that parent
	 * has the same toString text, so loading the same object again does not duplicate its nodes.
	 */
	public DefaultMutableTreeNode addObject(DefaultMutableTreeNode parent, Object child, boolean shouldBeVisible)
	{
	  DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(child);
	  if (parent == null) {
	    parent = this.rootNode;
	  }
	  boolean nodeDoesntExist = true;
	  for ( int i = 0; i < parent.getChildCount() ; i++){
		 if (parent.getChildAt(i).toString().equals(child.toString())){
				nodeDoesntExist = false;
				break;	}
	  }
	  if(nodeDoesntExist){
		  this.treeModel.insertNodeInto(childNode, parent, parent.getChildCount());
	  }
	  //Make sure the user can see the lovely new node.
	  if (shouldBeVisible) {
	    this.tree.scrollPathToVisible(new TreePath(childNode.getPath()));
	  }
	  return childNode;
	}

	/**
	 * Turns the selection into an object path for doData. The root gives "/", and a node whose own
	 * text is "groups" loads nothing. A cleared selection gives a null path, and the
	 * NullPointerException it causes is swallowed, so nothing is loaded.
	 */
	public void valueChanged(TreeSelectionEvent arg0) {
		try{
		TreePath selPath = this.tree.getSelectionPath();
		DefaultMutableTreeNode selNode = (DefaultMutableTreeNode)selPath.getLastPathComponent();
		if(selNode.toString().equals("Framsticks Server"))
		{
			this.owner.doData("/");
		}
		else if(!selNode.toString().equals("groups"))
		{
			// build "/a/b" from the path text "[root, a, b]"
			String path = "/";
			// For "[root, a, b]", splitting on commas gives "[root", " a" and " b]". substring(1)
			// drops each leading space, building "/a/b]/", and cutting the last two characters
			// removes "]/" to leave "/a/b". A numbered list entry gives a path such as "/list/0".
			String temp = selPath.toString();
			String[] keyName = temp.split(",");
			for(int i=1;i<keyName.length;i++){
				path += (keyName[i]).substring(1)+"/";
			}
			String tempSel = path.substring(0, path.length()-2);
			this.owner.doData(tempSel);
		}
		}catch(NullPointerException e){}
	}
  }
	/**
	 * A Thread subclass whose start method does not start this object. It starts a new Thread that
	 * runs this object and records it in blinker. The loop runs only while blinker is the running
	 * thread, so each later start replaces blinker, and the earlier loop ends at its next check.
	 */
	static class myThread extends Thread{
		private final FClient owner;

		  public myThread(FClient owner)
		  {
		    this.owner = owner;
		    // ev holds the last line read and is compared with the empty string before it is
		    // shown.
		    this.evList = new ArrayList();
		    this.ev = new String();
		  }
	     ArrayList evList;
		 private volatile Thread blinker;
		 String ev;
		 public void start(){
			 blinker = new Thread(this);
			 blinker.start();
		 }
		 public void run(){
		     Thread thisThread = Thread.currentThread();
             while (blinker == thisThread){
            	 try{
            		 // While the owner's threadSuspended flag is set, the loop waits here, on the
            		 // owner that ThreadSuspended notifies. The read holds the owner, so the flag is
            		 // set only between reads, and no read starts while a request is on its way.
            		 synchronized(this.owner) {
            		     while(this.owner.threadSuspended)
            		         this.owner.wait();
            		     this.ev=this.owner.server.SocketListen();
            		 }
            		 // An empty string means no event arrived. A socket or IO error means the
            		 // connection is closed or lost, and the listener stops.
            		 if(!this.ev.equals("")){
		            		 this.owner.eventPane.append(this.ev+"\n");
            		 }
            	 }catch(SocketException ex){
            		 break;
            	 }catch(IOException ex){
            		 break;
            	 }catch(InterruptedException ex){
            	 }
            	 // Polls every 100 ms.
            	 try {
            			 Thread.sleep(100);
            		     }catch (InterruptedException e){}	
            	 }
			}
 }
	/**
	 * GetInfo calls this in pairs: the first call sets the flag, and the second clears it and
	 * wakes the listener waiting on this object. It is synchronized, so the flag changes only
	 * while the listener is outside its locked read.
	 */
	public synchronized void ThreadSuspended()
	{
	    threadSuspended = !threadSuspended;
	    if(!threadSuspended)
	      notify();
	}
	/**
	 * Builds one slider row: label, spacer, read-only value field, then the slider. The spacer
	 * width is spaceDiff*1.1 minus the label width, so the controls line up. With spaceDiff 120
	 * and a label 80 wide, the spacer is 52 and every row's controls begin at 5 + 132. The change
	 * listener is added after InitSlider, so the initial value does not send a command.
	 */
	private Box boxSlider(String[] currentLine,Hashtable dataValues,Hashtable helpValues,int spaceDiff){
		JSlider slider = dataComp.InitSlider(currentLine[1], currentLine[3],dataValues, helpValues);
		slider.addChangeListener(this);
		JTextField valueField = new JTextField();
		valueField.setText(""+slider.getValue());
		valueField.setName(currentLine[1]);
		valueField.setHorizontalAlignment(JTextField.CENTER);
		valueField.setMaximumSize(new Dimension(50,20));
		valueField.setPreferredSize(new Dimension(50,20));
		valueField.setBackground(color2);
		valueField.setBorder(lowEtached);
		valueField.setEditable(false);
		// Inserted decription for slider
		JLabel desc = dataComp.InitLabel(currentLine[2]);
		desc.setToolTipText(slider.getToolTipText());
		Dimension descDimension = desc.getPreferredSize();
		Box newbox = Box.createHorizontalBox();
		newbox.add(Box.createRigidArea(new Dimension(5, 0)));
		newbox.add(desc);
		newbox.add(Box.createRigidArea(new Dimension((int)(spaceDiff*1.1-descDimension.width), 0)));
		newbox.add(valueField);
		newbox.add(Box.createRigidArea(new Dimension(10, 0)));
		newbox.add(slider);
		newbox.add(Box.createRigidArea(new Dimension(10, 0)));
		return newbox;
	}
	/**
	 * The check box carries its own text, so it gets no separate label. It is only indented by
	 * spaceDiff*1.1 to sit near the column of the other controls.
	 */
	private Box boxCheckBox(String[] currentLine,Hashtable dataValues,Hashtable helpValues,int spaceDiff){
		JCheckBox checkBox = dataComp.InitCheckBox(currentLine[1], currentLine[2],dataValues, helpValues);
		checkBox.addActionListener(this);
		Box newbox = Box.createHorizontalBox();
		newbox.add(Box.createRigidArea(new Dimension((int)(spaceDiff*1.1), 0)));
		newbox.add(checkBox);
		return newbox;
	}
	/**
	 * Same row layout as the slider. The scroll pane scrolls only vertically, and its preferred
	 * height is capped at 400 px, so a long text cannot push the rest of the form away.
	 */
	private Box boxTextArea(String[] currentLine,Hashtable dataValues,Hashtable helpValues,int spaceDiff){
		    int MAX_HEIGHT=400;
			JTextArea txtArea = dataComp.InitTextArea(currentLine[1],dataValues, helpValues);
			txtArea.addKeyListener(this);
			JScrollPane scrollpane = new JScrollPane(txtArea);
			scrollpane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
			scrollpane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			Dimension d = scrollpane.getPreferredSize();
			if (d.height > MAX_HEIGHT){
				scrollpane.setPreferredSize(new Dimension(d.width,MAX_HEIGHT));
			}
			// Inserted decription for TextArea
			JLabel desc = dataComp.InitLabel(currentLine[2]);
			desc.setToolTipText(txtArea.getToolTipText());
			Dimension descDimension = desc.getPreferredSize();
			Box newbox = Box.createHorizontalBox();
			newbox.add(Box.createRigidArea(new Dimension(5, 0)));
			newbox.add(desc);
			newbox.add(Box.createRigidArea(new Dimension((int)(spaceDiff*1.1-descDimension.width), 0)));
			newbox.add(scrollpane);
			newbox.add(Box.createRigidArea(new Dimension(10, 0)));
			return newbox;
	}
	/**
	 * A single-line field in a pane that scrolls only horizontally. Enter, handled in keyPressed,
	 * is what sends its value.
	 */
	private Box boxTextField(String[] currentLine,Hashtable dataValues,Hashtable helpValues,int spaceDiff){
			JTextField txtField = dataComp.InitTextField(currentLine[1],dataValues, helpValues);
			txtField.addKeyListener(this);
			JScrollPane scrollpane = new JScrollPane(txtField);
			scrollpane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
			scrollpane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			// Inserted decription for TextField
			JLabel desc = dataComp.InitLabel(currentLine[2]);
			desc.setToolTipText(txtField.getToolTipText());
			Dimension descDimension = desc.getPreferredSize();
			Box newbox = Box.createHorizontalBox();
			newbox.add(Box.createRigidArea(new Dimension(5, 0)));
			newbox.add(desc);
			newbox.add(Box.createRigidArea(new Dimension((int)(spaceDiff*1.1-descDimension.width), 0)));
			newbox.add(scrollpane);
			newbox.add(Box.createRigidArea(new Dimension(10, 0)));
			return newbox;
	}
	/**
	 * Column 3 is split on "~" and its first piece is dropped, so "x~a~b" gives the items a and b.
	 * Column 5, the same type code stored in hashTable, goes to InitComboBox. The action listener
	 * is added after the box is filled, so building it sends no command.
	 */
	private Box boxComboBox(String[] currentLine,Hashtable dataValues,Hashtable helpValues,int spaceDiff){
		//Data for combobox
		Vector items = new Vector();
		String[] entries = currentLine[3].split("~");
		for(int i=0;i<(entries.length-1);i++)
		{
			items.add(entries[i+1]);
		}
		JComboBox comboBox = dataComp.InitComboBox(currentLine[1],items,currentLine[5],dataValues, helpValues);
		comboBox.addActionListener(this);
		// Inserted decription for combo
		JLabel desc = dataComp.InitLabel(currentLine[2]);
		desc.setToolTipText(comboBox.getToolTipText());
		Dimension descDimension = desc.getPreferredSize();
		Box newbox = Box.createHorizontalBox();
		newbox.add(Box.createRigidArea(new Dimension(5, 0)));
		newbox.add(desc);
		newbox.add(Box.createRigidArea(new Dimension((int)(spaceDiff*1.1-descDimension.width), 0)));
		newbox.add(comboBox);
		newbox.add(Box.createRigidArea(new Dimension(10, 0)));
		return newbox;
	}
	/**
	 * Buttons are indented by spaceDiff*1.1 + 5, which is where labelled rows start their
	 * controls.
	 */
	private Box boxButton(String[] currentLine,Hashtable dataValues,Hashtable helpValues,int spaceDiff){
		JButton button = dataComp.InitButton(currentLine[1], currentLine[2],dataValues, helpValues);
		button.addActionListener(this);
		Box newbox = Box.createHorizontalBox();
		newbox.add(Box.createRigidArea(new Dimension((int)(spaceDiff*1.1+5), 0)));
		newbox.add(button);
		return newbox;
	}
	/**
	 * Rebuilds the data panel for one object. As doData passes them, dataValues carries the parsed
	 * values and helpValues the help texts. key is the object path used in set, get and call
	 * commands.
	 */
	private void PresentData(Hashtable infoValues,Hashtable dataValues,Hashtable helpValues, String key,String className){
		// Clearing hashTable first means names from the previous object cannot send commands to
		// its old path.
		DataPanel.removeAll();
		DataPanel.setLayout(new BoxLayout(DataPanel, BoxLayout.Y_AXIS));
		this.hashTable.clear();
		dataLabel.setText("Class:  "+className);
		int spaceDiff = 0;
		// Generating free space for components
		Enumeration e = infoValues.keys();
	    while(e.hasMoreElements()) 
	    {
	    	String currentName = (String) e.nextElement();
	    	try{
	    		String[] currentLine = (String []) infoValues.get(currentName);
	    		if (!currentLine[0].equals("1") && !currentLine[4].equals("32")){
	    			JLabel tempLab = new JLabel(currentLine[2]);
	    			Dimension descDimension = tempLab.getPreferredSize();
	    			if(descDimension.width > spaceDiff)spaceDiff=descDimension.width;
	    		}
	    	}catch(NullPointerException err){
	    	}		
	    }//EOF while(e.hasMoreElements())
		// END GENERATING DIFF
		Enumeration names = infoValues.keys();
	    while(names.hasMoreElements()) 
	    {
	   	String currentName = (String) names.nextElement();
	    	try{
	      		String[] currentLine = (String []) infoValues.get(currentName);
		    	if ( !currentLine[4].equals("32") &&  !currentLine[4].equals("33") &&  !currentLine[4].equals("34") ){
			    	// Column 0 selects the control: 1 check box, 2 text field, 3 slider, 4 text
			    	// area, 5 combo box, 6 button. Any other value adds no row.
			    	if (currentLine[0].equals("1"))
			    	{
			    		//CheckBox
			    		String[] vals = new String[2];
			    		vals[0]=key;vals[1]=currentLine[5];
			    		this.hashTable.put(currentLine[1],vals); 
			    		Box newbox = boxCheckBox(currentLine, dataValues, helpValues,spaceDiff);
			    		Dimension descDimension = newbox.getPreferredSize();
						// Rows take unlimited width so BoxLayout stretches them across the panel,
						// and a fixed height of 1.2 times their preferred height, or 1.3 for
						// buttons.
						newbox.setMinimumSize(new Dimension(Integer.MAX_VALUE, (int)(descDimension.height * 1.2)));
						newbox.setMaximumSize(new Dimension(Integer.MAX_VALUE, (int)(descDimension.height * 1.2)));
						newbox.setBorder(lowEtached);
						newbox.setAlignmentX(Component.LEFT_ALIGNMENT);
						DataPanel.add(newbox);
			    	}
			    	else if (currentLine[0].equals("2"))
			    	{
			    		//TextField
			    		String[] vals = new String[2];
			    		vals[0]=key;vals[1]=currentLine[5];
			    		this.hashTable.put(currentLine[1],vals);
			    		Box newbox = boxTextField(currentLine, dataValues, helpValues,spaceDiff);
			    		Dimension descDimension = newbox.getPreferredSize();
						newbox.setMinimumSize(new Dimension(Integer.MAX_VALUE, (int)(descDimension.height * 1.2)));
						newbox.setMaximumSize(new Dimension(Integer.MAX_VALUE, (int)(descDimension.height * 1.2)));
						newbox.setBorder(lowEtached);
						newbox.setAlignmentX(Component.LEFT_ALIGNMENT);
						DataPanel.add(newbox);
			    	}
			    	else if (currentLine[0].equals("3"))
			    	{
			    		//Slider
			    		String[] vals = new String[2];
			    		vals[0]=key;vals[1]=currentLine[5];
			    		this.hashTable.put(currentLine[1],vals);
			    		Box newbox = boxSlider(currentLine, dataValues, helpValues,spaceDiff);
			    		Dimension descDimension = newbox.getPreferredSize();
						newbox.setMinimumSize(new Dimension(Integer.MAX_VALUE, (int)(descDimension.height * 1.2)));
						newbox.setMaximumSize(new Dimension(Integer.MAX_VALUE, (int)(descDimension.height * 1.2)));
						newbox.setBorder(lowEtached);
						newbox.setAlignmentX(Component.LEFT_ALIGNMENT);
						DataPanel.add(newbox);
			    	}
			    	else if (currentLine[0].equals("4"))
			    	{
			    		//TextArea
			    		String[] vals = new String[2];
			    		vals[0]=key;vals[1]=currentLine[5];
			    		this.hashTable.put(currentLine[1],vals);
			    		Box newbox = boxTextArea(currentLine, dataValues, helpValues,spaceDiff);
			    		Dimension descDimension = newbox.getPreferredSize();
						newbox.setMinimumSize(new Dimension(Integer.MAX_VALUE, (int)(descDimension.height * 1.2)));
						newbox.setMaximumSize(new Dimension(Integer.MAX_VALUE, (int)(descDimension.height * 1.2)));
						newbox.setBorder(lowEtached);
						newbox.setAlignmentX(Component.LEFT_ALIGNMENT);
						DataPanel.add(newbox);
			    	}
			    	else if (currentLine[0].equals("5"))
			    	{
			    		//ComboBox
			    		String[] vals = new String[2];
			    		vals[0]=key;vals[1]=currentLine[5];
			    		this.hashTable.put(currentLine[1],vals);
			    		Box newbox = boxComboBox(currentLine, dataValues, helpValues,spaceDiff);
			    		Dimension descDimension = newbox.getPreferredSize();
						newbox.setMinimumSize(new Dimension(Integer.MAX_VALUE, (int)(descDimension.height * 1.2)));
						newbox.setMaximumSize(new Dimension(Integer.MAX_VALUE, (int)(descDimension.height * 1.2)));
						newbox.setBorder(lowEtached);
						newbox.setAlignmentX(Component.LEFT_ALIGNMENT);
						DataPanel.add(newbox);
			    	}
			    	else if (currentLine[0].equals("6"))
			    	{
			    		//Button
			    		String[] vals = new String[2];
			    		vals[0]=key;vals[1]=currentLine[3];
			    		this.hashTable.put(currentLine[1],vals);
			    		Box newbox = boxButton(currentLine, dataValues, helpValues,spaceDiff);
			    		Dimension descDimension = newbox.getPreferredSize();
						newbox.setMinimumSize(new Dimension(Integer.MAX_VALUE, (int)(descDimension.height * 1.3)));
						newbox.setMaximumSize(new Dimension(Integer.MAX_VALUE, (int)(descDimension.height * 1.3)));
						newbox.setBorder(lowEtached);
						newbox.setAlignmentX(Component.LEFT_ALIGNMENT);
						DataPanel.add(newbox);
			    	}
			    }			        
			}catch(NullPointerException err){
			}
		}//EOF while(names.hasMoreElements())
	    // Leaves 15 px below the last row; revalidate and repaint are needed because the panel is
	    // already displayed.
	    DataPanel.add(Box.createRigidArea(new Dimension(0, 15)));
	    DataPanel.revalidate();
	    DataPanel.repaint();
	}//EOF PresentData method
	/**
	 * Writes each reply element on its own line, then a blank line to separate this exchange from
	 * the next.
	 */
	private void updateLog(ArrayList data,JTextArea target){
		for ( int k = 0; k < data.size() ; k++)
    	{
			target.append(data.get(k)+"\n");
    	}
		target.append("\n");
	}
	/**
	 * Suspends the listener, sends the command and waits for the reply, then resumes the listener.
	 * Both exceptions are caught, so the second toggle always runs and the flag cannot stay set.
	 * On failure an error dialog appears and the empty list is returned. It runs on the calling
	 * thread, which for the listeners is the event thread.
	 */
	private ArrayList GetInfo(String command){
		ArrayList temp  = new ArrayList();
		this.ThreadSuspended();
		try {
    		   		// The listener checks the flag before each read; this pause matches its 100 ms
    		   		// polling interval.
    		   		Thread.sleep(100);
    		   		temp = server.getData(command);
    		} catch (IOException ex) {
    		    	JOptionPane.showMessageDialog(new JFrame(), ex.getMessage().toString() , "IO Error",JOptionPane.ERROR_MESSAGE);
    		} catch (InterruptedException ex){
    		    	JOptionPane.showMessageDialog(new JFrame(), ex.getMessage().toString() , "Interrupted data flow",JOptionPane.ERROR_MESSAGE);
    		}
		this.ThreadSuspended();
		return temp;
	}
	/**
	 * Adds a tree node for each key whose code is "o". For code "l" it also adds numbered
	 * children; for example, key "items" with count "3" gets children 0, 1 and 2, and an empty
	 * count adds none. Each node goes under the selected node, because the single-argument
	 * addObject is used.
	 */
	private void addNode(Hashtable data){
			Enumeration e = data.keys();
			while(e.hasMoreElements()) 
			{
				String key = (String) e.nextElement();
	    		try{
	    			String[] nodeValue = (String[])data.get(key);
	      			if (nodeValue[0].equals("o")){
	      				treePanel.addObject(key);
	      			}
	      			if (nodeValue[0].equals("l") ){
	      				int child = 0;
	      				DefaultMutableTreeNode temp = treePanel.addObject(key);
	      				if(!nodeValue[1].equals("")){
		      				while(child<Integer.parseInt(nodeValue[1])){
		      					treePanel.addObject(temp,""+child);
		      					child++;
		      				}
	      				}
	      			}
	      		}catch(NullPointerException err){}		
			}//EOF while(e.hasMoreElements())
	}
	/**
	 * Both requests are sent before either is logged. The parser receives the info reply and the
	 * get reply together, and its results feed the tree first and then the form. path is stored as
	 * the key that later set, get and call commands use.
	 */
	public void doData(String path){
		ArrayList arrayList = GetInfo("info "+path);
		ArrayList data = GetInfo("get "+path);
		logPane.append(">info "+path+"\n");
		updateLog(arrayList,logPane);
		logPane.append(">get "+path+"\n");
		updateLog(data,logPane);
		parser.ParseData(arrayList, data);
		Hashtable nodes = parser.getNodes();
		addNode(nodes);
		Hashtable infoValues = parser.getParsedTypes();
		//HelpValues
		Hashtable helpValues = parser.getHelp();
		//Data values
		Hashtable dataValues = parser.getValue();
		String className = parser.getClassName();
		PresentData(infoValues,dataValues,helpValues,path,className);
	}
  /**
   * Create the GUI and show it. For thread safety,
   * this method should be invoked from the
   * event-dispatching thread.
   */
  private static void createAndShowGUI() 
  {
    //Make sure we have nice window decorations.
    JFrame.setDefaultLookAndFeelDecorated(true);

    //Create and set up the window.
    JFrame frame = new JFrame("FClient");
    // Closing the main window ends the whole program, including the hidden console and connect
    // windows.
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    //Create and set up the content pane.
    JComponent newContentPane = new FClient();
    newContentPane.setOpaque(true); //content panes must be opaque
    frame.setContentPane(newContentPane);

    //Display the window.
    frame.pack();
    frame.setVisible(true);
  }
  /**
   * Only builds and shows the window; a connection starts when the Connect dialog is used.
   */
  public static void main(String[] args) 
  {
    //Schedule a job for the event-dispatching thread:
    //creating and showing this application's GUI.
    SwingUtilities.invokeLater(new Runnable() 
    {
      public void run() {
        createAndShowGUI();
      }
    });
  }
}//eofclass...
