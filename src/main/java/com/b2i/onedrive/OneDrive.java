/*
 * Exposes OneDrive to a Cordova app as a plugin. execute routes each JavaScript action by name to
 * a private handler, which reads its arguments from the JSONArray and answers through the
 * CallbackContext, mostly from inside SDK callbacks. initialize builds two authenticators and a
 * client config, and signIn or signInCheck then log in with that config and store the client in a
 * shared field. The file and folder actions use that field without a null check, so one of those
 * logins must succeed first. Items are addressed by OneDrive ids: fileList turns a folder's
 * children into a sorted JSON listing, read and readBytes download content as text or Base64, and
 * write and writeBytes stage data in a temporary file before a chunked upload.
 */
package com.b2i.onedrive;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.b2i.fileutil.CharsetDetector;
import com.b2i.fileutil.FileUtil;
import com.onedrive.sdk.authentication.ADALAuthenticator;
import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.concurrency.IProgressCallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.DefaultClientConfig;
import com.onedrive.sdk.core.IClientConfig;
import com.onedrive.sdk.extensions.ChunkedUploadSessionDescriptor;
import com.onedrive.sdk.extensions.Folder;
import com.onedrive.sdk.extensions.IItemCollectionPage;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.extensions.OneDriveClient;
import com.onedrive.sdk.options.QueryOption;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneDrive extends CordovaPlugin {
  private MSAAuthenticator msaAuthenticator =  null;
  private ADALAuthenticator adalAuthenticator =  null;
  /**
   * Shared client set only by the success callbacks of signIn and signInCheck and cleared by
   * signOut; while it is null, every item action fails at its first call.
   */
  private IOneDriveClient oneDriveClient = null;
  /**
   * Built once in initialize and reused by every login, so each new client gets the same
   * authenticators.
   */
  private IClientConfig oneDriveConfig;

  private static final String TAG = "OneDrivePlugin";
  private static final String PLUGIN_ERROR = "OneDrivePlugin Error";

  /**
   * Orders listing entries by their "name" value, ignoring case, so "b.png" sorts before "C.png";
   * fileList uses it for both its folder group and its file group.
   */
  class FolderComperator implements Comparator<JSONObject> {
    private static final String KEY_NAME = "name";

    @Override
    public int compare(JSONObject lhs, JSONObject rhs) {
      // The empty defaults matter when a "name" key is absent: get throws and the catch leaves the
      // remaining name(s) as "", which sort first.
      String lName = "";
      String rName = "";
      try {
        lName = (String) lhs.get(KEY_NAME);
        rName = (String) rhs.get(KEY_NAME);
      } catch (JSONException e) {
      }
      return lName.toLowerCase().compareTo(rName.toLowerCase());
    }
  }

  /**
   * Maps a file name to the short type key that fileList uses to filter and pick icons, matching
   * the extension case-insensitively, so "Plan.DXF" gives "dxf" and "notes.txt" gives "".
   */
  public String supportedMimeType(String filename)
  {
    if (filename.toLowerCase().endsWith(".dxf")) {
      return "dxf";
    } else if (filename.toLowerCase().endsWith(".png")) {
      return "png";
    } else if (filename.toLowerCase().endsWith(".jpg")) {
      return "jpg";
    } else if (filename.toLowerCase().endsWith(".pdf")) {
      return "pdf";
    } else {
      return "";
    }
  }

  /**
   * Initialize plugin
   */
  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
    // Both authenticators go into one config, so the SDK's login can use either account type; the
    // MSA one asks for the read-write scope.
    msaAuthenticator = new MSAAuthenticator() {
      @Override
      public String getClientId() {
        return "YOUR_CLIENT_ID";
      }

      @Override
      public String[] getScopes() {
        return new String[] {"onedrive.readwrite"};
      }
    };

    adalAuthenticator = new ADALAuthenticator() {
      @Override
      public String getClientId() {
        return "YOUR_CLIENT_ID";
      }

      @Override
      protected String getRedirectUrl() {
        return  "https://localhost";
      }
    };

    // Must run before any login, since signIn and signInCheck pass this config to the client
    // builder.
    oneDriveConfig = DefaultClientConfig.createWithAuthenticators(msaAuthenticator, adalAuthenticator);

    Log.i(TAG, "Plugin initialized");
  }

  /**
   * Executes the request.
   *
   * @param action the action to execute.
   * @param args   the exec() arguments.
   * @param callbackContext  the callback context used when calling back into JavaScript.
   * @return always true; unknown actions are reported through the callback context.
   * @throws JSONException if an argument cannot be read.
   */
  @Override
  public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
    // The handlers below may throw JSONException while reading arguments; that escapes execute
    // before any callback is sent.
    Log.v(TAG, "execute method starting");

    if (action.equals("signIn")) {
      signIn(callbackContext);
    } else if (action.equals("signOut")) {
      signOut(callbackContext);
    } else if (action.equals("signInCheck")) {
      signInCheck(callbackContext);
    } else if (action.equals("folderId")) {
      folderId(args, callbackContext);
    } else if (action.equals("fileId")) {
      fileId(args, callbackContext);
    } else if (action.equals("fileList")) {
      fileList(args, callbackContext);
    } else if (action.equals("read")) {
      read(args, callbackContext);
    } else if (action.equals("readBytes")) {
      readBytes(args, callbackContext);
    } else if (action.equals("write")) {
      write(args, callbackContext);
    } else if (action.equals("writeBytes")) {
      writeBytes(args, callbackContext);
    } else if (action.equals("createFolder")) {
      createFolder(args, callbackContext);
    } else if (action.equals("delete")) {
      delete(args, callbackContext);
    } else if (action.equals("rename")) {
      rename(args, callbackContext);
    } else {
      // Unknown actions still return true from execute, so the caller learns of them only through
      // this error.
      callbackContext.error(PLUGIN_ERROR);
    }

    return true;
  }

  /**
   * Always starts a fresh interactive login, even when a client already exists, and replaces the
   * stored client when it succeeds.
   */
  private void signIn(final CallbackContext callbackContext) {

    final ICallback<IOneDriveClient> callback = new ICallback<IOneDriveClient>() {
      @Override
      public void success(final IOneDriveClient result) {

        /* Login Succeed, oneDriveClient is now ready to use */
        oneDriveClient = result;
        Log.e(TAG, "OneDrive client created successfully.");
        // The JavaScript side receives this fixed string on success rather than anything taken
        // from the account.
        callbackContext.success("123456789");
      }

      @Override
      public void failure(final ClientException ex) {
        /* Something went terribly wrong */
        callbackContext.error("SignInError");
      }
    };

    new OneDriveClient.Builder()
      .fromConfig(oneDriveConfig)
      .loginAndBuildClient(cordova.getActivity(), callback);
  }

  private void signOut(final CallbackContext callbackContext) {
    // Logs out only when a client exists, and reports success either way. oneDriveClient is
    // cleared, so signInCheck signs in again.
    if (oneDriveClient != null) oneDriveClient.getAuthenticator().logout();
    oneDriveClient = null;
    callbackContext.success();
  }

  /**
   * Answers at once when a client is already held; otherwise it performs the same login as signIn
   * but reports success with no message and failure with an empty string.
   */
  private void signInCheck(final CallbackContext callbackContext) {

    if (oneDriveClient != null) {
      callbackContext.success();
    } else {

      final ICallback<IOneDriveClient> callback = new ICallback<IOneDriveClient>() {
        @Override
        public void success(final IOneDriveClient result) {

          /* Login Succeed, oneDriveClient is now ready to use */
          oneDriveClient = result;
          Log.e(TAG, "OneDrive client created successfully.");
          callbackContext.success();
        }

        @Override
        public void failure(final ClientException ex) {

          /* Something went terribly wrong */
          callbackContext.error("");
        }
      };

      new OneDriveClient.Builder()
        .fromConfig(oneDriveConfig)
        .loginAndBuildClient(cordova.getActivity(), callback);
    }
  }

  /**
   * Arguments are the parent item id and a folder name. The first child that has a folder facet
   * and an exactly equal, case-sensitive name wins.
   */
  private void folderId(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
    final String serviceId = args.getString(0);
    final String folderName = args.getString(1);

    oneDriveClient.getDrive().getItems(serviceId).getChildren().buildRequest().get(new ICallback<IItemCollectionPage>(){

      @Override
      public void success(final IItemCollectionPage iItemCollectionPage) {
        // "00" signals that no matching folder was found
        String resultId = "00";
        // Only the entries in the page returned by this one request are scanned; no next-page
        // request is made.
        for (int i=0; i<iItemCollectionPage.getCurrentPage().size(); i++) {
          Item item = iItemCollectionPage.getCurrentPage().get(i);
          if (item.folder != null) {
            if (item.name.equals(folderName)) {
              resultId = item.id;
              break;
            }
          }
        }
        callbackContext.success(resultId);
      }

      @Override
      public void failure(final ClientException ex) {
        callbackContext.error("folderIdError");
      }
    });
  }

  /**
   * Same search as folderId, but it keeps only children with a file facet, so a folder that shares
   * the name is skipped.
   */
  private void fileId(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
    final String serviceId = args.getString(0);
    final String fileName = args.getString(1);

    oneDriveClient.getDrive().getItems(serviceId).getChildren().buildRequest().get(new ICallback<IItemCollectionPage>(){

      @Override
      public void success(final IItemCollectionPage iItemCollectionPage) {
        // "00" signals that no matching file was found
        String resultId = "00";
        for (int i=0; i<iItemCollectionPage.getCurrentPage().size(); i++) {
          Item item = iItemCollectionPage.getCurrentPage().get(i);
          if (item.file != null) {
            if (item.name.equals(fileName)) {
              resultId = item.id;
              break;
            }
          }
        }
        callbackContext.success(resultId);
      }

      @Override
      public void failure(final ClientException ex) {
        callbackContext.error("fileIdError");
      }
    });
  }

  /**
   * Arguments are a folder id and the display path of that folder. The path is only copied into
   * each entry and decides whether a ".." entry appears.
   */
  private void fileList(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
    final String serviceId = args.getString(0);
    final String fullPath = args.getString(1);

    String realServiceId;
    // An empty id lists the drive root, so the first call from the app can pass "".
    if (serviceId.length() == 0) {
      realServiceId = "root";
    } else {
      realServiceId = serviceId;
    }

    oneDriveClient.getDrive().getItems(realServiceId).getChildren().buildRequest().get(new ICallback<IItemCollectionPage>(){

      @Override
      public void success(final IItemCollectionPage iItemCollectionPage) {

        try {

          // The array is built in this order: a header object with empty fields, an optional ".."
          // entry, folders sorted by name, then files with supported extensions sorted by name.
          JSONArray result = new JSONArray();

          JSONObject initObject = new JSONObject();
          initObject.put("fullPath", "");
          initObject.put("folderCommand", "");
          initObject.put("serviceID", "");
          result.put(initObject);

          // The ".." entry appears only below the root, meaning when a path was given, and its
          // fileID is the current path itself.
          if (fullPath.length() > 0)
          {
            JSONObject upLevelObject = new JSONObject();
            upLevelObject.put("fullPath", "..");
            upLevelObject.put("name", "..");
            upLevelObject.put("folderType", 10);
            upLevelObject.put("folderPath", fullPath);
            upLevelObject.put("fileID", fullPath);
            upLevelObject.put("size", 0);
            upLevelObject.put("modified", "");
            upLevelObject.put("isFolder", true);
            upLevelObject.put("icon", "folder");
            result.put(upLevelObject);
          }

          List<JSONObject> tempJSONObjectFolder = new ArrayList<JSONObject>();
          for (int i=0; i<iItemCollectionPage.getCurrentPage().size(); i++) {
            Item item = iItemCollectionPage.getCurrentPage().get(i);
            // Folders get size 0, folderType 10 and an empty modified string; their ids are not
            // included in the entry.
            if (item.folder != null) {
              JSONObject additionalObject = new JSONObject();
              additionalObject.put("fullPath", fullPath);
              additionalObject.put("name", item.name);
              additionalObject.put("folderType", 10);
              additionalObject.put("folderPath", fullPath);
              additionalObject.put("size", 0);
              additionalObject.put("modified", "");
              additionalObject.put("isFolder", true);
              additionalObject.put("icon", "folder");
              tempJSONObjectFolder.add(additionalObject);
            }
          }
          // Sorting folders and files separately keeps every folder ahead of every file, whatever
          // their names.
          Collections.sort(tempJSONObjectFolder, new FolderComperator());
          for (int i=0; i<tempJSONObjectFolder.size(); i++) {
            result.put(tempJSONObjectFolder.get(i));
          }

          List<JSONObject> tempJSONObjectFile = new ArrayList<JSONObject>();
          for (int i=0; i<iItemCollectionPage.getCurrentPage().size(); i++) {
            Item item = iItemCollectionPage.getCurrentPage().get(i);
            if (item.file != null) {

              // Files whose extension supportedMimeType does not recognise are left out of the
              // listing entirely.
              String fileType = supportedMimeType(item.name);
              if (fileType.length() > 0)
              {
                // The timestamp comes from the file-system info, not the server's own modified
                // time, and is read field by field in the Calendar's time zone.
                Calendar cal = item.fileSystemInfo.lastModifiedDateTime;
                int day    = cal.get(Calendar.DAY_OF_MONTH);
                int month  = cal.get(Calendar.MONTH);
                int year   = cal.get(Calendar.YEAR);
                int hour   = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);

                JSONObject additionalObject = new JSONObject();
                additionalObject.put("fullPath", fullPath);
                additionalObject.put("name", item.name);
                additionalObject.put("folderType", 9);
                additionalObject.put("folderPath", fullPath);
                additionalObject.put("size", item.size);
                String modified;
                // Fields are joined as month;day;year;hour;minute. Calendar.MONTH counts from 0
                // and Calendar.HOUR_OF_DAY is the 24-hour field, so a change at 15:07 on the 5th of
                // the third month gives "2;5;<year>;15;7".
                modified = month + ";" +
                           day + ";" +
                           year + ";" +
                           hour + ";" +
                           minute;
                additionalObject.put("modified", modified);
                additionalObject.put("isFolder", false);

                // Each supported type maps to its own icon name; the branches cover exactly the
                // four keys supportedMimeType can return here.
                if (fileType.equals("dxf")) {
                  additionalObject.put("icon", "fileDXF");
                } else if (fileType.equals("png")) {
                  additionalObject.put("icon", "filePNG");
                } else if (fileType.equals("jpg")) {
                  additionalObject.put("icon", "fileJPG");
                } else if (fileType.equals("pdf")) {
                  additionalObject.put("icon", "filePDF");
                }
                tempJSONObjectFile.add(additionalObject);
              }

            }
          }
          Collections.sort(tempJSONObjectFile, new FolderComperator());
          for (int i=0; i<tempJSONObjectFile.size(); i++) {
            result.put(tempJSONObjectFile.get(i));
          }

          callbackContext.success(result);

        } catch (Exception e) {
          e.printStackTrace();
          callbackContext.error("ListFolderError");
        }

      }

      @Override
      public void failure(final ClientException ex) {
        callbackContext.error("folderIdError");
      }
    });

  }

  /**
   * Argument is a file item id. The decoding runs on Cordova's thread pool so that reading the
   * stream does not happen in the SDK callback.
   */
  private void read(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
    final String fileId = args.getString(0);

    oneDriveClient.getDrive().getItems(fileId).getContent().buildRequest().get(new ICallback<InputStream>() {
      @Override
      public void success(final InputStream readStream) {
        cordova.getThreadPool().execute(new Runnable() {
          public void run() {
            try {
              // The detector is fed the whole stream; the charset name it detects is then used to
              // decode the bytes it hands back from getRawInput.
              CharsetDetector detector = new CharsetDetector();
              detector.setRawData(readStream);
              callbackContext.success(new String(detector.getRawInput(), detector.detect().getName()));
            } catch (Exception e) {
              callbackContext.error("readFileError");
            } finally {
              // The download stream is closed on every path, including a detection or decoding
              // failure.
              if(readStream != null) {
                try {
                  readStream.close();
                } catch (IOException e) {}
              }
            }
          }
        });
      }

      @Override
      public void failure(final ClientException ex) {
        callbackContext.error("readFileError");
      }
    });
  }

  /**
   * Downloads a file's bytes and returns them as a single Base64 string, reading on the thread
   * pool like read.
   */
  private void readBytes(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
    final String fileId = args.getString(0);

    oneDriveClient.getDrive().getItems(fileId).getContent().buildRequest().get(new ICallback<InputStream>() {
      @Override
      public void success(final InputStream readStream) {
        cordova.getThreadPool().execute(new Runnable() {
          public void run() {
            try {
              ByteArrayOutputStream buffer = new ByteArrayOutputStream();

              int nRead;
              byte[] data = new byte[4096];
              // Copies 4096 bytes at a time until read returns -1, so the buffer ends up holding
              // the whole file in memory.
              while ((nRead = readStream.read(data)) != -1) {
                buffer.write(data, 0, nRead);
              }

              // Base64.DEFAULT wraps its output with line breaks, and both \n and \r are stripped
              // so the caller gets one unbroken line; 10 bytes, for example, give 16 characters.
              String readData = Base64.encodeToString(buffer.toByteArray(), Base64.DEFAULT);
              readData = readData.replace("\n", "");
              readData = readData.replace("\r", "");

              callbackContext.success(readData);
            } catch (Exception e) {
              callbackContext.error("readFileError");
            } finally {
              if(readStream != null) {
                try {
                  readStream.close();
                } catch (IOException e) {}
              }
            }
          }
        });
      }

      @Override
      public void failure(final ClientException ex) {
        callbackContext.error("readFileError");
      }
    });
  }

  /**
   * Arguments are the parent folder id, a path, the file name and the text to store. The text is
   * Base64-encoded from the platform's default charset before write2Temp gets it, which is the
   * form writeBytes passes through unchanged.
   */
  private void write(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
    final String serviceId      = args.getString(0);
    final String fullPath       = args.getString(1);
    final String filename       = args.getString(2);
    final String writeTextData  = args.getString(3);
    final String writeFileToCache;
    writeFileToCache = FileUtil.write2Temp(filename, Base64.encodeToString(writeTextData.getBytes(), Base64.DEFAULT), cordova);

    // A returned path of three characters or fewer is treated as a failed cache write and reported
    // as writeFileError4 without touching OneDrive.
    if (writeFileToCache.length() > 3) {

      try {

        // The byte count is taken from the cached file and narrowed to int for the upload
        // provider, which must be told the total size in advance.
        int fileSize = (int)new File(writeFileToCache).length();
        Uri uri = Uri.fromFile(new File(writeFileToCache));
        InputStream readFile = cordova.getActivity().getContentResolver().openInputStream(uri);
        // With conflictBehavior set to replace, an existing file of the same name in the target
        // folder is overwritten instead of causing a conflict.
        QueryOption option = new QueryOption("@name.conflictBehavior", "replace");

        try {
          // The child is addressed by its name through byId, an upload session is created for it,
          // and the cached file is sent through the provider built from that session.
          oneDriveClient.getDrive().getItems(serviceId).getChildren().byId(filename).getCreateSession(new ChunkedUploadSessionDescriptor()).buildRequest().post().createUploadProvider(oneDriveClient, readFile, fileSize, Item.class).upload(Collections.singletonList(option), new IProgressCallback<Item>() {
            @Override
            public void progress(final long current, final long max) {
            }

            @Override
            public void success(final Item item) {
              callbackContext.success();
            }

            @Override
            public void failure(ClientException e) {
              callbackContext.error("writeFileError5");
            }
          });
        } catch (ClientException e) {
          // Error codes tell the stages apart: 3 means the session or upload call threw, 5 comes
          // from the upload callback, and 2 from opening or closing the cached file.
          callbackContext.error("writeFileError3");
        } finally {
          // The input stream is closed right after upload returns, whatever the outcome of the
          // call.
          readFile.close();
        }
      } catch (IOException e) {
        callbackContext.error("writeFileError2");
      }

    } else {
      callbackContext.error("writeFileError4");
    }
  }

  /**
   * Same staging and upload as write with the same error codes, except that the fourth argument
   * goes to write2Temp as given, with no Base64 encoding here.
   */
  private void writeBytes(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
    final String serviceId      = args.getString(0);
    final String fullPath       = args.getString(1);
    final String filename       = args.getString(2);
    final String writeBytesData = args.getString(3);
    final String writeFileToCache;
    writeFileToCache = FileUtil.write2Temp(filename, writeBytesData, cordova);

    if (writeFileToCache.length() > 3) {

      try {

        int fileSize = (int)new File(writeFileToCache).length();
        Uri uri = Uri.fromFile(new File(writeFileToCache));
        InputStream readFile = cordova.getActivity().getContentResolver().openInputStream(uri);
        QueryOption option = new QueryOption("@name.conflictBehavior", "replace");

        try {
          oneDriveClient.getDrive().getItems(serviceId).getChildren().byId(filename).getCreateSession(new ChunkedUploadSessionDescriptor()).buildRequest().post().createUploadProvider(oneDriveClient, readFile, fileSize, Item.class).upload(Collections.singletonList(option), new IProgressCallback<Item>() {
            @Override
            public void progress(final long current, final long max) {
            }

            @Override
            public void success(final Item item) {
              callbackContext.success();
            }

            @Override
            public void failure(ClientException e) {
              callbackContext.error("writeFileError5");
            }
          });
        } catch (ClientException e) {
          callbackContext.error("writeFileError3");
        } finally {
          readFile.close();
        }
      } catch (IOException e) {
        callbackContext.error("writeFileError2");
      }

    } else {
      callbackContext.error("writeFileError4");
    }
  }

  private void createFolder(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
    final String serviceId      = args.getString(0);
    final String folderName     = args.getString(1);

    // Setting an empty Folder facet is what makes the service create a folder rather than a file
    // under the given parent id.
    Item createItem = new Item();
    createItem.name = folderName;
    createItem.folder = new Folder();

    oneDriveClient.getDrive().getItems(serviceId).getChildren().buildRequest().create(createItem, new ICallback<Item>(){
      @Override
      public void success(final Item item) {
        callbackContext.success();
      }

      @Override
      public void failure(final ClientException ex) {
        callbackContext.error("createFolderError");
      }
    });

  }

  /**
   * The single argument is the id of the item to remove; a folder id goes through the same call as
   * a file id.
   */
  private void delete(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
    final String serviceId = args.getString(0);

    oneDriveClient.getDrive().getItems(serviceId).buildRequest().delete(new ICallback<Void>() {

      @Override
      public void success(final Void x) {
        callbackContext.success();
      }

      @Override
      public void failure(final ClientException ex) {
        callbackContext.error("deleteFileError");
      }
    });
  }

  private void rename(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
    // Despite its name, the first argument is the id of the item, used both to address the request
    // and as the id in the update body.
    final String oldName = args.getString(0);
    final String newName = args.getString(1);

    // The update body carries only id and name, so only the name is changed on the server.
    Item rename = new Item();
    rename.id = oldName;
    rename.name = newName;

    oneDriveClient.getDrive().getItems(rename.id).buildRequest().update(rename, new ICallback<Item>(){

      @Override
      public void success(final Item item) {
        callbackContext.success();
      }

      @Override
      public void failure(final ClientException ex) {
        callbackContext.error("deleteFileError");
      }
    });


  }

}
