/*
 * Holds compile-time build switches: debug and security flags, the publisher codes, the chosen
 * publisher, and two flags set by comparing the chosen publisher with particular codes.
 */
package alrorio;

public class Setup {
	public final static boolean DEBUG		= false ;
	public final static boolean SECURITY	= true ;
	
	// set publisher here
	public final static int PUBLISHER_MARKET	= 0 ;
	public final static int PUBLISHER_MOBIHAND	= 1 ;
	public final static int PUBLISHER_PDASSI	= 2 ;
	public final static int PUBLISHER_AMAZON	= 3 ;
	
	// SET HERE!!!
	public final static int  PUBLISHER	= PUBLISHER_MARKET ;

	public final static boolean GP_LVL 	= PUBLISHER==PUBLISHER_MARKET ;
	public final static boolean PDASSI 	= PUBLISHER==PUBLISHER_PDASSI;
	
	
	
	
}
