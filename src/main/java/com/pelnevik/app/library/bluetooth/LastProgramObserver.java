package com.pelnevik.app.library.bluetooth;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.database.LastProgramContentProvider;
import com.pelnevik.app.library.database.LastProgramsDbHelper;
import com.pelnevik.app.library.database.ProgramsDatabase;
import com.pelnevik.app.library.database.TargetDbHelper;
import com.pelnevik.app.library.programs.Program;
import com.pelnevik.app.library.target.LightCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

/**
 * Keeps an in-memory list of the last programs, newest first, reloaded from the provider each time
 * the loader delivers.
 */
public class LastProgramObserver implements Loader.OnLoadCompleteListener<Cursor>
{
	private static final int LOADER_ID = 11;
	Context context;
	public static final String TAG = "LastProgramObserver";
	public static final boolean DEBUG = Config.DEBUG;

	ProgramsListener listener = null;
	CursorLoader loader = null;
	Cursor cursor = null;
	private LinkedList<Program> programs = new LinkedList<Program>();

	public LastProgramObserver(Context context)
	{
		this.context = context;
	}

	public void addProgram(Program program, TargetsObserver targets)
	{
		LinkedList<LightCommand> affectedLights = program.getTargets();
		if (affectedLights == null)
		{
			affectedLights = targets.getCheckedTargets();
		}

		// link it to the latest program that did any of the same lights if
		// possible, otherwise just start with nothing
		Program newProgram;
		// Each light's lastProgramId holds the id of the last program that touched it, so the
		// highest one names the most recent related program.
		Program latestProgram = findLatestProgram(affectedLights);
		if (latestProgram != null)
		{
			newProgram = new Program(latestProgram, program);
		}
		else
		{
			newProgram = new Program(program);
		}

		long newId = LastProgramsDbHelper.insertProgram(newProgram);
		newProgram.setId(newId);
		// The stored copy carries the database id, so later lookups by id can find it before the
		// next reload replaces the list.
		programs.add(new Program(newProgram));

		// now link it to the targets
		boolean hasBlackout = false;
		for (LightCommand involvedTarget : affectedLights)
		{
			// A type 0 target stands for every light, so one such entry widens the update to all
			// targets.
			if (involvedTarget.type == LightCommand.CommandType.ALL_LIGHTS)
			{
				hasBlackout = true;
			}
		}
		if (hasBlackout)
		{
			// if there's any blackout op involved, all the targets need to be
			// updated
			TargetDbHelper.updateLastProgram(targets.getAllTargets(), newId);

		}
		else
		{
			TargetDbHelper.updateLastProgram(affectedLights, newId);
		}

	}

	public Program findLatestProgram(LinkedList<LightCommand> lights)
	{
		Program latestProgram = null;
		// Starts at -1 so any lastProgramId of zero or more wins; if every one is negative, no
		// target is picked and null is returned.
		long latestInvolvingProgramId = -1;

		LightCommand latestInvolvingTarget = null;
		for (LightCommand light : lights)
		{
			if (light.lastProgramId > latestInvolvingProgramId)
			{
				latestInvolvingProgramId = light.lastProgramId;
				latestInvolvingTarget = light;
			}
		}

		if (latestInvolvingTarget != null)
		{
			for (Program prog : programs)
			{
				// Only programs still in the in-memory list can match; a trimmed or not yet
				// reloaded id gives null.
				if (prog.getId() == latestInvolvingProgramId)
				{
					latestProgram = new Program(prog);
					break;
				}
			}
		}
		return latestProgram;
	}

	public void trimOldPrograms(LinkedList<LightCommand> affectedLights)
	{
		// there's a soft limit of in memory instructions, the
		// maximum storage is already taken care of by the database
		if (affectedLights.size() + 50 > programs.size())
		{
			return;
		}

		// look for programs that we should look for to delete
		LinkedList<Program> candidates = (LinkedList<Program>) programs.clone();
		for (LightCommand involvedTarget : affectedLights)
		{
			long jobId = involvedTarget.lastProgramId;
			for (Program prog : candidates)
			{
				if (prog.getId() == jobId)
				{
					// Breaks right after the remove, because going on with the loop after changing
					// the list would throw ConcurrentModificationException.
					candidates.remove(prog);
					break;
				}
			}
		}

		if (candidates.size() > 50)
		{
			// delete all but the first few latest versions
			Collections.sort(candidates);
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// Deletes all but the last five after sorting, so which ones survive depends on how
			// Program orders itself.
			for (int i = 0; i < candidates.size() - 5; i++)
			{
				Program p = candidates.get(i);
				ContentProviderOperation op = ContentProviderOperation.newDelete(Uri.parse(LastProgramContentProvider.CONTENT_URI + "/" + p.getId())).build();
				ops.add(op);
			}
			if (ops.size() > 0)
			{
				BatchUpdateTask task = new BatchUpdateTask();
				task.operations = ops;
				task.authority = LastProgramContentProvider.AUTHORITY;
				// The deletes run on a background thread; the in-memory list only shrinks when the
				// loader delivers again.
				task.execute();
			}
		}
	}

	public Context getContext()
	{
		return context;
	}

	public void setListener(ProgramsListener listener)
	{
		this.listener = listener;
	}

	public void startLoading()
	{
		loader = new CursorLoader(getContext(), LastProgramContentProvider.CONTENT_URI, LastProgramsDbHelper.COLUMNS, null, null,
				"_id DESC");

		loader.registerListener(LOADER_ID, this);
		loader.startLoading();

	}

	public void stopLoading()
	{
		if (loader != null)
		{
			loader.unregisterListener(this);
			loader.cancelLoad();
			loader.stopLoading();
		}
	}

	@Override
	public synchronized void onLoadComplete(Loader<Cursor> mCursorLoader, Cursor data)
	{
		Log.d(TAG, "Re-Query");
		// Builds a new list and swaps it in whole, so readers never see a list that is half
		// filled.
		LinkedList<Program> programsCopy = new LinkedList<Program>();

		if (data != null)
		{
			data.moveToFirst();
			while (!data.isAfterLast())
			{
				Program program = ProgramsDatabase.readProgram(data, null);
				data.moveToNext();
				programsCopy.add(program);
			}
		}

		programs = programsCopy;
		if (listener != null)
		{
			listener.onProgramsChanged(this);
		}

	}

	public interface ProgramsListener
	{
		void onProgramsChanged(LastProgramObserver session);
	}

	/*
	 * Applies the batch of operations off the main thread.
	 */
	private static class BatchUpdateTask extends AsyncTask<Void, Void, Void>
	{
		public ArrayList<ContentProviderOperation> operations = null;
		String authority = "";

		@Override
		protected void onPreExecute()
		{
		};

		@Override
		protected Void doInBackground(Void... params)
		{
			if (MyApplication.instance != null)
			{
				try
				{
					// A failed batch is swallowed, and the programs stay in the database.
					MyApplication.instance.getContentResolver().applyBatch(authority, operations);
				}
				catch (Exception e)
				{
				}
			}
			return null;
		}

	}

}
