/*
 * Base for touchable sprites: update reports a hit only for an enabled, visible element when the
 * message is a TOUCH_DOWN whose point (val1, val2) falls inside the sprite's current bounds.
 */
package alrorio.engine;

import android.graphics.Rect;

public abstract class GuiElement extends Sprite {
	private boolean enabled = true;
	private Rect rt = new Rect();
	
	public GuiElement( String name, String fname, int frames_per_line, int frames_total )
	{
		super( name, fname, frames_per_line, frames_total, false ,false );
	}
	
	public boolean update( GameProcessor.ControlMessage msg )
	{
		if( isEnabled() && isVisible()  )
		{
			if( msg.message == GameProcessor.TOUCH_DOWN )
			{
				rt.left = (int)getXBeforeGen();
				rt.top = (int)getYBeforeGen();
				rt.right = (int)getXBeforeGen() + getWidth();
				rt.bottom = (int)getYBeforeGen() + getHeight();
				
				// Rect.contains excludes the right and bottom edges, so a touch exactly at x +
				// width or y + height misses.
				if( rt.contains( msg.val1, msg.val2 ) )
				{
					return true;
				}
			}
		}
		
		return false;		
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	
}
