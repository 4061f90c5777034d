/*
 * Stand-in for the card library (it.gmariotti.cardslib), which no registry here serves: written
 * for this app from its callers, with only the members that the app calls.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * A card's header: inflated from its inner layout and filled by setupInnerViewElements.
 */
public class CardHeader {
    protected Context mContext;
    protected int mInnerLayout;
    protected String mTitle;

    public CardHeader(Context context, int innerLayout) {
        mContext = context;
        mInnerLayout = innerLayout;
    }

    public int getInnerLayout() {
        return mInnerLayout;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Empty here, so setTitle never shows; cardslib's CardHeader puts the title into its simple
     * title view.
     */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
