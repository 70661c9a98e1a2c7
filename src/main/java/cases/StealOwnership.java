package cases;

import mellevex.dotcom.Dotcom;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.taskd.Collapsible;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.taskd.TaskDuplicate;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Takes over the ownership of a study from its owner device.
 * The storestate.rec file is modified locally and the ownership is
 * passed over HTTP; if the remote side does not report success, the
 * storestate.rec file is restored. All locks are released before returning.
 */
public class StealOwnership extends IMNetScript implements Collapsible {

    /**
     * <p>getPeer.</p>
     *
     * @param props Properties
     *
     * @return String
     */
    protected String getPeer(Properties props) {
        String uid = props.getProperty("study");
        if(uid == null)
            return null;
        StoreState ss = new StoreState(uid);
        try {
            ss.load();
        } catch(IMException ie) {
            Helper.ERRORLOG("StealOwnership","Error loading storestate.rec for "+uid);
        }

        String od = ss.getAttribute("OwnerDevice");

        // The string "NULL" is treated like a missing attribute: there is no owner device.
        if((od == null) || ("NULL".equals(od)))
            return null;

        return od;
    }


    /**
     * <p>parseArguments.</p>
     *
     * @param args Array of String arrays
     * @param props Properties
     *
     * @return boolean
     */
    protected boolean parseArguments(String args[], Properties props) {
        if(args == null)  
            return false;
        boolean result = true;

        try {
            GetOpt opt = new GetOpt(args,"s:");
            String arg = null;

            while(null != (arg = opt.getNextOption())) 
                if("s".equals(arg))         props.setProperty("study",opt.getArgument()); 
                else result = false;

            if(0 != opt.getError())
                result = false;
        } catch (Throwable tt) {
            result = false;
        }

        return result;
    }


    /**
     * <p>runCommand.</p>
     *
     * @param props Properties
     * @param retry int
     * @param ctx IMScriptContext
     *
     * @return int
     */
    protected int runCommand(Properties props, int retry, IMScriptContext ctx) {
        String uid  = props.getProperty("study");

        // -1 is reported by getWatsonMessage as a final failure.
        if(uid == null)
            return -1;

        StoreState ss = new StoreState(uid);
        try {
            ss.load();
        } catch(IMException ie) {
            Syslog.debugLog("StealOwnership","Error loading storestate.rec for "+uid);
            return 1;
        }

        // If we're already owner nothing to do..
        if("yes".equals(ss.getAttribute("StudyOwner"))) {
            // Returns before any lock is taken, so an owner study costs only one read of
            // storestate.rec.
            return 0;
        }

        String od = ss.getAttribute("OwnerDevice");
        
        if((od == null) || ("NULL".equals(od))) {
            // Without an owner device there is nothing to steal, so this counts as success.
            return 0;
        }

        IMSession session = new IMSession("#SYSTEM#","System",null);
        // The session id is "01" followed by the current millis and a counter, so each call gets a
        // fresh value.
        session.COOKIE.setProperty("sessionid","01"+System.currentTimeMillis()+Helper.getCounter());
        IMLock lm = null;

        
        /*
         * Steal Ownership properties in a StoreState.
         *  We must really have the IMLock on the STUDYDIR
         *  to prevent interference from other processes.
         */

        lm = IMLock.createLocalStudyLock(uid, session, "stealownership."+Helper.getCounter());
        // From here on, every return path calls lm.unlock(), after ss.unlock() once the storestate
        // lock is held.
        lm.breakLock();
        
        try {
            // When the storestate file is held elsewhere, the study lock is released and 1 lets
            // the job retry.
            if(!ss.lock()) {
                Helper.ERRORLOG("StealOwnership","Storestate file of "+uid+" is locked");
                lm.unlock();
		        return 1;
            }
        } catch (Throwable tt) {
            Helper.ERRORLOG("StealOwnership","Storestate file of "+uid+" could not be locked: "+Helper.throwable2String(tt));
            lm.unlock();
		    return 1;
        }

        try {
                // The backup must exist before modify, so that restore can bring back the
                // pre-steal state when the peer does not confirm.
                ss.backup();
        } catch(IMException ie) {
                Helper.ERRORLOG("StealOwnership","Storestate file of "+uid+" could not be backed up: "+Helper.throwable2String(ie));
                ss.unlock();
                lm.unlock();
                return 1;
        }

        Vector modargs = new Vector();
        // The previous owner device is passed with --setstaged in the same modify call that sets
        // ownership.
        modargs.add("--setstaged");
        modargs.add(od);
        modargs.add("--owner");
        modargs.add("yes");

        try {
                ss.modify(modargs);
        } catch(IMException ie) {
                Helper.ERRORLOG("StealOwnership","Storestate file of "+uid+" could not be modified: "+Helper.throwable2String(ie));
                ss.unlock();
                lm.unlock();
                return 1;
        }


        /*
         * Generate parameters for http request.
         */

        StringBuffer parms = new StringBuffer();
        parms.append("study=").append(uid);
        parms.append("&oper=passownership");


        /*
         * Do HTTP request.
         */

        Properties jobCtx = null;
        if (ctx != null) {
            jobCtx = new Properties();
            ctx.addJobContextTo(jobCtx);
        }

        String page = "false";
        try {
            page = Dotcom.getHttpPage(od,"/cases/changestudyprp.jsp",parms.toString(), jobCtx, /*indirect*/ null);
        } catch(Exception ioe) {
            Helper.ERRORLOG("StealOwnership",Helper.throwable2String(ioe));
        }

        /*
         * Undo Steal Ownership properties in a StoreState
         *  if the remote side did NOT report success.
         */
        if(!"true".equals(page)) {
            Helper.ERRORLOG("StealOwnership","Stealing ownership for study "+uid+" from "+od+" failed ["+page+"]");
            // The file is restored while both locks are still held, so no other process sees the
            // modified ownership.
            ss.restore();
            ss.unlock();
            lm.unlock();
            return 1;
        }

        Helper.INFOLOG("Ownership was stolen for study "+uid+" from "+od);
        ss.unlock(); 
        lm.unlock();
        return 0;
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
        if("1PST".equals(key))
            return (props.getProperty("study","Unknown study"));

        return super.getProperty(key,props);
    }


    /**
     * <p>getDisplayName.</p>
     *
     * @param props Properties
     *
     * @return String
     */
    protected String getDisplayName(Properties props) {
        return "Steal study ownership from study owner";
    }


    /**
     * <p>getResources.</p>
     *
     * @param props Properties
     *
     * @return a {@link java.util.List} object.
     */
    protected List<String> getResources(Properties props) {
        String peer         = getPeer(props);
        ArrayList<String> al = new ArrayList<String>();

        // Without an owner device the task uses the "System" resource. getPeer reads
        // storestate.rec again on every call.
        al.add((peer == null) ? "System" : "System.NET.Devices:"+peer);
        return al;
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
        String uid = props.getProperty("study");
        String wid = props.getProperty("drWatsonId", "stealownership."+uid);
        String msg = props.getProperty("drWatsonMessage",  "Ownership for "+uid+" cannot be stolen from study owner device [" + getPeer(props) + "]");

        if(status == -1) 
            return (new DrWatson(wid+".failed",1,0,"FAILED: "+msg));

        if(status > 0)
            if((retry % 10) == 0)
                return (new DrWatson(wid+"."+retry,   1,0,"ERROR: "+msg+" [Retry #"+retry+"]"));

        return null;
    }



    /**
     * <p>toPrintString.</p>
     *
     * @param props Properties
     *
     * @return String
     */
    protected String toPrintString(Properties props) {
        String uid = props.getProperty("study");
        return ("Steal ownership of study "+uid+" from study owner device");
    }


    /**
     * Return an implementation specific object that can be checked
     * for equality with another such object, built from the study.
     *
     * @param props Properties
     *
     * @return TaskDuplicate
     */
    public TaskDuplicate getDuplicateID(Properties props) {
        String uid = props.getProperty("study");
        // Duplicates are keyed on the study alone.
        return new TaskDuplicate("StealOwnership_"+uid, 0);
    }

}
