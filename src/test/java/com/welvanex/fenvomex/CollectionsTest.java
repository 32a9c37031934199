package com.welvanex.fenvomex;

import static com.welvanex.fenvomex.MyVersesTest.find;
import static com.welvanex.fenvomex.MyVersesTest.top;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {
    @Before
    public void freshInstallPastOnboarding() {
        new MyVersesTest().freshInstallPastOnboarding();
    }

    @Test
    public void createCollectionOpensIt() {
        MyVersesTest.start();
        top().getView().findViewById(R.id.fab_menu).findViewById(4).performClick();
        View edit = top().getView();
        ((EditText) edit.findViewById(R.id.et_folder_name)).setText("Armor of God");
        edit.findViewById(R.id.btnSave).performClick();

        Fragment viewer = top();
        assertTrue(viewer instanceof FragCollectionViewer);
        assertNotNull(find(viewer.getView(), "Armor of God"));
    }

    @Test
    public void openCollectionShowsItsVerses() {
        Activity a = MyVersesTest.start();
        ScriptureBrain brain = ScriptureBrain.getInstance(a);
        brain.assignVerse(MyVersesTest.verse(a, "Ephesians", "6", "11", "11", null), brain.createCategory("Armor of God", "", ""));
        a.findViewById(R.id.action_home).performClick();
        a.findViewById(R.id.action_my_verses).performClick();

        View row = find(top().getView(), "Armor of God");
        ((RecyclerView) top().getView().findViewById(R.id.list)).findContainingItemView(row).performClick();
        Fragment viewer = top();
        assertTrue(viewer instanceof FragCollectionViewer);
        assertNotNull(find(viewer.getView(), "Ephesians 6:11"));
    }
}
