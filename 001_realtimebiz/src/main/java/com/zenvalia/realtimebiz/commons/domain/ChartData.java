/*
 * Builds a table of chart rows, each a Hashtable mapping the x field name to that row's x value
 * and every y field name to a Double that starts at zero. Rows are added by x value, addressed by
 * list position, and filled by setValue. They can be found again by x value, sorted by one y
 * field, or reversed, while comparison fields, offset, date range and unit ride along as metadata.
 */
package com.zenvalia.realtimebiz.commons.domain;

import com.zenvalia.kiron.rmi.Serializable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;

public class ChartData implements Serializable {
	
	private String xField;
	private String[] yFields;
	private String[] compYFields;
	private long compOffset;
	private String startDate;
	private String endDate;
	
	// Each item is a Hashtable mapping the x field and every y field to its value
	private ArrayList data = new ArrayList();
	/**
	 * One shared zero Double fills every cell not yet set.
	 */
	private Double zero = new Double(0.0);
	private boolean reverted = false;
	
	private String unit;
	
	public ChartData(String xField, String[] yFields) {
		this.xField = xField;
		this.yFields = yFields;
		// A null list of y fields becomes empty, so later loops over yFields run zero times.
		if(yFields == null) {
			this.yFields = new String[0];
		}
	}
	
	public ChartData(String xField,int[] xFieldValues, String[] yFields) {
		Integer[] xValues = new Integer[xFieldValues.length];
		for (int i = 0; i < xValues.length; i++) {
			// Int x values are boxed as Integer, so lookups must use the int overloads;
			// getXValuePosition("5") does not find a row added as 5.
			xValues[i] = new Integer(xFieldValues[i]);
		}
		buildChartData(xField, xValues, yFields);
	}
	
	public ChartData(String xfield, String[] xvalues, String[] yFields) {
		buildChartData(xfield, xvalues, yFields);
	}
	
	private void buildChartData(String xField, Object[] xValues, String[] yFields) {
		this.xField = xField;
		// Unlike the two-argument constructor, a null yFields is kept here, so it must be non-null
		// whenever xValues is not empty.
		this.yFields = yFields;
		for (int i = 0; i < xValues.length; i++) {
			Object xValue = xValues[i];
			Hashtable node = new Hashtable();
			node.put(xField, xValue);
			for (int j = 0; j < yFields.length; j++) {
				node.put(yFields[j], zero);
			}
			data.add(node);
		}
	}
	
	public long getCompOffset() {
		return compOffset;
	}

	public void setCompOffset(long compOffset) {
		this.compOffset = compOffset;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public int addXValue(int xFieldValue) {
		return addXValueObject(new Integer(xFieldValue));
	}

	public int addXValue(String xFieldValue) {
		return addXValueObject(xFieldValue);
	}

	public int addXValueObject(Object xFieldValue) {
		Hashtable node = new Hashtable();
		node.put(xField, xFieldValue);
		for (int j = 0; j < yFields.length; j++) {
			node.put(yFields[j], zero);
		}
		data.add(node);
		// Returns the new row's index; with three rows before the call it returns 3.
		return data.size() - 1;
	}

	public void addComplementaryXFieldValue(int position, String complementaryXfield, Object value) {
		// position must be an existing row; the value is stored under its own field name next to
		// the x and y values.
		Hashtable node = (Hashtable)data.get(position);
		if (node == null) {
			node = new Hashtable();
			data.add(node);
		}
		node.put(complementaryXfield, value);
	}
	
	public void setValue(int position, double[] values) {
		Hashtable node = (Hashtable)data.get(position);
		if (node != null) {
			// values must hold at least one entry per y field, in yFields order; extra entries are
			// ignored.
			for (int i = 0; i < yFields.length; i++) {
				node.put(yFields[i], new Double(values[i]));
			}
		}
	}
	
	public void setValue(int position, String yField, double value) {
		Hashtable node = (Hashtable)data.get(position);
		if (node != null) {
			node.put(yField, new Double(value));
		}
	}
	
	public void sortAsc(final String yField) {
		Collections.sort(data, new Comparator() {
			public int compare(Object o1, Object o2) {
				Hashtable h1 = (Hashtable)o1;
				Hashtable h2 = (Hashtable)o2;
				Double d1 = (Double)h1.get(yField);
				Double d2 = (Double)h2.get(yField);
				// Every row must hold a Double under yField, or this throws NullPointerException;
				// swapping the operands gives sortDesc's largest-first order.
				return Double.compare(d1.doubleValue(), d2.doubleValue());
			}
		});
	}
	
	public void sortDesc(final String yField) {
		Collections.sort(data, new Comparator() {
			public int compare(Object o1, Object o2) {
				Hashtable h1 = (Hashtable)o1;
				Hashtable h2 = (Hashtable)o2;
				Double d1 = (Double)h1.get(yField);
				Double d2 = (Double)h2.get(yField);
				return Double.compare(d2.doubleValue(), d1.doubleValue());
			}
		});
	}

	public int getXValuePosition(int xFieldValue) {
		return getXValueObjectPosition(new Integer(xFieldValue));
	}

	public int getXValuePosition(String xFieldValue) {
		return getXValueObjectPosition(xFieldValue);
	}					

	public int getXValueObjectPosition(Object xFieldValue) {
		for (int i = 0; i < data.size(); i++) {
			// Linear scan that returns the first matching row, or -1 when none matches; a null
			// argument throws NullPointerException.
			if (xFieldValue.equals(getValue(i,xField))) {
				return i;
			}
		}
		return -1;
	}

	public Object getValue(int position, String yField) {
		try {
			// An out-of-range position yields null rather than an exception; getXValue below has
			// no such guard.
			return ((Hashtable)data.get(position)).get(yField);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
		
	}
	
	public Object getXValue(int position) {
		return ((Hashtable)data.get(position)).get(xField);
	}
	
	public ArrayList getData() {
		return data;
	}
	
	public void putYField(String yField) {
		String[] newYFields = new String[yFields.length + 1];
		for (int i = 0; i < yFields.length; i++) {
			if (yFields[i].equals(yField)) {
				// A field already present leaves the table unchanged.
				return;
			}
			newYFields[i] = yFields[i];
		}
		newYFields[newYFields.length - 1] = yField;
		yFields = newYFields;
		Iterator it = data.iterator();
		while (it.hasNext()) {
			Hashtable node = (Hashtable)it.next();
			// Each existing row gets the new field at zero: with fields {a, b}, putYField("c")
			// gives {a, b, c} and c = 0.0 in every row.
			node.put(yField, zero);
		}
	}
	
	public String getXField() {
		return xField;
	}

	public String[] getYFields() {
		return yFields;
	}

	public String[] getCompYFields() {
		return compYFields;
	}

	public void setCompYFields(String[] compYFields) {
		this.compYFields = compYFields;
	}

	public int size() {
		return data.size();
	}
	
	public void reverse() {
		Collections.reverse(data);
		// reverted flips on each call, so two calls restore both the row order and the flag.
		reverted = !reverted;
	}
	
	public String toString() {
		StringBuffer strBuffer = new StringBuffer();
		for (int i = 0; i < data.size(); i++) {
			strBuffer.append(i).append(":").append(data.get(i)).append("\n");
		}
		return strBuffer.toString();
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String string) {
		unit = string;
	}

}
