/*
 * Turns REST-level requests into calls on the cluster manager, which it reaches through
 * ManagerApiBridge.INSTANCE.Cluster(). executeCommandOnManager checks a
 * composite/service/data-source path and works out a target level from it. It then asks
 * ClusterManagementHelper whether serviceName is a composite data service. Each COMMAND goes
 * either to a composite-level call on the Cluster object or to a physical call on that object's
 * dispatch manager. Component commands and policy get/set split on the same composite-or-physical
 * question, with the replicator handled apart. The nested enums parse request strings
 * case-insensitively, and a static table lists which component commands each component accepts.
 */
package com.soltavex.tungsten.manager.api;

import com.soltavex.tungsten.cluster.manager.ClusterManagementHelper;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;
import com.soltavex.tungsten.manager.exception.ClusterManagerRollbackException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.log4j.Logger;

public class ManagerClient
{

	/**
	 * Only the recovery-to-restore fallback in _dataSourceRecover writes to this logger.
	 */
	static Logger	   logger				 = Logger
			                                         .getLogger(ManagerClient.class);;
	private ManagerApiBridge managerApiBridge = null;

	/**
	 * Valid verbs for COMMANDS.
	 * 
	 */
	public enum COMMAND
	{
		  /**
		   * Both shun and shunned lead to the same branch in executeCommandOnManager. fail and
		   * failed have no case there, so they fall to the default branch.
		   */
		  online
		, offline
		, shun
		, shunned
		, welcome
		, fail
		, failed
		, backup
		, restore
		, recover
		, promote
		, heartbeat
		, setArchive
		, clearArchive
		;
		
		/**
		 * Walks values() in declaration order and compares each name ignoring case, so
		 * "SetArchive" or "SETARCHIVE" both give setArchive. A null x throws NullPointerException
		 * at the first comparison. Any string matching no value becomes a ManagementApiException
		 * with BAD_REQUEST.
		 */
		public static COMMAND fromString(String x)
		{
			for (final COMMAND currentType : COMMAND.values()) {
				if (x.equalsIgnoreCase(currentType.toString())) {
					return currentType;
				} 
			}
			throw new ManagementApiException(Status.BAD_REQUEST, 
					MessageFormat.format("Cannot cast into a known COMMAND: {0}", x));
		}

	}
	
	/**
	 * Valid SERVICE COMPONENTS, like REPLICATOR or MYSQL.
	 * 
	 */
	public enum COMPONENT
	{
		mysql, replicator, manager, connector;
		/**
		 * Uses the same case-insensitive scan as COMMAND.fromString, so "MySQL" gives mysql and an
		 * unknown name is rejected with BAD_REQUEST.
		 */
		public static COMPONENT fromString(String x)
		{
			for (final COMPONENT currentType : COMPONENT.values()) {
				if (x.equalsIgnoreCase(currentType.toString())) {
					return currentType;
				}
			}
			throw new ManagementApiException(Status.BAD_REQUEST,
					MessageFormat.format(
							"Cannot cast into a known SERVICE_COMPONENT: {0}",
							x));
		}
	}

	/**
	 * Valid COMPONENT COMMANDS apply to the SERVICE_COMPONENT
	 * to which they are attached.
	 */
	public enum COMPONENT_COMMAND
	{
		/**
		 * online and offline get their own handling only for the replicator in
		 * executeCommandOnComponent. They are listed as allowed only for the replicator in
		 * mapComponentAllowedCommands.
		 */
		start, stop, restart, 
		online,
		offline
		;
		
		/**
		 * Same scan-and-reject rule as the other fromString methods: a case-insensitive match on
		 * the name, otherwise ManagementApiException with BAD_REQUEST.
		 */
		public static COMPONENT_COMMAND fromString(String x)
		{
			for (final COMPONENT_COMMAND currentType : COMPONENT_COMMAND.values()) {
				if (x.equalsIgnoreCase(currentType.toString())) {
					return currentType;
				}
			}
			throw new ManagementApiException(Status.BAD_REQUEST,
					MessageFormat.format(
							"Cannot cast into a known COMPONENT_COMMAND: {0}",
							x));
		}
	}
	
	/** 
	 * Map of each component to the commands it accepts.
	 */
	@SuppressWarnings("serial")
	private static HashMap<COMPONENT, List<COMPONENT_COMMAND>> mapComponentAllowedCommands = new HashMap<COMPONENT, List<COMPONENT_COMMAND>>() {{
			  // The double-brace initializer builds an anonymous HashMap subclass, which is why
			  // the serial warning is suppressed. The replicator gets all five commands and every
			  // other component gets only start, stop and restart. Each list comes from
			  // Arrays.asList, so its size is fixed.
			  put(COMPONENT.replicator, Arrays.asList(COMPONENT_COMMAND.start, COMPONENT_COMMAND.stop, COMPONENT_COMMAND.restart, COMPONENT_COMMAND.online, COMPONENT_COMMAND.offline));
			  put(COMPONENT.mysql, Arrays.asList(COMPONENT_COMMAND.start, COMPONENT_COMMAND.stop, COMPONENT_COMMAND.restart));
			  put(COMPONENT.manager, Arrays.asList(COMPONENT_COMMAND.start, COMPONENT_COMMAND.stop, COMPONENT_COMMAND.restart));
			  put(COMPONENT.connector, Arrays.asList(COMPONENT_COMMAND.start, COMPONENT_COMMAND.stop, COMPONENT_COMMAND.restart));
	}};
		

	/**
	 * Policy mode of a data service. The policy always applies
	 * to the whole data service.
	 * 
	 */
	public enum POLICY
	{
		automatic, maintenance, manual;
		/**
		 * Parses a policy name ignoring case, so "Maintenance" gives maintenance. Anything else
		 * throws ManagementApiException with BAD_REQUEST.
		 */
		public static POLICY fromString(String x)
		{
			for (final POLICY currentType : POLICY.values()) {
				if (x.equalsIgnoreCase(currentType.toString())) {
					return currentType;
				}
			}
			throw new ManagementApiException(Status.BAD_REQUEST, 
					MessageFormat.format("Cannot cast into a known POLICY: {0}", x));
		}
	}

	/**
	 * Worked out in executeCommandOnManager from which of the path names are non-null. It picks
	 * the service-wide branch or the data-source branch of each command.
	 */
	private static enum CommandTargetLevel
	{
		SERVICE_LEVEL, DATASOURCE_LEVEL
	}
	
	public ManagerClient(ManagerApiBridge managerApiBridge)
	{
		this.managerApiBridge = managerApiBridge;
	}

	/**
	 * Execute one of the commands:<br/>
	 * recover, backup, restore, heartbeat, setArchive, clearArchive,<br/>
	 * shun, welcome, online, offline, promote
	 * <br/>
	 * @param compositeServiceName
	 * @param serviceName
	 * @param dataSourceName
	 * @param command
	 * @return the manager's response
	 * @throws ClusterManagerRollbackException
	 * @throws IOException
	 * @throws ClusterManagerException
	 */
	public String executeCommandOnManager(String compositeServiceName, String serviceName, String dataSourceName, COMMAND command)
			throws ClusterManagerException, IOException, ClusterManagerRollbackException
	{
		String returnMessage = null;
		
		//
		// Sanity check on the naming for the parameters:
		// a deeper level requires all the names above it
		if( 
				( compositeServiceName != null && serviceName == null) || 
				( compositeServiceName == null && serviceName == null && dataSourceName != null) ||
				( compositeServiceName != null && serviceName == null && dataSourceName != null)
				)
		{
			// Rejects a composite name given without a service name, and a data source given
			// without a service name, e.g. (c, null, null) or (null, null, ds). (null, null, null)
			// and (null, s, ds) pass this check.
			throw new ManagementApiException(Status.INTERNAL_SERVER_ERROR,
					MessageFormat.format("Missing qualifiers in the path: {0} / {1} / {2} ", compositeServiceName, serviceName, dataSourceName));			
		}
		
		// A service name without a data source name is SERVICE_LEVEL. Every other combination that passed
		// the check above is treated as DATASOURCE_LEVEL, including serviceName with
		// dataSourceName and no composite.
		CommandTargetLevel commandLevel = ((serviceName != null && dataSourceName == null)
				? CommandTargetLevel.SERVICE_LEVEL : CommandTargetLevel.DATASOURCE_LEVEL);
		
		//
		// When all three names are given, the first one must be
		// a composite data service
		if( 
				commandLevel == CommandTargetLevel.DATASOURCE_LEVEL && 
				compositeServiceName != null && serviceName != null && dataSourceName != null
				)
		{
			// Only the full three-part path has its first name checked. If the helper reports that
			// name as not composite, the request fails with BAD_REQUEST before any manager call.
			boolean compositeIsComposite = _clusterIsCompositeDataService(compositeServiceName);
			if( !compositeIsComposite )
			{
				throw new ManagementApiException(Status.BAD_REQUEST,
						MessageFormat.format("Malformed command. compositeServiceName must be a Composite: {0}", compositeServiceName));											
			}
		}
		
		// compositeServiceName could be null at this point 
		boolean isCompositeDataService = _clusterIsCompositeDataService(serviceName);

		// Routing below depends on whether serviceName itself is composite, not
		// compositeServiceName. For (c, s, ds), composite calls are made only if s is composite,
		// and compositeServiceName is not passed on.
		switch (command) {
		case online:
		{
			if (commandLevel == CommandTargetLevel.SERVICE_LEVEL) 
			{
				// At service level the whole service is brought online, through the composite or
				// the plain cluster call on the Cluster object.
				returnMessage = (isCompositeDataService ? ManagerApiBridge.INSTANCE.Cluster().compositeClusterOnline(serviceName)
						: ManagerApiBridge.INSTANCE.Cluster().clusterOnline(serviceName));

			} 
			else if (commandLevel == CommandTargetLevel.DATASOURCE_LEVEL) 
			{
				// The physical branch goes through the dispatch manager and passes serviceName in
				// both of its first two name arguments, then the data source and true.
				returnMessage = (isCompositeDataService ? ManagerApiBridge.INSTANCE.Cluster()
						.compositeDataSourceOnline( serviceName, dataSourceName,
								true)
								: ManagerApiBridge.INSTANCE.Cluster()
								.getDispatchMgr()
								.dataSourceOnline(serviceName, serviceName, dataSourceName,
										true));
			}
			break;
		}
		case offline:
		{
			if (commandLevel == CommandTargetLevel.SERVICE_LEVEL) 
			{
				// Mirrors online: service level uses compositeClusterOffline or clusterOffline.
				// Data-source level passes null as the composite call's last argument.
				returnMessage = (isCompositeDataService ? ManagerApiBridge.INSTANCE.Cluster().compositeClusterOffline(serviceName)
						: ManagerApiBridge.INSTANCE.Cluster().clusterOffline(serviceName));
			} 
			else if (commandLevel == CommandTargetLevel.DATASOURCE_LEVEL) 
			{
				returnMessage = (isCompositeDataService ? ManagerApiBridge.INSTANCE.Cluster()
						.compositeDataSourceOffline(serviceName, dataSourceName,
								true, null) : ManagerApiBridge.INSTANCE.Cluster()
								.getDispatchMgr().dataSourceOffline(serviceName,serviceName,
										dataSourceName, true));
			}
			break;
		}
		// shun and shunned share this branch. Every path passes the fixed reason
		// "MANUALLY-SHUNNED".
		case shun:
		case shunned:
		{
			if (commandLevel == CommandTargetLevel.SERVICE_LEVEL) 
			{
				// A physical service is shunned through _clusterShun, whose fixed return string
				// becomes the response, in place of a reply from the manager.
				returnMessage = (isCompositeDataService ? ManagerApiBridge.INSTANCE.Cluster().compositeClusterShun(serviceName,
						"MANUALLY-SHUNNED")
						: this._clusterShun(serviceName, serviceName,
								"MANUALLY-SHUNNED", true));
			} 
			else if (commandLevel == CommandTargetLevel.DATASOURCE_LEVEL) 
			{
				// For the data-source shun, the composite call gets an empty string in the fourth
				// argument and the physical call gets "NONE" there, each followed by true.
				returnMessage = (isCompositeDataService ? ManagerApiBridge.INSTANCE.Cluster()
						.compositeDataSourceShun(serviceName, dataSourceName,
								"MANUALLY-SHUNNED", "", true)
								: ManagerApiBridge.INSTANCE.Cluster().getDispatchMgr()
								.dataSourceShun(serviceName, serviceName,
										dataSourceName,
										"MANUALLY-SHUNNED", "NONE", true));
			}
			break;
		}
		case welcome:
		{
			if (commandLevel == CommandTargetLevel.SERVICE_LEVEL) 
			{
				// The physical service-level welcome goes through the dispatch manager with both
				// flags true.
				returnMessage = (isCompositeDataService ? ManagerApiBridge.INSTANCE.Cluster()
						.compositeClusterWelcome(serviceName) : ManagerApiBridge.INSTANCE
								.Cluster().getDispatchMgr()
								.clusterWelcome(serviceName, true, true));
			} 
			else if (commandLevel == CommandTargetLevel.DATASOURCE_LEVEL) 
			{
				// The composite welcome passes (false, true) and the physical one passes (true,
				// true).
				returnMessage = (isCompositeDataService ? ManagerApiBridge.INSTANCE.Cluster()
						.compositeDataSourceWelcome(serviceName, dataSourceName,
								false, true) : ManagerApiBridge.INSTANCE.Cluster()
								.getDispatchMgr()
								.dataSourceWelcome(serviceName, serviceName, dataSourceName, true , true));
			}
			break;
		}

		case recover:
		{
			if (commandLevel == CommandTargetLevel.SERVICE_LEVEL) {
				// Service-level recover passes null for the data source to
				// compositeDataServiceRecover. A physical service uses physicalDataServiceRecover
				// with false.
				returnMessage = (isCompositeDataService ? ManagerApiBridge.INSTANCE.Cluster()
						.compositeDataServiceRecover(serviceName,null, null) : ManagerApiBridge.INSTANCE.Cluster()
								.getDispatchMgr().physicalDataServiceRecover(serviceName, false));
			} 
			else if (commandLevel == CommandTargetLevel.DATASOURCE_LEVEL) {
				// A physical data source is recovered through _dataSourceRecover, which can turn a
				// failed recovery into a restore.
				returnMessage = (isCompositeDataService ? ManagerApiBridge.INSTANCE.Cluster()
						.compositeDataServiceRecover(serviceName,
								dataSourceName, null) : this._dataSourceRecover(serviceName, dataSourceName));
			}
			break;
		}
		case promote:
		{
			if (commandLevel == CommandTargetLevel.SERVICE_LEVEL) 
			{
				// promote needs a data source to promote, so a service-only path is rejected with
				// BAD_REQUEST.
				throw new ManagementApiException(Status.BAD_REQUEST,
						MessageFormat.format( "Missing qualifiers in the path: {0}/ ??", serviceName ));				
			} 
			else 
				if (commandLevel == CommandTargetLevel.DATASOURCE_LEVEL) 
				{
					// isFailover stays false, so both switchCompositeMaster and switchPrimary
					// receive false for every promote.
					boolean isFailover = false;
					returnMessage = (isCompositeDataService ? ManagerApiBridge.INSTANCE.Cluster()
							.switchCompositeMaster(serviceName,dataSourceName, isFailover) : ManagerApiBridge.INSTANCE
									.Cluster().getDispatchMgr()
									.switchPrimary(serviceName, dataSourceName, isFailover));
				}
			break;
		}
		case backup:
		{
			// dataSource_backup requires isCompositeDataService=false
			if (commandLevel == CommandTargetLevel.SERVICE_LEVEL) {
				throw new ManagementApiException(Status.BAD_REQUEST,
						MessageFormat.format("Missing qualifiers in the path: {0}/ ??", serviceName));
			} else if (commandLevel == CommandTargetLevel.DATASOURCE_LEVEL) {
				// Backup is refused for a composite service, and the message names the target by
				// its helper-built fully qualified name.
				if (isCompositeDataService) {
					String pathToService = this.buildDataSourceFullyQualifiedName(
							serviceName, dataSourceName);
					throw new ManagementApiException(
							Status.BAD_REQUEST,
							MessageFormat
									.format("{0} is a composite data source. Only physical data sources can be backed up.",
											pathToService));
				}
				// Only a physical service with a data source reaches dataSourceBackup.
				returnMessage = ManagerApiBridge.INSTANCE.Cluster().getDispatchMgr().dataSourceBackup(
						serviceName, dataSourceName);
			}
			break;
		}
		case restore: {
			if (commandLevel == CommandTargetLevel.SERVICE_LEVEL) {
				throw new ManagementApiException(Status.BAD_REQUEST,
						MessageFormat.format("Missing qualifiers in the path: {0}/ ??", serviceName));

			} else if (commandLevel == CommandTargetLevel.DATASOURCE_LEVEL) {
				// Same rule as backup: only physical data sources can be restored, and a composite
				// target gets BAD_REQUEST.
				if (isCompositeDataService) {
					String pathToService = this.buildDataSourceFullyQualifiedName(
							serviceName, dataSourceName);
					throw new ManagementApiException(
							Status.BAD_REQUEST,
							MessageFormat
									.format("{0} is a composite data source. Only physical data sources can be restored.",
											pathToService));
				}
				returnMessage = ManagerApiBridge.INSTANCE.Cluster().getDispatchMgr().dataSourceRestore(
						serviceName, dataSourceName);
			}
			break;
		}
		case heartbeat: {
			if (commandLevel == CommandTargetLevel.SERVICE_LEVEL) {
				// Both branches pass the fixed label "DEFAULT_FROM_API". The composite case calls
				// clusterHeartbeat on the Cluster object and the physical case calls it on the
				// dispatch manager.
				returnMessage = (isCompositeDataService ? ManagerApiBridge.INSTANCE.Cluster()
						.clusterHeartbeat(serviceName, "DEFAULT_FROM_API")
						: ManagerApiBridge.INSTANCE.Cluster().getDispatchMgr()
								.clusterHeartbeat(serviceName, "DEFAULT_FROM_API"));
			} else if (commandLevel == CommandTargetLevel.DATASOURCE_LEVEL) {
				// A heartbeat addressed to a data source is rejected. It is accepted only at
				// service level.
				throw new ManagementApiException(
						Status.BAD_REQUEST,
						MessageFormat
								.format("heartbeat should be issued at the service level : /{0}",
										serviceName));
			}
			break;
		}
		case setArchive: {
			if (commandLevel == CommandTargetLevel.SERVICE_LEVEL) {
				throw new ManagementApiException(Status.BAD_REQUEST,
						MessageFormat.format("Missing qualifiers in the path: {0}/ ??",serviceName));
			} else if (commandLevel == CommandTargetLevel.DATASOURCE_LEVEL) {
				// For a composite, setArchive and clearArchive share
				// compositeDataSourceSetAndClearArchive, and the boolean picks the action: true
				// here, false for clearArchive.
				returnMessage = (isCompositeDataService ? ManagerApiBridge.INSTANCE.Cluster()
						.compositeDataSourceSetAndClearArchive(serviceName,
								dataSourceName, true) : ManagerApiBridge.INSTANCE
								.Cluster().getDispatchMgr().dataSourceSetArchive(serviceName,
										dataSourceName));
			}
			break;
		}
		case clearArchive: {
			if (commandLevel == CommandTargetLevel.SERVICE_LEVEL) {
				throw new ManagementApiException(Status.BAD_REQUEST,
						MessageFormat.format("Missing qualifiers in the path: {0}/ ??",serviceName));
			} else if (commandLevel == CommandTargetLevel.DATASOURCE_LEVEL) {
				// Passes false to the shared composite call to clear the archive flag. Physical
				// services use dataSourceClearArchive.
				returnMessage = (isCompositeDataService ? ManagerApiBridge.INSTANCE.Cluster()
						.compositeDataSourceSetAndClearArchive(serviceName,
								dataSourceName, false) : ManagerApiBridge.INSTANCE
								.Cluster().getDispatchMgr().dataSourceClearArchive(serviceName,
										dataSourceName));
			}
			break;
		}
		default: {
			// Reached by fail and failed, which have no case above, and answered with
			// SERVICE_UNAVAILABLE. A null command throws NullPointerException at the switch before
			// this point.
			throw new ManagementApiException(Status.SERVICE_UNAVAILABLE,
					MessageFormat.format("Command not implemented: {0}", command));
		}

		}
		return returnMessage;
	}

	/**
	 * Sends a component command to the manager, but does not consult mapComponentAllowedCommands;
	 * Check_isServiceCommandAllowedForComponent is a separate call. Only the replicator takes a
	 * different path.
	 */
	public String executeCommandOnComponent(String serviceName,
			String sourceName, COMPONENT component,
			COMPONENT_COMMAND componentCommand) throws ClusterManagerException {
		String returnMessage = null;
		String componentName = component.name();
		String commandName = componentCommand.name();
		// Built from sourceName and the component name only, e.g. sourceName "db1" with replicator
		// gives "db1/replicator". serviceName is not part of it, and commandName goes to
		// clusterServiceCommand as a separate argument.
		String pathToComponent = sourceName + "/" + componentName;
		
		//
		// Certain COMPONENT/COMMAND need a specific behaviour, like the ones related to the
		// REPLICATOR
		if( component == COMPONENT.replicator )
		{				
			//
			// The Replicator data are collected on the DataSource, in case of a multi-DS scenario
			// like a Composite Data Service
			TungstenProperties targetDs = ManagerApiBridge.INSTANCE.Cluster().dataSourceStatus( serviceName, sourceName);
			// The replicator is found through its data source's status. A missing data source
			// gives NOT_ACCEPTABLE before any command is sent.
			if (targetDs == null) {
				throw new ManagementApiException(Response.Status.NOT_ACCEPTABLE,
						MessageFormat.format( "Could not find a DataSource for Replicator= {0}/{1}", serviceName, sourceName ));									
			}
			
			// The "host" property identifies the replicator for the online and offline calls
			// below.
			String replicatorHostName = targetDs.getString("host");
			switch (componentCommand) {		
			case start:
			case stop:
			case restart:
				// Replicator start, stop and restart still use the generic service command with
				// the component path.
				returnMessage = ManagerApiBridge.INSTANCE.Cluster().clusterServiceCommand(pathToComponent, commandName);
				break;
			case online:
				// Replicator online passes false and then true after the host name. Offline takes
				// only the service and host.
				returnMessage = ManagerApiBridge.INSTANCE.Cluster().replicatorOnline(serviceName, replicatorHostName, false, true);			
				break;
			case offline:
				returnMessage = ManagerApiBridge.INSTANCE.Cluster().replicatorOffline(serviceName, replicatorHostName);			
				break;
			}
		}
		else {
			//
			// Default behaviour. The component/command simply translates to the request.
			switch (componentCommand) {		
			// Outside the replicator, every command, including online and offline, becomes a
			// generic service command on the component path.
			default:
				returnMessage = ManagerApiBridge.INSTANCE.Cluster().clusterServiceCommand(pathToComponent,
						commandName);
				break;
			}
		}

		return returnMessage;
	}


	/**
	 * Get the policyMode of the data service.
	 * 
	 * @param serviceName - service name, plain or composite
	 * 
	 * @return Service policy
	 * @throws ClusterManagerException 
	 */
	public String getPolicyFromManager(String serviceName) throws ClusterManagerException
	{
		String returnMessage = null;
		
		// Composite services use compositeDataServiceGetPolicyMode with null and false arguments.
		// Physical services ask the dispatch manager's policyManagerGetMode.
		boolean isCompositeDataService = _clusterIsCompositeDataService(serviceName);

		returnMessage = (isCompositeDataService ? 
				ManagerApiBridge.INSTANCE.Cluster().compositeDataServiceGetPolicyMode(serviceName, null, false, null, true)
				: ManagerApiBridge.INSTANCE.Cluster().getDispatchMgr().policyManagerGetMode(serviceName));

		return returnMessage;
	}

	/**
	 * Set the policyMode of the data service.
	 * 
	 * @param serviceName - service name
	 * @param policy the policy name
	 * 
	 * @return the manager's response
	 * @throws ClusterManagerException 
	 */
	public String setPolicyFromManager(String serviceName, String policy) throws ClusterManagerException
	{
		String returnMessage = null;

		boolean isCompositeDataService = _clusterIsCompositeDataService(serviceName);
		
		// The policy string is sent as given. This method does not parse it through
		// POLICY.fromString, so the manager call receives the raw text.
		returnMessage = (isCompositeDataService ? ManagerApiBridge.INSTANCE.Cluster()
				.compositeDataServiceSetPolicyMode(serviceName, policy, null,
						false) : ManagerApiBridge.INSTANCE.Cluster().getDispatchMgr().policyManagerSetMode(serviceName, policy));
		return returnMessage;
	}

	// §§§§§§§ PRIVATE HELPER METHODS §§§§§§§§§§§
	private boolean _clusterIsCompositeDataService(String dataServiceName)
	{
		// Every composite-or-physical decision in this class goes through this delegation to
		// ClusterManagementHelper.
		return ClusterManagementHelper.clusterIsCompositeDataService(dataServiceName);
	}

	private String _clusterShun(String dataServiceName, String shunReason,
			String lastError, boolean propagateToRelative)
			throws ClusterManagerException
	{
		ManagerApiBridge.INSTANCE.Cluster().clusterShun(dataServiceName, dataServiceName, "MANUALLY-SHUNNED", true);
		return "Return messge not implemented ...";
	}
	
	private String buildDataSourceFullyQualifiedName(String dataServiceName,
			String dataSourceName) {
		// Used only to name the target in error messages and in the recovery log line.
		return ClusterManagementHelper.dataSourceFQN(dataServiceName, dataSourceName);
	}
	
	
	/*
	 * Recovers a physical data source; if recovery fails because the
	 * data source needs a restore, a restore is attempted instead.
	 */
	private String _dataSourceRecover(String dataServiceName, String dataSourceName) throws ClusterManagerException
	{
		String message = null;

		try
		{
			// Passes dataServiceName in both of its first two name arguments, then two false
			// flags.
			message = ManagerApiBridge.INSTANCE.Cluster().getDispatchMgr().dataSourceRecover(dataServiceName, dataServiceName, dataSourceName,false,false);
		}
		catch (Exception e)
		{
			/**
			 * TODO: Change manager.dataSourceRecover() to throw a typed
			 * exception when recovery fails because the server needs to be
			 * restored and just check for the type of the exception here (more
			 * robust).
			 */
			if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("restore"))
			{
				// The restore fallback is chosen only by the exception message containing
				// "restore". For example, a message "server needs restore" logs this warning and
				// returns dataSourceRestore's result in place of the recovery result.
				logger.warn(String
						.format("RECOVERY OF '%s' FAILED, ATTEMPTING RESTORE...",
								ClusterManagementHelper.dataSourceFQN(
										dataServiceName, dataSourceName)));
				message = ManagerApiBridge.INSTANCE.Cluster().getDispatchMgr().dataSourceRestore(dataServiceName,
						dataSourceName);
			}
			else if (e instanceof ClusterManagerException)
			{
				// A ClusterManagerException is rethrown unchanged, which matches the method's
				// throws clause.
				throw (ClusterManagerException) e;
			}
			else
			{
				// Any other failure is wrapped as INTERNAL_SERVER_ERROR, with the data source's
				// full name and the original exception's toString.
				throw new ManagementApiException(Status.INTERNAL_SERVER_ERROR,
						MessageFormat.format("Recovery of {0} failed: {1}",
								ClusterManagementHelper.dataSourceFQN(dataServiceName, dataSourceName), e.toString()));
			}
		}
		return message;
	}
	
	/**
	 * Check if there is a mapping Component->Command.
	 * Simple example: for the REPLICATOR, the command <code>restore</code> is not allowed 
	 * Throw an exception if it isn't
	 * 
	 * @param component the REPLICATOR
	 * @param componentCommand  the command to check
	 * @return <code>true</code>  if allowed
	 */
	public static boolean Check_isServiceCommandAllowedForComponent(ManagerClient.COMPONENT component, ManagerClient.COMPONENT_COMMAND componentCommand)
	{
		boolean isAllowed = false;
		
		// A component with no entry in the table gives null here and is treated as not allowed.
		List<COMPONENT_COMMAND> allowedCommands = ManagerClient.mapComponentAllowedCommands.get(component);
		if( allowedCommands != null )
		{
			// For example, (mysql, online) is not in mysql's list and gives false, while
			// (replicator, online) gives true.
			isAllowed = allowedCommands.contains(componentCommand);
		}
		
		// The method never returns false: a disallowed pair ends in a BAD_REQUEST exception, so
		// callers see either true or an exception.
		if( !isAllowed )
		{
			throw new ManagementApiException(Response.Status.BAD_REQUEST, MessageFormat.format("The Component: {0} does not support the command: {1}", component.name(), componentCommand.name()));
		}

		return isAllowed;		
	}
	
}
