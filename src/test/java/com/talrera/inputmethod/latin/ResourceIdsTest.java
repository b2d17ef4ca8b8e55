/*
 * Walks every resource id this package could hold for types 1 to 15 and entries 0 to 255, and
 * checks that the R class field named after each found resource holds that same id. Ids with no
 * resource are skipped. The final count check makes sure an empty walk does not pass.
 */
package com.talrera.inputmethod.latin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    @Test
    public void everyPackedResourceHasTheNameThatRJavaGivesItsId() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int found = 0;
        for (int type = 1; type <= 0x0f; type++) {
            for (int entry = 0; entry <= 0xff; entry++) {
                // An Android resource id keeps the package in the top byte, the type in the next
                // byte and the entry in the low 16 bits. Type 2 with entry 5, for example, gives
                // 0x7f020005.
                int id = 0x7f000000 | (type << 16) | entry;
                String name;
                try {
                    name = res.getResourceEntryName(id);
                } catch (Resources.NotFoundException e) {
                    continue;
                }
                // The nested R class is found by the type name, so a string resource is checked
                // against R$string.
                Class<?> rClass = Class.forName(R.class.getName() + "$" + res.getResourceTypeName(id));
                assertEquals(res.getResourceName(id), id, rClass.getField(name).getInt(null));
                found++;
            }
        }
        assertTrue(found > 0);
    }
}
