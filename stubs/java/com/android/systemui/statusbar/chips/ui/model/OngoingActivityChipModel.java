/*
 * Stand-in for SystemUI's OngoingActivityChipModel: Active is a shown chip, keeping its key (which
 * holds the notification key with the owning package between pipes), its colours and its text.
 */
package com.android.systemui.statusbar.chips.ui.model;

public abstract class OngoingActivityChipModel {

    public static final class Active extends OngoingActivityChipModel {
        public final String key;
        public final ColorsModel colors;
        public final String text;

        public Active(final String key, final ColorsModel colors, final String text) {
            this.key = key;
            this.colors = colors;
            this.text = text;
        }
    }
}
