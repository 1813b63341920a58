// Stand-in that replaces part of the maker's commons library.
package com.soltavex.tungsten.common.cluster.resource;

import com.soltavex.tungsten.common.utils.CLUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Snapshot of a cluster membership: the configured members, the members of the current group
 * view and, when the view was validated over the network, which of those members answered and
 * which did not. A set of members is a quorum when it holds a strict majority of the configured
 * members.
 */
public class ClusterMembershipDigest
{
    private List<String>   configuredMembers;
    private Set<String>    viewMembers;
    private Vector<String> validMembers;
    private Vector<String> unreachableMembers;
    private boolean        validated;

    /**
     * @param configuredMembers members configured for the service, or null if unknown; the view
     *            then stands for the configured members
     * @param viewMembers members of the current group view
     * @param validMembers view members that answered a ping, null when not validated
     * @param unreachableMembers view members that did not answer, null when not validated
     * @param validated true if the view members were checked over the network
     */
    public ClusterMembershipDigest(List<String> configuredMembers,
            Set<String> viewMembers, Vector<String> validMembers,
            Vector<String> unreachableMembers, boolean validated)
    {
        this.viewMembers = viewMembers == null
                ? new TreeSet<String>()
                : new TreeSet<String>(viewMembers);
        this.configuredMembers = configuredMembers == null
                || configuredMembers.isEmpty()
                ? new ArrayList<String>(this.viewMembers)
                : new ArrayList<String>(configuredMembers);
        this.validMembers = validMembers;
        this.unreachableMembers = unreachableMembers;
        this.validated = validated && validMembers != null;
    }

    /**
     * Returns true if the members this manager can see (the answering members when validated,
     * otherwise the view) form a quorum of the configured members.
     */
    public boolean isInPrimaryPartition(boolean verbose)
    {
        Collection<String> reachable = validated ? validMembers : viewMembers;
        int count = countConfigured(reachable);
        boolean primary = isQuorum(count);
        if (verbose)
            CLUtils.println(String.format(
                    "PRIMARY PARTITION: %d OF %d CONFIGURED MEMBERS %s %s, IN PRIMARY PARTITION=%s",
                    count, configuredMembers.size(), validated
                            ? "REACHABLE"
                            : "IN VIEW", reachable, primary));
        return primary;
    }

    /**
     * Returns true if the view is a quorum of the configured members and, when validated, every
     * view member answered.
     */
    public boolean isValidMembership(boolean verbose)
    {
        int inView = countConfigured(viewMembers);
        boolean valid = isQuorum(inView);
        if (verbose)
            CLUtils.println(String.format(
                    "MEMBERSHIP: CONFIGURED=%s, VIEW=%s, QUORUM IN VIEW=%s",
                    configuredMembers, viewMembers, valid));
        if (validated)
        {
            int reachable = countConfigured(validMembers);
            boolean allReachable = unreachableMembers == null
                    || unreachableMembers.isEmpty();
            if (verbose)
                CLUtils.println(String.format(
                        "MEMBERSHIP: REACHABLE=%s, UNREACHABLE=%s",
                        validMembers, unreachableMembers));
            valid = valid && allReachable && isQuorum(reachable);
        }
        if (verbose)
            CLUtils.println(String.format("MEMBERSHIP IS %s", valid
                    ? "VALID"
                    : "INVALID"));
        return valid;
    }

    // A strict majority of the configured members.
    private boolean isQuorum(int count)
    {
        return count * 2 > configuredMembers.size();
    }

    // Number of the given members that are configured members.
    private int countConfigured(Collection<String> members)
    {
        int count = 0;
        if (members == null)
            return 0;
        for (String member : members)
        {
            if (configuredMembers.contains(member))
                count++;
        }
        return count;
    }

    public String toString()
    {
        return String.format(
                "CONFIGURED=%s, VIEW=%s, VALID=%s, UNREACHABLE=%s, VALIDATED=%s",
                configuredMembers, viewMembers, validMembers,
                unreachableMembers, validated);
    }
}
