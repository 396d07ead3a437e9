/*
 * Bridges a Cordova app's JavaScript to Google Drive. execute sends each action name to a private
 * method, which reads its string arguments from the JSONArray, starts an asynchronous task on the
 * shared DriveServiceHelper and answers the CallbackContext from that task's success or failure
 * listener. The helper is built from a signed-in Google account: the remembered one in initialize
 * or signIn, or the one the account chooser returns in onActivityResult. signOut and a failed
 * sign-in clear it. Every Drive action except fileList calls the helper without a null check, so a
 * sign-in must have produced one first.
 */
package com.b2i.googledrive;

import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.ammarptn.gdriverest.DriveServiceHelper;
import com.ammarptn.gdriverest.GoogleDriveFileHolder;
import com.b2i.fileutil.CharsetDetector;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//=============================================================================
// GoogleDrivePlugin class
public class GoogleDrive extends CordovaPlugin
{
    //---------------------------------------------------------------------
    // Constants
    //---------------------------------------------------------------------

    private static final String TAG = "GoogleDrivePlugin";

    /**
     * Error text for an action name that execute does not recognise; the Drive actions report
     * their own fixed strings instead.
     */
    private static final String PLUGIN_ERROR = "GoogleDrivePlugin Error";

    //---------------------------------------------------------------------
    // Members
    //---------------------------------------------------------------------

    // server-related stuff
    public DriveServiceHelper mDriveServiceHelper = null;
    /**
     * Drive client the helper wraps. It is set together with the helper in initialize and
     * onActivityResult, and cleared with it in signOut and on a failed sign-in. A signIn with a
     * remembered account rebuilds only the helper and leaves this field as it was.
     */
    private Drive mDriveService = null;
    // The callback of a signIn that waits for Google's account chooser; answered in onActivityResult.
    private CallbackContext mSignInCallbackContext = null;

    /**
     * Maps a file name to the extension key used by listings and by mimeTypeOf, matching the
     * name's ending without regard to case: "Plan.DXF" gives "dxf" and "photo.JPG" gives "jpg".
     * Any other name gives the empty string, which fileList treats as unsupported and skips. That
     * includes "photo.jpeg" and a bare "pdf", which has no dot.
     */
    public String supportedMimeType(String sMime)
    {
      if (sMime.toLowerCase().endsWith(".dxf")) {return "dxf";}
      if (sMime.toLowerCase().endsWith(".png")) {return "png";}
      if (sMime.toLowerCase().endsWith(".jpg")) {return "jpg";}
      if (sMime.toLowerCase().endsWith(".pdf")) {return "pdf";}
      return "";
    }

    /**
     * The MIME type a new file gets from its name's extension key: "drawing.pdf" is created as
     * "application/pdf", images as "image/png" or "image/jpeg", any other name as
     * "application/octet-stream".
     */
    private String mimeTypeOf(String fileName)
    {
      String fileType = supportedMimeType(fileName);
      // Example: "scan.dxf" gives key "dxf" and so "application/dxf", while "photo.jpg" gives
      // "jpg", which the replace turns into "image/jpeg".
      return fileType.equals("png") || fileType.equals("jpg") ? "image/" + fileType.replace("jpg", "jpeg")
              : "application/" + (fileType.length() > 0 ? fileType : "octet-stream");
    }

    //---------------------------------------------------------------------
    // Override methods
    //---------------------------------------------------------------------

    /**
     * Called after plugin construction and fields have been initialized.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView)
    {
        super.initialize(cordova, webView);

        // check if user is already signed in
        GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(cordova.getActivity().getApplicationContext());
        // An account remembered from an earlier session lets Drive actions work after an app
        // restart without calling signIn again. With no account both fields stay null until a
        // sign-in completes.
        if (googleAccount != null)
        {
            // if true, create drive service & helper now
            mDriveService = DriveServiceHelper.getGoogleDriveService(cordova.getActivity().getApplicationContext(), googleAccount, "Android-Client_Free");
            // If no Drive client could be built the helper stays null, and fileList then answers
            // ListFolderError.
            if (mDriveService != null)
                mDriveServiceHelper = new DriveServiceHelper(mDriveService);
        }

        Log.i(TAG, "Plugin initialized");
    }

    /**
     * Executes the request.
     * @param action the action to execute.
     * @param args the exec() arguments.
     * @param callbackContext the callback context used when calling back into JavaScript.
     * @return whether the action was valid.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        Log.v(TAG, "execute method starting");

        // Each branch only starts work: the Drive methods answer the callback later from task
        // listeners, so returning true does not mean the action has finished. A JSONException from
        // reading a missing argument is thrown out of execute rather than passed to the callback.
        if (action.equals("signIn")) {
            signIn(callbackContext);
        }
        else if (action.equals("signOut")) {
            signOut(callbackContext);
        }
        else if (action.equals("folderId")) {
            folderId(args, callbackContext);
        }
        else if (action.equals("fileId")) {
            fileId(args, callbackContext);
        }
        else if (action.equals("fileList")) {
            fileList(args, callbackContext);
        }
        else if (action.equals("read")) {
            read(args, callbackContext);
        }
        else if (action.equals("readBytes")) {
            readBytes(args, callbackContext);
        }
        else if (action.equals("write")) {
            write(args, callbackContext);
        }
        else if (action.equals("writeBytes")) {
            writeBytes(args, callbackContext);
        }
        else if (action.equals("createFolder")) {
            createFolder(args, callbackContext);
        }
        else if (action.equals("delete")) {
            delete(args, callbackContext);
        }
        else if (action.equals("rename")) {
            rename(args, callbackContext);
        }
        else {
            // Unknown actions are answered with PLUGIN_ERROR yet still return true, so the caller
            // gets this error instead of the invalid-action result that returning false would
            // produce.
            callbackContext.error(PLUGIN_ERROR);
            return true;
        }

        return true;
    }

    /**
     * Called when an activity you launched exits, giving you the requestCode
     * you started it with, the resultCode it returned, and any additional data from it.
     *
     * @param requestCode The request code originally supplied to startActivityForResult(),
     *                    allowing you to identify who this result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results for request code 100 are handled. A null Intent, as when the chooser is
        // dismissed, leaves the current service and helper untouched and fails the waiting signIn.
        if (requestCode == 100 && data != null)
        {
            // The task turns the chooser's result into an account. Its listeners run when it
            // completes, after onActivityResult has already returned.
            GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>()
                {
                    @Override
                    public void onSuccess(GoogleSignInAccount googleAccount)
                    {
                        // if true, create drive service & helper now
                        mDriveService = DriveServiceHelper.getGoogleDriveService(cordova.getActivity().getApplicationContext(), googleAccount, "Android-Client_Free");
                        // A null client leaves any earlier helper in place, and the waiting signIn
                        // is still answered with success.
                        if (mDriveService != null)
                            mDriveServiceHelper = new DriveServiceHelper(mDriveService);
                        // The null check covers a result for code 100 arriving when this instance
                        // never stored a signIn callback.
                        if (mSignInCallbackContext != null) mSignInCallbackContext.success("123456789");
                    }
                })
                .addOnFailureListener(new OnFailureListener()
                {
                    @Override
                    public void onFailure(Exception exception)
                    {
                        // A failed sign-in drops both the helper and the client, even ones built
                        // from an earlier account, so later Drive actions need a new successful
                        // sign-in.
                        mDriveServiceHelper = null;
                        mDriveService = null;
                        Log.e(TAG, "Unable to sign in.", exception);
                        if (mSignInCallbackContext != null) mSignInCallbackContext.error("SignInError");
                    }
                });
        }
        else if (requestCode == 100 && mSignInCallbackContext != null)
            mSignInCallbackContext.error("SignInError");
    }


    //---------------------------------------------------------------------
    // Methods
    //---------------------------------------------------------------------

    private void signIn(final CallbackContext callbackContext) {
        // A remembered account skips the chooser entirely. Only when there is none is the callback
        // stored and answered later from onActivityResult.
        GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(cordova.getActivity().getApplicationContext());

        if (googleAccount == null)
        {
            // configure sign-in to request the user's ID, email address, and basic
            // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
            Scope requiredScope = new Scope("https://www.googleapis.com/auth/drive");
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestScopes(requiredScope)
                    .build();


            // build a GoogleSignInClient with the options specified by gso
            GoogleSignInClient signInClient = GoogleSignIn.getClient(cordova.getActivity().getApplicationContext(), gso);
            Intent intent = signInClient.getSignInIntent();
            // Request code 100 must match the check in onActivityResult, or the sign-in result is
            // ignored.
            // The caller hears of the sign-in only when the chooser has returned.
            mSignInCallbackContext = callbackContext;
            // Passing this plugin as the command routes the chooser's result back to its own
            // onActivityResult.
            cordova.startActivityForResult(this,intent, 100);
            // Returning here keeps the success call below from answering the callback before the
            // user has picked an account.
            return;
        }
        else
        {
            // if login is valid, then create service helper
            mDriveServiceHelper = new DriveServiceHelper(DriveServiceHelper.getGoogleDriveService(cordova.getActivity().getApplicationContext(), googleAccount, "Android-Client_Free"));
        }
        // With a remembered account success is sent at once; on a first sign-in onActivityResult
        // sends the same fixed string once the helper is set.
        callbackContext.success("123456789");
    }

    /**
     * Builds the client with the same options as signIn, requesting email and the Drive scope,
     * then signs out and revokes the app's access.
     */
    private void signOut(CallbackContext callbackContext) {
        Scope requiredScope = new Scope("https://www.googleapis.com/auth/drive");
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(requiredScope)
                .build();
        // build a GoogleSignInClient with the options specified by gso
        GoogleSignInClient signInClient = GoogleSignIn.getClient(cordova.getActivity().getApplicationContext(), gso);
        // The tasks returned by signOut and revokeAccess are not awaited. Success is sent and the
        // fields are cleared before either task completes, and a failure of either never reaches
        // the caller.
        signInClient.signOut();
        signInClient.revokeAccess();
        // Clearing both fields makes fileList answer ListFolderError until a new sign-in builds a
        // helper.
        mDriveService = null;
        mDriveServiceHelper = null;
        callbackContext.success();
    }

    /**
     * Looks up the id of the folder named args[1] among the entries that queryFiles returns for
     * folder id args[0].
     */
    private void folderId(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        String folderID = args.getString(0);
        final String inputFolderName = args.getString(1);

        // Unlike fileList, an empty folder id is passed on unchanged rather than turned into null.
        mDriveServiceHelper.queryFiles(folderID)
                .addOnSuccessListener(new OnSuccessListener<List<GoogleDriveFileHolder>>() {
                    @Override
                    public void onSuccess(List<GoogleDriveFileHolder> gDriveFileList) {
                        int inputIndex = -1;

                        // search position of target folder with name
                        for(int j=0; j<gDriveFileList.size(); j++)
                        {
                            // Only entries with the Drive folder MIME type count, and the name
                            // must match exactly, including letter case. When names are
                            // duplicated, the first one in list order wins.
                            if ((gDriveFileList.get(j).getMimeType().equals("application/vnd.google-apps.folder"))
                                &&
                                (gDriveFileList.get(j).getName().equals(inputFolderName)))
                            {
                                inputIndex = j;
                                break;
                            }
                        }

                        if (inputIndex >= 0)
                        {
                            callbackContext.success(gDriveFileList.get(inputIndex).getId());
                        }
                        else
                        {
                            // A missing folder is still a success carrying "00", so callers must
                            // test the value rather than rely on the error callback.
                            callbackContext.success("00");
                        }

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        Log.d(TAG, "onError: " + exception.toString());
                        // Every query failure is logged and answered with the same fixed error
                        // string, so the caller cannot tell a network failure from a bad folder
                        // id.
                        callbackContext.error("bcvbc");
                    }
                });
    }

    /**
     * Same lookup as folderId, but for a non-folder entry named args[1] in folder args[0].
     */
    private void fileId(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        String folderID = args.getString(0);
        final String inputFileName = args.getString(1);

        mDriveServiceHelper.queryFiles(folderID)
                .addOnSuccessListener(new OnSuccessListener<List<GoogleDriveFileHolder>>() {
                    @Override
                    public void onSuccess(List<GoogleDriveFileHolder> gDriveFileList) {
                        int inputIndex = -1;

                        // search position of file with name
                        for(int j=0; j<gDriveFileList.size(); j++)
                        {
                            // The negated folder test accepts every non-folder MIME type, so any
                            // regular file with the exact name matches, whatever its extension.
                            if ((!gDriveFileList.get(j).getMimeType().equals("application/vnd.google-apps.folder"))
                                &&
                                (gDriveFileList.get(j).getName().equals(inputFileName)))
                            {
                                inputIndex = j;
                                break;
                            }
                        }

                        if (inputIndex >= 0)
                        {
                            callbackContext.success(gDriveFileList.get(inputIndex).getId());
                        }
                        else
                        {
                            // As in folderId, "00" means not found. Its length is below 3, so
                            // passing it to write or writeBytes as the file id creates a new file
                            // instead of overwriting one.
                            callbackContext.success("00");
                        }

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        Log.d(TAG, "onError: " + exception.toString());
                        callbackContext.error("bcvbc");
                    }
                });
    }

    /**
     * Builds the JSON listing a file browser shows for one Drive folder. args[1] is the display
     * path, copied into every entry.
     */
    private void fileList(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        String folderID = args.getString(0);
        final String fullPath = args.getString(1);
        // An empty id becomes null before it reaches queryFiles, so the caller can ask for a
        // listing without supplying an id.
        if (folderID.length() == 0) folderID = null;

        // This is the only Drive action that checks the helper first; without a helper it answers
        // ListFolderError at once.
        if (mDriveServiceHelper != null)
        {
            mDriveServiceHelper.queryFiles(folderID)
                    .addOnSuccessListener(new OnSuccessListener<List<GoogleDriveFileHolder>>()
                    {
                        @Override
                        public void onSuccess(List<GoogleDriveFileHolder> gDriveFileList)
                        {
                            // Gson serialises the whole raw list, so a large folder produces a
                            // long debug log line.
                            Log.d(TAG, "onSuccess: " + new Gson().toJson(gDriveFileList));

                            // Any exception while building entries abandons the whole listing and
                            // answers ListFolderError instead of returning a partial array.
                            // Examples are a JSONException, or a file whose modified time is null,
                            // which makes getValue throw.
                            try
                            {
                                JSONArray retArray = new JSONArray();

                                // add empty root folder
                                JSONObject o = new JSONObject();
                                // Index 0 always holds this placeholder with empty fields. Real
                                // entries start at index 1, or at index 2 when the ".." entry
                                // follows.
                                o.put("fullPath", "");
                                o.put("folderCommand", "");
                                o.put("serviceID", "");
                                retArray.put(o);

                                // add bracket for top folder
                                if (fullPath.length() > 0)
                                {
                                    JSONObject obracket = new JSONObject();
                                    // The ".." entry is added only when fullPath is non-empty. Its
                                    // fileID holds the current display path, not a Drive id.
                                    obracket.put("fullPath", "..");
                                    obracket.put("name", "..");
                                    obracket.put("folderType", 10);
                                    obracket.put("folderPath", fullPath);
                                    obracket.put("fileID", fullPath);
                                    obracket.put("size", 0);
                                    obracket.put("modified", "");
                                    obracket.put("isFolder", true);
                                    obracket.put("icon", "folder");

                                    retArray.put(obracket);
                                }

                                // fill in JSON array with folder items
                                List<JSONObject> orderedFolder = new ArrayList<JSONObject>();
                                // Folders and files go into separate lists that are sorted apart,
                                // so every folder comes before every file. Example: folders "Zeta"
                                // and "alpha" and files "b.pdf", "A.png" and "notes.txt" under
                                // fullPath "docs" give placeholder, "..", "alpha", "Zeta",
                                // "A.png", "b.pdf"; "notes.txt" is dropped.
                                for(int j=0; j<gDriveFileList.size(); j++)
                                {
                                    if (gDriveFileList.get(j).getMimeType().equals("application/vnd.google-apps.folder"))
                                    {
                                        JSONObject obj = new JSONObject();

                                        // Each entry carries the listed folder's path, not its
                                        // own, in fullPath and folderPath. No folder or file entry
                                        // carries a Drive id, so the caller can get one by name
                                        // through folderId or fileId.
                                        obj.put("fullPath", fullPath);
                                        obj.put("name", gDriveFileList.get(j).getName());
                                        obj.put("folderType", 10);
                                        obj.put("folderPath", fullPath);
                                        obj.put("size", 0);
                                        obj.put("modified", "");
                                        obj.put("isFolder", true);
                                        obj.put("icon", "folder");

                                        orderedFolder.add(obj);
                                    }
                                }
                                // order folder list
                                Collections.sort(orderedFolder,new Comparator<JSONObject>() {
                                    private static final String KEY_NAME = "name";
                                    @Override
                                    public int compare(JSONObject lhs, JSONObject rhs) {
                                        String slhs = "";
                                        String srhs = "";
                                        // Every entry has a name, so the empty-string fallback
                                        // only satisfies the checked JSONException that get
                                        // declares.
                                        try {slhs = (String) lhs.get(KEY_NAME);srhs = (String) rhs.get(KEY_NAME);} catch (JSONException en){}
                                        return slhs.toLowerCase().compareTo(srhs.toLowerCase());
                                    }
                                });
                                // add folder list to JSON array
                                for(int l=0; l<orderedFolder.size(); l++)
                                    retArray.put(orderedFolder.get(l));

                                // add files to JSON array
                                List<JSONObject> orderedFiles = new ArrayList<JSONObject>();
                                for(int j=0; j<gDriveFileList.size(); j++)
                                {
                                    if (!gDriveFileList.get(j).getMimeType().equals("application/vnd.google-apps.folder"))
                                    {
                                        // Files without a supported extension get no entry at all.
                                        // A folder holding only text files therefore lists as just
                                        // the placeholder and, below the top level, the ".."
                                        // entry.
                                        String fileType = supportedMimeType(gDriveFileList.get(j).getName());
                                        if (fileType.length() > 0) {
                                            DateTime datetime = gDriveFileList.get(j).getModifiedTime();
                                            // getTimeZoneShift is in minutes, so a shift of 60
                                            // adds 3,600,000 ms to the UTC value. The Calendar,
                                            // which uses the device's default time zone, then
                                            // splits that value into fields.
                                            Date d = new Date(datetime.getValue() + datetime.getTimeZoneShift() * 60000L);

                                            Calendar cal = Calendar.getInstance();        // create a calendar
                                            cal.setTime(d);
                                            int dayPH = cal.get(Calendar.DAY_OF_MONTH);
                                            int monthPH = cal.get(Calendar.MONTH);
                                            int yearPH = cal.get(Calendar.YEAR);
                                            // Calendar.HOUR_OF_DAY is the 24-hour field (0 to 23),
                                            // so 14:07 gives hour 14 and minute 7.
                                            int hourPH = cal.get(Calendar.HOUR_OF_DAY);
                                            int minutePH = cal.get(Calendar.MINUTE);

                                            JSONObject obj = new JSONObject();

                                            obj.put("fullPath", fullPath);
                                            obj.put("name", gDriveFileList.get(j).getName());
                                            obj.put("folderType", 10);
                                            obj.put("folderPath", fullPath);
                                            // The size comes from each file's query result; folder
                                            // entries above are fixed at 0.
                                            obj.put("size", gDriveFileList.get(j).getSize());
                                            // The format is "month;day;year;hour;minute" with no
                                            // zero padding, e.g. "0;5;...;14;7". The JavaScript
                                            // side must split on ';' and add 1 to the month.
                                            obj.put("modified", monthPH + ";" + dayPH + ";" + yearPH + ";" + hourPH + ";" + minutePH);

                                            obj.put("isFolder", false);
                                            // fileType is always one of the four keys from
                                            // supportedMimeType, since empty keys were skipped
                                            // above, so exactly one branch sets the icon.
                                            if (fileType.equals("dxf"))
                                                obj.put("icon", "fileDXF");
                                            else if (fileType.equals("png"))
                                                obj.put("icon", "filePNG");
                                            else if (fileType.equals("jpg"))
                                                obj.put("icon", "fileJPG");
                                            else if (fileType.equals("pdf"))
                                                obj.put("icon", "filePDF");

                                            orderedFiles.add(obj);
                                        }
                                    }
                                }
                                // order list
                                Collections.sort(orderedFiles,new Comparator<JSONObject>() {
                                    // This comparator is the same as the one for folders, so
                                    // "A.png" sorts before "b.pdf".
                                    private static final String KEY_NAME = "name";
                                    @Override
                                    public int compare(JSONObject lhs, JSONObject rhs) {
                                        String slhs = "";
                                        String srhs = "";
                                        try {slhs = (String) lhs.get(KEY_NAME);srhs = (String) rhs.get(KEY_NAME);} catch (JSONException en){}
                                        return slhs.toLowerCase().compareTo(srhs.toLowerCase());
                                    }
                                });
                                // add file list to JSON array
                                for(int i=0; i<orderedFiles.size(); i++)
                                    retArray.put(orderedFiles.get(i));

                                // success with a JSONArray reaches JavaScript as an array, not as
                                // a string.
                                callbackContext.success(retArray);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                callbackContext.error("ListFolderError");
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener()
                    {
                        @Override
                        public void onFailure(Exception exception) {
                            Log.d(TAG, "onError: " + exception.toString());
                            callbackContext.error("ListFolderError");
                        }
                    });
        }
        else
        {
            callbackContext.error("ListFolderError");
        }
    }

    /**
     * Downloads the Drive file whose id is args[0] and returns its content as text, decoded in the
     * character set that CharsetDetector reports.
     */
    private void read(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final String fileToRead = args.getString(0);
        // Each read downloads into a cache file of its own, as readBytes does, so reads that overlap
        // do not share one; it is deleted once read or failed.
        final File cacheFile = new File(cordova.getContext().getCacheDir(), "tmpDownloadedFile" + UUID.randomUUID() + ".txt");

        // downloadFile writes into cacheFile, and the listeners read that file only after the task
        // completes.
        mDriveServiceHelper.downloadFile(cacheFile, fileToRead)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void nada) {
                        String fname = cacheFile.getAbsolutePath();
                        InputStream is = null;
                        try {
                            is = new FileInputStream(fname);
                            CharsetDetector detector = new CharsetDetector();
                            detector.setRawData(is);
                            is.close();
                            // If detection fails or names a character set Java does not support,
                            // the exception lands in the catch and the caller gets ReadFileError.
                            callbackContext.success(new String(detector.getRawInput(), detector.detect().getName()));
                        } catch (Exception e) {
                            Log.v(TAG, "read method: " + fname);
                            callbackContext.error("ReadFileError");
                        } finally {
                            try {
                                if (is != null) is.close();
                            } catch (IOException ee) {
                            }
                            // Deleting in finally removes the cache file whether decoding
                            // succeeded or threw.
                            cacheFile.delete();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        Log.d(TAG, "onError: " + exception.toString());
                        // The cache file is deleted on the failure path as well, so no failed read
                        // leaves one behind.
                        cacheFile.delete();
                        callbackContext.error("ListFolderError");
                    }
                });
    }

    /**
     * Same download path as read, but returns the raw bytes as one Base64 string, so binary
     * content such as PNG or PDF data arrives unchanged.
     */
    private void readBytes(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final String fileToRead = args.getString(0);
        final File cacheFile = new File(cordova.getContext().getCacheDir(), "tmpDownloadedFile" + UUID.randomUUID() + ".txt");

        mDriveServiceHelper.downloadFile(cacheFile, fileToRead)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void nada) {
                        String fname = cacheFile.getAbsolutePath();
                        InputStream is = null;
                        try {
                            is = new FileInputStream(fname);
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            int nRead;
                            // Bytes are copied in 4096-byte chunks: a 10,000-byte file takes reads
                            // of 4096, 4096 and 1808 bytes before read returns -1.
                            byte[] data = new byte[4096];

                            while ((nRead = is.read(data)) != -1) {
                                buffer.write(data, 0, nRead);
                            }

                            String encodedString = Base64.encodeToString(buffer.toByteArray(), Base64.DEFAULT);
                            // Base64.DEFAULT breaks lines every 76 characters. Stripping the
                            // breaks leaves one line, for example 13,336 characters for those
                            // 10,000 bytes.
                            encodedString = encodedString.replace("\n", "").replace("\r", "");

                            // The whole file is sent in one string, so the buffer, its byte copy
                            // and the encoded text all exist in memory at once.
                            callbackContext.success(encodedString);
                        } catch (Exception e) {
                            Log.v(TAG, "read method: " + fname);
                            callbackContext.error("ReadFileError");
                        } finally {
                            try {
                                if (is != null) is.close();
                            } catch (IOException ee) {
                            }
                            cacheFile.delete();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        Log.d(TAG, "onError: " + exception.toString());
                        cacheFile.delete();
                        callbackContext.error("ListFolderError");
                    }
                });
    }

    /**
     * Writes text content (args[3]) to a Drive file. An id in args[1] that is shorter than 3
     * characters, such as "" or the "00" that fileId returns, means a new file is first created in
     * folder args[0]; any longer id is an existing file that gets overwritten.
     */
    private void write(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        String folderID = args.getString(0);
        final String fileID = args.getString(1);
        final String fullPath = args.getString(2);
        final String content = args.getString(3);

        if (fileID.length()<3)
        {
            // The whole fullPath string becomes the new file's name, and its MIME type comes from
            // that name's extension.
            String mimeType = mimeTypeOf(fullPath);

            mDriveServiceHelper.createFile(fullPath, mimeType, folderID)
                    .addOnSuccessListener(new OnSuccessListener<String>()
                    {
                        @Override
                        public void onSuccess(String newFileID)
                        {
                            // The content is saved only after createFile yields the new id, so the
                            // two calls run in sequence. A save failure leaves the created file in
                            // place, since nothing here deletes it.
                            mDriveServiceHelper.saveFile(newFileID, fullPath, content)
                                    .addOnSuccessListener(new OnSuccessListener<Void>()
                                    {
                                        @Override
                                        public void onSuccess(Void nada) {
                                            callbackContext.success();
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener()
                                    {
                                        @Override
                                        public void onFailure(Exception exception) {
                                            callbackContext.error("WriteFileError");
                                        }
                                    });
                        }
                    })
                    .addOnFailureListener(new OnFailureListener()
                    {
                        @Override
                        public void onFailure(Exception exception) {
                            callbackContext.error("RenameFileError");
                        }
                    });
        }
        else
        {
            // An existing id is written directly with no lookup first, and a failure comes back as
            // WriteFileError.
            mDriveServiceHelper.saveFile(fileID, fullPath, content)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void nada) {
                            callbackContext.success();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener()
                    {
                        @Override
                        public void onFailure(Exception exception)
                        {
                            callbackContext.error("WriteFileError");
                        }
                    });
        }
    }

    /**
     * Binary counterpart of write: args[3] is a Base64 string, decoded before any Drive call, and
     * the same id-length rule chooses between creating and overwriting.
     */
    private void writeBytes(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        String folderID = args.getString(0);
        final String fileID = args.getString(1);
        final String fullPath = args.getString(2);
        // Base64.decode throws IllegalArgumentException on malformed input, and that exception
        // escapes execute instead of reaching the callback.
        final byte[] data  = Base64.decode(args.getString(3),Base64.DEFAULT);

        if (fileID.length()<3)
        {
            String mimeType = mimeTypeOf(fullPath);

            mDriveServiceHelper.createFile(fullPath, mimeType, folderID)
                    .addOnSuccessListener(new OnSuccessListener<String>()
                    {
                        @Override
                        public void onSuccess(String newFileID) {
                            // Chained as in write: the bytes go to the new id only after
                            // createFile succeeds.
                            mDriveServiceHelper.saveFileBytes(newFileID, fullPath, data)
                                    .addOnSuccessListener(new OnSuccessListener<Void>()
                                    {
                                        @Override
                                        public void onSuccess(Void nada) {
                                            callbackContext.success();
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener()
                                    {
                                        @Override
                                        public void onFailure(Exception exception) {
                                            callbackContext.error("RenameFileError");
                                        }
                                    });
                        }
                    })
                    .addOnFailureListener(new OnFailureListener()
                    {
                        @Override
                        public void onFailure(Exception exception) {
                            callbackContext.error("RenameFileError");
                        }
                    });
        }
        else
        {
            // Every failure in this method, whether from creating or from saving, is reported with
            // the same error string.
            mDriveServiceHelper.saveFileBytes(fileID, fullPath, data)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void nada) {
                            callbackContext.success();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener()
                    {
                        @Override
                        public void onFailure(Exception exception)
                        {
                            callbackContext.error("RenameFileError");
                        }
                    });
        }
    }

    /**
     * Asks the helper for a folder named args[1] inside folder args[0]. Success carries no value,
     * so a caller that needs the folder's id can look it up afterwards with folderId.
     */
    private void createFolder(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        String folderID = args.getString(0);
        final String folderName = args.getString(1);

        mDriveServiceHelper.createFolderIfNotExist(folderName, folderID)
                .addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>()
                {
                    @Override
                    public void onSuccess(GoogleDriveFileHolder gDriveFile) {
                        callbackContext.success();
                    }
                })
                .addOnFailureListener(new OnFailureListener()
                {
                    @Override
                    public void onFailure(Exception exception) {
                        Log.d(TAG, "onFailure: " + exception.getMessage());
                        callbackContext.error("RenameFileError");
                    }
                })
        ;
    }

    /**
     * Removes the Drive item whose id is args[0], such as one returned by fileId or folderId. The
     * caller gets an empty success or DeleteFileError.
     */
    private void delete(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        String fileID = args.getString(0);

        mDriveServiceHelper.deleteFolderFile(fileID)
                .addOnSuccessListener(new OnSuccessListener<Void>()
                {
                    @Override
                    public void onSuccess(Void nada) {
                        callbackContext.success();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        callbackContext.error("DeleteFileError");
                    }
                });
    }

    /**
     * Renames the item whose id is args[0] to the name in args[1], answering with an empty success
     * or RenameFileError.
     */
    private void rename(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        String fileID = args.getString(0);
        String fileName = args.getString(1);

        mDriveServiceHelper.renameFile(fileID, fileName)
                .addOnSuccessListener(new OnSuccessListener<Void>()
                {
                    @Override
                    public void onSuccess(Void nada) {
                        callbackContext.success();
                    }
                })
                .addOnFailureListener(new OnFailureListener()
                {
                    @Override
                    public void onFailure(Exception exception) {
                        callbackContext.error("RenameFileError");
                    }
                })
        ;
    }
}
