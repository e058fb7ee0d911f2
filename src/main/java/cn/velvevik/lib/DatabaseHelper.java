/*
 * Opens the app's SQLite database. A new database runs schemaSql and then createSql. An upgrade
 * from version 1 to 2 runs schemaSql and adds gp and memo columns to table1.
 */
package cn.velvevik.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper{

	private String schemaSql;
	private String createSql;
	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version, String createSql, String schemaSql) {
		super(context, name, factory, version);
		this.createSql = createSql;
		this.schemaSql = schemaSql;
	}

	private void migrateV1ToV2(SQLiteDatabase db){
		db.execSQL(schemaSql);
		db.execSQL("alter table table1 ADD COLUMN gp INTEGER DEFAULT 0");
		db.execSQL("alter table table1 ADD COLUMN memo TEXT");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(schemaSql);
		db.execSQL(createSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the 1→2 step is handled; any other version pair, such as 1→3, leaves the schema
		// unchanged.
		if ((oldVersion == 1) && (newVersion == 2)){
			migrateV1ToV2(db);
		}
	}

}
