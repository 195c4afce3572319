package name.oam.bc;

/**
 * Local is dispatched by reflection inside the component. Application and Deployment go through
 * BroadCaster's in-memory registry, and Server goes over JMS.
 */
public enum SignalScope {
	/**
	 * Forward signal only local
	 */
	Local,
	/**
	 * Forward to the current UI
	 */
	Application,
	
	/**
	 * Forward to whole Deployment
	 */
	Deployment,
	
	/**
	 * Forward to whole Server (via JMS)
	 */
	Server
}
