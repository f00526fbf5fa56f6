/*
 * A plain view that covers one of four margin bands around the fitted game area: bands 1 and 2
 * span the full display width above and below it, and bands 3 and 4 sit left and right at game
 * height. When drawn, it only paints a single color over its canvas.
 */
package alrorio.feeding_lite;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class PicView extends View
{
	private int no = 0;
	private int width = 0;
	private int height = 0;

	/**
	 * Sizes come from the Hub fields, so ResX, ResY, ScreenX and ScreenY must be set first. Any
	 * band outside 1 to 4 leaves width and height at 0 and sets no minimum size. main.setViews
	 * later resizes every band through setDimentions.
	 */
	public PicView(Context context, int band)
	{
		super(context);
		no = band;
		switch (no)
		{
		case 1:
			setMinimumHeight((Hub.ResY - Hub.ScreenY) / 2); 
			setMinimumWidth(Hub.ResX);
			width = Hub.ResX;
			height = (Hub.ResY - Hub.ScreenY) / 2;
			break;

		case 2:
			setMinimumHeight((Hub.ResY - Hub.ScreenY) / 2); 
			setMinimumWidth(Hub.ResX);
			width = Hub.ResX;
			height = (Hub.ResY - Hub.ScreenY) / 2;
			break;

		case 3:
			setMinimumHeight(Hub.ScreenY); 
			setMinimumWidth((Hub.ResX - Hub.ScreenX) / 2);
			width = (Hub.ResX - Hub.ScreenX) / 2;
			height = Hub.ScreenY;
			break;

		case 4:
			setMinimumHeight(Hub.ScreenY); 
			setMinimumWidth((Hub.ResX - Hub.ScreenX) / 2);
			width = (Hub.ResX - Hub.ScreenX) / 2;
			height = Hub.ScreenY;
			break;
		}
	}

	/**
	 * x is the width and y the height, as called from main.setViews with the band sizes it
	 * computes.
	 */
	public void setDimentions(int x, int y)
	{
		setMinimumHeight(y); 
		setMinimumWidth(x);
		width = x;
		height = y;
	}

	@Override
	protected void onDraw(Canvas canvas) 
	{
		// Color 0 is fully transparent black.
		canvas.drawColor(0);
	}
}
