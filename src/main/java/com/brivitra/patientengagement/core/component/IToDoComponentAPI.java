package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * To Do component ABC
 */
public interface IToDoComponentAPI extends IComponentAPI {

    /**
     * Returns whether patient has access to the To Do screen.
     * @param patientSelectionContext the selected patient context.
     * @return whether patient has access to the To Do screen.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    @NonNull
    ComponentAccessResult hasAccessForToDo(@NonNull PatientContext patientSelectionContext);
  
    /**
     * Returns the To Do screen.
     * @param patientSelectionContext the selected patient context.
     * @param title the desired title for the To Do screen.
     * @param identifier an additional value for the To Do screen.
     * @return the To Do screen.
     */
    Fragment getToDoFragment(@NonNull PatientContext patientSelectionContext, @NonNull String title, String identifier);

    /**
     * Returns the To Do screen.
     * @param patientSelectionContext the selected patient context.
     * @param startWithOverdue whether to start with overdue tasks.
     * @return the To Do screen.
     */
    Fragment getToDoFragment(@NonNull PatientContext patientSelectionContext, boolean startWithOverdue);

    /**
     * Returns whether patient has access to task details screen.
     * @param patientSelectionContext the selected patient context.
     * @return whether patient has access to task details screen.
     */
    ComponentAccessResult hasAccessForToDoChangesDetail(@NonNull PatientContext patientSelectionContext);

    /**
     * Builds the fragment arguments for the details of one changed item in a task. Unlike
     * getToDoChangeDetailsWebViewFragment, it also takes isMobileTask, as markChangeAsViewed does.
     * All string arguments must be non-null.
     */
    Bundle getFragmentArgumentsForChangeDetails(@NonNull PatientContext patientSelectionContext, @NonNull Context context, @NonNull String taskId, @NonNull String changedItemId, boolean isMobileTask);

    /**
     * Creates a Change Details WebView Fragment.
     * @param patientSelectionContext the selected patient context.
     * @param taskId the ID of the Task to get details for.
     * @param changedItemId some ID.
     * @return a Change Details WebView Fragment
     */
    MyChartWebViewFragment getToDoChangeDetailsWebViewFragment(
            @NonNull PatientContext patientSelectionContext,
            @NonNull Context context,
            @NonNull String taskId,
            @NonNull String changedItemId);

    /**
     * Calls Web to update the given task's status.
     * @param patientSelectionContext the selected patient context.
     * @param context used to run on ui thread
     * @param taskId the ID of the Task to update status for.
     * @param changedItemId some ID.
     * @param statusValue the status value to set.
     * @param taskType the type of the Task.
     */
    void updateTaskStatus(@NonNull PatientContext patientSelectionContext, @NonNull Context context, @NonNull String taskId, @NonNull String changedItemId, int statusValue, int taskType);

    /**
     * Tells Web that the user has viewed details about a Task.
     * @param patientSelectionContext the selected patient context.
     * @param context used to run on ui thread
     * @param taskId the ID of the Task to update status for.
     * @param changedItemId some ID
     * @param isMobileTask an indicator if this task was created from Mobile code.
     */
    void markChangeAsViewed(@NonNull PatientContext patientSelectionContext, @NonNull Context context, @NonNull String taskId, @NonNull String changedItemId, boolean isMobileTask);

    /**
     * Creates a Link WebView Fragment.
     * @param patientSelectionContext the selected patient context.
     * @param context used to run on ui thread
     * @param path the mobile graph path
     * @param taskId the ID of the Task to get details for.
     * @param statusValue the status value to set
     * @return a Link Detail WebView Fragment
     */
    MyChartWebViewFragment getLinkTaskDetailWebViewFragment(@NonNull PatientContext patientSelectionContext, @NonNull Context context, @NonNull String path, @NonNull String taskId, int statusValue);

    /**
     * Returns a To Do screen for overdue tasks.
     * @param patientSelectionContext the selected patient context.
     * @return a To Do screen for overdue tasks.
     */
    Fragment getToDoOverdueFragment(@NonNull PatientContext patientSelectionContext);
}
