/*
 * Carries every setting for one chart request: application, event types and segments, chart type
 * and granularity, a date range, limit and order, plus one Properties filter set per chart. Filter
 * sets are addressed by index. The reserved keys "_dv_" and "_dv_scope" inside a set hold the
 * distribution variable and its scope, and the filter key and value readers skip them. Several
 * getters fill in defaults by writing into the object itself. equals and hashCode cover the same
 * fields, and clone copies every array so a copy can be changed on its own.
 */
package com.zenvalia.realtimebiz.commons.domain;

import com.zenvalia.kiron.rmi.Serializable;
import com.zenvalia.realtimebiz.commons.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ChartParams implements Serializable, Cloneable{
	/* STATIC PART BEGIN */
	public static String MINUTE = "minute";
	public static String HOUR = "hour";
	public static String DAY = "day";
	public static String WEEK = "week";
	public static String MONTH = "month";
	public static String QUARTER = "quarter";
	public static String YEAR = "year";
	public static String EVOLUTION = "evolution";
	public static String TOPS = "top";
	public static String DISTRIBUTION = "distribution";
	/* STATIC PART END */
	
	private String name;
	private String application;
	private String type;
	private String[] eventTypeNames;
	private String granularity = DAY;
	
	/* properties filter */
	protected Properties[] properties;
	
	/* evolution params */
    private String[] evolutionLegends;
	
	/**
	 * Matched to eventTypeNames by index; getSegments sizes it from that array when it is unset.
	 */
	private String[] segments;
	
	private String yAxis;
	private String[] yAxisType;
	private String startdate;
	private String enddate;
	private long compOffset;
	private String limit;
	private String order;	
	
	
	public String getApplication() {
		return application;
	}
	public void setApplication(String application) {
		this.application = application;
	}
	public String getEnddate() {
		return enddate;
	}
	public void setEnddate(String enddate) {
		this.enddate = enddate;
	}
	public long getCompOffset() {
		return compOffset;
	}
	public void setCompOffset(long compOffset) {
		this.compOffset = compOffset;
	}
	public String[] getEventTypeNames() {
		return eventTypeNames;
	}
	public void setEventTypeNames(String[] eventTypeNames) {
		this.eventTypeNames = eventTypeNames;
	}
	/**
	 * Replaces only slot 0. A null array becomes a one-element array; otherwise the other names
	 * stay as they are.
	 */
	public void setEventTypeName(String eventTypeName) {
		if (eventTypeNames == null) {
			eventTypeNames = new String[1];
		}
		eventTypeNames[0] = eventTypeName;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * Returns the first segment, "Global" when there is none.
	 * @return
	 */
	public String getSegment() {
		if (segments==null || segments.length==0) {
			return Constants.GLOBAL_SEGMENT;
		}
		// A null first entry is replaced in the field itself, so later calls and getSegments see
		// Global too.
		if (segments[0] == null) {
			segments[0] = Constants.GLOBAL_SEGMENT;
		}
		return segments[0];
	}
	public String[] getSegments(){
		// Needs eventTypeNames to be set when segments is null, since its length gives the number
		// of segments; for example, three event types give three Global segments.
		if (segments==null) {
			segments = new String[eventTypeNames.length];
			for (int i= 0; i < segments.length; i++) {
				segments[i] = Constants.GLOBAL_SEGMENT;
			}
		}
		/* missing segments default to Global */
		for (int i= 0; i < segments.length; i++) {
			// Null gaps in a caller-supplied array are filled in place, and the returned array is
			// the field itself.
			if (segments[i]==null) {
				segments[i] = Constants.GLOBAL_SEGMENT;
			}
		}
		return segments;
	}
	public void setSegments(String[] segments) {
		this.segments = segments;
	}
	public String getYAxis() {
		return yAxis;
	}
	public void setYAxis(String axis) {
		yAxis = axis;
	}
	public String[] getYAxisType() {
		return yAxisType;
	}
	public void setYAxisType(String[] axisType) {
		yAxisType = axisType;
	}
	public String getStartdate() {
		return startdate;
	}
	public void setStartdate(String startdate) {
		this.startdate = startdate;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}

	public String getLimit() {
		return limit;
	}
	public void setLimit(String limit) {
		this.limit = limit;
	}
	public String getOrder() {
		return order;
	}
	public void setOrder(String order) {
		this.order = order;
	}

	public void setProperties(Properties properties[]){
		this.properties=properties;
	}
	public Properties[] getProperties() {
		return properties;
	}
	public void setProperty(String property,String value) {
		setProperty(property, value, 0);
	}
	/**
	 * Grows the array to idx + 1 slots when needed, keeping existing sets and giving new slots
	 * empty Properties. For example, one set and idx 2 give three sets, with slots 1 and 2 empty,
	 * before the key is written into slot 2.
	 */
	public void setProperty(String property,String value,int idx){
		if (properties == null || properties.length <= idx){
		        Properties[] oldProperties = properties;
		        properties = new Properties[idx + 1];//need when idx>0
		        for (int i = 0; i < idx+1; i++) {
		        	properties[i] = (oldProperties != null && i < oldProperties.length) ? oldProperties[i] : new Properties();
                }
			
		}
		properties[idx].setProperty(property, value);
	}

	
	public String getGranularity() {
		return granularity;
	}
	public void setGranularity(String granularity) {
		this.granularity = granularity;
	}
	public String getEscapedDistributionVariable() {
                return getEscapedDistributionVariable(0);
        }
	/** gets the distribution variable escaped */
	public String getEscapedDistributionVariable(int idx){
		// Returns null when there are no sets, idx is past the end, the slot is null or it has no
		// "_dv_" key; otherwise the value passes through EventType.escapeAttribute.
		if(properties==null || idx>=properties.length){
			return null;
		}else{
			Properties props=properties[idx];
			if(props!=null){
				String dv=props.getProperty("_dv_");
				if(dv!=null){
					return EventType.escapeAttribute(dv);
				}
			}
		}
		return null;
	}
	
	  /** gets the distribution variable scope */
        public String getDistributionVariableScope(){
		return getDistributionVariableScope(0);
        }

	/**
	 * Distribution variable scope is NOT escaped
	 */
        public String getDistributionVariableScope(int idx){
                // Same lookup as getEscapedDistributionVariable, but on "_dv_scope", and the value
                // is returned unescaped.
                if(properties==null || idx>=properties.length){
                        return null;
                }else{
                        Properties props=properties[idx];
                        if(props!=null){
                                String dvScope=props.getProperty("_dv_scope");
                                if(dvScope!=null){
                                        return dvScope;
                                }
                        }
                }
                return null;
        }

	
	/**
	 * Writes into slot 0 only, creating a one-set array when there are none; other sets keep their
	 * own "_dv_" value.
	 */
	public void setDistributionVariable(String distributionVariable) {
		if (properties != null) {
			properties[0].setProperty("_dv_", distributionVariable);
		} else {
			Properties props=new Properties();
			props.setProperty("_dv_", distributionVariable);
			properties = new Properties[]{props};
		}
	}
	

	
	public int getNumberOfCharts(){
		if(properties==null){
			return 0;
		}else{
			return properties.length;
		}
	}
	
	/** Filter keys escaped, excluding the distribution variable and its scope.
	 */
	public String[] getEscapedPropertyfilterkeys() {
	     return getEscapedPropertyfilterkeys(0);
	}  
	
	public String[] getEscapedPropertyfilterkeys(int idx) {
		ArrayList filterKeys = new ArrayList();
		if(properties!=null && idx<properties.length){
			Properties props=properties[idx];
			if(props!=null){
				Set entrySet=props.entrySet();
				Iterator it=entrySet.iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					// Reserved distribution keys are left out so only real filters are returned;
					// the remaining keys are escaped the same way as the distribution variable.
					if(!(entry.getKey().equals("_dv_") || entry.getKey().equals("_dv_scope"))){
						filterKeys.add(EventType.escapeAttribute((String) entry.getKey()));
					}
					
				}
			}
		}
		return (String[]) filterKeys.toArray(new String[0]);		
	}
	/* 
	 * Values are taken from the entry set, in the same order as the
	 * keys returned by getEscapedPropertyfilterkeys.
	 */
	
	public Object[] getPropertyfiltervalues() {
	      return getPropertyfiltervalues(0);
	}
	
	public Object[] getPropertyfiltervalues(int idx) {
		ArrayList filterValues = new ArrayList();
		if(properties!=null && idx<properties.length){
			Properties props=properties[idx];
			if(props!=null){
				Set entrySet=props.entrySet();
				Iterator it=entrySet.iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					// Skips the same reserved keys as getEscapedPropertyfilterkeys, which keeps
					// each value at the same position as its key there.
					if(entry.getKey()!=null && !(entry.getKey().equals("_dv_") || entry.getKey().equals("_dv_scope"))){
						filterValues.add(entry.getValue());
					}
				}
			}
		}
		return filterValues.toArray();
	}
	
	/* evolution params */
	public String[] getEvolutionLegends() {
		if (evolutionLegends == null) {
                        return eventTypeNames;
                } else {
			return evolutionLegends;
		}
	}
        /**
         * Uses the same fallback as getEvolutionLegends and picks element idx from whichever array
         * is in effect.
         */
        public String getEvolutionLegend(int idx) {
		if (evolutionLegends == null) {
			return eventTypeNames[idx];
		} else {
			return evolutionLegends[idx];
		}
        }        
	public void setEvolutionLegends(String[] _evolutionLegends) {
       		evolutionLegends = _evolutionLegends;
	}
	
	/**
	 * Folds each entry's hash into a running 17/37 product, set after set. The reserved "_dv_"
	 * keys count too, so changing the distribution variable changes the hash.
	 */
	private int getFiltersHashCode() {
		if(properties==null){
			return 0;
		}else{
			int code=17;
			for(int i=0;i<properties.length;i++){
				Set entrySet=properties[i].entrySet();
				Iterator it=entrySet.iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					code = 37 * code + entry.hashCode();
				}
			}
			return code;
		}
	}

	
	/**
	 * Covers exactly the fields that equals compares; name, segments, y-axis settings, compOffset
	 * and legends are left out, so params that differ only in those are equal and hash alike.
	 */
	public int hashCode() {
		int code = 17;
		int eventypehash = eventTypeNames==null ? 0 : Arrays.asList(eventTypeNames).hashCode();
		code = 37 * code + eventypehash; 
		code = 37 * code + ((application==null) ? 0 : application.hashCode());
		code = 37 * code + ((type==null) ? 0 : type.hashCode());
		code = 37 * code + ((granularity==null) ? 0 : granularity.hashCode());
		code = 37 * code + ((startdate==null) ? 0 : startdate.hashCode());
		code = 37 * code + ((enddate==null) ? 0 : enddate.hashCode());
		code = 37 * code + ((limit==null) ? 0 : limit.hashCode());
		code = 37 * code + ((order==null) ? 0 : order.hashCode());		
		code = 37 * code + getFiltersHashCode();
		return code;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof ChartParams)) return false;
		ChartParams cp=(ChartParams) obj;
		// Filter sets are compared by key/value content through Arrays.equals, which matches the
		// entry hashes used in getFiltersHashCode.
		return 
			Arrays.equals(eventTypeNames,cp.eventTypeNames) &&
			application.equals(cp.application) &&
			type.equals(cp.type) &&
			granularity.equals(cp.granularity) &&
			(startdate==null?cp.startdate==null:startdate.equals(cp.startdate)) &&
                        (enddate==null?cp.enddate==null:enddate.equals(cp.enddate)) &&
			(limit==null?cp.limit==null:limit.equals(cp.limit)) &&
			(order==null?cp.order==null:order.equals(cp.order)) &&
			/* checks properties are equal */
			Arrays.equals(properties,cp.properties)
			;
	}
		
	/**
	 * Starts from the field copy made by super.clone, then gives the copy its own arrays and its
	 * own Properties per slot, so setProperty or getSegments on the copy leave the original
	 * untouched; the String elements are shared because they cannot change.
	 */
	public Object clone() throws CloneNotSupportedException {
		ChartParams copy = (ChartParams) super.clone();
		if(properties!=null){
			copy.properties = (Properties[]) properties.clone();
			for(int i=0;i<copy.properties.length;i++){
				copy.properties[i] = (Properties) properties[i].clone();
			}
		}
		if(eventTypeNames!=null){
			copy.eventTypeNames= (String[]) eventTypeNames.clone();
		}
		if(evolutionLegends!=null){
			copy.evolutionLegends = (String[]) evolutionLegends.clone();
		}
		if(segments!=null){
			copy.segments = (String[]) segments.clone();
		}
		if(yAxisType!=null){
                	copy.yAxisType = (String[]) yAxisType.clone();
		}
		return copy;
	}
}
