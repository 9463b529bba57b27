/*
 * Background thread whose only work is to post a task onto the given Handler's thread. That task
 * clears the book text, stores the New Testament spinner choices as book and chapter numbers, and
 * displays that chapter.
 */
package com.BelriTro.AudioBibleV2;

import android.os.Handler;

class NewTestamentSelectThread extends Thread {
    final Book book;
    final Handler handler;

    NewTestamentSelectThread(Book b, Handler h) {
        book = b;
        handler = h;
    }

    public void run() {
        handler.post(new Runnable() {
            public void run() {
                book.bibleTextView.setText("");
                            // Book position 0 maps to book index 40, and chapter position 0 maps
                            // to chapter 1.
                            book.bookIndex = book.bookSpinner.getSelectedItemPosition() + 40;
                            book.chapterNumber = book.chapterSpinner.getSelectedItemPosition() + 1;
                            book.displayChapter(book.bookSpinner.getSelectedItemPosition() + 40, book.chapterSpinner.getSelectedItemPosition() + 1, 0);
                            }

        });
    }
}
