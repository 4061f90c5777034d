/*
 * Shows a forum module's account screen as two cards: one with account actions that depend on the
 * sign-in state, and one with forum-wide pages. On activity creation the fragment looks up the
 * Account for the module id argument, hides both cards and starts LoadAccountTask. That task loads
 * the config and, when no user is present, signs in with the stored credentials and loads the
 * user; it then builds fresh card lists, shows both cards, rebuilds the options menu and fades out
 * the progress bar. Row clicks are dispatched by string key to activities, and each launched
 * activity receives the module id. The refresh item, a result with request code 111, and a
 * sign-out outside MainActivity all rerun the load task.
 */
package app.forum.account;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.rm.channel_clone.R;

import app.core.common.BackgroundTask;
import app.core.common.IconTinter;
import app.core.model.forum.Account;
import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

public class ForumAccountFragment extends Fragment implements
        SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * Application context, cast in onCreate. onActivityCreated, onCreateView and every card class
     * read it, so onCreate must run before any of them.
     */
    public ApplicationContext context;
    /**
     * Account for moduleId, taken from forumManager. The load task and the sign-out dialog read
     * and change its config and user through getAccount.
     */
    public Account account;
    /**
     * Hidden until the first load finishes; each load sets or replaces the card it holds.
     */
    public CardViewNative accountCard;
    public CardViewNative forumCard;
    /**
     * The most recently started load; the refresh item checks its status so that loads do not
     * overlap.
     */
    public LoadAccountTask loadTask;
    /**
     * Id of the forum module this screen shows; every launched activity gets it as ARG_MODULE_ID.
     */
    public long moduleId;

    /**
     * Stays null until onCreateOptionsMenu runs, which is why onQueryTextSubmit checks it before
     * collapsing.
     */
    public MenuItem searchItem = null;
    public SearchView searchView = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fragment must be created with an arguments Bundle; getLong gives 0 when
        // ARG_MODULE_ID is absent.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        // Depends on context, which onCreate assigns earlier in the lifecycle.
        account = context.forumManager.getAccount(moduleId);
        accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
        // Both cards stay hidden so that no empty cards show while the first load runs;
        // onPostExecute makes them visible.
        accountCard.setVisibility(View.GONE);
        forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);
        loadTask = new LoadAccountTask();
        loadTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 111 reloads; the resultCode and data are not checked, so a cancelled
        // result reloads too.
        if (requestCode == 111) {
            loadTask = new LoadAccountTask();
            loadTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // invoked.
        setHasOptionsMenu(true);
        context = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        // Any exception in the menu setup is logged, and the steps after the failing one are
        // skipped.
        try {
            var itemRefresh = menu.findItem(R.id.menu_refresh);
            searchItem = menu.findItem(R.id.menu_search);

            // Search is hidden unless guest search is enabled or the user is signed in, and the
            // host is MainActivity. For example, a signed-in user in another activity gets no
            // search, and neither does a guest with guest search off. Refresh icon tinting only
            // happens in the visible-search branch.
            if (!(account.isGuestSearchEnabled() || account.isSignedIn()) || !(getActivity() instanceof MainActivity)) {
                searchItem.setVisible(false);
            }
            else {
                searchItem.setVisible(true);
                // The search item's action view is expected to be a SearchView; setupSearchView
                // then sets its hint and its listeners.
                searchView = (SearchView) searchItem.getActionView();
                setupSearchView();

                // White icons when white contrasts with the action bar background
                if (ColorUtils.getContrastColor(context.configManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                    itemRefresh.setIcon(R.drawable.refresh);
                    IconTinter.tint(context, itemRefresh, R.color.white);

                    searchItem.setIcon(R.drawable.magnify);
                    IconTinter.tint(context, searchItem, R.color.white);
                }
                else {
                    // Grey icons are used when white would not contrast with the action bar
                    // colour.
                    itemRefresh.setIcon(R.drawable.refresh);
                    IconTinter.tint(context, itemRefresh, R.color.grey600);

                    searchItem.setIcon(R.drawable.magnify);
                    IconTinter.tint(context, searchItem, R.color.grey600);
                }
            }
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is chosen by theme at view creation. It is inflated without a parent, so the
        // root's layout parameters have no parent to apply to.
        if (context.configManager.isDarkTheme()) {
            return inflater.inflate(R.layout.forum_account_dark, null);
        }
        else {
            return inflater.inflate(R.layout.forum_account_light, null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            // A new load starts only when none exists yet or the last one has finished; a press
            // during a running load is ignored. The item is still passed to super, so it is not
            // reported as consumed here.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                this.loadTask = new LoadAccountTask();
                loadTask.execute();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    // Query text changed
    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false lets SearchView handle typing its default way; nothing is filtered while
        // the user types.
        return false;
    }

    // Query submitted: opens the forum search
    @Override
    public boolean onQueryTextSubmit(String query) {
        // The search runs in its own activity, which receives the module id and the raw query
        // text.
        var intent = new Intent(context, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        context.startActivity(intent);
        // The search field is collapsed so that it is closed on return. Returning true marks the
        // query as handled, so SearchView does not fire its own search intent.
        if (searchItem != null && searchItem.isActionViewExpanded()) {
            searchItem.collapseActionView();
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows this fragment's menu items again each time it resumes.
        setMenuVisibility(true);
    }

    // Search view closed
    @Override
    public boolean onClose() {
        // Returning false lets SearchView clear and iconify itself as usual.
        return false;
    }

    public final void fadeOutProgress() {
        try {
            // getView is null before onCreateView or after the view is destroyed; in that case
            // nothing is animated.
            if (this.getView() == null) {
                return;
            }

            var progress = (ProgressBar) getView().findViewById(R.id.progress);
            var anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
            // A view animation does not change visibility by itself, so the listener sets the bar
            // to GONE when the fade ends.
            anim.setAnimationListener(new HideProgressListener(progress));
            progress.startAnimation(anim);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Card listing forum-wide pages; a new instance is built on every load rather than updated in
     * place.
     */
    public class ForumCardList extends CardWithList {
        public ForumCardList(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            // Uses the same theme-specific row layouts as AccountCardList.
            if (context.configManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            }
            else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public void initCard() {
        }

        @Override
        public CardHeader initCardHeader() {
            // The header's avatarUrl is never set here, so the header icon is hidden.
            var card = new ForumHeaderCard(getContext());
            card.setTitle(getString(R.string.forum));
            return card;
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {
            // Rows are rebuilt from scratch, People first and then Statistics, each only when the
            // account enables it. With both off the list is empty and the card shows only its
            // header.
            rows = new ArrayList<CardWithList.ListObject>();
            if (getAccount(ForumAccountFragment.this).isPeopleEnabled()) {
                var row = new ForumRow(this);
                row.title = getString(R.string.people);
                // The click handler dispatches on this key, so it must match the string tested
                // there.
                row.key = "PEOPLE";
                row.iconRes = R.drawable.account_outline;
                rows.add(row);
            }
            if (getAccount(ForumAccountFragment.this).isStatisticsEnabled()) {
                var row = new ForumRow(this);
                row.title = getString(R.string.statistics);
                row.key = "STATISTICS";
                row.iconRes = R.drawable.label_variant_outline;
                rows.add(row);
            }

            return rows;
        }

        @Override
        public View setupChildView(int index, CardWithList.ListObject object, View convertView, ViewGroup parent) {
            // convertView is expected to come from the getChildLayoutId layout, which holds
            // row_label, row_value and icon.
            TextView txtLabel = (TextView) convertView.findViewById(R.id.row_label);
            TextView txtValue = (TextView) convertView.findViewById(R.id.row_value);
            var imgIcon = (ImageView) convertView.findViewById(R.id.icon);

            ForumRow row = (ForumRow) object;
            txtLabel.setText(row.title);
            // initChildren never assigns value, so the value text stays empty.
            txtValue.setText(row.value);
            imgIcon.setImageResource(row.iconRes);
            // The icon takes the value text's colour, so its tint follows the theme-specific row
            // layout.
            imgIcon.setColorFilter(txtValue.getCurrentTextColor());

            return convertView;
        }

        public class ForumHeaderCard extends CardHeader {
            /**
             * Image address for the header icon; when it is null or empty the icon is hidden.
             */
            public String avatarUrl;

            public ForumHeaderCard(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    SimpleDraweeView headerIcon = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (headerIcon != null) {
                        // isEmpty covers both null and an empty string.
                        if (TextUtils.isEmpty(avatarUrl)) {
                            headerIcon.setVisibility(View.GONE);
                        }
                        else {
                            try {
                                // Passing the old controller lets Fresco reuse it when the header
                                // is bound again; auto-play is off, so animated images do not
                                // start on their own.
                                var imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build();
                                var controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest)
                                        .setAutoPlayAnimations(false)
                                        .setOldController(headerIcon.getController())
                                        .build();
                                headerIcon.setController(controller);
                            }
                            catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }

                    final TextView headerTitle = (TextView) view.findViewById(R.id.card_header_title);
                    if (headerTitle != null) {
                        // mTitle holds the text given to setTitle in initCardHeader.
                        headerTitle.setText(mTitle);
                        // The title colour is set in code by theme, so it does not depend on the
                        // header layout.
                        if (context.configManager.isDarkTheme()) {
                            headerTitle.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                        }
                        else {
                            headerTitle.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        public class ForumRow extends CardWithList.DefaultListObject {
            public String title;
            public String value;
            public int iconRes;
            public String key;

            public ForumRow(Card parent) {
                super(parent);
                // Registered in the constructor, so every row is clickable as soon as it exists.
                setClickHandler();
            }

            public final void setClickHandler() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, CardWithList.ListObject object) {
                        // Clicks are dispatched by key, so the keys here must match the strings
                        // set in initChildren(). A key that matches no branch does nothing.
                        ForumRow row = (ForumRow) object;
                        if (row.key.equals("STATISTICS")) {
                            var intent = new Intent(context, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            context.startActivity(intent);
                        }
                        else if (row.key.equals("PEOPLE")) {
                            var intent = new Intent(context, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            context.startActivity(intent);
                        }
                    }
                });
            }
        }

        /**
         * The list last built by initChildren.
         */
        public List<CardWithList.ListObject> rows;
    }

    /**
     * Card of account actions; both its title and its rows depend on whether the account is signed
     * in.
     */
    public class AccountCardList extends CardWithList {
        public AccountCardList(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            if (context.configManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            }
            else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public void initCard() {
        }

        @Override
        public CardHeader initCardHeader() {
            var card = new AccountHeaderCard(getContext());
            // The user name becomes the title only when the account is signed in and the name is
            // non-empty; the avatar is taken only in that case. Otherwise the title is the generic
            // account label and no avatar is set.
            if (getAccount(ForumAccountFragment.this).isSignedIn()
                    && !TextUtils.isEmpty(getAccount(ForumAccountFragment.this).user.userName)) {
                card.setTitle(getAccount(ForumAccountFragment.this).user.userName);
                card.avatarUrl = getAccount(ForumAccountFragment.this).user.avatarUrl;
            }
            else {
                card.setTitle(getString(R.string.account));
            }
            return card;
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {
            rows = new ArrayList<CardWithList.ListObject>();
            // When signed out, the rows are Sign in, plus Sign up if enabled. When signed in, they
            // are Messages and Conversations (each if enabled), then Profile and Sign out. For
            // example, signed in with messages on and conversations off gives Messages, Profile,
            // Sign out.
            if (!getAccount(ForumAccountFragment.this).isSignedIn()) {
                var row = new AccountRow(this);
                row.title = getString(R.string.sign_in);
                row.key = "SIGNIN";
                row.iconRes = R.drawable.account_outline;
                rows.add(row);
            }
            if (!getAccount(ForumAccountFragment.this).isSignedIn()
                    && getAccount(ForumAccountFragment.this).isSignUpEnabled()) {
                var row = new AccountRow(this);
                row.title = getString(R.string.sign_up);
                row.key = "SIGNUP";
                row.iconRes = R.drawable.account_outline;
                rows.add(row);
            }
            if (getAccount(ForumAccountFragment.this).isSignedIn()
                    && getAccount(ForumAccountFragment.this).isMessageEnabled()) {
                var row = new AccountRow(this);
                row.title = getString(R.string.messages);
                row.key = "MESSAGE";
                row.iconRes = R.drawable.message_text_outline;
                rows.add(row);
            }
            if (getAccount(ForumAccountFragment.this).isSignedIn()
                    && getAccount(ForumAccountFragment.this).isConversationEnabled()) {
                var row = new AccountRow(this);
                row.title = getString(R.string.conversations);
                row.key = "CONVERSATION";
                row.iconRes = R.drawable.message_text_outline;
                rows.add(row);
            }
            if (getAccount(ForumAccountFragment.this).isSignedIn()) {
                var row = new AccountRow(this);
                row.title = getString(R.string.profile);
                row.key = "PROFILE";
                row.iconRes = R.drawable.account_outline;
                rows.add(row);
            }
            if (getAccount(ForumAccountFragment.this).isSignedIn()) {
                var row = new AccountRow(this);
                row.title = getString(R.string.sign_out);
                row.key = "SIGNOUT";
                row.iconRes = R.drawable.logout_variant;
                rows.add(row);
            }

            return rows;
        }

        @Override
        public View setupChildView(int index, CardWithList.ListObject object, View convertView, ViewGroup parent) {
            TextView txtLabel = (TextView) convertView.findViewById(R.id.row_label);
            TextView txtValue = (TextView) convertView.findViewById(R.id.row_value);
            var imgIcon = (ImageView) convertView.findViewById(R.id.icon);

            // The cast holds because initChildren only adds AccountRow objects to this card.
            AccountRow row = (AccountRow) object;
            txtLabel.setText(row.title);
            txtValue.setText(row.value);
            imgIcon.setImageResource(row.iconRes);
            imgIcon.setColorFilter(txtValue.getCurrentTextColor());

            return convertView;
        }

        public class AccountHeaderCard extends CardHeader {
            /**
             * Set by initCardHeader only for a signed-in user with a user name.
             */
            public String avatarUrl;

            public AccountHeaderCard(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    SimpleDraweeView headerIcon = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (headerIcon != null) {
                        try {
                            // Unlike ForumHeaderCard, an empty avatar does not hide the icon; it
                            // shows a bundled default avatar that matches the theme.
                            if (TextUtils.isEmpty(avatarUrl)) {
                                if (context.configManager.isDarkTheme()) {
                                    var imageRequest = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build();
                                    var controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest)
                                            .setAutoPlayAnimations(false)
                                            .setOldController(headerIcon.getController())
                                            .build();
                                    headerIcon.setController(controller);
                                }
                                else {
                                    var imageRequest = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build();
                                    var controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest)
                                            .setAutoPlayAnimations(false)
                                            .setOldController(headerIcon.getController())
                                            .build();
                                    headerIcon.setController(controller);
                                }
                            }
                            else {
                                // The user's avatar is loaded from its URL, with the same
                                // controller reuse and no auto-play.
                                var imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build();
                                var controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest)
                                        .setAutoPlayAnimations(false)
                                        .setOldController(headerIcon.getController())
                                        .build();
                                headerIcon.setController(controller);
                            }
                        }
                        catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }

                    final TextView headerTitle = (TextView) view.findViewById(R.id.card_header_title);
                    if (headerTitle != null) {
                        // mTitle is either the user name or the account label chosen in
                        // initCardHeader.
                        headerTitle.setText(mTitle);
                        if (context.configManager.isDarkTheme()) {
                            headerTitle.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                        }
                        else {
                            headerTitle.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        /**
         * The click dispatch compares against key, so each key must match a string set in
         * initChildren().
         */
        public class AccountRow extends CardWithList.DefaultListObject {
            /**
             * Visible label text; setupChildView shows title, value and iconRes.
             */
            public String title;
            public String value;
            public int iconRes;
            public String key;

            public AccountRow(Card parent) {
                super(parent);
                setClickHandler();
            }

            public final void setClickHandler() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, CardWithList.ListObject object) {
                        // The cast holds because only AccountRow objects are added to
                        // AccountCardList.
                        AccountRow row = (AccountRow) object;
                        if (row.key.equals("MESSAGE")) {
                            var intent = new Intent(context, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            context.startActivity(intent);
                        }
                        else if (row.key.equals("CONVERSATION")) {
                            var intent = new Intent(context, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            context.startActivity(intent);
                        }
                        else if (row.key.equals("SETTINGS")) {
                            var intent = new Intent(context, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            context.startActivity(intent);
                        }
                        else if (row.key.equals("PEOPLE")) {
                            var intent = new Intent(context, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            context.startActivity(intent);
                        }
                        else if (row.key.equals("PROFILE")) {
                            // Sign-in is checked again at click time, since the state can change
                            // after the rows were built; the profile gets the current user's name
                            // and id.
                            if (getAccount(ForumAccountFragment.this).isSignedIn()) {
                                var intent = new Intent(context, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", getAccount(ForumAccountFragment.this).user.userName);
                                intent.putExtra("ARG_USER_ID", getAccount(ForumAccountFragment.this).user.userId);
                                context.startActivity(intent);
                            }
                        }
                        else if (row.key.equals("SIGNIN")) {
                            var intent = new Intent(context, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Started through the host activity with request code 3, so that
                            // activity receives the result.
                            getActivity().startActivityForResult(intent, 3);
                        }
                        else if (row.key.equals("SIGNUP")) {
                            var intent = new Intent(context, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Started the same way as sign-in, with request code 7.
                            getActivity().startActivityForResult(intent, 7);
                        }
                        else if (row.key.equals("SIGNOUT")) {
                            // Asks for confirmation first; No only dismisses the dialog and keeps
                            // the session.
                            new MaterialAlertDialogBuilder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            // Local state is cleared before the server sign-out
                                            // starts: the user is dropped and the stored user name
                                            // and password are set to null, so a later
                                            // LoadAccountTask cannot sign back in with them. The
                                            // module (outside MainActivity, this fragment) is
                                            // reloaded right away, without waiting for SignOutTask.
                                            getAccount(ForumAccountFragment.this).user = null;
                                            context.preferences.setUserName(getAccount(ForumAccountFragment.this), null);
                                            context.preferences.setPassword(getAccount(ForumAccountFragment.this), null);
                                            new SignOutTask().execute();
                                            if (getActivity() instanceof MainActivity) {
                                                ((MainActivity) getActivity()).reloadModule(true, false, moduleId);
                                            } else {
                                                loadTask = new LoadAccountTask();
                                                loadTask.execute();
                                            }
                                        }
                                    }).setNegativeButton(getString(R.string.no), null).show();
                        }
                    }
                });
            }
        }

        public List<CardWithList.ListObject> rows;
    }

    /**
     * Must run after searchView has been taken from the search item's action view in
     * onCreateOptionsMenu.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

            // The search starts collapsed to its icon and expands when the user taps it.
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
            // getSearchableInfo returns null when the host activity declares no searchable
            // configuration; the view then gets no searchable info.
            if (null != searchManager) {
                SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(searchableInfo);
            }

            // Submits go to onQueryTextSubmit and closes to onClose on this fragment.
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void showProgressBar() {
        try {
            // Shown again each time a load starts, which undoes the GONE set by
            // HideProgressListener after the previous load.
            var progress = (ProgressBar) getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    // Loads the forum config and, if needed, signs in with the stored credentials
    public class LoadAccountTask extends BackgroundTask<Void, Void, Boolean> {
        @Override
        public void onPreExecute() {
            // Runs before doInBackground, so the progress bar is visible for the whole load.
            showLoading(ForumAccountFragment.this);
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // A null config means it has not been loaded for this account; once loaded, later
                // refreshes skip this step.
                if (getAccount(ForumAccountFragment.this).config == null) {
                    context.forumManager.loadConfig(moduleId);
                }

                // User loading runs only when no user is held. After a sign-out user is null, so
                // this branch runs again with the stored credentials now null.
                if (getAccount(ForumAccountFragment.this).user == null) {
                    // Signs in only when forumManager has no session. SignOutTask resets the
                    // session, which sends the next load down this path.
                    if (!context.forumManager.hasSession()) {
                        String userName = context.preferences.getUserName(getAccount(ForumAccountFragment.this));
                        String password = context.preferences.getPassword(getAccount(ForumAccountFragment.this));
                        context.forumManager.signIn(userName, password);
                    }

                    // The user is loaded whether sign-in ran or a session already existed.
                    context.forumManager.loadUser(moduleId);
                }

                return true;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return false;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // Skips all view work once the fragment is detached, since getString, getActivity and
            // the cards need an attached fragment.
            if (!isAdded()) {
                return;
            }

            var accountCardList = new AccountCardList(context);
            // init calls the card's header and children builders, so the rows reflect the account
            // state at this moment.
            accountCardList.init();

            // The first load attaches the card; later loads replace it so the view shows the
            // rebuilt rows.
            if (getAccountCard(ForumAccountFragment.this).getCard() == null) {
                getAccountCard(ForumAccountFragment.this).setCard(accountCardList);
            } else {
                getAccountCard(ForumAccountFragment.this).replaceCard(accountCardList);
            }
            getAccountCard(ForumAccountFragment.this).setVisibility(View.VISIBLE);

            var forumCardList = new ForumCardList(context);
            forumCardList.init();

            if (getForumCard(ForumAccountFragment.this).getCard() == null) {
                getForumCard(ForumAccountFragment.this).setCard(forumCardList);
            } else {
                getForumCard(ForumAccountFragment.this).replaceCard(forumCardList);
            }
            getForumCard(ForumAccountFragment.this).setVisibility(View.VISIBLE);

            // Search shows by the loaded config and user, so the menu is built again.
            getActivity().invalidateOptionsMenu();

            // Starts the fade-out, whose listener sets the bar to GONE when it ends.
            hideLoading(ForumAccountFragment.this);
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Static helpers through which LoadAccountTask shows and hides the fragment's progress bar.
     */
    public static void showLoading(ForumAccountFragment fragment) {
        fragment.showProgressBar();
    }

    public static void hideLoading(ForumAccountFragment fragment) {
        fragment.fadeOutProgress();
    }

    /**
     * Removes the progress bar once its fade-out animation ends; the start and repeat callbacks do
     * nothing.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progress) {
            // Holds the bar found by fadeOutProgress so it can be hidden when the fade ends.
            progressBar = progress;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Signs out on the server and then resets forumManager's session. Local state is already
     * cleared by the dialog before this starts.
     */
    public class SignOutTask extends BackgroundTask<Void, Void, Void> {
        public boolean signedOut;

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            // The server's result is kept in signedOut; the session is reset whatever the result.
            signedOut = context.forumManager.signOut(moduleId);
            // After the reset hasSession is false, so the next LoadAccountTask takes the sign-in
            // path.
            context.forumManager.resetSession();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            try {
                // Only checks that the fragment is still added; no view is updated after sign-out.
                if (!isAdded()) {
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Static accessors through which the inner card and task classes read the fragment's fields.
     */
    public static Account getAccount(ForumAccountFragment fragment) {
        return fragment.account;
    }

    public static CardViewNative getAccountCard(ForumAccountFragment fragment) {
        return fragment.accountCard;
    }

    public static CardViewNative getForumCard(ForumAccountFragment fragment) {
        return fragment.forumCard;
    }
}
