/*
 * Calls NetView's static helpers directly, without a socket: marker search, reading one record up
 * to "<done>", and the buffer size checks for YUV decoding.
 */
package re.anywhere.phoneserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the receive loop rests on. */
@RunWith(RobolectricTestRunner.class)
public class NetViewTest {
	@Test
	public void findpatGivesTheFirstMatchOrMinusOne() {
		// findpat returns the index where the marker first starts; here "<imtx>" starts at 3.
		assertEquals(3, NetView.findpat("abc<imtx>de".getBytes(), NetView.mark2));
		assertEquals(0, NetView.findpat("<init>abc".getBytes(), NetView.mark1));
		// A marker cut off at the end of the data, "<imtx" without '>', is not a match.
		assertEquals(-1, NetView.findpat("<init>abc<imtx".getBytes(), NetView.mark2));
	}

	@Test
	public void getdataStopsJustPastDone() throws Exception {
		InputStream stream = new ByteArrayInputStream("<init>ab<imtx>cd<done>next".getBytes());
		Field in = NetView.class.getDeclaredField("in");
		in.setAccessible(true);
		// getdata reads from NetView's private static input stream, so the test puts a byte stream
		// there.
		in.set(null, stream);
		// 22 is the length of "<init>ab<imtx>cd<done>": 6 + 2 + 6 + 2 + 6.
		assertEquals(22, NetView.getdata());
		// Nothing past "<done>" is consumed, so the next record starts intact.
		assertEquals('n', stream.read());
	}

	@Test
	public void decodeYUVRefusesShortBuffers() {
		// An 8x6 frame needs 48 output pixels and 48 + 24 = 72 input bytes; 47 ints is one pixel
		// short.
		assertThrows(IllegalArgumentException.class, () -> NetView.decodeYUV(new int[47], new byte[72], 8, 6));
		// The luma plane alone is too short: the chroma rows are missing.
		assertThrows(IllegalArgumentException.class, () -> NetView.decodeYUV(new int[48], new byte[48], 8, 6));
	}
}
