/*
 * Runs the phone side of a TCP video link, either listening for one connection (startServer) or
 * dialing out (startClient), and every field is static state shared by the worker thread, the UI
 * handler and dialog callbacks. A worker calls receiveLoop again and again. Each pass first sends
 * the head of the command queue and decodes the frame read on the previous pass into
 * PhoneServer.TheImage. It then writes a zero byte, waits for a packet and reads it: YUV image
 * bytes after <init>, text after <imtx>, and an end at <done>. That text sets the next frame's
 * size and the HUD strings, which are shown through PhoneServer.UIupdater messages.
 */
package re.anywhere.phoneserver;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;

public class NetView extends ImageView {

	/**
	 * Set by each constructor, so it refers to the most recently built view.
	 */
	static NetView singleton = null;
	private static Socket mainsocket;
	private static ServerSocket serversocket;
	private static InputStream in;
	private static OutputStream out; 
	private static boolean serverStarted = false;
	/**
	 * Set by the Handler constructor, cleared by the one-argument constructor, left as is by the
	 * layout constructor.
	 */
	static Handler output = null;
	static int port = 4445;
	static float scalex=1,scaley=1;
	static int rotation = 0;
	static long now, earlier;
	static int crashcounter = 0;
	
	public static String server;
	
	/**
	 * Each marker is six bytes long; getdata and the offset arithmetic in receiveLoop use that
	 * length as the literal 6.
	 */
	final static byte[] mark1 = "<init>".getBytes();
	final static byte[] mark2 = "<imtx>".getBytes();
	final static byte[] mark3 = "<done>".getBytes();
	static FileOutputStream savedframe;
	
	/**
	 * True while startClient or startServer is waiting for a connection.
	 */
	static boolean receivebusy = false;  
	/**
	 * Reset by stopServer, so each new connection gets the opening commands once.
	 */
	static boolean ActiveConnection = false;
	static LinkedList<String> commandQueue = new LinkedList<String>();	
	static int connectTimeout = 500; //milliseconds
	
	static int width = 480;
	static int height = 320;
	/**
	 * 480*320*2 = 307200 bytes, an upper bound on one packet read by getdata.
	 */
	static byte[] rawdata = new byte[width*height*2];
	static byte[] txtdata = new byte[512];
	/**
	 * 480*320*1.5 = 230400 bytes, one 480x320 frame of YUV data with one chroma pair per 2x2 pixel
	 * block.
	 */
	static byte[] imgdata = new byte[(int) (width*height*1.5)];
	/**
	 * 153600 ARGB pixels; a size from the text is accepted only if width*height fits here.
	 */
	static int[] outdata = new int[width*height];

	/**
	 * offset1 and offset2 are where <init> and <imtx> start in rawdata; offset3 is getdata's
	 * result: the index just past <done>, the count read, or -1.
	 */
	static int offset1=-1;
	static int offset2=-1;
	static int offset3 =-1;
	static int frames = 0;

	/**
	 * True only when the last packet held <init> before <imtx> with an image length that fits
	 * imgdata; it gates both command sending and decoding.
	 */
	static boolean validframe = false;
	
	static String[] nmeasplits={""};
	static int imgwidth = 480, imgheight = 320;
	/**
	 * For 480x320 this is 230400 + 274 = 230674; receiveLoop recomputes it from imgwidth and
	 * imgheight before each read.
	 */
	static int datasize = (int) (width*height*1.5) + 6 + 6 + 256 + 6;
	
	static String cmdout;
	static Socket connection; 
	/**
	 * Sent to each new connection right after J5; setResolution replaces it.
	 */
	static String rescommand = "RL1";
	
	static Message msg;
	static TextView HUD1, HUD2;

	double aspectratio;
	
	//*****************************************************************************
	public NetView(final Context context, final Handler input) {
		super(context);
		singleton = this;
		output = input;
	}
	public NetView(final Context context, final AttributeSet attributes) {
		super(context, attributes);
		singleton = this;
	}
	public NetView(final Context context) {
		super(context);
		singleton = this;
		output = null;
	}
	
	//*****************************************************************************
	public static void DoWhenJustConnected() {
		queueCommand("J5");
		queueCommand(rescommand);
		Log.i("NetView","New connection!");
	}
	/**
	 * A naive search: when a partial match breaks, the scan restarts one byte after where that
	 * match began. For array "<<init>" and pattern "<init>", the first '<' matches and the second
	 * fails against 'i'. The scan resumes at index 1, and the full match returns 6-6+1 = 1.
	 */
	public static int findpat(byte[] array, byte[] pattern) { //return location of first match  
        int pl=pattern.length, al=array.length;
        int curpatloc = 0;
        int curpatlen = 0;
        for (int i=0;i<al;i++) {
            if (array[i] == pattern[curpatloc]) {
            	curpatloc++; 
            	curpatlen++;
            } else { 
            	i -= curpatlen; // the next try starts one byte after the broken match's start
            	curpatloc = 0; 
            	curpatlen = 0;
            }
            if (curpatloc == pl) {
                return i-curpatlen+1;
            }
        }
        return -1;
	}
	public static boolean isStarted() {
		return serverStarted;
	}
	public static int queueCommand(String command){
		if (mainsocket != null && mainsocket.isConnected()) {
			commandQueue.add('@'+command+'\r'+(char)0);
			Log.i("AnywhereServerCommand", command);
			try {out.write(commandQueue.removeFirst().getBytes());Log.i("AnywhereServerCommand", "sent");
			} catch (IOException e) {Log.i("AnywhereServer", e.getMessage());} 
			return commandQueue.size();
		} return -1;
	}
	
	/**
	 * Milliseconds since the previous call; the first call returns the whole current time, since
	 * now starts at 0.
	 */
	public static long deltatime(){
		earlier = now;
		now = System.currentTimeMillis();
		return now - earlier;
	}
	// reads until the <done> marker or datasize bytes; returns the bytes read, or -1 at end of stream
	public static int getdata() throws IOException{
		int i = 0;
		int inchar;
		int lastmark = -1;
		while (lastmark == -1 && i < datasize && i < rawdata.length ) {
			if( (inchar = in.read()) > -1 ) {
				rawdata[i] = (byte)inchar;
				i++;
				// The i >= 6 guard keeps the backward look inside the buffer; on a hit the loop
				// stops with i just past <done>, e.g. 106 when <done> fills bytes 100 to 105.
				if(	i >= mark3.length
					&&rawdata[i-1] == mark3[5]&&rawdata[i-2] == mark3[4]&&rawdata[i-3] == mark3[3]
					&&rawdata[i-4] == mark3[2]&&rawdata[i-5] == mark3[1]&&rawdata[i-6] == mark3[0]){
					lastmark = i;
				}
			} else {
				return -1;
			}
		}
		return i;
	}
	
	/**
	 * One pass per call; the worker threads call it while PhoneServer.serverrunning is true and
	 * stop once it is cleared, as on an IOException.
	 */
	public static void receiveLoop() {
		if (serverStarted) {
			try {
				if (validframe && imgwidth <= width) {
					// The head is read, not removed, so it is written again on each pass until
					// queueCommand removes it.
					if (!commandQueue.isEmpty()) {
						cmdout = commandQueue.getFirst();
						try {
							out.write(cmdout.getBytes());
						} catch (IOException e) {
							Log.e("AnywhereServer","Command Send Error: "+e);
							// A failed send of a command ending in DC ends the loop. Any other
							// send failure restarts the server socket, and the loop goes on with
							// the robot that connects next.
							if(cmdout.toUpperCase().endsWith("DC")) {
							  PhoneServer.serverrunning = false; 
							} else {
							  // stopServer clears serverrunning, so it is set back before
							  // startServer blocks in accept for the next client.
							  stopServer(); PhoneServer.serverrunning = true; startServer();
							}
						}
					}
				} else {
					Log.i("Invalid","not valid resolution"+imgwidth+"x"+imgheight);
				}
				
				// imgdata and the size come from the previous pass. The size check below keeps
				// width*height within 153600, which also keeps imgdata's 230400 bytes large enough
				// for decodeYUV.
				if (validframe && imgwidth > 0) {
            		decodeYUV(outdata, imgdata , imgwidth , imgheight);
            		PhoneServer.TheImage = Bitmap.createBitmap(outdata, imgwidth, imgheight,Bitmap.Config.ARGB_8888);
            		
            		if(PhoneServer.TheImage == null){
            			Log.e("Error","Cannot Decode Image Data");
            		} else {
            			// Message 0 makes the UI handler run PhoneServer.UpdateFrame.
            			PhoneServer.UIupdater.sendEmptyMessage(0);
            			if (PhoneServer.saveframes) {
            				// Saved copies are 240x160 JPEGs at quality 30, named by the current
            				// time in milliseconds.
            				Bitmap saved = Bitmap.createScaledBitmap(PhoneServer.TheImage, 240,160, false);
            				String fpath = "/sdcard/DCIM/RAServer/";
            				String fname = System.currentTimeMillis()+".jpg";
            				savedframe = new FileOutputStream(fpath+fname);
            				saved.compress(Bitmap.CompressFormat.JPEG, 30, savedframe);
            				savedframe.close();savedframe = null; 
            			}
            		}
            	}
				if (mainsocket.isConnected()) {
					if (ActiveConnection == false) {
						DoWhenJustConnected();
						ActiveConnection = true;
					}
					out.write(0); // Sends zero;
					
					datasize = (int) (imgwidth*imgheight*1.5) + 6 + 6 + 256 + 6; //6 headers, pad data 
					// Polls every 50 ms, writing a zero byte each time, until at least 256 bytes
					// are buffered. Then, while more than datasize+1 bytes wait, whole packets are
					// read and dropped, so the packet parsed next is a recent one.
					while (true) {
						if (	in.available() >= 256) //check if header present
							{ 
							while (true) {
								if (in.available() <= datasize+1) {
									break;
								} else {
									System.out.print('!');
								}
							offset3 = getdata();
							}		
							break;
						}
							out.flush();out.write(0);out.flush();
							SystemClock.sleep(50);
					}
					
					System.out.println(in.available()+" "+mainsocket.getInputStream().available()+" "+datasize);
					offset3 = getdata();
					
					// Both searches scan all of rawdata, not only the bytes read by the last
					// getdata call.
					offset1 = findpat(rawdata, mark1);
					offset2 = findpat(rawdata, mark2);
					validframe = false;
					// offset3 is above -1 unless getdata hit end of stream, so nearly every packet
					// holding <imtx> is counted.
					if (offset2 > -1 && (offset1 > -1 || offset3 > -1)) {
						frames++;
					}
					if (offset1 > -1 && offset2 > -1) {
						// With <init> at 0 and <imtx> at 230406, imglen is 230406-0-6 = 230400,
						// exactly one 480x320 frame.
						int imglen = offset2-offset1-6;
						if (imglen >= 0 && imglen <= imgdata.length) {
							System.arraycopy(rawdata, offset1+6, imgdata, 0, imglen); 
							validframe = true;
						}
					} 
					if (offset2 > -1 && offset3 > -1 ) {
						// The text lies between the end of <imtx> and the start of <done>: with
						// offset2 at 230406 and offset3 at 230674, txtlen is 230668-230412 = 256.
						int txtlen = (offset3-6) - (offset2+6);
						if (txtlen >= 0 && txtlen <= txtdata.length && offset2+6+txtlen <= rawdata.length) {
							// Zeroing first stops bytes of a longer earlier text from trailing the
							// new one.
							java.util.Arrays.fill(txtdata, (byte) 0);
							System.arraycopy(rawdata, offset2+6, txtdata, 0, txtlen); 
						}
					}
					if (offset2 == -1) {
						out.write(0); // Sends zero;
					}
				} 
				
				//read and parse data
				nmeasplits = (new String(txtdata).replace('*', ',').split(","));
				if (nmeasplits.length > 2 && nmeasplits[1].contains(":")){
					int newwidth = Integer.parseInt(nmeasplits[1].split(":")[0]);
	                int newheight = Integer.parseInt(nmeasplits[1].split(":")[1]);
	                // The long product avoids int overflow; 320:240 (76800) is taken, while
	                // 640:480 (307200) is refused and the old size kept.
	                if (newwidth > 0 && newheight > 0 && (long) newwidth * newheight <= outdata.length) {
	                	imgwidth = newwidth;
	                	imgheight = newheight;
	                }
				}
	            try {
	            	if (nmeasplits.length > 8) {
	            		// The parsed value is discarded; only a parse failure, which is logged,
	            		// has an effect.
	            		Double.valueOf(nmeasplits[8]);
	            	}
	            } catch (Exception e) {
	                Log.e("AnywhereServer", "The HPR mainsocketed out");
	            }
				if (nmeasplits.length > 9){
	    			// A non-numeric field throws NumberFormatException, caught below: the rest
	    			// of this text is skipped and the loop goes on.
	    			int sensors = Integer.valueOf(nmeasplits[9]).intValue();
	            	// HUD1 shows fields 3, 4 and 8 as LAT, LON and HDG; message 1 has the UI
	            	// handler show it.
	            	PhoneServer.hud1text =
	            			"  "+
	            			"LAT:"+nmeasplits[3]+'\n'+
	            			"  "+"LON:"+nmeasplits[4]+'\n'+
	            			"  "+"HDG:"+nmeasplits[8] 
	            			;
	            	PhoneServer.UIupdater.sendEmptyMessage(1);
	            }
	            if (nmeasplits.length > 10){

	            	int numSats;
	            	// Only the part before any ':' must parse as a number; HUD2 shows the whole
	            	// raw field.
	            	if (nmeasplits[10].contains(":")){
	            		numSats = Integer.valueOf(nmeasplits[10].split(":")[0]).intValue();
	            	} else {	
	            		numSats=Integer.valueOf(nmeasplits[10]).intValue();
	            	}
	            	PhoneServer.hud2text =
	            			"           "+
	            			"Sensors:"+nmeasplits[10]
	            			;
	            	PhoneServer.UIupdater.sendEmptyMessage(2);
	            }
	            crashcounter = 0;
			}
			
			catch (IOException e)
			{
				// Clearing serverrunning ends the worker's loop after this pass.
				Log.e("Error",e.getMessage());
				PhoneServer.serverrunning = false;
			}
			catch (NumberFormatException e)
			{
				// The pass ends early but serverrunning stays set, so the next pass runs.
				Log.e("AnywhereServer", "Bad text field: "+e.getMessage());
			}
		} else {
			PhoneServer.serverrunning = false; // stopped, or the start failed: the worker ends
		}
	}
	
	
	/**
	 * fg holds width*height luma bytes, then one row of interleaved Cb,Cr bytes for each pair of
	 * pixel rows, one pair per 2x2 block. Chroma is read only at even columns and reused at the
	 * odd column.
	 */
	public static void decodeYUV(int[] out, byte[] fg, int width , int height) throws NullPointerException, IllegalArgumentException {
		int sz = width*height;
		if(out == null)
			throw new NullPointerException("buffer 'out' is null");
		if(out.length < sz)
			throw new IllegalArgumentException("buffer 'out' size "+out.length+" < minimum "+sz);
		if(fg == null)
			throw new NullPointerException("buffer 'fg' is null");
		if(fg.length < sz*3/2)
			throw new IllegalArgumentException("buffer 'fg' size "+fg.length+" < minimum "+sz*3/2);
		int i, j;
		int Y, Cr = 0, Cb = 0;
		int pixPtr = 0;
		int jDiv2 = 0;
		int R = 0, G = 0, B = 0;
		int cOff;
		int w = width;
		int h = height;
		for(j = 0; j < h; j++) {
			pixPtr = j*w;
			jDiv2 = j >> 1;
			for(i = 0; i < w; i++) {
				// Bytes are signed: luma adds 256 to reach 0..255, and chroma becomes its unsigned
				// value minus 128, e.g. unsigned 200 is read as -56 and becomes 72.
				Y = fg[pixPtr]; if(Y < 0) Y += 256;
				if((i & 0x1) != 1) {
					cOff = sz + jDiv2 * w + (i >> 1) * 2;
					Cb = fg[cOff]; if(Cb < 0) Cb += 128; else Cb -= 128;
					Cr = fg[cOff + 1]; if(Cr < 0) Cr += 128; else Cr -= 128;
				}
				// fixed-point YUV to RGB conversion using shifts
				R = Y + Cr + (Cr >> 2) + (Cr >> 3) + (Cr >> 5);
				G = Y - (Cb >> 2) + (Cb >> 4) + (Cb >> 5) - (Cr >> 1) + (Cr >> 3) + (Cr >> 4) + (Cr >> 5);
				B = Y + Cb + (Cb >> 1) + (Cb >> 2) + (Cb >> 6);
				R = R < 0 ? 0 : R>255 ? 255 : R; G = G < 0 ? 0 : G>255 ? 255 : G;
				B = B < 0 ? 0 : B>255 ? 255 : B;
				// Packs an opaque pixel with B in bits 16-23, G in bits 8-15 and R in bits 0-7.
				out[pixPtr++] = 0xFF000000 + (B << 16) + (G << 8) + R;
			}
		}
	}
	public static void startClient() {
		try {
			mainsocket = new Socket();
			// 231000 bytes holds one full 480x320 packet of 230674 bytes.
			mainsocket.setReceiveBufferSize(231000);
			mainsocket.bind(null);
			NetView.receivebusy = true;
			InetSocketAddress address = new InetSocketAddress(server, port);
			// Tries every 500 ms, each time with a 500 ms connect timeout, until a connect
			// succeeds.
			while (!mainsocket.isConnected()) {
				try {
					SystemClock.sleep(500);
					mainsocket.connect(address, connectTimeout);
				} catch (IOException e){
					Log.i("DERPAGE",e.getMessage());
					// A failed connect closes the socket, so the next try needs a new one.
					mainsocket = new Socket();
					mainsocket.setReceiveBufferSize(231000);
				}
			}
			if (mainsocket.isConnected()){
				NetView.receivebusy = false;

				out = mainsocket.getOutputStream();
				in = new BufferedInputStream(mainsocket.getInputStream(), 231000);
				// serverStarted is set only here, so if setup throws earlier it keeps its old
				// value.
				serverStarted = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void startServer() {
		// Set before accept, so it is already true while the call blocks waiting for a client.
		serverStarted = true;
		try {
			serversocket = new ServerSocket(port);
			NetView.receivebusy = true;
			mainsocket = serversocket.accept(); // blocks until a client connects
			mainsocket.setReceiveBufferSize(231000);
			NetView.receivebusy = false;
			out = mainsocket.getOutputStream();
			in = new BufferedInputStream(mainsocket.getInputStream(), 231000);

		} catch (IOException e) {
			e.printStackTrace();
			PhoneServer.serverrunning = false;
		}
	}
	/**
	 * Clears the run flags and ActiveConnection, then closes mainsocket before serversocket, so
	 * the connection is closed even if closing serversocket throws.
	 */
	public static void stopServer() {
		PhoneServer.serverrunning = false;
		ActiveConnection = false;
		serverStarted = false;
		try {
			if (mainsocket != null) mainsocket.close();
			serversocket.close();
		} catch (Exception e) {
			PhoneServer.serverrunning = false;
			Log.e("AnywhereServer", "Could not close server socket");
		}
	}
	/**
	 * Closes any open connection; the next startServer or startClient uses the new port.
	 */
	public static void setPort(int newport) {
		if (mainsocket != null && mainsocket.isConnected()) {
			try {
				mainsocket.close();
				if (serversocket != null) serversocket.close(); // null if no server has run
			} catch (IOException e) {
				Log.e("AnywhereServer", "Exception on Closing");
			}
		}
		port = newport;
	}
	public static void setResolution(char N) {
		// A lower-case letter is raised, e.g. 'm' gives "RM2"; it is sent when the next connection
		// begins.
		rescommand=("R"+N+"2").toUpperCase();
	}
	public static void setRotation(int rot)  {
		rotation = rot;	
	}
}
