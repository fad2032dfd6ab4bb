/*
 * Fragment for the app list. onActivityCreated builds the adapter with one ActionHandler per
 * action code, wires row taps and the filter field, and asks the host, which must be an
 * SDMServiceActivity, for the service binder. When the binder arrives, the fragment takes the
 * service's AppControlWorker and rebuilds the list on the service pool. Each row action also runs
 * on the pool and ends with showList. showList puts the worker's current items into the adapter
 * and reapplies the typed filter, on the main thread.
 */
package eu.lorvebex.sdm.appcontrol;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import eu.lorvebex.sdm.ItemClickHandler;
import eu.lorvebex.sdm.SDMBinder;
import eu.lorvebex.sdm.SDMService;
import eu.lorvebex.sdm.SDMServiceActivity;
import eu.lorvebex.sdm.SdmContext;
import eu.lorvebex.sdm.tools.BackgroundTask;

import info.i07bd.i12e4d.R;

/**
 * The installed apps with a filter field. A tap selects a row and shows its actions, which run on
 * the service's pool; the list is shown again after each.
 */
public class AppControlFragment extends Fragment implements ItemClickHandler
{
	/**
	 * Action codes. Each ActionHandler keeps one code, and the switch in onAction maps it to one
	 * worker method.
	 */
	private static final int RUN = 0, KILL = 1, EXPORT = 2, REMOVE = 3, REMOVE_KEEP_DATA = 4, RESET = 5, FROST = 6, AUTOSTART = 7;
	AppControlAdapter adapter;
	ListView listView;
	EditText filterText;
	private SDMService service;
	private AppControlWorker worker;
	/** The host, kept for the pool's tasks, which may end after the fragment is detached. */
	private Activity activity;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_appcontrol, container, false);
		listView = (ListView) v.findViewById(android.R.id.list);
		filterText = (EditText) v.findViewById(R.id.et_filter);
		return v;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		adapter = new AppControlAdapter(SdmContext.getInstance(activity.getApplicationContext()), activity);
		// Each adapter slot gets its own handler, so the button pressed decides the code and the
		// object passed decides the app.
		adapter.runner = new ActionHandler(RUN);
		adapter.killer = new ActionHandler(KILL);
		adapter.exporter = new ActionHandler(EXPORT);
		adapter.remover = new ActionHandler(REMOVE);
		adapter.keepDataRemover = new ActionHandler(REMOVE_KEEP_DATA);
		adapter.resetter = new ActionHandler(RESET);
		adapter.froster = new ActionHandler(FROST);
		adapter.autostartHandler = new ActionHandler(AUTOSTART);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Stores the tapped item and its position, then redraws so the row is drawn with
				// the new selection.
				adapter.selectedObject = (AppControlObject) adapter.getItem(position);
				adapter.selectedPosition = position;
				adapter.notifyDataSetChanged();
			}
		});
		filterText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Refilters after each edit. The work runs off the main thread and comes back
				// through publishResults.
				adapter.getFilter().filter(s);
			}
		});
		((SDMServiceActivity) activity).requestBinder(this);
	}

	@Override
	public final void onBinderReady(SDMBinder binder)
	{
		service = binder.service;
		// Looked up once per binding. Every rebuild and action in this fragment uses this same
		// worker.
		worker = (AppControlWorker) service.getWorker(AppControlWorker.class);
		service.runTask(new BackgroundTask()
		{
			@Override
			public void execute()
			{
				// Called on the pool thread, off the main thread. showList then moves the result
				// to the UI.
				worker.rebuild();
				showList();
			}
		});
	}

	/**
	 * Shows the worker's list on the main thread, filtered by the field's text.
	 */
	private void showList()
	{
		// Posted through the saved activity, because this runs from pool tasks, not the main
		// thread.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// After new items are set, the filter is run again with the field's text, so the
				// displayed rows come from the fresh list and still match what the user typed.
				adapter.setItems(worker.getItems());
				adapter.getFilter().filter(filterText.getText());
			}
		});
	}

	private final class ActionHandler implements AppActionListener
	{
		private final int action;

		ActionHandler(int action)
		{
			this.action = action;
		}

		@Override
		public final void onAction(final AppControlObject obj)
		{
			service.runTask(new BackgroundTask()
			{
				@Override
				public void execute()
				{
					// REMOVE and REMOVE_KEEP_DATA differ only in the keepData flag. Any result the
					// worker returns is ignored, and the list is shown again either way.
					switch (action)
					{
						case RUN: worker.run(obj); break;
						case KILL: worker.kill(obj); break;
						case EXPORT: worker.export(obj); break;
						case REMOVE: worker.remove(obj, false); break;
						case REMOVE_KEEP_DATA: worker.remove(obj, true); break;
						case RESET: worker.reset(obj); break;
						case FROST: worker.frost(obj); break;
						case AUTOSTART: worker.toggleAutostart(obj); break;
					}
					showList();
				}
			});
		}
	}
}
