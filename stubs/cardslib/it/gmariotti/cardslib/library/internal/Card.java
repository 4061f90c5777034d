/*
 * Stand-in for the card library (it.gmariotti.cardslib), which no registry here serves: written
 * for this app from its callers, with only the members that the app calls.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public class Card {
    protected Context mContext;

    public Card(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
