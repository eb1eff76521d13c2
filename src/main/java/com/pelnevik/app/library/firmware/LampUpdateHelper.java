/*
 * Runs firmware transfers to lamps through a single Runnable state machine posted on one Handler,
 * driven by timer steps and by device replies passed to handleResponse. A model scanner fills the
 * product list, and a one-shot cursor load over the lights table counts, per product, how many
 * lights are muted, pending or up to date. When auto update is on, the first product with pending
 * lights has its asset file split into CRC-checked chunks. A setup message is then sent, chunks
 * are written one by one as replies arrive, and the machine polls until the device reports
 * completion. The timer steps and the replies share state, currentProduct and chunks, and only
 * onLoadComplete takes a lock.
 */
package com.pelnevik.app.library.firmware;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.bluetooth.CommandMessage;
import com.pelnevik.app.library.bluetooth.CoreService;
import com.pelnevik.app.library.bluetooth.TalkbackPlusHelper;
import com.pelnevik.app.library.connection.LightNode;
import com.pelnevik.app.library.connection.ModelUpdateLister;
import com.pelnevik.app.library.connection.ModelUpdateLister.MakeEntry;
import com.pelnevik.app.library.connection.ModelUpdateLister.ModelEntry;
import com.pelnevik.app.library.connection.ModelUpdateLister.ModelUpdateListener;
import com.pelnevik.app.library.database.LightsContentProvider;
import com.pelnevik.app.library.database.LightsDbHelper;
import com.pelnevik.app.library.target.LightCommand;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.CRC32;

/**
 * Listens for its own CursorLoader results, which refresh the per-product light counts.
 */
public class LampUpdateHelper implements Loader.OnLoadCompleteListener<Cursor> {
	public static final boolean DEBUG = false;

	public final static int STATE_IDLE = 1;
	public final static int STATE_READING_FILE = 2;
	public final static int STATE_AWAIT_SETUP = 3;

	/**
	 * Sent as the last two hex digits of the setup string built in STATE_COMPLETE.
	 */
	public final static int PROTOCOL_ID = 0xa0;

	public final static int STATE_SEND_DONE = 10;

	public final static int STATE_SENDING = 2;

	public final static int STATE_ACK_WAIT = 3;

	public final static int STATE_WRITING = 4;

	/**
	 * In this state the setup message is built and sent, directly after the file has been read.
	 */
	public final static int STATE_COMPLETE = 5; //delay before writing

	public final static int ERROR_NONE = 1;

	/**
	 * Upper-case digits, so toHex output matches the %X formatting used in the other messages.
	 */
	protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	public final static int STATE_RETRY = 6;

	private static final String TAG = "LampUpdateHelperTalkback";
	
	/**
	 * Static, so each new helper replaces the scanner that an earlier instance created.
	 */
	static ModelUpdateLister scanner = null;

	/**
	 * Filled in STATE_READING_FILE and indexed by currentProduct.chunkIndex while writing.
	 */
	ArrayList<Chunk> chunks = new ArrayList<Chunk>();//note: not threadsafe
	
	private final Handler handler = new Handler();
	
	/**
	 * One entry per talkback-enabled make of a model, with light counts filled by onLoadComplete.
	 */
	public class ProductUpdate {
		public static final int STATUS_UP_TO_DATE = 1;
		public static final int STATUS_PENDING = 2;
		public static final int STATUS_CHECKING = 3;
		public static final int STATUS_IDLE = 0;
		public static final int STATUS_READY = 1;
		public static final int STATUS_ERROR = 2;
		public static final int STATUS_DONE = 4;
		public static final int PERCENT_MAX = 100;
		public String name = "";
		public String fileName = "";
		public int size = 0;
		public long crc = 0;
		public int prodId = 0;
		public int deviceId = 0;
		public FirmwareVersion version = new FirmwareVersion(0, 0, 0, 0);
		
		public int pendingCount = 0;
		public int resetCount = 0;
		public int upToDateCount = 0;
		
		public int errorCode = 1;
		public String errorText = "";
		public int retryCount = 0;
		public TransferStatus transferStatus = new TransferStatus();
		public int chunkIndex = 0;
		public long startTime = 0;
		
		/**
		 * Bit 1 is up to date, 2 is pending and 4 is reset; e.g. upToDate 3, pending 1, reset 0
		 * gives 3.
		 */
		public int getStatusFlags() {
			int flags = 0;
			if(upToDateCount > 0) {
				flags += 1;
			}
			if(pendingCount > 0) {
				flags += 2;
			}
			if(resetCount > 0) {
				flags += 4;
			}
			return flags;
		}
		
		public String getStatusText() {
			String statusStr = "";
			
			if ( (getStatusFlags() & STATUS_UP_TO_DATE) == STATUS_UP_TO_DATE ) {
				statusStr += String.format("%d ", upToDateCount);
				statusStr += getContext().getResources().getString(R.string.lightsAreUpToDateStr);
				statusStr += " (V"+version.toString()+")\n";
			}
			
			if ( (getStatusFlags() & STATUS_PENDING) == STATUS_PENDING ) {
				statusStr += String.format("%d ", pendingCount);
				statusStr += getContext().getResources().getString(R.string.lightsToUpdateStr);
			}
			
			if ( (getStatusFlags() & STATUS_DONE) == STATUS_DONE) {
				statusStr += String.format("%d ", resetCount);
				statusStr += getContext().getResources().getString(R.string.lightsToResetStr);
			}
			
			// Assigns rather than appends, so once a transfer has an id the count lines are
			// dropped and only the updating text stays, with any error still added after it.
			if ( getProgress() != -1 ) {
				statusStr = getContext().getResources().getString(R.string.UpdatingStr);
			}
			
			if ( errorCode != ERROR_NONE ) {
				statusStr += getContext().getResources().getString(R.string.ErrorStr);
				statusStr += String.format(" %d: ", errorCode);
				
				// Code 2 comes from file reading failures and code 3 from exhausted setup retries
				// in retryWrite.
				switch(errorCode) {
				case 2:
					statusStr += getContext().getResources().getString(R.string.ReadErrorStr);
					break;
				case 3:
					statusStr += getContext().getResources().getString(R.string.SetupErrorStr);
					break;
				default:
					statusStr += getContext().getResources().getString(R.string.UnknownErrorStr);
					break;
				}
			}
			
			return statusStr;
		}

		public boolean isReported() {
			return transferStatus.hasId();
		}

		/**
		 * Returns -1 until a reply has carried a device id, and getStatusText uses that value to
		 * tell whether a transfer is running.
		 */
		public int getProgress() {
			if (transferStatus.hasId()) {
				return transferStatus.percent;
			} else {
				return -1;
			}
			
		}
		
	}
	
	public class TransferStatus {
		public static final int NO_ID = -1;
		public int percent = 0;
		public long deviceId = NO_ID;
		public boolean error = false;
		
		public TransferStatus() {
			
		}
		public TransferStatus(String payload) {
			this.parseMessage(payload);
		}
		
		/**
		 * Parses status replies: for example, "ID 0000001F SENDING 3 OF 12" sets deviceId to 31
		 * and percent to round(3/12*100) = 25.
		 */
		public void parseMessage(String message) {
			// IDLE counts as finished (100) only after an id has been seen, so an idle reply
			// before a transfer starts changes nothing.
			if ( message.equals("IDLE") ) {
				if( deviceId == TransferStatus.NO_ID )
					return;
				percent = 100;
			} else if (message.startsWith("ID ")) {
				long deviceId;
				String message2 = message.substring(3);
				
				try {
					// The first 8 characters are parsed as hex and substring(9) skips the space
					// after them; a short or non-hex field sets error and leaves percent
					// unchanged.
					deviceId = Long.parseLong(message2.substring(0,8),16);
					message2 = message2.substring(9);
				} catch (Exception e) {
					this.error = true;
					return;
				}
				
				
				// The first id seen is locked in, and a later reply with a different id is flagged
				// as an error.
				if ( this.deviceId == NO_ID ) {//first message
					this.deviceId = deviceId;
				} else if ( this.deviceId != deviceId ) {
					this.error = true;
					return;
				}

				if ( message2.startsWith("POST DELIVERY ") ) {
					// Held at 99 so that only an IDLE reply reaches 100, which handleResponse
					// treats as the end of the transfer.
					percent = ProductUpdate.PERCENT_MAX-1;
				} else if (message2.startsWith("SENDING ")){
					String[] stats = message2.substring("SENDING ".length()).split(" OF ");
					if ( stats.length != 2 )
						return;
					float block = 0;
					float total = 0;
					try {
						block = Integer.parseInt(stats[0]);
						total = Integer.parseInt(stats[1]);
					} catch (Exception e) {
						return;
					}
					// Guards against dividing by zero when the device reports zero blocks.
					if (total == 0)
						percent = 0;
					else
						percent = Math.round((block/total)*100.0f);
					
					// Capped at 99; e.g. "12 OF 12" rounds to 100 and is cut back to 99.
					if ( percent > ProductUpdate.PERCENT_MAX-1 )
						percent = ProductUpdate.PERCENT_MAX-1;
				}
			}
		}
		/**
		 * Returns the flag and clears it, so each parse error is counted once by the caller.
		 */
		public boolean consumeError() {
			boolean wasError = error;
			error = false;
			return wasError;
		}
		public void reset() {
			deviceId = TransferStatus.NO_ID;
			percent = 0;
			error = false;
		}
		public boolean hasId() {
			return deviceId != TransferStatus.NO_ID;
		}

	}
	
	/**
	 * The buffer holds 1024 bytes but reads fill at most 512; offset is the chunk's byte position
	 * in the file and crc is its CRC16.
	 */
	public class Chunk {
		byte[] data = new byte[1024];
		int length = 0;
		int offset = 0;
		int crc = 0;
	}
	
	private Context context;
	
	private CoreService service;
	
	UpdateListener listener = null;
	CursorLoader cursorLoader = null;
	
	private boolean autoUpdate = true;

	/**
	 * Nothing is posted to the handler here; the state machine first runs after reset or
	 * setAutoUpdate(true) schedules it.
	 */
	public LampUpdateHelper(Context context, CoreService service) {
		this.context = context;
		this.service = service;
	
		autoUpdate = MyApplication.instance.getSharedPref().getBoolean("sp_auto_update", true);
		
		startScanner();
	}

	private Context getContext() {
		return context;
	}

	/**
	 * Notifies at once, so the new listener gets the current products without waiting for a
	 * change.
	 */
	public void setListener( UpdateListener listener ) {
		this.listener = listener;
		notifyListener();
	}
	
	/**
	 * Acts only on a change: it stores the flag, resets, and when enabling replaces reset's 10 s
	 * step with one at 500 ms, because scheduleStep removes the pending post first.
	 */
	public void setAutoUpdate( boolean autoUpdate ) {
		if ( this.autoUpdate != autoUpdate ) {
			MyApplication.instance.getSharedPref().edit().putBoolean("sp_auto_update", autoUpdate).apply();
			this.autoUpdate  = autoUpdate;
			this.reset();
			if ( this.autoUpdate ) {
				this.scheduleStep(500);
			}
		}
	}
	
	private void startScanner() {
		scanner = new ModelUpdateLister(context, 0xFFFF, true);
		scanner.setListener( new ModelUpdateListener() {

			@Override
			public void onModels(ArrayList<ModelEntry> models) {
				ArrayList<ProductUpdate> products = new ArrayList<ProductUpdate>();
				for ( ModelEntry model : models ) {
					for (MakeEntry make : model.makes ) {
						if ( make.talkbackEnabled ) {
							ProductUpdate p = new ProductUpdate();
							p.prodId = model.modelNumber;
							p.deviceId = make.makeNumber;
							p.name = model.description;
							p.fileName = make.files.fileU;
							p.version = make.filter;
							products.add(p);
						}
					}
				}
				LampUpdateHelper.this.products  = products;
			}

			@Override
			public void onModel(ModelEntry mEntry) {
				
			}

		});
		scanner.reload();
	}

	public static interface UpdateListener {
		void onProductsChanged(ArrayList<ProductUpdate> products);
	}

	ArrayList<ProductUpdate> products = new ArrayList<ProductUpdate>();
	
	public boolean isIdle() {
		return state == STATE_IDLE;
	}
	
	private int state = STATE_IDLE;
	
	/**
	 * Cancels the pending step, clears every transfer, and schedules a refresh at 9 s ahead of the
	 * idle step at 10 s, so the counts are reloaded before the next scan for pending lights.
	 */
	public void reset() {
		handler.removeCallbacks(stateMachine);
		state = STATE_IDLE;
		for ( ProductUpdate p : products ) {
			p.transferStatus.reset();
		}
		scheduleStep(10000);
		scheduleRefresh(9000);
	}
	
	@Override
	public void onLoadComplete(Loader<Cursor> load, Cursor cursor) {
		LightNode lastLightNode = null;
		synchronized(this) {
			for ( ProductUpdate p : products ) {
				p.resetCount = 0;
				p.pendingCount = 0;
				p.upToDateCount = 0;
			}
			// With an empty cursor the loop body never runs and every count stays zero.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				LightNode ln = LightsDbHelper.readLight( cursor, lastLightNode );
				lastLightNode = ln;
				ProductUpdate puFound = null;
				for ( ProductUpdate pu: products ) {
					if ( pu.prodId == lastLightNode.startAddress) {
						if ( pu.deviceId != lastLightNode.addressRange) {
							continue;
						}
						puFound = pu;
						break;
					}
				}
				if ( puFound != null ) {
					if ( lastLightNode.muted ) {
						puFound.resetCount++;
					} else if ( !lastLightNode.upToDate ) {
						puFound.pendingCount++;
					} else {
						puFound.upToDateCount++;
					}
				}
				cursor.moveToNext();
			}
		}
		// The loader serves one result; refreshRunnable creates a new one for the next count.
		stopCursorLoad();
		notifyListener();
	}

	private void startCursorLoad() {
		stopCursorLoad();
		cursorLoader = new CursorLoader( getContext(), LightsContentProvider.CONTENT_URI, LightsDbHelper.PROJECTION, null, null, null );
		cursorLoader.registerListener( 2342, this);
		cursorLoader.startLoading();
	}
	
	public void stopCursorLoad() {
		if ( cursorLoader != null ) {
			cursorLoader.unregisterListener(this);
			cursorLoader.cancelLoad();
			cursorLoader.stopLoading();
			cursorLoader.reset();
			cursorLoader = null;
		}
	}
	/**
	 * Like scheduleStep, it removes any pending step first, so at most one stateMachine post is
	 * waiting.
	 */
	private void scheduleRetry() {
		handler.removeCallbacks(stateMachine);
		handler.postDelayed(stateMachine, 4000);
	}
	private void scheduleStep(int t) {
		handler.removeCallbacks(stateMachine);
		handler.postDelayed(stateMachine, t);
	}
	
	private Runnable stateMachine = new Runnable() {
		
		@Override
		public void run() {
			// Without talkback plus, an active transfer is dropped with an s703 message when a
			// service exists, and the check repeats every 5 s.
			if ( !TalkbackPlusHelper.isTalkbackPlus() ) {
				if ( state != STATE_IDLE ) {
					CoreService service = MyApplication.instance.getCoreService();
					if ( service != null ) {
						CommandMessage cm = new CommandMessage();
						cm.setFadeEnabled();
						cm.putEmptyParam("s703");
						service.enqueue(cm, true);
					}
					state = STATE_IDLE;
				} 
				scheduleStep(5000);
				return;
			} 
			
			switch ( state ) {
			case STATE_IDLE:
				// If the device is busy or Bluetooth is not needed, no step is posted, so the
				// machine waits until reset or setAutoUpdate posts one.
				if ( service.getDeviceState().isIdle() && service.isBluetoothRequired() ) {
				} else {
					return;
				}
				
				if ( !autoUpdate ) {
					scheduleStep(10000);
					return;
				}
				
				// With nothing pending, the step 5 s later falls to default and resets, which
				// waits another 10 s, so polling runs about every 15 s.
				state = STATE_SEND_DONE;
				// The first product in list order that has pending lights is the one updated.
				for ( ProductUpdate p : products ) {
					if ( p.pendingCount > 0 ) {
						state = STATE_READING_FILE;
						currentProduct = p;
						currentProduct.errorCode = ERROR_NONE;
						scheduleStep(0);
						return;
					}
				}
				scheduleStep(5000);
				return;
				
			case STATE_READING_FILE:
				if ( currentProduct == null ) {
					reset();
					return;
				}
				
				InputStream inp = null;
				BufferedInputStream bstream = null;
				try
				{
					inp = getContext().getAssets().open(currentProduct.fileName);
					bstream = new BufferedInputStream( inp );
					
				} catch ( IOException ioe ) {
					currentProduct.errorCode = 2;
					currentProduct.errorText = getContext().getResources().getString(R.string.box_transfer_fileerror) + " (1)";
					notifyListener();
					reset();
					return;
				}
				chunks.clear();
				int size = 0;
				CRC32 crc = new CRC32();
				crc.reset();
				try {
					Chunk chunk = new Chunk();
					
					// Reads up to 512 bytes at a time; e.g. a 1300-byte file read in full blocks
					// gives offsets 0, 512 and 1024 with lengths 512, 512 and 276.
					int res = bstream.read(chunk.data, 0, 512);
					while ( res != -1 ) {
						chunk.length = res;
						chunk.offset = size;
						// Each chunk gets its own CRC16 seeded with 0xFFFF, while crc accumulates
						// a CRC32 over the whole file for the setup message.
						chunk.crc = updateCrc16(chunk.data, chunk.length, 0xFFFF);
						
						crc.update(chunk.data, 0, chunk.length);
						chunks.add(chunk);
						size += res;
						chunk = new Chunk();
						res = bstream.read(chunk.data, 0, 512);

					}
				} catch ( Exception ioe ) {
					currentProduct.errorCode = 2;
					currentProduct.errorText = ioe.getMessage();
					notifyListener();
					reset();
					return;					
				}
				
				currentProduct.size = size;
				currentProduct.crc = crc.getValue();
				
				// Close failures are ignored because the data has already been read.
				try {
					bstream.close();
					inp.close();
				} catch (Exception ioe) { }
				
				//now send
				state = STATE_COMPLETE;
				//break fallthrough

			
			case STATE_COMPLETE:
				// Two hex digits each for major, minor, patch, prodId and deviceId, then eight
				// each for size and CRC32, then the protocol id; e.g. version 1.2.3, prodId 5,
				// deviceId 1 and size 1300 start "0102030501" followed by "00000514".
				String start = String.format("%02X%02X%02X%02X%02X%08X%08X%02X", currentProduct.version.getMajor(),currentProduct.version.getMinor(),currentProduct.version.getPatch(), currentProduct.prodId, currentProduct.deviceId, currentProduct.size, currentProduct.crc, PROTOCOL_ID);
				state = STATE_RETRY;
				currentProduct.retryCount = 0;
				currentProduct.transferStatus.reset();//this will dump any errors or previous firmware transfers
				CommandMessage cmIntro = new CommandMessage();
				cmIntro.setFadeEnabled();
				cmIntro.putParam( "s700", start);
				service.enqueue(cmIntro, true);
				
				CommandMessage cm = new CommandMessage();
				cm.setFadeEnabled();
				cm.putEmptyParam("s701");
				service.enqueue(cm, true);
				
				
				// The step in 1 s runs retryWrite, which keeps polling until a reply carries an
				// id.
				scheduleStep(1000);
				return;
				
			case STATE_RETRY:
				retryWrite();
				return;

				
			case STATE_ACK_WAIT:
				// The 10 minutes (600 * 10^9 ns) count from the moment sendNextChunk found every
				// chunk acknowledged.
				if (System.nanoTime()-currentProduct.startTime > 1000L*1000L*1000L*60L*10L ) {//10m
					reset();
					return;
				}
				// Polls the status every 4 s until an IDLE reply completes the transfer in
				// handleResponse.
				CommandMessage cm2 = new CommandMessage();
				cm2.setFadeEnabled();
				cm2.putEmptyParam("s701");
				service.enqueue(cm2, true);
				scheduleStep(4000);
				
				return;
				
				
			case STATE_WRITING:
				sendNextChunk();
				return;
				
			default:
				reset();
				return;
			}
		}
	};
	/**
	 * Allows 20 polls one second apart, so setup gives up with error 3 after about 20 s without a
	 * usable reply.
	 */
	private void retryWrite() {
		if ( currentProduct.retryCount < 20 ) {
			CommandMessage cm = new CommandMessage();
			cm.setFadeEnabled();
			cm.putEmptyParam("s701");
			service.enqueue(cm, true);
			scheduleStep(1000);
			currentProduct.retryCount++;
		} else {
			currentProduct.errorCode = 3;
			currentProduct.errorText = getContext().getResources().getString(R.string.box_transfer_writeerror);
			notifyListener();
			this.reset();
		}
	}
	public void scheduleRefresh( int t ) {
		handler.removeCallbacks(refreshRunnable);
		handler.postDelayed(refreshRunnable, t);
	}
	private ProductUpdate currentProduct = null;
	/**
	 * Reloads the counts and repeats every 5 s only while the device is idle and Bluetooth is
	 * required.
	 */
	private Runnable refreshRunnable = new Runnable() {

		@Override
		public void run() {
			startCursorLoad();
			if ( service.getDeviceState().isIdle() && service.isBluetoothRequired() )
				scheduleRefresh(5000);
		}
	};
	
	/**
	 * Replies are handled according to the current state, and replies that arrive in any other
	 * state are ignored.
	 */
	public void handleResponse(String command, String message) {
		switch ( state ) {
		case STATE_ACK_WAIT:
			if ( command.equals("sh701") ) {
				currentProduct.transferStatus.parseMessage(message);
				// On completion, the product's lights that are not up to date are marked as having
				// an update available, the counts are refreshed in 1 s, and the next idle step can
				// move on to another product.
				if (currentProduct.transferStatus.percent == 100 ) {
					currentProduct.transferStatus.reset();
					ContentValues values = new ContentValues();
					values.put("is_update_available", 1);
					LightsDbHelper.updateWhere(values, "is_up_to_date = 0 AND prodid = " + currentProduct.prodId);
					this.scheduleRefresh(1000);
					this.state = STATE_IDLE;
				}
				this.notifyListener();
			}
			break;
			
		case STATE_RETRY:
			if ( command.equals("sh701") ) {
				currentProduct.transferStatus.parseMessage(message);
				// A parse error here (bad id field, or an id that differs from the first one seen)
				// or a reply before any id is known counts as one more setup attempt, up to the 20
				// in retryWrite. Any other reply starts the chunk transfer at index 0.
				if ( currentProduct.transferStatus.consumeError() || !currentProduct.transferStatus.hasId() ) {
					this.retryWrite();
					return;//we are still setting up
				}
				currentProduct.chunkIndex = 0;
				currentProduct.retryCount = 0;
				sendNextChunk();
			} 
			break;
			
		case STATE_WRITING:
			// The reply is the chunk's CRC16 in decimal, e.g. "4660" for 0x1234; a match advances
			// to the next chunk, while a mismatch or unparsable reply resends the same chunk and
			// counts another retry.
			if ( command.equals("sh702") ) {//write response
				int crc = -1;//invalid
				try {
					crc = Integer.parseInt(message);
				} catch (Exception e) {
					
				}
				Chunk chunk = chunks.get(currentProduct.chunkIndex);
				if ( chunk == null )
					return;
				
				if ( crc == chunk.crc ) {
					currentProduct.chunkIndex++;
					currentProduct.retryCount = 0;
				}
				
				sendNextChunk();
			}
			// Each chunk message also carries s701, so status replies arrive here too and can end
			// the transfer.
			if ( command.equals("sh701") ) {
				currentProduct.transferStatus.parseMessage(message);
				if ( currentProduct.transferStatus.percent == 100 ) {
					currentProduct.transferStatus.reset();
					ContentValues values = new ContentValues();
					values.put("is_update_available", 1);
					LightsDbHelper.updateWhere(values, "is_up_to_date = 0 AND prodid = " + currentProduct.prodId);
					this.scheduleRefresh(1000);
					state = STATE_IDLE;
				}
				notifyListener();
			}
			
			break;
			
		}
	}
	
	/**
	 * retryCount rises by one per send and returns to zero on a matching CRC, so a chunk is sent
	 * at most six times before the transfer is reset.
	 */
	private void sendNextChunk() {
		if ( currentProduct.retryCount > 5 ) {
			reset();
			return;
		}
		
		currentProduct.retryCount++;
		// Once every chunk is acknowledged, the machine waits for completion, starts the 10-minute
		// limit and polls first after 4 s.
		if ( currentProduct.chunkIndex >= chunks.size() ) {
			state = STATE_ACK_WAIT;
			currentProduct.startTime = System.nanoTime();
			scheduleRetry();
			return;//done
		} else {
			Chunk chunk = chunks.get(currentProduct.chunkIndex);
			if ( chunk == null ) {
				scheduleRetry();
				return;
			}
			
			// Eight hex digits of device id, eight of offset and four of length, then the data;
			// e.g. id 31, offset 512 and length 276 give "0000001F000002000114" followed by 552
			// hex characters.
			String message = String.format("%08X%08X%04X", currentProduct.transferStatus.deviceId, (int)chunk.offset, (int)chunk.length) + toHex( chunk.data, chunk.length );
			state = STATE_WRITING;
			
			CommandMessage cm = new CommandMessage();
			cm.setFadeEnabled();
			cm.putParam( "s702", message );
			cm.putEmptyParam("s701");
			
			service.enqueue(cm, true);
			// If no write reply comes within 2.5 s, the STATE_WRITING step sends the chunk again.
			scheduleStep(2500);
		}
	}

	private void notifyListener() {
		if ( listener != null )
			listener.onProductsChanged(products);
	}

	/**
	 * Bitwise CRC16 using the reflected polynomial 0xA001, least significant bit first; starting
	 * from 0xFFFF and shifting right keeps the result within 16 bits.
	 */
	private int updateCrc16(byte[] data, int length, int crc) {
		for ( int i = 0; i < length; ++i ) {
			crc ^= (int)data[i] & 0xff;
			
			for ( int j = 0; j < 8; ++j ) {
				if ( (crc & 1) == 1 ) {//test odd
					crc = (crc >>> 1) ^ 0xA001;
				} else {
					crc = (crc >>> 1);
				}
			}
		}
		return crc;
	}

	/**
	 * Encodes only the first len bytes, two characters per byte; e.g. the byte -1 masks to 0xFF
	 * and gives "FF".
	 */
	public static String toHex(byte[] bytes,int len) {
		char[] hexChars = new char[len * 2];
		for ( int j = 0; j < len; j++ ) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = HEX_DIGITS[v >>> 4];
			hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Sends s705 to every light of the model, then 500 ms later marks that model's
	 * update-available lights as up to date; the refresh at 2 s recounts them.
	 */
	public void startUpdate(ProductUpdate p) {
		scheduleRefresh(2000);
		CommandMessage cm = new CommandMessage();
		LightCommand lc = new LightCommand();
		lc.type = LightCommand.CommandType.BY_MODEL;
		lc.modelId = p.prodId;
		cm.addTarget(lc);
		cm.putParam( "s705", 0x7621 );
		MyApplication.instance.getCoreService().enqueue(cm, true);
		final int prodId = p.prodId;
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				ContentValues values = new ContentValues();
				values.put("is_up_to_date", 1);
				values.put("is_update_available", 0);
				
				LightsDbHelper.updateWhere(values, "is_update_available = 1 AND prodid = " + prodId);
				
			}
		}, 500);
		
	}

	/**
	 * ProductUpdate is an inner class, so callers need this helper to act as its enclosing
	 * instance.
	 */
	public ProductUpdate newProduct() {
		
		return new ProductUpdate();
	}

	/**
	 * Counts every state other than idle as busy, including the short stay in STATE_SEND_DONE.
	 */
	public boolean isBusy() {
		return state != STATE_IDLE;
	}
}
