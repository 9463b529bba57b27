/*
 * Fragment that shows 39 placeholder rows for Old Testament books in a RecyclerView. The stored
 * layout setting chooses between a two-column grid and a single list. The rows sit under a
 * MaterialViewPager header.
 */
package com.BelriTro.AudioBibleV2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.florent37.materialviewpager.header.MaterialViewPagerHeaderDecorator;

import java.util.ArrayList;
import java.util.List;

public class OldTestamentFragment extends Fragment{

    private RecyclerView.Adapter adapter;
    private List<Object> items = new ArrayList<>();
    /**
     * Static, so it always points to the RecyclerView of the most recently created view of any
     * instance.
     */
    public static RecyclerView recyclerView;
    static boolean useGrid = false;

    public static OldTestamentFragment newInstance() {
        return new OldTestamentFragment();
    }

    public RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recyclerview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Layout setting 1 selects the grid. The setting is read again each time the view is
        // created.
        if(App.getProgressStore().getLayout() == 1){
            useGrid = true;
        }else{
            useGrid = false;
        }

        // GridLayoutManager extends LinearLayoutManager, so either kind fits this variable.
        LinearLayoutManager layoutManager = useGrid ? new GridLayoutManager(getActivity(), 2) : new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // Adds the top offset that keeps the first rows from sitting under the MaterialViewPager
        // header.
        recyclerView.addItemDecoration(new MaterialViewPagerHeaderDecorator());

        // The adapter receives this same list object, so filling it after setAdapter and then
        // notifying is enough to show the rows.
        adapter = new BookCardAdapter(items);
        recyclerView.setAdapter(adapter);

        // A recreated view keeps this fragment's list, so it is refilled from empty.
        items.clear();
        // One placeholder object per book row, 39 in all.
        for (int index = 0; index < 39; index++) {
            items.add(new Object());
        }

        adapter.notifyDataSetChanged();
    }
}
