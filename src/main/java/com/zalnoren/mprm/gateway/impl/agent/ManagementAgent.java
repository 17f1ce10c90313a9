/*
 * Runs as an OSGi bundle activator that keeps one logged-in connection to a remote management
 * server and carries out the management requests that server sends. start collects the services it
 * needs and builds the configuration. provisioningServiceRegistered then registers the admin
 * service and the watchdog and starts doConnect on a background thread. connect(String) opens a
 * connection and sends a login PDU, processLoginReply adopts the connection, and loginFinished
 * registers it as a service and reports the status as connected. processMessage dispatches each
 * incoming PDU by type code; jobs go to processJob, which runs every command, gathers results and
 * errors in a JobResponsePDU and flushes recorded state changes into the reply packet. The
 * connection, status text and plugin list are guarded by this object's monitor, while redundant
 * URLs, timer event 20 and the watchdog's checkStatus drive reconnection.
 */
package com.zalnoren.mprm.gateway.impl.agent;

import com.zalnoren.mprm.commands.Command;
import com.zalnoren.mprm.data.gwprot.BundleSyncInfo;
import com.zalnoren.mprm.data.gwprot.ChangeStatePDU;
import com.zalnoren.mprm.data.gwprot.CommandPDU;
import com.zalnoren.mprm.data.gwprot.ConfigSyncInfo;
import com.zalnoren.mprm.data.gwprot.FrameworkBundleInfo;
import com.zalnoren.mprm.data.gwprot.JobResponsePDU;
import com.zalnoren.mprm.data.gwprot.LoginPDU;
import com.zalnoren.mprm.data.gwprot.LoginReplyPDU;
import com.zalnoren.mprm.data.gwprot.MgmtJobPDU;
import com.zalnoren.mprm.data.gwprot.PDU;
import com.zalnoren.mprm.data.gwprot.PermissionsPDU;
import com.zalnoren.mprm.data.gwprot.ServicesInfo;
import com.zalnoren.mprm.data.gwprot.SyncPDU;
import com.zalnoren.mprm.data.gwprot.SyncReplyPDU;
import com.zalnoren.mprm.data.gwprot.SyncRequestPDU;
import com.zalnoren.mprm.data.gwprot.SysPropPDU;
import com.zalnoren.mprm.debug.Log;
import com.zalnoren.mprm.gateway.agent.ManagementAgentAdmin;
import com.zalnoren.mprm.gateway.agent.ManagementAgentExtSyncPlugin;
import com.zalnoren.mprm.gateway.agent.WatchdogListener;
import com.zalnoren.mprm.gateway.authentication.PRMAuthentication;
import com.zalnoren.mprm.gateway.commands.CommandInterpreter;
import com.zalnoren.mprm.gateway.download.mPRMDownloadAgent;
import com.zalnoren.mprm.gateway.impl.agent.ee.ManifestClause;
import com.zalnoren.mprm.gateway.impl.agent.ee.ProvideCapability;
import com.zalnoren.mprm.gateway.impl.agent.urlhandler.ConnectionSetter;
import com.zalnoren.mprm.gateway.impl.agent.urlhandler.mbslegacy.PrmURLStreamHandler;
import com.zalnoren.mprm.gateway.impl.agent.urlhandler.mbslegacy.URLHandlerWrapper;
import com.zalnoren.mprm.gateway.platform.CapabilityProvider;
import com.zalnoren.mprm.net.message.Channel;
import com.zalnoren.mprm.net.message.CloseListener;
import com.zalnoren.mprm.net.message.CommunicationService;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;
import com.zalnoren.mprm.net.message.Packet;
import com.zalnoren.mprm.net.message.TransportUnavailableException;
import com.zalnoren.mprm.util.checksum.DictionaryHash;
import com.zalnoren.mprm.util.commands.SerializedCommand;
import com.zalnoren.mprm.util.externalizable.DictionaryStreamer;
import com.zalnoren.util.parser.ParserService;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.io.ConnectionFactory;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

public abstract class ManagementAgent implements BundleActivator, ServiceListener,
MessageHandler, CloseListener, TimerListener,
FrameworkListener, WatchdogListener,
ManagementAgentAdmin {

  /**
   * Prefix passed as the category to every logging call in this class; the text variants of debug
   * prepend it to the message, and the Throwable variant logs it as the message.
   */
  public static final String AGENT_CATEGORY                 = "[GM.AGENT] ";

  /**
   * Read with Boolean.getBoolean at every use, so it can change at run time; when true, a job runs
   * only the SYNC command, deferred jobs are rejected, and installs and redirects fail with the
   * message below.
   */
  private static final String AGENT_READ_ONLY_MODE         = "prm.agent.readonly";

  private static final String AGENT_READ_ONLY_ERROR_MESSAGE = "Agent is running in a READ-ONLY mode!";

  /*
   * Property to set agent in minimal mode, which will not use any memory consuming features like
   * synchronization
   */
  private static final String AGENT_MINIMAL_MODE            = "prm.agent.minimal";

  /* module fields */

  protected CommunicationService communication;

  /**
   * The connection adopted by processLoginReply; it is cleared by connectionClosed and by close
   * tasks started with nullifyConnection, and most senders check it for null or closed before use.
   */
  protected Connection           connection;

  /** bundles state registry */
  protected StateChangeManager   stateManager;

  /** mPRM Configuration */
  protected MAConfiguration      maConfiguration;

  /**
   * Context passed to start; every service lookup and registration in this class goes through it.
   */
  protected BundleContext        bc;

  /**
   * Registration of the adopted Connection as an OSGi service, made in loginFinished and dropped
   * when the connection closes or a new login reply arrives.
   */
  private ServiceRegistration    connectionReg;

  /**
   * Registration of this object under the admin and watchdog interfaces; null until
   * provisioningServiceRegistered runs, and its online.status property follows connectionStatus.
   */
  protected ServiceRegistration  adminRegistration;

  /**
   * May be null; every reconnect scheduling checks it first and is skipped when there is no Timer
   * service.
   */
  protected Timer                timer;

  /**
   * Optional authentication service: when present it supplies login credentials and must accept
   * the user data in the login reply, or the agent disconnects.
   */
  protected PRMAuthentication    prmAuth;

  /* run time configuration fields */

  protected ConnectionSetter     urlHandlerSetter;

  /**
   * Set by setDownloadAgent, which substitutes a DefaultDownloadAgent when no service is
   * registered, so locations with the mprm: prefix always have a downloader after start.
   */
  protected mPRMDownloadAgent    downloadAgent;

  /**
   * Created by reflection in start; stays null if that class cannot be loaded, and jobs needing
   * user confirmation then fail with an error in the job response.
   */
  protected UpdateManagerExt     updateManager;

  /**
   * Created only when the enable.basic.auth system property is true, and unregistered in stop.
   */
  protected BasicAuthenticationDataProvider authProvider;

  /**
   * When true, failed connect attempts and closes other than local ones schedule timer event 20
   * after reconnectInterval.
   */
  protected boolean              reconnect        = new Boolean(System.getProperty("gw.net.reconnect.continuous", "true"));

  /**
   * When false, doConnect(false) returns at once and checkStatus does nothing, so only explicit
   * connect calls open a connection.
   */
  protected boolean              autoConnect      = new Boolean(System.getProperty("gw.net.auto.connect", "true"));

  /**
   * Passed as the explicit flag of doConnect on timer event 20: true keeps the current
   * syncDisabled choice, false re-enables sync and makes the retry depend on autoConnect;
   * checkStatus also does nothing while it is false.
   */
  protected boolean              autoReconnect    = new Boolean(System.getProperty("gw.net.auto.reconnect", "true"));

  /**
   * Delay handed to Timer.notifyAfter for reconnect events; its unit is defined by the Timer
   * service.
   */
  protected int                  reconnectInterval= Integer.getInteger("gw.net.reconnect.interval", 60);

  /**
   * Chooses the watchdog strategy in checkStatus: ping the server when true, or reset stalled
   * logins after LOGIN_TIMEOUT when false.
   */
  private final boolean          watchdogPing     = Boolean.valueOf(System.getProperty("gw.net.watchdog.ping", "false"));

  /**
   * Milliseconds without a ping after which checkStatus sends one; defaults to 600000 (ten
   * minutes).
   */
  protected static final long    PING_TIMEOUT     = Integer.getInteger("gw.net.watchdog.ping.timeout", 10 * 60 * 1000).intValue();

  /**
   * Milliseconds a ping may stay outstanding before checkStatus closes the connection; defaults to
   * 90000.
   */
  protected static final long    PING_INTERVAL    = Integer.getInteger("gw.net.watchdog.ping.interval", 90 * 1000).intValue();

  /**
   * With pinging off, a status other than connected that has lasted longer than this since the
   * last attempt (default one hour) makes checkStatus call reset.
   */
  protected static final long    LOGIN_TIMEOUT    = Integer.getInteger("gw.net.watchdog.login.timeout", 60 * 60 * 1000).intValue();

  /**
   * doConnect treats a status of connecting with no connection as a stale attempt once it is older
   * than this (default 180000 ms), and starts over.
   */
  protected static final long    CONNECTION_TIMEOUT = Integer.getInteger("gw.net.watchdog.connect.timeout", 3 * 60 * 1000).intValue();

  /**
   * checkStatus reconnects a missing or closed connection only when the last attempt is older than
   * this, default 180000 ms.
   */
  protected static final long    CLOSED_CONNECTION_TIMEOUT = Integer.getInteger("gw.net.watchdog.closed.timeout", 3 * 60 * 1000).intValue();

  /**
   * Cleared by doConnect and set once a login reply passes verification; while false, connect
   * failures and broken connections walk the redundant URL list.
   */
  protected boolean              lastConnected;

  /**
   * Stamped by connect(String) before the connection is opened, so failed attempts also count for
   * the timeouts above.
   */
  private volatile long          lastConnectionAttempt;

  /**
   * Reset on each login reply and after each watchdog ping, so PING_TIMEOUT counts from the last
   * of these.
   */
  private volatile long          lastPingTime     = 0;

  /**
   * Bit flags in the encoding of SyncRequestPDU, set by a sync request or temporarily by a job's
   * SYNC command, and read through isSyncOn.
   */
  protected int                  syncOptions;

  /**
   * -1 means nothing is saved; a job's SYNC command saves the previous options here and
   * processSyncReply restores them.
   */
  protected int                  oldSyncOptions   = -1;

  /**
   * When true, isSyncOn returns false for every flag; set by connect(false) and cleared by each
   * non-explicit doConnect.
   */
  protected boolean              syncDisabled;

  /**
   * Bundle location to ranking, filled before installs and updates and removed when the bundle's
   * BUNDLE_INFO is built; replaced with an empty table by every doConnect.
   */
  protected Hashtable            rankings;

  /**
   * One of status.disconnected, status.connecting or status.connected; changed through
   * setConnectionStatus, except for one direct write in connectionClosed.
   */
  protected String               connectionStatus;

  protected String               connectionMessage;

  /**
   * Set when doConnect is called while an attempt is already running, so that connectionClosed
   * starts a fresh explicit attempt instead of only reporting the disconnect.
   */
  protected boolean              connectRetried;

  private LogService             logService;

  private Watchdog               watchdog;

  private ServiceTracker         threadPoolTracker;

  /**
   * True once the plugins have received syncState for the current connection; a plugin registering
   * after that is synced at once.
   */
  private boolean pluginsSynced = false;

  /**
   * Guarded by this object's monitor; callers copy it under the lock and call plugins outside it.
   */
  private List syncPlugins;

  private final AuthorizationHook authorizationHook = new AuthorizationHook(this);

  /**
   * Agent's main entry point. Methods from BundleActivator interface
   * */
  public synchronized void start(BundleContext bc) {
    // The context must be stored first because every helper called below, such as setTimer and
    // setDownloadAgent, uses it.
    this.bc = bc;

    if (Boolean.getBoolean("enable.basic.auth")) {
      authProvider = new BasicAuthenticationDataProvider(this);
    }

    connectionStatus = "status.disconnected";

    syncPlugins = new ArrayList(5);

    // The listener is added before existing plugins are looked up, so a plugin registering in
    // between can arrive through both paths; the contains check keeps it in the list once.
    bc.addServiceListener(this);

    try {
      synchronized (this) {
        ServiceReference[] refs = bc.getServiceReferences(ManagementAgentExtSyncPlugin.class.getName(), null);

        if (refs != null) {
          for (int i = 0; i < refs.length; i++) {
            ManagementAgentExtSyncPlugin plugin = (ManagementAgentExtSyncPlugin) bc.getService(refs[i]);
            if (plugin != null) {
              if (!syncPlugins.contains(plugin)) {
                syncPlugins.add(plugin);
              }
            }
          }
        }
      }
    } catch (Exception e) {
      error(AGENT_CATEGORY, e);
    }

    // A null reference leaves timer null, and serviceChanged picks up a Timer registered later.
    setTimer(bc.getServiceReference(Timer.class.getName()));

    ServiceReference ref = bc.getServiceReference(PRMAuthentication.class.getName());
    if (ref != null) {
      prmAuth = (PRMAuthentication) bc.getService(ref);
    }

    ref = bc.getServiceReference(LogService.class.getName());
    if (ref != null) {
      logService = (LogService) bc.getService(ref);
    }

    // Must run before setDownloadAgent, which passes the agent to urlHandlerSetter and would fail
    // while that is still null.
    registerPrmURLHandler();

    setDownloadAgent(bc.getServiceReference(mPRMDownloadAgent.class.getName()));

    try {
      // The implementation is loaded by class name with a constructor taking this agent; any
      // failure is only logged and leaves updateManager null.
      updateManager = (UpdateManagerExt)Class.forName("com.zalnoren.mprm.gateway.impl.agent.UpdateManagerImpl")
      .getConstructor(new Class[] {Class.forName("com.zalnoren.mprm.gateway.impl.agent.ManagementAgent")})
      .newInstance(new Object[] {this});
    } catch (Throwable t) {
      error(AGENT_CATEGORY, t);
    }

    maConfiguration = new MAConfiguration(this, bc);
    maConfiguration.start();

    // closeConnection asks this tracker for a ThreadPoolManager and falls back to a new thread
    // when none is tracked.
    threadPoolTracker = new ServiceTracker(bc, ThreadPoolManager.class.getName(), null);
    threadPoolTracker.open();
  }

  public synchronized void stop(BundleContext bc) {
    // Stopping the watchdog first keeps checkStatus from starting a reconnect while the agent
    // shuts down.
    if (watchdog != null) {
      watchdog.dispose();
      watchdog = null;
    }

    unregisterPrmURLHandler();

    try {
      // adminRegistration is null if provisioning never happened, and the resulting exception is
      // ignored on purpose, as is one from an already unregistered service.
      adminRegistration.unregister();
    } catch (Exception e) {}
    adminRegistration = null;

    // disconnect runs while the listeners are still attached; the framework listener was added
    // only if a sync request arrived.
    disconnect();

    bc.removeServiceListener(this);
    bc.removeFrameworkListener(this);

    try {
      maConfiguration.close();
    } catch (Exception e) {}

    maConfiguration = null;

    if (updateManager != null) {
      updateManager.close();
    }
    if (threadPoolTracker != null) {
      threadPoolTracker.close();
      threadPoolTracker = null;
    }
    if (this.authProvider != null) {
      this.authProvider.unregister();
      this.authProvider = null;
    }
  }

  /**
   * Registers the admin service and the watchdog (once) and starts connecting
   * in the background.
   */
  protected void provisioningServiceRegistered() {
    // Only the first call registers; later calls just start another background connect.
    if (adminRegistration == null) {
      Hashtable props = new Hashtable(2);
      props.put("online.status", getCurrentOnlineStatus());

      // Published under two interface names so the same object serves as the admin service and as
      // the watchdog listener; online.status starts from the current status.
      adminRegistration = bc.registerService(new String[] {
          ManagementAgentAdmin.class.getName(),
          WatchdogListener.class.getName()},
          this, props);

      watchdog = new Watchdog(bc);
    }

    connectInBackground();
  }

  /**
   * Manually connects Management Agent to the backend.
   */
  public void connect() {
    connect(true);
  }

  /**
   * Manually connects Management Agent to the backend with the specified option for device state synchronization.
   * @param syncDeviceState If false, device state synchronization is disabled for this connection.
   */
  public void connect(boolean syncDeviceState) {
    // The flag holds for the connection this call opens, since doConnect(true) leaves syncDisabled
    // untouched; a later automatic connect clears it.
    syncDisabled = !syncDeviceState;
    doConnect(true);
  }

  public synchronized Connection connectSync() throws IOException {
    return connectSync(true);
  }

  /**
   * Starts an explicit connect and waits on this monitor until the status leaves
   * status.connecting; setConnectionStatus calls notifyAll, and wait releases the lock so the
   * login can proceed on other threads. Ends in an IOException carrying connectionMessage when the
   * status becomes disconnected.
   */
  public synchronized Connection connectSync(boolean syncDeviceState) throws IOException {
    connect(syncDeviceState);
    while ("status.connecting".equals(getCurrentOnlineStatus())) {
      try {
        wait();
      } catch (InterruptedException e) {}
    }
    if ("status.disconnected".equals(getCurrentOnlineStatus())) {
      throw new IOException(connectionMessage);
    }

    return connection;
  }

  /**
   * A new thread per call keeps callers such as serviceChanged and provisioning from blocking on
   * the connect and on this object's monitor.
   */
  private void connectInBackground() {
    new Thread(new Runnable() {
      public void run() {
        doConnect(false);
      }
    }, "mPRM Agent Connection").start();
  }

  /**
   * Starts one connect attempt, or returns when one is already running or a live connection
   * exists. The attempt goes to the configured manager URL, then to the redundant URLs, and on
   * failure schedules timer event 20.
   */
  public synchronized void doConnect(boolean explicit) {
    if (!explicit && !autoConnect) {
      return;
    }

    // Automatic connects always sync device state; only explicit calls keep a syncDisabled set by
    // connect(false).
    if (!explicit) {
      syncDisabled = false;
    }

    String currentStatus = getCurrentOnlineStatus();
    if ("status.connecting".equals(currentStatus)) {
      // An attempt in progress is left alone unless it has no connection and is older than
      // CONNECTION_TIMEOUT; for example with the default 180000 ms, a call 60 s after the last
      // attempt only sets connectRetried, while one 200 s after it logs a timeout and starts
      // again.
      if (connection != null || System.currentTimeMillis() - lastConnectionAttempt < CONNECTION_TIMEOUT) {
        connectRetried = true;
        return;
      } else {
        error(AGENT_CATEGORY, "Previous connection attempt timed out..... " );
      }
    } else if ("status.connected".equals(currentStatus) && connection != null && !connection.isClosed()) {
      return;
    }

    // Plugins must be synced again on the new connection, so the flag is cleared before the
    // attempt.
    pluginsSynced = false;

    setConnectionStatus("status.connecting", "Connecting to backend.");

    oldSyncOptions = -1;

    try {
      debug(AGENT_CATEGORY, "Connecting Gateway Manager..." );

      // Without a manager URL the agent stays disconnected and nothing is scheduled, so a later
      // explicit connect or redirect is needed.
      String gmUrl = maConfiguration.getManagerUrl();

      if (gmUrl == null || gmUrl.length() == 0) {
        debug(AGENT_CATEGORY, "Management Agent is not configured. Missing Remote Manager URL." );
        setConnectionStatus("status.disconnected", "Management Agent is not configured. Missing Remote Manager URL");
        return;
      }

      // The communication service is fetched lazily on first use and this agent is registered with
      // it as control handler once; serviceChanged clears it when the service unregisters.
      if (communication == null) {
        ServiceReference ref = bc.getServiceReference(CommunicationService.class.getName());
        if (ref == null || (communication = (CommunicationService) bc.getService(ref)) == null) {
          debug(AGENT_CATEGORY, "Waiting for Message Service to register.");
          setConnectionStatus("status.disconnected", "Message Service is not available.");
          return;
        }

        communication = (CommunicationService) bc.getService(ref);
        communication.registerControlHandler(this);
      }

      rankings = new Hashtable(11);
      lastConnected = false;

      // Success here means only that the login PDU was sent; the status stays connecting until the
      // login reply and LOGIN_FINISHED arrive.
      try {
        connect(gmUrl);
      } catch(TransportUnavailableException e) {
        debug(AGENT_CATEGORY, "Waiting for transport service to register.");
        setConnectionStatus("status.disconnected", "Transport Service is not available.");
        if (reconnect && timer != null) {
          timer.notifyAfter(this, reconnectInterval, 20);
        }
      } catch(IOException e) {
        debug(AGENT_CATEGORY + " Could not open connection to mPRM at " +
            gmUrl + ": " + e.toString(), e);

        // Before any successful login the redundant list is tried in order, skipping empty entries
        // and the URL that just failed; the first one that opens returns and leaves the status
        // connecting. getNextUrl ends the loop with null once the list is exhausted.
        if (!lastConnected) {
          String next = null;
          do {
            next = getNextUrl();
            if (next != null && !"".equals(next) && !next.equals(gmUrl)) {
              try {
                connect(next);
                return;
              } catch(IOException ex) {
                debug(AGENT_CATEGORY + " Could not open connection to mPRM at " + gmUrl + ": ", ex);
              }
            }
          }while(next != null && !"".equals(next));
        }

        setConnectionStatus("status.disconnected", "Could not connect to backend: " + e.getMessage());
        if (reconnect && timer != null) {
          timer.notifyAfter(this, reconnectInterval, 20);
        }
      }
    } catch (Throwable e) {
      if ("status.connecting".equals(getCurrentOnlineStatus())) {
        setConnectionStatus("status.disconnected", "Could not connect to backend: " + e.getMessage());
      }
    }
  }

  public String getCurrentOnlineStatus() {
    return connectionStatus;
  }

  public String getConnectionMessage() {
    return connectionMessage;
  }

  public Connection getConnection() {
    return connection;
  }

  /**
   * Opens a connection to the given URL and sends a LOGIN PDU built from the configuration and,
   * when available, the authentication credentials. The connection becomes current only when its
   * login reply is processed.
   */
  protected void connect(String url) throws IOException {
    debug(AGENT_CATEGORY, "Connecting Gateway Manager at " + url + " ...");

    lastConnectionAttempt = System.currentTimeMillis();

    Connection conn = communication.openConnection(url);

    LoginPDU login = new LoginPDU();
    login.gatewayId = maConfiguration.getGatewayId();
    login.groupPath = maConfiguration.getParentName();
    login.ownerUserName = maConfiguration.getOwner();
    login.userData = prmAuth != null ? prmAuth.getCredentials() : null;

    Message message = conn.createMessage(PDU.LOGIN_PDU, false);
    login.write(message.getOutput());
    message.send();

    debug(AGENT_CATEGORY, "Connection (" + connectionHashCode(conn) + ") opened ...");
    // If another connection has already been adopted and is still open, the newly opened one is
    // closed instead of replacing it.
    if (connection != null && conn != connection && !connection.isClosed()) {
      debug(AGENT_CATEGORY, "Other Connection (" + connectionHashCode(conn) + ") already opened - ID: " + connection.getId() +
          ". Connection (" + connectionHashCode(conn) + ") - ID: " + conn.getId() + " will be closed.");
      closeConnection(conn, false, false);
    }
  }

  /**
   * disconnect closes the current connection asynchronously, then a non-explicit doConnect starts
   * over, subject to autoConnect.
   */
  public synchronized void reset() {
    disconnect();
    doConnect(false);
  }

  /**
   * The status changes before the close so that the connecting check in doConnect and any
   * connectSync waiter see the disconnect at once.
   */
  public synchronized void disconnect() {
    setConnectionStatus("status.disconnected", "Disconnected.");

    if (connection != null) {
      closeConnection(connection, true, true);
    }
  }

  /**
   * Methods from the MessageHandler interface
   * */

  public void processMessage(Connection connection, Message message, Packet responsePacket) {

    // Dispatches one incoming message by type code, reading the matching PDU and writing any reply
    // into responsePacket. Read and write failures are only logged, so one malformed message does
    // not affect others.
    try {
      switch(message.getTypeCode()) {
      case PDU.LOGIN_REPLY_PDU:
        debug(AGENT_CATEGORY, "Processing message: LOGIN_REPLY_PDU");
        LoginReplyPDU pdu = new LoginReplyPDU();
        pdu.read(message.getInput());
        processLoginReply(pdu, responsePacket,connection);
        break;
      case PDU.UNREGISTER:
        debug(AGENT_CATEGORY, "Processing message: UNREGISTER");
        unregister(responsePacket);
        break;
      case PDU.GET_SYSTEM_PROPS:
        debug(AGENT_CATEGORY, "Processing message: GET_SYSTEM_PROPS");
        fillSystemProps(responsePacket);
        break;
      case PDU.GET_CAPABILITIES:
        debug(AGENT_CATEGORY, "Processing message: GET_CAPABILITIES");
        fillCapabilities(responsePacket);
        break;
      case PDU.SYNC_REQUEST_PDU:
        debug(AGENT_CATEGORY, "Processing message: SYNC_REQUEST_PDU");
        processSyncRequest(responsePacket, message.getInput().readInt());
        break;
      case PDU.SYNC_REPLY_PDU:
        debug(AGENT_CATEGORY, "Processing message: SYNC_REPLY_PDU");
        SyncReplyPDU syncReply = new SyncReplyPDU();
        syncReply.read(message.getInput());
        processSyncReply(syncReply, responsePacket);
        break;
      case PDU.COMMAND_PDU:
        debug(AGENT_CATEGORY, "Processing message: COMMAND_PDU");
        CommandPDU command = new CommandPDU();
        command.read(message.getInput());
        // A stand-alone command has no job response and no deferred start list, so
        // processInstallBundle reports errors as an ERROR_MESSAGE and starts the bundle at once.
        processInstallBundle(command, responsePacket, null, null);
        break;
      case PDU.JOB_PDU:
        debug(AGENT_CATEGORY, "Processing message: JOB_PDU");
        MgmtJobPDU job = new MgmtJobPDU();
        job.read(message.getInput());
        processJob(job, responsePacket);
        break;
      case PDU.JOB_RESPONSE_PDU:
        debug(AGENT_CATEGORY, "Processing message: JOB_RESPONSE_PDU");
        JobResponsePDU jobResponse = new JobResponsePDU();
        jobResponse.read(message.getInput());
        if (updateManager != null) {
          updateManager.updateProcessed(jobResponse.getJobUID());
        }
        break;
      case PDU.GET_METADATA:
        debug(AGENT_CATEGORY, "Processing message: GET_METADATA");
        processGetMetaData(message, responsePacket);
        break;
      case PDU.GET_SERVICE_INFO:
        debug(AGENT_CATEGORY, "Processing message: GET_SERVICE_INFO");
        processGetService(message.getDataAsString(), responsePacket);
        break;
      case PDU.GET_CONFIG_INFO:
        debug(AGENT_CATEGORY, "Processing message: GET_CONFIG_INFO");
        processGetConfigInfo(message, responsePacket);
        break;
      case PDU.REDIRECT:
        debug(AGENT_CATEGORY, "Processing message: REDIRECT");
        processRedirect(message.getDataAsString(), connection);
        break;
      case PDU.PING_CONNECTION:
        debug(AGENT_CATEGORY, "Processing message: PING_CONNECTION");
        // A ping is answered with an empty message of the same type in the response packet.
        responsePacket.beginMessage(PDU.PING_CONNECTION);
        break;
      case PDU.LOGIN_FINISHED:
        debug(AGENT_CATEGORY, "Processing message: LOGIN_FINISHED");
        loginFinished(connection,responsePacket);
        break;
      default: error(AGENT_CATEGORY, "Unexpected PDU type: " + message.getTypeCode());
      }
    } catch(IOException e) {
      debug(AGENT_CATEGORY, e);
    }
  }

  /**
   * Methods from the Timer Listener interface
   * */

  public void timer(int event) {
    debug( AGENT_CATEGORY, "Timer event for periodic connect..." );

    // 20: reconnect event
    if (event == 20 && communication != null) {
      if (connection == null || connection.isClosed()) {
        doConnect(autoReconnect);
      }
    }

    // 23: sync event, retried until the framework is started
    if (event == 23) {
      // Event 23 re-arms itself every 3 timer units until the framework has started, then sends a
      // full sync on the current connection.
      if (isFrameworkStarted()){
        Packet packet = connection.createPacket();
        fillSyncInfo(packet, false);
        try {
          connection.send(packet);
        } catch(Exception e) {
          debug(AGENT_CATEGORY, e);
        }
      } else {
        timer.notifyAfter(this, 3, 23);
      }
    }
  }

  /*
   * ---------------------- ManagementAgent internal methods ------------------------
   */

  protected void processJob(MgmtJobPDU pdu, Packet response) {
    // Bit 8 of the options chooses deferred handling: the job is stored in the update manager for
    // user confirmation and the response is marked for offline interpretation instead of running
    // the commands now.
    int options = pdu.getOptions();

    JobResponsePDU jobResponse = new JobResponsePDU(pdu.getJobUID());
    Vector commandIds = pdu.getCommandIds();
    debug(AGENT_CATEGORY, "commandIds: " + commandIds);
    // The command ids are echoed back in the response so the server can match the results.
    if (commandIds != null && commandIds.size() > 0) {
      String[] toConfirm = new String[commandIds.size()];
      commandIds.copyInto(toConfirm);
      jobResponse.setCommandIds(toConfirm);
    }

    if ( (options & 8) > 0) {
      // the operation requires user confirmation and is stored for later
      try {
        debug(AGENT_CATEGORY, "Job reqires user confirmation");

        if (Boolean.getBoolean(AGENT_READ_ONLY_MODE))
          throw new IOException(AGENT_READ_ONLY_ERROR_MESSAGE);

        if (updateManager == null) {
          throw new Exception("Update manager is unavailable!");
        }

        // Stored with the update manager; its JOB_RESPONSE later comes back through
        // processMessage, which calls updateProcessed with the job id.
        updateManager.savePendingUpdate(pdu);
        jobResponse.setOfflineInterpretation();
      } catch (Exception e) {
        debug(AGENT_CATEGORY, e);
        jobResponse.addErrorMessage(e.toString());
      }
    } else {
      // the operation is to be processed immediately
      Vector toStart = new Vector();
      // Marks a running job so state changes are collected until the flush in the finally block
      // below writes them into the response packet.
      stateManager.setRunningJob();

      try{
        Vector commands = pdu.getCommands();

        // Each command runs in its own try block, so a failing command adds an error message and
        // the following commands still run.
        for (int i = 0; i < commands.size(); i++) {
          CommandPDU command = (CommandPDU)commands.elementAt(i);
          int type = command.getCommand();

          try {
            // only SYNC (27) is allowed in read-only mode
            if (Boolean.getBoolean(AGENT_READ_ONLY_MODE)
                && type != 27) {
              throw new IOException(AGENT_READ_ONLY_ERROR_MESSAGE);
            }

            // The default case sits in the middle of the switch on purpose: every code without its
            // own case, including the bundle operations 7, 8, 9, 10 and 45, goes to
            // processBundleCommand.
            switch (type) {
            case 5:
              debug(AGENT_CATEGORY, "Execute command: INSTALL_BUNDLE");
              processInstallBundle(command, response, jobResponse, toStart);
              break;
            default:
              processBundleCommand(command, response, jobResponse);
              break;
            case 16:
              debug(AGENT_CATEGORY, "Execute command: SET_SYSTEM_PROPERTY");
              setSysProperty(command.getPropertyName(), command.getPropertyValue(), response);
              break;
            case 26:
              debug(AGENT_CATEGORY, "Execute command: REM_SYSTEM_PROPERTY");
              removeSysProperty(command.getPropertyName(), response);
              break;
            case 17:
              debug(AGENT_CATEGORY, "Execute command: EXEC_CONSOLE_COMMAND: " + command.getConsoleCommand());
              execConCommand(command.getConsoleCommand(), response, jobResponse);
              break;
            case 13:
              debug(AGENT_CATEGORY, "Execute command: CREATE_CONFIGURATION");
              createConfiguration(command, response, jobResponse);
              break;
            case 12:
              debug(AGENT_CATEGORY, "Execute command: REMOVE_CONFIGURATION");
              removeConfiguration(command, response, jobResponse);
              break;
            case 11:
              debug( AGENT_CATEGORY, "Execute command: SET_CONFIGURATION" );
              setConfiguration(command, response, jobResponse);
              break;
            case 14:
              debug( AGENT_CATEGORY, "Execute command: SET_PERMISSION" );
              setPermissions(command, response, jobResponse);
              break;
            case 15:
              debug( AGENT_CATEGORY, "Execute command: REMOVE_PERMISSION" );
              removePermissions(command, response, jobResponse);
              break;
            case 50:
              debug( AGENT_CATEGORY, "Execute command: REPLACE_PERMISSION" );
              replacePermissions(command, response, jobResponse);
              break;
            case 27:
              debug(AGENT_CATEGORY, "Execute command: SYNC");
              // A job's SYNC uses the command's ranking field as sync options and saves the
              // previous options, which processSyncReply restores when the server answers.
              oldSyncOptions = syncOptions;
              syncOptions = command.getRanking();
              fillSyncInfo(response, true);
              break;
            case 34:
              debug(AGENT_CATEGORY, "Execute command: CUSTOM_COMMAND");
              execCustomCommand(command.getCustomCommand(), response, jobResponse);
              break;
            case 43:
              debug(AGENT_CATEGORY, "Execute command: SET_START_LEVEL");
              setFrameworkStartLevel(command.getStartLevel(), response, jobResponse);
              break;
            case 44:
              debug(AGENT_CATEGORY, "Execute command: SET_INITIAL_START_LEVEL");
              setInitialStartLevel(command.getStartLevel(), response, jobResponse);
              break;
            case 55:
              debug(AGENT_CATEGORY, "Execute command: REFRESH_PACKAGES");
              refreshPackages();
              break;
            }

          } catch (Throwable e) {
            debug(AGENT_CATEGORY, e);
            jobResponse.addErrorMessage(e.toString());
          }
        }

        // Bundles whose start failed during install are retried after all commands ran, so a
        // bundle installed before its dependency can start once the dependency is present; a
        // second failure is reported as an error.
        for (int i = 0; i < toStart.size(); i++) {
          try {
            ((Bundle) toStart.elementAt(i)).start();
          } catch (Throwable e) {
            debug(AGENT_CATEGORY, e);
            jobResponse.addErrorMessage(e.toString());
          }
        }
      } finally {
        // flush only if it was for online interpretation only
        stateManager.flush(response);
        // Runs on success and failure alike, so plugins can flush their pending state changes
        // together with the agent's.
        notifySyncPluginsForOperationEnd();
        debug(AGENT_CATEGORY, "Flushed.......");
      }
    }

    // The JOB_RESPONSE message is begun after the flush, so it comes after whatever the flush adds
    // to the packet.
    try {
      Message message = response.beginMessage(PDU.JOB_RESPONSE_PDU);
      jobResponse.write(message.getOutput());
    } catch(IOException e) {
      debug(AGENT_CATEGORY, e);
    }
  }

  /**
   * Applies one bundle operation to each listed location. Unknown locations are skipped, agent
   * bundles are refused with an error, and each failure is recorded without stopping the remaining
   * locations.
   */
  private void processBundleCommand(CommandPDU commandPDU, Packet response,
      JobResponsePDU jobResponse) {
    String[] locations = commandPDU.getLocations();
    int command = commandPDU.getCommand();
    for (int i = 0; i < locations.length; i++) {
      debug(AGENT_CATEGORY, locations[i]);

      BundleItem bundleItem = stateManager.getBundleItem(locations[i]);
      if (bundleItem == null) {
        continue;
      }

      if (bundleItem.agentBundle) {
        jobResponse.addErrorMessage("Management operations are not allowed to mPRM Agent bundles.");
        continue;
      }

      Bundle bundle = bundleItem.bundle;
      debug(AGENT_CATEGORY, bundle == null ? "null" : bundle.toString());

      try {
        // Every case ends with continue to move to the next location; only the conflict branch of
        // UPDATE breaks out of the switch.
        switch(command) {
        case 7:
          debug(AGENT_CATEGORY, "Execute command: UNINSTALL_BUNDLE");
          bundle.uninstall();
          continue;
        case 8:
          debug(AGENT_CATEGORY, "Execute command: START_BUNDLE");
          bundle.start();
          continue;
        case 9:
          debug(AGENT_CATEGORY, "Execute command: STOP_BUNDLE");
          bundle.stop();
          continue;
        case 10:
          debug(AGENT_CATEGORY, "Execute command: UPDATE_BUNDLE");

          String updateLocation = commandPDU.getUpdateLocation();
          String originalLocation = bundle.getLocation();
          // The ranking is stored under the bundle's current location, which is the key
          // makeFrameworkBundleInfo later looks up.
          rankings.put(originalLocation, new Integer(commandPDU.getRanking()));
          // An update location equal to the current one is treated as none, so the bundle is
          // updated from its own origin.
          if (originalLocation.equals(updateLocation)) {
            updateLocation = null;
          } else {
            // A new update location with several target bundles would give them all one location,
            // so the error is recorded and the break below ends the whole command.
            if (updateLocation != null && locations.length > 1) {
              // it will be a potential conflict - two bundles will need to use the same location
              jobResponse.addErrorMessage("Can't use the same location for updating more than one bundle!");
              break;
            }
          }

          if (updateLocation == null && originalLocation.startsWith("mprm://")) {
            updateLocation = originalLocation;
          }

          // With no distinct update location, the authorization hook, when it claims the location,
          // supplies the stream; otherwise the framework updates from the bundle's own location.
          if (updateLocation == null) {
            if (this.authorizationHook.doHook(originalLocation)) {
              InputStream is = this.authorizationHook.is(originalLocation);
              try {
                bundle.update(is);
              } finally {
                is.close();
              }
            } else {
              bundle.update();
            }
          } else {
            InputStream is;
            // Locations with the mprm: prefix are downloaded through the download agent over the
            // current connection.
            if (updateLocation.startsWith("mprm:")) { // downloading from the gateway manager
              is = downloadAgent.downloadBundle(connection, updateLocation);
            } else {
              // loading package from local or remote location
              if (this.authorizationHook.doHook(updateLocation)) {
                is = this.authorizationHook.is(updateLocation);
              } else {
                // Other locations are tried as a URL first and then as a local file path; if both
                // fail, the URL error is reported and this location is skipped.
                try {
                  is = new URL(updateLocation).openStream();
                } catch(IOException e) {
                  try {
                    is = new FileInputStream(updateLocation);
                  } catch (IOException e1) {
                    jobResponse.addErrorMessage(e.toString());
                    continue;
                  }
                }
              }
            }
            try {
              bundle.update(is);
            } finally {
              is.close();
            }
          }

          continue;
        case 45:
          debug(AGENT_CATEGORY, "Execute command: SET_BUNDLE_START_LEVEL");
          setBundleStartLevel(bundle, commandPDU.getStartLevel(), response, jobResponse);
          continue;
        default: debug( AGENT_CATEGORY, "Unexpected command." ); continue;
        }
        // reached only on an update location conflict
        return;
      } catch (Exception e) {
        debug(AGENT_CATEGORY, e);
        jobResponse.addErrorMessage(e.toString());
      } catch (Throwable e) {
        debug(AGENT_CATEGORY, e);
      }
    }
  }

  /**
   * Clears the state of the current connection when it closes, then decides by reason whether to
   * re-provision, try the redundant URLs, arm the reconnect timer or start a pending explicit
   * connect.
   */
  public void connectionClosed(Connection connection, int reason) {
    ServiceRegistration connReg = null;
    synchronized (this) {
      // A close of a connection other than the adopted one is ignored; when nothing is adopted
      // yet, as during login, the close is handled.
      if (this.connection != null && connection != this.connection) {
        return;
      }

      debug(AGENT_CATEGORY, "Connection (" + connectionHashCode(connection) + ") closed!!! Close reason: " +
          closeReasonCodeToString(reason));
      this.connection = null;
      // The registration is taken under the lock but unregistered outside it, so listeners the
      // framework calls during unregistration do not run while this monitor is held.
      connReg = connectionReg;
      connectionReg = null;

      stateManager.disconnected();

      if (urlHandlerSetter != null) {
        urlHandlerSetter.disconnect();
      }
    }

    if (connReg != null) {
      try {
        connReg.unregister();
      } catch (IllegalStateException e) {}
    }

    synchronized (this) {
      // 3: re-provisioning requested
      if (reason == 3) {
        maConfiguration.reProvision();
        return;
      }

      // 2: connection broken
      if (!lastConnected && reason == 2) {
        String next = null;
        do {
          next = getNextUrl();
          if (next != null && !"".equals(next)) {
            try {
              connect(next);
              return;
            } catch(IOException e) {
              debug(AGENT_CATEGORY, e);
            }
          }
        }
        while (next != null && !"".equals(next));
      }

      // 0: local close
      if (reason != 0 && reconnect && timer != null) {
        timer.notifyAfter(this, reconnectInterval, 20);
      }

      // A doConnect that arrived during the attempt is honoured: the status is set directly,
      // without notifying waiters, so the connecting check in doConnect does not cut the new
      // attempt short.
      if (connectRetried) {
        connectRetried = false;
        connectionStatus = "status.disconnected";
        doConnect(true);
      } else {
        connectRetried = false;
        setConnectionStatus("status.disconnected",
            reason == 2 ? "Could not connect to the backend." : "Disconnected");
      }
    }
  }

  private String closeReasonCodeToString(int reason) {
    switch (reason) {
    case 0:
      return "Local-side Close";
    case 1:
      return "Remote-side Close";
    case 2:
      return "Connection Broken";
    }
    return "Unknown";
  }

  /**
   * Installs a bundle unless one with the same name, vendor and version already exists, then
   * starts it when the PDU asks. locations[0] is the source and an optional locations[1] the
   * install location; for example {u} installs u at u, while {u, l} reads u and installs at l.
   */
  protected void processInstallBundle(CommandPDU pdu, Packet response, JobResponsePDU jobResponse, Vector toStart) {
    String[] locations = pdu.getLocations();
    if (locations == null || locations.length == 0) {
      return;
    }

    String url = locations[0];
    String location = locations.length > 1 ? locations[1] : url;

    debug(AGENT_CATEGORY, "Installing " + location + " from " + url);

    // An existing bundle is not reinstalled, but the start request below still applies to it.
    Bundle bundle = findBundle(pdu.getBundleName(), pdu.getBundleVendor(),
        pdu.getBundleVersion());

    try {
      if (Boolean.getBoolean(AGENT_READ_ONLY_MODE)) {
        throw new IOException(AGENT_READ_ONLY_ERROR_MESSAGE);
      }

      if (bundle == null) {
        // The ranking, permissions and configurations are set up before the install, under the
        // install location, so they already exist when the bundle appears.
        rankings.put(location, new Integer(pdu.getRanking()));

        String[] permissions = pdu.getPermissions();
        if (permissions != null) {
          setPermissions(location, permissions, response, jobResponse);
        }

        Dictionary[] configs = pdu.getMultiConfigs();
        if (configs != null) {
          for (int i = 0; i < configs.length; i++) {
            setConfiguration(location, configs[i], response, jobResponse);
        }}
        if (url.startsWith("mprm:")) { // downloading from the gateway manager
          InputStream is = downloadAgent.downloadBundle(connection, url);
          try {
            bundle = bc.installBundle(location, is);
          } finally {
            is.close();
          }
          if (jobResponse != null) {
            // The result names the install location here but the source URL in the branch below.
            jobResponse.addCommandResult("", location);
          }
        } else {
          if (this.authorizationHook.doHook(url)) {
            InputStream is = this.authorizationHook.is(url);
            try {
              // The hook supplies both the stream and the location to install at.
              bundle = bc.installBundle(this.authorizationHook.location(url), is);
            } finally {
              is.close();
            }
          } else {
            // loading package from local or remote location
            bundle = bc.installBundle(url);
          }
          if (jobResponse != null) {
            jobResponse.addCommandResult("", url);
          }
        }
      }

      if (pdu.getStart()) {
        //check if bundle is fragment bundle
        if (bundle.getHeaders().get("Fragment-Host") != null){
          return;
        }
        // Inside a job a failed start is deferred to the toStart list that processJob retries;
        // outside a job the failure falls to the catch below.
        if (toStart != null) {
          try {
            bundle.start();
          } catch (Exception e) {
            toStart.addElement(bundle);
          }
        } else {
          bundle.start();
        }
      }
    } catch (Exception e) {
      debug(AGENT_CATEGORY, e);
      if (jobResponse != null) {
        jobResponse.addErrorMessage(e.toString());
      } else {
        // Without a job response the error goes back as an ERROR_MESSAGE in the response packet.
        try {
          response.beginMessage(PDU.ERROR_MESSAGE).setData(e.toString());
        } catch (IOException e1) {
          debug(AGENT_CATEGORY, e1);
        }
      }
    }
  }

  private void processSyncRequest(Packet response, int syncOptions) {
    this.syncOptions = syncOptions;

    debug(AGENT_CATEGORY, "Sync Options: " + this.syncOptions);

    // The listener lets frameworkEvent send the sync once the framework reports STARTED when it
    // has not started yet.
    bc.addFrameworkListener(this);

    if (isFrameworkStarted()) {
      fillSyncInfo(response, false);
    }
  }

  /**
   * Answers the server's sync reply: sends one BUNDLE_INFO per requested bundle id that is still
   * installed, restores options saved by a job's SYNC, syncs the plugins and closes with
   * SYNC_FINISHED.
   */
  private void processSyncReply(SyncReplyPDU pdu, Packet response)
  throws IOException {
    long[] ids = pdu.getBundleIDs();

    for (int i = 0; i < ids.length; i++) {
      Bundle bundle = bc.getBundle(ids[i]);

      if (bundle != null) { // bundle with id ids[i] is installed
        try {
          makeNewBundleMessage(bundle, response.beginMessage(PDU.BUNDLE_INFO));
        } catch(IOException e) {
          debug(AGENT_CATEGORY, e);
        }
      }
    }

    // Undoes the temporary options set by a job's SYNC command, so later syncs use the server's
    // requested options again.
    if (oldSyncOptions != -1) {
      syncOptions = oldSyncOptions;
      oldSyncOptions = -1;
    }

    notifySyncPlugins(this.connection);

    try {
      response.beginMessage(PDU.SYNC_FINISHED);
    } catch(IOException e) {
      debug(AGENT_CATEGORY, e);
    }
  }

  private void notifySyncPlugins(Connection connection) {
    List plugins = null;
    synchronized (this) {
      // The flag is set before the copy, so a plugin registering after the copy is synced by
      // syncPluginRegistered instead of being missed.
      this.pluginsSynced = true;
      plugins = (List) ((ArrayList) this.syncPlugins).clone();
    }

    // Plugins are called outside the lock and each failure is only logged, so one plugin cannot
    // block or break the others.
    for (int i = 0; i < plugins.size(); i++) {
        try {
          debug(AGENT_CATEGORY, "Calling sync state of plugin: " + plugins.get(i));
            ((ManagementAgentExtSyncPlugin) plugins.get(i)).syncState(connection);
        } catch (Throwable t) {
          debug(AGENT_CATEGORY, t);
        }
    }

  }

  private void notifySyncPluginsForOperationEnd() {
    List plugins = null;
    synchronized (this) {
      plugins = (List) ((ArrayList) this.syncPlugins).clone();
    }

    for (int i = 0; i < plugins.size(); i++) {
        try {
          ((ManagementAgentExtSyncPlugin) plugins.get(i)).flushPendingStateChanges();
        } catch (Throwable t) {
          debug(AGENT_CATEGORY, t);
        }
    }
  }

  /**
   * Adds a newly registered plugin once; if the current connection has already been synced, the
   * plugin receives syncState right away, outside the lock.
   */
  private void syncPluginRegistered(ManagementAgentExtSyncPlugin service) {
    if (service == null) {
      return;
    }

    Connection conn = null;
    synchronized (this) {
      if (this.syncPlugins.contains(service)) {
        return;
      }

      this.syncPlugins.add(service);

      if (this.pluginsSynced) {
        conn = this.connection;
      }
    }

    if (conn != null && !conn.isClosed()) {
      try {
        debug(AGENT_CATEGORY, "Calling sync state of plugin: " + service);
        service.syncState(conn);
      } catch (Throwable t) {
        debug(AGENT_CATEGORY, t);
      }
    }
  }

  private void syncPluginUnregistered(ManagementAgentExtSyncPlugin service) {
    if (service == null) {
      return;
    }

    synchronized (this) {
      // Removal relies on the service object returned by getService for the unregistering
      // reference being equal to the one that was added.
      this.syncPlugins.remove(service);
    }
  }

  private void processGetService(String bundleLocation, Packet response) {
    ServicesInfo pdu = new ServicesInfo();
    pdu.bundleLocation = bundleLocation;

    Bundle bundle = findByLocation(bundleLocation);

    // No reply is sent when no bundle has that location.
    if (bundle == null) {
      return;
    }

    pdu.services = getServicesInfo(bundle);

    try {
      Message message = response.beginMessage(PDU.SERVICE_INFO);
      pdu.write(message.getOutput());
    } catch(IOException e) {
      debug(AGENT_CATEGORY, e);
    }
  }

  private void unregister(Packet response) {
    debug( AGENT_CATEGORY, "Unregistering...." );

    // remove stored configuration data
    maConfiguration.clearConfigurationData();
  }

  /**
   * Adopts the connection that received the login reply, closing any older one, then verifies the
   * server's user data. It stores the server-assigned identity and redundant list and, on request,
   * answers with registration info and default permissions.
   */
  public void processLoginReply(LoginReplyPDU pdu, Packet responsePacket,Connection connection) {
    debug(AGENT_CATEGORY, "Login reply. Connection (" + connectionHashCode(connection) + ") - ID: " + connection.getId());
    synchronized (this) {
      if (connection.isClosed()) {
        return;
      }
      Connection old = this.connection;
      this.connection = connection;
      // Resetting the ping time here keeps the watchdog from pinging a connection that has just
      // logged in.
      lastPingTime = System.currentTimeMillis();

      if (old != null && old != connection) {
        debug(AGENT_CATEGORY, "Closing old connection (" + connectionHashCode(old) + ") - ID: " + old.getId());
        closeConnection(old, false, false);
      }
    }
    // A reply whose user data the authentication service rejects drops the connection.
    if (prmAuth != null && !prmAuth.verify(pdu.getUserData())) {
      disconnect();
      return;
    }

    synchronized (this) {
      // Any earlier Connection registration is dropped so that loginFinished registers the newly
      // adopted connection.
      if (connectionReg != null) {
        try {
          connectionReg.unregister();
        } catch(Exception e) {}
        connectionReg = null;
      }

      if (connection.isClosed()) {
        return;
      }
    }

    lastConnected = true;
    // Clearing the tokenizer makes the next failure walk the redundant list from its first entry,
    // including any list just received.
    addressTokenizer = null;

    if (!Boolean.getBoolean(AGENT_READ_ONLY_MODE)) {
      maConfiguration.setGatewayId(pdu.getUniqueName());
      maConfiguration.setRedundantList(pdu.reservedMSs);
    }

    urlHandlerSetter.connected(connection);

    if (pdu.needGatewayInfo()) {
      try {
        Message message = responsePacket.beginMessage(PDU.REGISTRATION_INFO);
        DictionaryStreamer.writeDictionary(message.getOutput(),
            maConfiguration.getInfo());

        // getPermissions(null) gives the default permissions, sent only when not null.
        String[] defaultPermissions = getPermissions(null);
        if (defaultPermissions != null) {
          PermissionsPDU permPDU = new PermissionsPDU();
          permPDU.setPermissions(defaultPermissions);
          message = responsePacket.beginMessage(PDU.PERMISSIONS_PDU);
          permPDU.write(message.getOutput());
        }
      } catch(IOException e) {
        debug(AGENT_CATEGORY, e);
      }
    }
  }

  /**
   * Completes the login: a LOGIN_FINISHED from a connection other than the adopted one closes
   * both. Otherwise it registers the connection as a service with the gateway id, reports
   * connected and echoes LOGIN_FINISHED.
   */
  protected void loginFinished(Connection connection, Packet responsePacket) throws IOException {
    boolean connectionRegistered = false;
    synchronized (this) {
      if (this.connection != connection) {
        if (this.connection == null) {
          return;
        }
        debug(AGENT_CATEGORY, "Invalid login finished from connection: " + connection);
        closeConnection(this.connection, false, false);
        closeConnection(connection, false, false);
        return;
      }
      connectRetried = false;
      connectionRegistered = connectionReg != null;
    }
    debug(AGENT_CATEGORY, "Login finished.");

    if (!connectionRegistered) {
      Hashtable props = new Hashtable(2);
      props.put("provisioning.spid", maConfiguration.getGatewayId());
      connectionReg = bc.registerService(Connection.class.getName(), connection, props);
    }

    setConnectionStatus("status.connected", "Connected");

    responsePacket.beginMessage(PDU.LOGIN_FINISHED);
  }

  /**
   * A redirect from a connection that is not the adopted one only closes that connection; from the
   * current one it stores the new manager URL and reconnects explicitly.
   */
  private void processRedirect(String url, Connection conn) throws IOException {
    if (Boolean.getBoolean(AGENT_READ_ONLY_MODE))
      throw new IOException(AGENT_READ_ONLY_ERROR_MESSAGE);

    synchronized (this) {
      if (connection != null && !conn.equals(connection)) {
        closeConnection(conn, false, false);
        return;
      }
    }

    debug(AGENT_CATEGORY, "Redirecting to " + url);

    // Closed here, not on a pool thread, so doConnect below finds no open connection.
    conn.close();

    maConfiguration.setManagerUrl(url);

    doConnect(true);
  }

  /*
   * ---------------------- Framework State Synchronization Functions ------------------------
   */
  public void fillSyncInfo(Packet packet, boolean fromJob) {
    // Sends the sync in answer to the server's request, a timer retry or the framework start; a
    // job's SYNC passes true to skip the state manager's connected call and keep the current
    // tracking.
    if (!fromJob) {
      stateManager.connected(connection, syncOptions);
    }

    // Paired with the flush in the finally block, so state changes made while the sync is built go
    // into the same packet.
    stateManager.setRunningJob();

    try {
      debug( AGENT_CATEGORY, "Sync state" );

      SyncPDU pdu = new SyncPDU();

      if (isSyncOn(SyncRequestPDU.SYS_PROPS_FLAG)) {
        pdu.sysPropsHash = DictionaryHash.calculateHash(getStringSysProps());
      }

      if (isSyncOn(SyncRequestPDU.CAPABILITIES_FLAG)) {
        pdu.capabilitiesHash = calcCapabilitiesHash();
      }

      // set current start level.
      pdu.startLevel = getStartLevel();

      // set initial start level (default bundle start level).
      pdu.initialStartLevel = getInitialStartLevel();

      if (isSyncOn(SyncRequestPDU.BUNDLES_FLAG)) {
        Bundle[] bundles = bc.getBundles();

        for (int i = 0; i < bundles.length; i++) {
          BundleSyncInfo rec = new BundleSyncInfo();

          fillBundleSyncInfo(bundles[i], rec);

          if (isSyncOn(SyncRequestPDU.CONFIGURATIONS_FLAG)) {
            rec.configSyncInfo = getConfigurationSyncInfos(bundles[i].getBundleId());
          }

          if (isSyncOn(SyncRequestPDU.SERVICES_FLAG)) {
            rec.serviceHash = getServicesHash(bundles[i]);
          } else {
            // -1 marks services not requested, unlike 0, which getServicesHash returns for a
            // bundle that is neither active nor starting.
            rec.serviceHash = -1;
          }

          pdu.addBundleRec(rec);
        }
      }

      try {
        Message message = packet.beginMessage(PDU.SYNC_PDU);

        pdu.write(message.getOutput());
      } catch(IOException e) {
        debug(AGENT_CATEGORY, e);
      }
    } finally {
      stateManager.flush(packet);
    }

    debug(AGENT_CATEGORY, "Sync info prepared.");
  }

  /**
   * Prefers the version cached by the state manager over the manifest header; any exception is
   * logged and leaves the record partly filled.
   */
  protected void fillBundleSyncInfo(Bundle bundle, BundleSyncInfo rec) {
    try {
      rec.location = bundle.getLocation();
      rec.bundleID = bundle.getBundleId();
      BundleItem cachedBundle = stateManager.getBundleItem(rec.location);
      rec.version = cachedBundle != null ? cachedBundle.version : (String)bundle.getHeaders().get("Bundle-Version");
      rec.state = bundle.getState();
    } catch (Exception e) {
      debug(AGENT_CATEGORY, e);
    }
  }

  /**
   * Get state of currently executing synchronization operation.
   *
   * @param syncOptionFlag sync option flag as used by
   *                   {@link com.zalnoren.mprm.data.gwprot.SyncRequestPDU}.
   *
   * @return true if the requested sync option is set.
   */
  public boolean isSyncOn(int syncOptionFlag) {
    if (this.syncDisabled) {
      return false;
    }
    if (Boolean.getBoolean(AGENT_MINIMAL_MODE)) {
      return false;
    }
    // For example, options with only SERVICES_FLAG set still make this return true for
    // BUNDLES_FLAG, so fillSyncInfo builds a record for every bundle.
    if (syncOptionFlag == SyncRequestPDU.BUNDLES_FLAG) {
      // bundle records are also needed when any of the per-bundle options
      // (4, 8 or 2) is requested
      return SyncRequestPDU.getSyncOption(syncOptions, syncOptionFlag)
          || SyncRequestPDU.getSyncOption(syncOptions, SyncRequestPDU.CONFIGURATIONS_FLAG)
          || SyncRequestPDU.getSyncOption(syncOptions, SyncRequestPDU.SERVICES_FLAG)
          || SyncRequestPDU.getSyncOption(syncOptions, SyncRequestPDU.PERMISSIONS_FLAG);
    }

    return SyncRequestPDU.getSyncOption(syncOptions, syncOptionFlag);
  }

  /**
   * From ServiceListener interface
   */
  public void serviceChanged(ServiceEvent event) {
    // Tracks the agent's service dependencies. A service registered under several interfaces is
    // handled once per matching name.
    ServiceReference ref = event.getServiceReference();
    String[] types = (String[])ref.getProperty(org.osgi.framework.Constants.OBJECTCLASS);
    for (int i = 0; i < types.length; i++) {
      if (PRMAuthentication.class.getName().equals(types[i])) {
        if (event.getType() == ServiceEvent.REGISTERED) {
          prmAuth = (PRMAuthentication) bc.getService(ref);
        } else if (event.getType() == ServiceEvent.UNREGISTERING) {
          prmAuth = null;
        }
      } else if (ConnectionFactory.class.getName().equals(types[i])) {
        synchronized(this) {
          if (event.getType() == ServiceEvent.REGISTERED) {
            debug(AGENT_CATEGORY, "Transport registered");

            // A new transport triggers a background connect only when no live connection exists.
            if (connection == null || connection.isClosed()) {
              // will try to reconnect
              connectInBackground();
            }
          }
        }
      } else if (CommunicationService.class.getName().equals(types[i])) {
        synchronized(this) {
          if (event.getType() == ServiceEvent.REGISTERED) {
            debug(AGENT_CATEGORY, "Communication registered");

            if (connection == null || connection.isClosed()) {
              connectInBackground();
            }
          } else if (event.getType() == ServiceEvent.UNREGISTERING) {
            // Cleared so the next doConnect fetches the communication service again and registers
            // the control handler anew.
            communication = null;
          }
        }
      } else if (CapabilityProvider.class.getName().equals(types[i])) {
        // capability service registered
        if (event.getType() == ServiceEvent.REGISTERED) {
          syncPlatformCapabilities();
        }
      } else if (mPRMDownloadAgent.class.getName().equals(types[i])) {
        // download agent service registered
        if (event.getType() == ServiceEvent.REGISTERED) {
          // Any event other than REGISTERED, including MODIFIED and UNREGISTERING, looks up the
          // best remaining reference again, and setDownloadAgent falls back to the default agent
          // when none is left.
          setDownloadAgent(ref);
        } else {
          setDownloadAgent(bc.getServiceReference(mPRMDownloadAgent.class.getName()));
        }
      } else if (Timer.class.getName().equals(types[i])) {
        if (event.getType() == ServiceEvent.REGISTERED) {
          setTimer(ref);
        } else {
          setTimer(bc.getServiceReference(Timer.class.getName()));
        }
      } else if (LogService.class.getName().equals(types[i])) {
        if (event.getType() == ServiceEvent.REGISTERED) {
          logService = (LogService) bc.getService(ref);
        } else if (event.getType() == ServiceEvent.UNREGISTERING) {
          logService = null;
        }
      } else if (ManagementAgentExtSyncPlugin.class.getName().equals(types[i])) {
        if (event.getType() == ServiceEvent.REGISTERED) {
          syncPluginRegistered((ManagementAgentExtSyncPlugin) bc.getService(ref));
        } else if (event.getType() == ServiceEvent.UNREGISTERING) {
          syncPluginUnregistered((ManagementAgentExtSyncPlugin) bc.getService(ref));
        }
      }
    }
  }

  /**
   * From FrameworkListener interface
   */
  public void frameworkEvent(FrameworkEvent event) {
    // On framework start the agent pushes a full sync over the current connection, if there is
    // one.
    if (event.getType() == FrameworkEvent.STARTED) {
      // Synchronize with the Gateway
      debug(AGENT_CATEGORY, "Framework started");

      if (connection != null) {
        Packet packet = connection.createPacket();
        fillSyncInfo(packet, false);
        try {
          connection.send(packet);
        } catch(Exception e) {
          debug(AGENT_CATEGORY, e);
        }
      }
    }
  }

  /*
   * ---------------------- Service query functions ---------------------------------------
   */

  private static final int MAX_SERVICES = Integer.parseInt(getProperty("maxServices", "20"));

  /**
   * Returns null for bundles neither active nor starting, an empty array when none are registered,
   * and one placeholder entry when there are more than MAX_SERVICES. For example, 25 services with
   * the default limit of 20 give one dictionary whose objectClass reads Too many registered
   * services: 25.
   */
  public Dictionary[] getServicesInfo( Bundle bundle ) {
    if (bundle.getState() != Bundle.ACTIVE && bundle.getState() != Bundle.STARTING) {
      //registered services information could be got only for active bundles
      // in other cases there is no information
      return null;
    }

    ServiceReference[] services = bundle.getRegisteredServices();

    if (services == null) {
      return new Dictionary[0];
    }

    if (services.length > MAX_SERVICES) {
      Hashtable result = new Hashtable();
      result.put(org.osgi.framework.Constants.OBJECTCLASS, new String[] {
          "Too many registered services: " + services.length});
      return new Dictionary[] { result };
    }

    Dictionary[] result = new Dictionary[services.length];

    for (int i = 0; i < result.length; i++) {
      result[i] = getServiceInfo(services[i]);
    }

    return result;
  }

  /**
   * 0 stands for a bundle neither active nor starting, so such bundles hash equally.
   */
  public int getServicesHash(Bundle bundle) {
    Dictionary[] serviceInfos = getServicesInfo(bundle);

    if (serviceInfos == null) {
      return 0;
    }

    return DictionaryHash.calculateServicesHash(serviceInfos);
  }

  /**
   * Copies a service's properties, leaving out service.id and values whose type isAllowedType
   * rejects.
   */
  public Dictionary getServiceInfo(ServiceReference ref) {
    Dictionary result = new Hashtable();
    String[] keys = ref.getPropertyKeys();

    for (int i = 0; i < keys.length; i++) {
      Object value = ref.getProperty(keys[i]);

      if (!keys[i].equalsIgnoreCase(org.osgi.framework.Constants.SERVICE_ID) &&
          isAllowedType(value.getClass())) {
        result.put(keys[i], value);
      }
    }

    return result;
  }

  /**
   * Rejects only arrays of arrays; for example String[] is kept and String[][] dropped.
   */
  private boolean isAllowedType(Class clazz) {
    return !(clazz.isArray() && clazz.getComponentType().isArray());
  }

  /**
   * A null or empty value removes the property; either way a SYS_PROP_PDU with the given name and
   * value is written to the response.
   */
  private void setSysProperty(String propName, String propValue, Packet response) {
    if (propValue == null || propValue.equals("")) {
      System.getProperties().remove(propName);
    } else {
      System.getProperties().put(propName, propValue);
    }

    try {
      Message message = response.beginMessage(PDU.SYS_PROP_PDU);
      new SysPropPDU(propName, propValue).write(message.getOutput());
    } catch(IOException e) {
      debug(AGENT_CATEGORY, e);
    }
  }

  private void removeSysProperty(String propName, Packet response) {
    System.getProperties().remove(propName);
    try {
      Message message = response.beginMessage(PDU.SYS_PROP_PDU);
      new SysPropPDU(propName, null).write(message.getOutput());
    } catch(IOException e) {
      debug(AGENT_CATEGORY, e);
    }
  }

  private void fillSystemProps(Packet response) {
    try {
      Message message = response.beginMessage(PDU.SYSTEM_PROPERTIES);
      DictionaryStreamer.writeDictionary(message.getOutput(), getStringSysProps());
    } catch(IOException e) {}
  }

  private void fillCapabilities(Packet response) {
    try {
      Message message = response.beginMessage(PDU.CAPABILITIES);
      DictionaryStreamer.writeDictionary(message.getOutput(), getGatewayCapabilities());
    } catch(IOException e) {}
  }

  /**
   * Hands the console command to a per-call instance of the parser service and releases the
   * service afterwards; the parse outcome is not added to the job response.
   */
  private void execConCommand(String command, Packet p, JobResponsePDU jobResponse) {
    ServiceReference ref = bc.getServiceReference(ParserService.class.getName());
    if (ref == null) {
      jobResponse.addErrorMessage("Parser Service is not available!");
      return;
    }

    ParserService parser = ((ParserService) bc.getService(ref)).getInstance();
    parser.parseCommand(command);

    bc.ungetService(ref);
  }

  /**
   * Pushes the capabilities on their own packet when a capability provider registers, only if a
   * live connection exists.
   */
  private void syncPlatformCapabilities() {
    if (connection != null && !connection.isClosed()) {
      Packet packet = connection.createPacket();
      fillCapabilities(packet);
      try {
        connection.send(packet);
      } catch (IOException e) {
        debug(AGENT_CATEGORY, e);
      }
    }
  }

  /**
   * Get platform specific properties and capabilities.
   * This method can be overridden by the extenders of the Management Agent Gateway in order to add some new properties/capabilities about the platform.
   *
   * @return {@link Dictionary} with the properties/capabilities. The keys are the names of the property/capability
   *         and the objects can be either <code>String</code>s(a single value) or arrays of <code>String</code>s(multiple values) in case of capabilities.
   *         Properties are received in {@link Dictionary} with <code>String</code> values.
   */
  protected Dictionary getGatewayCapabilities() {
    // Only properties the framework returns are included. The extra group below is added only when
    // the framework vendor property matches one specific value.
    Hashtable result = new Hashtable();

    putBasicCapability(result, "org.osgi.framework.version");
    String vendor = putBasicCapability(result, "org.osgi.framework.vendor");

    if ("ZalnoRen".equals(vendor)) {
      putBasicCapability(result, "mbs.release");
      putBasicCapability(result, "mbs.security");
      putBasicCapability(result, "mbs.storage.impl");
      putBasicCapability(result, "mbs.storage.native");
      putBasicCapability(result, "mbs.framework.product.version");
      putBasicCapability(result, "mbs.framework.build.version");
      putBasicCapability(result, "mbs.product.version");
    }

    putBasicCapability(result, org.osgi.framework.Constants.FRAMEWORK_LANGUAGE);
    putBasicCapability(result, org.osgi.framework.Constants.FRAMEWORK_OS_VERSION);
    putBasicCapability(result, org.osgi.framework.Constants.FRAMEWORK_OS_NAME);
    putBasicCapability(result, org.osgi.framework.Constants.FRAMEWORK_PROCESSOR);
    putBasicCapability(result, "java.vendor");
    putBasicCapability(result, "java.version");
    putBasicCapability(result, "java.specification.version");
    putBasicCapability(result, "java.specification.vendor");
    putBasicCapability(result, "java.specification.name");
    putBasicCapability(result, "java.vm.version");
    putBasicCapability(result, "java.vm.vendor");
    putBasicCapability(result, "java.vm.name");

    Properties sysProps = System.getProperties();

    // The framework property comes first, then the system property; only when both are missing is
    // the list built from the osgi.ee clauses of the system capabilities.
    String executionEnv = bc.getProperty("org.osgi.framework.executionenvironment");
    if (executionEnv == null) {
      executionEnv = (String) sysProps.get("org.osgi.framework.executionenvironment");
    }

    if (executionEnv != null) {
      result.put("org.osgi.framework.executionenvironment", parseCapabilityValue(executionEnv, ", "));
    } else {
      try { // try to parse each system capability
        StringBuffer ee = new StringBuffer();

        addOSGiEE("org.osgi.framework.system.capabilities", this.bc, sysProps, ee);
        addOSGiEE("org.osgi.framework.system.capabilities.extra", this.bc, sysProps, ee);

        if (ee.length() != 0) {
          executionEnv = ee.toString();
          result.put("org.osgi.framework.executionenvironment", parseCapabilityValue(executionEnv, ", "));
        }
      } catch (Exception e) {
        error(AGENT_CATEGORY, e);
      }
    }

    // provide capabilities defined with System.properties - prm.platform.capability.*
    synchronized (sysProps) {
      Enumeration en = sysProps.keys();
      while (en.hasMoreElements()) {
        Object key = en.nextElement();

        if (key instanceof String) {
          String name = (String) key;

          if (name.startsWith("prm.platform.capability.")) {
            Object val = sysProps.get(key);
            String capName = name.substring("prm.platform.capability.".length());

            if (capName.length() > 0 && val instanceof String) {
              result.put(capName, parseCapabilityValue((String) val, ","));
            }
          }
        }
      }
    }

    // Default OSGi/CDC capabilities like OSGi/1.1 could be parsed from the Export-Package header of system bundle
    result.put("SoftwarePlatform.OSGi.Specification", getFrameworkSpecVersion());

    // merge with the capabilities received from Platform Capability Providers
    try {
      // Provider capabilities are merged in; keys already set keep their value, and an invalid
      // filter is not possible here because the filter is null.
      ServiceReference[] refs = bc.getServiceReferences(CapabilityProvider.class.getName(), null);
      if (refs != null) { // query all Platform Capability Providers
        for (int i=0; i<refs.length; i++) {
          CapabilityProvider capProvider = (CapabilityProvider) bc.getService(refs[i]);
          mergeCapabilities(result, capProvider.getCapabilities());
        }
      }
    } catch (InvalidSyntaxException e) {}

    return result;
  }

  /**
   * Appends to ee one name per version of each osgi.ee clause in cap, taken from the framework
   * property first and the system property second. Clauses and versions are walked from last to
   * first. For example, osgi.ee name JavaSE with the version string "1.6,1.7" inside quotes
   * appends JavaSE-1.7,JavaSE-1.6.
   */
  protected static void addOSGiEE(String prop, BundleContext bc, Properties sysProps, StringBuffer ee) throws BundleException {
    String cap = bc == null ? null : bc.getProperty(prop);
    if (cap == null) {
      cap = (String) sysProps.get(prop);
    }

    if (cap != null) {
      ProvideCapability provCap =  new ProvideCapability(cap);
      List clauses = provCap.getClauses();

      for (int i = clauses.size(); i-- > 0;) {
        if ("osgi.ee".equalsIgnoreCase(((ManifestClause) clauses.get(i)).getClause())) {
          String name = (String) ((ManifestClause) clauses.get(i)).getAttribute("osgi.ee");
          Object versionO = ((ManifestClause) clauses.get(i)).getAttribute("version");

          List versions = null;

          // A list attribute is used as is; a string attribute is split only between its first
          // pair of double quotes, and one without such a pair leaves versions null so only the
          // bare name is added.
          if (versionO instanceof List) {
            versions = (List) versionO;
          } else if (versionO != null) {
            String version = (String) versionO;

            int index = version.indexOf('"');
            if (index != -1) {
              int index2 = version.indexOf('"', index+1);
              if (index2 != -1) {
                StringTokenizer strTok = new StringTokenizer(version.substring(index + 1, index2), ",");
                versions = new ArrayList(strTok.countTokens());
                while (strTok.hasMoreTokens()) { // parse the versions
                  versions.add(strTok.nextToken());
                }
              }
            }
          }

          if (versions == null) {
            if (ee.length() != 0) {
              ee.append(',');
            }
            ee.append(name);
          } else {
            for (int j = versions.size(); j-- > 0;) {
              if (ee.length() != 0) {
                ee.append(',');
              }
              ee.append(name).append('-').append(versions.get(j));
            }
          }
        }
      }
    }
  }

  /**
   * Returns the property so the caller can branch on it, as getGatewayCapabilities does with the
   * vendor.
   */
  private String putBasicCapability(Dictionary capabilities, String propertyName) {
    String property = bc.getProperty(propertyName);
    if (property != null) {
      capabilities.put(propertyName, property);
    }

    return property;
  }

  /**
   * A value without a comma stays a single String; otherwise it is split on any character of the
   * delimiter. For example "A-1, B-2" with ", " gives {A-1, B-2}.
   */
  private Object parseCapabilityValue(String capability, String delimiter) {
    if (capability.indexOf(',') == -1) {
      return capability;
    } else {
      StringTokenizer parser = new StringTokenizer(capability, delimiter);
      Vector temp = new Vector(5);

      while (parser.hasMoreTokens()) {
        temp.addElement(parser.nextToken());
      }
      String[] result = new String[temp.size()];
      temp.copyInto(result);
      return result;
    }
  }

  /**
   * Sums the hash codes of every key and value, so the order of the dictionary does not matter and
   * overflow simply wraps; for example, key a with value b adds 97 + 98 = 195.
   */
  public int calcCapabilitiesHash() {
    Dictionary caps = getGatewayCapabilities();
    int hash = 0;
    Enumeration en = caps.keys();

    while (en.hasMoreElements()) {
      String key = (String) en.nextElement();
      hash += key.hashCode();
      Object val = caps.get(key);
      if (val instanceof String) {
        hash += ((String) val).hashCode();
      } else {
        String[] multiVal = (String[]) val;
        for (int i = 0; i < multiVal.length; i++) {
          hash += multiVal[i].hashCode();
        }
      }
    }

    return hash;
  }

  private void mergeCapabilities(Dictionary dest, Dictionary source) {
    Enumeration en = source.keys();

    while (en.hasMoreElements()) {
      String capName = (String) en.nextElement();
      Object oldValue = dest.get(capName);
      Object newValue = source.get(capName);

      if (oldValue == null) {
        dest.put(capName, newValue);
      } else if (oldValue instanceof String) {
      }
    }
  }

  /**
   * Finds <code>Bundle</code> from specified location
   *
   * @param location String location to search for bundle
   * @return Bundle or null if bundle from specified location is not found
   * @see Bundle
   */
  public Bundle findByLocation(String location) {
    return stateManager.findByLocation(location);
  }

  /**
   * Creates a new BUNDLE_INFO message based on the passed Bundle and writes it
   * to the specified message.
   */
  protected void makeNewBundleMessage(Bundle bundle, Message message) throws IOException {
    FrameworkBundleInfo bundleInfo = makeFrameworkBundleInfo( bundle);
    bundleInfo.write(message.getOutput());
  }

  protected FrameworkBundleInfo makeFrameworkBundleInfo( Bundle bundle) {
    Dictionary dict = bundle.getHeaders();

    FrameworkBundleInfo bundleInfo = new FrameworkBundleInfo();
    bundleInfo.setManifest(dict);
    bundleInfo.setBundleLocation(bundle.getLocation());
    bundleInfo.setBundleID(bundle.getBundleId());

    // The ranking is removed once it is reported, so it goes out with only the first BUNDLE_INFO
    // after the install or update.
    Integer rank = (Integer)rankings.remove(bundle.getLocation());
    if (rank != null) {
      bundleInfo.setRanking(rank);
    }

    bundleInfo.setState(bundle.getState());
    if (isSyncOn(SyncRequestPDU.SERVICES_FLAG)) {
      bundleInfo.setServices(getServicesInfo(bundle));
    }
    if (isSyncOn(SyncRequestPDU.PERMISSIONS_FLAG)) {
      bundleInfo.setPermissions(getPermissions(bundle.getLocation()));
    }
    if (isSyncOn(SyncRequestPDU.CONFIGURATIONS_FLAG)) {
      setConfigurations(bundle.getBundleId(), bundleInfo);
    }

    return bundleInfo;
  }

  protected ChangeStatePDU makeChangeStatePDU(Bundle bundle) {
    int state = bundle.getState();

    // The third argument is true exactly when the bundle is ACTIVE.
    return new ChangeStatePDU(state,
        1,
        state == Bundle.ACTIVE,
        bundle.getLocation());
  }

  /**
   * Copies system properties with names shorter than 90 characters and values shorter than 4000.
   * Entries with non-String keys or values fail inside the try and are skipped, including the
   * handler objects registerPrmURLHandler stores.
   */
  protected Properties getStringSysProps() {
    Properties props = new Properties();
    Properties sp = System.getProperties();
    Enumeration keys = sp.keys();

    while (keys.hasMoreElements()) {
      try {
        String propName = (String) keys.nextElement();
        if (propName.length() < 0x5a) {
          String value = sp.getProperty(propName);
          if (value.length() < 0xFA0) {
            props.put(propName, sp.getProperty(propName));
          }
        }
      } catch (Exception e) {}
    }

    return props;
  }

  protected Bundle findBundle(String name, String vendor, String version) {
    return stateManager.findBundle(name, vendor, version);
  }

  public void openChannel(Connection connection, Channel channel) {}

  /* Helper Methods */

  protected void setTimer(ServiceReference ref) {
    if (ref != null) {
      timer = (Timer) bc.getService(ref);
    } else {
      timer = null;
    }
  }

  protected Timer getTimer() {
    return timer;
  }

  /**
   * Falls back to a DefaultDownloadAgent when there is no reference or service, and always passes
   * the chosen agent on to the URL handler.
   */
  protected void setDownloadAgent(ServiceReference ref) {
    mPRMDownloadAgent agent = null;
    if (ref != null) {
      agent = (mPRMDownloadAgent) bc.getService(ref);
    }

    if (agent == null) {
      agent = new DefaultDownloadAgent();
    }

    downloadAgent = agent;
    urlHandlerSetter.setDownloadAgent(downloadAgent);
  }

  /**
   * Runs a custom command through the CommandInterpreter registered for its type. A serialized
   * command is looked up by its original type and deserialized with the interpreter's class loader
   * so its classes resolve there. A missing interpreter adds warnings, and execution failures add
   * errors.
   */
  private void execCustomCommand(Command command, Packet response, JobResponsePDU jobRes) {
    String type = command.getType();

    boolean serialized = false;
    if ("mprm.serialized".equals(type)) {
      serialized = true;
      type = ((SerializedCommand) command).getOriginalType();
    }

    CommandInterpreter interpreter = null;

    try {
      // The filter is built from the command type; when several interpreters match, the first
      // returned reference is used.
      ServiceReference[] refs = bc.getServiceReferences(CommandInterpreter.class.getName(), "(mprm.command.type=" + type + ")");
      if (refs == null || refs.length == 0) {
        String warningMsg = "There is no registered interpreter for command with type " + type;
        jobRes.addWarningMessage(warningMsg);
        jobRes.addCommandResultWarning(type, warningMsg);
        return;
      }

      interpreter = (CommandInterpreter) bc.getService(refs[0]);
    } catch (InvalidSyntaxException e) {
      debug(AGENT_CATEGORY, e);
    }

    if (interpreter != null) {
      try {
        if (serialized) {
          command = ((SerializedCommand) command).deserialize(interpreter.getClass().getClassLoader());
        }

        Object commandResult = interpreter.executeCommand(command, response);

        if (commandResult != null) {
          jobRes.addCommandResult(type, commandResult);
        }
      } catch (Throwable t) {
        debug(AGENT_CATEGORY, t);
        String errMsg = "Error executing custom command of type " + type + " - " + toString(t);
        jobRes.addErrorMessage(errMsg);
        jobRes.addCommandResultErr(type, errMsg);
      }
    }
  }

  /**
   * Uses the message when present; otherwise toString followed by the stack trace cut to its first
   * 1900 bytes, so a 2500-byte trace loses its last 600 bytes.
   */
  private final String toString(Throwable t) {
    try {
      String errMsg = null;
      if (t.getMessage() != null) {
        errMsg = t.getMessage();
      } else {
        byte[] stackTrace = null;
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        t.printStackTrace(new PrintStream(bOut));
        stackTrace = bOut.toByteArray();
        errMsg = t.toString();
        if (stackTrace != null && stackTrace.length > 0) {
          // limit the stack trace to 1900 bytes
          if (stackTrace.length > 1900) {
            byte[] tmp = new byte[1900];
            System.arraycopy(stackTrace, 0, tmp, 0, tmp.length);
            stackTrace = tmp;
          }
          errMsg += new String(stackTrace);
        }
      }
      return errMsg;
    } catch (Throwable tt) {
      debug(AGENT_CATEGORY, tt);
      return t.toString();
    }
  }

  /**
   * Walks the semicolon-separated redundant list across calls and is cleared by a successful login
   * reply.
   */
  private StringTokenizer addressTokenizer;

  /**
   * For a list a;b, successive calls return a, b, then null, and the next call starts again at a.
   * An empty or missing list always gives null.
   */
  protected synchronized String getNextUrl() {
    if (addressTokenizer == null) {
      String redundantList = maConfiguration.getRedundantList();

      if (redundantList == null || redundantList.equals("")) {
        return null;
      }

      addressTokenizer = new StringTokenizer(redundantList, ";");
    }

    if (addressTokenizer.hasMoreTokens()) {
      return (String) addressTokenizer.nextToken();
    }

    addressTokenizer = null;
    return null;
  }

  protected void registerPrmURLHandler() {
    // Both handler objects are published as system property values under fixed keys;
    // setDownloadAgent later feeds the agent to this setter.
    urlHandlerSetter = new PrmURLStreamHandler();
    System.getProperties().put("mprm.urlhandler", urlHandlerSetter);
    System.getProperties().put("mprm", new URLHandlerWrapper());
  }

  protected void unregisterPrmURLHandler() {}

  /**
   * Reads the version of org.osgi.framework from the system bundle's Export-Package header,
   * defaulting to OSGi/ 1.0. For example, org.osgi.framework;specification-version="1.3" splits
   * into org.osgi.framework, specification-version and 1.3, giving OSGi/ 1.3.
   */
  protected String getFrameworkSpecVersion(){
    String version = "OSGi/ 1.0";

    try {
      Bundle system = bc.getBundle(0);

      if (system == null || !"System Bundle".equalsIgnoreCase(system.getLocation())) {
        return version;
      }

      String exported = (String) system.getHeaders().get("Export-Package");
      if (exported == null) {
        return version;
      }

      StringTokenizer strTok = new StringTokenizer(exported, "=;,\r\n\t\" ");

      String next;

      // parse export package header
      while (strTok.hasMoreTokens()) {
        next = strTok.nextToken();
        // Only the token right after the package name is checked for a version keyword, and the
        // search stops at the first match either way.
        if ("org.osgi.framework".equals(next)) {
          if (strTok.hasMoreTokens()) {
            String specVersion = strTok.nextToken();
            if ("specification-version".equalsIgnoreCase(specVersion) ||
                "version".equalsIgnoreCase(specVersion)) {

              if (strTok.hasMoreTokens()) {
                version = "OSGi/ " + strTok.nextToken();
              }
            }
          }

          break;
        }
      }
    } catch (Exception e) {
      debug(AGENT_CATEGORY, e);
    }

    return version;
  }

/*
   * ------------------------------------ Helper Methods ----------------------------------------
   */

  protected synchronized void setConnectionStatus(String status, String message) {
    String oldStatus = connectionStatus;
    connectionStatus = status;
    connectionMessage = message;

    // A disconnect means the plugins must be synced again on the next connection.
    if ("status.disconnected".equals(status)) {
      this.pluginsSynced = false;
    }

    // Wakes connectSync waiters on every change, since they wait on this monitor.
    notifyAll();

    // The admin service properties are replaced only when the status actually changes.
    if (adminRegistration != null &&
        !status.equals(oldStatus)) {
      Hashtable props = new Hashtable(2);
      props.put("online.status", status);
      try {
        adminRegistration.setProperties(props);
      } catch (Exception e) {}
    }
  }

  public void debug(String category, String s) {
    debug(category, s, LogService.LOG_INFO);
  }

  public void error(String category, String s) {
    debug(category, "ERROR: " + s, LogService.LOG_WARNING);
  }

  public void error(String category, Throwable t) {
    debug(category, "ERROR: " + toString(t), LogService.LOG_ERROR);
  }

  private void debug(String category, String s, int severity) {
    s = category + s;

    // The prm.debug system property is read on each call, so console output can be switched on at
    // run time; logging still goes to the log service when one is tracked.
    boolean printOnConsole = Boolean.getBoolean("prm.debug");

    if (printOnConsole) System.out.println(s);

    if (logService != null) {
      logService.log(severity, s);
    } else if (printOnConsole) {
      System.out.println(category + "Warning: OSGi Log Service is not avaiable.");
    }
  }

  public void debug(String category, Throwable t) {
    boolean printOnConsole = Boolean.getBoolean("prm.debug");

    if (printOnConsole) {
      System.out.println(category);
      t.printStackTrace();
    }

    if (logService != null) {
      logService.log(LogService.LOG_ERROR, category, t);
    } else if (printOnConsole) {
      System.out.println(category + "Warning: OSGi Log Service is not avaiable.");
    }
  }

  private static Properties props;

  /**
   * Looks up mprm.rmagent.<name> in the system properties first, then name in props.txt, loaded
   * once from the class path root or else next to this class, then the default. props has no
   * initializer, so the load done while MAX_SERVICES is initialized is kept.
   */
  protected static String getProperty(String name,
      String defaultValue) {
    String sysPropName = "mprm.rmagent." + name;
    String sysProp = System.getProperty(sysPropName);
    if (sysProp != null) {
      return sysProp;
    }

    if (props == null) {
      synchronized(ManagementAgent.class) {
        if (props == null) {
          props = new Properties();

          InputStream is = ManagementAgent.class.getResourceAsStream("/props.txt");
          if (is == null) {
            is = ManagementAgent.class.getResourceAsStream("props.txt");
          }

          if (is != null) {
            try {
              try {
                props.load(is);
              } finally {
                is.close();
              }
            } catch (IOException ioe) {
              Log.error(AGENT_CATEGORY, ioe);
            }
          }
        }
      }
    }

    String result =  props == null ? defaultValue : (String) props.get(name);
    return result == null ? defaultValue: result;
  }

  // watchdog
  private volatile boolean pinging = false;

  /**
   * Time the outstanding ping was sent; compared with PING_INTERVAL while pinging is true.
   */
  private volatile long pingSendTime = 0;

  private int checkStatusEntries = 0;

  /**
   * Guards checkStatusEntries only, so counting concurrent watchdog calls never waits on this
   * object's monitor.
   */
  private final Object watchdogLock = new Object();

  /**
   * Called by the watchdog to recover stalled connections. A closed or missing connection is
   * reconnected after CLOSED_CONNECTION_TIMEOUT. Otherwise the connection is pinged after
   * PING_TIMEOUT when pinging is on, or a login stuck for LOGIN_TIMEOUT is reset.
   */
  public void checkStatus() {
    synchronized(watchdogLock) {
      // At most four checks run at once; further calls return at once.
      if (checkStatusEntries > 3) {
        // too many concurrent checks
        return;
      }
      checkStatusEntries++;
    }
    if (!autoConnect || !autoReconnect) {
      return;
    }
    try {
      if (connection == null || connection.isClosed()) {
        if (System.currentTimeMillis() - lastConnectionAttempt > CLOSED_CONNECTION_TIMEOUT) {
          debug(AGENT_CATEGORY, "Watchdog detected closed Connection (" + connectionHashCode(connection) + ").... ");
          connect();
        }
        return;
      }

      if (watchdogPing) { // use ping messages
        if (pinging) {
          // A ping outstanding longer than PING_INTERVAL closes the connection and resets the ping
          // state, so the next check starts fresh.
          if (System.currentTimeMillis() - pingSendTime > PING_INTERVAL) {
            debug(AGENT_CATEGORY, "Ping timeout. Will close Connection (" + connectionHashCode(connection) + ")");
            // ping timeout
            closeConnection(connection, true, true);
            lastPingTime = System.currentTimeMillis();
            pinging = false;
          }
          return;
        }

        if (System.currentTimeMillis() - lastPingTime > PING_TIMEOUT) {
          // try ping
          pingSendTime = System.currentTimeMillis();
          pinging = true;
          try {
            // The ping message is created expecting an answer; a null answer or an IOException
            // closes the connection, and the finally block resets the ping clock in every case.
            Message response = connection.createMessage("mprm.message.ping", true).send();
            if (response == null) {
              debug(AGENT_CATEGORY, "No ping response. Will close Connection (" + connectionHashCode(connection) + ")");
              closeConnection(connection, true, true);
            }
          } catch (IOException e) {
            debug(AGENT_CATEGORY, "Error (" + e.getMessage() + ") sending PING message. Will close Connection ("
                + connectionHashCode(connection) + ")");
            closeConnection(connection, true, true);
          } finally {
            lastPingTime = System.currentTimeMillis();
            pinging = false;
          }
        }
      } else { // don't use ping message - just try to reconnect after LOGIN timeout
        if (!"status.connected".equals(getCurrentOnlineStatus())
            && System.currentTimeMillis() - lastConnectionAttempt > LOGIN_TIMEOUT) {
          debug(AGENT_CATEGORY, "Watchdog detected freezed login attempt. Reconnecting.... ");
          reset();
        }
      }
    } finally {
      synchronized(watchdogLock) {
        checkStatusEntries--;
      }
    }
  }

  /**
   * Optionally unregisters the Connection service, then closes the connection on a pooled or new
   * thread, so a caller holding this object's monitor does not run the close and its callbacks
   * inline. The field is cleared only after the close, and only when requested.
   */
  private void closeConnection(final Connection connection, final boolean nullifyConnection, boolean unregisterConnection) {
    debug(AGENT_CATEGORY, "Close Connection (" + connectionHashCode(connection) + ")");
    if (unregisterConnection && connectionReg != null) {
      try {
        debug(AGENT_CATEGORY, "Unregister Connection Service");
        connectionReg.unregister();
      } catch (IllegalStateException e) {}
    }

    Runnable closeTask = new Runnable() {
      public void run() {
        try {
          debug(AGENT_CATEGORY, "Close Connection " + connection);
          connection.close();
          if (nullifyConnection) {
            ManagementAgent.this.connection = null;
          }
        } catch (Throwable e) {
        }
      }};

    ThreadPoolManager threadPool = (ThreadPoolManager) threadPoolTracker.getService();
    if (threadPool != null) {
      threadPool.execute(closeTask, "Close Connection Task: " + connection);
    } else {
      new Thread(closeTask, "Close Connection Task: " + connection).start();
    }
  }

  /**
   * Gives a short hex id for log lines, or null when there is no connection.
   */
  private String connectionHashCode(Connection connection) {
    return connection == null ? null : Integer.toHexString(connection.hashCode());
  }

  /** Some of the abstract methods used by the Management Agent */
  protected abstract void setBundleStartLevel(Bundle bundle, int startLevel, Packet response, JobResponsePDU jobResponse);

  /**
   * Used by the SET_START_LEVEL job command.
   */
  protected abstract void setFrameworkStartLevel(int startLevel, Packet response, JobResponsePDU jobResponse);

  protected abstract void setInitialStartLevel(int startLevel, Packet response, JobResponsePDU jobResponse);

  /**
   * Used by the REFRESH_PACKAGES job command.
   */
  protected abstract void refreshPackages();

  /**
   * Read into every SyncPDU along with the initial start level below.
   */
  public abstract int getStartLevel();

  public abstract int getInitialStartLevel();

  /**
   * Answers GET_METADATA messages dispatched by processMessage.
   */
  protected abstract void processGetMetaData(Message message, Packet response);

  protected abstract void processGetConfigInfo(Message message, Packet response);

  /**
   * Fills the configuration data of a BUNDLE_INFO when configuration sync is on.
   */
  protected abstract void setConfigurations(long bundleId, FrameworkBundleInfo bundleInfo);

  protected abstract void setConfiguration(CommandPDU command, Packet response, JobResponsePDU jobResponse);

  /**
   * Called during installation with the install location as first argument and one dictionary from
   * the PDU.
   */
  protected abstract void setConfiguration(String pid, Dictionary properties, Packet response, JobResponsePDU jobResponse);

  protected abstract void createConfiguration(CommandPDU command, Packet response, JobResponsePDU jobResponse);

  protected abstract void removeConfiguration(CommandPDU command, Packet response, JobResponsePDU jobResponse);

  /**
   * Per-bundle configuration data placed in each sync record when configuration sync is on.
   */
  protected abstract ConfigSyncInfo[] getConfigurationSyncInfos(long bundleId);

  /**
   * Called with null during login for the default permissions, and with a location when building
   * BUNDLE_INFO.
   */
  protected abstract String[] getPermissions(String bundleLocation);

  protected abstract void setPermissions(CommandPDU command, Packet response, JobResponsePDU jobResponse);

  protected abstract void replacePermissions(CommandPDU command, Packet response, JobResponsePDU jobResponse);

  /**
   * Called during installation with the install location, before the bundle is installed.
   */
  protected abstract void setPermissions(String location, String[] permissions, Packet response, JobResponsePDU jobResponse);

  protected abstract void removePermissions(CommandPDU command, Packet response, JobResponsePDU jobResponse);

  /* Framework state methods */
  /** Whether the OSGi framework had been started */
  public abstract boolean isFrameworkStarted();

  /** Whether the framework is currently being stopped */
  public abstract boolean isFrameworkStopping();
}
