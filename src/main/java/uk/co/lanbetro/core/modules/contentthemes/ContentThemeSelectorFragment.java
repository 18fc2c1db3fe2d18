/*
 * The same themes list feeds the adapter's titles, the initial check and the click handler, so row
 * position i always stands for themes.get(i). The selection is read and written through
 * LanbeTroBundleManager by bundle id rather than by title or position, so two themes with the same
 * title stay distinct.
 */
package uk.co.lanbetro.core.modules.contentthemes;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.model.ContentThemeBundle;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.theme.Theme;

/**
 * Lists the content themes with the selected one checked; a tap stores the choice and closes.
 */
public class ContentThemeSelectorFragment extends BaseFragment {

    @Override
    public int getContentLayout() {
        return R.layout.fragment_list;
    }

    @Override
    public void setupContentLayout(View v, Bundle savedInstance) {
        getActivity().setTitle(Theme.getInstance().getString("modules.content_theme.title"));

        final List<ContentThemeBundle> themes = LanbeTroBundleManager.getBundles(getContext(),
                ContentThemeBundle.Companion.getCONTAINER(), ContentThemeBundle.Companion.getTYPE(),
                ContentThemeBundle.class);
        String selectedId = LanbeTroBundleManager.getSelectedContentThemeId(getContext());
        List<String> titles = new ArrayList<>();
        for (ContentThemeBundle theme : themes) {
            titles.add(theme.getTitle());
        }

        ListView list = (ListView) v.findViewById(R.id.list);
        // Single-choice mode is what lets setItemChecked below show one row's radio button as
        // selected in the simple_list_item_single_choice rows.
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, titles));
        // Matches by bundle id; when the stored id matches no theme, no row starts checked.
        for (int i = 0; i < themes.size(); i++) {
            if (themes.get(i).getBundleId().equals(selectedId)) {
                list.setItemChecked(i, true);
            }
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same themes list the titles came from, so the stored id
                // belongs to the tapped row; the id is stored before finish closes the screen.
                LanbeTroBundleManager.setSelectedContentThemeId(getContext(), themes.get(position).getBundleId());
                getActivity().finish();
            }
        });
    }
}
