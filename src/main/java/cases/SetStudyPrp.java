package cases;

import mellevex.dotcom.Dotcom;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.Collapsible;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.taskd.TaskDuplicate;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Changes a dotcom property of a study on a peer through changestudyprp.jsp.
 *
 *  <br>  With oper=nuke, a 'nosuchstudy' answer from the peer still counts
 *  <br>  as success, and the corresponding child_xx reference is removed.
 *  <br>  With the unlock argument, the local 'r_' lock file of the study is
 *  <br>  removed afterwards and, if dotcom devices are set, local ownership
 *  <br>  is dropped in the storestate.rec file.
 */

public class SetStudyPrp 
    extends IMNetScript
    implements Collapsible 
{
    
    /**
     * <p>getPeer.
     * 
     * @param props Properties
     *
     * @return String
     */
    protected String getPeer(Properties props) {
        return props.getProperty("hostid");
    }


    /**
     *  parseArguments.
     *
     * @param args Array of String arrays
     * @param props Properties
     *
     * @return boolean
     */
    protected boolean parseArguments(String[] args, Properties props) {
        if (args == null)
            return false;

        boolean result = true;

        try {
            /*
             * The arguments that we can handle are:
             *  -s <study>, the study uid
             *  -H <host id>, the peer
             *  -t <timestamp>, the timestamp to pass on
             *  -o <oper>, the operation to perform
             *  -u , to follow with unlock operation (optional)
             */

            GetOpt opt = new GetOpt(args,"s:o:H:t:u");
            String arg = null;


            // An unknown option makes the result false, but the remaining options are still read.
            while(null != (arg = opt.getNextOption()))  {
                if ("s".equals(arg)) {
                    props.setProperty("study", opt.getArgument()); 
                } else if ("o".equals(arg)) {
                    props.setProperty("oper", opt.getArgument());
                } else if ("H".equals(arg)) {
                    props.setProperty("hostid", opt.getArgument());
                } else if ("t".equals(arg)) {
                    props.setProperty("timestamp", opt.getArgument());
                } else if ("u".equals(arg)) {
                    props.setProperty("unlock","true");
                } else {
                    result = false;
                }
            }

            if (0 != opt.getError()) {
                result = false;
            }
        } catch (Throwable e) {
            result = false;
        }

        return result;
    }



    /**
     *  This method runs inside the job
     *
     * @param props Properties
     * @param retry int
     * @param ctx IMScriptContext
     *
     * @return int
     */
    protected int runCommand(Properties props, int retry, IMScriptContext ctx) {
        String uid     = props.getProperty("study");
        String oper    = props.getProperty("oper");
        String hostid  = props.getProperty("hostid");
        boolean unlock = "true".equals(props.getProperty("unlock"));
        String tstamp  = props.getProperty("timestamp");
        
        // -3 is neither -1 nor positive, so getWatsonMessage produces no message for missing
        // arguments.
        if ((uid == null) || (oper == null) || (hostid == null)) {
            Helper.ERRORLOG("SetStudyPrp","Missing arguments: ["+uid+"/"+oper+"/"+hostid+"]");
            return -3;
        }

        StringBuffer sb = new StringBuffer();
        sb.append("study=").append(uid);
        sb.append("&oper=").append(oper);
        if (tstamp != null) {
            // Only the timestamp is URL-encoded; study and oper are appended as given.
            sb.append("&timestamp=").append(Helper.URLEncode(tstamp));
        }


        Properties hdr = null;
        // Without a context, hdr stays null and no job context is sent with the request.
        if (ctx != null) {
            hdr = new Properties();
            ctx.addJobContextTo(hdr);
        }

        // The page starts as "false", so an exception from getHttpPage leaves a value that matches
        // neither success case and is logged as a failure.
        String page = "false";
        try {
            page = Dotcom.getHttpPage(hostid, "/cases/changestudyprp.jsp", sb.toString(),
                                                hdr, /*indirect*/ null);
        } catch (Throwable e) {
            Helper.ERRORLOG("SetStudyPrp",Helper.throwable2String(e));
        }

        boolean success = false;
        
        // The 'nosuchstudy' answer counts as success only for nuke, because the study is already
        // gone from the peer. For any other oper it falls through to the failure branch. Only in
        // this case is the child_<hostid> reference in STUDYDIR removed.
        if (("nosuchstudy".equals(page)) && ("nuke".equals(oper))) {
            Helper.INFOLOG("SetStudyPrp: changestudyprp.jsp returned 'nosuchstudy' for '"+oper+
                  "': removing child_"+hostid+" reference");

            ReferenceCounter.removeReference("STUDYDIR",uid,"child_"+hostid);
            success = true;
        } else if ("true".equals(page)) {
            success = true;
        } else {
            Helper.ERRORLOG("SetStudyPrp","remote operation ["+oper+"] of "+uid+" on "+hostid+" FAILED");
        }

        // The unlock steps run only after the peer reports success. A failed remote call leaves
        // the lock file and the ownership untouched, so a retry starts from the same local state.
        if (success && unlock) {
            /*
             * Remove the local 'r_' lock file of the study.
             */
            File f = new File(IMEnvBase.getEnv("LOCK_VAR")+"/r_"+uid);
            if (f.exists()) {
                f.delete();
            }

            /*
             * If dotcom devices are set, drop local ownership in storestate.rec.
             */
            try {
                StoreState ss = new StoreState(uid);
                ss.load();

                String ddevs[] = ss.getDotcomDevices();
                // Ownership is dropped only when the study has dotcom devices. A null or empty
                // array leaves storestate.rec unchanged.
                if ((ddevs != null)  && (ddevs.length > 0)) {
                    Vector arg = new Vector();
                    arg.add("--owner");
                    arg.add("no");
                    ss.setMode(1);
                    ss.modify(arg);
                }
            } catch (IMException ie) {
                Helper.ERRORLOG("SetStudyPrp","updating storestate.rec file for "+uid+" FAILED");
                // At this point the peer has already applied the change and the lock file is
                // deleted, yet the job still reports failure with 1.
                return 1;
            }
        }

        return (success) ? 0 : 1;
       
    }

    
    /**
     * Prints the operation, the study UID and the peer of the request
     *
     * @param props Properties
     *
     * @return String
     */
    protected String toPrintString(Properties props) {
        String uid     = props.getProperty("study");
        String oper    = props.getProperty("oper");
        String hostid  = props.getProperty("hostid");
        boolean unlock = "true".equals(props.getProperty("unlock"));
        StringBuffer sb = new StringBuffer("Setting dotcom property ("+oper+") of study "+uid+" on "+hostid);
        if (unlock)
            sb.append(" (with unlock)");
        return sb.toString();
    }


    /**
     * <p>getWatsonMessage.</p>
     *  Reports a final failure, and an error on every tenth retry.
     *
     * @param props Properties
     * @param retry int
     * @param status int
     *
     * @return DrWatson
     */
    protected DrWatson getWatsonMessage(Properties props, int retry, int status) {
        String uid      = props.getProperty("study");
        String oper     = props.getProperty("oper");
        String hostid   = props.getProperty("hostid");
        String wid      = props.getProperty("drWatsonId", "setstudyprp."+uid+"."+oper+"."+hostid);
        String wmessage = props.getProperty("drWatsonMessage", "Setting study dotcom property ["+oper+"] on "+hostid+" ("+uid+")");

        if (status == -1) 
            return new DrWatson(wid+".failed",1,0,"FAILED: "+wmessage);

        if (status > 0) {
            // Retry 0 also matches, so reports go out at retries 0, 10, 20 and so on. Each report
            // gets its own id through the retry suffix.
            if ((retry % 10) == 0) {
                return new DrWatson(wid+"."+retry,   1,0,"ERROR: "+wmessage+" [Retry #"+retry+"]");
            }
        }

        return null;
    }


    /**
     * <p>getDisplayName.</p>
     *
     * @param props Properties
     *
     * @return String
     */
    protected String getDisplayName(Properties props) {
        return "Setting dotcom property for study on peer";
    }


    /**
     * <p>getProperty.</p>
     *  Extends basic functionality by means of some new variables.
     *
     * @param key String
     * @param props Properties
     *
     * @return String
     */
    @Override
    protected String getProperty(String key, Properties props) {
        // 1PST and 1PPE resolve to the study and the peer, with fallback text when they are unset.
        if      ("1PST".equals(key))
            return props.getProperty("study","Unknown study");
        else if ("1PPE".equals(key))
            return props.getProperty("hostid","Unknown peer");
        else
            return super.getProperty(key,props);
    }


    /**
     * The resource used for these operations is the System.NET.Devices
     * resource of the intended target of the request.
     * 
     * @param   props   Properties
     * @return  the list of resources
     */
    protected List<String> getResources(Properties props) {
        ArrayList<String> al = new ArrayList<String>();
        String peer = getPeer(props);

        // The resource is keyed on the peer. A missing hostid gives "System.NET.Devices:null".
        al.add("System.NET.Devices:"+peer);
        return al;
    }

    /**
     * Return an implementation specific object that can be checked
     * for equality with another such object, built from study,
     * operation, peer and unlock flag.
     *
     * @param props Properties
     *
     * @return TaskDuplicate
     */
    public TaskDuplicate getDuplicateID(Properties props) {
        String uid      = props.getProperty("study");
        String oper     = props.getProperty("oper");
        String hostid   = props.getProperty("hostid");
        String unlock   = props.getProperty("unlock","false");
        // The unlock flag defaults to "false", so the same request with and without -u gives
        // different ids, e.g. "1.2.3_nuke_peerA_true" and "1.2.3_nuke_peerA_false".
        return new TaskDuplicate(uid+"_"+oper+"_"+hostid+"_"+unlock,0);
    }
}
