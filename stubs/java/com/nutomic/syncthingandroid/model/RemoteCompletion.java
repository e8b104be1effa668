/*
 * Stand-in for the host app's RemoteCompletion: what each remote device holds of each folder and
 * the total completion over all of them, in percent of their bytes.
 */
package com.nutomic.syncthingandroid.model;

import java.util.HashMap;
import java.util.Map;

public class RemoteCompletion {
    private final Map<String, RemoteCompletionInfo> infos = new HashMap<>();

    public void setCompletionInfo(final String deviceId, final String folderId, final RemoteCompletionInfo info) {
        infos.put(deviceId + "/" + folderId, info);
    }

    public int getTotalDeviceCompletion() {
        long total = 0;
        long need = 0;
        for (final RemoteCompletionInfo info : infos.values()) {
            total += info.globalBytes;
            need += info.needBytes;
        }
        return total <= 0 ? 100 : (int) ((total - need) * 100 / total);
    }
}
