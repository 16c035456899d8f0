/*
 * Builds a text report of this host's addresses: non-loopback interface addresses, then the
 * external address as answered by two web services, joined by the caller's separator cr. Each
 * method overwrites the shared field last with its own result.
 */
package re.anywhere.phoneserver;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Enumeration;

public class getip {
    public static String last="Nothing yet";
	public static String getAllIpAddress(String cr)
	{
		// Local addresses come first, then cr, then the external result.
		String r=getLocalIpAddress(cr)+cr;
		r=r + getextip(cr);
		last=r;
		return r;
	}
	
	public static String getLocalIpAddress(String cr) {
	      String r=" ";
	    try {
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress()) {
	                   
	                    r=r + inetAddress.getHostAddress() + " ";
	                }
	            }
	        }
	    } catch (Exception ex) {
	        // This returns early, so last keeps its previous value.
	        return "NO CONNECTION!";
	    }
	 
	    // Addresses were collected space-separated after a leading space; trim drops it, then each
	    // remaining space becomes cr.
	    r=r.trim().replace(" ", cr);
	    last=r;
	    return r;  
	}
	// Asks two services for the external address and keeps whichever answers look like an IPv4 address.
	public static String getextip(String cr)
	{
		String r="(no external IP?)";
		String a=geturl("http://ip-one.example/ip/");
		String b=geturl("http://ip-two.example/ip/");
		// Equal answers are kept unchecked, including two identical error messages.
		if (a.contentEquals(b)){
			r=a;
		}
		else
		{
			boolean ta=a.matches("\\d\\d?\\d?.\\d\\d?\\d?.\\d\\d?\\d?.\\d\\d?\\d?");
			boolean tb=b.matches("\\d\\d?\\d?.\\d\\d?\\d?.\\d\\d?\\d?.\\d\\d?\\d?");
			if((ta)&&(tb))
			{
			  r=a+cr+b;
			}
			else
			{
				// If neither answer matches, r keeps its default text.
				if (ta) r=a;
				else if (tb) r=b;
			}
		}
		last=r;
		return r;
	}
	public static String geturl(String url) {
        String s="";
        try (InputStream ins = new URL(url).openStream()) {
            InputStreamReader isr = new InputStreamReader(ins);
            BufferedReader in = new BufferedReader(isr, 128);
            String inputLine;
            while ((inputLine = in.readLine()) != null){
                // Lines are joined with no separator and also echoed to standard output.
                s=s+inputLine;
                System.out.println(inputLine);
            }
            in.close();
           
        } catch (Exception e) {
        	// On failure, the error message is appended to any text already read.
        	s=s+e.getMessage();
        }
         return s;
    }
}
