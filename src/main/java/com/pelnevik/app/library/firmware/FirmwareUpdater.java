/*
 * Loads an encrypted firmware image, splits it into 1024-byte blocks and sends them one at a time
 * to a lamp through CoreService. Progress is kept in a shared UpdateState that a ProgressListener
 * receives. Parsing runs on the Handler after loadFirmware or loadFirmwareAsset. The screen then
 * calls proceed to repeat the signature block, start to send blocks from the first, and stop,
 * seekTo/endSeek or stepBack to abort or reposition. Each packet arms a two-second retry timer,
 * and onDeviceReply moves to the next block only when the device echoes that packet's CRC, while
 * separate progress replies update bytesSent and mark completion.
 */
package com.pelnevik.app.library.firmware;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.bluetooth.CommandMessage;
import com.pelnevik.app.library.bluetooth.CoreService;
import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.connection.AesDecryptor;
import com.pelnevik.app.library.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class FirmwareUpdater {

	private static final String TAG = "LampUpdateHelper";

	public static final boolean DEBUG_LOG = Config.DEBUG;

	// states
	public static final int STATUS_VERIFYING 	= 1;
	public static final int STATUS_SENDING 		= 2;
	public static final int STATUS_ERROR 		= 3;
	public static final int STATUS_COMPLETE 	= 4;
	public static final int STATUS_ABORTING		= 5;
	public static final int STATUS_READY 		= 6;

	// modes
	public static final int MODE_PLAIN 	=1;
	public static final int MODE_FLASH 	=2;
	public static final int MODE_EEPROM =3;
	public static final int MODE_FUSE	=4;

	/**
	 * Four-byte signature expected at the start of the decrypted file header and again at byte 96,
	 * where it selects the record-based layout.
	 */
	private static final byte[] FRM_MAGIC = new byte[] { 0x4B, (byte)0xC1, (byte)0xA2, 0x64	};

	/**
	 * Transfer unit of up to 32 chunks of 32 bytes; length counts chunks and offset is the index
	 * of its first chunk in the whole image, so a full block covers 1024 bytes.
	 */
	public class FirmwareBlock {
		byte data[] = new byte[1024];
		int length = 0;
		int offset = 0;
	}
	
	public static interface ProgressListener {
		public void onProgress( UpdateState status );
	}

	/**
	 * Mutable snapshot passed to every listener callback; the updater keeps one instance, so a
	 * listener holding it sees later changes.
	 */
	public static class UpdateState {

		public int status = 0;
		public int bytesSent = 0;
		public int totalBytes = 0;

		public String message = "";

		int chipType = 0;
		int deviceType = 0;
		int flashParams[] = new int[3];
		int versionMajor = 0;
		int versionMinor = 0;
		int pageCount = 0;

		// target info
		public String target = "";
		public String hardwareName = "";
		String firmwareVersion = "";
		public String buildDate = "";

		String mcuName = "";

		boolean isArm = false;

		public FirmwareVersion layout = new FirmwareVersion( "" );

		/**
		 * Index into blocks of the block being sent; it advances only when the device returns the
		 * matching CRC, and seeking may set it to -1 until a send clamps it to 0.
		 */
		private int blockIndex = 0;

		/**
		 * Set by a seek or rewind so the next block is sent with the flush flag; the flag is
		 * cleared once that block goes out.
		 */
		public boolean progressValid = false;

		/**
		 * Integer percentage, e.g. 512 of 2048 bytes gives 25; returns 0 before a file is parsed,
		 * which avoids dividing by zero.
		 */
		public int getPercent() {
			if (totalBytes == 0) {
				return 0;
			}
			return bytesSent * 100 / totalBytes;
		}

		/**
		 * Truncates both values to whole kilobytes, so 1500 of 4096 bytes reads 1 KB / 4 KB.
		 */
		public String getProgressText() {
			return ((bytesSent/1024) + " KB / " + (totalBytes/1024) + " KB" );
		}

	}

	private Context context;
	private CoreService service;

	private Context getContext(){
		return context;
	}

	public FirmwareUpdater(Context ctx, CoreService service) {
		this.context = ctx;
		this.service = service;
	}

	/**
	 * CRC16 of the last packet built, compared with the decimal string the device echoes.
	 */
	private int crc = 0;
	private int retryCount = 0;

	ArrayList<FirmwareBlock> blocks = new ArrayList<>();

	private final Handler handler = new Handler();

	UpdateState state = new UpdateState();

	AesDecryptor cipher = new AesDecryptor();

	/**
	 * While true, device progress reports are ignored, so a fresh seek is not overwritten by a
	 * stale position.
	 */
	boolean progressLocked = false;

	/**
	 * 0xff means unknown; it is read from shared preferences after parsing and selects the token
	 * and mode of each packet.
	 */
	private int rfRegion = 0xff;

	ProgressListener listener = null;

	public void setListener(ProgressListener listener) {
		this.listener = listener;
	}

	/**
	 * Static, so all instances share it; it is set by every send and cleared when the last block
	 * is acknowledged, a terminator is sent or retries run out, and resume calls do nothing while
	 * it is set.
	 */
	public static boolean uploading = false;

	private InputStream inputStream = null;

	private String assetName = "";

	/**
	 * Opens the asset on the Handler's thread; an open failure reports error (1) and returns
	 * without parsing.
	 */
	private Runnable loadAssetRunnable = new Runnable() {
		@Override
		public void run() {
			InputStream inputStr = null;
			try {
				inputStr = getContext().getAssets().open( assetName );
			} catch (IOException e) {
				state.status = STATUS_ERROR;
				state.message = getContext().getResources().getString(R.string.box_transfer_fileerror)+" (1)";
				if (listener != null) {
					listener.onProgress( state );
				}
				return;
			}
			loadFirmware( inputStr );
		}
	};

	public void loadFirmwareAsset( String assetName ){
		this.assetName = assetName;
		handler.post( loadAssetRunnable );
	}

	/**
	 * Reads at most maxlen bytes from offset and stops at the first zero byte, so a field that
	 * fills its slot needs no terminator.
	 */
	private String readCString(byte data[], int offset, int maxlen) {
		int len = 0;
		while ( (len < maxlen) && (data[ len + offset ] != 0) ) {
			len++;
		}
		return new String(data, offset, len);
	}

	/**
	 * The stream is held in a field because the parsing runnable reads it later; a second call
	 * before parsing starts replaces the first stream.
	 */
	public void loadFirmware(InputStream inputStream) {
		this.inputStream = inputStream;
		handler.post( parseFirmwareRunnable );
	}

	private final Runnable parseFirmwareRunnable = new Runnable() {
		@Override
		public void run() {
			InputStream inputStream = FirmwareUpdater.this.inputStream;

			// decrypt and parse firmware
			byte[] inBuffer = new byte[16];
			BufferedInputStream inputStr = new BufferedInputStream(inputStream);

			// The cipher is reset so each file is decrypted from a fresh state, and blocks are
			// cleared so a reload does not append to an old image.
			cipher.initCipher();

			blocks.clear();

			if (DEBUG_LOG) {
				Log.i( TAG, "Reading firmware file...");
			}

			try {
				// decrypt the 144-byte file header
				byte[] buf = new byte[144];
				// A short first read counts as a bad file (2), even if more bytes would follow.
				if (inputStr.read(buf, 0, 144) != 144) {
					throw new RuntimeException(getContext().getResources().getString(R.string.box_transfer_fileerror)+" (2)");
				}

				buf = cipher.decryptBlock(buf);

				// check signature
				byte[] signature = new byte[4];
				System.arraycopy(buf, 0, signature, 0, 4);
				if (!Arrays.equals(signature, FRM_MAGIC)) {
					throw new RuntimeException(getContext().getResources().getString(R.string.box_transfer_fileerror)+" (3)");
				}

				// read target info block
				state.hardwareName = readCString(buf, 4, 12);
				state.target = readCString(buf, 16, 16);
				state.mcuName = readCString(buf, 32, 16);
				state.buildDate = readCString(buf, 48, 16);
				state.firmwareVersion = readCString(buf, 64, 16);
				state.chipType = buf[94];
				state.deviceType = buf[93];
				state.layout = new FirmwareVersion( state.hardwareName );
				state.versionMajor = buf[88];
				state.versionMinor = buf[89];

				// The MCU prefix picks the three flash parameters copied into header bytes 4 to 6
				// of every packet and the chunk count an AVR image must reach; an unmatched name
				// leaves them unchanged.
				if (state.mcuName.startsWith("ATMEGA324P")) {
					state.flashParams[0] = 30;
					state.flashParams[1] = 149;
					state.flashParams[2] = 8;
					state.pageCount = 992;
					state.isArm = false;
				} else if (state.mcuName.startsWith("ATMEGA644P")) {
					state.flashParams[0] = 30;
					state.flashParams[1] = 150;
					state.flashParams[2] = 10;
					state.pageCount = 2016;
					state.isArm = false;
				} else if (state.mcuName.startsWith("ATMEGA328P")) {
					state.flashParams[0] = 30;
					state.flashParams[1] = 149;
					state.flashParams[2] = 15;
					state.pageCount = 992;
					state.isArm = false;
				} else if (state.mcuName.startsWith("LPC")) {
					state.flashParams[0] = 0xff;
					state.flashParams[1] = 0;
					state.flashParams[2] = 1;
					// For ARM the chunk count comes from the file as bytes 80 and 81, low byte
					// first.
					state.pageCount = (buf[80] | (buf[81] << 8));
					state.isArm = true;
				}

				// read header
				byte[] headerBuf = new byte[48];
				boolean isFRM = false;
				byte signature2[] = new byte[4];
				System.arraycopy(buf, 96, signature2, 0, 4);
				if (Arrays.equals(signature2, FRM_MAGIC)) {
					// Byte 100 must match byte 112 and byte 101 must match byte 128; otherwise the
					// data is parsed as plain 1024-byte blocks.
					if ( (buf[100] == buf[112]) && (buf[101] == buf[128]) ) {
						// header byte 4 must equal byte 16, header byte 5 must equal byte 32
						isFRM = true;
						System.arraycopy(buf, 96, headerBuf, 0, 48);
					}
				}

				if (DEBUG_LOG) {
					Log.d( TAG, "target = " + state.target );
				}

				if (DEBUG_LOG) {
					Log.d( TAG, "isFRM = " + isFRM + " isARM = " + state.isArm );
				}

				// Each 48-byte decrypted record carries one 32-byte chunk at offset 16, packed 32
				// to a block; a partial final read is dropped, so 70 full records give blocks of
				// 32, 32 and 6 chunks and totalBytes 2240.
				if (isFRM) {
					FirmwareBlock block = null;
					int blockOffset = 0;
					int length = 0;
					// repack files in 32 block chunks (-> 1K block size)
					do {
						if (block == null) {
							block = new FirmwareBlock();
							block.offset = blockOffset;
							block.length = 0;
						}

						System.arraycopy(headerBuf, 16, block.data, block.length * 32, 32);
						block.length++;

						blockOffset++;

						if (block.length == 32) {
							// save block
							blocks.add(block);
							block = null;
						}

						length = inputStr.read(headerBuf, 0, 48);
						headerBuf = cipher.decryptBlock(headerBuf);
					} while (length == 48);
					if ( (block != null) && (block.length != 0) ) {
						blocks.add(block);
					}

					state.totalBytes = blockOffset * 32;

					if (!state.isArm) {
						// AVR firmware must contain at least pageCount chunks
						if (blockOffset < state.pageCount) {
							throw new RuntimeException(getContext().getResources().getString(R.string.box_transfer_fileerror)+" (4)");
						}
					}
				} else {
					// Plain layout: the 48 bytes after the file header start the first block, and
					// the rest of it is read and decrypted in 16-byte pieces so that block also
					// holds 1024 bytes.
					FirmwareBlock block = new FirmwareBlock();

					// read the rest of first block

					int length = inputStr.read(block.data, 48, 1024 - 48);
					for (int i = 48; i < 1024; i += 16) {
						System.arraycopy(block.data, i, inBuffer, 0, 16);
						inBuffer = cipher.decryptBlock(inBuffer);
						System.arraycopy(inBuffer, 0, block.data, i, 16);
					}
					System.arraycopy(buf, 96, block.data, 0, 48);

					// Adding the 48 header bytes makes a full first block 1024 bytes, or 32
					// chunks; -1 means the stream ended and no block is added.
					if (length != -1) {
						length += 48;
					}

					int blockOffset = 0;
					// Each later block is read and decrypted whole, and its length is bytes/32, so
					// a trailing read of 100 bytes counts 3 chunks and its last 4 bytes fall
					// outside that length.
					while (length != -1) {
						block.length = length / 32;
						block.offset = blockOffset;
						blockOffset += block.length;
						blocks.add(block);
						block = new FirmwareBlock();
						length = inputStr.read(block.data, 0, 1024);
						block.data = cipher.decryptBlock(block.data);
					}
					state.totalBytes = blockOffset * 32;
				}

				inputStr.close();
				inputStream.close();
			} catch (Exception e) {
				// Any failure, including the numbered RuntimeExceptions above, reports
				// STATUS_ERROR with the exception message and closes both streams.
				state.status = STATUS_ERROR;
				state.message = e.getMessage();

				if (listener != null) {
					listener.onProgress( state );
				}

				try {
					inputStr.close();
					inputStream.close();
				} catch (Exception ce) {
				}

				return; // error
			}

			state.status = STATUS_READY;

			// An unknown region turns the ready state into an error, since packets need the region
			// to pick their token.
			rfRegion = MyApplication.instance.getSharedPref().getInt("sp_rf_region", 0xff);

			if (rfRegion == 0xff) {
				state.status = STATUS_ERROR;
				state.message = "RF Region unknown";
			}

			if (listener != null) {
				listener.onProgress( state );
			}
		}
	};
	
	/**
	 * Restarts the lock window: a pending unlock is cancelled, so repeated seeks keep progress
	 * reports suppressed until delay_ms after the last one.
	 */
	private void lockProgress(int delay_ms) {
		handler.removeCallbacks( clearProgressLockRunnable );
		progressLocked = true;
		handler.postDelayed( clearProgressLockRunnable, delay_ms);
	}

	private final Runnable clearProgressLockRunnable = new Runnable() {
		public void run() {
			progressLocked = false;
		}
	};

	/**
	 * Moves the send position to a percentage without sending anything; resumeSending sends from
	 * it.
	 */
	public void setProgress(int percent) {

		state.status = STATUS_SENDING;

		if (DEBUG_LOG) {
			Log.d( TAG, "setProgress to " + percent);
		}

		// seek to percentage

		lockProgress(500);

		if (blocks.size() > 1) {
			// Scaling over size minus 2 puts 100 percent on the second-to-last block; with 50
			// blocks, 50 percent gives index 24, while bytesSent shows half of totalBytes.
			state.blockIndex = (int)((float)(blocks.size() - 2) * (float)percent / 100.0f);
		} else {
			// With one or no block the index is -1, which the next send clamps to 0.
			state.blockIndex = -1;
		}

		state.progressValid = true;

		state.bytesSent = state.totalBytes * percent / 100;

		if (listener != null) {
			listener.onProgress( state );
		}
	}

	/**
	 * Resends the block at blockIndex, flushing the device queue if a seek happened; does nothing
	 * while a packet still awaits its CRC.
	 */
	public void resumeSending() {

		if (!uploading) {
			// we need to send block that was last confirmed by CRC16
			if (state.blockIndex < 0) {
				state.blockIndex = 0; // error, don't allow index below it
			}

			// blockIndex is incremented only on CRC16 acknowledge, so this block is resent
			sendBlockAt(state.blockIndex, state.progressValid, state.isArm);
			state.progressValid = false;
		}

	}

	public void rewindProgress() {
		// we have to make sure that index gets below what is currently flashed
		if ((state.status == STATUS_SENDING) && (state.blockIndex > 0)) {

			lockProgress(500);

			// seek to percentage
			int pos = state.bytesSent / 1024;

			if (pos > 0) {
				state.blockIndex = pos - 2;
			} else {
				state.blockIndex = -1;
			}
			state.progressValid = true;

			state.bytesSent = state.blockIndex * 1024;
			if (state.bytesSent < 0) {
				state.bytesSent = 0;
			}
			if (listener != null) {
				listener.onProgress( state );
			}

			if (!uploading) {
				// we need to send block that was last confirmed by CRC16
				if (state.blockIndex < 0) {
					state.blockIndex = 0; // error, don't allow index below it
				}

				sendBlockAt(state.blockIndex, state.progressValid, state.isArm);
				state.progressValid = false;
			}

		}
	}

	/**
	 * Ignores indexes past the end. The mode is MODE_EEPROM for AVR targets; for ARM it is
	 * MODE_FUSE when rfRegion is 0 and MODE_FLASH otherwise.
	 */
	private void sendBlockAt(int index, boolean flushQueue, boolean isARM) {
		if (index >= blocks.size()) {
			return;
		}
		retryCount = 0;
		int mode = MODE_EEPROM;
		if (isARM) {
			mode = MODE_FUSE;
			if (rfRegion != 0) {
				mode = MODE_FLASH;
			}
		}
		sendPacket(blocks.get(index), false, flushQueue, mode);
	}

	/**
	 * Mode 0 makes sendPacket send the stored region instead of a token; uploading is cleared
	 * after sendPacket sets it, and the armed retry timer does nothing because abort has already
	 * left the sending and verifying states.
	 */
	private void sendTerminator() {
		retryCount = 0;
		// send empty terminator block, always flushed, with mode 0
		sendPacket( new FirmwareBlock(), true, true, 0);
		uploading = false;
	}

	/**
	 * Sends block 0 with the flush flag; later blocks follow from onDeviceReply as each CRC is
	 * acknowledged.
	 */
	public void startUpload() {
		state.status = STATUS_SENDING;
		state.bytesSent = 0;
		if (listener != null) {
			listener.onProgress( state );
		}
		state.blockIndex = 0;
		sendBlockAt(state.blockIndex, true, state.isArm);
	}

	/** Restart from block 0 **/
	public void restartUpload() {
		// send signature block (always flushed, mode 128)
		retryCount = 0;
		// Block 0 goes out as a first packet with header length 1 and mode 128; while verifying,
		// each reply sends it again, so it repeats until start is called.
		state.blockIndex = 0;
		sendPacket( blocks.get(0), true, true, 128);
	}

	public void startVerify() {

		if (blocks.size() == 0) {
			return;
		}

		state.status = STATUS_VERIFYING;

		if (listener != null) {
			listener.onProgress( state );
		}

		// send signature block
		restartUpload();
	}

	public void abort() {
		state.status = STATUS_ABORTING;
		if (listener != null) {
			listener.onProgress( state );
		}
		sendTerminator();
	}

	public UpdateState getState() {
		return state;
	}

	/**
	 * return true if sending or verifying
	 */
	public boolean isActive() {
		return (state.status == STATUS_SENDING) || (state.status == STATUS_VERIFYING);
	}

	/**
	 * Reflected CRC-16 with polynomial 0xA001, taking each byte low bit first; sendPacket seeds it
	 * with 0xFFFF and chains it from the header into the block data.
	 */
	private int crc16(byte data[], int length, int inCrc) {
		int crc = inCrc;
		int k;

		for (int i = 0; i < length; i++) {
			crc ^= data[i] & 0x00ff;

			for (k = 0; k < 8; ++k) {
				if ((crc & 1) == 1) {
					crc = (crc >>> 1) ^ 0xa001;
				} else {
					crc = crc >>> 1;
				}
			}
		}

		return crc;
	}

	protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Upper-case hex, two characters per byte, for the first length bytes only.
	 */
	public static String toHex(byte[] bytes, int length) {
		char[] hexChars = new char[length * 2];
		int v;
		for ( int j = 0; j < length; j++ ) {
			v = bytes[j] & 0xFF;
			hexChars[j * 2] = HEX_DIGITS[v >>> 4];
			hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Arguments of the last packet, kept so the retry timer can resend it unchanged.
	 */
	private boolean sendFirst;
	private int sendCommand;
	private boolean flushQueue;
	private FirmwareBlock currentBlock;

	/**
	 * The command is a flag digit (1 first and flush, 2 flush, 0 write), a target digit (1 for
	 * ARM), then hex of the 16-byte header, the 1024 data bytes and the CRC high byte first: 2086
	 * characters in all.
	 */
	private void sendPacket(FirmwareBlock block, boolean first, boolean flush, int mode) {

		// TODO check if connection is ok, message delivered

		uploading = true;

		// Every send, retries included, restarts the two-second timeout, so it fires only when no
		// matching CRC arrives in time.
		handler.removeCallbacks( retryRunnable );
		handler.postDelayed( retryRunnable, 2000); // 2s delay

		sendFirst = first;
		sendCommand = mode;
		flushQueue = flush;
		currentBlock = block;

		String command = "";
		if (flush && first) {
			command += "" + "1"; // first block with flush
		} else if (flush){
			command += "" + "2"; // flush
		} else { // normal write
			command += "" + "0";
		}
		if (state.isArm) {
			command += "1"; // ARM target
		} else {
			command += "0";
		}

		byte header[] = new byte[16];

		// header[0..15]
		header[0] = (byte) mode;
		if (first) {
			header[1] = 1; // length
		} else {
			header[1] = (byte) block.length;
		}
		header[2] = (byte) state.deviceType;
		header[3] = (byte) state.chipType;
		header[4] = (byte) state.flashParams[0];
		header[5] = (byte) state.flashParams[1];
		header[6] = (byte) state.flashParams[2]; // flash params
		header[7] = (byte) state.layout.getMajor();
		header[8] = (byte) state.layout.getMinor();
		header[9] = (byte) state.layout.getPatch();
		header[10] = (byte) state.versionMajor;
		header[11] = (byte) state.versionMinor;
		// The chunk offset is written high byte first, while the total chunk count in bytes 14 and
		// 15 is low byte first; 2240 bytes gives 70 chunks, stored as 70 and 0.
		header[12] = (byte) (block.offset >> 8);
		header[13] = (byte) (block.offset & 255);
		header[14] = (byte) ((state.totalBytes / 32) & 255);
		header[15] = (byte) ((state.totalBytes / 32) >> 8);

		command += toHex(header, 16);
		crc = crc16( header, 16, 0xffff );

		// blocks are 32 bytes, 32 times -> 1k total
		command += toHex(block.data, 1024);
		crc = crc16( block.data, 1024, crc );

		byte crcByte[] = new byte[2];
		crcByte[0] = (byte) (crc >> 8); // CRC high byte first
		crcByte[1] = (byte) (crc & 0x00ff);

		command += toHex(crcByte, 2);

		// Tokens are 5 or 6 for AVR and 7 or 8 for ARM, the lower one when rfRegion is 0.
		int token = 0;
		if (state.isArm) {
			token = rfRegion == 0 ? 7 : 8;
		} else {
			token = rfRegion == 0 ? 5 : 6;
		}

		if (DEBUG_LOG) {
			Log.d( TAG, "Sending " + (32 * block.length) + " bytes with CRC " + crc + " start " + (block.offset * 32) + " bytes" + (flush ? " flush queue" : ""));
		}

		CommandMessage cm = new CommandMessage();
		cm.setFadeEnabled();

		// Mode 0 comes only from the terminator, which sends the region read fresh from
		// preferences instead of a token.
		if (mode > 0) {
			cm.putParam("s2031", token);
		} else {
			cm.putParam("s2031", MyApplication.instance.getSharedPref().getInt("sp_rf_region", 0xff));
		}

		cm.putEmptyParam("s3001"); // request upload progress
		cm.putParam("sh3000", command); // flags, header, block content and CRC as hex
		service.enqueue(cm, true);
	}

	/**
	 * Fires two seconds after the last send while sending or verifying; five resends are allowed,
	 * and the sixth timeout reports a timeout error and clears uploading.
	 */
	private Runnable retryRunnable = new Runnable() {
		@Override
		public void run() {
			if ( (state.status == STATUS_VERIFYING) || (state.status == STATUS_SENDING)) {
				if (retryCount < 5) {
					retryCount++;
					if (DEBUG_LOG) {
						Log.w( TAG, "Retry " + retryCount);
					}
					resendLast();
				} else {
					uploading = false;
					state.status = STATUS_ERROR;
					state.message = getContext().getResources().getString(R.string.box_transfer_timeouterror);
					if (listener != null) {
						listener.onProgress( state );
					}
				}
			}
		}
	};

	private void resendLast() {
		sendPacket( currentBlock, sendFirst, flushQueue, sendCommand);
	}

	/**
	 * s3000 carries the CRC the device computed, compared as a decimal string; s3001 carries the
	 * device's position in 32-byte chunks.
	 */
	public void onDeviceReply(String key, String param) {
		if ( key.equals( "s3000" ) ) {
			if ( (state.status == STATUS_SENDING) ) {

				if (DEBUG_LOG) {
					Log.d( TAG, "Received CRC " + param + " expected " + crc );
				}

				// A mismatched CRC is ignored, leaving the retry timer to resend the same block.
				if (param.equals(crc + "")) {

					handler.removeCallbacks( retryRunnable );

					// After the last block is acknowledged only uploading is cleared; completion
					// comes from the progress report.
					state.blockIndex++;
					if (state.blockIndex < blocks.size()) {
						sendBlockAt(state.blockIndex, state.progressValid, state.isArm);
						state.progressValid = false;
					} else {
						uploading = false;
					}
					retryCount = 0;
				}

			} else if (state.status == STATUS_VERIFYING) {

				// TODO compare CRCs

				handler.removeCallbacks( retryRunnable );
				// Any CRC reply while verifying sends the signature block again.
				uploading = false;
				restartUpload();

			}
		} else if ( key.equals( "s3001" ) ) {
			// Reports arriving within 500 ms of a seek or rewind are dropped.
			if (progressLocked) {
				return;
			}

			int pos = 0;

			try {
				pos = Integer.parseInt( param );
			} catch (Exception e) {
				return; // error
			}

			// -1 and unparsable values leave progress unchanged.
			if (pos == -1) {
				return;
			}

			state.bytesSent = pos * 32;

			if (DEBUG_LOG) {
				Log.i( TAG, "received upload progress: " + (state.bytesSent / 1024) + " KB (" + state.bytesSent + " of " + state.totalBytes + " bytes)" );
			}

			if (state.status == STATUS_SENDING) {
				// Reaching totalBytes while sending marks completion; in other states bytesSent is
				// updated without notifying the listener.
				if (state.bytesSent >= state.totalBytes) {
					state.status = STATUS_COMPLETE;
				}
				if (listener != null) {
					listener.onProgress( state );
				}
			}
		}
	}

	/**
	 * Returns a new empty state, separate from the one this updater reports.
	 */
	public static UpdateState newUpdateState() {
		return new UpdateState();
	}

	// Steps as the lamp update screen calls them

	public void setProgressListener(ProgressListener listener) {
		setListener(listener);
	}

	public void load(InputStream inputStream) {
		loadFirmware(inputStream);
	}

	/**
	 * Next on the loaded page, and back on the transfer page: the signature block is sent again
	 * and again while the lamp is powered on.
	 */
	public void proceed() {
		startVerify();
	}

	/**
	 * Ends the power-on step with the transfer from the first block, continues a stopped
	 * transfer where it was stopped, and sends a finished one again.
	 */
	public void start() {
		// From verifying or complete the upload restarts at block 0; after an abort, sending
		// resumes at the unacknowledged blockIndex.
		if ((state.status == STATUS_VERIFYING) || (state.status == STATUS_COMPLETE)) {
			startUpload();
		} else if (state.status == STATUS_ABORTING) {
			state.status = STATUS_SENDING;
			resumeSending();
		}
	}

	/**
	 * The screen stops on every pause and resume, so only a running step is aborted.
	 */
	public void stop() {
		if (isActive()) {
			abort();
		}
	}

	/**
	 * seekTo only moves the position, with progress reports locked; endSeek then sends from it.
	 */
	public void seekTo(int percent) {
		setProgress(percent);
	}

	public void endSeek() {
		resumeSending();
	}

	public void stepBack() {
		rewindProgress();
	}

	
}
