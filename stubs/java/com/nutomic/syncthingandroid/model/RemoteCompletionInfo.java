/*
 * Stand-in for the host app's RemoteCompletionInfo: what a remote device holds of a folder.
 */
package com.nutomic.syncthingandroid.model;

public class RemoteCompletionInfo {
    public long globalBytes;
    public long needBytes;

    public RemoteCompletionInfo(final long globalBytes, final long needBytes) {
        this.globalBytes = globalBytes;
        this.needBytes = needBytes;
    }
}
