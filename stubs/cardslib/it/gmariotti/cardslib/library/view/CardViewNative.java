/*
 * Stand-in for the card library (it.gmariotti.cardslib), which no registry here serves: written
 * for this app from its callers, with only the members that the app calls.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import java.util.List;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;

/**
 * Shows a CardWithList: its header, then one row per list object. A tap on a row calls that
 * object's OnItemClickListener.
 */
public class CardViewNative extends CardView {
    private Card card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
        removeAllViews();
        // Casts to CardWithList, so any other Card throws ClassCastException; cardslib's
        // CardViewNative shows any Card.
        CardWithList list = (CardWithList) card;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        CardHeader header = list.getCardHeader();
        if (header != null) {
            View headerView = inflater.inflate(header.getInnerLayout(), content, false);
            header.setupInnerViewElements(content, headerView);
            content.addView(headerView);
        }
        LinearListView rows = new LinearListView(getContext());
        List<CardWithList.ListObject> children = list.getChildren();
        for (int i = 0; i < children.size(); i++) {
            CardWithList.ListObject object = children.get(i);
            View row = list.setupChildView(i, object, inflater.inflate(list.getChildLayoutId(), rows, false), rows);
            int position = i;
            row.setOnClickListener(view -> {
                if (object.getOnItemClickListener() != null) {
                    object.getOnItemClickListener().onItemClick(rows, view, position, object);
                }
            });
            rows.addView(row);
        }
        content.addView(rows);
        addView(content);
    }

    public void replaceCard(Card card) {
        setCard(card);
    }
}
