package com.torbeto.cclibrary.calibre;

import com.torbeto.cclibrary.AppUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

/**
 * This finds Calibre servers running on the local Wi-Fi network via mdns, and records their address + port.
 */
public class MdnsDiscovery {
	/**
	 * Shared by all listeners and filled from their threads. It is guarded by synchronizing on
	 * itself.
	 */
	private final ServerList servers = new ServerList();
	private ArrayList<MdnsListener> listeners;

	/**
	 * Search on all interface addresses for mdns services of the given type, 
	 * waiting until every listener has timed out.
	 * @param serviceType e.g. "_calibre._tcp.local."
	 * @return the servers found
	 */
	public ServerList discover(String serviceType) {
		try { 
			listeners = new ArrayList<MdnsListener>();
			// One listener per address of every up, non-loopback, non-point-to-point interface.
			// This includes IPv6 addresses.
			for (NetworkInterface netint : Collections.list(NetworkInterface.getNetworkInterfaces())) {

				if (!netint.isUp() || netint.isLoopback()
						|| netint.isPointToPoint())
					continue;
				for ( InetAddress addr: Collections.list(netint.getInetAddresses())) {
					// use inet addresses of up, not a point to point device,
					// and not lo
					MdnsListener listener = new MdnsListener(addr, serviceType);
					listeners.add(listener);
				}
			}

			// Each semaphore starts at 0 and is released once by its timeout (at once if JmDNS could not
			// be created on that address). All timers start at
			// construction, so this waits about 2500 ms in total, not per listener.
			for (MdnsListener listener : listeners) {
				listener.semaphore.acquire();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return servers;
	}

	/** 
	 * One object of this is created per interface address. It stops listening when its timeout expires.
	 */	
	class MdnsListener extends Thread implements javax.jmdns.ServiceListener {
		/**
		 * Daemon timer, so a pending timeout does not keep the process alive.
		 */
		private final Timer timer = new Timer(true);
		public Semaphore semaphore = new Semaphore(0);
		private javax.jmdns.JmDNS jmdns;
		private boolean active;

		MdnsListener(InetAddress ia, String serviceType) {
			try {
				active = true;
				jmdns = javax.jmdns.JmDNS.create(ia, "calibreSmartDeviceApp");
				jmdns.addServiceListener(serviceType, this);
				timer.schedule(new ResolveTimeoutTask(), 2500);// stop listening after 2500ms
			} catch (IOException ex) {
				ex.printStackTrace();
				timer.cancel();
				semaphore.release();// no timeout was scheduled: let discover() go on without this listener
			}
		}

		private void addService(String address, int port, String name) {
			synchronized (servers) {		//block against other MDNS receive threads while adding
				// active is read under the same lock stopListening() takes, so nothing is added
				// after this listener's semaphore is released.
				if (active) {
					AppUtils.logAtLevelFormatted(10, "WDConnection: MDNS ServiceAdded. name=%s, address=%s, port=%d", name, address, port);
					ServerAddress serverAddress = new ServerAddress(address, port, name, false);
					servers.add(serverAddress);
				}
			}
		}

		private void stopListening() {
			synchronized (servers) {		// after this no more servers are added by this listener
				active = false;
				semaphore.release();
			}
		}

		// a service was added: resolve it and record its address
		@Override
		public void serviceAdded(javax.jmdns.ServiceEvent ev) {
			javax.jmdns.ServiceInfo si = jmdns.getServiceInfo(ev.getType(), ev.getName(), true);
			if (si != null && si.getHostAddresses().length > 0)
				addService(si.getHostAddresses()[0], si.getPort(), si.getName());
		}

		// a service was resolved: record its address
		@Override
		public void serviceResolved(javax.jmdns.ServiceEvent sd) {
			javax.jmdns.ServiceInfo si = jmdns.getServiceInfo(sd.getType(), sd.getName(), true);
			addService(si.getHostAddresses()[0], si.getPort(), si.getName());
		}

		// a service was removed: nothing to do
		@Override
		public void serviceRemoved(javax.jmdns.ServiceEvent ev) {
		}

		class SocketCloser extends Thread {
			@Override
			public void run() {
				try {
					jmdns.close();// shut down the mdns instance
				} catch (IOException ex) {
					ex.printStackTrace();
				}

			}
		}

		class ResolveTimeoutTask extends TimerTask {
			@Override
			public void run() {
				stopListening();
				timer.cancel();
				// The mDNS instance is closed on its own thread, keeping the close off the timer
				// thread.
				new SocketCloser().start();
			}
		}

	}

}
