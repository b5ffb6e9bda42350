/*
 * Builds a plain ListView in code from the categories string array and returns it as the
 * fragment's view, setting the action bar title along the way. Tapping a row starts GIFSeach with
 * from set to "category" and the tapped text as type, which GIFSeach uses as its search term and
 * title.
 */
package com.syvarix.gif;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/** Lists the categories; a tap searches Giphy for that category in GIFSeach. */
public class CategoryFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Categories");
        // Declared final so the anonymous listener can index it; row positions match the array
        // because ArrayAdapter shows it in order.
        final String[] categories = getResources().getStringArray(R.array.categories);
        ListView listView = new ListView(getActivity());
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, categories));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), GIFSeach.class);
                intent.putExtra("from", "category");
                // The category text itself becomes the search term in GIFSeach.
                intent.putExtra("type", categories[position]);
                startActivity(intent);
            }
        });
        return listView;
    }
}
