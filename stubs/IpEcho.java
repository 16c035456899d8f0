// Stand-in for the two external-IP services that getip asks (ip-one.example and ip-two.example),
// which this machine cannot reach: a small HTTP server on port 80 that answers every request with
// the address the request came from, as plain text. No build step: java stubs/IpEcho.java
// stubs/hosts points both names at this machine for the app's JVM.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

public class IpEcho {
	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(80), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRemoteAddress().getAddress().getHostAddress().getBytes();
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("answering on port 80");
	}
}
