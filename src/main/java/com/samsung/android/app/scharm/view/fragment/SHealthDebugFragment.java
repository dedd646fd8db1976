/*
 * Runs a debug screen for S Health data: it shows profile values, lists step records read from a
 * local database filtered by date, runs a synthetic step-sync procedure and exports the database
 * file. onCreateView inflates the views and registers a profile handler and a database-reader
 * handler with SHealthDebugManager, whose callbacks update the fields and the list. onResume fills
 * the profile fields from the "shealth_debug" preferences file, with fallbacks. The sync menu item
 * asks for a record count and starts ProcedureTask, which registers a sync handler with both
 * managers, generates data in the background and marks step rows done as events arrive.
 * onDestroyView unregisters whichever handlers are still held.
 */
package com.samsung.android.app.scharm.view.fragment;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.scharm.R;
import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.health.database.SHealthSharedpreferences;
import com.samsung.android.app.scharm.health.debug.DebugBigDataSyncHandler;
import com.samsung.android.app.scharm.health.debug.DebugDbExport;
import com.samsung.android.app.scharm.health.debug.DebugDbReaderHandler;
import com.samsung.android.app.scharm.health.debug.DebugProfileReceiveHandler;
import com.samsung.android.app.scharm.health.debug.SHealthDebugManager;
import com.samsung.android.app.scharm.manager.SCharmManager;
import com.samsung.android.app.scharm.manager.TestManager;
import com.samsung.android.app.scharm.util.SharedPreferencesUtil;
import com.samsung.android.app.scharm.view.CustomMenu;

import java.util.ArrayList;

public class SHealthDebugFragment extends Fragment implements View.OnClickListener {

	private final String TAG = "SHealthDebugFragment";

	private SCharmManager mSCharmManager;
	private SHealthDebugManager mSHealthManager;

	/**
	 * Created only when S Health is installed, or later through initTestManager; it generates the
	 * synthetic step data for ProcedureTask.
	 */
	private TestManager mTestManager;

	/**
	 * Filled first by onResume from preferences, then overwritten field by field by setProfileData
	 * when a profile message arrives.
	 */
	private TextView tv_name, tv_birthDate, tv_country, tv_gender, tv_height, tv_weight, tv_heightUnit, tv_weightUnit,
			tv_disclosure, tv_activityType, tv_distanceUnit, tv_temperatureUnit, tv_bloodGlucoseUnit;

	/**
	 * Shows the sum of the step column of the rows currently listed, or "-" when there are none.
	 */
	private TextView tv_dbResultStep;

	private Button btn_clearDb;
	private Spinner spinner;

	private ListView lv_dbData;
	private ReadFromDbData mDbAdapter;
	/**
	 * The same list instance is handed to mDbAdapter, so refreshDbData edits it in place and then
	 * notifies the adapter instead of building a new adapter.
	 */
	private ArrayList<DbData> mDbDataItem;
	private RelativeLayout rl_dbResult;
	private TextView tv_noData;

	/**
	 * Kept so the list adapter can inflate row views later.
	 */
	private LayoutInflater mInflater;
	/**
	 * The count-input dialog; it is null when no such dialog exists, because its dismiss listener
	 * clears it.
	 */
	private Dialog mDialog;

	@Override
	public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {

		mInflater = paramLayoutInflater;

		View rootView = mInflater.inflate(R.layout.fragment_s_health_debug, paramViewGroup, false);

		ActionBar actionBar = getActivity().getActionBar();

		actionBar.setDisplayShowCustomEnabled(true);

		actionBar.setCustomView(R.layout.actionbar_home_as_up);

		// The title view comes from the custom action bar layout set just above, so it has to be
		// looked up after setCustomView.
		TextView title = (TextView)actionBar.getCustomView().findViewById(android.R.id.title);

		title.setText("S Health Debug");

		// The custom home button sends a CustomMenu item through onOptionsItemSelected, so what it
		// does depends on the id that item reports.
		actionBar.getCustomView().findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				CustomMenu cmenu = new CustomMenu();

				onOptionsItemSelected(cmenu);
			}
		});

		actionBar.show();

		tv_name = (TextView)rootView.findViewById(R.id.tv_name);
		tv_birthDate = (TextView)rootView.findViewById(R.id.tv_birthDate);
		tv_country = (TextView)rootView.findViewById(R.id.tv_country);
		tv_gender = (TextView)rootView.findViewById(R.id.tv_gender);
		tv_height = (TextView)rootView.findViewById(R.id.tv_height);
		tv_weight = (TextView)rootView.findViewById(R.id.tv_weight);
		tv_heightUnit = (TextView)rootView.findViewById(R.id.tv_heightUnit);
		tv_weightUnit = (TextView)rootView.findViewById(R.id.tv_weightUnit);
		tv_disclosure = (TextView)rootView.findViewById(R.id.tv_disclosure);
		tv_activityType = (TextView)rootView.findViewById(R.id.tv_activityType);
		tv_distanceUnit = (TextView)rootView.findViewById(R.id.tv_distanceUnit);
		tv_temperatureUnit = (TextView)rootView.findViewById(R.id.tv_temperatureUnit);
		tv_bloodGlucoseUnit = (TextView)rootView.findViewById(R.id.tv_bloodGlucoseUnit);

		btn_clearDb = (Button)rootView.findViewById(R.id.btn_clearDb);
		btn_clearDb.setOnClickListener(this);

		spinner = (Spinner)rootView.findViewById(R.id.spinner);

		lv_dbData = (ListView)rootView.findViewById(R.id.lv_dbData);

		rl_dbResult = (RelativeLayout)rootView.findViewById(R.id.rl_dbResult);
		tv_dbResultStep = (TextView)rootView.findViewById(R.id.tv_dbResultStep);

		tv_noData = (TextView)rootView.findViewById(R.id.tv_noData);

		// The adapter is attached before the install check, so the list exists even when the
		// method returns early.
		mDbDataItem = new ArrayList<>();
		mDbAdapter = new ReadFromDbData(mDbDataItem);
		lv_dbData.setAdapter(mDbAdapter);

		mSCharmManager = SCharmManager.getInstance(getActivity());

		// Without S Health the method returns null after the view lookups, so the managers and
		// handlers stay null; onDestroyView checks mSHealthManager for null for this reason.
		if (!mSCharmManager.isSHealthInstalled()) {
			return null;
		}

		mTestManager = new TestManager(getActivity());
		mSHealthManager = SHealthDebugManager.getInstance(getActivity());

		// The handler objects kept in fields are the keys passed to removeEventHandler in
		// onDestroyView, so they must be the same instances registered here.
		mDebugProfileReceiveHandler = new DebugProfileReceiveHandler();
		mDebugProfileReceiveListener = new DebugProfileReceiveHandler.DebugProfileReceiveListener() {

			@Override
			public void onProfileReceived(Message msg) {

				SLog.p(TAG, "onProfileReceived()");

				setProfileData(msg);
			}
		};

		mSHealthManager.addEventHandler(mDebugProfileReceiveHandler, mDebugProfileReceiveListener);

		mDebugDbReaderHandler = new DebugDbReaderHandler();
		mDebugDbReaderListener = new DebugDbReaderHandler.DebugDbReaderListener() {

			@Override
			public void onDbRead(Message msg) {

				SLog.p(TAG, "onDbRead()");
				refreshDbData(msg);
			}
		};

		mSHealthManager.addEventHandler(mDebugDbReaderHandler, mDebugDbReaderListener);

		setHasOptionsMenu(true);

		// setSpinner reads dates from mSHealthManager, so it has to run after the manager is
		// obtained.
		setSpinner();

		return rootView;
	}

	@Override
	public void onResume() {

		super.onResume();

		// A missing string shows "-", and a missing number is read as -1, so any negative stored
		// value counts as absent while 0 is shown. Gender, height and weight fall back to the
		// profile values in SharedPreferencesUtil instead.
		SharedPreferences sp = getActivity().getSharedPreferences("shealth_debug", Context.MODE_PRIVATE);

		String name = sp.getString("name", null);

		if (name != null) {
			tv_name.setText(name);
		} else {
			tv_name.setText("-");
		}

		String birthDate = sp.getString("birth_date", null);

		if (birthDate != null) {
			tv_birthDate.setText(birthDate);
		} else {
			tv_birthDate.setText("-");
		}

		String country = sp.getString("country", null);

		if (country != null) {
			tv_country.setText(country);
		} else {
			tv_country.setText("-");
		}

		String gender = sp.getString("gender", null);

		if (gender != null) {
			tv_gender.setText(gender);
		} else {
			// The gender fallback sets text only for 0 ("M") or 1 ("F"); any other stored value
			// leaves the field's current text unchanged.
			switch (SharedPreferencesUtil.loadProfileGender(getActivity(), 0)) {

			case 0:
				tv_gender.setText("M");
				break;
			case 1:
				tv_gender.setText("F");
				break;
			}
		}

		// With no stored height, getFloat returns -1, so the fallback profile height is shown,
		// with 181 passed as its default; a stored 170.5 would show "170.5".
		float height = sp.getFloat("height", -1);

		if (height >= 0) {
			tv_height.setText(String.valueOf(height));
		} else {
			tv_height.setText(String.valueOf(SharedPreferencesUtil.loadProfileHeight(getActivity(), 181)));
		}

		float weight = sp.getFloat("weight", -1);

		if (weight >= 0) {
			tv_weight.setText(String.valueOf(weight));
		} else {
			tv_weight.setText(String.valueOf(SharedPreferencesUtil.loadProfileWeight(getActivity(), 72)));
		}

		String heightUnit = sp.getString("height_unit", null);

		if (heightUnit != null) {
			tv_heightUnit.setText(heightUnit);
		} else {
			tv_heightUnit.setText("-");
		}

		String weightUnit = sp.getString("weight_unit", null);

		if (weightUnit != null) {
			tv_weightUnit.setText(weightUnit);
		} else {
			tv_weightUnit.setText("-");
		}

		String disclosure = sp.getString("disclosure", null);

		if (disclosure != null) {
			tv_disclosure.setText(disclosure);
		} else {
			tv_disclosure.setText("-");
		}

		int activityType = sp.getInt("activity_type", -1);

		if (activityType >= 0) {
			tv_activityType.setText(String.valueOf(activityType));
		} else {
			tv_activityType.setText("-");
		}

		String distanceUnit = sp.getString("distance_unit", null);

		if (distanceUnit != null) {
			tv_distanceUnit.setText(distanceUnit);
		} else {
			tv_distanceUnit.setText("-");
		}

		String temperatureUnit = sp.getString("temperature_unit", null);

		if (temperatureUnit != null) {
			tv_temperatureUnit.setText(temperatureUnit);
		} else {
			tv_temperatureUnit.setText("-");
		}

		String bloodGlucoseUnit = sp.getString("blood_glucose_unit", null);

		if (bloodGlucoseUnit != null) {
			tv_bloodGlucoseUnit.setText(bloodGlucoseUnit);
		} else {
			tv_bloodGlucoseUnit.setText("-");
		}
	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();

		// The sync handler exists only while a procedure is running, because ProcedureTask clears
		// it on finish or error, so it is checked separately before removal.
		if (mSHealthManager != null) {
			mSHealthManager.removeEventHandler(mDebugDbReaderHandler);
			mSHealthManager.removeEventHandler(mDebugProfileReceiveHandler);

			if (mDebugBigDataSyncHandler != null)
				mSHealthManager.removeEventHandler(mDebugBigDataSyncHandler);
		}

		if (mTestManager != null) {
			if (mDebugBigDataSyncHandler != null)
				mTestManager.removeEventHandler(mDebugBigDataSyncHandler);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.s_health_debug_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Every branch falls through to the superclass call, so the method returns whatever the
		// superclass returns for the item.
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().onBackPressed();
			break;
		case R.id.menu_debugSync:

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			LayoutInflater layoutInflater = getActivity().getLayoutInflater();
			View body = layoutInflater.inflate(R.layout.debug_dialog_body, null);
			final EditText et_input = (EditText)body.findViewById(R.id.et_input);
			builder.setView(body);

			builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();
				}
			});

			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					try {
						// Empty or non-numeric input throws NumberFormatException, which is only
						// printed, so no task starts. Valid counts are 1 to 2016 inclusive; for
						// example, 0 or 2017 shows "Invalid Value" and returns.
						int count = Integer.parseInt(et_input.getText().toString());

						if (count < 1 || count > 2016) {
							Toast.makeText(getActivity(), "Invalid Value", Toast.LENGTH_SHORT).show();
							return;
						}

						// Dismissing runs the dismiss listener, which hides the keyboard and
						// clears mDialog before the task starts.
						mDialog.dismiss();
						new ProcedureTask(count).execute();
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			});

			// A new dialog is built only when none is showing, so repeated menu taps do not stack
			// input dialogs.
			if (mDialog == null || mDialog.isShowing() == false) {
				mDialog = builder.create();
				mDialog.setCanceledOnTouchOutside(false);
				// Opens the soft keyboard on the input field as soon as the dialog appears.
				mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(et_input, 0);
					}
				});
				// Hides the keyboard and clears mDialog, so the next menu tap builds a fresh
				// dialog.
				mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(et_input.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
						mDialog = null;
					}
				});
				mDialog.show();
			}
			break;

		case R.id.menu_exportDb:
			new ExportTask().execute();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_clearDb:

			// The last sync time is reset to 0 before the database is cleared, and the spinner is
			// rebuilt afterwards so its date list comes from the cleared database.
			SHealthSharedpreferences.saveLastSyncTime(getActivity(), 0L);
			mSHealthManager.clearDb();
			setSpinner();

			break;
		}
	}

	/**
	 * Reads a Bundle from msg.obj and overwrites only the fields whose keys are present; absent
	 * keys, or a negative or missing height, weight or activity type, leave the text set by
	 * onResume.
	 */
	private void setProfileData(Message msg) {

		Bundle data = (Bundle)msg.obj;
		String name = data.getString("name");

		if (name != null) {
			tv_name.setText(name);
		}

		String birthDate = data.getString("birth_date");

		if (birthDate != null) {
			tv_birthDate.setText(birthDate);
		}

		String country = data.getString("country");

		if (country != null) {
			tv_country.setText(country);
		}

		String gender = data.getString("gender");

		if (gender != null) {
			tv_gender.setText(gender);
		}

		float height = data.getFloat("height", -1);

		if (height >= 0) {
			tv_height.setText(String.valueOf(height));
		}

		float weight = data.getFloat("weight", -1);

		if (weight >= 0) {
			tv_weight.setText(String.valueOf(weight));
		}

		String heightUnit = data.getString("height_unit");

		if (heightUnit != null) {
			tv_heightUnit.setText(heightUnit);
		}

		String weightUnit = data.getString("weight_unit");

		if (weightUnit != null) {
			tv_weightUnit.setText(weightUnit);
		}

		String disclosure = data.getString("disclosure");

		if (disclosure != null) {
			tv_disclosure.setText(disclosure);
		}

		int activityType = data.getInt("activity_type", -1);

		if (activityType >= 0) {
			tv_activityType.setText(String.valueOf(activityType));
		}

		String distanceUnit = data.getString("distance_unit");

		if (distanceUnit != null) {
			tv_distanceUnit.setText(distanceUnit);
		}

		String temperatureUnit = data.getString("temperature_unit");

		if (temperatureUnit != null) {
			tv_temperatureUnit.setText(temperatureUnit);
		}

		String bloodGlucoseUnit = data.getString("blood_glucose_unit");

		if (bloodGlucoseUnit != null) {
			tv_bloodGlucoseUnit.setText(bloodGlucoseUnit);
		}
	}

	/**
	 * Puts "ALL" at index 0 and the manager's dates after it in the order returned; for example,
	 * dates [d1, d2] give [ALL, d1, d2]. Choosing an entry passes its text, including "ALL", to
	 * updateListForDate.
	 */
	private void setSpinner() {

		final ArrayList<String> dateList = new ArrayList<String>();
		dateList.add("ALL");
		ArrayList<String> retList = mSHealthManager.getAllDate();
		for (int i = 0, size = retList.size(); i < size; i++) {
			dateList.add(i + 1, retList.get(i));
		}

		final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
				android.R.layout.simple_spinner_dropdown_item, dateList);
		spinner.setAdapter(adapter);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				String date = adapter.getItem(position);
				mSHealthManager.updateListForDate(date);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Clears the list first. If any of the five arrays is missing it returns at that point without
	 * touching visibility or the adapter. Otherwise the arrays are read as parallel columns
	 * indexed by the size of uuid.
	 */
	private void refreshDbData(Message msg) {

		mDbDataItem.clear();

		Bundle b = (Bundle)msg.obj;
		ArrayList<String> uuid = b.getStringArrayList("uuid");
		ArrayList<String> time = b.getStringArrayList("time");
		ArrayList<Integer> step = b.getIntegerArrayList("step");
		ArrayList<Integer> run = b.getIntegerArrayList("run");
		ArrayList<Integer> walk = b.getIntegerArrayList("walk");

		if (uuid == null || time == null || step == null || run == null || walk == null) {
			return;
		}

		int size = uuid.size();

		// For example, rows with steps 100, 250 and 0 fill three list entries and show a total of
		// "350"; an empty uuid array switches to the "no data" view and shows "-".
		if (size > 0) {
			tv_noData.setVisibility(View.GONE);
			rl_dbResult.setVisibility(View.VISIBLE);
			lv_dbData.setVisibility(View.VISIBLE);

			for (int i = 0; i < size; i++) {
				DbData data = new DbData();
				data.setUuid(uuid.get(i));
				data.setTime(time.get(i));
				data.setStep(step.get(i));
				data.setRun(run.get(i));
				data.setWalk(walk.get(i));
				mDbDataItem.add(data);
			}

			mDbAdapter.notifyDataSetChanged();
			tv_dbResultStep.setText(mDbAdapter.getResultStep());
		} else {
			tv_noData.setVisibility(View.VISIBLE);
			lv_dbData.setVisibility(View.GONE);
			rl_dbResult.setVisibility(View.GONE);
			tv_dbResultStep.setText("-");
		}
	}

	/**
	 * Plain holder for one database row; uuid, run and walk are stored but only time and step are
	 * displayed.
	 */
	static class DbData {

		private String time, uuid;
		private int step;
		private int run;
		private int walk;

		public DbData() {
		}

		public DbData(String uuid, String time, int step, int run, int walk) {

			this.time = time;
			this.uuid = uuid;
			this.step = step;
			this.run = run;
			this.walk = walk;
		}

		public String getUuid() {

			return uuid;
		}

		public void setUuid(String uuid) {

			this.uuid = uuid;
		}

		public String getTime() {

			return time;
		}

		public void setTime(String time) {

			this.time = time;
		}

		public int getStep() {

			return step;
		}

		public void setStep(int step) {

			this.step = step;
		}

		public int getRun() {

			return run;
		}

		public void setRun(int run) {

			this.run = run;
		}

		public int getWalk() {

			return walk;
		}

		public void setWalk(int walk) {

			this.walk = walk;
		}
	}

	/**
	 * Adapter over the fragment's shared row list; getView inflates a new row on every call and
	 * ignores convertView.
	 */
	class ReadFromDbData extends BaseAdapter {
		private ArrayList<DbData> mItem;

		public ReadFromDbData(ArrayList<DbData> item) {

			mItem = item;
		}

		@Override
		public int getCount() {

			return mItem.size();
		}

		@Override
		public Object getItem(int position) {

			return mItem.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			DbData data = mItem.get(position);

			View v = mInflater.inflate(R.layout.listitem_s_health_debug_db, null);
			TextView tv_time = (TextView)v.findViewById(R.id.tv_time);
			TextView tv_dbStep = (TextView)v.findViewById(R.id.tv_dbStep);

			tv_time.setText(data.getTime());
			tv_dbStep.setText(data.getStep() + "");

			return v;
		}

		/**
		 * Adds up the step values of all current rows and returns the total as text; an empty list
		 * gives "0".
		 */
		public String getResultStep() {

			int totalStep = 0;

			for (int i = 0; i < mItem.size(); i++) {
				totalStep += mItem.get(i).getStep();
			}

			return totalStep + "";
		}
	}

	/**
	 * Shows a five-row progress dialog, registers one sync handler with both SHealthDebugManager
	 * and TestManager, then generates mCount records off the main thread. Event 0 reports
	 * generation progress, 1 to 5 mark rows done, 6 reports an error code and 8 a timeout; events
	 * 5 and 6 also unregister the handler and clear the handler fields.
	 */
	private class ProcedureTask extends AsyncTask<Void, Integer, Void> {
		private int mCount = 0;
		AlertDialog.Builder builder;
		TextView step1, step2, step3, step4, step5;

		public ProcedureTask(int mCount) {
			super();
			this.mCount = mCount;
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			builder = new AlertDialog.Builder(getActivity());

			LayoutInflater layoutInflater = getActivity().getLayoutInflater();
			View body = layoutInflater.inflate(R.layout.debug_dialog_procedure_body, null);
			step1 = (TextView)body.findViewById(R.id.step1);
			step2 = (TextView)body.findViewById(R.id.step2);
			step3 = (TextView)body.findViewById(R.id.step3);
			step4 = (TextView)body.findViewById(R.id.step4);
			step5 = (TextView)body.findViewById(R.id.step5);

			ColorStateList csl;
			// The first state matches a view that is not activated and the second an activated
			// one; the colors below follow the same order, so inactive rows are gray and finished
			// rows black.
			int[][] states = new int[][] { new int[] { -android.R.attr.state_activated },

			// not activated

			new int[] { android.R.attr.state_activated }, // activated

			};

			int[] colors = new int[] {

			Color.parseColor("#a5a5a5"),

			Color.parseColor("#000000"),

			};

			csl = new ColorStateList(states, colors);

			step1.setTextColor(csl);
			step2.setTextColor(csl);
			step3.setTextColor(csl);
			step4.setTextColor(csl);
			step5.setTextColor(csl);

			// All rows start inactive, so each turns black only when its step event arrives.
			step1.setActivated(false);
			step2.setActivated(false);
			step3.setActivated(false);
			step4.setActivated(false);
			step5.setActivated(false);

			// Kept in fragment fields rather than task fields, so onDestroyView can unregister the
			// handler if the view goes away while a run is still in progress.
			mDebugBigDataSyncHandler = new DebugBigDataSyncHandler();
			mDebugDebugBigDataSyncListener = new DebugBigDataSyncHandler.DebugBigDataSyncListener() {

				@Override
				public void onTerminatedProcedure(int what, int data, String action) {

					SLog.p(TAG, "onTerminatedProcedure - " + what);

					switch (what) {
					case 0:
						// generation progress

						publishProgress(data);

						break;
					case 1:

						step1.setActivated(true);

						break;
					case 2:

						step2.setActivated(true);

						break;
					case 3:

						step3.setActivated(true);

						break;
					case 4:

						step4.setActivated(true);

						break;
					case 5:
						// last step done, sync finished

						step5.setActivated(true);

						// The dialog is closed and the shared pDialog field cleared only when the
						// final step succeeds.
						if (pDialog != null) {
							pDialog.dismiss();
							pDialog = null;
						}

						Toast.makeText(getActivity(), "Sync data finished", Toast.LENGTH_SHORT).show();

						if (mSCharmManager != null) {
							mSHealthManager.removeEventHandler(mDebugBigDataSyncHandler);
						}

						if (mTestManager != null) {
							mTestManager.removeEventHandler(mDebugBigDataSyncHandler);
						}

						mDebugBigDataSyncHandler = null;
						mDebugDebugBigDataSyncListener = null;

						break;
					case 6:
						// error response

						if (pDialog != null) {
							// On error the dialog stays open but becomes cancelable, and the fifth
							// row shows the error code passed in action.
							pDialog.setCancelable(true);
							step5.setText("* 5. Receive error response from S Health. error code : " + action);
						}

						Toast.makeText(getActivity(), "Sync data failed, error code - " + action, Toast.LENGTH_SHORT)
								.show();

						if (mSCharmManager != null) {
							mSHealthManager.removeEventHandler(mDebugBigDataSyncHandler);
						}

						if (mTestManager != null) {
							mTestManager.removeEventHandler(mDebugBigDataSyncHandler);
						}

						mDebugBigDataSyncHandler = null;
						mDebugDebugBigDataSyncListener = null;

						break;
					case 8:
						// time out

						if (pDialog != null) {
							// On timeout the dialog is dismissed but pDialog and the handler
							// fields keep their values, and the handler stays registered.
							if (pDialog.isShowing())
								pDialog.dismiss();
						}

						Toast.makeText(getActivity(), "Fail to send data - Time out", Toast.LENGTH_SHORT).show();

						break;
					}
				}
			};

			mSHealthManager.addEventHandler(mDebugBigDataSyncHandler, mDebugDebugBigDataSyncListener);
			mTestManager.addEventHandler(mDebugBigDataSyncHandler, mDebugDebugBigDataSyncListener);

			builder.setView(body);
			// The progress dialog is stored in the fragment's pDialog field so the listener can
			// reach it. It cannot be cancelled until an error event makes it cancelable.
			pDialog = builder.create();
			pDialog.setCancelable(false);
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Runs on the AsyncTask worker thread; progress arrives through the listener events,
			// not through this return value.
			mTestManager.generateStep(mCount);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

			super.onProgressUpdate(values);
			// values[0] is the count from event 0; for example, 37 with mCount 100 shows "* 1.
			// Generate byte data ( 37 / 100 ).".
			step1.setText("* 1. Generate byte data ( " + values[0] + " / " + mCount + " ).");
		}
	}

	/**
	 * Replaces any existing TestManager with a new one; handlers registered on the old instance
	 * are not moved.
	 */
	public void initTestManager() {

		mTestManager = new TestManager(getActivity());
	}

	/**
	 * Generates steps on the calling thread, and does nothing if no TestManager exists yet.
	 */
	public void setTestCount(int count) {

		if (mTestManager != null) {
			mTestManager.generateStep(count);
		}
	}

	/**
	 * Shows a progress dialog, copies the database file on the worker thread through
	 * DebugDbExport, then dismisses the dialog and reports that the export finished.
	 */
	private class ExportTask extends AsyncTask<Void, Void, Void> {
		/**
		 * This field hides the fragment's pDialog inside this task, so the export dialog and the
		 * sync dialog are kept apart.
		 */
		private ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {

			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage("Export database file...");
			pDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			DebugDbExport dbexport = new DebugDbExport(getActivity());
			dbexport.copyDbFile();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (pDialog != null) {
				pDialog.dismiss();
			}

			Toast.makeText(getActivity(), "Database export finished", Toast.LENGTH_SHORT).show();

			super.onPostExecute(result);
		}
	}

	/**
	 * Set in onCreateView only when S Health is installed, and removed from the manager in
	 * onDestroyView.
	 */
	private DebugProfileReceiveHandler mDebugProfileReceiveHandler = null;
	private DebugProfileReceiveHandler.DebugProfileReceiveListener mDebugProfileReceiveListener = null;

	private DebugDbReaderHandler mDebugDbReaderHandler = null;
	private DebugDbReaderHandler.DebugDbReaderListener mDebugDbReaderListener = null;

	/**
	 * Non-null only while a ProcedureTask run is registered; cleared on the finish and error
	 * events.
	 */
	private DebugBigDataSyncHandler mDebugBigDataSyncHandler = null;
	private DebugBigDataSyncHandler.DebugBigDataSyncListener mDebugDebugBigDataSyncListener = null;
	/**
	 * The dialog of the current ProcedureTask, shared between onPreExecute and the sync listener.
	 */
	private Dialog pDialog;
}
