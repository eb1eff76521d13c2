/*
 * Holds one link's connection state, link type, mode and transmit/receive state as public ints,
 * and derives the transmit/receive state from status text. setTxRxStateFromText remembers the
 * previous parsed state so that the StateListener hears only a change into idle. The copy
 * constructor, copyFrom and the single-field copy methods move only the fields they name, and the
 * predicates and describe() read them back.
 */
package com.pelnevik.app.library.bluetooth;

public class ConnectionStatus
{
	/** Connection states */
	public static final int STATE_IDLE = 0;
	public static final int STATE_TRANSMITTING = 1;
	public static final int STATE_RECEIVING = 2;
	public static final int STATE_UNKNOWN = 3;
	public static final int STATE_NO_LINK = 4;
	public static final int STATE_INVALID = -1;

	public static final int CONN_DISCONNECTED = 100;
	public static final int CONN_CONNECTED = 101;
	public static final int CONN_CONNECTING = 102;
	public static final int CONN_WAITING_PERMISSION = 104;
	public static final int CONN_ESTABLISHING = 105;

	public static final int MODE_NONE = 0;
	public static final int MODE_AUTO = 1;
	public static final int MODE_MANUAL = 2;
	
	public static final int LINK_BLUETOOTH = 201;

	public int txRxState = STATE_UNKNOWN;
	public int connectionState = CONN_DISCONNECTED;
	public int linkType = LINK_BLUETOOTH;
	public int mode = MODE_AUTO;
	
	private StateListener listener = null;
	private int previousTxRxState = STATE_UNKNOWN;

	public ConnectionStatus()
	{
	}

	/**
	 * txRxState keeps its STATE_UNKNOWN default here.
	 */
	public ConnectionStatus(int link, int state, int requestedmode)
	{
		connectionState = state;
		linkType = link;
		mode = requestedmode;
	}

	/**
	 * Copies connection state, link type and mode only; txRxState and the listener are not carried
	 * over.
	 */
	public ConnectionStatus(ConnectionStatus wish)
	{
		connectionState = wish.connectionState;
		linkType = wish.linkType;
		mode = wish.mode;
	}

	/**
	 * No listener is set yet, so parsing here never fires onBecameIdle.
	 */
	public ConnectionStatus(String text)
	{
		setTxRxStateFromText(text);
	}

	public void setListener(StateListener listener)
	{
		this.listener = listener;
	}

	/**
	 * The exact matches must come before the prefix checks: "TX: IDLE" would otherwise read as
	 * transmitting and "RX: NO LINK" as receiving. For example, "RX: 12" gives STATE_RECEIVING,
	 * and anything unmatched gives STATE_UNKNOWN. A null text throws NullPointerException at the
	 * first equals call.
	 */
	public void setTxRxStateFromText(String text)
	{
		if (text.equals("TX: IDLE"))
		{
			txRxState = STATE_IDLE;
		}
		else if (text.startsWith("TX: "))
		{
			txRxState = STATE_TRANSMITTING;
		}
		else if (text.equals("RX: NO LINK"))
		{
			txRxState = STATE_NO_LINK;
		}
		else if (text.startsWith("RX: "))
		{
			txRxState = STATE_RECEIVING;
		}
		else if (text.startsWith("STOPPED"))
		{
			txRxState = STATE_IDLE;
		}
		else
		{
			txRxState = STATE_UNKNOWN;

		}
		// Fires only on a transition: "TX: IDLE" followed by "STOPPED" gives idle twice, so the
		// second call stays silent.
		if (previousTxRxState != txRxState && txRxState == STATE_IDLE && listener != null)
		{
			listener.onBecameIdle();
		}
		previousTxRxState = txRxState;
	}

	public void copyTxRxState(ConnectionStatus wish)
	{
		txRxState = wish.txRxState;
	}

	public void copyConnectionState(ConnectionStatus wish)
	{
		connectionState = wish.connectionState;
	}

	public void copyLinkType(ConnectionStatus wish)
	{
		linkType = wish.linkType;
	}

	public void copyMode(ConnectionStatus wish)
	{
		mode = wish.mode;
	}

	// Connected and not transmitting, as describe() calls "Idle"
	public boolean isIdle()
	{
		return connectionState == CONN_CONNECTED && txRxState == STATE_IDLE;
	}

	/**
	 * Unlike isIdle, this ignores connectionState.
	 */
	public boolean isIdleOrNoLink()
	{
		if (txRxState == STATE_IDLE)
		{
			return true;
		}
		if (txRxState == STATE_NO_LINK)
		{
			return true;
		}
		return false;
	}

	public boolean hasSameTxRxState(ConnectionStatus wish)
	{
		return txRxState == wish.txRxState;
	}

	/**
	 * For example, connected, STATE_IDLE, LINK_BLUETOOTH and MODE_AUTO give "Idle (BT, AUTO)". A
	 * connection state outside the listed ones leaves the leading label empty.
	 */
	public String describe()
	{
		String out = "";

		if (connectionState == CONN_CONNECTED && txRxState == STATE_TRANSMITTING)
		{
			out = "Transmitting";
		}
		else if (connectionState == CONN_CONNECTED && txRxState == STATE_IDLE)
		{
			out = "Idle";
		}
		else if (connectionState == CONN_CONNECTED)
		{
			out = "Connected";
		}
		else if (connectionState == CONN_DISCONNECTED)
		{
			out = "Disconnected";
		}
		else if (connectionState == CONN_CONNECTING)
		{
			out = "Connecting";
		}
		else if (connectionState == CONN_WAITING_PERMISSION)
		{
			out = "Waiting for permission";
		}
		else if (connectionState == CONN_ESTABLISHING)
		{
			out = "Establishing connection";
		}

		if (linkType == LINK_BLUETOOTH)
		{
		    out += " (BT, ";
        }

		if (mode == MODE_AUTO)
		{
			out += "AUTO)";
		}
		else if (mode == MODE_MANUAL)
		{
			out += "MANUAL)";
		}
		return out;
	}

	public boolean isConnected()
	{
		return connectionState == CONN_CONNECTED;
	}
	
	/**
	 * Waiting for permission and establishing both count as connecting, but not as connected.
	 */
	public boolean isConnecting()
    {
        return connectionState == CONN_CONNECTING || connectionState == CONN_ESTABLISHING || connectionState == CONN_WAITING_PERMISSION;
    }	

	public boolean isBluetoothLink()
	{
		return linkType == LINK_BLUETOOTH;
	}

    /**
     * Takes the same three fields as the copy constructor; txRxState is left as it is.
     */
    public void copyFrom(ConnectionStatus from)
    {
        mode = from.mode;
        connectionState = from.connectionState;
        linkType = from.linkType;
    }

	
	public interface StateListener
	{
		void onBecameIdle();
	}
}
