package alrorio.engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The frames a looping animation shows when one update spans several of them. */
public class PagerTest {

	@Test
	public void anEndlessForwardLoopGoesOnPastItsStartFrame() {
		FramePager pager = new FramePager(4);
		pager.setFps(8);
		pager.start(FramePager.EnFpPlayMode.FORWARD, 0);
		// At 8 fps, 0.4375 s is three and a half frames: three are shown and the half frame
		// carries into the next update.
		pager.update(0.4375f);
		assertEquals(3, pager.getFrameIndex());
		// two frames: past the end to the start frame, then the one after it
		pager.update(0.25f);
		assertEquals(1, pager.getFrameIndex());
	}

	@Test
	public void backwardAndWigwagLoopsGoOnFromWhereTheyTurn() {
		FramePager back = new FramePager(4);
		back.setFps(8);
		back.start(FramePager.EnFpPlayMode.BACKWARD, 0);
		back.update(0.4375f);
		assertEquals(0, back.getFrameIndex());
		// The loop wraps from frame 0 to frame 3, so two more frames land on 2.
		back.update(0.25f);
		assertEquals(2, back.getFrameIndex());

		FramePager wigwag = new FramePager(4);
		wigwag.setFps(8);
		wigwag.start(FramePager.EnFpPlayMode.WIGWAG, 0);
		wigwag.update(0.4375f);
		wigwag.update(0.125f);
		assertEquals(1, wigwag.getFrameIndex());
		// up to the end frame and back from it, then one more frame down
		wigwag.update(0.25f);
		assertEquals(2, wigwag.getFrameIndex());
		wigwag.update(0.125f);
		assertEquals(1, wigwag.getFrameIndex());
	}
}
