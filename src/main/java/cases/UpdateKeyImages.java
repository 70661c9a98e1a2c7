package cases;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Reindexes SRt report objects in chunks, newest first; each run
 * starts a child task for the next chunk.
 */

public class UpdateKeyImages extends IMScript {

    /** Constant <code>CHUNK=1000</code> */
    static final int CHUNK = 1000;

    /**
     *  parseArguments.
     *
     * @param args Array of String arrays
     * @param props Properties
     *
     * @return boolean
     */
    protected boolean parseArguments(String[] args, Properties props) {
        // Null arguments are accepted and mean a first run from the newest objects.
        if (args == null)
            return true;

        boolean result = true;

        try {
            /*
             * The arguments that we can handle are:
             *  -d date
             *  -f fname
             */

            GetOpt opt = new GetOpt(args,"d:f:");
            String arg = null;

            while(null != (arg = opt.getNextOption()))  {
                if ("d".equals(arg)) {
                    props.setProperty("date", opt.getArgument());
                } else if ("f".equals(arg)) {
                    props.setProperty("fname", opt.getArgument());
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

        Syslog log = new Syslog("UpdateKeyImages", 0,IMEnvBase.getEnv("LOG_FACILITY"));

        String date  = props.getProperty("date");
        String fname = props.getProperty("fname");
        // no resume point given: start with the newest objects
        boolean firstrun = (date == null) && (fname == null);

        log.syslog(6,"BEGIN reindexing SRt objects "+ firstrun + " / " + date + " / " + fname);

        StringBuilder sb = new StringBuilder(512);
        sb.append("select STYIUID, FNAME, RCVDATE from ").append(IMEnvBase.getEnv("OBJECTTBL"));
        sb.append(" natural left join ").append(IMEnvBase.getEnv("STUDYTBL"));
        sb.append(" where FNAME like 'SRt%'");
        // Resumes strictly after the last row of the previous chunk in descending order. For
        // example, a chunk ending at ('20200101','SRt9') continues with FNAME<'SRt9' on that date
        // or any earlier date.
        if(!firstrun) {
            // The resume values come from the command line and pass through sqlEncode before going
            // into the SQL text.
            sb.append(" AND (RCVDATE<'").append(Helper.sqlEncode(date)).append("' OR").
               append(" (RCVDATE='").append(Helper.sqlEncode(date)).append("' AND FNAME<'").append(Helper.sqlEncode(fname)).append("')").append(")");
        }
        // This ordering must match the comparison in the resume clause; otherwise rows are skipped
        // or repeated between chunks.
        sb.append(" order by RCVDATE desc, FNAME desc limit ").append(CHUNK);

        log.syslog(7,"Query: [" + sb + "]");

        String lastfname = null;
        String lastrcvdate = null;
        boolean nonempty = false;
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sb.toString())) {
            ResultSet rs = ps.executeQuery();
            while(rs.next()) {
                nonempty = true;
                String styiuid = rs.getString("STYIUID");
                String sfname = rs.getString("FNAME");
                // Rows lacking a study uid or file name are skipped but still mark the chunk as
                // nonempty.
                if (styiuid == null || sfname == null) {
                    continue;
                }
                log.syslog(6,"Reindexing " + styiuid + "/" + sfname);

                StudyToolbox.startStorescpRegTask(ctx,styiuid,sfname,"DELTA_STORESCP_REG_KEYIMAGES", StudyToolbox.ReindexMode.OPT_DATABASE);
                lastfname = sfname;
                // The resume point is the last row read, which is the oldest in this chunk.
                lastrcvdate = rs.getString("RCVDATE");
            }
        } catch(SQLException sqe) {
            Helper.ERRORLOG("UpdateKeyImages",Helper.throwable2String(sqe));
            return 1;
        }

        // Any nonempty chunk that ends on a receive date starts another task, so a short last chunk
        // is followed by one more run that finds nothing and ends the chain. Rows without a study
        // row have no receive date and come last, where no resume clause reaches them: a chunk
        // that ends on one ends the chain.
        if(nonempty && lastrcvdate != null) {
            log.syslog(6,"Start task for next chunk ('" + lastrcvdate + "', '" + lastfname + "')");
            StringBuilder args = new StringBuilder(256);
            args.append(Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")));
            args.append(".UpdateKeyImages ");
            // The values are quoted so they stay single arguments for -f and -d in the child task.
            args.append("-f \"").append(lastfname).append("\" -d \"").append(lastrcvdate).append("\"");
            ctx.createChildTask("UPDATE_KEY_IMAGES",args.toString(),"class");
        }
        else {
            log.syslog(6, "END reindexing SRt objects");
        }
        return 0;
    }


    /**
     * <p>getDisplayName.</p>
     *
     * @param props Properties
     *
     * @return String
     */
    protected String getDisplayName(Properties props) {
        return "Reindexes report files to fill the # Key Images field";
    }


    /**
     * <p>getResources.</p>
     *  The resource used for these operations is the System.DB resource.
     *
     * @param props Properties
     *
     * @return a {@link java.util.List} object.
     */
    protected List<String> getResources(Properties props) {
        ArrayList<String> al = new ArrayList<String>();
        al.add("System.DB");
        return al;
    }

}
