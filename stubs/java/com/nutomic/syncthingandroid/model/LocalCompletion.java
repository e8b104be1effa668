/*
 * Stand-in for the host app's LocalCompletion: the status of each configured folder and the total
 * completion of the folders that are not paused, in percent of their bytes.
 */
package com.nutomic.syncthingandroid.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocalCompletion {
    private final Map<String, FolderStatus> statuses = new HashMap<>();
    private final Set<String> paused = new HashSet<>();

    public void updateFromConfig(final List<Folder> folders) {
        final Set<String> ids = new HashSet<>();
        for (final Folder folder : folders) ids.add(folder.id);
        statuses.keySet().retainAll(ids);
        paused.retainAll(ids);
    }

    public void setFolderStatus(final String folderId, final Boolean folderPaused, final FolderStatus status) {
        statuses.put(folderId, status);
        if (Boolean.TRUE.equals(folderPaused)) paused.add(folderId); else paused.remove(folderId);
    }

    public int getTotalFolderCompletion() {
        long total = 0;
        long need = 0;
        for (final Map.Entry<String, FolderStatus> e : statuses.entrySet()) {
            if (paused.contains(e.getKey())) continue;
            total += e.getValue().globalBytes;
            need += e.getValue().needBytes;
        }
        return total <= 0 ? 100 : (int) ((total - need) * 100 / total);
    }
}
