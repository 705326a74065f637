/*
 * Callback contract through which a change handler receives lists of model problems.
 */
package com.mellano.aif.datamodel;

import java.util.ArrayList;

public interface ProblemReportHandler extends ChangeHandler
{
    public void notifyProblems( ArrayList<ModelProblem> problems );
}
