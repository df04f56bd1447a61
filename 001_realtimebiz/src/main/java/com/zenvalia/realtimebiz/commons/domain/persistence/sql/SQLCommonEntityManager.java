/*
 * Loads applications, their user groups, segments and application types, the perspectives, the
 * user groups and the event-type trees from SQL tables into static caches that every instance
 * shares. It then serves lookups, user and session reads, event searches and some admin updates
 * from those caches and from the database. Construction and update() rebuild the caches under the
 * write lock in a fixed order: init, then the event-type tree, then the per-type common event
 * tables; lookups take the read lock. An event search turns SearchParams into one sub-query per
 * application and event table, joins them with UNION ALL, counts the rows and hands the open
 * result set to a leased search for paging. Subclasses supply the query builder, the current-date
 * SQL and whether tbapp has a priority column.
 */
package com.zenvalia.realtimebiz.commons.domain.persistence.sql;

import com.zenvalia.kiron.KironClock;
import com.zenvalia.logging.VLogger;
import com.zenvalia.realtimebiz.RtbUtils;
import com.zenvalia.realtimebiz.Translator;
import com.zenvalia.realtimebiz.admin.AdminServer;
import com.zenvalia.realtimebiz.bousers.AuthenticationWrapper;
import com.zenvalia.realtimebiz.commons.ApplicationProperties;
import com.zenvalia.realtimebiz.commons.Constants;
import com.zenvalia.realtimebiz.commons.domain.Application;
import com.zenvalia.realtimebiz.commons.domain.ApplicationGroup;
import com.zenvalia.realtimebiz.commons.domain.ApplicationType;
import com.zenvalia.realtimebiz.commons.domain.EventLeasedSearch;
import com.zenvalia.realtimebiz.commons.domain.EventSearchResult;
import com.zenvalia.realtimebiz.commons.domain.EventType;
import com.zenvalia.realtimebiz.commons.domain.EventValue;
import com.zenvalia.realtimebiz.commons.domain.LeasedSearchManager;
import com.zenvalia.realtimebiz.commons.domain.Perspective;
import com.zenvalia.realtimebiz.commons.domain.RTBSkin;
import com.zenvalia.realtimebiz.commons.domain.SearchParams;
import com.zenvalia.realtimebiz.commons.domain.SearchResult;
import com.zenvalia.realtimebiz.commons.domain.User;
import com.zenvalia.realtimebiz.commons.domain.UserGroup;
import com.zenvalia.realtimebiz.commons.domain.UserSession;
import com.zenvalia.realtimebiz.commons.domain.persistence.CommonEntityManager;
import com.zenvalia.realtimebiz.commons.domain.persistence.factory.CommonEntityManagerFactory;
import com.zenvalia.realtimebiz.commons.domain.persistence.sql.factory.ConnectorFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.Lock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.ReentrantReadWriteLock;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All caches live in static fields. Building a second instance reloads the same shared caches
 * rather than creating separate ones.
 */
public abstract class SQLCommonEntityManager implements CommonEntityManager {

	final static VLogger logger = VLogger.getVLogger(SQLCommonEntityManager.class);

	/**
	 * Every loaded application in query order, which is priority order when checkPriorityColumn()
	 * is true. getApplication(int) scans this list linearly.
	 */
	private static ArrayList applications = new ArrayList();
	/**
	 * Application name to Application. getApplication(String) checks it before going to the
	 * database, and loadEventTypeStrucure walks its values to build each application's event
	 * types.
	 */
	static Hashtable applicationsByName = new Hashtable();
	/**
	 * Application type name to an ArrayList of the applications of that type. Each key also
	 * produced one perspective in init and one all-applications event table in
	 * loadCommonEventsApplications.
	 */
	static Hashtable applicationsByType = new Hashtable();
	/**
	 * One applicationType perspective per distinct type name, in the order the types were first
	 * met, followed by the fixed singular perspectives added at the end of init.
	 */
	static ArrayList perspectives = new ArrayList();
	/**
	 * Keys are application names, or all-applications names made by
	 * Application.createAllApplicationsType. Each value is a Hashtable from the lower-cased event
	 * name to its EventType, which is why getEventType lower-cases its argument.
	 */
	static Hashtable eventTypes = new Hashtable();
	/**
	 * UserGroup objects read from tbusergroup. updateUserGroup and removeUserGroup edit this list
	 * in place after their database transaction commits.
	 */
	protected static ArrayList groups = new ArrayList();

	//Keyed by event type id
	private static Hashtable eventTypesById = new Hashtable();

	/**
	 * One static lock guards every static cache. Holders of the write lock re-enter it through
	 * init and, in loadCommonEventsApplications, take the read lock through getEventTypes, which
	 * the reentrant lock allows.
	 */
	protected static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	protected static final Lock readLock = lock.readLock();
	protected static final Lock writeLock = lock.writeLock();

	// SimpleDateFormat is not thread-safe: one per thread
	protected ThreadLocal<SimpleDateFormat> dateFormatter = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat initialValue() {
			// The same pattern parses date strings read back from the database in
			// getLastOpenSession and getEvent, and formats the resolved search dates in
			// eventSearch. Both sides rely on this one layout.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
	};

	/**
	 * A field must start with a letter or underscore, followed by letters, digits, underscores or
	 * dots. For example "e12.amount" passes, while "amount desc" fails on the space.
	 */
	private static final Pattern SORT_FIELD_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");

	/**
	 * The three steps run in this order because loadEventTypeStrucure reads applicationsByName,
	 * which init fills. loadCommonEventsApplications then needs both applicationsByType and the
	 * per-application event tables.
	 */
	protected SQLCommonEntityManager() {
		writeLock.lock();
		try{
			init();
			loadEventTypeStrucure();
			loadCommonEventsApplications();
		}finally{
			writeLock.unlock();
		}
	}

	/**
	 * Returns a builder rooted at the given table text. eventSearch also passes a parenthesised
	 * union with an alias as the table.
	 */
	protected abstract QueryBuilder getQueryBuilder(String mainTable);
	/**
	 * When true, init orders tbapp rows by the escaped priority column ascending; otherwise rows
	 * come in whatever order the database returns.
	 */
	protected abstract boolean checkPriorityColumn();

	/**
	 * Rebuilds the application, perspective and user-group caches from scratch, and empties the
	 * event-type caches so the following loaders can refill them. A SQLException is logged and
	 * leaves the caches with whatever was loaded before it.
	 */
	protected void init() {

		writeLock.lock();
		Connection connection = null;
		Statement statement = null;

		try {

			// New collections replace the old ones, so a rerun through update() starts empty
			// instead of adding duplicates. Any caller still holding an earlier collection keeps
			// its old contents.
			applications = new ArrayList();
			applicationsByName = new Hashtable();
			applicationsByType= new Hashtable();
			perspectives = new ArrayList();
			eventTypes = new Hashtable();
			eventTypesById = new Hashtable();
			groups = new ArrayList();

			connection = ConnectorFactory.getConnection();

			//Get applications
			statement = connection.createStatement();

			ResultSet resultSet;

			if(checkPriorityColumn()){
				resultSet = statement.executeQuery("select * from tbapp order by "
											+ EventType.escapeAttribute("priority")
											+ " asc");
			}
			else{
				resultSet = statement.executeQuery("select * from tbapp");
			}
	   	// Each tbapp row becomes an Application listed both by name and in order. A second row
	   	// with the same app_name replaces the first in the name map but stays in the list.
	   	while(resultSet.next()){
		   	Application app = new Application(resultSet.getInt("app_id"),resultSet.getInt("company_id"),resultSet.getInt("apptype_id"),resultSet.getString("app_name"),resultSet.getString("app_desc"),resultSet.getBoolean("is_auth"));
					applicationsByName.put(app.getName(),app);
				  applications.add(app);
      	}

      resultSet.close();

      //Now that applications are loaded as complete as possible, retrieve it's group list
      for(int i=0;i< applications.size();i++) {
				// For each application, three lookups run on the same connection: its user groups,
				// its enabled segments, and its type name with properties. Each finished map is
				// set on the application, replacing any earlier one.
				Application app = (Application)applications.get(i);
				PreparedStatement preparedStatement = connection.prepareStatement("select ug.user_group_id, ug.group_name from tbappusergroup aug, tbusergroup ug where aug.user_group_id=ug.user_group_id and aug.app_id=?");
				preparedStatement.setInt(1,app.getId());
				resultSet = preparedStatement.executeQuery();
				Hashtable ht = new Hashtable();
				while(resultSet.next()){
					ApplicationGroup group = new ApplicationGroup(resultSet.getInt("user_group_id"), resultSet.getString("group_name"));
					// Groups are keyed by group name, so two groups with the same name leave only
					// the last one read. Segments below follow the same rule.
					ht.put(group.getName(),group);
				}
				app.setGroups(ht);
				resultSet.close();
				preparedStatement.close();
				//Get segments list
				preparedStatement = connection.prepareStatement("select sg.segment_id, sg.segment_name from tbappsegment asg, tbsegment sg where asg.segment_id=sg.segment_id and sg.segment_enabled=1 and asg.app_id=?");
				preparedStatement.setInt(1,app.getId());
				resultSet = preparedStatement.executeQuery();
				Hashtable segments = new Hashtable();
				while(resultSet.next()){
					ApplicationGroup group = new ApplicationGroup(resultSet.getInt("segment_id"), resultSet.getString("segment_name"));
					segments.put(group.getName(),group);
				}
				app.setSegments(segments);
				resultSet.close();
				preparedStatement.close();
				//Retrieve application properties and apptype name
				boolean hasProps = false;
				// The inner join only returns rows when the type has at least one property, so
				// hasProps tells apart a type with properties from one with none.
				preparedStatement = connection.prepareStatement("select apptype, property, property_value from tbapptype tat, tbapptype_properties tap where tat.apptype_id=tap.apptype_id and tat.apptype_id=?");
				preparedStatement.setInt(1,app.getApplicationTypeId());
				resultSet = preparedStatement.executeQuery();
				Properties applicationProperties = new Properties();
				String appTypeName = "";
				String property = null, value = null;
				while(resultSet.next()){
					if (!hasProps) hasProps = true;
					// Every row repeats the same apptype, so appTypeName ends up as the type name,
					// while each property row adds or overwrites one key.
					appTypeName = resultSet.getString("apptype");
					property = resultSet.getString("property");
					value = resultSet.getString("property_value");
					applicationProperties.setProperty(property, value);
				}
				resultSet.close();
				preparedStatement.close();
				// With no property rows the type name is read on its own. If that finds nothing
				// too, the name stays the empty string and the application is grouped under "".
				if (!hasProps) {
					preparedStatement = connection.prepareStatement("select apptype from tbapptype where apptype_id = ?");
					preparedStatement.setInt(1,app.getApplicationTypeId());
					resultSet = preparedStatement.executeQuery();
					if(resultSet.next()){
						appTypeName = resultSet.getString("apptype");
					}
					resultSet.close();
					preparedStatement.close();
				}
				// The ApplicationType is built from the application's type id, whatever name was
				// found and the possibly empty properties.
				ApplicationType applicationType = new ApplicationType(app.getApplicationTypeId(), appTypeName, applicationProperties);
				app.setApplicationType(applicationType);
				ArrayList appsByType = (ArrayList)applicationsByType.get(appTypeName);
				// The first application of a type creates that type's list and a perspective
				// coloured from the type name. Later applications of the same type only join the
				// list.
				if(appsByType == null){
					appsByType = new ArrayList();
					applicationsByType.put(appTypeName, appsByType);
					perspectives.add(new Perspective("applicationType",appTypeName,generateColour(appTypeName)));
				}
				appsByType.add(app);
		 	}
		 	// Five fixed perspectives follow the per-type ones. DataMining and Help both colour
		 	// from "analytics", so they get the same colour.
		 	perspectives.add(new Perspective("singular","Admin",generateColour("Admin")));
		 	perspectives.add(new Perspective("singular","Survey",generateColour("survey")));
		 	perspectives.add(new Perspective("singular","Publishing",generateColour("publishing")));
		 	perspectives.add(new Perspective("singular","DataMining",generateColour("analytics")));
		 	perspectives.add(new Perspective("singular","Help",generateColour("analytics")));

			//Get user groups
			resultSet = statement.executeQuery("select * from tbusergroup");

	    // Reads every user group with its associated application names. The nested queries use
	    // their own statement because resultSet stays open on the outer statement.
	    while (resultSet.next()){
		    int userGroupID = resultSet.getInt("user_group_id");
				String userGroupName = resultSet.getString("group_name");
				String description = null;
				ArrayList associatedApps = new ArrayList();
				ResultSet rs = null;
				Statement appsStatement = null;
				try{
					appsStatement = connection.createStatement();
					rs = appsStatement.executeQuery("SELECT app_name FROM tbapp, tbappusergroup "
																											+	"WHERE tbappusergroup.user_group_id = "
																						 + userGroupID + " AND tbapp.app_id = tbappusergroup.app_id");
					while(rs.next()){
						associatedApps.add(rs.getString("app_name"));
					}
					//Contingency, the description might not be present yet, if DB is not converted
					description = resultSet.getString("group_description");
				}catch(SQLException e){
					logger.info("Failed to properly load group "
																				+ userGroupName
																				+ ", contingency code running, "
																				+ "DB schema update may be necessary");
				}
				finally{
					RtbUtils.jdbcClose(null,appsStatement,rs);
				}
				// The group is added even when its inner query failed, holding whatever
				// applications were collected before the failure.
				groups.add(new UserGroup(userGroupID,userGroupName,description,associatedApps));
			}
    }catch(SQLException sqle){
    	logger.error("Error initializaing CommonEntityManager",sqle);
    }finally{
    	RtbUtils.jdbcClose(connection,statement);
			writeLock.unlock();
    }

	}

  /**
   * Derives a stable colour from a name. Even character codes add into code[0] (hue) and odd codes
   * into code[1] (saturation); code[2] is never used. For "Ab": 'A'=65 gives code[1]=65, and
   * 'b'=98 at i=1 gives code[0]=99. Then HSLtoRGB(0.387, 0.254, 0.625) yields about r=135, g=183,
   * b=150, that is 0x87B796.
   */
  private int generateColour(String name){

    int[] code = {0, 0, 0};

    for(int i=0;i<name.length();i++){
      int val = name.charAt(i);
      int bucket = val%2;
      // Each step adds the code and its position and wraps at 256, so the same letters in another
      // order usually give a different colour.
      code[bucket] = (code[bucket] + val + i)%256;
    }

    // Both components are scaled into [0,1) by dividing by 256, and the third argument is the
    // fixed lightness.
    return HSLtoRGB(code[0]/256f, code[1]/256f, 0.625f);

  }

  /**
   * Returns one colour channel, between m1 and m2, for hue position h. It first wraps h into
   * [0,1], then picks a rising ramp below 1/6, m2 up to 1/2, a falling ramp up to 2/3, and m1
   * beyond that.
   */
  private static float HUEtoRGB(float m1, float m2, float h) {

    if (h < 0) h += 1;
    if (h > 1) h -= 1;
    if (6*h < 1) return (m1+(m2-m1)*h*6);
    if (2*h < 1) return m2;
    if (3*h < 2) return (m1 + (m2 - m1) * (2f/3f - h) * 6);

    return(m1);
  }

  /**
   * Converts hue, saturation and lightness in [0,1] to a packed 0xRRGGBB int. Each channel samples
   * HUEtoRGB at the hue shifted by +1/3, 0 and -1/3.
   */
  private static int HSLtoRGB(float h, float s, float l) {

    int result = 0;

    // m2 is the upper channel bound and m1 the lower. With l=0.625, the l > 0.5 branch applies:
    // for s=0.254, m2 is about 0.720 and m1 = 1.25 - m2, about 0.530.
    float m2 = l <= 0.5 ? l * (s + 1) : l + s - l * s;
    float m1 = l * 2 - m2;

    int r = (int)(255f * HUEtoRGB(m1,m2,h + 1f/3f));
    int g = (int)(255f * HUEtoRGB(m1,m2,h             ));
    int b = (int)(255f * HUEtoRGB(m1,m2,h - 1f/3f));

    // Channels are cast to int, so 255 * 0.530 becomes 135 and not 136. They are masked to 8 bits
    // and packed as red, green, blue from high byte to low.
    result += (r & 0xff) << 16;
    result += (g & 0xff) << 8;
    result += (b & 0xff);

    return result ;
  }


	/**
	 * Builds each application's event types from tbevent_type, where rows form a tree through
	 * event_type_parent and only rows with an event_name are real event types. A SQLException
	 * stops the load for the remaining applications and is logged.
	 */
	protected void loadEventTypeStrucure(){
		Connection connection = null;
		PreparedStatement statement = null;
		try{
			connection = ConnectorFactory.getConnection();
			boolean hasOrdering = false;
			try{
				// Checks the database metadata for a NODE_ORDER column in tbevent_type under the
				// configured schema owner. If the check fails, hasOrdering stays false and every
				// order falls back to the maximum.
				ResultSet mrs = connection.getMetaData().getColumns(null,ApplicationProperties.getProperty("DB.schemaOwner"),"TBEVENT_TYPE","NODE_ORDER");
				hasOrdering = mrs.next();
				mrs.close();
			}catch(SQLException sqle){
				logger.error("trying to find event_type order column",sqle);
			}
			for(Iterator it = applicationsByName.values().iterator();it.hasNext();){
				Application application = (Application)it.next();
				// The empty table must exist before buildAndCacheEventType runs, because that
				// method casts this entry and puts into it.
				eventTypes.put(application.getName(), new Hashtable());
				statement = connection.prepareStatement("SELECT * FROM tbevent_type where app_id = ?");
				statement.setInt(1,application.getId());
				ResultSet resultSet = statement.executeQuery();
				Hashtable entries = new Hashtable();
				ArrayList leafs = new ArrayList();
				// One row of the type tree, held until every row of the application has been read
				// so that parents can be found by id.
				class EventTypeEntry{
					public int id;
					public String typeName;
					public int parent;
					public String eventName;
					public String reports;
					public int order;
				};
				while(resultSet.next()){
					EventTypeEntry entry = new EventTypeEntry();
					entry.id = resultSet.getInt("event_type_id");
					entry.typeName = resultSet.getString("event_type_name");
					entry.parent = resultSet.getInt("event_type_parent");
					entry.eventName = resultSet.getString("event_name");
					// An absent or empty reports value falls back to the three default report
					// names, which buildAndCacheEventType later splits on commas.
					entry.reports = resultSet.getString("reports")!=null && resultSet.getString("reports").length() != 0?resultSet.getString("reports"):"evolution,top,distribution";
					// A positive node_order is kept. Zero, negative or a missing column becomes
					// Integer.MAX_VALUE, so those types sort after all ordered ones in
					// getEventTypes.
					entry.order = hasOrdering && resultSet.getInt("node_order") > 0? resultSet.getInt("node_order"):Integer.MAX_VALUE;
					entries.put(new Integer(entry.id), entry);
					// Every row is indexed by id for the parent walk, but only rows with an
					// event_name become EventTypes.
					if(entry.eventName != null) leafs.add(entry);
				}
				resultSet.close();
				for(int i=0;i<leafs.size();i++){
					EventTypeEntry entry = (EventTypeEntry)leafs.get(i);
					int id = entry.id;
					String eventName = entry.eventName;
					ArrayList categories = new ArrayList();
					String reports = entry.reports;
					categories.add(entry.typeName);
					int order = entry.order;
					// Climbs through parents until an id has no row. For example, leaf 5 "Click"
					// with parent 3 "Buttons", whose parent 0 has no row, gives
					// ["Click","Buttons"], which the reverse turns into ["Buttons","Click"].
					while((entry = (EventTypeEntry)entries.get(new Integer(entry.parent))) != null)
						categories.add(entry.typeName);
					Collections.reverse(categories);
					buildAndCacheEventType(application.getName(), eventName, id, categories, reports, order);
				}
			}
		}catch(SQLException sqle){
			logger.error("Error loading event type structure",sqle);
		}finally{
			RtbUtils.jdbcClose(connection, statement);
		}
	}

	/**
	 * Reads the property list of one event type and caches the resulting EventType by id and by
	 * lower-cased name under its application. Any exception is logged and leaves this type out of
	 * both caches.
	 */
	protected void buildAndCacheEventType(String application, String eventTypeName, int eventTypeId, ArrayList categories, String reports, final int order){
		Connection connection = null;
		Statement statement = null;
		try{
			ArrayList properties = new ArrayList();
			ArrayList propertiesType = new ArrayList();
			ArrayList propertiesSize = new ArrayList();
			ArrayList propertiesRoles = new ArrayList();
			connection = ConnectorFactory.getConnection();
			statement = connection.createStatement();
			ArrayList dataminingList = new ArrayList();
			ArrayList requiredList = new ArrayList();

			// The property definitions sit in a per-type table named "e", then
			// EventType.hashEventName of the application and event, then "_p". The event rows
			// themselves sit in the same name without "_p".
			String tableName = "e"
																					+ EventType.hashEventName(application,eventTypeName)
																					+ "_p";
			//Check existence of column
			ArrayList columns = new ArrayList();

			// These are the columns of the _p table. They decide below whether the optional roles,
			// datamining and required columns can be read.
			ResultSet rs = connection.getMetaData().getColumns(null,null,tableName.toUpperCase(),"%");
			while(rs.next()){
				columns.add(rs.getString("COLUMN_NAME").toLowerCase());
			}
			rs.close();
			//Column sizes of the event table, keyed by lower case column name
			HashMap columnSizes = new HashMap();
			// Column sizes come from the event table, not the _p table. Each property's size is
			// looked up by the lower-cased property name.
			rs = connection.getMetaData().getColumns(null,null,"E" + EventType.hashEventName(application,eventTypeName).toUpperCase(),"%");
			while(rs.next()){
				columnSizes.put(rs.getString("COLUMN_NAME").toLowerCase(), new Integer(rs.getInt("COLUMN_SIZE")));
			}
			rs.close();
			// Ordering by id keeps the property, type, size, role and flag lists aligned by index
			// with the definition order.
			rs = statement.executeQuery("SELECT * from "
																		+ tableName
																		+ " order by id");
			while(rs.next()){
				String property = rs.getString("property_name");
				String property_type = rs.getString("property_type");
				properties.add(property);
				propertiesType.add(property_type);
				propertiesSize.add(columnSizes.get(property.toLowerCase()));
				// When an optional column is absent, every property gets the default: an empty
				// role string, or false for the two flags.
				if(columns.contains("property_roles")){
					String roles = rs.getString("property_roles");
					roles = (roles == null ? "" : roles);
					propertiesRoles.add(roles);
				} else {
					propertiesRoles.add("");
				}
				if(columns.contains("property_datamining")){
					dataminingList.add(Boolean.valueOf(rs.getBoolean("property_datamining")));
				} else {
					dataminingList.add(Boolean.FALSE);
				}
				if(columns.contains("property_required")){
					requiredList.add(Boolean.valueOf(rs.getBoolean("property_required")));
				} else {
					requiredList.add(Boolean.FALSE);
				}
			}
			rs.close();

			boolean[] datamining = new boolean[properties.size()];
			boolean[] required = new boolean[properties.size()];
			int[] intPropertiesSize = new int[properties.size()];

			for(int i=0;i< properties.size();i++){
				datamining[i] = dataminingList.size() <= i ? false : ((Boolean) dataminingList.get(i)).booleanValue();
				required[i] = requiredList.size() <= i ? false : ((Boolean) requiredList.get(i)).booleanValue();
				// A property with no matching column in the event table has a null size here.
				// Unboxing it throws, and the outer catch drops the whole event type.
				intPropertiesSize[i] = ((Integer)propertiesSize.get(i)).intValue();
			}
			// All property arrays are parallel by index, and the reports string is split on commas
			// into report names.
			EventType eventType = new EventType(eventTypeId, categories, eventTypeName,
																					reports.split(","),
																					(String[])properties.toArray(new String[properties.size()]),
																					(String[])propertiesType.toArray(new String[propertiesType.size()]),
																					intPropertiesSize,
																					(String[])propertiesRoles.toArray(new String[propertiesRoles.size()]),
																					datamining,
																					required,
																					order);
			eventTypesById.put(new Integer(eventType.getId()), eventType);
			((Hashtable)eventTypes.get(application)).put(eventTypeName.toLowerCase(),eventType);
		}catch(Exception e){
			logger.error("Error building and caching eventype",e);
		}finally{
			RtbUtils.jdbcClose(connection, statement);
		}
	}


	/**
	 * For each application type, stores under its all-applications name the event types present in
	 * every application of that type. An empty or null list gives an empty table.
	 */
	protected void loadCommonEventsApplications(){
		for(Iterator it = applicationsByType.entrySet().iterator();it.hasNext();){
			Map.Entry entry = (Map.Entry)it.next();
			String applicationType = (String)entry.getKey();
			ArrayList applications = (ArrayList)entry.getValue();

			Collection commonEventTypes = Collections.EMPTY_LIST;
			if (applications != null && applications.size() > 0) {
				// getEventTypes returns a new list, so removing entries from it while intersecting
				// never touches the per-application caches.
				commonEventTypes = getEventTypes(((Application)applications.get(0)).getName());
				for (int i=1; i< applications.size(); i++) {
					String applicationName = ((Application)applications.get(i)).getName();
					Collection eventTypes = getEventTypes(applicationName);
					for(Iterator commonEventTypesIt = commonEventTypes.iterator(); commonEventTypesIt.hasNext(); ){
						EventType eventType = (EventType) commonEventTypesIt.next();
						// Membership uses EventType's equals, so the kept types are those the
						// first application shares with each later one; the first application's
						// instances are stored.
						if (!eventTypes.contains(eventType)) {
							commonEventTypesIt.remove();
						}
					}
				}
			}
			Hashtable commonEventTypesTable = new Hashtable();
			for(Iterator commonEventTypesIt = commonEventTypes.iterator(); commonEventTypesIt.hasNext(); ){
				EventType eventType = (EventType) commonEventTypesIt.next();
				commonEventTypesTable.put(eventType.getEventTypeName().toLowerCase(), eventType);
			}
			eventTypes.put(Application.createAllApplicationsType(applicationType), commonEventTypesTable);
		}
	}

	/**
	 * Lists the enabled segment names linked to the application followed by its user group names.
	 * Errors are logged and yield whatever was read, possibly an empty list.
	 */
	public Collection getSegmentsNamesByApp(String appName){
		readLock.lock();
		try{
			Connection connection = null;
			PreparedStatement statement = null;
			Collection segments = new ArrayList();
			try{
				connection=ConnectorFactory.getConnection();
				// UNION ALL keeps duplicates, so a name that is both a segment and a group of the
				// application appears twice. Both placeholders take the same application name.
				statement=connection.prepareStatement("select segment_name from tbsegment, tbappsegment, tbapp where segment_enabled=1 and tbappsegment.SEGMENT_ID = tbsegment.SEGMENT_ID and tbappsegment.APP_ID = tbapp.APP_ID and tbapp.app_name=? UNION ALL SELECT group_name as segment_name FROM tbapp app,tbappusergroup aug, tbusergroup ug WHERE aug.user_group_id=ug.user_group_id and aug.app_id=app.app_id and app.app_name=?");
				statement.setString(1,appName);
				statement.setString(2,appName);
				ResultSet resultSet=statement.executeQuery();
				while(resultSet.next()){
					segments.add(resultSet.getString("segment_name"));
				}
				resultSet.close();
			}catch(SQLException sqle){
				logger.error("Error retrieving segments names",sqle);
			}finally{
				RtbUtils.jdbcClose(connection, statement);
			}
			return segments;
		}finally{
			readLock.unlock();
		}
	}
	public Collection getSegmentsNames(){
		readLock.lock();
		try{
			Connection connection = null;
			Statement statement = null;
			Collection segments = new ArrayList();
			try{
				connection=ConnectorFactory.getConnection();
				statement=connection.createStatement();
				// The group half is joined through tbappusergroup, so a group name appears once
				// for each application it is linked to.
				ResultSet resultSet=statement.executeQuery("select segment_name from tbsegment where segment_enabled=1 UNION ALL SELECT group_name as segment_name FROM tbappusergroup aug, tbusergroup ug WHERE aug.user_group_id=ug.user_group_id");
				while(resultSet.next()){
					segments.add(resultSet.getString("segment_name"));
				}
				resultSet.close();
			}catch(SQLException sqle){
				logger.error("Error retrieving segments names",sqle);
			}finally{
				RtbUtils.jdbcClose(connection, statement);
			}
			return segments;
		}finally{
			readLock.unlock();
		}
	}

	/**
	 * Same result as getSegmentsNamesByApp for the same name, with table aliases; kept as the
	 * overload taking an application.
	 */
	public Collection getSegmentsNames(String application){
		readLock.lock();
		try{
			Connection connection = null;
			PreparedStatement statement = null;
			Collection segments = new ArrayList();
			try{
				connection=ConnectorFactory.getConnection();
				statement = connection.prepareStatement("select segment_name from tbsegment s, tbappsegment aps, tbapp a where s.segment_enabled=1 and aps.segment_id=s.segment_id and a.app_id=aps.app_id and a.app_name=? UNION ALL SELECT group_name as segment_name FROM tbappusergroup aug, tbusergroup ug, tbapp a WHERE aug.user_group_id=ug.user_group_id and aug.app_id=a.app_id and a.app_name=?");
				statement.setString(1,application);
				statement.setString(2,application);
				ResultSet resultSet=statement.executeQuery();
				while(resultSet.next()){
					segments.add(resultSet.getString("segment_name"));
				}
				resultSet.close();
			}catch(SQLException sqle){
				logger.error("Error retrieving segments names",sqle);
			}finally{
				RtbUtils.jdbcClose(connection, statement);
			}
			return segments;
		}finally{
			readLock.unlock();
		}
	}

	/**
	 * Returns a new list of the application's cached event types. An unknown application name
	 * makes the table lookup null and the call throws NullPointerException.
	 */
	public Collection getEventTypes(String application){
		readLock.lock();
		try{
			ArrayList list = new ArrayList(((Hashtable)eventTypes.get(application)).values());
			Collections.sort(list, new Comparator(){
				public int compare(Object o1, Object o2) {
					EventType e1 = (EventType)o1;
					EventType e2 = (EventType)o2;
					// Types sort by node order ascending, ties by event name. All unordered types
					// share Integer.MAX_VALUE and so come last, alphabetically.
					if(e1.getOrder() < e2.getOrder()) return -1;
					if(e1.getOrder() > e2.getOrder()) return 1;
					return e1.getEventTypeName().compareTo(e2.getEventTypeName());
				}
			});
			return list;
		}finally{
			readLock.unlock();
		}
	}

	public EventType getEventType(String application, String eventName){
		readLock.lock();
    try{
	    // Lookup is case-insensitive on the event name because the cache keys were lower-cased
	    // when stored.
	    return (EventType)((Hashtable)eventTypes.get(application)).get(eventName.toLowerCase());
    }finally{
	    readLock.unlock();
    }
	}

	/**
	 * Delegates to the cached EventType; an unknown event makes et null and throws.
	 */
	public String getPropertyType(String application,String eventName,String property){
		EventType et = getEventType(application,eventName);
		return et.getPropertyType(property);
	}

	public EventType getEventType(int eventTypeId){
		readLock.lock();
    try{
	    return (EventType)eventTypesById.get(new Integer(eventTypeId));
    }finally{
	    readLock.unlock();
    }
	}

	/**
	 * The lock only covers reading the field; callers receive the shared list itself, not a copy.
	 * The same holds for the other collection getters below.
	 */
	public Collection getPerspectives(){
		readLock.lock();
    try{
			return perspectives;
    }finally{
	    readLock.unlock();
    }
	}

	public Collection getApplicationsByType(String applicationType){
		readLock.lock();
    try{
	    return (Collection)applicationsByType.get(applicationType);
    }finally{
	    readLock.unlock();
    }
	}

	public Collection getApplicationsNames(){
		readLock.lock();
    try{
	    // Returns the key view of the live name map, which reflects later puts into that same map.
	    return applicationsByName.keySet();
    }finally{
	    readLock.unlock();
    }
	}

	public Collection getApplications(){
		readLock.lock();
    try{
	    return applications;
    }finally{
	    readLock.unlock();
    }
	}

	/**
	 * A cache miss falls back to a single-row database read. When that finds the application,
	 * update() rebuilds every cache after the read lock is released, and the row-built application
	 * is returned rather than the rebuilt cache entry.
	 */
	public Application getApplication(String applicationName){
    readLock.lock();
    Application app = null;
    try{
			app = (Application)applicationsByName.get(applicationName);
      if(app != null) return app;
      // Takes the read lock again inside; the read lock is reentrant, so this nested acquisition
      // is allowed.
      app = getApplicationFromDb(applicationName);
      if(app == null) return null;
    }finally{
      readLock.unlock();
    }
    // A read lock cannot be upgraded: a caller that holds one gets the application without the update
    if(lock.getReadHoldCount() == 0) update();
      return app;
  }

  /**
   * Linear scan by id over the cached list; returns null when no application has that id.
   */
  public Application getApplication(int appId){
    readLock.lock();
    try{
      for(int i=0;i< applications.size();i++){
        Application app = (Application)applications.get(i);
        if(app.getId() == appId) return app;
      }
    }finally{
      readLock.unlock();
    }
    return null;
  }

	/**
	 * Builds an Application from the tbapp row with that name, without groups, segments or type.
	 * Returns null when there is no row or on a SQLException.
	 */
	private Application getApplicationFromDb(String applicationName){
		readLock.lock();
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		Application app = null;
		try{
			connection=ConnectorFactory.getConnection();
			statement = connection.prepareStatement("select * from tbapp where app_name=?");
			statement.setString(1,applicationName);
			resultSet = statement.executeQuery();
			if(resultSet.next()){
				app = new Application(resultSet.getInt("app_id"),resultSet.getInt("company_id"),resultSet.getInt("apptype_id"),resultSet.getString("app_name"),resultSet.getString("app_desc"),resultSet.getBoolean("is_auth"));
			}
		}catch(SQLException sqle){
			logger.error("Error reading application: " + applicationName + " from DB",sqle);
		}finally{
			RtbUtils.jdbcClose(connection, statement, resultSet);
      readLock.unlock();
    }
		return app;
	}

  /**
   * Joins tbevent to tbapp to name the application that owns an event. Returns null when the event
   * is unknown or the query fails.
   */
  public String getApplicationFromEventId(int eventId) {
    readLock.lock();
    Connection connection = null;
    PreparedStatement statement = null;
    try {
      connection = ConnectorFactory.getConnection();
      statement = connection.prepareStatement("select app_name from tbapp, tbevent where tbapp.app_id=tbevent.app_id AND tbevent.event_id=?");
      statement.setInt(1, eventId);

      ResultSet result = statement.executeQuery();

      if (!result.next()) {
        return null;
      }

      return result.getString("app_name");
    } catch (SQLException sqe) {
      logger.error(sqe);
    } finally {
      RtbUtils.jdbcClose(connection, statement);
      readLock.unlock();
    }

    return null;
  }

  public Collection getApplicationGroups(String application)
  {
    readLock.lock();
    try{
      // This thread already holds the read lock here, so a cache miss in getApplication does not
      // trigger update(). Returns null for an unknown application, otherwise the group objects
      // keyed by name.
      Application app = getApplication(application);
      if(app == null) return null;
      return app.getGroups().values();
    }finally{
      readLock.unlock();
    }
  }

  /**
   * Builds the user of the most recent session with this kip, because rows are ordered by stardate
   * descending and only the first is read. Returns null on no row or on error.
   */
  public User getUserFromLastSession(String kip) {
      readLock.lock();
      User user = null;
      Connection connection = null;
      PreparedStatement statement = null;
      try {
          connection = ConnectorFactory.getConnection();
          statement = connection.prepareStatement("select * from tbuser, tbusersession where kip = ? and tbuser.USER_ID = tbusersession.user_id order by stardate desc");
          statement.setString(1, kip);

          ResultSet resultSet = statement.executeQuery();

          if (resultSet.next()) {
              user = new User(resultSet.getString("user_lastkip"),
                              resultSet.getString("username"),
                              resultSet.getString("user_fullname"),
                              resultSet.getInt("user_age"),
                              resultSet.getString("user_address"),
                              resultSet.getString("user_mobile_nr"),
                              resultSet.getString("user_email")
                      );
              user.setId(resultSet.getInt("user_id"));
          }
          resultSet.close();
      } catch (SQLException e) {
          logger.error("Error loading user", e);
      } finally {
          RtbUtils.jdbcClose(connection, statement);
          readLock.unlock();
      }
      return user;
  }

  /**
   * Returns the newest session for this kip that has no end date or passes the end-date test, with
   * its user and current application. Errors, including a start date that does not parse, are
   * logged and give null.
   */
  public UserSession getLastOpenSession(String kip){
		readLock.lock();
		logger.debug("Getting open session from DB with KIP: " + kip);
		UserSession session = null;
		Connection connection = null;
		PreparedStatement statement = null;
		try{
			connection=ConnectorFactory.getConnection();
      // getSQLCurrentDate() is spliced into the text as SQL, so each subclass must return an
      // expression that its database can subtract enddate from.
      statement = connection.prepareStatement("select * from tbuser, tbusersession, "
                                                                + "tbusersessionapp, tbapp where (enddate is null "
                                                                + "or "
                                                                + getSQLCurrentDate()
                                                                + "-enddate < 2/1440) and tbusersession.kip = ? and "
                                                                + "tbusersessionapp.USER_SESSION_ID = tbusersession.USER_SESSION_ID "
                                                                + " and tbapp.APP_ID=tbusersessionapp.APP_ID "
                                                                + " and tbuser.USER_ID = tbusersession.user_id order by stardate desc");
			statement.setString(1,kip);
			ResultSet resultSet = statement.executeQuery();
			if(resultSet.next()){
				User user = new User(resultSet.getString("user_lastkip"),
														 resultSet.getString("username"),
														 resultSet.getString("user_fullname"),
														 resultSet.getInt("user_age"),
														 resultSet.getString("user_address"),
                             resultSet.getString("user_mobile_nr"),
														 resultSet.getString("user_email")
													   );
				user.setId(resultSet.getInt("user_id"));
        String app = resultSet.getString("app_name");
				String startDate = resultSet.getString("stardate");
				session = new UserSession(kip, user, dateFormatter.get().parse(startDate));
				session.setId(resultSet.getInt("user_session_id"));
        // The read lock is held here, so getApplication cannot start an update(); an application
        // missing from the cache is read from the database unrebuilt.
        session.setCurrentApplication(getApplication(app));
		  }
			resultSet.close();
		}catch(Exception e){
			logger.error("Error loading last user session",e);
		}finally{
			RtbUtils.jdbcClose(connection, statement);
			readLock.unlock();
		}
		if(session != null) logger.debug("Got Session with KIP: " + kip);
		return session;
	}

  /**
   * Same as getLastOpenSession but matched on tbuser.username, with the kip taken from the session
   * row instead of the argument.
   */
  public UserSession getLastOpenSessionByUsername(String username){
      readLock.lock();
      logger.debug("Getting open session from DB with username: " + username);
      UserSession session = null;
      Connection connection = null;
      PreparedStatement statement = null;
      try{
              connection=ConnectorFactory.getConnection();
      statement = connection.prepareStatement("select * from tbuser, tbusersession, "
                                                                + "tbusersessionapp, tbapp where (enddate is null "
                                                                + "or "
                                                                + getSQLCurrentDate()
                                                                + "-enddate < 2/1440) and tbuser.username = ? and "
                                                                + "tbusersessionapp.USER_SESSION_ID = tbusersession.USER_SESSION_ID "
                                                                + " and tbapp.APP_ID=tbusersessionapp.APP_ID "
                                                                + " and tbuser.USER_ID = tbusersession.user_id order by stardate desc");
              statement.setString(1,username);
              ResultSet resultSet = statement.executeQuery();
              if(resultSet.next()){
                      User user = new User(resultSet.getString("user_lastkip"),
  									   resultSet.getString("username"),
  									   resultSet.getString("user_fullname"),
  									   resultSet.getInt("user_age"),
  									   resultSet.getString("user_address"),
                                           resultSet.getString("user_mobile_nr"),
  									   resultSet.getString("user_email")
  								   );
                      user.setId(resultSet.getInt("user_id"));
                      String app = resultSet.getString("app_name");
  			String startDate = resultSet.getString("stardate");
  			session = new UserSession(resultSet.getString("kip"), user, dateFormatter.get().parse(startDate));
  			session.setId(resultSet.getInt("user_session_id"));
              session.setCurrentApplication(getApplication(app));
              }
              resultSet.close();
      }catch(Exception e){
              logger.error("Error loading last user session",e);
      }finally{
              RtbUtils.jdbcClose(connection, statement);
              readLock.unlock();
      }
      if(session != null) logger.debug("Got Session with username: " + username);
      return session;
  }

  /**
   * Must return SQL text for the current date, usable in arithmetic against enddate in the session
   * queries.
   */
  public abstract String getSQLCurrentDate();

    public User getUser(String username){
		readLock.lock();
		User user = null;
		Connection connection = null;
		PreparedStatement statement = null;
		try{
			connection=ConnectorFactory.getConnection();
			statement = connection.prepareStatement("SELECT * FROM tbuser where username = ?");
			statement.setString(1,username);
			ResultSet resultSet = statement.executeQuery();
			// Loops over every row, so if several users share a username the last row read is
			// returned. Returns null when none match.
			while(resultSet.next()){
        user = new User(resultSet.getString("user_lastkip"),
                         resultSet.getString("username"),
                         resultSet.getString("user_fullname"),
                         resultSet.getInt("user_age"),
                         resultSet.getString("user_address"),
                         resultSet.getString("user_mobile_nr"),
                         resultSet.getString("user_email")
                         );
				user.setId(resultSet.getInt("user_id"));
			}
			resultSet.close();
		}catch(SQLException sqle){
			logger.error("Error loading user",sqle);
		}finally{
			RtbUtils.jdbcClose(connection, statement);
      readLock.unlock();
    }
		return user;
	}

	/**
	 * Keeps only the given names that are segments of the application, skipping nulls. A null
	 * segment map or null array gives an empty list.
	 */
	public Collection filterPureSegments(String applicationName, String[] segments){
		readLock.lock();
		try{
			Collection outsegments=new ArrayList();
			Application application = getApplication(applicationName);

			if(application.getSegments() == null || segments == null) return outsegments;

			for(int i=0;i<segments.length;i++)
				if(segments[i]!=null && application.getSegments().containsKey(segments[i])) outsegments.add(segments[i]);
			return outsegments;
		}finally{
			readLock.unlock();
		}
	}

  /* Checks whether the name is a segment (1) or a group (2) of the application,
   * -1 if it is neither
   * If an error occurs the return value is -2
   */
  public int isGroupOrSegment(String application, String name) {
    // Segments are checked first, so a name that is both a segment and a group of the application
    // is reported as a segment. An error in either lookup is passed straight back.
    int res = this.getSegmentId(application, name);

    if (res == ID_ERROR)
      return res;

    //Not a segment, look for a group
    if (res == ID_NOT_FOUND) {
      res = this.getGroupId(application, name);

      if (res == ID_ERROR)
	return res;

      //Does not exist either
      if (res == ID_NOT_FOUND)
	return res;

      //It's a group
      return GROUP;
    }

    //Found it on segment, is a segment
    return SEGMENT;
  }

  /**
   * Returns the segment's id by it's name and application
   * or -1 if no such segment can be found
   * If the return value is -2 an internal error took place
   */
  public int getSegmentId(String application, String segmentName) {
    Connection connection = null;
    PreparedStatement s = null;
    ResultSet rs = null;
    try {
      connection = ConnectorFactory.getConnection();

      s = connection.prepareStatement("SELECT tbsegment.segment_id FROM tbsegment, tbapp, tbappsegment WHERE tbapp.app_name = ? and tbappsegment.app_id = tbapp.app_id and tbsegment.segment_name = ? and tbsegment.segment_id = tbappsegment.segment_id");

      s.setString(1, application);
      s.setString(2, segmentName);

      rs = s.executeQuery();

      //No such segment
      if (!rs.next())
	return ID_NOT_FOUND;

      // Returns the id from the first matching row. The method takes no lock and reads the
      // database directly, not the cached segments.
      return rs.getInt(1);

    } catch (SQLException sqe) {
      logger.warn("Possible error checking segment", sqe);
      return ID_ERROR;
    } finally {
      RtbUtils.jdbcClose(connection, s, rs);
    }
  }

  /**
   * Returns the group's id by it's name and application
   * or -1 if no such group can be found
   * If the return value is -2 an internal error took place
   */
  public int getGroupId(String application, String groupName){

    Connection connection = null;
    PreparedStatement s = null;
    ResultSet rs = null;

    try {
      connection = ConnectorFactory.getConnection();
      s = connection.prepareStatement("SELECT tbusergroup.user_group_id FROM tbusergroup, tbapp, tbappusergroup WHERE tbapp.app_name = ? " +
                                      "and tbappusergroup.app_id = tbapp.app_id and tbusergroup.group_name = ? " +
                                      "and tbusergroup.user_group_id = tbappusergroup.user_group_id");

      s.setString(1, application);
      s.setString(2, groupName);

      rs = s.executeQuery();

      //No such group
      if (!rs.next())
	return ID_NOT_FOUND;

      // Same lookup as getSegmentId, through tbappusergroup and tbusergroup, returning the first
      // matching group id.
      return rs.getInt(1);

    } catch (SQLException sqe) {
      logger.warn("Possible error checking group", sqe);
      return ID_ERROR;
    } finally {
      RtbUtils.jdbcClose(connection, s, rs);
    }
  }

	/**
	 * Keeps only the given names that are group names of the application, mirroring
	 * filterPureSegments.
	 */
	public Collection filterGroupSegments(String applicationName, String[] segments){
		readLock.lock();
		try{
			Collection outsegments=new ArrayList();
			Application application = getApplication(applicationName);

			if(application.getGroups() == null || segments == null) return outsegments;

			for(int i=0;i<segments.length;i++)
				if(segments[i]!=null && application.getGroups().containsKey(segments[i])) outsegments.add(segments[i]);
			return outsegments;
		}finally{
			readLock.unlock();
		}
	}


	//In case anything changes, trigger a re-initialization
	public void update(){
		// Runs the same three loads, in the same order and for the same reason, as the
		// constructor.
		writeLock.lock();
		try{
			init();
			loadEventTypeStrucure();
			loadCommonEventsApplications();
		}finally{
			writeLock.unlock();
		}
	}

	//The only argument allowed is an EventResolverHelper
	public EventValue resolveEvent(int eventTypeID, int eventID, Object[] args){
		// Returns the application, the event name and the non-null dataminable property values of
		// one event. Returns null when the type id is unknown or when a query fails.
		EventValue event = new EventValue();
		PreparedStatement statement = null;
		EventResolverHelper eventResolverHelper;
		// The caller-supplied helper provides the prepared statements, so this method never opens
		// its own connection.
		if (args.length != 1 || !(args[0] instanceof EventResolverHelper)) {
			logger.error("Illegal arguments to resolveEvent()");
			throw new IllegalArgumentException("resolveEvent() received incorrect parameters");
		}

		eventResolverHelper = (EventResolverHelper) args[0];

		try
		{
			statement = eventResolverHelper.getEventTypeNameAndApplicationStatement();
			statement.setInt(1, eventTypeID);
			ResultSet resultSet = statement.executeQuery();
			// No row for the type id means the event type does not exist, so null is returned
			// rather than an empty event.
			if(!resultSet.next()){
				resultSet.close();
				return null;
			}
			String application = resultSet.getString("app_name");
			String eventName = resultSet.getString("event_name");
			resultSet.close();
			// The property names come back escaped, matching the column names in the helper's
			// event query. An event type missing from the cache throws here.
			String[] eventTypeProperties = getEventType(application, eventName).getEscapedDataMinableProperties();
			if(eventTypeProperties.length==0){
				logger.debug("Event: "
																			 + eventName
																			 + " does not have dataminable attributes");
			}else{
				statement = eventResolverHelper.getPreparedStatement(application, eventName);
				statement.setInt(1,eventID);
				resultSet = statement.executeQuery();
				if(resultSet.next()){
					//Each of the fields is fetched
					for(int i=0;i<eventTypeProperties.length;i++){
						String value = resultSet.getString(eventTypeProperties[i]);
						// Null values are skipped, so the property and value lists stay aligned,
						// one pair per non-null column.
						if(value != null){
							//Needs to be unescaped since the querys return escaped column names
							event.addProperty(EventType.unescapeAttribute(eventTypeProperties[i]));
							event.addValue(value);
						}
					}
				}
				resultSet.close();
			}
			// The application and eventType pairs are always appended last, even when the event
			// row was not found.
			event.setEventName(eventName);
			event.addProperty("application"); event.addValue(application);
			event.addProperty("eventType"); event.addValue(eventName);
		}catch(SQLException sqle){
			logger.error("Failed to resolve event, event_id -> " + eventID,sqle);
			event = null;
		}
		return event;
	}

	public SearchResult eventSearch(SearchParams searchParams){
		// Passes a null username, which then reaches the property and role lookups of each
		// EventType.
		return eventSearch(null, searchParams);
	}
	public SearchResult eventSearch(String searcherUsername, SearchParams searchParams){
		// Takes the language of the current invoker for any translation in later pages.
		return eventSearch(AuthenticationWrapper.getInvokerLanguage(), searcherUsername, searchParams);
	}
	public SearchResult eventSearch(String lang, String searcherUsername, SearchParams searchParams){

		try {
			ArrayList eventTypes= new ArrayList();

			//Translation needed to resolve lastHour/now in searchparams
			if(searchParams.getStartDate()!=null && searchParams.getStartDate().equalsIgnoreCase("_lastHour_")){
				// The placeholder is replaced on searchParams itself, before the leased-search id
				// is generated from it, with the time one hour before the KironClock current time.
				Calendar rightNow = Calendar.getInstance() ;
				rightNow.setTime(KironClock.getInstance().currentDate());
				rightNow.add(Calendar.HOUR_OF_DAY,-1);
				searchParams.setStartDate(dateFormatter.get().format(rightNow.getTime()));
			}

			if(searchParams.getEndDate() != null && searchParams.getEndDate().equalsIgnoreCase("_now_")){
				// "_now_" becomes the current KironClock time in the shared date format.
				searchParams.setEndDate(dateFormatter.get().format(KironClock.getInstance().currentDate()));
			}

			//Obtain eventTypes for the application from the CEM
			Collection applicationEventTypes = CommonEntityManagerFactory.getCommonEntityManager().getEventTypes(searchParams.getApplication());

			//Build a list of eventTypes from the application eventTypes by filtering its names/names
			//of its parent
			for(int i = 0; i < searchParams.getEventTypes().length; i++){

				String eventTypeName = searchParams.getEventTypes()[i];

				Iterator it = applicationEventTypes.iterator();

				while(it.hasNext()){

					EventType applicationEventType = (EventType)it.next();

					// An exact name match adds the cached event type by that name. Every other
					// type is kept if the requested name equals one of its ancestor prefixes.
					if(applicationEventType.getEventTypeName().equalsIgnoreCase(eventTypeName)){

						//If present fetch from CEM
						eventTypes.add(CommonEntityManagerFactory.getCommonEntityManager().getEventType(searchParams.getApplication(), eventTypeName));

					} else {

						// Prefixes concatenate categories without a separator and leave out the
						// last one. For categories [A,B,C] the levels are "", "A" and "AB", so
						// asking for "AB" picks every type under A then B.
						ArrayList eventTypeLevels = new ArrayList();

						for(int j = 0; j < applicationEventType.getCategories().size(); j++){

							//Construct name of each parent in the tree
							String level = "";
							for(int u = 0; u < j; u++){
								level += applicationEventType.getCategories().get(u);
							}

							eventTypeLevels.add(level);

						}

						if(eventTypeLevels.contains(eventTypeName)){
							eventTypes.add(applicationEventType);
						}

					}
				}
			}

			// username and the escaped geolocation are always allowed, whatever the event types
			// define.
			ArrayList commonProperties = new ArrayList();
			commonProperties.add("username");
			commonProperties.add(EventType.escapeAttribute("geolocation"));
			//Iterate through the first element of eventTypes
			//and check which properties are common to all other elements
			Iterator it = eventTypes.iterator();
			// If no event type matched, next() throws, and the outer catch returns the empty
			// result.
			EventType eventType = (EventType)it.next();

			for(int i=0;i<eventType.getEscapedEventTypeProperties(searcherUsername).length;i++){
				String eventProperty = eventType.getEscapedEventTypeProperties(searcherUsername)[i];
				boolean propertyCommon = true;
				// The first type is skipped again; each of its properties is kept only if the
				// inner scan finds it in every later type.
				it = eventTypes.iterator(); it.next(); //each property is checked against all the other event types
				while(it.hasNext()){
					EventType otherEventType = (EventType)it.next();
					for(int j=0;j<otherEventType.getEscapedEventTypeProperties(searcherUsername).length;j++){
						if(eventProperty.equals(otherEventType.getEscapedEventTypeProperties(searcherUsername)[j])){
							propertyCommon = true;
							break;
						}
						if(j==otherEventType.getEscapedEventTypeProperties(searcherUsername).length - 1){
							propertyCommon = false;
							break;
						}
					}
					if(!propertyCommon) break; //Property not common, skip it
				}

				if(propertyCommon) commonProperties.add(eventProperty);
			}

			//Check if there are any unknown properties in the filter
			for(Iterator propertiesIt = searchParams.getProperties().keySet().iterator(); propertiesIt.hasNext();){
				String property = (String)propertiesIt.next();
				// Filtering on a property that not all selected types share returns an empty
				// result at once, without touching the database.
				if(!commonProperties.contains(property)){
					logger.debug("Property: "
															 + property + " is not common");
					return new SearchResult(0,0,0, null);
				}

			}

			// A first page requested without cache drops any leased search with the same id, so
			// the lookup below misses and the query is rebuilt.
			if (!searchParams.useCache() && searchParams.getPage()==1) {
				LeasedSearchManager.removeLeasedSearch(EventLeasedSearch.generateId(searchParams));
			}

			// A cached leased search is served as it is; only a miss builds, counts and runs the
			// query.
			EventLeasedSearch eventLeasedSearch = (EventLeasedSearch)LeasedSearchManager.getLeasedSearch(EventLeasedSearch.generateId(searchParams));

			if(eventLeasedSearch == null){

				String[] applications;

				// An all-applications name expands to the permitted applications of that type;
				// otherwise the single named application is searched.
				if(Application.isAllApplications(searchParams.getApplication())){
					applications = getApplicationsFromAllApplicationName(searcherUsername, searchParams.getApplication());

				} else {
					applications = new String[]{searchParams.getApplication()};

				}

				String searchQueryPart = "";
				ArrayList searchParameters = new ArrayList();

				// Builds one sub-query per application and event table and joins them all with
				// UNION ALL. Parameters are collected in the same order as their placeholders
				// appear in the text.
				for(int appI = 0; appI < applications.length; appI++){ //Outer app loop

					String[] eventTables = new String[eventTypes.size()];

					// Each application has its own table for the same event type, so the hashed
					// names differ per application.
					for(int i=0;i<eventTables.length;i++)
						eventTables[i] = "e" + EventType.hashEventName(applications[appI],((EventType)eventTypes.get(i)).getEventTypeName());

					//Make the query builder
					for(int i=0;i<eventTables.length;i++){
						QueryBuilder queryBuilder = getQueryBuilder(eventTables[i]);
						ArrayList listParameters = new ArrayList();
						// With searchLimit configured, each sub-query is capped and ordered on its
						// own, so the cap keeps the rows chosen by the requested sort or by newest
						// date.
						if (ApplicationProperties.getProperty("searchLimit", null) != null) {

							int limit = Integer.parseInt(ApplicationProperties.getProperty("searchLimit"));
							queryBuilder.setLimit(limit);
							if(searchParams.getSortBy().length>0){
								queryBuilder.setOrderBy(buildOrderBy(searchParams, commonProperties));
							}else{
								queryBuilder.setOrderBy("event_date DESC");
							}

						}

						boolean sortByUsername = false;

						// Sorting on username needs the user join below. Other shared sort fields
						// are selected under their own name so the outer ORDER BY can find them.
						if(searchParams.getSortBy().length>0){
							for(int si=0; si<searchParams.getSortBy().length; si++){
								if(searchParams.getSortBy()[si][0].equalsIgnoreCase("username")){
									sortByUsername = true;
								}else if(commonProperties.contains(searchParams.getSortBy()[si][0])){
									queryBuilder.addPropertySelector(eventTables[i] + "." + searchParams.getSortBy()[si][0], searchParams.getSortBy()[si][0]);
								}
							}
						}

						// Any segment value other than the global segment means a segment or group
						// filter, which needs the session join.
						boolean segmentOrGroupFilter = !Constants.GLOBAL_SEGMENT.equalsIgnoreCase(searchParams.getSegments());

						//Segment or group filters and username need the user session join
                                                if(sortByUsername || segmentOrGroupFilter || searchParams.getProperties().containsKey("username")){
                                                        //join for tbusersession
							queryBuilder.joinTable("tbusersession");
							queryBuilder.addJoinCondition(eventTables[i], "tbusersession", "user_session_id");
							//join for tbuser
							if(sortByUsername || searchParams.getProperties().containsKey("username")){
                                                                queryBuilder.joinTable("tbuser");
								queryBuilder.addJoinCondition("tbusersession", "tbuser", "user_id");
								queryBuilder.addPropertySelector("username", "username");
							}
						}

						queryBuilder.addPropertySelector("event_type_id", "event_type_id");
						queryBuilder.addPropertySelector("event_id", "event_id");
						queryBuilder.addPropertySelector("event_date", "eventDate");
						// The event type name is selected as a quoted constant, so each row of the
						// union carries its type.
						queryBuilder.addPropertySelector("'" + QueryBuilder.escapeSQLQuote(((EventType)eventTypes.get(i)).getEventTypeName()) + "'", "typename");
						// The single segment value is passed both as a segment and as a group
						// filter; each filter keeps it only if the application has that name.
						String[] segs={searchParams.getSegments()};
						Collection chartSegmentFilters=filterPureSegments(applications[appI], segs);
						Collection chartGroupFilters=filterGroupSegments(applications[appI], segs);
						queryBuilder.setSegments(chartSegmentFilters);
						queryBuilder.setGroups(chartGroupFilters);
						//Date conditions if needed
						if(searchParams.getStartDate() != null)
							queryBuilder.addDateCondition(eventTables[i],"event_date",">=",searchParams.getStartDate());
						// Both date bounds are inclusive and applied to event_date of this table.
						if(searchParams.getEndDate() != null)
							queryBuilder.addDateCondition(eventTables[i],"event_date","<=",searchParams.getEndDate());
						//Conditions for all the properties
						for(Iterator propertiesIt = searchParams.getProperties().entrySet().iterator();propertiesIt.hasNext();){
							Map.Entry entry = (Map.Entry)propertiesIt.next();
							String property = (String)entry.getKey();

							ArrayList currValues = null; //Default initialization

							// A filter value may be a single object or an ArrayList. Each element
							// becomes its own condition on the same property.
							if (entry.getValue() instanceof ArrayList) {
								currValues = (ArrayList) entry.getValue();
							} else {
								currValues = new ArrayList(1);
								currValues.add(entry.getValue());
							}

							//What is done depends on the objects on this pointer
							for (int ival = -1; ++ival < currValues.size(); ) {

							// The loop pre-increments ival from -1, so it visits indices 0 to
							// size-1.
							Object currValue = currValues.get(ival);

							if (currValue instanceof String) {
								String value = (String)currValue;
								String type = ((EventType)eventTypes.get(i)).getPropertyType(property);

								// For a list property, the comma-separated values become OR
								// clauses on the _tl table. For example "red,blue" yields "value =
								// ? or value = ?" with red and blue bound, and matching list ids
								// are joined as listT.
								if(type!=null && type.equalsIgnoreCase(EventType.LIST)){
									String listQuery="select distinct list_id from "+eventTables[i]+"_tl where ";
									String[] values = value.split(",");
									for(int j=0;j<values.length;j++){
										listQuery += " value = ?";
										listParameters.add(values[j]);
										if(j<values.length-1) listQuery+=" or ";
									}
									queryBuilder.joinTable("("+listQuery+") listT");
									queryBuilder.addCustomCondition(eventTables[i]+"."+property+"= listT.list_id");
								} else {
									if(property.equals("username")){
										// An empty username adds no condition. "Anonymous" matches
										// every username starting with "user.", which is the same
										// form getEvent shows as anonymous.
										if(!value.equals("")){
											queryBuilder.joinTable("tbusersession");
											queryBuilder.joinTable("tbuser");
											queryBuilder.addJoinCondition("tbusersession","tbuser", "user_id");
											queryBuilder.addJoinCondition(eventTables[i],"tbusersession","user_session_id");
											if(value.equalsIgnoreCase("Anonymous")){
												queryBuilder.addLikeCondition("tbuser","username","user.%");
											} else {
												queryBuilder.addCondition("tbuser",property,value);
											}
										}
									} else {
                                                                                // Number properties go through the builder's number
                                                                                // condition. A value that does not parse is logged
                                                                                // and adds no condition.
                                                                                if(type.equals(EventType.NUMBER)){
                                                                                    try {
                                                                                        queryBuilder.addNumberFormatCondition(eventTables[i],property,value);
                                                                                    } catch (NumberFormatException nfe){
                                                                                            logger.error("Number condition format exception");
                                                                                    }
                                                                                }else{
                                                                                    queryBuilder.addCondition(eventTables[i],property,value);
                                                                                }
                                                                        }
								}

							} else if (currValue instanceof Map) {

								// A geolocation map needs "scope" and "value". Region, country or
								// city chooses the tblocation column, and any other scope adds the
								// joins without a condition.
								if (property.equalsIgnoreCase(EventType.escapeAttribute("geolocation"))) {
									Map valueEntry = (Map) currValue;
									String scope = (String)valueEntry.get("scope");
									String value = (String)valueEntry.get("value");
									//Get event usersession
									queryBuilder.joinTable("tbusersession");
									//join event to usersession
									queryBuilder.addJoinCondition(eventTables[i], "tbusersession", "user_session_id");
									queryBuilder.joinTable("tblocation");
									//join session to location
									queryBuilder.addJoinCondition(eventTables[i], "tbusersession", "user_session_id");
									queryBuilder.addJoinCondition("tbusersession", "tblocation", "location_id");
									//if there is a value, apply
									if (scope.equals("region")) {
										queryBuilder.addCondition("tblocation", "region", value);
									} else if (scope.equals("country")) {
										queryBuilder.addCondition("tblocation", "country_name", value);
									} else if (scope.equals("city")) {
										queryBuilder.addCondition("tblocation", "city", value);
									}
								} else {
									Map value = (Map) currValue;
									// With "below" true the value becomes a prefix LIKE, for
									// example "12" matches "12", "123" and "12a"; otherwise it is
									// an equality.
									if ((Boolean)value.get("below")) {
										queryBuilder.addLikeCondition(eventTables[i], property, String.valueOf(value.get("value")) + "%");
									} else {
										queryBuilder.addCondition(eventTables[i], property, (String)value.get("value"));
									}
								}
							}

							}
						}

						// Each sub-query's text is appended right after its parameters are
						// recorded, keeping placeholders and values in step across the union.
						searchQueryPart += queryBuilder.buildQuery();
						//the list values are bound in the joined tables, before the conditions
						searchParameters.addAll(listParameters);
						searchParameters.addAll(queryBuilder.getParameters());
						//Add the union all syntax if it is not the last one
						if(i<eventTables.length-1)
							searchQueryPart += " UNION ALL ";
					}

					if (appI < applications.length-1) {
						searchQueryPart += " UNION ALL ";
					}

				}//Outer app loop

				// The whole union is wrapped as a derived table so one count(*) covers all
				// applications and event types.
				Connection connection = ConnectorFactory.getConnection();
				PreparedStatement statement = prepareQuery(connection, "select count(*) from ("
						                          + searchQueryPart + ") t", searchParameters);
				//Get partial result to have number of events found
				int numberOfEvents=-1;

				// numberOfEvents stays -1 if the count returns no row.
				ResultSet rs = statement.executeQuery();

				if(rs.next()){
					numberOfEvents=rs.getInt(1);
				}
				rs.close();

				//Unless warnings are suppressed, check that no more than `searchLimitWarn` events were found
				ArrayList warnPath = new ArrayList(1);
				warnPath.add("searchLimitWarn");
				String searchWarnLimit = AdminServer.getSProperty(warnPath);
				// Unless searchParams.setSuppressWarnings() is true, a count above the configured
				// searchLimitWarn returns a too-many-results code instead of rows. A value that
				// does not parse is logged and ignored.
				if(!searchParams.setSuppressWarnings() && searchWarnLimit != null){
					try{
						int warnLimit = Integer.parseInt(searchWarnLimit);
						if(numberOfEvents > warnLimit){
							RtbUtils.jdbcClose(connection, statement);
							return new SearchResult(warnLimit, SearchResult.TOO_MANY_RESULTS_CODE, numberOfEvents, null);
						}
					}catch(NumberFormatException nfe){
						logger.warn("Event search failed to parse searchWarnLimit",nfe);
					}
				}


				//Build the search query from the original one
				QueryBuilder searchQueryBuilder = getQueryBuilder("(" + searchQueryPart + ") t");
				// The outer query only returns type and event ids. The leased search later fetches
				// pages of these ids.
				searchQueryBuilder.addPropertySelector("event_type_id", "event_type_id");
				searchQueryBuilder.addPropertySelector("event_id", "event_id");


				if(searchParams.getSortBy().length>0){
					searchQueryBuilder.setOrderBy(buildOrderBy(searchParams, commonProperties));
				}else{
					searchQueryBuilder.setOrderBy("eventDate DESC");
				}

				logger.debug("Search Query: " + searchQueryBuilder.buildQuery());
				statement.close();
				// The count statement is closed first, and the same connection and parameter list
				// are reused for the ordered union.
				statement = prepareQuery(connection, searchQueryBuilder.buildQuery(), searchParameters);
				rs=statement.executeQuery();

				int numberOfpages = -1;

				if(ApplicationProperties.getProperty("searchLimit", null) == null){
					// Without searchLimit, pages are rounded up: 23 events with page size 10 gives
					// 23/10 + 1 = 3 pages, while 20 gives exactly 2. With a limit the page count
					// stays -1.
					numberOfpages = (numberOfEvents%searchParams.getPageSize())>0?(numberOfEvents/searchParams.getPageSize())+1:(numberOfEvents/searchParams.getPageSize());
				}

				// The statement and its open result set go to the leased search, which pages
				// through them, so neither is closed here.
				eventLeasedSearch = new EventLeasedSearch(lang, searcherUsername, searchParams, numberOfpages, numberOfEvents, statement, rs);

				LeasedSearchManager.addLeasedSearch(eventLeasedSearch);
			}

			return eventLeasedSearch.getPage(searchParams.getPage());

		}catch(Throwable t){
			// Any throwable, including IllegalArgumentException from buildOrderBy and
			// NullPointerException, ends in the empty result below.
			logger.error("Search events", t);
		}
		return new SearchResult(0,0,0, null);
	}

	/**
	 * Binds every parameter as a string, positionally from 1, in list order.
	 */
	private PreparedStatement prepareQuery(Connection connection, String query, ArrayList parameters) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(query);
		for(int i = 0; i < parameters.size(); i++)
			statement.setString(i + 1, (String)parameters.get(i));
		return statement;
	}

	/**
	 * Joins each sort pair as field and direction. For [["username","desc"],["event_date",null]]
	 * it gives "username desc , event_date  ", with the null direction becoming empty.
	 */
	private String buildOrderBy(SearchParams searchParams, Collection knownProperties){
		StringBuffer orderBy = new StringBuffer();
		for(int i = 0; i < searchParams.getSortBy().length; i++){
			String field = searchParams.getSortBy()[i][0];
			String direction = searchParams.getSortBy()[i][1] == null ? "" : searchParams.getSortBy()[i][1].trim();
			// A field is accepted if it matches the pattern or is a known shared property.
			// Anything else, including null, throws before being written into SQL.
			if(field == null || !(SORT_FIELD_PATTERN.matcher(field).matches() || knownProperties.contains(field)))
				throw new IllegalArgumentException("Invalid sort field");
			if(!(direction.length() == 0 || direction.equalsIgnoreCase("ASC") || direction.equalsIgnoreCase("DESC")))
				throw new IllegalArgumentException("Invalid sort direction");
			orderBy.append(field).append(" ").append(direction);
			if(i < searchParams.getSortBy().length - 1){
				orderBy.append(" , ");
			}else{
				orderBy.append(" ");
			}
		}
		return orderBy.toString();
	}

	/**
	 * Fetches one event with its date, session, user and every property visible to the searcher,
	 * translated into lang. Returns null when the event is not found or a query or date parse
	 * fails.
	 */
	public EventSearchResult getEvent(String lang, String searcherUsername, int eventTypeId, int eventId) {
		Connection connection = null;
		PreparedStatement eventRetrieveStatement = null;
		EventSearchResult eventSearchResult = null;
		Pattern anonymousUserPattern = Pattern.compile("user\\..*");

		//Query all properties for that event in that event type
		EventType eventType = CommonEntityManagerFactory.getCommonEntityManager().getEventType(eventTypeId);

		// The application is resolved from the event id through tbevent, so the event table name
		// follows the event's own application.
		String application = CommonEntityManagerFactory.getCommonEntityManager().getApplicationFromEventId(eventId);

		String table = "e"
																			+ EventType.hashEventName(application, eventType.getEventTypeName());

		QueryBuilder queryBuilder = getQueryBuilder(table);
		queryBuilder.joinTable("tbuser");
		// The "second" pattern makes the selected event_date a string that the shared formatter
		// parses below.
		queryBuilder.setDateFilterPattern("second");
		queryBuilder.addDateSelector("event_date","event_date");
		queryBuilder.addPropertySelector("username","username");
		queryBuilder.addPropertySelector(table + ".user_session_id","user_session_id");

		for(int j=0;j<eventType.getEscapedEventTypeProperties(searcherUsername).length;j++){
			queryBuilder.addPropertySelector(eventType.getEscapedEventTypeProperties(searcherUsername)[j],
			                  								 eventType.getEscapedEventTypeProperties(searcherUsername)[j]);
		}

		queryBuilder.addCondition(table,
					  													 "event_id",
																	 "" + eventId);

		queryBuilder.joinTable("tbusersession");
		queryBuilder.addJoinCondition(table,"tbusersession","user_session_id");
		queryBuilder.addJoinCondition("tbusersession","tbuser","user_id");

		try{
			connection = ConnectorFactory.getConnection();

			eventRetrieveStatement = prepareQuery(connection, queryBuilder.buildQuery(), queryBuilder.getParameters());

			ResultSet resultSet = eventRetrieveStatement.executeQuery();

			SimpleDateFormat resultDateFormatter = dateFormatter.get();

			// A translation equal to its key means none exists, so the shared yyyy-MM-dd HH:mm:ss
			// format is kept.
			if(!Translator.translate(lang, "$%FullDateFormat").equals("$%FullDateFormat"))
				resultDateFormatter = new SimpleDateFormat(Translator.translate(lang, "$%FullDateFormat"));

			while(resultSet.next()){

				eventSearchResult = new EventSearchResult();

				// The date string is parsed with the shared format and reformatted in the chosen
				// display format.
				String formatedDate = resultDateFormatter.format(dateFormatter.get().parse(resultSet.getString("event_date")));

				eventSearchResult.setEventDate(formatedDate);

				eventSearchResult.setUserSessionId(resultSet.getInt("user_session_id"));

				// The hierarchical name is split on ">", each level is translated, and the levels
				// are rejoined with " > ".
				String[] eventTypeNameSplit = eventType.getHierarchicalEventTypeName().split(">");
				String eventTypeName = "";
				for(int j=0;j<eventTypeNameSplit.length;j++){
					eventTypeName += Translator.translate(lang, eventTypeNameSplit[j].trim());
					if(j<eventTypeNameSplit.length-1) eventTypeName += " > ";
				}

				eventSearchResult.setTypeName(eventTypeName);

				String rawUsername = resultSet.getString("username");
				// Usernames of the form "user." followed by anything are shown as the translated
				// word Anonymous with the raw name in brackets.
				Matcher m = anonymousUserPattern.matcher(rawUsername);
				if ( m.matches() ) {
				    eventSearchResult.setUserName(
				            Translator.translate("Anonymous") + "(" + rawUsername + ")"
				        );
				} else {
				    eventSearchResult.setUserName(rawUsername);
				}

				Properties properties = new Properties();

				// The CLOB bucket maps translated property names to TRUE for CLOB values, so
				// readers of the result can tell them apart from ordinary strings.
				properties.put(EventSearchResult.CLOB_BUCKET, new HashMap());
				for(int j=0;j<eventType.getEscapedEventTypeProperties(searcherUsername).length;j++){

					String property = eventType.getEscapedEventTypeProperties(searcherUsername)[j];
					String value = resultSet.getString(property);

					if(value!=null){
						if(eventType.getEventTypePropertiesType(searcherUsername)[j].equalsIgnoreCase("clob")){
							//CLOB properties are also flagged in the CLOB bucket
							properties.put(Translator.translate(lang, EventType.unescapeAttribute(property)), value);
							((HashMap)properties.get(EventSearchResult.CLOB_BUCKET)).put(Translator.translate(lang, EventType.unescapeAttribute(property)), Boolean.TRUE);
						}else if(eventType.getEventTypePropertiesType(searcherUsername)[j].equalsIgnoreCase(EventType.LIST)){
							// A list property's value is a list id. Its entries in the _tl table
							// are joined with commas, and the trailing comma is cut off.
							String listCommand = "select value from " + table + "_tl where list_id=" + value;
							Statement statement = connection.createStatement();
							ResultSet listResultSet = statement.executeQuery(listCommand);
							String values = "";
							while(listResultSet.next()){
								values += listResultSet.getString("value") + ",";
							}
							listResultSet.close();
							statement.close();
							// A list with no entries adds no property at all.
							if(!values.equals("")){
								values = values.substring(0,values.length()-1);
								properties.put(Translator.translate(lang, EventType.unescapeAttribute(property)), values);
							}
						}else{
							properties.put(Translator.translate(lang, EventType.unescapeAttribute(property)), value);
						}
					}
				}

				eventSearchResult.setProperties(properties);

			}

			resultSet.close();

			eventRetrieveStatement.close();

		}catch(SQLException sqle){
			logger.error("Reading event",sqle);
		} catch (ParseException e) {
			logger.error("Reading event",e);
		}finally{
    	RtbUtils.jdbcClose(connection, eventRetrieveStatement);
		}
		// If several rows came back, only the last one's result is kept.
		return eventSearchResult;
	}


	/**
	 * Returns the names of the non-group applications of the type named inside an all-applications
	 * name, keeping only those the user's roles allow.
	 */
	public String[] getApplicationsFromAllApplicationName(String rolesUsername, String applicationName){

		String applicationType = Application.getApplicationTypeFromAllApplicationsName(applicationName);
		Collection applications = getApplicationsByType(applicationType);
		Collection applicationNames = new ArrayList();

		for(Iterator it = applications.iterator();it.hasNext();){
			Application app = (Application)it.next();
			// Role names are application names with spaces replaced by underscores; for example,
			// "My Shop" is checked as "My_Shop".
			if (!app.isGroup() && AuthenticationWrapper.checkUsernameRoles(rolesUsername, new String[]{app.getName().replaceAll(" ", "_")})) {
				applicationNames.add(app.getName());
			}
		}

		return (String[]) applicationNames.toArray(new String[applicationNames.size()]);
	}


	public ArrayList getUserGroups() {
		// Returns the shared cached list without taking the lock.
		return groups;
	}

	@Override
	public ArrayList getRTBSkins() {

		Connection connection = null;
		Statement s = null;

		try {
			ArrayList skins = new ArrayList();
			
			connection = ConnectorFactory.getConnection();
			s = connection.createStatement();

			String query = "SELECT * FROM tbskin";
			ResultSet rs = s.executeQuery( query );
			while ( rs.next() ) {
				// The text colour is passed as 0 here and set separately below, so a database
				// without skin_text_color still yields every skin.
				RTBSkin currSkin = new RTBSkin(rs.getInt( "skin_id" ),
											   rs.getString( "skin_name" ),
											   rs.getInt( "skin_background_color" ),
											   rs.getFloat ( "skin_highlight_alpha" ),
											   rs.getInt( "skin_highlight_color" ),
											   rs.getInt( "skin_header_color" ),
											   rs.getInt ("skin_username_font_color"),
											   rs.getInt ("skin_logout_font_color"),
											   rs.getInt ("skin_theme_color"),
											   rs.getInt ("skin_datagrid_BG_color"),
											   0);
				skins.add(currSkin);
				// A missing text colour column is logged for each row and leaves that skin's text
				// colour at 0.
				try {
					currSkin.setTextColor(rs.getInt( "skin_text_color" ));
				} catch (SQLException sqe) {
					logger.error("Error missing text color column", sqe);
				}
			}

			rs.close();
			return skins;

		} catch ( Exception e ) {
			logger.error("Error retrieving RTBSkins", e);
	    } finally {
	    	RtbUtils.jdbcClose(connection, s);
		}

		// Reached only after an exception, so callers get null on failure and a possibly empty
		// list on success.
		return null;
	}

	@Override
	public void updateSkin(RTBSkin skin) {

		Connection connection = null;
		PreparedStatement s = null;

        try {
			connection = ConnectorFactory.getConnection();
			// Only the skin name is bound as a parameter; the numeric fields and the id are
			// written into the text.
			String query = "UPDATE tbskin "+
			                "SET skin_name = ?" + 
			                ", skin_highlight_alpha = " + skin.getHighlightAlpha() + 
			                ", skin_highlight_color = " + skin.getHighlightColor() + 
			                ", skin_background_color = " + skin.getBackgroundColor() + 
			                ", skin_header_color = " + skin.getHeaderColor() +
			                ", skin_username_font_color = " + skin.getUsernameFontColor() +
			                ", skin_logout_font_color = " + skin.getLogoutFontColor() +
			                ", skin_theme_color = " + skin.getThemeColor() +
			                ", skin_datagrid_BG_color = " + skin.getDataGridBGColor() +
			                ", skin_text_color = " + skin.getTextColor() +
		                " WHERE skin_id = " + skin.getId();
			s = connection.prepareStatement( query );
			s.setString(1, skin.getName());
			s.execute();
        } catch ( Exception e ) {
        	logger.error("Error updating RTBSkin " + skin, e);
        } finally {
        	RtbUtils.jdbcClose(connection, s);
        }
	}

	@Override
	public void setUserDefaultSkin(String username, int skinID) {

		Connection connection = null;
		PreparedStatement s = null;

        try {
			connection = ConnectorFactory.getConnection();

			// Sets the skin id in the user's preferences row. A user with no row is left
			// unchanged, because an UPDATE matches nothing.
			String query = "UPDATE tbconsole_users_prefs " +
							"SET skin_id = " + skinID + 
							" WHERE username = ?";
			s = connection.prepareStatement( query );
			s.setString(1, username);
			s.execute();

        } catch ( Exception e ) {
        	logger.error("Error setting user skin", e);
        } finally {
        	RtbUtils.jdbcClose(connection, s);
		}
	}

	@Override
	public boolean updateUserGroup(int id, String name, String description, ArrayList apps) {
		
		Connection connection = null;
		PreparedStatement s = null;
		UserGroup group = null;
		
		readLock.lock();
		// The cached group is found under the read lock, which is released before the write lock
		// is taken.
		Iterator iter = groups.iterator();
		while(iter.hasNext()) {
			UserGroup curr = (UserGroup)iter.next();
			if(curr.getId() == id) {
				group = curr;
				break;
			}
		}
		readLock.unlock();
		
		writeLock.lock();
		try {
			connection = ConnectorFactory.getConnection();
			connection.setAutoCommit(false);
			
			// The group row is updated only when the name or the description changed.
			if(!name.equals(group.getName()) || !description.equals(group.getDescription())) {

				s = connection.prepareStatement("UPDATE tbusergroup SET group_name = ?, group_description = ? WHERE user_group_id = " + id);
				s.setString(1, name);
				s.setString(2, description);
				s.execute();
				s.close();
			}
			
			// Remove applications present in both lists, leaving only the ones to add and to delete
			ArrayList toAdd = new ArrayList(apps);
			ArrayList toDelete = new ArrayList(group.getAssociatedApplications());

			// Names in both lists cancel pairwise, one match at a time. With current [A,B] and new
			// [B,C], toAdd ends as [C] and toDelete as [A].
			Iterator aIter = toAdd.iterator();
			while(aIter.hasNext()) {
				Iterator dIter = toDelete.iterator();
				String aCurr = (String)aIter.next();
				while(dIter.hasNext()) {
					if(aCurr.equals(dIter.next())) {
						aIter.remove();
						dIter.remove();
						break;
					}
				}
			}
			
			// Add new applications
			Iterator lIter = toAdd.iterator();
			// Each added name inserts a link only if tbapp has that application; an unknown name
			// inserts nothing.
			s = connection.prepareStatement("INSERT INTO tbappusergroup(user_group_id, app_id) SELECT " + id + ", app_id" +
					" FROM tbapp WHERE app_name = ?");
			while(lIter.hasNext()) {
				s.setString(1, (String)lIter.next());
				s.execute();
			}
			s.close();
			
			// Remove dropped applications
			s = connection.prepareStatement("DELETE FROM tbappusergroup WHERE user_group_id = " + id +
					" AND app_id IN (SELECT app_id FROM tbapp WHERE app_name = ?)");
			lIter = toDelete.iterator();
			while(lIter.hasNext()) {
				s.setString(1, (String)lIter.next());
				s.execute();
			}
			s.close();
			// The cache changes only after the commit succeeds, so a rollback leaves the cached
			// group as it was.
			connection.commit();
			
			group.setName(name);
			group.setDescription(description);
			
			group.getAssociatedApplications().removeAll(toDelete);
			group.getAssociatedApplications().addAll(toAdd);

			logger.info("Changed user group " + id + ". Set name " + name + ", description " + description + ", " + apps.size() + " associated applications");
			return true;
			
		} catch (SQLException sqe) {
			logger.error("Failed to change usergroup with id " + id);
			try {
				// A successful rollback returns false directly; a failed rollback is logged and
				// falls through to the final false.
				if(connection != null) connection.rollback();
				return false;
			} catch (Exception e) {
				logger.error("Failed to rollback transaction", e);
			}
		} finally {
			writeLock.unlock();
			RtbUtils.jdbcClose(connection, s);
		}
		return false;
	}

	/**
	 * Returns -1 when the user has no preferences row, the skin id is SQL NULL, or the query
	 * fails.
	 */
	public int getUserDefaultSkin(String username) {
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			connection = ConnectorFactory.getConnection();
			statement = connection.prepareStatement("SELECT skin_id FROM tbconsole_users_prefs WHERE username = ?");
			statement.setString(1, username);
			rs = statement.executeQuery();
			if (rs.next()) {
				int skinId = rs.getInt("skin_id");
				// wasNull is needed because getInt returns 0 for a NULL column, which would
				// otherwise look like skin 0.
				if (!rs.wasNull()) return skinId;
			}
		} catch (SQLException sqe) {
			logger.error("Error getting user skin", sqe);
		} finally {
			RtbUtils.jdbcClose(connection, statement, rs);
		}
		return -1;
	}

    /**
     * Reads every type name from tbapptype fresh, not from the cache. Returns null on a
     * SQLException.
     */
    public Collection getApplicationTypes() {
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;

        try {
            connection = ConnectorFactory.getConnection();
            statement = connection.createStatement();
            rs = statement.executeQuery("SELECT apptype FROM tbapptype");
            ArrayList res = new ArrayList();
            while(rs.next()){
                res.add(rs.getString(1));
            }
            return res;
        } catch (SQLException e) {
            logger.error("Getting application types", e);
        } finally {
            RtbUtils.jdbcClose(connection, statement, rs);
        }
        return null;
    }

	//Remove the session passed as the argument from the DB
	public void removeSession(int userSessionId) {

		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet rs = null;

		try {
			logger.debug("Removing anonymous session: " + userSessionId);
			connection = ConnectorFactory.getConnection();

			// Finds every event type with events in the session, grouped so each event table is
			// visited once, and deletes the session's rows from each of those tables first.
			statement = connection.prepareStatement("SELECT app_name, tbevent.event_type_id, event_name from tbevent, "
																							+	"tbevent_type, tbapp where user_session_id = ? and tbevent.event_type_id "
																							+	"= tbevent_type.event_Type_id "
																							+	"and tbapp.app_id = tbevent_type.app_id group by tbevent.event_type_id, "
																							+ "app_name, event_name");
			statement.setInt(1, userSessionId);
			rs = statement.executeQuery();

			while (rs.next()) {
				String eventTableName = "e"
			                          + EventType.hashEventName(rs.getString("app_name"),rs.getString("event_name"));

				PreparedStatement removeEventsStatement = connection.prepareStatement("DELETE FROM " + eventTableName + " WHERE "
				                                                                                        + "user_session_id = ?");

				removeEventsStatement.setInt(1, userSessionId);
				removeEventsStatement.executeUpdate();
				removeEventsStatement.close();
			}
			rs.close();
			statement.close();
			logger.debug("Session " + userSessionId + " events removed");

			// The remaining rows go in dependency order: tbevent, the session's application links,
			// then the session row itself and finally its user.
			statement = connection.prepareStatement("DELETE FROM tbevent WHERE user_session_id = ?");
			statement.setInt(1, userSessionId);
			statement.executeUpdate();
			statement.close();

			statement = connection.prepareStatement("DELETE FROM tbusersessionapp WHERE user_session_id = ?");
			statement.setInt(1, userSessionId);
			statement.executeUpdate();
			statement.close();

			//The session's user, read before its session row goes
			statement = connection.prepareStatement("SELECT user_id FROM tbusersession WHERE user_session_id = ?");
			statement.setInt(1, userSessionId);
			rs = statement.executeQuery();
			// With no session row the user id is -1, and the user delete below then matches
			// nothing.
			int userId = rs.next() ? rs.getInt(1) : -1;
			rs.close();
			statement.close();

			statement = connection.prepareStatement("DELETE FROM tbusersession WHERE user_session_id = ?");
			statement.setInt(1, userSessionId);
			statement.executeUpdate();
			statement.close();
			logger.debug("Session " + userSessionId + " top level events removed");

			statement = connection.prepareStatement("DELETE FROM tbuser WHERE user_id = ?");
			statement.setInt(1, userId);
			try{
				// A failed user delete is logged and the method goes on, so the session is still
				// counted as removed.
				statement.executeUpdate();
			}catch(SQLException sqle){
				//It may happen that a constraint error raises here
				logger.error("Could not remove User: " + userSessionId);
			}
			statement.close();
			logger.debug("Session " + userSessionId + " user removed");
			logger.debug("Session " + userSessionId + " removed");

		} catch (SQLException e) {
			logger.error("Removing session from DB", e);
		} finally {
			RtbUtils.jdbcClose(connection, statement, rs);
		}
	}

	/**
	 * Deletes the group's session links, application links and the group row in one transaction,
	 * then drops it from the cache. Returns false after a rollback.
	 */
	public boolean removeUserGroup(int id) {
		Connection connection = null;
		Statement statement = null;
		try {
			connection = ConnectorFactory.getConnection();
			connection.setAutoCommit(false);
			statement = connection.createStatement();
			statement.execute("DELETE FROM tbusersessiongroup WHERE user_group_id = "
				+ id);

			statement.execute("DELETE FROM tbappusergroup WHERE user_group_id = "
				+ id);

			statement.execute("DELETE FROM tbusergroup WHERE user_group_id = "
				+ id);

			connection.commit();
			logger.info("Usergroup " + id + " deleted.");
      // The cache is changed only after the commit, under the write lock.
      writeLock.lock();
      for(Iterator iter = groups.iterator();iter.hasNext();){
        UserGroup curr = (UserGroup)iter.next();
        if(curr.getId() == id){
          iter.remove();
          break;
        }
      }
      writeLock.unlock();
			return true;
		} catch(SQLException sqe) {
			logger.error("Failed to remove usergroup " + id, sqe);
			try {
				if (connection != null)
					connection.rollback();
			} catch(Exception e) {
				logger.error("Failed to rollback transaction", e);
			}
			return false;
		} finally {
			RtbUtils.jdbcClose(connection, statement);
		}
	}

	//Gets the group name for a certain group id
	public String getGroupName(int id) {

		Connection connection = null;
		Statement statement = null;
		ResultSet rs = null;

		try {

			connection = ConnectorFactory.getConnection();
			statement = connection.createStatement();

			// Returns the name of the group with that id, or null when there is none or the query
			// fails.
			rs = statement.executeQuery("SELECT group_name FROM tbusergroup WHERE "
			                                              + "user_group_id = " + id);
			if (!rs.next())
				return null;

			return rs.getString(1);

		} catch (SQLException sqe) {

			logger.error("Failed to get group name for id: "
				+ id, sqe);
			return null;

		} finally {
			RtbUtils.jdbcClose(connection, statement, rs);
		}
	}

	public String getSegmentName(int id) {

		Connection connection = null;
		Statement statement = null;
		ResultSet rs = null;

		try {

			connection = ConnectorFactory.getConnection();
			statement = connection.createStatement();

			// Same as getGroupName, for tbsegment.
			rs = statement.executeQuery("SELECT segment_name FROM tbsegment WHERE "
			                                              + "segment_id = " + id);
			if (!rs.next())
				return null;

			return rs.getString(1);

		} catch (SQLException sqe) {

			logger.error("Failed to get segment name for id: "
				+ id, sqe);
			return null;

		} finally {
			RtbUtils.jdbcClose(connection, statement, rs);
		}
	}

	/**
	 * Maps each hostname to its keyword regular expression, read fresh from tbkeyword_map on every
	 * call.
	 */
	public Hashtable getReferralKeywordMapping() {

		Connection connection = null;
		Statement statement = null;
		ResultSet rs = null;
		Hashtable res = new Hashtable();

		try {

			connection = ConnectorFactory.getConnection();
			statement = connection.createStatement();
			rs = statement.executeQuery("SELECT * FROM tbkeyword_map");
			while (rs.next()) {
				//Host -> Keyword regexp

				String key = rs.getString("hostname");
				String regex = rs.getString("keyword_regex");
				// Hashtable rejects null keys and values, so a row with a null hostname or regex
				// throws NullPointerException, which this method does not catch.
				res.put(key, regex);

			} rs.close();

		} catch (SQLException sqe) {
			logger.error("Failed to retrieve referral mapping", sqe);
		} finally {
			RtbUtils.jdbcClose(connection, statement, rs);
		}

		return res;

	}
}
