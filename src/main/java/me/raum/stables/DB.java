/*
 * Keeps one shared JDBC connection and one shared result set for the plugin, opening MySQL or
 * SQLite according to the plugin config. OpenDatabase opens the connection and, on the first open
 * of a run, creates tables, adds missing columns through AddCol and copies rows from the old
 * stable table into stables. writeDB and writeDBPrep run updates, while queryDB hands back the
 * shared result set, which callers read directly or through getResultString. Because rs is shared,
 * each queryDB or AddCol call closes the previous result set, so a caller must finish one result
 * before issuing the next query.
 */
package me.raum.stables;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.bukkit.Bukkit;

public class DB {
    /**
     * The latest result set from queryDB or AddCol; the next such call or CloseDatabase closes it.
     */
    public static ResultSet rs;
    /**
     * Opened lazily by the methods below when null or closed; queryDB closes it after any query
     * error, so the following call reopens it.
     */
    public static Connection conn;

    /**
     * Runs one parameterised update in its own transaction. Parameters bind in order and must be
     * String, Long, Double, Integer or Boolean; a null binds as SQL NULL.
     */
    public static void writeDBPrep(String query, Object... obj) {
        PreparedStatement update = null;
        try{
            if (conn == null || conn.isClosed()) {
                OpenDatabase();
            }

            // Auto-commit is turned off so the update is committed explicitly below and then
            // restored for the plain writeDB calls, on every path.
            conn.setAutoCommit(false);

            update = conn.prepareStatement(query);

            // JDBC parameter indices start at 1, so the first vararg binds to the first
            // placeholder.
            int num = 1;
            for(Object o: obj){
                if(o == null){
                    update.setNull(num, Types.NULL);
                }else if(o instanceof String){
                    update.setString(num, (String)o);
                }else if(o instanceof Long){
                    update.setLong(num, (Long)o);
                }else if(o instanceof Double){
                    update.setDouble(num, (Double)o);
                }else if(o instanceof Integer){
                    update.setInt(num, (Integer)o);
                }else if(o instanceof Boolean){
                    // Booleans are stored as integers, so true binds as 1 and false as 0.
                    update.setInt(num, ((boolean)o ? 1 : 0));
                }else{
                    // An unsupported type such as a Float stops the whole update before it runs;
                    // closing the statement discards the earlier bindings and auto-commit is put
                    // back on.
                    Util.error("Write Prep: Unknown type of object: " + o.toString());	
                    update.close();
                    conn.setAutoCommit(true);
                    return;
                }
                num++;
            }
    
            // The update is abandoned with an SQLException after 10 seconds, which leads to the
            // rollback path below.
            update.setQueryTimeout(10);
            update.executeUpdate();
            conn.commit();
            conn.setAutoCommit(true);
            update.close();			
            
            Util.debug("WriteDBPrep Done: " + query);
        }catch(SQLException e){
            Util.error("writeDBPrep error: "+ query);
            if(update != null){
                Util.error(update.toString());
            }
            e.printStackTrace();
            try{
                if(update != null){
                    update.close();
                }
                // Rolling back drops the uncommitted update so the connection is clean before
                // auto-commit is switched back on.
                conn.rollback();
                conn.setAutoCommit(true);
            }catch(SQLException e2){
                Util.error("writeDBPrep rollback error");
            }
        }
    }

    /**
     * Advances the shared rs by one row and returns column num (1-based) of that row, so two calls
     * read two rows, not two columns of one row. It expects rs to come from an earlier queryDB,
     * and it returns null both when rows run out and on an SQL error.
     */
    public static String getResultString(int num){
        try{
            if(rs.next()){
                return rs.getString(num);
            }else{
                return null;
            }
        }catch (SQLException e){
            Util.debug("SQL Error");
        }
        return null;
    }

	/**
	 * Runs one statement under whatever auto-commit mode the connection is in, reopening it if it
	 * is null or closed. Once Stables.setup is true, failures are not logged at all. OpenDatabase
	 * sets that flag before it issues its schema statements.
	 */
	public static void writeDB(String query){
        try{
            if (conn == null || conn.isClosed()) {
                Util.info("Database closed - attempting to reopen!");
                OpenDatabase();
            }
            
            try(Statement statement = conn.createStatement()){
                statement.setQueryTimeout(10);
                statement.executeUpdate(query);
            }
        }catch(SQLException e){
            if( Stables.setup  == false){
                Util.error("writeDB error");
            }
        }
	}

    /**
     * Builds the URL from config and opens conn, then runs the schema setup and migration only if
     * Stables.setup is still false.
     */
    public static void OpenDatabase(){
        String url = "";
        if(Stables.plugin.getConfig().getBoolean("MySQL.useMySQL")){
             String user = Stables.plugin.getConfig().getString("MySQL.user");
             String pass = Stables.plugin.getConfig().getString("MySQL.password");
             String host = Stables.plugin.getConfig().getString("MySQL.host");
             String db = Stables.plugin.getConfig().getString("MySQL.database");  
             String port = Stables.plugin.getConfig().getString("MySQL.port");      
             
             if(port.equals("0")){
            	 	url = "jdbc:mysql://"+host+"/"+db;
             }else{
            	 	url = "jdbc:mysql://"+host+":"+port+"/"+db;
            }
             
             try {        
                conn = DriverManager.getConnection(url, user, pass);
                Util.info("Stables loading with MySQL.");
             }catch(SQLException e){
                Util.error("Unable to open database with MySQL - Check your database information.");
                Util.debug( ""+e.getStackTrace());
                // With no connection the schema work is left for the next successful open.
                return;
             }
        }else{
        		try {
        			// Loads the SQLite JDBC driver class; if it is absent the plugin disables
        			// itself and no connection is made.
        			Class.forName("org.sqlite.JDBC");
        		}catch (ClassNotFoundException e1) {
        			Util.error("Unable to load SqlDrivers - Please check your setup and reload Stables.");
        			Util.debug(""+ e1.getStackTrace());
                Bukkit.getServer().getPluginManager().disablePlugin(Stables.plugin);
                return;
        		}
             // The SQLite database is the file stables.db inside the plugin's data folder.
             url = "jdbc:sqlite:" + new File(Stables.plugin.getDataFolder(), "stables.db");          
             try{
                conn = DriverManager.getConnection(url); 
                Util.info("Stables loading with SQLite.");
             }catch(SQLException e){
                Util.error("Unable to open database with SQLite");
                Util.debug(""+e.getStackTrace());
                return;
             } 
        }
        
        // Schema work runs once per run; a reopen after queryDB closed the connection returns
        // here.
        if (Stables.setup == true){
        		return;
        }
        
        Stables.setup = true;   
        
        // Table names take the MySQL.prefix config value as a prefix even when SQLite is used.
        writeDB("CREATE TABLE IF NOT EXISTS " + Stables.plugin.getConfig().getString("MySQL.prefix") + "horses ( id double PRIMARY KEY, uid text, owner text, tamed long, named text, x double, y double, z double, world text, etype text ) ");        
        writeDB("CREATE TABLE IF NOT EXISTS " + Stables.plugin.getConfig().getString("MySQL.prefix") + "riders ( id double PRIMARY KEY, uid text, name text, owner text, horse_id integer ) ");        
        writeDB("CREATE TABLE IF NOT EXISTS " + Stables.plugin.getConfig().getString("MySQL.prefix") + "stable ( id double PRIMARY KEY, uid text, name text, owner text, health integer, type integer, chested boolean, bred boolean, variant integer, temper integer, tamed boolean, saddled boolean, armoritem integer, age integer)");
        writeDB("CREATE TABLE IF NOT EXISTS " + Stables.plugin.getConfig().getString("MySQL.prefix") + "auction ( id double PRIMARY KEY, bid double, bidder text, end long, type integer, var integer, sold_to text)");
        writeDB("CREATE TABLE IF NOT EXISTS " + Stables.plugin.getConfig().getString("MySQL.prefix") + "return_bids ( id double PRIMARY KEY, bid double, bidder text)");
        // Each AddCol probes for a column and adds it only when the probe query fails, so tables
        // created by older schemas gain the newer columns.
        AddCol(Stables.plugin.getConfig().getString("MySQL.prefix") + "riders", "horse_id", "integer");
        AddCol(Stables.plugin.getConfig().getString("MySQL.prefix") + "stable", "name", "text");
        AddCol(Stables.plugin.getConfig().getString("MySQL.prefix") + "stable", "owner", "text");
        AddCol(Stables.plugin.getConfig().getString("MySQL.prefix") + "stable", "str", "double");
        AddCol(Stables.plugin.getConfig().getString("MySQL.prefix") + "horses", "world", "text");	
        AddCol(Stables.plugin.getConfig().getString("MySQL.prefix") + "horses", "etype", "text");	
        AddCol(Stables.plugin.getConfig().getString("MySQL.prefix") + "horses", "owneruuid", "text");	
        AddCol(Stables.plugin.getConfig().getString("MySQL.prefix") + "stable", "owneruuid", "text");
        AddCol(Stables.plugin.getConfig().getString("MySQL.prefix") + "riders", "owneruuid", "text");	
        AddCol(Stables.plugin.getConfig().getString("MySQL.prefix") + "riders", "rideruuid", "text");	
        writeDB("DROP TABLE IF EXISTS " + Stables.plugin.getConfig().getString("MySQL.prefix") + "owners;");
        // These MySQL-only statements make the id columns auto-increment and change the tamed
        // column type.
        if(Stables.plugin.getConfig().getBoolean("MySQL.useMySQL")){
        		writeDB("ALTER TABLE " + Stables.plugin.getConfig().getString("MySQL.prefix") + "horses  CHANGE  `id`  `id` DOUBLE NOT NULL AUTO_INCREMENT");        
            writeDB("ALTER TABLE " + Stables.plugin.getConfig().getString("MySQL.prefix") + "riders  CHANGE  `id`  `id` DOUBLE NOT NULL AUTO_INCREMENT");   
            writeDB("ALTER TABLE " + Stables.plugin.getConfig().getString("MySQL.prefix") + "stable  CHANGE  `id`  `id` DOUBLE NOT NULL AUTO_INCREMENT");
        		writeDB("ALTER TABLE " + Stables.plugin.getConfig().getString("MySQL.prefix") + "horses  CHANGE  `tamed`  `tamed` LONG");
        }
        
        // This table is named with Stables.dbprefix rather than the MySQL.prefix config value.
        writeDB("CREATE TABLE IF NOT EXISTS " + Stables.dbprefix + "uuid ( uuid varchar(40) PRIMARY KEY, who text) ");
        
        // Records configVersion 1 in the config and writes the config file.
        Stables.plugin.getConfig().set("configVersion", 1);
        Stables.plugin.saveConfig();
        
        Util.debug("Checking 1.11 tables");
        
        boolean exists = false;
        // The keyword differs by engine: MySQL takes AUTO_INCREMENT, SQLite takes AUTOINCREMENT.
        String increment = "AUTO_INCREMENT";
        if(Stables.plugin.getConfig().getBoolean("MySQL.useMySQL") == false){
        		increment = "AUTOINCREMENT";
        }
        
        // A metadata error is treated the same as a missing table, so the create-and-copy step
        // runs.
        try{
        		exists = tableExist(conn, Stables.dbprefix+"stables");
        }catch (SQLException e){
        		exists = false;
        }
        
        if(!exists){    			
        		Util.info("Updating database for MC 1.11 - This may take a few moments.");
			writeDB("CREATE TABLE IF NOT EXISTS " + Stables.plugin.getConfig().getString("MySQL.prefix") + "stables ( id integer PRIMARY KEY " + increment + ", uid text, name text, owner text, owneruuid text, health integer, etype text, style text, chested boolean, bred boolean, color text, tamed boolean, saddled boolean, armoritem integer, str double)");                
			Util.info("New table created. Copying old table values..."); 
	        try{
	        		// Reads every row of the old stable table through the shared rs. writeDBPrep
	        		// does not touch rs, so the loop's cursor stays valid while rows are inserted.
	        		rs = queryDB("SELECT * FROM "+Stables.plugin.getConfig().getString("MySQL.prefix")+"stable");
	        		while(rs.next()){ 
	        			
	        			String uid = rs.getString("uid");
	        			String name = rs.getString("name");
	        			String owner = rs.getString("owner");
	        			String owneruuid = rs.getString("owneruuid");
	        			int health = rs.getInt("health");
	        			int type = rs.getInt("type");
	        			
	        			String typeString = "";
	        			boolean chest = rs.getBoolean("chested");
	        			boolean bred = rs.getBoolean("bred");
	        			int variant = rs.getInt("variant");
	        			boolean tamed = rs.getBoolean("tamed");
	        			boolean saddle = rs.getBoolean("saddled");
	        			int armor = rs.getInt("armoritem");
	        			double str = rs.getDouble("str");
	        			
	        			String color = "";
	        			String style = "NONE";
	        			// The old numeric type becomes an entity type name: 0 gives HORSE and 4
	        			// gives ZOMBIE_HORSE. Any value outside 0 to 4 leaves an empty string.
	        			if(type == 0){
	        				typeString = "HORSE";
	        			}
	        			if(type == 1){
	        				typeString = "DONKEY";
	        			}
	        			if(type == 2){
	        				typeString = "MULE";
	        			}
	        			if(type == 3){
	        				typeString = "SKELETON_HORSE";
	        			}
	        			if(type == 4){
	        				typeString = "ZOMBIE_HORSE";
	        			}
	        			
	        			// The variant name is uppercased and split on a hyphen, so a name of the
	        			// form white-blaze gives color WHITE and style BLAZE. A name without a
	        			// hyphen keeps style NONE.
	        			String[] vari = HorseModifier.HorseVariant.fromId(variant).getName().toUpperCase().split("-");	

	        			color = vari[0];
	        			if(vari.length == 2){
	        				style = vari[1];
	        			}
	        					        			
	        			String query = "INSERT INTO " + Stables.dbprefix + "stables"+
	                 			" (name, owner, uid,health,etype,chested,bred,color,style,tamed,saddled,armoritem, str, owneruuid)"+
	                 			" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	        			
	        			Util.debug(query);
	        			// Arguments must follow the column order of the INSERT above; chest, bred,
	        			// tamed and saddle bind as 1 or 0.
	        			writeDBPrep(query, name, owner, uid, health, typeString, chest, bred, color, style, tamed, saddle, armor, str, owneruuid);
	        			
	        		}	
	        		// Closing rs here also closes its statement, because queryDB set
	        		// closeOnCompletion.
	        		rs.close();
	        }catch(SQLException SQLe){ 
            	SQLe.printStackTrace(); 
            	Util.debug("There was a critical error converting the database!");
	        }
        }
        
        // After the 1.11 block, which creates the stables table on a first start.
        AddCol(Stables.plugin.getConfig().getString("MySQL.prefix") + "stables", "age", "integer");	
        
        Util.info("Database up to date!");
        
        // Saves the config a second time after the migration and column checks.
        Stables.plugin.saveConfig();
    }

	/**
	 * Closes the previous shared result set first, so any result set returned earlier becomes
	 * unusable. On an SQL error it closes both rs and conn and returns null, so callers must check
	 * for null. The next call then reopens the connection.
	 */
	public static ResultSet queryDB(String query){
       try {
         if (rs != null) {
            rs.close();
         }
         
         if(conn == null || conn.isClosed() ){
         	Util.debug("Opening database ...");
            OpenDatabase();
         }
          
         Util.debug("Query: " + query);
         Util.debug("DB closed: " + conn.isClosed());
         
         Statement statement = conn.createStatement();
         statement.setQueryTimeout(30);  // set timeout to 30 sec.
         // Closing the result set then closes its statement too.
         statement.closeOnCompletion();

         rs = statement.executeQuery(query);
                
      }catch(SQLException e){
         if(rs != null){
            try {
               rs.close();
            }catch(SQLException e1){
            	Util.error("queryDB error, ResultSet");
            }       
         }
         if(conn != null){
             try {
                conn.close();
             }catch(SQLException e2){
            		Util.error("queryDB error, Connection");
             }   
         }  
         return null;
      }       
      return rs;
    }
    
	/**
	 * Closes rs and then conn; rs is closed only when conn is non-null. The fields are not
	 * cleared, so the lazy checks elsewhere see a closed connection rather than null.
	 */
	public static void CloseDatabase(){
		   try {
		         if(conn != null) {
		        	 	if(rs != null){
		        	 		rs.close();
		        	 	}
		            	conn.close();
		         }
		      }catch(SQLException e){
		    	  Util.error("closeDatabase() error.");
		      } 
		}
	
    /**
     * Treats any SQLException from the probe as a missing column. For example,
     * AddCol("pre_stable", "str", "double") on a table without str runs "ALTER TABLE pre_stable
     * ADD COLUMN str double" through writeDB. A successful probe leaves its result in the shared
     * rs.
     */
    public static void AddCol(String table, String col, String type){
        try{
            if(rs != null)
	         {
	            rs.close();
	         }
	         // Only a null connection is reopened here, unlike the isClosed checks in the other
	         // methods.
	         if(conn == null){
	        	 	Util.debug("DB.queryDB: Database not open");
	            OpenDatabase();
	         }
	          
	         Statement statement = conn.createStatement();
	         statement.setQueryTimeout(30);  // set timeout to 30 sec.
	         statement.closeOnCompletion();
   	    	    rs = statement.executeQuery("SELECT COUNT("+col+") FROM " + table);
       }catch(SQLException e){
           // the column is missing, so the probe query failed
           writeDB( "ALTER TABLE " + table+ " ADD COLUMN " + col + " "+ type);
           Util.debug("Adding colum to table ....");
       }
    }

    /**
     * Looks the name up through JDBC metadata, where the name acts as a LIKE-style pattern in
     * which underscore matches any single character. The exact, case-sensitive equals check keeps
     * only the table with exactly this name.
     */
    public static boolean tableExist(Connection conn, String tableName) throws SQLException {
        boolean tExists = false;
        try (ResultSet rs = conn.getMetaData().getTables(null, null, tableName, null)) {
          // Stops scanning at the first exact match.
          while (rs.next()) { 
            String tName = rs.getString("TABLE_NAME");
            if (tName != null && tName.equals(tableName)) {
              tExists = true;
              break;
            }
          }
        }
        return tExists;
    }
}
