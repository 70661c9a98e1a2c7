/*
 * Models user and group permissions as strings of single-character right codes, with localized
 * labels, dependencies, implications and forced states. Static tables are built once: RIGHTS maps
 * codes to labels, RIGHTSDEPENDENCIES lists rights that need another right set (or, for the "!g"
 * key, group rights unset), and RIGHTSIMPLICATIONS lists rights pulled in by another. Forced
 * states come from the rightsForce configuration plus license checks in getRightsForcedState.
 * applyForcedRights resolves them to a fixed point, hideForcedRights drops every forced right
 * before display, and checkRights validates a set of rights and reports each removal or addition
 * as a warning. RightsTree renders the input form.
 */
package mellevex.types.flag;

import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterSearch;
import mellevex.filters.IMFilterSearchSelect;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.types.IMType;
import mellevex.util.DualPropsConfigReader;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class IMTypeur extends IMTypeFlag 
{	
	/**
	 * Plain values of a forced state; a right missing from the properties counts as NONFORCED, and
	 * a value starting with "=" or "~" makes the grant depend on other rights, as evaluated by
	 * shouldGrantRight.
	 */
	public static final String FORCEDON="on";
	public static final String NONFORCED="";
	public static final String FORCEDOFF="off";
	static final String RIGHTSFORCECFG1 = IMEnvBase.getEnv("CONF") + "/rightsForce.cfg";
	static final String RIGHTSFORCECFG2 = IMEnvBase.getEnv("CLASSES_HOME") + "/mellevex/types/flag/rightsForce.cfg";
	/**
	 * Reader over both the CONF and CLASSES_HOME copies of rightsForce.cfg; getRightsForcedState
	 * asks it for properties on every call.
	 */
	static final DualPropsConfigReader RIGHTSFORCECFG = 
	  new DualPropsConfigReader(RIGHTSFORCECFG1, RIGHTSFORCECFG2);
	
	/**
	 * Code-to-label table; a code that is not a key here is rejected by checkRights and skipped by
	 * displayLongText.
	 */
	static Properties RIGHTS = new Properties();
	/**
	 * Maps a required right to the rights that need it; a key with a leading "!" means the right
	 * must be absent, so "!g" lists rights only valid without group rights.
	 */
	static Map<String,Set<String>> RIGHTSDEPENDENCIES;
	/**
	 * Maps a right to the rights it pulls in; only "A" has an entry.
	 */
	static Map<String,Set<String>> RIGHTSIMPLICATIONS;
	/**
	 * Inverse of RIGHTSIMPLICATIONS, for example "D" maps to {"A"}; rightImplicated uses it to ask
	 * which set rights imply a given one.
	 */
	static Map<String,Set<String>> INVRIGHTSIMPLICATIONS;
	static {
		RIGHTS.setProperty("g", LocalizedMessage.getSimpleMessage("RIGHTS_USE_GROUP_RIGHTS"));
		RIGHTS.setProperty("A", LocalizedMessage.getSimpleMessage("RIGHTS_ADMIN_RIGHT"));
		RIGHTS.setProperty("S", LocalizedMessage.getSimpleMessage("RIGHTS_ARCHIVE_RIGHT"));
		RIGHTS.setProperty("B", LocalizedMessage.getSimpleMessage("RIGHTS_BILLING_RIGHT"));
		RIGHTS.setProperty("Q", LocalizedMessage.getSimpleMessage("RIGHTS_CORRECTION_RIGHT"));
		RIGHTS.setProperty("D", LocalizedMessage.getSimpleMessage("RIGHTS_DELETE_RIGHT"));
		RIGHTS.setProperty("E", LocalizedMessage.getSimpleMessage("RIGHTS_EDIT_RIGHT"));
		RIGHTS.setProperty("F", LocalizedMessage.getSimpleMessage("RIGHTS_FORWARD_EXPORT_RIGHT"));
		RIGHTS.setProperty("O", LocalizedMessage.getSimpleMessage("RIGHTS_OPEN_RIGHT"));
		RIGHTS.setProperty("R", LocalizedMessage.getSimpleMessage("RIGHTS_REPORT_RIGHT"));
		RIGHTS.setProperty("G", LocalizedMessage.getSimpleMessage("RIGHTS_SET_STATUS_RIGHT"));
		RIGHTS.setProperty("T", LocalizedMessage.getSimpleMessage("RIGHTS_TRANSCRIBE_RIGHT"));
		RIGHTS.setProperty("P", LocalizedMessage.getSimpleMessage("RIGHTS_DICOM_PRINT_RIGHT"));
		RIGHTS.setProperty("H", LocalizedMessage.getSimpleMessage("RIGHTS_SCHEDULING_RIGHT"));
		RIGHTS.setProperty("W", LocalizedMessage.getSimpleMessage("RIGHTS_VIEW_MODIFY_RIGHT"));
		RIGHTS.setProperty("I", LocalizedMessage.getSimpleMessage("RIGHTS_LIST_SAVING_RIGHT"));
		RIGHTS.setProperty("U", LocalizedMessage.getSimpleMessage("RIGHTS_DUMP_RIGHT"));
		RIGHTS.setProperty("K", LocalizedMessage.getSimpleMessage("RIGHTS_NOTE_RIGHT"));
		RIGHTS.setProperty("M", LocalizedMessage.getSimpleMessage("RIGHTS_IMPORT_CD"));
		RIGHTS.setProperty("J", LocalizedMessage.getSimpleMessage("RIGHTS_DICTATE_RIGHT"));
		RIGHTS.setProperty("C", LocalizedMessage.getSimpleMessage("RIGHTS_COPY_RIGHT"));
		RIGHTS.setProperty("@", LocalizedMessage.getSimpleMessage("RIGHTS_SUPPORT_RIGHT"));
		RIGHTS.setProperty("N", LocalizedMessage.getSimpleMessage("RIGHTS_SCAN_RIGHT"));
		RIGHTS.setProperty("o", LocalizedMessage.getSimpleMessage("RIGHTS_SCHEDULER_CREATE_EDIT_ORDER_RIGHT"));
		RIGHTS.setProperty("p", LocalizedMessage.getSimpleMessage("RIGHTS_SCHEDULER_CREATE_EDIT_PATIENT_RIGHT"));
		RIGHTS.setProperty("d", LocalizedMessage.getSimpleMessage("RIGHTS_SCHEDULER_DELETE_ORDER_PATIENT_RIGHT"));
		RIGHTS.setProperty("s", LocalizedMessage.getSimpleMessage("RIGHTS_SCHEDULER_SCHEDULE_UNSCHEDULE_RIGHT"));
		RIGHTS.setProperty("b", LocalizedMessage.getSimpleMessage("RIGHTS_SCHEDULER_DOUBLE_BOOKING_RIGHT"));
		RIGHTS.setProperty("c", LocalizedMessage.getSimpleMessage("RIGHTS_SCHEDULER_CHECK_IN_OUT_RIGHT"));
		RIGHTS.setProperty("x", LocalizedMessage.getSimpleMessage("RIGHTS_SCHEDULER_CANCEL_RIGHT"));
		RIGHTS.setProperty("l", LocalizedMessage.getSimpleMessage("RIGHTS_SEE_LOG_RIGHT"));
		RIGHTS.setProperty("e", LocalizedMessage.getSimpleMessage("RIGHTS_SCHEDULER_BILLING_RIGHT"));
		RIGHTS.setProperty("v", LocalizedMessage.getSimpleMessage("RIGHTS_SCHEDULER_VIEW_CALENDAR_RIGHT"));
		RIGHTS.setProperty("r", LocalizedMessage.getSimpleMessage("RIGHTS_SCHEDULER_CREATE_EDIT_REFERRER_RIGHT"));
		RIGHTS.setProperty("i", LocalizedMessage.getSimpleMessage("RIGHTS_SCHEDULER_CREATE_EDIT_INSURER_RIGHT"));
		RIGHTS.setProperty("1", LocalizedMessage.getSimpleMessage("RIGHTS_BREAK_LOCK_RIGHT"));
		RIGHTS.setProperty("5", LocalizedMessage.getSimpleMessage("RIGHTS_EDIT_ADVANCED_RIGHT"));
		RIGHTS.setProperty("4", LocalizedMessage.getSimpleMessage("RIGHTS_EDIT_MEMORY_RIGHT"));
		RIGHTS.setProperty("2", LocalizedMessage.getSimpleMessage("RIGHTS_EDIT_OVERLAY_RIGHT"));
		RIGHTS.setProperty("3", LocalizedMessage.getSimpleMessage("RIGHTS_EDIT_PREFETCH_RIGHT"));		
		
		RIGHTSDEPENDENCIES = new HashMap<String,Set<String>>();
		
		Set<String> rightswithoutgroups = new HashSet<String>();
		// Each right appears in at most one of the dependency sets below, so getDependentRights
		// finds a single chain whatever the HashMap order.
		rightswithoutgroups.addAll(Arrays.asList(new String[]{"A","S","B","D","Q","E","F","G","T","M","W","I","@","O","N","H","U","C", "l","1"}));
		RIGHTSDEPENDENCIES.put("!g", rightswithoutgroups);
		
		Set<String> openImportExport = new HashSet<String>();
		openImportExport.addAll(Arrays.asList(new String[]{"P","5","4","2","3"}));
		RIGHTSDEPENDENCIES.put("O", openImportExport);	

		Set<String> schedulerrights = new HashSet<String>();
		schedulerrights.addAll(Arrays.asList(new String[] {"e","o","p","d","s","b","c","x","v","r","i"} ));
		RIGHTSDEPENDENCIES.put("H", schedulerrights);
		
		Set<String> transcribeRights = new HashSet<String>();
		transcribeRights.addAll(Arrays.asList(new String[] {"R","J","K"}));
		RIGHTSDEPENDENCIES.put("T", transcribeRights);

		RIGHTSIMPLICATIONS = new HashMap<String,Set<String>>();
		Set<String> allRights = new HashSet<String>();
		allRights.addAll(schedulerrights);
		allRights.addAll(Arrays.asList(new String[]{"H","N","C", "l", "D","O","1","5","4","2","3"}));
		RIGHTSIMPLICATIONS.put("A", allRights);	
		
		INVRIGHTSIMPLICATIONS=new HashMap<String,Set<String>>();
		for (String right: RIGHTSIMPLICATIONS.keySet()) {
			for (String r: RIGHTSIMPLICATIONS.get(right))
			{
				if (!INVRIGHTSIMPLICATIONS.containsKey(r))
					INVRIGHTSIMPLICATIONS.put(r,new HashSet<String>());
				INVRIGHTSIMPLICATIONS.get(r).add(right);
			}
		}
	}
	
	/**
	 * Returns the localized label, or null for an unknown code.
	 */
	public static String getRightName(String key) 
	{
		return RIGHTS.getProperty(key);
	}
	
	/**
	 * Starts from the configured forced states, then forces a right "off" if any of its license
	 * entries fails: a positive entry needs that license, a negative entry needs its absolute
	 * value not to be licensed. For example, with license 512 present, "G" (entry -512) is forced
	 * off.
	 */
	static IMProperties getRightsForcedState() {
		IMProperties ret = RIGHTSFORCECFG.getProperties();
		for (String right:LICENSES_NEEDED.keySet()) {
			for (Integer license:LICENSES_NEEDED.get(right)) {
			if (
			    !((license.intValue()>0)==TabBean.hasLicense(Math.abs(license)))) {
				ret.setProperty(right,"off");
				// One failing license is enough, so the other entries of this right are not
				// checked.
				break;
			}
			}
	}
		return ret;
	}
	public static String getRightForcedState(IMProperties forcedstates,String right) {
		// A null argument loads the states fresh, so callers in a loop pass one loaded map to
		// avoid rereading the configuration for each right.
		if (forcedstates==null) forcedstates = getRightsForcedState();
		return forcedstates.getProperty(right,NONFORCED);
	}
	/**
	 * "=XYZ" grants only when every listed right is already in rightstoset, "~XYZ" grants when at
	 * least one is missing, and anything shorter than two characters or with another prefix
	 * (including "on" and "off") grants nothing.
	 */
	private static boolean shouldGrantRight(String actionSpec, StringBuffer rightstoset) 
	{
		if (actionSpec == null || actionSpec.length() < 2) 
		{
			return false;
		}
		else if (actionSpec.startsWith("="))//all required are currentlyset-->grant
		{//policy (AND) of other rights
			char[] requiredIfSame = actionSpec.substring(1).toCharArray();
			for (char c: requiredIfSame) {
				if (rightstoset.indexOf(""+c) < 0) {
					return false;
				}
			}
			return true;
		}
		else if (actionSpec.startsWith("~"))
		{//grant if at least one of the other rights is not set
			char[] forbiddenIfSame = actionSpec.substring(1).toCharArray();
			for (char c: forbiddenIfSame) {
				if (rightstoset.indexOf(""+c) < 0) {
					return true;
				}
			}
			return false;
		}
		else return false;
	}
	/**
	 * True when any right that implies the given one already occurs in rightsSet.
	 */
	private static boolean rightImplicated(String rightsSet, String right) {
		if (INVRIGHTSIMPLICATIONS.containsKey(right)) {
			for (String impliedby:INVRIGHTSIMPLICATIONS.get(right)) {
				if (rightsSet.indexOf(impliedby)!=-1) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Builds the effective rights in RIGHT_ORDER, adding a right if it is forced on, is unforced
	 * and present in the input, meets its conditional spec, or is implied by a right already
	 * added. Codes not in RIGHT_ORDER are dropped. Passes repeat until one adds nothing, because a
	 * conditional or implied right may come before the right it needs. With a hypothetical spec
	 * "D" = "=E" and input "E", pass 1 adds only E, pass 2 adds D, pass 3 adds nothing, giving
	 * "ED".
	 */
	public static String applyForcedRights(String rights)
	{
		IMProperties forcedstates = getRightsForcedState();
		StringBuffer stb = new StringBuffer(RIGHT_ORDER.length);
		boolean repeat = true;//to go through once at least even with no implicit forcing!
		while (repeat) 
		{
			repeat=false;
			for (int j=0;j < RIGHT_ORDER.length;j++) 
			{
				String forcestate=getRightForcedState(forcedstates,RIGHT_ORDER[j]);
				// Conditional specs and implications are checked against stb, the rights added so
				// far, not against the input string.
				if(FORCEDON.equals(forcestate)||
						(NONFORCED.equals(forcestate)&&rights.indexOf(RIGHT_ORDER[j])!=-1)||
						shouldGrantRight(forcestate, stb)||
						rightImplicated(stb.toString(),RIGHT_ORDER[j])) 
				{
					// Only a newly appended right sets repeat, and rights are never removed, so
					// the loop ends after at most one pass more than the number of rights.
					if (stb.indexOf(RIGHT_ORDER[j])<0) 
					{
						stb.append(RIGHT_ORDER[j]);
						repeat=true;//at least one forced right was newly set-->may need to go back to apply other rights
					}
				}
			}
		}
		return stb.toString();
	}
	/**
	 * Removes every right whose forced state is not empty, whether forced on, off or conditional,
	 * so displays show only the rights a user chose freely.
	 */
	private String hideForcedRights(String rights)
	{
		IMProperties forcedstates = getRightsForcedState();
		for(int j=0;j<RIGHT_ORDER.length;j++) 
		{
			if (getRightForcedState(forcedstates,RIGHT_ORDER[j]).length()>0) {
			rights = rights.replace(RIGHT_ORDER[j],"");
			}
		}
		return rights;
	}
	/**
	 * Resolves forced rights, hides them, then joins the labels of the remaining codes with
	 * newlines; null or an all-hidden result gives "".
	 */
	public String displayLongText(String rights)
	{
		if (rights != null) {
			rights = hideForcedRights(applyForcedRights(rights));
		}
		if(null == rights || rights.length() == 0)
			return "";
		String retVal="";
		for(int j=0;j<rights.length();j++)
		{
			String key = String.valueOf(rights.charAt(j));
			String eval = RIGHTS.getProperty(key );
			if(eval != null) retVal+="\n" + eval;
		}
		// Drops the leading newline that the first appended label brought in.
		if(!"".equals(retVal)) retVal= retVal.substring(1);
		return retVal;
	}
	
	/**
	 * Context -20 gets a plain search filter; every other context gets the select variant.
	 */
	public IMFilter getFilter(int context)
	{
		return context == -20 
			? new IMFilterSearch(context) 
			: new IMFilterSearchSelect(context);
	}
	
	/**
	 * Short display form: resolved rights with forced ones hidden and the support code "@" shown
	 * as "X".
	 */
	public String displayText(String rights)
	{
		return rights==null ? "" : Helper.replace(hideForcedRights(applyForcedRights(rights)), SUPPORT_RIGHT, "X");
	}
	
	public String input(String name,String value,boolean disabled,IMSession session, Properties parms) throws IOException
	{
		
		// The group-editing page builds the tree in group mode.
		boolean isChgroup = session.getDescribingURLString().indexOf("chgroup.jsp") != -1;
		RightsTree rt = new RightsTree(this,isChgroup); 
		// The support right stays selectable only for a session whose own rights contain "@" or
		// "X".
		if((session.regRights.indexOf(SUPPORT_RIGHT)==-1)&&(session.regRights.indexOf("X")==-1))
			rt.removeRight(SUPPORT_RIGHT, true);		
		return rt.toHTML(name,value);
	}
	
	/**
	 * Concatenates every parameter value and ignores the keys; the order follows the Properties
	 * enumeration, which is not sorted.
	 */
	public String convertInput(Properties parms)
	{
		StringBuffer retVal = new StringBuffer();
		for(Enumeration e=parms.propertyNames();e.hasMoreElements();)
		{
			String key = (String) e.nextElement();
				retVal.append(parms.getProperty(key));
		}
		return retVal.toString();
	}
	/**
	 * Every code in RIGHT_ORDER except index 0, which must stay the group-rights code "g" for this
	 * skip to exclude it.
	 */
	public static String fullRight()
	{
		StringBuffer rights = new StringBuffer();
		for (int k=1;k<RIGHT_ORDER.length;k++) //k=1 because we don't take group rights into account
		{
			rights.append(RIGHT_ORDER[k]);
		}
		return rights.toString();
	}

	
	/**
	 * Returns the shared RIGHT_ORDER array itself, so a caller changing it changes the order for
	 * every method here.
	 */
	public String[] enumValues() {return RIGHT_ORDER;}
	
	/** content of the lock for editing rights*/
	public  final static String ADMIN_RIGHT	   = "A";
	/** content of the lock for editing financial information*/
	public  final static String BILLING_RIGHT	   = "B";
	/** content of the lock for running a copy */
	public final static String COPY_RIGHT	   = "C";
	/** content of the lock for deleting exams */
	public final static String DELETE_RIGHT	   = "D";
	/** content of the lock for editing */
	public final static String EDIT_RIGHT	   = "E";
	/** content of the lock for forwarding and exporting data */
	public final static String FORWARD_EXPORT_RIGHT	   = "F";
	/** content of the lock for setting exam status*/
	public final static String SET_STATUS_RIGHT	   = "G";
	/** content of the lock for accessing the online planning */
	public final static String SCHEDULING_RIGHT	   = "H";
	/**  content of the lock for saving lists*/
	public static final String LIST_SAVING_RIGHT    = "I";

	public static final String DICTATE_RIGHT	   = "J";
	public static final String NOTE_RIGHT	   = "K";
	public static final String LOGIN_RIGHT	   = "L";
	public static final String IMPORT_CD   = "M";


	public final static String SCAN_RIGHT	   = "N";
	public final static String OPEN_RIGHT	   = "O";
	public final static String DICOM_PRINT_RIGHT =	"P";
	public final static String CORRECTION_RIGHT	   = "Q";
	public final static String REPORT_RIGHT	   = "R";
	public final static String ARCHIVE_RIGHT	   = "S";
	public final static String TRANSCRIBE_RIGHT	   = "T";
	public final static String DUMP_RIGHT	   = "U";
	
	public static final String BREAK_LOCK_RIGHT	= "1"; //Break exam lock
	public static final String EDIT_OVERLAY_RIGHT	= "2";
	public static final String EDIT_PREFETCH_RIGHT	= "3";//right to prefetch
	public static final String EDIT_MEMORY_RIGHT	= "4";//right to change mem occ. settings
	public static final String EDIT_ADVANCED_RIGHT	= "5";//right to macro, measurement, etc
	
	public static final String SUPPORT_RIGHT	= "@"; //Support
	public static final String VIEW_MODIFY_RIGHT	= "W";
	
	/** right to schedule even if resource is taken*/
	public static final String SCHEDULER_DOUBLE_BOOKING_RIGHT = "b"; 
	/** content of the lock for checking in/out */
	public static final String SCHEDULER_CHECK_IN_OUT_RIGHT = "c";	
	/** content of the lock for deleting orders and patients */
	public static final String SCHEDULER_DELETE_ORDER_PATIENT_RIGHT = "d";
	public static final String SCHEDULER_BILLING_RIGHT		= "e";
	/** content of the lock for use group rights*/
	public static final String USE_GROUP_RIGHTS = "g";
	/** right to create and edit insurers*/
	public static final String SCHEDULER_CREATE_EDIT_INSURER_RIGHT = "i";
	/** see servlet log file*/
	public static final String SEE_LOG_RIGHT = "l";

	/** Right to edit orders */
	public static final String SCHEDULER_CREATE_EDIT_ORDER_RIGHT = "o";
	/** right to create and edit patients */
	public static final String SCHEDULER_CREATE_EDIT_PATIENT_RIGHT = "p";
	/** right to create edit referrers */
	public static final String SCHEDULER_CREATE_EDIT_REFERRER_RIGHT = "r";
	
	/** right to schedule and unschedule */
	public static final String SCHEDULER_SCHEDULE_UNSCHEDULE_RIGHT = "s";
	/** right to cancel */
	public static final String SCHEDULER_CANCEL_RIGHT = "x";
	/** right to see calendar */
	public static final String SCHEDULER_VIEW_CALENDAR_RIGHT = "v";

	
	/** used for right display*/
	static String[] RIGHT_ORDER = new String[]{
			USE_GROUP_RIGHTS,

		ADMIN_RIGHT,
		ARCHIVE_RIGHT,
		BILLING_RIGHT,
		CORRECTION_RIGHT,
		IMPORT_CD,
		SEE_LOG_RIGHT,
		DELETE_RIGHT,
		DICTATE_RIGHT,
		EDIT_RIGHT,
		FORWARD_EXPORT_RIGHT,
		NOTE_RIGHT,
		OPEN_RIGHT,
		REPORT_RIGHT,
		SET_STATUS_RIGHT,
		TRANSCRIBE_RIGHT,
		DICOM_PRINT_RIGHT,
        SCHEDULING_RIGHT,
        VIEW_MODIFY_RIGHT,
		DUMP_RIGHT,
		COPY_RIGHT,
		LIST_SAVING_RIGHT,
		
		BREAK_LOCK_RIGHT,
		EDIT_OVERLAY_RIGHT,
		EDIT_PREFETCH_RIGHT,
		EDIT_MEMORY_RIGHT,
		EDIT_ADVANCED_RIGHT,

		SUPPORT_RIGHT,
		SCAN_RIGHT,
		
		SCHEDULER_CREATE_EDIT_ORDER_RIGHT,
        SCHEDULER_CREATE_EDIT_PATIENT_RIGHT,
        SCHEDULER_DELETE_ORDER_PATIENT_RIGHT,
        SCHEDULER_SCHEDULE_UNSCHEDULE_RIGHT,
        SCHEDULER_DOUBLE_BOOKING_RIGHT,
        SCHEDULER_CHECK_IN_OUT_RIGHT,
        SCHEDULER_CANCEL_RIGHT,
		SCHEDULER_BILLING_RIGHT,
		SCHEDULER_VIEW_CALENDAR_RIGHT,
		SCHEDULER_CREATE_EDIT_REFERRER_RIGHT,
		SCHEDULER_CREATE_EDIT_INSURER_RIGHT

	};
	
	/**
	 * Maps a right to signed license numbers read by getRightsForcedState. It is filled in a later
	 * static block, which must stay after the block that fills RIGHTSDEPENDENCIES because it reads
	 * the "H" entry.
	 */
	private static Map<String,Set<Integer>> LICENSES_NEEDED;
	static {
		LICENSES_NEEDED = new HashMap<String,Set<Integer>>();
		Set<Integer> ls = new HashSet<Integer>();
		ls.add(new Integer(32));
		// All scheduler rights share one set instance holding license 32.
		for (String r: RIGHTSDEPENDENCIES.get("H")) {
			LICENSES_NEEDED.put(r, ls);
		}
		ls = new HashSet<Integer>();
		// 32*16 = 512, needed by report, transcribe, note and dictate.
		ls.add(Integer.valueOf(32*16));
		LICENSES_NEEDED.put(REPORT_RIGHT, ls);
		LICENSES_NEEDED.put(TRANSCRIBE_RIGHT, ls);
		LICENSES_NEEDED.put(NOTE_RIGHT, ls);
		LICENSES_NEEDED.put(DICTATE_RIGHT, ls);
		ls = new HashSet<Integer>();
		// Negative entry: set status is forced off when license 512 is present.
		ls.add(Integer.valueOf(-32*16));
		LICENSES_NEEDED.put(SET_STATUS_RIGHT, ls);
		ls = new HashSet<Integer>();
		// 32*2 = 64, needed by scan.
		ls.add(Integer.valueOf(32*2));
		LICENSES_NEEDED.put(SCAN_RIGHT, ls);
		
	}

	RightsTree createRightsTree(boolean isForGroup)
	{
		return new RightsTree(this,isForGroup);
	}
	/**
	 * Walks up the dependency chain, returning the outermost requirement first and null for a
	 * right with no requirement. For "R": "R" is in T's set and "T" is in the "!g" set, giving
	 * ["!g", "T"].
	 */
	public static Vector<String> getDependentRights(String right)
	{
		for (String r : RIGHTSDEPENDENCIES.keySet()) {
			if (RIGHTSDEPENDENCIES.get(r).contains(right)) {
				Vector<String> ret = getDependentRights(r);
				if (ret==null) ret = new Vector<String>();
				ret.add(r);
				return ret;
			}
		}
		return null;
	}
	/**
	 * Keeps each known right whose whole dependency chain holds in the input set, then adds the
	 * implications of the kept rights. Results are sorted by the TreeSet. For {"g","A"}, "A" needs
	 * "g" absent and is dropped, so no implications are added. For {"A"}, every right A implies is
	 * added with its own warning.
	 */
	public static Set<String> checkRights(Set<String> rights, IMType.FldResult fldResult)
	{
		Set<String> ret = new TreeSet<String>();
		Set<String> futureret = new TreeSet<String>();
		for (String right : rights) {
			// Unknown codes are skipped with a warning instead of failing the whole set.
			if (!RIGHTS.containsKey(right)) {
				fldResult.addWarning("Unrecognized right:"+right);
				continue;
			}
			Vector<String> dep = getDependentRights(right);
			if (dep!=null) {
				boolean cancel = false;
				for (String depr : dep) {
					boolean isTrue = true;
					// A leading "!" flips the test: the named right must be absent.
					if (depr.startsWith("!")) {
						isTrue = false;
						depr=depr.substring(1);
					}
					// Dependencies are tested against the input set, not the kept rights, and
					// every failing link adds its own warning.
					if (isTrue != rights.contains(depr)) {
						cancel=true;
						fldResult.addWarning("Removing "+right+" depending on unset right: "+depr);
					}
				}
				if (cancel) {
					continue;
				}
			}
			// Implications are collected first and merged after the loop; implied rights skip the
			// dependency check.
			Set<String> impli = RIGHTSIMPLICATIONS.get(right);
			if (impli!=null) futureret.addAll(impli);
			ret.add(right);
		}
		for (String right:futureret) {
			// Only rights not already present produce the "Adding implied right" warning.
			if (ret.add(right)) 
				fldResult.addWarning("Adding implied right: "+right);
		}
		return ret;
	}
	
  /**
   * Convert from a string of rights (where each right is a single
   * character) to a set of rights.
   */
  public static Set<String> rightsToSet(String rightsStr) {
    if (rightsStr == null) {
      return null;
    } else {
      // The TreeSet removes duplicate codes and sorts them, so a round trip through setTotRights
      // turns "OAO" into "AO".
      Set<String> rightsSet = new TreeSet<String>();
      for (char c : rightsStr.toCharArray()) {
        rightsSet.add(String.valueOf(c));
      }
      return rightsSet;
    }
  }

  /**
   * Convert from a set of rights to a string of rights (where each right is
   * a single character).
   */
  public static String setTotRights(Set<String> rightsSet) {
    if (rightsSet == null) {
      return null;
    } else {
      StringBuilder rights = new StringBuilder();
      // Appends in the set's iteration order; a TreeSet gives sorted codes, while other sets give
      // their own order.
      for (String rightsStr: rightsSet) {
        rights.append(rightsStr);
      }
      return rights.toString();
    }
  }

	/**
	 * Renders a non-group rights tree for field "URGT" with rights "A@O" and discards the HTML.
	 */
	public static void main(String[] args) {
		new IMTypeur().createRightsTree(false).toHTML("URGT","A@O");
	}
	
}
