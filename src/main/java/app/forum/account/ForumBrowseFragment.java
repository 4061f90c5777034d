/*
 * Inflates a frame and puts the account screen into it as a child fragment. It passes the module
 * id on under the key that screen reads.
 */
package app.forum.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.rm.channel_clone.R;

/**
 * Shows the account screen of the module in its "ModuleId" argument.
 */
public class ForumBrowseFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The tag check stops a second account fragment after recreation, when the child manager
        // has already restored the first.
        if (getChildFragmentManager().findFragmentByTag("ForumAccountFragment") == null) {
            Fragment fragment = new ForumAccountFragment();
            Bundle args = new Bundle();
            // The arguments must be set, or this throws; a missing ModuleId key gives 0.
            args.putLong("ARG_MODULE_ID", getArguments().getLong("ModuleId"));
            fragment.setArguments(args);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.forum_browse_root_frame, fragment, "ForumAccountFragment").commit();
        }
    }
}
