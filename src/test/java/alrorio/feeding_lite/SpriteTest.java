package alrorio.feeding_lite;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import org.junit.Before;
import org.junit.Test;

import alrorio.engine.Sprite;

/** The frame and part sizes of sprites cut from the game's images. */
public class SpriteTest extends GameTest {

	@Before
	public void game() {
		bare();
	}

	@Test
	public void filmstripFramesTakeTheirRowsHeightWhenTheLastRowIsPart() {
		// 64x64: three frames two a line, then three frames in one line of four
		Sprite twoRows = new Sprite("btn", "img/common/btn_news.png", 2, 3, false, false);
		// 64 / 2 = 32 wide, and the first row's frames are 32 high.
		assertEquals(32, twoRows.getWidth());
		assertEquals(32, twoRows.getHeight());
		Sprite oneRow = new Sprite("btn", "img/common/btn_news.png", 4, 3, false, false);
		// With four frames to a line, the three frames fill one row, so each frame is the full 64
		// high.
		assertEquals(64, oneRow.getHeight());
	}

	@Test
	public void aSpriteCutFromPartOfAnImageHasThePartsSize() {
		Sprite part = new Sprite("btn", "img/menu/button.png", 0, 50, 224, 50, false);
		assertEquals(224, part.getWidth());
		assertEquals(50, part.getHeight());
		// A height of -1 takes the sprite's full 50.
		part.setClipRect(0, 0, 100, -1);
		assertEquals(new Rect(0, 0, 100, 50), part.getClipRect());
	}
}
