/*
 * Checks RiliDao's membership test on its table: an id is contained only after it is saved, and
 * deleting one id leaves the others in place.
 */
package com.selvono.data.db;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** RiliDao over the app database's rili_data table, used as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class RiliDaoTest {
    @Test
    public void aSavedIdIsContainedUntilItIsDeleted() {
        RiliDao dao = new RiliDao(RuntimeEnvironment.getApplication());
        assertFalse(dao.isContain("7001"));
        dao.save("7001");
        // A second save of the same id is still cleared by the single delete below.
        dao.save("7001");
        dao.save("7002");
        assertTrue(dao.isContain("7001"));
        dao.delet("7001");
        assertFalse(dao.isContain("7001"));
        assertTrue(dao.isContain("7002"));
    }
}
