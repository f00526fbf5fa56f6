/*
 * Builds sprites from the game's images on a bare game and steps them at 0.02 s a frame, reading
 * rotation, translation and paint alpha back from the matrix and paint halfway through a timed
 * change and after it ends.
 */
package alrorio.feeding_lite;

import static org.junit.Assert.assertEquals;

import android.graphics.Matrix;

import org.junit.Before;
import org.junit.Test;

import alrorio.engine.GraphicElement;
import alrorio.engine.Sprite;

/** Sprites of the game's images moved, turned and faded frame by frame as a level does it. */
public class GraphicTest extends GameTest {

	@Before
	public void game() {
		bare();
	}

	private static void run(GraphicElement e, int frames) {
		for (int i = 0; i < frames; i++) e.processBase(0.02f);
	}

	private static float[] matrix(GraphicElement e) {
		float[] v = new float[9];
		e.getMatrix().getValues(v);
		return v;
	}

	private static double angle(GraphicElement e) {
		float[] v = matrix(e);
		// The angle is atan2 of the matrix's skew-y and scale-x terms.
		return Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X]));
	}

	@Test
	public void slowTurnsAndMovesReachTheMatrixOnTheWayAndAtTheEnd() {
		Sprite turning = new Sprite("bg", "img/common/news_bg.png");
		turning.setRot(10, 5);
		Sprite moving = new Sprite("star", "img/fg/star.png");
		moving.setPivot(0, 0);
		moving.setScale(2, 2);
		moving.setPos(0, 100);
		moving.setPos(0, 90, 5);
		// 125 frames are 2.5 s, half of each 5 s change, so the angle is near 5 degrees and y near
		// 95; 255 frames in all pass the end.
		run(turning, 125);
		run(moving, 125);
		assertEquals(5, angle(turning), 0.05);
		assertEquals(95, matrix(moving)[Matrix.MTRANS_Y], 1.5);
		run(turning, 130);
		run(moving, 130);
		assertEquals(10, angle(turning), 0.001);
		assertEquals(90, matrix(moving)[Matrix.MTRANS_Y], 0.001);
	}

	@Test
	public void aLongFadeReachesThePaint() {
		Sprite s = new Sprite("bg", "img/common/news_bg.png");
		s.setColor(0, 1, 1, 1);
		s.setColor(1, 1, 1, 1, 10);
		// 250 frames are half the 10 s fade, so alpha is near 127; 510 frames in all finish it at
		// 255.
		run(s, 250);
		assertEquals(127, s.getPaint().getAlpha(), 2);
		run(s, 260);
		assertEquals(255, s.getPaint().getAlpha());
	}

	@Test
	public void aCopiedTransformKeepsItsOwnPivot() {
		Sprite a = new Sprite("bg", "img/common/news_bg.png");
		Sprite b = new Sprite("star", "img/fg/star.png");
		b.copyTransformFrom(a);
		b.setPivot(0, 0);
		// a's pivot is unchanged after b copies a's transform and then sets its own.
		assertEquals(158, a.getPivotX(), 0);
		assertEquals(55, a.getPivotY(), 0);
	}
}
