/*
 * A command-line tool that uploads one file to a server as a multipart HTTP request and reports
 * the result through its exit status. Arguments are host, study UID, file path and type. The
 * optional arguments are a "true" PDF flag, a save name, a series ID and an order number. A
 * "study" type posts to the DICOM upload page with an optional series. Any other type posts to the
 * scheduler upload page as an order, identified by the study UID for "PACSorder" or by the order
 * number otherwise. The upload counts as successful only when the trimmed response starts with
 * "FILE:".
 */
package mellevex.autotest;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.HttpSettings;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;

import java.io.File;

public class UploadAttachmentInPACS
{

    // constants related to return value

    public static final int RETVAL_OK = 0;
    /**
     * Returned as the process exit status through System.exit. Zero means the upload succeeded.
     */
    public static final int RETVAL_NOT_ENOUGH_PARAMETER = 1;
    public static final int RETVAL_FILE_NOT_EXISTS = 2;
    public static final int RETVAL_UPLOAD_FAILED = 3;
    public static final int RETVAL_NO_SONR = 4;


    // type of attachement
    public static final String TYPE_STUDY = "study";
    /**
     * Any type that is neither "study" nor "PACSorder" is handled as a scheduler order, so it
     * needs the order-number argument.
     */
    public static final String TYPE_PACSORDER = "PACSorder";
    public static final String TYPE_SCHEDULERORDER = "Schorder";


    public static void main(String [] argv)
    {
        Helper.DEBUG("UploadAttachmentInPACS " +
                     "---------------------------------------   Runs  ----------------------------------------");

        String host = null;
        int retVal = RETVAL_OK;
        String protocol = "http";

        // argument
        String studyIUID = null;
        String filePath = null;
        String type = null;
        String saveName = null;
        boolean pdf = false;
        String seriesId = null;
        String sonr = null;

        // at least 4 parameters needed
        if ((argv == null) || (argv.length < 4)) System.exit(RETVAL_NOT_ENOUGH_PARAMETER);

        if (argv[0] != null) host = argv[0];
        else System.exit(RETVAL_NOT_ENOUGH_PARAMETER);

        if (argv[1] != null) studyIUID = argv[1];
        else System.exit(RETVAL_NOT_ENOUGH_PARAMETER);

        if (argv[2] != null) filePath = argv[2];
        else System.exit(RETVAL_NOT_ENOUGH_PARAMETER);

        if (argv[3] != null)
        {
            type = argv[3];
        }
        else
        {
            System.exit(RETVAL_NOT_ENOUGH_PARAMETER);
        }

        // Optional arguments are positional. A later one can only be given if every earlier one is
        // also given, for example with a placeholder PDF value other than "true".
        if ((argv.length >=5) && ("true".equals(argv[4])))
            pdf = true;

        if (argv.length >=6)
            saveName = argv[5];

        if (argv.length >=7)
            seriesId = argv[6];

        if (argv.length >=8)
            sonr = argv[7];

        // Every type other than "study" keeps the scheduler page.
        String urlpage = "/scheduler/upload.jsp";
        if (TYPE_STUDY.equals(type))
        {
            urlpage = "/cases/uploadDicom.jsp";
        }

        // new multipartRequest
        MultipartRequest multipart = new MultipartRequest();

        // using filePath to find the file
        if ((filePath != null) && (new File(filePath).exists()))
        {
            multipart.addParam("userfile", filePath, 1) ;
        }
        else
        {
            Helper.DEBUG("upload file not exists:" + filePath);
            System.exit(RETVAL_FILE_NOT_EXISTS);
        }

        multipart.addParam("numpages","1",0);
        multipart.addParam("cStudyIUID", studyIUID, 0);

        if (pdf) multipart.addParam("cPDF", "true", 0);

        if (TYPE_STUDY.equals(type))
        {
            if (seriesId != null) multipart.addParam("cSeriesID", seriesId, 0);
        }
        else
        {
            multipart.addParam("PACSorder", "true", 0);
            multipart.addParam("type", "order", 0);
            // A missing save name is only logged, and the order upload still goes ahead without
            // it.
            if (saveName != null)
            {
                multipart.addParam("savename", saveName, 0);
            }
            else
            {
                Helper.DEBUG("PROBLEM: savename is null!");
            }

            multipart.addParam("cDocType", "Exam", 0);

            if (TYPE_PACSORDER.equals(type))
            {
                multipart.addParam("id", studyIUID, 0);
                multipart.addParam("isUID", "true", 0);
            }

            else
            {
                // A scheduler order has no other identifier, so a missing order number stops the
                // process with code 4 before any request.
                if (sonr != null)
                {
                    multipart.addParam("id", sonr, 0);
                }
                else
                {
                    Helper.DEBUG("No SONR given for an Schorder");
                    System.exit(RETVAL_NO_SONR);
                }
            }
        }
        Helper.DEBUG("Upload called, page:" + urlpage);

        // call the url
        String returnBuffer = Dotcom.getMultipartURL(new HttpSettings(protocol, host, -1), urlpage,
                              multipart, null, null);

        Helper.DEBUG("Upload result:" + returnBuffer);
        // A null response and a response not starting with "FILE:" both give code 3. Otherwise
        // retVal keeps 0.
        if (returnBuffer == null)
        {
            retVal = RETVAL_UPLOAD_FAILED;
        }
        else if (!returnBuffer.trim().startsWith("FILE:"))
        {
            retVal = RETVAL_UPLOAD_FAILED;
        }

        System.exit(retVal);
    }
}
