package com.brinetec.androidFreeTelechargementgest;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database of the app: table config holds row 1 with the accepted privacy policy ('true' or 'false').
 */
public class DBApp extends SQLiteOpenHelper {

	public DBApp(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The database starts with the single row that every read of the policy expects.
		db.execSQL("CREATE TABLE config (idconfig INTEGER PRIMARY KEY, policy TEXT)");
		// Row 1 starts as 'false', so the first start asks for the policy until it is accepted.
		db.execSQL("INSERT INTO config (idconfig, policy) VALUES (?, ?)", new Object[] {1, "false"});
	}

	/**
	 * Left empty, so a version change keeps the existing table and row as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

} // termina DBApp

