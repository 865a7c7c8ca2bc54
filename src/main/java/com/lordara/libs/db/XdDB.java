/*
 * Maps plain objects to SQLite rows by reflection over one database file, xd.db, opened once
 * through getInstance. Each save, update, delete and query first passes the class through table(),
 * which builds and runs CREATE TABLE from the fields that columns() selects. values() turns an
 * object into ContentValues for writing, and read() fills a new instance from a Cursor when
 * querying. The transaction methods pass straight to SQLiteDatabase, so several writes can be
 * grouped between beginTransaction and endTransaction.
 */
package com.lordara.libs.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lordara.libs.AppContainer;
import com.lordara.libs.db.ann.Column;
import com.lordara.libs.db.ann.Entity;
import com.lordara.libs.db.ann.NoColumn;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 按对象存取的 SQLite 数据库：一个类一张表（@Entity 的表名或类名），
 * 每个基本类型或 String 字段一列（@Column 的列名或字段名，@NoColumn 除外），
 * @Column(pk = true) 的字段为主键，auto 时自增并在 save 后写回对象。
 * 查询条件中的值一律作为参数传入。
 */
public class XdDB {
	private static XdDB instance;
	private final SQLiteDatabase db;
	/**
	 * Classes whose table has been checked in this process, so CREATE TABLE runs at most once per
	 * class.
	 */
	private final Set<Class<?>> created = new HashSet<Class<?>>();

	/**
	 * Lazily creates the single instance from the application context; synchronized so two threads
	 * cannot open the database twice.
	 */
	public static synchronized XdDB getInstance() {
		if (instance == null)
			instance = new XdDB(AppContainer.getInstance().getApplicationContext());
		return instance;
	}

	XdDB(Context context) {
		db = context.openOrCreateDatabase("xd.db", Context.MODE_PRIVATE, null);
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}

	public void save(Object obj) {
		Class<?> cls = obj.getClass();
		Field pk = pk(cls);
		// Always inserts. An auto key that is still unset is left out so SQLite assigns it, and
		// the returned row id is then written back. A failed insert returns -1 and leaves the
		// object untouched.
		ContentValues values = values(obj, pk != null && pk.getAnnotation(Column.class).auto() && isUnset(get(pk, obj)));
		long id = db.insert(table(cls), null, values);
		if (id != -1 && pk != null && pk.getAnnotation(Column.class).auto())
			set(pk, obj, id);
	}

	public void update(Object obj) {
		Field pk = pk(obj.getClass());
		// Writes every column except the key to the row whose key equals the object's, passed as a
		// string argument; if no row matches, nothing changes.
		db.update(table(obj.getClass()), values(obj, true), column(pk) + " = ?", new String[] { String.valueOf(get(pk, obj)) });
	}

	public void delete(Object obj) {
		Field pk = pk(obj.getClass());
		// Deletes by key only; other field values play no part.
		db.delete(table(obj.getClass()), column(pk) + " = ?", new String[] { String.valueOf(get(pk, obj)) });
	}

	public <T> List<T> queryList(Class<T> cls, String orderBy, String order, String where, Object[] args) {
		// orderBy and order are joined with a space: "time" and "DESC" give "time DESC".
		return query(cls, where, args, orderBy + " " + order, null);
	}

	public <T> List<T> queryList(Class<T> cls, int offset, int limit, String orderBy, String order, String where,
			Object[] args) {
		// SQLite reads "offset,limit" as skip then take: offset 20 with limit 10 returns the 21st
		// to 30th rows.
		return query(cls, where, args, orderBy + " " + order, offset + "," + limit);
	}

	/** The first row matching where, or null. */
	public <T> T queryFrist(Class<T> cls, String where, Object... args) {
		// Limit "1" stops after one row, and first() turns an empty result into null.
		return first(query(cls, where, args, null, "1"));
	}

	public <T> T queryFrist(Class<T> cls, String orderBy, String order, String where, Object[] args) {
		return first(query(cls, where, args, orderBy + " " + order, "1"));
	}

	private static <T> T first(List<T> list) {
		return list.isEmpty() ? null : list.get(0);
	}

	private <T> List<T> query(Class<T> cls, String where, Object[] args, String orderBy, String limit) {
		String[] selectionArgs = null;
		if (args != null) {
			selectionArgs = new String[args.length];
			// Every argument is passed as its String.valueOf in the ? placeholders.
			for (int i = 0; i < args.length; i++)
				selectionArgs[i] = String.valueOf(args[i]);
		}
		List<T> list = new ArrayList<T>();
		// A null column list selects all columns; rows are matched to fields by column name below.
		Cursor cursor = db.query(table(cls), null, where, selectionArgs, null, null, orderBy, limit);
		try {
			while (cursor.moveToNext()) {
				// Needs a no-argument constructor that reflection can call. Any failure here or
				// while reading is rethrown as IllegalStateException, and the finally block closes
				// the cursor either way.
				T obj = cls.newInstance();
				for (Field f : columns(cls)) {
					int index = cursor.getColumnIndex(column(f));
					// NULL and absent columns are skipped, so those fields keep whatever the
					// constructor set.
					if (index >= 0 && !cursor.isNull(index))
						read(f, obj, cursor, index);
				}
				list.add(obj);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			cursor.close();
		}
		return list;
	}

	/** Table name, created on first use. */
	private synchronized String table(Class<?> cls) {
		Entity entity = cls.getAnnotation(Entity.class);
		// An empty @Entity table name falls back to the simple class name.
		String table = entity != null && entity.table().length() > 0 ? entity.table() : cls.getSimpleName();
		// created.add is true only on the first call for a class. IF NOT EXISTS then leaves an
		// existing table as it is, so fields added to a class later are not added to that table.
		if (created.add(cls)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + table + "\" (");
			List<Field> fields = columns(cls);
			for (int i = 0; i < fields.size(); i++) {
				Field f = fields.get(i);
				Column c = f.getAnnotation(Column.class);
				sql.append(i > 0 ? ", \"" : "\"").append(column(f)).append("\" ").append(sqlType(f.getType()));
				if (c != null && c.pk())
					sql.append(c.auto() ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
			}
			db.execSQL(sql.append(")").toString());
		}
		return table;
	}

	private static List<Field> columns(Class<?> cls) {
		List<Field> fields = new ArrayList<Field>();
		// Walks from the class up through its superclasses, so inherited fields become columns
		// too, after the subclass's own fields.
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				// Skips statics, transients, synthetic fields, @NoColumn fields and any type
				// sqlType does not map; setAccessible lets private fields be read and written.
				if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
						|| f.getAnnotation(NoColumn.class) != null || sqlType(f.getType()) == null)
					continue;
				f.setAccessible(true);
				fields.add(f);
			}
		}
		return fields;
	}

	private static Field pk(Class<?> cls) {
		// The first field marked pk, in columns() order, is the key; the result is null when no
		// field is marked.
		for (Field f : columns(cls)) {
			Column c = f.getAnnotation(Column.class);
			if (c != null && c.pk())
				return f;
		}
		return null;
	}

	private static String column(Field f) {
		Column c = f.getAnnotation(Column.class);
		return c != null && c.name().length() > 0 ? c.name() : f.getName();
	}

	private static String sqlType(Class<?> t) {
		// Integers and booleans share INTEGER, float and double share REAL, and String is TEXT;
		// any other type, such as byte, char or Date, gives null and is never stored.
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
				|| t == Short.class || t == boolean.class || t == Boolean.class)
			return "INTEGER";
		if (t == float.class || t == Float.class || t == double.class || t == Double.class)
			return "REAL";
		return t == String.class ? "TEXT" : null;
	}

	private static boolean isUnset(Object value) {
		// A null, zero or negative key counts as not yet assigned: a new object with id 0 is
		// inserted without its id.
		return value == null || ((Number) value).longValue() <= 0;
	}

	private static ContentValues values(Object obj, boolean skipPk) {
		ContentValues values = new ContentValues();
		for (Field f : columns(obj.getClass())) {
			Column c = f.getAnnotation(Column.class);
			// The key is skipped when save lets SQLite generate it, and when update uses it as the
			// WHERE target.
			if (skipPk && c != null && c.pk())
				continue;
			Object v = get(f, obj);
			String name = column(f);
			if (v == null)
				values.putNull(name);
			else if (v instanceof Boolean)
				values.put(name, (Boolean) v ? 1 : 0);
			else if (v instanceof Number && (v instanceof Float || v instanceof Double))
				values.put(name, ((Number) v).doubleValue());
			else if (v instanceof Number)
				values.put(name, ((Number) v).longValue());
			else
				values.put(name, v.toString());
		}
		return values;
	}

	private static Object get(Field f, Object obj) {
		try {
			return f.get(obj);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void set(Field f, Object obj, long id) {
		try {
			Class<?> t = f.getType();
			// long and Long keys take the row id as it is; other key types get it cast to int,
			// which keeps only its low 32 bits.
			f.set(obj, t == long.class || t == Long.class ? (Object) id : (Object) (int) id);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void read(Field f, Object obj, Cursor cursor, int i) throws IllegalAccessException {
		Class<?> t = f.getType();
		// Each type is read back with the matching Cursor getter; String columns fall to the last
		// branch, since columns() lets no other type through.
		if (t == int.class || t == Integer.class)
			f.set(obj, cursor.getInt(i));
		else if (t == long.class || t == Long.class)
			f.set(obj, cursor.getLong(i));
		else if (t == short.class || t == Short.class)
			f.set(obj, cursor.getShort(i));
		else if (t == boolean.class || t == Boolean.class)
			f.set(obj, cursor.getInt(i) != 0);
		else if (t == float.class || t == Float.class)
			f.set(obj, cursor.getFloat(i));
		else if (t == double.class || t == Double.class)
			f.set(obj, cursor.getDouble(i));
		else
			f.set(obj, cursor.getString(i));
	}
}
