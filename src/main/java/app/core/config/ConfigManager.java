/*
 * Reads theme values from the app's resources through the given context, building the theme
 * colours once and caching them.
 */
package app.core.config;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.rm.channel_clone.R;

/**
 * The app's look, read from the settings in res/values/settings.xml.
 */
public class ConfigManager {
    private final Context context;
    /**
     * Null until getThemeConfig first runs.
     */
    private ThemeConfig themeConfig;

    public ConfigManager(Context context) {
        this.context = context;
    }

    public boolean isDarkTheme() {
        return context.getResources().getBoolean(R.bool.dark_theme);
    }

    public ThemeConfig getThemeConfig() {
        // Built on the first call and returned unchanged by every later call on this instance.
        if (themeConfig == null) {
            themeConfig = new ThemeConfig();
            themeConfig.ActionBarBgColor = ContextCompat.getColor(context, R.color.action_bar_bg);
        }
        return themeConfig;
    }

    public static class ThemeConfig {
        public int ActionBarBgColor;
    }
}
