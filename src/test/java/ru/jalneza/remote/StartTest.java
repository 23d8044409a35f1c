/*
 * Checks that each static field of every nested R class names a built resource whose entry name
 * equals the field name.
 */
package ru.jalneza.remote;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void everyRIdNamesABuiltResource() throws Exception {
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getFields()) {
                String name = RuntimeEnvironment.getApplication().getResources().getResourceEntryName(field.getInt(null));
                assertEquals(field.getName(), name);
            }
        }
    }
}
