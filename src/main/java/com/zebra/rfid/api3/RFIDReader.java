package com.zebra.rfid.api3;

import java.io.ByteArrayOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.MemoryHandler;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

public class RFIDReader
   {
	/*------------------------------- Fields -----------------------------*/     
	static ByteArrayOutputStream logBuffer = new ByteArrayOutputStream();      
	static StreamHandler streamHandler;
	static MemoryHandler memoryHandler;
    static Level logLevel = Level.OFF;
    
	/*------------------------- Static Read-Only Fields ------------------*/
	static final Logger logger = Logger.getLogger("RFIDAPI3"); 

	/* Member Variables */
	/* Member variables holds the configuration information */
	private String hostName;
	private int port;
	private int timeout;
	private String password;
	/* Global members used to communicate between the this object and RFID Reader */
	int handle;                  				
	private boolean connected;        			
	private boolean capabilitiesPending;	
	private boolean disposed;  			
	private String authKey;
	private String authUser;
	private VersionInfo versionInfo;
	final int retryCount = 5;
	public cp SecureConnectionInfo = null;
	
	/* Associated classes for separation of common functionality */
	public Events Events;
	public Actions Actions;
	public Config Config;
	public ReaderCapabilities ReaderCapabilities;
	bd operationState = null;
	
	
	/**
	 * Creates the associated objects right away, so a reader built this way is usable without a
	 * host and starts out not disposed.
	 */
	public RFIDReader()
	{
		initialize();
	}
	
	/**
	 * Starts out disposed with no associated objects; connect() runs initialize(), which clears
	 * disposed and creates them.
	 */
	public RFIDReader(String hostName, int port, int timeout)
	{
		this.hostName = hostName;
		this.port = port;
		this.timeout = timeout;
		disposed = true;
		this.authUser="";
		this.authKey="";
	}
	
	/**
	 * Same as the three-argument constructor, but the credentials given here are passed to o.a on
	 * every connect.
	 */
	public RFIDReader(String hostName, int port, int timeout,String userName,String password)
	{
		this.hostName = hostName;
		this.port = port;
		this.timeout = timeout;
		disposed = true;
		this.authUser = userName;
		this.authKey = password;		
		n.a(this.authKey);
	}
	
	/**
	 * Runs on every connect and accept. disposed is reset to false, and the associated objects are
	 * created only where missing, because disposeInternal(false) sets them to null.
	 */
	private void initialize()
	{
		handle = 0;						
		disposed = false;			
		connected = false;
		
		if(Events == null)
			Events = new Events();
		        
		if(Config == null)
			Config = new Config();
		
		if(Actions == null)
			Actions = new Actions();
		
		if(versionInfo == null)
			versionInfo = new VersionInfo();
		
		if(ReaderCapabilities == null)
			ReaderCapabilities = new ReaderCapabilities();
		
		if(operationState == null)
			operationState = new bd();
		
		capabilitiesPending = true;
		
		o.a(this.authUser, this.authKey);
		
		// Push level ALL replaces the push level given to the constructor, so every record that
		// reaches memoryHandler is forwarded at once to streamHandler, which writes into
		// logBuffer. The logger itself passes only WARNING and above. The handler of an earlier
		// connect is removed first, so the static logger holds one.
		logger.removeHandler(memoryHandler);
		streamHandler = new StreamHandler(logBuffer, new SimpleFormatter());		
		memoryHandler = new MemoryHandler(streamHandler, 10000, logLevel);
		
		memoryHandler.setPushLevel(Level.ALL);
		logger.addHandler(memoryHandler);
		logger.setLevel(Level.WARNING);
        
	}
	
	/**
	 * results is SUCCESS, BATCHMODE_IN_PROGRESS or PASSWORD_ERROR. Capabilities are fetched only
	 * on SUCCESS; otherwise capabilitiesPending stays true and the capability-dependent setup
	 * below is left for PostConnectReaderUpdate().
	 */
	private void finishConnect(RFIDResults results) throws InvalidUsageException, OperationFailureException
	{
	   // Set the connection indicator
	   connected = true;
	   	   
	   // Update the state machine and event notifier
	   Events.setRfidConnectionState(ca.b);
   	   
	   // Update association classes with the current handle
	   ReaderCapabilities.a = handle;
	   // Every associated object must get the new handle before any of them talks to the reader. A
	   // class added here that misses this keeps the handle from before the connect.
	   Config.c = handle;
	   Actions.a = handle;
	   Actions.Inventory.a = handle;
	   Actions.TagAccess.a = handle;
	   Actions.TagLocationing.a = handle;	  
	   Actions.PreFilters.a = handle;
	   Events.a = handle;
	   Events.b = this.hostName;
	   versionInfo.a = handle;
	   
	   Actions.TagAccess.OperationSequence.a = handle;
	   
	   Actions.TagAccess.NXP.a = handle;
	   Actions.TagAccess.Impinj.a = handle;
	   
	   // Failures are collected rather than thrown at once, so the handles and the event wiring
	   // are in place before bk.a is reached at the end.
	   OperationFailureException opFailureException = null;
		
     if (results == RFIDResults.RFID_API_SUCCESS)
     {
      try
      {
         // Retrieve the reader capabilities
         ReaderCapabilities.getReaderCaps();
         
         // Update the local member variable accordingly
         capabilitiesPending = false;
      }
      catch (OperationFailureException ex)
      {
      
         // Hold on to the opFailureException and attempt to continue initialization of the reader
         opFailureException = ex;
      }      
     }
     
    // Assign the pointer member variables for the other classes
    Config.b = ReaderCapabilities;	   
    // Config.b must be assigned first, because the steps below read isUTCClockSupported() through
    // it.
    Config.setTraceLevel(TRACE_LEVEL.TRACE_LEVEL_OFF);
    
    if (!capabilitiesPending)
    {
    	Config.a(operationState);
    	
    	Actions.a(operationState, Config.b.isUTCClockSupported());
    }	   
	 		
	// Runs whether or not capabilities were received, so events are always wired to
	// operationState.
	Events.a(operationState);
	
	if (!capabilitiesPending)
	{
	  try
	  {
		 Actions.TagAccess.init(operationState);	 
		 Actions.TagAccess.OperationSequence.a();     
	  }
      catch (OperationFailureException ex)
      {    	  
       opFailureException = ex;
      }
      
      Actions.TagAccess.c = Config.b.isUTCClockSupported();
      Events.f = Config.b.isUTCClockSupported();
	}

    if (capabilitiesPending)
    {
       // Report the failure encountered while retrieving the capabilities
       if (opFailureException != null)
       {
          // When capabilities failed only because the link dropped, the connection state is moved
          // to ca.e, which connect() and AcceptConnection() accept as a starting state.
          if (opFailureException.getResults() == RFIDResults.RFID_COMM_NO_CONNECTION)
          {
             Events.setRfidConnectionState(ca.e);
          }
          
          bk.a(this.handle, "Connect", opFailureException.getResults(), true);
       }
    }
    
    // A non-SUCCESS result that still reached this method (batch mode or password error) is
    // reported only after setup, with false as the last argument.
    if (results != RFIDResults.RFID_API_SUCCESS)
    {
    	bk.a(this.handle, "Connect", results, false);
    }
	}

	/** @exclude */
	public void PostConnectReaderUpdate() throws InvalidUsageException, OperationFailureException
	{
		 // If this throws, capabilitiesPending stays true and nothing below runs.
		 ReaderCapabilities.getReaderCaps();
         
         // Update the local member variable accordingly
         capabilitiesPending = false;
         
         Config.a(operationState);
    	
    	 Actions.a(operationState, Config.b.isUTCClockSupported());
    	 
    	 // TagAccess setup failures are ignored here, so the UTC flags below are still set.
    	 try
   	  {
   		 Actions.TagAccess.init(operationState);	 
   		 Actions.TagAccess.OperationSequence.a();     
   	  }
         catch (OperationFailureException ex)
         { }
         
         Actions.TagAccess.c = Config.b.isUTCClockSupported();
         Events.f = Config.b.isUTCClockSupported();	 
	}

	/** @exclude */
	@Override
	protected void finalize() throws InvalidUsageException, OperationFailureException 
	{	
	   // Called with false: the associated objects are released without asking the reader to
	   // disconnect.
	   disposeInternal(false);
	}
	
	public void Dispose() throws Exception 
	{	
	   // A second Dispose() throws. An object disposed because a connect failed is cleared again
	   // by the next connect().
	   if(true == disposed)
	   {
		   throw new Exception("Dispose : ERROR_DISPOSEDOBJECTACCESS");
	   }
	   
	   disposeInternal(true);
	}
	
	/**
	 * With true, only disconnects, if connected (disconnect() itself then releases the objects).
	 * With false, releases the associated objects and sets them to null, so they must be recreated
	 * by initialize() before reuse.
	 */
	private void disposeInternal(boolean disconnectOnly) throws InvalidUsageException, OperationFailureException 
	{		
	   if (!disposed)
	   {
		  // If it is desired to only disconnect then check to see if there currently is a connection
		  if (disconnectOnly)
		  {
		     if(true == isConnected())
		     {
		    	 disconnect();
		     }
		  }
		  else
		  {			  			                    
             Events.a();
             Events = null;
             Config.b();
             Config = null;
             Actions.a();    
             Actions = null;
             versionInfo.a();
             versionInfo = null;
             ReaderCapabilities.a();
             ReaderCapabilities = null;      
             
             // A non-zero value from operationState.a() is passed to o.c together with the handle.
             if(0 != operationState.a())
             {
            	 o.c(handle, operationState.a());
             }               
		  }
		            
		  disposed = true;
	   }	   
	}
	
	public int getPort() 
	{
		return port;
	}
	public void setPort(int port) 
	{
		this.port = port;
	}
	public int getTimeout() 
	{
		return timeout;
	}
	public void setTimeout(int timeout) 
	{
		this.timeout = timeout;
	}
	public String getHostName() 
	{
		return hostName;
	}
	public void setHostName(String hostName) 
	{
		this.hostName = hostName;
	}
	public String getPassword() 
	{
		return password;
	}
	public void setPassword(String password) 
	{
		this.password = password;
	} 
    /**
     * Also refreshes the cached connected field. It is true only while the connection state equals
     * ca.b, the value that finishConnect and reconnect set.
     */
    public boolean isConnected() 
    {		
	   // If the object is no longer available then
	   //  the connected indicator will be false
	   if(true == disposed)
	   {
		  connected = false;
	   }
	   else
	   {
		   // Update the connected information based on the current state
		   if (Events.getRfidConnectionState() == ca.b)
		   {
			  connected = true;
		   }
		   else
		   {
			  connected = false;
		   }	      
	   }
	   
	   return connected;
    }
    
    public boolean isCapabilitiesReceived()
    {
    	return (!capabilitiesPending);
    }
    
    /** @exclude */
    public VersionInfo versionInfo() throws InvalidUsageException 
    {	    
	    // The version information is only available while the object
	    //  has not been disposed and the reader is connected
	    if(true == disposed)
	    {
	 	   throw new InvalidUsageException("VersionInfo : ", "ERROR_DISPOSEDOBJECTACCESS");
	    }
	    
	    if(!isConnected())
	    {
	    	throw new InvalidUsageException("VersionInfo : ", "ERROR_READER_NOTCONNECTED");
	    }
	    
	    return versionInfo;       	
    }
    
    public void connect() throws InvalidUsageException, OperationFailureException
    {
       RFIDResults results;
       // One-element array used as an out parameter. handle is updated only when the result is
       // accepted below.
       int[] tempHandle = new int[1];
       
       // Shares one lock with disconnect(), so a connect and a disconnect on any readers using
       // Readers.syncObject never interleave.
       synchronized(Readers.syncObject)
       {
          // A connection may only be started from an idle state. Checked before initialize(), which
          // would reset the handle of a live connection.
          if (!disposed && Events.getRfidConnectionState() != ca.a && Events.getRfidConnectionState() != ca.e)
          {
        	  System.out.print(Events.getRfidConnectionState());
             throw new InvalidUsageException("Connect : ", "ERROR_CONNECTION_NOT_IDLE");
          }
          
          // Must come before the disposed check, since it clears disposed.
          initialize();
   		 
          if(true == disposed)
          {
        	  throw new InvalidUsageException("Connect : ", "ERROR_DISPOSEDOBJECTACCESS");
          }
          
          results = o.a(tempHandle, hostName, port, timeout, SecureConnectionInfo, this.authUser, this.authKey, this.password);    	    
          
   	  // Check to see if the connection was successful (or is in progress)
          if ((RFIDResults.RFID_API_SUCCESS != results) && (RFIDResults.RFID_BATCHMODE_IN_PROGRESS != results) && (RFIDResults.RFID_CONNECTION_PASSWORD_ERROR != results))
          {
   	     try
   	     {   	
               // Marks the object disposed. Exceptions are ignored so the state reset and the
               // report below still happen.
               Dispose();
   	     }
   	     catch (Exception exception)
   	     { }
      	     
   	     // If this point was reached then that means the operation failed
   	     Events.setRfidConnectionState(ca.a);
   	     
   	     bk.a(this.handle, "Connect", results, true);
          }
          else
          {
             handle = tempHandle[0];
                           
             finishConnect(results);			
          }
       }
    }
    
    /** @exclude */
    public void AcceptConnection(long socketHandle) throws InvalidUsageException, OperationFailureException
    {
       // Checked before initialize(), as in connect().
       if (!disposed && Events.getRfidConnectionState() != ca.a && Events.getRfidConnectionState() != ca.e)
       {
         throw new InvalidUsageException("Accept : ", "ERROR_CONNECTION_NOT_IDLE");
       }

       initialize();

       // Validate that the reader is actively being accessed
       if(true == disposed)
       {
         throw new InvalidUsageException("Accept : ", "ERROR_DISPOSEDOBJECTACCESS");
       }

       RFIDResults results;

       // Verify the connection handle 
       if (socketHandle == 0)
       {
         results = RFIDResults.RFID_INVALID_SOCKET;
       }
       else
       {
          results = o.a(handle, socketHandle, timeout, SecureConnectionInfo);
       }

       // Check to see if the connection was successful
       if (RFIDResults.RFID_API_SUCCESS == results)
       {
         finishConnect(results);
       }
       else
       {
         try
         {
           Dispose();
         }
         catch (Exception exception)
         { }

         // If this point was reached then that means the operation failed
         Events.setRfidConnectionState(ca.a);
         
         bk.a(this.handle, "AcceptConnection", results, true);
       }
    }
    
    public void reconnect() throws InvalidUsageException, OperationFailureException
    {
        RFIDResults results;

        // Validate that the reader is actively being accessed
        if(true == disposed)
        {
     	   throw new InvalidUsageException("Reconnect : ", "ERROR_DISPOSEDOBJECTACCESS");
        }

        // A reconnection is not possible from the idle state
        if (Events.getRfidConnectionState() == ca.a)
        {
           throw new InvalidUsageException("Reconnect : ", "ERROR_RECONNECTION_STATE_IDLE");
        }
        
        results = o.a(handle, this.password);
        
        // Check to see if the connection was successful (or is in progress)
        if ((RFIDResults.RFID_API_SUCCESS == results) || (RFIDResults.RFID_BATCHMODE_IN_PROGRESS == results))
        {		   
           // Update the state machine to the connected state
           connected = true;
           Events.setRfidConnectionState(ca.b);
           
           if (RFIDResults.RFID_BATCHMODE_IN_PROGRESS == results)
           {
              bk.a(this.handle, "Reconnect", results, true);
           }
           
           if (RFIDResults.RFID_COMM_NO_CONNECTION == results)
           {
              bk.a(this.handle, "Reconnect", results, true);
           }
           
           // Update all events notifications to point to the connected reader
           if (!Events.setRfidReConnectionStateEvents())
           {
           	bk.a(this.handle, "Reconnect", RFIDResults.RFID_RECONNECT_FAILED, true);
           }
        }
        else
        {        	   
           bk.a(this.handle, "Reconnect", results, true);
        }
    }
    
    
    public void disconnect() throws InvalidUsageException, OperationFailureException
    {
        synchronized(Readers.syncObject)
        {
    	    RFIDResults results;
    	    
    	    // Validate that the reader is actively being accessed
    	    if(true == disposed)
    	    {
    		   throw new InvalidUsageException("Disconnect : ", "ERROR_DISPOSEDOBJECTACCESS");
    	    }
    	    
    	    // Release the associated objects
    	    disposeInternal(false);
    	
    	    // Call the disconnect method which will close the connection to the reader                           
            results = o.a(handle);
            
            // Check to see if the disconnection was successful
            if (RFIDResults.RFID_API_SUCCESS == results)
            {	               
               // Update the connected indicator
               connected = false;
            }
            else
            {
               bk.a(this.handle, "Disconnect", results, true);
            }
        }
     }
}
