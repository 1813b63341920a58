package com.soltavex.tungsten.monitor.checkers;

import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.notification.DataServerNotification;

import java.sql.SQLException;

/**
 * This class checks Postgres for the WAL problem. WAL halts the server while
 * the server switches to a new file. The resource state is turned to
 * SYNCHRONIZING so that failovers are not executed on this node.
 */
public class PGWALChecker extends JDBCDatabaseServerChecker
{

    /**
     * Maps by SQLSTATE code instead of by exception class name. Codes not matched below leave the
     * server ONLINE.
     */
    @Override
    protected void setStateFromException(DataServerNotification dsNotification,
            SQLException exception)
    {

        // SQLSTATE classes 00 (success) and 01 (warning) are not errors, so the server stays
        // ONLINE.
        if (exception.getSQLState() == null
                || exception.getSQLState().startsWith("00")
                || exception.getSQLState().startsWith("01"))
        {
            logger.info(String.format(
                    "SQL Exception encountered, state=%s class=%s, message=%s",
                    exception.getSQLState(), exception.getClass().getName(),
                    exception.getLocalizedMessage()));

            dsNotification.setResourceState(ResourceState.ONLINE);
        }
        // This exception state implies that the WAL problem is occuring
        // and we want to switch the resource state to SYNCHRONIZING.
        else if (exception.getSQLState().equals("57P03"))
        {
            logger.debug(String.format(
                    "SQL Exception encountered, state=%s class=%s, message=%s",
                    exception.getSQLState(), exception.getClass().getName(),
                    exception.getLocalizedMessage()));

            dsNotification.setResourceState(ResourceState.SYNCHRONIZING);
        }

        // Comms failure implies that PG has gone down.
        else if (exception.getSQLState().startsWith("08"))
        {
            logger.info(String.format(
                    "SQL Exception encountered, state=%s class=%s, message=%s",
                    exception.getSQLState(), exception.getClass().getName(),
                    exception.getLocalizedMessage()));

            dsNotification.setResourceState(ResourceState.STOPPED);
        }
        else
        {
            logger.info(String.format(
                    "SQL Exception encountered, state=%s class=%s, message=%s",
                    exception.getSQLState(), exception.getClass().getName(),
                    exception.getLocalizedMessage()));

            dsNotification.setResourceState(ResourceState.ONLINE);
        }

    }
}
