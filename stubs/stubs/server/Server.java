/*
 * Stand-in for the remote management server, which cannot be had: it accepts gateways on this
 * machine, logs them in, syncs them, serves bundle jars from a folder and prints every message it
 * receives. Typed commands (see help) send requests and jobs. Tests use it in-process through
 * send and next.
 *
 *   java -cp <agent jar>:<stubs jar> [-Dprm.redundant.list=...] stubs.server.Server <port> [<bundle folder>]
 */
package stubs.server;

import com.zalnoren.mprm.data.gwprot.BundleSyncInfo;
import com.zalnoren.mprm.data.gwprot.ChangeStatePDU;
import com.zalnoren.mprm.data.gwprot.CommandResult;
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
import com.zalnoren.mprm.data.gwprot.SysPropPDU;
import com.zalnoren.mprm.net.message.Channel;
import com.zalnoren.mprm.net.message.CloseListener;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;
import com.zalnoren.mprm.net.message.Packet;
import com.zalnoren.mprm.util.externalizable.DictionaryStreamer;
import com.zalnoren.mprm.util.externalizable.StringStreamer;
import com.zalnoren.util.io.ExternalizableDictionary;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.transport.SocketConnection;

public class Server implements MessageHandler, CloseListener {
	/** Writes a message's payload. */
	public interface Body {
		void write(DataOutputStream out) throws IOException;
	}

	private static final AtomicInteger gatewayIds = new AtomicInteger();

	private final ServerSocket serverSocket;
	private final File bundles;
	private final List<Message> received = new ArrayList<Message>();
	private volatile SocketConnection connection;
	/** Whether the gateway's named pings are answered. */
	public volatile boolean answerPings = true;

	public Server(int port, File bundles) throws IOException {
		this.bundles = bundles;
		serverSocket = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				accept();
			}
		}, "Server stand-in " + getPort());
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public Connection getConnection() {
		return connection;
	}

	private void accept() {
		try {
			while (true) {
				Socket socket = serverSocket.accept();
				connection = new SocketConnection(socket, this);
				System.out.println("connection from " + socket.getRemoteSocketAddress());
			}
		} catch (IOException e) {
			// closed
		}
	}

	public void close() throws IOException {
		serverSocket.close();
		if (connection != null)
			connection.close(1);
	}

	/** Sends one message to the gateway. */
	public void send(int typeCode, Body body) throws IOException {
		Packet packet = connection.createPacket();
		Message message = packet.beginMessage(typeCode);
		if (body != null)
			body.write(message.getOutput());
		connection.send(packet);
	}

	/** Takes the next received message of the type, waiting up to the timeout; null if none came. */
	public synchronized Message next(int typeCode, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			for (Message message : received)
				if (message.getTypeCode() == typeCode) {
					received.remove(message);
					return message;
				}
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return null;
			wait(left);
		}
	}

	public void processMessage(Connection conn, Message message, Packet response) {
		try {
			System.out.println("<- " + describe(message));
			switch (message.getTypeCode()) {
			case PDU.LOGIN_PDU:
				LoginPDU login = new LoginPDU();
				login.read(message.getInput());
				LoginReplyPDU reply = new LoginReplyPDU();
				reply.setUniqueName(login.gatewayId != null ? login.gatewayId : "gateway-" + gatewayIds.incrementAndGet());
				reply.reservedMSs = System.getProperty("prm.redundant.list", "");
				reply.setNeedGatewayInfo(true);
				reply.write(response.beginMessage(PDU.LOGIN_REPLY_PDU).getOutput());
				response.beginMessage(PDU.LOGIN_FINISHED);
				break;
			case PDU.LOGIN_FINISHED:
				response.beginMessage(PDU.SYNC_REQUEST_PDU).getOutput().writeInt(63);
				break;
			case PDU.SYNC_PDU:
				SyncPDU sync = new SyncPDU();
				sync.read(message.getInput());
				SyncReplyPDU syncReply = new SyncReplyPDU();
				for (Object rec : sync.getBundleRecs())
					syncReply.add(((BundleSyncInfo) rec).bundleID);
				syncReply.write(response.beginMessage(PDU.SYNC_REPLY_PDU).getOutput());
				break;
			case PDU.DOWNLOAD_BUNDLE_REQUEST:
				String location = message.getInput().readUTF();
				File jar = new File(bundles, location.substring(location.indexOf(':') + 1).replaceFirst("^/+", ""));
				if (jar.isFile())
					response.beginMessage(PDU.BUNDLE_JAR_FILE).getOutput().write(Files.readAllBytes(jar.toPath()));
				else
					response.beginMessage(PDU.ERROR_MESSAGE).setData("No bundle " + jar.getName() + " on the server");
				break;
			case 0: // a named message: the gateway's ping
				if (answerPings)
					response.beginMessage(0);
				break;
			}
		} catch (Exception e) {
			System.out.println("bad message " + message.getTypeCode() + ": " + e);
		}
		synchronized (this) {
			received.add(message);
			notifyAll();
		}
	}

	public void openChannel(Connection conn, Channel channel) {
	}

	public void connectionClosed(Connection conn, int reason) {
		System.out.println("connection closed, reason " + reason);
	}

	/** One line: the type name and the fields of the message. */
	static String describe(Message message) throws Exception {
		int type = message.getTypeCode();
		DataInputStream in = message.getInput();
		String text = typeName(type);
		switch (type) {
		case PDU.LOGIN_PDU:
			LoginPDU login = new LoginPDU();
			login.read(in);
			text += " gatewayId=" + login.gatewayId + " group=" + login.groupPath + " owner=" + login.ownerUserName;
			if (login.userData == null)
				return text + " userData=null";
			DataInputStream user = new DataInputStream(new ByteArrayInputStream(login.userData));
			return text + " user=" + user.readUTF() + " password=" + user.readUTF();
		case PDU.SYNC_PDU:
			SyncPDU sync = new SyncPDU();
			sync.read(in);
			text += " startLevel=" + sync.startLevel + " initialStartLevel=" + sync.initialStartLevel + " sysPropsHash="
					+ sync.sysPropsHash + " capabilitiesHash=" + sync.capabilitiesHash;
			for (Object o : sync.getBundleRecs()) {
				BundleSyncInfo rec = (BundleSyncInfo) o;
				text += " [" + rec.bundleID + " " + rec.location + " " + rec.version + " state=" + rec.state + " level="
						+ rec.startLevel + " servicesHash=" + rec.serviceHash + "]";
			}
			return text;
		case PDU.BUNDLE_INFO:
			FrameworkBundleInfo info = new FrameworkBundleInfo();
			info.read(in);
			return text + " location=" + info.getBundleLocation() + " id=" + info.getBundleID() + " state="
					+ info.getState() + " level=" + info.getStartLevel();
		case PDU.REGISTRATION_INFO:
			return text + " " + DictionaryStreamer.readDictionary(in);
		case PDU.SYSTEM_PROPERTIES:
		case PDU.CAPABILITIES:
			Dictionary dict = DictionaryStreamer.readDictionary(in);
			for (Enumeration keys = dict.keys(); keys.hasMoreElements();) {
				Object key = keys.nextElement();
				text += "\n  " + key + "=" + value(dict.get(key));
			}
			return text;
		case PDU.SYS_PROP_PDU:
			SysPropPDU prop = new SysPropPDU();
			prop.read(in);
			return text + " " + prop.getName() + "=" + prop.getValue();
		case PDU.SERVICE_INFO:
			ServicesInfo services = new ServicesInfo();
			services.read(in);
			text += " location=" + services.bundleLocation;
			for (Dictionary service : services.services)
				text += " " + value(service.get("objectClass"));
			return text;
		case PDU.CHANGE_STATE_PDU:
			ChangeStatePDU change = new ChangeStatePDU();
			change.read(in);
			return text + " location=" + change.getBundleLocation() + " state=" + change.getNewState() + " level="
					+ change.getStartLevel();
		case PDU.CONFIG_INFO:
			String location = StringStreamer.readString(in);
			ExternalizableDictionary config = new ExternalizableDictionary();
			config.readObject(in);
			return text + " location=" + location + " " + config;
		case PDU.DELETE_CONFIG:
			return text + " location=" + in.readUTF() + " pid=" + in.readUTF();
		case PDU.METADATA:
			return text + " pid=" + in.readUTF() + " location=" + in.readUTF() + " factory=" + in.readBoolean()
					+ " definition=" + in.available() + " bytes";
		case PDU.PERMISSIONS_PDU:
			PermissionsPDU permissions = new PermissionsPDU();
			permissions.read(in);
			return text + " location=" + permissions.getBundleLocation() + " " + value(permissions.getPermissions());
		case PDU.START_LEVEL:
		case PDU.INITIAL_START_LEVEL:
			return text + " " + in.readInt();
		case PDU.JOB_RESPONSE_PDU:
			JobResponsePDU job = new JobResponsePDU();
			job.read(in);
			text += " " + job.getJobUID() + (job.isError() ? " error" : job.isWarning() ? " warning" : " success")
					+ (job.isOfflineInterpretation() ? " offline" : "") + " commandIds=" + value(job.getCommandIds());
			for (Object o : job.getCommandResults()) {
				CommandResult result = (CommandResult) o;
				text += " result[type=" + result.getCommandType() + " mode=" + result.getMode() + " value="
						+ value(result.getPrimitiveResult()) + "]";
			}
			return text + (job.getMessages().length() > 0 ? "\n  " + job.getMessages().replace("\n", "\n  ") : "");
		case PDU.ERROR_MESSAGE:
			return text + " " + message.getDataAsString();
		case 0:
			return message.getType();
		}
		return text + " (" + in.available() + " bytes)";
	}

	static String value(Object value) {
		if (value instanceof Object[])
			return Arrays.toString((Object[]) value);
		return String.valueOf(value);
	}

	static String typeName(int type) {
		for (Field field : PDU.class.getFields())
			try {
				if (field.getType() == int.class && field.getInt(null) == type)
					return field.getName();
			} catch (IllegalAccessException e) {
				// public constants only
			}
		return "TYPE_" + type;
	}

	/** Runs one typed command line; returns false on quit. */
	public boolean command(String line) throws Exception {
		String[] words = line.trim().split("\\s+");
		switch (words[0]) {
		case "":
			break;
		case "help":
			System.out.println("requests: sysprops | caps | sync [options] | services <location> | ping\n"
					+ "jobs (join several with ' ; '): install <url> [<location>] [nostart] | uninstall|start|stop <location>...\n"
					+ "  | update <location> [<update location>] | bundlelevel <location> <level> | setprop <name> [<value>]\n"
					+ "  | remprop <name> | fwlevel <level> | initlevel <level> | refresh | jobsync <options>\n"
					+ "  | config set|create <location> <pid> k=v... | config remove <location> <pid> [<name>...]\n"
					+ "  | perm set|remove|replace [<location>...] -- <permission>... | console <command line>\n"
					+ "  | custom <type> <class> [<text>]; install also takes [config k=v...]... [perm <permission>...]\n"
					+ "configinfo <location> <pid> | metadata <pid> <location>\n"
					+ "defer <job> (a job that waits for the gateway user) | jobresponse <job uid>\n"
					+ "redirect <url> | unregister | lone-install <url> [<location>] | close [reason] | help | quit");
			break;
		case "quit":
			close();
			return false;
		case "close":
			connection.close(words.length > 1 ? Integer.parseInt(words[1]) : 1);
			break;
		case "ping":
			send(PDU.PING_CONNECTION, null);
			break;
		case "sysprops":
			send(PDU.GET_SYSTEM_PROPS, null);
			break;
		case "caps":
			send(PDU.GET_CAPABILITIES, null);
			break;
		case "services":
			send(PDU.GET_SERVICE_INFO, out -> out.writeUTF(words[1]));
			break;
		case "redirect":
			send(PDU.REDIRECT, out -> out.writeUTF(words[1]));
			break;
		case "unregister":
			send(PDU.UNREGISTER, null);
			break;
		case "defer":
			send(PDU.JOB_PDU, Jobs.job(line.trim().substring(6), 8)::write);
			break;
		case "jobresponse":
			send(PDU.JOB_RESPONSE_PDU, new JobResponsePDU(words[1])::write);
			break;
		case "lone-install":
			send(PDU.COMMAND_PDU, Jobs.command(line.trim())::write);
			break;
		case "configinfo":
			send(PDU.GET_CONFIG_INFO, out -> {
				StringStreamer.writeString(out, words[1]);
				StringStreamer.writeString(out, words[2]);
			});
			break;
		case "metadata":
			send(PDU.GET_METADATA, out -> {
				out.writeUTF(words[1]);
				out.writeUTF(words[2]);
			});
			break;
		case "sync":
			int options = words.length > 1 ? Integer.parseInt(words[1]) : 63;
			send(PDU.SYNC_REQUEST_PDU, out -> out.writeInt(options));
			break;
		default:
			send(PDU.JOB_PDU, Jobs.job(line.trim(), 0)::write);
		}
		return true;
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "."));
		System.out.println("server stand-in listening on 127.0.0.1:" + server.getPort());
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = console.readLine()) != null;)
			try {
				if (!server.command(line))
					break;
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
	}
}
