/*
 * Stand-in for SystemUI's ColorsModel: the colours of a status bar chip. Custom carries them as
 * plain colour ints.
 */
package com.android.systemui.statusbar.chips.ui.model;

public abstract class ColorsModel {

    public static final class Custom extends ColorsModel {
        public final int backgroundColorInt;
        public final int primaryTextColorInt;

        public Custom(final int backgroundColorInt, final int primaryTextColorInt) {
            this.backgroundColorInt = backgroundColorInt;
            this.primaryTextColorInt = primaryTextColorInt;
        }
    }
}
