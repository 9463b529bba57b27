/*
 * Background thread whose only work is to post a task onto the given Handler's thread. That task
 * clears the book text, stores the Old Testament spinner choices as book and chapter numbers, and
 * displays that chapter.
 */
package com.BelriTro.AudioBibleV2;

import android.os.Handler;

class OldTestamentSelectThread extends Thread {
    final Book book;
    final Handler handler;

    OldTestamentSelectThread(Book b, Handler h) {
        book = b;
        handler = h;
    }

    public void run() {
        handler.post(new Runnable() {
            public void run() {
                 book.bibleTextView.setText("");
                            // Both spinner positions are zero-based, so position 0 becomes book 1
                            // and chapter 1.
                            book.bookIndex = book.bookSpinner.getSelectedItemPosition() + 1;
                            book.chapterNumber = book.chapterSpinner.getSelectedItemPosition() + 1;
                            book.displayChapter(book.bookSpinner.getSelectedItemPosition() + 1, book.chapterSpinner.getSelectedItemPosition()
                                    + 1, 0);
                 }
        });
    }
}
