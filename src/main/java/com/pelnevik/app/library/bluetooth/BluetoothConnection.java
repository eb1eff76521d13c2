package com.pelnevik.app.library.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelnevik.app.library.config.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * RFCOMM link to the box. Each connection runs a reader thread, which connects and then reads,
 * and a writer thread, which sends the queued transmissions; both live as long as the link. Every
 * callback is delivered on the main thread.
 */
public class BluetoothConnection
{
	public static final boolean DEBUG = Config.DEBUG;
	private static final String LOG_TAG = "BluetoothConnection";

	/** Serial port profile, the service the box offers */
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/** Codes passed to onCode */
	private static final int CODE_BLUETOOTH_OFF = 17409;
	private static final int CODE_NO_DEVICE = 17410;

	/**
	 * The device last connected on request, preferred over the other bonded devices until the
	 * process ends.
	 */
	private static BluetoothDevice chosenDevice = null;

	private final Context context;
	private final ConnectionListener listener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** The current link, null while disconnected */
	private Link link = null;
	/** While paused, only a connect to a given device is carried out */
	private boolean paused = false;

	/**
	 * Every method is called on the main thread, through mainHandler.
	 */
	public interface ConnectionListener
	{
		void onStateChanged(ConnectionStatus state);

		void onIdle();

		void onText(String text);

		void onCode(int code);
	}

	public BluetoothConnection(Context context, ConnectionListener listener)
	{
		this.context = context;
		this.listener = listener;
	}

	/**
	 * The device to connect to, or null when Bluetooth is off or no device is bonded.
	 */
	public static BluetoothDevice findDevice(Context context)
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled())
		{
			return null;
		}
		return getBondedDevice(context);
	}

	/**
	 * The device last chosen while it is still bonded, otherwise the first bonded device; null when
	 * none is bonded. The adapter state is not checked.
	 */
	public static BluetoothDevice getBondedDevice(Context context)
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)
		{
			return null;
		}
		// The platform returns null when it cannot ask the Bluetooth service; that means no device
		// too.
		Set<BluetoothDevice> bonded = adapter.getBondedDevices();
		if (bonded == null || bonded.isEmpty())
		{
			return null;
		}
		if (chosenDevice != null && bonded.contains(chosenDevice))
		{
			return chosenDevice;
		}
		return bonded.iterator().next();
	}

	/**
	 * Connects to the device findDevice picks. With Bluetooth off or no device known, the listener
	 * gets the matching code and onIdle, and no state change is reported. A link that is already up
	 * or still connecting is kept: the state reports are posted, so the service may ask again
	 * before it has seen the first one.
	 */
	public synchronized void connect(int requestMode)
	{
		if (link != null)
		{
			return;
		}
		// While paused the caller gets only onIdle, with no code.
		if (paused)
		{
			if (DEBUG) Log.d(LOG_TAG, "Paused, connect request ignored");
			postIdle();
			return;
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The adapter is tested here although findDevice tests it again, so Bluetooth being off
		// and no bonded device get different codes; findDevice returns null for both.
		if (adapter == null || !adapter.isEnabled())
		{
			postCode(CODE_BLUETOOTH_OFF);
			postIdle();
			return;
		}
		BluetoothDevice device = findDevice(context);
		if (device == null)
		{
			postCode(CODE_NO_DEVICE);
			postIdle();
			return;
		}
		connect(device, requestMode);
	}

	/**
	 * Drops any current link, then connects to the given device, which is kept as the preferred
	 * device for later connects.
	 */
	public synchronized void connect(BluetoothDevice device, int requestMode)
	{
		// The old link's disconnected report is posted before the new link's connecting report,
		// both under this lock.
		close();
		chosenDevice = device;
		link = new Link(device, requestMode);
		// This is reported before the reader starts, so connecting always comes before
		// establishing.
		report(ConnectionStatus.CONN_CONNECTING, requestMode);
		link.reader.start();
	}

	/**
	 * Ends the current link and reports it as disconnected; does nothing while disconnected.
	 */
	public synchronized void close()
	{
		if (link != null)
		{
			drop(link);
		}
	}

	/**
	 * Queues one transmission, ended with a line feed; dropped unless the link is up.
	 */
	public synchronized void write(String text)
	{
		if (link != null && link.ready)
		{
			// The queue has no bound; the writer sends the entries in order, with one write and
			// flush each.
			link.outgoing.add(text + "\n");
		}
	}

	public synchronized boolean isReady()
	{
		return link != null && link.ready;
	}

	/**
	 * The name of the connected device, its address if it has no name, or an empty string while
	 * disconnected.
	 */
	public synchronized String getStatus()
	{
		if (link == null)
		{
			return "";
		}
		String name = link.device.getName();
		return name != null ? name : link.device.getAddress();
	}

	/**
	 * Lifts a pause and connects to the device findDevice picks.
	 */
	public synchronized void start()
	{
		paused = false;
		connect(ConnectionStatus.MODE_AUTO);
	}

	/**
	 * Stops the regular connection flow: connect(int) is ignored until resume or start. An
	 * existing link stays up.
	 */
	public synchronized void pause()
	{
		paused = true;
	}

	/**
	 * This only clears the pause; unlike start, it does not connect.
	 */
	public synchronized void resume()
	{
		paused = false;
	}

	/**
	 * Called with the lock held, so a report of a link always comes before the disconnected report
	 * that ends it.
	 */
	private void report(final int state, final int mode)
	{
		// Posts run on the main thread in the order they were posted.
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onStateChanged(new ConnectionStatus(ConnectionStatus.LINK_BLUETOOTH, state, mode));
			}
		});
	}

	private void postCode(final int code)
	{
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onCode(code);
			}
		});
	}

	private void postIdle()
	{
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onIdle();
			}
		});
	}

	/**
	 * Ends the link if it is still the current one; the first of close, a read error and a write
	 * error reports the disconnect, the later ones find it gone.
	 */
	private synchronized void drop(Link old)
	{
		if (link != old)
		{
			return;
		}
		// The link is cleared before shut(), so its threads see it is no longer current and stop
		// reporting. A later drop of the same link returns at once.
		link = null;
		old.shut();
		report(ConnectionStatus.CONN_DISCONNECTED, old.mode);
	}

	private synchronized boolean isCurrent(Link candidate)
	{
		return link == candidate;
	}

	/**
	 * One connection attempt and, once connected, the session on it.
	 */
	private class Link
	{
		final BluetoothDevice device;
		final int mode;
		final LinkedBlockingQueue<String> outgoing = new LinkedBlockingQueue<String>();
		BluetoothSocket socket = null;
		OutputStream output = null;
		boolean ready = false;

		Link(BluetoothDevice device, int mode)
		{
			this.device = device;
			this.mode = mode;
		}

		final Thread reader = new Thread("BluetoothConnection reader")
		{
			@Override
			public void run()
			{
				try
				{
					// The socket is made outside the lock. If the link was dropped in the
					// meantime, shut() found no socket to close, so it is closed here instead.
					BluetoothSocket newSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
					synchronized (BluetoothConnection.this)
					{
						if (!isCurrent(Link.this))
						{
							newSocket.close();
							return;
						}
						socket = newSocket;
						report(ConnectionStatus.CONN_ESTABLISHING, mode);
					}
					// Blocks until connected; close() aborts it with an IOException.
					socket.connect();
					InputStream input = socket.getInputStream();
					synchronized (BluetoothConnection.this)
					{
						// A drop during the connect has already closed the socket. Returning skips
						// drop, which would find the link gone anyway.
						if (!isCurrent(Link.this))
						{
							return;
						}
						output = socket.getOutputStream();
						ready = true;
						// The writer is started under the lock only after output is set, so it
						// never sees a null stream. write() queues nothing before ready is true.
						writer.start();
						report(ConnectionStatus.CONN_CONNECTED, mode);
					}
					// onText gets each read as it comes: a chunk of up to 1024 bytes, which can
					// hold part of a line or several lines.
					byte[] buffer = new byte[1024];
					int count;
					while ((count = input.read(buffer)) != -1)
					{
						final String text = new String(buffer, 0, count);
						mainHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								// Text still on its way when the link ended is dropped.
								if (isCurrent(Link.this))
								{
									listener.onText(text);
								}
							}
						});
					}
				}
				catch (IOException e)
				{
					if (DEBUG) Log.w(LOG_TAG, "Link to " + device.getAddress() + " ended: " + e.getMessage());
				}
				// This is reached on end of stream or on an error. A link already ended by close()
				// is gone, and nothing more is reported.
				drop(Link.this);
			}
		};

		final Thread writer = new Thread("BluetoothConnection writer")
		{
			@Override
			public void run()
			{
				try
				{
					while (true)
					{
						// Blocks until text is queued; the interrupt from shut() ends the wait
						// with InterruptedException.
						String text = outgoing.take();
						output.write(text.getBytes());
						output.flush();
					}
				}
				catch (InterruptedException e)
				{
					// shut() ends the writer
					return;
				}
				catch (IOException e)
				{
					if (DEBUG) Log.w(LOG_TAG, "Write to " + device.getAddress() + " failed: " + e.getMessage());
				}
				drop(Link.this);
			}
		};

		/**
		 * Closing the socket ends a blocked connect or read on a device; the interrupts end the
		 * threads where the streams don't react to the close.
		 */
		void shut()
		{
			ready = false;
			if (socket != null)
			{
				try
				{
					socket.close();
				}
				catch (IOException e)
				{
				}
			}
			reader.interrupt();
			writer.interrupt();
		}
	}
}
