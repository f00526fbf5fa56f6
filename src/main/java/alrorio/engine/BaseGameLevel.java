/*
 * Keeps a level's graphic elements in a name-keyed map and mirrors them in an array sorted by Z
 * order; that array drives per-frame processing, touch hit tests and drawing. The load methods
 * pass XML child elements through loadFromElement, rebuild the array, call afterContLoad and mark
 * content loaded. handleBase queues BUTTON_DOWN messages for GUI elements hit by a touch.
 * processBase queues BUTTON_UP for released buttons, delivers the queue to handle, then calls
 * process. The array reflects the map only after updateArray runs: addElement and the load methods
 * call it, but loadFromElement on its own does not.
 */
package alrorio.engine;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParserException;

import alrorio.feeding_lite.Hub;

public abstract class BaseGameLevel {

	/**
	 * One element per name: putting an existing name replaces the earlier element.
	 */
	protected TreeMap<String, GraphicElement> mGraphicElements = null;
	private static GraphicElementsZComparator compare_obj = new GraphicElementsZComparator ();
	/**
	 * Sorted by ascending Z. Array indices are the val0 values carried by queued button messages,
	 * so rebuilding the array can change what an index refers to.
	 */
	protected GraphicElement mGraphicElementsArray[] = null;
	protected boolean mContLoaded = false;
	
	/**
	 * Fixed pool of six reused message objects; a handler that keeps a reference will see it
	 * overwritten by later events.
	 */
	private GameProcessor.ControlMessage mEvents[] = {
			new GameProcessor.ControlMessage(), new GameProcessor.ControlMessage(), new GameProcessor.ControlMessage(),  
			new GameProcessor.ControlMessage(), new GameProcessor.ControlMessage(), new GameProcessor.ControlMessage()
		};

	private int mEventsIterator = 0;
	public boolean isRecieverOfExternalMessages = true;

	public class GuiEvent
	{
		public int num   = -1 ;
		public int msg   = 0 ;
	}

	public BaseGameLevel() {
		super() ;

		// constructor
		mGraphicElements = new TreeMap<String, GraphicElement> () ;
		mGraphicElementsArray = new GraphicElement[0] ;
	}

	/**
	 * Fills the next free slot; once all six are used in a cycle, further messages are silently
	 * dropped.
	 */
	private void addMessage(int msg, int val0) {
		if (mEventsIterator <= mEvents.length - 1) {
			mEvents[mEventsIterator].val0 = val0;
			mEvents[mEventsIterator].message = msg;
			mEventsIterator++;
		}		
	}

	private void clearMessages() {
		mEventsIterator = 0;
	}

	public abstract  boolean handle(final GameProcessor.ControlMessage m);
	public abstract  void process(float time_quant);
	public abstract  void init();
	public abstract  void afterContLoad();

	public void loadData(Object load_data)
	{		
	}
	
	public Object getSaveData()
	{
		return null;
	}
	
	/**
	 * Sorts (resorts) all elemnts in the level by Z order 
	 * **/
	public void resortArray () {
		// Sorts, then renumbers Z as 0..n-1, so fractional values become integers. Example: Z 0,
		// 1, 2 with the first raised to 2.001 sorts to the order 1, 2, 0, and those become Z 0, 1,
		// 2.
		if (mGraphicElements.size () > 0) {
			Arrays.sort (mGraphicElementsArray, compare_obj);
		}
		for (int i = 0 ; i < mGraphicElementsArray.length; i++) {
			mGraphicElementsArray[i].setZOrder (i) ;
		}
	}


	/**
	 * Creates a sorted lvl array according to the 
	 * ZetOrder of the elements: this.mGraphicElementsArray.
	 */
	private void updateArray ()
	{
		int i = 0;

		// Copies values in the map's name order and then sorts by Z; Arrays.sort on objects is
		// stable, so equal Z keeps alphabetical name order.
		this.mGraphicElementsArray = new GraphicElement[mGraphicElements.size ()] ;

		if (mGraphicElements.size () > 0) {
			for (Map.Entry<String, GraphicElement> e : mGraphicElements.entrySet()) {
				this.mGraphicElementsArray[i] = e.getValue() ;
				i++ ;
			}
		}

		Arrays.sort (this.mGraphicElementsArray, compare_obj);
	}



	/**
	 * Level Base message handler 
	 * **/

	public boolean handleBase (final GameProcessor.ControlMessage m) {

		// translate to the GUI-specific message
		if (m.message == GameProcessor.TOUCH_DOWN 
				&& mGraphicElements.size() > 0) {
			
			// Each GuiElement whose update accepts the touch queues its own BUTTON_DOWN, so
			// overlapping elements each queue one. The queued messages are delivered later by
			// processBase, while handle still gets the raw touch right away.
			for (int i = 0 ; i < mGraphicElementsArray.length; i++) {
				GraphicElement e = mGraphicElementsArray[i] ;
				
				if (!(e instanceof GuiElement)) continue;
				
				if (m.message == GameProcessor.TOUCH_DOWN) {
					// Emulate the "Touch Action Then"
					if (((GuiElement) e).update(m)) {
						addMessage (GameProcessor.BUTTON_DOWN, i) ;
					}
				} 
			}
		}
		
		return this.handle(m) ;
	}


	public void setAllGuiEnabled(boolean enable)
	{
		for (int i = 0 ; i < mGraphicElementsArray.length; i++) { 
			if (!(mGraphicElementsArray[i] instanceof GuiElement)) continue;
			((GuiElement)mGraphicElementsArray[i]).setEnabled (enable);
		}
	}


	/**
	 * Delivers in queue order, ignores handle's return value, then resets the queue.
	 */
	public void dispatchAllGuiMessages() {
		for (int i = 0 ; i < mEventsIterator; i ++) {
			this.handle (mEvents[i]) ;
		}		
		clearMessages();
	}

	/**
	 * This is the Main handling entry point for the game cycle of events.
	 * 
	 * **/
	public void processBase (float time_quant) {
		int i ;

		// Every element advances first, so button state is current before the isJustUnpressed
		// checks below.
		for (i = 0 ; i < mGraphicElementsArray.length; i++) {
			mGraphicElementsArray[i].processBase (time_quant) ;
		}

		// With no elements, the queue is neither dispatched nor cleared here.
		if (mGraphicElements.size () > 0) {

			for (i = 0 ; i < mGraphicElementsArray.length; i++) 
			{ 
				GraphicElement e = mGraphicElementsArray[i] ;
				if (!(e instanceof GuiButton)) continue;
				if (((GuiButton)e).isJustUnpressed()) 
				{
					addMessage(GameProcessor.BUTTON_UP, i);		
				}
			}

			dispatchAllGuiMessages();
		}


		// pass to the derived function
		this.process (time_quant) ; 

	}

	/**
	 * Returns def for null, empty or unparseable text, e.g. "12a" gives def.
	 */
	private int intFromStr (String src, int def) {
		int r = def ;

		if (src == null || src.length () == 0) return r ;

		try {
			r = Integer.parseInt (src);
		} catch (Exception e) {

		}

		return r ;
	}

	/**
	 * Parses base 16 into a long. For example "FF00FF00" gives 4278255360, which is too large for
	 * an int but fits here, so def can serve as a marker that no value was given.
	 */
	private long hexIntFromStr (String src, long def) {
		long r = def;

		if (src == null || src.length () == 0) return r ;

		try {
			r = Long.parseLong (src, 16);
		} catch (Exception e) {

		}

		return r ;
	}

	/**
	 * Same fallback rules as intFromStr.
	 */
	private float floatFromStr (String src, float def) {
		float r = def ;

		if (src == null || src.length () == 0) return r ;

		try {
			r = Float.parseFloat (src);
		} catch (Exception e) {

		}

		return r ;
	}


	/**
	 * Loads all graphic elements from the Level resources (xml)
	 * 
	 * **/
	public void load(String file_name) throws XmlPullParserException
	{
		Document doc = Hub.ResManager.getXml (file_name);

		NodeList lst = doc.getDocumentElement ().getChildNodes () ; 

		int last_zOrder = 0;
		// Non-element nodes such as whitespace text are skipped. last_zOrder is carried through
		// the loop, so elements without an explicit order get 0, 1, 2… in document order.
		for (int i = 0; i < lst.getLength(); i++) { 
			Node node = lst.item(i);
			if (!(node instanceof Element)) continue;
			Element el = (Element)lst.item (i); 

			last_zOrder = loadFromElement (el, last_zOrder);
		}

		// create a graphic elements array
		updateArray () ;

		// call the callback function
		afterContLoad () ;

		// mark the state of content
		this.mContLoaded = true ;    

		System.gc() ;


	}

	/**
	 * Loads from xml only the graphic elements with the names present in 
	 * the array parameter.
	 * 
	 * **/
	public void load(String file_name, String list[]) throws XmlPullParserException
	{
		// binarySearch below needs a sorted array; this sorts the caller's array in place.
		Arrays.sort(list);

		Document doc = Hub.ResManager.getXml (file_name);

		NodeList lst = doc.getDocumentElement ().getChildNodes () ; 

		int last_zOrder = 0;
		for (int i = 0; i < lst.getLength(); i++) { 
			Node node = lst.item(i);
			if (!(node instanceof Element)) continue;
			Element el = (Element)lst.item (i);

			// params processor			
			String obj_name = el.getAttribute ("name") ;
			// Unlisted elements are skipped and use up no automatic Z value.
			if (Arrays.binarySearch(list, obj_name) < 0) {
				continue ;
			}

			last_zOrder = loadFromElement (el, last_zOrder);			
		}

		// create a graphic elements array
		updateArray () ;

		// call the callback function
		afterContLoad () ;

		// mark the state of content
		this.mContLoaded = true ;    

		System.gc() ;
	}
	
	/**
	 * Loads sprite form xml talbe
	 */
	public int loadFromElement(Element el, int last_zOrder) throws XmlPullParserException
	{
		// Any other tag is ignored and last_zOrder comes back unchanged.
		if (el.getTagName ().equals ("sprite") || 
			el.getTagName ().equals ("animation") ||
			el.getTagName ().equals ("button") ||
			el.getTagName ().equals ("text")
			) {
			
			GraphicElement sp ;

			// params processor
			String  name = el.getAttribute ("name") ;
			String  src = el.getAttribute ("path") ;
			boolean opaque = false, multi = false ;
			// Only the exact text "true" sets these flags.
			if (el.getAttribute("multi").equals("true")) multi = true ;
			if (el.getAttribute("opaque").equals("true")) opaque = true ;
			
			
			// -1 means no explicit order, so the next automatic Z is used.
			int     zOrd = intFromStr (el.getAttribute ("order"), -1);

			// for buttons
			String caption = el.getAttribute ("caption");
			// for text
			String align = el.getAttribute ("text_align");

			// Elements without a name are never built.
			if (name.length ()> 0) {

				int x = intFromStr (el.getAttribute ("x"), -1) ;
				int y = intFromStr (el.getAttribute ("y"), -1) ;

				int w = intFromStr (el.getAttribute ("w"), -1) ;
				int h = intFromStr (el.getAttribute ("h"), -1) ;

				int posx = intFromStr (el.getAttribute ("pos_x"), 0) ;
				int posy = intFromStr (el.getAttribute ("pos_y"), 0) ;

				int linf = -1 ;
				// Both stay -1 unless their attributes are present; the frame-based constructors
				// need both.
				int itot = -1 ;

				if (el.hasAttribute ("frames_per_line")) {
					linf = intFromStr (el.getAttribute ("frames_per_line"), -1) ;
				}

				if (el.hasAttribute ("frames_total")) {
					itot = intFromStr (el.getAttribute ("frames_total"), -1) ;
				}
				
				sp = null ;
				
				// for typing
				float fontSize = floatFromStr (el.getAttribute ("size"), -1.0f);
				// Long.MAX_VALUE marks a missing color, because every parsed hex value may be a
				// real color.
				long  fontColor = hexIntFromStr (el.getAttribute ("color"), Long.MAX_VALUE);
				String font_path = el.getAttribute ("font");
				

				// A button needs a path; without frame data it is built with 1 and 1.
				if (el.getTagName ().equals ("button") && src.length () > 0) {
					if (linf == -1 || itot == -1) {
						sp = new GuiButton (name, src, 1, 1, caption) ;
					} else {
						sp = new GuiButton (name, src, linf, itot, caption) ;	
					}
					
					// process button offset
					int offx = intFromStr (el.getAttribute ("offset_x"), 0) ;
					int offy = intFromStr (el.getAttribute ("offset_y"), 0) ;
					
					// The int cast keeps the low 32 bits as the packed color.
					if (fontColor != Long.MAX_VALUE) ((GuiButton)sp).setTypeColor ((int)fontColor);
					if (fontSize != -1.0f ) ((GuiButton)sp).setTextSize (fontSize);
					
					((GuiButton)sp).setOffset (offx, offy);
					
					((GuiButton)sp).setTypefaceFromAsset (font_path);
				}
				
				if (el.getTagName ().equals ("text")) {
					
					sp = new Text (name, caption);
					
					
					// Channels are scaled to 0..1: for 0xFF808080, alpha is 255/255 = 1.0 and red,
					// green and blue are each 128/255 ≈ 0.502.
					if (fontColor != Long.MAX_VALUE) ((Text)sp).setColor (
							Color.alpha((int)fontColor)/255.0f, 
							Color.red((int)fontColor)/255.0f, 
							Color.green((int)fontColor)/255.0f, 
							Color.blue((int)fontColor)/255.0f 
							);
					if (fontSize != -1.0f ) ((Text)sp).setFontSize 	(fontSize);
					
					((Text)sp).setFontFromAsset (font_path);
					
				}

				if ((el.getTagName ().equals ("animation") || el.getTagName ().equals ("sprite")) &&
						src.length () > 0) {

					// An animation without both frame values leaves sp null. A sprite without them
					// uses its whole-image constructor if any of x, y, w or h is missing.
					if (linf != -1 && itot != -1) { 

						if (el.getTagName ().equals ("animation")) sp = new SpriteAnimation (name, src, linf, itot, opaque, multi) ;
						if (el.getTagName ().equals ("sprite")   ) sp = new Sprite (name, src, linf, itot, opaque, multi) ;

					} else if (el.getTagName ().equals ("sprite")) { 

						if (x == -1 || y == -1 || w == -1 || h == -1) {
							// sprite with no cooridinates
							sp = new Sprite (name, src, opaque) ;
						} else {
							// sprite with coordinates
							sp = new Sprite (name, src, x, y, w, h, opaque) ;
						}

					}

				}


				// Null here covers a button without a path, an animation without frames, and a
				// sprite or animation without a path; none of these is stored.
				if (sp != null) {
					// process TEXT ALIGN
					if (align.length () > 0) {
						// Values other than these three exact strings leave alignment unchanged.
						if (align.equals ("LEFT")) sp.getPaint().setTextAlign	(Paint.Align.LEFT);
						if (align.equals ("CENTER")) sp.getPaint().setTextAlign	(Paint.Align.CENTER);
						if (align.equals ("RIGHT")) sp.getPaint().setTextAlign	(Paint.Align.RIGHT);
					}

					// set position
					sp.setPos (posx, posy);

					// set Z ORD
					if (Float.compare (zOrd, -1) != 0) {
						sp.setZOrder (zOrd);
					} else {
						sp.setZOrder (last_zOrder++);
					}

					// set GRAPHIC MODE 
					String xref = el.getAttribute ("xref");
					// An xref not found in ESpriteModesStrings sets ESpriteModes.None.
					if (xref.length() > 0) {
						int vv = GraphicElement.ESpriteModes.None;
						int exist = -1;
						for (int i = 0; i < GraphicElement.ESpriteModesStrings.length; i++) {
							if (xref.equals(GraphicElement.ESpriteModesStrings[i])) {
								exist = i;
								break;
							}
						}

						// The matching index itself becomes the mode value.
						if (exist != -1) {vv = exist ;}
						sp.setMode(vv);
					}

					
					
					if (mGraphicElements.get (name) != null) {
						System.out.println ("Element " + name + " already exist! Replacing.") ;
					}

					mGraphicElements.put (name, sp) ;    

				}                
			}
		}
		// Returns the advanced counter so the caller's next element continues the sequence.
		return last_zOrder;
	}

	
	public void addElement (GraphicElement el) {
		// Elements without a name are ignored.
		if (el.getName() == null || el.getName().equals("")) return ;
		
		if (mGraphicElements.get (el.getName()) != null) {
			System.out.println ("Element " + el.getName() + " already exist! Replacing.") ;
		}
		
		// Z -1 becomes one above the current top element. When the array is empty, it stays -1.
		if (el.getZOrder() == -1 && mGraphicElementsArray.length > 0) {
			el.setZOrder (mGraphicElementsArray [mGraphicElementsArray.length - 1].getZOrder() + 1) ;
		}
		
		mGraphicElements.put (el.getName(), el) ;
		
		// The rebuild can shift the indices of existing elements.
		updateArray () ;
	}

	/**
	 * Retrsction to free buffers and memory 
	 * **/
	public void done ()
	{
		// After this the level is empty and reports content not loaded, and any tasks the call
		// manager holds for this level are removed.
		for (int i = 0 ; i < mGraphicElementsArray.length; i++) {
			mGraphicElementsArray[i].done() ;
		}

		mGraphicElements.clear () ;

		mGraphicElementsArray = new GraphicElement[0] ; 


		Hub.CallManager.killAllObjectTasks (this) ;

		this.mContLoaded = false ;
	}

	public GraphicElement getElement (String name) {
		GraphicElement ge = mGraphicElements.get (name) ;
		// A miss is logged and null is returned.
		if (ge == null) 
			Hub.Log ("Element '" + name + "' not found!") ;
		return ge ;
	}

	public GraphicElement getElement (int i) {
		// Out-of-range indices give null instead of throwing.
		if (i >= 0 && i < mGraphicElementsArray.length) {
			return mGraphicElementsArray [i] ;
		} else {
			return null ;
		}
	}

	public void setVisibleAllElements (boolean b)
	{
		for (int i = 0; i < mGraphicElementsArray.length; i++) {
			mGraphicElementsArray[i].setVisible(b) ;
		}
	}


	protected void drawAll (Canvas c) {
		if (c != null && mGraphicElementsArray != null) {
			// Drawn from lowest to highest Z, so higher Z is painted on top.
			for (int i = 0; i < mGraphicElementsArray.length; i++) {
				if (mGraphicElementsArray[i] != null) {
					mGraphicElementsArray[i].draw (c) ;
				}
			}
		}
	}

	public abstract void draw (Canvas c) ;


	public boolean isContLoaded () {
		return mContLoaded ;
	}

	public GraphicElement[] getGraphicElementsArray () {
		return mGraphicElementsArray ;
	}

	/**
	 * Intended for checking a message's val0 index against an expected element name.
	 */
	public boolean checkElementName (int i, String name) {		
		GraphicElement ge = getElement (i) ;
		if (ge == null) return false ;

		return ge.getName ().equals (name) ;
	}

	public boolean checkElementNameStartsWith (int i, String name) {		
		GraphicElement ge = getElement (i) ;
		if (ge == null) return false ;

		return ge.getName ().startsWith (name) ;
	}
	public void bringToFront(String name) {        
		GraphicElement ge = getElement (name) ;
		if (ge == null) return ;
		GraphicElement last = mGraphicElementsArray [mGraphicElementsArray.length - 1] ;

		if(ge == last) return;

		// Places it just above the top element; resortArray then turns Z back into whole numbers.
		ge.setZOrder (last.getZOrder() + 0.001f);

		resortArray () ;
	}	

	public void sendToBack(String name) {
		GraphicElement ge = getElement (name) ;
		if (ge == null) return ; 
		GraphicElement first = mGraphicElementsArray [0] ;

		if(ge == first) return;

		// Places it just below the bottom element; after resorting it gets Z 0.
		ge.setZOrder (first.getZOrder() - 0.001f);

		resortArray () ;
	}

	private static class GraphicElementsZComparator 
	implements Comparator<GraphicElement> 
	{
		@Override
		public int compare(GraphicElement o1, GraphicElement o2) {
			// Orders by ascending Z; equal Z returns 0, so the stable sort keeps the existing
			// order for ties.
			return o1.getZOrder() < o2.getZOrder() ? -1 : 
				(o1.getZOrder() == o2.getZOrder() ? 0 : 1) ; 
		}
	}

}
