/*
 * Stand-in for the card library (it.gmariotti.cardslib), which no registry here serves: written
 * for this app from its callers, with only the members that the app calls.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

/**
 * A card with a header and a list of rows. init() builds both; CardViewNative shows them.
 */
public abstract class CardWithList extends Card {
    private CardHeader cardHeader;
    private List<ListObject> children;

    public CardWithList(Context context) {
        super(context);
    }

    public void init() {
        cardHeader = initCardHeader();
        initCard();
        children = initChildren();
    }

    public CardHeader getCardHeader() {
        return cardHeader;
    }

    public List<ListObject> getChildren() {
        return children;
    }

    public abstract int getChildLayoutId();

    public abstract void initCard();

    public abstract CardHeader initCardHeader();

    public abstract List<ListObject> initChildren();

    /**
     * Fills convertView, inflated from getChildLayoutId(), for the row at index.
     */
    public abstract View setupChildView(int index, ListObject object, View convertView, ViewGroup parent);

    public interface ListObject {
        OnItemClickListener getOnItemClickListener();
    }

    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, ListObject object);
    }

    public static class DefaultListObject implements ListObject {
        protected Card mParentCard;
        private OnItemClickListener onItemClickListener;

        public DefaultListObject(Card parentCard) {
            mParentCard = parentCard;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            onItemClickListener = listener;
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return onItemClickListener;
        }
    }
}
