/*
 * Builds the list of lamp models and their firmware makes from the bundled XML resource
 * lampupdate, on an AsyncTask started by reload. The background pass keeps one open ModelEntry and
 * attaches to it each make tag that suits the configured region. When the next model tag or the
 * end of the document closes that model, it moves into the shared models list, but only if
 * hasVisibleMakes passes. Each kept model goes to the listener's onModel on the UI thread as it is
 * found, and onModels receives the whole list when loading ends. isFirmwareAvailable later
 * searches that same list, so it sees only what the last load produced.
 */
package com.pelnevik.app.library.connection;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.database.PelneVikDatabaseHelper;
import com.pelnevik.app.library.database.ModelsDbHelper;
import com.pelnevik.app.library.firmware.AssetFileMatcher;
import com.pelnevik.app.library.firmware.FirmwareVersion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParserException;

public class ModelUpdateLister {
	public static final boolean DEBUG = Config.DEBUG;
    public static final String TAG = "UpdateModelsLister";
    /**
     * Passing this as the region adds every make, whatever region files it has.
     */
    public static final int ANY_REGION = 0xFFFF;

	Context context = null;
	ModelUpdateListener listener = null;
    /**
     * Region used while loading to decide which makes are added; hasVisibleMakes reads its own
     * region from shared preferences instead.
     */
    int region = -1;
    /**
     * This first task is never executed; reload cancels it and starts a fresh one, since an
     * AsyncTask instance can run only once.
     */
    LoadTask loadTask = new LoadTask();
    boolean includeHidden = false;
	ArrayList<ModelEntry> models = new ArrayList<ModelEntry>();

	public ModelUpdateLister(Context c, int region, boolean includeHidden) {
		context = c;
        this.region = region;
        this.includeHidden = includeHidden;
	}

	public class FileSet {
		public String fileEu = "";
		public String fileUs = "";
		public String fileIs = "";
		public String fileU = "";
		public String fileJp = "";

		/**
		 * A non-empty universal file wins over every region; otherwise region 0 or 11 maps to EU,
		 * 1 to US, 2 to IS and 15 to JP. For example, with fileU empty and region 11 the EU file
		 * is returned, and with region 7 the result is the empty string.
		 */
		public String forRegion(int region) {
			if (fileU != null && !fileU.isEmpty()) {
				return fileU;
			}

			if (fileEu != null && ((region == 0) || (region == 11))) {
				return fileEu;
			}

			if (fileUs != null && (region == 1)) {
				return fileUs;
			}

			if (fileIs != null && (region == 2)) {
				return fileIs;
			}

			if (fileJp != null && (region == 15)) {
				return fileJp;
			}

			return "";
		}
	}

	public class MakeEntry {
		public Drawable icon = null;
		public String text = "";
		public FileSet files = new FileSet();
		public String updateStart = "";
		public String updateWait = "";
		public FirmwareVersion filter = new FirmwareVersion(0,0,0,0);
		public boolean talkbackEnabled = false;
		public int makeNumber = -1;
	}
	
	public class ModelEntry {
		public int modelNumber = -1;
		public String description = "";
		public LinkedList<MakeEntry> makes = new LinkedList<MakeEntry>();
		public boolean hideNonTalkback = false;

		/**
		 * The region comes from the sp_rf_region preference, defaulting to 255, which matches no
		 * regional branch of forRegion, so under that default only makes with a universal file
		 * count. A model flagged hideNonTalkback is hidden unless the lister was built with
		 * includeHidden.
		 */
		public boolean hasVisibleMakes() {
            int currentRegion = MyApplication.instance.getSharedPref().getInt("sp_rf_region", 255);

            if (hideNonTalkback && !includeHidden) {
                return false;
            }

            for (MakeEntry e : makes) {
                if (!e.files.forRegion(currentRegion).isEmpty()) {
                    return true;
                }
            }

            return false;
        }

        public void addMake(MakeEntry m) {
            makes.add(m);
        }

        public int getMakeCount() {
            return makes.size();
        }

        public MakeEntry getMake(int index) {
            return makes.get(index);
        }
	}
	
	private class LoadTask extends AsyncTask<Void, ModelEntry, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			return readModels(params);
		}

        @Override
		protected void onPostExecute(Void result) {
			finishLoad(result);
		}
		
		@Override
		protected void onProgressUpdate(ModelEntry... values) {
			showModel(values);
		}

        /**
         * Runs on the background thread; it clears and refills the models list that finishLoad and
         * isFirmwareAvailable read afterwards.
         */
        protected Void readModels(Void... params) {
			ModelsDbHelper m = new ModelsDbHelper(getContext());
			MakeEntry currentMake = null;
			ModelEntry currentModel = null;

			models.clear();

			if (DEBUG) {
				Log.i(TAG, "Starting read...");
			}

			XmlResourceParser xml = PelneVikDatabaseHelper.appContext.getResources().getXml(R.xml.lampupdate);
				
			try {
				int event = xml.next();

				while (event != XmlResourceParser.END_DOCUMENT) {
					if ((event == XmlResourceParser.START_TAG) && (xml.getName().equalsIgnoreCase("model"))) {
						// A new model tag closes the previous model, so that model is published
						// and stored here; the last model is handled after the loop.
						if ((currentModel != null) && (currentModel.hasVisibleMakes())) {
							publishProgress(currentModel);
							models.add(currentModel);
						}

						currentModel = new ModelEntry();
						// -1 marks a missing attribute and skips the database name lookup; a
						// model_desc attribute below overrides either name.
						currentModel.modelNumber = xml.getAttributeIntValue(null, "model_number", -1); 

						if (currentModel.modelNumber != -1) {
							currentModel.description = m.getModelName(currentModel.modelNumber);
						}

						String s = xml.getAttributeValue(null, "hide_non_talkback");

						if (s != null) {
							if (s.startsWith("true")) {
								currentModel.hideNonTalkback = true;
							}
						}
						
						s = xml.getAttributeValue(null, "model_desc");
						if (s != null) {
							currentModel.description = s;
						}
					} else if ((event == XmlResourceParser.START_TAG) && (xml.getName().equalsIgnoreCase("make"))) {
						currentMake = new MakeEntry();
						String s = xml.getAttributeValue(null, "desc_drawable");
						// A zero id, from an attribute that names no resource, leaves the icon
						// null.
						int res = getContext().getResources().getIdentifier(s, null, getContext().getPackageName());

						if (res != 0) {
							currentMake.icon = ContextCompat.getDrawable(getContext(), res);
						}

						s = xml.getAttributeValue(null, "desc_text");
						res = getContext().getResources().getIdentifier(s, null, getContext().getPackageName());
						// The text after the first character is parsed as a resource id, as in a
						// compiled reference written as @ followed by digits; a zero id keeps the
						// raw attribute text. update_start and update_wait below are resolved the
						// same way.
						res = Integer.parseInt(s.substring(1));

						if (res != 0) {
							currentMake.text = getContext().getResources().getText(res).toString();
						} else {
							currentMake.text = s;
						}

						s = xml.getAttributeValue(null, "update_start");
						res = getContext().getResources().getIdentifier(s, null, getContext().getPackageName());
						res = Integer.parseInt(s.substring(1));

						if (res != 0) {
							currentMake.updateStart = getContext().getResources().getText(res).toString();
						} else {
							currentMake.updateStart = s;
						}

						s = xml.getAttributeValue(null, "update_wait");
						res = getContext().getResources().getIdentifier(s, null, getContext().getPackageName());
						res = Integer.parseInt(s.substring(1));

						if (res != 0) {
							currentMake.updateWait = getContext().getResources().getText(res).toString();
						} else {
							currentMake.updateWait = s;
						}

						currentMake.files.fileEu = AssetFileMatcher.findAssetFile(xml.getAttributeValue(null, "file_EU"), getContext());
						currentMake.files.fileUs = AssetFileMatcher.findAssetFile(xml.getAttributeValue(null, "file_US"), getContext());
						currentMake.files.fileIs = AssetFileMatcher.findAssetFile(xml.getAttributeValue(null, "file_IS"), getContext());
						currentMake.files.fileJp = AssetFileMatcher.findAssetFile(xml.getAttributeValue(null, "file_JP"), getContext());
						currentMake.files.fileU = AssetFileMatcher.findAssetFile(xml.getAttributeValue(null, "file_U"), getContext());

						if (currentMake.files.fileU != null) {
							s = xml.getAttributeValue(null, "talkback");
							if (s != null) {
								if (s.startsWith("true")) {
									String parts[] = currentMake.files.fileU.split("_");

									if (parts.length > 3) {
										currentMake.filter = new FirmwareVersion(parts[2]);
										currentMake.makeNumber = xml.getAttributeIntValue(null, "make_number", -1);

										// Talkback is enabled only when the make also has a
										// make_number, since isFirmwareAvailable matches on that
										// number.
										if (currentMake.makeNumber != -1) {
											currentMake.talkbackEnabled = true;
										}
									}
								}
							}
						}

                        // With ANY_REGION every make is added, once a model tag exists.
                        if (((region == ANY_REGION) || (!currentMake.files.forRegion(region).isEmpty())) && (currentModel != null)) {
                            if (DEBUG) {
                                Log.i(TAG, "Added make " + currentMake.text);
                            }

                            currentModel.addMake(currentMake);
                        }
					}

					event = xml.next();
				}
			} catch (XmlPullParserException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			// Publishes the model still open when the document ended, under the same visibility
			// test.
			if ((currentModel != null) && (currentModel.hasVisibleMakes())) {
				if (DEBUG) {
					Log.i(TAG, "Added model " + currentModel.description);
				}

				publishProgress(currentModel);
				models.add(currentModel);
			}

            return null;
        }
		
		protected void showModel(ModelEntry... values) {
			// Called on the UI thread via onProgressUpdate; without a listener the model is only
			// kept in the list.
			if (listener != null) {
				listener.onModel(values[0]);
			}
		}
		
		/**
		 * AsyncTask skips onPostExecute for a cancelled task, so a load cut short by reload never
		 * reports onModels.
		 */
		protected void finishLoad(Void v) {
			if (listener != null) {
				listener.onModels(models);
			}
		}
    }
	
	/**
	 * Returns false only when a matching talkback-enabled make has a filter whose compareTo
	 * against the given version returns exactly 1; no match, including an empty or unloaded list,
	 * yields true.
	 */
	public boolean isFirmwareAvailable(FirmwareVersion version, int modelNumber, int makeNumber) {
		for (ModelEntry model : models) {
			for (MakeEntry make : model.makes) {
				if ((model.modelNumber == modelNumber) && (make.makeNumber == makeNumber)) {
					if (make.talkbackEnabled && (make.filter.compareTo(version) == 1)) {
						return false;
					}
				}
			}
		}
		
		return true;
	}
		
	public interface ModelUpdateListener {
		void onModel(ModelEntry model);
		void onModels(ArrayList<ModelEntry> models);
	}

	public void setListener(ModelUpdateListener listener) {
		this.listener = listener;
	}

	/**
	 * Cancels any running load with interruption before starting a new one; callbacks reach only a
	 * listener that is set by the time they fire.
	 */
	public synchronized void reload() {
		loadTask.cancel(true);
		loadTask = new LoadTask();

		loadTask.execute();
	}

	/**
	 * ModelEntry and MakeEntry are inner classes that need an enclosing lister, so outside code
	 * creates them through these.
	 */
	public ModelEntry newModelEntry() {
		return new ModelEntry();
	}

	public MakeEntry newMakeEntry() {
		return new MakeEntry();
	}
	
	private Context getContext() {
		return context;
	}
}
