/*
 * Stand-in for LitePal, which no registry serves: each model class is kept in a table of the
 * platform's SQLite, with an "id" key and a text column for each other field.
 */
package org.litepal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class LitePal {

    private static Context context;

    public static void initialize(Context context) {
        LitePal.context = context;
    }

    /**
     * Opens the database, making the model's table when it is not there yet.
     */
    public static SQLiteDatabase getDatabase(Class<?> modelClass) {
        // The name is fixed and no litepal.xml is read; LitePal's own getDatabase() takes no class
        // and uses the configured name and mapped classes.
        SQLiteDatabase db = context.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(modelClass.getSimpleName()).append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : getFields(modelClass)) {
            if (!field.getName().equals("id")) {
                // Every non-id column is TEXT, whereas LitePal picks each column's type from the
                // field's Java type.
                sql.append(", ").append(field.getName()).append(" TEXT");
            }
        }
        db.execSQL(sql.append(')').toString());
        return db;
    }

    /**
     * The model's own instance fields, made accessible.
     */
    public static List<Field> getFields(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Field field : modelClass.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Every stored row of the model, in id order.
     */
    public static <T> List<T> findAll(Class<T> modelClass) {
        List<T> models = new ArrayList<>();
        List<Field> fields = getFields(modelClass);
        SQLiteDatabase db = getDatabase(modelClass);
        try (Cursor cursor = db.query(modelClass.getSimpleName(), null, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                T model = modelClass.getDeclaredConstructor().newInstance();
                for (Field field : fields) {
                    int column = cursor.getColumnIndexOrThrow(field.getName());
                    if (field.getName().equals("id")) {
                        field.setLong(model, cursor.getLong(column));
                    } else {
                        // Each non-id field is set to the column's String, so a field of another
                        // type fails here, where LitePal converts by type.
                        field.set(model, cursor.getString(column));
                    }
                }
                models.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            db.close();
        }
        return models;
    }
}
