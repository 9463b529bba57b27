/*
 * Keeps the app's settings and playback state in one private SharedPreferences file, including
 * layout, theme, text size, colour, reading-plan dates, a notification string, the installed flag
 * and the last book, track, position and duration. Each getter and setter reopens the same named
 * file through the stored Context, so a value written by one instance is seen by every other
 * instance in the process. Setters commit with apply(), which updates memory at once and writes to
 * disk in the background. Getters return fixed defaults for keys that were never written.
 */
package com.BelriTro.AudioBibleV2.data;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    /**
     * Reassigned on every call rather than cached. SharedPreferences hands back the same instance
     * for a given name within a process, so each reassignment is a lookup, not a new file.
     */
    private SharedPreferences preferences;
    /**
     * Must stay a valid Context for the whole life of this object, because every method reaches
     * the preferences file through it.
     */
    private Context context;

    public AppPreferences(Context context) {
        this.context = context;
    }

    public int getLayout() {
        // Every method opens the file by this exact name, leading space included, so a change in
        // one place would split reads and writes into separate files. -1 means no layout has been
        // saved yet.
        preferences = context.getSharedPreferences(" com.BelriTro.AudioBibleV2.STORAGE", Context.MODE_PRIVATE);
        return preferences.getInt("Layout", -1);
    }

    public void setLayout(int layout) {
        preferences = context.getSharedPreferences(" com.BelriTro.AudioBibleV2.STORAGE", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("Layout", layout);
        edit.apply();
    }

    /**
     * Both indices go into one editor, so a single apply() makes them visible together and a
     * reader sees both new values or neither.
     */
    public void setIndices(int bookIndex, int audioIndex) {
        preferences = context.getSharedPreferences(" com.BelriTro.AudioBibleV2.STORAGE", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("audioIndex", audioIndex);
        edit.putInt("bookIndex", bookIndex);
        edit.apply();
    }

    public void setTodayNotif(String notif) {
        preferences = context.getSharedPreferences(" com.BelriTro.AudioBibleV2.STORAGE", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("Today_notif", notif);
        edit.apply();
    }

    public void setInstalled(boolean value) {
        preferences = context.getSharedPreferences(" com.BelriTro.AudioBibleV2.STORAGE", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("isinstalled", value);
        edit.apply();
    }

    public String getTodayNotif() {
        preferences = context.getSharedPreferences(" com.BelriTro.AudioBibleV2.STORAGE", Context.MODE_PRIVATE);
        // Returns an empty string, not null, when nothing is stored, so callers can compare the
        // text without a null check.
        return preferences.getString("Today_notif", "");
    }

    public void setColor(int color) {
        preferences = context.getSharedPreferences(" com.BelriTro.AudioBibleV2.STORAGE", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("color", color);
        edit.apply();
    }

    public void setPlanStartDate(String date) {
        preferences = context.getSharedPreferences(" com.BelriTro.AudioBibleV2.STORAGE", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("plan_start_date", date);
        edit.apply();
    }

    public String getDaysCompleted() {
        preferences = context.getSharedPreferences(" com.BelriTro.AudioBibleV2.STORAGE", Context.MODE_PRIVATE);
        return preferences.getString("days_completed", "");
    }

    public void setDuration(int dur) {
        preferences = context.getSharedPreferences(" com.BelriTro.AudioBibleV2.STORAGE", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("dur", dur);
        edit.apply();
    }

    public void setTime(String time) {
        preferences = context.getSharedPreferences(" com.BelriTro.AudioBibleV2.STORAGE", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("time", time);
        edit.apply();
    }

    public int getAudioIndex() {
        preferences = context.getSharedPreferences(" com.BelriTro.AudioBibleV2.STORAGE", Context.MODE_PRIVATE);
        // -1 marks that no track has been saved, which keeps it distinct from the valid index 0.
        return preferences.getInt("audioIndex", -1);
    }

    public void setPosition(int pos) {
        preferences = context.getSharedPreferences(" com.BelriTro.AudioBibleV2.STORAGE", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("pos", pos);
        edit.apply();
    }

    public void setDaysCompleted(String days) {
        preferences = context.getSharedPreferences(" com.BelriTro.AudioBibleV2.STORAGE", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("days_completed", days);
        edit.apply();
    }

    public int getBookIndex() {
        preferences = context.getSharedPreferences(" com.BelriTro.AudioBibleV2.STORAGE", Context.MODE_PRIVATE);
        return preferences.getInt("bookIndex", -1);
    }


    public void setTheme(int theme) {
        preferences = context.getSharedPreferences(" com.BelriTro.AudioBibleV2.STORAGE", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("Theme", theme);
        edit.apply();
    }

    public Boolean getInstalled() {
        preferences = context.getSharedPreferences(" com.BelriTro.AudioBibleV2.STORAGE", Context.MODE_PRIVATE);
        // The primitive result is boxed, so this Boolean is never null, and it is false until
        // setInstalled(true) has run.
        return preferences.getBoolean("isinstalled", false);
    }

    public void setTextSize(int size) {
        preferences = context.getSharedPreferences(" com.BelriTro.AudioBibleV2.STORAGE", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("txtsize", size);
        edit.apply();
    }


    public String getPlanStartDate() {
        preferences = context.getSharedPreferences(" com.BelriTro.AudioBibleV2.STORAGE", Context.MODE_PRIVATE);
        return preferences.getString("plan_start_date", "");
    }

    public Float getPlaybackSpeed() {
        preferences = context.getSharedPreferences(" com.BelriTro.AudioBibleV2.STORAGE", Context.MODE_PRIVATE);
        // Defaults to 1f when unset; like getInstalled, the boxed result is never null.
        return preferences.getFloat("playbackspeed", 1f);
    }

    public int getDuration() {
        preferences = context.getSharedPreferences(" com.BelriTro.AudioBibleV2.STORAGE", Context.MODE_PRIVATE);
        // Duration defaults to 0 while getPosition defaults to -1, so a caller can tell "no
        // position saved" from "position 0".
        return preferences.getInt("dur", 0);
    }

    public int getPosition() {
        preferences = context.getSharedPreferences(" com.BelriTro.AudioBibleV2.STORAGE", Context.MODE_PRIVATE);
        return preferences.getInt("pos", -1);
    }

    public int getTheme() {
        preferences = context.getSharedPreferences(" com.BelriTro.AudioBibleV2.STORAGE", Context.MODE_PRIVATE);
        return preferences.getInt("Theme", -1);
    }

    public int getTextSizeValue() {
        preferences = context.getSharedPreferences(" com.BelriTro.AudioBibleV2.STORAGE", Context.MODE_PRIVATE);
        // 26 is the text size used until setTextSize is first called.
        return preferences.getInt("txtsize", 26);
    }

}
