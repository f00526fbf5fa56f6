/*
 * Runs the game's main menu: it moves between a main page, a page of seven profile slots and a
 * credits page, and animates their elements in and out with delayed inline tasks. handle() takes
 * control messages: button releases open pages or query boxes, remembering the tapped slot in
 * num_profile, and the QUERY_RESULT message that follows carries the chosen code that exits, or
 * deletes, creates or plays a profile. Every page change goes through setPageNo, which records the
 * page in mData and resets which elements are visible. Behind the menu six balls bounce under
 * gravity set from the accelerometer; process() steps them and draw() paints them except on the
 * profile page.
 */
package alrorio.feeding_lite;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;

import java.io.Serializable;

import alrorio.engine.BaseGameLevel;
import alrorio.engine.GameProcessor;
import alrorio.engine.GraphicElement;
import alrorio.engine.GuiButton;
import alrorio.engine.Sprite;
import alrorio.engine.Utils;

public class MenuLevel extends BaseGameLevel {

	/**
	 * Wall-clock time of the previous frame, used by draw to pace frames.
	 */
	private long 
		mFrameMsec = 0;
	
	/**
	 * NONE, MAIN, PROFILE and CREDITS are page ids stored in mData.page; the other constants are
	 * result codes given to dialog boxes and matched against val1 of QUERY_RESULT. The two groups
	 * are only ever compared against their own value, so a page id and a result code may share a
	 * number.
	 */
	private static final int 
		NONE        = 0,
		MAIN        = 1,
		PROFILE     = 2,
		DELETE_YES  = 3,
		DELETE_NO   = 4,
		PLAY_YES    = 5,
		PLAY_NO     = 6,
		EXIT_YES    = 1,
		EXIT_NO     = 2,
		NEW_YES     = 7,
		NEW_NO      = 8,
		NEW_ALREADY_EXISTS_OK = 9,
		CREDITS     = 4,
		NEW_YES_PLAY= 12,
		RESTORE_YES = 13,
		RESTORE_NO  =14;
	
	private SaveData 
		mData = new SaveData();
	
	/**
	 * Names of the main-page buttons, filled by showMainPageInternal and read by hideMainPage to
	 * fade the same buttons out.
	 */
	private String
		active_buttons [] = null;
	
	/**
	 * 1-based slot number (1..7) decoded from the tapped element's name; it must survive from the
	 * button press to the QUERY_RESULT message, where 1 is subtracted to get the 0-based slot.
	 */
	private int 
		num_profile = 0;
	
	/**
	 * When draw_vscr is true, draw paints into the mScreen bitmap and then blits it;
	 * redraw_content decides whether the elements are painted into it again.
	 */
	private boolean
		draw_vscr = false,
		redraw_content = true;
	
	private Sprite 
		mScreen = null;
	
	/**
	 * Reusable Canvas that draw points at mScreen's bitmap on each frame that uses the off-screen
	 * path.
	 */
	private Canvas
		canv = new Canvas();
	
	private boolean 
		mTrballPressed = false;
	
	private float
		mTrballTimer = 0;
	
	/**
	 * mProfilesEnteredSurv makes PLAY_YES start survival instead of the chosen slot; mPlayIntro
	 * makes the next main-page reveal play the intro sound once.
	 */
	private boolean 
		mProfilesEnteredSurv = false,
		mPlayIntro = false;
	
	/**
	 * Seconds since init, counted only up to 7 by process; initCreditsMenu stays silent until it
	 * passes 7.
	 */
	private float
		mSoundTimer = 0;
		
	//
	//  Запуск - настраиваем текст и позиции ГуиКнопок слотов профилей.
	//
	public void afterContLoad() {
		// 320x480 off-screen sprite, the same field size the ball physics clamps to.
		mScreen = new Sprite("screen_bmp", 320, 480, Bitmap.Config.ARGB_8888);
		addElement(mScreen);
		
		// Styles the three elements of each of the seven slots. Slot 3, for example, puts but_del
		// at y = 2*41+124 = 206; initProfileMenu later moves these onto 46-pixel rows.
		for (int jj=1; jj<=7; jj++) {
			((GuiButton)getElement("text_field"+jj)).setTextSize(18);
			((GuiButton)getElement("text_field"+jj)).setOffset(27, 27);
			((GuiButton)getElement("empty_field"+jj)).setTextSize(18);
			((GuiButton)getElement("empty_field"+jj)).setOffset(27, 26);
	
			((GuiButton)getElement("empty_field"+jj)).setTypeColor( Color.argb (255, 4, 0, 0) );
			((GuiButton)getElement("text_field"+jj)).setTypeColor( Color.argb (255, 4, 0, 0) );
	
			getElement("but_del"+jj).setPos(7, (jj-1)*41+124);
			getElement("text_field"+jj).setPos(32, (jj-1)*41+119);
			getElement("empty_field"+jj).setPos(76, (jj-1)*41+119);
		}
	}
	
	//
	//  Запуск страницы "о программе".
	//
	public void showCreditsPage() {
		// Input stays off during the transition and comes back in the 2-second task below, which
		// also fades the main-menu button back in from the transparent colour set here.
		setAllGuiEnabled(false);
	
		getElement("but_main_menu").setColor(0,0,0,0);
		
		hideMainPage();
		// The impulse adds -200 to every ball's y speed, flinging them toward the top, since y
		// grows downward.
		changeToMode(CREDITS, new Runnable() {
			@Override
			public void run() {
				initCreditsMenu();
				ballAddImpulse(0, -200);
			}
		}, 1);

		Hub.CallManager.addInlineTask(this, new Runnable() {
			@Override
			public void run() {
				setAllGuiEnabled(true);
				
				getElement("but_main_menu").setColor(1,0,0,0,1,2);

			}
		}, 2);
	}
	
	/**
	 * Starts the credits text transparent at a tenth of its size and then animates its colour and
	 * scale to full.
	 */
	private void initCreditsMenu() {
		getElement("text_credits").setColor(0, 0, 0, 0);
		getElement("text_credits").setScale(0.1f, 0.1f);
		getElement("text_credits").setColor(1, 0, 0, 0, 0.5f, 2);
		getElement("text_credits").setScale(1, 1, 0.5f, 2);
		
		getElement("credits").setColor(0, 0, 0, 0);
		getElement("credits").setColor(1, 0, 0, 0, 0.3f, 2);
		
		if (mSoundTimer > 7) {
			Hub.Sound.playSound(R.raw.fg_levstart);
		}
	}
	
	public void hideCreditsPage() {
		
	}
	
	//
	//  Показать страницу профиля.
	//
	public void showProfilesPage() {
		// Input stays off until initProfileMenu re-enables it after 1 second.
		setAllGuiEnabled(false);
		hideMainPage();
		
		changeToMode (PROFILE, new Runnable() {
				@Override
				public void run() {
					initProfileMenu();		
				}
			}, 1);
	}
	
	//
	//  Обновление полей профилей: имя и число пройденных уровней.
	//
	private void initProfileItems() {
		// For each slot, hides all three elements, then shows either a filled row with its delete
		// button or an "empty" row. Progress is the count of positive entries among the first 42
		// rewards: 0 gives "Name/-", 10 gives "Name/10", 42 gives "Name/complete". The current
		// slot's name is drawn yellow.
		for (int jj = 1; jj<=7; jj++) {
			getElement("text_field"+jj).setVisible(false);
			getElement("but_del"+jj).setVisible(false);
			getElement("empty_field"+jj).setVisible(false);
		
			DataHolder.SaveDataProfile profile = new DataHolder.SaveDataProfile();
		
			// A slot counts as filled only if it exists and its data can be read into profile;
			// otherwise it is shown as empty.
			if (Hub.Data.isProfileExist(jj-1) && Hub.Data.inspectProfileData(jj-1, profile)) {
				getElement("text_field"+jj).setVisible(true);
			
				String text = profile.name;

				int levPassed = 0;
				for (int k=0; k<42; k++)
					if (profile.rewards[k] > 0)
						levPassed++;
				if (levPassed == 0)
					text += "/-";
				else
					if (levPassed >= 42) {
						text += "/complete";
					} else {
						text += "/"+levPassed;						
					}
			
				((GuiButton)getElement("text_field"+ jj)).setText(text);
				((GuiButton)getElement("text_field"+ jj)).setTextSize(16);
				((GuiButton)getElement("empty_field"+ jj)).setTextSize(16);
			
				// currentSlot is 0-based, hence jj-1.
				if (jj-1 == Hub.Data.getMainData().currentSlot)
					((GuiButton)getElement("text_field"+ jj)).setTypeColor( Color.rgb(255, 234, 0) );
				else
					((GuiButton)getElement("text_field"+ jj)).setTypeColor( Color.rgb(0,0,0) );									
			
				getElement("but_del"+jj).setVisible(true);
			} else {
				getElement("empty_field"+jj).setVisible(true);
				((GuiButton)getElement("empty_field"+jj)).setText("empty");
			}
		}
	
	}
	
	//
	//  Инициализация позиций "таблетов" и анимация их появления.
	//
	private void initProfileMenu() {
		// Rows are 46 pixels apart from y = 92, so slot 7 sits at y = 368. text_field and
		// empty_field share one spot because only one of them is shown per slot; the delete button
		// sits at x = 269.
		for (int jj = 1; jj<=7; jj++ ) {
			getElement("text_field"+jj).setPos(7  , (jj-1)*46 + 92);
			getElement("but_del"+jj).setPos(269  , (jj-1)*46 + 92);
			getElement("empty_field"+jj).setPos(7  , (jj-1)*46 + 92);
			getElement("empty_field"+jj).setPos(7  , (jj-1)*46 + 92);

		}
		
		// Must come after positioning: the animation loop below checks which element each slot
		// shows to choose what to animate.
		initProfileItems();
		

		getElement("but_main_menu").setColor(0,0,0,0);
		getElement("but_main_menu").setColor(1,1,1,1,1,2);			

		
		// Staggers the reveal: slot jj starts at 0.3 + 0.1*jj seconds, so slot 1 at 0.4 and slot 7
		// at 1.0, the moment input is re-enabled below.
		for (int jj = 1; jj<=7; jj++ ) {
			if (getElement("empty_field"+jj).isVisible()) {
				getElement("empty_field"+jj).setColor(0,0,0,0);
				getElement("empty_field"+jj).setScale(0.5f, 1.0f);
				final int jjj = jj;
				Hub.CallManager.addInlineTask(this, new Runnable() {
					@Override
					public void run() {
						Hub.Sound.playSound(R.raw.menu_short_fly);
						getElement("empty_field"+jjj).setColor(1,0,0,0,0.3f,2);
						getElement("empty_field"+jjj).setScale(1.0f,1.0f,0.3f,2);
					}
				}, 0.3f + jj*0.1f);
			} else { 
				getElement("text_field"+jj).setColor(0,0,0,0);
				getElement("but_del"+jj).setColor(0,0,0,0);
				getElement("text_field"+jj).setScale(0.5f, 1.0f);
				final int jjj = jj;
				Hub.CallManager.addInlineTask(this, new Runnable() {
					@Override
					public void run() {
						Hub.Sound.playSound(R.raw.menu_short_fly);
						getElement("text_field"+jjj).setColor(1,0,0,0,0.3f,2);
						getElement("text_field"+jjj).setScale(1.0f,1.0f,0.3f,2);
						getElement("but_del"+jjj).setColor(1,0,0,0,0.3f,2);
					}
				}, 0.3f + jj*0.1f);
			}
		}

		Hub.CallManager.addInlineTask(this, new Runnable() {
			@Override
			public void run() {
				setAllGuiEnabled(true);
			}
		}, 1.0f);
		
	}
	
	//
	//  Удаление профиля по номеру.
	//
	private void deleteProfile(int num_profile) {
		Log.v("Tap'n'Feed Lite", "Profile "+num_profile+" about to be deleted!");
		Hub.Data.deleteProfile(num_profile);
		initProfileMenu();
	}

	//
	//  Включить профиль по номеру.
	//
	private void playProfile(int num_profile) {
		Log.v("Tap'n'Feed Lite", "Profile "+num_profile+" about to be played!");
		Hub.Game.playProfile(num_profile);
	}
	
	//
	//  Создать профиль по номеру.
	//
	private boolean addProfile(int num_profile, String name) {
		boolean ret = false;
		Log.v("Tap'n'Feed Lite", "Profile "+num_profile+" about to be created!");
		if (Hub.Data.createProfile(num_profile, name)) {
			ret = true;
		} else {
			setAllGuiEnabled(false);
			Utils.launchMessageBox("Profile with this name already exists!", NEW_ALREADY_EXISTS_OK);
		}
		return ret;
	}

	
	//
	//  Прячем страницу профилей.
	//
	public void hideProfilePage() {
		// Reverse stagger: slot jj hides at 0.7 - 0.1*jj seconds, so slot 7 goes at once and slot
		// 1 at 0.6.
		for (int jj = 1; jj<=7; jj++ ) {
			if (getElement("empty_field"+jj).isVisible()) {
				final int jjj = jj;
				Hub.CallManager.addInlineTask(this, new Runnable() {
					@Override
					public void run() {
						Hub.Sound.playSound(R.raw.menu_short_fly);
						getElement("empty_field"+jjj).setScale(0.5f, 1.0f, 0.3f, 2);
						getElement("empty_field"+jjj).setColor(0,0,0,0,0.3f,2);
					}
				}, 0.7f - jj*0.1f);
			} else {
				final int jjj = jj;
				Hub.CallManager.addInlineTask(this, new Runnable() {
					@Override
					public void run() {
						Hub.Sound.playSound(R.raw.menu_short_fly);
						getElement("text_field"+jjj).setScale(0.5f, 1.0f, 0.3f, 2);
						getElement("text_field"+jjj).setColor(0,0,0,0,0.3f,2);
						getElement("but_del"+jjj).setColor(0,0,0,0,0.3f,2);
					}
				}, 0.7f - jj*0.1f);
			}
		}
	}
	
	//
	//  Прячем главную страницу.
	//
	public void hideMainPage() {
		// Runs only if the main page is showing. Tasks are queued last to first, but each delay is
		// jj*0.1 seconds, so the top button still fades first and the sixth at 0.5 s.
		if (mData.page == MAIN) {
			for (int jj=active_buttons.length-1; jj>= 0; jj--) {
				final GraphicElement ge = getElement(active_buttons[jj]);
				Hub.CallManager.addInlineTask(this, new Runnable() {
					@Override
					public void run() {
						ge.setColor(0, 0, 0, 0, 0.3f, 2);
						ge.setScale(0.5f, 1.0f, 0.3f, 2);
						Hub.Sound.playSound(R.raw.menu_fly);
					}
				}, jj*0.1f);
			}
		}
	}
	
	//
	//  Показываем главную страницу (ждем конец анимации...)
	//
	public void showMainPage() {
		// From NONE the main page appears after 1 second. From PROFILE the slot rows start hiding
		// and a 1.2-second delay is chosen, from CREDITS a delay of 0; from MAIN the page is
		// rebuilt at once.
		setAllGuiEnabled(false);
		
		if (mData.page != NONE) {
			float time = 1.2f;
			if (mData.page == PROFILE) {
				hideProfilePage();
			}
			if (mData.page == CREDITS) {
				hideCreditsPage();
				time = 0;
			}
			
			if (mData.page != MAIN) {
				changeToMode(MAIN, new Runnable() {
						@Override
						public void run() {
							showMainPageInternal();
						}
					}, time);			
			} else {
				showMainPageInternal();	
			}
		} else {
			Hub.CallManager.addInlineTask(this, new Runnable() {
				@Override
				public void run() {
					showMainPageInternal();
				}
				}, 1);
		}
	}
	
	public void showMainPageInternal() {
		// setPageNo(MAIN) first hides everything but the page's elements. Each button is then
		// reset transparent and half-width at x = 48, y = 80 + 60*jj (but_play at 80, but_exit at
		// 380) and grows in at 0.5 + 0.1*jj seconds. but_play_surv is made visible here although
		// setPageNo does not list it.
		setPageNo(MAIN);
		
		active_buttons = null;
		active_buttons = new String[] {"but_play", "but_profile", "but_play_surv", "but_scores", "but_credits", "but_exit"};
		for (int jj=0; jj<active_buttons.length; jj++) {
			final GraphicElement ge = getElement(active_buttons[jj]);

			ge.setVisible(true);
			ge.setColor(0,0,0,0);
			ge.setPos(48, jj*60+80);
			ge.setScale(0.5f, 1.0f);

			Hub.CallManager.addInlineTask(this, new Runnable() {
				@Override
				public void run() {
					ge.setScale(1.0f, 1.0f, 0.3f, 2);
					ge.setColor(1,0,0,0,0.3f,2);
					Hub.Sound.playSound(R.raw.menu_fly);
				}
			}, jj*0.1f + 0.5f);
		}
	
		// At 1.3 s the last button, started at 1.0 s with a 0.3-second animation, has finished, so
		// input is re-enabled and the intro plays once.
		Hub.CallManager.addInlineTask(this, new Runnable() {
			@Override
			public void run() {
				setAllGuiEnabled(true);
				if (mPlayIntro) {
					Hub.Sound.playSound(R.raw.menu_intro);
					mPlayIntro = false;
				}
			}
		}, 1.3f);

	}
	
	/**
	 * Paces frames: if the previous frame was less than 25 ms ago, it sleeps for 35 ms minus that
	 * gap, so a 10 ms gap sleeps 25 ms. A gap of 0 or at least 25 ms does not sleep.
	 */
	public void draw (Canvas canv) {
		long cur_msec = System.currentTimeMillis(), d_msec = cur_msec - mFrameMsec;
		mFrameMsec = cur_msec;
		
		if (d_msec > 0 && d_msec < 25)
			try {
				Thread.sleep(35 - d_msec);
			} catch (InterruptedException e) {	}
		
		// Taken again after the sleep so the next gap is measured from the end of this pause.
		mFrameMsec = System.currentTimeMillis();

		Canvas
			c = canv;
		
		// The parameter canv shadows the field; this.canv is the field, pointed at mScreen's
		// bitmap so the elements and balls are painted off-screen.
		if (draw_vscr) {
			canv.drawRGB(0,0,0);
			this.canv.setBitmap(mScreen.getBitmap());
			c = this.canv;
		}

		// mScreen is skipped so its bitmap is never drawn into itself; it is blitted last when the
		// off-screen path is used.
		if (redraw_content || !draw_vscr) {
			for (int i=0; i<getGraphicElementsArray().length; i++)
				if (mGraphicElementsArray[i] != mScreen)
					mGraphicElementsArray[i].draw(c);
		}
		
		// Balls are neither drawn nor stepped (see process) on the profile page.
		if (mData.page != PROFILE)
			ballsDraw(c);			
		
		if (draw_vscr)
			mScreen.draw(canv);
	}
	
	/**
	 * Maps the characters '1' through '7' to 1..7; any other character gives 0.
	 */
	private int decodeNumChar(char num) {
		int ret = 0;
		switch(num) {
			case '1':
				ret = 1;
				break;
			case '2':
				ret = 2;
				break;
			case '3':
				ret = 3;
				break;
			case '4':
				ret = 4;
				break;
			case '5':
				ret = 5;
				break;
			case '6':
				ret = 6;
				break;
			case '7':
				ret = 7;
				break;
		}
		return ret;
	}
	
	/**
	 * Returns true only while a Hub.Data dialog is active, in which case nothing else is handled;
	 * otherwise it processes the message and returns false.
	 */
	public boolean handle(GameProcessor.ControlMessage ctrlm) {
		boolean ret = true;
			
		// A QUERY_RESULT message carries a dialog result in val1. It is passed to Hub.Data before
		// the dialog check, so results are handled even while a Hub.Data dialog is active.
		if (ctrlm.message == GameProcessor.QUERY_RESULT)
			Hub.Data.processQueries(ctrlm.val1);
		
		if (!Hub.Data.isDlgActive()) {
			// The click sound plays for every button release; the name checks below are separate
			// ifs, so each one is tested.
			if (ctrlm.message == GameProcessor.BUTTON_UP) {
				Hub.Sound.playSound(R.raw.menu_btn);
				// The credits button opens an external web page in a viewer activity rather than
				// showing the credits page.
				if (checkElementName(ctrlm.val0,"but_credits")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					Uri uri = Uri.parse("http://studio.example/index_ad.php");
					intent.setData(uri);
					Hub.MainContext.startActivity(intent);            	
				}
	
				// Input stays off until EXIT_YES or EXIT_NO comes back.
				if (checkElementName(ctrlm.val0, "but_exit")) {
					Utils.launchQueryBox("Exit game?", EXIT_YES, EXIT_NO);
					setAllGuiEnabled(false);
				}
			
				// Resumes the current slot if it is in 0..6 and readable; an unreadable slot is
				// reset to -1. If nothing was resumed, a profile named "Player" is created in slot
				// 0 and slot 0 is played, whatever addProfile returns.
				if (checkElementName(ctrlm.val0, "but_play")) {
					boolean proceed = false;
					if ((Hub.Data.getMainData().currentSlot >= 0) && (Hub.Data.getMainData().currentSlot < 7)) {
						DataHolder.SaveDataProfile oProfileData = new DataHolder.SaveDataProfile();

						if (Hub.Data.inspectProfileData(Hub.Data.getMainData().currentSlot, oProfileData)) {
							proceed = true;
							Hub.Game.playCurProfile();
						} else 
							Hub.Data.getMainData().currentSlot = -1;
					} 
				
					if (!proceed) {						
						addProfile(0,"Player");
						playProfile(0);
					}
			
				}
				
				// Survival mode goes through Hub.Purchase.show instead of starting a game.
				if (checkElementName(ctrlm.val0, "but_play_surv")) {
					Hub.Purchase.show(true);
				}
			
				if (checkElementName(ctrlm.val0, "but_profile"))
					showProfilesPage();
			
				if (checkElementName(ctrlm.val0, "but_scores")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
				    Uri uri = Uri.parse("http://scores.studio.example");
				    intent.setData(uri);
				    Hub.MainContext.startActivity(intent);            	
				}
			
				if (checkElementName(ctrlm.val0, "but_main_menu")) {
					showMainPage();
				}
			
				// The digit follows the prefix: "but_del" has 7 characters, "text_field" 10 and
				// "empty_field" 11, so charAt(7), charAt(10) and charAt(11) read it; "text_field3"
				// gives 3.
				if (checkElementNameStartsWith(ctrlm.val0, "but_del")) {
					num_profile = decodeNumChar( getElement(ctrlm.val0).getName().charAt(7) );
					setAllGuiEnabled(false);
					Utils.launchQueryBox("Delete profile?", DELETE_YES, DELETE_NO);
				}
			
				if (checkElementNameStartsWith(ctrlm.val0, "text_field")) {
					num_profile = decodeNumChar(getElement(ctrlm.val0).getName().charAt(10));
					setAllGuiEnabled(false);
					Utils.launchQueryBox("Play with this profile?", PLAY_YES, PLAY_NO);
				}
			
				if (checkElementNameStartsWith(ctrlm.val0, "empty_field")) {
					num_profile = decodeNumChar(getElement(ctrlm.val0).getName().charAt(11));
					setAllGuiEnabled(false);
					// The typed name is read later from getLastQueryValue when NEW_YES arrives.
					Utils.launchQueryTextBox("Enter profile name", "", NEW_YES, NEW_NO);
				}
			
			}
	
			if (ctrlm.message == GameProcessor.QUERY_RESULT) {
				Hub.ResetTimer();
				if (ctrlm.val1 == EXIT_YES) 
					Utils.asyncExitGame();
				if (ctrlm.val1 == EXIT_NO) 
					setAllGuiEnabled(true);
				// num_profile is 1-based; subtracting 1 gives the slot index Hub.Data uses.
				if (ctrlm.val1 == DELETE_YES) {
					setAllGuiEnabled(true);
					deleteProfile(num_profile-1);						
				}
				if (ctrlm.val1 == DELETE_NO)
					setAllGuiEnabled(true);
				if (ctrlm.val1 == PLAY_YES) {
					setAllGuiEnabled(true);
					if (mProfilesEnteredSurv) {
						mProfilesEnteredSurv = false;
						Hub.Game.playSurvival();
					} else {
						playProfile(num_profile-1);
					}
				}
				if (ctrlm.val1 == PLAY_NO) 
					setAllGuiEnabled(true);
				if (ctrlm.val1 == NEW_ALREADY_EXISTS_OK)
					setAllGuiEnabled(true);
				// Creates the profile and plays it at once, but only if creation succeeded.
				if (ctrlm.val1 == NEW_YES_PLAY) {
					setAllGuiEnabled(true);
					if (addProfile(num_profile-1, Hub.Processor.getThread().getLastQueryValue()))
						playProfile(num_profile-1);
				}
				// Rejects an empty name. Otherwise it scans all seven slots for an exact,
				// case-sensitive name match; a duplicate shows a box whose NEW_NO only re-enables
				// input. A new profile becomes the current slot and is loaded, the initial online
				// request is sent only if the load succeeds, and the page is rebuilt.
				if (ctrlm.val1 == NEW_YES)	{
					setAllGuiEnabled(true);
				
					if (Hub.Processor.getThread().getLastQueryValue().length() != 0) {
						DataHolder.SaveDataProfile oProfileData = new DataHolder.SaveDataProfile();

						boolean exist = false;
						for (int j=0; j<7; j++) {
							if (Hub.Data.inspectProfileData(j, oProfileData))
								if (oProfileData.name.equals(Hub.Processor.getThread().getLastQueryValue()) ) 
									exist = true;
						}
						if (exist) {
							setAllGuiEnabled(false);
							Utils.launchMessageBox("Profile with name "+ Hub.Processor.getThread().getLastQueryValue()+" already exists!", NEW_NO);						
						} else {
							if (addProfile(num_profile-1, Hub.Processor.getThread().getLastQueryValue())) {
								Hub.Data.getMainData().currentSlot = num_profile-1;
								if (Hub.Data.loadProfile(Hub.Data.getMainData().currentSlot, false)) 
									Hub.Data.doInitialOnlineRequest();
								initProfileMenu();
							}
						}
					} else {
						setAllGuiEnabled(false);
						Utils.launchMessageBox("You can't use profile with empty name!", NEW_NO);						
					}
				}
				if (ctrlm.val1 == NEW_NO)	{
					setAllGuiEnabled(true);
				}
			}

			if (ctrlm.message == GameProcessor.ACCEL)	{
				// An ACCEL message is turned into gravity: val0 and val1 are divided by 100, with x
				// negated, and then scaled by BALLS_GRAVITY.
				ballsSetEvent(-(float) ctrlm.val0 /100.0f, ctrlm.val1 /100.0f);
			}

			// Debug keys (key code in val1): 1 raises the level up to 40, 2 lowers it down to 0;
			// the profile is saved only when the level changed.
			if (Hub.DebugKeysAvailable && (ctrlm.message == GameProcessor.KEY_DOWN)) {
				boolean changed = false;
				if (ctrlm.val1 == KeyEvent.KEYCODE_1) {
					if (Hub.Data.getProfileData().level < 40) {
						Hub.Data.getProfileData().level ++;
						changed = true;
					}
				}
				if (ctrlm.val1 == KeyEvent.KEYCODE_2) {
					if (Hub.Data.getProfileData().level > 0) {
						Hub.Data.getProfileData().level --;
						changed = true;
					}
				}
				if (changed)
					Hub.Data.saveProfile(Hub.Data.getMainData().currentSlot);
			}
			
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Steps the balls twice per frame, each with 1.1 times the frame time, so they move at 2.2
	 * times real time in two smaller steps.
	 */
	public void process(float timeQuant) {
		Hub.Data.processOnlineRequest();
		if (mData.page != PROFILE) {
			ballsProcess(timeQuant*1.1f);
			ballsProcess(timeQuant*1.1f);			
		}
		if (mSoundTimer < 7)
			mSoundTimer += timeQuant;
	}
	
	/**
	 * Clears the trackball flag and pushes its timer far negative.
	 */
	public void resetEmergencyTimer() {
		mTrballPressed = false;
		mTrballTimer = -10000000;
	}
	
	/**
	 * Rebuilds the page stored in mData; NONE and MAIN both go through the animated showMainPage.
	 */
	public void openAfterResume() {
		setPageNo(mData.page);
		if (mData.page == NONE) 
			showMainPage();
		if (mData.page == PROFILE)
			initProfileMenu();
		if (mData.page == CREDITS)
			initCreditsMenu();
		if (mData.page == MAIN)
			showMainPage();
	}
	
	/**
	 * Hides every element, then shows the "main" background, the page's own elements and always
	 * screen_bmp; an id that is not MAIN, PROFILE or CREDITS shows only those two.
	 */
	private void setPageNo(int val) {
		mData.page = val;
		
		setVisibleAllElements(false);
		
		getElement("main").setVisible(true);
		switch(mData.page) {
			case MAIN:
				getElement("but_play").setVisible(true);
				getElement("but_profile").setVisible(true);
				getElement("but_scores").setVisible(true);
				getElement("but_credits").setVisible(true);
				getElement("but_exit").setVisible(true);
				break;
			case PROFILE:
				getElement("profile").setVisible(true);
				for (int jj=1; jj<=7; jj++) {
					getElement("but_del"+jj).setVisible(true);
					getElement("empty_field"+jj).setVisible(true);
					getElement("text_field"+jj).setVisible(true);
				}
				getElement("but_main_menu").setVisible(true);
				break;
			case CREDITS:
				getElement("credits").setVisible(true);
				getElement("text_credits").setVisible(true);
				getElement("but_main_menu").setVisible(true);
				break;
		}
		getElement("screen_bmp").setVisible(true);
	}
	
	/**
	 * Switches the page and runs pageInit right away on the calling thread.
	 */
	public void changeToMode (int new_page, Runnable pageInit, float start_time) {
		setPageNo(new_page);
		if (pageInit != null)
			pageInit.run();
	}
	
	/**
	 * Serializable holder for the current page id.
	 */
	static private class SaveData implements Serializable {
		private static final long  serialVersionUID = 1L;
		
		public int page = NONE;
	}

	/**
	 * Six position callbacks with separate phases starting at 0.0, 0.2 ... 1.0 and separate output
	 * arrays. Each returned array is reused and overwritten on its next call.
	 */
	public static class Generators {

		private static float cur_val1 = 0;
		private static float cur_val2 = 0.2f;
		private static float cur_val3 = 0.4f;
		private static float cur_val4 = 0.6f;
		private static float cur_val5 = 0.8f;
		private static float cur_val6 = 1.0f;

		private static float[] arr1 = new float[] {0.0f, 0.0f};
		private static float[] arr2 = new float[] {0.0f, 0.0f};
		private static float[] arr3 = new float[] {0.0f, 0.0f};
		private static float[] arr4 = new float[] {0.0f, 0.0f};
		private static float[] arr5 = new float[] {0.0f, 0.0f};
		private static float[] arr6 = new float[] {0.0f, 0.0f};
		
		/**
		 * Advances the phase by 3*quant and sets x to 10*sin(phase), leaving y as the caller set
		 * it; phase 0.2 with quant 0.1 becomes 0.5, giving x of about 4.79.
		 */
		public static float posGen(float quant, float par0, float par1, float cur, float [] ret_pos) {
			cur = cur + 3*quant;
			ret_pos[0] = 10.0f * (float) Math.sin(cur);
			return cur;
		}
		
		public static GraphicElement.CallBack2Param posGen1 = new GraphicElement.CallBack2Param() {
		     public float[] generate(float quant, float par0, float par1) {
		    	arr1[0] = 0; arr1[1] = 0;	 
		        cur_val1 = posGen(quant, par0, par1, cur_val1, arr1);
		        return arr1;
		      }
		};
		
		public static GraphicElement.CallBack2Param posGen2 = new GraphicElement.CallBack2Param() {
			     public float[] generate(float quant, float par0, float par1) {
			    	arr2[0] = 0; arr2[1] = 0;	 
			        cur_val2 = posGen(quant, par0, par1, cur_val2, arr2);
			        return arr2;
			      }
		};
		
		public static GraphicElement.CallBack2Param posGen3 = new GraphicElement.CallBack2Param() {
		     public float[] generate(float quant, float par0, float par1) {
		    	arr3[0] = 0; arr3[1] = 0;	 
		        cur_val3 = posGen(quant, par0, par1, cur_val3, arr3);
		        return arr3;
		      }
		};

		public static GraphicElement.CallBack2Param posGen4 = new GraphicElement.CallBack2Param() {
		     public float[] generate(float quant, float par0, float par1) {
		    	 arr4[0] = 0; arr4[1] = 0;	 
		    	 cur_val4 = posGen(quant, par0, par1, cur_val4, arr4);
		        return arr4;
		      }
		};

		public static GraphicElement.CallBack2Param posGen5 = new GraphicElement.CallBack2Param() {
		     public float[] generate(float quant, float par0, float par1) {
		    	 arr5[0] = 0; arr5[1] = 0;	 
		         cur_val5 = posGen(quant, par0, par1, cur_val5, arr5);
		        return arr5;
		      }
		};

		public static GraphicElement.CallBack2Param posGen6 = new GraphicElement.CallBack2Param() {
		     public float[] generate(float quant, float par0, float par1) {
		    	 arr6[0] = 0; arr6[1] = 0;	 
		         cur_val6 = posGen(quant, par0, par1, cur_val6, arr6);
		        return arr6;
		      }
		};

	}
	
	/**
	 * Sensors are turned off only if the game thread still exists, as the existing note explains.
	 */
	@Override
	public void done() {
		super.done();
		// main.onDestroy kills the game thread before Hub.DeInit releases the levels.
		if (Hub.Processor.getThread() != null)
			Hub.Processor.getThread().disableSensors();
		mScreen = null;
	}
	
	/**
	 * Order matters: the page is built first, the online request is unlocked before it is sent,
	 * sensors are enabled so ACCEL messages arrive, and ballsInit creates the sprite that
	 * ballsDraw uses. mSoundTimer restarts so credits stay silent for 7 seconds.
	 */
	public void init() {
		openAfterResume();
		Hub.Data.setInitReqLocked(false);
		Hub.Data.doInitialOnlineRequest();
		Hub.Data.getMainData().gameMode = DataHolder.GAME_MODE_CAMPAIGN;
		Hub.Processor.getThread().enableSensors();
		ballsInit();
		mPlayIntro = true;
		mSoundTimer = 0;
	}

	/**
	 * Only sets the id; visibility changes when openAfterResume next applies it.
	 */
	public void resetPageNo() {
		mData.page =  MAIN;	
	}
	
	/**
	 * Per-ball state; positions and speeds are interleaved, so ball jj uses indexes jj*2 for x and
	 * jj*2+1 for y.
	 */
	private Sprite mBallsSprite = null;
	private static final int BALLS_CNT = 6;	
	private float mBallsXy[] = new float [BALLS_CNT * 2];
	private float mBallsSpeedXy[] = new float [BALLS_CNT * 2];
	private float mBallsAngspd[] = new float [BALLS_CNT];
	private float mBallsAngle[] = new float [BALLS_CNT];
	
	/**
	 * Gravity starts at (0, 1) unscaled until the first ACCEL message; BALLS_GRAVITY scales
	 * accelerometer input, and BALLS_FRICTION keeps 80% of the speed along a hit.
	 */
	private float mBallsGravX = 0;
	private float mBallsGravY = 1;
	private static final float BALLS_GRAVITY = 240;
	private static final float BALLS_FRICTION = 0.80f;
	
	/**
	 * Places the balls on a ring of radius 80 around (160, 240), each moving outward at 40 px/s.
	 * Ball 0 gets sin 0 = 0 and cos 0 = 1, so it starts at (160, 320) with speed (0, 40); angles
	 * start at jj*30.
	 */
	private void ballsInit() {
		mBallsSprite = new Sprite("bb", "img/fg/balls_a.png", 6, 6, false, true);
		mBallsSprite.getPaint().setFilterBitmap(true);
		mBallsSprite.setPivot(24, 24);
		for (int jj=0; jj<BALLS_CNT; jj++) {
			mBallsXy[jj*2 + 0] = 160 + (float)Math.sin(2.0f * Math.PI * jj / BALLS_CNT)*80;
			mBallsXy[jj*2 + 1] = 240 + (float)Math.cos(2.0f * Math.PI * jj / BALLS_CNT)*80;
			mBallsSpeedXy[jj*2 + 0] = 40*(mBallsXy[jj*2 + 0] - 160) / 80.0f;
			mBallsSpeedXy[jj*2 + 1] = 40*(mBallsXy[jj*2 + 1] - 240) / 80.0f;
			mBallsAngle[jj] = jj * 30.0f;
			mBallsAngspd[jj] = 0;
		}
	}

	private void ballsSetEvent(float gravX, float gravY) {
		mBallsGravX = gravX * BALLS_GRAVITY;
		mBallsGravY = gravY * BALLS_GRAVITY;
	}
	
	/**
	 * Adds the same velocity change to every ball.
	 */
	private void ballAddImpulse(float impX, float impY) {
		for (int jj=0; jj<BALLS_CNT; jj++) {
			mBallsSpeedXy[jj*2 + 0] += impX;
			mBallsSpeedXy[jj*2 + 1] += impY;
		}
	}
	
	/**
	 * First phase integrates motion. Above 300 px/s gravity is scaled by 300²/speed², so at 600
	 * px/s it acts at a quarter. The factor 1 + (jj-2)*0.1 gives ball 0 0.8 and ball 5 1.3, so
	 * balls fall at different rates.
	 */
	private void ballsProcess(float dt) {
		int wasCollision = 0;
		
		float thrSpd2 = 300*300;
		float wndFrict = 1.0f;
		for (int jj=0; jj<BALLS_CNT; jj++) {
			float 
				cvx = mBallsSpeedXy[jj*2 + 0], cvy = mBallsSpeedXy[jj*2 + 1];
			float aspd2 = cvx*cvx + cvy*cvy;
			if (aspd2 > thrSpd2)
				wndFrict = thrSpd2 / aspd2;
			wndFrict *= 1.0f + (jj-2)*0.1f;
			mBallsSpeedXy[jj*2 + 0] += mBallsGravX * dt * wndFrict;
			mBallsSpeedXy[jj*2 + 1] += mBallsGravY * dt * wndFrict;
			
			mBallsXy[jj*2 + 0] += mBallsSpeedXy[jj*2 + 0] * dt;
			mBallsXy[jj*2 + 1] += mBallsSpeedXy[jj*2 + 1] * dt;
			mBallsAngle[jj] += mBallsAngspd[jj]*dt;
		}
		
		
		// Second phase: walls sit 21 px, the ball radius, inside the 320x480 field. A ball moving
		// into a wall has that speed reversed and cut to 80%, gets spin from its sliding speed
		// times 1.25, is nudged back half a step and is then clamped inside.
		for (int jj=0; jj<BALLS_CNT; jj++) {
			float 
				cvx = mBallsSpeedXy[jj*2 + 0], cvy = mBallsSpeedXy[jj*2 + 1],
				x = mBallsXy[jj*2 + 0], y = mBallsXy[jj*2 + 1];
			
			if ((x < 21) && (cvx < 0) || (x > (320-21)) && (cvx > 0)) {
				if (cvx < 0)
					mBallsAngspd[jj] = cvy * 1.25f;
				else
					mBallsAngspd[jj] = -cvy * 1.25f;
				cvx = -cvx * BALLS_FRICTION;
				x += cvx*dt*0.5f;
				wasCollision |= 1;
			}
			
			if ((y < 21) && (cvy < 0) || (y > (480-21)) && (cvy > 0)) {
				if (cvy > 0)
					mBallsAngspd[jj] = cvx * 1.25f;
				else
					mBallsAngspd[jj] = -cvx * 1.25f;				
				cvy = -cvy * BALLS_FRICTION;
				y += cvy*dt*0.5f;
				wasCollision |= 1;
			}
			
			if (x < 21) x = 21; else if (x > (320-21)) x = 320-21;
			if (y < 21) y = 21; else if (y > (480-21)) y = 480-21;
			
			mBallsXy[jj*2 + 0] = x;
			mBallsXy[jj*2 + 1] = y;
			mBallsSpeedXy[jj*2 + 0] = cvx;
			mBallsSpeedXy[jj*2 + 1] = cvy;
			
			// Two balls overlap when their centres are under 42 px apart; dLen = 21 - len/2 is
			// half the overlap. At len = 40, dLen = 1 and each ball moves 1 px along the line of
			// centres, restoring 42. Overlaps under 0.1 px are ignored.
			for (int kk=jj+1; kk<BALLS_CNT; kk++) {
				float 
					xx = x - mBallsXy[kk*2 + 0], yy = y - mBallsXy[kk*2 + 1];
				float len2 = xx*xx + yy*yy;
				float len = (float) Math.sqrt(len2), dLen = (42-21) - 0.5f*len;
				if ((len2 > 42*42) || (dLen < 0.05f))
					continue;

				wasCollision |= 2;
				
				xx /= len;
				yy /= len;

				float bx = xx * dLen, by = yy * dLen;

				mBallsXy[kk*2 + 0] -= bx;
				mBallsXy[kk*2 + 1] -= by;
				
				mBallsXy[jj*2 + 0] += bx;
				mBallsXy[jj*2 + 1] += by;
				
				x = mBallsXy[jj*2 + 0];
				y = mBallsXy[jj*2 + 1];
				
				float 
					vx = mBallsSpeedXy[jj*2 + 0], vy = mBallsSpeedXy[jj*2 + 1],
					ux = mBallsSpeedXy[kk*2 + 0], uy = mBallsSpeedXy[kk*2 + 1];
			
				// Разложение скоростей на продольную (вдоль линии центров) и поперечную составляющие
				float
					lv = vx*xx + vy*yy, nv = -vx*yy + vy*xx,
					lu = ux*xx + uy*yy, nu = -ux*yy + uy*xx,
					nx = -yy, ny = xx;

				// Each ball keeps its sideways speed, and its speed along the line of centres
				// becomes -0.2 of its own plus 0.8 of the other's, then times 0.8. With lv = 100
				// and lu = 0 that gives -16 and 64. Spins take the difference of the sideways
				// speeds times 1.25, in opposite senses.
				float a = -0.19999999f, b = 0.8f;
				
				float nlv = a*lv + b*lu, nlu = a*lu + b*lv;
				nlv *= BALLS_FRICTION;
				nlu *= BALLS_FRICTION;
				
				mBallsSpeedXy[jj*2 + 0] = nlv*xx + nv*nx;
				mBallsSpeedXy[jj*2 + 1] = nlv*yy + nv*ny;

				mBallsSpeedXy[kk*2 + 0] = nlu*xx + nu*nx;
				mBallsSpeedXy[kk*2 + 1] = nlu*yy + nu*ny;

				float dnvu = (nv - nu) * 1.25f;
				mBallsAngspd[jj] = dnvu;
				mBallsAngspd[kk] = -dnvu;
			}			
		}
		
	}
	
	/**
	 * One sprite draws all balls: frame jj picks each ball's picture, and subtracting the 24-px
	 * pivot puts the image centre on the ball's position.
	 */
	private void ballsDraw(Canvas canvas) {
		for (int jj=0; jj<BALLS_CNT; jj++) {
			mBallsSprite.setRot(mBallsAngle[jj]);
			mBallsSprite.setPos(mBallsXy[jj*2 + 0] - 24, mBallsXy[jj*2 + 1] - 24);
			mBallsSprite.setCurFrame(jj);
			mBallsSprite.draw(canvas);
		}
	}
	
	
}
