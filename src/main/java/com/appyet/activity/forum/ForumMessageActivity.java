package com.appyet.activity.forum;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opens with its title (the manifest's label) and holds nothing more.
 */
public class ForumMessageActivity extends AppCompatActivity {
}
