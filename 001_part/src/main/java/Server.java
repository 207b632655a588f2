import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class Server
{	
	private Socket socket = null;

	private PrintWriter out = null;
	private BufferedReader in = null;
	
    private ArrayList log = new ArrayList();

	public Server()
	{
	}

    public void connect(String ip,int port) throws IOException
    {						
		socket = new Socket(ip,port);	

		// Autoflush sends each println at once, before the reply is awaited.
		out = new PrintWriter(socket.getOutputStream(), true);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));				
				
		// Handshake: one greeting line must be read before any request.
		out.println("version 2");
		String message = in.readLine();      		      		
		log.add("       " + message);			
    }		

    public void disconnect() throws IOException
    {
        out.close();
		in.close();
		socket.close();
    }
    
    /**
     * 
     * Listen all commands from server.
     * Must call many times (for example in loop).
     * 
     * @return empty String or String with event raw data.
     * 
     * @exception SocketException
     * @exception IOException
     */
    public String SocketListen() throws SocketException, IOException
    {
        String m = null;
        String ev = new String();
        
        try
        {
            // The 100 ms timeout stays on the socket, so a readLine here, and in later getData
            // calls, gives up when no line arrives; here that returns an empty string. A closed or
            // reset connection throws.
            socket.setSoTimeout(100);                        
            if( ( m = in.readLine() ) != null )
            {
                ev = m;                
            }
            else
            {
                throw new EOFException("Connection closed by server");
            }
        }	
        catch(SocketTimeoutException e){}
        
        return ev;        
    }	

	public ArrayList getData(String request) throws IOException,InterruptedException
	{
		String message = null;
		ArrayList buffer = new ArrayList();

		out.println(request);
		
		log.add("********************************************************");		
		log.add(request);		
		log.add("********************************************************");					

		while( (message = in.readLine()) != null)
		{			
			log.add("       " + message);

			// A line starting with "error" or "ok" ends the reply and is logged but kept out of
			// the returned buffer.
			if (message.startsWith("error") || message.startsWith("ok"))
			{				
				break;
			}
			
			buffer.add(message);
		}

		return buffer;
	}
	
	public ArrayList getLog()
	{
	    return log;
	}
}
