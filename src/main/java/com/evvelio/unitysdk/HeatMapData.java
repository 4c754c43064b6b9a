/*
 * Stores heatmap samples, each a scene, point and time string, in a local SQLite table and hands
 * them out in batches. Callers must call setContext to build the open helper, then open to get the
 * writable handle that insertPoint, getPoints, deletePoints and Reset use; numberOfRows opens its
 * own readable handle. A typical cycle reads a batch with getPoints(n) and removes it with
 * deletePoints(n), since both pick rows by the same scene ordering.
 */
package com.evvelio.unitysdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

public class HeatMapData {
	private  Context mCtx = null;
	/**
	 * Needs setContext first, since the toast is built from the stored context.
	 */
	public void showMessage(String msg){
		Toast.makeText(mCtx,msg, Toast.LENGTH_SHORT).show();
		
	}
	public void Reset(){
		// Dropping and recreating the table deletes every stored point; onUpgrade ignores the
		// version numbers passed here.
		mDbHelper.onUpgrade(mDb, 1, 1);
	}
	private static HeatMapData instance = null;
	/**
	 * Each construction replaces the shared instance, so instance() returns the most recently
	 * built object, not necessarily the first.
	 */
	public HeatMapData(){
		instance = this;
	}
	public static HeatMapData instance(){
		if(instance == null){
			instance = new HeatMapData();
		}
		return instance;
	}
	public void setContext(Context ctx){
		mCtx = ctx;
		// A new helper is built each time, and mDb keeps the handle from the previous helper until
		// open is called again.
		mDbHelper = new DatabaseHelper(mCtx);
	}
	public static final String SCENE = "scene";
	public static final String POINT = "point";
	public static final String TIME = "time";

    private static final String DATABASE_NAME = "Vadr.db";
    private static final int DATABASE_VERSION = 1;

    private static final String HEATMAP_TABLE = "heatmap";
 
    private static final String CREATE_HEATMAP_TABLE =
        "create table " + HEATMAP_TABLE + "(id integer primary key autoincrement, "+ SCENE +" text, "+ POINT + " text, "+ TIME + " text);";

    private SQLiteDatabase mDb;
    private DatabaseHelper mDbHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_HEATMAP_TABLE);
       }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	 // Runs on a version change and from Reset; existing rows are discarded rather than
        	 // migrated.
        	 db.execSQL("DROP TABLE IF EXISTS " + HEATMAP_TABLE);
            
             onCreate(db);
        }
    }
    
    public HeatMapData open() throws SQLException {
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }
 
    public void close() {
    	 mDbHelper.close();
    }
    /**
     * Inserts a heatmap point into the database.
     */
    public void insertPoint(String scene, String point, String time) {
    	Log.d("heatmap_insert","point");
    	
        ContentValues cv = new ContentValues();
        cv.put(SCENE,scene);
        cv.put(POINT,point);
        cv.put(TIME, time);
        
        mDb.insert(HEATMAP_TABLE, null, cv);
        
    }
    public int numberOfRows(){
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // queryNumEntries returns a long, narrowed here to int.
        int numRows = (int) DatabaseUtils.queryNumEntries(db, HEATMAP_TABLE);
        return numRows;
    }
    
    public ArrayList<HeatmapPoint> getPoints(int size){
        ArrayList<HeatmapPoint> points = new ArrayList<HeatmapPoint>();
       // size is appended as text; with 5 stored rows, size 3 returns 3 of them and size 10
       // returns all 5.
       String query = "select * from heatmap ORDER BY scene LIMIT "+size;
        Log.d("heatmap_querySelect",query);
        Cursor res =  mDb.rawQuery( query, null );
        if (res.moveToFirst()) {
            do {
            	Log.d("heatmap_server", "looping data");
            	// Rows come back ordered by scene; deletePoints selects its batch with the same order.
            	HeatmapPoint p = new HeatmapPoint(res.getString(res.getColumnIndex(SCENE)), res.getString(res.getColumnIndex(POINT)),res.getString(res.getColumnIndex(TIME)));
            	points.add(p);
            } while(res.moveToNext());
        }
        res.close();
     
        return points;

    }
    public void deletePoints(int size){
       // Removes the rows getPoints(size) returns: the first size ids in the same scene order.
       String  query =   "DELETE FROM heatmap WHERE id IN (SELECT id FROM heatmap ORDER BY scene LIMIT ?)";
        Log.d("heatmap_queryDelete",query);
        mDb.execSQL(query, new Object[] { size });
    }

}
