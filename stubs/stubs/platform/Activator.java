/*
 * Stand-in for the maker's platform: registers the services that the agent looks up (timer,
 * thread pool, console parser, DB, provisioning and the transport).
 */
package stubs.platform;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mprm.net.message.CommunicationService;
import com.zalnoren.util.parser.ParserService;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.provisioning.ProvisioningService;

import stubs.transport.SocketTransport;

public class Activator implements BundleActivator {
	private Pools pools;

	public void start(BundleContext bc) throws Exception {
		pools = new Pools();
		bc.registerService(new String[] {Timer.class.getName(), ThreadPoolManager.class.getName()}, pools, null);
		bc.registerService(ParserService.class.getName(), new Parser(bc), null);
		bc.registerService(DB.class.getName(), new FileDB(bc.getDataFile("db")), null);
		bc.registerService(CommunicationService.class.getName(), new SocketTransport(), null);
		Provisioning provisioning = new Provisioning(bc);
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put(ProvisioningService.PROVISIONING_UPDATE_COUNT, provisioning.getInformation().get(ProvisioningService.PROVISIONING_UPDATE_COUNT));
		provisioning.registration = bc.registerService(ProvisioningService.class.getName(), provisioning, props);
	}

	public void stop(BundleContext bc) {
		pools.shutdown();
	}
}
