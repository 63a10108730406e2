/*
 * Checks the local category store on a Robolectric application context: which rows
 * fetchMenuList("0") gives and in what order, and how insertMenus treats a list that is too large
 * and an empty one.
 */
package lt.galterio.questionsandsolutions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.database.SQLException;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataBaseHelperTest {

    /**
     * Builds one row with all four fields set.
     */
    static CategoryItem category(int id, String name, int position, int parentId) {
        CategoryItem item = new CategoryItem();
        item.setId(id);
        item.setName(name);
        item.setPosition(position);
        item.setParentId(parentId);
        return item;
    }

    /**
     * TRENDING and Baking, whose parent is 2, are left out; Parents' corner at position 30 comes
     * before Cooking at 20.
     */
    @Test
    public void fetchesRootCategoriesWithoutTrendingHighestPositionFirst() {
        ArrayList<CategoryItem> menus = new ArrayList<CategoryItem>();
        menus.add(category(1, "TRENDING", 100, 0));
        menus.add(category(2, "Cooking", 20, 0));
        menus.add(category(3, "Parents' corner", 30, 0));
        menus.add(category(4, "Baking", 50, 2));
        DataBaseHelper db = new DataBaseHelper(RuntimeEnvironment.getApplication());
        db.open();
        db.insertMenus(menus);
        ArrayList<CategoryItem> roots = db.fetchMenuList("0");
        db.close();

        assertEquals(2, roots.size());
        assertEquals("Parents' corner", roots.get(0).toString());
        assertEquals(3, roots.get(0).getId());
        assertEquals("Cooking", roots.get(1).getName());
    }

    /**
     * Expects a 501-row insertMenus to throw SQLException while the one row stored before
     * survives.
     */
    @Test
    public void keepsOrClearsCategoriesAndReopensReadOnly() {
        ArrayList<CategoryItem> menus = new ArrayList<CategoryItem>();
        menus.add(category(2, "Cooking", 20, 0));
        DataBaseHelper db = new DataBaseHelper(RuntimeEnvironment.getApplication());
        db.open();
        db.insertMenus(menus);
        ArrayList<CategoryItem> tooMany = new ArrayList<CategoryItem>();
        for (int id = 1; id <= 501; id++) {
            tooMany.add(category(id, "Topic " + id, id, 0));
        }
        try {
            db.insertMenus(tooMany);
            fail("SQLite takes at most 500 terms in one compound select");
        } catch (SQLException e) {
            assertEquals(1, db.getMenuCount());
        }
        db.close();

        // openDataBase reopens the store for reading, and the row written before the failed insert
        // is still there.
        db.openDataBase();
        assertEquals("Cooking", db.fetchMenuList("0").get(0).getName());
        db.open();
        // An empty list leaves zero rows.
        db.insertMenus(new ArrayList<CategoryItem>());
        assertEquals(0, db.getMenuCount());
        db.close();
    }
}
