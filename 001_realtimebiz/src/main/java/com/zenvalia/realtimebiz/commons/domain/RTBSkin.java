/*
 * Holds one named colour scheme: an id, a name, a highlight alpha and eight colour settings stored
 * as int values, each with a getter and a setter that store whatever they are given.
 */
package com.zenvalia.realtimebiz.commons.domain;

import com.zenvalia.kiron.rmi.Serializable;

public class RTBSkin implements Serializable {
    private String name;
    private int headerColor;
    /**
     * The only float setting; every colour setting is an int.
     */
    private float highlightAlpha;
    private int highlightColor;
    private int backgroundColor;
    private int id;
	private int usernameFontColor;
	private int logoutFontColor;
	private int themeColor;
	private int dataGridBGColor;
	private int textColor;
    
    /**
     * Leaves the id and every colour at 0, the alpha at 0.0 and the name null until the setters
     * fill them in.
     */
    public RTBSkin() {
    }
    
    /**
     * Parameters run id, name, background, highlight alpha, highlight colour, header, then the
     * five remaining colours, unlike the field declaration order; since all colours are plain int,
     * a swapped argument still compiles and only shows up as a wrong colour.
     */
    public RTBSkin(int a_id, String a_name, int a_bgColor, float a_hlAlpha,
                      int a_hlColor, int a_headerColor, int a_usernameFontColor, int a_logoutFontColor, int a_themeColor ,
                      int a_dataGridBGColor, int a_textColor) {
    	
        id = a_id;
        name = a_name;
        backgroundColor = a_bgColor;
        highlightAlpha = a_hlAlpha;
        highlightColor = a_hlColor;
        headerColor = a_headerColor;
        usernameFontColor = a_usernameFontColor;
        logoutFontColor = a_logoutFontColor;
        themeColor = a_themeColor;
        dataGridBGColor = a_dataGridBGColor;
        textColor = a_textColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getHeaderColor() {
        return headerColor;
    }

    public void setHeaderColor(int headerColor) {
        this.headerColor = headerColor;
    }

    public float getHighlightAlpha() {
        return highlightAlpha;
    }

    public void setHighlightAlpha(float highlightAlpha) {
        this.highlightAlpha = highlightAlpha;
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

	/**
	 * @return Returns the logoutFontColor.
	 */
	public int getLogoutFontColor() {
		return logoutFontColor;
	}

	/**
	 * @param logoutFontColor The logoutFontColor to set.
	 */
	public void setLogoutFontColor(int logoutFontColor) {
		this.logoutFontColor = logoutFontColor;
	}

	/**
	 * @return Returns the usernameFontColor.
	 */
	public int getUsernameFontColor() {
		return usernameFontColor;
	}

	/**
	 * @param usernameFontColor The usernameFontColor to set.
	 */
	public void setUsernameFontColor(int usernameFontColor) {
		this.usernameFontColor = usernameFontColor;
	}

	/**
	 * @return Returns the themeColor.
	 */
	public int getThemeColor() {
		return themeColor;
	}

	/**
	 * @param themeColor The themeColor to set.
	 */
	public void setThemeColor(int themeColor) {
		this.themeColor = themeColor;
	}

	/**
	 * @return the dataGridBGColor
	 */
	public int getDataGridBGColor() {
		return dataGridBGColor;
	}

	/**
	 * @param dataGridBGColor the dataGridBGColor to set
	 */
	public void setDataGridBGColor(int dataGridBGColor) {
		this.dataGridBGColor = dataGridBGColor;
	}

	/**
	 * @return the textColor
	 */
	public int getTextColor() {
		return textColor;
	}

	/**
	 * @param textColor the textColor to set
	 */
	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}
    
}
