/*
 * Shows a summary screen for the player's profile: it loads a level-dependent set of elements,
 * lays out seven text lines, and in init counts the six reward kinds over the 42 profile entries
 * and prints each count, its score and the total. Below profile level 2 it also shows a random
 * creature frame and a camp.level label, and a message-4 event leaves through Hub.Game once a
 * delayed task has set allowExit. At level 2 the first such event reveals the final element, and
 * later ones go to Hub.Purchase.
 */
package alrorio.feeding_lite;

import android.graphics.Canvas;

import org.xmlpull.v1.XmlPullParserException;

import alrorio.engine.BaseGameLevel;
import alrorio.engine.GameProcessor;
import alrorio.engine.Sprite;
import alrorio.engine.Text;
import alrorio.engine.Utils;

public class InfoLevel extends BaseGameLevel {
	private boolean allowExit = false;
	 
	@Override
	public void load(String file_name) throws XmlPullParserException {
		// Element names differ by profile level: below 2 the list has creature and level,
		// otherwise final_bg and final, so afterContLoad null-checks those elements and init
		// branches on the same level test.
		String [] arr;
		if ( Hub.Data.getProfileData().level<2 ) {			
			 arr = new String[] {"bg", "creature", "text1","text2","text3","text4","text5","text6","text7","level"};
		}
		else {
			 arr = new String[] {"bg","final_bg","final", "text1","text2","text3","text4","text5","text6","text7"};
		}
		load(file_name, arr);
	}

	@Override
	public void afterContLoad() {
		for(int i=1;i<8;i++) {
			getElement("text"+i).getPaint().setSubpixelText(true);
			getElement("text"+i).getPaint().setAntiAlias(true);		
			getElement("text"+i).getPaint().setDither(true);
			// Lines step down 38 pixels from y 37, so text1 sits at 37 and text6 at 227; text7 is
			// then moved to its own position and colour below.
			getElement("text"+i).setPos(120, (i-1)*38+37);
			getElement("text"+i).setColor(1,0.011764706F,0.086274509F,0.309803922F);
		}
		getElement("text7").setPos(153, 270);
		getElement("text7").setColor(1,0,0,0);
		if ( getElement("creature")!=null )
			((Sprite)getElement("creature")).setCurFrame( Utils.getRandomInt(8) );
		if ( getElement("level")!=null ) {
			getElement("level").getPaint().setFakeBoldText(true);
			getElement("level").getPaint().setSubpixelText(true);
			getElement("level").getPaint().setAntiAlias(true);		
			getElement("level").getPaint().setDither(true);	
			getElement("level").setColor(1,0.494117647F,0.996078431F,0.564705882F);
			
		}
	}

	@Override
	public void init() {
		allowExit = false;
		int [] rewards= new int[6];
		// Only exact values 1 to 6 are counted and any other entry is ignored; two entries equal
		// to 3, for example, make rewards[2] equal 2.
		for(int i=0;i<42;i++) {
			for(int j=1;j<7;j++)
				if( Hub.Data.getProfileData().rewards[i]==j ) 
					rewards[j-1]++;
		}
		
		int total=0;
		for(int i=1;i<7;i++) {
			((Text)getElement("text"+i)).setText("x "+rewards[i-1]+" = "+rewards[i-1]*FgGen.REWARD_RATIOS[i-1] );
			total += rewards[i-1]*FgGen.REWARD_RATIOS[i-1];
		}
		
		((Text)getElement("text7")).setText(""+total );
		if ( Hub.Data.getProfileData().level<2 ) {
			// Seven levels per camp: level 0 prints 1.1 and level 1 prints 1.2.
			int camp = Hub.Data.getProfileData().level/7 +1;
			int level = Hub.Data.getProfileData().level%7 +1;
			((Text)getElement("level")).setText(camp+"."+level );	
		}
		
		// Exit events are ignored until this task runs after a delay of 1, so an early tap cannot
		// skip the screen.
		if( Hub.Data.getProfileData().level<2 ) 
			Hub.CallManager.addInlineTask(this, new Runnable() {
				public void run() {
					allowExit = true;
				}			
			}, 1);
		
		if( Hub.Data.getProfileData().level==2) 
			getElement("final").setColor(0,1,1,1); 
			
		hideScreen=false;
	}

	@Override
	public void draw(Canvas c) {
		drawAll(c);
	}

	@Override
	public void process(float timeQuant) {	
	}
	
	private boolean hideScreen=false;
	@Override
	public boolean handle(GameProcessor.ControlMessage cmsg) {
		// Once the final element has been revealed at level 2, further message-4 events are passed
		// with their coordinates to Hub.Purchase and consumed.
		if ( Hub.Data.getProfileData().level == 2 && hideScreen && cmsg.message==4 ) {
			Hub.Purchase.react( cmsg.val1, cmsg.val2 ); 
			return true;			
		}

		// The first message-4 event at level 2 sets hideScreen so the branch above takes the next
		// ones, makes final transparent, then calls the five-argument setColor toward full
		// opacity.
		if (! allowExit && cmsg.message==4&&Hub.Data.getProfileData().level == 2 && !hideScreen ) 
		{
			hideScreen=true;
			getElement("final").setColor(0,1,1,1); 
			getElement("final").setColor(1,1,1,1,1);
			return false;
		}		
		
		if (allowExit && cmsg.message==4) 
		{
			Hub.Game.proceedWithInfoLevel();			
			return false;
		}
		
		if (!Hub.DebugKeysAvailable) return false;
	
		// Debug keys 8 and 9 step the profile level up or down, clamped to 0 through 42.
		if ( cmsg.message==2) {
			switch(cmsg.val1) 
			{
			case 8:
				if( Hub.Data.getProfileData().level<42)Hub.Data.getProfileData().level++;
				break;
			case 9:
				if( Hub.Data.getProfileData().level >0) Hub.Data.getProfileData().level--; 
				break;
			}
		}

		return false;
	}
}
