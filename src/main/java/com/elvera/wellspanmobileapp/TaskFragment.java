/*
 * Runs one background job in a retained fragment so the job outlives activity recreation and its
 * result reaches whichever activity is attached when it finishes. A caller calls setTask, then
 * adds the fragment; onCreate starts the job, the handler does the work on the background thread
 * with the application context, and onPostExecute passes the result to the host activity, which
 * must implement ITaskActivity. Finishing or cancelling clears all task state.
 */
package com.elvera.wellspanmobileapp;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class TaskFragment<Params, Result> extends Fragment {
	static final String TAG = "com.elvera.wellspanmobileapp.TaskFragment";
	
	private AsyncTask<Params, Integer, Result> _task;
	private ITaskHandler<Params, Result> _handler;
	private ITaskActivity<Result> _activity;
	private Context _applicationContext;
	private Params[] _params;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		// Retained instances skip onCreate on configuration changes, so the task starts only once;
		// a task set after this point is never executed.
		setRetainInstance(true);
	
		if (_task != null) {
			// Starts the task set through setTask.
			_task.execute(_params);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The cast checks only the raw interface type; the Result type argument is erased and
			// not verified.
			_activity = (ITaskActivity<Result>)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity for TaskFragment must implement ITaskActivity<Result>");
		}

		_applicationContext = activity.getApplicationContext();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (_task != null) {
			// Cancelling with interrupt stops the job; onCancelled then clears the handler and
			// context.
			_task.cancel(true);
			_task = null;
			_params = null;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		_activity = null;
		_applicationContext = null;
	}

	@SafeVarargs
	public final void setTask(ITaskHandler<Params, Result> handler, Params... params) {
		if (_task != null) {
			throw new IllegalStateException("Tried setting a task when a task was already set");
		}

		_task = new Task();
		_handler = handler;
		_params = params;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    return inflater.inflate(R.layout.fragment_loading, container, false);
	}

	public interface ITaskHandler<Params, Result> {
		Result onDoInBackground(Context context, Params... params);
		void onUpdate(Integer... progress);

	}

	public interface ITaskActivity<Result> {
		void didCompleteTask(Result result);
	}

	private class Task extends AsyncTask<Params, Integer, Result> {
		@SafeVarargs
		@Override
		protected final Result doInBackground(Params... params) {
			return _handler.onDoInBackground(_applicationContext, params);
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			_handler.onUpdate(progress);
		}

		@Override
		protected void onPostExecute(Result result) {
			// Null when no activity is attached at this moment, in which case the result is
			// dropped.
			if (_activity != null) {
				_activity.didCompleteTask(result);
			}

			_task = null;
			_handler = null;
			_params = null;
			_applicationContext = null;
		}

		@Override
		protected void onCancelled() {
			_task = null;
			_handler = null;
			_params = null;
			_applicationContext = null;			
		}
	}
}
