/*
 * Stand-in for the host app's FolderStatus: a folder's state and byte counts.
 */
package com.nutomic.syncthingandroid.model;

public class FolderStatus {
    public String state;
    public long globalBytes;
    public long needBytes;

    public FolderStatus(final String state, final long globalBytes, final long needBytes) {
        this.state = state;
        this.globalBytes = globalBytes;
        this.needBytes = needBytes;
    }
}
