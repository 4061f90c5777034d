/*
 * Builds the app-wide services once at process start and exposes them as public fields. Activities
 * reach them by casting getApplicationContext. The forum address from resources fixes the one
 * server ForumManager talks to.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.rm.channel_clone.R;

import app.core.common.Preferences;
import app.core.config.ConfigManager;
import app.core.model.forum.ForumState;
import app.core.service.ForumManager;

public class ApplicationContext extends Application {
    public ConfigManager configManager;
    public Preferences preferences;
    public ForumManager forumManager;
    public ForumState forumState;

    @Override
    public void onCreate() {
        super.onCreate();
        // The Java-only image pipeline: it needs no native code.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build();
        // Must run before any Fresco view is inflated, so it comes first.
        Fresco.initialize(this, config, null, false);

        configManager = new ConfigManager(this);
        preferences = new Preferences(this);
        // Throws if the address setting is not a valid URL, stopping the app at start.
        forumManager = new ForumManager(getString(R.string.forum_address));
        forumState = new ForumState();
    }

    /**
     * The screens start activities through the application, which has no task of its own.
     */
    @Override
    public void startActivity(Intent intent) {
        // Starting an activity from a non-activity context without this flag throws. The flag is
        // added to the caller's own intent object.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }
}
