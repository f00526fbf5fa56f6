/*
 * Checks CallManager's delayed tasks. Inline tasks tied to a level die when that level's name is
 * killed, and a named task whose method is missing does not block other due tasks. process(1f)
 * moves past the 0.5 s delay, so any task that survived runs.
 */
package alrorio.feeding_lite;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Delayed calls that the game's levels leave in the call manager. */
public class TaskTest extends GameTest {
	private boolean ran;

	@Before
	public void game() {
		bare();
	}

	@Test
	public void killingALevelsTasksByItsNameDropsItsInlineTasks() {
		Hub.CallManager.addInlineTask(Hub.Levels.get("menu"), () -> ran = true, 0.5f);
		Hub.CallManager.killAllObjectTasks("menu");
		Hub.CallManager.process(1f);
		assertFalse(ran);
	}

	@Test
	public void aNamedLevelTaskWhoseMethodIsMissingIsSkipped() {
		Hub.CallManager.addSafeTask("menu", "noSuchMethod", 0.5f);
		Hub.CallManager.addInlineTask(Hub.Levels.get("menu"), () -> ran = true, 0.5f);
		Hub.CallManager.process(1f);
		assertTrue(ran);
	}
}
