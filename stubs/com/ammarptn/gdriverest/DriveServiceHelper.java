// Stand-in for the gdriverest library, which no registry here serves: each call sends its requests
// through the real Drive client off the main thread and fails its Task when a request fails.
// The client's root URL comes from the setting drive.rootUrl (system property).
package com.ammarptn.gdriverest;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveServiceHelper {

    public static final String ROOT_URL_SETTING = "drive.rootUrl";
    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Drive mDriveService;

    public DriveServiceHelper(Drive driveService) {
        mDriveService = driveService;
    }

    /**
     * The context and account are ignored and no request initializer is set, so requests carry no
     * authorization; the library instead builds an OAuth2 credential for the signed-in account.
     * The root URL comes from drive.rootUrl, falling back to Drive's default.
     */
    public static Drive getGoogleDriveService(Context context, GoogleSignInAccount account, String appName) {
        return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), null)
                .setRootUrl(System.getProperty(ROOT_URL_SETTING, Drive.DEFAULT_ROOT_URL))
                .setApplicationName(appName)
                .build();
    }

    private static String parentOf(String folderId) {
        return folderId == null || folderId.isEmpty() ? "root" : folderId;
    }

    private List<GoogleDriveFileHolder> children(String folderId) throws Exception {
        List<File> files = mDriveService.files().list()
                .setQ("'" + parentOf(folderId) + "' in parents")
                .setFields("files(id, name, size, mimeType, modifiedTime)")
                .setSpaces("drive")
                .execute().getFiles();
        List<GoogleDriveFileHolder> holders = new ArrayList<>();
        for (File file : files) {
            holders.add(new GoogleDriveFileHolder(file));
        }
        return holders;
    }

    public Task<List<GoogleDriveFileHolder>> queryFiles(final String folderId) {
        return Tasks.call(mExecutor, () -> children(folderId));
    }

    public Task<String> createFile(final String fileName, final String mimeType, final String folderId) {
        return Tasks.call(mExecutor, () -> {
            File metadata = new File()
                    .setParents(Collections.singletonList(parentOf(folderId)))
                    .setMimeType(mimeType)
                    .setName(fileName);
            return mDriveService.files().create(metadata).execute().getId();
        });
    }

    public Task<GoogleDriveFileHolder> createFolderIfNotExist(final String folderName, final String parentFolderId) {
        return Tasks.call(mExecutor, () -> {
            for (GoogleDriveFileHolder holder : children(parentFolderId)) {
                if (FOLDER_MIME_TYPE.equals(holder.getMimeType()) && holder.getName().equals(folderName)) {
                    return holder;
                }
            }
            File metadata = new File()
                    .setParents(Collections.singletonList(parentOf(parentFolderId)))
                    .setMimeType(FOLDER_MIME_TYPE)
                    .setName(folderName);
            return new GoogleDriveFileHolder(mDriveService.files().create(metadata).execute());
        });
    }

    public Task<Void> saveFile(String fileId, String name, String content) {
        return save(fileId, name, ByteArrayContent.fromString("text/plain", content));
    }

    public Task<Void> saveFileBytes(String fileId, String name, byte[] content) {
        return save(fileId, name, new ByteArrayContent("application/octet-stream", content));
    }

    private Task<Void> save(final String fileId, final String name, final AbstractInputStreamContent content) {
        return Tasks.call(mExecutor, () -> {
            Drive.Files.Update upload = mDriveService.files().update(fileId, null, content);
            upload.getMediaHttpUploader().setDirectUploadEnabled(true);
            upload.execute();
            mDriveService.files().update(fileId, new File().setName(name)).execute();
            return null;
        });
    }

    public Task<Void> downloadFile(final java.io.File targetFile, final String fileId) {
        return Tasks.call(mExecutor, () -> {
            try (OutputStream out = new FileOutputStream(targetFile)) {
                mDriveService.files().get(fileId).executeMediaAndDownloadTo(out);
            }
            return null;
        });
    }

    public Task<Void> deleteFolderFile(final String fileId) {
        return Tasks.call(mExecutor, () -> {
            mDriveService.files().delete(fileId).execute();
            return null;
        });
    }

    public Task<Void> renameFile(final String fileId, final String newName) {
        return Tasks.call(mExecutor, () -> {
            mDriveService.files().update(fileId, new File().setName(newName)).execute();
            return null;
        });
    }
}
