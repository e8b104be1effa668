/*
 * Stand-in for the host app's folder model, as read from its config.
 */
package com.nutomic.syncthingandroid.model;

public class Folder {
    public String id;
    public String label;

    public Folder(final String id, final String label) {
        this.id = id;
        this.label = label;
    }
}
