/*
 * Puts the conversation box into its frame with the module id from its intent. It also acts as
 * that fragment's selection listener and passes its activity results on.
 */
package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.rm.channel_clone.R;

import app.forum.account.ForumConversationBoxFragment;

/**
 * Hosts the conversation box of the module in ARG_MODULE_ID. Up returns to MainActivity, which
 * opened it.
 */
public class ForumConversationActivity extends AppCompatActivity implements ForumConversationBoxFragment.OnConversationSelectedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Only on first creation; after recreation the restored fragment stays.
        if (savedInstanceState == null) {
            Fragment fragment = new ForumConversationBoxFragment();
            Bundle args = new Bundle();
            // A missing extra gives module 0.
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.main_frame, fragment).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishing returns to the screen below without creating a new instance of it.
        finish();
        return true;
    }

    /**
     * No screen reads a conversation yet: the selection shows its title.
     */
    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        // Reads the shared state rather than the ids passed in, so the box must set
        // currentConversation before calling.
        ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        Toast.makeText(this, appContext.forumState.currentConversation.title, Toast.LENGTH_SHORT).show();
    }

    /**
     * The box starts the new-conversation screen through this activity: its result goes on to the
     * box.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every request code goes to the fragment in the frame, which must be there and picks the
        // codes it handles.
        getSupportFragmentManager().findFragmentById(R.id.main_frame).onActivityResult(requestCode, resultCode, data);
    }
}
