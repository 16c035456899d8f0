// Stand-in for the robot's phone, a device this machine lacks. It connects to the app's server
// (or, with --listen PORT, waits for the app to connect), streams an image as YUV frames with a
// position text, prints each command the app sends, then closes. No build step:
//   java stubs/Robot.java HOST PORT IMAGE LAT LON HEADING SENSORS SATELLITES FRAMES
//   java stubs/Robot.java --listen PORT IMAGE LAT LON HEADING SENSORS SATELLITES FRAMES
// IMAGE is a PNG or JPEG of at most 480x320 pixels; SATELLITES is "N" or "N:M".
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import javax.imageio.ImageIO;

public class Robot {
	public static void main(String[] args) throws Exception {
		if (args.length != 9) {
			System.err.println("usage: java stubs/Robot.java HOST PORT|--listen PORT IMAGE LAT LON HEADING SENSORS SATELLITES FRAMES");
			System.exit(2);
		}
		BufferedImage image = ImageIO.read(new File(args[2]));
		if (image == null || image.getWidth() > 480 || image.getHeight() > 320) {
			System.err.println(args[2] + ": not a PNG or JPEG of at most 480x320 pixels");
			System.exit(2);
		}
		Integer.parseInt(args[6]); // the sensor count is an integer
		byte[] frame = frame(image, args);
		Socket socket = null;
		if (args[0].equals("--listen")) {
			try (ServerSocket server = new ServerSocket(Integer.parseInt(args[1]))) {
				System.out.println("waiting for the app on port " + args[1]);
				socket = server.accept();
			}
		}
		while (socket == null) {
			try {
				socket = new Socket(args[0], Integer.parseInt(args[1]));
			} catch (IOException e) {
				Thread.sleep(500); // the app's server is not listening yet
			}
		}
		System.out.println("connected to " + socket.getRemoteSocketAddress());
		Socket connection = socket;
		Thread commands = new Thread(() -> printCommands(connection));
		commands.setDaemon(true);
		commands.start();
		OutputStream out = socket.getOutputStream();
		for (int i = 0; i < Integer.parseInt(args[8]); i++) {
			out.write(frame);
			out.flush();
			Thread.sleep(300);
		}
		Thread.sleep(1000);
		socket.close();
		System.out.println("sent " + args[8] + " frames; closed");
	}

	/** "<init>", a luma plane and h/2 rows of Cb,Cr pairs, "<imtx>", 256 bytes of text, "<done>". */
	static byte[] frame(BufferedImage image, String[] args) {
		int w = image.getWidth() & ~1, h = image.getHeight() & ~1;
		byte[] yuv = new byte[w * h * 3 / 2];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int rgb = image.getRGB(x, y), r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
				double luma = 0.299 * r + 0.587 * g + 0.114 * b;
				yuv[y * w + x] = (byte) Math.round(luma);
				if (x % 2 == 0 && y % 2 == 0) {
					// the app turns these back with B = Y + 1.766 Cb and R = Y + 1.406 Cr
					yuv[w * h + y / 2 * w + x] = clamp((b - luma) / 1.766 + 128);
					yuv[w * h + y / 2 * w + x + 1] = clamp((r - luma) / 1.406 + 128);
				}
			}
		}
		// fields: 1 size, 3 latitude, 4 longitude, 8 heading, 9 sensor count, 10 satellites
		String body = "RBT," + w + ":" + h + ",0," + args[3] + "," + args[4] + ",0,0,0," + args[5] + ","
				+ args[6] + "," + args[7];
		int checksum = 0;
		for (char c : body.toCharArray()) checksum ^= c;
		String text = "$" + body + "*" + String.format("%02X", checksum);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("<init>".getBytes());
		out.writeBytes(yuv);
		out.writeBytes("<imtx>".getBytes());
		out.writeBytes(Arrays.copyOf(text.getBytes(), 256));
		out.writeBytes("<done>".getBytes());
		return out.toByteArray();
	}

	static byte clamp(double v) {
		return (byte) Math.max(0, Math.min(255, Math.round(v)));
	}

	/** Prints each "@command\r\0" the app sends; lone zero bytes are its keep-alive. */
	static void printCommands(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			StringBuilder command = null;
			for (int c; (c = in.read()) != -1; ) {
				if (c == '@') {
					command = new StringBuilder("@");
				} else if (command != null && c == '\r') {
					System.out.println("command: " + command);
					command = null;
				} else if (command != null) {
					command.append((char) c);
				}
			}
		} catch (IOException e) {
			// closed
		}
	}
}
