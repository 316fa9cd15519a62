/*
 * Singleton that runs the chat server connection over one of two transports: type 1 uses the TCP
 * handler and type 2 the HTTP/BOSH one. Flags for the connecting, logging-in and send-pending
 * phases gate connect, sendPacket and resetConnection. Transport events such as onDisconnected and
 * onError clear those flags and forward to the ConnectionListener. Incoming packets enter through
 * onPacket and go by class to the IQ, message, presence or stream-data handlers. The controller is
 * its own ConnectionCallback until setCallback replaces it, so stop and resetSession requests can
 * be redirected.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;
import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Enumeration;
import java.util.Vector;

public class ServerConnectionController implements ConnectionCallback, PacketListener, PacketSink
{
	private AppController session = null;
	private ConnectionListener listener = null;

	/**
	 * Started by reconnect and stopped by resetConnection while a login or connect is under way.
	 */
	private ServerInitialConnectionManager loginTask = null;
    /**
     * Started by stop(false) after the reset. resetConnection stops it only when sendPending or
     * connecting is set.
     */
    private ServerReconnectionManager keepAliveTask  = null;
	/**
	 * A new instance is made on each start(); earlier ones are not kept.
	 */
	private ServerTestConnectionManager connectTask = null;
	private TCPConnectionHandler tcpTransport       = null;
	private HttpTransport   httpTransport     = null;

	/**
	 * Receives IQs and stream elements that the handlers here do not consume; while it is null
	 * those are dropped.
	 */
	private ScreenListener packetListener            = null;
	/**
	 * sendPacket, onDisconnect and processJabberData call stop and resetSession through this
	 * field, so replacing it changes who reacts to them.
	 */
	private ConnectionCallback callback                = null;
	private RosterListener statusListener    = null;

	/**
	 * Guarded by synchronizing on the vector itself in enqueue, emptySendQueue and clearSendQueue.
	 */
	private Vector sendQueue      = null;
	/**
	 * Built once when the class loads, so every instance in a run shares the same suffix.
	 */
	public static final String clientId = "Messenger_MIDP" + TextUtil.randomNumber( 10000, System.currentTimeMillis());
	/**
	 * These defaults stay in effect unless the constructor finds the matching application
	 * settings.
	 */
	private String domain         = "messenger.example";
	private String server         = "o.messenger.example";
	private int    port           = 5222;
	private String boshUrl        = "http://bosh.messenger.example:80/http-bind/";

	// transport
	private short savedType       = -1;
	/**
	 * 1 selects tcpTransport and 2 selects httpTransport. At -1 or any other value, connect,
	 * disconnect and resetConnection do nothing with either transport.
	 */
	private short connectionType  = -1;

	/**
	 * Each is set by switchServer once that transport has failed. When both are set, onAuthFailed
	 * runs and clears them again.
	 */
	private boolean tcpTried      = false;
	private boolean httpTried     = false;

	/**
	 * connecting is set by onReconnecting and blocks connect(). loggingIn is set by connect() and
	 * is what isConnected reports. sendPending is set by stop(false).
	 */
	private boolean connecting    = false;
	private boolean loggingIn     = false;
	private boolean sendPending   = false;

	/**
	 * started is set by start(); gotFeatures is set when a handshake succeeds before start. Both
	 * decide in processJabberData whether stream features trigger resetSession.
	 */
	private boolean started       = false;
	private boolean gotFeatures   = false;

	public static final String[] supportedFeatures =
	{ "nimbuzz-mobile", "groupchat-v1", "nimbuzz-ack" };

	private static ServerConnectionController instance = null;

	/**
	 * Creates the instance lazily on the first call; the arguments of any later call are ignored.
	 */
	public static ServerConnectionController getInstance( AppController session, ConnectionListener listener )
	{
		if ( instance == null )
		{
			instance = new ServerConnectionController( session, listener );
		}

		return instance;
	}

	// constructor
	private ServerConnectionController( AppController session, ConnectionListener listener )
	{
		this.session      = session;
		this.listener     = listener;
		// Being its own callback means that by default a failed send or disconnect ends in this
		// class's stop(false).
		this.callback     = this;

		this.tcpTransport = TCPConnectionHandler.getInstance( this );
		this.httpTransport= HttpTransport.getInstance( this );

		this.loginTask    = new ServerInitialConnectionManager( this );
		this.keepAliveTask  = new ServerReconnectionManager( this );

		StanzaSender.setTransports( this, tcpTransport, httpTransport );
		this.sendQueue    = new Vector( 100 );

		// the JAD may point the client at another server
		if ( Nimbuzz.getSetting( "Nimbuzz-Server-Host" ) != null )
		{
			this.server = Nimbuzz.getSetting( "Nimbuzz-Server-Host" ).trim();
		}
		try
		{
			// If the port setting is absent, trim() on null throws; if it is not a number, parsing
			// throws. Either exception is swallowed and the port stays 5222.
			this.port = Integer.parseInt( Nimbuzz.getSetting( "Nimbuzz-Server-Port" ).trim() );
		}
		catch ( Exception e )
		{
		}
		if ( Nimbuzz.getSetting( "Nimbuzz-Bosh-URL" ) != null )
		{
			this.boshUrl = Nimbuzz.getSetting( "Nimbuzz-Bosh-URL" ).trim();
		}
	}

	public void start()
	{
		// The phase flags are cleared before the test connection starts, so an earlier attempt
		// cannot block connect().
		connecting    = false;
		loggingIn     = false;
		sendPending   = false;
		started       = true;

		connectTask   = new ServerTestConnectionManager();
		connectTask.startWith( this );
	}

	public void reconnect()
	{
		// Skipped while loggingIn, so a login in progress is not restarted.
		if ( !loggingIn )
		{
			loginTask.start();
		}
	}

	public void pauseTcp()
	{
		if ( connectionType == 1 )
		{
			tcpTransport.startWatchdog();
		}
	}

	public void pauseHttp()
	{
		if ( connectionType == 2)
		{
			httpTransport.stop();
		}
	}

	public void resetConnection()
	{
		if ( loggingIn || connecting )
		{
			// The tasks are stopped only when their phase is active, and then both back-off delays
			// are reset so the next attempt starts with fresh timing.
			loginTask.stop();
		}

		if ( sendPending || connecting )
		{
			keepAliveTask.stop();
		}

		loginTask.resetDelay();
		keepAliveTask.resetDelay();

		gotFeatures = false;
		connecting = false;
		started = false;
		loggingIn = false;
		sendPending = false;
		AppController.reconnectPending = false;
		// Emptying the queue also wakes one thread waiting on its monitor, if any.
		clearSendQueue();

		switch ( connectionType )
		{
			case 1:
				if ( tcpTransport.isRunning() )
				{
					tcpTransport.disconnect();
				}
				break;

			case 2:
				if ( httpTransport.isRunning() )
				{
					httpTransport.disconnect();
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Disconnects the transport that is not selected, but only while the selected one is running,
	 * so the two do not stay open together.
	 */
	void switchTransport()
	{
		switch (connectionType )
		{
		case 1:
			if (tcpTransport.isRunning())
				httpTransport.disconnect();
			break;
			
		case 2:
			if (httpTransport.isRunning())
				tcpTransport.disconnect();
			break;
			
		default:
			break;
		}
	}

// package-private
	void onConnected()
	{
		listener.onConnected();
	}

	void notifyConnectionState( boolean hasStarted )
	{
		// Remembering the working type lets resolveConnectionType reuse it once in automatic mode.
		if ( hasStarted )
		{
			savedType = connectionType;
		}
		
		listener.notifyConnectionState( hasStarted );
	}

	void onLoginFailed()
	{
		listener.onLoginFailed();
	}

	void onStreamClosed()
	{
		listener.onStreamClosed();
	}

	void onAuthFailed()
	{
		// Clearing both flags lets a later switchServer cycle try each transport again.
		tcpTried  = false;
		httpTried = false;
		listener.onAuthFailed();
	}

	void onDisconnected()
	{
		connecting  = false;
		loggingIn   = false;
		sendPending = false;
		listener.onDisconnected();
	}

	void onReconnecting()
	{
		sendPending = false;
		started     = false;
		loggingIn   = false;
		// While connecting is true, connect() returns at once, so reconnect attempts wait until a
		// flag-clearing event.
		connecting  = true;
		listener.onReconnecting();
	}

	void onError()
	{
		connecting  = false;
		started     = false;
		loggingIn   = false;
		sendPending = false;
		listener.onError();
	}

	void connect()
	{
		// loggingIn is set before the attempt. If a non-security exception is thrown, it is only
		// logged and loggingIn stays true, while a SecurityException goes through onError and
		// clears all flags.
		if ( !connecting )
		{
			loggingIn = true;
			try
			{
				switch ( connectionType )
				{
					case 1:

						if ( httpTransport != null && httpTransport.isRunning() )
						{
							// Pauses a running HTTP session before opening TCP so that both are
							// not active.
							httpTransport.pause();
						}

						tcpTransport.connect( server, port );

						break;

					case 2:

						httpTransport.connect( server, boshUrl );

						break;

					default:
						break;
				}
			}

			catch ( SecurityException e )
			{
				onError();
			}

			catch ( OutOfMemoryError e )
			{
				AppController.logOutOfMemory( e, "ServerConnectionController.connect()" );
			}

			catch ( Exception e )
			{
				ErrorHandler.logThrowable( e, "ServerConnectionController.connect()" );
			}
		}
	}

// public
	public void disconnect()
	{
		 // Restarts the active transport instead of dropping it; with no type chosen nothing
		 // happens.
		 switch ( connectionType )
		 {
			 case 1:
				 tcpTransport.restart();
				 break;

			 case 2:
				 httpTransport.restart();
				 break;
			 default:
				 break;
		 }
	}

	private void sendPacket( XmlElement packet )
	{
		if ( packet != null )
		{
			// When no phase flag is set the packet is queued and the callback's stop(false) runs,
			// which by default marks sendPending and starts keepAliveTask. Otherwise the packet is
			// dispatched at once through StanzaSender.
			if ( !connecting && !loggingIn && !sendPending )
			{
				enqueue( packet );
				callback.stop( false );
			}

			else
			{
				StanzaSender.dispatch( packet );
			}
		}
	}

	void enqueue( XmlElement packet )
	{
		synchronized ( sendQueue )
		{
			sendQueue.addElement( packet );
		}
	}

	public void emptySendQueue()
	{
		try
		{
			// The lock is held for the whole drain. Monitors are reentrant, so enqueue inside
			// sendPacket does not block. Each head packet is passed on before it is removed, and
			// an exception ends the drain with the rest still queued.
			synchronized ( sendQueue )
			{
				while ( sendQueue.size() > 0 )
				{
					sendPacket( ( XmlElement) sendQueue.elementAt( 0 ) );
					sendQueue.removeElementAt( 0 );
				}
			}
		}

		catch ( Exception e )
		{
			ErrorHandler.logThrowable( e, "ServerConnection.emptySendQueue()" );
		}
	}

	void clearSendQueue()
	{
		synchronized ( sendQueue )
		{
			sendQueue.removeAllElements();
			sendQueue.notify();
		}
	}

	public int getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType( int connectionType )
	{
		// The value is narrowed to short, so only small codes such as -1, 1 or 2 survive
		// unchanged.
		this.connectionType = ( short) connectionType;
	}

	/**
	 * Returns connectionType when it is set; otherwise the type comes from settings and
	 * connectionType itself is not changed. fontSize 1 gives 1, fontSize 2 gives 2, and fontSize 4
	 * takes lastIndex (1 or 2, else 1); any other value gives 1. With no settings the result stays
	 * -1.
	 */
	int resolveConnectionType()
	{
		short resolvedType = connectionType;
		
		if ( resolvedType == -1 )
		{
			Settings settings = SessionController.getConfig();
			if ( settings != null )
			{
				switch ( settings.fontSize )
				{
					case 1:
						resolvedType = 1; break;
					case 2:
						resolvedType = 2; break;
					case 4:
						switch (settings.lastIndex) {
						case 1:
							resolvedType = 1; break;
						case 2:
							resolvedType = 2; break;
						default:
							resolvedType = 1; break;
						}
						break;
					default:
						resolvedType = 1;
				}
			}

			// only the automatic mode falls back to the last used transport
			boolean retry = settings != null && settings.fontSize == 4;
			// This is a one-shot override. With fontSize 4, lastIndex 2 and savedType 1, the call
			// returns 1 and resets savedType to -1, so the next call returns 2.
			if (retry && savedType != -1) {
				resolvedType = savedType;
				savedType = -1;
			}
			settings = null;
		}

		return resolvedType;
	}

	public String getDomain()
	{
		return this.domain;
	}

	/** Gives the answers to a screen that waits for them; null gives them back to the session, which takes them by default. */
	public void setPacketListener( ScreenListener listener )
	{
		// The cast fails with ClassCastException if the connection listener does not implement
		// ScreenListener.
		packetListener = listener != null ? listener : ( ScreenListener ) this.listener;
	}

	public ScreenListener getPacketListener()
	{
		return packetListener;
	}

	public void setCallback( ConnectionCallback callback )
	{
		this.callback = callback;
	}

	public ConnectionCallback getCallback()
	{
		return callback;
	}

	public void setStatusListener( RosterListener listener )
	{
		statusListener = listener;
	}

	public boolean isConnecting()
	{
		return connecting;
	}

	public boolean isConnected()
	{
		// Reports loggingIn, which connect() sets before the transport attempt, so this is true
		// while a login is still in progress.
		return loggingIn;
	}

	boolean isBusy()
	{
		return connecting || loggingIn || sendPending;
	}

	public void resetSession()
	{
		tcpTried  = false;
		httpTried = false;
		// Calls the listener directly rather than this class's onReconnecting, so the phase flags
		// stay unchanged.
		listener.onReconnecting();
	}

	public void stop( boolean hasStarted )
	{
		// The full reset runs first because it clears sendPending; starting keepAliveTask
		// afterwards keeps the reset from stopping it.
		resetConnection();
		onDisconnected();

		if ( !hasStarted )
		{
			sendPending = true;
			listener.onStopped();
			keepAliveTask.start();
		}
	}

	public void onIdle()
	{
	}

	public void switchServer()
	{
		// connecting is cleared so that the connect() below is not blocked by its guard.
		connecting = false;
		onDisconnected();

		switch ( connectionType )
		{
			// Example: failing on type 2 sets httpTried; if TCP is untried, the type becomes 1 and
			// connects. A later failure there goes through default, sets tcpTried, finds HTTP
			// tried and does not connect. The default branch also covers an unset type.
			case 2:
				httpTried = true;
				if ( !tcpTried )
				{
					connectionType = 1;
					connect();
				}
				break;

			default:
				tcpTried = true;
				if ( !httpTried )
				{
					connectionType = 2;
					connect();
				}
		}

		// Once both transports have failed, authentication failure is reported and the tried flags
		// are cleared; otherwise the session's pending timer restarts, if one exists.
		if ( tcpTried && httpTried )
		{
			onAuthFailed();
		}

		else if ( session.getPendingTimer() != null )
		{
			session.getPendingTimer().restartTimer();
		}
	}

	public void onPacket( XmlElement packet )
	{
		if ( packet != null )
		{
			if ( packet instanceof IqStanza )
			{
				processIq( ( IqStanza) packet, ( ( IqStanza) packet).getType() );
			}

			else if ( packet instanceof MessageStanza )
			{
				processMessage( ( MessageStanza) packet );
			}

			else if ( packet instanceof PresenceStanza )
			{
				processPresence( ( PresenceStanza) packet );
			}

			else
			{
				processJabberData( packet );
			}

			// On TCP each received packet resets the watchdog, so silence on the link is what lets
			// the watchdog run out.
			if ( connectionType == 1 )
			{
				tcpTransport.resetWatchdog();
			}
		}
	}

	public void onDisconnect()
	{
		// Routed through the callback, so with the default this stops the connection and starts
		// keepAliveTask.
		callback.stop( false );
	}

//private

	private void processIq( IqStanza iq, int type )
	{
		try
		{
			// IQs from an avatar sender are offered to the session first; when it reports them
			// handled, no further processing happens.
			if ( XmppBuilder.isAvatarSender( iq ) )
			{
				if ( session.handleSessionIq( iq, type ) )
				{
					return;
				}
			}

			switch ( type )
			{
				case 1:
					if ( XmppBuilder.isVersionRequest( iq ) )
					{
						// Answers the request with the same id so that the sender can match the
						// reply.
						StanzaSender.sendPairNameQuery( iq.getFrom(), iq.getId() );
					}
					
					else if ( XmppBuilder.isServiceDiscoveryRequest( iq ) )
					{
						StanzaSender.sendPairJidQuery( iq.getFrom(), iq.getId() );
					}
					break;

				case 2:
					if ( XmppBuilder.isRosterResult( iq ) )
					{
						// Roster results are applied only when the IQ comes from the service.
						if ( iq.isFromService() )
						{
							Contact4[] contactsArray = XmppBuilder.parseRosterItems( iq );

							SessionController.getInstance().onRosterSet(contactsArray);
							contactsArray = null;
						}
					}
					
					else if ( XmppBuilder.isRosterExchangeIq( iq ) )
					{
						String bareFrom  = iq.getFrom();
						Vector items = XmppBuilder.getRosterExchangeIqItems( iq );

						if ( items != null )
						{
							processRosterUpdate( null, bareFrom, items );
						}
					}

					else if ( packetListener != null )
					{
						packetListener.onIq( iq, type );
					}
					break;

				case 3:
					if ( iq.canSend() && iq.isFromService() )
					{
						if ( XmppBuilder.isFileTransferRelated( iq ) )
						{
							session.handleIqStanza( iq, type );
						}

						else if ( XmppBuilder.isPhonebookMergeResult( iq ) )
						{
							processPhonebookGuids( iq );

							// A positive counter absorbs one merge result without saving; only at
							// zero is the guid list written to the database.
							if ( Resources.unusedCounter > 0 )
							{
								Resources.unusedCounter--;
							}

							else
							{
								Database.saveGuidList( AppController.getGuidList() );
							}

							// Timer 1 fires onExpired after 10 seconds, which then requests the
							// phonebook roster.
							TimerService.getInstance().schedule( ( short ) 1, 10000L, this );
						}

						else if ( XmppBuilder.isPhonebookRosterResult( iq ) )
						{
							processPhonebook( iq );
						}

						else if ( packetListener != null )
						{
							packetListener.onIq( iq, type );
						}
					}
					break;

				case 4:
					if ( XmppBuilder.isFileTransferRelated( iq ) )
					{
						session.handleIqStanza( iq, type );
					}

					else if ( XmppBuilder.isPhonebookMergeResult( iq ) )
					{
						if ( AppController.isNotifyAllowed() )
						{
							int errorCode = XmppBuilder.getErrorNumericCode( ( XmlElement ) iq );
							// A busy transaction of kind 3 is released first so that the new error
							// transaction can replace it.
							if ( TransactionManager.getInstance().isBusy() && TransactionManager.getInstance().isCurrentType( 3 ) )
							{
								TransactionManager.getInstance().tryRelease();
							}

							TransactionManager.getInstance().addTransaction( String.valueOf( errorCode ), 4, 3 );
						}
					}

					else if ( XmppBuilder.isPhonebookRosterResult( iq ) )
					{
						if ( AppController.isNotifyAllowed() )
						{
							int errorCode = XmppBuilder.getErrorNumericCode( ( XmlElement ) iq );
							if ( TransactionManager.getInstance().isBusy() && TransactionManager.getInstance().isCurrentType( 3 ) )
							{
								TransactionManager.getInstance().tryRelease();
							}

							TransactionManager.getInstance().addTransaction( String.valueOf( errorCode ), 4, 3 );
						}
					}

					else if ( packetListener != null )
					{
						packetListener.onIq( iq, type );
					}

				default:
					break;
			}
		}

		catch ( OutOfMemoryError e )
		{
			AppController.logOutOfMemory( e, "ServerConnectionController.processIqBlock()" );
		}

		catch ( Exception e )
		{
			ErrorHandler.logThrowable( e, "ServerConnectionController.processIqBlock()" );
		}
	}

	private void processMessage( MessageStanza message )
	{
		final String body     = message.getBody();
		final String from     = message.getFrom();
		final String delayStamp = message.getDelayStamp();
		      RosterItem item = null;
		      boolean isGroupChat = false;

		try
		{
			// Receipt stanzas only update notification state and never reach the chat handling
			// below.
			if ( message.getChild( "on-sender-server" ) != null )
			{
				NotificationManager.getInstance().markSent( message.getAttribute( "id" ) );
			}
			
			else if ( message.getChild( "received" ) != null )
			{
				NotificationManager.getInstance().discardPending( message.getAttribute( "id" ) );
			}

			else
			{
				// if it is a group message then the item will be null
				if ( message.getType() == 3 )
				{
					int index = from.indexOf( "/" );

					if ( index != -1 )
					{
						String nick = from.substring( index + 1 );
						String jid  = nick + "@" + domain;

					// filter own messages
						if ( jid.compareTo( SessionController.getBareAddress() ) != 0 )
						{
							if ( SessionController.findContact( jid ) != null )
							{
								item = ( SessionController.findContact( jid)).getRosterItem();
							}

							if ( item == null )
							{
								item = new RosterItem( jid, nick, null, null, 0, null );
							}
						}
					}

					else
					{
						isGroupChat = true;
					}
				}
				 
				else
				{
					Contact4 contact = SessionController.findContact( from );

					if ( contact != null )
					{
						item = contact.getRosterItem();
					}

					if ( item == null )
					{
						// Plain senders get a throwaway item. Conference senders, matched
						// case-insensitively, reuse an existing roster item or create and register
						// one.
						if ( from.toLowerCase().indexOf( "@conference" ) == -1 )
						{
							item = new RosterItem( from, null, null, null, 0, null );
						}
						
						else
						{
							item = SessionController.getRosterItem( from );

							if ( item == null )
							{
								item = new RosterItem( from, null, null, null, 0, null, false );
								SessionController.addRosterItem( item );
							}
						}

						// A known contact without an item gets one built from the contact and
						// attached to it, which replaces the item chosen above.
						if ( contact != null )
						{
							item = new RosterItem( contact );
							contact.setRosterItem( item );
						}
					}
				}
								
				if ( XmppBuilder.hasNick( message ) )
				{
					if ( item != null )
					{
						String nick = XmppBuilder.getNick( message );

						if ( nick != null )
						{
							item.setNickname( nick );
							SessionController.updateContactInGroups( item.getContact() );
							session.getRosterView().updateItem( item );
						}
					}
				}
				
				else if ( XmppBuilder.hasAvatar( message ) )
				{
					AppController.getAvatarManager().requestAvatar( SessionController.getBareAddress() );
				}
				
				else if ( XmppBuilder.isRosterExchange( message ) )
				{
					Analytics.logContactsReceived();
					Vector items = XmppBuilder.getRosterExchangeItems( message );

					if ( items != null )
					{
						processRosterUpdate( item.getContact(), from, items );
					}
				}
				
				else if ( XmppBuilder.hasInvite( message ) )
				{
					String inviter = XmppBuilder.getInviteFrom( message );
					
					Contact4 inviterContact = SessionController.findContact( inviter );
					RosterItem inviteFrom = inviterContact != null ? inviterContact.getRosterItem() : null;
					
					if ( inviteFrom != null )
					{
						String inviteTo   = XmppBuilder.getFromUser( message );

						StanzaSender.sendFlaggedQuery(inviteTo, SessionController.getPresence().getUsername(), true, null );
						
						// The group name is the inviter's part before "@"; for example "team@host"
						// gives "team".
						String groupName = inviter.substring( 0, inviter.indexOf( "@" ) );

						ContactGroup group  = new ContactGroup( groupName );
						group.uniqueId = inviteTo;
						group.displayName   = inviter;

						session.handleGroupJoin( group, inviteFrom );
					}
				}
				
				else if ( XmppBuilder.isVoiceMessage( message ) )
				{
					Analytics.logVoiceReceived();
					session.handleRoomInvite( message );
				}
				
				else if ( XmppBuilder.isFileTransfer( message ) )
				{
					Analytics.logFileReceived();
					session.handleMucMessage( message );
					
					String id      = message.getAttribute( "id" );
					Contact4 contact = SessionController.findContact( from );

					// A receipt is sent only for an id-bearing transfer from a known contact.
					if ( id != null && contact != null )
					{
						StanzaSender.sendReceivedReceipt( item, id );
					}
				}
				
				else if ( XmppBuilder.isVoicemail( message ) )
				{
					// ignored
				}

				else
				{
					switch ( message.getType() )
					{
						case 1:
							if ( item != null )
							{
								int chatState = message.getChatState();
								
								// A message that carries a chat state updates the item status
								// only; otherwise a non-empty body is stored as a new inbox
								// message.
								if ( chatState != -1 )
								{
									item.hasChatState = ( chatState != -1 );
									
									session.handleItemStatus( item, null, null, chatState );
								}
								
								else
								{
									Analytics.logMessageReceivedInbox();
									
									if ( body != null && body.length() > 0 )
									{
										Database.writeNewMessage( 1, new Message( 0, item.getJid(), item.getName(), delayStamp, false ), body );
										
										if ( statusListener != null )
										{
											statusListener.onNotify( 1 );
											session.updateUnread( 3 );
										}
									}
								}
							}
							break;

						case 2:
							processChatMessage( message, body, from, delayStamp, item );
							break;
							
						case 3:
							String mucFrom = XmppBuilder.getFromUser( message );
							
							Object chat = null;
							if ( session != null )
								chat = session.findChat( mucFrom );
							if ( chat != null )
							{
								if ( isGroupChat )
								{
									session.handleObjectMessage( chat, body );
								}
								
								else if ( item != null && !( SessionController.getFullAddress().toLowerCase() ).startsWith( ( item.getJid() ).toLowerCase() ) )
								{
									session.handleObjectMessageFrom( chat, item, body, delayStamp );
									
									if ( body != null && body.length() > 0 )
									{
										statusListener.onNotify( 3 );
										session.updateUnread( 2 );
									}
								}
							}
							chat = null;
							break;

						case 5:
							if ( body != null && !body.equals( "" ) )
							{
								// handle gateway messages
								if ( XmppBuilder.isFromGateway( message ) )
								{
									session.showErrorText( body );
								}
								
								else if ( message.getErrorCode() == 406 &&
										  XmppBuilder.getErrorTypeCode( ( XmlElement ) message ) == 3 &&
										  XmppBuilder.getErrorConditionCode( ( XmlElement ) message ) == 5 )
								{
									;
								}
								
								else
								{
									session.showMessage( body, true, true );
								}
							}
							break;
					}
				}
			}
		}

		catch ( Throwable e )
		{
			ErrorHandler.logThrowable( e, "ServerConnectionController.processMessageBlock()" );
		}

		finally
		{
			item = null;
		}
	}

	private void processPresence( PresenceStanza presence )
	{
		try
		{
			SessionController.onPresence( presence, presence.getType() );
		}

		catch ( OutOfMemoryError e )
		{
			AppController.logOutOfMemory( e, "ServerConnectionController.processPresenceBlock()" );
		}

		catch ( Exception e )
		{
			ErrorHandler.logThrowable( e, "ServerConnectionController.processPresenceBlock()" );
		}
	}

	private void processJabberData( XmlElement element )
	{
		try
		{
			if ( XmppBuilder.isStreamFeatures( element ) )
			{
				// Mechanisms are checked only while the login-mode flag is off, so login mode,
				// once enabled, is not re-evaluated.
				if ( !SessionController.hasLoginModeFlag() )
				{
					processSaslMechanisms( element );
				}

				// Stream features reset the session unless this is a fresh HTTP session before
				// start that has not yet seen a successful handshake.
				if ( started || connectionType != 2 || gotFeatures )
				{
					callback.resetSession();
				}
			}

			else if ( XmppBuilder.isHandshakeChallenge( element ) )
			{
				sendPacket( XmppBuilder.buildHandshakeResponse( element ) );
			}

			else if ( !started && XmppBuilder.isHandshakeSuccess( element ) )
			{
				// Recording the success makes later stream features on HTTP also trigger a session
				// reset.
				gotFeatures   = true;
				callback.resetSession();
			}

			else if ( packetListener != null )
			{
				packetListener.onElement( element );
			}
		}

		catch ( OutOfMemoryError e )
		{
			AppController.logOutOfMemory( e, "ServerConnectionController.processJabberDataBlock()" );
		}

		catch ( Exception e )
		{
			ErrorHandler.logThrowable( e, "ServerConnectionController.processJabberDataBlock()" );
		}
	}

	private void processRosterUpdate( Contact4 contact, String from, Vector items )
	{
		// Only the first non-null list, checked in the order add, modify, delete, is acted on, so
		// a mixed exchange applies only one kind.
		Contact4[] add    = XmppBuilder.parseRosterExchangeItems( items, "add" );
		Contact4[] modify = XmppBuilder.parseRosterExchangeItems( items, "modify" );
		Contact4[] delete = XmppBuilder.parseRosterExchangeItems( items, "delete" );
		
		if ( add != null )
		{
			// Additions from a server component, meaning a sender with no "@" ending in "." plus
			// the domain, are added automatically for jids not yet known. Additions from a contact
			// are offered in a picker instead.
			if ( ( from.indexOf( "@" ) == -1 ) && from.endsWith( "." + domain ) )
			{
				for ( int i = 0; i < add.length; i++ )
				{
					Contact4 j = add[i];
					
					if ( SessionController.findContact( j.getBareJid() ) == null )
					{
						StanzaSender.sendListQuery( j.getBareJid(), j.getName(), 0, (String[]) null );
						StanzaSender.sendRawStanzaShort( 5, j.getBareJid(), "0", 0 );
					}
				}
			}
			
			else if ( contact != null )
			{
				session.showContactPicker( 6, contact, add );
			}
		}
		
		else if ( modify != null )
		{
			for ( int i = 0; i < modify.length; i++ )
			{
				StanzaSender.sendListQuery( modify[i].getBareJid(), modify[i].getName(), 0, modify[i].getGroups() );
				StanzaSender.sendRawStanzaShort( 5, modify[i].getBareJid(), "0", 0 );
			}
		}
		
		else if ( delete != null )
		{
			for ( int i = 0; i < delete.length; i++ )
			{
				 StanzaSender.sendListQuery( delete[i].getBareJid(), (String) null, 4, (String[]) null );
			}
		}
	}

	private void processChatMessage( MessageStanza message, String body, String from, String delayStamp, RosterItem item  )
	{
		if ( item != null )
		{
			String id = message.getAttribute( "id" );
			
			if ( id != null )
			{
				StanzaSender.sendReceivedReceipt( item, id );
			}
			
			String jidNick = RosterItem.getNickFromJid( from );
			
			if ( jidNick != null )
			{
				item.setJidNick( jidNick );				
			}
			
			int chatState  = message.getChatState();
			
			// hasChatState is updated on every chat message, and handleItemStatus receives the
			// body and state together.
			item.hasChatState = ( chatState != -1 );			
			session.handleItemStatus( item, body, delayStamp, chatState );
			
			if ( body != null && body.length() > 0 )
			{
				statusListener.onNotify( 2 );
				session.updateUnread( 2 );
			}
		}
	}
	
	private void processPhonebook( IqStanza iq )
	{
		final XmlElement phonebook  = iq.getChild( "phonebookroster" );
		
		Vector items        = null;
		Vector unfoundItems = null;
		
		if ( phonebook != null )
		{
			final Vector entries = phonebook.getChildrenByName( "contact" );
			Contact4[] contacts = null;

			int entryCount = 0;

			if ( entries != null )
			{
				final Enumeration enumeration = entries.elements();
				items        = new Vector( entries.size() );
				unfoundItems = new Vector( entries.size() );
				Vector history = new Vector();

				while ( enumeration.hasMoreElements() )
				{
					final XmlElement  entry = ( XmlElement) enumeration.nextElement();
							// A missing or non-numeric guid throws here; processIq catches it and
							// the whole phonebook result is lost.
							int guid    = Integer.parseInt( entry.getAttribute( "guid" ) );
					final XmlElement  jidElem = entry.getChild( "entry" ).getChild( "jid" );

					if ( jidElem == null )
					{
						continue;
					}

					final String jid = jidElem.getText();
					// The default nickname is the jid's part before "@", replaced by the display
					// name of the guid entry with the same guid.
					final RosterItem item = new RosterItem( jid, jid.substring( 0, jid.indexOf( "@" ) ), "none", "none", 0, null );

					// prefer the name stored with the matching guid

					for ( int i = 0; i < AppController.getGuidList().length; i++ )
					{
						if ( AppController.getGuidList()[i].getGuid() == guid )
						{
							item.setNickname( AppController.getGuidList()[i].getDisplayName() );
							break;
						}
					}

					// history removes duplicate jids, and only jids without a known contact go
					// into both vectors, which therefore end up with the same items.
					if ( !history.contains( jid ) )
					{
						history.addElement( jid );

						if ( SessionController.findContact( jid ) == null )
						{
							unfoundItems.addElement( item );
							items.addElement( item );
						}
					}

					entryCount++;
				}

			}
		}
		
		// Recorded even when the phonebook child is missing; both vectors are then null.
		TransactionManager.getInstance().addTransaction( new Object[]{items,unfoundItems}, 3, 3 );
	}

	private void processPhonebookGuids( IqStanza iq )
	{
		final XmlElement pbook = iq.getChild( "pb" );

		if ( pbook == null )
		{
			// A result without a "pb" child means the server holds no phonebook, so the local
			// phonebook is cleared too.
			session.onPhonebookEmpty();
			AppController.clearPhonebook();
			return;
		}

		final Vector entries = pbook.getChildrenByName( "e" );

		if ( entries == null )
		{
			return;
		}

		final Enumeration enumeration = entries.elements();
		int entryCount = 0;
		int guidCount  = 0;

		while ( enumeration.hasMoreElements() )
		{
			final Object elem = enumeration.nextElement();
			final XmlElement  entry = elem instanceof XmlElement ? (XmlElement)elem: null ;

			if ( entry == null )
			{
				continue;
			}

			int local  = 0;
			int group  = 0;

			try
			{
				// An unparsable "l" or "g" leaves 0, so such an entry matches any guid element
				// whose hashCode is 0.
				local = Integer.parseInt( entry.getAttribute( "l" ) );
			}
			catch ( final NumberFormatException e)
			{
			}

			try
			{
				group = Integer.parseInt( entry.getAttribute( "g" ) );
			}
			catch ( final NumberFormatException e )
			{
			}

			for ( int i = 0; AppController.getGuidList() != null && i < AppController.getGuidList().length; i++ )
			{
				// find matching contact

				if ( AppController.getGuidList()[i].hashCode() == local )
				{
					AppController.getGuidList()[i].setGroup( group );
				}
			}
		}

	}

	private void processSaslMechanisms( XmlElement element )
	{
		final String[] mechs = XmppBuilder.getSaslMechanisms( element );

		if ( mechs != null )
		{
			for ( int i = 0; i < mechs.length; i++ )
			{
				// The name is compared case-insensitively, and the first match is enough to switch
				// on login mode.
				if ( mechs[i].toUpperCase().equals( "DIGEST-MD5" ) )
				{
					SessionController.enableLoginMode();
					break;
				}
			}
		}
	}
	
	public void onExpired( int timerId )
	{
		switch ( timerId )
		{
			// Timer 1 is scheduled by the phonebook merge branch of processIq; other timer ids are
			// ignored.
			case 1:

				sendPacket( XmppBuilder.buildPhonebookRosterRequest( SessionController.getFullAddress() ) );

				break;
		}
	}
}
