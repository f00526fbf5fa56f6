/*
 * Measures the text element with Robolectric's native graphics and checks that a final line
 * wrapped in the ~ tag gets the same dimensions as the same line written without the tag.
 */
package alrorio.engine;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The lines the news text splits into and measures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextTest {

	@Test
	public void aLastLineInTheBogusReturnTagIsMeasuredWithoutItLikeTheOthers() {
		TextAg text = new TextAg();
		Point tagged = new Point(), plain = new Point();
		text.setText("ab\n~mmmm~");
		text.getRealTextDimentions(tagged);
		text.setText("ab\nmmmm");
		text.getRealTextDimentions(plain);
		// Point equality compares x and y, so both the width and the height must match.
		assertEquals(plain, tagged);
	}
}
