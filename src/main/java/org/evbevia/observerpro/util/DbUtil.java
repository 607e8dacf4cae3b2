/*
 * Presents any cursor with one extra trailing integer column named _id, whose value is the current
 * row position. The added column's index is always the wrapped cursor's column count, one past its
 * last real column. Every overridden method checks for that index or name before delegating to the
 * wrapped cursor, so column names, indexes, types and values stay consistent with each other.
 */
package org.evbevia.observerpro.util;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.BaseColumns;

public abstract class DbUtil {

	/** Wrap a cursor, adding an "_id" column whose value is the row position. */
	public static CursorWrapper addIdColumn(Cursor cursor) {
		return new CursorWrapper(cursor) {

			@Override
			public int getColumnCount() {
				return super.getColumnCount() + 1;
			}

			@Override
			public String getColumnName(int columnIndex) {
				// With 3 real columns, indexes 0 to 2 delegate and index 3 is the added _id
				// column.
				if (columnIndex == super.getColumnCount()) {
					return BaseColumns._ID;
				}
				return super.getColumnName(columnIndex);
			}

			@Override
			public String[] getColumnNames() {
				String[] names = super.getColumnNames();
				String[] namesWithId = new String[names.length + 1];
				System.arraycopy(names, 0, namesWithId, 0, names.length);
				// The _id name goes last, matching the index reported by getColumnIndex.
				namesWithId[names.length] = BaseColumns._ID;
				return namesWithId;
			}

			@Override
			public int getColumnIndex(String columnName) {
				// This name check runs first, so if the wrapped cursor already has its own _id
				// column, name lookups return the added column instead.
				if (BaseColumns._ID.equals(columnName)) {
					return super.getColumnCount();
				}
				return super.getColumnIndex(columnName);
			}

			@Override
			public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
				if (BaseColumns._ID.equals(columnName)) {
					return super.getColumnCount();
				}
				return super.getColumnIndexOrThrow(columnName);
			}

			@Override
			public int getType(int columnIndex) {
				if (columnIndex == super.getColumnCount()) {
					return Cursor.FIELD_TYPE_INTEGER;
				}
				return super.getType(columnIndex);
			}

			@Override
			public int getInt(int columnIndex) {
				if (columnIndex == super.getColumnCount()) {
					// Positions are 0-based, so the first row reads 0; before the cursor is moved,
					// getPosition returns -1.
					return getPosition();
				}
				return super.getInt(columnIndex);
			}

			@Override
			public long getLong(int columnIndex) {
				if (columnIndex == super.getColumnCount()) {
					return getPosition();
				}
				return super.getLong(columnIndex);
			}

			@Override
			public float getFloat(int columnIndex) {
				if (columnIndex == super.getColumnCount()) {
					return getPosition();
				}
				return super.getFloat(columnIndex);
			}

			@Override
			public String getString(int columnIndex) {
				if (columnIndex == super.getColumnCount()) {
					return Integer.toString(getPosition());
				}
				return super.getString(columnIndex);
			}
		};
	}

}
