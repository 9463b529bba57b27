/*
 * Shows one chapter's verses from the bundled database and keeps the audio service on that
 * chapter. onCreate reads the book and chapter extras, fills both spinners and shows the starting
 * chapter. After that, each spinner change updates bookIndex or chapterNumber and starts a select
 * thread given a main-looper handler. displayChapter writes the read mark and the progress store.
 * It then either starts and binds MediaPlayerService the first time or, once bound, broadcasts
 * PlayNewAudio. onDestroy unbinds and stops that service.
 */
package com.BelriTro.AudioBibleV2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.BelriTro.AudioBibleV2.data.BibleDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one chapter, started with the extras "index" (book 1–66) and "position" (chapter). The
 * book spinner lists the book's testament, and a choice in either spinner runs the testament's
 * select thread, which calls displayChapter.
 */
public class Book extends AppCompatActivity {

    TextView bibleTextView;
    Spinner bookSpinner;
    Spinner chapterSpinner;
    /**
     * Book number across the whole Bible, 1 to 66: the book spinner's position plus offset.
     */
    int bookIndex;
    /**
     * 1-based chapter number: the chapter spinner's position plus one.
     */
    int chapterNumber;
    /**
     * Set only by the connection callbacks. It stays false from the first displayChapter until the
     * bind completes, and displayChapter starts the service only while it is false.
     */
    private boolean serviceBound = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book);
        bibleTextView = findViewById(R.id.bible_text);
        bookSpinner = findViewById(R.id.book_spinner);
        chapterSpinner = findViewById(R.id.chapter_spinner);

        bookIndex = getIntent().getIntExtra("index", 1);
        chapterNumber = getIntent().getIntExtra("position", 1);
        // Books 1–39 are chosen through OldTestamentSelectThread (offset 1), 40–66 through
        // NewTestamentSelectThread (offset 40).
        final boolean oldTestament = bookIndex <= 39;
        // offset turns a spinner position into a book number. Position 0 is book 1 in the old list
        // and book 40 in the new one, so position 1 of the new list is book 41.
        final int offset = oldTestament ? 1 : 40;
        final Handler handler = new Handler(Looper.getMainLooper());

        bookSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(oldTestament ? R.array.Books_Array_old_only : R.array.Books_Array_new_only)));
        // Selections are set before the listeners are attached.
        bookSpinner.setSelection(bookIndex - offset);
        setChapters(bookIndex);
        chapterSpinner.setSelection(chapterNumber - 1);

        bookSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A report of the book already shown does nothing, such as the spinner's report of
                // the selection made in onCreate, so the same chapter is not loaded twice.
                if (position + offset == bookIndex) {
                    return;
                }
                bookIndex = position + offset;
                // A new book starts at chapter 1, and its chapter list is rebuilt before the
                // thread runs, so the chapter spinner matches the new book.
                chapterNumber = 1;
                setChapters(bookIndex);
                startSelectThread(oldTestament, handler);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        chapterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position + 1 == chapterNumber) {
                    return;
                }
                // For example, position 2 gives chapter 3.
                chapterNumber = position + 1;
                startSelectThread(oldTestament, handler);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        displayChapter(bookIndex, chapterNumber, 0);
    }

    private void startSelectThread(boolean oldTestament, Handler handler) {
        if (oldTestament) {
            new OldTestamentSelectThread(this, handler).start();
        } else {
            new NewTestamentSelectThread(this, handler).start();
        }
    }

    // Lists the chapters of the book, one per verse-1 row in the database.
    private void setChapters(int book) {
        // One entry per verse-1 row, in chapter order, so a spinner position plus one is the
        // chapter number.
        List<String> chapters = new ArrayList<>();
        BibleDatabase db = new BibleDatabase(this);
        Cursor cursor = db.getReadableDatabase().rawQuery("select Chapter from Bible where Book = ? and Verse = 1 order by Chapter",
                new String[]{String.valueOf(book)});
        while (cursor.moveToNext()) {
            chapters.add(cursor.getString(0));
        }
        // The cursor and database are closed before returning; BookListsAndChapterTest checks that
        // every cursor ends up closed.
        cursor.close();
        db.close();
        chapterSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, chapters));
    }

    /**
     * Shows the verses of the chapter from verse fromVerse on (0 shows them all), marks the chapter
     * read and plays its audio through MediaPlayerService.
     */
    void displayChapter(int book, int chapter, int fromVerse) {
        StringBuilder text = new StringBuilder();
        BibleDatabase db = new BibleDatabase(this);
        Cursor cursor = db.getReadableDatabase().rawQuery("select Verse, Scripture from Bible where Book = ? and Chapter = ? and Verse >= ? order by Verse",
                new String[]{String.valueOf(book), String.valueOf(chapter), String.valueOf(fromVerse)});
        while (cursor.moveToNext()) {
            text.append(cursor.getInt(0)).append(' ').append(cursor.getString(1)).append('\n');
        }
        cursor.close();
        db.openDatabase();
        // The read mark is written for the same book and chapter as the query, before the text is
        // shown.
        db.setDone(String.valueOf(book), String.valueOf(chapter), "", "1");
        db.close();
        bibleTextView.setText(text);

        // Records book and chapter as the current position; the tests read them back through
        // getBookIndex and getAudioIndex.
        App.getProgressStore().setIndices(book, chapter);
        if (serviceBound) {
            // The broadcast carries no extras, so setIndices must run before it.
            sendBroadcast(new Intent("com.BelriTro.AudioBibleV2.PlayNewAudio"));
        } else {
            Intent intent = new Intent(this, MediaPlayerService.class);
            startService(intent);
            // startService keeps the service running apart from the binding. serviceBound turns
            // true only in the callback, so a second call before that arrives starts and binds
            // again.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        // Stops the service even when it was never bound, so playback ends with the activity.
        stopService(new Intent(this, MediaPlayerService.class));
    }
}
