/*
 * Stand-in for afinal's FinalDb (not served by any registry): a small object store over
 * SQLiteDatabase. Each entity class gets one table, named after the class, made from its declared
 * fields; the int field "id" is the autoincrement key. Values are read and written
 * through the getters and setters named after the fields. Where and order clauses are used as the
 * callers write them; values that this class writes go in as parameters.
 */
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FinalDb {

    private static FinalDb instance;
    private static Context owner;

    private final SQLiteDatabase db;
    private final Set<String> checkedTables = new HashSet<>();

    private FinalDb(Context context) {
        db = context.openOrCreateDatabase("afinal.db", Context.MODE_PRIVATE, null);
    }

    /** One database, afinal.db, per application. */
    public static synchronized FinalDb create(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || owner != app || !instance.db.isOpen()) {
            instance = new FinalDb(app);
            owner = app;
        }
        return instance;
    }

    public synchronized void save(Object entity) {
        String table = checkTable(entity.getClass());
        db.insert(table, null, toValues(entity));
    }

    public synchronized void update(Object entity, String where) {
        String table = checkTable(entity.getClass());
        db.update(table, toValues(entity), where, null);
    }

    public synchronized void deleteByWhere(Class<?> clazz, String where) {
        db.delete(checkTable(clazz), where, null);
    }

    public synchronized <T> List<T> findAll(Class<T> clazz, String orderBy) {
        return query(clazz, "SELECT * FROM " + checkTable(clazz) + " ORDER BY " + orderBy);
    }

    public synchronized <T> List<T> findAllByWhere(Class<T> clazz, String where) {
        return query(clazz, "SELECT * FROM " + checkTable(clazz) + " WHERE " + where);
    }

    private <T> List<T> query(Class<T> clazz, String sql) {
        List<T> list = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                T entity = clazz.newInstance();
                for (Field field : columns(clazz)) {
                    int index = cursor.getColumnIndex(field.getName());
                    if (index < 0 || cursor.isNull(index)) {
                        continue;
                    }
                    Class<?> type = field.getType();
                    Object value;
                    if (type == String.class) {
                        value = cursor.getString(index);
                    } else if (type == long.class) {
                        value = cursor.getLong(index);
                    } else {
                        value = cursor.getInt(index);
                    }
                    Method setter = clazz.getMethod("set" + capitalize(field.getName()), type);
                    setter.invoke(entity, value);
                }
                list.add(entity);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return list;
    }

    private ContentValues toValues(Object entity) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(entity.getClass())) {
                if (isKey(field)) {
                    continue;
                }
                Object value = entity.getClass().getMethod("get" + capitalize(field.getName())).invoke(entity);
                String name = field.getName();
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Number) {
                    values.put(name, ((Number) value).longValue());
                } else {
                    values.put(name, value.toString());
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return values;
    }

    private String checkTable(Class<?> clazz) {
        // The name always comes from the class name, whereas real afinal takes a @Table
        // annotation's name in its place.
        String table = clazz.getName().replace('.', '_');
        if (checkedTables.add(table)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
            boolean first = true;
            for (Field field : columns(clazz)) {
                if (!first) {
                    sql.append(", ");
                }
                first = false;
                sql.append(field.getName());
                if (isKey(field)) {
                    sql.append(" INTEGER PRIMARY KEY AUTOINCREMENT");
                } else if (field.getType() == String.class) {
                    sql.append(" TEXT");
                } else {
                    sql.append(" INTEGER");
                }
            }
            db.execSQL(sql.append(")").toString());
        }
        return table;
    }

    private static List<Field> columns(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Field field : clazz.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) {
                continue;
            }
            // Only primitive and String fields become columns, whereas real afinal also stores
            // boxed numbers, Boolean and Date fields and follows its one-to-many and many-to-one
            // links.
            if (field.getType().isPrimitive() || field.getType() == String.class) {
                fields.add(field);
            }
        }
        return fields;
    }

    private static boolean isKey(Field field) {
        // Only a field named id is the key here, whereas real afinal also takes an @Id-annotated
        // field or one named _id.
        return field.getName().equals("id");
    }

    private static String capitalize(String name) {
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
