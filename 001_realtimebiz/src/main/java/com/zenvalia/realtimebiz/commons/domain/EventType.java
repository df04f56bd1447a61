/*
 * Describes one kind of event: its category path, name, report names and a set of properties held
 * as parallel arrays, where index i of the name, type, size, role, data-mining and required arrays
 * all refer to the same property. Role-aware getters walk those arrays and keep a property when
 * its role is empty or when AuthenticationWrapper accepts the requester for that role. Lookups by
 * property name scan the stored names and fall back to a fixed default when nothing matches.
 * Static helpers turn property names into stored names by appending a configured escape character
 * and back again, and shorten an application and event name pair into a compact identifier whose
 * style is chosen by application properties.
 */
package com.zenvalia.realtimebiz.commons.domain;

import com.zenvalia.kiron.rmi.Serializable;
import com.zenvalia.logging.VLogger;
import com.zenvalia.realtimebiz.bousers.AuthenticationWrapper;
import com.zenvalia.realtimebiz.commons.ApplicationProperties;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

public class EventType implements Serializable {

    static VLogger logger = VLogger.getVLogger(EventType.class);

    public static final String TEXT = "text";
    public static final String FREETEXT = "freeText";
    public static final String HIERARCHY = "hierarchy";
    public static final String NUMBER = "number";
    public static final String BOOLEAN = "bool";
    public static final String LIST = "list";

    private int id;
    /**
     * Category path, joined in list order by getHierarchicalEventTypeName.
     */
    private ArrayList categories = new ArrayList();
    private String eventTypeName;
    /**
     * Property names in their stored, escaped form; the type, size, role, datamining and required
     * arrays are indexed in step with this one and must be at least as long.
     */
    private String[] eventTypeProperties;
    private String[] eventTypePropertiesType;
    private int[] eventTypePropertiesSize;
    /**
     * Per-property role name; null or an empty string leaves that property visible to every
     * requester.
     */
    private String[] roles;
    private String[] reportsAvailable;
    private boolean[] datamining;
    private boolean[] required;
    private int order;

    /**
     * Stores references to the given list and arrays, so later changes made through the caller's
     * references show through here.
     */
    public EventType(int eventTypeId, ArrayList categories, String eventTypeName,
                     String[] reports, String[] properties, String[] propertiesType,
                     int[] propertiesSize, String[] roles, boolean[] datamining, boolean[] required, int order) {
        id = eventTypeId;
        this.categories = categories;
        this.eventTypeName = eventTypeName;
        this.reportsAvailable = reports;
        this.eventTypeProperties = properties;
        this.eventTypePropertiesType = propertiesType;
        this.eventTypePropertiesSize = propertiesSize;
        this.roles = roles;
        this.datamining = datamining;
        this.required = required;
        this.order = order;
    }

    public ArrayList getCategories() {
        return categories;
    }

    public String getEventTypeName() {
        return eventTypeName;
    }

    /**
     * Joins the categories with " > ", e.g. [Sales, Orders] gives "Sales > Orders"; the list must
     * hold at least one entry, because the last one is read by index after the loop.
     */
    public String getHierarchicalEventTypeName() {
        String res = "";
        for (int i = 0; i < categories.size() - 1; i++) {
            res += categories.get(i) + " > ";
        }
        res += categories.get(categories.size() - 1);
        return res;
    }

    public String[] getEventTypeProperties() {
        // Passes a null requester, so role-restricted properties are kept only if
        // AuthenticationWrapper accepts a null username for their role.
        return getEventTypeProperties(null);
    }

    public String[] getEscapedEventTypeProperties() {
        return getEscapedEventTypeProperties(null);
    }

    public int[] getEventTypePropertiesSize() {
        return getEventTypePropertiesSize(null);
    }

    /**
     * Returns the stored escaped names with no role filtering, as the field's own array.
     */
    public String[] witoutRoleCheckingEscapedEventTypeProperties() {
        return eventTypeProperties;
    }

    public String[] witoutRoleCheckingEventTypePropertiesType() {
        return eventTypePropertiesType;
    }

    /**
     * Keeps names whose datamining flag is set, still escaped; count ends equal to result.size(),
     * so the sized array given to toArray is filled exactly.
     */
    public String[] getEscapedDataMinableProperties() {
        ArrayList result = new ArrayList();
        int count = 0;
        for (int i = 0; i < eventTypeProperties.length; i++) {
            if (datamining[i]) {
                result.add(eventTypeProperties[i]);
                count++;
            }
        }
        return (String[]) result.toArray(new String[count]);
    }

    /**
     * Same selection as getEscapedDataMinableProperties, but walks the type array, so both results
     * line up entry for entry.
     */
    public String[] getDataMinablePropertiesType() {
        ArrayList result = new ArrayList();
        int count = 0;
        for (int i = 0; i < eventTypePropertiesType.length; i++) {
            if (datamining[i]) {
                result.add(eventTypePropertiesType[i]);
                count++;
            }
        }
        return (String[]) result.toArray(new String[count]);
    }

    /**
     * @return the eventTypePropertiesType
     */
    public String[] getEventTypePropertiesType() {
        return getEventTypePropertiesType(null);
    }

    /**
     * Filters by role and unescapes each kept name, e.g. with the default escape character a
     * stored "price_" with no role comes back as "price"; a skipped property shifts later
     * positions, so indexes here need not match the unfiltered arrays.
     */
    public String[] getEventTypeProperties(String requesterUsername) {
        ArrayList result = new ArrayList();
        for (int i = 0; i < eventTypeProperties.length; i++) {
            if ((roles[i] != null) && (!roles[i].equals(""))) {
                // Each role is checked alone, wrapped in a one-element array for
                // checkUsernameRoles.
                if (AuthenticationWrapper.checkUsernameRoles(requesterUsername, new String[]{roles[i]})) {
                    result.add(unescapeAttribute(eventTypeProperties[i]));
                }
            } else {
                result.add(unescapeAttribute(eventTypeProperties[i]));
            }
        }
        return (String[]) result.toArray(new String[0]);
    }

    public String[] getEscapedEventTypeProperties(String requesterUsername) {
        ArrayList result = new ArrayList();
        for (int i = 0; i < eventTypeProperties.length; i++) {
            if ((roles[i] != null) && (!roles[i].equals(""))) {
                if (AuthenticationWrapper.checkUsernameRoles(requesterUsername, new String[]{roles[i]})) {
                    result.add(eventTypeProperties[i]);
                }
            } else {
                result.add(eventTypeProperties[i]);
            }
        }
        return (String[]) result.toArray(new String[0]);
    }

    public String[] getEventTypePropertiesType(String requesterUsername) {
        ArrayList result = new ArrayList();
        for (int i = 0; i < eventTypePropertiesType.length; i++) {
            if ((roles[i] != null) && (!roles[i].equals(""))) {
                if (AuthenticationWrapper.checkUsernameRoles(requesterUsername, new String[]{roles[i]})) {
                    result.add(eventTypePropertiesType[i]);
                }
            } else {
                result.add(eventTypePropertiesType[i]);
            }
        }
        return (String[]) result.toArray(new String[0]);
    }

    /**
     * Sizes are boxed into Integer objects because the raw ArrayList holds only objects, then
     * copied back into an int array of the filtered length.
     */
    public int[] getEventTypePropertiesSize(String requesterUsername) {
        ArrayList result = new ArrayList();
        for (int i = 0; i < eventTypePropertiesSize.length; i++) {
            if ((roles[i] != null) && (!roles[i].equals(""))) {
                if (AuthenticationWrapper.checkUsernameRoles(requesterUsername, new String[]{roles[i]})) {
                    result.add(new Integer(eventTypePropertiesSize[i]));
                }
            } else {
                result.add(new Integer(eventTypePropertiesSize[i]));
            }
        }
        int[] intResult = new int[result.size()];
        for (int i = 0; i < intResult.length; i++) {
            intResult[i] = ((Integer) result.get(i)).intValue();
        }
        return intResult;
    }

    /**
     * Returns the first listed report, or null when the event type has none.
     */
    public String getDefaultReport() {
        if (reportsAvailable.length > 0) {
            return reportsAvailable[0];
        } else {
            return null;
        }
    }

    public String[] getReportsAvailable() {
        return reportsAvailable;
    }

    /**
     * Matches against the stored names, so callers must pass the escaped form; returns null when
     * no property matches.
     */
    public String getPropertyType(String property) {
        for (int i = 0; i < eventTypeProperties.length; i++) {
            if (eventTypeProperties[i].equals(property)) {
                return eventTypePropertiesType[i];
            }
        }
        return null;
    }

    public boolean[] getDataming() {
        return datamining;
    }

    /**
     * Returns false when the property is not found.
     */
    public boolean getDataming(String property) {
        for (int i = 0; i < eventTypeProperties.length; i++) {
            if (eventTypeProperties[i].equals(property)) {
                return datamining[i];
            }
        }
        return false;
    }

    public boolean[] getRequired() {
        return required;
    }

    /**
     * Returns false when the property is not found.
     */
    public boolean isRequired(String property) {
        for (int i = 0; i < eventTypeProperties.length; i++) {
            if (eventTypeProperties[i].equals(property)) {
                return required[i];
            }
        }
        return false;
    }

    public int getId() {
        return id;
    }

    /**
     * With escaping enabled (the default) and the default "_", "price" becomes "price_"; setting
     * event.escape to disabled or the escape character to an empty value returns the name
     * unchanged.
     */
    public static String escapeAttribute(String attribute) {
        String escape = ApplicationProperties.getProperty("event.escape", "enabled");
        if (escape.equalsIgnoreCase("disabled")) {
            return attribute;
        }

        String escapeCharacter = ApplicationProperties.getProperty("event.escapecharacter", "_");
        if ((escapeCharacter == null) || (escapeCharacter.equals(""))) {
            return attribute;
        }

        // Names already ending in the escape character, "*" and a fixed set of reserved names are
        // left as they are, e.g. "username" stays "username".
        if (attribute.endsWith(escapeCharacter) ||
                attribute.equals("*") ||
                attribute.equals("event_type_id") ||
                attribute.equals("eid") ||
                attribute.equals("app_id") || attribute.equals("event_id") ||
                attribute.equals("user_session_id") ||
                attribute.equals("event_date") ||
                attribute.equals("username") ||
                attribute.equalsIgnoreCase("eventtype")) {
            return attribute;
        } else {
            return attribute + escapeCharacter;
        }
    }

    /**
     * Reverses escapeAttribute under the same two settings, so both must be read from the same
     * configuration to round-trip.
     */
    public static String unescapeAttribute(String attribute) {
        String escape = ApplicationProperties.getProperty("event.escape", "enabled");
        if (escape.equalsIgnoreCase("disabled")) {
            return attribute;
        }

        String escapeCharacter = ApplicationProperties.getProperty("event.escapecharacter", "_");
        if ((escapeCharacter == null) || (escapeCharacter.equals(""))) {
            return attribute;
        }

        // Drops one trailing character, e.g. "price_" becomes "price" with the default "_".
        if (attribute.endsWith(escapeCharacter)) {
            return attribute.substring(0, attribute.length() - 1);
        } else {
            return attribute;
        }
    }

    /**
     * Compares categories, name, property names, property types, reports and roles; id, sizes,
     * datamining and required flags and order play no part.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EventType eventType = (EventType) o;

        if (categories != null ? !categories.equals(eventType.categories) : eventType.categories != null)
            return false;
        if (eventTypeName != null ? !eventTypeName.equals(eventType.eventTypeName) : eventType.eventTypeName != null)
            return false;
        if (!Arrays.equals(eventTypeProperties, eventType.eventTypeProperties)) return false;
        if (!Arrays.equals(eventTypePropertiesType, eventType.eventTypePropertiesType)) return false;
        if (!Arrays.equals(reportsAvailable, eventType.reportsAvailable)) return false;
        if (!Arrays.equals(roles, eventType.roles)) return false;

        return true;
    }

    /**
     * Mixes the same six fields that equals compares, so equal objects always get equal hash
     * codes.
     */
    public int hashCode() {
        int result;
        result = (categories != null ? categories.hashCode() : 0);
        result = 31 * result + (eventTypeName != null ? eventTypeName.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(eventTypeProperties);
        result = 31 * result + Arrays.hashCode(eventTypePropertiesType);
        result = 31 * result + Arrays.hashCode(roles);
        result = 31 * result + Arrays.hashCode(reportsAvailable);
        return result;
    }

    /**
     * Builds a compact name from the application and event names in one of three styles picked by
     * the event.hash property: "oldUTF8", "first", or any other value including unset.
     */
    public static String hashEventName(String applicationName, String eventName) {

        String hashType = ApplicationProperties.getProperty("event.hash", null);
        if (hashType != null && hashType.equalsIgnoreCase("oldUTF8")) {
            try {

                // UTF-8 is a charset every Java platform must support, so the catch below only
                // logs and the method goes on with the names as far as they were converted.
                applicationName = java.net.URLEncoder.encode(applicationName, "UTF-8");
                applicationName = applicationName.replace('+', ' ').replace('%', '_');

                eventName = eventName.replace(' ', '_');
                eventName = java.net.URLEncoder.encode(eventName, "UTF-8");
                eventName = eventName.replace('%', '_');
            } catch (UnsupportedEncodingException e) {
                logger.error(e);
            }
            // With a combined length under 15 the two names are simply concatenated.
            if (eventName.length() + applicationName.length() < 15) {
                // short names are used unhashed
                return applicationName + eventName;
            }
            // The suffix keeps the last 8 characters of the event name, or all of it when shorter
            // than 8, in which case len is 0 and the prefix is just the application name.
            int len = (eventName.length() < 8) ? 0 : eventName.length() - 8;
            String prefix = applicationName + eventName.substring(0, len);
            String suffix = eventName.substring(len);

            // The lowercased prefix's String.hashCode is made non-negative and divided by 10000 to
            // shorten it, e.g. 1234567890 gives 123456, and the lowercased suffix is appended.
            return "" + Math.abs(prefix.toLowerCase().hashCode()) / 10000 + suffix.toLowerCase();
        } else if (hashType != null && hashType.equalsIgnoreCase("first")) {
            // This style skips all encoding and uses the raw names.
            if (eventName.length() + applicationName.length() < 15) {
                // short names are used unhashed
                return applicationName + eventName;
            }
            int len = (eventName.length() < 8) ? 0 : eventName.length() - 8;
            String prefix = applicationName + eventName.substring(0, len);
            String suffix = eventName.substring(len);

            return "" + Math.abs(prefix.toLowerCase().hashCode()) / 10000 + suffix.toLowerCase();
        } else {
            try {
                applicationName = java.net.URLEncoder.encode(applicationName, "UTF-8");
                applicationName = applicationName.replaceAll("\\+", " ");
                applicationName = applicationName.replaceAll("%", "_");


                // Spaces become "__", which the "_" to "_U" step below turns into "_U_U".
                eventName = eventName.replaceAll(" ", "__");

                eventName = java.net.URLEncoder.encode(eventName, "UTF-8");
                // Order matters: "%" becomes "_P" first, then every "_" becomes "_U", including
                // those just made, so an encoded "%" ends up as "_UP"; URLEncoder leaves "*", "."
                // and "-" unencoded, which the last three replacements map.
                eventName = eventName.replaceAll("\\%", "_P");
                eventName = eventName.replaceAll("\\_", "_U");
                eventName = eventName.replaceAll("\\*", "_A");
                eventName = eventName.replaceAll("\\.", "_D");
                eventName = eventName.replaceAll("\\-", "_S");

            } catch (UnsupportedEncodingException e) {
                logger.error(e);
            }
            // E.g. "Shop" and "Order" pass through encoding unchanged and, at 9 characters, return
            // "ShopOrder"; "Order Placed Today" becomes "Order_U_UPlaced_U_UToday", 24 characters,
            // so the suffix is "u_utoday" after the shortened hash.
            if (eventName.length() + applicationName.length() < 15) {
                // short names are used unhashed
                return applicationName + eventName;
            }
            int len = (eventName.length() < 8) ? 0 : eventName.length() - 8;
            String prefix = applicationName + eventName.substring(0, len);
            String suffix = eventName.substring(len);

            return "" + Math.abs(prefix.toLowerCase().hashCode()) / 10000 + suffix.toLowerCase();
        }
    }

    public int getOrder() {
        return order;
    }

     /**
      * Returns 255 when no stored name matches.
      */
     public int getPropertySize(String eventProperty)   {
        for (int i = 0; i < eventTypeProperties.length; i++) {
            if (eventTypeProperties[i].equals(eventProperty)) {
                return eventTypePropertiesSize[i];
            }
        }
        return 255;
    }

    /**
     * Returns an empty string when no stored name matches, the same value that marks an
     * unrestricted property.
     */
    public String getPropertyRoles(String eventProperty) {
        for (int i = 0; i < eventTypeProperties.length; i++) {
            if (eventTypeProperties[i].equals(eventProperty)) {
                return roles[i];
            }
        }
        return "";
    }

    /**
     * Always reports false whatever name is given.
     */
    public boolean hasPropertyIndex(String eventProperty) {
        // property indexes are not supported
        return false;
    }

}
