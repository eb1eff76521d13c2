/*
 * Holds the string keys under which message parameters are stored and encoded. CommandMessage,
 * ProgramState and IdSelectionSender match values by these exact strings, so the string matters,
 * not the constant name. Constants that share a string name one map entry, so a value put under
 * one overwrites a value put under another.
 */
package com.pelnevik.app.library.bluetooth;

public class BluetoothKeys {
	/**
	 * The keys s12 through s23 form four triples: s12–s14, s15–s17, s18–s20 and s21–s23.
	 * ProgramState.filterProgram resends a whole triple when any member changes.
	 * CommandMessage.packCommand writes all twelve as consecutive bytes in the order s12..s23.
	 */
	public final static String KEY_S13 = "s13";
	public final static String KEY_S14 = "s14";
	public final static String KEY_S25 = "s25";
	public final static String KEY_S15 = "s15";
	public final static String KEY_S16 = "s16";
	public final static String KEY_S17 = "s17";
	public final static String KEY_S26 = "s26";
	public final static String KEY_S18 = "s18";
	public final static String KEY_S19 = "s19";
	public final static String KEY_S20 = "s20";
	public final static String KEY_S27 = "s27";
	public final static String KEY_S21 = "s21";
	public final static String KEY_S22 = "s22";
	public final static String KEY_S23 = "s23";
	public final static String KEY_S28 = "s28";
    public final static String KEY_S1 = "s1";
	public final static String KEY_S39 = "s39";
	public final static String KEY_S40 = "s40";
	public final static String KEY_S41 = "s41";
	public final static String KEY_S42 = "s42";
	
	public final static String KEY_S46 = "s46";
	public final static String KEY_S45 = "s45";
	
	/**
	 * s2001 is always written first by CommandMessage.encodeParams and is also in CommandMessage's
	 * KNOWN_KEYS list.
	 */
	public final static String KEY_S2001 = "s2001";

	public final static String KEY_S2000 = "s2000";
	public final static String KEY_SH2000 = "sh2000";
	
	public final static String KEY_S2015 = "s2015";
	public final static String KEY_S1100 = "s1100";
	public final static String KEY_S2004 = "s2004";
	
	/**
	 * encodeParams moves sh3000 to the end of the encoded string, just before s2006.
	 */
	public final static String KEY_SH3000 = "sh3000";
	public final static String KEY_S3000 = "s3000";
	public final static String KEY_S3001 = "s3001";
	public final static String KEY_SH2037 = "sh2037";
	
	public final static String KEY_SH5010 = "sh5010";
	public final static String KEY_S5011 = "s5011";
	public final static String KEY_SH5011 = "sh5011";
	public final static String KEY_SH5012 = "sh5012";
	
	public final static String KEY_S24= "s24";
	
	/**
	 * encodeParams writes s7006 second, right after s2001.
	 */
	public final static String KEY_S7006 = "s7006";
	public final static String KEY_SH7004 = "sh7004";
	public final static String KEY_SH7007 = "sh7007";
	
	public final static String KEY_S505 = "s505";
	public final static String KEY_S507 = "s507";
	public final static String KEY_S506 = "s506";
	
	public final static String KEY_S500 = "s500";
	public final static String KEY_S501 = "s501";
		
	public final static String KEY_S600 = "s600";
	/**
	 * All five KEY_S601 constants hold "s601", so they address one parameter slot, and swapping
	 * one for another changes nothing in a message.
	 */
	public final static String KEY_S601_A = "s601";
	public final static String KEY_S601_B = "s601";
	public final static String KEY_S601_C = "s601";
	public final static String KEY_S601_D = "s601";
	public final static String KEY_S601_E = "s601";
	/**
	 * Carries IdSelectionSender's hex payload: a group byte followed by pairs of an eight-digit id
	 * and a two-digit flag.
	 */
	public final static String KEY_S602 = "s602";
	public final static String KEY_S603 = "s603";
	
	public final static String KEY_S84 = "s84";
    public final static String KEY_S86 = "s86";
    public final static String KEY_S88 = "s88";
    public final static String KEY_S99 = "s99";
    
    public final static String KEY_S57 = "s57";
    public final static String KEY_S58 = "s58";
    public final static String KEY_S59 = "s59";
    
    public final static String KEY_S31 = "s31";
    
    public final static String KEY_SH4005 = "sh4005";
    public final static String KEY_S4006  = "s4006";
    
    public final static String KEY_SH4007  = "sh4007";
    public final static String KEY_S4007  = "s4007";

    public final static String KEY_SH4009  = "sh4009";
    public final static String KEY_S4009  = "s4009";
    
    public final static String KEY_S5000 = "s5000";
    public final static String KEY_S5001 = "s5001";
	public final static String KEY_S5002 = "s5002";
	public final static String KEY_S5003 = "s5003";

	public final static String KEY_S2060 = "s2060";
	public final static String KEY_S2061 = "s2061";
	public final static String KEY_S2062 = "s2062";
	public final static String KEY_S2063 = "s2063";
    
    public final static String KEY_S2011 = "s2011";
    public final static String KEY_S2012 = "s2012";
    public final static String KEY_S2013 = "s2013";
    
    public final static String KEY_S2003 = "s2003";
    
    public final static String KEY_S1002 = "s1002";

    public final static String KEY_S621 = "s621";
    public final static String KEY_S622 = "s622";
    public final static String KEY_S623 = "s623";
    public final static String KEY_S624 = "s624";
    public final static String KEY_S625 = "s625";
    public final static String KEY_S626 = "s626";
    public final static String KEY_S627 = "s627";
    
    /**
     * These four keys are plain words rather than s-numbers. encodeParams never writes CROSSFADE
     * itself; packCommand reads it as the four-hex-digit trailer of the packed value.
     */
    public final static String MASTER_BRIGHTNESS = "MASTER_BRIGHTNESS";
    public final static String PROGRAM_BRIGHTNESS = "PROGRAM_BRIGHTNESS";
    public final static String CROSSFADE = "CROSSFADE";
    public final static String BLACKOUT = "BLACKOUT";

	/**
	 * These are the prefixes that the s and sh keys begin with; being private, they are reachable
	 * only inside this class.
	 */
	private static final String PREFIX_S = "s";
	private static final String PREFIX_SH = "sh";

	public final static String KEY_S606 = "s606";
	public final static String KEY_S605 = "s605";
	public final static String KEY_S607 = "s607";
	public final static String KEY_S608 = "s608";
	public final static String KEY_S604 = "s604";
	public final static String KEY_S610 = "s610";
	public final static String KEY_S611 = "s611";
	public final static String KEY_S700 = "s700";
	public final static String KEY_S701 = "s701";
	public final static String KEY_SH701 = "sh701";
	public final static String KEY_S702 = "s702";
	public final static String KEY_SH702 = "sh702";
	public final static String KEY_S703 = "s703";
	public final static String KEY_S705 = "s705";
	public final static String KEY_S706 = "s706";
	/**
	 * s801 and s802 receive packCommand's packed hex string: s801 when the extended timing fields
	 * are used, s802 otherwise. s805 supplies the string's leading four-digit id.
	 */
	public final static String KEY_S800 = "s800";
	public final static String KEY_S801 = "s801";
	public final static String KEY_S802 = "s802";
	public final static String KEY_S803 = "s803";
	public final static String KEY_S804 = "s804";
	public final static String KEY_S805 = "s805";
	public final static String KEY_S810 = "s810";
	public final static String KEY_S811 = "s811";
	/**
	 * Holds the same string as KEY_S610, so both constants name a single entry.
	 */
	public final static String KEY_S610_ALT = "s610";
	public final static String KEY_S612 = "s612";
	public final static String KEY_S620 = "s620";

	public final static String KEY_SH1002 = "sh1002";
	public final static String KEY_S2031 = "s2031";
	public final static String KEY_S2006 = "s2006";
	public final static String KEY_SH1000 = "sh1000";
	public final static String KEY_S63 = "s63";
	public final static String KEY_S2036 = "s2036";
	public final static String KEY_S2002 = "s2002";
	public final static String KEY_S2030 = "s2030";
	public final static String KEY_SH1004 = "sh1004";
	public final static String KEY_S38 = "s38";

	/**
	 * s6, s8, s5, s51, s32 and s43 are the six one-byte fields packCommand writes after the id, in
	 * that order. s5 may end in a percent sign and is scaled from 0–100 to 0–255.
	 */
	public final static String KEY_S6 = "s6";
	public final static String KEY_S8 = "s8";
	public final static String KEY_S4 = "s4";
	public final static String KEY_S32 = "s32";
	public final static String KEY_S51 = "s51";
	public final static String KEY_S5 = "s5";
	public final static String KEY_S7 = "s7";
	public final static String KEY_S55 = "s55";
	public final static String KEY_S56 = "s56";
	public final static String KEY_S43 = "s43";
	/**
	 * packCommand reads s36 and s64 only when s60 is present and not "65535". They become the two
	 * bytes after the four-digit s60 value.
	 */
	public final static String KEY_S36 = "s36";
	public final static String KEY_S64 = "s64";
	public final static String KEY_S60 = "s60";
	public final static String KEY_S12 = "s12";
}
