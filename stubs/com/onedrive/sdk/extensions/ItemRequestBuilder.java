// Stand-in for the OneDrive SDK, which no registry here serves (see README): the requests on one
// item, done for real on the local file behind it. Answers come through the callback; a failure
// reaches failure(ClientException).
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.concurrency.IProgressCallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.options.QueryOption;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ItemRequestBuilder {

    private final DriveRequestBuilder drive;
    private final String id;

    ItemRequestBuilder(DriveRequestBuilder drive, String id) {
        this.drive = drive;
        this.id = id;
    }

    public ChildrenRequestBuilder getChildren() {
        return new ChildrenRequestBuilder();
    }

    public ContentRequestBuilder getContent() {
        return new ContentRequestBuilder();
    }

    /**
     * The descriptor is ignored, where the SDK sends it in the session request. post() makes no
     * request and fails only when the item's parent folder is missing.
     */
    public CreateSessionRequestBuilder getCreateSession(ChunkedUploadSessionDescriptor descriptor) {
        return new CreateSessionRequestBuilder();
    }

    public ItemRequestBuilder buildRequest() {
        return this;
    }

    public void delete(ICallback<Void> callback) {
        run(callback, () -> {
            delete(existing());
            return null;
        });
    }

    public void update(final Item changes, ICallback<Item> callback) {
        run(callback, () -> {
            java.io.File file = existing();
            if (changes.name == null || changes.name.equals(file.getName())) {
                return DriveRequestBuilder.item(id, file);
            }
            java.io.File renamed = new java.io.File(file.getParentFile(), changes.name);
            if (renamed.exists() || !file.renameTo(renamed)) {
                throw new ClientException("nameAlreadyExists: " + changes.name, null);
            }
            return DriveRequestBuilder.item(id.substring(0, id.lastIndexOf('/') + 1) + changes.name, renamed);
        });
    }

    private java.io.File existing() {
        java.io.File file = drive.file(id);
        if (!file.exists()) {
            throw new ClientException("itemNotFound: " + id, null);
        }
        return file;
    }

    private static void delete(java.io.File file) {
        java.io.File[] children = file.listFiles();
        if (children != null) {
            for (java.io.File child : children) delete(child);
        }
        file.delete();
    }

    /**
     * Runs the request and calls the callback on the calling thread before returning, whereas the
     * SDK runs these requests in the background and delivers the answer on the main thread.
     */
    private static <T> void run(ICallback<T> callback, Callable<T> request) {
        T result;
        try {
            result = request.call();
        } catch (ClientException e) {
            callback.failure(e);
            return;
        } catch (Exception e) {
            callback.failure(new ClientException(String.valueOf(e), e));
            return;
        }
        callback.success(result);
    }

    /** The children of a folder: listing, creating one, addressing one by name. */
    public class ChildrenRequestBuilder {

        public ItemRequestBuilder byId(String name) {
            return new ItemRequestBuilder(drive, DriveRequestBuilder.childId(id, name));
        }

        public ChildrenRequestBuilder buildRequest() {
            return this;
        }

        public void get(ICallback<IItemCollectionPage> callback) {
            run(callback, () -> {
                java.io.File[] files = existing().listFiles();
                if (files == null) {
                    throw new ClientException("notAFolder: " + id, null);
                }
                final List<Item> items = new ArrayList<>();
                for (java.io.File file : files) {
                    items.add(DriveRequestBuilder.item(DriveRequestBuilder.childId(id, file.getName()), file));
                }
                return () -> items;
            });
        }

        public void create(final Item item, ICallback<Item> callback) {
            run(callback, () -> {
                java.io.File file = new java.io.File(existing(), item.name);
                if (file.exists()) {
                    throw new ClientException("nameAlreadyExists: " + item.name, null);
                }
                if (item.folder != null ? !file.mkdir() : !file.createNewFile()) {
                    throw new ClientException("createFailed: " + item.name, null);
                }
                return DriveRequestBuilder.item(DriveRequestBuilder.childId(id, item.name), file);
            });
        }
    }

    /** The content of a file. */
    public class ContentRequestBuilder {

        public ContentRequestBuilder buildRequest() {
            return this;
        }

        public void get(ICallback<InputStream> callback) {
            run(callback, () -> {
                java.io.File file = existing();
                if (!file.isFile()) {
                    throw new ClientException("notAFile: " + id, null);
                }
                return new FileInputStream(file);
            });
        }
    }

    /** An upload session for this item's name in its folder. */
    public class CreateSessionRequestBuilder {

        public CreateSessionRequestBuilder buildRequest() {
            return this;
        }

        public UploadSession post() {
            if (!drive.file(id).getParentFile().isDirectory()) {
                throw new ClientException("itemNotFound: " + id, null);
            }
            return new UploadSession();
        }
    }

    public class UploadSession {

        public <T> ChunkedUploadProvider<T> createUploadProvider(IOneDriveClient client, InputStream stream, int size, Class<T> type) {
            return new ChunkedUploadProvider<>(stream, size, type);
        }
    }

    /** Writes the stream to the item; an existing file is replaced only when the options ask. */
    public class ChunkedUploadProvider<T> {

        private final InputStream stream;
        private final int size;
        private final Class<T> type;

        ChunkedUploadProvider(InputStream stream, int size, Class<T> type) {
            this.stream = stream;
            this.size = size;
            this.type = type;
        }

        public void upload(List<QueryOption> options, final IProgressCallback<T> callback) {
            String conflictBehavior = "fail";
            for (QueryOption option : options) {
                if (option.getName().equals("@name.conflictBehavior")) conflictBehavior = option.getValue();
            }
            final boolean replace = conflictBehavior.equals("replace");
            run(callback, () -> {
                java.io.File file = drive.file(id);
                if (file.isDirectory() || (file.exists() && !replace)) {
                    throw new ClientException("nameAlreadyExists: " + id, null);
                }
                try (InputStream in = stream; OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[4096];
                    long written = 0;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        written += read;
                        callback.progress(written, size);
                    }
                }
                return type.cast(DriveRequestBuilder.item(id, file));
            });
        }
    }
}
