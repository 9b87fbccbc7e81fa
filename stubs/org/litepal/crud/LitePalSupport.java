/*
 * Stand-in for LitePal's model base class, which no registry serves: save() inserts the model's
 * fields into its table (see org.litepal.LitePal) and sets its id.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

import java.lang.reflect.Field;

public class LitePalSupport {

    public boolean save() {
        SQLiteDatabase db = LitePal.getDatabase(getClass());
        try {
            ContentValues values = new ContentValues();
            Field idField = null;
            for (Field field : LitePal.getFields(getClass())) {
                if (field.getName().equals("id")) {
                    idField = field;
                } else {
                    Object value = field.get(this);
                    // Values are stored as their toString() text, where LitePal keeps numbers and
                    // booleans in typed columns.
                    values.put(field.getName(), value == null ? null : value.toString());
                }
            }
            long id = db.insert(getClass().getSimpleName(), null, values);
            if (id == -1) {
                return false;
            }
            if (idField != null) {
                idField.setLong(this, id);
            }
            return true;
        } catch (IllegalAccessException e) {
            // Throws, whereas LitePal's save() catches failures and returns false.
            throw new IllegalStateException(e);
        } finally {
            db.close();
        }
    }
}
