package lt.galterio.questionsandsolutions;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DataBaseHelper extends SQLiteOpenHelper {
	
	//Path of the database file, set when the database is created.
    private String DB_PATH;
 
    public static String DB_NAME = "qna.sqlite";
 
    private SQLiteDatabase myDataBase; 
    
    /*
     * Table name
     */
    public static final String TABLE_CATEGORIES = "cateqories";

    /*
     * Field names
     */
    
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_POS = "position";
    public static final String COLUMN_PARENT_ID = "parent_id";
    

    private static final String CREATE_TABLE_CATEGORIES = "create table "
    			+ TABLE_CATEGORIES + "(" + COLUMN_ID + " integer primary key autoincrement, "
    			+ COLUMN_NAME + " text not null, " + COLUMN_POS + " integer unsigned, "
    			+ COLUMN_PARENT_ID + " integer unsigned );";
    
  
    private final Context myContext;
    /**
     * Constructor
     */
    public DataBaseHelper(Context context) { 
    	super(context, DB_NAME, null, 1);
        this.myContext = context;
        
        
    }
    
    /**
     * Method to open the Read/Write Database instance using getWritableDatabase();
     */
    public void open() throws SQLException {
	//Opens the database connection    
    	myDataBase = this.getWritableDatabase();
    }
    
    public void openDataBase() throws SQLException{
         //Open the database read-only
        String myPath = myContext.getDatabasePath(DB_NAME).getPath();
        myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
    }
 
	@Override
	public synchronized void close() {
		if (myDataBase != null) {
   		 	myDataBase.close();
		}
		super.close();
	}
    
	@Override
	public void onCreate(SQLiteDatabase db) { 
		db.execSQL(CREATE_TABLE_CATEGORIES);
		DB_PATH = myContext.getDatabasePath(DB_NAME).getPath();
	}
 
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Fetches the menu items under the given parent, excluding TRENDING
	 * @param parentId
	 * @return
	 */
	public ArrayList<CategoryItem> fetchMenuList (String parentId){
		System.out.println("FETVH Menus ");
		Cursor cursor = myDataBase.rawQuery("SELECT * FROM " + TABLE_CATEGORIES + " WHERE parent_id = ? AND name != 'TRENDING'  ORDER BY position DESC", new String[]{parentId});
		ArrayList<CategoryItem> menuList = new ArrayList<CategoryItem>();
		if (cursor.moveToFirst()){
			do {
				CategoryItem catItem = new CategoryItem();
					catItem.setId(cursor.getInt(0));
					catItem.setName(cursor.getString(1));
					catItem.setPosition(cursor.getInt(2));
					catItem.setParentId(cursor.getInt(3));
				menuList.add(catItem);
			}
			while (cursor.moveToNext());
		}
		else {
			System.out.println("EMPTY");
		}
		cursor.close();
		return menuList;
	}
	 // Inserting new set of menus to Database
	public void insertMenus(ArrayList<CategoryItem> menuList) {
	// Multiple insert query expect improved speed on large menu lists
		StringBuilder sqlQuery = new StringBuilder(200); // Query string to hold generated multi insert command
		sqlQuery.append("INSERT INTO " + TABLE_CATEGORIES + " ");
		boolean first = true; // While building multi insert we need to consider first insert without union statement
		for (CategoryItem cat: menuList ) {
			// Quotes in names are doubled so they stay inside the SQL string literal
			String name = String.valueOf(cat.getName()).replace("'", "''");
			if (first) {
				sqlQuery.append("SELECT " + cat.getId() + " AS " + COLUMN_ID + ", " + "'" + name + "' AS " + COLUMN_NAME + ", " + cat.getPosition() + " AS " + COLUMN_POS + ", " + cat.getParentId() + " AS " + COLUMN_PARENT_ID + " ");
				first = false;
			} else {
				sqlQuery.append(" UNION SELECT " + cat.getId() + ", " + "'" + name + "', " + cat.getPosition() + ", " + cat.getParentId());
			}
		}
		// One transaction, so a failing insert leaves the old menus in place
		myDataBase.beginTransaction();
		try {
			myDataBase.delete(TABLE_CATEGORIES, null, null);
			if (!first)
				myDataBase.execSQL(sqlQuery.toString());
			myDataBase.setTransactionSuccessful();
		} finally {
			myDataBase.endTransaction();
		}
	}
/**
 * Method to fetch a count of menu
 * @return int
 */
	public int getMenuCount() {
		int count = 0;
		Cursor cursor = myDataBase.rawQuery("SELECT COUNT(*) FROM " + TABLE_CATEGORIES, null);
		if (cursor != null) {
			cursor.moveToFirst();
			count = cursor.getInt(0);
			cursor.close();
		}
		return  count;
	}
}
