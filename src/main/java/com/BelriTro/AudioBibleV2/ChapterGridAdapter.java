/*
 * Binds a list of labels to rows, each with a completion icon. Each icon's visibility comes from a
 * comma-separated day-progress string that is read once, at construction. That string holds 365
 * day values, from which 52 seven-day week flags and one last single-day week flag are derived.
 * Display mode 1 shows the week flags, and each higher mode shows the days of one week. Clicks on
 * a row or its icon go through the holder to the listeners kept on the adapter.
 */
package com.BelriTro.AudioBibleV2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.StringTokenizer;

class ChapterGridAdapter extends RecyclerView.Adapter<ChapterGridAdapter.ChapterViewHolder> {
    private final CharSequence[] items;
    private OnItemClickListener itemClickListener;
    private OnButtonClickListener buttonClickListener;
    private int displayMode;

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(ChapterViewHolder holder, int index) {
        holder.titleView.setText(items[index]);
        holder.actionButton.setTag(index);
        // In mode 1 the row index is a week index into the 53 week flags.
        if (displayMode == 1) {
            holder.actionButton.setVisibility(weekStatus[index]);
        } else {
            int offset = 0;
            // Modes above 1 pick one week, so the row index becomes a day inside it. For example,
            // displayMode 4 is week 2, which gives offset 14, so row 3 reads dayStatus[17].
            offset=((displayMode-2) *7);
            // Week 52 holds only day 364, so every row in this mode shows that one day's status.
            if (displayMode-2 == 52) {
                offset=dayStatus[364];
            }else{
                offset=dayStatus[index + offset];
            }
            // Stored values go straight to setVisibility, so they must be View visibility
            // constants. A value of 0 equals View.VISIBLE, which shows the done icon.
            holder.actionButton.setVisibility(offset);
        }
    }

    private int[] weekStatus = new int[53];
    private int[] dayStatus = new int[365];

    /**
     * Every flag starts INVISIBLE. A non-empty progress string must hold at least 365
     * comma-separated integers. Fewer tokens throw NoSuchElementException, and non-numeric ones
     * throw NumberFormatException.
     */
    ChapterGridAdapter(Context context, String[] items, int displayMode) {
        this(items);
        this.displayMode = displayMode;

        Arrays.fill(dayStatus, View.INVISIBLE);
        Arrays.fill(weekStatus, View.INVISIBLE);

        if (!"".equals(App.getProgressStore().getDaysCompleted())) {
            StringTokenizer dayStatusData = new StringTokenizer(App.getProgressStore().getDaysCompleted(), ",");

            for (int i = 0; i < dayStatus.length; i++)
                dayStatus[i] = Integer.parseInt(dayStatusData.nextToken());

            // The last week has only day 364, so it is done exactly when that day is.
            if (dayStatus[364] == 0)
                weekStatus[52] = 0;

            // a week counts as done when all seven of its days are done
            for (int i = 0; i < weekStatus.length - 1; i++) {
                // Week i covers days i*7 to i*7+6. For example, week 1 checks days 7 to 13, and
                // the loop stops before index 52, which is handled above.
                if (dayStatus[i * 7] == 0 && dayStatus[i * 7 + 1] == 0 && dayStatus[i * 7 + 2] == 0
                        && dayStatus[i * 7 + 1] == 0 && dayStatus[i * 7 + 3] == 0 && dayStatus[i * 7 + 4] == 0
                        && dayStatus[i * 7 + 5] == 0 && dayStatus[i * 7 + 6] == 0) {
                    weekStatus[i] = 0;
                }
            }
        }else {
            Arrays.fill(dayStatus, View.INVISIBLE);
            Arrays.fill(weekStatus, View.INVISIBLE);
        }
    }

    private ChapterGridAdapter(CharSequence[] items) {
        this.items = items;
    }

    void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        this.buttonClickListener = buttonClickListener;
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    @Override
    public ChapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_customlistitem, parent, false);
        // Each holder keeps a reference to this adapter, so clicks read whatever listeners are set
        // at click time, not at creation.
        lastViewHolder = new ChapterViewHolder(v, this);

        return lastViewHolder;
    }

    interface OnItemClickListener {
        void onItemClick(int index);
    }
    interface OnButtonClickListener {
        void onButtonClick(int index);
    }

    private ChapterViewHolder lastViewHolder;

    static class ChapterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView titleView;
        final ImageView actionButton;
        final ChapterGridAdapter adapter;

        ChapterViewHolder(View itemView, ChapterGridAdapter adapter) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.md_title);
            actionButton = (ImageView) itemView.findViewById(R.id.md_button);
            // Theme 1 selects the dark icon. The choice is made once per holder, so a theme change
            // only shows on newly created holders.
            if (App.getProgressStore().getTheme() == 1)
                actionButton.setImageResource(R.drawable.progress_dark);
            else
                actionButton.setImageResource(R.drawable.completedprogress);
            this.adapter = adapter;

            itemView.setOnClickListener(this);
            actionButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Until an item listener is set, clicks on the row and on the icon are both ignored.
            if (adapter.itemClickListener == null) {
                return;
            }

            // RecyclerView gives NO_POSITION (-1) here if the item was removed and the layout is
            // not yet updated.
            int currentItem = getAdapterPosition();
            if (view instanceof Button) {
                adapter.buttonClickListener.onButtonClick(currentItem);
            } else {

                adapter.itemClickListener.onItemClick(currentItem);

            }
            return;
        }
    }
}
