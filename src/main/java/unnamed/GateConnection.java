/*
 * Sends text packets to an HTTP gateway on a worker thread started by the constructor, and hands
 * each reply or error to a GateListener. enqueue appends to a FIFO queue and wakes the worker,
 * which takes one packet at a time, posts it with writeUTF and reads a single readUTF reply. Each
 * packet is tried up to retryCount times on IOException, and any other exception ends the attempts
 * at once. The request URL is the GATE-URL application property, or a built-in default, plus the
 * action path, with sessionId added as an id query parameter. busy is true while a send is in
 * progress and is shown through the service list mark.
 */
package unnamed;

import core.IMLoader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class GateConnection implements Runnable {
    
    // constructors
    
    public GateConnection(GateListener listener) {
        this.listener = listener;
        try { 
        	gateUrl = IMLoader.getInstance().getAppProperty("GATE-URL");
        	// A property that is empty or has no ':' falls back to the default.
        	if ( null == gateUrl || "".equals(gateUrl) ||  gateUrl.indexOf(':') == -1) gateUrl = DEFAULT_GATE_URL;
        }
        catch (Exception e) {
        	gateUrl = DEFAULT_GATE_URL;
        }
        
        this.retryCount = 3;
        // Requests go to the register action until buildUrl is called with another action.
        this.buildUrl(ACTION_REGISTER);
        // Field initialisers have already run, so the new worker finds an empty queue and waits.
        new Thread(this).start();
    }
    
    // public
    
    public final String getSessionId() {
        return this.sessionId;
    }
    
    public final void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
    
    public final void buildUrl(String action) {
        this.requestUrl = new StringBuffer().append(gateUrl).append(action).toString();
    }
    
    public synchronized void enqueue(String content) throws IOException {
        this.queue.addElement(content);
        // Wakes the worker if it is waiting on an empty queue.
        this.notify();
    }
    
    public void wakeUp() {
    	synchronized ( this ) {
    		try {
    		notify();
    		}
    		catch(Exception e)
    		{}
    	}
    }
    
    // Runnable
    
    public void run() {
        String packet = null;
        
        while (!this.stopped) {

            synchronized (this) {
                // The loop re-checks the queue after each wake-up. Because stopped is checked
                // after every wake, stop() ends the thread even when the queue is empty.
                while (this.queue.size() == 0) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                        ;
                    }
                    if (this.stopped) {
                        return;
                    }
                } 
                packet = (String)this.queue.elementAt(0);
                this.queue.removeElementAt(0);
            } // synchronized
            
            // send runs outside the lock, so enqueue is not blocked during network I/O.
            this.send(packet);
            
        } // while !stopped
        
    }
    
    private void send(String packet) {
        boolean dispatchError = false;
        HttpConnection gate = null;
        DataInputStream is = null;
        DataOutputStream os = null;
        String content = null;
        String detail = null;
        
        if ("".equals(packet)) {
            // An empty packet is sent as "Nop".
            packet = "Nop";
        }
        
        // With retryCount 3 a packet gets up to three attempts, and only the third failure's
        // message is reported.
        int step = this.retryCount;
        
        while (step > 0) {
            try {
                this.busy = true;
                if (null != IMLoader.getInstance()) IMLoader.getServiceList().setMarked(this.busy);
                String params = "";
                if (null != this.sessionId) {
                    params = new StringBuffer()
                        .append("?id=")
                        .append(this.sessionId)                        
                        .toString();
                }
                gate = (HttpConnection)Connector.open(new StringBuffer()
                    .append(this.requestUrl)
                    .append(params)
                    .toString());
                gate.setRequestMethod(HttpConnection.POST);                
                os = gate.openDataOutputStream();                
                os.writeUTF(packet);
                os.close();                
                is = gate.openDataInputStream();
                content = is.readUTF();
                // Setting step to 0 ends the retry loop after a reply has been read.
                step = 0;
                is.close();
                gate.close();
            } catch (IOException ioe) {
                if ((--step) <= 0) {
                    detail = ioe.getMessage();
                    dispatchError = true;
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ee) {}
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ee) {}
                }
                if (gate != null) {
                    try {
                         gate.close();
                    } catch (IOException ee) {}
                }
                // While the app is paused, the worker parks after a failed attempt until notified
                // by enqueue, wakeUp or stop, and then goes on retrying.
                if ( IMLoader.paused ) synchronized (this) {
                try { 
                	wait(); 
                } catch (Exception e) {}
                }
            }
            catch (Exception e) {
                detail = e.getMessage();
                dispatchError = true;                
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ee) {}
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ee) {}
                }
                if (gate != null) {
                    try {
                         gate.close();
                    } catch (IOException ee) {}
                }
                // Non-IO exceptions are reported right away without retrying.
                step = 0;
            }
        } // while
        // The listener is called and busy is cleared only while the MIDlet instance exists; wake
        // then releases destroyApp's bounded wait.
        if (null != IMLoader.getInstance()) {
            if (dispatchError) {
                this.listener.onError(detail);
            } else {
                this.listener.onResponse(content);
            }
            this.busy = false;
            IMLoader.getServiceList().setMarked(this.busy);
            IMLoader.getInstance().wake();
        }
    }
    
    public void stop() {
        // A send already in progress finishes before the worker sees the flag.
        this.stopped = true;
        this.wakeUp();
    }
    
    public boolean isBusy() {
        return this.busy;
    }
    
    // static
    
    private static final String DEFAULT_GATE_URL = "http://gate.example:8080/gate";
    private static final String ACTION_REGISTER = "/register";
    
    // attributes
    
    private String gateUrl = DEFAULT_GATE_URL;
    
    private String requestUrl;
    private String sessionId = "";    
    /**
     * volatile because the worker writes it while other threads read it through isBusy.
     */
    private volatile boolean busy = false;
    private volatile boolean stopped = false;
    private int retryCount;
    private Vector queue = new Vector();
    private GateListener listener = null;
}
