package com.soltavex.tungsten.cluster.manager;
import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.cluster.resource.DataSourceRole;
import com.soltavex.tungsten.common.cluster.resource.Replicator;
import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotifier;
import com.soltavex.tungsten.common.utils.CLLogLevel;
import com.soltavex.tungsten.common.utils.CLUtils;
import com.soltavex.tungsten.common.utils.TraceVectorComponent;
import com.soltavex.tungsten.common.utils.TraceVectorManager;
import com.soltavex.tungsten.common.utils.Traceable;
import com.soltavex.tungsten.manager.core.ServiceManagerMBean;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;
import com.soltavex.tungsten.manager.exception.ClusterManagerRollbackException;
import java.util.Map;
import java.util.Vector;

public class ClusterManagementHelper implements ResourceNotifier, Traceable,
		ClusterManagementHelperMBean
{
	// The Service Manager MBean
	private ServiceManagerMBean		serviceMgr					= null;

	// Reference to the dispatch manager
	private ClusterDispatchManager	dispatchMgr					= null;
	
	private TraceVectorManager		traceVectorManager			= new TraceVectorManager();

	/**
	 * This method retrieves the policy mode of multiple services belonging to a
	 * composite data service, optionally forcing each of them to a default
	 * mode.
	 * 
	 * @param dataServiceName
	 * @param defaultMode
	 * @param forceDefault
	 * @param dataServiceToIgnore
	 * @param ignoreExceptions
	 * @return the last policy mode read or set
	 * @throws ClusterManagerException
	 */
	public String compositeDataServiceGetPolicyMode(String dataServiceName,
			String defaultMode, boolean forceDefault, String dataServiceToIgnore, boolean ignoreExceptions)
			throws ClusterManagerException
	{
		// Services are visited in the map's key order. With an empty map the loop is skipped and
		// null is returned.
		Map<String, TungstenProperties> dsMap = dataSourceGetMap(dataServiceName);
		String policyMode = null;

		// Iterate over the services of a composite
		for (String serviceName : dsMap.keySet())
		{
			try
			{
				
				policyMode = dispatchMgr.policyManagerGetMode(serviceName);
				CLUtils.println(String.format(
						"POLICY MODE OF SERVICE '%s'=%s",
						serviceName, policyMode), CLLogLevel.detailed);

				// defaultMode must be non-null when forceDefault is true. The comparison is
				// case-sensitive, so "automatic" would be forced again.
				if (forceDefault && (!defaultMode.equals(policyMode)))
				{
					CLUtils.println(
							String
									.format(
											"POLICY MODE OF SERVICE '%s'='%s', FORCING TO '%s'",
											serviceName, policyMode, defaultMode), CLLogLevel.detailed);
					policyMode = dispatchMgr
							.policyManagerSetMode(serviceName, defaultMode);
					CLUtils.println(String.format(
							"POLICY MODE OF SERVICE '%s'=%s",
							serviceName, policyMode), CLLogLevel.detailed);
				}
			}
			catch (ClusterManagerException e)
			{
				// A failure is tolerated if it comes from dataServiceToIgnore or if
				// ignoreExceptions is set. The loop then continues and policyMode keeps its
				// earlier value.
				if ((dataServiceToIgnore != null && dataServiceToIgnore
						.equals(serviceName)) || ignoreExceptions)
				{
					CLUtils.println(String
							.format(
									"WARNING: CAN'T GET POLICY MODE FOR SERVICE '%s'. CONTINUING.",
									serviceName));
				}
				else
				{
					// Only the service name is reported. The caught exception is not attached as
					// the cause.
					throw new ClusterManagerException(
							String
									.format("CAN'T GET POLICY MODE FOR SERVICE '%s'",
											serviceName));
				}
			}
		}

		return policyMode;
	}

	/**
	 * This method sets a policy mode along multiple services belonging to
	 * composite data services.
	 * 
	 * @param dataServiceName
	 * @param mode
	 * @param dataServiceToIgnore
	 * @param ignoreExceptions
	 * @return the last policy mode set
	 * @throws ClusterManagerException
	 */
	public String compositeDataServiceSetPolicyMode(String dataServiceName,
			String mode, String dataServiceToIgnore, boolean ignoreExceptions) throws ClusterManagerException
	{
		// Every service is set to the same mode. The return value is the mode reported by the last
		// service in key order, or null if the map is empty.
		Map<String, TungstenProperties> dsMap = dataSourceGetMap(dataServiceName);
		String policyMode = null;

		// Iterate over the services of a composite
		for (String serviceName : dsMap.keySet())
		{

			try
			{
				policyMode = dispatchMgr.policyManagerSetMode(serviceName, mode);
				CLUtils.println(String.format("POLICY MODE OF SERVICE '%s'=%s",
						serviceName, policyMode), CLLogLevel.detailed);
			}
			catch (ClusterManagerException e)
			{
				if ((dataServiceToIgnore != null && dataServiceToIgnore
						.equals(serviceName)) || ignoreExceptions)
				{
					CLUtils.println(String
							.format(
									"WARNING: CAN'T SET POLICY MODE '%s' FOR SERVICE '%s'. CONTINUING.",
									mode, serviceName));
				}
				else
				{
					throw new ClusterManagerException(
							String
									.format("CAN'T SET POLICY MODE '%s' FOR SERVICE '%s'",
											mode, serviceName));
				}
			}
		}

		return policyMode;
	}

	/**
	 * @return the serviceMgr
	 */
	public ServiceManagerMBean getServiceMgr()
	{
		return serviceMgr;
	}

	/**
	 * Returns a message string instead of throwing when a rollback happens. Callers must inspect
	 * the text to tell success from a rolled-back switch. Other ClusterManagerExceptions still
	 * propagate.
	 */
	public String switchCompositeMaster(String compositeDataService,
			String target, boolean isFailover) throws ClusterManagerException
	{
		/*
		 * Save data service state information in case we need to roll back.
		 */
		DataServiceState savedDataServiceState = this
				.dataServiceGetState(compositeDataService);
		try
		{
			return _switchCompositeMaster(compositeDataService, target, isFailover);
		}
		catch (ClusterManagerRollbackException rollback)
		{
			CLUtils.println(String.format(
					"Rollback exception during composite switch:\n%s\n", rollback),CLLogLevel.debug);
			// Roll back.
			compositeRollbackTo(savedDataServiceState, isFailover);

			// Report failure and return.
			return (String.format("ROLLED BACK OPERATION BECAUSE OF EXCEPTION: %s",
					rollback));
		}
	}

	public String _switchCompositeMaster(String compositeDataService,
			String target, boolean isFailover) throws ClusterManagerRollbackException, ClusterManagerException
	{
		String prevMode = null;
		String theCurrentMasterName = null;
		String theNewMasterName = null;
		TungstenProperties theNewMaster = null;
		boolean canRollback = false;

		/*
		 * This method implements a single level switch to new master within a
		 * composite data service. In a composite topology there are two
		 * layers of data services, let's say S1 and S2, with replication of
		 * relay log events between them.
		 * 
		 * The bulk of this procedure is executed over connectors that operate
		 * on the designated IP that identifies an online replicator that
		 * publishes relay logs, that is RELAY role. Then, finally, promote S2.M
		 * to master and S1.m back to slave.
		 */
		String operation = "SWITCH";
		if (isFailover)
			operation = "FAILOVER";
		try
		{
			clusterSendNotifications(false);

			/*
			 * === PRE-CHECKS SECTION === Verify the operation is OK.
			 */
			// Get the current composite master data source name.
			TungstenProperties theCurrentMaster;
			if (!isFailover)
				theCurrentMaster = dataServiceGetActivePrimary(compositeDataService,
						DataSourceRole.any.toString());
			else
			{
				// During failover look for the master regardless of state.
				theCurrentMaster = dataServiceGetPrimary(compositeDataService,
						false, true, true);
			}
			theCurrentMasterName = theCurrentMaster.getString("name");
			// Checks an explicit target early. An auto-selected target is compared again at line
			// 264.
			if (target != null && theCurrentMasterName.equals(target))
			{
				throw new ClusterManagerException(String.format(
						"DataSource '%s' is already the master", target));
			}

			/*
			 * Get data source to promote and verify that it is an ONLINE
			 * slave, which means it should be master-eligible.
			 */

			// Save the current policy mode, forcing every service of the
			// composite to AUTOMATIC.
			prevMode = compositeDataServiceGetPolicyMode(compositeDataService, "AUTOMATIC", true, isFailover? theCurrentMasterName : null, false);

			if (target != null)
			{
				// Let's now get the new remote composite slave node.
				DataSource newMasterDs = this.dataSourceGet(compositeDataService, target);
				// An unknown target ends the switch with a message rather than an exception. The
				// finally block still restores the policy mode.
				if (newMasterDs == null)
					return (String.format(
							"Unable to %s because none of the slaves are\nONLINE or otherwise available to switch to.",
							operation));
				theNewMaster = newMasterDs.toProperties();
			}
			else
			{
				theNewMaster = getDataSourceToPromoteOrRecover(compositeDataService,
						DataSourceRole.slave, false);
			}

			// Covers the case where getDataSourceToPromoteOrRecover finds no candidate.
			if (theNewMaster == null)
			{
				throw new ClusterManagerException(String.format(
						"CANNOT IDENTIFY A SLAVE TO %s TO", operation));
			}

			theNewMasterName = theNewMaster.getString("name");

			// If same, error.
			if (theNewMasterName.equals(theCurrentMasterName))
			{
				throw new ClusterManagerException(String.format(
						"DataSource '%s' is already the master",
						theCurrentMasterName));
			}

			// It should always be a slave.
			if (!theNewMaster.getString("role")
					.equals(DataSourceRole.slave.toString()))
			{
				throw new ClusterManagerException(String.format(
						"DataSource '%s' is not a slave", theNewMasterName));
			}

			// It must be online.
			if (!theNewMaster.getString("state").equals(
					ResourceState.ONLINE.toString()))
			{
				throw new ClusterManagerException(String.format(
						"DataSource '%s' is not an ONLINE slave",
						theNewMasterName));
			}

			// Put the policy in maintenance to avoid automatic actions while
			// switching.
			CLUtils.println("SET POLICY MAINTENANCE", CLLogLevel.detailed);
			// Maintenance mode stops automatic policy actions from interfering while data sources
			// are offline mid-switch. The finally block restores prevMode.
			compositeDataServiceSetPolicyMode(compositeDataService,
					"maintenance", isFailover? theCurrentMasterName : null, false);

			CLUtils.println(String.format("SELECTED SLAVE: '%s'",
					dataSourceFQN(theNewMaster.getString("dataServiceName"),
							theNewMaster.getString("name"))), CLLogLevel.normal);

			/*
			 * === MASTER DEMOTION STAGE === Demote the master, wait for
			 * replication to drain, and offline the slave.
			 */
			TungstenProperties theCurrentPhysicalMaster = null;
			String theCurrentPhysicalMasterDataService = null;
			String theCurrentPhysicalMasterName = null;

			// Rollback becomes possible only from here. Any failure in the pre-checks above
			// surfaces as a non-recoverable ClusterManagerException, so switchCompositeMaster does
			// not roll back for it.
			canRollback = true;

			// In a switch the old master is taken offline cleanly. In a failover it is shunned,
			// since it may not respond.
			if (!isFailover)
			{
				// Fetch the master
				theCurrentPhysicalMaster = this.dispatchMgr
						.dataServiceGetActivePrimary(theCurrentMasterName,
								theCurrentMasterName, DataSourceRole.master);

				theCurrentPhysicalMasterDataService = theCurrentPhysicalMaster
						.getString("dataServiceName");
				theCurrentPhysicalMasterName = theCurrentPhysicalMaster
						.getString("name");
				// Step 1 - put the master offline
				CLUtils.println(String.format(
						"PUTTING THE COMPOSITE MASTER DATA SOURCE '%s' OFFLINE",
						theCurrentMasterName), CLLogLevel.detailed);
				CLUtils.println(compositeDataSourceOffline(compositeDataService,
						theCurrentMasterName, true, null), CLLogLevel.detailed);
				if (traceVectorManager.isEnabled(TraceVectorComponent.manager,
						"switchComposite", 1))
					throw new ClusterManagerException(
							traceVectorManager.getVectorDescription(this
									.getClass(), TraceVectorComponent.manager,
									"switchComposite", 1));
			}
			else
			{
				// Shun the master if in failover mode, propagating to relays.
				CLUtils.println(String.format(
						"SHUNNING THE COMPOSITE MASTER DATA SOURCE '%s'",
						theCurrentMasterName), CLLogLevel.detailed);
				CLUtils.println(
						compositeDataSourceShun(compositeDataService,
								theCurrentMasterName, "MANUAL-FAILOVER", "--",
								true), CLLogLevel.detailed);
				if (traceVectorManager.isEnabled(TraceVectorComponent.manager,
						"switchComposite", 2))
					throw new ClusterManagerException(
							traceVectorManager.getVectorDescription(this
									.getClass(), TraceVectorComponent.manager,
									"switchComposite", 2));
			}

			// Retrieve the online relay backing the new composite master
			TungstenProperties theNewPhysicalMaster = this.dispatchMgr
					.dataServiceGetOnlineRelay(theNewMasterName);
			String theNewPhysicalMasterName = theNewPhysicalMaster
					.getString("name");
			String theNewPhysicalMasterDataService = theNewPhysicalMaster
					.getString("dataServiceName");

			// Step 2 - put theNewMaster offline
			CLUtils.println(String.format(
					"PUTTING THE COMPOSITE SLAVE DATA SOURCE '%s' OFFLINE",
					theNewMasterName), CLLogLevel.detailed);
			CLUtils.println(compositeDataSourceOffline(compositeDataService,
					theNewMasterName, true, null), CLLogLevel.detailed);
			if (traceVectorManager.isEnabled(TraceVectorComponent.manager,
					"switchComposite", 3))
				throw new ClusterManagerException(
						traceVectorManager.getVectorDescription(this.getClass(),
								TraceVectorComponent.manager, "switchComposite",
								3));

			/*
			 * === SLAVE CATCH-UP STAGE === This stage is only performed for
			 * master switches. It is skipped if this is an emergency failover
			 * because by definition we cannot contact the old master.
			 */
			if (!isFailover)
			{
				// Purging defaults to enabled and runs only when vendor is exactly "mysql". A
				// purge failure during a switch is turned into a rollback exception.
				if (clusterGetBooleanProperty(
						"manager.destructive.purge", true)
						&& (theCurrentMaster.getString("vendor")
								.equals("mysql")))
				{
					/*
					 * Purge remaining sessions, but only for MySQL.
					 */
					CLUtils.println(String.format(
							"PURGE REMAINING ACTIVE SESSIONS ON CURRENT PHYSICAL MASTER '%s'",
							dataSourceFQN(
									theCurrentPhysicalMasterDataService,
									theCurrentPhysicalMasterName)),
							CLLogLevel.normal);
					try
					{
						// Trace vector checks inject failures at numbered points for testing. This
						// one uses the key "switch" with number 19, while the rest of this method
						// uses "switchComposite" with 1 to 7.
						if (traceVectorManager.isEnabled(
								TraceVectorComponent.manager, "switch", 19))
							throw new ClusterManagerException(
									traceVectorManager.getVectorDescription(
											this.getClass(),
											TraceVectorComponent.manager,
											"switch", 19));
						int transactionPurgeCount = 0;
						transactionPurgeCount = dispatchMgr.replicatorPurge(
								theCurrentPhysicalMasterDataService,
								theCurrentPhysicalMasterName);
						CLUtils.println(String
								.format(
										"PURGED A TOTAL OF %d ACTIVE SESSIONS ON MASTER '%s'",
										transactionPurgeCount, dataSourceFQN(
												theCurrentPhysicalMasterDataService,
												theCurrentPhysicalMasterName)),
										CLLogLevel.normal);
					}
					catch (Exception e)
					{
						// A failed purge during a switch triggers a rollback.
						if (!isFailover) {
							String message = String
									.format(
											"\nAn attempt to purge outstanding transactions on '%s' failed during a switch operation.\n"
											+ "This may be a sign that the database server is hung but it could equally be a sign that\n"
											+ "the configured timeout interval of %d seconds is not sufficient for your workload.  This could occur, for example\n"
											+ "if there was a very large transaction pending, in terms of rows affected, when the purge was attempted.\n"
											+ "If you believe that this could be the case for your workload, you should consider doubling the configured value\n"
											+ "for the manager.properties/policy.liveness.purgeTimeout property and then retry the switch operation.\n"
											+ "Contact Northwind Technical Support if you have any questions about how to do this.\n",
											dataSourceFQN(theCurrentPhysicalMaster),
											clusterGetIntProperty(
													"policy.liveness.purgeTimeout", 120));

							CLUtils.println(message);
							throw new ClusterManagerRollbackException(
									String
											.format("Failed while doing a purge. Rolling back switch operation\n%s",
													e), e);
						} else
							CLUtils.println(
									String
											.format(
													"WARNING: UNABLE TO PURGE DURING FAILOVER.\nTHIS IS EXPECTED BEHAVIOR.\n%s",
													e), CLLogLevel.detailed);
					}
				}
				CLUtils.println(
						String.format(
								"FLUSHING TRANSACTIONS THROUGH '%s'",
								dataSourceFQN(theCurrentMasterName,
										theCurrentPhysicalMasterName)),
						CLLogLevel.normal);
				// The flush must follow the offline and purge of the old master, so the returned
				// seqno marks the final transaction the new master has to reach.
				String flushSeqno = dispatchMgr.replicatorFlush(
						theCurrentPhysicalMasterDataService,
						theCurrentPhysicalMasterName);
				// Long.MAX_VALUE is passed as the timeout, so this blocks until the new relay has
				// applied flushSeqno. No write accepted before the flush is left unapplied when
				// roles swap.
				CLUtils.println(dispatchMgr.replicatorWaitForAppliedSequenceNumber(
						theNewPhysicalMasterDataService,
						theNewPhysicalMasterName, flushSeqno, new Long(
								Long.MAX_VALUE).toString()),
						CLLogLevel.detailed);
				if (traceVectorManager.isEnabled(TraceVectorComponent.manager,
						"switchComposite", 4))
					throw new ClusterManagerException(
							traceVectorManager.getVectorDescription(this
									.getClass(), TraceVectorComponent.manager,
									"switchComposite", 4));
			}
			// Runs in both modes. The new physical master's data source goes offline only after
			// catch-up, so it is never offline while still applying.
			CLUtils.println(this.dispatchMgr.dataSourceOffline(theNewPhysicalMasterDataService,
					theNewPhysicalMasterDataService, theNewPhysicalMasterName, false),
					CLLogLevel.detailed);
			if (traceVectorManager.isEnabled(TraceVectorComponent.manager,
					"switchComposite", 5))
				throw new ClusterManagerException(
						traceVectorManager.getVectorDescription(this.getClass(),
								TraceVectorComponent.manager, "switchComposite",
								5));

			/*
			 * === REPLICATION SWITCHOVER STAGE === Swap the replication roles
			 * between the old and new master.
			 */
			if (!isFailover)
			{
				// Step 1 - take down replication on the old master
				CLUtils.println(this.dispatchMgr.replicatorOffline(
						theCurrentPhysicalMasterDataService, theCurrentPhysicalMasterName),
						CLLogLevel.detailed);
				if (traceVectorManager.isEnabled(TraceVectorComponent.manager,
						"switchComposite", 6))
					throw new ClusterManagerException(
							traceVectorManager.getVectorDescription(this
									.getClass(), TraceVectorComponent.manager,
									"switchComposite", 6));
			}

			// Step 2 - take down replication on the new master
			CLUtils.println(this.dispatchMgr.replicatorOffline(
					theNewPhysicalMasterDataService, theNewPhysicalMasterName),
					CLLogLevel.detailed);
			if (traceVectorManager.isEnabled(TraceVectorComponent.manager,
					"switchComposite", 7))
				throw new ClusterManagerException(
						traceVectorManager.getVectorDescription(this.getClass(),
								TraceVectorComponent.manager, "switchComposite",
								7));

			// Step 3 - put the old slave online as the master
			CLUtils.println(dispatchMgr.replicatorToMaster(
					theNewPhysicalMasterDataService, theNewPhysicalMasterName),
					CLLogLevel.detailed);
			
			String newMasterHost = null;
			if (!isFailover)
			{
				// To set the old master as the relay we need the host of the
				// new one
				newMasterHost = theNewPhysicalMaster.getString("host");

				// Step 4 - put the old master online as a relay, connected to
				// the new master
				CLUtils.println(this.dispatchMgr.replicatorToRelay(
						theCurrentPhysicalMasterDataService, theCurrentPhysicalMasterName,
						newMasterHost), CLLogLevel.detailed);
			}

			// Step 5 - put the datasource in role master
			CLUtils.println(dispatchMgr.dataSourceToMaster(
					theNewPhysicalMasterDataService, 
					theNewPhysicalMasterDataService,
					theNewPhysicalMasterName), CLLogLevel.detailed);

			// Step 6 - replicator online
			CLUtils.println(this.dispatchMgr.replicatorOnline(
					theNewPhysicalMasterDataService, theNewPhysicalMasterName, false, false),
					CLLogLevel.detailed);

			// Step 7 - datasource online
			CLUtils.println(this.dispatchMgr.dataSourceOnline(
					theNewPhysicalMasterDataService, 
					theNewPhysicalMasterDataService,
					theNewPhysicalMasterName, false), CLLogLevel.detailed);

			// If we got this far, there is no more need to roll back.
			canRollback = false;

			if (!isFailover)
			{
				// Step 8 - replicator online
				CLUtils.println(this.dispatchMgr.replicatorOnline(
						theCurrentPhysicalMasterDataService, theCurrentPhysicalMasterName,
						false, false), CLLogLevel.detailed);

				// Step 9 - datasource to relay and online
				CLUtils.println(this.dispatchMgr.dataSourceToRelay(
						theCurrentPhysicalMasterDataService, theCurrentMasterName,
						theCurrentPhysicalMasterName), CLLogLevel.detailed);
				CLUtils.println(this.dispatchMgr.dataSourceOnline(
						theCurrentPhysicalMasterDataService, 
						theCurrentPhysicalMasterDataService,
						theCurrentPhysicalMasterName, false), CLLogLevel.detailed);

				// Step 9A - move previous master to slave role
				CLUtils.println(this.compositeDataSourceToSlave(compositeDataService,
						theCurrentMasterName), CLLogLevel.detailed);
			}

			// Step 9B - put the datasource in role master
			CLUtils.println(this.compositeDataSourceToMaster(compositeDataService,
					theNewMasterName, theCurrentMasterName), CLLogLevel.detailed);

			// Step 10 - composite slave online as master
			CLUtils.println(String.format(
					"PUT THE NEW MASTER '%s' ONLINE",
					dataSourceFQN(compositeDataService, theNewMasterName)),
					CLLogLevel.normal);
			CLUtils.println(compositeDataSourceOnline(compositeDataService,
					theNewMasterName, true), CLLogLevel.detailed);

			// Step 11 - composite master online as slave
			if (!isFailover)
			{
				CLUtils.println(String.format(
						"PUT THE PRIOR MASTER '%s' ONLINE AS A SLAVE",
						dataSourceFQN(compositeDataService, theCurrentMasterName)),
						CLLogLevel.normal);
				CLUtils.println(compositeDataSourceOnline(compositeDataService,
						theCurrentMasterName, true), CLLogLevel.detailed);
			}

			// Step 12 - Reconnect all the slaves to the new master
			if (theNewPhysicalMasterName != null)
			{
				/*
				 * Let's skip the former and the new masters because they are
				 * managed separately
				 */
				Vector<String> dataSourcesToSkip = new Vector<String>();
				// Both composite members are handled by the steps above. Only the remaining slaves
				// are repointed to the new physical master.
				dataSourcesToSkip.add(theCurrentMasterName);
				dataSourcesToSkip.add(theNewMasterName);

				this.compositeReconfigureSlaves(compositeDataService,
						theNewPhysicalMasterName, dataSourcesToSkip);
			}
		}
		catch (Exception e)
		{
			// A ClusterManagerRollbackException thrown inside the try, such as the purge failure,
			// is caught here too and wrapped again as a rollback exception while canRollback is
			// true.
			if (canRollback)
				throw new ClusterManagerRollbackException(String.format(
						"Recoverable exception during switch.\n%s", e), e);
			else
			{
				// Prints the current stack to standard error before rethrowing. Only the message
				// of e is carried into the new exception.
				Thread.dumpStack();
				throw new ClusterManagerException(String.format("Non-recoverable exception during switch.\n%s",  e));
			}
		}
		finally
		{
			// Runs on every exit path, including the early return when the target is not found.
			// Notifications are re-enabled, and the saved mode is reapplied only if it was read.
			// prevMode stays null when a pre-check failed before line 237.
			clusterSendNotifications(true);
			if (prevMode != null)
			{
				compositeDataServiceSetPolicyMode(compositeDataService,
						prevMode, isFailover? theCurrentMasterName : null, false);
			}

		}

		return (String.format("%s TO '%s' WAS SUCCESSFUL", operation,
				dataSourceFQN(compositeDataService, theNewMasterName)));
	}

	/**
	 * Rollback a data service to a previous state recorded by an instance of
	 * {@link DataServiceState}.
	 * 
	 * @param compositeDataServiceState Previous state on which data service
	 *        should be restored
	 * @param isFailover true if a failover, meaning the physical master
	 *        service is not restored
	 */
	public void compositeRollbackTo(DataServiceState compositeDataServiceState,
			boolean isFailover) throws ClusterManagerException
	{
		// Only composite state can be rolled back. The relay loop below depends on
		// getPhysicalRelayServices.
		if (!compositeDataServiceState.isComposite())
			throw new ClusterManagerException(String.format(
					"CANNOT ROLLBACK DATA SERVICE '%s' : NOT A COMPOSITE DATA SERVICE",
					compositeDataServiceState.getName()));

		// Shun the data service.
		String shunReason = isFailover ? "FAILOVER-ABORTED" : "SWITCH-ABORTED";
		String rollbackReason = "ROLLING-BACK";
		CLUtils.println(String.format("%s, ROLLING BACK TO PREVIOUS STATE", shunReason));
		// The whole cluster is shunned first so no policy action fires while components are
		// restored. It is welcomed back only at the end. If a relay check below throws, the
		// cluster stays shunned.
		clusterShun(compositeDataServiceState.getName(), rollbackReason,
				shunReason, true);

		// Bring physical master / slaves back online.
		DataSource physicalPrimaryDs = null;
		Vector<DataSource> physicalSlaves = null;
		// In failover the old physical master is assumed unreachable, so only relays are restored.
		if (!isFailover)
		{
			// Simple physical master/slave topology.  Restore state.
			DataServiceState physicalMasterService = compositeDataServiceState
					.getPhysicalMasterService();
			physicalPrimaryDs = physicalMasterService.getOnlineMaster();
			physicalSlaves = physicalMasterService.getSlaves();
			String dataServiceName = physicalPrimaryDs.getDataServiceName();
			physicalRollbackTo(dataServiceName, physicalPrimaryDs, null, physicalSlaves, physicalPrimaryDs, false, rollbackReason);
		}
		
		// Bring relay / slaves back online.
		for (DataServiceState relayState : compositeDataServiceState
				.getPhysicalRelayServices())
		{
			physicalPrimaryDs = relayState.getOnlineRelay();
			Replicator relayReplProps = relayState.getReplicators().get(
					physicalPrimaryDs.getName());
			if (relayReplProps == null)
				throw new ClusterManagerException(String.format(
						"CANNOT GET MASTER HOST FOR RELAY '%s'",
						physicalPrimaryDs.getName()));
			physicalSlaves = relayState.getSlaves();
			String dataServiceName = physicalPrimaryDs.getDataServiceName();
			// Each relay is reconnected to the master named in its saved connect URI. A missing
			// replicator or an unparseable URI aborts the rollback partway.
			String relayMaster = extractMaster(relayReplProps.getMasterConnectUri());
			if (relayMaster == null)
				throw new ClusterManagerException(String.format(
						"CANNOT GET MASTER URI FOR RELAY '%s'",
						physicalPrimaryDs.getName()));
			physicalRollbackTo(dataServiceName, physicalPrimaryDs,
					relayMaster, physicalSlaves, physicalPrimaryDs, false,
					rollbackReason);
		}
		
		// Welcome the data service back.
		clusterWelcome(compositeDataServiceState.getName(), false, false);
	}
}
