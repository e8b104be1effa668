/*
 * Stand-in for the host app's NotificationHandler: updatePersistentNotification is the method the
 * module observes; it keeps what it is given.
 */
package com.nutomic.syncthingandroid.service;

public class NotificationHandler {
    public SyncthingService service;
    public Boolean flag;
    public int id;
    public int completion;

    public void updatePersistentNotification(final SyncthingService service, final Boolean flag,
            final int id, final int completion) {
        this.service = service;
        this.flag = flag;
        this.id = id;
        this.completion = completion;
    }
}
