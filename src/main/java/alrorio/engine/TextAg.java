/*
 * Draws multi-line text on an Android Canvas with a colour per line and an optional soft shadow.
 * setText splits the string at each '\n' or '\r' into parallel arrays holding line text, line
 * colour, a '~' flag and a '\r' flag. drawText walks those arrays, moving down one font spacing
 * per line, and draw calls it first for the shadow copies and then for the coloured text.
 * setFontColor splits the text again so that untagged lines take the new default.
 */
package alrorio.engine;

import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;

public class TextAg {
	public int posX = 0;
	public int posY = 0;

	static public final int ALIGN_LEFT = 0;
	static public final int ALIGN_CENTER = 1;
	static public final int ALIGN_RIGHT = 2;
	
	private static final char TAG_COLOR = '^';
	private static final char TAG_BOGUS_RETURN = '~';

	private String mText = null;
	private String[] mTexts = null;
	private int[] mColors = null;
	private boolean[] mBogusNewlines = null;
	private boolean[] mRnewline = null;

	private Paint mPaint = new Paint();
	private int mFontColor = 0xFFFFFFFF;
	private int mShadowColor = 0x0;
	private int mShadowBlur = 0;
	private float mShadowBias = 0.f;
	private Rect rt = new Rect();

	public TextAg() {
		getPaint().setSubpixelText(false);
		getPaint().setAntiAlias(true);
		getPaint().setTextSize(10.f);
		getPaint().setTypeface(Typeface.DEFAULT);
		getPaint().setStyle(Style.FILL);
		getPaint().setTextAlign(Align.LEFT);
		getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		setText("");
	}

	public Paint getPaint() {
		return mPaint;
	}

	/**
	 * A blur of 0 turns the shadow off; otherwise blur is both the pixel reach of the shadow grid
	 * and the divisor of its alpha in draw.
	 */
	public void setEffects(int color, int blur, float bias) {
		mShadowColor = color;
		mShadowBlur = blur;
		mShadowBias = bias;
	}

	/**
	 * Values other than the three constants leave the current alignment unchanged.
	 */
	public void setAlignment(int alg) {
		switch (alg) {
		case ALIGN_LEFT:
			mPaint.setTextAlign(Align.LEFT);
			break;

		case ALIGN_CENTER:
			mPaint.setTextAlign(Align.CENTER);
			break;

		case ALIGN_RIGHT:
			mPaint.setTextAlign(Align.RIGHT);
			break;
		}
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;

		// Empty text gives empty arrays, so draw paints nothing and getRealTextDimentions reports
		// 0 by 0.
		if (text.length() == 0) {
			mTexts = new String[0];
			mColors = new int[0];
			mBogusNewlines = new boolean[0];
			mRnewline = new boolean[0];
			return;
		}

		// find number of newlines
		// and update 'mTexts', 'mColors', 'mBogusNewlines' and 'mRnewline' with correct arrays
		
		int i = 0;
		// n breaks give n+1 lines, and '\r' and '\n' each count once, so "a\r\nb" yields three
		// lines with an empty middle one.
		int newlinesCount = 1;
		int nl = 0;
		int r_nl = 0;
		do {
			nl = text.indexOf('\n', i);
			r_nl = text.indexOf('\r', i);
			if (r_nl != -1 && (r_nl < nl || nl == -1)) {
				nl = r_nl;
			}
			
			if (nl != -1) {
				newlinesCount++;
				i = nl + 1;
			}
		} while (nl != -1);
		
		i = 0;
		nl = 0;
		r_nl = 0;
		mTexts = new String[newlinesCount];
		mColors = new int[mTexts.length];
		mBogusNewlines = new boolean[mTexts.length];
		mRnewline = new boolean[mTexts.length];
		mColors[0] = mFontColor;
		
		newlinesCount = 0;
		
		if (mTexts.length > 0) {
			do {
				// searching for closest color tag
				int c_nl = text.indexOf(TAG_COLOR, i);
				// A colour tag counts only at the very start of a line: '^' then exactly eight hex
				// digits in ARGB order, so "^FF00FF00Hi" draws "Hi" in opaque green.
				if (c_nl == i) {
					long color = Long.parseLong(text.substring(c_nl + 1, c_nl + 1 + 8), 16);
					mColors[newlinesCount] = (int) (color & 0xFFFFFFFF);
					i += 1 + 8;	// number of letters for color tag+its value
				}
				else {
					mColors[newlinesCount] = mFontColor;
				}
				
				// looking for newline-chars
				nl = text.indexOf('\n', i);
				r_nl = text.indexOf('\r', i);
				if (r_nl != -1 && (r_nl < nl || nl == -1)) {
					// A line ended by '\r' gets an extra quarter of the font spacing below it in
					// drawText.
					mRnewline[newlinesCount] = true;
					nl = r_nl;
				}
				else {
					mRnewline[newlinesCount] = false;
				}
				
				// updating text's string array
				if (nl != -1) {
					// An empty line, as in "a\n\nb", is stored as a single space.
					if (nl <= i) {
						mTexts[newlinesCount] = " ";
					}
					else {
						mTexts[newlinesCount] = text.substring(i, nl);
					}
		
					// A '~' anywhere marks the line, and its first and last characters are cut, so
					// "~abc~" becomes "abc"; drawText then keeps the next line at the same height.
					if (mTexts[newlinesCount].indexOf(TAG_BOGUS_RETURN, 0) != -1) {
						mBogusNewlines[newlinesCount] = true;
						mTexts[newlinesCount] = mTexts[newlinesCount].substring(1, mTexts[newlinesCount].length() - 1);
					}
					else {
						mBogusNewlines[newlinesCount] = false;
					}
					
					// setting index for the next text's string
					newlinesCount++;
					i = nl + 1;
				}
				else {
					// This is reached when the text ends with a break or a colour tag uses up the
					// rest.
					if (i == text.length()) {
						mTexts[newlinesCount] = " ";
					}
					else {
						mTexts[newlinesCount] = text.substring(i, text.length());
					}
					// The last line loses its '~' tag like the others.
					if (mTexts[newlinesCount].indexOf(TAG_BOGUS_RETURN, 0) != -1) {
						mBogusNewlines[newlinesCount] = true;
						mTexts[newlinesCount] = mTexts[newlinesCount].substring(1, mTexts[newlinesCount].length() - 1);
					}
				}
			} while (nl != -1);
		}
		else {
			mTexts[0] = text;
		}
	}

	public void setFontSize(float size) {
		getPaint().setTextSize(size);
	}
	public float getFontSize() {
		return getPaint().getTextSize();
	}

	public void setFont(Typeface typeface) {
		getPaint().setTypeface(typeface);
	}

	public void setFontFromAsset(String font_path, AssetManager assets) {
		Typeface face;
		if (font_path.length() > 0 && assets != null) {
			face = Typeface.createFromAsset(assets, font_path);
		}
		else {
			// A family name is used when no path or no AssetManager is given; a null face keeps
			// the current typeface.
			face = Typeface.create("DroidSansFallback", Typeface.NORMAL);
		}
		if (face != null) {
			setFont(face);
		}
	}

	public void setFontColor(int col) {
		mFontColor = col;
		// The lines are split again so that untagged ones take the new colour.
		setText(mText);
	}

	public Typeface getFont() {
		return getPaint().getTypeface();
	}

	/**
	 * Width is the widest line's tight bounds; height is the line count times the truncated font
	 * spacing, without the '~' and '\r' adjustments that drawText makes.
	 */
	public void getRealTextDimentions(Point pt) {
		if (pt == null) {
			return;
		}

		int w = 0;
		int h = 0;
		int ht = (int) getPaint().getFontSpacing();
		for (int i = 0; i < mTexts.length; i++) {
			getPaint().getTextBounds(mTexts[i], 0, mTexts[i].length(), rt);

			h += ht;
			if (rt.width() > w) {
				w = rt.width();
			}
		}

		pt.x = w;
		pt.y = h;
	}

	public void draw(Canvas canvas) {
		// shadow
		if (mShadowBlur != 0) {
			int shadDens = mShadowBlur;
			// For a positive blur, alpha is half the shadow alpha divided by blur: alpha 0xFF with
			// blur 2 gives 255/2/2 = 63, and the loops draw 5x5 = 25 offset copies that pile up
			// into a soft edge.
			int sa = ((mShadowColor >> 24) & 0xFF) / 2 / shadDens;
			mPaint.setColor((mShadowColor & 0xFFFFFF) + (sa << 24));
			for (int i = -shadDens; i <= shadDens; i++) {
				for (int j = -shadDens; j <= shadDens; j++) {
					// With useColors false every copy keeps the single shadow colour and ignores
					// line tags.
					drawText(canvas, i + mShadowBias, j + mShadowBias, false);
				}
			}
		}

		// text
		mPaint.setColor(mFontColor);
		// The text goes on last so it covers the shadow, and each line's colour from mColors
		// replaces the paint colour.
		drawText(canvas, 0.f, 0.f, true);
	}
	
	private void drawText(Canvas canvas, float biasX, float biasY, boolean useColors) {
		// posY is the baseline of the first line, and later lines sit at whole-pixel steps of the
		// truncated spacing.
		int n = (int)getPaint().getFontSpacing();
		int nl = 0;
		for (int i = 0; i < mTexts.length; i++) {
			if (useColors) {
				mPaint.setColor(mColors[i]);
			}
			canvas.drawText(mTexts[i], posX + biasX, posY + nl + biasY, getPaint());
			
			if (!mBogusNewlines[i]) {
				nl += n;
			}
			if (mRnewline[i]) {
				nl += (n / 4);
			}
		}
	}
}
