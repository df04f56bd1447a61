/*
 * Holds a single survey count, 0 until setSurveyCount is called.
 */
package com.zenvalia.realtimebiz.commons.domain;

import com.zenvalia.kiron.rmi.Serializable;

public class SurveySummaryData implements Serializable {
    private int surveyCount;

    public int getSurveyCount() {
        return surveyCount;
    }

    public void setSurveyCount(int surveyCount) {
        this.surveyCount = surveyCount;
    }
}
