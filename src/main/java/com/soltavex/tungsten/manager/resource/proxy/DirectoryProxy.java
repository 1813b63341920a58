/*
 * Runs directory-style commands (ls, pwd, cd, which, chkexec and extension commands) through the
 * inherited execDirectoryCommand of DynamicMBeanExec and turns the resulting RequestStatus into a
 * response. The simple queries go through _executeDirectoryCommand, which uses the default RMI
 * timeout, throws ClusterManagerException on any non-SUCCESS status and otherwise returns
 * status.chooseResponse(), which callers cast to a map. ls, pwd, which, chkexec and cmd pass a
 * null member name; cd passes "*". Extension commands find their target host either from a
 * host/name prefix or from the current directory, which they get through which(".").
 */
package com.soltavex.tungsten.manager.resource.proxy;

import com.soltavex.tungsten.common.directory.Directory;
import com.soltavex.tungsten.common.utils.CLLogLevel;
import com.soltavex.tungsten.common.utils.CLUtils;
import com.soltavex.tungsten.manager.common.ClusterManagementURL;
import com.soltavex.tungsten.manager.core.RequestStatus;
import com.soltavex.tungsten.manager.core.ServiceManager;
import com.soltavex.tungsten.manager.core.ServiceManagerMBean;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;
import com.soltavex.tungsten.manager.jmx.DynamicMBeanExec;

import java.util.Map;

public class DirectoryProxy extends DynamicMBeanExec
{
    public static final String DIRECTORY = "directory";

    public DirectoryProxy(ServiceManagerMBean serviceMgr, long connectionID,
            String dataServiceName, String defaultHostName) throws Exception
    {
        super(serviceMgr, connectionID, dataServiceName);

    }

    /**
     * returns just the first element in a ls result.
     */
    public String lsOne(String path) throws Exception
    {
        Map<String, Object> response;
        String[] dirElementsString;
        String[] dirElements;
        String list;

        // Takes the first value of the response map, splits it on newlines and returns the first
        // line. For example, "a\nb\nc" gives "a". A null or empty response gives "". When several
        // members answer, the map's iteration order decides whose value is used.
        response = (Map<String, Object>) ls(path);
        if (response != null && !response.isEmpty())
        {
            dirElementsString = response.values().toArray(
                    new String[response.size()]);
            list = dirElementsString[0];
            dirElements = list.split("\n");
            return dirElements[0];
        }
        return "";
    }

    public Object ls(String path) throws Exception
    {
        String[] args = new String[]{"ls", path};

        return _executeDirectoryCommand(args, null);
    }

    public Object ls(String path, String options) throws Exception
    {
        // The options go before the path, so the command becomes ls <options> <path>.
        String[] args = new String[]{"ls", options, path};

        return _executeDirectoryCommand(args, null);

    }

    public Object execute(String[] args, long timeout) throws Exception
    {
        // Needs at least one argument. If the first argument contains '*', the command goes to
        // every member ("*"); otherwise it goes to this service manager's own member name.
        if ((args == null) || (args.length < 1))
        {
            throw new Exception("no arguments supplied for execute");
        }
        String hostName = null;

        if (args[0].contains("*"))
        {
            hostName = "*";
        }
        else
        {
            hostName = this.getServiceMgr().getMemberName();
        }

        // executeDirectoryCommand has already thrown on a non-SUCCESS status, so only a successful
        // status is printed at debug level and has a response chosen from it.
        RequestStatus status = executeDirectoryCommand(args, hostName, timeout);
        CLUtils.println("\n" + status.toString(), CLLogLevel.debug);
        return status.chooseResponse();
    }

    public Object execute(String[] args) throws Exception
    {
        return execute(args, Long.MAX_VALUE);
    }

    /**
     * Runs an extension command, either on the host named in the command or on
     * the host(s) implied by the current directory level.
     */
    private RequestStatus execExtension(String[] args)
            throws ClusterManagerException
    {
        String hostName = null;
        String extensionName = null;
        String currentPath;
        // The extension name is read from index 2. Null args, or fewer than three arguments, leave
        // it null and lead to the "Incorrectly formed" exception below.
        extensionName = (args != null && args.length>2 ? args[2] : null);

        if (extensionName != null)
        {
            // A "host/name" form targets that host directly. For example, "db1/myext" sends
            // "myext" to db1. Anything after a second slash is dropped, and args[2] is overwritten
            // in the array the caller passed.
            String[] cmdElements = extensionName.split("/");
            if (cmdElements.length > 1)
            {
                hostName = cmdElements[0];
                extensionName = cmdElements[1];
                args[2] = extensionName;
            }
            else
            {
                // Without a host prefix, the target comes from the current directory. which(".")
                // gives the path, and the "resource:/" prefix lets ClusterManagementURL parse it
                // and report its level.
                currentPath = "resource:/" + which(".");
                ClusterManagementURL url = new ClusterManagementURL(currentPath,
                        false);
                int level = url.getLevel();
                if (level < ClusterManagementURL.LEVEL_CLUSTER)
                    throw new ClusterManagerException(
                            "You must be at the cluster level or below to execute this command");

                // At cluster level but above host level, the command goes to every host ("*"). At
                // host level or below, it goes to the host named in the URL.
                if (level < ClusterManagementURL.LEVEL_HOST)
                {
                    hostName = "*";
                }
                else
                {
                    hostName = url.getHost();
                }

            }

            // Appends "&" to the arguments, then dispatches with the default RMI timeout. The call
            // throws if the status is not SUCCESS.
            args = CLUtils.appendArg(args, "&");
            return executeDirectoryCommand(args, hostName,
                    ServiceManager.DEFAULT_RMI_TIMEOUT_MSECS);

        }
        else
        {
            throw new ClusterManagerException(
                    String.format("Incorrectly formed extension command %s",
                            CLUtils.printArgs(args)));
        }
    }

    public Object cmd(String[] args) throws Exception
    {
        // Runs the arguments exactly as given against a null member, with the same failure
        // handling as the other simple queries.
        Object status = _executeDirectoryCommand(args, null);
        return status;
    }

    public String pwd() throws Exception
    {
        String[] args = new String[]{"pwd"};
        // "unknown" is returned only when the command succeeds with a null response, because a
        // failure throws before this point.
        String pwd = "unknown";
        Map<String, Object> response = (Map<String, Object>) _executeDirectoryCommand(
                args, null);

        if (response != null)
            pwd = formatResponse(response);
        return pwd;
    }

    public String cd(String[] args) throws Exception
    {
        String cd = "";
        // Unlike the other directory queries, cd is sent with member "*". An empty string is
        // returned when the response is null.
        Map<String, Object> response = (Map<String, Object>) _executeDirectoryCommand(
                args, "*");
        if (response != null)
            cd = formatResponse(response);
        return cd;

    }

    public String merge(Directory source) throws Exception
    {
        Map<String, Object> response = null;

        // Any exception from synchronizeDirectory is swallowed. A null return therefore means
        // either a failure or no response.
        try
        {
            response = (Map<String, Object>) synchronizeDirectory(source,
                    this.getServiceMgr().getMemberName());
        }
        catch (Exception e)
        {
            // do nothing...
        }
        if (response != null)
            return formatResponse(response);
        else
            return null;

    }

    public boolean isExecutable(String path)
    {
        // Exceptions from chkexec are swallowed. A failure, a null response, or any text other
        // than "true" (Boolean.parseBoolean ignores case) gives false.
        String[] args = new String[]{"chkexec", path};
        String booleanRes = null;
        boolean result = false;
        Map<String, Object> response = null;

        try
        {
            response = (Map<String, Object>) _executeDirectoryCommand(args,
                    null);

        }
        catch (Exception e)
        {
            // do nothing
        }
        if (response != null)
        {
            booleanRes = formatResponse(response);
            if (booleanRes != null)
            {
                result = Boolean.parseBoolean(booleanRes);
            }
        }
        return result;
    }

    public String which(String path) throws ClusterManagerException
    {
        String[] args = new String[]{"which", path};
        String executablePath = null;
        Map<String, Object> response = null;

        // execExtension relies on this result to find the current directory when an extension
        // command has no host prefix.
        response = (Map<String, Object>) _executeDirectoryCommand(args,
                null);
        executablePath = formatResponse(response);
        return executablePath;
    }

    /**
     * Shared path for the simple commands. It always uses ServiceManager.DEFAULT_RMI_TIMEOUT_MSECS
     * and turns a non-SUCCESS status into a ClusterManagerException that carries the status and
     * its exception.
     */
    private Object _executeDirectoryCommand(String[] args, String memberName)
            throws ClusterManagerException
    {
        RequestStatus status;

        status = execDirectoryCommand(args, memberName,
                ServiceManager.DEFAULT_RMI_TIMEOUT_MSECS);
        if (status.getStatus() != RequestStatus.Status.SUCCESS)

        {
            throw new ClusterManagerException(status, String.format(
                    "Failed to execute the directory command '%s'",
                    CLUtils.printArgs(args)), status.getException());
        }
        return status.chooseResponse();
    }

    public RequestStatus executeDirectoryCommand(String[] args,
            String memberName, long timeout) throws ClusterManagerException
    {
        // Unlike _executeDirectoryCommand, this takes a caller-supplied timeout and returns the
        // whole RequestStatus rather than a chosen response. execute and execExtension both use
        // it.
        RequestStatus status = super.execDirectoryCommand(args, memberName,
                timeout);
        if (status.getStatus() != RequestStatus.Status.SUCCESS)
        {
            throw new ClusterManagerException(status, String.format(
                    "Failed to execute the directory command '%s'",
                    CLUtils.printArgs(args)), status.getException());
        }
        return status;
    }

    public String serviceCommand(String[] args) throws ClusterManagerException
    {

        // Prepending "execute" shifts every argument up by one, so the extension name
        // execExtension reads at index 2 is the caller's second argument. For example,
        // {"svc","myext"} becomes {"execute","svc","myext"}, and the extension is "myext".
        RequestStatus status = execExtension(CLUtils.prependArg(args,
                "execute"));

        if (status.getStatus() != RequestStatus.Status.SUCCESS)
        {
            throw new ClusterManagerException(status, String.format(
                    "Failed to execute the directory command '%s'",
                    CLUtils.printArgs(args)), status.getException());
        }
        return status.toString(true);

    }

    /**
     * Executes an extension command and returns the result as a String
     */
    public String executeExtension(String[] args) throws ClusterManagerException
    {
        // No prefix is added here, so the caller must put the extension name at index 2. A
        // host/name form rewrites that element in the caller's own array.
        RequestStatus status = execExtension(args);

        if (status.getStatus() != RequestStatus.Status.SUCCESS)
        {
            throw new ClusterManagerException(status, String.format(
                    "Failed to execute the directory command '%s'",
                    CLUtils.printArgs(args)), status.getException());
        }
        return status.toString(true);
    }

}
