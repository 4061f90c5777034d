/*
 * Hosts a single child ForumBrowseFragment in the forum_browse_root_frame container and passes it
 * the module id this fragment receives. onCreateView reads "ModuleId" from the arguments, and
 * onActivityCreated then posts a zero-delay Runnable that adds the child, so the id is already set
 * when the child is built. The child is looked up by tag first, so an existing child is kept
 * rather than added twice. onResume points the hosting MainActivity's navigation callback at this
 * fragment.
 */
package app.forum.account;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.rm.channel_clone.R;

import app.core.navigation.FragmentNavigationCallback;
import app.core.util.ErrorLogger;

public class ForumBrowseRootFragment extends Fragment {
    private ApplicationContext appContext;

    /**
     * Copied from the "ModuleId" argument in onCreateView and handed unchanged to the child
     * fragment under the same key.
     */
    private long moduleId;

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // A Handler created without a Looper uses the calling thread's looper, here the main
            // thread, so the zero delay runs the transaction after the current lifecycle callback
            // returns rather than inside it.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                public void run() {
                    // The runnable can run after the fragment was detached, when its child
                    // fragment manager can no longer be used, so it does nothing then.
                    if (!isAdded()) {
                        return;
                    }

                    Fragment fragment = getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
                    if (fragment == null) {
                        fragment = new ForumBrowseFragment();

                        Bundle args = new Bundle();
                        args.putLong("ModuleId", moduleId);
                        fragment.setArguments(args);
                        // The child keeps its instance across configuration changes, and the tag
                        // lookup above finds it again.
                        fragment.setRetainInstance(true);

                        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                        transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        transaction.commit();
                    }
                }

            }, 0);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        moduleId = getArguments().getLong("ModuleId");

        View rootView = inflater.inflate(R.layout.forum_browse_root, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            setMenuVisibility(true);

            MainActivity activity = (MainActivity) getActivity();
            // A new callback is set on every resume, so the activity's navigation targets this
            // fragment whenever it comes to the foreground. Failures, such as a host that is not a
            // MainActivity, are logged rather than thrown.
            activity.setNavigationCallback(new FragmentNavigationCallback(activity, this));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
