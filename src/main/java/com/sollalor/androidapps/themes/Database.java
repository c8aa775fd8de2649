/*
 * Keeps the app's local SQLite copy of delivery orders and driver chat messages in two tables,
 * orders and chat, and maps their rows to Order and ChatMessage objects. SQLiteOpenHelper creates
 * both tables on first open. When the version number rises, it drops and recreates them, so stored
 * rows do not survive an upgrade. Every CRUD method opens its own database handle and closes it
 * before returning, so callers hold no connection between calls. Reads rebuild objects by column
 * position, so the column order in onCreate has to stay in step with the cursor indexes used
 * below.
 */
package com.sollalor.androidapps.themes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class Database extends SQLiteOpenHelper {
	
	/**
	 * Raising this number makes onUpgrade run on the next open, which discards every stored order
	 * and chat message.
	 */
	private static final int DATABASE_VERSION = 4;
	
    // Database Name
    private static final String DATABASE_NAME = "relm.db";
 
    // Table Names
    private static final String TABLE_ORDERS = "orders";
    private static final String TABLE_CHAT = "chat";
 
    // Common column names
    private static final String KEY_ID = "id";
    
    // Orders Table - column names
    private static final String KEY_ORDER_ID = "order_id";
    private static final String KEY_SHIPPER = "shipper_name";
    private static final String KEY_SHIPPER_ADDRESS = "shipper_address";
    private static final String KEY_RECEIVER = "receiver_name";
    private static final String KEY_RECEIVER_ADDRESS = "receiver_address";
    private static final String KEY_PICKUP_DATE = "pickup_date";
    private static final String KEY_PICKUP_TIME = "pickup_time";
    private static final String KEY_SERVICE= "service";
    private static final String KEY_DATE_TIME = "date_time";
    private static final String KEY_FOREIGN_ID = "foreign_id";
    private static final String KEY_STATUS = "status";
    private static final String KEY_FOREIGN_STATUS = "foreign_status";
    /**
     * getAllOrders filters on this column, and addOrder fills it from Order.getDriver_uid.
     */
    private static final String KEY_DRIVER_ID = "driver_uid";
    /**
     * addOrder does not write this column, so new rows hold NULL here until
     * updateOrderSortingOrder sets it; getAllOrders sorts on it before pickup date and time.
     */
    private static final String KEY_SORTING_ORDER = "sorting_order";
    private static final String KEY_IS_SORTED = "is_sorted";    
    
    // Chat Table - column names
    private static final String KEY_CHAT_DRIVER_ID = "driver_uid";
    private static final String KEY_CHAT_DIRECTION= "direction";
    private static final String KEY_CHAT_MESSAGE= "message";
    private static final String KEY_CHAT_DATE_TIME = "date_time";
    /**
     * Each table has its own id column with its own AUTOINCREMENT sequence, so a chat id and an
     * order id with the same value are unrelated.
     */
    private static final String KEY_CHAT_ID = "id";
    

 
    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // creating required tables
        db.execSQL("CREATE TABLE " + TABLE_ORDERS
                + "(" + KEY_ID + " INTEGER PRIMARY KEY" + " AUTOINCREMENT,"
    			+ KEY_ORDER_ID + " INTEGER,"
                + KEY_SHIPPER + " TEXT, "
    			+ KEY_SHIPPER_ADDRESS + " TEXT, "
                + KEY_RECEIVER + " TEXT, "
    			+ KEY_RECEIVER_ADDRESS + " TEXT, "
                + KEY_PICKUP_DATE + " TEXT, "
    			+ KEY_PICKUP_TIME + " TEXT, "
    			+ KEY_SERVICE + " TEXT, "
                + KEY_DATE_TIME + " TEXT, "
    			+ KEY_FOREIGN_ID+ " INTEGER, "
                + KEY_STATUS+ " INTEGER, "
    			+ KEY_FOREIGN_STATUS + " INTEGER, "
                + KEY_DRIVER_ID + " INTEGER, "
    			+ KEY_SORTING_ORDER + " INTEGER, "
                + KEY_IS_SORTED + " INTEGER " + ")");
        
        // Chat rows relate to orders only through a matching driver uid value; the schema declares
        // no foreign key between the tables.
        db.execSQL("CREATE TABLE " + TABLE_CHAT
                + "(" + KEY_CHAT_ID + " INTEGER PRIMARY KEY" + " AUTOINCREMENT,"
    			+ KEY_CHAT_DRIVER_ID + " INTEGER, "
                + KEY_CHAT_DIRECTION + " TEXT, "
    			+ KEY_CHAT_MESSAGE + " TEXT, "
                + KEY_CHAT_DATE_TIME + " TEXT "+ ")");

    }
    
    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older tables if they exist
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ORDERS);
        // Both tables are dropped before onCreate runs, because onCreate uses plain CREATE TABLE,
        // which fails if either table still exists.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT);
        
        // Recreate tables
        onCreate(db);
    }
    
    /**
     * Deletes the database file by name through the Context, removing both tables and all their
     * rows in one step.
     */
    protected void deleteDB(Context ctx){
    	ctx.deleteDatabase(DATABASE_NAME);
    }
    


	/**
	 * With a null cursor factory, SQLite uses its default cursor; the name picks the file, and the
	 * version decides whether onCreate or onUpgrade runs when it is opened.
	 */
	public Database(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}
    
    
    /*
     * CRUD OPERATIONS
     */
    
    void addOrder(Order order) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ORDER_ID, order.getOrder_id());
        values.put(KEY_SHIPPER, order.getShipper_name());
        values.put(KEY_SHIPPER_ADDRESS, order.getShipper_address());
        values.put(KEY_RECEIVER, order.getReceiver_name());
        values.put(KEY_RECEIVER_ADDRESS, order.getReceiver_address());
        values.put(KEY_PICKUP_DATE, order.getPickup_date());
        values.put(KEY_PICKUP_TIME, order.getPickup_time());
        values.put(KEY_SERVICE, order.getService());
        values.put(KEY_DATE_TIME, order.getDateTime());
        values.put(KEY_FOREIGN_ID, order.getForeignId());
        values.put(KEY_STATUS, order.getStatus());
        values.put(KEY_FOREIGN_STATUS, order.getForeignStatus());
        values.put(KEY_DRIVER_ID, order.getDriver_uid());
        // The id is left to AUTOINCREMENT and sorting_order is not put, so that column starts as
        // NULL for every inserted order.
        values.put(KEY_IS_SORTED, order.getIs_sorted());
        // Inserting Row
        db.insert(TABLE_ORDERS, null, values);
        // Closing ends this call's handle; the next CRUD call opens a new one.
        db.close(); 
    }
    
    /**
     * Returns the first row whose order_id matches as an Order, or null when none matches. The
     * projection stops at foreign_status, so driver_uid, sorting_order and is_sorted are not read.
     * Integer columns are fetched as strings and parsed, so a stored 42 comes back as "42" and
     * becomes 42.
     */
    Order getOrderByOrderId (int order_id){
        SQLiteDatabase db = this.getReadableDatabase();
        Order order = null;
        Cursor cursor = db.query(TABLE_ORDERS, new String[] { KEY_ID,
                KEY_ORDER_ID, KEY_SHIPPER, KEY_SHIPPER_ADDRESS, KEY_RECEIVER, KEY_RECEIVER_ADDRESS, KEY_PICKUP_DATE, KEY_PICKUP_TIME, KEY_SERVICE, KEY_DATE_TIME, KEY_FOREIGN_ID, KEY_STATUS, KEY_FOREIGN_STATUS}, KEY_ORDER_ID + "=?",
                new String[] { String.valueOf(order_id) }, null, null, null, null);
        // moveToFirst returns false on an empty result, which leaves order as null for the caller.
        if (cursor != null && cursor.moveToFirst()){
      	order = new Order(Integer.parseInt(cursor.getString(0)),
      			Integer.parseInt(cursor.getString(1)),
      			cursor.getString(2), 
      			cursor.getString(3),
      			cursor.getString(4),
      			cursor.getString(5),
      			cursor.getString(6),
      			cursor.getString(7),
      			cursor.getString(8),
      			cursor.getString(9),
      			Integer.parseInt(cursor.getString(10)),
      			Integer.parseInt(cursor.getString(11)),
      			Integer.parseInt(cursor.getString(12)));
        }
        cursor.close();
        db.close();
        return order;	
    }
    
    /**
     * Uses the same projection and mapping as getOrderByOrderId but matches on the table's own id
     * column instead of order_id.
     */
    Order getOrderById (int id){
        SQLiteDatabase db = this.getReadableDatabase();
        Order order = null;
        Cursor cursor = db.query(TABLE_ORDERS, new String[] { KEY_ID,
                KEY_ORDER_ID, KEY_SHIPPER, KEY_SHIPPER_ADDRESS, KEY_RECEIVER, KEY_RECEIVER_ADDRESS, KEY_PICKUP_DATE, KEY_PICKUP_TIME, KEY_SERVICE, KEY_DATE_TIME, KEY_FOREIGN_ID, KEY_STATUS, KEY_FOREIGN_STATUS}, KEY_ID + "=?",
                new String[] { String.valueOf(id) }, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();
        order = new Order(Integer.parseInt(cursor.getString(0)),
    			Integer.parseInt(cursor.getString(1)),
    			cursor.getString(2), 
    			cursor.getString(3),
    			cursor.getString(4),
    			cursor.getString(5),
    			cursor.getString(6),
    			cursor.getString(7),
    			cursor.getString(8),
    			cursor.getString(9),
    			Integer.parseInt(cursor.getString(10)),
    			Integer.parseInt(cursor.getString(11)),
    			Integer.parseInt(cursor.getString(12)));
        cursor.close();
    	db.close();
        return order;

    }
    

	/**
	 * Returns one driver's orders in one status, sorted by sorting_order, then pickup date, then
	 * pickup time. The two ints are spliced into the SQL as quoted literals. The INTEGER affinity
	 * of those columns makes '3' compare equal to a stored 3. SELECT * returns the columns in
	 * onCreate order, so indexes 13 and 14 (driver_uid and sorting_order) are skipped here.
	 */
	public List<Order> getAllOrders(int driverUid, int status) {
    	List<Order> orderList = new ArrayList<Order>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_ORDERS +" WHERE "+KEY_DRIVER_ID+"='"+driverUid+"' AND "+KEY_STATUS+"='"+status+"' ORDER BY "+KEY_SORTING_ORDER+","+KEY_PICKUP_DATE+","+KEY_PICKUP_TIME;
        
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            // The loop only runs after moveToFirst has succeeded, so an empty result returns an
            // empty list rather than null.
            do {
            	Order order = new Order();
                order.setId(Integer.parseInt(cursor.getString(0)));
                order.setOrder_id(Integer.parseInt(cursor.getString(1)));
                order.setShipper_name(cursor.getString(2));
                order.setShipper_address(cursor.getString(3));
                order.setReceiver_name(cursor.getString(4));
                order.setReceiver_address(cursor.getString(5));
                order.setPickup_date(cursor.getString(6));
                order.setPickup_time(cursor.getString(7));
                order.setService(cursor.getString(8));
                order.setDateTime(cursor.getString(9));
                order.setForeignId(Integer.parseInt(cursor.getString(10)));
                order.setStatus(Integer.parseInt(cursor.getString(11)));
                order.setForeignStatus(Integer.parseInt(cursor.getString(12)));
                // Index 15 is is_sorted, the last column created in onCreate.
                order.setIs_sorted(Integer.parseInt(cursor.getString(15)));
                // Adding to list
                orderList.add(order);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return orderList;
    }

    /**
     * Removes every order row, but the AUTOINCREMENT counter is kept, so later inserts continue
     * numbering after the largest id already used.
     */
    public void deleteAllOrders() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_ORDERS, null, null);
        db.close();
    }
    
    
    /**
     * order_id is not a unique column, so every row carrying this value is deleted together.
     */
    public void deleteOrder(int order_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_ORDERS, KEY_ORDER_ID + " = ?",
                new String[] { String.valueOf(order_id) });
        db.close();
    }
    
    /**
     * Deletes at most one row, because id is the primary key.
     */
    public void deleteOrderById(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_ORDERS, KEY_ID + " = ?",
                new String[] { String.valueOf(id) });
        db.close();
    }
    

    /**
     * Counts rows by loading every id and taking the cursor's row count.
     */
    public int getOrdersCount() {
        String countQuery = "SELECT  " +KEY_ID+ " FROM " + TABLE_ORDERS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
        
    }
    
    /**
     * Sets status on every row with this order_id and returns how many rows changed, which is 0
     * when none match.
     */
    public int updateOrderStatus(int order_id,int status) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_STATUS, status);
        int i = db.update(TABLE_ORDERS, values, KEY_ORDER_ID + " = ?",
                new String[] { String.valueOf(order_id) });
        db.close();
        return i;
    }
    
    /**
     * Writes the value getAllOrders sorts by first, and returns the changed-row count the same way
     * updateOrderStatus does.
     */
    public int updateOrderSortingOrder(int order_id,int sorting_order) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_SORTING_ORDER, sorting_order);
        int i = db.update(TABLE_ORDERS, values, KEY_ORDER_ID + " = ?",
                new String[] { String.valueOf(order_id) });
        db.close();
        return i;
    }
    
    
    /**
     * Returns the date_time of the row with the largest id, the most recently inserted order, or
     * an empty string when the table has no rows. The limit of 1 fetches only that row.
     */
    public String getRecentOrderTimeStamp(){
    	String recentTs = "";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(TABLE_ORDERS, new String[] {KEY_DATE_TIME}, null, null, null, null, KEY_ID+" DESC", "1");
        if(cursor.getCount()>0){
        	cursor.moveToFirst();
        	recentTs = cursor.getString(0);
        }
        cursor.close();
        db.close();
        return recentTs;
    }
    
    /**
     * Inserts one chat row with an AUTOINCREMENT id, so id order follows insert order;
     * getAllChatMessages and getLastChatMessage rely on this.
     */
    void addChatMessage(ChatMessage msg) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_CHAT_DRIVER_ID, msg.getDriverUid());
        values.put(KEY_CHAT_DIRECTION, msg.getDirection());
        values.put(KEY_CHAT_MESSAGE, msg.getMessage());
        values.put(KEY_CHAT_DATE_TIME, msg.getDateTime());
        // Inserting Row
        db.insert(TABLE_CHAT, null, values);
        db.close(); 
    }
    
    /**
     * Deletes the chat row with this id, if there is one.
     */
    public void deleteChatMessage(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_CHAT, KEY_CHAT_ID + " = ?",
                new String[] { String.valueOf(id) });
        db.close();
    }

	/**
	 * Lists one driver's messages oldest first, since ids grow with each insert. Columns are read
	 * by position: 0 id, 1 driver_uid, 2 direction, 3 message, 4 date_time.
	 */
	public List<ChatMessage> getAllChatMessages(int driverUid) {
    	List<ChatMessage> chatList = new ArrayList<ChatMessage>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_CHAT +" WHERE "+KEY_CHAT_DRIVER_ID+"='"+driverUid+"' ORDER BY "+KEY_CHAT_ID;
        
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
            	ChatMessage msg = new ChatMessage();
            	msg.setId(Integer.parseInt(cursor.getString(0)));
            	msg.setDriverUid(Integer.parseInt(cursor.getString(1)));
            	msg.setDirection(cursor.getString(2));
            	msg.setMessage(cursor.getString(3));
            	msg.setDateTime(cursor.getString(4));
                // Adding to list
            	chatList.add(msg);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return chatList;
    }

	/**
	 * Clears the chat table for every driver at once.
	 */
	public void deleteAllChatMessages() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_CHAT, null, null);
        db.close();
		
	}
	
	/**
	 * Returns the newest message across all drivers, chosen as the row with the highest id.
	 */
	ChatMessage getLastChatMessage(){
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT  * FROM " + TABLE_CHAT + " ORDER BY "
                + KEY_CHAT_ID + " DESC LIMIT 1", null);
        if (cursor != null)
            cursor.moveToFirst();
        
    	ChatMessage msg = new ChatMessage();
    	msg.setId(Integer.parseInt(cursor.getString(0)));
    	msg.setDriverUid(Integer.parseInt(cursor.getString(1)));
    	msg.setDirection(cursor.getString(2));
    	msg.setMessage(cursor.getString(3));
    	msg.setDateTime(cursor.getString(4));
        cursor.close();
	 	db.close();
	    return msg;
	}
    
    
  
}
