/*
 * Each tag change copies the set stored under "tags", adds or removes the given tags and writes
 * the set back, so adding a tag twice keeps one copy. Without a stored device token, getTags
 * reports failure with a null list.
 */
package com.umeng.message.tag;

import android.content.SharedPreferences;
import android.os.Handler;

import com.umeng.message.common.inter.ITagManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for Umeng push's tag manager (not served here): keeps the device's tags in the push
 * preferences and answers each request through its callback on the main thread; without a device token it fails.
 */
public class TagManager {
    private static final String TAGS = "tags";

    public interface TCallBack {
        void onMessage(boolean isSuccess, ITagManager.Result result);
    }

    public interface TagListCallBack {
        void onMessage(boolean isSuccess, List<String> result);
    }

    private final SharedPreferences m_prefs;
    private final Handler m_main;

    public TagManager(SharedPreferences prefs, Handler main) {
        m_prefs = prefs;
        m_main = main;
    }

    private boolean registered() {
        return m_prefs.getString("deviceToken", null) != null;
    }

    private Set<String> tags() {
        return new LinkedHashSet<>(m_prefs.getStringSet(TAGS, new LinkedHashSet<String>()));
    }

    private void change(final TCallBack callback, String[] tags, boolean add) {
        final ITagManager.Result result = new ITagManager.Result();
        if (!registered()) {
            result.errors = "no device token";
            m_main.post(() -> callback.onMessage(false, result));
            return;
        }
        Set<String> kept = tags();
        if (add) {
            kept.addAll(Arrays.asList(tags));
        } else {
            kept.removeAll(Arrays.asList(tags));
        }
        m_prefs.edit().putStringSet(TAGS, kept).apply();
        result.msg = "ok, " + kept.size() + " tags";
        m_main.post(() -> callback.onMessage(true, result));
    }

    public void addTags(TCallBack callback, String... tags) {
        change(callback, tags, true);
    }

    public void deleteTags(TCallBack callback, String... tags) {
        change(callback, tags, false);
    }

    public void getTags(final TagListCallBack callback) {
        final List<String> tags = registered() ? new ArrayList<>(tags()) : null;
        m_main.post(() -> callback.onMessage(tags != null, tags));
    }
}
