/*
 * Bridges file-system requests from the web layer of a Cordova app to Android storage, plus a few
 * device queries, and sets up a billing client when the plugin starts. Each call enters through
 * execute, which reads a folder type code, a sub-path and a file name from the first three
 * arguments and sends the action to its handler. Handlers turn those three values into an absolute
 * path through PathToRoot, then read, write, list, copy, move or delete there. Most handlers do
 * their work on Cordova's thread pool and answer later through the CallbackContext, so execute
 * returns before any file work is done.
 */
package com.b2i.fileutil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin whose only instance state is the billing client and its listener; every file
 * operation takes its location from the call arguments and keeps nothing between calls.
 */
public class FileUtil extends CordovaPlugin {

	/**
	 * Log tag used by every Log.v call in this class.
	 */
	private static final String TAG = "FileUtilPlugin";
	/**
	 * Generic error text sent to the web layer; several handlers append a digit to it so the
	 * caller can tell which operation failed.
	 */
	private static final String PLUGIN_ERROR = "FileUtilPlugin Error";
	
	/**
	 * Receives purchase updates from the billing client; set once in initialize.
	 */
	private PurchasesUpdatedListener purchasesUpdatedListener;
	/**
	 * Built and connected in initialize; no other method in this class uses it.
	 */
	private BillingClient billingClient;
	
	
	/**
	 * Runs once when Cordova loads the plugin, before any execute call. It builds the billing
	 * client from the application context with pending purchases enabled, then starts its
	 * connection asynchronously; the setup result arrives later on the state listener and is not
	 * passed to the web layer.
	 */
	@Override
	public void initialize(final CordovaInterface cordova, CordovaWebView webView) {
	    super.initialize(cordova, webView);

	    // Setup global Purchases Updated Listener
	    purchasesUpdatedListener = new PurchasesUpdatedListener() {
	        @Override
	        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
	        }
	    };

	    // Initialize billing client
	    billingClient = BillingClient.newBuilder(cordova.getActivity().getApplicationContext())
	            .setListener(purchasesUpdatedListener)
	            .enablePendingPurchases()
	            .build();

	    // Start billing client connection
	    billingClient.startConnection(new BillingClientStateListener() {
	        @Override
	        public void onBillingSetupFinished(BillingResult billingResult) {
	            billingResult.getResponseCode();
	        }

	        @Override
	        public void onBillingServiceDisconnected() {
	        }
	    });
	}
	
	public FileUtil() {
		super();
	}

	/**
	 * Builds an absolute path from a folder type code, a relative path and a file name. The code
	 * picks a base directory, and each non-empty part is then appended with a single "/" between
	 * parts. Example: type "0", path "docs", file "a.dxf" gives "/" + "docs" + "/a.dxf" =
	 * "/docs/a.dxf"; type "2" with the same parts gives the app's private files directory followed
	 * by "/docs/a.dxf". Codes it does not match fall back to "/". destType, destPath and destFile
	 * must not be null, because equalsIgnoreCase and length are called on them.
	 */
	@SuppressLint("NewApi")
	public static String PathToRoot(String destType, String destPath, String destFile, CordovaInterface cordova) {
		String sPath;
		File pfPath;        
		Log.v(TAG, "PathToRoot: "+destType);
		if (destType.equalsIgnoreCase("0")) { // root 
			sPath="/";
			Log.v(TAG, "PathToRoot for 0: " + sPath);
		} else if (destType.equalsIgnoreCase("2")) { // internal private
			sPath=cordova.getActivity().getApplicationContext().getFilesDir().getAbsolutePath();
			Log.v(TAG, "PathToRoot for 2:: " + sPath);
		} else if (destType.equalsIgnoreCase("3")) { // external cache
			sPath="/";
			pfPath=cordova.getActivity().getApplicationContext().getExternalCacheDir();
	        if (pfPath!=null) {
	        	sPath=pfPath.getAbsolutePath();
	        }			
	        Log.v(TAG, "PathToRoot for 3: "+sPath);
		} else if (destType.equalsIgnoreCase("4")) { // workspace on external storage
			sPath="/";
			Log.v(TAG, "Miba: "+Build.VERSION.SDK_INT);
			if (Build.VERSION.SDK_INT<Build.VERSION_CODES.R ) {
				pfPath=Environment.getExternalStorageDirectory();
			} else {
				pfPath=cordova.getActivity().getApplicationContext().getExternalFilesDir("");
	        }
	        // The workspace subfolder is created here on demand, so any type "4" path built by
	        // this method has its parent workspace folder. A failing mkdir is not reported; later
	        // file calls will then fail instead.
	        if (pfPath!=null) {
	        	sPath=pfPath.getAbsolutePath()+"/biiCADoWorkspace";
	        	File file = new File(sPath);
	        	if (!file.exists()) {
	        		file.mkdir();
	        	}
	        }			
	        Log.v(TAG, "PathToRoot for 4: "+sPath);
		} else if (destType.equalsIgnoreCase("5")) { // image libraries
			sPath="/";
			// Type "5" points at the public camera pictures directory.
			pfPath=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
	        if (pfPath!=null) {
	        	sPath=pfPath.getAbsolutePath();
	        }			
	        Log.v(TAG, "PathToRoot for 5: "+sPath);
		} else if (destType.equalsIgnoreCase("7")) {
			sPath="/";
    		Log.v(TAG, "PathToRoot for 5: " + sPath);		
		} else {
    		sPath="/";
		}	            
		// The endsWith check stops a doubled slash when the base is "/", as in the "/docs" example
		// above.
		if (destPath.length() > 0) {
			if (!sPath.endsWith("/")) sPath+="/";
			sPath+=destPath;
		}
		if (destFile.length() > 0) {
			if (!sPath.endsWith("/")) sPath+="/";
			sPath+=destFile;
		}
		return sPath;
	}

	/**
	 * Creates one directory level at the path PathToRoot builds. It returns true when the
	 * directory already exists and also when mkdir fails, because that failure is only logged. It
	 * returns false only when an exception is thrown, for example from a null argument.
	 */
	public static boolean mkDir(String sFolderType, String sPath, String sFolderToCreate, CordovaInterface cordova) {
		try {
			String sFullPath=PathToRoot(sFolderType, sPath, sFolderToCreate, cordova);
			File nf = new File(sFullPath);
			if (!nf.exists()) {
				if (!nf.mkdir()) {
					Log.v(TAG, "Error mkdir"+sFullPath);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	
	}

	/**
	 * Deletes a file, or a directory tree depth-first: every child is removed first, and the
	 * directory is deleted only if it is empty afterwards. A child that cannot be deleted
	 * therefore leaves each of its ancestors in place, and the caller has to check whether the
	 * folder still exists.
	 */
	private static void deleteFolderEntries(File fileOrDirectory) throws IOException {
		if (fileOrDirectory.isDirectory()) {
			if (fileOrDirectory.list().length == 0) {
				fileOrDirectory.delete();
			} else {
				for (String temp: fileOrDirectory.list()) {
					File fileDelete = new File(fileOrDirectory, temp);
					deleteFolderEntries(fileDelete);
				}
				// list is called again after the loop because only an empty directory can be
				// deleted, and some children may have resisted deletion.
				if (fileOrDirectory.list().length == 0){
					fileOrDirectory.delete();
				}
			}
		} else {
			fileOrDirectory.delete();
		}
	}
	
	/**
	 * Decodes Base64 content into a new file inside a fresh random subfolder of the external
	 * cache's "tmpFiles" folder and returns that file's absolute path. It returns an empty string
	 * on any failure, which write2TempDir uses to tell success from failure.
	 */
	public static String write2Temp(String sFileName, String sContent, CordovaInterface cordova) {
		String sStrReturn = "";
	    OutputStream out = null;
		try {
			Random rand = new Random();
            // nextInt(1000000) yields 0 to 999999, so adding 1000000 gives 1000000 to 1999999.
            // Every folder name is therefore exactly seven digits, and separate calls usually land
            // in different folders even when they use the same file name.
            int randomNum = rand.nextInt(1000000) + 1000000;
            String sRndFolder=""+randomNum;
		    // The parent "tmpFiles" folder must exist before the random subfolder is created,
		    // because mkDir creates only one level.
		    if (!mkDir("3", "", "tmpFiles", cordova))  return sStrReturn;
		    if (!mkDir("3", "tmpFiles", sRndFolder, cordova))  return sStrReturn;
		    
			sStrReturn = PathToRoot("3", "tmpFiles/"+sRndFolder, sFileName, cordova);
			File file = new File(sStrReturn);
			// Writes only to a new file or an existing writable one; an existing read-only file
			// gives an empty result.
			if (file.canWrite() || !file.exists()) {
	            byte[] decRez = Base64.decode(sContent, Base64.DEFAULT);			
	            out = new FileOutputStream(file);
	            out.write(decRez);				
			} else {
				sStrReturn = "";
			}
		} catch (Exception e) {
			sStrReturn = "";
		} finally {
			try {
				out.close();
			} catch (Exception e2) {}
		}	
		return sStrReturn;
	}
	
	/**
	 * Called by Cordova for every call from the web layer. Arguments 0 to 2 are read for every
	 * action, including those that ignore them, so each call must pass at least three string
	 * values or JSONArray.getString throws JSONException. Actions that need more values read
	 * indexes 3 to 5 in their own branch. Returning false with an error only happens for an
	 * unknown action name.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		String sFolderType=null;
		String sPath=null;
		String sFileName=null;
		String sArg10=null;
		String sArg11=null;
		String sArg12=null;
		
		Log.v(TAG, "Miba1: " + action);
	    sFolderType=args.getString(0);
	    sPath=args.getString(1);
	    sFileName = args.getString(2);
	        
	    // OS, PackageInfo and canAccess answer right away on the calling thread; the other
	    // handlers queue work on the thread pool.
	    if (action.equals("OS")) {
	        callbackContext.success("Android");
	        return true;	        
	    } else if (action.equals("PackageInfo")) {
	        String pkg = cordova.getActivity().getApplicationContext().getPackageName();
	        PackageManager m = cordova.getActivity().getApplicationContext().getPackageManager();
	        String version="";
            try {
                PackageInfo info = m.getPackageInfo(pkg, 0);
                version = info.versionName;
            } catch (PackageManager.NameNotFoundException e) 
            {
            }
	        // The reply has the form "Android;<code>;<versionName>". Two specific package names
	        // get codes 101 and 102, and any other package gets 100. If the package info lookup
	        // fails, the version part is left empty.
	        if (pkg.equals("com.b2i.biiCADo")) {
	        	callbackContext.success("Android;101;"+version);
	        } else if (pkg.equals("com.b2i.biiCADoDev")) {
	        	callbackContext.success("Android;102;"+version);
	        } else {
	        	callbackContext.success("Android;100;"+version);
	        }
	        return true;	        
	    } else if (action.equals("canAccess")) {
	    	// Succeeds without a value for folder types "4", "5" and "7" and fails with an empty
	    	// message for all others; no storage is checked.
	    	if (sFolderType.equalsIgnoreCase("4")) {
		    	callbackContext.success();
	    	} else if (sFolderType.equalsIgnoreCase("5")) {
		    	callbackContext.success();
	    	} else if (sFolderType.equalsIgnoreCase("7")) {
		    	callbackContext.success();
		    } else {
		    	callbackContext.error("");
		    }
	        return true;
	    } else if (action.equals("fileProperties")) {
	        this.fileProperties(sFolderType, sPath, sFileName, callbackContext);
	        return true;
	    } else if (action.equals("filePath")) {
		    this.filePath(sFolderType, sPath, sFileName, callbackContext);
		    return true;
	    } else if (action.equals("listFolder")) {
		    this.listFolder(sFolderType, sPath, callbackContext);
		    return true;
	    } else if (action.equals("write")) {
	        sArg10=args.getString(3);
	        // Line feeds are turned into CR LF before writing, so text written here uses Windows
	        // line endings.
	        sArg10 = sArg10.replaceAll("\n", "\r\n");
	        this.write(sFolderType, sPath, sFileName, sArg10, callbackContext);
		    return true;
	    } else if (action.equals("writeBytes")) {
		    sArg10=args.getString(3);
		    // The same line-ending change is applied to the Base64 text before decoding;
		    // Base64.decode skips the line break characters that result.
		    sArg10 = sArg10.replaceAll("\n", "\r\n");
		    this.writeBytes(sFolderType, sPath, sFileName, sArg10, callbackContext);
		    return true;
	    } else if (action.equals("write2Temp")) {
		    sArg10=args.getString(3);
	        // Only the file name and content are used here; the folder type and path read above
	        // are ignored, because write2Temp always writes under the external cache.
	        this.write2TempDir(sFileName, sArg10, callbackContext);
		    return true;
	    } else if (action.equals("read")) {
	        this.read(sFolderType, sPath, sFileName, callbackContext);
		    return true;
	    } else if (action.equals("readBytes")) {
		    this.readBytes(sFolderType, sPath, sFileName, callbackContext);
		    return true;
	    } else if (action.equals("exist")) {
		    this.exist(sFolderType, sPath, sFileName, callbackContext);
		    return true;
	    } else if (action.equals("createFolder")) {
		    this.createFolder(sFolderType, sPath, sFileName, callbackContext);
		    return true;
	    } else if (action.equals("deleteFile")) {
		    this.deleteFile(sFolderType, sPath, sFileName, callbackContext);
		    return true;
	    } else if (action.equals("deleteFolder")) {
		    this.deleteFolder(sFolderType, sPath, sFileName, callbackContext);
		    return true;
	    } else if (action.equals("renameFile")) {
	        sArg10=args.getString(3);
       		this.renameFile(sFolderType, sPath, sFileName, sArg10, callbackContext);
		    return true;
	    } else if (action.equals("renameFolder")) {
		    sArg10=args.getString(3);
       		this.renameFile(sFolderType, sPath, sFileName, sArg10, callbackContext);
		    return true;
	    } else if (action.equals("moveFile")) {
	    	// moveFile takes the destination folder type and path at indexes 3 and 4; the file
	    	// keeps its name.
	    	sArg10=args.getString(3);
	    	sArg11=args.getString(4);
	        this.moveFile(sFolderType, sPath, sFileName, sArg10, sArg11, callbackContext);
	        return true;
	    } else if (action.equals("copyFile")) {
	    	// copyFile also takes a destination file name at index 5, so a copy can be renamed.
	    	sArg10=args.getString(3);
	    	sArg11=args.getString(4);
	    	sArg12=args.getString(5);
	        this.copyFile(sFolderType, sPath, sFileName, sArg10, sArg11, sArg12, callbackContext);
	        return true;
	    } 
        else if (action.equals("testInternetConnection")) { 
            hasInternetConnection(callbackContext);
            return true;
        } 
        else if (action.equals("updateAndroid11")) { 
            updateAndroid11(callbackContext);
            return true; 
        } else {
            // Cordova treats the false return as "action not found" after the error callback has
            // been sent.
            callbackContext.error(PLUGIN_ERROR);
            return false;
        }
	    
	}
	
    /**
     * Reports success with 1 if any network whose type name is WIFI or MOBILE is connected, and
     * otherwise error "NoInternetConnection". Other network types, such as Ethernet, are not
     * counted.
     */
    private void hasInternetConnection(final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				ConnectivityManager connectivityManager = (ConnectivityManager) cordova.getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	            NetworkInfo[] netInfo=connectivityManager.getAllNetworkInfo();
	            boolean foundWifi=false;
	            boolean foundMobile=false;
	            for (NetworkInfo ni : netInfo) {
	                if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
	                    if (ni.isConnected()) {                	
	                    	foundWifi = true;
	                    }
	                }    		                    
	                if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
	                    if (ni.isConnected()) {
	                    	foundMobile = true;
	                    }
	                }    		                    
	            }
	            if ((!foundWifi) && (!foundMobile)) {
	                callbackContext.error("NoInternetConnection");
	            } else {
	            	callbackContext.success(1);
	            }			
			} 
		});
    }    

    
    /**
     * Replies with 1 only when the device runs Android 11 or later and the workspace folder still
     * exists under the shared external storage root, where PathToRoot put it on older versions.
     * Otherwise it replies with 0, so the web layer can tell whether that folder is present on a
     * newer system.
     */
    private void updateAndroid11(final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				if (Build.VERSION.SDK_INT<Build.VERSION_CODES.R ) {
					callbackContext.success(0);
				} else {
					String sPath=Environment.getExternalStorageDirectory().getAbsolutePath()+"/biiCADoWorkspace";
					File nf = new File(sPath);
					if (!nf.exists()) {
						callbackContext.success(0);
					} else {
						callbackContext.success(1);
					}
				}
				
			} 
		});
    }    

    /**
     * Replies with a JSON object describing one file: name, size, folder type and path, a
     * modification stamp and an icon key chosen by extension.
     */
    private void fileProperties(final String sFolderType, final String sPath, final String sFileName, final CallbackContext callbackContext) {
	    Log.v(TAG, "fileProperties method executing");
        cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				String sFullPath="";
				JSONObject obj=new JSONObject();
				try {
					sFullPath=PathToRoot(sFolderType, sPath, sFileName, cordova);
					File file = new File(sFullPath);
					// For a missing path File.lastModified and File.length both return 0, so a
					// missing file still comes back through success, with size 0.
					Date lastModDate = new Date(file.lastModified());

					Calendar cal = Calendar.getInstance(); // creates calendar
					cal.setTime(lastModDate); // sets calendar time/date
					int mDay = cal.get(Calendar.DAY_OF_MONTH);    
					// Calendar.MONTH is zero-based, so March is written as 2; the stamp has the
					// form month;day;year;hour;minute, with no zero padding.
					int mMonth = cal.get(Calendar.MONTH);
					int mYear = cal.get(Calendar.YEAR);
					int mHour = cal.get(Calendar.HOUR_OF_DAY);
					int mMin = cal.get(Calendar.MINUTE);
			        
					obj.put("fullPath", "");
					obj.put("name", file.getName());
					obj.put("folderType", sFolderType);
					obj.put("folderPath", sPath);
				    obj.put("size", file.length());
				    obj.put("modified", mMonth + ";" + mDay + ";" + mYear + ";" + mHour + ";" + mMin);
				    obj.put("isFolder", false);
				    // Extensions are compared in lower case, so "A.DXF" still gets "fileDXF";
				    // other extensions get no icon key.
				    if (file.getName().toLowerCase().endsWith(".dxf"))  {
						obj.put("icon", "fileDXF");
					} else if (file.getName().toLowerCase().endsWith(".pdf"))  {
						obj.put("icon", "filePDF");
					} else if (file.getName().toLowerCase().endsWith(".jpg"))  {
						obj.put("icon", "fileJPG");
					} else if (file.getName().toLowerCase().endsWith(".png"))  {
						obj.put("icon", "filePNG");
				    } 
					callbackContext.success(obj);
				} catch (Exception e) {
					e.printStackTrace();
					callbackContext.error(obj);
				}
			}
        });
	}	

    private void filePath(final String sFolderType, final String sPath, final String sFileName, final CallbackContext callbackContext) {
	    Log.v(TAG, "fullPath method executing");
        cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				String fullPath="";
				try {
					fullPath=PathToRoot(sFolderType, sPath, sFileName, cordova);
					callbackContext.success("file://"+fullPath);
				} catch (Exception e) {
					e.printStackTrace();
					callbackContext.error(PLUGIN_ERROR);
				}
			}
        });
	}	
    
	/**
	 * Replies with a JSON array. Its first element always holds the listed folder's absolute path.
	 * Next comes a ".." entry when a sub-path was given, then every subfolder, then files whose
	 * extensions match the four listed ones. Folders come before files because the sorted array is
	 * scanned twice.
	 */
	private void listFolder(final String sFolderType, final String sPath, final CallbackContext callbackContext) {
	    Log.v(TAG, "listFolder method executing");
        cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {	    
				try {
					String sFullPath=PathToRoot(sFolderType, sPath, "", cordova);
					JSONArray jsonArr = new JSONArray();
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("fullPath", sFullPath);
					jsonObj.put("folderCommand", "");
					jsonObj.put("serviceID", "");
					jsonArr.put(jsonObj);	
					
					// The ".." entry lets the web layer go up a level; it is left out at the top
					// of a folder type, where sPath is empty.
					if (sPath.length() > 0) {
						jsonObj = new JSONObject();
						jsonObj.put("fullPath", "..");
						jsonObj.put("name", "..");
						jsonObj.put("folderType", sFolderType);
						jsonObj.put("folderPath", sPath);
					    jsonObj.put("size", 0);
					    jsonObj.put("modified", "");
					    jsonObj.put("isFolder", true);
					    jsonObj.put("icon", "folder");
						jsonArr.put(jsonObj);					
					}

					// listFiles returns null when the path is not a readable directory; the reply
					// then holds only the header entry and the optional ".." entry.
					File targetDirector = new File(sFullPath);
					File[] files = targetDirector.listFiles();
					if (files!=null) {
						// Sorting once before both loops gives folders and files the same relative
						// order.
						Arrays.sort(files, new MyComparator()); 			
						for (int i=0; i<files.length; i++){
							if (files[i].isDirectory()) {
								// A directory with this exact name, compared ignoring case, is
								// never listed.
								if (!files[i].getName().equalsIgnoreCase("$tmp0001")) {
									Date lastModDate = new Date(files[i].lastModified());
	
									Calendar cal = Calendar.getInstance(); // creates calendar
									cal.setTime(lastModDate); // sets calendar time/date
									int mDay = cal.get(Calendar.DAY_OF_MONTH);    
									int mMonth = cal.get(Calendar.MONTH);
									int mYear = cal.get(Calendar.YEAR);
									int mHour = cal.get(Calendar.HOUR_OF_DAY);
									int mMin = cal.get(Calendar.MINUTE);
								
									jsonObj = new JSONObject();
									jsonObj.put("fullPath", files[i].getPath());
									jsonObj.put("name", files[i].getName());
									jsonObj.put("folderType", sFolderType);
									jsonObj.put("folderPath", sPath);
								    jsonObj.put("size", 0);
								    jsonObj.put("modified", mMonth + ";" + mDay + ";" + mYear + ";" + mHour + ";" + mMin);
								    jsonObj.put("isFolder", true);
								    jsonObj.put("icon", "folder");
									jsonArr.put(jsonObj);					
								}
							}
						}								
						// Second pass: only regular files ending in .dxf, .pdf, .jpg or .png are
						// added; directories are skipped here because the first pass added them.
						for (int i=0; i<files.length; i++){
							boolean bAccept=false;
							if ((files[i].isFile())) {
								String s=files[i].getName();
								if (s.toLowerCase().endsWith(".dxf"))  bAccept = true; 
								else if (s.toLowerCase().endsWith(".pdf"))  bAccept = true; 
								else if (s.toLowerCase().endsWith(".jpg"))  bAccept = true; 
								else if (s.toLowerCase().endsWith(".png"))  bAccept = true; 
							} else {
								bAccept = false;
							}
							if (bAccept) {
								Date lastModDate = new Date(files[i].lastModified());
								Calendar cal = Calendar.getInstance(); // creates calendar
								cal.setTime(lastModDate); // sets calendar time/date
								int mDay = cal.get(Calendar.DAY_OF_MONTH);    
								int mMonth = cal.get(Calendar.MONTH);
								int mYear = cal.get(Calendar.YEAR);
								int mHour = cal.get(Calendar.HOUR_OF_DAY);
								int mMin = cal.get(Calendar.MINUTE);
								jsonObj = new JSONObject();
								jsonObj.put("fullPath", files[i].getPath());
								jsonObj.put("name", files[i].getName());
								jsonObj.put("folderType", sFolderType);
								jsonObj.put("folderPath", sPath);
							    jsonObj.put("size", files[i].length());
							    jsonObj.put("modified", mMonth + ";" + mDay + ";" + mYear + ";" + mHour + ";" + mMin);
							    jsonObj.put("isFolder", false);
							    if (files[i].getName().toLowerCase().endsWith(".dxf"))  {
									jsonObj.put("icon", "fileDXF");
								} else if (files[i].getName().toLowerCase().endsWith(".pdf"))  {
									jsonObj.put("icon", "filePDF");
								} else if (files[i].getName().toLowerCase().endsWith(".jpg"))  {
									jsonObj.put("icon", "fileJPG");
								} else if (files[i].getName().toLowerCase().endsWith(".png"))  {
									jsonObj.put("icon", "filePNG");
							    } 
								jsonArr.put(jsonObj);							
							}
						}
					}
					callbackContext.success(jsonArr);
				} catch (Exception e) {
					e.printStackTrace();
					callbackContext.error("ListFolderError");
				}

			}
        });
	}
	
	/**
	 * Writes text to the resolved path, replacing any existing content, and replies with no value
	 * on success. It fails with "FileIsReadonly" for an existing read-only file and
	 * "WriteFileError" on any exception.
	 */
	private void write(final String sFolderType, final String sPath, final String sFileName, final String sContent, final CallbackContext callbackContext) {
	    Log.v(TAG, "write method executing");
        cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				Writer out=null;
				OutputStream os = null;
				try {
					String sFullPath = PathToRoot(sFolderType, sPath, sFileName, cordova);
					File file = new File(sFullPath);
					if (file.canWrite() || !file.exists()) {
						os = new FileOutputStream(file);
				        // The text is encoded as CP1252, so characters outside that code page
				        // cannot be written as they are.
				        out = new BufferedWriter(new OutputStreamWriter(os, "CP1252"));
					    out.write(sContent);						
					    out.close();
						callbackContext.success();
					} else {
			            callbackContext.error("FileIsReadonly");
					}
				} catch (Exception e) {
	            	callbackContext.error("WriteFileError");
				} finally {
					if (out!=null) try {out.close();} catch (Exception e2) {}
					if (os!=null) try {os.close();} catch (Exception e2) {}
				}	
			}
        });
	}	

	/**
	 * Decodes Base64 text and writes the bytes to the resolved path, replacing any existing
	 * content. The error messages match write.
	 */
	private void writeBytes(final String sFolderType, final String sPath, final String sFileName, final String sContent, final CallbackContext callbackContext) {
	    Log.v(TAG, "writeBytes method executing");
        cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
			    OutputStream out = null;
				try {
		            // Decoding happens before the file is opened, so malformed Base64 fails with
		            // "WriteFileError" without creating or truncating the target.
		            byte[] decRez = Base64.decode(sContent, Base64.DEFAULT);
					String sFullPath = PathToRoot(sFolderType, sPath, sFileName, cordova);
					File file = new File(sFullPath);
					if (file.canWrite() || !file.exists()) {
						out = new FileOutputStream(file);
						out.write(decRez);
						callbackContext.success();
					} else {
			            callbackContext.error("FileIsReadonly");
					}
				} catch (Exception e) {
	            	callbackContext.error("WriteFileError");
				} finally {
					if (out!=null) try {out.close();} catch (Exception e2) {}
				}	
			}
        });
	}	

	private void write2TempDir(final String sFileName, final String sFileContent, final CallbackContext callbackContext) {
	    Log.v(TAG, "write2Temp method executing");
        cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				String sStrReturn = write2Temp(sFileName, sFileContent, cordova);
				// write2Temp returns "" on failure, and any real path is longer than three
				// characters, so this check separates the two cases; every failure is reported as
				// "FileIsReadonly".
				if (sStrReturn.length() > 3) {
					callbackContext.success("file://"+sStrReturn);
				} else {
					callbackContext.error("FileIsReadonly");
				}
			}
        });
	}	
	
	/**
	 * Reads a text file and replies with its content as a string. Folder type "6" reads from the
	 * app's bundled assets under "www/", and any other type reads from the path PathToRoot builds.
	 */
	private void read(final String sFolderType, final String sPath, final String sFileName, final CallbackContext callbackContext) {
	    Log.v(TAG, "read method executing");

	    // Type "6" never goes through PathToRoot; it is handled only here and in readBytes.
	    if (sFolderType.equalsIgnoreCase("6")) {
	        cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					String fsPath="www/";
					String sFullPath="";
					InputStream is=null;
					// Example: path "img" and file "a.txt" open the asset "www/img/a.txt"; an
					// empty path opens "www/a.txt".
					if (sPath.length() > 0) fsPath+=sPath+"/";
					sFullPath=fsPath+sFileName;
					try {
						is = cordova.getActivity().getApplicationContext().getResources().getAssets().open(sFullPath);
					    final CharsetDetector detector = new CharsetDetector();
					    // The string is built from detector.getRawInput() with the charset name
					    // from detector.detect(), so the text's encoding is chosen from its
					    // content instead of being fixed.
					    detector.setRawData(is);
					    callbackContext.success(new String(detector.getRawInput(), detector.detect().getName()));
					} catch (Exception e) {
						Log.v(TAG, "read method: "+sFullPath);
					    callbackContext.error("ReadFileError");
					} finally {
						if (is!=null)
							try {
								is.close();
							} catch (IOException e) {}
					}			
				}
	        });
	    } else {
	        cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					String sFullPath="";
					InputStream is = null;
					try {
						sFullPath=PathToRoot(sFolderType, sPath, sFileName, cordova);
						is = new FileInputStream(sFullPath);
					    final CharsetDetector detector = new CharsetDetector();
					    detector.setRawData(is);
					    // The stream is closed before the string is built; the content comes from
					    // the detector, not from the stream.
					    is.close();
					    callbackContext.success(new String(detector.getRawInput(), detector.detect().getName()));
					} catch (Exception e) {
						Log.v(TAG, "read method: "+sFullPath);
					    callbackContext.error("ReadFileError");
					} finally {
						try {
							if (is!=null) is.close();
						} catch (IOException e) {}	
					}		
				}
	        });
	    }
	}

	/**
	 * Reads a file or bundled asset in full and replies with its bytes as one Base64 string. Type
	 * "6" reads from assets under "www/" as in read; other types read from the PathToRoot path.
	 */
	private void readBytes(final String sFolderType, final String sPath, final String sFileName, final CallbackContext callbackContext) {
	    Log.v(TAG, "read method executing");

	    if (sFolderType.equalsIgnoreCase("6")) {
	        cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					String fsPath="www/";
					String sFullPath="";
					InputStream isWww = null;
					ByteArrayOutputStream baos = null;
					if (sPath.length()>0) fsPath+=sPath+"/";
					sFullPath=fsPath+sFileName;
					try {
						baos =new ByteArrayOutputStream();
						isWww = cordova.getActivity().getApplicationContext().getResources().getAssets().open(sFullPath);

						// Copies in 4096-byte chunks until read returns -1, so files of any size
						// are read in full into memory.
						byte[] buf= new byte[4096];
						int read;
						while ((read = isWww.read(buf))!=-1){
							baos.write(buf,0,read);
						}
						// Base64.DEFAULT inserts line breaks, so they are stripped to give the
						// caller one unbroken string.
						String base64= Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT).replace("\n", "").replace("\r", "");
						callbackContext.success(base64);
					} catch (Exception e) {
						Log.v(TAG, "read method: "+sFullPath);
					    callbackContext.error("ReadFileError");
					} finally {
		    			if (baos!=null) try {baos.close();} catch (Exception e) {}	
		    			if (isWww!=null) try {isWww.close();} catch (Exception e) {}	
					}			 
				}
	        });
	    } else {
	        cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					String sFullPath="";
					InputStream isWww = null;
					ByteArrayOutputStream baos = null;
					try {
						sFullPath=PathToRoot(sFolderType, sPath, sFileName, cordova);
						baos = new ByteArrayOutputStream();
						isWww = new FileInputStream(sFullPath);
						byte[] buf= new byte[4096];
						int read;
						while ((read = isWww.read(buf))!=-1){
							baos.write(buf,0,read);
						}
						String base64= Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT).replace("\n", "").replace("\r", "");
						callbackContext.success(base64);
					} catch (Exception e) {
						Log.v(TAG, "read method: "+sFullPath);
					    // Unlike the asset branch, this branch sends the exception text as the
					    // error message.
					    callbackContext.error(e.toString());
					} finally {
		    			if (baos!=null) try {baos.close();} catch (Exception e) {}	
		    			if (isWww!=null) try {isWww.close();} catch (Exception e) {}	
					}					
				}
	        });
	    }
	}
	
	/**
	 * Replies with success 1 if the path exists and success 0 if it does not, so a missing file is
	 * not reported as an error.
	 */
	private void exist(final String sFolderType, final String sPath, final String sFileName, final CallbackContext callbackContext) {
	    Log.v(TAG, "fileExist method executing");
        cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					String sFullPath=PathToRoot(sFolderType, sPath, sFileName, cordova);
					File file = new File(sFullPath);
					if (file.exists()) {
						callbackContext.success(1);
					} else {
						callbackContext.success(0);
					}										
				} catch (Exception e) {
					e.printStackTrace();
					callbackContext.error(PLUGIN_ERROR+"2");
				}
			}
        });
	}
	/**
	 * Creates one folder level through mkDir. Because mkDir ignores a failing mkdir, error "3"
	 * only comes from an exception.
	 */
	private void createFolder(final String sFolderType, final String sPath, final String sFolderToCreate, final CallbackContext callbackContext) {
	    Log.v(TAG, "newFolder method executing");
        cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				if (mkDir(sFolderType, sPath, sFolderToCreate, cordova)) {
					callbackContext.success();
				} else {
					callbackContext.error(PLUGIN_ERROR+"3");
				}
			}
        });	    
	}
	/**
	 * Deletes the file at the resolved path; an empty directory at that path is deleted too.
	 */
	private void deleteFile(final String sFolderType, final String sPath, final String sFileName, final CallbackContext callbackContext) {
	    Log.v(TAG, "deleteFile method executing");
        cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					String sFullPath=PathToRoot(sFolderType, sPath, sFileName, cordova);
					File file = new File(sFullPath);
					// File.delete returns false for a missing path or a non-empty directory, and
					// that gives the "Can not delete File" error.
					if (file.delete()) {					
						callbackContext.success();
					} else {
						callbackContext.error("Can not delete File");
					}
				} catch (Exception e) {
					e.printStackTrace();
					callbackContext.error(PLUGIN_ERROR+"5");
				}
			}
        });	    
	}
	/**
	 * Deletes a folder and all its contents through deleteFolderEntries.
	 */
	private void deleteFolder(final String sFolderType, final String sPath, final String sFolderToDelete, final CallbackContext callbackContext) {
	    Log.v(TAG, "deleteFolder method executing");
        cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					String sFolderPath=PathToRoot(sFolderType, sPath, sFolderToDelete, cordova);
					// Whether the folder is still there afterwards decides the result, because
					// deleteFolderEntries does not report entries it could not delete.
					deleteFolderEntries(new File(sFolderPath));
					if (new File(sFolderPath).exists()) {
						callbackContext.error("Can not delete Folder");
					} else {
						callbackContext.success();
					}
					callbackContext.success();
				} catch (Exception e) {
					e.printStackTrace();
					callbackContext.error(PLUGIN_ERROR+"4");
				}
			}
        });	    
	}
	
	/**
	 * Renames an entry within one folder, replying with error "6" when File.renameTo returns false
	 * or throws.
	 */
	private void renameFile(final String sFolderType, final String sPath, final String sOldName, final String sNewName, final CallbackContext callbackContext) {
	    Log.v(TAG, "rename method executing");
	    cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					String sOldNameFullPath=PathToRoot(sFolderType, sPath, sOldName, cordova);
					// Both names are resolved with the same folder type and path, so only the last
					// part of the path changes.
					String sNewNameFullPath=PathToRoot(sFolderType, sPath, sNewName, cordova);
					File file = new File(sOldNameFullPath);
					if (file.renameTo(new File(sNewNameFullPath))) {
						callbackContext.success();
					} else {
						callbackContext.error(PLUGIN_ERROR+"6");
					}
				} catch (Exception e) {
					e.printStackTrace();
					callbackContext.error(PLUGIN_ERROR+"6");
				}
			}
	    });	    
	}
	
	/**
	 * Moves a file by copying its bytes to the destination folder and then deleting the source.
	 * The destination keeps the source file name, and an existing file there is overwritten.
	 */
	private void moveFile(final String sSourceFolderType, final String sSourcePath, final String sSourceFileName, final String sDestFolderType, final String sDestPath, final CallbackContext callbackContext) {
	    Log.v(TAG, "moveTo method executing");
        cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
			    InputStream in = null;
			    OutputStream out = null;
				try {
					String sFullPathSrc=PathToRoot(sSourceFolderType, sSourcePath, sSourceFileName, cordova);
					String sFullPathDest=PathToRoot(sDestFolderType, sDestPath, sSourceFileName, cordova);
					File fileSource = new File(sFullPathSrc);
					File fileDest = new File(sFullPathDest);
					in = new FileInputStream(fileSource);
					out = new FileOutputStream(fileDest);

					byte[] buffer = new byte[1024];
					int read;
					while ((read = in.read(buffer)) > 0) 
					{
						out.write(buffer, 0, read);
					}	
					in.close();
					out.close();
					// The source is deleted only after both streams closed without an exception,
					// so a failed copy leaves the source in place.
					fileSource.delete();
				    callbackContext.success();
				} catch (Exception e) {
					e.printStackTrace();
				    callbackContext.error(PLUGIN_ERROR+": "+e);
				    if (out!=null) try {out.close();} catch (Exception e2) {}
				    if (in!=null) try {in.close();} catch (Exception e2) {}
				} 
			}
        });	    
	}
	
	/**
	 * Copies a file to a destination folder and name, overwriting any existing destination file.
	 * The source is left unchanged.
	 */
	private void copyFile(final String sSourceFolderType, final String sSourcePath, final String sSourceFileName, final String sDestFolderType, final String sDestPath, final String sDestFileName, final CallbackContext callbackContext) {
	    Log.v(TAG, "copyTo method executing");
        cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
			    InputStream in = null;
			    OutputStream out = null;
				try {
					String sFullPathSrc=PathToRoot(sSourceFolderType, sSourcePath, sSourceFileName, cordova);
					String sFullPathDest=PathToRoot(sDestFolderType, sDestPath, sDestFileName, cordova);
					File fileDest = new File(sFullPathDest);
					File file = new File(sFullPathSrc);
					in = new FileInputStream(file);
					out = new FileOutputStream(fileDest);

					byte[] buffer = new byte[1024];
					int read;
					while ((read = in.read(buffer)) > 0) 
					{
						out.write(buffer, 0, read);
					}	
					// Both streams are closed before success is sent, so the copied data has been
					// handed to the file system when the caller hears back.
					in.close();
					out.close();				
					callbackContext.success();
				} catch (Exception e) {
					e.printStackTrace();
				    if (out!=null) try {out.close();} catch (Exception e2) {}
				    if (in!=null) try {in.close();} catch (Exception e2) {}
					callbackContext.error(PLUGIN_ERROR+"7");
				} 
			}
        });	    
	}

}
