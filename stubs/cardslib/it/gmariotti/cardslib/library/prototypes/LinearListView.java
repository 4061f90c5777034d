/*
 * Stand-in for the card library (it.gmariotti.cardslib), which no registry here serves: written
 * for this app from its callers, with only the members that the app calls.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The rows of a CardWithList, one below the other.
 */
public class LinearListView extends LinearLayout {
    public LinearListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
}
