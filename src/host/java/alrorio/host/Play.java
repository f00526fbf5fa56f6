package alrorio.host;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the game on a phone under Robolectric, driven by the script named by -Dscript, on a
 * screen of -Dscreen pixels (320x480 when not given), with the device id -Ddevice.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
	@Test
	public void play() throws Exception {
		// "WxH" in pixels; 480x320 gives a landscape phone.
		String[] size = System.getProperty("screen", "320x480").split("x");
		int w = Integer.parseInt(size[0]), h = Integer.parseInt(size[1]);
		// mdpi, so dp equal pixels: 320x480 gives "w320dp-h480dp-port-mdpi". A square screen
		// counts as landscape.
		RuntimeEnvironment.setQualifiers("w" + w + "dp-h" + h + "dp-" + (w < h ? "port" : "land") + "-mdpi");
		// Without -Ddevice the phone reports no device id.
		Phone phone = new Phone(System.getProperty("device"), System.out);
		phone.start(null);
		System.out.println("  level: " + phone.level());
		for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
			phone.step(line);
		}
		phone.close();
	}
}
