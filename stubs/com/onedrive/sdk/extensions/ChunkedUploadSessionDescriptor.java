// Stand-in for the OneDrive SDK, which no registry here serves (see README): a facet or body
// that carries nothing the plugin reads.
package com.onedrive.sdk.extensions;

public class ChunkedUploadSessionDescriptor {
}
