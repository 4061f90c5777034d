/*
 * Shows a paged list of one forum account's conversations, fetched with
 * forumManager.getConversations on a background task and appended one page at a time. onAttach
 * takes the activity as the selection listener and onCreate takes the application context.
 * onActivityCreated sets up the list with a header spacer, a loading footer and click and scroll
 * listeners, then starts the first load unless a task already exists. The task, the scroll
 * listener, the refresh item and onActivityResult share pageIndex, hasMore and the adapter: a
 * reload clears the adapter and sets pageIndex to -1, and each successful page increments it.
 * Tapping a row stores the conversation in the shared forum state and passes its id to the
 * listener.
 */
package app.forum.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.rm.channel_clone.R;

import app.core.common.BackgroundTask;
import app.core.common.IconTinter;
import app.core.model.forum.Account;
import app.core.model.forum.Conversation;
import app.core.model.forum.ConversationPage;
import app.core.service.result.ServiceResult;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DensityUtils;
import app.core.util.ErrorLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment {

    private ApplicationContext appContext;
    private long moduleId;
    private OnConversationSelectedListener listener;
    private Account forumModule;
    private LoadConversationsTask loadTask;
    private ListView listView;
    private TextView emptyView;
    private ConversationAdapter adapter;
    private View footerView;
    /**
     * Index of the last page loaded successfully; -1 means none, so the next request asks for page
     * 0. After two successful loads it is 1, and the next task requests index 2.
     */
    private int pageIndex = -1;
    /**
     * Sent with every request; a page shorter than this marks the end of the list.
     */
    private int pageSize = 20;
    /**
     * True while more pages may exist. It gates loading on scroll and decides whether the loading
     * footer is attached.
     */
    private boolean hasMore = true;
    /**
     * The scroll listener starts no load while this is true; onPostExecute clears it after a
     * successful page.
     */
    private boolean loading = false;

    public ForumConversationBoxFragment() {
    }

    /**
     * Reads the theme's actionBarSize attribute and converts it to pixels, giving -1 if it can't
     * be resolved. The TypedArray is recycled before returning.
     */
    public int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        int[] actionBarSizeAttr = new int[] { androidx.appcompat.R.attr.actionBarSize };
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, actionBarSizeAttr);
        actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarHeight;
    }

    /**
     * Plays fade_out_fast on the progress bar, and HideProgressListener sets it to GONE when the
     * animation ends. Nothing happens once the view is gone.
     */
    private void fadeOutProgressBar() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(anim);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * List positions count the header spacer, so a tap on the first conversation gives position 1
     * and reads adapter item 0. The footer is added as not selectable, so it never reaches here.
     */
    private void openConversation(int position) {
        Conversation conversation = adapter.getItem(position - 1);
        // Stored in the shared forum state because the listener receives only the module and
        // conversation ids.
        appContext.forumState.currentConversation = conversation;

        listener.onConversationSelected(moduleId, conversation.id);
    }

    private void showProgressBar() {
        try {
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View rootView = this.getView();
        try {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // The same key is sent to the sign-in and new-conversation activities.
            moduleId = getArguments().getLong("ARG_MODULE_ID");
            forumModule = appContext.forumManager.getAccount(moduleId);

            // Prepare empty view
            emptyView = (TextView) rootView.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (appContext.configManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView = (ListView) rootView.findViewById(R.id.list);
            listView.setVisibility(View.GONE);

            View paddingView = new View(getActivity());
            // Spacer height is the action bar height plus 2 dp, so the first row starts below the
            // bar. With a 56 px bar at density 2 the spacer is 56 + 4 = 60 px.
            AbsListView.LayoutParams paddingViewParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DensityUtils.dpToPx(appContext, 2.0f));
            paddingView.setLayoutParams(paddingViewParams);
            paddingView.setMinimumHeight(getActionBarHeight());
            // A clickable header handles its own taps, so the list never reports position 0 to
            // openConversation, which would otherwise ask for item -1.
            paddingView.setClickable(true);
            listView.addHeaderView(paddingView);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    openConversation(position);
                }

            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Fires once the last row, footer included, is visible. A new page is
                    // requested only when the previous task has finished, so at most one request
                    // runs at a time.
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0 && (firstVisibleItem + visibleItemCount == totalItemCount) && (!loading)) {
                        if (loadTask != null && loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                            loadTask = new LoadConversationsTask();
                            loadTask.execute();
                        }
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
            });

            if (hasMore) {
                // Get the footer view
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                // The footer reference is kept so the end of paging can remove it and a reload
                // from the first page can add it back.
                footerView = inflater.inflate(R.layout.footer_loading, listView, false);
                // Not selectable, so a tap on the footer opens no conversation.
                listView.addFooterView(footerView, null, false);
            }

            // A task that already exists belongs to an earlier view of this fragment instance. Its
            // finished results are attached to the new list instead of loading again, and a task
            // still running fills the list itself in onPostExecute.
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                loadTask = new LoadConversationsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 8 matches the request code used to start ForumNewConversationActivity. Result code
        // RESULT_FIRST_USER reloads the list from the first page.
        if (requestCode == 8) {
            if (resultCode == Activity.RESULT_FIRST_USER) {
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                // Back to -1 so the new task fetches page 0. onPreExecute re-adds the footer if
                // paging had ended.
                pageIndex = -1;

                loadTask = new LoadConversationsTask();
                loadTask.execute();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented the
        // callback interface. If not, it throws an exception
        try {
            listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

        try {
            MenuItem itemRefresh = menu.findItem(R.id.menu_refresh);
            MenuItem itemNewConversation = menu.findItem(R.id.menu_new_conversation);
            // Icons are tinted white when white contrasts with the configured action bar
            // background and grey600 otherwise.
            if (ColorUtils.getContrastColor(appContext.configManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                itemRefresh.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, itemRefresh, R.color.white);
                itemNewConversation.setIcon(R.drawable.pencil_outline);
                IconTinter.tint(appContext, itemNewConversation, R.color.white);
            } else {
                itemRefresh.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, itemRefresh, R.color.grey600);
                itemNewConversation.setIcon(R.drawable.pencil_outline);
                IconTinter.tint(appContext, itemNewConversation, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.forum_conversation_box, null);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_new_conversation:
            // A signed-out user is sent to sign in. That activity is started without a result, so
            // returning from it does not reload the list.
            if (!forumModule.isSignedIn()) {
                Intent intent = new Intent(appContext, ForumSignInActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                appContext.startActivity(intent);
            } else {
                Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                // Request code 8 is the value onActivityResult checks before reloading.
                getActivity().startActivityForResult(intent, 8);
            }
            break;
        case R.id.menu_refresh:
            // Refresh is ignored while a load runs, so an old page can't be appended after the
            // list was cleared.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                pageIndex = -1;

                loadTask = new LoadConversationsTask();
                loadTask.execute();
            }
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_refresh).setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Requests page pageIndex + 1. pageIndex only advances on success in onPostExecute, so after a
     * failed load the same page is requested again.
     */
    private class LoadConversationsTask extends BackgroundTask<Void, Void, ServiceResult<ConversationPage>> {

        @Override
        public void onPreExecute() {
            // A load from the first page pages again, with the footer back, after paging ended.
            if (pageIndex == -1 && !hasMore) {
                // The footer was removed when the last page arrived, so it is added again before
                // paging restarts.
                hasMore = true;
                listView.addFooterView(footerView, null, false);
            }
            // Show loading bar
            emptyView.setVisibility(View.GONE);
            showProgressBar();
        }

        @Override
        public ServiceResult<ConversationPage> doInBackground(Void... params) {
            try {
                int index = pageIndex + 1;
                // Runs off the main thread. Any exception is logged and turned into a null result,
                // which onPostExecute reports as the standard error.
                return appContext.forumManager.getConversations(moduleId, index, pageSize);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ServiceResult<ConversationPage> result) {
            // The task can finish after the fragment was detached, when getString and the views
            // can no longer be used.
            if (!isAdded()) {
                return;
            }

            // On failure the list is hidden and the empty view shown. The toast uses the service
            // message if it is non-empty and the standard error string otherwise. pageIndex and
            // loading stay unchanged.
            if (result == null || !result.success || result.data == null || result.data.conversations == null || result.data.conversations.size() < 0) {
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                String msg = null;
                if (result != null && result.message != null && result.message.length() > 0) {
                    msg = result.message;
                } else {
                    msg = getString(R.string.standard_error_message);
                }
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            } else {
                pageIndex++;
                // The first successful page creates the adapter on the result list, with the card
                // layout matching the theme. ArrayAdapter uses that list as its backing store, so
                // addAll on later pages appends to the same list that getView reads.
                if (adapter == null) {
                    if (appContext.configManager.isDarkTheme()) {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
                    } else {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);
                    }
                    listView.setAdapter(adapter);
                } else {
                    adapter.addAll(result.data.conversations);
                    // Reattaches the adapter when the list view has none, as with a view recreated
                    // while this task was still running.
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                }

                // If 20 items are requested and 13 come back, hasMore becomes false, the footer is
                // removed and scrolling starts no more loads.
                if (result.data.conversations.size() < pageSize) {
                    hasMore = false;
                }

                if (!hasMore) {
                    listView.removeFooterView(footerView);
                }

                if (adapter != null && adapter.getCount() != 0) {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }

                // On the first page the list scrolls to the first row after the header spacer.
                if (pageIndex == 0) {
                    listView.setSelectionAfterHeaderView();
                }

                loading = false;

                fadeOutProgressBar();
            }

            fadeOutProgressBar();
        }

        @Override
        public void onProgressUpdate(Void... progress) {
        }
    }

    /**
     * Hides the bar only once the fade has ended, so the bar stays visible while it fades.
     */
    private class HideProgressListener implements Animation.AnimationListener {

        private ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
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
     * getView inflates layoutResId itself, so the resource passed to ArrayAdapter is not used for
     * rows.
     */
    private class ConversationAdapter extends ArrayAdapter<Conversation> {

        private ApplicationContext appContext;
        private List<Conversation> conversations;
        private LayoutInflater inflater;
        private int layoutResId;

        public ConversationAdapter(Context context, int resource, List<Conversation> objects, int resLayoutId) {
            super(context, resource, objects);
            layoutResId = resLayoutId;
            appContext = (ApplicationContext) context.getApplicationContext();
            conversations = objects;
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            try {
                if (convertView == null) {
                    // A new row inflates the themed card and stores its child views in a
                    // ViewHolder tag; a recycled row reuses that tag instead of searching again.
                    convertView = inflater.inflate(layoutResId, null, false);
                    holder = new ViewHolder();

                    holder.authorView = (TextView) convertView.findViewById(R.id.conversationauthor);
                    holder.timeView = (TextView) convertView.findViewById(R.id.conversationtime);
                    holder.titleView = (TextView) convertView.findViewById(R.id.conversationtitle);
                    holder.contentView = (TextView) convertView.findViewById(R.id.shortcontent);
                    holder.avatarView = (SimpleDraweeView) convertView.findViewById(R.id.usericon);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                Conversation item = conversations.get(position);

                String usericonUrl = null;
                String username = null;
                // participants maps an author key to a map that may hold an "icon_url" string and
                // a "username" byte array. The byte array is decoded with the platform default
                // charset, and the raw author value is used when no username is found.
                if (item.participants != null) {
                    if (item.participants.containsKey(item.author)) {
                        HashMap<String, Object> map = (HashMap<String, Object>) item.participants.get(item.author);
                        if (map.containsKey("icon_url")) {
                            usericonUrl = (String) map.get("icon_url");
                        }
                        if (map.containsKey("username")) {
                            username = new String((byte[]) map.get("username"));
                        }
                    }
                    if (username == null) {
                        username = item.author;
                    }
                    // A non-empty icon URL is loaded through Fresco, reusing the recycled view's
                    // previous controller. Otherwise the default avatar for the theme is shown.
                    if (usericonUrl != null && usericonUrl.length() > 0) {
                        Uri uri = Uri.parse(usericonUrl);
                        DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true).setOldController(holder.avatarView.getController()).build();
                        holder.avatarView.setController(controller);
                    } else {
                        if (appContext.configManager.isDarkTheme()) {
                            holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.avatarView.setImageResource(R.drawable.default_avatar_light);
                        }
                    }
                } else {
                    username = item.author;
                    holder.avatarView.setImageResource(appContext.configManager.isDarkTheme() ? R.drawable.default_avatar_dark : R.drawable.default_avatar_light);
                }

                holder.authorView.setText(username);

                final Date date = item.date;
                if (date != null) {
                    holder.timeView.setVisibility(View.VISIBLE);
                    // Conversations from today show only a time and older ones a date, both in the
                    // device's default time zone.
                    if (DateUtils.isSameDay(date, new Date())) {
                        holder.timeView.setText(DateUtils.formatTime(appContext, date, TimeZone.getDefault()));
                    } else {
                        holder.timeView.setText(DateUtils.formatDate(appContext, date, TimeZone.getDefault()));
                    }
                } else {
                    // Cleared when there is no date, so a recycled row does not keep an earlier
                    // row's time.
                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.timeView.setText("");
                }

                if (appContext.configManager.isDarkTheme()) {
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                }

                // Rows with no title or an empty one hide the title view.
                if (item.title != null && item.title.length() > 0) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(item.title);
                } else {
                    holder.titleView.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return convertView;
        }
    }

    /**
     * Caches one row's child views so recycled rows skip findViewById.
     */
    private class ViewHolder {

        public TextView authorView;
        public TextView contentView;
        public TextView timeView;
        public TextView titleView;
        public SimpleDraweeView avatarView;

    }

    /**
     * Must be implemented by the hosting activity, since onAttach casts it to this interface. It
     * receives the module id and the id of the tapped conversation.
     */
    public interface OnConversationSelectedListener {

        public void onConversationSelected(Long moduleId, String conversationId);

    }
}
